/*
 * Tests three parts around the camera pause: the receiver that starts the overlay service, the
 * ServiceCheckSony_0 watcher that stops and restarts it, and SonyPackages reading a fake /proc.
 * Each test points procDir at a fresh temporary folder and writes processes into it. It fakes the
 * running services through the ActivityManager shadow and steps the main looper by hand, so the
 * watcher's timed checks run on demand. The MyPref preferences carry the paused flag between these
 * parts.
 */
package com.weldaria.controlcenter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;

import com.weldaria.controlcenter.myservice.ServiceCheckSony_0;
import com.weldaria.controlcenter.myservice.ServiceControl_0;
import com.weldaria.controlcenter.panel.Device;
import com.weldaria.controlcenter.panel.PrefKeys;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowApplication;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/**
 * The restart receiver, the camera watcher and the foreground app that the watcher reads.
 */
@RunWith(RobolectricTestRunner.class)
public class WatcherTest {
    /**
     * The process name the tests put in the foreground to make the watcher pause the overlay.
     */
    private static final String CAMERA = "com.sonyericsson.android.camera";
    /**
     * The same action StartActivity broadcasts.
     */
    private static final String RESTART = "com.control.ACTION_START_SERVICE";
    @Rule
    public TemporaryFolder proc = new TemporaryFolder();
    private final Application app = RuntimeEnvironment.getApplication();
    private final ShadowApplication shadowApp = shadowOf(app);
    private SharedPreferences prefs;

    @Before
    public void setUp() {
        // Reset before every test, so no test reads the host's real /proc.
        SonyPackages.procDir = proc.getRoot();
        // Same file name and mode as the app's, so flags written here are the ones the receiver
        // and watcher read.
        prefs = app.getSharedPreferences("MyPref", Context.MODE_PRIVATE);
    }

    /** Lays out /proc/PID as Android shows a process there. */
    private void process(int pid, String cmdline, int uid, int oomScoreAdj) throws IOException {
        File dir = new File(proc.getRoot(), String.valueOf(pid));
        dir.mkdirs();
        // Ends with a NUL as the kernel writes cmdline, so getForegroundPackage has a separator to
        // split at.
        Files.write(new File(dir, "cmdline").toPath(), (cmdline + "\0").getBytes(StandardCharsets.UTF_8));
        // Four uid columns (real, effective, saved and filesystem) as the kernel prints them. Only
        // the first is read after splitting.
        Files.write(new File(dir, "status").toPath(),
                ("Name:\tapp\nUid:\t" + uid + "\t" + uid + "\t" + uid + "\t" + uid + "\n").getBytes(StandardCharsets.UTF_8));
        Files.write(new File(dir, "oom_score_adj").toPath(), (oomScoreAdj + "\n").getBytes(StandardCharsets.UTF_8));
    }

    /**
     * Replaces the whole list of running services the shadow reports. With no arguments it reports
     * none, which is how a test says nothing is running.
     */
    private void running(Class<?>... services) {
        List<ActivityManager.RunningServiceInfo> infos = new ArrayList<>();
        for (Class<?> service : services) {
            ActivityManager.RunningServiceInfo info = new ActivityManager.RunningServiceInfo();
            info.service = new ComponentName(app, service);
            infos.add(info);
        }
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setServices(infos);
    }

    /** The services that the broadcast starts. */
    private List<String> receive(String action) {
        // Cleared first, so the result lists only the services this one broadcast asked for.
        shadowApp.clearStartedServices();
        app.sendBroadcast(new Intent(action));
        // Broadcasts are delivered on the main looper, so it must idle before the started services
        // can be read.
        shadowOf(Looper.getMainLooper()).idle();
        return Device.startedServices();
    }

    @Test
    public void receiverStartsTheOverlayWhenDownEnabledAndNotPaused() {
        // Empty preferences at boot count as enabled and not paused, so the overlay service
        // starts.
        assertEquals(List.of(ServiceControl_0.class.getName()), receive(Intent.ACTION_BOOT_COMPLETED));
        running(ServiceControl_0.class);
        // Nothing starts while the overlay service already shows as running.
        assertTrue(receive(RESTART).isEmpty());
        running();
        // With nothing running but control switched off, the receiver again starts nothing.
        prefs.edit().putBoolean(PrefKeys.CONTROL_ENABLED, false).commit();
        assertTrue(receive(RESTART).isEmpty());
    }

    @Test
    public void receiverStartsOnlyTheWatcherWhilePausedByTheCamera() {
        // With the paused flag set, the receiver starts the watcher instead of the overlay, and
        // starts nothing once the watcher runs.
        prefs.edit().putBoolean(PrefKeys.PAUSED_BY_SONY_CAMERA, true).commit();
        assertEquals(List.of(ServiceCheckSony_0.class.getName()), receive(RESTART));
        running(ServiceCheckSony_0.class);
        assertTrue(receive(RESTART).isEmpty());
    }

    @Test
    public void watcherPausesTheOverlayForTheCameraAndRestartsItAfter() throws IOException {
        // Pid 200 runs the camera package under an app uid with score 0, so SonyPackages reports
        // it as the foreground app.
        process(200, CAMERA, 10061, 0);
        running(ServiceControl_0.class, ServiceCheckSony_0.class);
        ServiceController<ServiceCheckSony_0> watcher =
                Robolectric.buildService(ServiceCheckSony_0.class).create().startCommand(0, 1);
        // MyReceiver_0 starts it with startForegroundService, so it must go to the foreground.
        assertNotNull(shadowOf(watcher.get()).getLastForegroundNotification());
        // idleFor runs every message due within one second, which includes the watcher's next
        // check.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // That check sets the paused flag, sends a STOP broadcast and stops the overlay service.
        assertTrue(prefs.getBoolean(PrefKeys.PAUSED_BY_SONY_CAMERA, false));
        assertEquals("STOP", shadowApp.getBroadcastIntents().get(0).getAction());
        assertEquals(ServiceControl_0.class.getName(), shadowApp.getNextStoppedService().getComponent().getClassName());

        // Rewriting the same pid's cmdline puts another app in front. With only the watcher
        // running, the next check clears the flag and starts the overlay service again.
        process(200, "com.example.launcher", 10061, 0);
        running(ServiceCheckSony_0.class);
        // Cleared so that getNextStartedService returns this restart and not an earlier start.
        shadowApp.clearStartedServices();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertFalse(prefs.getBoolean(PrefKeys.PAUSED_BY_SONY_CAMERA, true));
        assertEquals(ServiceControl_0.class.getName(), shadowApp.getNextStartedService().getComponent().getClassName());

        // After onDestroy the pending check runs once and posts no other.
        watcher.destroy();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // The camera is in front again with the overlay running, the state that set the flag
        // before. The flag staying false over three seconds shows that no check ran.
        process(200, CAMERA, 10061, 0);
        running(ServiceControl_0.class);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertFalse(prefs.getBoolean(PrefKeys.PAUSED_BY_SONY_CAMERA, false));
    }

    @Test
    public void foregroundPackageIsTheForegroundAppProcess() throws IOException {
        // self has no files, so reading it would throw, but the name check skips it first.
        new File(proc.getRoot(), "self").mkdirs();
        // system_server has score 0 but uid 1000, and the music app has an app uid but score 900.
        // Neither counts, so the result is null.
        process(1, "system_server", 1000, 0);
        process(300, "com.example.music", 10070, 900);
        assertNull(SonyPackages.getForegroundPackage());

        // An app-uid process with score 0 is the only one that passes, whatever order listFiles
        // returns.
        process(400, CAMERA, 10061, 0);
        assertEquals(CAMERA, SonyPackages.getForegroundPackage());
    }
}
