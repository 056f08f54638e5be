package com.mivorio.dev794332.app946720;

import android.content.Context;
import android.preference.PreferenceManager;

/**
 * The user's playback settings, in the app's default preferences.
 */
public final class PodcastPreferences {

	private static final String PLAYBACK_TYPE = "playback_type";

	private PodcastPreferences() {
	}

	/** How tracks are played: streamed unless the setting says otherwise. */
	public static PlaybackType getPlaybackType(Context context) {
		return PlaybackType.valueOf(PreferenceManager.getDefaultSharedPreferences(context)
				.getString(PLAYBACK_TYPE, PlaybackType.STREAM.name()));
	}
}
