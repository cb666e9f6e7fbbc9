package com.brivoro.OldLoveSongsAlbumCollection;

import android.app.IntentService;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * AudioCacheSaver: writes the AudioCacheMap registered under FILENAME (AudioCacheService.putCache)
 * to that cache file, then broadcasts SAVED, or ERROR when there is no such map or the write
 * fails. Started as a foreground service.
 */
public class AudioCacheSaver extends IntentService
{
    static public final String BROADCAST_SAVED  ="com.brivoro.OldLoveSongsAlbumCollection.AudioCacheSaver.broadcast.SAVED";
    static public final String BROADCAST_ERROR  ="com.brivoro.OldLoveSongsAlbumCollection.AudioCacheSaver.broadcast.ERROR";

    static public final String EXTRA_FILENAME   ="com.brivoro.OldLoveSongsAlbumCollection.extra.FILENAME";

    public AudioCacheSaver()
    { super("AudioCacheSaver"); }

    @Override
    public void onCreate()
    {
        super.onCreate();

        // Started with startForegroundService, so it must call startForeground. The channel is
        // the one AudioCacheService creates; the id is one of its own, apart from that service's.
        startForeground(1, createNotification(this));

    } //onCreate

    //the foreground notification of the saver and the updater, on the "audio_cache" channel
    static Notification createNotification(Context context)
    {
        return new NotificationCompat.Builder(context, "audio_cache")
                .setContentTitle(context.getString(R.string.audio_manager_notification_channel))
                .setSmallIcon(android.R.drawable.stat_notify_sync)
                .setOnlyAlertOnce(true).setShowWhen(false)
                .build();
    } //createNotification

    @Override
    protected void onHandleIntent(Intent intent)
    {
        if (null == intent) { return; }

        String filename=intent.getStringExtra(EXTRA_FILENAME);
        AudioCacheMap cache=AudioCacheService.getCache(filename);
        boolean saved=false;

        if (null != cache) {
            try { cache.save(this, filename); saved=true; }
            catch (IOException e) { saved=false; }
        }

        Intent broadcastIntent=new Intent(saved ? BROADCAST_SAVED : BROADCAST_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcastIntent);

    } //onHandleIntent

} //AudioCacheSaver
