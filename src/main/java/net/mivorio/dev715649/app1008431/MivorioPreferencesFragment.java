package net.mivorio.dev715649.app1008431;

import android.support.v7.preference.PreferenceFragmentCompat;

public class MivorioPreferencesFragment extends PreferenceFragmentCompat {
    /**
     * a() is overridden with an empty body, so it adds nothing here.
     */
    @Override
    public final void a() {}
}
