/*
 * Drives the panel through a real overlay. Before each test Device sets fixed figures, brightness
 * 120 and auto-rotate on are written, and ServiceControl_0 is created. Helpers tap a view and idle
 * the main looper so posted work runs, and read back visibility, icon resource, drawable level or
 * text. Each test then compares a system setting or shadow with the matching icon or readout after
 * each tap.
 */
package com.weldaria.controlcenter.panel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.hardware.Camera;
import android.media.AudioManager;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.provider.AlarmClock;
import android.provider.MediaStore;
import android.provider.Settings;
import android.view.View;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.controlcenter.iphone.controlpanel.R;
import com.weldaria.controlcenter.CalculatorLauncher;
import com.weldaria.controlcenter.myservice.ServiceControl_0;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;

/**
 * The panel's controls, used as a user uses them: through the overlay that ServiceControl_0 adds.
 */
@RunWith(RobolectricTestRunner.class)
public class PanelTest {
    /**
     * Compared as exact text with the toast shown when a clear isn't needed.
     */
    private static final String RAM_GOOD = "Your Ram is very GOOD. Don't need clear Ram. Thank!";
    private final Context app = RuntimeEnvironment.getApplication();
    private final ContentResolver resolver = app.getContentResolver();
    private View overlay;

    @Before
    public void openOverlay() throws Exception {
        Device.setUp(Device.GIB);
        // Written before the panel is first opened, so its refresh reads these values.
        Settings.System.putInt(resolver, Settings.System.SCREEN_BRIGHTNESS, 120);
        Settings.System.putInt(resolver, Settings.System.ACCELEROMETER_ROTATION, 1);
        // Only created, not started: onCreate is enough to add the overlay.
        Robolectric.buildService(ServiceControl_0.class).create();
        Device.awaitStatusPass();
        overlay = Device.overlays().get(0);
    }

    private void tap(int id) {
        // performClick runs the listener at once, and idling then runs whatever it posted.
        overlay.findViewById(id).performClick();
        idle();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private boolean panelOpen() {
        return overlay.findViewById(R.id.newsCardView).getVisibility() == View.VISIBLE;
    }

    private int icon(int id) {
        // getCreatedFromResId gives the resource the ImageView's drawable came from, so icons
        // compare as R.drawable ids.
        return shadowOf(((ImageView) overlay.findViewById(id)).getDrawable()).getCreatedFromResId();
    }

    private int flashLevel() {
        // The torch's state shows as the drawable level: 1 after turning on and 0 after turning
        // off, per the checks below.
        return ((ImageView) overlay.findViewById(R.id.iv_pager_control_flash)).getDrawable().getLevel();
    }

    private String text(int id) {
        return ((TextView) overlay.findViewById(id)).getText().toString();
    }

    @Test
    public void handleOpensWithCurrentStatesAndCloses() {
        ((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).setWifiEnabled(true);
        // Wi-Fi was turned on while the panel was closed, and the icon must still show it once the
        // handle opens the panel.
        assertFalse(panelOpen());
        tap(R.id.tv_handle);
        assertTrue(panelOpen());
        assertEquals(R.drawable.ic_wifi_checked, icon(R.id.iv_pager_control_wifi));
        // Auto-rotate is 1 from openOverlay and shows the normal icon. The checked icon belongs to
        // 0, as the rotate taps below show.
        assertEquals(R.drawable.ic_lock_rotate_normal, icon(R.id.iv_pager_control_rotate));
        tap(R.id.tv_handle);
        assertFalse(panelOpen());

        // Opened again, then the close broadcast must hide the panel without a tap.
        tap(R.id.tv_handle);
        app.sendBroadcast(new Intent(PrefKeys.PANEL_ACTION));
        idle();
        assertFalse(panelOpen());
    }

    @Test
    public void togglesSwitchWifiBluetoothRotationAndTorch() {
        WifiManager wifi = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
        // Starts with Wi-Fi off, so the first tap must turn it on and the second off.
        wifi.setWifiEnabled(false);
        tap(R.id.tv_handle);
        tap(R.id.iv_pager_control_wifi);
        assertTrue(wifi.isWifiEnabled());
        assertEquals(R.drawable.ic_wifi_checked, icon(R.id.iv_pager_control_wifi));
        tap(R.id.iv_pager_control_wifi);
        assertFalse(wifi.isWifiEnabled());
        assertEquals(R.drawable.ic_wifi_normal, icon(R.id.iv_pager_control_wifi));

        // The shadow adapter starts disabled, so the first tap enables it.
        tap(R.id.iv_pager_control_bluetooth);
        assertTrue(BluetoothAdapter.getDefaultAdapter().isEnabled());
        assertEquals(R.drawable.ic_bluetooth_checked, icon(R.id.iv_pager_control_bluetooth));
        tap(R.id.iv_pager_control_bluetooth);
        assertFalse(BluetoothAdapter.getDefaultAdapter().isEnabled());
        assertEquals(R.drawable.ic_bluetooth_normal, icon(R.id.iv_pager_control_bluetooth));

        // Auto-rotate was 1, so the tap writes 0 and shows the checked lock icon, and the next tap
        // writes 1 back.
        tap(R.id.iv_pager_control_rotate);
        assertEquals(0, Settings.System.getInt(resolver, Settings.System.ACCELEROMETER_ROTATION, -1));
        assertEquals(R.drawable.ic_lock_rotate_checked, icon(R.id.iv_pager_control_rotate));
        tap(R.id.iv_pager_control_rotate);
        assertEquals(1, Settings.System.getInt(resolver, Settings.System.ACCELEROMETER_ROTATION, -1));

        // The torch is checked through the camera's flash mode: torch after the first tap, off
        // after the second.
        tap(R.id.iv_pager_control_flash);
        assertEquals(Camera.Parameters.FLASH_MODE_TORCH, Camera.open().getParameters().getFlashMode());
        assertEquals(1, flashLevel());
        tap(R.id.iv_pager_control_flash);
        assertEquals(Camera.Parameters.FLASH_MODE_OFF, Camera.open().getParameters().getFlashMode());
        assertEquals(0, flashLevel());
    }

    /** A camera that another app holds. */
    @Implements(Camera.class)
    public static class ShadowBusyCamera {
        @Implementation
        protected static Camera open() {
            // Every open throws, as it does on a device when another client holds the camera.
            throw new RuntimeException("camera in use");
        }
    }

    @Test
    @Config(shadows = ShadowBusyCamera.class)
    public void torchTellsWhenTheCameraIsBusy() {
        tap(R.id.tv_handle);
        tap(R.id.iv_pager_control_flash);
        assertEquals("Camera your phone is ON, Cannot turn On flash light", ShadowToast.getTextOfLatestToast());
        // The level stays 0 because the torch never came on.
        assertEquals(0, flashLevel());
    }

    @Test
    public void soundCyclesNormalVibrateSilent() {
        AudioManager audio = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
        audio.setRingerMode(AudioManager.RINGER_MODE_NORMAL);
        tap(R.id.tv_handle);
        assertEquals(R.drawable.ic_volume, icon(R.id.iv_pager_control_sound));
        // Each row holds the ringer mode and icon expected after one more tap, starting from
        // normal: vibrate, silent, then normal again.
        int[][] steps = {
                {AudioManager.RINGER_MODE_VIBRATE, R.drawable.ic_vb},
                {AudioManager.RINGER_MODE_SILENT, R.drawable.ic_mute_checked},
                {AudioManager.RINGER_MODE_NORMAL, R.drawable.ic_volume}};
        for (int[] step : steps) {
            tap(R.id.iv_pager_control_sound);
            assertEquals(step[0], audio.getRingerMode());
            assertEquals(step[1], icon(R.id.iv_pager_control_sound));
        }
    }

    @Test
    public void brightnessBarShowsAndWritesTheSetting() throws Exception {
        // Starts in automatic mode so that opening the panel is seen switching it to manual.
        Settings.System.putInt(resolver, Settings.System.SCREEN_BRIGHTNESS_MODE,
                Settings.System.SCREEN_BRIGHTNESS_MODE_AUTOMATIC);
        tap(R.id.tv_handle);
        SeekBar bar = overlay.findViewById(R.id.seek_pager_control_brightness);
        // Range 0 to 255, the platform's scale for SCREEN_BRIGHTNESS, starting at the 120 written
        // in openOverlay.
        assertEquals(255, bar.getMax());
        assertEquals(120, bar.getProgress());
        assertEquals(Settings.System.SCREEN_BRIGHTNESS_MODE_MANUAL,
                Settings.System.getInt(resolver, Settings.System.SCREEN_BRIGHTNESS_MODE));

        // A change made in code, with fromUser false, must still write the setting.
        bar.setProgress(200);
        idle();
        assertEquals(200, Settings.System.getInt(resolver, Settings.System.SCREEN_BRIGHTNESS));
    }

    @Test
    public void shortcutsStartTheirActivityAndCloseThePanel() {
        // Each row pairs a view with the action its started intent must carry. The calculator row
        // takes the action from CalculatorLauncher's own intent, which is ACTION_MAIN.
        Object[][] shortcuts = {
                {R.id.iv_pager_control_timer, AlarmClock.ACTION_SHOW_ALARMS},
                {R.id.iv_pager_control_caculator, CalculatorLauncher.createIntent(app).getAction()},
                {R.id.iv_pager_control_camera, MediaStore.ACTION_IMAGE_CAPTURE},
                {R.id.iv_pager_control_setting, Settings.ACTION_SETTINGS}};
        for (Object[] shortcut : shortcuts) {
            // Reopened for each shortcut, because launching one closes the panel.
            tap(R.id.tv_handle);
            tap((Integer) shortcut[0]);
            Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            assertEquals(shortcut[1], started.getAction());
            // The start comes from a service's overlay, not an activity, and such starts need
            // FLAG_ACTIVITY_NEW_TASK.
            assertTrue((started.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
            assertFalse(panelOpen());
        }
        tap(R.id.tv_handle);
        // ACTION_MAIN alone doesn't pick out the calculator, so the selector's category is checked
        // as well.
        tap(R.id.iv_pager_control_caculator);
        assertTrue(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()
                .getSelector().hasCategory(Intent.CATEGORY_APP_CALCULATOR));
    }

    @Test
    public void cameraShortcutTurnsTheTorchOffFirst() {
        tap(R.id.tv_handle);
        tap(R.id.iv_pager_control_flash);
        // The torch is on when the camera shortcut is tapped, and it must be off afterwards.
        tap(R.id.iv_pager_control_camera);
        assertEquals(Camera.Parameters.FLASH_MODE_OFF, Camera.open().getParameters().getFlashMode());
        assertEquals(0, flashLevel());
    }

    @Test
    public void statusReadoutsShowTheDeviceFiguresEveryThreeSeconds() {
        // Shown without opening the panel: 80% from the sticky battery level, 77% from 98 of 128
        // blocks, 75% from 3 of 4 GiB, and 0.0% CPU because the first pass has no earlier sample.
        assertEquals("80%", text(R.id.tv_pager_control_battery));
        assertEquals("77%", text(R.id.tv_pager_control_memory));
        assertEquals("75%", text(R.id.tv_pager_control_ram));
        assertEquals("0.0%", text(R.id.tv_pager_control_cpu));

        Device.setAvailMem(2 * Device.GIB);
        // 2900 ms is just short of the three-second period, so 75% remains. The next 100 ms
        // reaches the pass that reads 2 of 4 GiB free, 50%.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2900));
        assertEquals("75%", text(R.id.tv_pager_control_ram));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        assertEquals("50%", text(R.id.tv_pager_control_ram));
    }

    @Test
    public void cpuIsZeroOnTheFirstPassThenTheShareOfBusyTicks() {
        // Read by reflection because controlPanel is package-private in another package.
        PagerControlPanel panel = ReflectionHelpers.getField(overlay, "controlPanel");
        assertEquals(0f, panel.cpu, 0f);
        // On the first pass the previous sample equals the current one, which is why CPU reads 0.
        assertEquals(panel.total, panel.total_previous);
        // Pretend the previous sample was 100000 ticks ago, with 25000 of them busy.
        panel.total_previous -= 100000;
        panel.busy_previous -= 25000;
        // The next pass, 3 s later, compares against the shifted sample: 25000 busy of 100000
        // ticks is 25%. Ticks that really passed can move this slightly, hence the tolerance of 1.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertEquals(25f, panel.cpu, 1f);
        // The readout is the panel's own percentFormat of cpu followed by a percent sign.
        assertEquals(panel.percentFormat.format(panel.cpu) + "%", text(R.id.tv_pager_control_cpu));
    }

    @Test
    public void ramClearAnimatesThenToastsTheMegabytesFreed() {
        tap(R.id.tv_handle);
        // What the clear frees shows in the status pass that runs during the animation.
        Device.setAvailMem(Device.GIB + Device.GIB / 2);
        // Clicked without idling, so the clear layout can be seen before its animation runs.
        overlay.findViewById(R.id.iv_pager_control_home).performClick();
        assertEquals(View.VISIBLE, overlay.findViewById(R.id.layout_clear).getVisibility());

        // 3500 ms covers the animation and the toast that follows. Afterwards the panel is closed
        // and the clear layout is hidden again.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3500));
        assertFalse(panelOpen());
        assertEquals(View.INVISIBLE, overlay.findViewById(R.id.layout_clear).getVisibility());
        // 75% used before, 62% after: 13 points of 4194304 KB.
        assertEquals("Clear your RAM complete (Clear: 532Mb)", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void ramThatDidNotDropIsGoodForFifteenMinutes() {
        tap(R.id.tv_handle);
        // Nothing frees memory here, so used RAM stays at 75% and the clear ends with the good-RAM
        // toast.
        tap(R.id.iv_pager_control_home);
        assertEquals(RAM_GOOD, ShadowToast.getTextOfLatestToast());

        ShadowToast.reset();
        // A second press straight away answers with the toast at once and never shows the clear
        // layout.
        overlay.findViewById(R.id.iv_pager_control_home).performClick();
        assertEquals(RAM_GOOD, ShadowToast.getTextOfLatestToast());
        assertEquals(View.INVISIBLE, overlay.findViewById(R.id.layout_clear).getVisibility());

        PagerControlPanel panel = ReflectionHelpers.getField(overlay, "controlPanel");
        // 15 × 60000 ms moves the last clear back fifteen minutes, so the next press shows the
        // clear layout again.
        panel.lastRamClearTime -= 15 * 60000;
        overlay.findViewById(R.id.iv_pager_control_home).performClick();
        assertEquals(View.VISIBLE, overlay.findViewById(R.id.layout_clear).getVisibility());
    }
}
