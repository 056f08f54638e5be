/*
 * Runnable that opens the track info dialog using only the item's title and description, after
 * closing the finding dialog and stopping the blinking; artist, album, year and shoutcast are
 * blanked.
 */
package com.mivorio.dev794332.app946720;

final class Audio505725ShowItemInfo implements Runnable {
	final Audio505725	owner;
	final AudioItem		item;

	Audio505725ShowItemInfo(Audio505725 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void run() {
		owner.removeDialog(Audio505725.DIALOG_FINDING_TRACK_INFO);
		owner.resetTrackInfo();
		owner.stopBlinking();
		owner.trackInfoTitle = item.title;
		owner.trackInfoArtist = "";
		owner.trackInfoAlbum = "";
		owner.trackInfoYear = "";
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		owner.updateTrackInfoViews();
		owner.showingTrackInfo = true;
		owner.showDialog(Audio505725.DIALOG_TRACK_INFO);
	}
}
