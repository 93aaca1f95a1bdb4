/*
 * Keeps ControlPanelView shown as a window through WindowManager for as long as the service lives.
 * onCreate adds the view and switches screen brightness to manual mode; onDestroy removes the view
 * and broadcasts a restart request. START_STICKY and an alarm set when the task is removed both
 * bring the service back after it goes away.
 */
package com.weldaria.controlcenter.myservice;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.IBinder;
import android.os.SystemClock;
import android.provider.Settings;
import android.support.annotation.Nullable;
import android.view.WindowManager;

import com.controlcenter.iphone.controlpanel.R;
import com.weldaria.controlcenter.CalculatorLauncher;
import com.weldaria.controlcenter.ControlPanelView;

public class ServiceControl_0 extends Service {

    private String logTag = "ServiceControl_0";
    private WindowManager windowManager;
    private ControlPanelView panelView;

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        panelView = new ControlPanelView(this, windowManager);
        windowManager.addView(panelView, CalculatorLauncher.createLayoutParams(this));
        // Writing this system setting requires the app to hold write-settings permission,
        // otherwise putInt throws SecurityException and onCreate fails after the view is added.
        Settings.System.putInt(getContentResolver(), Settings.System.SCREEN_BRIGHTNESS_MODE,
                Settings.System.SCREEN_BRIGHTNESS_MODE_MANUAL);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Pairs with the addView in onCreate; the view must still be attached when this runs.
        windowManager.removeView(panelView);
        // Lets MyReceiver_0 start the overlay again unless it is disabled in prefs or paused for
        // the camera.
        Intent broadcastIntent = new Intent("com.control.ACTION_START_SERVICE");
        sendBroadcast(broadcastIntent);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // MyReceiver_0 starts this service with startForegroundService from API 26.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Id 1 differs from the check service's id 2, so the two keep separate notifications.
            startForeground(1, new Notification.Builder(this).setSmallIcon(R.drawable.ic_setting).build());
        }
        // START_STICKY asks the system to recreate the service after killing it, calling
        // onStartCommand again with a null intent.
        return START_STICKY;
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        // Schedule a restart of this service one second after the task is removed
        Intent restartServiceIntent = new Intent(getApplicationContext(), this.getClass());
        restartServiceIntent.setPackage(getPackageName());

        // FLAG_ONE_SHOT lets this PendingIntent fire only once; request code 1 separates it from
        // other PendingIntents for an equal intent.
        PendingIntent restartServicePendingIntent = PendingIntent.getService(getApplicationContext(), 1, restartServiceIntent, PendingIntent.FLAG_ONE_SHOT);
        AlarmManager alarmService = (AlarmManager) getApplicationContext().getSystemService(Context.ALARM_SERVICE);
        // ELAPSED_REALTIME does not wake the device, so while it sleeps the restart waits until it
        // next wakes.
        alarmService.set(AlarmManager.ELAPSED_REALTIME, SystemClock.elapsedRealtime() + 1000, restartServicePendingIntent);

        super.onTaskRemoved(rootIntent);
    }

}
