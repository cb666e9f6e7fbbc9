/*
 * Drives the player activity Audioplayer_1615342788_093e83604a the way Android launches it. Its
 * tracks come from a local server, and each playable URL is registered with ShadowMediaPlayer.
 * Most tests save a playlist to PLAYLIST_FILE before building the activity, then use
 * runPlaylistManager to run the playlist service from the intent the activity recorded. tap clicks
 * a row and waits until trackReady is set or a toast appears. serve answers /tagged.mp3 only to a
 * range request for its last 128 bytes, where track() puts an ID3v1 tag, while /untagged.mp3
 * returns the whole body.
 */
package com.brivoro.OldLoveSongsAlbumCollection;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

/** The player screen, launched as Android launches it, with its tracks on a local server. */
@RunWith(RobolectricTestRunner.class)
public class AudioplayerTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private HttpServer server;
    /**
     * Built by each test, either directly or through startWithSavedTracks.
     */
    private Audioplayer_1615342788_093e83604a activity;

    @Before
    public void startServer() throws IOException {
        server = TestSupport.startServer(this::serve);
        // Only these two URLs are registered with ShadowMediaPlayer. /moved.mp3 redirects to
        // /tagged.mp3 and is played from there.
        playable(url("/tagged.mp3"));
        playable(url("/untagged.mp3"));
    }

    @After
    public void stopServer() {
        server.stop(0);
    }

    @Test
    public void tappedTrackPlaysWithTheInfoOfItsTag() throws Exception {
        tapSavedTrack(url("/tagged.mp3"));

        // The player's data source is the tapped URL.
        assertEquals(DataSource.toDataSource(url("/tagged.mp3")), shadowOf(activity.player).getDataSource());
        TestSupport.await(() -> activity.player.isPlaying());
        // The title is the playlist's "Song Title", not the tag's "Tag Title", while artist, album
        // and year come from the tag.
        assertEquals("Song Title", text(R.id.track_title));
        assertEquals("Tag Artist", text(R.id.track_artist));
        assertEquals("Tag Album", text(R.id.track_album));
        assertEquals("1987", text(R.id.track_year));
        // Dialog id 2 shows the track's description; pressing its positive button should leave the
        // player null.
        AlertDialog dialog = (AlertDialog) shadowOf(activity).getDialogById(2);
        assertTrue(dialog.isShowing());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertNull(activity.player);
    }

    @Test
    public void firstStartListsAndSavesTheShippedPlaylist() throws Exception {
        // No playlist file is saved first, so the screen starts from the playlist shipped in
        // resources.
        activity = Robolectric.buildActivity(Audioplayer_1615342788_093e83604a.class).setup().get();
        runPlaylistManager();  // LOAD: no file yet
        runPlaylistManager();  // EXPAND with the shipped arrays, then SAVE
        RecyclerView list = (RecyclerView) activity.findViewById(R.id.playlist);
        // Waits for both the two rows and the saved file, since EXPAND with SAVE writes
        // PLAYLIST_FILE.
        TestSupport.await(() -> list.getChildCount() == 2
                && activity.getFileStreamPath(Audioplayer_1615342788_093e83604a.PLAYLIST_FILE).exists());
        String[] titles = app.getResources().getStringArray(R.array.playlist_titles);
        // The shipped title array must match the two listed rows, so it holds exactly two titles.
        assertArrayEquals(titles, new String[] {
                ((TextView) list.getChildAt(0)).getText().toString(), ((TextView) list.getChildAt(1)).getText().toString()});
    }

    @Test
    public void trackWithoutTagShowsItsOwnTitleAndDescription() throws Exception {
        tapSavedTrack(url("/untagged.mp3"));

        assertEquals(DataSource.toDataSource(url("/untagged.mp3")), shadowOf(activity.player).getDataSource());
        assertEquals("Song Title", text(R.id.track_title));
        // With no tag, the artist field is empty.
        assertEquals("", text(R.id.track_artist));
        assertEquals("Song description", activity.trackDescription);
    }

    @Test
    public void eachTappedTrackShowsItsOwnDescription() throws Exception {
        startWithSavedTracks(new String[] {url("/tagged.mp3"), url("/untagged.mp3")}, new String[] {"First", "Second"});
        tap(0);
        tap(1);

        // After two taps, the dialog shows the second track's description.
        assertEquals("Second", shadowOf((AlertDialog) shadowOf(activity).getDialogById(2)).getMessage().toString());
    }

    @Test
    public void trackThatFailsIsToldAndNotPlayed() throws Exception {
        tapSavedTrack(url("/missing.mp3"));

        // A failed track only shows a toast, and no player is kept.
        assertEquals(app.getString(R.string.unable_to_get_track_info), ShadowToast.getTextOfLatestToast());
        assertNull(activity.player);
    }

    @Test
    public void redirectedTrackPlaysFromItsNewUrl() throws Exception {
        tapSavedTrack(url("/moved.mp3"));

        // The server's 302 points at /tagged.mp3, and the player is set to that URL.
        assertEquals(DataSource.toDataSource(url("/tagged.mp3")), shadowOf(activity.player).getDataSource());
    }

    /** Saves a one-track playlist, starts the screen, loads it and taps the title. */
    private void tapSavedTrack(String file) throws Exception {
        startWithSavedTracks(new String[] {file}, new String[] {"Song description"});
        tap(0);
    }

    private void startWithSavedTracks(String[] files, String[] descriptions) throws Exception {
        String[] titles = new String[files.length];
        // Every track gets the same title, "Song Title", which the tag tests compare against.
        Arrays.fill(titles, "Song Title");
        // The titles array is passed again as the fourth addTracks argument.
        Playlist playlist = new Playlist.PlaylistExpander("test", "Test").addTracks(files, titles, descriptions, titles).build();
        // Saved before the activity is built, so the load the screen starts finds this playlist.
        new Playlist.PlaylistLoader(playlist).save(app, Audioplayer_1615342788_093e83604a.PLAYLIST_FILE);

        activity = Robolectric.buildActivity(Audioplayer_1615342788_093e83604a.class).setup().get();
        runPlaylistManager();
        RecyclerView list = (RecyclerView) activity.findViewById(R.id.playlist);
        // Waits until the list shows one row per saved track.
        TestSupport.await(() -> list.getChildCount() == files.length);
    }

    /** Taps a title and waits for its info; the "Getting track info" dialog is then closed. */
    private void tap(int position) throws Exception {
        // Cleared first so the await below waits for this tap rather than an earlier one.
        activity.trackReady = false;
        ((RecyclerView) activity.findViewById(R.id.playlist)).getChildAt(position).performClick();
        // A toast ends the wait as well, because a failed track never sets trackReady.
        TestSupport.await(() -> activity.trackReady || (ShadowToast.shownToastCount() > 0));
        // No progress dialog may still be showing once the wait is over.
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            assertFalse(dialog instanceof ProgressDialog && dialog.isShowing());
        }
    }

    /** Runs the playlist service with the intent the screen started it with. */
    private void runPlaylistManager() throws Exception {
        // Polls until the screen has recorded a service start, then consumes that start.
        TestSupport.await(() -> shadowOf(app).peekNextStartedService() != null);
        Intent intent = shadowOf(app).getNextStartedService();
        Robolectric.buildService(Audioplayer_1615342788_093e83604a_PlaylistManager.class, intent).create().startCommand(0, 1);
    }

    /** Tagged answers only to "Range: bytes=-128" (206); untagged ignores the range (200). */
    private void serve(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        // Only the suffix range "bytes=-128" gets a tagged reply; other requests for /tagged.mp3
        // fall through to 404.
        if (path.equals("/tagged.mp3") && "bytes=-128".equals(exchange.getRequestHeaders().getFirst("Range"))) {
            byte[] track = track(true);
            // With the 400-byte track this gives "bytes 272-399/400".
            exchange.getResponseHeaders().set("Content-Range", "bytes " + (track.length - 128) + "-" + (track.length - 1) + "/" + track.length);
            TestSupport.reply(exchange, 206, "audio/mpeg", Arrays.copyOfRange(track, track.length - 128, track.length));
        } else if (path.equals("/untagged.mp3")) {
            // Returns all 400 bytes with 200, whatever Range was asked for.
            TestSupport.reply(exchange, 200, "audio/mpeg", track(false));
        } else if (path.equals("/moved.mp3")) {
            // The Location is a relative path on the same server.
            exchange.getResponseHeaders().set("Location", "/tagged.mp3");
            TestSupport.reply(exchange, 302, null, new byte[0]);
        } else {
            TestSupport.reply(exchange, 404, null, new byte[0]);
        }
    }

    /** Some filler, then (when tagged) an ID3v1 tag. */
    private static byte[] track(boolean tagged) {
        // 400 bytes of 'x', so the untagged track holds no "TAG" marker.
        byte[] track = new byte[400];
        Arrays.fill(track, (byte) 'x');
        if (tagged) {
            // The tag fills the last 128 bytes, starting at offset 272.
            int tag = track.length - 128;
            // Zeroed first, so each field shorter than its slot is padded with NUL bytes.
            Arrays.fill(track, tag, track.length, (byte) 0);
            put(track, tag, "TAG");
            // ID3v1 layout: "TAG", then title at 3, artist at 33 and album at 63, each 30 bytes,
            // then a 4-byte year at 93.
            put(track, tag + 3, "Tag Title");
            put(track, tag + 33, "Tag Artist");
            put(track, tag + 63, "Tag Album");
            put(track, tag + 93, "1987");
        }
        return track;
    }

    private static void put(byte[] bytes, int offset, String text) {
        // ISO-8859-1 gives one byte per character, so the text fits its offsets exactly.
        byte[] field = text.getBytes(StandardCharsets.ISO_8859_1);
        System.arraycopy(field, 0, bytes, offset, field.length);
    }

    private static void playable(String url) {
        // Duration 1000 ms and preparation delay 0, so prepare completes at once.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(url), new ShadowMediaPlayer.MediaInfo(1000, 0));
    }

    private String url(String path) {
        return TestSupport.url(server, path);
    }

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }
}
