package com.mivorio.dev614087.app1003296;

/**
 * Placeholder so that Playlist and the PlaylistManagers compile; the real AudioService replaces it.
 */
public class AudioService {
	public enum PlaybackState { Stopped, Preparing, Playing, Paused }

	static void onPlaylistLoaded(Playlist playlist) {
	}

	static void onPlaylistExpanded(Playlist unexpanded) {
	}
}
