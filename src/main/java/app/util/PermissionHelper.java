/*
 * A process-wide singleton for Android runtime permissions: getInstance refreshes the shared
 * context, requestPermissionIfNeeded asks only when the permission is neither held nor revoked by
 * policy, and isPermissionGranted treats devices below API 23 as granted.
 */
package app.util;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;

import androidx.annotation.NonNull;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import java.util.HashMap;

public class PermissionHelper {
	private static Context appContext;
	private HashMap<String, Integer> permissionResults;

	public static PermissionHelper getInstance(Context context) {
		// Storing the application context keeps the static field from holding on to an Activity.
		appContext = context.getApplicationContext();
		return SingletonHolder.instance;
	}

	private PermissionHelper() {
	}

	private boolean hasPermission(@NonNull String permission) {
		// Returns false below API 23; isPermissionGranted handles that case before calling this,
		// and requestPermission does nothing there.
		return requiresRuntimePermission()
			&& ContextCompat.checkSelfPermission(appContext, permission) == PackageManager.PERMISSION_GRANTED;
	}

	public static boolean requiresRuntimePermission() {
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M;
	}

	@TargetApi(Build.VERSION_CODES.M)
	private boolean isPermissionRevoked(@NonNull String permission) {
		return requiresRuntimePermission()
				&& appContext.getPackageManager().isPermissionRevokedByPolicy(permission, appContext.getPackageName());
	}

	private void requestPermission(@NonNull Activity activity, String... permissions) {
		if (requiresRuntimePermission()) {
			// The request code is always 1, so the Activity's result callback cannot tell these
			// requests apart by code.
			ActivityCompat.requestPermissions(activity, permissions, 1);
		}
	}

	public void requestPermissionIfNeeded(@NonNull Activity activity, String permission) {
		if (!hasPermission(permission) && !isPermissionRevoked(permission)) {

			requestPermission(activity, permission);
		}
	}

	public boolean isPermissionGranted(String permission) {
		// Order matters: devices below API 23 return true at once, then a stored
		// PERMISSION_GRANTED result counts, and only then the live check runs.
		return !requiresRuntimePermission()
				|| (permissionResults != null && (permissionResults.get(permission) != null && permissionResults.get(permission) == PackageManager.PERMISSION_GRANTED))
				|| hasPermission(permission);
	}

	private static class SingletonHolder {
		/**
		 * Created when the holder class is first used, which the JVM does once.
		 */
		public static final PermissionHelper instance = new PermissionHelper();
	}
}
