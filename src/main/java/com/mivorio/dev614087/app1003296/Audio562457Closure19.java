package com.mivorio.dev614087.app1003296;

import android.widget.Toast;

final class Audio562457Closure19
    implements Runnable
{

    @Override
    public final void run()
    {
        activity.removeDialog(3);
        Toast.makeText(activity, R.string.unable_to_get_track_info, 1).show();
    }

    Audio562457Closure19(Audio562457 audio)
    {
        activity = audio;
    }

    final Audio562457 activity;
}
