package app.util;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;

public class MarketUtils {
	/**
	 * marketUri is used as the id query value, and a non-empty marketPkg pins one store app. Any
	 * failure, such as no app handling the URI, is caught and printed.
	 */
	public static void openMarket(Context context, String marketUri,
			String marketPkg) {
		try {
			if (TextUtils.isEmpty(marketUri)) {
				return;
			}
			Uri uri = Uri.parse("market://details?id=" + marketUri);
			Intent intent = new Intent(Intent.ACTION_VIEW, uri);
			if (!TextUtils.isEmpty(marketPkg)) {
				intent.setPackage(marketPkg);
			}
			// 不用startActivityForResult
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			// The NEW_TASK flag lets this start from a non-Activity context.
			context.startActivity(intent);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
