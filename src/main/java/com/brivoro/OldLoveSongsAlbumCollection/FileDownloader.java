package com.brivoro.OldLoveSongsAlbumCollection;

import android.app.IntentService;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * FileDownloader: downloads FROM_URI to TO_PATH over HTTP, one request at a time on its worker
 * thread. Broadcasts DOWNLOADING, PROGRESS (PROGRESS_BYTES, TOTAL_BYTES) and DOWNLOADED, or ERROR
 * with ERROR_MESSAGE (an HTTP error, a type in UNACCEPTABLE_MIME_TYPES, an existing target without
 * OVERWRITE, a failed transfer), each carrying the request's extras. CANCEL stops the download of
 * FROM_URI, queued or running: its partial file is removed and CANCELLED broadcast.
 */
public class FileDownloader extends IntentService
{
    static public final String ACTION_CANCEL            ="com.brivoro.OldLoveSongsAlbumCollection.FileDownloader.action.CANCEL";

    static public final String BROADCAST_DOWNLOADING    ="com.brivoro.OldLoveSongsAlbumCollection.FileDownloader.broadcast.DOWNLOADING";
    static public final String BROADCAST_PROGRESS       ="com.brivoro.OldLoveSongsAlbumCollection.FileDownloader.broadcast.PROGRESS";
    static public final String BROADCAST_DOWNLOADED     ="com.brivoro.OldLoveSongsAlbumCollection.FileDownloader.broadcast.DOWNLOADED";
    static public final String BROADCAST_CANCELLED      ="com.brivoro.OldLoveSongsAlbumCollection.FileDownloader.broadcast.CANCELLED";
    static public final String BROADCAST_ERROR          ="com.brivoro.OldLoveSongsAlbumCollection.FileDownloader.broadcast.ERROR";

    static public final String EXTRA_FROM_URI           ="com.brivoro.OldLoveSongsAlbumCollection.extra.FROM_URI";
    static public final String EXTRA_TO_PATH            ="com.brivoro.OldLoveSongsAlbumCollection.extra.TO_PATH";
    static public final String EXTRA_ACCEPT_HEADER      ="com.brivoro.OldLoveSongsAlbumCollection.extra.ACCEPT_HEADER";
    static public final String EXTRA_OVERWRITE          ="com.brivoro.OldLoveSongsAlbumCollection.extra.OVERWRITE";
    static public final String EXTRA_UNACCEPTABLE_MIME_TYPES="com.brivoro.OldLoveSongsAlbumCollection.extra.UNACCEPTABLE_MIME_TYPES";
    static public final String EXTRA_PROGRESS_BYTES     ="com.brivoro.OldLoveSongsAlbumCollection.extra.PROGRESS_BYTES";
    static public final String EXTRA_TOTAL_BYTES        ="com.brivoro.OldLoveSongsAlbumCollection.extra.TOTAL_BYTES";
    static public final String EXTRA_ERROR_MESSAGE      ="com.brivoro.OldLoveSongsAlbumCollection.extra.ERROR_MESSAGE";

    // Cancel flags of the queued and running downloads, by URL. Set on the main thread by
    // onStartCommand and read on the worker thread between reads.
    static private final Map<String, AtomicBoolean> downloads=new ConcurrentHashMap<>();

    public FileDownloader()
    { super("FileDownloader"); }

    /**
     * CANCEL is handled here and not in onHandleIntent, whose queue runs one intent at a time and
     * would reach it only after the download. The cancel intent is still queued by super, but
     * onHandleIntent ignores it.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        if (null != intent) {

            String fromUri=intent.getStringExtra(EXTRA_FROM_URI);

            if (ACTION_CANCEL.equals(intent.getAction())) { //cancel
                AtomicBoolean cancelled=(null != fromUri) ? downloads.get(fromUri) : null;
                if (null != cancelled) { cancelled.set(true); }
            }
            else if (null != fromUri) { downloads.put(fromUri, new AtomicBoolean(false)); } //queued

        }

        return super.onStartCommand(intent, flags, startId);

    } //onStartCommand

    @Override
    protected void onHandleIntent(Intent intent)
    {
        if (null == intent || ACTION_CANCEL.equals(intent.getAction())) { return; }

        String fromUri=intent.getStringExtra(EXTRA_FROM_URI);
        AtomicBoolean cancelled=(null != fromUri) ? downloads.get(fromUri) : null;
        if (null == cancelled) { cancelled=new AtomicBoolean(false); }

        try { download(intent, cancelled); }
        finally { if (null != fromUri) { downloads.remove(fromUri, cancelled); } }

    } //onHandleIntent

    private void download(Intent request, AtomicBoolean cancelled)
    {
        String fromUri=request.getStringExtra(EXTRA_FROM_URI);
        String toPath=request.getStringExtra(EXTRA_TO_PATH);

        if (null == fromUri || 0 == fromUri.length() || null == toPath || 0 == toPath.length())
        { broadcastError(request, "no URL or target path"); return; }

        File target=new File(toPath);

        if (target.exists() && !request.getBooleanExtra(EXTRA_OVERWRITE, false))
        { broadcastError(request, "file exists: " + toPath); return; }

        String error=null;
        boolean opened=false;
        boolean complete=false;
        HttpURLConnection connection=null;
        InputStream in=null;
        OutputStream out=null;

        try {

            if (!cancelled.get()) { //not cancelled while queued

                connection=(HttpURLConnection)new URL(fromUri).openConnection();
                connection.setConnectTimeout(15000);
                connection.setReadTimeout(30000);

                String accept=request.getStringExtra(EXTRA_ACCEPT_HEADER);
                if (null != accept && 0 < accept.length()) { connection.setRequestProperty("Accept", accept); }

                int code=connection.getResponseCode();
                String type=connection.getContentType();

                if (200 > code || 300 <= code) { error="HTTP " + code + " " + connection.getResponseMessage() + ": " + fromUri; }
                else if (isUnacceptable(type, request.getStringArrayListExtra(EXTRA_UNACCEPTABLE_MIME_TYPES)))
                { error="unacceptable type " + type + ": " + fromUri; }
                else { //transfer

                    // 0 when the server does not tell the length.
                    long total=Math.max(0, connection.getContentLength());

                    broadcast(BROADCAST_DOWNLOADING, request);

                    in=connection.getInputStream();
                    out=new FileOutputStream(target);
                    opened=true;

                    byte[] buffer=new byte[8192];
                    long received=0;
                    long lastProgress=0;
                    int count;

                    while (!cancelled.get() && -1 != (count=in.read(buffer))) {

                        out.write(buffer, 0, count);
                        received+=count;

                        // At most about four PROGRESS broadcasts a second.
                        long now=System.currentTimeMillis();
                        if (250 <= now - lastProgress) {
                            lastProgress=now;
                            broadcastProgress(request, received, total);
                        }

                    } //read

                    if (!cancelled.get()) {
                        out.close();
                        out=null;
                        complete=true;
                        broadcastProgress(request, received, (0 < total) ? total : received);
                    }

                } //transfer

            } //not cancelled while queued

        }
        catch (IOException e) { error=e.toString(); }
        finally {

            if (null != out) { try { out.close(); } catch (IOException e) {} }
            if (null != in) { try { in.close(); } catch (IOException e) {} }
            if (null != connection) { connection.disconnect(); }

            // A partial file is never left behind.
            if (opened && !complete) { target.delete(); }

        } //finally

        if (cancelled.get() && !complete) { broadcast(BROADCAST_CANCELLED, request); }
        else if (null != error) { broadcastError(request, error); }
        else if (complete) { broadcast(BROADCAST_DOWNLOADED, request); }

    } //download

    //the type without its parameters, compared with each unacceptable one
    private static boolean isUnacceptable(String type, ArrayList<String> unacceptables)
    {
        if (null == type || null == unacceptables) { return false; }

        int separator=type.indexOf(';');
        String mimeType=((0 <= separator) ? type.substring(0, separator) : type).trim();

        for (String unacceptable : unacceptables) {
            if (null != unacceptable && mimeType.equalsIgnoreCase(unacceptable.trim())) { return true; }
        }

        return false;

    } //isUnacceptable

    private void broadcastProgress(Intent request, long received, long total)
    {
        Intent intent=createBroadcast(BROADCAST_PROGRESS, request);
        intent.putExtra(EXTRA_PROGRESS_BYTES, received);
        intent.putExtra(EXTRA_TOTAL_BYTES, total);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    } //broadcastProgress

    private void broadcastError(Intent request, String errorMessage)
    {
        Intent intent=createBroadcast(BROADCAST_ERROR, request);
        intent.putExtra(EXTRA_ERROR_MESSAGE, errorMessage);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    } //broadcastError

    private void broadcast(String action, Intent request)
    { LocalBroadcastManager.getInstance(this).sendBroadcast(createBroadcast(action, request)); }

    //the action with the request's extras (FROM_URI, TO_PATH, AUTOPLAY, AUTOPLAY_INTENT, AUDIO_CACHE_FILENAME...)
    private static Intent createBroadcast(String action, Intent request)
    {
        Intent intent=new Intent(action);
        intent.addCategory(Intent.CATEGORY_DEFAULT);

        Bundle extras=request.getExtras();
        if (null != extras) { intent.putExtras(extras); }

        return intent;

    } //createBroadcast

} //FileDownloader
