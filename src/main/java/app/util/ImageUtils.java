/*
 * Wraps Glide to clear its caches and to load profile images into a BorderImageView, appending a
 * jpg quality-40 processing parameter to each URL and showing a placeholder while loading.
 */
package app.util;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.os.Looper;

import com.bumptech.glide.load.engine.DiskCacheStrategy;

import com.android.dk.simple.R;
import com.android.dk.simple.views.BorderImageView;

@SuppressLint("NewApi")
public class ImageUtils {
	private static ImageUtils instance;

	public static void clearDiskCache(final Context context) {
		try {
			// Glide's disk clear does blocking I/O and must run off the main thread, so on the
			// main thread it is moved to a new thread; on any other thread it runs inline.
			if (Looper.myLooper() == Looper.getMainLooper()) {
				new Thread(new Runnable() {
					@Override
					public void run() {
						com.bumptech.glide.Glide.get(context).clearDiskCache();
					}
				}).start();
			} else {
				com.bumptech.glide.Glide.get(context).clearDiskCache();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public static void clearMemoryCache(Context context) {
		try {
			// Glide's memory clear must run on the main thread; called from any other thread, this
			// method does nothing.
			if (Looper.myLooper() == Looper.getMainLooper()) {
				com.bumptech.glide.Glide.get(context).clearMemory();
			}// 只能在主线程执行
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public static void clearAllCache(Context context) {
		clearMemoryCache(context);
		clearDiskCache(context);
	}

	public static ImageUtils getInstance() {
		if (instance == null) {
			instance = new ImageUtils();
		}
		return instance;
	}

	public static void loadImageForActivity(Activity activity, String url,
			BorderImageView view) {
		// Destroyed activities are skipped because Glide.with rejects them; url must be non-null.
		if (activity != null && !activity.isDestroyed()) {
			// Uses & when the URL already carries a query string and ? otherwise.
			if (url.contains("?")) {
				url += "&imageMogr2/format/jpg/quality/40";
			} else {
				url += "?imageMogr2/format/jpg/quality/40";
			}
			com.bumptech.glide.Glide.with(activity).load(url).centerCrop()
					.placeholder(R.drawable.placeholder_profile).diskCacheStrategy(DiskCacheStrategy.ALL)
					.into(view);
		}

	}

	public static void loadImageForContext(Context context, String url,
			final BorderImageView view) {
		if (context != null) {
			if (url.contains("?")) {
				url += "&imageMogr2/format/jpg/quality/40";
			} else {
				url += "?imageMogr2/format/jpg/quality/40";
			}
			com.bumptech.glide.Glide.with(context).load(url).dontAnimate()
					.placeholder(R.drawable.placeholder_profile)
					.into(view);
		}
	}

}
