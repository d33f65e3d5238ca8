/*
 * Colors the status bar and then sets a light or dark status bar style through one of four tint
 * helpers. tintStatusBar sets the color, judges from its red, green and blue parts whether it is
 * light, and passes that result to tryApplyStyle. tryApplyStyle either reuses the helper number
 * stored in SdkManager or tries the helpers in order and stores the first that works.
 */
package app.statusbar;

import android.app.Activity;
import android.graphics.Color;
import android.os.Build;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;

import sdk.SdkManager;

import app.statusbar.tint.TintHelperType1;
import app.statusbar.tint.TintHelperType2;
import app.statusbar.tint.TintHelperType3;
import app.statusbar.tint.TintHelperType4;

import app.statusbar.util.StatusBarUtils;

public class StatusBarTint {
    /**
     * 设置状态栏颜色；低于 API 21 时在 DecorView 中添加一个状态栏高度的彩色 View 并返回它
     */
    private static View setStatusBarColor2(Activity activity, int color) {

        // From API 21 the window color is set directly and null is returned. Earlier versions get
        // a translucent status bar with a colored view of status-bar height added to the
        // DecorView, and each such call adds another view.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Window window = activity.getWindow();
            window.setStatusBarColor(color);
        } else {
            StatusBarUtils.setTranslucentStatus(activity);
            ViewGroup decorView = (ViewGroup) activity.getWindow().getDecorView();
            View statusBarView = new View(activity);
            ViewGroup.LayoutParams lp = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, StatusBarUtils.getStatusBarHeight(activity));

            statusBarView.setBackgroundColor(color);
            statusBarView.setLayoutParams(lp);
            decorView.addView(statusBarView);
            return statusBarView;
        }
        return null;
    }

    /**
     * A stored type of 1 to 4 tries only that helper: success keeps the number and returns true,
     * and failure stores 0 and returns false. Any other stored value falls through to trying
     * helpers 1 to 4 in order, storing the number of the first that applies.
     */
    private static boolean tryApplyStyle(Activity activity, boolean isLightColor) {

        Log.e("devuser","" + SdkManager.getInstance().getTintType());
        switch (SdkManager.getInstance().getTintType()) {
            case 1: {
                if (new TintHelperType1().apply(activity, isLightColor)) {
                    SdkManager.getInstance().setTintType(1);
                    return true;
                } else {
                    SdkManager.getInstance().setTintType(0);
                }
                return false;
            }
            case 2:
                if (new TintHelperType2().apply(activity, isLightColor)) {
                    SdkManager.getInstance().setTintType(2);
                    return true;
                } else {
                    SdkManager.getInstance().setTintType(0);
                }
                return false;
            case 3:
                if (new TintHelperType3().apply(activity, isLightColor)) {
                    SdkManager.getInstance().setTintType(3);
                    return true;
                } else {
                    SdkManager.getInstance().setTintType(0);
                }
                return false;
            case 4:
                if (new TintHelperType4().apply(activity, isLightColor)) {
                    SdkManager.getInstance().setTintType(4);
                    return true;
                } else {
                    SdkManager.getInstance().setTintType(0);
                }
                return false;
            default:
                break;
        }

        if (new TintHelperType1().apply(activity, isLightColor)) {
            SdkManager.getInstance().setTintType(1);
        } else if (new TintHelperType2().apply(activity, isLightColor)) {
            SdkManager.getInstance().setTintType(2);
        } else if (new TintHelperType3().apply(activity, isLightColor)) {
            SdkManager.getInstance().setTintType(3);
        } else if (new TintHelperType4().apply(activity, isLightColor)) {
            SdkManager.getInstance().setTintType(4);
        } else {
            // No helper applied, so the stored type is left as it was.
            return false;
        }
        return true;
    }

    /**
     * 设置状态栏颜色
     *
     * @param activity  Activity 窗口
     * @param darkColor 颜色值
     */
    public static View tintStatusBar(Activity activity, int darkColor) {
        int red = Color.red(darkColor);
        int green = Color.green(darkColor);
        int blue = Color.blue(darkColor);

        int[] rgb = {red,green,blue};
        View view = null;
        view = setStatusBarColor2(activity, darkColor);
        boolean isLightColor = StatusBarUtils.isLightColor(rgb);
        // A failed first attempt with a stored type resets that type to 0, so the second call
        // tries all four helpers; for example, a failing stored type 3 leads to trying 1, 2, 3 and
        // 4 in turn. The second result is not checked.
        if (!tryApplyStyle(activity, isLightColor)) {
            tryApplyStyle(activity, isLightColor);
        }
        return view;
    }

}
