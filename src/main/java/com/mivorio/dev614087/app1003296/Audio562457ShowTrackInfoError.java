/*
 * Runnable that closes the getting-info progress dialog and shows a long toast saying the track
 * info could not be fetched.
 */
package com.mivorio.dev614087.app1003296;

import android.widget.Toast;

final class Audio562457ShowTrackInfoError
    implements Runnable
{

    @Override
    public final void run()
    {
        activity.removeDialog(Audio562457.DIALOG_GETTING_TRACK_INFO);
        Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }

    Audio562457ShowTrackInfoError(Audio562457 audio)
    {
        activity = audio;
    }

    final Audio562457 activity;
}
