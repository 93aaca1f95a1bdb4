/*
 * Checks the launch path end to end. The launcher activity must ask for exactly the overlay
 * service and the camera watcher, and running them must add one overlay holding the handle, a
 * panel control and the clear layout.
 */
package com.weldaria.controlcenter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.view.View;

import com.controlcenter.iphone.controlpanel.R;
import com.weldaria.controlcenter.myservice.ServiceCheckSony_0;
import com.weldaria.controlcenter.myservice.ServiceControl_0;
import com.weldaria.controlcenter.panel.Device;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.HashSet;
import java.util.Set;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Test
    public void launcherBringsUpTheOverlayWithItsPanel() throws Exception {
        Device.setUp(Device.GIB);
        Robolectric.buildActivity(StartActivity.class).setup();

        // Compared as sets, so the order in which the broadcast and the direct start make their
        // requests doesn't matter.
        assertEquals(Set.of(ServiceControl_0.class.getName(), ServiceCheckSony_0.class.getName()),
                new HashSet<>(Device.startedServices()));
        Device.runStartedServices();

        // Exactly one, so adding the overlay view a second time would fail here.
        assertEquals(1, Device.overlays().size());
        View overlay = Device.overlays().get(0);
        assertNotNull(overlay.findViewById(R.id.tv_handle));
        assertNotNull(overlay.findViewById(R.id.iv_pager_control_wifi));
        assertNotNull(overlay.findViewById(R.id.layout_clear));
    }
}
