/*
 * Hands the stats downloaded for its item to the owner's showTrackInfo; unparsed content records
 * the stream URL in lastBadStatsUrl only for the BAD_HTML and NOT_HTML failures.
 */
package com.mivorio.dev794332.app946720;

final class Audio505725StatsCallback implements MetadataFetchTask.DownloadCallback {
	final Audio505725	owner;
	final AudioItem		item;

	Audio505725StatsCallback(Audio505725 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void onStatsDownloaded(ShoutcastStats stats) {
		owner.showTrackInfo(item, stats);
	}

	@Override
	public final void onUnparsedContent(String streamUrl, int failure) {
		if (failure == MetadataFetchTask.BAD_HTML || failure == MetadataFetchTask.NOT_HTML)
			owner.lastBadStatsUrl = streamUrl;
	}
}
