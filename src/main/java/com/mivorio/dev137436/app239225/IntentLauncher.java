package com.mivorio.dev137436.app239225;

import android.app.Activity;
import android.content.Intent;

/** Starts an activity from a screen, now or later (see ActivityTracker.launch). */
public class IntentLauncher {
    private final Activity activity;
    private final Intent intent;

    public IntentLauncher(Activity activity, Intent intent) {
        this.activity = activity;
        this.intent = intent;
    }

    /** Starts the activity; ActivityNotFoundException reaches the caller. */
    public static void launch(Activity activity, Intent intent) {
        activity.startActivity(intent);
    }

    /** Starts the intent given to the constructor. */
    public void launch() {
        launch(activity, intent);
    }
}
