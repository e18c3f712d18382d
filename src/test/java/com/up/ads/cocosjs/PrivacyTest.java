package com.up.ads.cocosjs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.telephony.TelephonyManager;

import com.up.ads.UPAdsSdk;
import com.up.ads.UPConsentActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowTelephonyManager;

public class PrivacyTest extends SdkTestBase {

    @Test
    public void updateAndGetMapTheStatusBothWays() {
        startGame();
        // Each pair is the status written and the status read back: 1 and 2 come back unchanged,
        // while 7 reads back as 0.
        int[][] updatedAndRead = {{1, 1}, {2, 2}, {7, 0}};
        for (int[] pair : updatedAndRead) {
            JsProxy.updateAccessPrivacyInfoStatus(pair[0]);
            assertEquals(pair[1], JsProxy.getAccessPrivacyInfoStatus());
        }
    }

    @Test
    public void notifyAnswersAtOnceWhenThePlayerHasAnswered() {
        startGame();
        JsProxy.updateAccessPrivacyInfoStatus(1);
        JsProxy.notifyAccessPrivacyInfoStatus("onPrivacy", 4);
        // The callback gets the request number passed to notify, then the stored status, both as
        // quoted strings.
        assertTrue(output().contains("JS: onPrivacy('4', '1');"));
        // A status that is already known means no consent activity is started.
        assertNull(nextStartedActivity());
    }

    @Test
    public void notifyAsksThePlayerAndKeepsTheAnswer() throws Exception {
        startGame();
        JsProxy.notifyAccessPrivacyInfoStatus("onPrivacy", 5);
        // Robolectric records a started activity without running it, so the test builds it from
        // the captured intent to make its dialog appear.
        UPConsentActivity consent = Robolectric.buildActivity(UPConsentActivity.class, awaitStartedActivity()).setup().get();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        // Pressing the negative button answers with status 2, and that answer reaches JavaScript
        // only once the main looper runs, hence await rather than a direct check.
        await("JS: onPrivacy('5', '2');");
        assertTrue(consent.isFinishing());
        assertEquals(2, JsProxy.getAccessPrivacyInfoStatus());
    }

    @Test
    public void europeanUnionUserBySimElseNetworkCountry() {
        startGame();
        ShadowTelephonyManager telephony = shadowOf(RuntimeEnvironment.getApplication().getSystemService(TelephonyManager.class));
        telephony.setSimCountryIso("fr");
        JsProxy.isEuropeanUnionUser("onEu", 1);
        telephony.setSimCountryIso("br");
        JsProxy.isEuropeanUnionUser("onEu", 2);
        // With an empty SIM country the check falls back to the network country, so "de" gives
        // true for request 3.
        telephony.setSimCountryIso("");
        telephony.setNetworkCountryIso("de");
        JsProxy.isEuropeanUnionUser("onEu", 3);
        assertTrue(output().contains("JS: onEu('1', 'true');"));
        assertTrue(output().contains("JS: onEu('2', 'false');"));
        assertTrue(output().contains("JS: onEu('3', 'true');"));
    }

    @Test
    public void customerIdAndAbtConfigGoOutWithTheSdksRequests() throws Exception {
        startGame();
        JsProxy.setCustomerIdForJs("player-42");
        JsProxy.initAbtConfigJsonForJs("account-7", true, 1, "store", "f", 30, "puzzle");
        // The config is not yet in UPAdsSdk when the call returns, so the loop waits for it before
        // the SDK makes its first ad request.
        while (UPAdsSdk.getAbtConfigJson() == null) {
            Thread.sleep(10);
        }
        startGameAndInitSdk();
        // The A/B config travels URL-encoded in the abt query parameter of the ad request, while
        // the customer id turns up in a request body later, hence await.
        assertTrue(output().contains("SERVER: GET /ads?zone=1&abt=%7B%22gameAccountId%22%3A%22account-7%22"));
        await("\"customerId\":\"player-42\"");
    }
}
