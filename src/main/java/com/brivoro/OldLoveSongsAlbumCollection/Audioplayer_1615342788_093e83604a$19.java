package com.brivoro.OldLoveSongsAlbumCollection;

import android.widget.Toast;

final class Audioplayer_1615342788_093e83604a$19 implements Runnable {

	final Audioplayer_1615342788_093e83604a outer;

	Audioplayer_1615342788_093e83604a$19(final Audioplayer_1615342788_093e83604a outer) {

			this.outer = outer;
	}

	@Override
	public final void run() {

			// Dialog 3 is removed and a long toast reports that the track info could not be
			// fetched. No player is started.
			outer.removeDialog(3);
			Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG)
				.show();
	}
}
