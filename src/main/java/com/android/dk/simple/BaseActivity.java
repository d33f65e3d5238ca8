/*
 * Base screen that adds itself to ActivityStack when created, removes itself on destroy, tracks
 * whether it is resumed, and applies the SDK's immersive styling whenever content is set. When a
 * layout resource is set while DKApplication.debugMode is true, it runs a daily update check.
 * checkVersion reads the installed version and compares today's date with the last stored check
 * date. fetchVersionInfo queries the server on a worker thread and stores the reply in fields,
 * then signals updateHandler, which records the date and may show the update dialog. Subclasses
 * must call super.onCreate before setContentView, because setContentView uses the sdkManager that
 * onCreate assigns.
 */
package com.android.dk.simple;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;

import app.database.SettingsStore;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import app.net.ApiUrls;
import app.net.ApiClient;

import org.json.JSONObject;

import sdk.SdkManager;

import app.util.DebugLog;
import app.util.MarketUtils;
import app.util.AppUtils;

@SuppressLint("NewApi")
public abstract class BaseActivity extends AppCompatActivity {

    public String pageTag = "";
    public SdkManager sdkManager;
    private boolean immersive;

    private View contentView;

    //活动状态
    public boolean resumed;

    private int versionCode;
    private String versionName;
    private PackageInfo packageInfo;

    private int latestVersionCode = -1;
    String forceVersion;
    private String latestVersionName;
    private String updateUrl;
    private String instruction;
    private AlertDialog updateDialog;
    private boolean checkedOnce = false;
    private String today;

    private void checkVersion() {
        // Clearing the flag makes later setContentView calls skip the check until something sets
        // it again.
        DKApplication.debugMode = false;
        //获取版本号
        try {
            packageInfo = this.getPackageManager().getPackageInfo(
                    this.getPackageName(), 0);

            versionName = packageInfo.versionName;
            versionCode = packageInfo.versionCode;

        } catch (PackageManager.NameNotFoundException e) {
            // If the lookup fails, versionCode keeps its default 0, so any positive server version
            // counts as newer.
            e.printStackTrace();
        }

        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd");
        // "yyyy-MM-dd" yields ten characters, so substring(0,10) keeps the whole string, which is
        // compared as-is with the stored check date.
        today = format.format(new Date(System.currentTimeMillis()));
        DebugLog.log(SettingsStore.getInstance().getAppUpdateTtime()+"  aaaaaaa   "+today.substring(0,10));
        if(!today.substring(0,10).equals(SettingsStore.getInstance().getAppUpdateTtime())) {
            // The server is asked only when today differs from the stored date; that date is
            // written only after a reply is handled, so a failed or empty fetch leaves it
            // unchanged and the next check tries again.
            fetchVersionInfo();
        }
    }

    /**
     * Built with the no-argument constructor, it runs on the looper of the thread that creates the
     * activity, so the dialog is shown there even though the reply is parsed on a worker thread.
     */
    private Handler updateHandler = new Handler(){
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 0:
                    //已经提示过更新
                    SettingsStore.getInstance().setAppUpdateTtime(today.substring(0,10));

                    // A screen that finished before the reply came has no window for the dialog.
                    if (versionCode < latestVersionCode && !isFinishing()) {
                        showUpdateDialog();
                    }
                    break;
            }
        }
    };

    private void showUpdateDialog() {


        AlertDialog.Builder builder = new AlertDialog.Builder(AppUtils.wrapWithLightTheme(this));
        builder.setTitle(getString(R.string.newversion_found));
        builder.setMessage(instruction);
        builder.setCancelable(false);
        // When forceVersion is "1", no remind-later button is added, and because the dialog cannot
        // be cancelled, only the two update choices remain.
        if(!forceVersion.equals("1")){

            builder.setNeutralButton(R.string.next_remind, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    SettingsStore.getInstance().setAppUpdateTtime(today.substring(0,10));
                    dialog.dismiss();
                }
            });
        }
        // Opens updateUrl through a chooser, so the user picks the app that views it.
        builder.setPositiveButton(getString(R.string.now_update), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setData(Uri.parse(updateUrl));
                startActivity(Intent.createChooser(intent, getString(R.string.select_browser)));
            }
        }).setNegativeButton(getString(R.string.later_update), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Passes this app's package name to MarketUtils instead of using updateUrl.
                MarketUtils.openMarket(BaseActivity.this,"com.android.dk.simple","");
            }
        });

        updateDialog = builder.create();
        updateDialog.show();

    }

    /**
     * All fields are filled on the worker thread before the message is sent, so the handler reads
     * a complete reply.
     */
    public void fetchVersionInfo()
    {
        new Thread(new Runnable()
        {
            @Override
            public void run()
            {
                try
                {
                    Map<String, String> params = new HashMap<>();
                    params.put("apkName", "antsport");
                    String res = ApiClient.getWithParams(ApiUrls.APK_UPDATE_URL, params);

                    DebugLog.log("  TTTTTTTTTTAAAAA  "+res);

                    if (res != null && res.length() > 0)
                    {
                        JSONObject data = new JSONObject(res);
                        latestVersionName = data.getString("verName");
                        forceVersion = data.getString("forceVersion");
                        // Read as a double and truncated, so a reply of 12 or 12.0 both give
                        // version code 12.
                        double verCode = data.getDouble("verCode");
                        latestVersionCode = (int) verCode;
                        instruction = data.getString("instruction");
                        updateUrl = data.getString("url");

                        if (updateHandler != null) {
                            updateHandler.sendEmptyMessage(0);
                        }
                    }

                }
                catch (Exception e)
                {
                    // A network error or a missing JSON key ends up here, so no message is sent
                    // and no dialog appears.
                    e.printStackTrace();
                }
            }
        }).start();
    }



    @Override
    protected void onCreate(Bundle savedInstanceState) {
        DebugLog.log("TTTTTTTTTTTTTTTT    "+DKApplication.debugMode);
        super.onCreate(savedInstanceState);
        // onDestroy removes this screen again.
        ActivityStack.getInstance().push(this);
        sdkManager = SdkManager.getInstance();

    }

    @Override
    protected void onDestroy() {
        resumed = false;

        // Takes this screen out of both lists ActivityStack holds.
        ActivityStack.getInstance().remove(this);
        if (ActivityStack.openActivities.contains(this)) {
            ActivityStack.openActivities.remove(this);
        }
        super.onDestroy();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // resumed becomes true here and false only in onDestroy; onPause leaves it set.
        resumed = true;
    }

    /**
     * @param layoutResID 布局资源ID
     */
    @Override
    public void setContentView(int layoutResID) {
        // Inflated with no parent, so the root's layout params are not resolved against a
        // container.
        contentView = LayoutInflater.from(this).inflate(layoutResID, null);
        super.setContentView(contentView);
        immersive = sdkManager.applyImmersive(this);
        // Only this layout-resource overload triggers the update check; the View overload never
        // does.
        if (DKApplication.debugMode) {
            // 内容布局加载后检查版本更新
            checkVersion();
        }
    }

    /**
     * @param view 布局对象
     */
    @Override
    public void setContentView(View view) {
        contentView = view;
        super.setContentView(view);
        immersive = sdkManager.applyImmersive(this);
    }

}
