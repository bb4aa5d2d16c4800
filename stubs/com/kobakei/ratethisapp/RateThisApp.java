// Stand-in for the RateThisApp library: counts launches and, once enough launches and days
// have passed, asks the user to rate the app in the store (rate, later, never).
package com.kobakei.ratethisapp;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.net.Uri;
import android.util.Log;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

public class RateThisApp {

    public static final String PREF_NAME = "RateThisApp";
    public static final String KEY_INSTALL_DATE = "rta_install_date";
    public static final String KEY_LAUNCH_TIMES = "rta_launch_times";
    public static final String KEY_OPT_OUT = "rta_opt_out";

    /**
     * These thresholds are fixed in this stub, whereas RateThisApp lets an app set them through a
     * Config passed to init, with 7 days and 10 launches as its defaults.
     */
    public static final int LAUNCH_TIMES_THRESHOLD = 10;
    public static final int INSTALL_DAYS_THRESHOLD = 7;

    private static final long DAY_MILLIS = 24L * 60 * 60 * 1000;

    private RateThisApp() {
    }

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
    }

    /** Counts one launch, and keeps the time of the first one. */
    public static void onStart(Context context) {
        SharedPreferences prefs = prefs(context);
        SharedPreferences.Editor editor = prefs.edit();
        if (prefs.getLong(KEY_INSTALL_DATE, 0) == 0)
            editor.putLong(KEY_INSTALL_DATE, System.currentTimeMillis());
        editor.putInt(KEY_LAUNCH_TIMES, prefs.getInt(KEY_LAUNCH_TIMES, 0) + 1);
        editor.apply();
    }

    /** Shows the rate dialog when the user has not opted out and both thresholds are met. */
    public static boolean showRateDialogIfNeeded(Context context, Typeface typeface, int themeId) {
        if (!shouldShowRateDialog(context))
            return false;
        showRateDialog(context, typeface, themeId);
        return true;
    }

    private static boolean shouldShowRateDialog(Context context) {
        SharedPreferences prefs = prefs(context);
        if (prefs.getBoolean(KEY_OPT_OUT, false))
            return false;
        if (prefs.getInt(KEY_LAUNCH_TIMES, 0) < LAUNCH_TIMES_THRESHOLD)
            return false;
        long installDate = prefs.getLong(KEY_INSTALL_DATE, 0);
        if (installDate == 0)
            return false;
        return System.currentTimeMillis() - installDate >= INSTALL_DAYS_THRESHOLD * DAY_MILLIS;
    }

    private static void showRateDialog(final Context context, Typeface typeface, int themeId) {
        // The dialog texts are fixed English strings in this stub, whereas RateThisApp takes them
        // from its own string resources, which it ships in several languages.
        AlertDialog dialog = new AlertDialog.Builder(context, themeId)
                .setTitle("Rate this app")
                .setMessage("If you enjoy using this app, would you mind taking a moment to rate it? Thanks for your support!")
                .setPositiveButton("Rate now", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        setOptOut(context);
                        openStorePage(context);
                    }
                })
                .setNeutralButton("Later", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        restartCounting(context);
                    }
                })
                .setNegativeButton("No, thanks", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        setOptOut(context);
                    }
                })
                .setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Dismissed with back or outside: same as "Later".
                        restartCounting(context);
                    }
                })
                .create();
        dialog.show();
        if (typeface != null) {
            TextView message = dialog.findViewById(android.R.id.message);
            if (message != null)
                message.setTypeface(typeface);
        }
    }

    private static void openStorePage(Context context) {
        String packageName = context.getPackageName();
        String[] pages = {
                "market://details?id=" + packageName,
                "https://play.google.com/store/apps/details?id=" + packageName
        };
        for (String page : pages) {
            try {
                context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(page)));
                return;
            } catch (ActivityNotFoundException e) {
                Log.w("RateThisApp", "no app opens " + page);
            }
        }
    }

    private static void setOptOut(Context context) {
        prefs(context).edit().putBoolean(KEY_OPT_OUT, true).apply();
    }

    private static void restartCounting(Context context) {
        prefs(context).edit()
                .putLong(KEY_INSTALL_DATE, System.currentTimeMillis())
                .putInt(KEY_LAUNCH_TIMES, 0)
                .apply();
    }
}
