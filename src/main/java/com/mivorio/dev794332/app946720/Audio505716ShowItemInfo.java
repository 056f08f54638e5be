/*
 * Runnable showing track info built from the playlist item alone: on Audio505716 it removes dialog
 * 3, clears the lookup state and blinking, copies title and description, blanks the other fields
 * and shows dialog 2.
 */
package com.mivorio.dev794332.app946720;

final class Audio505716ShowItemInfo
implements Runnable
{
	final Audio505716 owner;
	final AudioItem item;
	
	Audio505716ShowItemInfo(Audio505716 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}
	
	@Override
	public final void run() {
		owner.removeDialog(3);
		owner.resetTrackInfo();
		owner.stopBlink();
		owner.trackInfoTitle = item.title;
		owner.trackInfoArtist = "";
		owner.trackInfoAlbum = "";
		owner.trackInfoYear = "";
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		owner.updateTrackInfoViews();
		owner.showingTrackInfo = true;
		owner.showDialog(2);
	}
}
