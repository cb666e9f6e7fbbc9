package com.brivoro.OldLoveSongsAlbumCollection;

import java.nio.charset.Charset;

/**
 * Artist, album and year of a track, read from the ID3v1 tag in its last 128 bytes: "TAG", then
 * 30 bytes title, 30 artist, 30 album, 4 year, 30 comment and 1 genre, in ISO-8859-1.
 */
final class TrackDetails {

	private static final int TAG_SIZE = 128;
	private static final Charset ISO_8859_1 = Charset.forName("ISO-8859-1");

	final String artist;
	final String album;
	final String year;

	private TrackDetails(final String artist, final String album, final String year) {

			this.artist = artist;
			this.album = album;
			this.year = year;
	}

	/**
	 * Reads the tag from the last 128 of the given bytes; null when there are fewer or they do
	 * not start with "TAG".
	 */
	static TrackDetails fromTag(final byte[] bytes) {

			if ((bytes == null) || (bytes.length < TAG_SIZE)) {
				return null;
			}
			final int start = bytes.length - TAG_SIZE;
			if ((bytes[start] != 'T') || (bytes[start + 1] != 'A') || (bytes[start + 2] != 'G')) {
				return null;
			}
			return new TrackDetails(field(bytes, start + 33, 30), field(bytes, start + 63, 30),
				field(bytes, start + 93, 4));
	}

	/**
	 * The text of one fixed-size field, up to its first NUL and without the spaces that pad it.
	 */
	private static String field(final byte[] bytes, final int offset, final int length) {

			int end = offset;
			while ((end < offset + length) && (bytes[end] != 0)) {
				end++;
			}
			return new String(bytes, offset, end - offset, ISO_8859_1).trim();
	}
}
