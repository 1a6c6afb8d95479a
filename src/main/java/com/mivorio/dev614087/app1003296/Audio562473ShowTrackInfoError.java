/*
 * Runnable that removes the owner's dialog 3 and shows a long toast with the
 * unable_to_get_track_info message.
 */
package com.mivorio.dev614087.app1003296;

import android.widget.Toast;

final class Audio562473ShowTrackInfoError implements Runnable {

    final Audio562473 owner;

    Audio562473ShowTrackInfoError(Audio562473 audio562473) {
        owner = audio562473;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);
        Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
