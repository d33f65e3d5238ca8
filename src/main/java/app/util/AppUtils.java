package app.util;

import android.content.Context;
import android.net.Uri;
import android.os.Build;
import android.view.ContextThemeWrapper;

import androidx.core.content.FileProvider;

import java.io.File;
import java.util.Locale;

/**
 * Small helpers that the screens share: formats, the request language and themed contexts.
 */
public class AppUtils {

    /**
     * The language code that every request carries as "lang".
     */
    public static String getLocaleCode() {
        return Locale.getDefault().getLanguage();
    }

    public static Context wrapWithLightTheme(Context context) {
        return new ContextThemeWrapper(context, android.R.style.Theme_DeviceDefault_Light_Dialog_Alert);
    }

    /**
     * Two digits at least: 5 gives "05", 125 gives "125".
     */
    public static String padLong(long value) {
        return String.format(Locale.US, "%02d", value);
    }

    public static String padInt(int value) {
        return String.format(Locale.US, "%02d", value);
    }

    /**
     * A content uri through the app's FileProvider from Android 7 on, a file uri before.
     */
    public static Uri getFileUri(Context context, File file) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            return FileProvider.getUriForFile(context, context.getPackageName() + ".fileprovider", file);
        }
        return Uri.fromFile(file);
    }
}
