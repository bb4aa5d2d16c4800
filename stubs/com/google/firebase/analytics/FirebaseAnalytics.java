// Stand-in for the Firebase Analytics service: logs events only; no such service here.
package com.google.firebase.analytics;

import android.os.Bundle;
import android.util.Log;

public class FirebaseAnalytics {

    private static final String TAG = "FirebaseAnalytics";

    public static class Param {
        public static final String ITEM_ID = "item_id";
        public static final String ITEM_NAME = "item_name";
        public static final String CONTENT_TYPE = "content_type";
    }

    public static class Event {
        public static final String SELECT_CONTENT = "select_content";
    }

    /**
     * Only writes a debug log line, where Firebase Analytics records and uploads the event.
     */
    public void logEvent(String name, Bundle params) {
        StringBuilder text = new StringBuilder("event ").append(name);
        if (params != null) {
            for (String key : params.keySet())
                text.append(", ").append(key).append('=').append(params.getString(key));
        }
        Log.d(TAG, text.toString());
    }
}
