package com.mivorio.dev137436.app239225;

import android.os.Bundle;
import android.support.v7.preference.PreferenceFragmentCompat;

/**
 * An empty onCreatePreferences override means this fragment adds no preferences of its own.
 */
public class MivorioPreferencesFragment extends PreferenceFragmentCompat {
    @Override
    public final void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
    }
}
