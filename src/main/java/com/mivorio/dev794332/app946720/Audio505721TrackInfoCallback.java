/*
 * Callback that, once track info arrives, closes the finding dialog, fills the owner's track info
 * fields from the result and the item, refreshes the views and opens the track info dialog.
 */
package com.mivorio.dev794332.app946720;

final class Audio505721TrackInfoCallback implements TrackInfoCallback {
    final Audio505721 owner;
    final AudioItem item;
    Audio505721TrackInfoCallback(Audio505721 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onTrackInfoLoaded(TrackInfo info) {
        owner.removeDialog(Audio505721.DIALOG_FINDING_TRACK_INFO);
        owner.resetTrackInfo();
        owner.trackInfoTitle = item.title;
        // A null result still opens the dialog, with empty artist, album and year beside the
        // item's title and description.
        if (info != null) {
            owner.trackInfoArtist = info.artist;
            owner.trackInfoAlbum = info.album;
            owner.trackInfoYear = info.year;
        } else {
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoYear = "";
        }
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        owner.updateTrackInfoViews();
        owner.showingTrackInfo = true;
        owner.stopBlinking();
        owner.showDialog(Audio505721.DIALOG_TRACK_INFO);
    }
}
