/*
 * Builds one analytics event: set a key and params, then log turns them into JSON on the calling
 * thread and POSTs it to the relative path track from the worker pool. Version, engine type and
 * customer id are read at the moment log runs. An event logged before setCustomerId has no
 * customerId key at all, because org.json's put with null removes the key. Engine type reads 0
 * until setGameEngineType is called.
 */
package com.up.ads.tool;

import com.up.ads.BuildConfig;
import com.up.ads.UPAdsSdk;
import com.up.ads.unity.BaseProxy;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * 上报事件到 SDK 的统计服务器：事件名、参数，以及 SDK 版本、游戏引擎类型和用户 id。
 */
public class TrackingHelper {

    private String key;
    private final Map<String, String> params = new HashMap<String, String>();

    public static TrackingHelper build() {
        return new TrackingHelper();
    }

    public TrackingHelper setKey(String key) {
        this.key = key;
        return this;
    }

    public TrackingHelper addParams(Map<String, String> params) {
        // A key added again overwrites the earlier value.
        this.params.putAll(params);
        return this;
    }

    public void log() {
        try {
            // The body is built here rather than inside the task, so later changes to this builder
            // can't alter an event that is already queued.
            final String body = new JSONObject()
                    .put("key", key)
                    .put("version", BuildConfig.VERSION_NAME)
                    .put("engine", BaseProxy.getGameEngineType())
                    .put("customerId", UPAdsSdk.getCustomerId())
                    .put("params", new JSONObject(params))
                    .toString();
            Helper.runInWorkThreadPool(new Runnable() {
                @Override
                public void run() {
                    try {
                        Helper.http("track", body);
                    } catch (Throwable e) {
                        LogUtil.error("tracking failed: " + e);
                    }
                }
            });
        } catch (Throwable e) {
            LogUtil.error("tracking failed: " + e);
        }
    }

    public void error(String msg) {
        // Replaces any key set earlier; msg is added next to params already added.
        setKey("_ERROR");
        params.put("msg", msg);
        log();
    }
}
