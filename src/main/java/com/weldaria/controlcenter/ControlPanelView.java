/*
 * Hosts the control panel inside an overlay window. It inflates the layout, wires the handle to
 * show or hide the panel view, and hands the panel view and the clear view to PagerControlPanel,
 * which fills and drives the controls. Opening the panel refreshes its states, and a PANEL_ACTION
 * broadcast, such as PanelBroadcaster sends, hides it again. That receiver is registered only
 * while the view is attached to a window.
 */
package com.weldaria.controlcenter;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.view.View;
import android.view.WindowManager;
import android.widget.LinearLayout;

import com.controlcenter.iphone.controlpanel.R;
import com.weldaria.controlcenter.panel.PagerControlPanel;
import com.weldaria.controlcenter.panel.PrefKeys;

/**
 * The overlay that ServiceControl_0 adds to the window: a handle that opens and closes the panel,
 * the panel itself and the RAM-clear overlay.
 */
public class ControlPanelView extends LinearLayout implements View.OnClickListener {
    private final View panelView;
    final PagerControlPanel controlPanel;

    /**
     * Hides only the panel view, so the handle stays on screen and the user can open the panel
     * again.
     */
    private final BroadcastReceiver closeReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            panelView.setVisibility(GONE);
        }
    };

    public ControlPanelView(Context context, WindowManager windowManager) {
        super(context);
        setOrientation(VERTICAL);
        // Inflating with this as the root adds the layout's views as children of this
        // LinearLayout, so the findViewById calls below can find them.
        inflate(context, R.layout.control_panel, this);
        panelView = findViewById(R.id.newsCardView);
        findViewById(R.id.tv_handle).setOnClickListener(this);
        // Built after inflation, because it needs the inflated panel and clear views.
        controlPanel = new PagerControlPanel(context, panelView, findViewById(R.id.clear));
    }

    /**
     * The handle: opens the panel with the system's current states, or closes it.
     */
    @Override
    public void onClick(View v) {
        if (panelView.getVisibility() == VISIBLE) {
            panelView.setVisibility(GONE);
        } else {
            panelView.setVisibility(VISIBLE);
            // Refreshed each time the panel is shown, so the icons match settings that changed
            // while it was hidden.
            controlPanel.refreshStates();
        }
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Registered on attach and unregistered on detach, which keeps the pair balanced.
        // Unregistering a receiver that was never registered throws IllegalArgumentException.
        getContext().registerReceiver(closeReceiver, new IntentFilter(PrefKeys.PANEL_ACTION));
    }

    @Override
    protected void onDetachedFromWindow() {
        getContext().unregisterReceiver(closeReceiver);
        super.onDetachedFromWindow();
    }
}
