/*
 * Gives the activity's current orientation as "l" for landscape; any other orientation, including
 * an undefined one, gives "p".
 */
package com.up.ads.tool;

import android.app.Activity;
import android.content.res.Configuration;

public class DeviceInfoHelper {

    /**
     * 屏幕方向：横屏 "l"，其他 "p"。
     */
    public static String getOrientation(Activity activity) {
        return activity.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE ? "l" : "p";
    }
}
