package com.brivoro.OldLoveSongsAlbumCollection;

final class Audioplayer_1615342788_093e83604a$18 implements Runnable {

	final Audioplayer_1615342788_093e83604a outer;
	final AudioItem item;

	Audioplayer_1615342788_093e83604a$18(final Audioplayer_1615342788_093e83604a outer, final AudioItem item) {

			this.outer = outer;
			this.item = item;
	}

	/**
	 * Fallback that uses only the item's own title and description. Unlike the details path, it
	 * starts the player before the fields and UI are updated.
	 */
	@Override
	public final void run() {

			outer.removeDialog(3);

			outer.stopReleasePlayer();
			outer.startPlayer();

			outer.trackTitle = item.title;
			outer.trackArtist = "";
			outer.trackAlbum = "";
			outer.trackYear = "";
			outer.trackComment = "";
			outer.trackDescription = item.description;

			outer.setupUI();

			outer.trackReady = true;

			outer.showDialog(2);
	}
}
