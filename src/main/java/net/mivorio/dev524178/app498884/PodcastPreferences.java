/*
 * Static reader of the default SharedPreferences that maps the stored player_type string to a
 * PlayerType by its enum name.
 */
package net.mivorio.dev524178.app498884;

import android.content.Context;
import android.preference.PreferenceManager;

/**
 * The audio settings the user can change.
 */
final class PodcastPreferences {

    private PodcastPreferences() {
    }

    /**
     * The "player_type" preference, STREAM when unset.
     */
    static PlayerType getPlayerType(Context context) {
        String name = PreferenceManager.getDefaultSharedPreferences(context).getString("player_type", PlayerType.STREAM.name());
        // An unset key yields STREAM; a stored string that names no constant makes valueOf throw
        // IllegalArgumentException.
        return PlayerType.valueOf(name);
    }
}
