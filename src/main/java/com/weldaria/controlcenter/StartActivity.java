/*
 * Sends the restart action, starts ServiceCheckSony_0 directly and finishes inside onCreate, so
 * the launch leaves no activity behind.
 */
package com.weldaria.controlcenter;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.weldaria.controlcenter.myservice.ServiceCheckSony_0;

/**
 * The launcher entry. It has no screen: the receiver starts the overlay, and the camera watcher
 * starts here.
 */
public class StartActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The receiver checks the preferences to decide whether the overlay starts, as WatcherTest
        // checks.
        sendBroadcast(new Intent("com.control.ACTION_START_SERVICE"));
        startService(new Intent(this, ServiceCheckSony_0.class));
        finish();
    }
}
