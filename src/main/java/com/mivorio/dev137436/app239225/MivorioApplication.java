/*
 * Tracks how many activities are started to report foreground and background changes to a static
 * listener, keeps the application context in a static field, and runs startup work. onCreate
 * registers the lifecycle callbacks, stores the context, then calls the initializers and sets up
 * the rating prompt. attachBaseContext, which runs before onCreate, installs MultiDex.
 */
package com.mivorio.dev137436.app239225;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.os.Bundle;
import android.support.multidex.MultiDex;

import hotchemi.android.rate.AppRate;

public class MivorioApplication extends AirBopApplication {
    /**
     * This stays null until onCreate runs.
     */
    private static Context appContext;

    /**
     * Gets the global application context.
     *
     * @return Application context.
     */
    public static Context getAppContext() {
        return appContext;
    }

    private static Resources resources;

    /**
     * Called when the app foreground state changes
     *
     * @param isForeground True if the app is now in the foreground
     */
    static void handleForegroundChange(boolean isForeground) {
        // The background branch passes the stored context, so it relies on onCreate having run
        // first.
        if (isForeground) {
            SessionTracker.onForeground();
        } else {
            SessionTracker.onBackground(appContext);
        }
    }

    /**
     * Only the 0→1 and 1→0 transitions notify. When one activity starts before another stops, the
     * count goes 1→2→1, so no background event fires.
     */
    public int startedActivityCount = 0;

    public interface ForegroundListener {
        void onForegroundChanged(boolean inForeground);
    }

    /**
     * Each call checks this for null, so while it is unset, changes go unreported.
     */
    public static ForegroundListener foregroundListener;

    @Override
    public void onCreate()
    {
        super.onCreate();
        registerActivityLifecycleCallbacks(new ActivityLifecycleCallbacks() {
            @Override
            public void onActivityCreated(Activity activity, Bundle savedInstanceState) {}

            @Override
            public void onActivityDestroyed(Activity activity) {}

            @Override
            public void onActivityPaused(Activity activity) {}

            @Override
            public void onActivityResumed(Activity activity) {}

            @Override
            public void onActivitySaveInstanceState(Activity activity, Bundle outState) {}

            @Override
            public void onActivityStarted(Activity activity) {
                startedActivityCount++;
                if (startedActivityCount == 1) {
                    if (foregroundListener != null) {
                        foregroundListener.onForegroundChanged(true);
                    }
                }
            }

            @Override
            public void onActivityStopped(Activity activity) {
                startedActivityCount--;
                if (startedActivityCount == 0) {
                    if (foregroundListener != null) {
                        foregroundListener.onForegroundChanged(false);
                    }
                }
            }
        });
        // Both statics are set before the initializers below run.
        resources = getResources();
        appContext = getApplicationContext();
        AppInitializer.initialize();

		ActivityTracker.register(this);

		// Record the install date on first launch and count launches for the rating prompt.
		AppRate.with(this).setInstallDays(1).setLaunchTimes(0).setRemindInterval(1).setMessage(R.string.rate_popup_text).monitor();
	}

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        // Installing here, before onCreate, makes the classes in secondary dex files loadable
        // during startup.
        MultiDex.install(this);
    }
}
