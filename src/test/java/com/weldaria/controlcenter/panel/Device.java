/*
 * Sets the figures the panel reads, battery, storage and RAM, through Robolectric shadows, and
 * plays Android's part in starting queued services and listing the ControlPanelView overlays.
 * Tests call setUp first, then start the services, then awaitStatusPass before reading any
 * readout.
 */
package com.weldaria.controlcenter.panel;

import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Application;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.BatteryManager;
import android.os.Environment;
import android.os.Looper;
import android.view.View;

import com.weldaria.controlcenter.ControlPanelView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.util.ArrayList;
import java.util.List;

/**
 * Plays Android's part for the tests and the Start run: the device's figures, the services that
 * the app asks for, and the overlay in the window manager.
 */
public class Device {
    /**
     * 1024 cubed, which is 1073741824 bytes.
     */
    public static final long GIB = 1024L * 1024 * 1024;

    /** Battery at 80%, 30 of 128 blocks of storage free, 4 GiB of RAM with availMem free. */
    public static void setUp(long availMem) {
        Application app = RuntimeEnvironment.getApplication();
        // Sent as a sticky broadcast, so registering a null receiver for ACTION_BATTERY_CHANGED
        // returns this intent with level 80.
        app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_LEVEL, 80));
        // 128 blocks with 30 free and 30 available, so 98 of 128 are used. 98 / 128 = 76.6%, which
        // PanelTest reads as 77%.
        ShadowStatFs.registerStats(Environment.getDataDirectory(), 128, 30, 30);
        setAvailMem(availMem);
    }

    public static void setAvailMem(long availMem) {
        ActivityManager.MemoryInfo memoryInfo = new ActivityManager.MemoryInfo();
        // With a total of 4 GiB, setUp(GIB) gives 3 of 4 GiB used (75%), and setAvailMem(2 GiB)
        // gives 50%.
        memoryInfo.totalMem = 4 * GIB;
        memoryInfo.availMem = availMem;
        shadowOf((ActivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.ACTIVITY_SERVICE)).setMemoryInfo(memoryInfo);
    }

    /** Creates and starts each service that was asked to start, as Android would. */
    @SuppressWarnings("unchecked")
    public static void runStartedServices() throws Exception {
        Intent intent;
        // getNextStartedService removes each intent it returns, so the loop ends when the queue is
        // empty. Services requested while an earlier one is created are run too.
        while ((intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
            Class<? extends Service> type = (Class<? extends Service>) Class.forName(intent.getComponent().getClassName());
            // Built with the requesting intent so the service sees its extras, then created and
            // started with flags 0 and start id 1, in Android's order.
            Robolectric.buildService(type, intent).create().startCommand(0, 1);
            // Each overlay's first status pass finishes before the next service starts.
            awaitStatusPass();
        }
    }

    /** The class names of the services that were asked to start, oldest first. */
    public static List<String> startedServices() {
        List<String> started = new ArrayList<>();
        // getAllStartedServices leaves the queue in place, unlike getNextStartedService, so this
        // can be called before runStartedServices.
        for (Intent intent : shadowOf(RuntimeEnvironment.getApplication()).getAllStartedServices()) {
            started.add(intent.getComponent().getClassName());
        }
        return started;
    }

    /** The first status pass runs on a thread of its own: waits for it, then runs the main looper. */
    public static void awaitStatusPass() throws InterruptedException {
        // Polls every 10 ms, up to 1000 times (10 s), until the panel's main handler holds a
        // message with what 0. With no overlay there is nothing to wait for, and the loop ends at
        // once.
        for (int i = 0; i < 1000 && !overlays().isEmpty() && !PagerControlPanel.mainHandler.hasMessages(0); i++) {
            Thread.sleep(10);
        }
        // Running the main looper then hands the queued results to the views.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The overlays that ServiceControl_0 has added to the window manager. */
    public static List<View> overlays() {
        ShadowWindowManagerImpl windowManager = Shadow.extract(RuntimeEnvironment.getApplication()
                .getSystemService(Context.WINDOW_SERVICE));
        List<View> overlays = new ArrayList<>();
        // Only ControlPanelView instances are kept, so other views in the window manager don't
        // count.
        for (View view : windowManager.getViews()) {
            if (view instanceof ControlPanelView) {
                overlays.add(view);
            }
        }
        return overlays;
    }
}
