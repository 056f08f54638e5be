/*
 * Runnable showing track info built from the playlist item alone: it removes Audio505701's
 * finding-info dialog, clears the lookup state and blinking, copies title and description, blanks
 * the other fields, then opens the info dialog.
 */
package com.mivorio.dev794332.app946720;

final class Audio505701ShowItemInfo implements Runnable {
		final Audio505701 outer;

		final AudioItem item;
		
		Audio505701ShowItemInfo(Audio505701 outer, AudioItem audioItem) {
			this.outer = outer;
			this.item = audioItem;
		}

		@Override
		public final void run() {
			outer.removeDialog(Audio505701.DIALOG_FINDING_TRACK_INFO);
			outer.resetTrackInfo();

			outer.stopBlinking();
			outer.trackInfoTitle = item.title;
			outer.trackInfoArtist = "";
			outer.trackInfoAlbum = "";
			outer.trackInfoYear = "";
			outer.trackInfoShoutcast = "";
			outer.trackInfoDescription = item.description;
			outer.updateTrackInfoViews();

			outer.showingTrackInfo = true;
			outer.showDialog(Audio505701.DIALOG_TRACK_INFO);
		}
	}
