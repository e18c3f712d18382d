/*
 * Stores the privacy answer as the enum constant's name in a private SharedPreferences file and
 * reads it back. Unkown is returned when nothing has been stored.
 */
package com.up.ads.tool;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Keeps the player's answer on the device, so that it outlives the game's process.
 */
public class AccessPrivacyInfoManager {

    public enum UPAccessPrivacyInfoStatusEnum {
        UPAccessPrivacyInfoStatusAccepted,
        UPAccessPrivacyInfoStatusDefined,
        UPAccessPrivacyInfoStatusUnkown
    }

    private static SharedPreferences preferences(Context context) {
        return context.getSharedPreferences("up_ads_privacy", Context.MODE_PRIVATE);
    }

    public static void updateStatus(Context context, UPAccessPrivacyInfoStatusEnum status) {
        // commit writes to storage before it returns.
        preferences(context).edit().putString("status", status.name()).commit();
    }

    public static UPAccessPrivacyInfoStatusEnum getStatus(Context context) {
        // valueOf throws IllegalArgumentException for a stored string that is not a constant name.
        // Renaming a constant would therefore break answers stored before.
        return UPAccessPrivacyInfoStatusEnum.valueOf(preferences(context).getString("status",
                UPAccessPrivacyInfoStatusEnum.UPAccessPrivacyInfoStatusUnkown.name()));
    }
}
