/*
 * Writes the seek bar's progress straight into the system SCREEN_BRIGHTNESS setting, then posts a
 * BrightnessPostTask that writes the same value again later.
 */
package com.weldaria.controlcenter.panel;

import android.os.Handler;
import android.provider.Settings;
import android.widget.SeekBar;

class BrightnessListener implements SeekBar.OnSeekBarChangeListener {
    final PagerControlPanel panel;

    BrightnessListener(PagerControlPanel panel) {
        this.panel = panel;
    }
    // during progress
    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        // set the screen brightness
        Settings.System.putInt(panel.context.getContentResolver(),
                Settings.System.SCREEN_BRIGHTNESS, progress);

        // fromUser is not checked, so progress set in code, such as by loadBrightness, is written
        // too; the no-argument Handler posts to the calling thread's looper.
        new Handler().post(new BrightnessPostTask(this, progress));

    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {

    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {

    }
}
