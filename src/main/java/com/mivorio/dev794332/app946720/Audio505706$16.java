package com.mivorio.dev794332.app946720;

final class Audio505706$16 implements MetadataFetchTask.DownloadCallback {
		final Audio505706 outer;

		final AudioItem item;

		Audio505706$16(Audio505706 outer, AudioItem audioItem) {
			this.outer = outer;
			this.item = audioItem;
		}

		@Override
		public final void onStatsDownloaded(ShoutcastStats stats) {
			outer.showTrackInfo(item, stats);
		}

		// keeps the content for content types -3 and -1
		@Override
		public final void onUnparsedContent(String content, int contentType) {
			if ((contentType == -3)
					|| (contentType == -1)) {
				outer.lastBadHtml = content;
			}
		}
	}
