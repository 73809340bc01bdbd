package com.privano.song.devpersia;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * Binder of a service that runs in the app's own process: its clients take the service out of
 * serviceRef. The reference is weak, so a client that keeps the binder does not keep the service.
 */
public class LocalServiceBinder<T> extends Binder {
    public final WeakReference<T> serviceRef;

    public LocalServiceBinder(T service) {
        serviceRef = new WeakReference<>(service);
    }
}
