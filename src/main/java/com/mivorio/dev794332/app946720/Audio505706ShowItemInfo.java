/*
 * Runnable showing track info built from the playlist item alone: it removes Audio505706's
 * getting-info dialog, clears the lookup state and progress blink, copies title and description,
 * blanks the other fields, then opens the info dialog.
 */
package com.mivorio.dev794332.app946720;

final class Audio505706ShowItemInfo implements Runnable {
		final Audio505706 outer;

		final AudioItem item;
		
		Audio505706ShowItemInfo(Audio505706 outer, AudioItem audioItem) {
			this.outer = outer;
			this.item = audioItem;
		}

		@Override
		public final void run() {
			outer.removeDialog(Audio505706.GETTING_TRACK_INFO_DIALOG);
			outer.resetTrackInfo();

			outer.stopProgressBlink();
			outer.trackInfoTitle = item.title;
			outer.trackInfoArtist = "";
			outer.trackInfoAlbum = "";
			outer.trackInfoYear = "";
			outer.trackInfoShoutcast = "";
			outer.trackInfoDescription = item.description;
			outer.updateTrackInfoViews();

			outer.showingTrackInfo = true;
			outer.showDialog(Audio505706.DIALOG_TRACK_INFO);
		}
	}
