package com.mivorio.dev540217.app748421;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * The binder a local service returns from onBind. A client gets the service itself with
 * serviceReference.get(); the reference is weak so a held binder does not keep a destroyed
 * service alive.
 */
public class ServiceBinder<T> extends Binder {
    public final WeakReference<T> serviceReference;

    public ServiceBinder(final T service) {
        serviceReference = new WeakReference<T>(service);
    }
}
