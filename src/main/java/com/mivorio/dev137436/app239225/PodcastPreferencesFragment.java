package com.mivorio.dev137436.app239225;

import android.content.SharedPreferences;
import android.support.v7.preference.ListPreference;
import android.support.v7.preference.Preference;
import android.support.v7.preference.PreferenceFragmentCompat;
import android.support.v7.preference.PreferenceScreen;

public class PodcastPreferencesFragment extends PreferenceFragmentCompat implements SharedPreferences.OnSharedPreferenceChangeListener{
    private ListPreference playModePreference;
    @Override
    public final void a() {
        // This must run after super.onCreate has set this.a, otherwise it throws.
        if (this.a == null) {
            throw new RuntimeException("This should be called after super.onCreate.");
        } else {
            PreferenceScreen preferenceScreen = this.a.a(d_3, b());
            android.support.v7.preference.PreferenceManager preferenceManager = this.a;
            boolean result = false;
            if (preferenceScreen != preferenceManager.c_3) {
                if (preferenceManager.c_3 != null) {
                    preferenceManager.c_3.l();
                }
                preferenceManager.c_3 = preferenceScreen;
                result = true;
            }

            if (result && preferenceScreen != null) {
                b = true;
                // Message 1 is posted only if it is not already queued, so repeated calls do not
                // stack duplicate messages.
                if(c && !e.hasMessages(1)) {
                    e.obtainMessage(1).sendToTarget();
                }
            }

            // The key must match the one read by PodcastPreferences.getDefaultPlayMode.
            playModePreference = (ListPreference)b().c("DEFAULT_PLAY_MODE");
        }
    }

    @Override
    public void onPause() {
        super.onPause();

        SharedPreferences prefs = android.support.v7.preference.PreferenceManager.getDefaultSharedPreferences(getActivity());
        if (prefs != null) {
            prefs.unregisterOnSharedPreferenceChangeListener(this);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // This relies on a() having already assigned playModePreference; otherwise it throws
        // NullPointerException.
        playModePreference.a((CharSequence)playModePreference.f().toString());
        SharedPreferences prefs = android.support.v7.preference.PreferenceManager.getDefaultSharedPreferences(getActivity());
        if (prefs != null) {
            // Registration in onResume is paired with unregistration in onPause, so changes are
            // only handled while the fragment is visible.
            prefs.registerOnSharedPreferenceChangeListener(this);
        }
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        Preference pref = a(key);
        // Only list preferences are updated; changes to other keys or preference types are
        // ignored.
        if( pref instanceof ListPreference) {
            ListPreference listPref = (ListPreference) pref;
            listPref.a((CharSequence) listPref.f());
        }
    }
}
