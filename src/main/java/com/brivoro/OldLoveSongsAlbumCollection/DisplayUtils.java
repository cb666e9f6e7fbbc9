package com.brivoro.OldLoveSongsAlbumCollection;

import android.content.Context;
import android.content.res.Configuration;

/**
 * Screen facts for layout decisions.
 */
final class DisplayUtils {

	private DisplayUtils() {
	}

	/**
	 * True for screens whose layout size is large or more.
	 */
	static boolean isLargeScreen(final Context context) {

			final int size = context.getResources().getConfiguration().screenLayout
				& Configuration.SCREENLAYOUT_SIZE_MASK;
			return size >= Configuration.SCREENLAYOUT_SIZE_LARGE;
	}

	/**
	 * The screen width in pixels.
	 */
	static int getScreenWidth(final Context context) {

			return context.getResources().getDisplayMetrics().widthPixels;
	}
}
