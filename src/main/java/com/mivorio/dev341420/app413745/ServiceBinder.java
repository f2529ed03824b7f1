package com.mivorio.dev341420.app413745;

import android.os.Binder;

/** Binder of a local service: hands the bound client the service itself. */
public class ServiceBinder<T> extends Binder
{
    private final T service;

    public ServiceBinder(T service)
    {
        this.service = service;
    }

    public T get()
    {
        return service;
    }
}
