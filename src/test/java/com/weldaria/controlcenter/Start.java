/*
 * Runs a launch as the device would under Robolectric. Device supplies fixed figures, the launcher
 * activity queues services, runStartedServices creates them, and the handle of the first overlay
 * opens the panel. After the status pass is awaited, it prints each readout under its resource
 * name and renders the overlay to a PNG.
 */
package com.weldaria.controlcenter;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.TextView;

import com.controlcenter.iphone.controlpanel.R;
import com.weldaria.controlcenter.panel.Device;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;

/**
 * Starts the app under Robolectric, which stands in for the device: `mvn -B -ntp test -Dtest=Start`.
 * It opens the panel, prints the status readouts and draws the overlay to target/screen.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {

    @Test
    public void start() throws Exception {
        // 1 GiB free of the 4 GiB that Device reports, so the RAM readout shows 75% used.
        Device.setUp(Device.GIB);
        Robolectric.buildActivity(StartActivity.class).setup();
        Device.runStartedServices();

        View overlay = Device.overlays().get(0);
        overlay.findViewById(R.id.tv_handle).performClick();
        // The handle click refreshes the states, and awaiting the status pass makes the printed
        // readouts hold real figures rather than layout defaults.
        Device.awaitStatusPass();
        for (int id : new int[]{R.id.tv_pager_control_battery, R.id.tv_pager_control_memory,
                R.id.tv_pager_control_ram, R.id.tv_pager_control_cpu}) {
            TextView text = overlay.findViewById(id);
            System.out.println(overlay.getResources().getResourceEntryName(id) + ": " + text.getText());
        }

        // With NATIVE graphics mode the canvas draws real pixels. The bitmap size is the layout
        // size the window manager shadow gave the overlay.
        Bitmap picture = Bitmap.createBitmap(overlay.getWidth(), overlay.getHeight(), Bitmap.Config.ARGB_8888);
        overlay.draw(new Canvas(picture));
        try (FileOutputStream out = new FileOutputStream("target/screen.png")) {
            // PNG is lossless, so the quality argument of 100 has no effect.
            picture.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("overlay drawn to target/screen.png");
    }
}
