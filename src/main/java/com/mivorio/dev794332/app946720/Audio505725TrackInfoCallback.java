/*
 * When track info arrives, closes the finding dialog, fills the owner's fields from the item and
 * the result, refreshes the views, stops the blinking and opens the track info dialog.
 */
package com.mivorio.dev794332.app946720;

final class Audio505725TrackInfoCallback implements TrackInfoCallback {
	final Audio505725	owner;
	final AudioItem		item;

	Audio505725TrackInfoCallback(Audio505725 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void onTrackInfoLoaded(TrackInfo trackInfo) {
		owner.removeDialog(Audio505725.DIALOG_FINDING_TRACK_INFO);
		owner.resetTrackInfo();
		owner.trackInfoTitle = item.title;
		// With a null result, artist, album and year are left empty.
		if (trackInfo != null) {
			owner.trackInfoArtist = trackInfo.artist;
			owner.trackInfoAlbum = trackInfo.album;
			owner.trackInfoYear = trackInfo.year;
		}
		else {
			owner.trackInfoArtist = "";
			owner.trackInfoAlbum = "";
			owner.trackInfoYear = "";
		}
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		owner.updateTrackInfoViews();
		owner.showingTrackInfo = true;
		owner.stopBlinking();
		owner.showDialog(Audio505725.DIALOG_TRACK_INFO);
	}
}
