/*
 * Loads asset fonts through a shared map so each asset path is created once, wraps text in a span
 * that applies that font to both drawing and measuring, and sets such spans on menu titles,
 * descending into submenus with an optional colour.
 */
package com.valbeto.TypeFace;

import android.content.Context;
import android.graphics.Typeface;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.text.TextPaint;
import android.text.style.MetricAffectingSpan;
import android.view.Menu;
import android.view.MenuItem;

import java.util.HashMap;
import java.util.Map;

/**
 * Loads fonts from the assets once each and sets them on texts and menus.
 */
public class TypeFaceHelper {
    /**
     * Keyed by asset path; entries are never removed, so each loaded font is kept for the life of
     * the process.
     */
    private static final Map<String, Typeface> cache = new HashMap<>();

    public static Typeface get(Context context, String asset) {
        // Lookup and insert share one lock so two threads cannot both create the same font.
        synchronized (cache) {
            Typeface typeface = cache.get(asset);
            if (typeface == null) {
                typeface = Typeface.createFromAsset(context.getAssets(), asset);
                cache.put(asset, typeface);
            }
            return typeface;
        }
    }

    public static SpannableString getSpannableString(Typeface typeface, String text) {
        // Null text becomes an empty span rather than throwing.
        SpannableString spannable = new SpannableString(text == null ? "" : text);
        spannable.setSpan(new FontSpan(typeface), 0, spannable.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        return spannable;
    }

    public static SpannableString getSpannableString(Typeface typeface, int resId, Context context) {
        return getSpannableString(typeface, context.getResources().getString(resId));
    }

    public static void setMenuFontColor(Typeface typeface, Menu menu) {
        setMenuFont(typeface, null, menu);
    }

    public static void setMenuFontColor(Typeface typeface, int color, Menu menu) {
        setMenuFont(typeface, color, menu);
    }

    /**
     * Color is boxed so null means no colour span is added and the item keeps its own colour.
     */
    private static void setMenuFont(Typeface typeface, Integer color, Menu menu) {
        for (int i = 0; i < menu.size(); i++) {
            MenuItem item = menu.getItem(i);
            // Items without a title are skipped, but their submenus are still visited below.
            if (item.getTitle() != null) {
                SpannableString title = getSpannableString(typeface, item.getTitle().toString());
                if (color != null)
                    title.setSpan(new ForegroundColorSpan(color), 0, title.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                item.setTitle(title);
            }
            if (item.hasSubMenu())
                setMenuFont(typeface, color, item.getSubMenu());
        }
    }

    private static class FontSpan extends MetricAffectingSpan {
        private final Typeface typeface;

        FontSpan(Typeface typeface) {
            this.typeface = typeface;
        }

        @Override
        public void updateDrawState(TextPaint paint) {
            paint.setTypeface(typeface);
        }

        @Override
        public void updateMeasureState(TextPaint paint) {
            // Measuring with the same font as drawing keeps laid-out widths matching the drawn
            // glyphs.
            paint.setTypeface(typeface);
        }
    }
}
