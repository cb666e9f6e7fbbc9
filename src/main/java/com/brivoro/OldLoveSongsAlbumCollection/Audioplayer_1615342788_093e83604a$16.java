package com.brivoro.OldLoveSongsAlbumCollection;

/**
 * Listener for track info about one item; it forwards the results to the outer player.
 */
final class Audioplayer_1615342788_093e83604a$16 implements TrackInfoTask.Listener {

	final Audioplayer_1615342788_093e83604a outer;
	final AudioItem item;

	Audioplayer_1615342788_093e83604a$16(final Audioplayer_1615342788_093e83604a outer, final AudioItem item) {

			this.outer = outer;
			this.item = item;
	}

	@Override
	public final void onTrackInfo(final TrackInfo info) {

		outer.handleTrackInfo(item, info);
	}

	@Override
	public final void onStatus(final String sUrl, final int nStatus) {

		// Only statuses -3 and -1 record the URL; all other statuses are ignored.
		if ((nStatus == -3) || (nStatus == -1)) {
			outer.lastUrl = sUrl;
		}
	}
}
