package com.mivorio.dev794332.app946720;

final class Audio505725Closure17 implements TrackInfoCallback {
	final Audio505725	owner;
	final AudioItem		item;

	Audio505725Closure17(Audio505725 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void onTrackInfoReady(TrackInfo trackInfo) {
		owner.removeDialog(3);
		Audio505725.access$4500(owner);
		owner.trackInfoTitle = item.title;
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
		Audio505725.access$4300(owner);
		owner.showingTrackInfo = true;
		Audio505725.access$4700(owner);
		owner.showDialog(2);
	}
}
