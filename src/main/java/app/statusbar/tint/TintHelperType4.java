/*
 * Sets or clears the light-status-bars appearance through the window's insets controller. Returns
 * false below Android 11, or when the window has no controller.
 */
package app.statusbar.tint;

import android.app.Activity;
import android.os.Build;
import android.view.WindowInsetsController;

/**
 * Dark status-bar icons through the insets controller of Android 11 and later.
 */
public class TintHelperType4 {

    public boolean apply(Activity activity, boolean isLight) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R || activity.getWindow().getInsetsController() == null) {
            return false;
        }
        int light = WindowInsetsController.APPEARANCE_LIGHT_STATUS_BARS;
        // The mask is the light bit alone, so other appearance bits are left untouched; 0 clears
        // it.
        activity.getWindow().getInsetsController().setSystemBarsAppearance(isLight ? light : 0, light);
        return true;
    }
}
