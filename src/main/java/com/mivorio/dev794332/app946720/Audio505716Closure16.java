package com.mivorio.dev794332.app946720;

final class Audio505716Closure16
implements MetadataFetchTask.DownloadCallback
{
	final Audio505716 owner;
	final AudioItem item;
	
	Audio505716Closure16(Audio505716 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}
	
	@Override
	public final void onStatsDownloaded(ShoutcastStats stats) {
		owner.fetchTrackInfo(item, stats);
	}

	@Override
	public final void onUnparsedContent(String streamUrl, int errCode) {
        if (errCode == -3 || errCode == -1) {
            owner.lastBadHtml = streamUrl;
        }
	}
}
