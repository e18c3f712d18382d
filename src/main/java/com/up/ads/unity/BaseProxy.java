/*
 * Bridges a game engine and the SDK through static state. bindSDKWithPolyProxyCallback stores the
 * activity, zone and callback and, when auto-load is built in, queues loadAds on the worker pool.
 * loadAds fetches the zone config, downloads each interstitial's images, registers an
 * InterstitialAdInfo and stores a ready Intent per placement. showInterstitial takes that Intent
 * out and starts the ad screen on the main thread. onApplicationFocus loads again when the game
 * regains focus, and every ad event returns to the engine through PolyProxyCallback on the thread
 * that raised it.
 */
package com.up.ads.unity;

import android.app.Activity;
import android.content.Intent;
import android.util.Log;

import com.up.ads.BuildConfig;
import com.up.ads.UPAdsSdk;
import com.up.ads.adapter.common.AdItem;
import com.up.ads.adapter.interstitial.inner.InterstitialAdInfo;
import com.up.ads.adapter.interstitial.inner.InterstitialAdListener;
import com.up.ads.adapter.interstitial.inner.UPInnerInterstitialAdActivity;
import com.up.ads.tool.Helper;
import com.up.ads.tool.TrackingHelper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.net.URLEncoder;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 游戏引擎接口代理的基类：绑定 SDK，加载、展示广告，并把广告事件交给 PolyProxyCallback。
 */
public class BaseProxy {

    private static final String TAG = "PolyProxy ===>";

    /**
     * The bound activity: loadAds uses it for the Intents and the image files, and
     * showInterstitial starts the ad screen from it.
     */
    private static Activity activity;
    /**
     * Stays 0 until bind sets it; loadAds uses it in the ads request.
     */
    private static int zoneId;
    private static PolyProxyCallback polyProxyCallback;
    /**
     * Sent as engine with every TrackingHelper event.
     */
    private static int gameEngineType;
    /**
     * The last focus state seen. setApplicationDefaultFoucus seeds it, and onApplicationFocus
     * compares against it to spot a regain.
     */
    private static boolean applicationFocus;

    /** 广告服务器返回的广告位配置 */
    private static JSONObject zoneConfig;

    /** 已加载、未展示的插屏广告位，及打开其广告界面的 Intent */
    private static final Map<String, Intent> readyInterstitials = Collections.synchronizedMap(new HashMap<String, Intent>());

    /**
     * One shared task for bind and focus regains. loadAds is synchronized, so overlapping runs
     * wait for each other instead of interleaving.
     */
    private static final Runnable adsLoader = new Runnable() {
        @Override
        public void run() {
            loadAds();
        }
    };

    public static Activity getActivity() {
        return activity;
    }

    public static void setActivity(Activity act) {
        activity = act;
    }

    /**
     * The activity in front, read from the framework's list of running activities; null when none
     * is resumed or the list can't be read.
     */
    public static Activity getCurrentActivity() {
        // Reads the framework's own running-activity records by reflection and returns the first
        // whose paused flag is false. If several are unpaused, the map's order decides which one
        // comes back. A missing class, method or field ends in the catch and gives null.
        try {
            Class<?> activityThreadClass = Class.forName("android.app.ActivityThread");
            Object activityThread = activityThreadClass.getMethod("currentActivityThread").invoke(null);
            Field activitiesField = activityThreadClass.getDeclaredField("mActivities");
            activitiesField.setAccessible(true);
            for (Object record : ((Map<?, ?>) activitiesField.get(activityThread)).values()) {
                Field pausedField = record.getClass().getDeclaredField("paused");
                pausedField.setAccessible(true);
                if (!pausedField.getBoolean(record)) {
                    Field activityField = record.getClass().getDeclaredField("activity");
                    activityField.setAccessible(true);
                    return (Activity) activityField.get(record);
                }
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }
        return null;
    }

    public static void unityLogi(String tag, String msg) {
        Log.i(tag, msg);
    }

    /**
     * Each call replaces activity, zone and callback. When ADS_AUTO_LOAD is false, nothing loads
     * here or on focus.
     */
    public static void bindSDKWithPolyProxyCallback(Activity act, int nZoneId, PolyProxyCallback callback) {
        activity = act;
        zoneId = nZoneId;
        polyProxyCallback = callback;
        if (BuildConfig.ADS_AUTO_LOAD) {
            Helper.runInWorkThreadPool(adsLoader);
        }
    }

    public static void setGameEngineType(int type) {
        gameEngineType = type;
    }

    public static int getGameEngineType() {
        return gameEngineType;
    }

    public static void setApplicationDefaultFoucus(boolean focus) {
        applicationFocus = focus;
    }

    /**
     * When the game regains focus, as after an ad closes, the placements that are not ready load
     * again.
     */
    public static void onApplicationFocus(boolean focus) {
        // Worked through: stored false and focus true gives a reload; stored true and focus true
        // gives none; losing focus is only recorded. A null callback means bind hasn't run, and
        // then nothing loads.
        boolean regained = focus && !applicationFocus;
        applicationFocus = focus;
        if (regained && polyProxyCallback != null && BuildConfig.ADS_AUTO_LOAD) {
            Helper.runInWorkThreadPool(adsLoader);
        }
    }

    public static void initAbtConfigJson(String gameAccountId, boolean completeTask, int isPaid,
                                         String promotionChannelName, String gender, int age, String tags) {
        try {
            // Stored as text and sent with the next ads request, so calling this before bind puts
            // it into the first load. org.json drops a key whose value is null, such as a null
            // gender.
            UPAdsSdk.setAbtConfigJson(new JSONObject()
                    .put("gameAccountId", gameAccountId)
                    .put("completeTask", completeTask)
                    .put("isPaid", isPaid)
                    .put("promotionChannelName", promotionChannelName)
                    .put("gender", gender)
                    .put("age", age)
                    .put("tags", tags)
                    .toString());
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public static boolean isReportOnlineEnable() {
        // Reads the field once, so a reload can't swap the config between the null check and the
        // read. The result is false until a config has loaded.
        JSONObject config = zoneConfig;
        return config != null && config.optBoolean("reportOnline");
    }

    public static void reportIvokePluginMethodSend(String msg) {
        // Goes out as a _PLUGIN_SEND_MESSAGE tracking event with the text under msg.
        TrackingHelper.build().setKey("_PLUGIN_SEND_MESSAGE").addParams(Collections.singletonMap("msg", msg)).log();
    }

    public static boolean isInterstitialReady(String cpPlaceId) {
        // Ready means an Intent is waiting in readyInterstitials. An id that never loaded, or one
        // already shown, gives false.
        return readyInterstitials.containsKey(cpPlaceId);
    }

    /**
     * Showing uses the ad up: the placement is not ready again until it loads again.
     */
    public static void showInterstitial(String cpPlaceId) {
        // remove reads and clears in one step on the synchronized map, so two shows of one ready
        // ad start at most one screen.
        Intent intent = readyInterstitials.remove(cpPlaceId);
        if (intent == null) {
            unityLogi(TAG, "interstitial " + cpPlaceId + " is not ready, nothing is shown");
            return;
        }
        // The screen starts from the bound activity, not from whichever activity is in front.
        startActivity(activity, intent);
    }

    public static void showVideoDebugActivity() {
        showDebugActivity("reward");
    }

    public static void showInterstitialDebugActivity() {
        showDebugActivity("interstitial");
    }

    private static void showDebugActivity(String type) {
        // Falls back to the activity in front when none is bound, so the debug screen can open
        // before bind.
        Activity from = activity != null ? activity : getCurrentActivity();
        if (from == null) {
            unityLogi(TAG, "no activity to open the debug screen from");
            return;
        }
        startActivity(from, new Intent(from, UPDebugActivity.class).putExtra("type", type));
    }

    private static void startActivity(final Activity from, final Intent intent) {
        // Posting to the main looper lets callers on any thread use this; the activity starts
        // after this method returns.
        Helper.runOnMainThread(new Runnable() {
            @Override
            public void run() {
                from.startActivity(intent);
            }
        }, 0);
    }

    /**
     * 调试界面的文字：广告位配置中 type 类广告的每个广告位，及其广告是否就绪。
     */
    static String describePlacements(String type) {
        // A null callback means bind hasn't run yet.
        if (polyProxyCallback == null) {
            return "The SDK is not initialised: call initSDKByZone first.";
        }
        // Example: type interstitial, zone 1, with inter_left already shown and inter_countdown
        // loaded, gives "interstitial placements of zone 1:\ninter_left: not
        // ready\ninter_countdown: ready\n".
        StringBuilder text = new StringBuilder(type + " placements of zone " + zoneId + ":\n");
        // Without a loaded config, only the heading line comes back.
        JSONArray placements = zoneConfig == null ? null : zoneConfig.optJSONArray("placements");
        for (int i = 0; placements != null && i < placements.length(); i++) {
            JSONObject placement = placements.optJSONObject(i);
            if (type.equals(placement.optString("type"))) {
                String id = placement.optString("id");
                // Only interstitials are ever put into readyInterstitials, so placements of type
                // reward always read not ready.
                text.append(id).append(isInterstitialReady(id) ? ": ready\n" : ": not ready\n");
            }
        }
        return text.toString();
    }

    /**
     * Asks the ad server for the zone's placements, with the ABT config, and loads each
     * interstitial that is not ready: its images go into files on the device and an
     * InterstitialAdInfo is registered for it.
     */
    private static synchronized void loadAds() {
        try {
            // Example: zone 1 with ABT {"age":3} requests ads?zone=1&abt=%7B%22age%22%3A3%7D on
            // the SDK server.
            String request = "ads?zone=" + zoneId;
            if (UPAdsSdk.getAbtConfigJson() != null) {
                request += "&abt=" + URLEncoder.encode(UPAdsSdk.getAbtConfigJson(), "UTF-8");
            }
            // A reload replaces zoneConfig too; the debug screen and isReportOnlineEnable read
            // this field.
            zoneConfig = new JSONObject(new String(Helper.http(request, null), "UTF-8"));
        } catch (Throwable e) {
            // A failed zone request sends one failure event with a null placement and leaves the
            // earlier config and the ready ads untouched.
            sendMessage("onInterstitialLoadFailed", "zone " + zoneId + ": " + e, null);
            return;
        }
        // A missing requestId is "", which gives names such as "inter_left_".
        String requestId = zoneConfig.optString("requestId");
        JSONArray placements = zoneConfig.optJSONArray("placements");
        for (int i = 0; placements != null && i < placements.length(); i++) {
            JSONObject placement = placements.optJSONObject(i);
            String id = placement.optString("id");
            // Other types are skipped, and so are interstitials still ready, so a reload after a
            // show fetches only the used-up ones.
            if (!"interstitial".equals(placement.optString("type")) || isInterstitialReady(id)) {
                continue;
            }
            try {
                // A missing key or a failed download throws before the registry or
                // readyInterstitials changes. The placement then stays not ready and a failure
                // event names it.
                JSONObject ad = placement.getJSONObject("ad");
                String name = id + "_" + requestId;
                // The images go into fixed per-placement files, so a reload overwrites the earlier
                // ones. The downloads run before put, since they are its arguments.
                InterstitialAdInfo.put(name, new InterstitialAdInfo(new AdItem(ad), interstitialAdListener(id),
                        download(ad.getString("playIcon"), id + "_play"),
                        download(ad.getString("landscapeImage"), id + "_landscape"),
                        download(ad.getString("portraitImage"), id + "_portrait")));
                // The Intent is stored last, so a placement reads ready only once its info and
                // images exist. affJson is null when the placement has none.
                readyInterstitials.put(id, new Intent(activity, UPInnerInterstitialAdActivity.class)
                        .putExtra("name", name)
                        .putExtra("placement", id)
                        .putExtra("affJson", placement.optString("affJson", null))
                        .putExtra("requestId", requestId));
                sendMessage("onInterstitialLoaded", "load success", id);
            } catch (Throwable e) {
                sendMessage("onInterstitialLoadFailed", String.valueOf(e), id);
            }
        }
    }

    private static String download(String url, String fileName) throws IOException {
        // The file goes in the activity's private files directory, and FileOutputStream truncates
        // any earlier file of that name. A failed request leaves the file empty and the exception
        // goes to loadAds.
        File file = new File(activity.getFilesDir(), fileName);
        FileOutputStream out = new FileOutputStream(file);
        try {
            out.write(Helper.http(url, null));
        } finally {
            out.close();
        }
        return file.getPath();
    }

    /**
     * Each placement gets its own listener holding its id, so events from the ad screen name the
     * right placement.
     */
    private static InterstitialAdListener interstitialAdListener(final String cpPlaceId) {
        return new InterstitialAdListener() {
            @Override
            public void onAdShown() {
                sendMessage("onInterstitialShown", "shown", cpPlaceId);
            }

            @Override
            public void onAdClicked() {
                sendMessage("onInterstitialClicked", "clicked", cpPlaceId);
            }

            @Override
            public void onAdClosed() {
                sendMessage("onInterstitialClosed", "closed", cpPlaceId);
            }
        };
    }

    private static void sendMessage(String callName, String message, String cpPlaceId) {
        // Needs a bound callback. It runs on the caller's thread: the worker pool for load
        // results.
        polyProxyCallback.invokeUnitySendMessage(callName, message, cpPlaceId);
    }
}
