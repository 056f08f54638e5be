/*
 * Runnable that closes the finding-track-info dialog and shows a long toast saying track info
 * could not be got.
 */
package com.mivorio.dev794332.app946720;

import android.widget.Toast;

final class Audio505725ShowTrackInfoError implements Runnable {
	final Audio505725 owner;

	Audio505725ShowTrackInfoError(Audio505725 owner) {
		this.owner = owner;
	}

	@Override
	public final void run() {
		owner.removeDialog(Audio505725.DIALOG_FINDING_TRACK_INFO);
		Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
