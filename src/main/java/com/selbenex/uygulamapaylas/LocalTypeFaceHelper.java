package com.selbenex.uygulamapaylas;

import android.content.Context;
import android.text.SpannableString;

import com.valbeto.TypeFace.TypeFaceHelper;

/**
 * Texts in the app's font. The text of the result equals the string, so menus can compare it with
 * getString.
 */
public class LocalTypeFaceHelper {

    public static SpannableString getTypefaceString(int resId, Context context) {
        return TypeFaceHelper.getSpannableString(ApplicationUtilities.getFont(), resId, context);
    }

    public static SpannableString getTypefaceString(String text) {
        return TypeFaceHelper.getSpannableString(ApplicationUtilities.getFont(), text);
    }
}
