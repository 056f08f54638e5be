/*
 * Passes the stats downloaded for one item on to the owner's showTrackInfo for that item.
 */
package com.mivorio.dev794332.app946720;

final class Audio505721StatsCallback implements MetadataFetchTask.DownloadCallback {
    final Audio505721 owner;
    final AudioItem item;
    Audio505721StatsCallback(Audio505721 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }
    @Override
    public final void onStatsDownloaded(ShoutcastStats stats) {
        owner.showTrackInfo(item, stats);
    }

    @Override
    public final void onUnparsedContent(String streamUrl, int failure) {
        // Only the BAD_HTML and NOT_HTML failures record the stream URL in lastBadStatsUrl; any
        // other failure code leaves it as it was.
        if (failure == MetadataFetchTask.BAD_HTML || failure == MetadataFetchTask.NOT_HTML) {
            owner.lastBadStatsUrl = streamUrl;
        }
    }
}
