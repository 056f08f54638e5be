package com.mivorio.dev794332.app946720;

final class Audio505706StatsCallback implements MetadataFetchTask.DownloadCallback {
		final Audio505706 outer;

		final AudioItem item;

		Audio505706StatsCallback(Audio505706 outer, AudioItem audioItem) {
			this.outer = outer;
			this.item = audioItem;
		}

		@Override
		public final void onStatsDownloaded(ShoutcastStats stats) {
			outer.showTrackInfo(item, stats);
		}

		// keeps the stream's address when its page is bad HTML or not HTML
		@Override
		public final void onUnparsedContent(String streamUrl, int failure) {
			if ((failure == MetadataFetchTask.BAD_HTML)
					|| (failure == MetadataFetchTask.NOT_HTML)) {
				outer.lastBadStatsUrl = streamUrl;
			}
		}
	}
