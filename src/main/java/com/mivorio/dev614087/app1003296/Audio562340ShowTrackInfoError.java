/*
 * Runnable that removes dialog 3 and shows the unable_to_get_track_info string as a long toast; no
 * track-info field is touched.
 */
package com.mivorio.dev614087.app1003296;

import android.widget.Toast;

final class Audio562340ShowTrackInfoError implements Runnable {
    final Audio562340 activity;

    Audio562340ShowTrackInfoError(Audio562340 activity) {
        this.activity = activity;
    }

    @Override
    public final void run() {
        this.activity.removeDialog(3);
        Toast.makeText(this.activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
