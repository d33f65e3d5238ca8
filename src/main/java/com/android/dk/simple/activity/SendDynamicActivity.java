/*
 * Builds a post made of text and at most one image and sends it to a web service. Tapping the
 * image first shows a permission dialog, then a picker (result 112) or a crop flow (results 10001,
 * 10002, 10003). A worker thread then decodes and compresses the bitmap, fetches an upload token
 * in-line and uploads it; on success imageKey holds the stored key and the preview is reloaded
 * from the files host. Submitting posts the text, the account id and, when imageKey is set, the
 * image address on a worker thread, and reports back to the main thread through resultHandler.
 * imageKey, uploadToken, imagePath and photoFile are shared between the result callbacks and these
 * worker threads.
 */
package com.android.dk.simple.activity;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.bumptech.glide.load.engine.DiskCacheStrategy;

import com.android.dk.simple.BaseActivity;
import com.android.dk.simple.R;
import com.android.dk.simple.views.BorderImageView;
import com.bumptech.glide.Glide;
import com.lwkandroid.imagepicker.ImagePicker;
import com.lwkandroid.imagepicker.data.ImageBean;
import com.lwkandroid.imagepicker.data.ImagePickType;
import com.qiniu.android.http.ResponseInfo;
import com.qiniu.android.storage.UpCompletionHandler;
import com.qiniu.android.storage.UploadManager;

import app.database.SettingsStore;

import app.dialog.AlertDialogHelper;

import app.net.ApiClient;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.lang.reflect.Field;
import java.util.List;

import permission.PermissionRequest;
import permission.PermissionResult;

import org.json.JSONObject;

import functions.ResultConsumer;

import app.util.ClickGuard;
import app.util.DateUtils;
import app.util.DebugLog;
import app.util.PhotoHelper;
import app.util.AppUtils;
import app.util.TitleBar;

@SuppressLint("NewApi")
public class SendDynamicActivity extends BaseActivity implements View.OnClickListener {
	private PhotoHelper photoHelper;

	TitleBar titleBar;
	BorderImageView imageView;
	TextView submitButton;
	EditText contentEdit;

	/**
	 * Empty means no image is attached; only a successful upload sets it, and its state decides
	 * whether tapping the image clears it or picks a new one.
	 */
	String imageKey="";
	/**
	 * Runs on the thread that created the activity and turns worker-thread codes into toasts: 1
	 * means sent (and closes the screen), 0 means the server did not return code 1, and 2 means an
	 * exception during sending.
	 */
	Handler resultHandler=new Handler(){
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what){
				case 1:
					AppUtils.showToastThrottled(getResources().getString(R.string.send_succcessed));
					finish();
					break;
				case 0:
					AppUtils.showToastThrottled(getResources().getString(R.string.send_failed));
					break;
				case 2:
					AppUtils.showToastThrottled(getResources().getString(R.string.load_failed));
					break;
			}
		}
	};

	private void submitRelease() {
		DebugLog.log("WWWWWWW11111");
		new  Thread(new Runnable() {
			@Override
			public void run() {
				try{
					DebugLog.log("WWWWWWW2222222  "+contentEdit.getText().toString()+"   cccc  "+imageKey
							+"       ccc    "+SettingsStore.getInstance().getAccountId());
					JSONObject sendParams=new JSONObject();
					sendParams.put("releaseContent",contentEdit.getText().toString());
					// The image address is the files host prefix plus the key; the field is left
					// out entirely when no image is attached.
					if(!imageKey.equals("")){
						sendParams.put("releaseImages","https://files.example/"+imageKey);
					}
					sendParams.put("accountId",SettingsStore.getInstance().getAccountId());
					DebugLog.log("WWWWWWW3333333  ");
					String dynamicRet=ApiClient.postJson("https://service.example/wx/boat/releaseInfo",sendParams);
					DebugLog.log("WWWWWWW4444    "+dynamicRet);
					// A null or empty response sends no message, so no toast is shown in that
					// case.
					if(dynamicRet!=null&&dynamicRet.length()>0){
						JSONObject retObject=new JSONObject(dynamicRet);
						// Only code 1 counts as success; any other code, including a missing one
						// (optInt gives 0), reports failure.
						if(retObject.optInt("code")==1){
							sendResult(1);
						}else{
							sendResult(0);
						}
					}
				}catch (Exception e){
					sendResult(2);
					e.printStackTrace();
				}
			}
		}).start();
	}
	/**
	 * Reads the field once into a local, so the null check and the send see the same handler;
	 * after onDestroy nulls it, late results are dropped.
	 */
	private void sendResult(int what){
		Handler handler=resultHandler;
		if(handler!=null){
			handler.obtainMessage(what).sendToTarget();
		}
	}
	/**
	 * Written by fetchUploadToken and read by uploadImage; it stays empty until a token has been
	 * fetched.
	 */
	private String uploadToken="";
	private void uploadImage(Bitmap thumb){
		UploadManager uploadMan=new UploadManager(ApiClient.uploadConfiguration());
		String uploadKey;
		// The image is scaled by PhotoHelper against a 1080 by 1080 bound before being encoded as
		// PNG bytes for the upload.
		Bitmap bitmap=PhotoHelper.scaleBitmapByRatio(thumb,1080,1080);
		int bwidth=bitmap.getWidth();int bheight=bitmap.getHeight();
		int bsize=bitmap.getByteCount();
		DebugLog.log(bsize+"  HHHHHHHHHHHHHHHHH   "+bwidth+"   "+bheight);
		byte[] bytes = AppUtils.bitmapToPngBytes(bitmap);
		// The key has the form dynamic/icon_ + MD5 of the account id + _v + current timestamp, so
		// uploads made at different times get different keys.
		uploadKey="dynamic"+"/"+"icon"+"_"+AppUtils.md5(SettingsStore.getInstance().getAccountId()) +"_v"+DateUtils.getCurrentTimestamp();
		DebugLog.log("CCCCCCC    "+uploadKey);
		uploadMan.put(bytes, uploadKey, uploadToken, new UpCompletionHandler() {
			@Override
			public void complete(String key, ResponseInfo info, JSONObject response) {
				DebugLog.log("   key  322222  "+key+"    CCCCC  "+response+"    "+info);
				// On success the returned key replaces imageKey and the preview is reloaded from
				// the files host, so the view shows the uploaded copy.
				if (info.isOK()) {
					imageKey=key;
					DebugLog.log(imageKey+"   30000111   https://files.example/"+imageKey);
					Glide.with(SendDynamicActivity.this)
							.load("https://files.example/"+imageKey)
							.centerCrop().placeholder(R.drawable.user_image).diskCacheStrategy(DiskCacheStrategy.AUTOMATIC)
							.into(imageView);
				} else {
					AppUtils.showToastThrottled(AppUtils.getStringById(R.string.upload_failed_));
				}
			}
		}, null);
	}

	private String imagePath;
	private Uri imageUri;
	private File photoFile;

	private void handleCaptureResult(int resultCode, Intent data) {
		// A missing intent or a non-OK result drops the crop result without any message.
		if (data == null || resultCode !=  RESULT_OK) return;

		new Thread(){
			@Override
			public void run() {
				super.run();
				ByteArrayOutputStream baos = new ByteArrayOutputStream();
				try {
					DebugLog.log(photoFile.getPath());
					// photoFile is the crop output file recorded when the crop was started in
					// onActivityResult.
					Bitmap bitmap = BitmapFactory.decodeFile(photoFile.getPath());
					DebugLog.log("272   XXXX  ");
					if(bitmap != null) {
						bitmap.compress(Bitmap.CompressFormat.JPEG, 70, baos);
					}

					// If the JPEG at quality 70 is over 10240 bytes, the cropped bitmap is kept;
					// otherwise, if imagePath is set, the source file is decoded instead. A 6 KB
					// crop with imagePath set therefore uploads the source image, and a failed
					// decode (0 bytes) takes the same fallback.
					if (baos.toByteArray().length > 10240) {
					} else {
						if(imagePath!=null){
							bitmap = BitmapFactory.decodeFile(imagePath);
						}
					}
					DebugLog.log("2822222VVV "+bitmap);
					// When offline the user only gets a toast; otherwise the token fetch and the
					// upload both run on this worker thread, one after the other.
					if(ApiClient.isNetworkAvailable(SendDynamicActivity.this)){
						// fetchUploadToken returns once the token is in, so the upload below has it.
						fetchUploadToken();
						if(bitmap!=null){
							uploadImage(PhotoHelper.compressBitmap(bitmap));
						}else{
							DebugLog.log("290  XXX  ");
						}
					}else{
						AppUtils.showToastThrottled(AppUtils.getStringById(R.string.no_nettwork));
					}

				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}.start();
	}

	private void requestPermissions() {
		new PermissionRequest(this)
				.request(Manifest.permission.CAMERA, Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE)
				.subscribe(new ResultConsumer<PermissionResult>() {
					@Override
					public void accept(PermissionResult result) throws Exception {
						if (result.granted) {
							DebugLog.log("Exception 用户已经同意该权限 ***  " + result.name + " is granted.");
							// One picker, once the last of the three is granted; its result comes back as 112.
							if (Manifest.permission.WRITE_EXTERNAL_STORAGE.equals(result.name)) {
								new ImagePicker().pickType(ImagePickType.SINGLE).maxNum(1).needCamera(true).start(SendDynamicActivity.this, 112);
							}
						} else if (result.shouldShowRationale) {
							DebugLog.log("Exception 没有选中『不再询问』 ***  " + result.name + " is denied. More info should be provided.");
						} else {
							AppUtils.showToastThrottled(getResources().getString(R.string.permission_denied));
							DebugLog.log("Exception 不再询问 ***  " + result.name + " is denied.");
						}
					}
				});
	}

	private void initViews() {
		photoHelper = new PhotoHelper(this);
		titleBar = new TitleBar(this, new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				SendDynamicActivity.this.finish();
			}
		}, null);
		titleBar.setTitle(R.string.dynamic_title);
		titleBar.setLeftIcon(R.drawable.title_back_white);

		submitButton=findViewById(R.id.release);
		submitButton.setOnClickListener(this);
		imageView=findViewById(R.id.image);
		imageView.setOnClickListener(this);
		contentEdit=findViewById(R.id.editText);
		// The button starts disabled and the watcher enables it only when the whole text is longer
		// than one character, e.g. "a" keeps it off and "ab" turns it on.
		submitButton.setEnabled(false);
		contentEdit.addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {

			}

			@Override
			public void onTextChanged(CharSequence charSequence, int start, int before, int count) {
				if(charSequence.length()>1){
					submitButton.setEnabled(true);
				}else{
					submitButton.setEnabled(false);
				}

			}

			@Override
			public void afterTextChanged(Editable editable) {

			}
		});
	}

	/**
	 * Same pipeline as handleCaptureResult, but it decodes the path returned by the picker; for an
	 * empty path decodeFile yields null and the imagePath fallback applies.
	 */
	private void compressAndUpload(String imgPath) {
		new Thread() {
			@Override
			public void run() {
				super.run();
				ByteArrayOutputStream baos = new ByteArrayOutputStream();
				try {

					Bitmap bitmap = BitmapFactory.decodeFile(imgPath);
					DebugLog.log("272   XXXXXXXXX  "+imgPath);
					if(bitmap != null) {
						bitmap.compress(Bitmap.CompressFormat.JPEG, 70, baos);
					}

					if (baos.toByteArray().length > 10240) {
					} else {
						if(imagePath!=null){
							bitmap = BitmapFactory.decodeFile(imagePath);
						}
					}
					DebugLog.log("2822222 "+bitmap);
					if(ApiClient.isNetworkAvailable(SendDynamicActivity.this)){
						fetchUploadToken();
						if(bitmap!=null){
							uploadImage(PhotoHelper.compressBitmap(bitmap));
						}else{
							DebugLog.log("290  XXX  ");
						}
					}else{
						AppUtils.showToastThrottled(AppUtils.getStringById(R.string.no_nettwork));
					}

				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}.start();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_send_dynamic);
		initViews();
	}


	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Removing pending messages and nulling the handler makes sendResult from still-running
		// threads do nothing after the screen is gone.
		if (photoHelper != null) photoHelper.clearContext();
		if (resultHandler != null) {
			resultHandler.removeCallbacksAndMessages(null);
			resultHandler = null;
		}
	}

	public void confirmClearImage() {
		AlertDialogHelper helper = new AlertDialogHelper(this,"", getString(R.string.confirm_delete_image), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// Clearing the key removes the image from the next submit, and the preview request
				// carries the add drawable as its placeholder.
				imageKey="";
				Glide.with(SendDynamicActivity.this)
						.load( imageKey)
						.centerCrop().placeholder(R.drawable.add).diskCacheStrategy(DiskCacheStrategy.AUTOMATIC)
						.into(imageView);
			}
		}, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				try {
					// Keep the dialog open by resetting its internal showing flag
					Field field = dialog.getClass().getSuperclass().getDeclaredField("mShowing");
					field.setAccessible(true);
					field.set(dialog, true);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});
		helper.show();
	}
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
			case 10001:
				DebugLog.log("zzzzzz  userinfo  52999");
				if (data != null && resultCode == RESULT_OK) {
					DebugLog.log("5555555   "+data.getData());
					// API levels above 22 resolve a file path and only 22 and below keep the Uri,
					// so one of imagePath or imageUri is set from this result while the other
					// keeps whatever it held before.
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
						//表示api版本大于等于29
						// 处理Android 10.0+获取图片路径
						imagePath = AppUtils.getRealPathFromUri(this, data.getData());
					} else {
						if (Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP_MR1) {
							imagePath = AppUtils.getRealPathFromUri(this, data.getData());
						} else {
							// Android 5.1及以下直接保留Uri
							imageUri = data.getData();
						}
					}
					photoHelper.setCropSource(imagePath, imageUri);
					DebugLog.log("XXXXXXXXXXXXXXX  237    ");
					// startCrop returns the file the crop will write to; it is kept so
					// handleCaptureResult can decode it when the 10002 result arrives.
					photoFile = photoHelper.startCrop(true, 10002);
					DebugLog.log("zzzzzz  userinfo  52999   "+imagePath+"   "+imageUri+"  "+photoFile);
				}
				break;
			case 10002:
				handleCaptureResult(resultCode, data);
				break;
			case 10003:
				if (resultCode ==  RESULT_OK) {
					// Starts the crop with the false flag; its output also comes back under 10002
					// and goes through the same capture handling.
					photoFile = photoHelper.startCrop(false, 10002);
					DebugLog.log("XXXXXXXXXXXXXXX  245");
				}
				break;

		}
		// Handled outside the switch; with maxNum(1) the loop ends on the single picked path, and
		// an empty list leaves editpath as "".
		if(requestCode==112&&resultCode==RESULT_OK&&data!=null){
			List<ImageBean> resultList = data.getParcelableArrayListExtra("ImageBeans");
			DebugLog.log("    ========="+"选择的图片："+resultList.toString());
			String editpath="";
			for(ImageBean bean:resultList){
				editpath=bean.getImagePath();
			}
			compressAndUpload(editpath);
			DebugLog.log("    ========="+"******"+"选择的图片："+editpath);
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onClick(View view) {
		switch (view.getId()){
			case R.id.release:
				// Taps that ClickGuard counts as too fast get a toast instead of a second post.
				if(!ClickGuard.isFastClick()){
					if(ApiClient.isNetworkAvailable(getApplicationContext())){
						submitRelease();
					}else{
						AppUtils.showToastThrottled(getString(R.string.no_nettwork_tip));
					}
				}else{
					AppUtils.showToastThrottled(getString(R.string.eclick_tip));
				}
				break;
			case R.id.image:
				// With an uploaded image, a tap asks whether to remove it; without one, the
				// permission explanation dialog comes before any picker.
				if(!imageKey.equals("")){
					confirmClearImage();
				}else{
					showPermissionDialog();
				}

				break;
		}
	}
	/**
	 * The token request succeeds on code 200, while posting expects code 1. On failure uploadToken
	 * keeps its previous value. Runs on the calling (worker) thread: the upload that follows needs
	 * the token.
	 */
	public void fetchUploadToken() {
		// 获取七牛token
		new Thread(new Runnable() {
			@Override
			public void run() {
				try{
					// The token is requested for the current account id, which is passed as a
					// query parameter.
					String tokenResponse= ApiClient.getBody("https://service.example/wx/boat/obtainQiniuToken"+"?accountId="+SettingsStore.getInstance().getAccountId());
					if(!TextUtils.isEmpty(tokenResponse)){
						JSONObject tokenJson=new JSONObject(tokenResponse);
						if(tokenJson.optInt("code")==200){
							uploadToken = tokenJson.optString("uptoken");
						}else{
							AppUtils.showToastThrottled(AppUtils.getStringById(R.string.get_upload_token_failed));
						}
						DebugLog.log("  179   "+!TextUtils.isEmpty(uploadToken));
					}else{
						AppUtils.showToastThrottled(AppUtils.getStringById(R.string.get_upload_token_failed));
					}

				}catch (Exception e){
					AppUtils.showToastThrottled(AppUtils.getStringById(R.string.get_qiniu_upload_token_error));
					e.printStackTrace();
				}
			}
		}).run();
	}



	/**
	 * The positive button runs requestPermissions, whose write-storage grant opens the picker; the
	 * negative button tries to keep the dialog showing, as in confirmClearImage.
	 */
	public void showPermissionDialog() {

		AlertDialogHelper helper = new AlertDialogHelper(this,getString(R.string.permission_set_hint_title), getString(R.string.permission_set_hint), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				requestPermissions();
			}
		}, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				try {
					// Keep the dialog open by resetting its internal showing flag
					Field field = dialog.getClass().getSuperclass().getDeclaredField("mShowing");
					field.setAccessible(true);
					field.set(dialog, true);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});
		helper.show();

	}
}
