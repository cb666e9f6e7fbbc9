/*
 * Runs on the IntentService worker thread, one request at a time: it builds a map, fills it from
 * the named file and hands it to AudioCacheService, then tells local receivers the outcome. Every
 * request that arrives with an Intent ends in exactly one broadcast, even when the file name is
 * missing.
 */
package com.brivoro.OldLoveSongsAlbumCollection;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * AudioCacheLoader: reads the cache file FILENAME into a new AudioCacheMap and registers it under
 * that name (AudioCacheService.putCache), then broadcasts LOADED, or FILE_NOT_FOUND or ERROR, each
 * with FILENAME and MERGE_AND_DELETE as they were asked.
 */
public class AudioCacheLoader extends IntentService
{
    static public final String BROADCAST_LOADED         ="com.brivoro.OldLoveSongsAlbumCollection.AudioCacheLoader.broadcast.LOADED";
    static public final String BROADCAST_FILE_NOT_FOUND ="com.brivoro.OldLoveSongsAlbumCollection.AudioCacheLoader.broadcast.FILE_NOT_FOUND";
    static public final String BROADCAST_ERROR          ="com.brivoro.OldLoveSongsAlbumCollection.AudioCacheLoader.broadcast.ERROR";

    static public final String EXTRA_FILENAME           ="com.brivoro.OldLoveSongsAlbumCollection.extra.FILENAME";
    static public final String EXTRA_MERGE_AND_DELETE   ="com.brivoro.OldLoveSongsAlbumCollection.extra.MERGE_AND_DELETE";

    public AudioCacheLoader()
    { super("AudioCacheLoader"); }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        if (null == intent) { return; }

        String filename=intent.getStringExtra(EXTRA_FILENAME);
        // Starting at ERROR means a null or empty file name is reported as ERROR without any read.
        String action=BROADCAST_ERROR;

        if (null != filename && 0 < filename.length()) {

            // With no delete listener, any files that trim removes while loading are deleted
            // without notice.
            AudioCacheMap cache=new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), null);

            try {
                cache.load(this, filename);
                // The map is registered only after load returns, so a half-read map from a bad
                // file is never shared.
                AudioCacheService.putCache(filename, cache);
                action=BROADCAST_LOADED;
            }
            catch (FileNotFoundException e) { action=BROADCAST_FILE_NOT_FOUND; }
            catch (IOException e) { action=BROADCAST_ERROR; }

        } //have file name

        Intent broadcastIntent=new Intent(action);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        // The flag is echoed even on failure, with false when the request lacked it.
        broadcastIntent.putExtra(EXTRA_MERGE_AND_DELETE, intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false));
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcastIntent);

    } //onHandleIntent

} //AudioCacheLoader
