/*
 * Shows the preference screen from R.xml.podcast_preferences and keeps each list preference's
 * summary equal to its chosen entry, using a change listener that is registered only while the
 * fragment is resumed.
 */
package com.mivorio.dev137436.app239225;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.preference.ListPreference;
import android.support.v7.preference.Preference;
import android.support.v7.preference.PreferenceFragmentCompat;
import android.support.v7.preference.PreferenceManager;

public class PodcastPreferencesFragment extends PreferenceFragmentCompat implements SharedPreferences.OnSharedPreferenceChangeListener{
    private ListPreference playModePreference;
    @Override
    public final void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
        addPreferencesFromResource(R.xml.podcast_preferences);
        // The cast assumes the XML defines "DEFAULT_PLAY_MODE" as a ListPreference, the key
        // getDefaultPlayMode also reads.
        playModePreference = (ListPreference) findPreference("DEFAULT_PLAY_MODE");
    }

    @Override
    public void onPause() {
        super.onPause();

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
        if (prefs != null) {
            // Unregistering here pairs with the registration in onResume, so no changes are
            // delivered while the fragment is paused.
            prefs.unregisterOnSharedPreferenceChangeListener(this);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // This relies on onCreatePreferences having already assigned playModePreference; otherwise
        // NullPointerException.
        playModePreference.setSummary(playModePreference.getEntry().toString());
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
        if (prefs != null) {
            prefs.registerOnSharedPreferenceChangeListener(this);
        }
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        Preference pref = findPreference(key);
        if( pref instanceof ListPreference) {
            ListPreference listPref = (ListPreference) pref;
            // By now getEntry() reflects the new value; changes to keys that are not list
            // preferences are ignored.
            listPref.setSummary(listPref.getEntry());
        }
    }
}
