package com.valbeto;

import android.app.Activity;
import android.app.Application;
import android.graphics.Typeface;

import com.valbeto.analytics.AnaliticsTool;
import com.valbeto.license.LicenseControl;

/**
 * Application base: whether this run is the paid build, and the licence check that decides it.
 */
public class MyApplicationUtilities extends Application {
    public static boolean ISPRO = false;
    /**
     * False: this is the free build. The pro build is the package that "buy pro" opens.
     */
    public static boolean ExpectedVersionIsPro = false;

    public void setIsPRO(boolean pro) {
        ISPRO = pro;
    }

    /**
     * Only the pro build checks its licence; the free build has nothing to check.
     */
    public static void CheckLicense(Activity act, AnaliticsTool anlt, Typeface typeface, String key, int theme, MyApplicationUtilities applicationUtility) {
        if (ExpectedVersionIsPro)
            new LicenseControl(act, anlt, typeface, key, theme, applicationUtility).doCheck();
    }
}
