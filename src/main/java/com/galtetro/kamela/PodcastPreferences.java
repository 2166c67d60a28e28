/*
 * Reads the stored player mode from the app's private preferences, defaulting to STREAM.
 */
package com.galtetro.kamela;

import android.content.Context;

/**
 * The user's playback preferences.
 */
public class PodcastPreferences {
    /**
     * The stored player mode, STREAM when none is stored.
     */
    public static PlayerMode getPlayerMode(Context context) {
        // A stored name that matches no PlayerMode constant makes valueOf throw
        // IllegalArgumentException.
        return PlayerMode.valueOf(context.getSharedPreferences("com.galtetro.kamela.PodcastPreferences", Context.MODE_PRIVATE)
                .getString("PLAYER_MODE", PlayerMode.STREAM.name()));
    }
}
