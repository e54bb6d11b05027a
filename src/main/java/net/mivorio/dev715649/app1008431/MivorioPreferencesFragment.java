package net.mivorio.dev715649.app1008431;

import android.os.Bundle;
import android.support.v7.preference.PreferenceFragmentCompat;

public class MivorioPreferencesFragment extends PreferenceFragmentCompat {
    /**
     * onCreatePreferences is overridden with an empty body, so it adds nothing here.
     */
    @Override
    public final void onCreatePreferences(Bundle savedInstanceState, String rootKey) {}
}
