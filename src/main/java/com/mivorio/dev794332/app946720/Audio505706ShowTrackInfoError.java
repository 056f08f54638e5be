/*
 * Runnable that removes Audio505706's getting-info dialog and shows a long toast saying track info
 * is unavailable, with Audio505706 as the toast's context.
 */
package com.mivorio.dev794332.app946720;

import android.widget.Toast;

final class Audio505706ShowTrackInfoError implements Runnable {
		final Audio505706 outer;

		Audio505706ShowTrackInfoError(Audio505706 outer) {
			this.outer = outer;
		}

		@Override
		public final void run() {
			outer.removeDialog(Audio505706.GETTING_TRACK_INFO_DIALOG);
			Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
		}
	}
