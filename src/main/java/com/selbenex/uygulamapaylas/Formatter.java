package com.selbenex.uygulamapaylas;

import java.text.DateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Display strings for byte counts and dates.
 */
public class Formatter {

    /**
     * Bytes as "1.5 kB" (si, powers of 1000) or "1.5 KiB" (binary, powers of 1024).
     */
    public static String GetHumanReadableByteCount(long bytes, boolean si) {
        int unit = si ? 1000 : 1024;
        if (bytes < unit)
            return bytes + " B";
        int exp = (int) (Math.log(bytes) / Math.log(unit));
        String pre = (si ? "kMGTPE" : "KMGTPE").charAt(exp - 1) + (si ? "" : "i");
        return String.format(Locale.getDefault(), "%.1f %sB", bytes / Math.pow(unit, exp), pre);
    }

    public static String GetDate(Date date) {
        if (date == null)
            return "";
        return DateFormat.getDateInstance(DateFormat.MEDIUM).format(date);
    }
}
