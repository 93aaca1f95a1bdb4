/*
 * Follows ServiceControl_0 through its life. Starting it must put it in the foreground, add one
 * overlay and switch brightness to manual mode. Removing its task must schedule a restart alarm
 * one second out. Destroying it must remove the overlay and, through the restart broadcast, lead
 * to the service being asked to start again.
 */
package com.weldaria.controlcenter.myservice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.Settings;

import com.weldaria.controlcenter.panel.Device;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlarmManager;

@RunWith(RobolectricTestRunner.class)
public class ServiceControlTest {

    @Test
    public void overlayServiceAddsThePanelRemovesItAndAsksForRestarts() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Device figures are set before the service is created, because its first status pass
        // reads them.
        Device.setUp(Device.GIB);
        ServiceController<ServiceControl_0> controller = Robolectric.buildService(ServiceControl_0.class).create().startCommand(0, 1);
        // The first status pass runs on a thread of its own, so it is awaited before the overlay
        // is inspected.
        Device.awaitStatusPass();
        // MyReceiver_0 starts it with startForegroundService, so it must go to the foreground.
        assertNotNull(shadowOf(controller.get()).getLastForegroundNotification());
        assertEquals(1, Device.overlays().size());
        // Nothing in this test writes the brightness mode, so manual comes from the service
        // itself.
        assertEquals(Settings.System.SCREEN_BRIGHTNESS_MODE_MANUAL,
                Settings.System.getInt(app.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS_MODE));

        controller.get().onTaskRemoved(new Intent());
        ShadowAlarmManager.ScheduledAlarm alarm =
                shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).getNextScheduledAlarm();
        assertEquals(AlarmManager.ELAPSED_REALTIME, alarm.getType());
        // Robolectric's clock doesn't advance without idling, so the exact sum of now plus 1000 ms
        // can be compared.
        assertEquals(SystemClock.elapsedRealtime() + 1000, alarm.getTriggerAtMs());
        // The alarm's PendingIntent targets the overlay service itself.
        assertEquals(ServiceControl_0.class.getName(),
                shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName());

        controller.destroy();
        // Idling delivers the restart broadcast that destroy sent.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(Device.overlays().isEmpty());
        // The restart broadcast reaches MyReceiver_0, which starts the overlay service again.
        assertEquals(ServiceControl_0.class.getName(),
                shadowOf(app).getNextStartedService().getComponent().getClassName());
    }
}
