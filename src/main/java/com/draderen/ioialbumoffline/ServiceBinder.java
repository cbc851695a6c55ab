/*
 * Wraps one service object in a Binder so that clients binding in the same process can fetch it
 * directly.
 */
package com.draderen.ioialbumoffline;

import android.os.Binder;

/**
 * Hands a bound service to its clients in this process.
 */
final class ServiceBinder<T> extends Binder {
    private final T service;

    ServiceBinder(T service) {
        this.service = service;
    }

    T getService() {
        return service;
    }
}
