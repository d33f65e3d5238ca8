/*
 * Hosts a sport web page in a WebView, lets the page build images, and publishes a post with
 * optional image. onCreate reads url, title, content and oneKeySend from the intent, configures
 * the WebView and starts fetching an upload token on a background thread. The send button and the
 * title bar's right icon call page functions through javascript: URLs. Base64 images reach
 * webMainTopImage, which uploads them and then publishes, or getPicture, which saves and shares.
 * Upload completion stores imageKey and posts message 10 to the handler, which runs
 * publishRelease; its outcome returns as message 1, 0 or 2. uploadImage uses whatever uploadToken
 * holds at that moment, so the token fetch must finish first.
 */
package com.android.dk.simple.activity;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.Base64;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.android.dk.simple.BaseActivity;
import com.android.dk.simple.R;
import com.qiniu.android.http.ResponseInfo;
import com.qiniu.android.storage.UpCompletionHandler;
import com.qiniu.android.storage.UploadManager;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

import app.city.WebJsBridge;

import app.database.SettingsStore;

import app.net.ApiClient;

import permission.PermissionResult;
import permission.PermissionRequest;

import org.json.JSONObject;

import functions.ResultConsumer;

import app.util.AppUtils;
import app.util.DateUtils;
import app.util.DebugLog;
import app.util.EmptyLogger;
import app.util.PhotoHelper;
import app.util.TitleBar;

public class DetailWebSportActivity extends BaseActivity {
    private WebView webView;
    TextView sendButton;
    private RelativeLayout container;
    private WebJsBridge jsBridge;
    /**
     * Page address from the intent extra, loaded once in onCreate; publishRelease logs it.
     */
    String url = "";
    /**
     * Text from the intent extra, sent unchanged as releaseContent in publishRelease.
     */
    String content = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_detail_web_sport);
        container = findViewById(R.id.container);
        sendButton = findViewById(R.id.send_button);
        sendButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                generateExerciseRecordSummary();
            }
        });
        url = getIntent().getStringExtra("url");
        // Decides whether the send button is shown each time a page finishes loading; the field is
        // declared further down.
        oneKeySend = getIntent().getBooleanExtra("oneKeySend", false);
        content = getIntent().getStringExtra("content");
        DebugLog.log(oneKeySend + "   FFFFFFFFFFFFF213  " + url);
        // Left click steps back through the WebView history and closes the screen only when there
        // is no history left. Right click asks the page to run createTempImage.
        TitleBar titleBar = new TitleBar(this, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (webView.canGoBack()) {
                    webView.goBack();
                } else {
                    finish();
                }
            }
        }, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                createTempImage();
            }
        });
        String title = getIntent().getStringExtra("title");
        titleBar.setTitle(title);
        titleBar.setLeftIcon(R.drawable.ic_arrow_back);
        titleBar.setRightIcon(R.drawable.ic_send_white);
        // Asks for external storage read and write; only a refusal without rationale shows a
        // toast, and loading continues either way.
        requestStoragePermission();

        webView = findViewById(R.id.web_view);
        WebSettings webSetting = webView.getSettings();

        jsBridge = new WebJsBridge(this);
        // Page scripts reach jsBridge under the name "html_show_fingure", so the page must call
        // exactly that name.
        webView.addJavascriptInterface(jsBridge, "html_show_fingure");
        // 设置是否允许执行JavaScript脚本，默认不执行
        webSetting.setJavaScriptEnabled(true);
        webSetting.setBuiltInZoomControls(false);
        webSetting.setSupportZoom(false);
        webSetting.setDisplayZoomControls(false);
        webSetting.setJavaScriptCanOpenWindowsAutomatically(true);
        webSetting.setLoadWithOverviewMode(true);
        webSetting.setUseWideViewPort(true);

        if (Build.VERSION.SDK_INT >= 21) {
            webSetting.setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
        }

        // 设置加载渲染使用高性能
        webSetting.setRenderPriority(WebSettings.RenderPriority.HIGH);

        // Clearing the cache together with LOAD_NO_CACHE makes every open fetch the page fresh
        // from the network.
        webView.clearCache(true);
        webSetting.setCacheMode(WebSettings.LOAD_NO_CACHE);
        // 设置是否使用存储API，默认不使用
        webSetting.setDomStorageEnabled(true);
        // 设置是否可访问DatabaseAPI
        webSetting.setDatabaseEnabled(true);
        // 设置是否可访问AppCacheAPI
        webSetting.setAppCacheEnabled(false);
        // 设置插件是否可以用
        webSetting.setPluginState(WebSettings.PluginState.ON);
        webView.loadUrl(url);
        webView.setWebChromeClient(new WebChromeClient());
        webView.setWebViewClient(new SportWebViewClient());

        // Started at creation so the token is usually in place before the page hands back an image
        // to upload.
        fetchUploadToken();

    }

    boolean oneKeySend = false;

    private class SportWebViewClient extends WebViewClient {
        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
            // Reapplied on every finished load, including in-page navigations, so the button
            // follows oneKeySend on each page.
            if (oneKeySend) {
                sendButton.setVisibility(View.VISIBLE);
            } else {
                sendButton.setVisibility(View.GONE);
            }

        }

        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, final String url) {
            DebugLog.log("fffffffffffffffffff  "+url);

            // http and https links stay inside this WebView. Any other scheme goes to the system
            // as ACTION_VIEW, and a failure such as no app for the scheme is swallowed. Both paths
            // return true, so the WebView never handles the URL itself.
            if (url.startsWith("http:") || url.startsWith("https:")) {
                // WebView 正常跳转
                view.loadUrl(url);
                return true;
            } else {
                try {
                    final Intent intent = new Intent(Intent.ACTION_VIEW,
                            Uri.parse(url));
                    startActivity(intent);
                } catch (Exception e) {
                }
                return true;
            }
        }
    }


    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Tears down the WebView first, then clears cookies.
        destroyWebView();
        clearWebViewCache();
    }

    // 关闭WebView并释放资源
    private void destroyWebView() {
        // The view is removed from its container before destroy, and the field is set to null so
        // destroyWebView does nothing on a second call.
        if (webView != null) {
            // 从父容器中移除
            container.removeView(webView);
            // 销毁WebView，释放资源
            webView.removeAllViews();
            webView.destroy();
            webView = null;
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // 调用Webview自己的返回上一页
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (webView.canGoBack()) {
                webView.goBack();
            } else {
                finish();
            }
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // pauseTimers pauses JavaScript timers for every WebView in the process, not only this
        // one; onResume starts them again.
        webView.pauseTimers();
    }

    @Override
    protected void onResume() {
        super.onResume();
        webView.resumeTimers();
    }

    /**
     * Runs results on the handler's thread. Code 10 starts publishRelease after an upload. Code 0
     * means the server answered with a code other than 1. Code 1 hides the send button, toasts
     * success and closes. Code 2 means the publish request threw.
     */
    Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 10:
                    publishRelease();
                    break;

                case 0:
                    AppUtils.showToastThrottled(getResources().getString(R.string.publish_dynamic_error));
                    break;
                    
                case 1:
                    sendButton.setVisibility(View.GONE);
                    AppUtils.showToastThrottled(getResources().getString(R.string.publish_dynamic_ok));
                    finish();
                    break;

                case 2:
                    AppUtils.showToastThrottled(getResources().getString(R.string.no_connect));
                    break;
            }
        }
    };

    @JavascriptInterface
    public void webMainTopImage(String url) {
        // Decodes the page's base64 image and uploads it. A successful upload leads to
        // publishRelease through message 10.
        Bitmap bitmap = decodeBase64Bitmap(url);
        uploadImage(bitmap);
    }

    @JavascriptInterface
    public void getPicture(String url) {
        Bitmap bitmap = decodeBase64Bitmap(url);
        // Decodes the page's base64 image, then saves it to a file and opens the share chooser.
        saveBitmap(bitmap);
    }

    @JavascriptInterface
    public void postMessage(String url) {
        DebugLog.log(isPackageInstalled(this, "com.taobao.taobao") + "  AAAAAAAAAAAAAA  " + url);
        // When the given package is installed, the URL is opened directly with ACTION_VIEW so that
        // app can claim it. Otherwise a chooser titled choose_browser is shown.
        if (isPackageInstalled(this, "com.taobao.taobao")) {
            Intent intent = new Intent();
            intent.setAction(Intent.ACTION_VIEW);
            intent.setData(Uri.parse(url));
            startActivity(intent);
        } else {
            Intent launchBrowser = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            startActivity(Intent.createChooser(launchBrowser, getString(R.string.choose_browser)));
        }
    }

    @JavascriptInterface
    public void createTempImage() {
        // loadUrl has to run on the main thread, and this method may be entered from a click or
        // another thread, so the call is posted with runOnUiThread.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {

                // webView 方法执行必须得在主线程
                webView.loadUrl("javascript:createTempImage()");
            }
        });

    }

    @JavascriptInterface
    public void generateExerciseRecordSummary() {
        DebugLog.log("WWWWWWWWWQQQQQQ 222222 ");
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // webView 方法执行必须得在主线程
                webView.loadUrl("javascript:generateExerciseRecordSummary()");
            }
        });
    }


    private String uploadToken = "";

    /**
     * The request runs on a new thread and sends the account ID as a query parameter. Only a
     * response with code 200 replaces uploadToken with uptoken. An empty response, any other code
     * or an exception shows the error toast and leaves the previous token, which starts empty.
     */
    public void  fetchUploadToken() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    String url = "https://api.example/wx/boat/obtainQiniuToken"
                            +"?accountId=" + SettingsStore.getInstance().getThirdAccountID();
                    String responseString = ApiClient.getBody(url);
                    if (TextUtils.isEmpty(responseString)) {
                        AppUtils.showToastThrottled(AppUtils.getStringById(R.string.get_qiniu_upload_token_error));
                    } else {
                        JSONObject jsonObject = new JSONObject(responseString);
                        int code = jsonObject.optInt("code");
                        if (code == 200) {
                            uploadToken = jsonObject.optString("uptoken");
                        } else {
                            AppUtils.showToastThrottled(AppUtils.getStringById(R.string.get_qiniu_upload_token_error));
                        }
                        DebugLog.log("  179   "+!uploadToken.isEmpty());
                    }
                } catch (Exception e) {
                    AppUtils.showToastThrottled(AppUtils.getStringById(R.string.get_qiniu_upload_token_error));
                    e.printStackTrace();
                }
            }
        }).start();
    }

    /**
     * Set to the storage key after a successful upload; publishRelease adds the image URL only
     * when it is non-empty.
     */
    String imageKey = "";
    private void uploadImage(Bitmap bitmap) {
        UploadManager uploadManager = new UploadManager(ApiClient.uploadConfiguration());
        // The bitmap is scaled by PhotoHelper against a 1080 by 1080 bound, then encoded as PNG
        // bytes for upload.
        Bitmap bigBmp = PhotoHelper.scaleBitmapByRatio(bitmap, 1080, 1080);
        int width = bigBmp.getWidth();
        int height = bigBmp.getHeight();
        DebugLog.log(bigBmp.getByteCount() + "  HHHHHHHHHHHHHHHHH   " + width + "   "  + height);

        byte[] qsByteArray = AppUtils.bitmapToPngBytes(bigBmp);
        // The key combines an MD5 of the account ID with the current timestamp, as
        // dynamic/icon_<md5>_v<timestamp>. Each account therefore gets a new key per timestamp
        // value.
        String uploadKey = "dynamic/icon_" + AppUtils.md5(SettingsStore.getInstance().getThirdAccountID()) + "_v" + DateUtils.getCurrentTimestamp();

        DebugLog.log("CCCCCCC    " + uploadKey);
        uploadManager.put(qsByteArray, uploadKey, uploadToken, new UpCompletionHandler() {
            @Override
            public void complete(String key, ResponseInfo info, JSONObject response) {
                DebugLog.log("   key  322222  "+key+"    CCCCC  "+response+"    "+info);
                // Only a successful upload records the key and posts message 10 to publish. A
                // failure shows a toast and nothing is published.
                if (info.isOK()) {
                    imageKey = key;
                    DebugLog.log("   30000111   https://media.example/" + key);
                    handler.obtainMessage(10).sendToTarget();
                } else {
                    AppUtils.showToastThrottled(AppUtils.getStringById(R.string.publish_dynamic_error));
                }
            }
        }, null);
    }

    private void requestStoragePermission() {
        PermissionRequest request = new PermissionRequest(this);
        request.requestEach("android.permission.READ_EXTERNAL_STORAGE", "android.permission.WRITE_EXTERNAL_STORAGE")
                .subscribe(new ResultConsumer<PermissionResult>() {
                    @Override
                    public void accept(PermissionResult grantResult) throws Exception {
                        // accept runs once per permission. A grant, or a refusal that can still
                        // show a rationale, stays silent. A refusal without rationale toasts, so
                        // up to two toasts can appear.
                        if (grantResult.granted || grantResult.shouldShowRequestPermissionRationale) {

                        } else {
                            AppUtils.showToastThrottled(getResources().getString(R.string.storage_denied));
                        }
                    }
                });
    }


    /**
     * Builds a JSON body with releaseContent, releaseImages only when an image was uploaded (media
     * base URL plus imageKey), and accountId. It posts the body on a new thread. A response code
     * of 1 sends message 1 and any other code sends 0. An exception sends 2, and an empty response
     * sends nothing.
     */
    private void publishRelease() {
        DebugLog.log("WWWWWWW11111");
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    JSONObject jsonObject = new JSONObject();
                    jsonObject.put("releaseContent", content);
                    if (!imageKey.equals("")) {
                        jsonObject.put("releaseImages", "https://media.example/"+imageKey);
                    }
                    jsonObject.put("accountId", SettingsStore.getInstance().getThirdAccountID());
                    String url = "https://api.example/wx/boat/releaseInfo";
                    String responseString = ApiClient.postJson(url, jsonObject);
                    DebugLog.log(DetailWebSportActivity.this.url +"    SSSSSSSSSSSSS   "+responseString);
                    if (responseString != null && responseString.length() > 0) {
                        jsonObject = new JSONObject(responseString);
                        int code = jsonObject.optInt("code");
                        if (code == 1) {
                            handler.obtainMessage(1).sendToTarget();
                        } else {
                            handler.obtainMessage(0).sendToTarget();
                        }
                    }
                } catch (Exception e) {
                    handler.obtainMessage(2).sendToTarget();
                    e.printStackTrace();
                }
            }
        }).start();
    }

    public boolean isPackageInstalled(Context context, String packageName) {
        // A null or empty name returns false at once.
        if (packageName == null || "".equals(packageName))
            return false;

        try {
            PackageManager pm = context.getPackageManager();
            // The GET_UNINSTALLED_PACKAGES flag also counts packages that were uninstalled but
            // kept their data. NameNotFoundException means the package is absent, so the method
            // returns false.
            pm.getApplicationInfo(packageName, PackageManager.GET_UNINSTALLED_PACKAGES);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    public Bitmap decodeBase64Bitmap(String base64String) {
        DebugLog.log("SSSSSSSSSSSSSSSS   "+base64String);
        EmptyLogger.log(base64String);
        Bitmap bitmap = null;
        // Malformed base64 throws and is caught, while bytes that are not an image make
        // decodeByteArray return null. Either way the method returns null.
        try {
            byte[] decodedBytes = Base64.decode(base64String, Base64.DEFAULT);
            bitmap = BitmapFactory.decodeByteArray(decodedBytes, 0, decodedBytes.length);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return bitmap;
    }



    public void clearWebViewCache() {
        // The sync manager instance is created before using CookieManager. removeAllCookie clears
        // every cookie this app's WebViews hold, not only this page's.
        CookieSyncManager.createInstance(this);
        CookieManager.getInstance().removeAllCookie();       //清空所有cookie
    }

    public void saveBitmap(Bitmap bmp) {
        // The file name is the current time in milliseconds, so each save gets a new name.
        String picName = System.currentTimeMillis() + ".jpg";
        // 首先保存图片
        File appDir = null;
        File file = null;
        try {
            // The target is dk/pic under the app's external pictures directory. Parent directories
            // and an empty file are created before writing.
            appDir = new File(getExternalFilesDir(Environment.DIRECTORY_PICTURES), "/dk/pic/" + picName);
            if (!appDir.getParentFile().exists()) {
                appDir.getParentFile().mkdirs();
            }
            if (!appDir.exists()) {
                appDir.getParentFile().mkdirs();
                appDir.createNewFile();
            }
            // The same path is rebuilt for writing; the bitmap is compressed as PNG at quality
            // 100.
            file = new File(getExternalFilesDir(Environment.DIRECTORY_PICTURES), "/dk/pic/" + picName);
            FileOutputStream out = new FileOutputStream(file);
            bmp.compress(Bitmap.CompressFormat.PNG, 100, out);
            out.flush();
            out.close();
            // The share chooser opens as soon as the file is written, with its URI built by
            // AppUtils.getFileUri.
            Intent share_intent = new Intent();
            share_intent.setAction(Intent.ACTION_SEND);//设置Intent动作为共享;
            share_intent.putExtra(Intent.EXTRA_STREAM, AppUtils.getFileUri(this,file));//添加要共享的内容;
            share_intent.setType("image/*");//共享的内容格式是:图片;
            share_intent = Intent.createChooser(share_intent, "分享");
            startActivity(share_intent);
            // 其次把文件插入到系统图库
            try {
                // Also copies the image into the system gallery; a FileNotFoundException is logged
                // and sharing still proceeds.
                MediaStore.Images.Media.insertImage(getContentResolver(), file.getAbsolutePath(), picName, null);
            } catch (FileNotFoundException e) {
                DebugLog.log("saveImageToGallery3: " + e.toString());
                e.printStackTrace();
            }
            // 最后通知图库更新
            sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.parse("file://" + file.getAbsolutePath())));
        } catch (IOException e) {
            // Any IOException while creating or writing the file skips sharing, gallery insertion
            // and the final log.
            e.printStackTrace();
            DebugLog.log("saveBitmap: 2return");
            return ;
        }
        DebugLog.log("saveBitmap: " + file.getAbsolutePath());
    }

}
