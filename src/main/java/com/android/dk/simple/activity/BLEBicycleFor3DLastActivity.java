/*
 * Hosts a Unity 3D exercise scene and feeds it live readings from a fitness machine and a
 * heart-rate sensor. onCreate picks the machine's address from settings by scene type, starts a
 * BLE scan and a one-second timer, and binds a heart-rate service. Each scan record from that
 * address, once counting has started and the timer has armed isCheckDataOn, is checksum-tested and
 * turned into speed, distance and calories. These are sent to the scene's "movePlayer" object
 * together with the latest heart rate, which a broadcast receiver keeps current. Other public
 * methods return profile and settings strings, and getUnity3DSportResult uploads or stores the
 * finished session.
 */
package com.android.dk.simple.activity;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.PowerManager;
import android.os.PowerManager.WakeLock;
import android.text.ClipboardManager;
import android.widget.Toast;

import com.android.dk.simple.bean.BicycleUploadBean;
import com.android.dk.simple.ble.HeartBluetoothService;
import com.android.dk.unity3d.UnityPlayerActivity;
import com.unity3d.player.UnityPlayer;

import app.database.SettingsStore;
import app.database.SportDataDao;
import app.dialog.LiveRoomDialog;
import app.dialog.WebViewDialog;
import app.util.AppUtils;
import app.util.DateUtils;
import app.util.DebugLog;
import support.DeviceInfo;

import bluetooth.ByteUtils;
import gatt.HeartGattUuids;

import sport.BicycleUploader;

import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONException;
import org.json.JSONObject;

@SuppressLint("NewApi")
public class BLEBicycleFor3DLastActivity extends UnityPlayerActivity {

    ClipboardManager cmb;
    public BluetoothAdapter mBluetoothAdapter;

    /**
     * Speed pattern: at least one integer digit and exactly one fraction digit, so 12.94 becomes
     * "12.9" and 0.04 becomes "0.0".
     */
    DecimalFormat df = new DecimalFormat("#####0.0");
    /**
     * Last formatted distance and calorie strings sent to the scene; a new record overwrites them.
     */
    String distance = "0.00";
    String kcal = "0";
    String sp = "0";

    /**
     * Set on the first accepted scan record from the machine and cleared when the status byte
     * reports an abort; returned by getBLESatatus.
     */
    public boolean mConnected = false;
    /**
     * Created with the activity on the main thread; it drives the repeating heart-rate RSSI poll.
     */
    public Handler mHandler = new Handler();
    /**
     * Machine MAC address chosen in onCreate by scene group; scan records from any other device
     * are dropped.
     */
    public String address;
    public String deviceName;
    boolean isIntoScence = false;
    /**
     * Gates all data processing in the scan callback; set by startSport or isBiking and cleared by
     * the admin branch of getUnity3DSportResult.
     */
    boolean isStartCount = false;
    /**
     * Scene code from the "type" intent extra; the groups 4/5/12, 6/15, 7/13 and 9/10/14 select
     * address, distance coefficient, calorie rule and upload type, and any other code uses the
     * default branch.
     */
    private String scenseType = "1";

    /**
     * Seconds since counting started, incremented once per timer tick and reset by startSport,
     * isBiking and onDestroy.
     */
    private int totalTimes;
    /**
     * Rowing tuning values derived from the stored boat number in onCreate.
     */
    float baseBoatNum = 2;
    float baseBoatSpm = 4;
    long circle = 0;
    /**
     * Net count sent to the scene: the raw 16-bit machine count minus the lastCircle baseline,
     * never below zero.
     */
    long sumCircle = 0;
    long upCircle = 0;
    /**
     * Baseline captured in the first three timer ticks so counts already on the machine at start
     * are not credited.
     */
    long lastCircle = 0;
    /**
     * Set when the timer starts, in the format DateUtils.getCurrentDateTime produces.
     */
    public String startTime = null;
    public String endTime;

    WebViewDialog musicDialog;
    /**
     * Static, so one live dialog is shared by every instance of this activity until onDestroy
     * releases it.
     */
    static LiveRoomDialog liveDialog;

    double sportKcal;

    private Timer earphoneTimer;
    private EarphoneSportTimerTask earphoneTask;
    /**
     * Screen wake lock, created and acquired in each onResume and released in onPause.
     */
    WakeLock wakeLock;

    /**
     * Map keys for the name and UUID entries built in displayHeartGattServices.
     */
    private final String LIST_NAME = "NAME";
    private final String LIST_UUID = "UUID";

    /**
     * Records the session start time and schedules the tick task with no delay and a one-second
     * period; Timer runs it on its own thread, which is why the task posts its work to the UI
     * thread.
     */
    private void earphoneSportTime() {

        startTime = DateUtils.getCurrentDateTime();

        earphoneTimer = new Timer();
        earphoneTask = new EarphoneSportTimerTask();
        earphoneTimer.schedule(earphoneTask, 0, 1000);
    }

    /**
     * Scan records arrive here rather than through a GATT connection; the body moves to the UI
     * thread so it reads and writes the counters on the same thread as the timer task.
     */
    private BluetoothAdapter.LeScanCallback mLeScanCallback = new BluetoothAdapter.LeScanCallback() {
        @Override
        public void onLeScan(BluetoothDevice device, int rssi, byte[] bytes) {
            if (device == null || !device.getAddress().equals(address)) {
                return;
            }
            // Only the first 70 hex characters go to the log, so long records do not flood it.
            String hexRecord = ByteUtils.bytesToHexString(bytes);
            DebugLog.log(mConnected + "   isStartCount:  " + isStartCount + hexRecord.substring(0, Math.min(70, hexRecord.length())) + " mLeScanCallback  3333333319 ======  isIntoScence：" + isIntoScence);
            runOnUiThread(new Runnable() {
                public void run() {
                    // The first matching record counts as a connection, so the scene's "not
                    // connected" panel is hidden once per connection.
                    if (mConnected == false) {
                        mConnected = true;
                        DebugLog.log("2222   隱藏未连接弹框");
                        UnityPlayer.UnitySendMessage("movePlayer", "hideBLETipsPanel", "");
                    }
                    // The record is split on spaces, so the indexes below address bytes only when
                    // the hex text separates bytes with single spaces.
                    String s = ByteUtils.bytesToHexString(bytes);
                    String[] sArray = s.split(" ");

                    // 校验和：((第11字节 + 第12字节) % 7 + 第12字节 + 第15字节) % 256 应等于第13字节
                    if (isStartCount && isCheckDataOn && sArray.length > 17
                            && ((Integer.valueOf(sArray[11], 16) + Integer.valueOf(sArray[12], 16)) % 7
                            + Integer.valueOf(sArray[12], 16) + Integer.valueOf(sArray[15], 16)) % 256
                            == Integer.valueOf(sArray[13], 16)) {
                        // The record length must exceed 17 so this index exists; a value of 79 or
                        // more in byte 17 ends the session instead of updating it, clearing the
                        // connection flag and telling the scene to abort counting.
                        if (Integer.valueOf(sArray[17], 16) >= 79) {
                            mConnected = false;
                            UnityPlayer.UnitySendMessage("movePlayer", "abortCountToUnity", "");
                        } else {

                            // Bytes 15 and 16 are joined as one big-endian 16-bit count: "01" and
                            // "2c" give 0x012C = 300, and with a baseline of 12 sumCircle becomes
                            // 288.
                            sumCircle = (Integer.valueOf(sArray[15] + sArray[16], 16)) - lastCircle;
                            sumCircle = sumCircle > 0 ? sumCircle : 0;

                            double btgxs;
                            // Byte 12 drives the live speed and is also sent to the scene as the
                            // gear field.
                            int currentNow = Integer.valueOf(sArray[12], 16);
                            // Per-scene coefficient in metres per count, since distance is counts
                            // times coefficient divided by 1000: with the default 4.3, 288 counts
                            // give 1.2384 km.
                            if (scenseType.equals("4") || scenseType.equals("5") || scenseType.equals("12")) { // 划船
                                btgxs = 1.88;
                            } else if (scenseType.equals("6") || scenseType.equals("15")) { // 跑步
                                btgxs = 0.18;
                            } else if (scenseType.equals("7") || scenseType.equals("13")) {  // 健腿
                                btgxs = 1.6;
                            } else if (scenseType.equals("9") || scenseType.equals("10") || scenseType.equals("14")) {  // 椭圆
                                btgxs = 5.8;
                            } else {
                                btgxs = 4.3;
                            }
                            // 公里数
                            double kilometer = sumCircle * btgxs / 1000;
                            // Live speed is byte 12 times 60 times the coefficient over 1000: a
                            // value of 50 with the default 4.3 gives 12.9, and anything above 60
                            // is capped.
                            double currentSpeedKaluli = currentNow * 60;
                            double realTimeShuiping = currentSpeedKaluli * btgxs / 1000;

                            // 速度上限为 60
                            if (realTimeShuiping > 60.0) {
                                realTimeShuiping = 60.0;
                            }
                            String speed = df.format(realTimeShuiping);
                            double kcalValue;
                            // Calorie rule per group: rowing uses km times 22.8, running gives 0,
                            // leg scenes give one per 7 counts, and elliptical and default scenes
                            // use km times 15.
                            if (scenseType.equals("4") || scenseType.equals("5") || scenseType.equals("12")) { // 划船
                                kcalValue = kilometer * 22.8;
                                kcal = AppUtils.wholeNumberFormat.format(kcalValue);
                            } else if (scenseType.equals("6") || scenseType.equals("15")) { // 跑步
                                kcalValue = 0;
                            } else if (scenseType.equals("7") || scenseType.equals("13")) {  // 健腿
                                kcalValue = sumCircle / 7.0;
                                kcal = "" + (int) kcalValue;
                            } else if (scenseType.equals("9") || scenseType.equals("10") || scenseType.equals("14")) { // 椭圆机
                                kcalValue = kilometer * 15;
                                kcal = "" + (int) kcalValue;
                            } else {
                                kcalValue = kilometer * 15;
                                kcal = "" + (int) kcalValue;
                            }
                            // Runs after every branch, so the kcal string always comes from
                            // kcalValue through the shared whole-number format, including the zero
                            // for running scenes.
                            kcal = AppUtils.wholeNumberFormat.format(kcalValue);

                            distance = AppUtils.twoDecimalFormat.format(kilometer);

                            // During the first two seconds with more than 10 counts, only speed
                            // and heart rate are real; counts, kcal and distance are sent as zero
                            // while the timer may still be capturing the baseline.
                            if (totalTimes <= 2 && sumCircle > 10) {
                                // 速度,圈数,卡路里,公里数,0,当前挡位,心率
                                UnityPlayer.UnitySendMessage("movePlayer", "obtainDataByBLE", speed + "," + 0 + "," + 0 + "," + 0.0 + "," + 0 + "," + 0 + "," + currentHeart);

                            } else {
                                // 速度,圈数,卡路里,公里数,0,当前挡位,心率
                                UnityPlayer.UnitySendMessage("movePlayer", "obtainDataByBLE", speed + "," + sumCircle + "," + kcal + "," + distance + "," + 0 + "," + currentNow + "," + currentHeart);
                            }
                            // Disarms processing until the next timer tick, so the scene gets at
                            // most one data update per second however fast records arrive.
                            isCheckDataOn = false;
                        }
                    }
                }
            });
        }
    };

    /**
     * Start and stop pass the same callback instance, which is what lets the stop call end this
     * scan.
     */
    private void scanLeDevice(final boolean enable) {
        if (enable) {
            mBluetoothAdapter.startLeScan(mLeScanCallback);
        } else {
            mBluetoothAdapter.stopLeScan(mLeScanCallback);
        }
    }

    /**
     * Shows a toast from a string resource and returns when the device lacks BLE. Otherwise it
     * enables the adapter if needed, starts the scan and starts the one-second timer; any
     * exception is printed and swallowed, so a failure before earphoneSportTime leaves the timer
     * unstarted.
     */
    private void initble() {
        try {
            if (!this.getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
                Toast.makeText(this, 2131492941, Toast.LENGTH_SHORT).show();
                return;
            }
            mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
            if (!mBluetoothAdapter.isEnabled()) {
                mBluetoothAdapter.enable();
            }
            scanLeDevice(true);

            earphoneSportTime();

        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Armed by every timer tick and cleared after one record is processed, rate-limiting scan
     * handling.
     */
    boolean isCheckDataOn = false;

    /**
     * Asks the scene's "Globa" object to show its own music control; the music dialog's close
     * callback calls this.
     */
    public void closeMusic() {
        DebugLog.log("WWWWWWWWEEEEEE  关闭音乐");
        UnityPlayer.UnitySendMessage("Globa", "showInnerMusic", "");
    }

    /**
     * Disconnects, unregisters the receiver, unbinds and then clears the references inside one try
     * block, so an exception at any step skips the steps after it.
     */
    public void destoryHeartBlueToothService() {
        try {
            unConnectHeartDevice();
            unregisterReceiver(mHeartGattUpdateReceiver);
            unbindService(mHeartServiceConnection);
            mHeartBluetoothService = null;
            addressHeart = null;

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 复制到剪切板
     */
    public void copyToClipboard(String copy) {
        // Uses the legacy android.text clipboard API and confirms with a throttled toast from a
        // string resource.
        cmb = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
        cmb.setText(copy);
        AppUtils.showToastThrottled(getResources().getString(2131493145));
    }

    public String getAccountId() {
        return SettingsStore.getInstance().getAccountId();
    }

    /**
     * Returns 5 for two fixed user names and 0 for everyone else; the value becomes the "admin"
     * field of getInitInfo. The logged getAdmin value plays no part in the result.
     */
    public int getAdministrators() {
        DebugLog.log("tttttttttttttttttt  " + SettingsStore.getInstance().getAdmin());
        if (SettingsStore.getInstance().getUserName().equals("10000000001")
                || SettingsStore.getInstance().getUserName().equals("10000000002")) {
            return 5;

        }
        return 0;
    }


    /**
     * 获得游戏等级
     */
    public String getGameLevel() {
        // Compares the stored scene difficulty with three string resources in turn; a value
        // matching none of them falls back to "1".
        String level = "1";
        if (SettingsStore.getInstance().getSceneDegree()
                .equals(getString(2131493326))) {
            level = "1";
        } else if (SettingsStore.getInstance().getSceneDegree()
                .equals(getString(2131493327))) {
            level = "2";
        } else if (SettingsStore.getInstance().getSceneDegree()
                .equals(getString(2131493328))) {
            level = "3";
        }
        return level;
    }

    /**
     * 获取用戶性别
     *
     * @return 性别
     */
    public String getSex() {
        // Reads the gender column at index 8 of the user row: a missing row, a "null" or empty
        // value, or "1" give "1", and any other value gives "0".
        Object[] objects = new SportDataDao().getUserRow();
        if (objects == null || objects.length <= 2 || "null".equals(objects[8].toString())
                || objects[8].toString().length() <= 0) {
            return "1";
        } else if (objects[8].toString().equals("1")) {
            return "1";
        } else {
            return "0";
        }
    }


    /**
     * 获得游戏轮数
     */
    public String getGameRounds() {
        return "" + SettingsStore.getInstance().getSceneCircle();
    }

    public String getSceneType() {
        DebugLog.log("wwwwww  251    " + scenseType);
        return scenseType;
    }

    public String getNicknameToUnity() {
        return SettingsStore.getInstance().getNickname();
    }

    /**
     * 3D画面和运动数据
     */
    public String getInitInfo() {
        // Builds the scene's start-up JSON from settings, the user row and device info; maxLevel,
        // resistance, lali, heart and turn are fixed at "0". A JSONException is printed, and the
        // object built so far is still returned.
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("version", "0");
            jsonObject.put("nickName", SettingsStore.getInstance().getNickname());
            jsonObject.put("imageUrl", getUserAvatar());
            jsonObject.put("sex", getSex());

            Object[] objects = new SportDataDao().getUserRow();
            // Province and city come from user-row indexes 13 and 14; a missing row or empty
            // province sends both as empty strings.
            if (objects == null || objects[13].toString().equals("null") || objects[13].toString().length() <= 0) {
                jsonObject.put("province", "");
                jsonObject.put("city", "");
            } else {
                jsonObject.put("province", objects[13].toString());
                jsonObject.put("city", objects[14].toString());
            }

            jsonObject.put("accountId", SettingsStore.getInstance().getAccountId());
            jsonObject.put("admin", getAdministrators());
            jsonObject.put("platform", "android");
            jsonObject.put("source", "D");
            jsonObject.put("brand", DeviceInfo.getBrand());
            jsonObject.put("model", DeviceInfo.getModel());

            jsonObject.put("maxLevel", "0");
            jsonObject.put("resistance", "0");
            jsonObject.put("lali", "0");
            jsonObject.put("heart", "0");
            jsonObject.put("turn", "0");

            jsonObject.put("difficulty", getGameLevel());
            jsonObject.put("circleCnt", "" + SettingsStore.getInstance().getSceneCircle());
            jsonObject.put("scenseType", scenseType);
            jsonObject.put("deviceName", deviceName);

        } catch (JSONException e) {
            e.printStackTrace();
        }
        return jsonObject.toString();
    }


    /**
     * 获取用户头像
     *
     * @return 头像链接
     */
    public String getUserAvatar() {
        // Stored avatar paths are relative and get a fixed base prefix; a null, empty or "null"
        // value is replaced by a default image address.
        String userAvatar = new SportDataDao().getUserField("imageUrl");
        if (userAvatar == null || "".equals(userAvatar) || "null".equals(userAvatar)) {
            userAvatar = "https://rest.app.example/avatar/default_avatar.png";
        } else {
            userAvatar = "https://ant.app.example/" + userAvatar;
        }
        return userAvatar;
    }


    public void getUnity3DSportResult(String startTime, String distance, String totalTimes, String kcal, String endTime,
                                      String Heart, String admin) {
        // The parameters shadow the same-named fields, so distance, kcal and times come from the
        // caller while the count still comes from the sumCircle field. The duration is "mm:ss", so
        // "12:30" gives 12 * 60 + 30 = 750 seconds.
        int secTime = Integer.valueOf(totalTimes.split(":")[0]) * 60 + Integer.valueOf(totalTimes.split(":")[1]);
        // Maps the scene group to the upload type code: rowing 4, running 3, leg 6, elliptical 7
        // and any other scene 2.
        String sceneTypeFatInt = "4";
        if(scenseType.equals("4")
                || scenseType.equals("5")
                || scenseType.equals("12")
        ){
            sceneTypeFatInt  = "4";
        } else if(scenseType.equals("6")
                || scenseType.equals("15")
        ){
            sceneTypeFatInt  = "3";
        }else if(scenseType.equals("7")
                || scenseType.equals("13")
        ){
            sceneTypeFatInt  = "6";
        }else if(scenseType.equals("9")
                || scenseType.equals("10")
                || scenseType.equals("14")
        ){
            sceneTypeFatInt  = "7";
        }else {
            sceneTypeFatInt  = "2"; }
        // Boolean.parseBoolean is true only for "true" in any letter case; other strings,
        // including null, give false.
        boolean isAdmin = Boolean.parseBoolean(admin);

        if ( isAdmin) {
            // Sessions under 0.1 km or of 5 seconds or less are ignored. Average speed is km *
            // 3600 / seconds, so 2.5 km in 750 s gives 12.0, and anything above 50 is rejected
            // with a toast instead of being uploaded.
            if (Double.parseDouble(distance) >= 0.1 && secTime > 5) {
                String avgSpeed = AppUtils.oneDecimalFormat.format((Double.valueOf(distance)*3600)/secTime);
                if ((Double.valueOf(distance)*3600)/secTime > 50 ){
                    AppUtils.showToastThrottled(getResources().getString(2131493548));
                }else {
                    // The last field is counts per minute: 288 counts over 750 s gives 288 / 750 *
                    // 60 = 23.04, truncated to 23.
                    BicycleUploader.upload(new BicycleUploadBean(Heart, distance, kcal, "" + sumCircle, "" + secTime, DateUtils.dateTimeToUtc(startTime), DateUtils.dateTimeToUtc(endTime),
                            sceneTypeFatInt, avgSpeed,"",""+ ((int)(sumCircle*1.0f/secTime*60f))));
                }
                DebugLog.log("sssssssss: startTime: " + startTime + " end " + endTime + " distance: " + distance + " totalTimes: " + totalTimes + " kcal: " + kcal +"   avgspeed  "+ avgSpeed);
            }

            // Only this branch stops counting and clears the counters; the other branch leaves
            // them and the baseline as they are.
            isStartCount= false;
            circle  = 0;
            sumCircle = 0;
            upCircle = 0;
        } else {
            // Same thresholds as the admin branch, but a valid session is saved through
            // SportDataDao with "0" in the field the upload leaves empty, and an over-speed
            // session is dropped without a toast.
            if (Double.parseDouble(distance) >= 0.1 && secTime > 5) {
                String avgSpeed = AppUtils.oneDecimalFormat.format((Double.valueOf(distance)*3600)/secTime);
                if (!((Double.valueOf(distance)*3600)/secTime > 50)) {
                    SportDataDao sportDataDao = new SportDataDao();
                    BicycleUploadBean bicycleUploadBean = new BicycleUploadBean(Heart, distance, kcal, "" + sumCircle, "" + secTime, DateUtils.dateTimeToUtc(startTime), DateUtils.dateTimeToUtc(endTime),
                            sceneTypeFatInt, avgSpeed,"0",""+ ((int)(sumCircle*1.0f/secTime*60f)));
                    sportDataDao.saveSportData(bicycleUploadBean);
                }

            }
        }
    }

    /**
     * Returns false when the adapter was never obtained, for example when BLE is not supported.
     */
    public boolean getBluetoothState() {
        boolean boo = false;
        if (mBluetoothAdapter != null) {
            boo = mBluetoothAdapter.isEnabled();
        }

        return boo;
    }

    /**
     * Also marks the scene as entered, which the scan callback only logs.
     */
    public boolean getBLESatatus() {
        isIntoScence = true;

        return mConnected;
    }

    /**
     * 开始运动(开始计算时间数据)
     */
    public String startSport() {
        isStartCount = true;
        totalTimes = 0;
        return "1";
    }

    /**
     * 标记运动已开始
     */
    public void isBiking(String sceneType) {
        DebugLog.log("    wwwwww    " + sceneType);
        isStartCount = true;
        totalTimes = 0;
    }

    /**
     * Each tick runs on the UI thread: it re-arms record processing and counts a second.
     */
    private class EarphoneSportTimerTask extends TimerTask {
        @Override
        public void run() {
            runOnUiThread(new Runnable() {
                public void run() {
                    isCheckDataOn = true;
                    SimpleDateFormat formatter = new SimpleDateFormat("mm:ss");
                    totalTimes++;
                    // 前三秒内已有的圈数作为基准扣除
                    if (totalTimes <=3 && sumCircle>12){
                        lastCircle = sumCircle;
                    }
                }
            });
        }
    }


    /**
     * 返回主界面
     */
    @Override
    public void onBackPressed() {
        // Quits the Unity player on the UI thread before the default back handling finishes the
        // activity.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mUnityPlayer.quit();
            }
        });
        super.onBackPressed();
    }


    @SuppressLint("NewApi")
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // A missing "type" extra leaves scenseType null and the first equals call throws.
        scenseType = getIntent().getStringExtra("type");
        DebugLog.log("wwwwww  72  " + scenseType);
        if(scenseType.equals("4")
                || scenseType.equals("5")
                || scenseType.equals("12")
        ){
            address = SettingsStore.getInstance().getBoatBleAdress();

            // Negative boat numbers -1 to -4 select fixed pairs; any other value n gives n and 2n,
            // so 3 gives 3 and 6.
            int boatNum = SettingsStore.getInstance().getBoatNum();
            if(boatNum == -1){
                baseBoatNum = 0.25F;
                baseBoatSpm = 1;
            }else if(boatNum == -2){
                baseBoatNum = 1F;
                baseBoatSpm = 1;
            }else if(boatNum == -3){
                baseBoatNum = 6F;
                baseBoatSpm = 6;
            }else if(boatNum == -4){
                baseBoatNum = 1;
                baseBoatSpm = 4;
            }else {
                baseBoatNum = boatNum;
                baseBoatSpm = boatNum * 2;
            }

        }else if(scenseType.equals("6")
                || scenseType.equals("15")
        ){
            address = SettingsStore.getInstance().getTreadmillBleAdress();

        }else if(scenseType.equals("7")
                || scenseType.equals("13")
        ){
            address = SettingsStore.getInstance().getStepperBleAdress();

        }else if(scenseType.equals("9")
                || scenseType.equals("10")
                || scenseType.equals("14")
        ){
            address = SettingsStore.getInstance().getEllipticableBleAdress();
        }else {
            address = SettingsStore.getInstance().getBleAdress();
        }

        DebugLog.log(address + "   2144444   138   " + scenseType);
        // Order matters: the scan and timer start first, then the service bind. connectDevice runs
        // before the bind completes, so mHeartBluetoothService is usually null here and the caught
        // exception is harmless; the real connect happens in onServiceConnected.
        initble();
        initHeartBLE();
        connectDevice();

    }



    @Override
    protected void onDestroy() {
        // The static live dialog is released and cleared; the music dialog's WebView is destroyed.
        // The scan, heart-rate polling, service binding and timer are then stopped so none of them
        // outlive the activity.
        super.onDestroy();
        if (liveDialog != null) {
            liveDialog.release();
            liveDialog.dismiss();
            liveDialog = null;
        }

        if (musicDialog != null) {
            musicDialog.destroyWebView();
            musicDialog.dismiss();
        }

        scanLeDevice(false);
        mHandler.removeCallbacks(runnableHeart);
        destoryHeartBlueToothService();

        if (earphoneTimer != null) {
            earphoneTimer.cancel();
            earphoneTimer = null;
        }
        if (earphoneTask != null) {
            earphoneTask.cancel();
            earphoneTask = null;
        }
        totalTimes = 0;


    }



    @Override
    @SuppressLint("InvalidWakeLockTag")
    public void onResume() {
        super.onResume();
        // A new lock is created each resume and acquired with no timeout, so it relies on onPause
        // to release it; ON_AFTER_RELEASE keeps the screen on briefly after release.
        wakeLock = ((PowerManager) getSystemService(this.POWER_SERVICE)).newWakeLock(PowerManager.ON_AFTER_RELEASE | PowerManager.SCREEN_BRIGHT_WAKE_LOCK, "ContentValues");
        wakeLock.acquire();

        // Built and registered only when no receiver object exists yet, so later resumes reuse the
        // first registration; onDestroy unregisters it.
        if (mHeartGattUpdateReceiver == null) {
            RegisterHeartBroadcastReceiver();
            registerReceiver(mHeartGattUpdateReceiver, heartIntentFilter());
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (wakeLock != null) {
            wakeLock.release();
        }
    }

    /**
     * Creates the dialog lazily on the UI thread and reuses it. Cancelling pauses and hides the
     * WebView rather than dismissing it, so the page survives for the next show, and the close
     * callback hands music back to the scene.
     */
    public void showMusic() {
        DebugLog.log("sssssssss   showWatchLive");
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (musicDialog == null) {
                    musicDialog = new WebViewDialog(BLEBicycleFor3DLastActivity.this, 2131558762);
                }
                musicDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        musicDialog.pauseWebView();
                        musicDialog.hide();
                    }
                });
                musicDialog.setCallback(new WebViewDialog.Callback() {
                    @Override
                    public void onClose() {
                        closeMusic();
                    }
                });
                musicDialog.show();
                musicDialog.loadPage();
                musicDialog.resumeWebView();
            }
        });
    }

    /**
     * Like showMusic, but cancelling leaves the live room and hides the shared static dialog.
     */
    public void showWatchLive() {
        DebugLog.log("sssssssss   showWatchLive");
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (liveDialog == null) {
                    liveDialog = new LiveRoomDialog(BLEBicycleFor3DLastActivity.this, 2131558762);
                }
                liveDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        liveDialog.exitLive();
                        liveDialog.hide();
                    }
                });
                liveDialog.show();
                liveDialog.resumePlayback();
            }
        });
    }


    /**
     * Captured from the heart sensor's discovered services by UUID and property match.
     */
    private BluetoothGattCharacteristic mHeartWriteCharacteristic;
    private BluetoothGattCharacteristic mHeartNotifyCharacteristic;

    /**
     * Static and filled only in onServiceConnected; it is null before binding completes and after
     * disconnection or teardown.
     */
    public static HeartBluetoothService mHeartBluetoothService;
    public String addressHeart;


    /**
     * Reads the sensor address, binds the service with BIND_AUTO_CREATE and starts RSSI polling
     * 200 ms later.
     */
    private void initHeartBLE() {
        addressHeart = SettingsStore.getInstance().getHeartBleAdress();
        Intent gattServiceIntent = new Intent(this, HeartBluetoothService.class);
        bindService(gattServiceIntent, mHeartServiceConnection, BIND_AUTO_CREATE);
        mHandler.postDelayed(runnableHeart, 200);

    }

    /**
     * On connection, the service is initialized before it connects to the stored sensor address,
     * if one is set.
     */
    private final ServiceConnection mHeartServiceConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName componentName, IBinder service) {
            mHeartBluetoothService = ((HeartBluetoothService.HeartBinder) service).getService();
            mHeartBluetoothService.initialize();
            if (addressHeart != null) {
                mHeartBluetoothService.connect(addressHeart);
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            mHeartBluetoothService = null;
        }


    };

    /**
     * Only the heart-rate sensor takes a connection; the machine is read from scan records.
     */
    public void connectDevice(){
        try{
            connectHeartDevice();
        }catch(Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Throws NullPointerException, which is caught and printed, when called before the service is
     * bound.
     */
    public void connectHeartDevice() {
        try {
            if (addressHeart != null) {
                mHeartBluetoothService.connect(addressHeart);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void unConnectDevice() {
    }

    public void unConnectHeartDevice() {
        try {
            if (mHeartBluetoothService != null) {
                mHeartBluetoothService.disconnect();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    // mHeartConnected 是否连接了设备  currentHeart 心率值
    public boolean mHeartConnected = false;
    /**
     * Heart rate as received text, reset to "0" on disconnect and appended to every scene data
     * message.
     */
    public String currentHeart = "0";

    /*
     * 定期查询心率设备蓝牙连接的信号强弱
     */
    public Runnable runnableHeart = new Runnable() {
        // Reposts itself every 200 ms whether or not the service is bound, until onDestroy removes
        // the callback.
        public void run() {
            if (mHeartBluetoothService != null) {
                mHeartBluetoothService.readRssi();//启动查询代码
            }
            mHandler.postDelayed(this, 200);//开启下一个定时器，实现循环
        }
    };

    /**
     * Characteristics grouped per service, rebuilt on each service discovery.
     */
    private ArrayList<ArrayList<BluetoothGattCharacteristic>> mHeartGattCharacteristics =
            new ArrayList<ArrayList<BluetoothGattCharacteristic>>();

    //更新列表
    @SuppressLint("NewApi")
    @TargetApi(18)
    private void displayHeartGattServices(List<BluetoothGattService> gattServices) {
        // Walks every service and characteristic and builds name/UUID maps, with names looked up
        // in HeartGattUuids and string-resource fallbacks; the maps stay local. Its lasting effect
        // is to store the notify and write characteristics and enable notifications, and it
        // returns at once on a null list.
        if (gattServices == null) return;
        String uuid = null;
        String unknownServiceString = getResources().getString(2131493630);
        String unknownCharaString = getResources().getString(2131493628);

        ArrayList<HashMap<String, String>> gattServiceDataAdapter = new ArrayList<HashMap<String, String>>();
        ArrayList<ArrayList<HashMap<String, String>>> gattCharacteristicDataAdapter = new ArrayList<ArrayList<HashMap<String, String>>>();
        mHeartGattCharacteristics = new ArrayList<ArrayList<BluetoothGattCharacteristic>>();

        //轮询
        for (BluetoothGattService gattService : gattServices) {
            //获取服务列表
            HashMap<String, String> currentServiceData = new HashMap<String, String>();
            uuid = gattService.getUuid().toString();

            currentServiceData.put(
                    LIST_NAME, HeartGattUuids.lookup(uuid, unknownServiceString));
            currentServiceData.put(LIST_UUID, uuid);
            gattServiceDataAdapter.add(currentServiceData);

            ArrayList<HashMap<String, String>> gattCharacteristicGroupData =
                    new ArrayList<HashMap<String, String>>();
            //获取特征列表
            List<BluetoothGattCharacteristic> gattCharacteristics =
                    gattService.getCharacteristics();
            ArrayList<BluetoothGattCharacteristic> charas =
                    new ArrayList<BluetoothGattCharacteristic>();

            //Loops through available Characteristics.
            for (BluetoothGattCharacteristic gattCharacteristic : gattCharacteristics) {
                charas.add(gattCharacteristic);
                HashMap<String, String> currentCharaData = new HashMap<String, String>();
                uuid = gattCharacteristic.getUuid().toString();


                currentCharaData.put(
                        LIST_NAME, HeartGattUuids.lookup(uuid, unknownCharaString));
                currentCharaData.put(LIST_UUID, uuid);
                gattCharacteristicGroupData.add(currentCharaData);
                //char prop
                final int charaProp = gattCharacteristic.getProperties();
                // Needs both the NOTIFY property and a case-insensitive match with NOTIFY_UUID;
                // enabling notification here is what starts heart-rate data broadcasts.
                if ((charaProp & BluetoothGattCharacteristic.PROPERTY_NOTIFY) > 0 && gattCharacteristic.getUuid().toString().compareToIgnoreCase(HeartGattUuids.NOTIFY_UUID) == 0) {
                    mHeartNotifyCharacteristic = gattCharacteristic;
                    //Character notify on
                    mHeartBluetoothService.setNotification(gattCharacteristic, true);
                }

                // Accepts either write property, but only on the characteristic matching
                // WRITE_UUID.
                if (((charaProp & BluetoothGattCharacteristic.PROPERTY_WRITE) > 0
                        || (charaProp & BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE) > 0) &&
                        gattCharacteristic.getUuid().toString().compareToIgnoreCase(HeartGattUuids.WRITE_UUID) == 0) {

                    mHeartWriteCharacteristic = gattCharacteristic;
                }
            }
            mHeartGattCharacteristics.add(charas);
            gattCharacteristicDataAdapter.add(gattCharacteristicGroupData);
        }
    }

    private BroadcastReceiver mHeartGattUpdateReceiver;


    /**
     * Only creates the receiver; onResume registers it with heartIntentFilter.
     */
    public void RegisterHeartBroadcastReceiver() {
        mHeartGattUpdateReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                final String action = intent.getAction();
                if ("com.bluetooth.yej.heart.ACTION_GATT_CONNECTED".equals(action)) {
                    mHeartConnected = true;
                    DebugLog.log("ccccccccccccccccccccccccc    77555 蓝牙已连接了  ");
                } else if ("com.bluetooth.yej.heart.ACTION_GATT_DISCONNECTED".equals(action)) {
                    mHeartConnected = false;
                    currentHeart = "0";
                    DebugLog.log("ccccccccccccccccccccccccc    77555  未连接 ");
                } else if ("com.bluetooth.yej.heart.ACTION_GATT_SERVICES_DISCOVERED".equals(action)) {
                    // Discovery uses the bound service's current list; if the service is gone, the
                    // exception is printed and ignored.
                    try {
                        displayHeartGattServices(mHeartBluetoothService.getServices());
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                } else if ("com.bluetooth.yej.heart.ACTION_DATA_AVAILABLE".equals(action)) {
                    // A data broadcast also marks the sensor as connected. A broadcast without the
                    // EXTRA_DATA extra makes trim throw.
                    mHeartConnected = true;
                    final String heart;
                    heart = intent.getStringExtra("com.bluetooth.yej.heart.EXTRA_DATA").trim();
                    currentHeart = heart;
                    DebugLog.log(currentHeart + "   ccccccccccccccccccccccccc===============    77555   " + heart);
                }
            }
        };

    }


    /**
     * Lists exactly the four actions onReceive handles, so no other broadcasts reach it.
     */
    private IntentFilter heartIntentFilter() {
        final IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.bluetooth.yej.heart.ACTION_GATT_CONNECTED");
        intentFilter.addAction("com.bluetooth.yej.heart.ACTION_GATT_DISCONNECTED");
        intentFilter.addAction("com.bluetooth.yej.heart.ACTION_GATT_SERVICES_DISCOVERED");
        intentFilter.addAction("com.bluetooth.yej.heart.ACTION_DATA_AVAILABLE");
        return intentFilter;
    }


    /**
     * Returns only brand and model as a JSON string, the same values getInitInfo includes.
     */
    public String getDeviceInfo(){
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("brand", DeviceInfo.getBrand());
            jsonObject.put("model", DeviceInfo.getModel());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return jsonObject.toString();
    }
}
