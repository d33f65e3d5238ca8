package sdk;

import android.app.Activity;
import android.view.WindowManager;

import androidx.core.content.ContextCompat;

import app.statusbar.StatusBarTint;

/**
 * Holds the SdkConfig that the application gives at start, and colours each screen's status bar
 * with its title-bar colour. The tint type records which StatusBarTint helper worked last.
 */
public class SdkManager {
    private static final SdkManager instance = new SdkManager();
    private SdkConfig config;
    private int tintType;

    public static SdkManager getInstance() {
        return instance;
    }

    public void init(SdkConfig config) {
        this.config = config;
    }

    /**
     * A full-screen window keeps its own look and reports false.
     */
    public boolean applyImmersive(Activity activity) {
        if (config == null || (activity.getWindow().getAttributes().flags
                & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0) {
            return false;
        }
        StatusBarTint.tintStatusBar(activity, ContextCompat.getColor(config.context, config.titleBarColor));
        return true;
    }

    public int getTintType() {
        return tintType;
    }

    public void setTintType(int tintType) {
        this.tintType = tintType;
    }
}
