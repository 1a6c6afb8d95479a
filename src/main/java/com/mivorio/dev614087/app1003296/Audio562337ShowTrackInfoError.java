/*
 * Runnable that removes dialog 3 from the activity and shows the unable_to_get_track_info message
 * as a long toast, leaving every track-info field unchanged.
 */
package com.mivorio.dev614087.app1003296;

import android.widget.Toast;

    final class Audio562337ShowTrackInfoError
        implements Runnable
    {
        final Audio562337 activity;

        @Override
        public final void run()
        {
            activity.removeDialog(3);
            Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
        }

        Audio562337ShowTrackInfoError(Audio562337 activity)
        {
            this.activity = activity;
        }
    }
