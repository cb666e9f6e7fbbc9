/*
 * Keeps maps of cached audio items keyed by cache-file name, starts separate services that
 * download audio and that load, save or update cache files, and reports every outcome to the app
 * through local broadcasts. A static name-to-map table holds the maps, while currentKey and
 * currentCache pick the one in use; switchCache swaps them and starts a load from disk when no map
 * is registered for a name. A download begun by download() is counted in activeDownloads and
 * recorded in pendingUrls, and the downloader and updater receivers take both back, saving the
 * current map if it changed and leaving the foreground once the count reaches zero. The saver and
 * loader receivers clear savingFilename and loadingFilename when a result arrives, which lets the
 * same file be saved or loaded again. onCreate must run before anything is broadcast, since
 * broadcastManager and the receivers are set up there.
 */
package com.brivoro.OldLoveSongsAlbumCollection;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import com.brivoro.OldLoveSongsAlbumCollection.CacheItem.CacheStatus;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class AudioCacheService extends Service implements AudioCacheController
{
    /**
     * Capacity handed to every AudioCacheMap this class creates, both at field initialisation and
     * in onCreate and switchCache.
     */
    static int getDefaultCacheSize() { return 1024; }

    /**
     * Set in onCreate. The builder below is created on first use and then reused, so every
     * progress update edits one shared notification.
     */
    private NotificationManager             notificationManager;
    private NotificationCompat.Builder      notificationBuilder;

    /**
     * Counts the download before entering the foreground. Every call passes the same notification
     * id, so a second concurrent download replaces the notification instead of stacking another
     * one.
     */
    private void startForegroundNotification(Notification notification)
    {
        activeDownloads++;
        startForeground(R.id.audio_download_notification, notification);
    }

    /**
     * Registers a map under a name, or removes the name when cache is null. A null or empty key is
     * ignored, and a null map never reaches put(), so ConcurrentHashMap is never given nulls,
     * which it would reject. The table is static and therefore outlives any single service
     * instance within the process.
     */
    public static void putCache(String key, AudioCacheMap cache)
    {
        if (null != key && 0 < key.length()) {

            if (null == cachesByName) { cachesByName=new ConcurrentHashMap<>(); }

            if (null != cachesByName) {
                if (null != cache) { cachesByName.put(key, cache); }
                else { cachesByName.remove(key); }
            }

        } //key

    } //putCache

    /**
     * Returns null for an empty key, before the table exists, or when nothing is registered under
     * the name. switchCache reads null as a sign that the map must be loaded from disk.
     */
    public static AudioCacheMap getCache(String key)
    {
        AudioCacheMap cache=null;

        if (null != key && 0 < key.length() && null != cachesByName)
        { cache=cachesByName.get(key); }

        return cache;

    } //getCache

    /**
     * Sets "notfound_" + key to true in the private "AudioCacheService" preferences, and
     * requestLoad skips any name carrying that flag. apply() writes in the background, so the call
     * returns immediately.
     */
    private static void markNotFound(Context c, String key)
    {
        if (null != key && 0 < key.length()) {
            SharedPreferences prefs=c.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
            if (null != prefs) {
                SharedPreferences.Editor editor=prefs.edit();
                if (null != editor) {
                    editor.putBoolean("notfound_" + key, true);
                    editor.apply();
                }
            }
        }
    } //markNotFound

    /**
     * savingFilename names the save now in progress, or is empty when none is; startSaver will not
     * start a second save of the same name, and saver results naming any other file are ignored.
     * savingStartTime becomes lastSaveTime once that save reports SAVED.
     */
    private String              savingFilename;
    private long                savingStartTime;
    private AudioCacheSaverReceiver saverReceiver;

    /**
     * The map is registered in the static table under the file name, and the intent carries only
     * that name, never the map. Nothing happens for an empty name, a null map, or a name whose
     * save is still outstanding. Because the saver is started with startForegroundService, the
     * platform expects that service to enter the foreground.
     */
    private void startSaver(String savingFile, AudioCacheMap cacheMap)
    {
        if (null != savingFile && 0 < savingFile.length() &&
            null != cacheMap && !savingFile.equals(savingFilename)) {

            Intent intent=new Intent(this, AudioCacheSaver.class);
            putCache(savingFile, cacheMap);

            intent.putExtra("com.brivoro.OldLoveSongsAlbumCollection.extra.FILENAME", savingFile);
            savingFilename=savingFile;
            savingStartTime=System.currentTimeMillis();

            ContextCompat.startForegroundService(this, intent);

        } //have objects

    } //startSaver

    /**
     * Saves the current map under currentKey only when something changed after the last completed
     * save began; when currentKey is empty, startSaver does nothing.
     */
    private void saveCurrentCache()
    { if (hasPendingChanges()) { startSaver(currentKey, currentCache); } }

    /**
     * URLs whose download was started or reported as running and has not yet ended. The set is
     * created on first add and set back to null by the receivers once it empties.
     */
    private Set<String> pendingUrls;

    private void addPendingUrl(String downloadUrl)
    {
        if (null == pendingUrls) { pendingUrls=new ArraySet<>(); }
        pendingUrls.add(downloadUrl);
    } //addPendingUrl

    /**
     * Null-safe in both the set and the URL, so callers may pass a URL before validating it.
     */
    final boolean isPending(String downloadUrl)
    { return null != pendingUrls && null != downloadUrl && pendingUrls.contains(downloadUrl); }

    /**
     * Plain download: no forced re-download, no autoplay, no PendingIntent.
     */
    public final boolean startDownload(String downloadUrl)
    { return download(downloadUrl, false, false, null); }

    /**
     * Wall-clock milliseconds. lastChangeTime is updated on every status change and after each
     * load; lastSaveTime is the start time of the last save that reported SAVED. Both begin at 0,
     * so nothing counts as pending until the first change.
     */
    private                 long lastChangeTime;
    private                 long lastSaveTime;

    /**
     * Sent from statusBroadcaster with EXTRA_STATUS holding CacheStatus.name() and EXTRA_FILE
     * holding the item key, so a receiver can turn the status back with CacheStatus.valueOf.
     */
    static public final String BROADCAST_STATUS_CHANGE   ="com.brivoro.OldLoveSongsAlbumCollection.AudioCache.broadcast.STATUS_CHANGE";

    static public final String EXTRA_STATUS               ="com.brivoro.OldLoveSongsAlbumCollection.extra.STATUS";

    /**
     * Set in onCreate. All receivers are registered on it and all broadcasts go through it, so
     * they stay inside the app process.
     */
    LocalBroadcastManager broadcastManager;

    /**
     * Saves currentCache under the given name, whatever currentKey is. setCurrentKey relies on
     * this by calling it with the old key before it switches maps.
     */
    private void saveCache(String savingFilename)
    { startSaver(savingFilename, currentCache); }

    /**
     * Starts AudioCacheLoader for a file unless the name is empty or a load of that same file is
     * still outstanding, which loadingFilename records until the loader receiver clears it. A
     * queued key equal to this file is cleared because its load has now begun.
     */
    final void startLoader(String loadingFile)
    {
        if (null != loadingFile && 0 < loadingFile.length() &&
            !loadingFile.equals(loadingFilename)) {

            Intent intent=new Intent(this, AudioCacheLoader.class);
            intent.putExtra("com.brivoro.OldLoveSongsAlbumCollection.extra.FILENAME", loadingFile);
            loadingFilename=loadingFile;

            startService(intent);

            if (loadingFile.equals(queuedKey)) { queuedKey=""; }

        } //have file name

    } //startLoader

    /**
     * Given to every map this service creates or adopts. It turns a map's delete result into a
     * DELETED broadcast, or into an error broadcast whose message includes the path.
     */
    private                 AudioCacheMap.FileDeleteListener deleteListener=new AudioCacheMap.FileDeleteListener() {
                            public void onDeleted(String deletedItem, String deletedPath, boolean isDeleted)
                            {
                                if (isDeleted) { broadcastDeleted(deletedItem, deletedPath); }
                                else { broadcastErrorMessage(deletedItem, getString(R.string.unable_to_delete_file, deletedPath)); }
                            }

                        };

    /**
     * activeDownloads counts the downloads holding the service in the foreground. An empty
     * currentKey means no cache file is chosen yet. loadingFilename is the outstanding plain load,
     * and queuedKey a load to start after a save ends.
     */
    private                 int activeDownloads;
    private                 String currentKey="";
    private                 String loadingFilename;
    private                 AudioCacheLoaderReceiver loaderReceiver;
    private                 String queuedKey="";

    static  private         Map<String, AudioCacheMap> cachesByName;

    private                 AudioCacheUpdaterReceiver updaterReceiver;

    private                 FileDownloaderReceiver    downloaderReceiver;

    /**
     * Field initialisers run in textual order, so deleteListener above is already set here, but
     * statusBroadcaster, declared further down, is still null; onCreate attaches it.
     */
    private                 AudioCacheMap           currentCache=new AudioCacheMap(getDefaultCacheSize(), deleteListener);

    /**
     * When non-null, receives every status change after it has been broadcast.
     */
    private                 AudioCacheController.StatusListener statusListener;

    /**
     * Each bind returns a new LocalBinder wrapping this instance, which gives bound clients direct
     * calls to the public methods.
     */
    @Override public IBinder onBind(Intent intent) { return new LocalBinder<AudioCacheService>(this); }

    @Override
    public void onCreate()
    {
        super.onCreate();

        ConnectivityUtils.init(getApplicationContext());
        broadcastManager=LocalBroadcastManager.getInstance(this);

        notificationManager=(NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);

        // Notifications on API 26 and later need their channel to exist first. The channel is low
        // importance, hidden on the lock screen, and without badge, lights or vibration, so
        // frequent progress updates stay quiet.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel= new NotificationChannel(
                    "audio_cache", getString(R.string.audio_manager_notification_channel),
                    NotificationManager.IMPORTANCE_LOW);

            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            notificationManager.createNotificationChannel(channel);
        }

        // The map is also replaced when it is the shared defaultInstance, so this service never
        // attaches its listeners to that shared object.
        if (null == currentCache || currentCache==AudioCacheMap.defaultInstance)
        { currentCache=new AudioCacheMap(getDefaultCacheSize(), deleteListener); }

        // Needed because statusBroadcaster was still null when the field initialiser built
        // currentCache.
        currentCache.statusListener=statusBroadcaster;

        IntentFilter filter;

        // Listens for the five FileDownloader result actions; FileDownloaderReceiver turns them
        // into item statuses, notification progress and download-count bookkeeping.
        if (null == downloaderReceiver) {

            filter=new IntentFilter("com.brivoro.OldLoveSongsAlbumCollection.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.brivoro.OldLoveSongsAlbumCollection.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("com.brivoro.OldLoveSongsAlbumCollection.FileDownloader.broadcast.PROGRESS");
            filter.addAction("com.brivoro.OldLoveSongsAlbumCollection.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.brivoro.OldLoveSongsAlbumCollection.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            downloaderReceiver=new FileDownloaderReceiver();

            if (null != downloaderReceiver) {
                broadcastManager.registerReceiver(downloaderReceiver, filter);
            }

        } //create downloader receiver

        // Clearing savingFilename means no save is treated as in progress, so the first startSaver
        // call is not refused.
        if (null == saverReceiver) {

            filter=new IntentFilter("com.brivoro.OldLoveSongsAlbumCollection.AudioCacheSaver.broadcast.SAVED");
            filter.addAction("com.brivoro.OldLoveSongsAlbumCollection.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction("com.brivoro.OldLoveSongsAlbumCollection.AudioCacheSaver.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            saverReceiver=new AudioCacheSaverReceiver();

            if (null != saverReceiver) {
                broadcastManager.registerReceiver(saverReceiver, filter);
                savingFilename="";
            }

        } //create saver receiver

        // Clearing loadingFilename likewise lets the first startLoader call through.
        if (null == loaderReceiver) {

            filter=new IntentFilter("com.brivoro.OldLoveSongsAlbumCollection.AudioCacheLoader.broadcast.LOADED");
            filter.addAction("com.brivoro.OldLoveSongsAlbumCollection.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            filter.addAction("com.brivoro.OldLoveSongsAlbumCollection.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("com.brivoro.OldLoveSongsAlbumCollection.AudioCacheLoader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            loaderReceiver=new AudioCacheLoaderReceiver();

            if (null != loaderReceiver) {
                broadcastManager.registerReceiver(loaderReceiver, filter);
                loadingFilename="";
            }

        } //create loader receiver

        // Results from AudioCacheUpdater, which is started for downloads that finish for a cache
        // file other than the current one.
        if (null == updaterReceiver) {

            filter=new IntentFilter("com.brivoro.OldLoveSongsAlbumCollection.AudioCacheUpdater.broadcast.SAVED");
            filter.addAction("com.brivoro.OldLoveSongsAlbumCollection.AudioCacheUpdater.broadcast.CANCELLED");
            filter.addAction("com.brivoro.OldLoveSongsAlbumCollection.AudioCacheUpdater.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            updaterReceiver=new AudioCacheUpdaterReceiver();

            if (null != updaterReceiver) {
                broadcastManager.registerReceiver(updaterReceiver, filter);
            }

        } //create updater receiver

    } //onCreate

    /**
     * Receivers are unregistered first, so no callback arrives while the map is being detached.
     * The save has to come before currentCache is nulled, because saveCurrentCache reads it.
     */
    @Override
    public void onDestroy()
    {
        if (null != downloaderReceiver) {
            broadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver=null;
        }

        if (null != saverReceiver) {
            broadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver=null;
            savingFilename="";
        }

        if (null != loaderReceiver) {
            broadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver=null;
            loadingFilename="";
        }

        if (null != updaterReceiver) {
            broadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver=null;
        }

        saveCurrentCache();

        // A map still registered in the static table may outlive this service, so its listeners
        // are cleared to stop it calling into a destroyed instance.
        if (null != currentCache) {
            currentCache.statusListener=null;
            currentCache.deleteListener=null;
        }
            
        currentCache=null;

        super.onDestroy();

    } //onDestroy

    @Override
    public void onLowMemory()
    { super.onLowMemory(); }

    /**
     * Sent when download() finds the file already on disk, with the same FROM_URI and TO_PATH
     * extras as the downloaded and deleted broadcasts, so listeners can read all three alike.
     */
    private void broadcastAlreadyInCache(String downloadUrl, String filePath)
    {
        Intent intent=new Intent();
        intent.setAction(BROADCAST_ALREADY_IN_CACHE);
        intent.addCategory(Intent.CATEGORY_DEFAULT);

        intent.putExtra("com.brivoro.OldLoveSongsAlbumCollection.extra.FROM_URI", downloadUrl);
        intent.putExtra("com.brivoro.OldLoveSongsAlbumCollection.extra.TO_PATH", filePath);

        broadcastManager.sendBroadcast(intent);

    } //broadcastAlreadyInCache

    final void broadcastDownloaded(String downloadUrl, String filePath)
    {
        Intent intent=new Intent();
        intent.setAction(BROADCAST_DOWNLOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);

        intent.putExtra("com.brivoro.OldLoveSongsAlbumCollection.extra.FROM_URI", downloadUrl);
        intent.putExtra("com.brivoro.OldLoveSongsAlbumCollection.extra.TO_PATH", filePath);

        broadcastManager.sendBroadcast(intent);

    } //broadcastDownloaded

    final void broadcastDeleted(String deletedItem, String deletedPath)
    {
        Intent intent=new Intent();
        intent.setAction(BROADCAST_DELETED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);

        intent.putExtra("com.brivoro.OldLoveSongsAlbumCollection.extra.FROM_URI", deletedItem);
        intent.putExtra("com.brivoro.OldLoveSongsAlbumCollection.extra.TO_PATH", deletedPath);

        broadcastManager.sendBroadcast(intent);

    } //broadcastDeleted

    /**
     * Built once with the "audio_cache" channel. Alert-only-once and ongoing keep repeated
     * progress rebuilds silent and stop the notification from being swiped away. Values set by
     * callers stay in the shared builder: download() clears the content text, but a progress bar
     * set by an earlier PROGRESS update is still there.
     */
    private NotificationCompat.Builder getNotificationBuilder()
    {
        if (null == notificationBuilder) {
            notificationBuilder=
                    new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
                            .setContentTitle(getString(R.string.status_downloading))
                            .setCategory(Notification.CATEGORY_SERVICE)
                            .setSmallIcon(android.R.drawable.stat_sys_download).setTicker("")
                            .setOnlyAlertOnce(true).setOngoing(true)
                            .setShowWhen(false);

        }

        return notificationBuilder;

    } //getNotificationBuilder

    //file name after the last '/' or, failing that, the last '\'
    private static String getFileName(String path)
    {
        if (null == path) { return ""; }

        int separator=path.lastIndexOf('/');
        if (0 > separator) { separator=path.lastIndexOf('\\'); }

        // Examples: "/sdcard/a/b.mp3" gives separator 9 and returns "b.mp3"; "C:\x\y.ogg" has no
        // '/', so the last '\' is used and "y.ogg" comes back; "song.mp3" returns itself; "dir/"
        // returns "". Because '/' is tried first, "x/y\z" returns "y\z".
        return (0 <= separator) ? path.substring(separator+1) : path;

    } //getFileName

    @Override
    public void onTaskRemoved(Intent rootIntent)
    { super.onTaskRemoved(rootIntent); }

    /**
     * Dispatches on the intent action, and each action string has to match one of the ACTION_
     * constants exactly; an unknown action does nothing. START and SET_ITEM only get the service
     * started. START_NOT_STICKY stops the system from restarting the service after it is killed.
     */
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        int result= Service.START_NOT_STICKY;

        String action=intent.getAction();

        if (action.equals(ACTION_START)) {

            //do nothing

        } //ACTION_START
        else if (action.equals(ACTION_SAVE_CACHE)) {

            // An empty FILENAME falls back to currentKey. If both are empty, the name reaching
            // startSaver is empty and no save starts.
            String savingFile=intent.getStringExtra("com.brivoro.OldLoveSongsAlbumCollection.extra.FILENAME");
            if ((null == savingFile || 0 == savingFile.length()) && null != currentKey && 0 < currentKey.length())
            { savingFile=currentKey; }

            // With ONLY_IF_CHANGED set, the save runs only when a change is newer than the last
            // completed save; for example, a change at 1500 against a save at 1200 saves, while a
            // change at 1000 does not.
            boolean mustCheck=intent.getBooleanExtra("com.brivoro.OldLoveSongsAlbumCollection.extra.ONLY_IF_CHANGED", false);
            if (!mustCheck || hasPendingChanges()) { saveCache(savingFile); }

        } //ACTION_SAVE_CACHE
        else if (action.equals(ACTION_LOAD_CACHE)) {

            // Same fallback to currentKey. startLoader ignores the request while a load of that
            // file is still outstanding.
            String loadingFile=intent.getStringExtra("com.brivoro.OldLoveSongsAlbumCollection.extra.FILENAME");

            if ((null == loadingFile || 0 == loadingFile.length()) && null != currentKey && 0 < currentKey.length())
            { loadingFile=currentKey; }

            startLoader(loadingFile);

        } //ACTION_LOAD_CACHE
        else if (action.equals(ACTION_SET_ITEM)) {

            //do nothing

        } //ACTION_SET_ITEM
        else if (action.equals(ACTION_DOWNLOAD)) {

            String uri=intent.getStringExtra("com.brivoro.OldLoveSongsAlbumCollection.extra.FROM_URI");
            // The OVERWRITE extra becomes download()'s forceDownload, which skips the check for a
            // copy already on disk.
            boolean overwrite=intent.getBooleanExtra("com.brivoro.OldLoveSongsAlbumCollection.extra.OVERWRITE", false);
            boolean autoPlay=intent.getBooleanExtra("com.brivoro.OldLoveSongsAlbumCollection.extra.AUTOPLAY", false);
            PendingIntent pending=intent.getParcelableExtra("com.brivoro.OldLoveSongsAlbumCollection.extra.AUTOPLAY_INTENT");

            download(uri, overwrite, autoPlay, pending);

        } //ACTION_DOWNLOAD
        else if (action.equals(ACTION_DELETE)) {

            String uri=intent.getStringExtra("com.brivoro.OldLoveSongsAlbumCollection.extra.FROM_URI");
            deleteItem(uri);

        } //ACTION_DELETE

        return result;

    } //onStartCommand

    /**
     * Returning true asks the system to call onRebind rather than onBind when clients bind again.
     */
    @Override public boolean onUnbind(Intent intent) { return true; }

    /**
     * cachePath must not be null, since its length is read first. If no key has been set yet, the
     * map gathered so far is merged into the map for the new key. Otherwise the old map is
     * registered and saved under the old key before the switch, with no merge, so the two caches
     * stay separate.
     */
    public final void setCurrentKey(String cachePath)
    {
        if (0 < cachePath.length()) {

            if (null != currentCache) {

                if (cachePath.equals(currentKey)) { return; } //already current

                if (null == currentKey || 0 >= currentKey.length()) { //no old key
                    switchCache(cachePath, true);
                    return;
                }

                // startSaver registers the map too, but only when the save actually starts;
                // putting it here keeps the old map findable even when a save of that name is
                // still running.
                putCache(currentKey, currentCache);
                saveCache(currentKey); //save old cache

            } //old cache

            switchCache(cachePath, false);

        } //cachefile

    } //setCurrentKey

    /**
     * These accessors and setters pass straight through to the current map. After onDestroy has
     * set currentCache to null, they return an empty item, empty strings or false, or do nothing.
     */
    public final CacheItem getItem(String key)
    { return (null != currentCache) ? currentCache.getItem(key) : CacheItem.getEmptyItem(); }

    public final String getCacheDirectory()
    { return (null != currentCache) ? currentCache.getCacheDirectory() : ""; }

    public final boolean isAvailable(String key)
    { return (null != currentCache) ? currentCache.isAvailable(key) : false; }

    public final boolean containsFile(String key)
    { return (null != currentCache) ? currentCache.containsFile(key) : false; }

    public final String getFilePath(String key)
    { return (null != currentCache) ? currentCache.getFilePath(key) : ""; }

    public final String getPartialPath(String key)
    { return (null != currentCache) ? currentCache.getPartialPath(key) : ""; }

    public final void setItemStatus(String pathOrUrl, CacheStatus newStatus)
    { if (null != currentCache) { currentCache.setItemStatus(pathOrUrl, newStatus); } }

    public final void setItemState(String pathOrUrl, int newPriority, CacheStatus newStatus)
    { if (null != currentCache) { currentCache.setItemState(pathOrUrl, newPriority, newStatus); } }

    public final void setItemFlag(String pathOrUrl, boolean newFlag)
    { if (null != currentCache) { currentCache.setItemFlag(pathOrUrl, newFlag); } }

    public final void setItemPriority(String pathOrUrl, int newPriority)
    { if (null != currentCache) { currentCache.setItemPriority(pathOrUrl, newPriority); } }

    /**
     * LOADED carries the cache-file name in FILENAME; so does CANCELLED below, for both saves and
     * loads.
     */
    final void broadcastLoaded(String filename)
    {
        Intent intent= new Intent();
        intent.setAction(BROADCAST_LOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.brivoro.OldLoveSongsAlbumCollection.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(intent);

    } //broadcastLoaded

    final void broadcastCancelled(String filename)
    {
        Intent intent=new Intent();
        intent.setAction(BROADCAST_CANCELLED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.brivoro.OldLoveSongsAlbumCollection.extra.FILENAME", filename);

        broadcastManager.sendBroadcast(intent);

    } //broadcastCancelled

    /**
     * Asks the loader to read another cache file and merge it into the current one, which
     * MERGE_AND_DELETE selects in the loader receiver. Names flagged by markNotFound and the
     * current key are skipped. loadingFilename is not set here, so the loader receiver's CANCELLED
     * branch, which matches against that field, does not react to these loads.
     */
    public final void requestLoad(String filename)
    {
        if (0 < filename.length()) {

            boolean noLoad=false;

            if (0 < filename.length()) {

                SharedPreferences prefs=getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
                if (null != prefs) { noLoad=prefs.getBoolean("notfound_" + filename, false); }

            }

            if (!noLoad && !filename.equals(currentKey)) {

                Intent intent=new Intent(this, AudioCacheLoader.class);

                intent.putExtra("com.brivoro.OldLoveSongsAlbumCollection.extra.FILENAME", filename);
                intent.putExtra("com.brivoro.OldLoveSongsAlbumCollection.extra.MERGE_AND_DELETE", true);

                startService(intent);

            }

        } //filename


    } //requestLoad

    /**
     * A generic error: EXTRA_FILE is empty and there is no EXTRA_ERROR_MESSAGE, so listeners learn
     * only that something failed.
     */
    final void broadcastError()
    {
        Intent intent=new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILE, "");
        broadcastManager.sendBroadcast(intent);
    }

    final void broadcastErrorMessage(String filename, String errorMessage)
    {
        Intent intent=new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);

        intent.putExtra(EXTRA_ERROR_MESSAGE, errorMessage);
        intent.putExtra(EXTRA_FILE, filename);

        broadcastManager.sendBroadcast(intent);

    } //broadcastErrorMessage

    /**
     * With no registered map, a fresh empty map becomes current, is registered under the name and
     * is loaded from disk; when the loader reports LOADED for the current key, switchCache runs
     * again and, if the registered entry is now a different map, merges the items gathered
     * meanwhile into it. With a registered map, this service's listeners are attached first.
     */
    private void switchCache(String newCacheFile, boolean deleteOld)
    {
        AudioCacheMap cache=getCache(newCacheFile);
        if (null == cache) {
            currentCache=new AudioCacheMap(getDefaultCacheSize(), deleteListener);
            currentCache.statusListener=statusBroadcaster;
            putCache(newCacheFile, currentCache);
            startLoader(newCacheFile);
        }
        else {
            cache.deleteListener=deleteListener;
            cache.statusListener=statusBroadcaster;

            // Merging happens only when asked and only between two distinct maps, so a map is
            // never merged into itself.
            if (deleteOld && null != currentCache && (cache!=currentCache))
            { cache.mergeFrom(currentCache); }

            currentCache=cache;
        }
        currentKey=newCacheFile;
    } //switchCache

    /**
     * Returns true when the URL is already pending, already on disk, or a download was started; it
     * returns false for an empty URL, a missing map, or no connectivity. The pending check comes
     * first and is null-safe, so a repeated request never starts a second download.
     */
    public final boolean download(String downloadUrl, boolean forceDownload,
                            boolean autoPlay,
                            PendingIntent autoPlayIntent)
    {
        if (isPending(downloadUrl)) { return true; } //same

        if (null == currentCache || null == downloadUrl || 0 == downloadUrl.length()) { return false; } //no file

        // A cached entry counts only when its file also exists on disk; if the file has gone,
        // control falls through to a fresh download. forceDownload skips this shortcut.
        if (!forceDownload && currentCache.containsFile(downloadUrl))   //file is available
        {
            String filePath=currentCache.getFilePath(downloadUrl);

            File file=new File(filePath);
            if (file.exists()) { //file is in folder

                currentCache.setItemStatus(downloadUrl, CacheStatus.READY);
                broadcastAlreadyInCache(downloadUrl, filePath);

                return true;

            } //file in folder

        } //file is available

        // Checked after the cache shortcut, so files already on disk are still served offline.
        if (!ConnectivityUtils.isConnected()) { return false; } //can't connect to check

        // Puts the service in the foreground and counts one download. Only a call that goes on to
        // start the downloader reaches this line, so each count has a receiver that takes it back.
        startForegroundNotification(
                getNotificationBuilder()
                        .setContentText("")
                        .build());

        // QUEUED goes through the status listener, which broadcasts the change and makes the map's
        // save pending.
        currentCache.setItemStatus(downloadUrl, CacheStatus.QUEUED);

        // The mkdirs() result is ignored; a directory that already exists is fine.
        new File(currentCache.getCacheDirectory()).mkdirs();

        // The new path is stored in the map before the intent is built, so TO_PATH is read back
        // from the map and matches what it records.
        String partialPath=currentCache.createPartialPath(downloadUrl); //generate filename
        currentCache.setItemPath(downloadUrl, partialPath);

        Intent downloadIntent=new Intent(this, FileDownloader.class);

        downloadIntent.putExtra("com.brivoro.OldLoveSongsAlbumCollection.extra.FROM_URI", downloadUrl);
        downloadIntent.putExtra("com.brivoro.OldLoveSongsAlbumCollection.extra.TO_PATH", currentCache.getFilePath(downloadUrl));
        downloadIntent.putExtra("com.brivoro.OldLoveSongsAlbumCollection.extra.ACCEPT_HEADER", "audio/*");
        downloadIntent.putExtra("com.brivoro.OldLoveSongsAlbumCollection.extra.AUTOPLAY", autoPlay);
        // The current key travels with the download and comes back in each result, which lets the
        // receiver tell whether the result belongs to the map now current.
        downloadIntent.putExtra("com.brivoro.OldLoveSongsAlbumCollection.extra.AUDIO_CACHE_FILENAME", currentKey);
        downloadIntent.putExtra("com.brivoro.OldLoveSongsAlbumCollection.extra.TIMESTAMP", System.currentTimeMillis());
        if (null != autoPlayIntent) { downloadIntent.putExtra("com.brivoro.OldLoveSongsAlbumCollection.extra.AUTOPLAY_INTENT", autoPlayIntent); }

        downloadIntent.putExtra("com.brivoro.OldLoveSongsAlbumCollection.extra.OVERWRITE", false);
        ArrayList<String> unacceptables=new ArrayList<>(); unacceptables.add("text/html");
        downloadIntent.putStringArrayListExtra("com.brivoro.OldLoveSongsAlbumCollection.extra.UNACCEPTABLE_MIME_TYPES", unacceptables);

        startService(downloadIntent);

        // Recorded after the start, so isPending returns true for repeat requests and the
        // receivers know this download was counted.
        addPendingUrl(downloadUrl);

        return true;

    } //download

    /**
     * Returns true once the map holds the file and the device is connected, even though the delete
     * itself runs later in FileDeleteTask and may still fail, which is then reported as an error
     * broadcast. When the file is already gone, the item is only reset and no broadcast is sent.
     */
    public final boolean deleteItem(final String deletedItem)
    {
        if (null == currentCache || null == deletedItem || 0 == deletedItem.length()) { return false; }

        boolean result=false;

        if (ConnectivityUtils.isConnected()) { //can save/browse

            if (currentCache.containsFile(deletedItem)) { //have file

                result=true;

                final String deletedPath=currentCache.getFilePath(deletedItem);

                if (null != deletedPath && 0 < deletedPath.length()) { //have path

                    File file=new File(deletedPath);

                    if (file.exists()) {

                        // On success the item is unflagged and set back to READY, keeping its
                        // entry in the map, and a DELETED broadcast follows.
                        new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                            public void onDeleted(boolean isDeleted) {

                                if (isDeleted) {
                                    currentCache.setItemFlag(deletedItem, false);
                                    currentCache.setItemStatus(deletedItem, CacheStatus.READY);
                                    broadcastDeleted(deletedItem, deletedPath);
                                }
                                else { broadcastErrorMessage(deletedItem, getString(R.string.unable_to_delete_file, deletedPath)); }

                            }

                        }).execute(deletedPath);

                    } //file exists
                    else {
                        currentCache.setItemFlag(deletedItem, false);
                        currentCache.setItemStatus(deletedItem, CacheStatus.READY);
                    }

                } //have path

            } //have file

        } //can browse

        return result;

    } //deleteItem

    /**
     * activeFile is true when the result names the current cache file. Otherwise a result is
     * handled only if the current map reports the URL as available. The action checks are separate
     * ifs, so each intent goes through all of them.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver
    {
        @Override public void onReceive(Context context, Intent intent)
        {
            String intentAction=intent.getAction();

            String filename=intent.getStringExtra("com.brivoro.OldLoveSongsAlbumCollection.extra.AUDIO_CACHE_FILENAME");
            boolean activeFile=false;
            if (null != filename && filename.equals(currentKey))
            { activeFile=true; }

            if ("com.brivoro.OldLoveSongsAlbumCollection.FileDownloader.broadcast.DOWNLOADING".equals(intentAction)) {

                String downloadUrl=intent.getStringExtra("com.brivoro.OldLoveSongsAlbumCollection.extra.FROM_URI");

                if (null != downloadUrl && 0 < downloadUrl.length()) {

                    // The URL is added to pendingUrls again, so a download reported as running is
                    // tracked even if it was not started here, and the event is passed on as this
                    // service's DOWNLOADING broadcast.
                    if (activeFile || currentCache.isAvailable(downloadUrl)) {

                        String downloadPath;
                        downloadPath=intent.getStringExtra("com.brivoro.OldLoveSongsAlbumCollection.extra.TO_PATH");

                        currentCache.setItemStatus(downloadUrl, CacheStatus.DOWNLOADING);
                        addPendingUrl(downloadUrl);

                        Intent broadcastIntent=new Intent();
                        broadcastIntent.setAction(BROADCAST_DOWNLOADING);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

                        broadcastIntent.putExtra("com.brivoro.OldLoveSongsAlbumCollection.extra.FROM_URI", downloadUrl);
                        broadcastIntent.putExtra("com.brivoro.OldLoveSongsAlbumCollection.extra.TO_PATH", downloadPath);
                        broadcastManager.sendBroadcast(broadcastIntent);

                    } //has url

                } //has url

            } //download started

            if ("com.brivoro.OldLoveSongsAlbumCollection.FileDownloader.broadcast.DOWNLOADED".equals(intentAction)) {

                boolean isSaved=false;

                String downloadUrl=intent.getStringExtra("com.brivoro.OldLoveSongsAlbumCollection.extra.FROM_URI");

                if (null != downloadUrl && 0 < downloadUrl.length()) {

                    if (activeFile || currentCache.isAvailable(downloadUrl)) {

                        String downloadPath;
                        downloadPath=intent.getStringExtra("com.brivoro.OldLoveSongsAlbumCollection.extra.TO_PATH");

                        // Marks the item as on disk, then fires the caller's autoplay
                        // PendingIntent if one was sent; a cancelled PendingIntent is ignored.
                        currentCache.setItemFlag(downloadUrl, true);
                        currentCache.setItemStatus(downloadUrl, CacheStatus.DOWNLOADED);

                        boolean doPlay=intent.getBooleanExtra("com.brivoro.OldLoveSongsAlbumCollection.extra.AUTOPLAY", false);
                        if (doPlay) {
                            PendingIntent pending=intent.getParcelableExtra("com.brivoro.OldLoveSongsAlbumCollection.extra.AUTOPLAY_INTENT");
                            if (null != pending) { try { pending.send(); } catch (PendingIntent.CanceledException e) {} }
                        }

                        // Read before the URL is removed from pendingUrls, because the removal
                        // would make isPending false and the count would never drop.
                        isSaved=activeFile || isPending(downloadUrl);

                        if (null != pendingUrls) {
                            pendingUrls.remove(downloadUrl);
                            if (pendingUrls.isEmpty()) { pendingUrls=null; }
                        }

                        broadcastDownloaded(downloadUrl, downloadPath);

                        // For example, two downloads raise the count to 2; the first result drops
                        // it to 1 and the service stays in the foreground, and the second drops it
                        // to 0, saves the map and removes the notification. A count that fell
                        // below zero is reset to 0.
                        if (isSaved) {
                            activeDownloads--;
                            if (0 >= activeDownloads) {
                                activeDownloads=0;
                                saveCurrentCache();
                                stopForeground(true);
                            }
                        }

                    } //has url

                    // A result for another cache file is passed to AudioCacheUpdater with all
                    // original extras plus the file name, the URL as KEY and the path. Its SAVED
                    // result returns to AudioCacheUpdaterReceiver, which does the count
                    // bookkeeping if the URL is pending. This also runs when the current map
                    // already handled the URL above.
                    if (!activeFile) {

                        String downloadPath=intent.getStringExtra("com.brivoro.OldLoveSongsAlbumCollection.extra.TO_PATH");
                        if (null != filename && 0 < filename.length() &&
                            null != downloadUrl && 0 < downloadUrl.length() &&
                            null != downloadPath && 0 < downloadPath.length()) {

                            Intent saveIntent=new Intent("com.brivoro.OldLoveSongsAlbumCollection.AudioCacheUpdater.action.SET_DOWNLOADED", null, getApplicationContext(), AudioCacheUpdater.class);
                            if (null != intent) { saveIntent.putExtras(intent.getExtras()); }

                            saveIntent.putExtra("com.brivoro.OldLoveSongsAlbumCollection.extra.AUDIO_CACHE_FILENAME", filename);
                            saveIntent.putExtra("com.brivoro.OldLoveSongsAlbumCollection.extra.KEY", downloadUrl);
                            saveIntent.putExtra("com.brivoro.OldLoveSongsAlbumCollection.extra.PATH", downloadPath);

                            ContextCompat.startForegroundService(AudioCacheService.this, saveIntent);

                        } //have items

                    }

                } //has url

            } //download

            if ("com.brivoro.OldLoveSongsAlbumCollection.FileDownloader.broadcast.PROGRESS".equals(intentAction)) {

                String downloadUrl=intent.getStringExtra("com.brivoro.OldLoveSongsAlbumCollection.extra.FROM_URI");

                if (null != downloadUrl && 0 < downloadUrl.length()) {

                    if (activeFile || currentCache.isAvailable(downloadUrl)) {

                        // Byte counts default to 0 when absent and are cast to int for
                        // setProgress, so counts beyond the int range do not keep their value.
                        long received=intent.getLongExtra("com.brivoro.OldLoveSongsAlbumCollection.extra.PROGRESS_BYTES", 0);
                        long expected=intent.getLongExtra("com.brivoro.OldLoveSongsAlbumCollection.extra.TOTAL_BYTES", 0);

                        String targetFile=intent.getStringExtra("com.brivoro.OldLoveSongsAlbumCollection.extra.TO_PATH");
                        targetFile=(null != targetFile) ? getFileName(targetFile) : "";

                        Notification notification=getNotificationBuilder()
                                .setContentText(targetFile)
                                .setProgress((int)expected, (int)received, false)
                                .build();

                        // Uses the same id as startForeground, so the foreground notification
                        // itself is updated rather than a second one posted.
                        notificationManager.notify(R.id.audio_download_notification, notification);

                    } //active file

                } //has item

            } //progress

            // The status always becomes CANCELLED, but the count drops only for a download of the
            // current file or a pending one, which matches the cases where download() counted it.
            if ("com.brivoro.OldLoveSongsAlbumCollection.FileDownloader.broadcast.CANCELLED".equals(intentAction)) { //cancelled

                String downloadUrl=intent.getStringExtra("com.brivoro.OldLoveSongsAlbumCollection.extra.FROM_URI");

                if (null != downloadUrl && 0 < downloadUrl.length()) {

                    if (activeFile || currentCache.isAvailable(downloadUrl)) {

                        currentCache.setItemStatus(downloadUrl, CacheStatus.CANCELLED);

                        if (activeFile || isPending(downloadUrl)) {

                            if (null != pendingUrls) {
                                pendingUrls.remove(downloadUrl);
                                if (pendingUrls.isEmpty()) { pendingUrls=null; }
                            }

                            activeDownloads--;
                            if (0 >= activeDownloads) {
                                activeDownloads=0;
                                saveCurrentCache();
                                stopForeground(true);
                            }

                        }

                    } //has url

                } //has url

            } //cancelled

            // The downloader's message, when present, is forwarded without a file extra; otherwise
            // the generic error goes out. Count bookkeeping follows the same rule as for a
            // cancelled download.
            if ("com.brivoro.OldLoveSongsAlbumCollection.FileDownloader.broadcast.ERROR".equals(intentAction)) { //error

                String downloadUrl=intent.getStringExtra("com.brivoro.OldLoveSongsAlbumCollection.extra.FROM_URI");

                if (null != downloadUrl && 0 < downloadUrl.length()) {

                    if (activeFile || currentCache.isAvailable(downloadUrl)) {

                        currentCache.setItemStatus(downloadUrl, CacheStatus.ERROR);

                        String errorMessage=intent.getStringExtra(EXTRA_ERROR_MESSAGE);

                        if (null != errorMessage && 0 < errorMessage.length()) {

                            Intent broadcastIntent=new Intent();
                            broadcastIntent.setAction(BROADCAST_ERROR);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

                            broadcastIntent.putExtra(EXTRA_ERROR_MESSAGE, errorMessage);
                            broadcastManager.sendBroadcast(broadcastIntent);

                        } //have message
                        else { broadcastError(); }

                        if (activeFile || isPending(downloadUrl)) {

                            if (null != pendingUrls) {
                                pendingUrls.remove(downloadUrl);
                                if (pendingUrls.isEmpty()) { pendingUrls=null; }
                            }

                            activeDownloads--;
                            if (0 >= activeDownloads) {
                                activeDownloads=0;
                                saveCurrentCache();
                                stopForeground(true);
                            }

                        }

                    } //has url

                } //has url

            } //error

        } //onReceive

    } //FileDownloaderReceiver

    /**
     * Acts only while the item is QUEUED or DOWNLOADING. It only asks FileDownloader to stop and
     * changes no status itself; the downloader's CANCELLED broadcast then updates the status and
     * the count through the receiver.
     */
    public final void cancelDownload(String downloadUrl)
    {
        if (null == currentCache || null == downloadUrl || 0 == downloadUrl.length()) { return; } //no file

        CacheStatus status=currentCache.getItemStatus(downloadUrl);

        if (status==CacheStatus.QUEUED || status==CacheStatus.DOWNLOADING)
        {

            Intent intent=new Intent("com.brivoro.OldLoveSongsAlbumCollection.FileDownloader.action.CANCEL", null, getApplicationContext(), FileDownloader.class);

            intent.putExtra("com.brivoro.OldLoveSongsAlbumCollection.extra.FROM_URI", downloadUrl);
            intent.putExtra("com.brivoro.OldLoveSongsAlbumCollection.extra.TIMESTAMP", System.currentTimeMillis());
            intent.putExtra("com.brivoro.OldLoveSongsAlbumCollection.extra.AUDIO_CACHE_FILENAME", currentKey);

            startService(intent);

        } //have status

    } //cancelDownload

    /**
     * Each branch acts only when the result names the save now in progress, so a late result from
     * an earlier save is ignored. Every outcome clears savingFilename, so the next save of that
     * name can start, and then starts any queued load.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver
    {
        @Override public void onReceive(Context context, Intent intent)
        {
            String intentAction=intent.getAction();

            if ("com.brivoro.OldLoveSongsAlbumCollection.AudioCacheSaver.broadcast.SAVED".equals(intentAction)) { //saved

                String savedFile=intent.getStringExtra("com.brivoro.OldLoveSongsAlbumCollection.extra.FILENAME");

                if (null != savedFile && savedFile.equals(savingFilename)) { //have file

                    // The save covers the changes made before it started, so lastSaveTime is
                    // its start: a change made while it ran still counts as pending.
                    lastSaveTime=savingStartTime;

                    // Listeners get SAVED with the file name after lastSaveTime has moved, so a
                    // check made on receiving it already sees the new save time.
                    Intent broadcastIntent= new Intent();
                    broadcastIntent.setAction(BROADCAST_SAVED);
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcastIntent.putExtra("com.brivoro.OldLoveSongsAlbumCollection.extra.FILENAME", savedFile);
                    broadcastManager.sendBroadcast(broadcastIntent);

                    savingFilename="";

                    if (null != queuedKey && 0 < queuedKey.length()) {
                        startLoader(queuedKey);
                        queuedKey="";
                    }

                } //have file

            } //saved

            else if ("com.brivoro.OldLoveSongsAlbumCollection.AudioCacheSaver.broadcast.CANCELLED".equals(intentAction)) {

                // lastSaveTime is left alone, so the changes stay pending and the next
                // saveCurrentCache tries again.
                String canceledFile=intent.getStringExtra("com.brivoro.OldLoveSongsAlbumCollection.extra.FILENAME");

                if (null != canceledFile && canceledFile.equals(savingFilename)) { //have file

                    broadcastCancelled(canceledFile);
                    savingFilename="";

                    if (null != queuedKey && 0 < queuedKey.length()) {
                        startLoader(queuedKey);
                        queuedKey="";
                    }

                }

            } //cancelled

            else if ("com.brivoro.OldLoveSongsAlbumCollection.AudioCacheSaver.broadcast.ERROR".equals(intentAction)) {

                // Reported only as the generic error; the changes also stay pending.
                String failedFile=intent.getStringExtra("com.brivoro.OldLoveSongsAlbumCollection.extra.FILENAME");

                if (null != failedFile && failedFile.equals(savingFilename)) { //have file

                    broadcastError();
                    savingFilename="";

                    if (null != queuedKey && 0 < queuedKey.length()) {
                        startLoader(queuedKey);
                        queuedKey="";
                    }

                }

            } //error

        } //onReceive

    } //saver receiver

    /**
     * Handles two kinds of load: merge loads from requestLoad, flagged with MERGE_AND_DELETE, and
     * plain loads from startLoader for the current key.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String intentAction=intent.getAction();

            if ("com.brivoro.OldLoveSongsAlbumCollection.AudioCacheLoader.broadcast.LOADED".equals(intentAction)) { //loaded

                String loadedFile=intent.getStringExtra("com.brivoro.OldLoveSongsAlbumCollection.extra.FILENAME");

                if (null != loadedFile && 0 < loadedFile.length()) { //have items

                    boolean doMergeAndDelete=intent.getBooleanExtra("com.brivoro.OldLoveSongsAlbumCollection.extra.MERGE_AND_DELETE", false);

                    // Example: with currentKey "A", requestLoad("B") leads here; the map
                    // registered as "B" takes in the current items, becomes current under "A", has
                    // its file deleted and flagged not found, and its "B" entry is removed. The
                    // other file's items are folded into cache "A", and "B" is retired.
                    if (doMergeAndDelete) { //merge & delete

                        boolean doBroadcast=false;

                        if (0 < loadedFile.length() && !loadedFile.equals(currentKey)) { //load only if not currently used

                            AudioCacheMap loadedCache=getCache(loadedFile);

                            if (null != loadedCache) { //have cache

                                loadedCache.deleteListener=deleteListener;
                                loadedCache.statusListener=statusBroadcaster;

                                if (loadedCache!=currentCache && null != currentCache) {
                                    loadedCache.mergeFrom(currentCache);
                                }

                                currentCache=loadedCache;
                                // It is registered under the current key, not the loaded name, so
                                // later lookups and saves of the current key find the merged map.
                                putCache(currentKey, currentCache);

                                // getFileStreamPath resolves the name inside the app's private
                                // files directory, where the loaded file is looked for and
                                // deleted.
                                File file=getFileStreamPath(loadedFile);
                                String loadedPath=file.getAbsolutePath();

                                if (file.exists()) {

                                    // The delete result is not used; markNotFound below prevents
                                    // another load of this name either way.
                                    new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                                        public void onDeleted(boolean isDeleted) {

                                        }
                                    }).execute(loadedPath);

                                }

                                markNotFound(AudioCacheService.this, loadedFile);

                                if (0 < loadedFile.length() && null != cachesByName) { //delete old
                                    cachesByName.remove(loadedFile);
                                }

                                doBroadcast=true;

                            } //have cache

                        } //have file

                        // Setting lastChangeTime makes the merged map pending, so the next
                        // saveCurrentCache writes it under the current key.
                        if (doBroadcast) {
                            lastChangeTime=System.currentTimeMillis();
                            broadcastLoaded(loadedFile);
                        }

                    } //merge & delete

                    else if (loadedFile.equals(currentKey)) { //merge & delete else matching

                        // With deleteOld true, items gathered in the interim empty map are merged
                        // into the loaded map before it becomes current.
                        switchCache(loadedFile, true);

                        if (loadedFile.equals(queuedKey)) { queuedKey=""; }

                        lastChangeTime = System.currentTimeMillis();
                        broadcastLoaded(loadedFile);

                        loadingFilename = "";

                    }

                } //have items

            } //loaded

            else if ("com.brivoro.OldLoveSongsAlbumCollection.AudioCacheLoader.broadcast.CANCELLED".equals(intentAction)) { //cancelled

                // Only a cancellation of the outstanding plain load is reported and cleared.
                String canceledFile=intent.getStringExtra("com.brivoro.OldLoveSongsAlbumCollection.extra.FILENAME");

                if (null != canceledFile && canceledFile.equals(loadingFilename)) { //have file

                    broadcastCancelled(canceledFile);
                    loadingFilename="";

                }

            } //cancelled

            else if ("com.brivoro.OldLoveSongsAlbumCollection.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(intentAction)) { //not found

                // A missing merge file is flagged so requestLoad stops asking for it. For the
                // outstanding plain load, the error is broadcast, and the empty map that
                // switchCache registered stays current.
                String notFoundFile=intent.getStringExtra("com.brivoro.OldLoveSongsAlbumCollection.extra.FILENAME");
                boolean doMergeAndDelete=intent.getBooleanExtra("com.brivoro.OldLoveSongsAlbumCollection.extra.MERGE_AND_DELETE", false);

                if (doMergeAndDelete) {

                    markNotFound(AudioCacheService.this, notFoundFile);

                } //merge&delete
                else if (null != notFoundFile && notFoundFile.equals(loadingFilename)) { //not found

                    broadcastError();
                    loadingFilename="";

                }

            } //not found

            else if ("com.brivoro.OldLoveSongsAlbumCollection.AudioCacheLoader.broadcast.ERROR".equals(intentAction)) { //error

                // Errors on merge loads are dropped without flagging the name, so a later
                // requestLoad tries that file again.
                String failedFile=intent.getStringExtra("com.brivoro.OldLoveSongsAlbumCollection.extra.FILENAME");
                boolean doMergeAndDelete=intent.getBooleanExtra("com.brivoro.OldLoveSongsAlbumCollection.extra.MERGE_AND_DELETE", false);

                if (!doMergeAndDelete && null != failedFile && failedFile.equals(loadingFilename)) { //error on current load

                    broadcastError();
                    loadingFilename="";

                }

            } //error

        } //onReceive

    } //loader receiver

    /**
     * KEY is the download URL that FileDownloaderReceiver put in the updater intent. AUTOPLAY and
     * AUTOPLAY_INTENT are read from the updater's broadcast, which covers downloads that finished
     * for a cache file other than the current one.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver
    {
        @Override public void onReceive(Context context, Intent intent)
        {
            String intentAction=intent.getAction();

            if ("com.brivoro.OldLoveSongsAlbumCollection.AudioCacheUpdater.broadcast.SAVED".equals(intentAction)) { //saved

                String filename=intent.getStringExtra("com.brivoro.OldLoveSongsAlbumCollection.extra.KEY");

                if (null != filename && filename.length() > 0) {

                    String filePath=intent.getStringExtra("com.brivoro.OldLoveSongsAlbumCollection.extra.PATH");

                    boolean doPlay=intent.getBooleanExtra("com.brivoro.OldLoveSongsAlbumCollection.extra.AUTOPLAY", false);
                    if (doPlay) {
                        PendingIntent pending=intent.getParcelableExtra("com.brivoro.OldLoveSongsAlbumCollection.extra.AUTOPLAY_INTENT");
                        if (null != pending) { try { pending.send(); } catch (PendingIntent.CanceledException e) {} }
                    }

                    // Count bookkeeping happens only for a pending URL; either way listeners get
                    // DOWNLOADED.
                    if (isPending(filename)) { //is download

                        if (null != pendingUrls) {
                            pendingUrls.remove(filename);
                            if (pendingUrls.isEmpty()) { pendingUrls=null; }
                        }

                        broadcastDownloaded(filename, filePath);

                        activeDownloads--;
                        if (0 >= activeDownloads) {
                            activeDownloads=0;
                            saveCurrentCache();
                            stopForeground(true);
                        } //last

                    } //is download

                    else { broadcastDownloaded(filename, filePath); } //just update

                } //path

            } //saved

            else if ("com.brivoro.OldLoveSongsAlbumCollection.AudioCacheUpdater.broadcast.CANCELLED".equals(intentAction)) { //canceled

                String filename=intent.getStringExtra("com.brivoro.OldLoveSongsAlbumCollection.extra.KEY");

                // Cancelled and failed updates send no broadcast to listeners; they only release
                // the download's pending entry and its count.
                if (null != filename && filename.length() > 0 && isPending(filename)) { //is download

                    if (null != pendingUrls) {
                        pendingUrls.remove(filename);
                        if (pendingUrls.isEmpty()) { pendingUrls=null; }
                    }

                    activeDownloads--;
                    if (0 >= activeDownloads) {
                        activeDownloads=0;
                        saveCurrentCache();
                        stopForeground(true);
                    } //last

                } //is download

            } //canceled

            else if ("com.brivoro.OldLoveSongsAlbumCollection.AudioCacheUpdater.broadcast.ERROR".equals(intentAction)) { //error

                String filename=intent.getStringExtra("com.brivoro.OldLoveSongsAlbumCollection.extra.KEY");

                if (null != filename && filename.length() > 0 && isPending(filename)) { //is download

                    if (null != pendingUrls) {
                        pendingUrls.remove(filename);
                        if (pendingUrls.isEmpty()) { pendingUrls=null; }
                    }

                    activeDownloads--;
                    if (0 >= activeDownloads) {
                        activeDownloads=0;
                        saveCurrentCache();
                        stopForeground(true);
                    } //last

                } //is downlaod

            } //error

        } //onReceive

    } //updater receiver

    /**
     * Attached to each map this service uses. Every status change updates lastChangeTime, which
     * marks the map as needing a save, and is broadcast with the status name and the key; status
     * must not be null, since name() is read. Any extra listener is called last.
     */
    private AudioCacheController.StatusListener statusBroadcaster=new AudioCacheController.StatusListener() {
        public void onStatusChanged(String key, CacheStatus status)
        {
            lastChangeTime=System.currentTimeMillis();

            Intent intent=new Intent();
            intent.setAction(BROADCAST_STATUS_CHANGE);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.putExtra(EXTRA_STATUS, status.name());
            intent.putExtra(EXTRA_FILE, key);
            broadcastManager.sendBroadcast(intent);

            if (null != statusListener) { statusListener.onStatusChanged(key, status); }
        }
    };

    /**
     * True when something changed after the last completed save started. Example: a change at 1500
     * after a save that started at 1200 is pending, while a change at 1000 is not.
     */
    private boolean hasPendingChanges() { return lastChangeTime > lastSaveTime; }

    /**
     * Actions understood by onStartCommand.
     */
    static public final String ACTION_START         ="com.brivoro.OldLoveSongsAlbumCollection.AudioCache.action.START";

    static public final String ACTION_SAVE_CACHE    ="com.brivoro.OldLoveSongsAlbumCollection.AudioCache.action.SAVE_CACHE";

    static public final String ACTION_LOAD_CACHE    ="com.brivoro.OldLoveSongsAlbumCollection.AudioCache.action.LOAD_CACHE";

    static public final String ACTION_SET_ITEM      ="com.brivoro.OldLoveSongsAlbumCollection.AudioCache.action.SET_ITEM";

    static public final String ACTION_DOWNLOAD      ="com.brivoro.OldLoveSongsAlbumCollection.AudioCache.action.DOWNLOAD";

    static public final String ACTION_DELETE        ="com.brivoro.OldLoveSongsAlbumCollection.AudioCache.action.DELETE";


    /**
     * Sent through broadcastManager, so only receivers registered within this app process get
     * them.
     */
    public static final String BROADCAST_DELETED        ="com.brivoro.OldLoveSongsAlbumCollection.AudioCache.broadcast.DELETED";
    public static final String BROADCAST_DOWNLOADED     ="com.brivoro.OldLoveSongsAlbumCollection.AudioCache.broadcast.DOWNLOADED";
    public static final String BROADCAST_DOWNLOADING    ="com.brivoro.OldLoveSongsAlbumCollection.AudioCache.broadcast.DOWNLOADING";

    public static final String BROADCAST_ERROR          ="com.brivoro.OldLoveSongsAlbumCollection.AudioCache.broadcast.ERROR";
    public static final String BROADCAST_LOADED         ="com.brivoro.OldLoveSongsAlbumCollection.AudioCache.broadcast.LOADED";
    public static final String BROADCAST_CANCELLED      ="com.brivoro.OldLoveSongsAlbumCollection.AudioCache.broadcast.CANCELLED";
    public static final String BROADCAST_SAVED          ="com.brivoro.OldLoveSongsAlbumCollection.AudioCache.broadcast.SAVED";
    public static final String BROADCAST_ALREADY_IN_CACHE="com.brivoro.OldLoveSongsAlbumCollection.AudioCache.broadcast.ALREADY_IN_CACHE";

    /**
     * Also read from FileDownloader ERROR broadcasts and forwarded under the same name.
     */
    public static final String EXTRA_ERROR_MESSAGE      ="com.brivoro.OldLoveSongsAlbumCollection.extra.ERROR_MESSAGE";

    /**
     * Holds the item key in status changes, the file or item in error messages, and an empty
     * string in the generic error.
     */
    public static final String EXTRA_FILE               ="com.brivoro.OldLoveSongsAlbumCollection.extra.FILE";

} //AudioCacheService
