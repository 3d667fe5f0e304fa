package com.mivorio.dev137436.app239225;

import android.app.Activity;
import android.app.Application;
import android.widget.LinearLayout;

/**
 * The app's ad and launch tracker. It shows no ad: banner layouts stay empty and launches
 * start their activity at once.
 */
public final class ActivityTracker {
    private ActivityTracker() {
    }

    /** Called once at application start; there is no ad service to set up. */
    public static void register(Application application) {
    }

    /** Called when a screen stops; there is no ad state to save. */
    public static void onActivityStopped(Activity activity) {
    }

    /** Called when a screen restarts; there is no ad state to reset. */
    public static void reset() {
    }

    /** Starts the launcher's activity (no interstitial ad is shown before it). */
    public static void launch(Activity activity, IntentLauncher launcher) {
        launcher.launch();
    }

    /** Fills the banner layout: no ad is shown, so the layout stays empty. */
    public static void loadAd(Activity activity, LinearLayout layout) {
    }

    /** Fills the banner layout at the given position: no ad is shown, so the layout stays empty. */
    public static void loadAd(Activity activity, LinearLayout layout, AdConstants.AdPosition position,
            boolean suppressAdMob) {
    }
}
