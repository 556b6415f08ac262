package com.mivorio.dev540217.app748421;

import android.content.Context;
import android.preference.PreferenceManager;

/**
 * The player preferences the audio screens read when they start.
 */
public final class PodcastPreferences
{
	private static final String PLAYER_TYPE = "PLAYER_TYPE";

	private PodcastPreferences()
	{
	}

	/** The stored player type, STREAM when none is stored. */
	public static PlayerType getPlayerType(Context context)
	{
		return PlayerType.valueOf(PreferenceManager.getDefaultSharedPreferences(context)
			.getString(PLAYER_TYPE, PlayerType.STREAM.name()));
	}
}
