package app.util;

import android.os.SystemClock;

/**
 * Guards buttons against a second tap in quick succession.
 */
public class ClickGuard {
    private static long lastClick;

    /**
     * True when the previous call was less than one second ago; such a call does not restart the
     * interval.
     */
    public static synchronized boolean isFastClick() {
        long now = SystemClock.elapsedRealtime();
        if (lastClick != 0 && now - lastClick < 1000) {
            return true;
        }
        lastClick = now;
        return false;
    }
}
