package notification;

import android.content.Context;

import com.android.dk.simple.DKApplication;

/**
 * The live-stats float window of the workout screens. SplashActivity starts it once per process.
 */
public class NotificationHelper {
    private static final NotificationHelper instance = new NotificationHelper();
    public boolean initialized;
    private Context context;

    public static NotificationHelper getInstance() {
        return instance;
    }

    public void start() {
        context = DKApplication.getAppContext();
        initialized = true;
    }
}
