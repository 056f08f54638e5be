package com.mivorio.dev794332.app946720;

import android.text.Html;

/**
 * A live stream's statistics, from its Shoutcast server's 7.html page: one line
 * "current listeners,stream status,peak,max,unique listeners,bitrate,song title".
 */
public class ShoutcastStats {
	private static final ShoutcastStats EMPTY = new ShoutcastStats();

	public int currentListeners;
	/** the stream status: 1 while the station is on the air */
	public int online;
	public int peakListeners;
	public int maxListeners;
	public int uniqueListeners;
	public int bitrate;
	private String name = "";

	/** No statistics: the screens compare a result with this one by identity. */
	public static ShoutcastStats empty() {
		return EMPTY;
	}

	/** The song title the station is playing. */
	public String getName() {
		return name;
	}

	/** The statistics of a 7.html page, or null when its text is not that line. */
	static ShoutcastStats parse(String page) {
		String[] fields = Html.fromHtml(page).toString().trim().split(",", 7);
		if (fields.length < 7) {
			return null;
		}
		ShoutcastStats stats = new ShoutcastStats();
		try {
			stats.currentListeners = Integer.parseInt(fields[0].trim());
			stats.online = Integer.parseInt(fields[1].trim());
			stats.peakListeners = Integer.parseInt(fields[2].trim());
			stats.maxListeners = Integer.parseInt(fields[3].trim());
			stats.uniqueListeners = Integer.parseInt(fields[4].trim());
			stats.bitrate = Integer.parseInt(fields[5].trim());
		} catch (NumberFormatException e) {
			return null;
		}
		stats.name = fields[6].trim();
		return stats;
	}
}
