package com.mivorio.dev614087.app1003296;

import android.os.AsyncTask;

/**
 * Reads the tags of a remote audio file in the background.
 */
final class RemoteInfoTask extends AsyncTask<String, Void, TrackInfo> implements InfoLoadTask {
	private final MetadataCallback callback;

	RemoteInfoTask(MetadataCallback callback) {
		this.callback = callback;
	}

	@Override
	protected TrackInfo doInBackground(String... params) {
		return TrackInfo.read(null, params[0]);
	}

	@Override
	protected void onPostExecute(TrackInfo result) {
		callback.onTrackInfo(result);
	}
}
