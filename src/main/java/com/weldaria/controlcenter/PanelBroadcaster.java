/*
 * Sends the PANEL_ACTION broadcast that ControlPanelView answers by hiding its panel. The
 * broadcast carries no extras, so each call simply closes the panel.
 */
package com.weldaria.controlcenter;

import android.content.Context;
import android.content.Intent;

import com.weldaria.controlcenter.panel.PrefKeys;

/**
 * Tells the overlay to close its panel.
 */
public class PanelBroadcaster {
    private final Context context;

    public PanelBroadcaster(Context context) {
        this.context = context;
    }

    public void broadcastPanelState() {
        context.sendBroadcast(new Intent(PrefKeys.PANEL_ACTION));
    }
}
