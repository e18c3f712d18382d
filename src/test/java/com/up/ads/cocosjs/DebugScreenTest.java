/*
 * Checks the debug screen's text before init and after a show, reading the TextView that
 * UPDebugActivity set as its content. The screen is built with Robolectric from the very Intent
 * the SDK started, which awaitStartedActivity returns.
 */
package com.up.ads.cocosjs;

import static org.junit.Assert.assertEquals;

import android.view.ViewGroup;
import android.widget.TextView;

import com.up.ads.unity.UPDebugActivity;

import org.junit.Test;
import org.robolectric.Robolectric;

public class DebugScreenTest extends SdkTestBase {

    private String debugScreenText() throws InterruptedException {
        UPDebugActivity screen = Robolectric.buildActivity(UPDebugActivity.class, awaitStartedActivity()).setup().get();
        // android.R.id.content wraps the view given to setContentView, so its first child is the
        // TextView.
        return ((TextView) ((ViewGroup) screen.findViewById(android.R.id.content)).getChildAt(0)).getText().toString();
    }

    @Test
    public void rewardDebugScreenBeforeInitSaysSo() throws Exception {
        startGame();
        JsProxy.showRewardDebugActivity();
        // No init has happened, so the callback is still null and the text is the not-initialised
        // message.
        assertEquals("The SDK is not initialised: call initSDKByZone first.", debugScreenText());
    }

    @Test
    public void interstitialDebugScreenListsPlacementsWithReadiness() throws Exception {
        startGameAndInitSdk();
        // Showing consumes inter_left, while inter_countdown stays unshown. Awaiting the ad
        // screen's Intent first means the next started activity is the debug screen.
        JsProxy.showInterstitialForJs("inter_left");
        awaitStartedActivity();
        JsProxy.showInterstitialDebugActivityForJs();
        assertEquals("interstitial placements of zone 1:\ninter_left: not ready\ninter_countdown: ready\n", debugScreenText());
    }
}
