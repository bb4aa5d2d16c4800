/*
 * Tests Home's store link, the rate prompt, the choice of ad networks from stored preferences, and
 * the licence check in a pro build. Each test starts a fresh Home through TestApps.startHome, so
 * background loading has finished before any assertion. Some tests set the static pro flags in
 * MyApplicationUtilities, and tearDown resets them after every test. The rate prompt tests prefill
 * RateThisApp's preferences before the start, so the dialog is already showing when Home is
 * returned.
 */
package com.selbenex.uygulamapaylas;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.preference.PreferenceManager;

import com.kobakei.ratethisapp.RateThisApp;
import com.valbeto.MyApplicationUtilities;
import com.valbeto.advertisement.mediation.AdNetworkType;
import com.valbeto.advertisement.mediation.Network;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class HomeStoreAdsLicenceTest {

    /**
     * ISPRO and ExpectedVersionIsPro are static, so both are reset here to keep a value set in one
     * test from reaching the next.
     */
    @After
    public void tearDown() {
        MyApplicationUtilities.ISPRO = false;
        MyApplicationUtilities.ExpectedVersionIsPro = false;
    }

    /**
     * Reduces Home's network objects to their types, keeping list order, so the order can be
     * compared with Arrays.asList.
     */
    private static List<AdNetworkType> types(List<Network> networks) {
        List<AdNetworkType> result = new ArrayList<>();
        for (Network n : networks)
            result.add(n.getAdNetworkType());
        return result;
    }

    @Test
    public void buyProOpensStorePageOfProApp() {
        Home home = TestApps.startHome().get();
        SettingsTest.drawer(home, R.id.navigation_buypro);
        Intent intent = shadowOf(home).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals("market://details?id=com.selbenex.uygulamapaylaspro", intent.getDataString());
    }

    /** Sets the launch count and first-launch time so that the next start passes both thresholds. */
    private static Home startWithRatePromptDue() {
        // The launch count is set to exactly the threshold, and the install date is moved back 8 ×
        // 24 × 60 × 60 × 1000 = 691,200,000 ms. commit writes synchronously, so the values are in
        // place before Home starts.
        RuntimeEnvironment.getApplication().getSharedPreferences(RateThisApp.PREF_NAME, Context.MODE_PRIVATE).edit()
                .putInt(RateThisApp.KEY_LAUNCH_TIMES, RateThisApp.LAUNCH_TIMES_THRESHOLD)
                .putLong(RateThisApp.KEY_INSTALL_DATE, System.currentTimeMillis() - 8L * 24 * 60 * 60 * 1000)
                .commit();
        return TestApps.startHome().get();
    }

    @Test
    public void ratePromptRateOpensStorePage() {
        Home home = startWithRatePromptDue();
        AlertDialog prompt = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(prompt.isShowing());
        // The positive button is the rate choice, and the expected URI names the app's own
        // package.
        prompt.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        TestApps.idle();
        assertEquals("market://details?id=com.selbenex.uygulamapaylas", shadowOf(home).getNextStartedActivity().getDataString());
    }

    @Test
    public void ratePromptNeverStopsItForGood() {
        startWithRatePromptDue();
        Dialog prompt = ShadowDialog.getLatestDialog();
        ((AlertDialog) prompt).getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        TestApps.idle();
        // The second start sets the same due counts again, so a missing AlertDialog shows that the
        // negative choice, not the counters, stops the prompt.
        startWithRatePromptDue();
        assertFalse(ShadowDialog.getLatestDialog() instanceof AlertDialog);
    }

    @Test
    public void storedAdOrderDecidesNetworksOnNextStart() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
        Home first = TestApps.startHome().get();
        // On a first start with nothing stored, both keys end up as empty strings and the order
        // Admob, Facebook, Huawei is used.
        assertEquals("", prefs.getString("AdOrder", null));
        assertEquals("", prefs.getString("AdOrderInt", null));
        assertEquals(Arrays.asList(AdNetworkType.Admob, AdNetworkType.Facebook, AdNetworkType.Huawei), types(first.networks));
        // In the free state the advertisement container is visible and the share button is hidden;
        // the banner's first child carries the text "Ad".
        assertEquals(View.VISIBLE, first.findViewById(R.id.linearLayout1).getVisibility());
        assertEquals(View.GONE, first.findViewById(R.id.button_share).getVisibility());
        ViewGroup banner = first.findViewById(R.id.linearLayout_advertisement);
        assertEquals("Ad", ((TextView) banner.getChildAt(0)).getText().toString());

        // Only AdOrder changes. The next Home's networks list follows "Facebook,Admob" and leaves
        // out Huawei, while networksInt keeps the default order, so the two lists come from
        // separate keys.
        prefs.edit().putString("AdOrder", "Facebook,Admob").commit();
        Home next = TestApps.startHome().get();
        assertEquals(Arrays.asList(AdNetworkType.Facebook, AdNetworkType.Admob), types(next.networks));
        assertEquals(Arrays.asList(AdNetworkType.Admob, AdNetworkType.Facebook, AdNetworkType.Huawei), types(next.networksInt));
    }

    @Test
    public void proBuildLicenceRefusedShowsErrorAndStaysFree() {
        // With ExpectedVersionIsPro set, starting Home runs the licence check. The test expects it
        // to be refused, the licenseError message to be shown and ISPRO to stay false.
        MyApplicationUtilities.ExpectedVersionIsPro = true;
        Home home = TestApps.startHome().get();
        AlertDialog error = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(error.isShowing());
        assertEquals(home.getString(com.valbeto.R.string.licenseError),
                ((TextView) error.findViewById(android.R.id.message)).getText().toString());
        assertFalse(MyApplicationUtilities.ISPRO);
    }
}
