// Stand-in for the analytics service client: sessions and events are only written to the log;
// no such service here.
package com.valbeto.analytics;

import android.app.Activity;
import android.os.SystemClock;
import android.util.Log;

public class AnaliticsTool {

    private static final String TAG = "AnaliticsTool";

    private final String trackingId;
    private final String screen;
    private long sessionStart = -1;

    public AnaliticsTool(Activity activity, int trackingIdRes) {
        this.trackingId = activity.getString(trackingIdRes);
        this.screen = activity.getClass().getSimpleName();
    }

    public void startSession() {
        sessionStart = SystemClock.elapsedRealtime();
        Log.d(TAG, trackingId + " session start: " + screen);
    }

    public void stopSession() {
        if (sessionStart < 0) {
            Log.d(TAG, trackingId + " session stop without start: " + screen);
            return;
        }
        long seconds = (SystemClock.elapsedRealtime() - sessionStart) / 1000;
        sessionStart = -1;
        Log.d(TAG, trackingId + " session stop: " + screen + " after " + seconds + " s");
    }

    public void sendEvent(String category, String action, String label) {
        Log.d(TAG, trackingId + " event: category=" + category + ", action=" + action + ", label=" + label);
    }
}
