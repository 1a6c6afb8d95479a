package com.mivorio.dev614087.app1003296;

/**
 * How the audio pages play their tracks.
 */
public enum PlayerType {
	STREAM
}
