/*
 * Handles avatar photos: static helpers recompress and rescale bitmaps, while an instance built
 * from an Activity prepares picture file paths and launches the system crop activity. The context
 * is a static field shared by all instances, so clearContext on one affects all of them.
 * setCropSource must run before startCrop, which returns the output file; the crop result arrives
 * through onActivityResult with the given request code.
 */
package app.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.android.dk.simple.R;

import app.database.SettingsStore;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.List;

public class PhotoHelper {
	private static Context appContext;
	private String sourcePath;
	private File cacheDir;
	private File outputFile;
	private Uri sourceUri;
	private Activity activity;
	private Fragment fragment = null;

	public PhotoHelper(Context context) {
		appContext = context;
		cacheDir = appContext.getFilesDir();
		// The context must be an Activity, or this cast throws ClassCastException; cacheDir starts
		// as the internal files dir and is what createPictureFile returns when storage is
		// unmounted.
		activity = (Activity) appContext;
	}

	public static Bitmap compressBitmap(Bitmap bmp) {
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		int options = 70;
		// 质量压缩方法，把70的数据压缩到baos中
		bmp.compress(Bitmap.CompressFormat.JPEG, options, baos);
		// Sizes are whole KB; above 700 KB the quality becomes 700/size*100, so 1400 KB gives
		// quality 50.
		if (baos.toByteArray().length / 1024 > 700) {
			options = (int) (700 / (float) (baos.toByteArray().length / 1024) * 100);
			baos.reset();
			// 将压缩后的数据放入到baos中
			bmp.compress(Bitmap.CompressFormat.JPEG, options, baos);
		}
		// baos.toByteArray():把baos转换成byte[]
		ByteArrayInputStream isBm = new ByteArrayInputStream(
				baos.toByteArray());
		// 创建位图工厂的选项设置
		BitmapFactory.Options newOpts = new BitmapFactory.Options();
		// 打开图片的时候，只解析边框的信息，所以可以很容易知道图片的宽和高
		newOpts.inJustDecodeBounds = true;
		// With inJustDecodeBounds set, this decode returns null and only fills outWidth and
		// outHeight; the later decode builds the real bitmap in RGB_565, two bytes per pixel.
		Bitmap bitmap = BitmapFactory
				.decodeStream(isBm, null, newOpts);
		newOpts.inJustDecodeBounds = false;

		newOpts.inPreferredConfig = Bitmap.Config.RGB_565;
		// A fresh stream is needed because the first decode consumed the previous one.
		isBm = new ByteArrayInputStream(baos.toByteArray());
		bitmap = BitmapFactory.decodeStream(isBm, null,
				newOpts);
		return bitmap;
	}

	public static Bitmap compressBitmapForUpload(Bitmap bmp) {
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		int options = 70;
		// 质量压缩方法
		bmp.compress(Bitmap.CompressFormat.JPEG, options, baos);
		// Same scheme with a 1024 KB ceiling, so 2048 KB recompresses at quality 50.
		if (baos.toByteArray().length / 1024 > 1024) { // 大于1024k则再次压缩
			options = (int) (1024 / (float) (baos.toByteArray().length / 1024) * 100);
			baos.reset();
			// 将压缩后的数据放入到baos中
			bmp.compress(Bitmap.CompressFormat.JPEG, options, baos);
		}
		// baos.toByteArray():把baos转换成byte[]
		ByteArrayInputStream isBm = new ByteArrayInputStream(
				baos.toByteArray());
		// 创建位图工厂的选项设置
		BitmapFactory.Options newOpts = new BitmapFactory.Options();
		// 打开图片的时候，只解析边框的信息，所以可以很容易知道图片的宽和高
		newOpts.inJustDecodeBounds = true;
		Bitmap bitmap = BitmapFactory
				.decodeStream(isBm, null, newOpts);
		newOpts.inJustDecodeBounds = false;

		// 缩放比例
		int ratio = 1;
		int out_width = newOpts.outWidth, out_height = newOpts.outHeight;
		// ratio is the longer side / 1080, truncated, so 2500 wide gives 2. Square images use
		// the height branch.
		if (out_width > out_height && out_width > 1080f) {
			// 以宽进行缩放
			ratio = (int) (out_width / 1080f);
		} else if (out_width <= out_height && out_height > 1080f) {
			// 以高进行缩放
			ratio = (int) (out_height / 1080f);
		}

		if (ratio <= 0) {
			ratio = 1;
		}
		// An inSampleSize of 2 halves each side; BitmapFactory rounds the value down to a power of
		// two.
		newOpts.inSampleSize = ratio;

		newOpts.inPreferredConfig = Bitmap.Config.RGB_565;
		isBm = new ByteArrayInputStream(baos.toByteArray());
		bitmap = BitmapFactory.decodeStream(isBm, null,
				newOpts);
		return bitmap;
	}

	public static Bitmap scaleBitmap(Bitmap bmp, int newWidth, int newHeight) {
		int width = bmp.getWidth();
		int height = bmp.getHeight();
		// 计算缩放比例
		float scaleWidth = ((float) newWidth) / width;
		float scaleHeight = ((float) newHeight) / height;
		// 取得想要缩放的matrix参数
		Matrix matrix = new Matrix();
		// Each axis is scaled on its own to hit the exact target, so 200x100 to 100x100 uses 0.5
		// and 1.0 and changes the aspect ratio.
		matrix.postScale(scaleWidth, scaleHeight);
		return Bitmap.createBitmap(bmp, 0, 0, width, height, matrix, true);
	}

	public static Bitmap scaleBitmapByRatio(Bitmap bmp, int newWidth, int newHeight) {
		int width = bmp.getWidth();
		int height = bmp.getHeight();
		// 计算缩放比例
		float scaleWidth = ((float) newWidth) / width * 7f / 10f;
		float scaleHeight = ((float) newWidth) / width * 7f / 10f;
		// 取得想要缩放的matrix参数
		Matrix matrix = new Matrix();
		// Both axes use 70% of newWidth/width, keeping the aspect ratio; width 1000 and newWidth
		// 500 give 0.35.
		matrix.postScale(scaleWidth, scaleHeight);
		return Bitmap.createBitmap(bmp, 0, 0, width, height, matrix, true);
	}
	/**
	 * 系统裁剪功能
	 */
	public File startCrop(boolean isAfterSetPic, int takePhotoRequestCode) {
		// The output is named by the current millis under the app's external pictures directory,
		// so crops started in different milliseconds get distinct files.
		outputFile = new File(appContext.getExternalFilesDir(Environment.DIRECTORY_PICTURES),
				"/dk/avatar/" + System.currentTimeMillis() + ".jpg");
		// 如果目标文件夹不存在，则创建
		if (!outputFile.getParentFile().exists()) {
			// 多级目录创建
			outputFile.getParentFile().mkdirs();
		}

		Uri sourceUri;
		Uri videoOutputUri ;
		// From API 23 both URIs come from AppUtils.getFileUri; on API 22 and below plain file URIs
		// are used, or the Uri stored by setCropSource when isAfterSetPic is true. sourcePath must
		// be set beforehand.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
			videoOutputUri = AppUtils.getFileUri(activity, outputFile);
			sourceUri = AppUtils.getFileUri(activity, new File(sourcePath));
		} else if (Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP_MR1) {
			videoOutputUri = AppUtils.getFileUri(activity, outputFile);
			sourceUri = AppUtils.getFileUri(activity, new File(sourcePath));
		} else {
			videoOutputUri = Uri.fromFile(outputFile);
			if (isAfterSetPic) {
				sourceUri = this.sourceUri;
			} else {
				sourceUri = Uri.fromFile(new File(sourcePath));
			}

		}
		DebugLog.log(Uri.fromFile(outputFile)+"     2877777   media  "+outputFile);
		Intent intent = new Intent("com.android.camera.action.CROP");
		// 设置数据与类型 任意类型的图片
		intent.setDataAndType(sourceUri, "image/*");
		// 设置图片可裁剪功能
		intent.putExtra("crop", "true");
		// 宽高设置
		intent.putExtra("aspectX", 1);
		intent.putExtra("aspectY", 1);
		// Requests a square crop scaled to 300x300, written as JPEG to the output URI.
		intent.putExtra("scale", true);
		//图片大小
		intent.putExtra("outputX", 300);
		intent.putExtra("outputY", 300);
		//设置为返回数据
		intent.putExtra("return-data", true);
		// 授予读写Uri的权限
		intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
		intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
		intent.putExtra("output", videoOutputUri);
		// 设置输出的格式
		intent.putExtra("outputFormat", Bitmap.CompressFormat.JPEG.toString());
		intent.putExtra("noFaceDetection", true);

		// Read and write access to the output URI goes to each activity that can handle the crop
		// intent, so whichever one runs can write the file.
		if (Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP_MR1) {
			List<ResolveInfo> resInfoList = activity
					.getPackageManager()
					.queryIntentActivities(
							intent,
							PackageManager.MATCH_DEFAULT_ONLY);
			for (ResolveInfo resolveInfo : resInfoList) {
				String packageName = resolveInfo.activityInfo.packageName;
				activity.grantUriPermission(
						packageName,
						videoOutputUri,
						Intent.FLAG_GRANT_WRITE_URI_PERMISSION
								| Intent.FLAG_GRANT_READ_URI_PERMISSION);
			}
		}
		activity.startActivityForResult(intent, takePhotoRequestCode);
        return outputFile;
    }

	public void clearContext() {
		// Nulls the context shared by all instances, so later startCrop or createPictureFile calls
		// on any instance fail until a new PhotoHelper is built.
		appContext = null;
	}

	public File createPictureFile(String fileDir, String fileName) {
		// 存储卡是否挂载检查
		if (Environment.getExternalStorageState().equals(
				Environment.MEDIA_MOUNTED)) {
			// 创建照片存储图片文件；
			File base = new File(appContext.getExternalFilesDir(Environment.DIRECTORY_PICTURES), fileDir);
			// Only the directory is created here; the file itself is not.
			if (!base.exists()) {
				base.mkdirs();
			}
			// The path is base/<userName><fileName>, with no separator between user name and file
			// name.
			cacheDir = new File(base.getPath() + "/"
					+ SettingsStore.getInstance().getUserName()
					+ fileName);
		} else {
			// With storage unmounted, a toast is shown and the previous cacheDir is returned: the
			// internal files dir, unless an earlier call replaced it.
			Toast.makeText(appContext, R.string.no_sd_card,
					Toast.LENGTH_LONG).show();
		}

		return cacheDir;
	}

	public void setCropSource(String path, Uri uri) {
		// Must be called before startCrop; the Uri is read only on API 22 and below when
		// isAfterSetPic is true.
		sourcePath = path;
		this.sourceUri = uri;
	}
}
