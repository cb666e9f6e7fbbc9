package com.brivoro.OldLoveSongsAlbumCollection;

import android.os.Binder;

/**
 * LocalBinder: the Binder a local service hands to the clients that bind to it, giving them the
 * service itself.
 */
public class LocalBinder<T> extends Binder
{
    private final T service;

    public LocalBinder(T service)
    { this.service=service; }

    public T getService()
    { return service; }

} //LocalBinder
