package com.brivoro.OldLoveSongsAlbumCollection;

/**
 * CacheItem: one entry of an AudioCacheMap, the file name of the download inside the cache
 * folder, its status, its priority and whether the file has been downloaded (flag).
 */
public class CacheItem
{
    public enum CacheStatus { READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR }

    public String       path="";
    public CacheStatus  status=CacheStatus.READY;
    public int          priority;
    public boolean      flag;

    /**
     * A new item with no file: READY, priority 0, not downloaded.
     */
    public static CacheItem getEmptyItem()
    { return new CacheItem(); }

} //CacheItem
