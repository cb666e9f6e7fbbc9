package com.brivoro.OldLoveSongsAlbumCollection;

import android.os.AsyncTask;

import java.io.File;

/**
 * FileDeleteTask: deletes a file off the main thread and tells its callback on the main thread
 * whether the file was deleted.
 */
public class FileDeleteTask extends AsyncTask<String, Void, Boolean>
{
    public interface DeleteCallback
    {
        void onDeleted(boolean isDeleted);

    } //DeleteCallback

    private final DeleteCallback callback;

    public FileDeleteTask(DeleteCallback callback)
    { this.callback=callback; }

    @Override
    protected Boolean doInBackground(String... paths)
    {
        boolean deleted=false;

        if (null != paths && 0 < paths.length && null != paths[0] && 0 < paths[0].length())
        { deleted=new File(paths[0]).delete(); }

        return deleted;

    } //doInBackground

    @Override
    protected void onPostExecute(Boolean deleted)
    { if (null != callback) { callback.onDeleted(null != deleted && deleted); } }

} //FileDeleteTask
