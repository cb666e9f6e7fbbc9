package com.brivoro.OldLoveSongsAlbumCollection;

/**
 * One track of the playlist as the player screen plays it: its file (a URL or a path), title,
 * description and track type.
 */
final class AudioItem {

	final String file;
	final String title;
	final String description;
	final String trackType;

	AudioItem(final String file, final String title, final String description, final String trackType) {

			this.file = file;
			this.title = title;
			this.description = description;
			this.trackType = trackType;
	}
}
