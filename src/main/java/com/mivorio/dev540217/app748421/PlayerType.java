package com.mivorio.dev540217.app748421;

/**
 * How the player gets a track: streamed from its address. Sent to AudioService as the ordinal in
 * the PLAYER_TYPE extra.
 */
public enum PlayerType
{
	STREAM
}
