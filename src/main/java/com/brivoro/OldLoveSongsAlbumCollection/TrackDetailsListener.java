package com.brivoro.OldLoveSongsAlbumCollection;

/**
 * Receives the details of a track.
 */
interface TrackDetailsListener {

	void onTrackDetails(TrackDetails track);
}
