/*
 * Runnable that removes Audio505716's dialog 3 and shows a long toast saying track info is
 * unavailable.
 */
package com.mivorio.dev794332.app946720;

import android.widget.Toast;

final class Audio505716ShowTrackInfoError
implements Runnable
{
	final Audio505716 owner;
	
	Audio505716ShowTrackInfoError(Audio505716 owner) {
		this.owner = owner;
	}
	
	@Override
	public final void run() {
		owner.removeDialog(3);
		Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
