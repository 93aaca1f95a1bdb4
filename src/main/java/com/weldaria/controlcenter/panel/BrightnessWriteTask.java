/*
 * Logs the captured progress and writes it to SCREEN_BRIGHTNESS, reaching the Context through its
 * BrightnessPostTask, listener and panel.
 */
package com.weldaria.controlcenter.panel;

import android.provider.Settings;
import android.util.Log;

class BrightnessWriteTask implements Runnable {

    final BrightnessPostTask task;

    BrightnessWriteTask(BrightnessPostTask task) {
        this.task = task;
    }

    @Override
    public void run() {
        Log.d("PagerControlPanel_0", task.progress +"");
        Settings.System.putInt(task.listener.panel.context.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS, task.progress);
    }

}
