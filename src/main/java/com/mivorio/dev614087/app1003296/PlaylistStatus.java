package com.mivorio.dev614087.app1003296;

/**
 * The state of a page's playlist file, as a PlaylistManager stores it (by name) and broadcasts it.
 */
public enum PlaylistStatus {
	UNKNOWN, LOADING, FRESH, STALE, NOT_FOUND, ERROR_LOADING, CANCELLED_LOADING, EXPANDING, EXPANDED,
	ERROR_EXPANDING, CANCELLED_EXPANDING, SAVING, SAVED, ERROR_SAVING
}
