/*
 * Receives a TrackInfo, or null, and fills Audio505701's info fields after removing its
 * finding-info dialog: title and description come from the item, artist, album and year from the
 * TrackInfo or empty when it is null, stream stats stay empty, then the info dialog opens.
 */
package com.mivorio.dev794332.app946720;

final class Audio505701TrackInfoCallback implements TrackInfoCallback {
		final Audio505701 outer;

		final AudioItem item;
		
		Audio505701TrackInfoCallback(Audio505701 outer, AudioItem audioItem) {
			this.outer = outer;
			this.item = audioItem;
		}

		@Override
		public final void onTrackInfoLoaded(TrackInfo info) {
			outer.removeDialog(Audio505701.DIALOG_FINDING_TRACK_INFO);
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
			outer.stopBlinking();
			outer.showDialog(Audio505701.DIALOG_TRACK_INFO);
		}
	}
