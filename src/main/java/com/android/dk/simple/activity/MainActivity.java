/*
 * Runs the main screen: a pager of four fragments that can't be swiped and is switched by a bottom
 * tab bar, plus checks for an app update and a notice that run at most once a day. onCreate finds
 * the views, binds the tab clicks, builds the pager and then starts the daily checks. checkUpdate
 * and fetchNotice make their requests on background threads and store the parsed values in fields.
 * They then post a message to the handler, which shows the update or notice dialog on the main
 * thread. onResume retries pending uploads, opens a saved detail page if there is one and
 * reselects the tab stored in SettingsStore.
 */
package com.android.dk.simple.activity;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.android.dk.simple.R;

import com.android.dk.simple.ActivityStack;
import com.android.dk.simple.BaseAppcompatActivity;
import com.android.dk.simple.adapter.BaseFragmentAdapter;
import com.android.dk.simple.fragment.DynamicFragment;
import com.android.dk.simple.fragment.MineFragment;
import com.android.dk.simple.fragment.RankMainFragment;
import com.android.dk.simple.fragment.SportMainFragment;
import com.android.dk.simple.views.NoScrollViewPager;

import app.database.SettingsStore;
import app.database.SportDataDao;
import app.net.ApiClient;
import app.net.ApiUrls;

import sport.BicycleUploader;
import sport.SportDataUploader;

import app.util.AppUtils;
import app.util.DateUtils;
import app.util.DebugLog;
import app.util.MarketUtils;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

@SuppressLint("ResourceAsColor")
public class MainActivity extends BaseAppcompatActivity implements View.OnClickListener {
    private List<Fragment> fragments;
    private BaseFragmentAdapter fragmentAdapter;
    private NoScrollViewPager viewPager;
    private ImageButton homeIcon, dynamicIcon, mineIcon, rankIcon;
    private LinearLayout homeTab, dynamicTab, mineTab, rankTab;
    private TextView homeLabel, dynamicLabel, mineLabel, rankLabel;
    /**
     * Time in milliseconds of the last back press that showed the exit toast; a second press
     * within 3000 ms of it exits the app.
     */
    private long lastBackTime = 0;
    /**
     * Selected tab: 0 home, 1 dynamic, 2 rank, 3 mine, matching the fragment order in
     * initFragments. When it is 1, onKeyDown sends every key to the dynamic fragment.
     */
    private int currentTab = 0;

    /**
     * Public and static, so it can be read without an instance; it is true only between onResume
     * and onPause.
     */
    public static boolean resumed = false;
    private PackageInfo packageInfo;
    private String versionName;
    private int versionCode;
    private String remoteVerName;
    /**
     * Starts at -1 so that any installed version code of 0 or more is never below it, and no
     * update prompt can appear before the server answers.
     */
    private int remoteVersionCode = -1;
    /**
     * Built once, when the activity is constructed, from the external storage root plus a download
     * folder and a fixed file name.
     */
    private String apkPath = Environment.getExternalStorageDirectory().getPath() + "/download/" + "antsport.apk";
    private AlertDialog dialog;
    private String updateInstruction, updateUrl;
    /**
     * Holds a date string whose first ten characters are compared with stored dates to run each
     * check once a day. Both initVersionAndDate and checkDailyNotice overwrite it, and the handler
     * and the update dialog read it later.
     */
    private String today;
    View bottomBar;
    /**
     * Created on the main thread, where the activity is constructed, so its messages run there.
     * Code 0 follows checkUpdate and code 2 follows fetchNotice. onDestroy sets the field to null,
     * which is why the worker threads check it before posting.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 0:
                    DebugLog.log("SSSSS   " + versionCode + "    " + remoteVersionCode);
                    // Records today as checked before comparing versions, so the check is not
                    // repeated today whether or not the dialog appears.
                    SettingsStore.getInstance().setAppUpdateTtime(today.substring(0, 10));
                    // Example: an installed code of 41 and a server code of 42 show the dialog; an
                    // equal or lower server code shows nothing.
                    if (versionCode < remoteVersionCode) {
                        showUpdateDialog();
                    }
                    break;
                case 2:
                    showNoticeDialog();
                    break;
            }
        }
    };
    /**
     * Assigned on the checkUpdate worker thread and read by showUpdateDialog, so the dialog relies
     * on message 0 arriving after this field is set.
     */
    String forceVersion;

    /**
     * Builds the update prompt on whichever activity is on top of ActivityStack, which need not be
     * this one, and keeps it in the dialog field so onDestroy can dismiss it. Back and outside
     * taps can't cancel it. The positive button opens updateUrl through a chooser, and the
     * negative button opens the store page for this package through MarketUtils.
     */
    private void showUpdateDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(ActivityStack.getTopActivity());
        builder.setTitle(getString(2131493127));
        builder.setMessage(updateInstruction);
        builder.setCancelable(false);
        // Unless the update is forced, a neutral button lets the user put it off; it stores
        // today's date, so the prompt does not return until the next day.
        if (!forceVersion.equals("1")) {
            builder.setNeutralButton(2131493185, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    SettingsStore.getInstance().setAppUpdateTtime(today.substring(0, 10));
                    dialog.dismiss();
                }
            });
        }
        builder.setPositiveButton(getString(2131493123), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                Intent intent = new Intent("android.intent.action.VIEW", Uri.parse(updateUrl));
                startActivity(Intent.createChooser(intent, MainActivity.this.getString(2131492985)));
            }
        });
        builder.setNegativeButton(getString(2131493639), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                MarketUtils.openMarket(MainActivity.this, "com.android.dk.simple", "");
            }
        });
        dialog = builder.create();
        dialog.show();
    }


    /**
     * Scans every installed package for an exact name match. A null or empty name returns false
     * without asking the PackageManager. The notice button can call this up to three times per
     * press, since the checks short-circuit once one package is found.
     */
    private boolean isAppInstalled(Context context, String packageName) {
        if (packageName == null || packageName.isEmpty()) return false;
        final PackageManager packageManager = context.getPackageManager();
        final List<PackageInfo> pinfo = packageManager.getInstalledPackages(0);
        if (pinfo != null && !pinfo.isEmpty()) {
            for (int i = 0; i < pinfo.size(); i++) {
                if (packageName.equals(pinfo.get(i).packageName)) {
                    return true;
                }
            }
        }
        return false;
    }


    String noticeInstruction, noticeUrl;

    /**
     * 日常提醒
     */
    private void checkDailyNotice() {
        // The stored date is updated right after the request starts and not after it succeeds, so
        // a failed request is not retried until the next calendar day.
        today = DateUtils.dateTimeFormat.format(new Date(System.currentTimeMillis()));
        if (!today.substring(0, 10).equals(SettingsStore.getInstance().getLiveTipTime())) {
            fetchNotice();
            SettingsStore.getInstance().setLiveTipTime(today.substring(0, 10));
        }
    }

    /**
     * The order of this list fixes the tab indices used by selectTab and onKeyDown; index 1 must
     * stay a DynamicFragment because onKeyDown casts it.
     */
    private void initFragments() {
        fragments = new ArrayList<>();
        fragments.clear();
        fragments.add(new SportMainFragment());
        fragments.add(new DynamicFragment());
        fragments.add(new RankMainFragment());
        fragments.add(new MineFragment());

        fragmentAdapter = new BaseFragmentAdapter(getSupportFragmentManager(), fragments);
        viewPager.setAdapter(fragmentAdapter);
        // With four pages, a limit of 3 keeps every fragment alive, so switching tabs doesn't
        // recreate them.
        viewPager.setOffscreenPageLimit(3);
        // Swiping is off, so pages change only through the tab bar.
        viewPager.setNoScroll(true);
    }

    /**
     * All four tabs share this activity as their listener; onClick tells them apart by view id.
     */
    private void bindTabClicks() {
        homeTab.setOnClickListener(this);
        dynamicTab.setOnClickListener(this);
        mineTab.setOnClickListener(this);
        rankTab.setOnClickListener(this);

    }

    /**
     * Must run after setContentView and before bindTabClicks, initFragments and any tab selection,
     * because those use the fields assigned here.
     */
    private void initViews() {
        titleView = (TextView) findViewById(R.id.title);
        bottomBar = findViewById(R.id.bottom);
        viewPager = findViewById(R.id.viewpager);

        homeTab = findViewById(R.id.home);
        dynamicTab = findViewById(R.id.dynamic);
        mineTab = findViewById(R.id.mine);
        rankTab = findViewById(R.id.rank);

        homeIcon = findViewById(R.id.home_ico);
        dynamicIcon = findViewById(R.id.dynamic_ico);
        mineIcon = findViewById(R.id.mine_ico);
        rankIcon = findViewById(R.id.rank_ico);

        homeLabel = findViewById(R.id.home_text);
        dynamicLabel = findViewById(R.id.dynamic_text);
        mineLabel = findViewById(R.id.mine_text);
        rankLabel = findViewById(R.id.rank_text);
    }

    /**
     * If the package lookup fails, versionCode stays 0, which still compares correctly against the
     * server code.
     */
    private void initVersionAndDate() {
        // 版本号
        try {
            packageInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
            versionName = packageInfo.versionName;
            versionCode = packageInfo.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        // 版本升级
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd");
        // This pattern gives exactly ten characters, so the substring below is the whole string.
        today = simpleDateFormat.format(new Date(System.currentTimeMillis()));

        // The update check starts only when no check has been recorded for today's date.
        if (!today.substring(0, 10).equals(SettingsStore.getInstance().getAppUpdateTtime())) {
            checkUpdate();
        }
    }

    /**
     * Returns every tab's icon and label color to the unselected look; onClick calls this before
     * selectTab so that only the chosen tab stays highlighted.
     */
    private void resetTabIcons() {
        homeIcon.setImageDrawable(getResources().getDrawable(2131165718));
        dynamicIcon.setImageDrawable(getResources().getDrawable(2131165714));
        mineIcon.setImageDrawable(getResources().getDrawable(2131165716));
        rankIcon.setImageDrawable(getResources().getDrawable(2131165720));

        homeLabel.setTextColor(getResources().getColor(2131034219));
        dynamicLabel.setTextColor(getResources().getColor(2131034219));
        mineLabel.setTextColor(getResources().getColor(2131034219));
        rankLabel.setTextColor(getResources().getColor(2131034219));
    }

    /**
     * Highlights one tab and sets the status bar color, which tabs 0 and 1 share and tabs 2 and 3
     * share. It then shows the matching page and stores the index so onResume can restore it. An
     * index outside 0 to 3 highlights nothing but is still passed to setCurrentItem and stored.
     */
    private void selectTab(int index) {
        switch (index) {
            case 0:
                homeIcon.setImageDrawable(getResources().getDrawable(2131165719));
                homeLabel.setTextColor(getResources().getColor(2131034222));
                changeStatusBarColor(2131034301);
                break;
            case 1:
                dynamicIcon.setImageDrawable(getResources().getDrawable(2131165715));
                dynamicLabel.setTextColor(getResources().getColor(2131034222));
                changeStatusBarColor(2131034301);
                break;
            case 2:
                rankIcon.setImageDrawable(getResources().getDrawable(2131165721));
                rankLabel.setTextColor(getResources().getColor(2131034222));
                changeStatusBarColor(2131034238);

                break;
            case 3:
                mineIcon.setImageDrawable(getResources().getDrawable(2131165717));
                mineLabel.setTextColor(getResources().getColor(2131034222));
                changeStatusBarColor(2131034238);
                break;
        }
        viewPager.setCurrentItem(index);
        currentTab = index;
        SettingsStore.getInstance().setMainPage(currentTab);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        super.setTitle("主页");
        // Must come before setContentView, because Android rejects window feature requests once
        // content has been added.
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        setContentView(2131361890);

        // Empties the stack and then pushes this activity, so at startup it is the only entry and
        // the top one that the dialogs attach to.
        ActivityStack.getInstance().clear();
        ActivityStack.getInstance().push(this);

        // Views come first, then the listeners and the pager that use them, and last the daily
        // network checks.
        initViews();
        bindTabClicks();
        initFragments();
        initVersionAndDate();
        checkDailyNotice();

    }

    TextView titleView;
    SportDataDao cacheHolder = new SportDataDao();

    /**
     * Shows the daily notice, which can be cancelled, on the top activity. It reuses the dialog
     * field, so onDestroy dismisses whichever dialog was built last. The positive button opens
     * noticeUrl only when at least one of three specific packages is installed; otherwise it shows
     * a throttled toast.
     */
    private void showNoticeDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(ActivityStack.getTopActivity());
        builder.setTitle(getString(2131493193));
        builder.setMessage(noticeInstruction);
        builder.setCancelable(true);
        builder.setNeutralButton(2131492992, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        builder.setPositiveButton(getString(2131493188), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                if (!isAppInstalled(MainActivity.this, "com.ss.android.ugc.aweme") &&
                        !isAppInstalled(MainActivity.this, "com.ss.android.article.video")
                        && !isAppInstalled(MainActivity.this, "com.ss.android.ugc.live")) {
                    AppUtils.showToastThrottled(getString(2131493071));
                    return;
                }
                Intent i = new Intent();
                i.setData(Uri.parse(noticeUrl));
                // The new-task flag lets the target open in its own task.
                i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(i);
            }
        });
        dialog = builder.create();
        dialog.show();
    }

    @Override
    public void onClick(View v) {
        // Clears all highlights first, so that selectTab leaves only the tapped tab highlighted.
        resetTabIcons();
        switch (v.getId()) {
            case R.id.home:
                selectTab(0);
                break;
            case R.id.dynamic:
                selectTab(1);
                break;
            case R.id.rank:
                selectTab(2);
                break;
            case R.id.mine:
                selectTab(3);
                break;
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }
        if (handler != null) {
            handler.removeCallbacksAndMessages(null);
            handler = null;
        }
        SettingsStore.getInstance().setPage(0);
        SettingsStore.getInstance().setMainPage(0);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // While the dynamic tab is shown, every key, back included, goes to that fragment and is
        // reported as handled, so the double-press exit doesn't work there.
        if (currentTab == 1) {
            DynamicFragment fragment = (DynamicFragment) fragments.get(1);
            fragment.handleKeyDown(keyCode, event);
            return true;
        } else {
            if (keyCode == KeyEvent.KEYCODE_BACK) {// 主页拦截Back
                long currentTime = System.currentTimeMillis();
                // Example: presses at 0 ms and 2500 ms exit; presses at 0 ms and 3500 ms only show
                // the toast again and restart the window.
                if ((currentTime - lastBackTime) > (3000)) {
                    Toast.makeText(this, getString(2131492910),
                            Toast.LENGTH_SHORT).show();
                    lastBackTime = System.currentTimeMillis();
                } else {
                    SettingsStore.getInstance().setPage(0);
                    // Finishes every tracked activity and then ends the process.
                    ActivityStack.getInstance().finishAll();
                    android.os.Process.killProcess(android.os.Process.myPid());
                    System.exit(0);
                }
                return true;
            }
            return super.onKeyDown(keyCode, event);
        }
    }


    @Override
    protected void onPause() {
        resumed = false;
        super.onPause();
    }

    @SuppressLint("RestrictedApi")
    @Override
    protected void onResume() {
        // Retries pending uploads on every resume, then opens any saved detail page and reselects
        // the stored tab.
        resumed = true;
        super.onResume();
        BicycleUploader.uploadPending();
        SportDataUploader.retryPendingUpload();

        openDetailPage();
        selectTab(SettingsStore.getInstance().getMainPage());
    }

    /**
     * 获取 live 提醒信息
     */
    public void fetchNotice() {
        // Requests the notice on a worker thread and passes the result to the UI only through the
        // handler. A forceVersion of 1 means no notice is shown; otherwise the dialog appears only
        // when verCode equals 1. Missing keys or bad JSON throw and are only logged. The fields
        // are written on this thread and read by showNoticeDialog after message 2 arrives.
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    /** 网络请求版本信息*/
                    Map<String, String> params = new HashMap<>();
                    params.put("apkName", "live");

                    String result = ApiClient.getWithParams(ApiUrls.APK_UPDATE_URL, params);
                    DebugLog.log("VVVVVVVVVVVV  " + result);

                    if (result != null && result.length() > 0) {
                        JSONObject json = new JSONObject(result);

                        int forceVersion = json.getInt("forceVersion");
                        if (forceVersion == 1) {
                            return;
                        }
                        noticeInstruction = json.getString("instruction");
                        int isUsing = json.getInt("verCode");

                        noticeUrl = json.getString("url");
                        if (handler != null && isUsing == 1) {
                            handler.sendEmptyMessage(2);
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }).start();
    }

    /**
     * 检测更新
     */
    public void checkUpdate() {
        // Sends the same request as fetchNotice with a different apkName. Every field is written
        // before message 0 is sent, so the handler sees them when it compares versions. verCode is
        // read as a double and truncated, so 42.0 becomes 42. A missing key throws before the
        // message, so no date is recorded and the check runs again when the activity is next
        // created.
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    /** 网络请求版本信息*/
                    Map<String, String> params = new HashMap<>();
                    params.put("apkName", "antsport");

                    String result = ApiClient.getWithParams(ApiUrls.APK_UPDATE_URL, params);

                    if (result != null && result.length() > 0) {
                        JSONObject json = new JSONObject(result);

                        remoteVerName = json.getString("verName");
                        forceVersion = json.getString("forceVersion"); // "1" 时不显示取消按钮
                        double tempCode = json.getDouble("verCode");
                        remoteVersionCode = (int) tempCode;
                        updateInstruction = json.getString("instruction");
                        updateUrl = json.getString("url");
                        if (handler != null) {
                            handler.sendEmptyMessage(0);
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }).start();
    }

    /**
     * GONE takes the bar out of the layout instead of only hiding it.
     */
    public void setBottomBarVisible(boolean visible) {
        if (visible) {
            bottomBar.setVisibility(View.VISIBLE);
        } else {
            bottomBar.setVisibility(View.GONE);
        }
    }

    /**
     * Handles a one-shot request stored as JSON in SettingsStore. If the value is non-empty,
     * DetailWebSportActivity opens with the content, oneKeySend and url values; a missing key
     * becomes empty or false through the opt methods. The stored value is cleared even when
     * parsing fails, so a bad value is not tried again on every resume.
     */
    public void openDetailPage() {
        String lastInitUrl = SettingsStore.getInstance().getLastSportDetailWebUrl();
        if (lastInitUrl.equals("")) {
            return;
        }
        try {
            JSONObject jsonObject = new JSONObject(lastInitUrl);
            Intent intent = new Intent(this, DetailWebSportActivity.class);
            intent.putExtra("title", getResources().getString(2131493538));
            intent.putExtra("content", jsonObject.optString("content"));
            intent.putExtra("oneKeySend", jsonObject.optBoolean("oneKeySend"));
            intent.putExtra("url", jsonObject.optString("url"));
            startActivity(intent);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        SettingsStore.getInstance().setLastSportDetailWebUrl("");

    }

}
