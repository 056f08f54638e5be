/*
 * Runnable that opens the track info dialog from the item alone: it closes the finding dialog,
 * stops the blinking, takes title and description from the item and blanks every other field.
 */
package com.mivorio.dev794332.app946720;

final class Audio505721ShowItemInfo implements Runnable {
    final Audio505721 owner;
    final AudioItem item;
    Audio505721ShowItemInfo(Audio505721 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }
    @Override
    public final void run() {
        owner.removeDialog(Audio505721.DIALOG_FINDING_TRACK_INFO);
        owner.resetTrackInfo();
        owner.stopBlinking();
        owner.trackInfoTitle = item.title;
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        // The views are refreshed from the fields just set before the dialog opens.
        owner.updateTrackInfoViews();
        owner.showingTrackInfo = true;
        owner.showDialog(Audio505721.DIALOG_TRACK_INFO);
    }
}
