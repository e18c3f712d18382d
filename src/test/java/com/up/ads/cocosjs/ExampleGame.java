/*
 * Runs the JavaScript path end to end: bind, wait for inter_countdown to load, check that it is
 * ready, show it, run its countdown out and close it, then bring the game back and expect it to
 * load again. Loads run on the worker pool, so progress is awaited as text in the captured output
 * rather than slept on. The main looper is advanced by hand, which is what makes the countdown
 * pass.
 */
package com.up.ads.cocosjs;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import com.up.ads.adapter.interstitial.inner.UPInnerInterstitialAdActivity;
import com.up.ads.tool.Helper;

import java.time.Duration;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

/**
 * The example: a Cocos game's JavaScript calls the SDK, and Android shows the ad it asks for.
 * Run it with: mvn -q test -Dtest=ExampleGame
 * "JS: ..." is what the SDK hands back to JavaScript, "SERVER: ..." what the ad server gets.
 */
public class ExampleGame extends SdkTestBase {

    @Test
    public void play() throws Exception {
        startGame();
        // The game's JavaScript
        JsProxy.setInvokeDelegate("onAdEvent");
        JsProxy.initSDKByZone(1, "onInit");
        // Waiting here means the ready check below runs after the load has finished.
        await("cpadsid:inter_countdown,message:load success");
        JsProxy.isInterstitialReadyForJs("inter_countdown", "onReady");
        await("onReady(");
        JsProxy.showInterstitialForJs("inter_countdown");

        // Android: the ad screen that the SDK started comes to the front, counts down and is closed
        Intent intent = awaitStartedActivity();
        // The game is paused while the ad screen is in front and resumed only after it is
        // destroyed, bracketing the ad as on a device.
        game.pause();
        ActivityController<UPInnerInterstitialAdActivity> ad = Robolectric.buildActivity(UPInnerInterstitialAdActivity.class, intent).setup();
        // Three seconds of main-looper time runs the countdown out, so the close button is visible
        // and can be clicked.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        ad.get().findViewById(Helper.getResId(ad.get(), "id", "ad_inner_close")).performClick();
        ad.pause().stop().destroy();

        // Android: the game comes back to the front, and the SDK loads the used-up ad again
        output.reset();
        // Output was cleared first, so the "load success" awaited next can only come from the
        // reload.
        game.resume();
        await("cpadsid:inter_countdown,message:load success");
    }
}
