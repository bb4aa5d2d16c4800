/*
 * Runs a Google Play license check and acts on its result. The constructor builds a LicenseChecker
 * whose ServerManagedPolicy is tied to the package name and this device's ANDROID_ID. doCheck
 * starts a check, and the checker answers through allow, dontAllow or applicationError. allow sets
 * the static MyApplicationUtilities.ISPRO flag. dontAllow either shows a dialog that ends the
 * process or, for 291, checks again up to a limit. The last reason is kept in the "licensing"
 * preferences for getPolicyReason, and onDestroy releases the checker.
 */
package com.valbeto.license;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.os.Handler;
import android.provider.Settings;
import android.util.Log;

import androidx.appcompat.app.AlertDialog;

import com.google.android.vending.licensing.AESObfuscator;
import com.google.android.vending.licensing.LicenseChecker;
import com.google.android.vending.licensing.LicenseCheckerCallback;
import com.google.android.vending.licensing.ServerManagedPolicy;
import com.valbeto.MyApplicationUtilities;
import com.valbeto.R;
import com.valbeto.TypeFace.TypeFaceHelper;
import com.valbeto.analytics.AnaliticsTool;

public class LicenseControl implements LicenseCheckerCallback {

    String deviceId;
    Activity act;
    AnaliticsTool anlt;
    private static final byte[] SALT = new byte[] { 0, 0, 0, 0, 0, 0,
            0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};

    Handler mHandler;
    private final LicenseChecker mChecker;
    Typeface typeface;
    String publicKey;
    int dialogTheme;
    MyApplicationUtilities applicationUtility;

    public LicenseControl(Activity act, AnaliticsTool anlt, Typeface typeface, String key, int dialogTheme, MyApplicationUtilities applicationUtility) {
        this.act = act;
        this.anlt = anlt;
        this.typeface = typeface;
        this.publicKey = key;
        this.dialogTheme = dialogTheme;
        this.applicationUtility = applicationUtility;

        // ANDROID_ID keys the policy's stored data and is also sent in every analytics event from
        // allow and dontAllow.
        deviceId = Settings.Secure.getString(act.getContentResolver(), Settings.Secure.ANDROID_ID);

        // The no-argument Handler binds to the looper of the constructing thread, so the
        // constructor must run on a thread with a looper; displayErrorDialog builds its dialog on
        // that thread.
        mHandler = new Handler();

        mChecker = new LicenseChecker(act,
                new ServerManagedPolicy(act,
                        new AESObfuscator(SALT, act.getPackageName(), deviceId)),
                key);
    }

    /**
     * The OK button and any other way of dismissing the dialog both end the process, so the app
     * cannot go on once this dialog appears.
     */
    private void displayErrorDialog() {

        mHandler.post(new Runnable() {
            public void run() {

                AlertDialog.Builder builder = new AlertDialog.Builder(act, dialogTheme);

                builder.setMessage(TypeFaceHelper.getSpannableString(typeface, act.getResources().getString(R.string.licenseError)));

                builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                        System.exit(0);

                    }
                });

                builder.setOnDismissListener(new DialogInterface.OnDismissListener() {
                    public void onDismiss(DialogInterface dialog) {

                        System.exit(0);

                    }
                });

                builder.show();

            }
        });
    }

    /**
     * Counts doCheck calls on this instance. With repeated 291 answers, calls 1 to 5 reach
     * checkAccess and the sixth returns at once, so at most five checks run and the last 291
     * brings neither a dialog nor a retry.
     */
    int tryCount = 0;

    public void doCheck() {
        tryCount++;
        if (tryCount>5){
            return;
        }
        // An exception while starting the check is handled like a refusal and shows the exit
        // dialog.
        try {
            mChecker.checkAccess(this);
        } catch (Exception e) {
            displayErrorDialog();
        }

    }

    @Override
    public void allow(int policyReason) {
        setPolicyReason(policyReason, act);


        // ISPRO is static, so it stays true for the process until a 561 answer in dontAllow clears
        // it.
        MyApplicationUtilities.ISPRO = true;
        Log.i("licence", "policyReason:" + policyReason);
        anlt.sendEvent("License", "allow", "Device ID:" + deviceId + ", Policy Reason" + policyReason);

    }

    @Override
    public void dontAllow(int policyReason) {


        // Returning here also skips the analytics event and the stored reason.
        if (act.isFinishing()) {
            // Don't update UI if Activity is finishing.
            return;
        }

        anlt.sendEvent("License", "dontAllow", "Device ID:" + deviceId + ", Policy Reason" + policyReason);

        // A 291 answer is never stored, so a 561 saved by an earlier run survives it and the check
        // below can still see it.
        if (policyReason != 291) {
            setPolicyReason(policyReason, act);
        }

        Log.i("licence", "policyReason:" + policyReason);

        // Reasons other than 561 and 291 are only logged and stored, and ISPRO keeps its value.
        if (policyReason == 561) {
            MyApplicationUtilities.ISPRO = false;
            displayErrorDialog();

        } else if (policyReason == 291) {
            // When nothing is stored, getPolicyReason returns 291, so a first run that gets 291
            // retries. If 561 was stored earlier, a 291 now ends in the exit dialog.
            if (getPolicyReason(act)!=561){
                doCheck();
            }else {
                displayErrorDialog();
            }
        }


    }


    /**
     * Checker errors are only logged, with no dialog and no change to ISPRO.
     */
    @Override
    public void applicationError(int errorCode) {
        Log.i("licence", "errorCode:" + errorCode);

    }


    private static void setPolicyReason(int reason,Context c) {
        SharedPreferences.Editor editor = c.getSharedPreferences("licensing", Context.MODE_PRIVATE).edit();
        editor.putInt("policyReason", reason);
        editor.commit();
    }

    /**
     * Returns 291 when no reason has been saved yet.
     */
    public static int getPolicyReason(Context c) {
        SharedPreferences prefs = c.getSharedPreferences("licensing", Context.MODE_PRIVATE);
        return prefs.getInt("policyReason", 291);
    }

    /**
     * Lets LicenseChecker release what it holds; call this when the owning activity is destroyed.
     */
    public void onDestroy() {
        mChecker.onDestroy();
    }
}
