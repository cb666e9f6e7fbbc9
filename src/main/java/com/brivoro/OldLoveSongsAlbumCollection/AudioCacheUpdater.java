package com.brivoro.OldLoveSongsAlbumCollection;

import android.app.IntentService;
import android.app.PendingIntent;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import com.brivoro.OldLoveSongsAlbumCollection.CacheItem.CacheStatus;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * AudioCacheUpdater: SET_DOWNLOADED records a finished download (KEY, PATH) in the cache file
 * AUDIO_CACHE_FILENAME, which is not the current one: in the map registered under that name, or
 * else in the map read from the file (a new one when there is no file), and saves the file. Then
 * broadcasts SAVED with KEY, PATH, AUTOPLAY and AUTOPLAY_INTENT, or ERROR with KEY. Started as a
 * foreground service.
 */
public class AudioCacheUpdater extends IntentService
{
    static public final String ACTION_SET_DOWNLOADED    ="com.brivoro.OldLoveSongsAlbumCollection.AudioCacheUpdater.action.SET_DOWNLOADED";

    static public final String BROADCAST_SAVED          ="com.brivoro.OldLoveSongsAlbumCollection.AudioCacheUpdater.broadcast.SAVED";
    static public final String BROADCAST_ERROR          ="com.brivoro.OldLoveSongsAlbumCollection.AudioCacheUpdater.broadcast.ERROR";

    static public final String EXTRA_AUDIO_CACHE_FILENAME="com.brivoro.OldLoveSongsAlbumCollection.extra.AUDIO_CACHE_FILENAME";
    static public final String EXTRA_KEY                ="com.brivoro.OldLoveSongsAlbumCollection.extra.KEY";
    static public final String EXTRA_PATH               ="com.brivoro.OldLoveSongsAlbumCollection.extra.PATH";
    static public final String EXTRA_AUTOPLAY           ="com.brivoro.OldLoveSongsAlbumCollection.extra.AUTOPLAY";
    static public final String EXTRA_AUTOPLAY_INTENT    ="com.brivoro.OldLoveSongsAlbumCollection.extra.AUTOPLAY_INTENT";

    public AudioCacheUpdater()
    { super("AudioCacheUpdater"); }

    @Override
    public void onCreate()
    {
        super.onCreate();

        // Started with startForegroundService, so it must call startForeground. The channel is
        // the one AudioCacheService creates; the id is one of its own, apart from that service's.
        startForeground(2, AudioCacheSaver.createNotification(this));

    } //onCreate

    @Override
    protected void onHandleIntent(Intent intent)
    {
        if (null == intent || !ACTION_SET_DOWNLOADED.equals(intent.getAction())) { return; }

        String filename=intent.getStringExtra(EXTRA_AUDIO_CACHE_FILENAME);
        String key=intent.getStringExtra(EXTRA_KEY);
        String path=intent.getStringExtra(EXTRA_PATH);
        boolean saved=false;

        if (null != filename && 0 < filename.length() && null != key && 0 < key.length() &&
            null != path && 0 < path.length()) {

            AudioCacheMap cache=AudioCacheService.getCache(filename);

            try {
                if (null == cache) { //read the file
                    cache=new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), null);
                    try { cache.load(this, filename); }
                    catch (FileNotFoundException e) { /* a new cache file */ }
                }

                // The map keeps the file's name inside the cache folder.
                cache.setItemPath(key, new File(path).getName());
                cache.setItemFlag(key, true);
                cache.setItemStatus(key, CacheStatus.DOWNLOADED);

                cache.save(this, filename);
                saved=true;
            }
            catch (IOException e) { saved=false; }

        } //have items

        Intent broadcastIntent=new Intent(saved ? BROADCAST_SAVED : BROADCAST_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_AUDIO_CACHE_FILENAME, filename);
        broadcastIntent.putExtra(EXTRA_KEY, key);

        if (saved) {
            broadcastIntent.putExtra(EXTRA_PATH, path);
            broadcastIntent.putExtra(EXTRA_AUTOPLAY, intent.getBooleanExtra(EXTRA_AUTOPLAY, false));
            if (intent.hasExtra(EXTRA_AUTOPLAY_INTENT))
            { broadcastIntent.putExtra(EXTRA_AUTOPLAY_INTENT, (PendingIntent)intent.getParcelableExtra(EXTRA_AUTOPLAY_INTENT)); }
        }

        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcastIntent);

    } //onHandleIntent

} //AudioCacheUpdater
