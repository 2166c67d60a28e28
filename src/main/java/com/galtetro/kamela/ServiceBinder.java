/*
 * Wraps a service in a weak reference inside a Binder so bound clients in the same process can
 * reach it; serviceRef.get() gives null once the service is collected.
 */
package com.galtetro.kamela;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * The binder a local service returns from onBind. Clients reach the service through serviceRef.
 */
public class ServiceBinder<T> extends Binder {
    /**
     * Weak, so a client that still holds the binder does not keep a destroyed service alive.
     */
    public final WeakReference<T> serviceRef;

    public ServiceBinder(T service) {
        serviceRef = new WeakReference<>(service);
    }
}
