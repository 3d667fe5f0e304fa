package com.mivorio.dev137436.app239225;

import android.os.Binder;

import java.lang.ref.WeakReference;

/** The binder every local service returns: it hands the service itself to the bound client. */
public class LocalBinder<T> extends Binder {
    public final WeakReference<T> serviceRef;

    public LocalBinder(T service) {
        serviceRef = new WeakReference<>(service);
    }
}
