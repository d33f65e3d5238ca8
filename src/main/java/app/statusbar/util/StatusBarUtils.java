/*
 * Status bar helpers: a translucent flag, the system's bar height, and a brightness test for
 * choosing dark or light icons.
 */
package app.statusbar.util;

import android.app.Activity;
import android.content.Context;
import android.view.WindowManager;

public class StatusBarUtils {

    public static void setTranslucentStatus(Activity activity) {
        activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
    }

    public static int getStatusBarHeight(Context context) {
        // getIdentifier returns 0 when the system has no such dimension, and the height is then
        // reported as 0.
        int id = context.getResources().getIdentifier("status_bar_height", "dimen", "android");
        return id > 0 ? context.getResources().getDimensionPixelSize(id) : 0;
    }

    /**
     * Light when the perceived brightness of {r, g, b} is above the middle.
     */
    public static boolean isLightColor(int[] rgb) {
        // Weighted brightness compared to 192. Grey (200, 200, 200) gives 200 and counts as light;
        // (180, 180, 180) gives 180 and does not. The array needs at least three entries.
        return rgb[0] * 0.299 + rgb[1] * 0.587 + rgb[2] * 0.114 >= 192;
    }
}
