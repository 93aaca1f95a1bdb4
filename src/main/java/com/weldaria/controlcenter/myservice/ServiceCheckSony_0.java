/*
 * Polls about once a second for the app in front and pauses or restores the overlay service
 * ServiceControl_0 around one camera package. When that package is in front and the overlay runs,
 * it sets the camera pause flag, broadcasts "STOP" and stops the overlay; when another package is
 * in front and the flag is set, it clears the flag and restarts the overlay. onStartCommand sets
 * up prefs, the editor and the ActivityManager and posts the first check, so checkForeground
 * depends on it having run. Each check reposts itself while running is true, and onDestroy ends
 * the loop and broadcasts a restart request.
 */
package com.weldaria.controlcenter.myservice;

import android.app.ActivityManager;
import android.app.Notification;
import android.app.Service;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.support.annotation.Nullable;
import android.util.Log;

import com.controlcenter.iphone.controlpanel.R;
import com.weldaria.controlcenter.SonyPackages;
import com.weldaria.controlcenter.panel.PrefKeys;
import com.weldaria.controlcenter.receiver_0.MyReceiver_0;

import java.util.HashSet;
import java.util.Set;

public class ServiceCheckSony_0 extends Service {
    private ActivityManager activityManager;
    private SharedPreferences prefs;
    private SharedPreferences.Editor prefsEditor;
    private boolean running;
    private Handler handler = new Handler();
    private boolean checkPending = false;
    /**
     * One shared Runnable instance, so removeCallbacks in onStartCommand can find and drop a
     * pending check.
     */
    Runnable checkRunnable = new SonyCheckRunnable(this);

    public void checkForeground() {

        String[] pkgNames;

        // API 21 and up ask SonyPackages for the front package; API 20 and below read the top
        // activity of the most recent running task.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.KITKAT_WATCH) {
            pkgNames = getForegroundPackages();
        } else {
            pkgNames = getTopPackage();
        }
        if (pkgNames != null) {
            for (final String pkgName : pkgNames) {
                Log.e("checkSony", "checkSony: " + pkgName);
                // A null entry is skipped; HashSet keeps null, so getForegroundPackages can yield
                // one.
                if (pkgName == null) {
                    continue;
                }
                try {
                    if (pkgName.equals("com.sonyericsson.android.camera")) {
                        // Sony camera in front: stop the control overlay and remember why
                        if (MyReceiver_0.isControlServiceRunning(this)) {
                            // commit writes synchronously, so the flag is stored before the
                            // overlay stops, and MyReceiver_0 declines to restart the overlay
                            // while this flag is set.
                            prefsEditor.putBoolean(PrefKeys.PAUSED_BY_SONY_CAMERA, true);
                            prefsEditor.commit();

                            Intent stopIntent = new Intent("STOP");
                            sendBroadcast(stopIntent);

                            Intent controlIntent = new Intent(this, ServiceControl_0.class);
                            stopService(controlIntent);
                        }
                    } else {
                        // Sony camera left: bring the control overlay back if it was stopped for it
                        if (!MyReceiver_0.isControlServiceRunning(this) && prefs.getBoolean(PrefKeys.PAUSED_BY_SONY_CAMERA, false)) {
                            // Clearing the flag before starting lets MyReceiver_0 restart the
                            // overlay again on later broadcasts.
                            prefsEditor.putBoolean(PrefKeys.PAUSED_BY_SONY_CAMERA, false);
                            prefsEditor.commit();
                            Intent controlIntent = new Intent(this, ServiceControl_0.class);
                            startService(controlIntent);
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
        if (pkgNames.length == 0) {
            ActivityManager.RunningTaskInfo foregroundTask;
            foregroundTask = activityManager.getRunningTasks(1).get(0);
            String foregroundTaskActivityName = foregroundTask.topActivity.getPackageName();
            PackageManager pm = getPackageManager();
            PackageInfo foregroundAppPackageInfo = null;
            try {
                foregroundAppPackageInfo = pm.getPackageInfo(foregroundTaskActivityName, 0);
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            }
            String build = foregroundAppPackageInfo.applicationInfo.packageName;

        }
        // Reposting only while running keeps one check per second; after onDestroy clears running,
        // at most one already-posted check still runs.
        if (running) {
            handler.postDelayed(checkRunnable, 1000);
        }

    }


    String[] getForegroundPackages() {
        Set<String> foregroundPackages = new HashSet<>();
        foregroundPackages.add(SonyPackages.getForegroundPackage());

        // The set drops duplicates; with one entry added, the array has length 1.
        return foregroundPackages.toArray(new String[foregroundPackages.size()]);
    }

    String[] getTopPackage() {
        // getRunningTasks(1) returns at most the most recent task, and get(0) takes it.
        return new String[]{activityManager.getRunningTasks(1).get(0).topActivity.getPackageName()};
    }


    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onDestroy() {
        // Clearing running ends the polling chain; the broadcast lets MyReceiver_0 restart
        // services, and it restarts this one only while the camera pause flag is set.
        running = false;
        super.onDestroy();
        Log.e("checkSony", "onDestroy: ");
        Intent broadcastIntent = new Intent("com.control.ACTION_START_SERVICE");
        sendBroadcast(broadcastIntent);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        prefs = getSharedPreferences("MyPref", MODE_PRIVATE);
        prefsEditor = prefs.edit();
        running = true;
        activityManager = (ActivityManager) getSystemService(ACTIVITY_SERVICE);
        // MyReceiver_0 starts this service with startForegroundService from API 26.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Id 2 keeps this notification separate from the overlay service's id 1.
            startForeground(2, new Notification.Builder(this).setSmallIcon(R.drawable.ic_camera).build());
        }
        // The first check runs one second after the start; a later start command replaces the
        // pending check instead of adding a second loop.
        handler.removeCallbacks(checkRunnable);
        handler.postDelayed(checkRunnable, 1000);
        return super.onStartCommand(intent, flags, startId);
    }
}
