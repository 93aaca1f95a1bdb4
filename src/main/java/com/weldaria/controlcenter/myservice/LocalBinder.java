/*
 * Binder that lets a client in the same process get the MusicService_0 instance directly and call
 * its methods.
 */
package com.weldaria.controlcenter.myservice;

import android.os.Binder;

public class LocalBinder extends Binder {
    final MusicService_0 service;

    public LocalBinder(MusicService_0 service) {
        this.service = service;
    }

    public MusicService_0 getService() {
        return service;
    }
}
