/*
 * Reads a track's tags from the first asset descriptor given to execute() on a worker thread, then
 * hands the TrackInfo to the callback on the main thread; AsyncTask's cancel() serves as
 * InfoLoadTask's.
 */
package com.mivorio.dev614087.app1003296;

import android.content.res.AssetFileDescriptor;
import android.os.AsyncTask;

/**
 * Reads the tags of an asset track in the background.
 */
final class AssetInfoTask extends AsyncTask<AssetFileDescriptor, Void, TrackInfo> implements InfoLoadTask {
	private final MetadataCallback callback;

	AssetInfoTask(MetadataCallback callback) {
		this.callback = callback;
	}

	@Override
	protected TrackInfo doInBackground(AssetFileDescriptor... params) {
		return TrackInfo.read(params[0], null);
	}

	@Override
	protected void onPostExecute(TrackInfo result) {
		callback.onTrackInfo(result);
	}
}
