package com.brivoro.OldLoveSongsAlbumCollection;

final class Audioplayer_1615342788_093e83604a$17 implements TrackDetailsListener {

	final Audioplayer_1615342788_093e83604a outer;
	final AudioItem item;

	Audioplayer_1615342788_093e83604a$17(final Audioplayer_1615342788_093e83604a outer, final AudioItem item) {

			this.outer = outer;
			this.item = item;
	}

	/**
	 * Stops and releases the old player before the track fields are replaced. setupUI runs before
	 * trackReady is set and before the player starts.
	 */
	@Override
	public final void onTrackDetails(final TrackDetails track) {

			outer.removeDialog(3);

			outer.stopReleasePlayer();
			outer.trackTitle = item.title;
			// Missing details become empty strings rather than nulls. The comment is always
			// cleared.
			if (track != null) {
				outer.trackArtist = track.artist;
				outer.trackAlbum = track.album;
				outer.trackYear = track.year;
			}
			else {
				outer.trackArtist = "";
				outer.trackAlbum = "";
				outer.trackYear = "";
			}
			outer.trackComment = "";
			outer.trackDescription = item.description;

			outer.setupUI();

			outer.trackReady = true;

			outer.startPlayer();
			outer.showDialog(2);
	}
}
