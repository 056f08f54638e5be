/*
 * Receives a TrackInfo, or null, and fills Audio505706's info fields after removing its
 * getting-info dialog: title and description come from the item, artist, album and year from the
 * TrackInfo or empty when it is null, stream stats stay empty, then the info dialog opens.
 */
package com.mivorio.dev794332.app946720;

final class Audio505706TrackInfoCallback implements TrackInfoCallback {
		final Audio505706 outer;

		final AudioItem item;
		
		Audio505706TrackInfoCallback(Audio505706 outer, AudioItem audioItem) {
			this.outer = outer;
			this.item = audioItem;
		}

		@Override
		public final void onTrackInfoLoaded(TrackInfo info) {
			outer.removeDialog(Audio505706.GETTING_TRACK_INFO_DIALOG);
			outer.resetTrackInfo();
			outer.trackInfoTitle = item.title;
			if (info != null) {
				outer.trackInfoArtist = info.artist;
				outer.trackInfoAlbum = info.album;
				outer.trackInfoYear = info.year;
			} else {
				outer.trackInfoArtist = "";
				outer.trackInfoAlbum = "";
				outer.trackInfoYear = "";
			}
			outer.trackInfoShoutcast = "";
			outer.trackInfoDescription = item.description;
			outer.updateTrackInfoViews();

			outer.showingTrackInfo = true;
			outer.stopProgressBlink();
			outer.showDialog(Audio505706.DIALOG_TRACK_INFO);
		}
	}
