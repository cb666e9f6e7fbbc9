package com.brivoro.OldLoveSongsAlbumCollection;

import com.brivoro.OldLoveSongsAlbumCollection.CacheItem.CacheStatus;

/**
 * AudioCacheController: the interface of the audio cache (implemented by AudioCacheService), with
 * the listener that hears of each status change of a cached item.
 */
public interface AudioCacheController
{
    interface StatusListener
    {
        void onStatusChanged(String key, CacheStatus status);

    } //StatusListener

} //AudioCacheController
