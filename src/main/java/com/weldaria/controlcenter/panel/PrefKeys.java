/*
 * Shared constants, so the receiver, the watcher and the panel use the same preference entries and
 * broadcast action.
 */
package com.weldaria.controlcenter.panel;

/**
 * Keys of the "MyPref" preferences, and the broadcast action that closes the panel.
 */
public class PrefKeys {
    public static final String PAUSED_BY_SONY_CAMERA = "paused_by_sony_camera";
    public static final String CONTROL_ENABLED = "control_enabled";
    public static final String PANEL_ACTION = "com.control.ACTION_CLOSE_PANEL";
}
