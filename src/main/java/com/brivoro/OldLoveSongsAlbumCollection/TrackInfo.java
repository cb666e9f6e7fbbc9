package com.brivoro.OldLoveSongsAlbumCollection;

/**
 * What TrackInfoTask found at the end of a track: the details of its ID3v1 tag, or null when the
 * track has no tag.
 */
final class TrackInfo {

	final TrackDetails details;

	TrackInfo(final TrackDetails details) {

			this.details = details;
	}
}
