package com.up.ads.cocosjs;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import com.sun.net.httpserver.HttpServer;
import com.up.ads.UPAdsSdk;
import com.up.ads.unity.BaseProxy;

import adserver.AdServer;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.util.Map;

import org.cocos2dx.lib.Cocos2dxActivity;
import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.util.ReflectionHelpers;

/**
 * The host's side for the tests and the example: the ad server stand-in, a game activity on the
 * engine stand-in, and what reaches the game's JavaScript, the server and the log, read from
 * standard output. The SDK's static state is cleared before each test, as a new game process would
 * have it.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class SdkTestBase {

    /**
     * This empty subclass gives Robolectric a concrete game activity to build, and creating it
     * sets the engine activity's static context.
     */
    public static class GameActivity extends Cocos2dxActivity {
    }

    /**
     * Shared by every test in a class: it is started before the first test and stopped after the
     * last.
     */
    private static HttpServer server;
    private PrintStream console;
    /**
     * Holds everything written to standard output during a test. It is locked on itself because
     * server and SDK threads print too.
     */
    protected final ByteArrayOutputStream output = new ByteArrayOutputStream();
    protected ActivityController<GameActivity> game;

    @BeforeClass
    public static void startServer() throws Exception {
        server = AdServer.start();
    }

    @AfterClass
    public static void stopServer() {
        server.stop(0);
    }

    @Before
    public void newGameProcess() {
        // Private static fields are cleared by reflection, so a test never finds the SDK already
        // initialised or bound to an earlier test's activity, callback or zone config.
        ReflectionHelpers.setStaticField(JsProxy.class, "hasInited", false);
        ReflectionHelpers.setStaticField(JsProxy.class, "jsCallback", null);
        ReflectionHelpers.setStaticField(JsProxy.class, "isJsCallbackValid", false);
        ReflectionHelpers.setStaticField(Cocos2dxActivity.class, "sContext", null);
        ReflectionHelpers.setStaticField(BaseProxy.class, "activity", null);
        ReflectionHelpers.setStaticField(BaseProxy.class, "polyProxyCallback", null);
        ReflectionHelpers.setStaticField(BaseProxy.class, "zoneConfig", null);
        // The map is cleared in place rather than set to null, so the SDK keeps a usable instance.
        ReflectionHelpers.<Map<?, ?>>getStaticField(BaseProxy.class, "readyInterstitials").clear();
        UPAdsSdk.setCustomerId(null);
        UPAdsSdk.setAbtConfigJson(null);
        console = System.out;
        // Each byte still goes to the real console and is also copied into output, and autoflush
        // makes every println reach the buffer at once.
        System.setOut(new PrintStream(new OutputStream() {
            @Override
            public void write(int b) {
                console.write(b);
                synchronized (output) {
                    output.write(b);
                }
            }
        }, true));
        // Robolectric's log is sent to the same stream, so SDK log lines can be awaited just like
        // the JS and SERVER lines.
        ShadowLog.stream = System.out;
    }

    @After
    public void restoreConsole() {
        // Restoring the real console keeps the next test's capture from wrapping this test's
        // stream.
        System.setOut(console);
    }

    protected void startGame() {
        game = Robolectric.buildActivity(GameActivity.class).setup();
    }

    /** Starts the game, binds the SDK to zone 1 and waits until both interstitials are loaded. */
    protected void startGameAndInitSdk() throws InterruptedException {
        startGame();
        JsProxy.setInvokeDelegate("onAdEvent");
        JsProxy.initSDKByZone(1, "onInit");
        // Waiting for both interstitials to report a successful load means the ads are ready when
        // the test goes on.
        await("cpadsid:inter_left,message:load success");
        await("cpadsid:inter_countdown,message:load success");
    }

    protected String output() {
        synchronized (output) {
            return output.toString();
        }
    }

    /** Runs the main looper until the output holds text, for at most ten seconds. */
    protected void await(String text) throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        // Idling the main looper on each round lets posted callbacks print, and the short sleep
        // gives the server and SDK threads time to run.
        while (!output().contains(text)) {
            // The failure message carries the whole output so that a timeout shows what did
            // arrive.
            assertTrue("no " + text + " in:\n" + output(), System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
    }

    /** The next activity that was started, after the main looper has run what was posted. */
    protected Intent nextStartedActivity() {
        // Without idling, an activity started from a posted runnable would not yet be recorded.
        shadowOf(Looper.getMainLooper()).idle();
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    protected Intent awaitStartedActivity() throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        Intent intent;
        // Polls until a start is recorded or ten seconds pass. Each intent is taken off the queue
        // when it is read, so the next call returns the following start.
        while ((intent = nextStartedActivity()) == null && System.currentTimeMillis() < end) {
            Thread.sleep(10);
        }
        assertNotNull("no activity started", intent);
        return intent;
    }
}
