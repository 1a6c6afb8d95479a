package com.mivorio.dev614087.app1003296;

import android.widget.Toast;

final class Audio562441Closure19 implements Runnable {
	final Audio562441 this$0;

	Audio562441Closure19( Audio562441 this$0)
	{
		this.this$0 = this$0;
	}

	@Override
	public final void run()
	{
		this$0.removeDialog(3);
		Toast.makeText(this$0, R.string.unable_to_get_track_info, 1).show();
	}
}
