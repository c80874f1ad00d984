/*
 * Wraps one Service reference for the binder's whole life. getService returns that instance, and
 * the caller casts it to the service class it bound to.
 */
package com.obritra.Adan.beautiful;

import android.app.Service;
import android.os.Binder;

/**
 * Binder of the app's local services: the bound client gets the service itself and casts it to
 * AudioService or AudioCacheService.
 */
public class ServiceBinder extends Binder {
    private final Service service;

    public ServiceBinder(Service service) {
        this.service = service;
    }

    public Service getService() {
        return service;
    }
}
