package com.brivoro.OldLoveSongsAlbumCollection;

/**
 * The player's side of the playlist managers: it keeps the playlist that they last loaded or
 * expanded.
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
