package com.mivorio.dev794332.app946720;

final class Audio505721Closure16 implements MetadataFetchTask.TrackCallback {
    final Audio505721 owner;
    final AudioItem item;
    Audio505721Closure16(Audio505721 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }
    @Override
    public final void onTrackData(TrackData trackData) {
        Audio505721.access$2900(owner, item, trackData);
    }

    @Override
    public final void onError(String url, int status) {
        if (status == -3 || status == -1) {
            owner.lastBadHtml = url;
        }
    }
}
