package notification;

import android.app.Activity;
import android.content.Context;
import android.graphics.PixelFormat;
import android.os.Build;
import android.provider.Settings;
import android.view.Gravity;
import android.view.WindowManager;
import android.widget.TextView;

import com.android.dk.simple.DKApplication;

/**
 * The live-stats float window of the workout screens: a small text window over other apps while a
 * workout runs (the settings' float-window switch and the system's overlay permission allow it).
 * Text set while it is hidden is shown when it appears. SplashActivity starts it once per process.
 */
public class NotificationHelper {
    private static final NotificationHelper instance = new NotificationHelper();
    public boolean initialized;
    /** True from show() until hide(): a screen coming back shows it again. */
    public boolean showing;
    private Context context;
    private TextView window;
    private String content = "";

    public static NotificationHelper getInstance() {
        return instance;
    }

    public void start() {
        context = DKApplication.getAppContext();
        initialized = true;
    }

    public void show(Activity activity) {
        showing = true;
        context = activity.getApplicationContext();
        if (window != null || (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && !Settings.canDrawOverlays(context))) {
            return;
        }
        window = new TextView(context);
        window.setText(content);
        window.setTextColor(0xFFFFFFFF);
        window.setBackgroundColor(0xCC222222);
        window.setPadding(24, 16, 24, 16);
        WindowManager.LayoutParams lp = new WindowManager.LayoutParams(WindowManager.LayoutParams.WRAP_CONTENT,
                WindowManager.LayoutParams.WRAP_CONTENT,
                Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ? WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY
                        : WindowManager.LayoutParams.TYPE_PHONE,
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE, PixelFormat.TRANSLUCENT);
        lp.gravity = Gravity.TOP | Gravity.END;
        ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).addView(window, lp);
    }

    public void hide() {
        showing = false;
        if (window != null) {
            ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).removeView(window);
            window = null;
        }
    }

    public void updateContent(String text) {
        content = text;
        if (window != null) {
            window.setText(text);
        }
    }
}
