/*
 * Wraps a service in a Binder, so a client binding in the same process can cast the binder and
 * call getService().
 */
package com.braviren.AlhudafiAlbaqara;

import android.os.Binder;

/**
 * The binder a service returns from onBind, so that a client in the app can call the service
 * itself.
 */
public class ServiceBinder<T> extends Binder {
    private final T service;

    public ServiceBinder(T service) {
        this.service = service;
    }

    public T getService() {
        return service;
    }
}
