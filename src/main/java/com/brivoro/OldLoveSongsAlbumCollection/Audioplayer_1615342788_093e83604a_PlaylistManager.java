/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * choosing the work by the intent action. Each step records a status in a volatile field and in
 * private shared preferences, so other components can query it through the static getStatus
 * helpers. Results go out as local broadcasts carrying a filename, playlist id or status name. A
 * successful load or expand also replaces the static current playlist and notifies AudioService,
 * and later expand and save requests read that playlist as their input. A cancel intent is handled
 * in onStartCommand on the calling thread: it sets a flag, cancels the active loader or expander
 * and stops the service.
 */
package com.brivoro.OldLoveSongsAlbumCollection;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audioplayer_1615342788_093e83604a_PlaylistManager extends IntentService {
    /**
     * Static, so it is shared across service instances and with callers of setCurrentPlaylist;
     * expand and save read it, and the loaded and expanded broadcasts replace it.
     */
    private static Playlist currentPlaylist;

    /**
     * Name of the private preferences file holding the persisted status; getPreferencesName
     * exposes it so other code can open the same file.
     */
    private static final String PREFERENCES_NAME = "com.brivoro.OldLoveSongsAlbumCollection.Audioplayer_1615342788_093e83604a.PlaylistManager";
    private static final String STATUS_KEY = "STATUS";

    private static final String AUDIOPLAYER_PACKAGE = "com.brivoro.OldLoveSongsAlbumCollection.Audioplayer_1615342788_093e83604a.";
    private static final String PACKAGE_PREFIX = "com.brivoro.OldLoveSongsAlbumCollection.";

    private static final String ACTION_LOAD = AUDIOPLAYER_PACKAGE + "PlaylistManager.action.LOAD";
    private static final String ACTION_EXPAND = AUDIOPLAYER_PACKAGE + "PlaylistManager.action.EXPAND";
    private static final String ACTION_SAVE = AUDIOPLAYER_PACKAGE + "PlaylistManager.action.SAVE";
    private static final String ACTION_CANCEL = AUDIOPLAYER_PACKAGE + "PlaylistManager.action.CANCEL";

    private static final String BROADCAST_PLAYLIST_LOADED = AUDIOPLAYER_PACKAGE + "PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = AUDIOPLAYER_PACKAGE + "PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = AUDIOPLAYER_PACKAGE + "PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_SAVED = AUDIOPLAYER_PACKAGE + "PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_ERROR = AUDIOPLAYER_PACKAGE + "PlaylistManager.broadcast.ERROR";

    /**
     * Extras use the shorter package prefix, unlike the actions and broadcasts, so senders and
     * receivers must use these exact strings.
     */
    private static final String EXTRA_FILENAME = PACKAGE_PREFIX + "PlaylistManager.extra.FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS = PACKAGE_PREFIX + "PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_FILES_RES_ID = PACKAGE_PREFIX + "PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = PACKAGE_PREFIX + "PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = PACKAGE_PREFIX + "PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = PACKAGE_PREFIX + "PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_PLAYLIST_ID = PACKAGE_PREFIX + "PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_STATUS = PACKAGE_PREFIX + "PlaylistManager.extra.STATUS";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = PACKAGE_PREFIX + "PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    /**
     * These fields are written on the worker thread in onHandleIntent and read on the main thread
     * in onStartCommand and onDestroy, hence volatile.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Set only by a cancel intent and never cleared in this class, so every later load or expand
     * handled by the same instance reports as cancelled.
     */
    private volatile boolean cancelled;

    private LocalBroadcastManager broadcastManager;

    public Audioplayer_1615342788_093e83604a_PlaylistManager() {
        super("Audioplayer_1615342788_093e83604a_PlaylistManager");
    }
    
    /**
     * A max age of 0 disables the age check in loadPlaylist, so the saved file is accepted however
     * old; without this extra onHandleIntent would default to one day.
     */
    static Intent createLoadIntent(Context context, String filename) {
        final Intent intent = new Intent(ACTION_LOAD, null, context, Audioplayer_1615342788_093e83604a_PlaylistManager.class);

        intent.putExtra(EXTRA_FILENAME, filename);

        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);

        return intent;
    }


    /**
     * Returns the read playlist only when the file opens and its timestamp is young enough. For
     * example, with a max age of 86,400,000 and a timestamp 90,000,000 ms before now, the file is
     * STALE and null is returned. A timestamp in the future gives a negative age, which is also
     * stale unless maxAgeMillis is 0 or less.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        Playlist playlist = null;

        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            PlaylistStatus status = null;
            try {
                // Taken before open, so the time spent opening does not count toward the file's
                // age.
                long now = System.currentTimeMillis();
                loader.open(this, filename);
                if (!loader.isCancelled() && !loader.isFailed()) {
                    long age = now - loader.timestamp;
                    if ((maxAgeMillis <= 0) || ((age >= 0) && (age <= maxAgeMillis))) {
                        playlist = loader.read(this);
                        status = PlaylistStatus.FRESH;
                        AudioService.onPlaylistLoaded(playlist);
                    }
                    else {
                        status = PlaylistStatus.STALE;
                    }
                }
            } catch (FileNotFoundException e) {
                status = PlaylistStatus.NOT_FOUND;
            } catch (IOException e) {
                e.printStackTrace();
                status = PlaylistStatus.ERROR_LOADING;
            }

            // A cancelled or failed load leaves the status unchanged
            if (status != null) {
                setStatus(status);
            }
        }

        return playlist;
    }


    /**
     * Returns UNKNOWN when the key is absent; an unrecognised stored name makes Enum.valueOf throw
     * IllegalArgumentException.
     */
    static PlaylistStatus getStatus(ContextWrapper contextWrapper) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;

        SharedPreferences preferences = contextWrapper.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
        if ((preferences != null) && preferences.contains(STATUS_KEY)) {
            status = PlaylistStatus.valueOf(preferences.getString(STATUS_KEY, PlaylistStatus.UNKNOWN.name()));
        }

        return status;
    }

    public static String getPreferencesName() {
        return PREFERENCES_NAME;
    }

    static boolean isExpanding (ContextWrapper contextWrapper) {
        return (getStatus(contextWrapper) == PlaylistStatus.EXPANDING);
    }

    /**
     * EXPANDING counts as loading here and as saving in isSaving, because an expand may end with a
     * save.
     */
    static boolean isLoading(ContextWrapper contextWrapper) {
        PlaylistStatus status = getStatus(contextWrapper);
        return ((status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING));
    }

    static boolean isSaving(ContextWrapper contextWrapper) {
        PlaylistStatus status = getStatus(contextWrapper);
        return ((status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING));
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }


    /**
     * A null playlist, or a null or empty filename, goes straight to ERROR_SAVING; an IOException
     * reaches the same path. On success the early return skips the error broadcast. When the
     * filename is null, the error broadcast omits it.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if ((playlist != null) && (filename != null) && !"".equals(filename)) {
            // Set here as well as in the SAVE branch so that the expand-then-save path also
            // reports SAVING; onDestroy leaves the loader running while this status holds.
            setStatus(PlaylistStatus.SAVING);

            loader = new Playlist.PlaylistLoader(playlist);
            if (loader == null) {
                return;
            }
            try {
                loader.save(this, filename);

                setStatus(PlaylistStatus.SAVED);

                broadcastPlaylistSaved(filename);
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        setStatus(PlaylistStatus.ERROR_SAVING);

        broadcastError(filename, null);
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // Every broadcast helper sends through this manager, so it must exist before the first
        // intent is handled.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // The loader is not cancelled while saving, so a save in progress is allowed to finish
        // writing.
        if ((status != PlaylistStatus.SAVING) && (loader != null) && (loader.isRunning() || loader.isPending())) {
            // Cancel the loader's work
            loader.cancelMode = Playlist.PlaylistLoader.CancelMode.CANCEL;
        }

        if ((expander != null) && (expander.isRunning() || expander.isPending())) {
            expander.cancel();
        }

        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // onStartCommand runs on the main thread while onHandleIntent may be busy, so the cancel
        // takes effect at once instead of waiting in the queue. The intent is still passed to
        // super and queued, but in onHandleIntent it matches none of the branches.
        if ((intent != null) && ACTION_CANCEL.equals(intent.getAction())) {
            cancelled = true;
            if (loader != null) {
                loader.cancelMode = Playlist.PlaylistLoader.CancelMode.CANCEL;
            }

            if (expander != null) {
                expander.cancel();
            }

            stopSelf();
        }

        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);

                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Without the extra, the default max age is 24*60*60*1000 = 86,400,000 ms, one
                // day.
                long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24*60*60*1000);
                if ((filename != null) && !"".equals(filename)) {
                    Playlist playlist = loadPlaylist(filename, maxAgeMillis);

                    // Cancellation is checked before the result, so a cancelled load reports
                    // CANCELLED_LOADING even if a playlist was read.
                    if (cancelled || ((loader != null) && loader.isCancelled()) || ((expander != null) && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);

                        broadcastError(filename, null);
                    }
                    else if (playlist != null) {
                        broadcastPlaylistLoaded(playlist, filename);
                    }
                    else {
                        // The broadcast carries the status name (STALE, NOT_FOUND, ERROR_LOADING,
                        // or LOADING when the loader failed without an exception) so that
                        // receivers can tell these cases apart.
                        broadcastPlaylistNotLoaded(filename);
                    }
                }
                else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            }
            else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);

                int filesResId = 0;
                int titlesResId = 0;
                int descriptionsResId = 0;
                int trackTypesResId = 0;
                boolean saveAfterExpanding = false;
                Playlist expandedPlaylist = null;

                // Reads the shared playlist once, and playlistId is taken before any work so that
                // the error broadcasts still have it.
                Playlist playlist = currentPlaylist;
                String playlistId = (playlist != null) ? playlist.id : null;
                if (playlist != null) {
                    filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);

                    String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // A null filename passes this test, so the save flag is read; the later
                    // savePlaylist call then rejects the null name with ERROR_SAVING.
                    if (!"".equals(filename)) {
                        saveAfterExpanding = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    }

                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.id);
                    } else {
                        Resources resources = getResources();
                        if (resources != null) {
                            expander = new Playlist.PlaylistExpander(playlist.id, playlist.name);
                            if (expander != null) {
                                String[] files = resources.getStringArray(filesResId);
                                String[] titles = resources.getStringArray(titlesResId);
                                String[] descriptions = resources.getStringArray(descriptionsResId);
                                String[] trackTypes = resources.getStringArray(trackTypesResId);
                                // The expander starts from the current playlist's lists, and
                                // addTracks is given the four resource arrays.
                                expander.files = playlist.files;
                                expander.titles = playlist.titles;
                                expander.descriptions = playlist.descriptions;
                                expander.trackTypes = playlist.trackTypes;

                                expandedPlaylist = expander.addTracks(files, titles, descriptions, trackTypes).build();
                            }
                        }
                    }
                }

                // If there is no current playlist, expandedPlaylist stays null and the result is
                // ERROR_EXPANDING, with the id omitted from the broadcast.
                if ((playlist != null) && (expander != null) && expander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);

                    broadcastError(null, playlistId);
                }
                else if (expandedPlaylist != null) {
                    setStatus(PlaylistStatus.EXPANDED);
                    AudioService.onPlaylistExpanded(expandedPlaylist);

                    broadcastPlaylistExpanded(expandedPlaylist);

                    // The save runs after the expanded broadcast, so the status goes EXPANDED,
                    // then SAVING, then SAVED or ERROR_SAVING.
                    if (saveAfterExpanding) {
                        savePlaylist(expandedPlaylist, intent.getStringExtra(EXTRA_FILENAME));
                    }
                }
                else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);

                    broadcastError(null, playlistId);
                }
            }
            else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);

                savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
            }
        }
    }


    /**
     * Both stores are updated together; the preferences write is synchronous, so a getStatus call
     * made after this returns sees the new value.
     */
    private void setStatus(PlaylistStatus status)
    {
        this.status = status;

        persistStatus(STATUS_KEY, status);
    }


    private void broadcastPlaylistLoaded(Playlist playlist, String filename) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_LOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);

        // The playlist is set before sending, so a receiver that calls getCurrentPlaylist gets the
        // one just loaded.
        currentPlaylist = playlist;

        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);

        broadcastManager.sendBroadcast(intent);
    }


    private void broadcastPlaylistNotLoaded(String filename) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);

        // Carries the current status so that receivers can see why the playlist was not loaded.
        intent.putExtra(EXTRA_STATUS, status.name());
        intent.putExtra(EXTRA_FILENAME, filename);

        broadcastManager.sendBroadcast(intent);
    }

    /**
     * A null filename or playlist id is left out of the intent; the status name tells which step
     * failed.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);

        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }

        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastPlaylistExpanded(Playlist playlist) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_EXPANDED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);

        currentPlaylist = playlist;

        intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);

        broadcastManager.sendBroadcast(intent);
    }


    private void broadcastPlaylistSaved(String filename) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);

        intent.putExtra(EXTRA_FILENAME, filename);

        broadcastManager.sendBroadcast(intent);
    }

    /**
     * commit writes synchronously on the worker thread; its boolean result is ignored.
     */
    private void persistStatus(String key, PlaylistStatus status) {
        SharedPreferences preferences = getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString(key, status.name());
                editor.commit();
            }
        }
    }
}
