/*
 * Holds the SDK-wide values the game sets, the customer id and the ABT config JSON, and answers
 * two questions: whether the device looks European, and what the player answered about privacy. A
 * privacy request with no stored answer parks its callback in a static field and starts
 * UPConsentActivity. That screen calls onAccessPrivacyInfoAnswered, which stores the answer
 * through AccessPrivacyInfoManager, takes the parked callback and runs
 * notifyAccessPrivacyInfoStatus again, so the stored answer picks the callback method. Only one
 * callback waits at a time.
 */
package com.up.ads;

import android.content.Context;
import android.content.Intent;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import com.up.ads.tool.AccessPrivacyInfoManager;

import java.util.Arrays;
import java.util.List;
import java.util.Locale;

/**
 * SDK 对外接口：用户 id、ABT 配置、欧盟用户检测和用户隐私授权。
 */
public class UPAdsSdk {

    public interface UPEuropeanUnionUserCheckCallBack {
        void isEuropeanUnionUser(boolean isEuropeanUnionUser);
    }

    public interface UPAccessPrivacyInfoStatusCallBack {
        void onAccessPrivacyInfoAccepted();

        void onAccessPrivacyInfoDefined();
    }

    /** 欧盟成员国（ISO 3166 国家代码） */
    private static final List<String> EUROPEAN_UNION_COUNTRIES = Arrays.asList("AT", "BE", "BG", "HR", "CY",
            "CZ", "DK", "EE", "FI", "FR", "DE", "GR", "HU", "IE", "IT", "LV", "LT", "LU", "MT", "NL", "PL", "PT",
            "RO", "SK", "SI", "ES", "SE");

    /**
     * Read by TrackingHelper for every event; null until setCustomerId runs.
     */
    private static String customerId;
    /**
     * Filled by BaseProxy.initAbtConfigJson; when not null, BaseProxy.loadAds URL-encodes it into
     * the ads request as abt.
     */
    private static String abtConfigJson;
    /** 等待授权界面回答的回调 */
    private static UPAccessPrivacyInfoStatusCallBack privacyInfoStatusCallBack;

    public static void setCustomerId(String id) {
        customerId = id;
    }

    public static String getCustomerId() {
        return customerId;
    }

    public static void setAbtConfigJson(String json) {
        abtConfigJson = json;
    }

    public static String getAbtConfigJson() {
        return abtConfigJson;
    }

    /**
     * The country is the SIM's, else the network's, else the locale's.
     */
    public static void isEuropeanUnionUser(Context context, UPEuropeanUnionUserCheckCallBack callBack) {
        TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        // Falls through SIM, then network, then locale. If all three are empty, the country is ""
        // and the player counts as outside the list.
        String country = telephonyManager.getSimCountryIso();
        if (TextUtils.isEmpty(country)) {
            country = telephonyManager.getNetworkCountryIso();
        }
        if (TextUtils.isEmpty(country)) {
            country = Locale.getDefault().getCountry();
        }
        // Upper-casing with Locale.US makes "fr" become "FR" whatever the device locale; under a
        // Turkish locale "it" would otherwise become "İT". The callback runs at once on the
        // caller's thread.
        callBack.isEuropeanUnionUser(EUROPEAN_UNION_COUNTRIES.contains(country.toUpperCase(Locale.US)));
    }

    public static void updateAccessPrivacyInfoStatus(Context context, AccessPrivacyInfoManager.UPAccessPrivacyInfoStatusEnum status) {
        AccessPrivacyInfoManager.updateStatus(context, status);
    }

    public static AccessPrivacyInfoManager.UPAccessPrivacyInfoStatusEnum getAccessPrivacyInfoStatus(Context context) {
        return AccessPrivacyInfoManager.getStatus(context);
    }

    /**
     * Calls back at once when the player has answered; otherwise opens UPConsentActivity, which
     * keeps the answer and then calls back.
     */
    public static void notifyAccessPrivacyInfoStatus(Context context, UPAccessPrivacyInfoStatusCallBack callBack) {
        AccessPrivacyInfoManager.UPAccessPrivacyInfoStatusEnum status = getAccessPrivacyInfoStatus(context);
        if (status == AccessPrivacyInfoManager.UPAccessPrivacyInfoStatusEnum.UPAccessPrivacyInfoStatusAccepted) {
            callBack.onAccessPrivacyInfoAccepted();
        } else if (status == AccessPrivacyInfoManager.UPAccessPrivacyInfoStatusEnum.UPAccessPrivacyInfoStatusDefined) {
            callBack.onAccessPrivacyInfoDefined();
        } else {
            // A second request made before the first is answered replaces this, so only the latest
            // caller hears back.
            privacyInfoStatusCallBack = callBack;
            // NEW_TASK lets a context that is not an activity, such as the application context,
            // start the screen.
            context.startActivity(new Intent(context, UPConsentActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        }
    }

    static void onAccessPrivacyInfoAnswered(Context context, boolean accepted) {
        updateAccessPrivacyInfoStatus(context, accepted
                ? AccessPrivacyInfoManager.UPAccessPrivacyInfoStatusEnum.UPAccessPrivacyInfoStatusAccepted
                : AccessPrivacyInfoManager.UPAccessPrivacyInfoStatusEnum.UPAccessPrivacyInfoStatusDefined);
        // The field is cleared before calling back, so a callback that asks again starts fresh
        // instead of finding itself still parked.
        UPAccessPrivacyInfoStatusCallBack callBack = privacyInfoStatusCallBack;
        privacyInfoStatusCallBack = null;
        if (callBack != null) {
            // Running notify again reads the status just written, so accepted goes to
            // onAccessPrivacyInfoAccepted and declined to onAccessPrivacyInfoDefined. With no
            // parked callback the answer is only stored.
            notifyAccessPrivacyInfoStatus(context, callBack);
        }
    }
}
