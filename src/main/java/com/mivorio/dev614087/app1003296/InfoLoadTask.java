package com.mivorio.dev614087.app1003296;

/**
 * A running track-info task, as the pages hold it (AsyncTask's cancel implements it).
 */
interface InfoLoadTask {
	boolean cancel(boolean mayInterruptIfRunning);
}
