package com.mivorio.dev794332.app946720;

/** Where a playlist manager's last LOAD, EXPAND or SAVE request stands; kept by name in its preferences. */
public enum PlaylistStatus {
	UNKNOWN,
	LOADING, CANCELLED_LOADING, ERROR_LOADING, FRESH, STALE, NOT_FOUND,
	EXPANDING, CANCELLED_EXPANDING, ERROR_EXPANDING, EXPANDED,
	SAVING, SAVED, ERROR_SAVING
}
