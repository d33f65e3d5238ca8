/*
 * Sets or clears the light-status-bar flag on the decor view. Returns false below Android 6, where
 * that flag does not exist.
 */
package app.statusbar.tint;

import android.app.Activity;
import android.os.Build;
import android.view.View;

/**
 * Dark status-bar icons through the system UI flag of Android 6 and later.
 */
public class TintHelperType3 {

    public boolean apply(Activity activity, boolean isLight) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            return false;
        }
        View decor = activity.getWindow().getDecorView();
        int flags = decor.getSystemUiVisibility();
        // The current flags are read and only this one bit is changed, so other system UI flags
        // already set stay in place.
        decor.setSystemUiVisibility(isLight ? flags | View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR
                : flags & ~View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
        return true;
    }
}
