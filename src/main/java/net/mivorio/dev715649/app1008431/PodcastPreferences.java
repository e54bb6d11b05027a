/*
 * Reads the player type from the default shared preferences, STREAM when none is set.
 */
package net.mivorio.dev715649.app1008431;

import android.content.Context;
import android.preference.PreferenceManager;

/**
 * The user's player settings, in the app's default preferences.
 */
final class PodcastPreferences {
    static final String KEY_PLAYER_TYPE = "player_type";

    private PodcastPreferences() {
    }

    static PlayerType getPlayerType(Context context) {
        // valueOf throws IllegalArgumentException when the stored string names no PlayerType.
        return PlayerType.valueOf(PreferenceManager.getDefaultSharedPreferences(context)
                .getString(KEY_PLAYER_TYPE, PlayerType.STREAM.name()));
    }
}
