/*
 * Reads the player mode from the app's default shared preferences for any Context a caller passes
 * in.
 */
package com.dralerio.lagugalauromantis;

import android.content.Context;
import android.preference.PreferenceManager;

/**
 * The player settings kept in the app's default preferences.
 */
final class PodcastPreferences {
	private PodcastPreferences() {
	}

	static PlayerMode getPlayerMode(Context context) {
		// An unset key gives STREAM; a stored string that names no PlayerMode makes valueOf throw
		// IllegalArgumentException.
		return PlayerMode.valueOf(PreferenceManager.getDefaultSharedPreferences(context)
				.getString("player_mode", PlayerMode.STREAM.name()));
	}
}
