/*
 * Posted by onClick 3500 ms after the clear animation starts: hides the overlay, stops the frames
 * and turns the drop in used-RAM percent into MiB freed; with no drop it marks RAM good and stamps
 * the time, opening the 15-minute window.
 */
package com.weldaria.controlcenter.panel;

import android.graphics.drawable.AnimationDrawable;
import android.view.View;
import android.widget.Toast;

class RamClearTask implements Runnable {
    final AnimationDrawable background;
    final long ramUsedBefore;
    final PagerControlPanel panel;

    RamClearTask(PagerControlPanel panel, AnimationDrawable background, long ramUsedBefore) {
        this.panel = panel;
        this.background = background;
        this.ramUsedBefore = ramUsedBefore;
    }

    @Override
    public void run() {
        panel.clearLayout.setVisibility(View.INVISIBLE);
        background.stop();

        // Example: 60% down to 50% with 4,000,000 KiB gives 10 * 40,000 / 1024 = 390 MiB.
        long bonusMemory = (ramUsedBefore - panel.ramUsedPercent) * (panel.totalMemory/100)/1024 ;
        if(bonusMemory > 0 ) {
            Toast.makeText(panel.context, "Clear your RAM complete (Clear: " + bonusMemory + "Mb)", Toast.LENGTH_SHORT).show();
        } else{
            panel.ramGood = true;
            panel.lastRamClearTime = System.currentTimeMillis();
            Toast.makeText(panel.context, "Your Ram is very GOOD. Don't need clear Ram. Thank!", Toast.LENGTH_SHORT).show();
        }
    }
}
