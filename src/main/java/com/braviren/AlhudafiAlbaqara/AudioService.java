/*
 * Keeps the playlist most recently passed in, whether loaded or expanded; each call replaces it,
 * and volatile lets other threads read the latest one.
 */
package com.braviren.AlhudafiAlbaqara;

/**
 * Stand-in for the app's audio player, which is not part of this code: it only keeps the playlist
 * that the playlist manager hands it.
 */
public class AudioService {
    static volatile Playlist playlist;

    static void onPlaylistLoaded(Playlist loaded) {
        playlist = loaded;
    }

    static void onPlaylistExpanded(Playlist expanded) {
        playlist = expanded;
    }
}
