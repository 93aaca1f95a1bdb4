/*
 * Runnable posted to the check service's Handler; each run performs one foreground check, which
 * reposts this same runnable.
 */
package com.weldaria.controlcenter.myservice;

class SonyCheckRunnable implements Runnable {
    final ServiceCheckSony_0 service;

    SonyCheckRunnable(ServiceCheckSony_0 service) {
        this.service = service;
    }

    @Override
    public void run() {
        service.checkForeground();
    }
}
