package com.mivorio.dev137436.app239225;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Keeps the app's session record in SharedPreferences: when the app last came to the foreground
 * and how long that stay in the foreground lasted.
 */
public final class SessionTracker {
    static final String PREFS_NAME = "com.mivorio.dev137436.app239225.Session";
    /** Time (ms since the epoch) the app last came to the foreground. */
    static final String KEY_FOREGROUND_SINCE = "foreground_since";
    /** Length (ms) of the last stay in the foreground, written when the app goes to the background. */
    static final String KEY_LAST_SESSION_LENGTH = "last_session_length";

    private SessionTracker() {
    }

    /** The app came to the foreground: a session starts now. */
    public static void onForeground() {
        prefs(MivorioApplication.getAppContext()).edit()
                .putLong(KEY_FOREGROUND_SINCE, System.currentTimeMillis()).apply();
    }

    /** The app went to the background: stores how long the session lasted. */
    public static void onBackground(Context context) {
        SharedPreferences prefs = prefs(context);
        long since = prefs.getLong(KEY_FOREGROUND_SINCE, 0);
        if (since > 0) {
            prefs.edit().putLong(KEY_LAST_SESSION_LENGTH, System.currentTimeMillis() - since).apply();
        }
    }

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }
}
