// Stand-in for Google Analytics v3's EasyTracker (analytics service, not rebuilt here): hits are logged, never sent.
package com.google.analytics.tracking.android;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

import java.util.Map;

public class EasyTracker {
    private static EasyTracker _instance;

    /**
     * Ignores context, which the library reads its settings through.
     */
    public static EasyTracker getInstance(Context context) {
        if (_instance == null)
            _instance = new EasyTracker();
        return _instance;
    }

    public void activityStart(Activity activity) {
        Log.d("EasyTracker", "start " + activity.getClass().getSimpleName());
    }

    public void activityStop(Activity activity) {
        Log.d("EasyTracker", "stop " + activity.getClass().getSimpleName());
    }

    public void send(Map<String, String> hit) {
        Log.d("EasyTracker", "hit " + hit);
    }
}
