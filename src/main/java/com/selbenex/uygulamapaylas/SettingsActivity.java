/*
 * Shows the preferences from R.xml.preferences, with a clear-cache entry whose summary is the byte
 * size of the apks folder as reported by SharerOBB. Clicking that entry runs ClearCacheTask. It
 * sets the dialog's maximum from SharerOBB's file count, deletes in the background and adds one
 * step per plain file that clearCache reports. It then refreshes the summary.
 */
package com.selbenex.uygulamapaylas;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;
import androidx.preference.Preference;
import androidx.preference.PreferenceFragmentCompat;

import com.valbeto.TypeFace.TypeFaceHelper;

/**
 * The settings screen: the preferences of R.xml.preferences, and clearing the cache of copied
 * APKs.
 */
public class SettingsActivity extends AppCompatActivity {
    public static final String CLEAR_CACHE_KEY = "clearCache";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // On recreation the fragment manager restores the fragment it already holds, so adding
        // another would stack a second copy.
        if (savedInstanceState == null)
            getSupportFragmentManager().beginTransaction()
                    .replace(android.R.id.content, new GeneralPreferenceFragment())
                    .commit();
    }

    public static class GeneralPreferenceFragment extends PreferenceFragmentCompat {

        @Override
        public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
            setPreferencesFromResource(R.xml.preferences, rootKey);
            // The key must exist in R.xml.preferences, since the result is used without a null
            // check.
            final Preference clearCache = findPreference(CLEAR_CACHE_KEY);
            showCacheSize(clearCache);
            clearCache.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    new ClearCacheTask(preference).execute();
                    return true;
                }
            });
        }

        private void showCacheSize(Preference clearCache) {
            // A null sender means the size walk is never cut short. The true flag selects powers
            // of 1000, so 1500 bytes shows as "1.5 kB".
            clearCache.setSummary(Formatter.GetHumanReadableByteCount(SharerOBB.calculateCacheSize(getActivity(), null), true));
        }

        /**
         * Deletes the copied APKs behind a progress dialog that counts the files.
         */
        public class ClearCacheTask extends AsyncTask<Integer, Integer, Void> {
            private final Preference clearCache;
            /**
             * The field is set when the task is built in the click handler, while the fragment is
             * attached to its activity.
             */
            private final Activity act = getActivity();
            private ProgressDialog prgd;

            ClearCacheTask(Preference clearCache) {
                this.clearCache = clearCache;
            }

            public void updateProgress() {
                // publishProgress is protected, so this public method lets SharerOBB.clearCache
                // report each deleted file from the background thread.
                publishProgress(1);
            }

            @Override
            protected void onPreExecute() {
                prgd = new ProgressDialog(act);
                prgd.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
                // The dialog has no cancel path and stays up until onPostExecute dismisses it.
                prgd.setCancelable(false);
                // The count is taken on the UI thread before the background work begins, with no
                // cancel checks because the task has not been cancelled.
                prgd.setMax(SharerOBB.calculateFileCount(act, this));
                prgd.setMessage(TypeFaceHelper.getSpannableString(ApplicationUtilities.getFont(), act.getString(R.string.removing)));
                prgd.show();
            }

            @Override
            protected Void doInBackground(Integer... params) {
                SharerOBB.clearCache(act, this);
                return null;
            }

            @Override
            protected void onProgressUpdate(Integer... values) {
                // clearCache sends 1 for each file, so the bar moves one file at a time.
                prgd.incrementProgressBy(values[0]);
            }

            @Override
            protected void onPostExecute(Void result) {
                prgd.dismiss();
                // The size is measured again after deletion, so the summary shows what is left.
                showCacheSize(clearCache);
            }
        }
    }
}
