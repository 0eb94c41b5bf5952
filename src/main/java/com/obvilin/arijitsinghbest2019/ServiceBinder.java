package com.obvilin.arijitsinghbest2019;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * Binder that hands a bound client its local service. The reference is weak, so a client may
 * get null.
 */
public class ServiceBinder<T> extends Binder {

    public final WeakReference<T> serviceRef;

    public ServiceBinder(T service) {
        serviceRef = new WeakReference<>(service);
    }
}
