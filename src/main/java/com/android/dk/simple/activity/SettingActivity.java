/*
 * Backs the settings screen: initViews reads SettingsStore to fill each row's label, and onClick
 * routes each tapped row to a toggle, a dialog or another activity. Toggle rows treat the label
 * currently displayed as their state: they write the opposite value to SettingsStore and swap the
 * label. The update check runs checkUpdate on a worker thread. That thread stores the server's
 * version fields and posts to updateHandler2, which compares them on the main thread with the
 * installed version read by loadVersionInfo. checkVersion also registers downloadReceiver, which
 * installs the downloaded APK only after isSignedLikeThisApp matches its signatures to this app.
 * Logout and account deletion both clear the stored user, devices, sport data, activity stack and
 * settings before opening a login or register screen.
 */
package com.android.dk.simple.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.android.dk.simple.ActivityStack;
import com.android.dk.simple.BaseActivity;
import com.android.dk.simple.R;

import app.database.SettingsStore;
import app.database.SportDataDao;

import app.dialog.AlertDialogHelper;
import app.dialog.OrderDialog;

import app.net.ApiClient;
import app.net.ApiUrls;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

import app.util.ClickGuard;
import app.util.DebugLog;
import support.HttpUtils;
import app.util.MarketUtils;
import app.util.AppUtils;
import app.util.TitleBar;

/**
 * Registered as the click listener for every row wired in initViews, so all taps arrive in onClick
 * keyed by view id.
 */
public class SettingActivity extends BaseActivity implements View.OnClickListener {

    private RelativeLayout cacheLayout;
    private TextView cacheSizeText;
    private TextView secondToggleText;
    private TextView overlayPermissionText;
    /**
     * Last displayed cache size text; getCacheSize yields an empty string when measuring fails,
     * and clearCache sets it to 0kb without measuring again.
     */
    private String cacheSize;
    TextView unbindText;
    /**
     * Installed package data filled by loadVersionInfo; versionCode2 stays 0 if the package lookup
     * fails.
     */
    private PackageInfo packageInfo2;
    private String versionName2,serverVersionName;
    /**
     * serverVersionCode starts at -1 and changes only when a server reply parses far enough to
     * read verCode.
     */
    private int versionCode2,serverVersionCode=-1;
    private ImageView updateTipView;
    /**
     * Server-supplied release notes shown as the message of both update dialogs; null until
     * checkUpdate parses a reply.
     */
    private String updateInstruction;
    private TextView languageText;
    private TextView notificationToggleText;


    /**
     * Set true once the download broadcast reports a progress of 100.
     */
    private boolean downloadFinished = false;
    /**
     * Fixed path under the external storage root's download folder; the receiver checks and
     * installs the APK from here.
     */
    private String apkPath = Environment.getExternalStorageDirectory().getPath()+"/download/antsport.apk";

    /**
     * Tracks whether downloadReceiver is registered, so the receiver itself and onDestroy each
     * unregister it only while it is registered.
     */
    private boolean receiverRegistered=false;

    /**
     * Download link from the last server reply, opened by the update dialog's update button.
     */
    String downloadUrl;
    /**
     * Checked position in the language dialog; positions 0 to 3 pair with boatNum -1 to -4, and
     * positions 4 to 13 pair with boatNum 1 to 10.
     */
    int languageIndex = 0;


    /**
     * Date of the last version check, written as yyyy-MM-dd by checkVersion.
     */
    String lastCheckDate;

    /**
     * Receives posts from the checkUpdate thread on the main thread; what 0 shows a dialog, and
     * what 1 only toggles the new-version badge.
     */
    private Handler updateHandler2=new Handler(){
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 0:
                    // Returns without showing a dialog when ClickGuard.isFastClick returns true.
                    if (ClickGuard.isFastClick()) {
                        return;
                    }

                    // Example: an installed versionCode2 of 12 and a server verCode of 13 give 12
                    // < 13, so the update dialog appears; an equal or lower server code shows the
                    // release notes instead.
                    if (versionCode2 < serverVersionCode) {
                        showUpdateDialog();

                    } else {
                        showUpdateInfoDialog();
                    }
                    break;
                case 1:
                    // The badge is visible only while the server code is higher; INVISIBLE keeps
                    // its layout space.
                    if (versionCode2 < serverVersionCode) {
                        updateTipView.setVisibility(View.VISIBLE);

                    } else {
                        updateTipView.setVisibility(View.INVISIBLE);
                    }
                    break;
            }
        }
    };



    /**
     * Empties the cache directory through HttpUtils and sets the label directly to 0kb rather than
     * measuring again; the toast goes through the throttled helper.
     */
    private void clearCache(){
        HttpUtils.clearCacheDir(this.getApplicationContext());
        cacheSize = "0kb";
        cacheSizeText.setText(cacheSize);
        AppUtils.showToastThrottled(getString(R.string.text_toast_cleaned));
    }


    /**
     * LoginActivity is started before the tracked activities are finished, and the stored user,
     * devices and sport data are wiped around that hand-off.
     */
    private void logout(){

        new SportDataDao().clearUsers();

        startActivity(new Intent(SettingActivity.this, LoginActivity.class));

        // ActivityStack is cleared only after this loop, so the list still holds each activity
        // while it is being finished.
        List<Activity> activities = ActivityStack.getInstance().getActivities();
        for(Activity activity : activities) {
            activity.finish();
        }

        new SportDataDao().clearUserDevices();

        new SportDataDao().clearSportData();

        ActivityStack.getInstance().clear();

        // Keep the language selection while clearing the stored settings

        int boatNum = SettingsStore.getInstance().getBoatNum();

        // clearAll would reset boatNum too, which is why boatNum is read before this call and
        // written back right after it.
        SettingsStore.getInstance().clearAll();

        SettingsStore.getInstance().setBoatNum(boatNum);

        finish();
    }



    /**
     * Returns HttpUtils' formatted cache size, or an empty string if measuring throws, so the
     * label shows blank instead of the exception propagating.
     */
    private String getCacheSize() {

        String cacheSize = "";
        try {
            cacheSize = HttpUtils.calculateCacheSize(SettingActivity.this);
        }catch (Exception e){
            e.printStackTrace();
        }

        return cacheSize;
    }


    /**
     * Reads the installed versionName and versionCode; on NameNotFoundException the previous
     * values stay, so versionCode2 remains 0 on first use.
     */
    private void loadVersionInfo(){
        try {
            packageInfo2 = getPackageManager().getPackageInfo(getPackageName(), 0);
            versionName2= packageInfo2.versionName;
            versionCode2= packageInfo2.versionCode;

        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
    }

    /**
     * Looks views up by id, so it must run after setContentView; it sets each row's listener and
     * initial label from SettingsStore.
     */
    private void initViews(){
        findViewById(R.id.rl_copy_right).setOnClickListener(this);
        findViewById(R.id.rl_set_screen).setOnClickListener(this);

        unbindText= (TextView) findViewById(R.id.tv_unbind);
        unbindText.setOnClickListener(this);
        // The unbind entry becomes visible when a TM elliptical type or a TM bike type is stored
        // together with a non-empty address; otherwise its visibility stays as the layout sets it.
        if(SettingsStore.getInstance().getEllipticableBleType().equals("ellipticalb-ble-TM")&&!SettingsStore.getInstance().getEllipticableBleAdress().equals("")){
            unbindText.setVisibility(View.VISIBLE);
        }else  if(SettingsStore.getInstance().getBikeBLEType().equals("ble-bike-TM")&&!SettingsStore.getInstance().getBleAdress().equals("")){
            unbindText.setVisibility(View.VISIBLE);
        }

        findViewById(R.id.rl_about_us).setOnClickListener(this);
        findViewById(R.id.tv_about_us).setOnClickListener(this);
        findViewById(R.id.rl_float_ball).setOnClickListener(this);
        findViewById(R.id.rl_show_broadcast).setOnClickListener(this);

        findViewById(R.id.rl_connect_setting).setOnClickListener(this);
        findViewById(R.id.rl_help).setOnClickListener(this);

        findViewById(R.id.tv_exit).setOnClickListener(this);
        findViewById(R.id.rl_notification_toggle).setOnClickListener(this);
        cacheLayout = (RelativeLayout) findViewById(R.id.rl_clear_cache);
        overlayPermissionText = (TextView) findViewById(R.id.tv_float_ball_status);

        cacheLayout.setOnClickListener(this);
        cacheSizeText = (TextView)findViewById(R.id.tv_cache_size);
        secondToggleText = (TextView) findViewById(R.id.tv_second_toggle);
        updateTipView = (ImageView) findViewById(R.id.img_new_version);

        // Measured once at creation; after that the label changes only through clearCache.
        cacheSize = getCacheSize();
        cacheSizeText.setText(cacheSize);


        // Each toggle label reflects the stored flag here, and onClick later reads the label back
        // to pick the new value, so label and setting must stay in step.
        if(SettingsStore.getInstance().isFloatBallStatus()) {
            overlayPermissionText.setText(getString(R.string.open));
        } else {
            overlayPermissionText.setText(getString(R.string.shut_down));
        }

        if(SettingsStore.getInstance().isSpeakBroadcast()) {
            secondToggleText.setText(getString(R.string.open));
        } else {
            secondToggleText.setText(getString(R.string.shut_down));
        }

        notificationToggleText = (TextView) findViewById(R.id.tv_notification_toggle);
        notificationToggleText.setOnClickListener(this);
        if(SettingsStore.getInstance().isShowHeartLevel()) {
            notificationToggleText.setText(getString(R.string.show_heart_level));
        } else {
            notificationToggleText.setText(getString(R.string.hide_heart_level));
        }



        findViewById(R.id.rl_language).setOnClickListener(this);
        languageText = (TextView) findViewById(R.id.tv_language);
        // Maps the stored boatNum to a dialog position and label. For example, boatNum 3 gives
        // position 6 and setting_language_9. A value outside -4 to -1 and 1 to 10 leaves position
        // 0 and the layout's text.
        if (SettingsStore.getInstance().getBoatNum() == -1) {
            languageIndex = 0;
            languageText.setText(getResources().getString(R.string.antsdk_actionbar_english));
        }else if (SettingsStore.getInstance().getBoatNum() == -2) {
            languageIndex = 1;
            languageText.setText(getResources().getString(R.string.setting_language_7));
        } else if (SettingsStore.getInstance().getBoatNum()== -3) {
            languageIndex = 2;
            languageText.setText(getResources().getString(R.string.setting_language_5));
        } else if (SettingsStore.getInstance().getBoatNum() == -4) {
            languageIndex = 3;
            languageText.setText(getResources().getString(R.string.setting_language_6));
        } else if (SettingsStore.getInstance().getBoatNum() == 1) {
            languageIndex = 4;
            languageText.setText(getResources().getString(R.string.setting_language_1));
        } else if (SettingsStore.getInstance().getBoatNum() == 2) {
            languageIndex = 5;
            languageText.setText(getResources().getString(R.string.setting_language_8));
        }  else if (SettingsStore.getInstance().getBoatNum() == 3) {
            languageIndex = 6;
            languageText.setText(getResources().getString(R.string.setting_language_9));
        }   else if (SettingsStore.getInstance().getBoatNum() == 4) {
            languageIndex = 7;
            languageText.setText(getResources().getString(R.string.setting_language_10));
        }else if (SettingsStore.getInstance().getBoatNum() == 5) {
            languageIndex = 8;
            languageText.setText(getResources().getString(R.string.setting_language_11));
        } else if (SettingsStore.getInstance().getBoatNum() == 6) {
            languageIndex = 9;
            languageText.setText(getResources().getString(R.string.setting_language_12));
        } else if (SettingsStore.getInstance().getBoatNum() == 7) {
            languageIndex = 10;
            languageText.setText(getResources().getString(R.string.setting_language_13));
        }else if (SettingsStore.getInstance().getBoatNum() == 8) {
            languageIndex = 11;
            languageText.setText(getResources().getString(R.string.setting_language_14));
        }else if (SettingsStore.getInstance().getBoatNum() == 9) {
            languageIndex = 12;
            languageText.setText(getResources().getString(R.string.setting_language_15));
        }else if (SettingsStore.getInstance().getBoatNum() == 10) {
            languageIndex = 13;
            languageText.setText(getResources().getString(R.string.setting_language_2));
        }

    }



    /**
     * Lists the 14 language names in the same order as the boatNum mapping in initViews, with
     * languageIndex preselected.
     */
    private void showLanguageDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(SettingActivity.this);
        String[] languages = new String[]{getResources().getString(R.string.antsdk_actionbar_english),
                getResources().getString(R.string.setting_language_7),
                getResources().getString(R.string.setting_language_5),
                getResources().getString(R.string.setting_language_6),
                getResources().getString(R.string.setting_language_1),
                getResources().getString(R.string.setting_language_8),
                getResources().getString(R.string.setting_language_9),
                getResources().getString(R.string.setting_language_10),
                getResources().getString(R.string.setting_language_11),
                getResources().getString(R.string.setting_language_12),
                getResources().getString(R.string.setting_language_13),
                getResources().getString(R.string.setting_language_14),
                getResources().getString(R.string.setting_language_15),
                getResources().getString(R.string.setting_language_2)
                };
        // A pick stores the matching boatNum, records its position and updates the label; for
        // example, position 1 stores -2. The array order, this if chain and the chain in initViews
        // must all agree.
        builder.setCancelable(true).setSingleChoiceItems(languages, languageIndex, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if(which == 0) {
                    languageIndex = 0;

                    SettingsStore.getInstance().setBoatNum(-1);
                    languageText.setText(getResources().getString(R.string.antsdk_actionbar_english));

                } else if(which == 1) {
                    languageIndex = 1;

                    SettingsStore.getInstance().setBoatNum(-2);
                    languageText.setText(getResources().getString(R.string.setting_language_7));
                }else if(which == 2) {
                    languageIndex = 2;

                    SettingsStore.getInstance().setBoatNum(-3);
                    languageText.setText(getResources().getString(R.string.setting_language_5));
                }  else if(which == 3) {
                    languageIndex = 3;

                    SettingsStore.getInstance().setBoatNum(-4);
                    languageText.setText(getResources().getString(R.string.setting_language_6));
                }else if(which == 4) {
                    languageIndex = 4;

                    SettingsStore.getInstance().setBoatNum(1);
                    languageText.setText(getResources().getString(R.string.setting_language_1));
                } else if(which == 5) {
                    languageIndex = 5;

                    SettingsStore.getInstance().setBoatNum(2);
                    languageText.setText(getResources().getString(R.string.setting_language_8));
                }else if(which == 6) {
                    languageIndex = 6;

                    SettingsStore.getInstance().setBoatNum(3);
                    languageText.setText(getResources().getString(R.string.setting_language_9));
                }else if(which == 7) {
                    languageIndex = 7;

                    SettingsStore.getInstance().setBoatNum(4);
                    languageText.setText(getResources().getString(R.string.setting_language_10));
                }else if(which == 8) {
                    languageIndex = 8;

                    SettingsStore.getInstance().setBoatNum(5);
                    languageText.setText(getResources().getString(R.string.setting_language_11));
                }else if(which == 9) {
                    languageIndex = 9;

                    SettingsStore.getInstance().setBoatNum(6);
                    languageText.setText(getResources().getString(R.string.setting_language_12));
                }else if(which == 10) {
                    languageIndex = 10;

                    SettingsStore.getInstance().setBoatNum(7);
                    languageText.setText(getResources().getString(R.string.setting_language_13));
                }else if(which == 11) {
                    languageIndex = 11;

                    SettingsStore.getInstance().setBoatNum(8);
                    languageText.setText(getResources().getString(R.string.setting_language_14));
                }else if(which == 12) {
                    languageIndex = 12;

                    SettingsStore.getInstance().setBoatNum(9);
                    languageText.setText(getResources().getString(R.string.setting_language_15));
                }else if(which == 13) {
                    languageIndex = 13;

                    SettingsStore.getInstance().setBoatNum(10);
                    languageText.setText(getResources().getString(R.string.setting_language_2));
                }

                // Dismissed explicitly after any pick, because a single-choice list does not close
                // on selection by itself.
                dialog.dismiss();
            }
        });
        builder.create().show();
    }



    /**
     * Shown when the server's version is not newer; displays the last reply's release notes with a
     * single OK button.
     */
    private void showUpdateInfoDialog(){
        AlertDialog.Builder builder =  new AlertDialog.Builder(AppUtils.wrapWithLightTheme(SettingActivity.this));
        builder.setTitle(getString(R.string.updata_info));
        builder.setMessage(updateInstruction);
        builder.setCancelable(true);
        builder.setPositiveButton(getString(R.string.sure), new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        builder.show();
    }

    /**
     * The installed version is loaded synchronously before the worker thread starts, so
     * updateHandler2 has it when comparing. The receiver is registered on each call, and its flag
     * is set for onDestroy.
     */
    private void checkVersion(){
        loadVersionInfo();

        checkUpdate(false);

        // Listens for the custom upgrade broadcast that carries download progress.
        registerReceiver(downloadReceiver,new IntentFilter("com.android.dk.simple.upgrade"));
        receiverRegistered=true;

        lastCheckDate=new SimpleDateFormat("yyyy-MM-dd").format(new Date(System.currentTimeMillis()));

    }

    /**
     * Offers three choices: later only dismisses, the update button opens downloadUrl through a
     * chooser, and the store button opens this package's listing through MarketUtils.
     */
    private void showUpdateDialog(){
        AlertDialog.Builder builder =  new AlertDialog.Builder(AppUtils.wrapWithLightTheme(SettingActivity.this));
        builder.setTitle(getString(R.string.new_version_updata));
        builder.setMessage(updateInstruction);
        builder.setCancelable(true);
        builder.setNeutralButton(R.string.later, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {

                dialog.dismiss();

            }
        });

        builder.setPositiveButton(getString(R.string.now_update), new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                // The chooser wraps the VIEW intent for the server's link so the user picks which
                // app opens it.
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(downloadUrl));
                intent = Intent.createChooser(intent,getString(R.string.check_update));

                startActivity(intent);
            }
        });

        builder.setNegativeButton(getString(R.string.goto_google_play), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                MarketUtils.openMarket(SettingActivity.this, "com.android.dk.simple","");
            }
        });

        builder.show();
    }


    /**
     * Requests account deletion on a worker thread by calling the log-off URL with the stored
     * account id appended, then reads the code field of the JSON reply.
     */
    private void verifyAccount(){
        new Thread(new Runnable() {
            @Override
            public void run() {
                String url = ApiUrls.LOG_OFF_USER_URL + SettingsStore.getInstance().getAccountId();

                String body;
                try {
                    body = ApiClient.getBody(url);
                    DebugLog.log(body+"   XXXXX");

                    // A missing or empty body counts as failure; an IOException is only printed
                    // and shows no toast.
                    if (body == null || body.length() <= 0) {
                        AppUtils.showToastThrottled(getString(R.string.delete_account_failed));
                        return;
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                    return;
                }
                try {

                    JSONObject jsonObject = new JSONObject(body);
                    String resultCode = jsonObject.optString("code");
                    // Only a code of "1" counts as success; any other code, or a body that is not
                    // valid JSON, shows the failure toast.
                    if (resultCode.equals("1")) {

                        // The cleanup runs on the UI thread because it starts and finishes
                        // activities. Unlike logout, it opens RegisterActivity and clears all
                        // settings without restoring boatNum.
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                AppUtils.showToastThrottled(getString(R.string.delete_account_success));


                                new SportDataDao().clearUsers();

                                Intent intent = new Intent(SettingActivity.this, RegisterActivity.class);

                                startActivity(intent);

                                List<Activity> activities = ActivityStack.getInstance().getActivities();
                                for(Activity activity : activities) {
                                    activity.finish();
                                }

                                new SportDataDao().clearUserDevices();

                                new SportDataDao().clearSportData();

                                ActivityStack.getInstance().clear();

                                SettingsStore.getInstance().clearAll();

                                finish();
                            }
                        });
                    }else {
                        AppUtils.showToastThrottled(getString(R.string.delete_account_failed));
                    }

                }catch (Exception e){
                    e.printStackTrace();
                    AppUtils.showToastThrottled(getString(R.string.delete_account_failed));
                }
            }
        }).start();
    }


    /**
     * Fetches update metadata for apkName antsport on a worker thread; isShowTip true posts
     * message 1 to refresh the badge, and false posts 0 to show a dialog.
     */
    public void checkUpdate(final boolean isShowTip) {
        DebugLog.log("8888   "+isShowTip+"   296666");
        new Thread(new Runnable() {
            @Override
            public void run() {

                try {
                    Map<String,String> param = new HashMap<>();
                    param.put("apkName","antsport");
                    String response = ApiClient.getWithParams(ApiUrls.APK_UPDATE_URL,param);

                    DebugLog.log("8888888    "+response);

                    // An empty response or an empty JSON object posts nothing, so neither a dialog
                    // nor a badge change follows.
                    if (!TextUtils.isEmpty(response)) {
                        JSONObject jsonObject=new JSONObject(response);
                        if(jsonObject.length()>0){
                            // getString and getDouble throw on a missing key. The catch below then
                            // drops the rest of the reply and posts no message, though fields
                            // assigned before that key keep their new values.
                            serverVersionName= jsonObject.getString("verName");
                            // verCode is read as a double and truncated, so 13.0 and 13.7 both
                            // become 13.
                            serverVersionCode=(int)jsonObject.getDouble("verCode");
                            updateInstruction=jsonObject.getString("instruction");
                            downloadUrl=jsonObject.getString("url");

                            // These fields are written on this thread and read by updateHandler2
                            // after the message reaches the main thread.
                            if (isShowTip) {
                                updateHandler2.sendEmptyMessage(1);
                            }else {
                                updateHandler2.sendEmptyMessage(0);
                            }
                        }
                    }

                } catch (Exception ex) {
                    // Network and parse errors end here and are only printed. This includes the
                    // null pointer from posting after onDestroy has nulled updateHandler2.
                    ex.printStackTrace();

                }
            }
        }).start();
    }

    /**
     * Asks for confirmation first; the confirm listener calls logout, and the other listener sets
     * the dialog's showing flag by reflection.
     */
    public void showLogoutDialog() {

        new AlertDialogHelper(this, "",
                getString(R.string.text_dialog_logout), new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                logout();
            }
        }, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                try {
                    // The field is looked up on the dialog class's direct superclass, so this
                    // depends on that hierarchy; if the field is absent, the exception is printed
                    // and nothing else happens.
                    Field field = dialog.getClass().getSuperclass().getDeclaredField("mShowing");
                    field.setAccessible(true);
                    // Mark the dialog as showing again through its superclass field
                    field.set(dialog, true);

                } catch (Exception e) {

                    e.printStackTrace();
                }
            }
        }).show();
    }

    /**
     * Same confirmation pattern as showLogoutDialog, except that confirming starts the deletion
     * request in verifyAccount.
     */
    public void showVerifyAccountDialog() {

        new AlertDialogHelper(this, "",
                getString(R.string.text_dialog_delete_account), new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                verifyAccount();
            }
        }, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                try {
                    Field field = dialog.getClass().getSuperclass().getDeclaredField("mShowing");
                    field.setAccessible(true);
                    // Mark the dialog as showing again through its superclass field
                    field.set(dialog, true);

                } catch (Exception e) {

                    e.printStackTrace();
                }
            }
        }).show();
    }

    @Override
    public void onClick(View v) {
        // Dispatches by view id; the rl_copy_right row leads to the account deletion confirmation.
        switch (v.getId()) {
            case R.id.rl_copy_right:
                showVerifyAccountDialog();
                break;
            case R.id.rl_about_us:
                startActivity(new Intent(SettingActivity.this, AboutUsActivity.class));
                break;
            case R.id.rl_clear_cache:
                clearCache();
                break;
            case R.id.rl_set_screen:
                startActivity(new Intent(SettingActivity.this,SceneSettingActivity.class));
                break;
            case R.id.rl_float_ball:
                // Reads the label to decide the new flag; both branches then open the system
                // overlay permission screen, where the permission itself is granted or revoked.
                if(overlayPermissionText.getText().equals(getString(R.string.shut_down))) {
                    SettingsStore.getInstance().setFloatBallStatus(true);
                    overlayPermissionText.setText(getString(R.string.open));

                    Intent intent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION);
                    startActivity(intent);

                } else {

                    SettingsStore.getInstance().setFloatBallStatus(false);
                    overlayPermissionText.setText(getString(R.string.shut_down));

                    Intent intent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION);
                    startActivity(intent);
                }


                break;

            case R.id.tv_about_us:

                // Shows OrderDialog with argument 0 and the buysport_dialog style.
                OrderDialog orderDialog=new OrderDialog(this,0,R.style.buysport_dialog);
                orderDialog.show();

                break;

            case R.id.tv_unbind:
                // The bike branch is taken when the bike type is ble-bike-TM and either a bike
                // address is stored or the elliptical type is not the TM one. For example, with
                // both TM types stored and no bike address, control falls to the elliptical
                // branch. exType 0 marks the bike, 1 the elliptical.
                if(SettingsStore.getInstance().getBikeBLEType().equals("ble-bike-TM")
                        && (!SettingsStore.getInstance().getBleAdress().equals("")
                        || !SettingsStore.getInstance().getEllipticableBleType().equals("ellipticalb-ble-TM"))) {
                    if(!SettingsStore.getInstance().getBleAdress().equals("")) {
                        startActivity(new Intent(SettingActivity.this, UnbindTMBleActivity.class).putExtra("exType", "0"));
                    }else {
                        AppUtils.showToastThrottled(getResources().getString(R.string.not_bind));
                    }
                }else  if(SettingsStore.getInstance().getEllipticableBleType().equals("ellipticalb-ble-TM")) {
                    if(!SettingsStore.getInstance().getEllipticableBleAdress().equals("")) {
                        startActivity(new Intent(SettingActivity.this, UnbindTMBleActivity.class).putExtra("exType", "1"));
                    }else {
                        AppUtils.showToastThrottled(getResources().getString(R.string.not_bind));
                    }
                }

                break;

            case R.id.rl_show_broadcast:
                // Same label-as-state toggle as the float ball row, applied to the speech
                // broadcast flag.
                if(secondToggleText.getText().equals(getString(R.string.shut_down))) {
                    SettingsStore.getInstance().setSpeakBroadcast(true);
                    secondToggleText.setText(getString(R.string.open));

                } else {
                    SettingsStore.getInstance().setSpeakBroadcast(false);
                    secondToggleText.setText(getString(R.string.shut_down));
                }
                break;

            case R.id.rl_notification_toggle:
                if(notificationToggleText.getText().equals(getString(R.string.hide_heart_level))) {
                    SettingsStore.getInstance().setShowHeartLevel(true);
                    notificationToggleText.setText(getString(R.string.show_heart_level));
                } else {
                    SettingsStore.getInstance().setShowHeartLevel(false);
                    notificationToggleText.setText(getString(R.string.hide_heart_level));
                }
                break;

            case R.id.rl_connect_setting:
                // Both ble and line open ChoseConnectActivity with from_connect 4, but only while
                // isStart is false; otherwise the unbind_bike_tip toast shows. Any other connect
                // way does nothing.
                if (SettingsStore.getInstance().getConnectWay().equals("ble")) {
                    if(!SettingsStore.getInstance().isStart()){
                        startActivity(new Intent(SettingActivity.this, ChoseConnectActivity.class).putExtra("from_connect",4));

                    }else {
                        AppUtils.showToastThrottled(getString(R.string.unbind_bike_tip));
                    }
                }else  if (SettingsStore.getInstance().getConnectWay().equals("line")) {
                    if(!SettingsStore.getInstance().isStart()){
                        startActivity(new Intent(SettingActivity.this, ChoseConnectActivity.class).putExtra("from_connect",4));

                    }else {
                        AppUtils.showToastThrottled(getString(R.string.unbind_bike_tip));
                    }
                }

                break;
            case R.id.rl_help:
                // Without a network only a toast shows, so no check runs and no receiver is
                // registered.
                if(ApiClient.isNetworkAvailable(SettingActivity.this)) {
                    checkVersion();
                }else {
                    AppUtils.showToastThrottled(getString(R.string.no_internet));
                }

                break;
            case R.id.rl_language:
                showLanguageDialog();
                break;

            case R.id.tv_exit:
                showLogoutDialog();
                break;
        }
    }





    /**
     * Handles progress broadcasts from the download and acts only when progress reaches 100.
     */
    BroadcastReceiver downloadReceiver=new BroadcastReceiver() {
        @SuppressLint("NewApi")
        @Override
        public void onReceive(Context context, Intent received) {
            // A missing extra defaults to 0, which is ignored like any value other than 100.
            int progress=received.getIntExtra("storageEnergyProgress",0);
            if(progress==100){

                // Unregisters itself and clears the flag first, so onDestroy does not unregister
                // it a second time.
                unregisterReceiver(downloadReceiver);
                receiverRegistered=false;

                downloadFinished=true;

                Intent intent=new Intent(Intent.ACTION_VIEW);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                File apkFile=new File(apkPath);
                // Installation is skipped without any message when the file's signatures or
                // package name do not match this app.
                if(!isSignedLikeThisApp(apkFile)){
                    return;
                }
                intent.setDataAndType(Uri.fromFile(apkFile), "application/vnd.android.package-archive");//可以打开掉起安装组件的意图
                startActivity(intent);
            }

        }

    };





    /**
     * Returns true only when the archive parses, has at least one signature, declares this app's
     * package name, and has a signature array equal to the installed app's element by element and
     * in order. A failed lookup on either side returns false.
     */
    private boolean isSignedLikeThisApp(File apkFile) {
        PackageManager pm = getPackageManager();
        PackageInfo archiveInfo = pm.getPackageArchiveInfo(apkFile.getPath(), PackageManager.GET_SIGNATURES);
        if (archiveInfo == null || archiveInfo.signatures == null || archiveInfo.signatures.length == 0
                || !getPackageName().equals(archiveInfo.packageName)) {
            return false;
        }
        try {
            PackageInfo ownInfo = pm.getPackageInfo(getPackageName(), PackageManager.GET_SIGNATURES);
            return Arrays.equals(ownInfo.signatures, archiveInfo.signatures);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * The layout is set before initViews so its view lookups resolve. The title bar's back action
     * removes entry 1 from ActivityStack's list, prints any exception from that removal, and then
     * finishes.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings);
        TitleBar titleBar = new TitleBar(this, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    ActivityStack.getInstance().getActivities().remove(1);
                }catch (Exception e){
                    e.printStackTrace();
                }
                finish();
            }
        }, null);

        titleBar.setTitle(R.string.title_activity_setting, this);

        titleBar.setRightIcon(R.drawable.code_icon);

        initViews();
    }

    /**
     * Unregisters downloadReceiver if it is still registered and drops pending handler messages;
     * nulling updateHandler2 makes any later post from checkUpdate fail inside that thread's try
     * block.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if(receiverRegistered) {
            unregisterReceiver(downloadReceiver);
            receiverRegistered=false;
        }
        if(updateHandler2!=null){
            updateHandler2.removeCallbacksAndMessages(null);
            updateHandler2=null;
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
    }
}
