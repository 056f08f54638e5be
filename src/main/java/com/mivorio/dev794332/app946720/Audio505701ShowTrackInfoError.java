/*
 * Runnable that removes Audio505701's finding-info dialog and shows a long toast saying track info
 * is unavailable, with Audio505701 as the toast's context.
 */
package com.mivorio.dev794332.app946720;

import android.widget.Toast;

final class Audio505701ShowTrackInfoError implements Runnable {
		final Audio505701 outer;

		Audio505701ShowTrackInfoError(Audio505701 outer) {
			this.outer = outer;
		}

		@Override
		public final void run() {
			outer.removeDialog(Audio505701.DIALOG_FINDING_TRACK_INFO);
			Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
		}
	}
