/*
 * Activity that hosts the podcast preferences fragment under a toolbar with up navigation, plus a
 * static helper that reads the default play mode from the default shared preferences.
 */
package com.mivorio.dev137436.app239225;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.preference.PreferenceManager;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;

public class PodcastPreferences extends AppCompatActivity{
    protected Toolbar toolbar;

    /**
     * Returns STREAM when no value is stored; a stored string that is not a PlayMode name makes
     * valueOf throw.
     */
    public static PlayMode getDefaultPlayMode(Context context){
        PlayMode result = PlayMode.STREAM;
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        if(prefs != null){
            String playModeStr = prefs.getString("DEFAULT_PLAY_MODE", PlayMode.STREAM.name() );
            result = PlayMode.valueOf(playModeStr);
        }
        return result;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.podcast_preferences_layout);

        // The fragment is replaced on every onCreate, so recreating the activity never stacks a
        // second copy in the container.
        getSupportFragmentManager().beginTransaction().replace(R.id.podcast_pref_content, new PodcastPreferencesFragment()).commit();
        toolbar = findViewById(R.id.toolbar);
        if (toolbar != null) {
            setSupportActionBar(toolbar);
        }
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayShowHomeEnabled(true);
            actionBar.setDisplayUseLogoEnabled(false);
            actionBar.setDisplayShowTitleEnabled(true);
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setHomeButtonEnabled(true);
            actionBar.setTitle(R.string.options_menu_preferences);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item){
        int itemId = item.getItemId();
        // The up arrow finishes this activity instead of navigating to a declared parent.
        if (itemId == android.R.id.home) {
            finish();
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onStop() {
        super.onStop();
        // ActivityTracker is told after super.onStop, once the activity is no longer visible.
        ActivityTracker.onActivityStopped(this);
    }
}
