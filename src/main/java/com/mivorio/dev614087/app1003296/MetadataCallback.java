package com.mivorio.dev614087.app1003296;

/**
 * Receives the tags read by an {@link AssetInfoTask} or a {@link RemoteInfoTask}, on the main thread.
 */
interface MetadataCallback {
	void onTrackInfo(TrackInfo trackInfo);
}
