/*
 * Lists the states the playlist manager reports for loading, expanding and saving a playlist, plus
 * UNKNOWN.
 */
package com.braviren.AlhudafiAlbaqara;

/**
 * What the playlist manager last did with the playlist, as stored for the static queries.
 */
public enum PlaylistStatus {
    UNKNOWN,
    LOADING, FRESH, STALE, NOT_FOUND, ERROR_LOADING, CANCELLED_LOADING,
    EXPANDING, EXPANDED, ERROR_EXPANDING, CANCELLED_EXPANDING,
    SAVING, SAVED, ERROR_SAVING
}
