package com.brivoro.OldLoveSongsAlbumCollection;

import android.content.Context;
import android.net.Uri;
import android.os.Environment;

import com.brivoro.OldLoveSongsAlbumCollection.CacheItem.CacheStatus;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * AudioCacheMap: the cached downloads by key (the URL), least recently used first. Each item holds
 * the file's name inside getCacheDirectory(). Past maxSize the oldest item is dropped and its file
 * deleted. The map is written to and read from its cache file in the app's files folder, in a
 * text format of its own: a header line, then one line per item, its fields separated by tabs.
 * Its methods are synchronized, since the saver, loader and updater use maps on their own threads.
 */
public class AudioCacheMap
{
    public interface FileDeleteListener
    {
        void onDeleted(String key, String path, boolean deleted);

    } //FileDeleteListener

    public static final AudioCacheMap defaultInstance=new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), null);

    private static final String HEADER="AudioCacheMap 1";

    public AudioCacheController.StatusListener  statusListener;
    public FileDeleteListener                   deleteListener;

    private final int                           maxSize;
    // Access order: each get or put moves the key to the end, so the first key is the oldest.
    private final LinkedHashMap<String, CacheItem> items=new LinkedHashMap<>(16, 0.75f, true);

    public AudioCacheMap(int maxSize, FileDeleteListener deleteListener)
    {
        this.maxSize=maxSize;
        this.deleteListener=deleteListener;
    }

    /**
     * The app's subfolder of the public Music folder.
     */
    public String getCacheDirectory()
    {
        File music=Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MUSIC);
        return new File(music, "OldLoveSongsAlbumCollection").getAbsolutePath();
    } //getCacheDirectory

    /**
     * A copy of the item, or an empty item for an unknown key (which is not added).
     */
    public synchronized CacheItem getItem(String key)
    {
        CacheItem item=items.get(key);
        CacheItem copy=CacheItem.getEmptyItem();

        if (null != item) {
            copy.path=item.path;
            copy.status=item.status;
            copy.priority=item.priority;
            copy.flag=item.flag;
        }

        return copy;

    } //getItem

    /**
     * True when the key is known to the map, downloaded or not.
     */
    public synchronized boolean isAvailable(String key)
    { return null != key && items.containsKey(key); }

    /**
     * True when the key's file has been downloaded (flag set and a file name recorded).
     */
    public synchronized boolean containsFile(String key)
    {
        CacheItem item=(null != key) ? items.get(key) : null;
        return null != item && item.flag && 0 < item.path.length();
    } //containsFile

    public synchronized String getPartialPath(String key)
    {
        CacheItem item=(null != key) ? items.get(key) : null;
        return (null != item) ? item.path : "";
    } //getPartialPath

    /**
     * The full path of the key's file in the cache folder, or "" when it has no file name.
     */
    public synchronized String getFilePath(String key)
    {
        String partialPath=getPartialPath(key);
        return (0 < partialPath.length()) ? new File(getCacheDirectory(), partialPath).getAbsolutePath() : "";
    } //getFilePath

    public synchronized CacheStatus getItemStatus(String key)
    {
        CacheItem item=(null != key) ? items.get(key) : null;
        return (null != item) ? item.status : CacheStatus.READY;
    } //getItemStatus

    public synchronized void setItemStatus(String key, CacheStatus newStatus)
    { setStatus(key, obtain(key), newStatus); }

    public synchronized void setItemState(String key, int newPriority, CacheStatus newStatus)
    {
        CacheItem item=obtain(key);
        if (null != item) { item.priority=newPriority; }
        setStatus(key, item, newStatus);
    } //setItemState

    public synchronized void setItemFlag(String key, boolean newFlag)
    {
        CacheItem item=obtain(key);
        if (null != item) { item.flag=newFlag; }
    } //setItemFlag

    public synchronized void setItemPriority(String key, int newPriority)
    {
        CacheItem item=obtain(key);
        if (null != item) { item.priority=newPriority; }
    } //setItemPriority

    /**
     * partialPath is the file's name inside getCacheDirectory().
     */
    public synchronized void setItemPath(String key, String partialPath)
    {
        CacheItem item=obtain(key);
        if (null != item) { item.path=(null != partialPath) ? partialPath : ""; }
    } //setItemPath

    /**
     * A file name for the URL that no other item uses and no file in the cache folder has: the
     * last segment of the URL, with "-1", "-2"... before its extension when that one is taken.
     */
    public synchronized String createPartialPath(String url)
    {
        String name=(null != url) ? Uri.parse(url).getLastPathSegment() : null;
        name=(null != name) ? name.replaceAll("[^A-Za-z0-9._-]", "_") : "";
        if (0 == name.length() || name.startsWith(".")) { name="audio" + name; }

        int dot=name.lastIndexOf('.');
        String base=(0 < dot) ? name.substring(0, dot) : name;
        String extension=(0 < dot) ? name.substring(dot) : "";

        File folder=new File(getCacheDirectory());
        String candidate=name;

        for (int n=1; isUsed(candidate, url) || new File(folder, candidate).exists(); n++)
        { candidate=base + "-" + n + extension; }

        return candidate;

    } //createPartialPath

    /**
     * Adds the other map's items, oldest first. An item of this map that has its file is kept
     * when the other map's item has none; otherwise the other map's item replaces it.
     */
    public void mergeFrom(AudioCacheMap other)
    {
        if (null == other || other == this) { return; }

        LinkedHashMap<String, CacheItem> others;
        synchronized (other) { others=new LinkedHashMap<>(other.items); }

        synchronized (this) {

            for (Map.Entry<String, CacheItem> entry : others.entrySet()) {

                CacheItem mine=items.get(entry.getKey());
                CacheItem theirs=entry.getValue();

                if (null == mine || !mine.flag || theirs.flag) {
                    CacheItem item=CacheItem.getEmptyItem();
                    item.path=theirs.path;
                    item.status=theirs.status;
                    item.priority=theirs.priority;
                    item.flag=theirs.flag;
                    items.put(entry.getKey(), item);
                }

            } //each item

            trim();

        } //synchronized

    } //mergeFrom

    /**
     * Writes the map to the cache file (through a temporary file, renamed when complete).
     */
    public synchronized void save(Context context, String filename) throws IOException
    {
        File file=context.getFileStreamPath(filename);
        File temporary=new File(file.getPath() + ".tmp");

        Writer writer=new OutputStreamWriter(new FileOutputStream(temporary), "UTF-8");
        try {
            writer.write(HEADER + "\n");
            for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
                CacheItem item=entry.getValue();
                writer.write(entry.getKey() + "\t" + item.path + "\t" + item.status.name() + "\t" +
                             item.priority + "\t" + item.flag + "\n");
            }
        }
        finally { writer.close(); }

        if (!temporary.renameTo(file)) {
            temporary.delete();
            throw new IOException("unable to write " + file);
        }

    } //save

    /**
     * Reads the cache file into this map. A missing file throws FileNotFoundException, a file that
     * is not a cache file IOException. No download survives in a file, so QUEUED and DOWNLOADING
     * items are read as READY.
     */
    public synchronized void load(Context context, String filename) throws IOException
    {
        BufferedReader reader=new BufferedReader(new InputStreamReader(
                new FileInputStream(context.getFileStreamPath(filename)), "UTF-8"));
        try {
            if (!HEADER.equals(reader.readLine())) { throw new IOException("not a cache file: " + filename); }

            String line;
            while (null != (line=reader.readLine())) {

                if (0 == line.length()) { continue; }

                String[] fields=line.split("\t", -1);
                if (5 != fields.length) { throw new IOException("bad line in " + filename); }

                CacheItem item=CacheItem.getEmptyItem();
                item.path=fields[1];
                try {
                    item.status=CacheStatus.valueOf(fields[2]);
                    item.priority=Integer.parseInt(fields[3]);
                }
                catch (IllegalArgumentException e) { throw new IOException("bad line in " + filename); }
                item.flag=Boolean.parseBoolean(fields[4]);

                if (CacheStatus.QUEUED == item.status || CacheStatus.DOWNLOADING == item.status)
                { item.status=CacheStatus.READY; }

                items.put(fields[0], item);

            } //each line

            trim();
        }
        finally { reader.close(); }

    } //load

    //the key's item, added when unknown
    private CacheItem obtain(String key)
    {
        if (null == key) { return null; }

        CacheItem item=items.get(key);

        if (null == item) {
            item=CacheItem.getEmptyItem();
            items.put(key, item);
            trim();
        }

        return item;

    } //obtain

    private void setStatus(String key, CacheItem item, CacheStatus newStatus)
    {
        if (null != item && null != newStatus && newStatus != item.status) {
            item.status=newStatus;
            if (null != statusListener) { statusListener.onStatusChanged(key, newStatus); }
        }
    } //setStatus

    //true when an item other than the URL's own has this file name
    private boolean isUsed(String partialPath, String url)
    {
        for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
            if (partialPath.equals(entry.getValue().path) && !entry.getKey().equals(url)) { return true; }
        }
        return false;
    } //isUsed

    //past maxSize, drops the oldest items, deleting their files
    private void trim()
    {
        Iterator<Map.Entry<String, CacheItem>> oldest=items.entrySet().iterator();

        while (items.size() > maxSize && oldest.hasNext()) {

            Map.Entry<String, CacheItem> entry=oldest.next();
            String key=entry.getKey();
            String partialPath=entry.getValue().path;
            oldest.remove();

            if (0 < partialPath.length()) { //has file

                File file=new File(getCacheDirectory(), partialPath);

                if (file.exists()) {
                    boolean deleted=file.delete();
                    if (null != deleteListener) { deleteListener.onDeleted(key, file.getAbsolutePath(), deleted); }
                }

            } //has file

        } //past maxSize

    } //trim

} //AudioCacheMap
