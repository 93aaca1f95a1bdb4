/*
 * Samples battery level, data-partition usage, RAM use and CPU load, writes them into the panel's
 * text views and shared fields, and reschedules itself on PagerControlPanel.mainHandler every 3000
 * ms. CPU load needs two samples, so the first run shows 0.0%.
 */
package com.weldaria.controlcenter.panel;

import android.annotation.TargetApi;
import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.BatteryManager;
import android.os.Build;
import android.os.Environment;
import android.os.StatFs;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;

class StatusUpdater implements Runnable {
    final PagerControlPanel panel;

    StatusUpdater(PagerControlPanel panel) {
        this.panel = panel;
    }

    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
    @Override
    public void run() {

        IntentFilter ifilter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
        // Registering a null receiver for the sticky battery broadcast just returns its last
        // intent; a missing level shows as -1%.
        Intent batteryStatus = panel.context.registerReceiver(null, ifilter);
        int level = batteryStatus.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
        panel.batteryText.setText(level +"%");

        File path = Environment.getDataDirectory();
        StatFs stat = new StatFs(path.getPath());
        long blockSize = stat.getBlockSizeLong();
        long availableBlocks = stat.getAvailableBlocksLong();
        long totalBlocks = stat.getBlockCountLong();
        // Integer percent of free blocks, shown as used: e.g. 25 free of 100 total blocks gives
        // 75%.
        long percentage = ((availableBlocks * 100)/totalBlocks);
        panel.memoryText.setText((100-percentage) +"%");

        try {
            ActivityManager actManager = (ActivityManager) panel.context.getSystemService(Context.ACTIVITY_SERVICE);
            ActivityManager.MemoryInfo memInfo = new ActivityManager.MemoryInfo();
            actManager.getMemoryInfo(memInfo);

            // totalMem and availMem are bytes, so RAM is kept in KiB; the used percent truncates,
            // e.g. 2,900 of 4,000 KiB used gives 72.
            panel.totalMemory = memInfo.totalMem/1024;
            long usedMemory =  panel.totalMemory - memInfo.availMem/1024;
            panel.ramUsedPercent = usedMemory * 100 / panel.totalMemory;

            panel.ramText.setText(panel.ramUsedPercent +"%");
        } catch (Exception e) {
            e.printStackTrace();
        }

        try {
            //Read from /proc/stat
            panel.stat_reader = new BufferedReader(new FileReader("/proc/stat"));

            //Split it!
            panel.tokenized_str = panel.stat_reader.readLine().split("[ ]+",9);

            //Calculate!
            panel.busy = Long.parseLong(panel.tokenized_str[1]) +
                    Long.parseLong(panel.tokenized_str[2]) + Long.parseLong(panel.tokenized_str[3]);
            // The first /proc/stat line is the aggregate cpu line: tokens 1 to 3 (user, nice,
            // system) make busy, and idle, iowait, irq and softirq are added for total.
            panel.total = panel.busy + Long.parseLong(panel.tokenized_str[4]) + Long.parseLong(panel.tokenized_str[5]) +
                    Long.parseLong(panel.tokenized_str[6]) + Long.parseLong(panel.tokenized_str[7]);
            //Close the reader, too!
            panel.stat_reader.close();
        } catch (IOException e) {
            e.printStackTrace();
        }

        // Load is the busy share of the change since the previous sample, e.g. busy 1000 to 1030
        // and total 5000 to 5100 gives 30.0%.
        if (panel.total_previous != 0) {
            panel.cpu_total = panel.total - panel.total_previous;
            panel.cpu_busy = panel.busy - panel.busy_previous;

            panel.cpu = panel.clamp((100 * panel.cpu_busy) / (float)panel.cpu_total);
        }
        panel.total_previous = panel.total;
        panel.busy_previous = panel.busy;
        panel.cpuText.setText(panel.percentFormat.format(panel.cpu) + "%");
        PagerControlPanel.mainHandler.postDelayed(this, 3000);
    }
}
