/*
 * Drives the JavaScript-facing interstitial calls and checks the events sent, readiness, the ad
 * screen's layout and how delegate strings are escaped. show builds the ad screen from the Intent
 * the SDK started, so every show also consumes that placement. Loads and reports run on worker
 * threads, so results are awaited in the captured output instead of being asserted at once.
 */
package com.up.ads.cocosjs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.up.ads.adapter.interstitial.inner.InterstitialAdInfo;
import com.up.ads.adapter.interstitial.inner.UPInnerInterstitialAdActivity;
import com.up.ads.tool.Helper;
import com.up.ads.unity.PolyProxyCallback;

import java.time.Duration;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.util.ReflectionHelpers;

public class InterstitialTest extends SdkTestBase {

    private UPInnerInterstitialAdActivity show(String placement) throws InterruptedException {
        JsProxy.showInterstitialForJs(placement);
        return Robolectric.buildActivity(UPInnerInterstitialAdActivity.class, awaitStartedActivity()).setup().get();
    }

    private static View view(Activity activity, String name) {
        // Views are found by resource name, as the SDK itself does without an R class.
        return activity.findViewById(Helper.getResId(activity, "id", name));
    }

    @Test
    public void initBindsTheZoneOnceAndLoadedEventsReachTheDelegate() throws Exception {
        startGameAndInitSdk();
        assertTrue(output().contains("JS: onInit('true');"));
        assertTrue(output().contains("JS: onAdEvent('callname:onInterstitialLoaded,cpadsid:inter_left,message:load success');"));
        // Init again only after this tracking event has appeared in the output.
        await("\"key\":\"_PLUGIN_SEND_MESSAGE\"");
        JsProxy.initSDKByZone(1, "onInitAgain");
        assertTrue(output().contains("JS: onInitAgain('true');"));
        // The count of "SERVER: GET /ads" is the number of split parts minus one: one request
        // gives two parts, so a second init with the same zone must fetch nothing.
        assertEquals(1, output().split("SERVER: GET /ads").length - 1);
    }

    @Test
    public void initWithoutGameActivityAnswersFalse() {
        // startGame is not called here, and init answers false.
        JsProxy.initSDKByZone(1, "onInit");
        assertTrue(output().contains("JS: onInit('false');"));
    }

    @Test
    public void readyIsPerLoadedPlacementUntilShown() throws Exception {
        startGameAndInitSdk();
        JsProxy.isInterstitialReadyForJs("inter_left", "onReady");
        await("JS: onReady('inter_left', 'true');");
        JsProxy.isInterstitialReadyForJs("unknown", "onReady");
        await("JS: onReady('unknown', 'false');");
        // Showing removes the ready Intent, so the same placement reads false afterwards.
        show("inter_left");
        JsProxy.isInterstitialReadyForJs("inter_left", "onReady");
        await("JS: onReady('inter_left', 'false');");
    }

    @Test
    public void showThenCloseSendsEventsAndTheGameLoadsTheAdAgain() throws Exception {
        startGameAndInitSdk();
        // The game stays paused while the ad is open. Output is cleared before the resume, so the
        // onInterstitialLoaded awaited last comes from the reload, not from the first load.
        game.pause();
        UPInnerInterstitialAdActivity ad = show("inter_left");
        await("callname:onInterstitialShown,cpadsid:inter_left,");
        // Besides the engine event, showing sends a tracking event keyed _NEW_INNER_SHOW, and
        // cross_promotion appears in the output.
        await("\"key\":\"_NEW_INNER_SHOW\"");
        assertTrue(output().contains("cross_promotion"));
        view(ad, "ad_inner_close").performClick();
        assertTrue(ad.isFinishing());
        await("callname:onInterstitialClosed,cpadsid:inter_left,");
        output.reset();
        game.resume();
        await("callname:onInterstitialLoaded,cpadsid:inter_left,");
    }

    @Test
    public void playButtonOpensTheAdAndReportsTheClick() throws Exception {
        startGameAndInitSdk();
        view(show("inter_left"), "ad_inner_play").performClick();
        // The play button opens the ad's clickUrl, sends one GET per click-tracking URL (here n=1
        // and n=2), tells the engine, and sends a _NEW_INNER_CLICK event.
        assertEquals("https://example.com/puzzle", nextStartedActivity().getDataString());
        await("SERVER: GET /click?ad=inter_left&n=1");
        await("SERVER: GET /click?ad=inter_left&n=2");
        await("callname:onInterstitialClicked,cpadsid:inter_left,");
        await("\"key\":\"_NEW_INNER_CLICK\"");
    }

    @Test
    public void countdownHidesCloseAndIgnoresBack() throws Exception {
        // The countdown starts at 3 with close hidden and reads 1 after two seconds. Back is
        // ignored while it runs. After the third second the text hides and close appears, and back
        // then closes the screen and sends onInterstitialClosed.
        startGameAndInitSdk();
        UPInnerInterstitialAdActivity ad = show("inter_countdown");
        TextView countdown = (TextView) view(ad, "ad_inner_close_text");
        assertEquals("3", countdown.getText().toString());
        assertEquals(View.GONE, view(ad, "ad_inner_close").getVisibility());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertEquals("1", countdown.getText().toString());
        ad.onBackPressed();
        assertFalse(ad.isFinishing());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(View.GONE, countdown.getVisibility());
        assertEquals(View.VISIBLE, view(ad, "ad_inner_close").getVisibility());
        ad.onBackPressed();
        assertTrue(ad.isFinishing());
        await("callname:onInterstitialClosed,cpadsid:inter_countdown,");
    }

    @Test
    public void clickTypeAndClosePositionShapeTheAdScreen() throws Exception {
        // inter_left's image opens the ad and its close sits at the left. inter_countdown's image
        // takes no click (performClick returns false and nothing starts), and its countdown text
        // sits at the right.
        startGameAndInitSdk();
        UPInnerInterstitialAdActivity left = show("inter_left");
        assertTrue(view(left, "ad_inner_image").performClick());
        assertEquals("https://example.com/puzzle", nextStartedActivity().getDataString());
        int[] rules = ((RelativeLayout.LayoutParams) view(left, "ad_inner_close").getLayoutParams()).getRules();
        assertTrue(rules[RelativeLayout.ALIGN_PARENT_LEFT] != 0 && rules[RelativeLayout.ALIGN_PARENT_RIGHT] == 0);

        UPInnerInterstitialAdActivity right = show("inter_countdown");
        assertFalse(view(right, "ad_inner_image").performClick());
        assertNull(nextStartedActivity());
        rules = ((RelativeLayout.LayoutParams) view(right, "ad_inner_close_text").getLayoutParams()).getRules();
        assertTrue(rules[RelativeLayout.ALIGN_PARENT_RIGHT] != 0 && rules[RelativeLayout.ALIGN_PARENT_LEFT] == 0);
    }

    @Test
    public void adWithoutAdItemStillShowsItsCloseButtonAndReportsClicks() throws Exception {
        // Registered straight into InterstitialAdInfo with every value null, skipping loading. The
        // screen must still stay open, show close and send the click event.
        InterstitialAdInfo.put("no_item", new InterstitialAdInfo(null, null, null, null, null));
        UPInnerInterstitialAdActivity ad = Robolectric.buildActivity(UPInnerInterstitialAdActivity.class,
                new Intent().putExtra("name", "no_item")).setup().get();
        assertFalse(ad.isFinishing());
        assertEquals(View.VISIBLE, view(ad, "ad_inner_close").getVisibility());
        view(ad, "ad_inner_play").performClick();
        await("\"key\":\"_NEW_INNER_CLICK\"");
    }

    @Test
    public void placementThatIsNotReadyOpensNoScreen() throws Exception {
        // An unknown placement and an already shown one both log "not ready" and start nothing.
        // show consumed the screen for inter_left, so no other start is pending.
        startGameAndInitSdk();
        JsProxy.showInterstitialForJs("unknown");
        await("interstitial unknown is not ready");
        show("inter_left");
        JsProxy.showInterstitialForJs("inter_left");
        await("interstitial inter_left is not ready");
        assertNull(nextStartedActivity());
    }

    @Test
    public void delegateGetsEachEventAsOneEscapedString() {
        // Takes JsProxy's callback directly. Before a delegate is set, events are dropped.
        // Afterwards each event becomes one string "callname:...,cpadsid:...,message:...", with a
        // null placement as empty. Quotes, backslashes and newlines are escaped for a JavaScript
        // string, so it's C:\ads, newline, next becomes it\'s C:\\ads\nnext.
        PolyProxyCallback callback = ReflectionHelpers.getStaticField(JsProxy.class, "polyProxyCallback");
        callback.invokeUnitySendMessage("onTest", "dropped", "p0");
        JsProxy.setInvokeDelegate("onAdEvent");
        callback.invokeUnitySendMessage("onTest", "it's C:\\ads\nnext", null);
        assertFalse(output().contains("dropped"));
        assertTrue(output().contains("JS: onAdEvent('callname:onTest,cpadsid:,message:it\\'s C:\\\\ads\\nnext');"));
    }
}
