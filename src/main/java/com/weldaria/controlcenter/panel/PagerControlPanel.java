/*
 * Binds a quick-settings panel to system state: construction finds the views in two inflated
 * layouts, registers this object as click listener, starts StatusUpdater and syncs icons through
 * refreshStates. onClick routes taps to toggles for Wi-Fi, Bluetooth, ringer mode, auto-rotate and
 * torch, or to activity launches. wifiOn, bluetoothOn and flashOn cache the last known state and
 * drive their toggles, while sound and rotation re-read the system each time. StatusUpdater and
 * RamClearTask read and write the package-visible RAM, CPU and overlay fields.
 */
package com.weldaria.controlcenter.panel;

import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.AnimationDrawable;
import android.hardware.Camera;
import android.media.AudioManager;
import android.net.wifi.WifiManager;
import android.os.Handler;
import android.provider.AlarmClock;
import android.provider.MediaStore;
import android.provider.Settings;
import android.provider.Settings.SettingNotFoundException;
import android.support.v7.widget.CardView;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.controlcenter.iphone.controlpanel.R;
import com.weldaria.controlcenter.CalculatorLauncher;
import com.weldaria.controlcenter.PanelBroadcaster;

import java.io.BufferedReader;
import java.text.DecimalFormat;

public class PagerControlPanel implements View.OnClickListener {

    private final PanelBroadcaster broadcaster;
    private ImageView backgroundImage;
    private ImageView homeIcon;
    private ImageView wifiIcon;
    private ImageView bluetoothIcon;
    private ImageView soundIcon;
    private ImageView rotateIcon;
    private ImageView flashIcon;
    private SeekBar brightnessBar;
    private ImageView infoIconLeft;
    private ImageView infoIconRight;
    private ImageView timerIcon;
    private ImageView calculatorIcon;
    private ImageView cameraIcon;
    private ImageView settingsIcon;
    /**
     * toggleWifi decides from this flag, not from WifiManager, so a change made outside the panel
     * is only picked up when refreshStates runs updateWifiIcon.
     */
    private boolean wifiOn;
    private boolean bluetoothOn;
    private float brightness;
    private boolean flashOn;

    private ImageView clearIcon;

    LinearLayout clearLayout;
    Context context;
    TextView ramText;
    TextView memoryText;
    TextView cpuText;
    TextView batteryText;

    /**
     * Written by StatusUpdater: busy and total are the latest /proc/stat sums, the _previous pair
     * holds the sample before, and a total_previous of 0 means no earlier sample exists yet.
     */
    BufferedReader stat_reader;
    String[] tokenized_str;
    long busy;
    long total;
    long busy_previous = 0;
    long total_previous = 0;
    float cpu;
    long cpu_busy;
    long cpu_total;
    /**
     * Total RAM in KiB and used RAM as a whole percent, both set by StatusUpdater and read by
     * RamClearTask to estimate freed memory.
     */
    long totalMemory;
    long ramUsedPercent;
    /**
     * Static, so one Handler is shared by every panel; StatusUpdater reposts itself here every
     * 3000 ms.
     */
    static Handler mainHandler = new Handler();

    long lastRamClearTime; // if Ram is good, check again after 15 minutes
    boolean ramGood; //check Ram

    private CardView cardView;
    private View panelView;
    private View clearView;
    /**
     * Held open only while the torch is on; opened by toggleFlash and released by it or by the
     * camera-launch click.
     */
    private Camera camera;
    private Camera.Parameters cameraParams;

    public PagerControlPanel(Context c, View v, View clearView) {
        broadcaster = new PanelBroadcaster(c);
        panelView = v;
        context = c;
        this.clearView = clearView;
        // Backdated by 15 minutes so any home click after construction finds the window expired
        // and resets ramGood.
        lastRamClearTime = System.currentTimeMillis() - 15*60000;
        // context, panelView and clearView are assigned first because initViews and the
        // refreshStates call it makes read them.
        initViews();
    }

    /**
     * Forces manual brightness mode, then copies SCREEN_BRIGHTNESS into the bar; if the read
     * fails, brightness keeps its previous value, initially 0.
     */
    private void loadBrightness() {
        Settings.System.putInt(context.getContentResolver(),
                Settings.System.SCREEN_BRIGHTNESS_MODE,
                Settings.System.SCREEN_BRIGHTNESS_MODE_MANUAL);
        // get screen brightness from system
        // get the brightness
        try {
            brightness = Settings.System.getInt(context.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS);
        } catch (Settings.SettingNotFoundException e) {
            e.printStackTrace();
        }
        // set the progress value
        brightnessBar.setMax(255);
        // When this differs from the bar's current progress it fires BrightnessListener, which
        // writes the same value back to the setting.
        brightnessBar.setProgress((int)brightness);
    }

    /**
     * Finds the clear overlay in clearView and everything else in panelView, wires listeners,
     * starts status sampling and syncs icons last; the brightness listener is attached before
     * refreshStates, so the first loadBrightness already goes through it.
     */
    private void initViews() {

        clearLayout = clearView.findViewById(R.id.layout_clear);
        clearIcon = clearView.findViewById(R.id.iv_clear_activity_clear);

        cardView = panelView.findViewById(R.id.newsCardView);
        backgroundImage = panelView.findViewById(R.id.iv_bg_cardview);
        homeIcon = panelView.findViewById(R.id.iv_pager_control_home);
        wifiIcon = panelView.findViewById(R.id.iv_pager_control_wifi);
        bluetoothIcon = panelView.findViewById(R.id.iv_pager_control_bluetooth);
        soundIcon = panelView.findViewById(R.id.iv_pager_control_sound);
        rotateIcon = panelView.findViewById(R.id.iv_pager_control_rotate);
        brightnessBar = panelView.findViewById(R.id.seek_pager_control_brightness);
        infoIconLeft = panelView.findViewById(R.id.imageView1);
        infoIconRight = panelView.findViewById(R.id.imageView2);
        ramText = panelView.findViewById(R.id.tv_pager_control_ram);
        memoryText = panelView.findViewById(R.id.tv_pager_control_memory);
        cpuText = panelView.findViewById(R.id.tv_pager_control_cpu);
        batteryText = panelView.findViewById(R.id.tv_pager_control_battery);
        flashIcon = panelView.findViewById(R.id.iv_pager_control_flash);
        timerIcon = panelView.findViewById(R.id.iv_pager_control_timer);
        calculatorIcon = panelView.findViewById(R.id.iv_pager_control_caculator);
        cameraIcon = panelView.findViewById(R.id.iv_pager_control_camera);
        settingsIcon = panelView.findViewById(R.id.iv_pager_control_setting);

        settingsIcon.setOnClickListener(this);
        backgroundImage.setOnClickListener(this);
        homeIcon.setOnClickListener(this);
        wifiIcon.setOnClickListener(this);
        bluetoothIcon.setOnClickListener(this);
        soundIcon.setOnClickListener(this);
        rotateIcon.setOnClickListener(this);

        try {
            setupBrightnessListener();
        } catch (Settings.SettingNotFoundException e) {
            e.printStackTrace();
        }
        infoIconLeft.setOnClickListener(this);
        infoIconRight.setOnClickListener(this);
        flashIcon.setOnClickListener(this);


        timerIcon.setOnClickListener(this);
        calculatorIcon.setOnClickListener(this);
        cameraIcon.setOnClickListener(this);


        // The first StatusUpdater run executes on this thread; each later run is posted to
        // mainHandler by the updater itself.
        Thread status_update_thread = new Thread(statusUpdater);
        status_update_thread.start();

        refreshStates();
    }

    /**
     * One decimal place with at least one integer digit, e.g. 37.5 gives "37.5" and 5 gives "5.0".
     */
    DecimalFormat percentFormat = new DecimalFormat("##0.0");
    /**
     * Field initialisers run before the constructor body, so this Runnable exists when initViews
     * starts its thread.
     */
    public Runnable statusUpdater = new StatusUpdater(this);

    /**
     * Bounds a percentage to 0 to 100, e.g. 104.3 becomes 100 and -2 becomes 0; NaN passes through
     * because both comparisons are false.
     */
    final float clamp(float f) {
        if(f>100)
            f = 100;
        else if(f < 0)
            f = 0;
        return f;
    }

    private void updateBluetoothIcon() {
        if (BluetoothAdapter.getDefaultAdapter().isEnabled()) {
            bluetoothOn = true;
            bluetoothIcon.setImageResource(R.drawable.ic_bluetooth_checked);
        } else {
            bluetoothOn = false;
            bluetoothIcon.setImageResource(R.drawable.ic_bluetooth_normal);
        }
    }

    private void updateWifiIcon() {
        WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);

        if (!wifiManager.isWifiEnabled()) {
            wifiIcon.setImageResource(R.drawable.ic_wifi_normal);
            wifiOn = false;
        } else {
            wifiIcon.setImageResource(R.drawable.ic_wifi_checked);
            wifiOn = true;
        }
    }

    /**
     * Maps the three ringer modes to icons; any other mode value leaves the icon unchanged.
     */
    private void updateSoundIcon() {
        AudioManager audioManager = (AudioManager)context.getSystemService(Context.AUDIO_SERVICE);

        switch (audioManager.getRingerMode()) {
            case AudioManager.RINGER_MODE_SILENT:
                soundIcon.setImageResource(R.drawable.ic_mute_checked);
                break;
            case AudioManager.RINGER_MODE_VIBRATE:
                soundIcon.setImageResource(R.drawable.ic_vb);
                break;
            case AudioManager.RINGER_MODE_NORMAL:
                soundIcon.setImageResource(R.drawable.ic_volume);
                break;
        }
    }

    /**
     * Flips Wi-Fi based on the cached wifiOn and sets the icon immediately, without waiting for
     * the manager to report the new state.
     */
    private void toggleWifi() {
        WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);

        if(wifiOn){
            wifiManager.setWifiEnabled(false);
            wifiOn=false;
            wifiIcon.setImageResource(R.drawable.ic_wifi_normal);
        } else {
            wifiOn=true;
            wifiManager.setWifiEnabled(true);
            wifiIcon.setImageResource(R.drawable.ic_wifi_checked);
        }
    }

    /**
     * Re-reads Wi-Fi, rotation, Bluetooth, ringer and brightness into the cached flags and icons,
     * and through loadBrightness also switches brightness to manual mode.
     */
    public void refreshStates() {
        updateWifiIcon();
        updateRotationIcon();
        updateBluetoothIcon();
        updateSoundIcon();
        loadBrightness();
    }

    /**
     * A value of 1 means auto-rotate is on and shows the normal icon; any other value shows the
     * checked lock icon; a missing setting leaves the icon as is.
     */
    public void updateRotationIcon() {
        try {
            int rotation =
                    Settings.System.getInt(context.getContentResolver(), Settings.System.ACCELEROMETER_ROTATION);
            if (rotation == 1) {
                rotateIcon.setImageResource(R.drawable.ic_lock_rotate_normal);
            } else {
                rotateIcon.setImageResource(R.drawable.ic_lock_rotate_checked);
            }

        } catch (SettingNotFoundException e) {
            e.printStackTrace();
        }
    }

    /**
     * The off path reuses the camera and cameraParams opened by the on path, so it depends on
     * flashOn being true only while that camera is held; image levels 0 and 1 mark off and on.
     */
    public void toggleFlash(){
        if (flashOn) {
            flashIcon.setImageLevel(0);
            cameraParams.setFlashMode(Camera.Parameters.FLASH_MODE_OFF);
            camera.setParameters(cameraParams);
            camera.stopPreview();
            if (camera != null) {
                camera.release();
            }
            flashOn = false;
        } else {
            // isCameraBusy opens and releases a camera as a probe; only if that open succeeds is
            // the camera opened again here and put into torch mode with a running preview.
            if (!isCameraBusy()) {
                flashIcon.setImageLevel(1);
                camera = Camera.open();
                cameraParams = camera.getParameters();
                cameraParams.setFlashMode(Camera.Parameters.FLASH_MODE_TORCH);
                camera.setParameters(cameraParams);
                camera.startPreview();
                flashOn = true;
            } else {
                Toast.makeText(context, "Camera your phone is ON, Cannot turn On flash light", Toast.LENGTH_SHORT).show();
            }
        }
    }
    /**
     * Uses the cached bluetoothOn rather than asking the adapter; the flag and icon change
     * whatever enable or disable returns.
     */
    public void toggleBluetooth(){
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        if(bluetoothOn){
            bluetoothOn = false;
            adapter.disable();
            bluetoothIcon.setImageResource(R.drawable.ic_bluetooth_normal);
            Log.e("setBluetooth", "setBluetooth: oFF");
        } else {
            bluetoothIcon.setImageResource(R.drawable.ic_bluetooth_checked);
            bluetoothOn = true;
            Log.e("setBluetooth", "setBluetooth: one");
            adapter.enable();
        }

    }

    /**
     * Re-reads the setting each time: 1 becomes 0 with the checked lock icon, any other value
     * becomes 1 with the normal icon, matching updateRotationIcon.
     */
    public void toggleRotation(){

        try {

            int rotation =
                    Settings.System.getInt(context.getContentResolver(), Settings.System.ACCELEROMETER_ROTATION);

            if (rotation == 1) {

                Settings.System.putInt(context.getContentResolver(), Settings.System.ACCELEROMETER_ROTATION, 0);
                rotateIcon.setImageResource(R.drawable.ic_lock_rotate_checked);
            } else {
                Settings.System.putInt(context.getContentResolver(), Settings.System.ACCELEROMETER_ROTATION, 1);
                rotateIcon.setImageResource(R.drawable.ic_lock_rotate_normal);
            }

        } catch (SettingNotFoundException e) {

            e.printStackTrace();
        }



    }

    /**
     * Cycles the ringer from normal to vibrate to silent and back to normal, reading the current
     * mode each time instead of caching it.
     */
    public void toggleSound(){
        AudioManager audioManager = (AudioManager)context.getSystemService(Context.AUDIO_SERVICE);

        switch (audioManager.getRingerMode()) {
            case AudioManager.RINGER_MODE_SILENT:
                soundIcon.setImageResource(R.drawable.ic_volume);
                audioManager.setRingerMode(AudioManager.RINGER_MODE_NORMAL);
                break;
            case AudioManager.RINGER_MODE_VIBRATE:
                audioManager.setRingerMode(AudioManager.RINGER_MODE_SILENT);
                soundIcon.setImageResource(R.drawable.ic_mute_checked);
                break;
            case AudioManager.RINGER_MODE_NORMAL:
                audioManager.setRingerMode(AudioManager.RINGER_MODE_VIBRATE);
                soundIcon.setImageResource(R.drawable.ic_vb);
                break;
        }


    }

    /**
     * Camera.open throws a RuntimeException when the camera is in use or cannot be opened, which
     * counts as busy; the finally block releases any camera that did open.
     */
    public boolean isCameraBusy() {
        boolean ret;
        Camera camera = null;
        try {
            camera = Camera.open();
            ret = false;
        } catch (RuntimeException e) {
            ret = true;
        } finally {
            if (camera != null) camera.release();
        }
        return ret;
    }

    public void setupBrightnessListener() throws SettingNotFoundException {
        brightnessBar.setOnSeekBarChangeListener(new BrightnessListener(this));
    }



    /**
     * Dispatches on the clicked view's id; the background and the two info icons are registered as
     * listeners but have no case, so their clicks do nothing.
     */
    @Override
    public void onClick(View v) {

        switch (v.getId()) {

            case R.id.iv_pager_control_wifi:
                toggleWifi();
                break;
            case R.id.iv_pager_control_bluetooth:
                toggleBluetooth();
                break;

            case R.id.iv_pager_control_sound:
                toggleSound();
                break;

            case R.id.iv_pager_control_rotate:
                toggleRotation();
                break;
                
            case R.id.iv_pager_control_home:
                // 15*60000 is 900,000 ms; once that long has passed since the last good check,
                // ramGood is reset so a clear runs again.
                if((System.currentTimeMillis() - lastRamClearTime) > 15*60000){
                    ramGood = false;
                }
                if(ramGood){
                    Toast.makeText(context, "Your Ram is very GOOD. Don't need clear Ram. Thank!", Toast.LENGTH_SHORT).show();

                } else {
                    // Snapshot taken before the clear; StatusUpdater refreshes ramUsedPercent
                    // every 3000 ms, so RamClearTask, 3500 ms later, can compare it against a
                    // newer sample.
                    final long usedMemoryBackup = ramUsedPercent;



                    clearLayout.setVisibility(View.VISIBLE);
                    // The background is cast to AnimationDrawable below, so this resource has to
                    // be a frame animation.
                    clearIcon.setBackgroundResource(R.drawable.animation_clear_ram);
                    final AnimationDrawable frameAnimation =
                            (AnimationDrawable) clearIcon.getBackground();
                    Handler handler =  new Handler();
                    // The 3500 ms delay equals the slide's duration, so RamClearTask hides the
                    // overlay and stops the frames as the slide ends.
                    handler.postDelayed(new RamClearTask(this, frameAnimation, usedMemoryBackup), 3500);  // time for load


                    broadcaster.broadcastPanelState();
                    frameAnimation.start();
                    AnimatorSet set = new AnimatorSet();
                    // Slides the icon in from two widths to the left, e.g. a 120 px icon starts at
                    // -240; an icon not yet laid out has width 0 and does not move.
                    set.playTogether(
                            ObjectAnimator.ofFloat(clearIcon, "translationX", -2*clearIcon.getWidth(), 0).setDuration(3500));
                    set.start();
                }
                break;

            case R.id.iv_pager_control_timer:
                Intent timerIntent = new Intent(AlarmClock.ACTION_SHOW_ALARMS);
                timerIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(timerIntent);
                // Each launch case also broadcasts PrefKeys.PANEL_ACTION; the settings case sends
                // it before starting the activity, the others after.
                context.sendBroadcast(new Intent(PrefKeys.PANEL_ACTION));
                break;

            case R.id.iv_pager_control_caculator:
                Intent calculatorIntent = CalculatorLauncher.createIntent(context);
                calculatorIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(calculatorIntent);
                context.sendBroadcast(new Intent(PrefKeys.PANEL_ACTION));
                break;

            case R.id.iv_pager_control_flash:
                toggleFlash();
                break;

            case R.id.iv_pager_control_camera:
                // Turns the torch off the same way toggleFlash does, releasing the held camera
                // before the capture activity starts.
                if (flashOn) {
                    flashIcon.setImageLevel(0);
                    cameraParams.setFlashMode(Camera.Parameters.FLASH_MODE_OFF);
                    camera.setParameters(cameraParams);
                    camera.stopPreview();
                    if (camera != null) {
                        camera.release();
                    }
                    flashOn = false;
                }
                Intent cameraIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                cameraIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(cameraIntent);
                context.sendBroadcast(new Intent(PrefKeys.PANEL_ACTION));
                break;

            case R.id.iv_pager_control_setting:
                Intent settingsIntent = new Intent(Settings.ACTION_SETTINGS);
                settingsIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.sendBroadcast(new Intent(PrefKeys.PANEL_ACTION));
                context.startActivity(settingsIntent);

                break;
        }


    }
}
