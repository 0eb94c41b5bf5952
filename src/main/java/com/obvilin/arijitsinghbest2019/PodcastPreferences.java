package com.obvilin.arijitsinghbest2019;

import android.content.Context;
import android.preference.PreferenceManager;

public final class PodcastPreferences {

    private static final String PLAYER_TYPE_KEY = "player_type";

    private PodcastPreferences() {
    }

    // the player type stored in the default preferences, STREAM when none is stored
    public static PlayerType getPlayerType(Context context) {
        return PlayerType.valueOf(PreferenceManager.getDefaultSharedPreferences(context)
                .getString(PLAYER_TYPE_KEY, PlayerType.STREAM.name()));
    }
}
