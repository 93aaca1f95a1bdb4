/*
 * Runnable posted by BrightnessListener that runs a BrightnessWriteTask through a Thread's run
 * method, repeating the brightness write.
 */
package com.weldaria.controlcenter.panel;

class BrightnessPostTask implements Runnable {
    final BrightnessListener listener;
    final int progress;

    BrightnessPostTask(BrightnessListener listener, int progress) {
        this.listener = listener;
        this.progress = progress;
    }

    @Override
    public void run() {
        new Thread(new BrightnessWriteTask(this)).run();
    }
}
