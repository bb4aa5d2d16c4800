// Stand-in for the ad mediation library's interstitial ad: a plain placeholder dialog saying
// "Ad"; no ad service here.
package com.valbeto.advertisement.mediation;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;

public class Adv {

    private final Activity activity;
    private final Mediation mediation;
    private boolean loaded = true;
    private AlertDialog dialog;

    Adv(Activity activity, Mediation mediation) {
        this.activity = activity;
        this.mediation = mediation;
    }

    /** True until the ad has been shown once. */
    public boolean isIntLoaded() {
        return loaded;
    }

    /** Shows the placeholder; closing it in any way tells the mediation's listener. */
    public void showInterstitialAd() {
        if (!loaded || activity.isFinishing())
            return;
        loaded = false;
        dialog = new AlertDialog.Builder(activity)
                .setMessage("Ad")
                .setPositiveButton("Close", null)
                .setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface d) {
                        dialog = null;
                        mediation.adClosed(Adv.this);
                    }
                })
                .create();
        dialog.show();
    }

    void dismiss() {
        if (dialog != null)
            dialog.dismiss();
    }
}
