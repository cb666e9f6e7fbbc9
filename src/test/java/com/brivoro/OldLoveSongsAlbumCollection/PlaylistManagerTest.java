/*
 * Runs the two playlist manager services, Audioplayer_1615342788_093e83604a_PlaylistManager and
 * Audioplayer_1615340764_9ae025702f_PlaylistManager. Their intent actions use per-class prefixes,
 * while the extra keys share one prefix. setUp clears each class's static current playlist and
 * registers a single list for every broadcast of both, so start waits for a running total of
 * broadcasts and last checks the newest one. The tests cover loading, expanding with save, the
 * status reported for bad files, failures without a playlist, cancellation, and a read cancelled
 * before it begins.
 */
package com.brivoro.OldLoveSongsAlbumCollection;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.app.Service;
import android.content.Intent;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.io.FileOutputStream;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
    /**
     * Action prefix of the 093e manager; actions are this plus "action." and broadcasts this plus
     * "broadcast.".
     */
    private static final String P093E = "com.brivoro.OldLoveSongsAlbumCollection.Audioplayer_1615342788_093e83604a.PlaylistManager.";
    private static final String P9AE = "com.brivoro.OldLoveSongsAlbumCollection.Audioplayer_1615340764_9ae025702f.PlaylistManager.";
    /**
     * Extra keys shared by both managers.
     */
    private static final String EXTRA = "com.brivoro.OldLoveSongsAlbumCollection.PlaylistManager.extra.";

    private Application app;
    private List<Intent> caught;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // The current playlist is static and would otherwise carry over from an earlier test.
        Audioplayer_1615342788_093e83604a_PlaylistManager.setCurrentPlaylist(null);
        Audioplayer_1615340764_9ae025702f_PlaylistManager.setCurrentPlaylist(null);
        // One list for all ten actions, so its size counts every broadcast from both managers in
        // order.
        caught = TestSupport.catchBroadcasts(app, P093E + "broadcast.PLAYLIST_LOADED", P093E + "broadcast.PLAYLIST_NOT_LOADED",
                P093E + "broadcast.PLAYLIST_EXPANDED", P093E + "broadcast.PLAYLIST_SAVED", P093E + "broadcast.ERROR",
                P9AE + "broadcast.PLAYLIST_LOADED", P9AE + "broadcast.PLAYLIST_NOT_LOADED",
                P9AE + "broadcast.PLAYLIST_EXPANDED", P9AE + "broadcast.PLAYLIST_SAVED", P9AE + "broadcast.ERROR");
    }

    private static Intent intent(String prefix, String action, String filename) {
        return new Intent(prefix + "action." + action).putExtra(EXTRA + "FILENAME", filename);
    }

    private static Intent expandIntent(String prefix, String filename) {
        // Points at the shipped resource arrays. With SAVE_AFTER_EXPANDING, one start broadcasts
        // EXPANDED and then SAVED.
        return intent(prefix, "EXPAND", filename)
                .putExtra(EXTRA + "FILES_RES_ID", R.array.playlist_files)
                .putExtra(EXTRA + "TITLES_RES_ID", R.array.playlist_titles)
                .putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.playlist_descriptions)
                .putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.playlist_track_types)
                .putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true);
    }

    /** Starts the manager with the intent as Android does and waits for the number of broadcasts. */
    private <T extends Service> ServiceController<T> start(Class<T> manager, Intent intent, final int broadcasts) throws Exception {
        // Sets the component as startService would, before Robolectric builds the service from the
        // intent.
        intent.setClass(app, manager);
        ServiceController<T> controller = Robolectric.buildService(manager, intent).create().startCommand(0, 1);
        // broadcasts is a total since setUp, not a count for this start alone.
        TestSupport.await(() -> caught.size() >= broadcasts);
        return controller;
    }

    private Intent last(String action) {
        Intent intent = caught.get(caught.size() - 1);
        assertEquals(action, intent.getAction());
        return intent;
    }

    private static Playlist playlist(String id, String... titles) {
        // The same strings serve as files, titles, descriptions and track types.
        return new Playlist.PlaylistExpander(id, "Songs").addTracks(titles, titles, titles, titles).build();
    }

    @Test
    public void loadsASavedPlaylistAndExpandsTheCurrentOneIntoTheFile093e() throws Exception {
        new Playlist.PlaylistLoader(playlist("saved", "Old Song")).save(app, "list");

        start(Audioplayer_1615342788_093e83604a_PlaylistManager.class,
                Audioplayer_1615342788_093e83604a_PlaylistManager.createLoadIntent(app, "list"), 1);
        assertEquals("saved", last(P093E + "broadcast.PLAYLIST_LOADED").getStringExtra(EXTRA + "PLAYLIST_ID"));
        Playlist current = Audioplayer_1615342788_093e83604a_PlaylistManager.getCurrentPlaylist();
        assertArrayEquals(new String[] {"Old Song"}, current.titles);
        // The loaded playlist is also the very object AudioService.playlist holds.
        assertSame(current, AudioService.playlist);

        // Three in total: LOADED, then EXPANDED and SAVED.
        start(Audioplayer_1615342788_093e83604a_PlaylistManager.class, expandIntent(P093E, "expanded"), 3);
        assertEquals(P093E + "broadcast.PLAYLIST_EXPANDED", caught.get(1).getAction());
        last(P093E + "broadcast.PLAYLIST_SAVED");
        String[] titles = app.getResources().getStringArray(R.array.playlist_titles);
        // Expanding appends the two shipped tracks after the loaded one, giving three titles.
        assertArrayEquals(new String[] {"Old Song", titles[0], titles[1]},
                Audioplayer_1615342788_093e83604a_PlaylistManager.getCurrentPlaylist().titles);
        assertSame(Audioplayer_1615342788_093e83604a_PlaylistManager.getCurrentPlaylist(), AudioService.playlist);
        assertEquals(PlaylistStatus.SAVED, Audioplayer_1615342788_093e83604a_PlaylistManager.getStatus(app));
        // The status is kept in the manager's shared preferences under "STATUS" as the enum name.
        assertEquals("SAVED", app.getSharedPreferences(
                Audioplayer_1615342788_093e83604a_PlaylistManager.getPreferencesName(), 0).getString("STATUS", null));

        Playlist.PlaylistLoader loader = new Playlist.PlaylistLoader();
        loader.open(app, "expanded");
        // The saved file's timestamp is within a minute of now.
        assertTrue(Math.abs(System.currentTimeMillis() - loader.timestamp) < 60000);
        Playlist saved = loader.read(app);
        assertEquals("saved", saved.id);
        // The saved playlist keeps the loaded id "saved" and holds all three files.
        assertEquals(3, saved.files.length);
    }

    @Test
    public void loadsASavedPlaylistAndExpandsTheCurrentOneIntoTheFile9ae() throws Exception {
        new Playlist.PlaylistLoader(playlist("nine", "Ballad")).save(app, "nine");

        // Here the LOAD intent is built by hand from the 9ae prefix.
        start(Audioplayer_1615340764_9ae025702f_PlaylistManager.class, intent(P9AE, "LOAD", "nine"), 1);
        last(P9AE + "broadcast.PLAYLIST_LOADED");
        assertEquals("nine", Audioplayer_1615340764_9ae025702f_PlaylistManager.getCurrentPlaylist().id);

        start(Audioplayer_1615340764_9ae025702f_PlaylistManager.class, expandIntent(P9AE, "nine"), 3);
        last(P9AE + "broadcast.PLAYLIST_SAVED");
        assertSame(Audioplayer_1615340764_9ae025702f_PlaylistManager.getCurrentPlaylist(), AudioService.playlist);
        Playlist.PlaylistLoader loader = new Playlist.PlaylistLoader();
        loader.open(app, "nine");
        // The file written by the 9ae manager holds exactly the shipped files; the loaded "Ballad"
        // is not among them.
        assertArrayEquals(app.getResources().getStringArray(R.array.playlist_files), loader.read(app).files);
    }

    @Test
    public void loadReportsMissingStaleUnnamedAndForeignFiles() throws Exception {
        start(Audioplayer_1615342788_093e83604a_PlaylistManager.class,
                Audioplayer_1615342788_093e83604a_PlaylistManager.createLoadIntent(app, "none"), 1);
        // A missing file is reported as NOT_LOADED with status NOT_FOUND.
        assertEquals("NOT_FOUND", last(P093E + "broadcast.PLAYLIST_NOT_LOADED").getStringExtra(EXTRA + "STATUS"));

        new Playlist.PlaylistLoader(playlist("old", "A")).save(app, "old");
        // Sleeps 20 ms so the file is older than the 5 ms MAX_AGE_MILLISECS given below, which
        // gives STALE.
        Thread.sleep(20);
        start(Audioplayer_1615340764_9ae025702f_PlaylistManager.class,
                intent(P9AE, "LOAD", "old").putExtra(EXTRA + "MAX_AGE_MILLISECS", 5L), 2);
        assertEquals("STALE", last(P9AE + "broadcast.PLAYLIST_NOT_LOADED").getStringExtra(EXTRA + "STATUS"));

        // An empty filename is reported through ERROR with ERROR_LOADING.
        start(Audioplayer_1615342788_093e83604a_PlaylistManager.class, intent(P093E, "LOAD", ""), 3);
        assertEquals("ERROR_LOADING", last(P093E + "broadcast.ERROR").getStringExtra(EXTRA + "STATUS"));

        FileOutputStream out = app.openFileOutput("foreign", 0);
        out.write("not a playlist at all".getBytes("UTF-8"));
        out.close();
        start(Audioplayer_1615342788_093e83604a_PlaylistManager.class,
                Audioplayer_1615342788_093e83604a_PlaylistManager.createLoadIntent(app, "foreign"), 4);
        // A file that is not a playlist is reported as NOT_LOADED with status LOADING, and
        // isLoading stays true.
        assertEquals("LOADING", last(P093E + "broadcast.PLAYLIST_NOT_LOADED").getStringExtra(EXTRA + "STATUS"));
        assertTrue(Audioplayer_1615342788_093e83604a_PlaylistManager.isLoading(app));
        assertFalse(Audioplayer_1615342788_093e83604a_PlaylistManager.isSaving(app));
    }

    @Test
    public void expandAndSaveWithoutAPlaylistFailAndCancelWins() throws Exception {
        // setUp cleared the current playlist, so there is nothing to expand.
        start(Audioplayer_1615342788_093e83604a_PlaylistManager.class, expandIntent(P093E, "x"), 1);
        assertEquals("ERROR_EXPANDING", last(P093E + "broadcast.ERROR").getStringExtra(EXTRA + "STATUS"));
        assertFalse(Audioplayer_1615342788_093e83604a_PlaylistManager.isExpanding(app));

        start(Audioplayer_1615340764_9ae025702f_PlaylistManager.class, intent(P9AE, "SAVE", "x"), 2);
        assertEquals("ERROR_SAVING", last(P9AE + "broadcast.ERROR").getStringExtra(EXTRA + "STATUS"));
        // The failure is also persisted, so readStatus returns ERROR_SAVING.
        assertEquals(PlaylistStatus.ERROR_SAVING, Audioplayer_1615340764_9ae025702f_PlaylistManager.readStatus(app));

        new Playlist.PlaylistLoader(playlist("kept", "A")).save(app, "kept");
        // A CANCEL start with start id 1, then a LOAD on the same service with start id 2; the
        // load is reported as CANCELLED_LOADING.
        ServiceController<Audioplayer_1615342788_093e83604a_PlaylistManager> controller =
                Robolectric.buildService(Audioplayer_1615342788_093e83604a_PlaylistManager.class,
                        intent(P093E, "CANCEL", null)).create().startCommand(0, 1);
        controller.withIntent(Audioplayer_1615342788_093e83604a_PlaylistManager.createLoadIntent(app, "kept")).startCommand(0, 2);
        TestSupport.await(() -> caught.size() >= 3);
        assertEquals("CANCELLED_LOADING", last(P093E + "broadcast.ERROR").getStringExtra(EXTRA + "STATUS"));
    }

    @Test
    public void aReadCancelledBeforeItStartsGivesNull() throws Exception {
        // Cyrillic takes two bytes a letter: a length read from it out of step would be negative.
        new Playlist.PlaylistLoader(playlist("three", "Любовь.mp3", "Amor.mp3", "Liebe.mp3")).save(app, "three");
        Playlist.PlaylistLoader loader = new Playlist.PlaylistLoader();
        loader.open(app, "three");
        // Cancel is requested after open and before read, so read returns null.
        loader.cancelMode = Playlist.PlaylistLoader.CancelMode.CANCEL;
        assertNull(loader.read(app));
    }
}
