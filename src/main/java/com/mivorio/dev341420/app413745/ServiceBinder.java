/*
 * A client casts the IBinder it receives to ServiceBinder and calls serviceRef.get(). Because the
 * reference is weak, a binder that a client keeps after the service is destroyed does not keep the
 * service in memory.
 */
package com.mivorio.dev341420.app413745;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * The binder a local service hands to its clients: a weak reference to the service itself, so a
 * client in the same process calls it directly. The reference yields null once the service is gone.
 */
public class ServiceBinder<T> extends Binder
{
    public final WeakReference<T> serviceRef;

    public ServiceBinder(T service)
    {
        serviceRef = new WeakReference<T>(service);
    }
}
