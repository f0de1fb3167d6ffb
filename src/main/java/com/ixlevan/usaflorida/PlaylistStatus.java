package com.ixlevan.usaflorida;

/**
 * The state of a station's playlist manager, kept by name in its shared preferences and sent in
 * its broadcasts. UNKNOWN is read when nothing has been stored yet.
 */
public enum PlaylistStatus
{
	UNKNOWN,
	LOADING,
	FRESH,
	STALE,
	NOT_FOUND,
	ERROR_LOADING,
	CANCELLED_LOADING,
	EXPANDING,
	EXPANDED,
	ERROR_EXPANDING,
	CANCELLED_EXPANDING,
	SAVING,
	SAVED,
	ERROR_SAVING
}
