package com.brivoro.OldLoveSongsAlbumCollection;

import android.os.Handler;
import android.os.Looper;

import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Reads the last 128 bytes of a track on a worker thread and hands the ID3v1 details found there
 * to its listener on the main thread. HTTP tracks are asked for "Range: bytes=-128"; redirects
 * are followed here, each new URL reported with status -3. A local path is read directly and
 * reported with status -1. Any failure ends in onTrackInfo(null).
 */
final class TrackInfoTask {

	/**
	 * Both calls arrive on the main thread.
	 */
	interface Listener {

		void onTrackInfo(TrackInfo info);

		void onStatus(String url, int status);
	}

	private static final int TAG_SIZE = 128;
	private static final int MAX_REDIRECTS = 5;
	private static final int TIMEOUT_MILLIS = 15000;

	private final Listener listener;
	private final Handler handler = new Handler(Looper.getMainLooper());

	TrackInfoTask(final Listener listener) {

			this.listener = listener;
	}

	void execute(final String url) {

			new Thread(new Runnable() {

				@Override
				public void run() {

						TrackInfo info = null;
						try {
							info = new TrackInfo(TrackDetails.fromTag(readTail(url)));
						} catch (IOException | RuntimeException e) {
							e.printStackTrace();
						}
						final TrackInfo result = info;
						handler.post(new Runnable() {

							@Override
							public void run() {

									listener.onTrackInfo(result);
							}
						});
				}
			}, "TrackInfoTask").start();
	}

	/**
	 * The last 128 bytes of the track, or fewer when it is shorter.
	 */
	private byte[] readTail(final String url) throws IOException {

			if (url.startsWith("http://") || url.startsWith("https://")) {
				return readHttpTail(url);
			}
			final String path = url.startsWith("file:") ? new URL(url).getPath() : url;
			postStatus(path, -1);
			final RandomAccessFile file = new RandomAccessFile(path, "r");
			try {
				final int size = (int)Math.min(file.length(), TAG_SIZE);
				final byte[] bytes = new byte[size];
				file.seek(file.length() - size);
				file.readFully(bytes);
				return bytes;
			} finally {
				file.close();
			}
	}

	private byte[] readHttpTail(String url) throws IOException {

			for (int redirects = 0; ; redirects++) {
				final HttpURLConnection connection = (HttpURLConnection)new URL(url).openConnection();
				try {
					connection.setInstanceFollowRedirects(false);
					connection.setConnectTimeout(TIMEOUT_MILLIS);
					connection.setReadTimeout(TIMEOUT_MILLIS);
					connection.setRequestProperty("Range", "bytes=-" + TAG_SIZE);
					final int code = connection.getResponseCode();
					postStatus(url, code);
					if ((code >= 300) && (code < 400) && (code != HttpURLConnection.HTTP_NOT_MODIFIED)) {
						final String location = connection.getHeaderField("Location");
						if ((location == null) || (redirects >= MAX_REDIRECTS)) {
							throw new IOException("Unusable redirect from " + url);
						}
						url = new URL(new URL(url), location).toString();
						postStatus(url, -3);
					}
					else if ((code == HttpURLConnection.HTTP_OK) || (code == HttpURLConnection.HTTP_PARTIAL)) {
						// A 200 answer ignored the range: its whole body passes, the end is kept.
						return readLast(connection.getInputStream());
					}
					else {
						throw new IOException("HTTP " + code + " for " + url);
					}
				} finally {
					connection.disconnect();
				}
			}
	}

	private static byte[] readLast(final InputStream in) throws IOException {

			final byte[] ring = new byte[TAG_SIZE];
			final byte[] buffer = new byte[8192];
			long total = 0;
			try {
				int count;
				while ((count = in.read(buffer)) != -1) {
					for (int i = 0; i < count; i++) {
						ring[(int)(total++ % TAG_SIZE)] = buffer[i];
					}
				}
			} finally {
				in.close();
			}
			final int size = (int)Math.min(total, TAG_SIZE);
			final byte[] bytes = new byte[size];
			for (int i = 0; i < size; i++) {
				bytes[i] = ring[(int)((total - size + i) % TAG_SIZE)];
			}
			return bytes;
	}

	private void postStatus(final String url, final int status) {

			handler.post(new Runnable() {

				@Override
				public void run() {

						listener.onStatus(url, status);
				}
			});
	}
}
