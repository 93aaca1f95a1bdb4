/*
 * Decides on each broadcast whether to start the overlay and check services, using two
 * running-service lookups and the MyPref flags; the lookups are static so the check service can
 * reuse isControlServiceRunning.
 */
package com.weldaria.controlcenter.receiver_0;

import android.app.ActivityManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.util.Log;

import com.weldaria.controlcenter.panel.PrefKeys;
import com.weldaria.controlcenter.myservice.ServiceCheckSony_0;
import com.weldaria.controlcenter.myservice.ServiceControl_0;

/**
 * Starts the overlay service when it is down. Starts the foreground check service while the camera
 * pause flag is set. From API 26 an app in the background may not start a plain service, so both
 * are started as foreground services there.
 */
public class MyReceiver_0 extends BroadcastReceiver {

    private SharedPreferences prefs;
    /**
     * Set in onReceive so the private startService helper can use it; it is only valid during the
     * current onReceive call.
     */
    private Context context;

    public static boolean isControlServiceRunning(Context context) {

        ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        // From API 26 getRunningServices returns only the caller's own services, which is enough
        // for this lookup.
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
            if (ServiceControl_0.class.getName().equals(service.service.getClassName())) {
                // Requiring this app's package, compared case-insensitively, keeps a same-named
                // class in another app from counting.
                if (service.service.getPackageName().equalsIgnoreCase(context.getPackageName())) {
                    return true;
                }
            }
        }
        return false;
    }
    /**
     * Same lookup as isControlServiceRunning, for the check service class.
     */
    public static boolean isCheckServiceRunning(Context context) {

        ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
            if (ServiceCheckSony_0.class.getName().equals(service.service.getClassName())) {
                if (service.service.getPackageName().equalsIgnoreCase(context.getPackageName())) {
                    return true;
                }
            }
        }
        return false;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        prefs = context.getSharedPreferences("MyPref", Context.MODE_PRIVATE);
        this.context = context;
        // The overlay starts only when it is down, enabled (CONTROL_ENABLED defaults to true when
        // unset) and not paused for the camera; with the pause flag true it stays off until the
        // check service clears the flag.
        if (!isControlServiceRunning(context)
                && prefs.getBoolean(PrefKeys.CONTROL_ENABLED, true)
                && !prefs.getBoolean(PrefKeys.PAUSED_BY_SONY_CAMERA, false)
                ) {
            Intent serviceIntent = new Intent(this.context, ServiceControl_0.class);
            startService(serviceIntent);
        }

        Log.e("checkSony", "onReceive: "+isCheckServiceRunning(context));
        // The check service starts only while the pause flag is set, since it is what clears the
        // flag and restores the overlay when the camera leaves the front.
        if (!isCheckServiceRunning(context)
                && prefs.getBoolean(PrefKeys.PAUSED_BY_SONY_CAMERA, false)
                ) {
            Log.e("checkSony", "onReceive: reStart myservice Check Sony");
            Intent serviceIntent = new Intent(this.context, ServiceCheckSony_0.class);
            startService(serviceIntent);
        }
    }

    /**
     * Uses this.context, so it must only be called after onReceive has set that field.
     */
    private void startService(Intent serviceIntent) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            this.context.startForegroundService(serviceIntent);
        } else {
            this.context.startService(serviceIntent);
        }
    }
}
