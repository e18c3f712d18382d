/*
 * Hands ad events from the SDK to the engine. value carries the message text and cpAdsId the
 * placement, which is null for failures that concern the whole zone.
 */
package com.up.ads.unity;

/**
 * 把 SDK 的广告事件交给游戏引擎。
 */
public interface PolyProxyCallback {

    void invokeUnitySendMessage(String callName, String value, String cpAdsId);
}
