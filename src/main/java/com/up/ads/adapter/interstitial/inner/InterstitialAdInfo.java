/*
 * Keeps a process-wide registry of loaded interstitials keyed by name. BaseProxy.loadAds registers
 * each one as "<placement>_<requestId>" and puts that name in the Intent, and the ad screen reads
 * it back with get. The map is concurrent because loading runs on a worker thread while the screen
 * reads on the main thread. Only put and get touch it, so entries stay until replaced by a put
 * under the same name.
 */
package com.up.ads.adapter.interstitial.inner;

import com.up.ads.adapter.common.AdItem;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * 已加载的互推插屏广告：广告内容、监听器和已下载到设备上的图片路径。
 * UPInnerInterstitialAdActivity 以 Intent 中的 name 查找。
 */
public class InterstitialAdInfo {

    /**
     * ConcurrentHashMap throws NullPointerException on a null name or null info in put, and on a
     * null name in get.
     */
    private static final Map<String, InterstitialAdInfo> adInfos = new ConcurrentHashMap<String, InterstitialAdInfo>();

    private final AdItem adItem;
    private final InterstitialAdListener listener;
    private final String playIconPath;
    private final String landscapeImagePath;
    private final String portraitImagePath;

    /**
     * The paths point to files that BaseProxy.download wrote into the app's files directory.
     */
    public InterstitialAdInfo(AdItem adItem, InterstitialAdListener listener, String playIconPath,
                              String landscapeImagePath, String portraitImagePath) {
        this.adItem = adItem;
        this.listener = listener;
        this.playIconPath = playIconPath;
        this.landscapeImagePath = landscapeImagePath;
        this.portraitImagePath = portraitImagePath;
    }

    public static void put(String name, InterstitialAdInfo adInfo) {
        adInfos.put(name, adInfo);
    }

    public static InterstitialAdInfo get(String name) {
        return adInfos.get(name);
    }

    public InterstitialAdListener getListener() {
        return listener;
    }

    public AdItem getAdItem() {
        return adItem;
    }

    public String getPlayIconPath() {
        return playIconPath;
    }

    public String getLandscapeImagePath() {
        return landscapeImagePath;
    }

    public String getPortraitImagePath() {
        return portraitImagePath;
    }
}
