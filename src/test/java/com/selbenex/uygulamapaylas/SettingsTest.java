/*
 * Drives SettingsActivity, both from Home's drawer and opened directly. The tests check the
 * default preference values, that a changed port is used by the next web sharing, and that
 * clearing the APK cache shows progress and then the new size. drawer() selects a menu item and
 * advances the main looper past the drawer's delay; HomeStoreAdsLicenceTest reuses it.
 * openSettings builds the activity and returns the preference fragment held in
 * android.R.id.content.
 */
package com.selbenex.uygulamapaylas;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Looper;
import android.view.MenuItem;

import androidx.appcompat.app.AlertDialog;
import androidx.preference.CheckBoxPreference;
import androidx.preference.EditTextPreference;
import androidx.preference.Preference;
import androidx.preference.PreferenceFragmentCompat;

import com.google.android.material.navigation.NavigationView;
import com.valbeto.MyApplicationUtilities;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.URL;
import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

    /**
     * The port test sets ISPRO to skip the ad, so the flag is reset after every test.
     */
    @After
    public void tearDown() {
        MyApplicationUtilities.ISPRO = false;
    }

    /** Chooses a drawer entry and waits out the drawer's closing delay. */
    static void drawer(Home home, int id) {
        // The item is passed straight to onNavigationItemSelected instead of being tapped. The 300
        // ms advance lets any work posted with a delay run before the helper returns.
        MenuItem item = ((NavigationView) home.findViewById(R.id.navigation)).getMenu().findItem(id);
        home.onNavigationItemSelected(item);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
    }

    private static PreferenceFragmentCompat openSettings(Intent intent) {
        // A null intent opens settings with no extras, as the cache and port tests need.
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class, intent).setup().get();
        return (PreferenceFragmentCompat) settings.getSupportFragmentManager().findFragmentById(android.R.id.content);
    }

    @Test
    public void drawerOpensSettingsWithDefaults() {
        Home home = TestApps.startHome().get();
        drawer(home, R.id.navigation_settings);
        Intent started = shadowOf(home).getNextStartedActivity();
        assertEquals(SettingsActivity.class.getName(), started.getComponent().getClassName());
        PreferenceFragmentCompat prefs = openSettings(started);
        // Expected defaults: deleteCacheOnstart checked, fastShare unchecked, port "8080", and web
        // sharing over cellular checked.
        assertTrue(((CheckBoxPreference) prefs.findPreference("deleteCacheOnstart")).isChecked());
        assertFalse(((CheckBoxPreference) prefs.findPreference("fastShare")).isChecked());
        assertEquals("8080", ((EditTextPreference) prefs.findPreference("pref_port")).getText());
        assertTrue(((CheckBoxPreference) prefs.findPreference(home.getString(R.string.webShareUsingCellularKey))).isChecked());
    }

    @Test
    public void changedPortServesNextWebSharing() throws Exception {
        int port;
        // Binding port 0 lets the OS choose a free port. The socket is closed before use so that
        // the app can bind that port itself.
        try (ServerSocket free = new ServerSocket(0)) {
            port = free.getLocalPort();
        }
        ((EditTextPreference) openSettings(null).findPreference("pref_port")).setText(String.valueOf(port));
        MyApplicationUtilities.ISPRO = true; // no interstitial before web sharing
        Home home = TestApps.startHome().get();
        drawer(home, R.id.navigation_websharing);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // The positive button starts web sharing. The test then expects a 200 answer for "/" on
        // the chosen port and reads the body to its end.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        TestApps.idle();
        HttpURLConnection page = (HttpURLConnection) new URL("http://127.0.0.1:" + port + "/").openConnection();
        try {
            assertEquals(200, page.getResponseCode());
            try (InputStream in = page.getInputStream()) {
                while (in.read() >= 0) ;
            }
        } finally {
            // This runs in finally, so the negative button closes the web sharing dialog whether
            // or not the request succeeded.
            dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
            TestApps.idle();
        }
    }

    @Test
    public void clearCacheShowsSizeAndDeletesFilesWithProgress() throws Exception {
        File apks = new File(RuntimeEnvironment.getApplication().getFilesDir(), "apks");
        apks.mkdirs();
        // The two files total 2000 + 1000 = 3000 bytes, which the summary shows as "3.0 kB".
        TestApps.write(new File(apks, "a.apk"), 2000, 1);
        TestApps.write(new File(apks, "b.apk"), 1000, 2);
        Preference clear = openSettings(null).findPreference(SettingsActivity.CLEAR_CACHE_KEY);
        assertEquals("3.0 kB", clear.getSummary().toString());
        // Pausing first holds back the deletion task. The progress dialog can then be checked
        // while it is showing, with max 2, one step per file, before idle() runs the task.
        TestApps.pauseBackground();
        clear.performClick();
        ProgressDialog progress = (ProgressDialog) ShadowDialog.getLatestDialog();
        assertTrue(progress.isShowing());
        assertEquals(2, progress.getMax());
        // After idle, progress reaches 2, the dialog is gone, the folder is empty and the summary
        // reads "0 B".
        TestApps.idle();
        assertEquals(2, progress.getProgress());
        assertFalse(progress.isShowing());
        assertEquals(0, apks.list().length);
        assertEquals("0 B", clear.getSummary().toString());
    }
}
