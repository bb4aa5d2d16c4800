// Stand-in for the Google Play licence checker: there is no licence server here, so every
// check is refused with reason 561 (not licensed). It never allows.
package com.google.android.vending.licensing;

import android.content.Context;
import android.util.Log;

public class LicenseChecker {

    public static final int NOT_LICENSED = 561;

    private Context context;
    private final ServerManagedPolicy policy;
    private final String publicKey;

    public LicenseChecker(Context context, ServerManagedPolicy policy, String publicKey) {
        this.context = context;
        this.policy = policy;
        this.publicKey = publicKey;
    }

    public void checkAccess(LicenseCheckerCallback callback) {
        Log.i("LicenseChecker", "no licence server; refusing access");
        callback.dontAllow(NOT_LICENSED);
    }

    public void onDestroy() {
        context = null;
    }
}
