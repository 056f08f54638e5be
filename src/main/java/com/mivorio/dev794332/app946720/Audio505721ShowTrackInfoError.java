/*
 * Runnable that closes the owner's finding-track-info dialog and shows a long toast saying the
 * track info could not be got.
 */
package com.mivorio.dev794332.app946720;

import android.widget.Toast;

final class Audio505721ShowTrackInfoError implements Runnable {
    final Audio505721 owner;
    Audio505721ShowTrackInfoError(Audio505721 owner) {
        this.owner = owner;
    }

    @Override
    public final void run() {
        owner.removeDialog(Audio505721.DIALOG_FINDING_TRACK_INFO);
        Toast.makeText(owner, R.string.unable_to_get_track_info,
                Toast.LENGTH_LONG).show();
    }
}
