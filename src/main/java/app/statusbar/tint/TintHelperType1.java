package app.statusbar.tint;

import android.app.Activity;
import android.view.Window;

/**
 * Dark status-bar icons through the MIUI window extra flag; false where the system has none.
 */
public class TintHelperType1 {

    public boolean apply(Activity activity, boolean isLight) {
        Window window = activity.getWindow();
        try {
            Class<?> params = Class.forName("android.view.MiuiWindowManager$LayoutParams");
            int flag = params.getField("EXTRA_FLAG_STATUS_BAR_DARK_MODE").getInt(params);
            Window.class.getMethod("setExtraFlags", int.class, int.class)
                    .invoke(window, isLight ? flag : 0, flag);
            return true;
        } catch (Exception e) {
            return false;
        }
    }
}
