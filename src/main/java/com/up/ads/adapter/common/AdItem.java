/*
 * Copies one ad object from the server's JSON into public fields; missing keys fall back to the
 * defaults of org.json's opt methods.
 */
package com.up.ads.adapter.common;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 一条广告，取自广告服务器返回的 JSON。
 */
public class AdItem {

    public String packageName;
    public String clickUrl;
    public List<String> clickTrackUrls = new ArrayList<String>();
    public long autoCloseSeconds;
    public String closePosition;
    public int clickType;

    public AdItem(JSONObject json) {
        // optString gives "" for a missing key, and optLong gives 0.
        packageName = json.optString("packageName");
        clickUrl = json.optString("clickUrl");
        JSONArray urls = json.optJSONArray("clickTrackUrls");
        // When clickTrackUrls is missing, the list stays empty rather than null, so ClickReporter
        // sends nothing.
        for (int i = 0; urls != null && i < urls.length(); i++) {
            clickTrackUrls.add(urls.optString(i));
        }
        autoCloseSeconds = json.optLong("autoCloseSeconds");
        closePosition = json.optString("closePosition");
        // clickType is 1 when the key is absent.
        clickType = json.optInt("clickType", 1);
    }
}
