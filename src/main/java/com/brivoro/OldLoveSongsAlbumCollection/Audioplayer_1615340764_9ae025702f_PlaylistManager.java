/*
 * Loads, expands and saves playlists on the IntentService worker thread, one queued intent at a
 * time, and reports each outcome through local broadcasts. Every step records a PlaylistStatus in
 * a field and in SharedPreferences, so the static helpers (readStatus, isLoading, isSaving,
 * isExpanding) can answer from any context without binding to the service. The static
 * currentPlaylist carries the result of a load or expand over to later EXPAND and SAVE intents,
 * even across service instances; it can also be set through setCurrentPlaylist. A cancel intent is
 * caught in onStartCommand on the main thread and flags the running loader or expander instead of
 * waiting in the queue.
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

/**
 * An IntentService subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class Audioplayer_1615340764_9ae025702f_PlaylistManager extends IntentService {

    /*
     * Parameters (via Intents):
     */
    private static final String ACTION_NAME_PREFIX = "com.brivoro.OldLoveSongsAlbumCollection.Audioplayer_1615340764_9ae025702f.PlaylistManager.";
    /**
     * Intent actions that onHandleIntent dispatches on; createLoadIntent builds the LOAD request,
     * and the others are matched by their full string.
     */
    private static final String ACTION_LOAD = ACTION_NAME_PREFIX + "action.LOAD";
    private static final String ACTION_EXPAND = ACTION_NAME_PREFIX + "action.EXPAND";
    private static final String ACTION_SAVE = ACTION_NAME_PREFIX + "action.SAVE";
    private static final String ACTION_CANCEL = ACTION_NAME_PREFIX + "action.CANCEL";
    /**
     * Extras share this prefix both in incoming requests and in the result broadcasts sent back.
     */
    private static final String EXTRA_PREFIX = "com.brivoro.OldLoveSongsAlbumCollection.PlaylistManager.extra.";
    // name of the playlist file:
    private static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
    // name of a resource defining the files, defined in a string-array:
    private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
    // name of a resource defining the titles, defined in a string-array:
    private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
    // name of a resource defining the descriptions, defined in a string-array:
    private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
    // name of a resource defining the track types, defined in a string-array:
    private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
    // name of the extra which contains the maximum age in milliseconds
    // to consider a playlist fresh:
    private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
    /**
     * When true and the filename is not empty, the expanded playlist is written to that file right
     * after it is broadcast.
     */
    private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
    /*
     * Broadcasts:
     */
    // if an intent with this action is sent, see extras for result and/or errors:
    private static final String INTENTFILTER_NAME_PREFIX = "com.brivoro.OldLoveSongsAlbumCollection.Audioplayer_1615340764_9ae025702f.PlaylistManager.broadcast.";
    /**
     * Result actions, sent through LocalBroadcastManager, so only receivers registered in this
     * app's process get them.
     */
    private static final String ACTION_PLAYLIST_LOADED = INTENTFILTER_NAME_PREFIX + "PLAYLIST_LOADED";
    private static final String ACTION_PLAYLIST_NOT_LOADED = INTENTFILTER_NAME_PREFIX + "PLAYLIST_NOT_LOADED";
    private static final String ACTION_PLAYLIST_SAVED = INTENTFILTER_NAME_PREFIX + "PLAYLIST_SAVED";
    private static final String ACTION_PLAYLIST_EXPANDED = INTENTFILTER_NAME_PREFIX + "PLAYLIST_EXPANDED";
    private static final String ACTION_ERROR = INTENTFILTER_NAME_PREFIX + "ERROR";
    // extras containing the playlist's id or its status:
    private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
    private static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
    /**
     * The status starts here, and readStatus returns it when nothing has been stored yet.
     */
    private static final PlaylistStatus DEFAULT_STATUS = PlaylistStatus.UNKNOWN;
    /**
     * Static so a loaded playlist outlives this instance; the service can be destroyed once its
     * queue is empty, and a later EXPAND or SAVE still finds it.
     */
    private static Playlist currentPlaylist = null;
    /**
     * Volatile because onStartCommand and onDestroy run on the main thread and read these while
     * onHandleIntent writes them on the worker thread.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    private volatile boolean cancelled = false;
    /**
     * Created in onCreate; every broadcast helper depends on it.
     */
    private LocalBroadcastManager broadcaster;
    private volatile PlaylistStatus status = DEFAULT_STATUS;

    /**
     * The name passed to the superclass names the worker thread.
     */
    public Audioplayer_1615340764_9ae025702f_PlaylistManager() {
        super("Audioplayer_1615340764_9ae025702f_PlaylistManager");
    }

    /**
     * A max age of 0 makes loadPlaylist skip the freshness check, so any saved playlist is read;
     * without this extra onHandleIntent would apply a one-day limit.
     */
    static Intent createLoadIntent(Context context, String file) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audioplayer_1615340764_9ae025702f_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, file);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);

        return intent;
    }

    /**
     * Opens the file, compares its stored timestamp with now, and reads the tracks only when fresh
     * enough; it returns null when the loader is cancelled or failed, or the file is stale,
     * missing or unreadable, and the status says which.
     */
    private Playlist loadPlaylist(String file, long maxAgeMilliSecs) {
        Playlist playlist = null;

        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            PlaylistStatus statusError;

            try {
                // Taken before open, so the time spent opening the file does not add to the age.
                long now = System.currentTimeMillis();

                loader.open(this, file);
                if (!loader.isCancelled() && !loader.isFailed()) {
                    long age = now - loader.timestamp;

                    // With a max age of 86400000 and a timestamp two hours old, age is 7200000 and
                    // the file is read; a timestamp in the future gives a negative age and STALE;
                    // a max age of 0 or less always reads.
                    if (maxAgeMilliSecs <= 0 || (age >= 0 && age <= maxAgeMilliSecs)) {
                        playlist = loader.read(this);
                        updateStatus(PlaylistStatus.FRESH);
                        // AudioService receives the playlist before onHandleIntent broadcasts it.
                        AudioService.onPlaylistLoaded(playlist);
                    } else {
                        updateStatus(PlaylistStatus.STALE);
                    }
                }
            } catch (FileNotFoundException e) {
                // This catch must stay above the IOException one, since FileNotFoundException is a
                // subclass and would otherwise be reported as ERROR_LOADING.
                updateStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                updateStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return playlist;
    }

    /**
     * Reads the status that updateStatus persisted; the stored text must be a PlaylistStatus
     * constant name, as writeStatus writes it, or valueOf throws.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus status = DEFAULT_STATUS;
        // The preferences name is the action prefix minus its trailing dot and must match the name
        // writeStatus uses.
        SharedPreferences prefs = context.getSharedPreferences(ACTION_NAME_PREFIX.substring(0, ACTION_NAME_PREFIX.length() - 1), Context.MODE_PRIVATE);

        if (prefs != null && prefs.contains("STATUS")) {
            status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }

        return status;
    }

    public static String getActionPrefix() {
        return ACTION_NAME_PREFIX;
    }

    /**
     * Lets other code supply the playlist that EXPAND and SAVE act on.
     */
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * A null playlist or a null or empty filename falls straight through to ERROR_SAVING and an
     * error broadcast; the return after a successful save keeps that tail from running.
     */
    private void savePlaylist(Playlist playlist, String file) {
        if (playlist != null && file != null && !"".equals(file)) {
            updateStatus(PlaylistStatus.SAVING);
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader == null) {
                return;
            }
            try {
                loader.save(this, file);
                updateStatus(PlaylistStatus.SAVED);
                broadcastPlaylistSaved(file);
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        updateStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(file, null);
    }

    /**
     * Keeps the field and the stored copy in step: the field feeds broadcast extras, the stored
     * copy the static queries.
     */
    private void updateStatus(PlaylistStatus status) {
        this.status = status;
        writeStatus("STATUS", status);
    }

    private void broadcastPlaylistSaved(String filename) {
        Intent intent = new Intent();

        intent.setAction(ACTION_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcaster.sendBroadcast(intent);
    }

    private void writeStatus(String key, PlaylistStatus status) {
        SharedPreferences prefs = getSharedPreferences(ACTION_NAME_PREFIX.substring(0, ACTION_NAME_PREFIX.length() - 1), Context.MODE_PRIVATE);

        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(key, status.name());
                // commit writes synchronously, so the new status is on disk before the next step
                // or broadcast.
                editor.commit();
            }
        }
    }

    /**
     * The status extra is the current field, so callers set the error status before calling this.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();

        intent.setAction(ACTION_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcaster.sendBroadcast(intent);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static boolean isExpanding(ContextWrapper context) {
        return readStatus(context) == PlaylistStatus.EXPANDING;
    }

    /**
     * EXPANDING counts as loading here and as saving in isSaving, since an expand can end in a
     * save.
     */
    static boolean isLoading(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);

        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }

    static boolean isSaving(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);

        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }

    /**
     * The broadcaster must exist before any intent is handled, and onCreate runs before
     * onHandleIntent.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A save in progress gets no cancel request here, so a playlist being written is not cut
        // short; loads and expansions are told to stop.
        if (status != PlaylistStatus.SAVING && loader != null && (loader.isRunning() || loader.isPending())) {
            loader.cancelMode = Playlist.PlaylistLoader.CancelMode.CANCEL;
        }
        if (expander != null && (expander.isRunning() || expander.isPending())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            String filename;
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // Stored before the load starts, so isLoading reports true while it runs.
                updateStatus(PlaylistStatus.LOADING);
                filename = intent.getStringExtra(EXTRA_FILENAME);
                // Falls back to one day (86400000 ms) when the extra is absent.
                long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
                Playlist playlist;
                if (filename != null && !"".equals(filename)) {
                    playlist = loadPlaylist(filename, maxAge);
                    // A cancel from onStartCommand on either the service, the loader or the
                    // expander suppresses the result and reports CANCELLED_LOADING instead.
                    if (!cancelled &&
                            (loader == null || !loader.isCancelled()) &&
                            (expander == null || !expander.isCancelled())) {
                        if (playlist != null) {
                            if (playlist != null) {
                                Intent resultIntent = new Intent();

                                resultIntent.setAction(ACTION_PLAYLIST_LOADED);
                                resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                // The current playlist is replaced only after a successful load.
                                currentPlaylist = playlist;
                                resultIntent.putExtra(EXTRA_FILENAME, filename);
                                resultIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                                broadcaster.sendBroadcast(resultIntent);
                            }
                        } else {
                            Intent resultIntent = new Intent();

                            resultIntent.setAction(ACTION_PLAYLIST_NOT_LOADED);
                            resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // Carries the status loadPlaylist left, such as STALE or NOT_FOUND, so
                            // receivers can tell why nothing was loaded.
                            resultIntent.putExtra(EXTRA_STATUS, status.name());
                            resultIntent.putExtra(EXTRA_FILENAME, filename);
                            broadcaster.sendBroadcast(resultIntent);
                        }
                    } else {
                        updateStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }
                } else {
                    // A missing or empty filename is reported as a loading error without touching
                    // any file.
                    updateStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            } else {
                // Builds a new playlist from the current one's id, name and metadata plus tracks
                // taken from four string-array resources.
                if (ACTION_EXPAND.equals(action)) {
                    Playlist p;

                    updateStatus(PlaylistStatus.EXPANDING);
                    p = currentPlaylist;
                    if (p != null) {
                        String playlistId = p.id;
                        Playlist expandedPlaylist = null;
                        // Each id defaults to 0 when absent, so a caller must supply all four for
                        // getStringArray to find them.
                        int filesRes = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                        int titlesRes = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                        int descriptionsRes = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                        int trackTypesRes = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);

                        filename = intent.getStringExtra(EXTRA_FILENAME);
                        // Saving needs both the flag and a filename that is not empty; a null
                        // filename passes here and is turned down later by savePlaylist.
                        boolean save = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                        if (cancelled) {
                            updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
                            broadcastError(null, p.id);
                        } else if (p != null) {
                            Resources res = getResources();
                            if (res != null) {
                                expander = new Playlist.PlaylistExpander(p.id, p.name);
                                if (expander != null) {
                                    String[] files = res.getStringArray(filesRes), titles = res.getStringArray(titlesRes),
                                            descriptions = res.getStringArray(descriptionsRes), trackTypes = res.getStringArray(trackTypesRes);

                                    // Copies folder, album, artist and genre so the expanded
                                    // playlist keeps the original metadata.
                                    expander.folder = p.folder;
                                    expander.album = p.album;
                                    expander.artist = p.artist;
                                    expander.genre = p.genre;
                                    expandedPlaylist = expander.addTracks(files, titles, descriptions, trackTypes).build();
                                }
                            }
                        }
                        if (expander == null || !expander.isCancelled()) {
                            if (expandedPlaylist != null) {
                                updateStatus(PlaylistStatus.EXPANDED);
                                // AudioService is notified first, then receivers, and only then is
                                // the file written.
                                AudioService.onPlaylistExpanded(expandedPlaylist);
                                if (expandedPlaylist != null) {
                                    Intent resultIntent = new Intent();

                                    resultIntent.setAction(ACTION_PLAYLIST_EXPANDED);
                                    resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                    // The expanded playlist becomes the current one for later SAVE
                                    // or EXPAND intents.
                                    currentPlaylist = expandedPlaylist;
                                    resultIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                                    broadcaster.sendBroadcast(resultIntent);
                                }
                                if (save) {
                                    savePlaylist(expandedPlaylist, filename);
                                }
                            } else {
                                updateStatus(PlaylistStatus.ERROR_EXPANDING);
                                broadcastError(null, p.id);
                            }
                        } else {
                            updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
                            broadcastError(null, playlistId);
                        }
                    } else {
                        updateStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, null);
                    }
                } else if (ACTION_SAVE.equals(action)) {
                    // Writes whatever playlist is current; when none has been loaded or set,
                    // savePlaylist reports ERROR_SAVING.
                    updateStatus(PlaylistStatus.SAVING);
                    savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
                } else if (ACTION_CANCEL.equals(action)) {
                    // cancelling is handled in onStartCommand
                }
            }
        }
    }

    /**
     * Called on the main thread as each intent arrives, before it is queued, so flags set here
     * reach work already running on the worker thread.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // a cancel request is handled at once instead of being queued behind the running work
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            // The load and expand branches check this flag before broadcasting a result.
            cancelled = true;
            if (loader != null) {
                loader.cancelMode = Playlist.PlaylistLoader.CancelMode.CANCEL;
            }
            if (expander != null) {
                expander.cancel();
            }
            stopSelf();
        }

        // The cancel intent is still passed on and queued, and onHandleIntent then leaves it
        // alone.
        return super.onStartCommand(intent, flags, startId);
    }
}
