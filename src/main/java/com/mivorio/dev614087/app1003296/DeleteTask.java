package com.mivorio.dev614087.app1003296;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes a file in the background and tells the callback on the main thread.
 */
final class DeleteTask extends AsyncTask<String, Void, Boolean> {
	interface Callback {
		void onDeleteResult(boolean deleted);
	}

	private final Callback callback;

	DeleteTask(Callback callback) {
		this.callback = callback;
	}

	@Override protected Boolean doInBackground(String... params) {
		return new File(params[0]).delete();
	}

	@Override protected void onPostExecute(Boolean deleted) {
		if (callback != null) {
			callback.onDeleteResult(deleted);
		}
	}
}
