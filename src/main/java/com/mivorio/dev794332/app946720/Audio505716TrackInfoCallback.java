/*
 * Receives a TrackInfo, or null, and on Audio505716 removes dialog 3, clears the lookup state and
 * fills the info fields: title and description from the item, artist, album and year from the
 * TrackInfo or empty when null, no stream stats; then shows dialog 2.
 */
package com.mivorio.dev794332.app946720;

final class Audio505716TrackInfoCallback
implements TrackInfoCallback 
{
	final Audio505716 owner;
	final AudioItem item;
	
	Audio505716TrackInfoCallback(Audio505716 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}
	
	@Override
	public final void onTrackInfoLoaded(TrackInfo trackInfo) {
		owner.removeDialog(3);
		owner.resetTrackInfo();
		owner.trackInfoTitle = item.title;
		if (trackInfo != null) {
			owner.trackInfoArtist = trackInfo.artist;
			owner.trackInfoAlbum = trackInfo.album;
			owner.trackInfoYear = trackInfo.year;
		} else {
			owner.trackInfoArtist = "";
			owner.trackInfoAlbum = "";
			owner.trackInfoYear = "";
		}
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		owner.updateTrackInfoViews();
		owner.showingTrackInfo = true;
		owner.stopBlink();
		owner.showDialog(2);
	}
}
