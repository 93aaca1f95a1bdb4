/*
 * Builds two platform objects: a selector intent that any installed calculator app can answer, and
 * the layout params for an overlay window pinned to the bottom edge of the screen.
 */
package com.weldaria.controlcenter;

import android.content.Context;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.os.Build;
import android.view.Gravity;
import android.view.WindowManager;

public class CalculatorLauncher {

    /**
     * Opens whichever app the device has in the calculator category.
     */
    public static Intent createIntent(Context context) {
        // makeMainSelectorActivity returns an ACTION_MAIN intent whose selector carries the
        // category, so the system resolves whichever activity declares it.
        return Intent.makeMainSelectorActivity(Intent.ACTION_MAIN, Intent.CATEGORY_APP_CALCULATOR);
    }

    /**
     * The overlay window: full width, wrapping its content at the bottom of the screen, never
     * taking the focus.
     */
    public static WindowManager.LayoutParams createLayoutParams(Context context) {
        // TYPE_APPLICATION_OVERLAY is the only overlay type apps may use from API 26 (O), and
        // older releases take TYPE_PHONE. FLAG_NOT_FOCUSABLE sends key input to the window behind,
        // while touches on the overlay still reach it.
        WindowManager.LayoutParams params = new WindowManager.LayoutParams(
                WindowManager.LayoutParams.MATCH_PARENT,
                WindowManager.LayoutParams.WRAP_CONTENT,
                Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                        ? WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY
                        : WindowManager.LayoutParams.TYPE_PHONE,
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
                PixelFormat.TRANSLUCENT);
        params.gravity = Gravity.BOTTOM;
        return params;
    }
}
