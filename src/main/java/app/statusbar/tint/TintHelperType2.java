/*
 * Turns the Flyme dark-icon bit in the window's meizuFlags on or off by reflection, then writes
 * the attributes back. Returns false when the constant or the field does not exist.
 */
package app.statusbar.tint;

import android.app.Activity;
import android.view.WindowManager;

import java.lang.reflect.Field;

/**
 * Dark status-bar icons through the Flyme window flag; false where the system has none.
 */
public class TintHelperType2 {

    public boolean apply(Activity activity, boolean isLight) {
        try {
            WindowManager.LayoutParams lp = activity.getWindow().getAttributes();
            int bit = WindowManager.LayoutParams.class.getDeclaredField("MEIZU_FLAG_DARK_STATUS_BAR_ICON").getInt(null);
            Field flags = WindowManager.LayoutParams.class.getDeclaredField("meizuFlags");
            flags.setAccessible(true);
            int value = flags.getInt(lp);
            // Only the one bit changes: true sets it for dark icons, false clears it, and the
            // other bits of meizuFlags stay as they were.
            flags.setInt(lp, isLight ? value | bit : value & ~bit);
            // The edited params take effect only once they are handed back to the window.
            activity.getWindow().setAttributes(lp);
            return true;
        } catch (Exception e) {
            return false;
        }
    }
}
