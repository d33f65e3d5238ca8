/*
 * Stateless helpers for formatting, validation, hashing, screen metrics, keyboard, files, links
 * and connectivity. The one piece of state is the throttle's last text and time, which is shared
 * by all threads and guarded by the class lock through showToastThrottled. The toast helpers post
 * to or go through the main thread, so they can be called from a worker thread.
 */
package app.util;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.view.ContextThemeWrapper;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import com.android.dk.simple.DKApplication;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Locale;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;
import java.util.regex.Pattern;

/**
 * Small helpers that the screens share: toasts from any thread, number formats, screen size,
 * keyboard, hashing, files and links.
 */
public class AppUtils {
    /**
     * US symbols keep '.' as the decimal separator in any locale. DecimalFormat rounds half-even,
     * so 0.25 gives "0.2" here and 0.35 gives "0.4".
     */
    public static final DecimalFormat oneDecimalFormat = new DecimalFormat("0.0", new DecimalFormatSymbols(Locale.US));
    public static final DecimalFormat twoDecimalFormat = new DecimalFormat("0.00", new DecimalFormatSymbols(Locale.US));
    /**
     * Rounds half-even to a whole number: 2.5 gives "2", 3.5 gives "4".
     */
    public static final DecimalFormat wholeNumberFormat = new DecimalFormat("0", new DecimalFormatSymbols(Locale.US));

    /**
     * Eleven digits in all: a 1, then a digit from 3 to 9, then nine more digits.
     */
    private static final Pattern PHONE = Pattern.compile("^1[3-9]\\d{9}$");
    /**
     * The last text shown through the throttle and its uptime in milliseconds; both are read and
     * written only under the class lock.
     */
    private static String lastThrottledText;
    private static long lastThrottledAt;

    /**
     * The language code that every request carries as "lang".
     */
    public static String getLocaleCode() {
        return Locale.getDefault().getLanguage();
    }

    /**
     * Like DKApplication.showToast, but the same text again within two seconds is dropped, so a
     * repeated event does not queue up toasts.
     */
    public static synchronized void showToastThrottled(String text) {
        long now = SystemClock.elapsedRealtime();
        // A different text always shows and restarts the window. With "A" shown at 0 ms, "A" at
        // 1500 ms is dropped without moving the mark, so "A" at 2100 ms shows again. Null is
        // always dropped.
        if (text == null || (text.equals(lastThrottledText) && now - lastThrottledAt < 2000)) {
            return;
        }
        lastThrottledText = text;
        lastThrottledAt = now;
        DKApplication.showToast(text);
    }

    public static void showToastLong(String text) {
        // Posting to the main looper makes this safe to call from any thread; the toast uses the
        // application context.
        new Handler(Looper.getMainLooper()).post(
                () -> Toast.makeText(DKApplication.getAppContext(), text, Toast.LENGTH_LONG).show());
    }

    public static String getStringById(int resId) {
        return DKApplication.getAppContext().getString(resId);
    }

    public static Context wrapWithLightTheme(Context context) {
        // The given context's own theme is replaced by the device-default light alert-dialog
        // theme.
        return new ContextThemeWrapper(context, android.R.style.Theme_DeviceDefault_Light_Dialog_Alert);
    }

    /**
     * Two digits at least: 5 gives "05", 125 gives "125".
     */
    public static String padLong(long value) {
        // The width counts the sign, so -5 gives "-5", not "-05".
        return String.format(Locale.US, "%02d", value);
    }

    public static String padInt(int value) {
        return String.format(Locale.US, "%02d", value);
    }

    /**
     * Left-pads with zeros to three characters: "7" gives "007".
     */
    public static String padToThreeDigits(String text) {
        // Text of three or more characters is returned unchanged, for example "1234".
        StringBuilder padded = new StringBuilder(text);
        while (padded.length() < 3) {
            padded.insert(0, '0');
        }
        return padded.toString();
    }

    /**
     * An 11-digit mobile number of mainland China.
     */
    public static boolean isValidPhoneNumber(String phone) {
        return phone != null && PHONE.matcher(phone).matches();
    }

    /**
     * Lower-case hex MD5 of the UTF-8 text; register, log-in and password reset send passwords
     * in this form.
     */
    public static String md5(String text) {
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8));
            // BigInteger drops leading zero bytes, so %032x pads back to the full 32 hex digits of
            // the 16-byte digest.
            return String.format("%032x", new BigInteger(1, digest));
        } catch (Exception e) {
            // Every Java platform must provide MD5, so this is not expected to happen; it is
            // rethrown unchecked.
            throw new IllegalStateException(e);
        }
    }

    public static int getScreenWidth(Context context) {
        // Pixels of the current orientation, taken from the context's resources.
        return context.getResources().getDisplayMetrics().widthPixels;
    }

    public static int getScreenHeight(Context context) {
        return context.getResources().getDisplayMetrics().heightPixels;
    }

    public static float getScreenDensity(Context context) {
        return context.getResources().getDisplayMetrics().density;
    }

    /**
     * Hides the navigation bar until the user swipes it back in.
     */
    public static void hideNavigationBar(Activity activity) {
        // The flags replace every system UI flag on the decor view instead of being added to them.
        activity.getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION);
    }

    /**
     * Runs the task on the activity's UI thread and returns once it has run, so that calls from
     * another thread keep their order with the ones that follow.
     */
    public static void runOnUiThreadAndWait(Activity activity, Runnable task) {
        // Wrapping the task in a FutureTask lets get() block until the UI thread has run it.
        // Called on the UI thread itself, runOnUiThread runs the task at once, so get() does not
        // wait forever.
        FutureTask<Void> future = new FutureTask<Void>(task, null);
        activity.runOnUiThread(future);
        try {
            future.get();
        } catch (InterruptedException | ExecutionException e) {
            // An interrupt or an exception thrown by the task is printed and swallowed, and the
            // method returns as if the task had finished.
            e.printStackTrace();
        }
    }

    public static void hideKeyboard(Context context) {
        InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        // Nothing is done when no input method is active.
        if (imm != null && imm.isActive()) {
            if (context instanceof Activity) {
                View focus = ((Activity) context).getCurrentFocus();
                // Without a focused view, the decor view's window token is used so that the
                // request still reaches this window.
                if (focus == null) {
                    focus = ((Activity) context).getWindow().getDecorView();
                }
                imm.hideSoftInputFromWindow(focus.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
            } else {
                // Without an activity there is no window token, so the keyboard is toggled
                // instead, which may also open it if it is hidden.
                imm.toggleSoftInput(0, InputMethodManager.HIDE_NOT_ALWAYS);
            }
        }
    }

    public static void forceShowKeyboard(Context context) {
        InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null) {
            // A toggle: if the keyboard is already shown, this may close it instead.
            imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
        }
    }

    public static void forceShowKeyboard(View view) {
        view.requestFocus();
        InputMethodManager imm = (InputMethodManager) view.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null) {
            // Focus is requested first, since showSoftInput acts on the view that is to receive
            // input.
            imm.showSoftInput(view, InputMethodManager.SHOW_FORCED);
        }
    }

    public static byte[] bitmapToPngBytes(Bitmap bitmap) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // PNG is lossless, so the quality value 100 has no effect.
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        return out.toByteArray();
    }

    /**
     * The file path behind a picked image's uri, or the uri's own path when the provider has no
     * data column.
     */
    public static String getRealPathFromUri(Context context, Uri uri) {
        if ("file".equals(uri.getScheme())) {
            return uri.getPath();
        }
        // Only the DATA column is asked for; try-with-resources closes the cursor, including when
        // the query throws.
        try (Cursor cursor = context.getContentResolver().query(uri,
                new String[]{MediaStore.Images.Media.DATA}, null, null, null)) {
            if (cursor != null && cursor.moveToFirst() && cursor.getString(0) != null) {
                return cursor.getString(0);
            }
        } catch (Exception e) {
            DebugLog.log("no path for " + uri);
        }
        // For a content uri, this is the uri's path segment, which need not be a file on disk.
        return uri.getPath();
    }

    /**
     * A content uri through the app's FileProvider from Android 7 on, a file uri before.
     */
    public static Uri getFileUri(Context context, File file) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            // The authority must match the FileProvider declared for this package, and
            // getUriForFile throws IllegalArgumentException for a file outside that provider's
            // configured paths.
            return FileProvider.getUriForFile(context, context.getPackageName() + ".fileprovider", file);
        }
        return Uri.fromFile(file);
    }

    public static ProgressDialog createLoadingDialog(Context context, boolean cancelable, String message,
                                                     DialogInterface.OnCancelListener onCancel) {
        ProgressDialog dialog = new ProgressDialog(context);
        dialog.setMessage(message);
        dialog.setCancelable(cancelable);
        dialog.setOnCancelListener(onCancel);
        // The dialog is already showing on return, and the caller must dismiss it.
        dialog.show();
        return dialog;
    }

    public static void openWebLink(Activity activity, String url) {
        // startActivity throws ActivityNotFoundException when no app can open the uri.
        activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
    }

    /**
     * "wifi", "mobile" or "none", after the active network.
     */
    public static String getNetworkType(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
        if (info == null || !info.isConnected()) {
            return "none";
        }
        // Every connected type other than Wi-Fi, Ethernet included, is reported as "mobile".
        return info.getType() == ConnectivityManager.TYPE_WIFI ? "wifi" : "mobile";
    }

    public static boolean isLocationEnabled(Context context) {
        LocationManager lm = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        // Either GPS or network location counts as enabled.
        return lm != null && (lm.isProviderEnabled(LocationManager.GPS_PROVIDER)
                || lm.isProviderEnabled(LocationManager.NETWORK_PROVIDER));
    }
}
