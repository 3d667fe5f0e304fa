package com.mivorio.dev137436.app239225;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.NavUtils;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

import java.util.HashMap;
import java.util.Map;

import hotchemi.android.rate.AppRate;

/**
 * Base of the app's screens: applies the theme of the "ThemeResourceId" extra, sets the subclass
 * content and its toolbar, goes Up from a detail screen to its parent list screen, and shows the
 * rating prompt on the list screens when the rating library's conditions are met.
 */
public abstract class MivorioActivity extends AppCompatActivity {
    /** Time from onStart to onDelayedAdLoad. */
    private static final long DELAYED_AD_LOAD_MS = 5000;

    private final Handler handler = new Handler();
    private final Runnable delayedAdLoad = new Runnable() {
        @Override
        public void run() {
            onDelayedAdLoad();
        }
    };

    /** Sets the screen's layout; called by onCreate. */
    protected abstract void setContentView();

    /** The screen name for analytics. */
    protected abstract String getActivityTitleForAnalytics();

    /** The screen type for analytics. */
    protected abstract String getActivityTypeForAnalytics();

    /** True for a screen that shows one item of a list screen (its parent). */
    protected abstract boolean isDetailActivity();

    /** True when the layout has an R.id.toolbar to use as the action bar. */
    protected abstract boolean isToolbarEnabled();

    /** Class names, relative to the package, of the screens this screen may go up to. */
    public abstract String[] getParentClassNamesArray();

    /** True when the parent screens can be reached, so a detail screen shows and uses Up. */
    protected abstract boolean isParentReachable();

    /** True when the screen colours its window itself; the base leaves the theme's colours. */
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * Gives the toolbar colours: the background colour for the screen's bars and the colour for
     * its texts and icons; -1 means none, take the theme's. No palette is read, so the base calls
     * this with -1, -1 once the screen is created.
     */
    protected void onToolbarSwatchReady(int color, int textColor) {
    }

    /** Called a while after the screen starts, to load the banner ad again. */
    public void onDelayedAdLoad() {
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        int themeResId = getIntent().getIntExtra("ThemeResourceId", 0);
        if (themeResId != 0) {
            setTheme(themeResId);
        }
        super.onCreate(savedInstanceState);
        setContentView();
        if (isToolbarEnabled()) {
            setSupportActionBar(findViewById(R.id.toolbar));
            ActionBar actionBar = getSupportActionBar();
            if (actionBar != null) {
                actionBar.setDisplayHomeAsUpEnabled(isDetailActivity() && isParentReachable());
            }
        }
        if (savedInstanceState == null && !isDetailActivity()) {
            AppRate.showRateDialogIfMeetsConditions(this);
        }
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        onToolbarSwatchReady(-1, -1);
    }

    @Override
    protected void onStart() {
        super.onStart();
        handler.postDelayed(delayedAdLoad, DELAYED_AD_LOAD_MS);
    }

    @Override
    protected void onStop() {
        super.onStop();
        handler.removeCallbacks(delayedAdLoad);
        ActivityTracker.onActivityStopped(this);
    }

    protected void setToolbarTitle(int resId) {
        setToolbarTitle(getText(resId));
    }

    protected void setToolbarTitle(CharSequence title) {
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setTitle(title);
        } else {
            setTitle(title);
        }
    }

    /**
     * Ends a subclass's onCreateOptionsMenu once it has inflated its menu (with the inflater).
     * The flag is true on the podcast screens, whose menus hold a preferences item; nothing reads it.
     */
    public boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean showPreferences) {
        return super.onCreateOptionsMenu(menu);
    }

    /** Home goes Up from a detail screen to its parent list screen; elsewhere it closes the screen. */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            Intent upIntent = isDetailActivity() && isParentReachable()
                    ? NavUtils.getParentActivityIntent(this) : null;
            if (upIntent != null) {
                // Returns to the parent instance below this screen instead of starting a new one.
                upIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                startActivity(upIntent);
            }
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /** Checks that a screen's parent screens are activities of this app; caches the answer per key. */
    public static class ParentChecker {
        private final Map<String, Boolean> reachable = new HashMap<>();

        public boolean isReachable(Activity activity, String key) {
            Boolean result = reachable.get(key);
            if (result == null) {
                result = true;
                PackageManager pm = activity.getPackageManager();
                for (String name : ((MivorioActivity) activity).getParentClassNamesArray()) {
                    try {
                        pm.getActivityInfo(new ComponentName(activity, activity.getPackageName() + "." + name), 0);
                    } catch (PackageManager.NameNotFoundException e) {
                        result = false;
                    }
                }
                reachable.put(key, result);
            }
            return result;
        }
    }
}
