package com.brivoro.OldLoveSongsAlbumCollection;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * ConnectivityUtils: tells whether the device has a connected network, as ConnectivityManager
 * sees it, through the application context handed to init.
 */
public final class ConnectivityUtils
{
    private static Context appContext;

    private ConnectivityUtils() {}

    public static void init(Context context)
    {
        if (null != context) {
            Context application=context.getApplicationContext();
            appContext=(null != application) ? application : context;
        }
    } //init

    /**
     * False before init, and when there is no active network or it is not connected.
     */
    public static boolean isConnected()
    {
        if (null == appContext) { return false; }

        ConnectivityManager manager=(ConnectivityManager)appContext.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo network=(null != manager) ? manager.getActiveNetworkInfo() : null;

        return null != network && network.isConnected();

    } //isConnected

} //ConnectivityUtils
