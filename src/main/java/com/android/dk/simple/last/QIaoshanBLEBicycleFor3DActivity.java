/*
 * Hosts a Unity scene and feeds it live data from an exercise bike over Bluetooth LE, with an
 * optional separate heart-rate sensor. onCreate binds BicycleBluetoothService and
 * HeartBluetoothService, and onResume registers a receiver for each service's broadcasts. Service
 * discovery selects the bike's notify and write characteristics; incoming bike frames are parsed
 * into running totals, logged per frame by getData, and pushed to the Unity object "movePlayer" as
 * JSON. Unity calls startSport before any frame is counted, because the isStartCount flag gates
 * parsing. endSport then scores the session, may upload it through SportDataUploader, and resets
 * the counters.
 */
package com.android.dk.simple.last;

import com.android.dk.simple.R;
import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.PowerManager;
import android.text.ClipboardManager;
import android.widget.Toast;

import com.android.dk.simple.bean.DetailSportBean;
import com.android.dk.simple.ble.BicycleBluetoothService;
import com.android.dk.simple.ble.HeartBluetoothService;
import com.android.dk.unity3d.UnityPlayerActivity;
import com.unity3d.player.UnityPlayer;

import gatt.HeartGattUuids;
import gatt.BicycleUuidNames;

import app.dialog.WebViewDialog;
import app.dialog.LiveRoomDialog;
import app.database.SettingsStore;
import app.database.SportDataDao;
import app.util.AppUtils;
import app.util.DateUtils;
import app.util.DebugLog;
import support.DeviceInfo;
import app.util.AvatarUtils;
import app.util.NumberBaseUtils;
import sport.SportDataUploader;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Many public methods answer with strings such as "true", "false" or "1" rather than typed values,
 * and some change state as a side effect; for example, getBLEStatus sets isIntoScence.
 */
@SuppressLint("NewApi")
public class QIaoshanBLEBicycleFor3DActivity extends UnityPlayerActivity {

    /**
     * Read from the intent extra "type" in onCreate and echoed back to Unity in getInitInfo.
     */
    String scenseType;
    public String deviceName;
    public BluetoothAdapter mBluetoothAdapter;
    private AlertDialog dialog;
    /**
     * Static, so a single live dialog is shared by every instance of this activity until onDestroy
     * releases it and nulls it.
     */
    static LiveRoomDialog liveDialog;
    WebViewDialog musicDialog;
    double sportKcal;
    /**
     * Keeps one decimal place; for example 12.34 formats as "12.3". Used for speed and for the
     * elapsed-time column of record lines.
     */
    DecimalFormat df = new DecimalFormat("#####0.0");

    /**
     * Cumulative revolution count, taken from tokens 5 and 6 of a bike frame. It is zeroed by
     * startSport, by end's reset, and when the clear-command echo arrives.
     */
    int sumCircle;
    /**
     * Static and set in onServiceConnected. It is nulled when the service disconnects or when
     * DestoryBlueToothService runs.
     */
    public static BicycleBluetoothService mBluetoothLeService;
    /**
     * Static and recreated by RegisterBroadcastReceiver. mRegisteredReceiver keeps this instance's
     * own copy, so onDestroy can unregister the right object even after another instance has
     * replaced the static field.
     */
    private static BroadcastReceiver mGattUpdateReceiver;
    private BroadcastReceiver mRegisteredReceiver;
    /**
     * The most recently created instance. Only this owner does the full Bluetooth teardown in
     * onDestroy.
     */
    private static QIaoshanBLEBicycleFor3DActivity sBleOwner;

    /**
     * Assigned by displayGattServices. Until it is set, sendCommand writes nothing.
     */
    private BluetoothGattCharacteristic mWriteCharacteristic;
    private BluetoothGattCharacteristic mNotifyCharacteristic;

    private final String LIST_NAME = "NAME";
    private final String LIST_UUID = "UUID";
    public boolean mConnected = false;
    public Handler mHandler = new Handler();

    /**
     * Space-separated hex pairs. sendCommand packs this into five bytes; seeing it echoed in
     * incoming data ends the clear-pending state.
     */
    public String clearData_qiaoshan = "BF BA 05 00 FB";

    /**
     * Elapsed seconds reported by the bike: token 2 times 60 plus token 3.
     */
    private int totalTimes;

    String type;

    /**
     * Scores and uploads a finished session, then resets when falg parses as true. Upload needs
     * more than 5 seconds and more than 20 revolutions. Cadence example: sumCircle 600 over
     * totalTimes 300 gives 600 / 300 * 60 = 120 per minute.
     */
    private void end(String falg) {
        // The label lets the cadence check break out of the upload section alone.
        upload:
        if (totalTimes > 5 && sumCircle > 20) {
            // average pedalling rate in circles per minute
            int averageCadence = (int) (sumCircle * 1.0f / totalTimes * 60);

            // Converts distance per second into distance per hour; for example distance "5.0" over
            // 1800 seconds gives 5 * 3600 / 1800 = 10.0. This runs before the cadence check, so a
            // rejected session still leaves averageSpeed set.
            averageSpeed = Double.valueOf(distance) * (60 * 60) / totalTimes;
            // Leaving here skips only the upload; the reset block below still runs for a
            // rejected session.
            if (averageCadence >= 240) {
                AppUtils.showToastThrottled(getString(R.string.even_times_error));
                break upload;
            }


            try {
                // The five zone times go to the uploader under the keys warmUp, hiit, have, no and
                // max.
                if (isHaveHeart) {
                    JSONObject heartObject = new JSONObject();
                    heartObject.put("warmUp", heartLevelTime1);
                    heartObject.put("hiit", heartLevelTime2);
                    heartObject.put("have", heartLevelTime3);
                    heartObject.put("no", heartLevelTime4);
                    heartObject.put("max", heartLevelTime5);
                    heartParam = heartObject;

                    // Training pressure is zone 3's share of all zone time as a percentage; zones
                    // 60, 120, 300, 20 and 0 give 300 / 500 * 100 = 60. The sum check avoids a
                    // division by zero.
                    if ((heartLevelTime1 + heartLevelTime2 + heartLevelTime3+heartLevelTime4+heartLevelTime5)>0 ){
                        trainPressure = heartLevelTime3*1.0/(heartLevelTime1 + heartLevelTime2 + heartLevelTime3+heartLevelTime4+heartLevelTime5)*100;
                    }

                    // The highest zone with any time decides the grade and scales the 0.4 bonus by
                    // 1.0, 0.9, 0.8, 0.7 or 0.4. With base b = calcMileage + calcCalorie, zone 5
                    // gives (b + 0.4) * 5 = 5b + 2.
                    if (heartLevelTime5 != 0) {
                        trainGrade = 5;
                        sportLevel = SportDataUploader.calcMileage(totalTimes, "2", 0.3) + SportDataUploader.calcCalorie(averageCadence, "2", 0.3) + 0.4;
                    } else if (heartLevelTime4 != 0) {
                        sportLevel = SportDataUploader.calcMileage(totalTimes, "2", 0.3) + SportDataUploader.calcCalorie(averageCadence, "2", 0.3) + 0.4 * 0.9;
                        trainGrade = 4;
                    } else if (heartLevelTime3 != 0) {
                        trainGrade = 3;
                        sportLevel = SportDataUploader.calcMileage(totalTimes, "2", 0.3) + SportDataUploader.calcCalorie(averageCadence, "2", 0.3) + 0.4 * 0.8;
                    } else if (heartLevelTime2 != 0) {
                        trainGrade = 2;
                        sportLevel = SportDataUploader.calcMileage(totalTimes, "2", 0.3) + SportDataUploader.calcCalorie(averageCadence, "2", 0.3) + 0.4 * 0.7;
                    } else {
                        sportLevel = SportDataUploader.calcMileage(totalTimes, "2", 0.3) + SportDataUploader.calcCalorie(averageCadence, "2", 0.3) + 0.4 * 0.4;
                        if (heartLevelTime1 != 0) {
                            trainGrade = 1;
                        } else {
                            trainGrade = 1;
                        }
                    }
                    sportLevel *= 5;

                } else {
                    // Without heart data, duration and cadence are weighted 0.6 and 0.4, and the
                    // same score is reused as the training pressure.
                    trainGrade = 0;
                    sportLevel = (SportDataUploader.calcMileage(totalTimes, "2", 0.6) + SportDataUploader.calcCalorie(averageCadence, "2", 0.4)) * 5;
                    trainPressure = sportLevel;
                }
            } catch (JSONException jsonException) {
                // Only the JSON puts can throw here; if one does, the scores computed before it
                // remain.
                jsonException.printStackTrace();
            }

            // The last three buildParamJson arguments depend on the flags: heart plus token-15
            // data gives 4,0,3; heart alone 3,0,0; token-15 data alone 0,0,3; neither 0,0,0.
            if (isHaveHeart){
                if (isRe){
                    head = SportDataUploader.buildParamJson(PerKcal,PerCircleRadius,4,0,3);
                }else{
                    head = SportDataUploader.buildParamJson(PerKcal,PerCircleRadius,3,0,0);
                }
            }else{
                if (isRe){
                    head = SportDataUploader.buildParamJson(PerKcal,PerCircleRadius,0,0,3);
                }else{
                    head = SportDataUploader.buildParamJson(PerKcal,PerCircleRadius,0,0,0);
                }
            }


            // startNewTime is in milliseconds, so dividing by 1000 matches the seconds from
            // DateUtils. The record lines and the reset flag go along with the bean.
            SportDataUploader.uploadSportRecordFiles(new DetailSportBean(1, "2", getResources().getString(R.string.ant_connect)
                    , sumCircle, averageSpeed, totalTimes, averageCadence, maxFrequency, recordDataFileUri,
                    averageHeart, maxHeart, heartParam, Double.parseDouble(distance), sportKcal, trainPressure, trainGrade, sportLevel, 0, 0, startNewTime / 1000L, DateUtils.getCurrentUnixSeconds(), head), Boolean.parseBoolean(falg), isHaveHeart, recordList);
        }
        // Runs whether or not the upload happened. The clear command is sent only if counting was
        // active.
        if (Boolean.parseBoolean(falg)) {
            if (isStartCount) {
                sendCommand(clearData_qiaoshan);
            }
            isStartCount = false;
            sportKcal = 0;
            kcal = "0.0";
            distance = "0.0";
            currentHeart = 0;
            this.totalTimes = 0;
            this.sumCircle = 0;
            sumHeart = 0;
            heartNum = 0;
            lastTime = 0;
            heartLevelTime1 = 0;
            heartLevelTime2 = 0;
            heartLevelTime3 = 0;
            heartLevelTime4 = 0;
            heartLevelTime5 = 0;
            maxFrequency = 0;
            averageHeart = 0;
            maxHeart = 0;
            trainGrade = 0;

            averageSpeed = 0;
            trainPressure = 0;
            sportLevel = 0;
            lastCircle = 0;
        }
    }

    /**
     * When false, commands are parsed from hex pairs into bytes; when true, the command text's own
     * bytes are written.
     */
    boolean bicycle_ascii_mode = false;

    /**
     * Walks the discovered services, keeps one characteristic list per service in
     * mGattCharacteristics, enables notification on a characteristic matching either bike notify
     * UUID, and keeps the one matching either write UUID. If several match, the last one wins. The
     * name and UUID maps are built but stay local. This is called from the receiver once services
     * are discovered.
     */
    @SuppressLint("NewApi")
    @TargetApi(18)
    private void displayGattServices(List<BluetoothGattService> gattServices) {
        if (gattServices == null) return;
        String uuid = null;
        String unknownServiceString = getResources()
                .getString(R.string.unknown_service);
        String unknownCharaString = getResources().getString(
                R.string.unknown_characteristic);
        ArrayList<HashMap<String, String>> gattServiceData = new ArrayList<>();
        ArrayList<ArrayList<HashMap<String, String>>> gattCharacteristicData = new ArrayList<>();
        // Replaced on each call, so it always reflects the latest discovery.
        mGattCharacteristics = new ArrayList<>();

        // Loops through available GATT Services.
        for (BluetoothGattService gattService : gattServices) {
            HashMap<String, String> currentServiceData = new HashMap<>();
            uuid = gattService.getUuid().toString();
            currentServiceData.put(LIST_NAME, BicycleUuidNames.lookup(uuid, unknownServiceString));
            currentServiceData.put(LIST_UUID, uuid);
            gattServiceData.add(currentServiceData);

            ArrayList<HashMap<String, String>> gattCharacteristicGroupData = new ArrayList<>();
            List<BluetoothGattCharacteristic> gattCharacteristics = gattService
                    .getCharacteristics();
            ArrayList<BluetoothGattCharacteristic> charas = new ArrayList<>();

            // Loops through available Characteristics.
            for (BluetoothGattCharacteristic gattCharacteristic : gattCharacteristics) {
                charas.add(gattCharacteristic);
                HashMap<String, String> currentCharaData = new HashMap<>();
                uuid = gattCharacteristic.getUuid().toString();
                currentCharaData.put(LIST_NAME, BicycleUuidNames.lookup(uuid, unknownCharaString));
                currentCharaData.put(LIST_UUID, uuid);
                gattCharacteristicGroupData.add(currentCharaData);
                //设置通知属性
                int charaProp = gattCharacteristic.getProperties();
                // A bitmask test: a characteristic qualifies only if it advertises notify.
                if ((charaProp & BluetoothGattCharacteristic.PROPERTY_NOTIFY) > 0) {
                    if (gattCharacteristic.getUuid().toString().compareToIgnoreCase(BicycleUuidNames.NOTIFY_UUID) == 0 ||
                            gattCharacteristic.getUuid().toString().compareToIgnoreCase(BicycleUuidNames.NOTIFY_UUID_ALT) == 0) {
                        mNotifyCharacteristic = gattCharacteristic;
                        mBluetoothLeService.setNotification(gattCharacteristic, true);
                    }
                }
                // Either write with response or write without response qualifies.
                if ((charaProp & BluetoothGattCharacteristic.PROPERTY_WRITE) > 0 || (charaProp & BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE) > 0) {
                    if (gattCharacteristic.getUuid().toString().compareToIgnoreCase(BicycleUuidNames.WRITE_UUID) == 0 ||
                            gattCharacteristic.getUuid().toString().compareToIgnoreCase(BicycleUuidNames.WRITE_UUID_ALT) == 0) {
                        mWriteCharacteristic = gattCharacteristic;
                    }
                }
            }
            mGattCharacteristics.add(charas);
            gattCharacteristicData.add(gattCharacteristicGroupData);
        }
    }

    double PerKcal,PerCircleRadius;

    /**
     * The heart-sensor counterpart of displayGattServices. It matches a single notify UUID and a
     * single write UUID from HeartGattUuids, and it enables notification through
     * mHeartBluetoothService.
     */
    @SuppressLint("NewApi")
    @TargetApi(18)
    private void displayHeartGattServices(List<BluetoothGattService> gattServices) {
        if (gattServices == null) return;
        String uuid = null;
        String unknownServiceString = getResources()
                .getString(R.string.unknown_service);
        String unknownCharaString = getResources().getString(
                R.string.unknown_characteristic);
        ArrayList<HashMap<String, String>> gattServiceData = new ArrayList<>();
        ArrayList<ArrayList<HashMap<String, String>>> gattCharacteristicData = new ArrayList<>();
        mHeartGattCharacteristics = new ArrayList<>();

        // Loops through available GATT Services.
        for (BluetoothGattService gattService : gattServices) {
            HashMap<String, String> currentServiceData = new HashMap<>();
            uuid = gattService.getUuid().toString();
            currentServiceData.put(LIST_NAME, HeartGattUuids.lookup(uuid, unknownServiceString));
            currentServiceData.put(LIST_UUID, uuid);
            gattServiceData.add(currentServiceData);

            ArrayList<HashMap<String, String>> gattCharacteristicGroupData = new ArrayList<>();
            List<BluetoothGattCharacteristic> gattCharacteristics = gattService
                    .getCharacteristics();
            ArrayList<BluetoothGattCharacteristic> charas = new ArrayList<>();

            // Loops through available Characteristics.
            for (BluetoothGattCharacteristic gattCharacteristic : gattCharacteristics) {
                charas.add(gattCharacteristic);
                HashMap<String, String> currentCharaData = new HashMap<>();
                uuid = gattCharacteristic.getUuid().toString();
                currentCharaData.put(LIST_NAME, HeartGattUuids.lookup(uuid, unknownCharaString));
                currentCharaData.put(LIST_UUID, uuid);
                gattCharacteristicGroupData.add(currentCharaData);
                //设置通知属性
                int charaProp = gattCharacteristic.getProperties();
                if ((charaProp & BluetoothGattCharacteristic.PROPERTY_NOTIFY) > 0) {
                    if (gattCharacteristic.getUuid().toString().compareToIgnoreCase(HeartGattUuids.NOTIFY_UUID) == 0) {
                        mHeartNotifyCharacteristic = gattCharacteristic;
                        mHeartBluetoothService.setNotification(gattCharacteristic, true);
                    }
                }
                if ((charaProp & BluetoothGattCharacteristic.PROPERTY_WRITE) > 0 || (charaProp & BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE) > 0) {
                    if (gattCharacteristic.getUuid().toString().compareToIgnoreCase(HeartGattUuids.WRITE_UUID) == 0) {
                        mHeartWriteCharacteristic = gattCharacteristic;
                    }
                }
            }
            mHeartGattCharacteristics.add(charas);
            gattCharacteristicData.add(gattCharacteristicGroupData);
        }
    }


    /**
     * Appears only in the log line after each parsed bike frame.
     */
    int sportType = 0;

    /**
     * When the binder arrives, the service is initialized and then connected to the saved bike
     * address. The cast requires the bound service to return a BicycleBinder.
     */
    private ServiceConnection mServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName componentName,
                                       IBinder service) {
            mBluetoothLeService = ((BicycleBluetoothService.BicycleBinder) service)
                    .getService();
            mBluetoothLeService.initialize();

            if (address != null)
                mBluetoothLeService.connect(address);
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            mBluetoothLeService = null;
        }
    };

    /**
     * Clearing address afterwards makes later connectDevice calls skip the connect attempt.
     */
    public void disConnectAllDevice() {
        DestoryBlueToothService();
        address = null;
    }

    public String getAccountId() {
        return SettingsStore.getInstance().getAccountId();

    }

    /**
     * An empty stored image field, a missing one or the literal text "null" yields the default
     * avatar address. Otherwise the stored path is appended to a fixed base address.
     */
    public String getUserAvatar() {
        SportDataDao sportDataDao = new SportDataDao();
        String value = sportDataDao.getUserField("imageUrl");
        if (value == null || "".equals(value) || "null".equals(value)) {
            return "https://static.fitness-app.example/avatar/default_avatar.png";
        }
        return "https://api.fitness-app.example/" + value;
    }

    /**
     * Reads index 8 of the user row. "1" maps to "1" and any other non-empty value to "0"; a
     * missing row or an empty or "null" value falls back to "1".
     */
    public String getSex() {
        SportDataDao sportDataDao = new SportDataDao();
        Object[] distanceObjects = sportDataDao.getUserRow();
        if (distanceObjects != null && distanceObjects.length > 2 && !"null".equals(distanceObjects[8].toString()) && distanceObjects[8].toString().length() > 0) {
            if (distanceObjects[8].toString().equals("1")) {
                return "1";
            } else {
                return "0";
            }
        }
        return "1";
    }

    /**
     * Returns the device brand and model as a JSON string. A put failure is logged and the partial
     * object is returned.
     */
    public String getDeviceInfo() {
        DebugLog.log("WWWWWW222   ");

        JSONObject mJSONObject = new JSONObject();
        try {
            mJSONObject.put("brand", DeviceInfo.getBrand());
            mJSONObject.put("model", DeviceInfo.getModel());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        DebugLog.log("WWWWWW111   " + mJSONObject.toString());
        return mJSONObject.toString();
    }

    /**
     * mBluetoothAdapter is assigned only in the receiver's disconnect branch, so this answers
     * false until that branch has run once.
     */
    public boolean getBluetoothState() {
        if (mBluetoothAdapter != null)
            return mBluetoothAdapter.isEnabled();
        else {
            return false;
        }
    }

    /**
     * Two fixed user names get the value 5 and everyone else gets 0. The value reaches Unity as
     * "admin" in getInitInfo.
     */
    public int getAdministrators() {
        if (SettingsStore.getInstance().getUserName().equals("10000000001") || SettingsStore.getInstance().getUserName().equals("10000000002")) {
            return 5;
        }
        return 0;
    }

    /**
     * Setting isIntoScence makes later connect broadcasts tell Unity to hide its Bluetooth tips
     * panel.
     */
    public boolean getBLESatatus() {
        isIntoScence = true;
        return mConnected;
    }

    public String getBLEStatus() {
        isIntoScence = true;
        if (mConnected)
            return "true";
        else
            return "false";
    }

    boolean isIntoScence = false;
    boolean isStartCount = false;

    /**
     * Runs on the UI thread. The static dialog is created once and reused; its cancel listener is
     * reassigned on each call, and cancelling exits the stream and hides the dialog instead of
     * dismissing it.
     */
    public void showWatchLive() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (liveDialog == null)
                    liveDialog = new LiveRoomDialog(QIaoshanBLEBicycleFor3DActivity.this, R.style.CustomDialog);
                liveDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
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
     * Tells the Unity object "movePlayer" to run closeMusicDialog. The music dialog's onClose
     * callback triggers this.
     */
    public void closeMusic() {
        DebugLog.log("WWWWWWWWEEEEEE  关闭音乐");
        UnityPlayer.UnitySendMessage("movePlayer", "closeMusicDialog", "");
    }

    /**
     * Like showWatchLive, but the dialog is an instance field and closing it also notifies Unity
     * through closeMusic. Cancelling pauses and hides the web view so the same dialog can be shown
     * again.
     */
    public void showMusic() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (musicDialog == null) {
                    musicDialog = new WebViewDialog(QIaoshanBLEBicycleFor3DActivity.this, R.style.CustomDialog);
                }

                musicDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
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
                musicDialog.resumeWebView();
                musicDialog.logFocusGain();
            }
        });
    }

    /// <summary>
    /// 场景处初次或者改变游戏中难度等级 返回最大的难度等级
    /// </summary>
    /// <param name="result"></param>
    public String getMaxForceLevel(String result) {
        // The argument is not read. The answer is ResistanceMax as text, which starts at -1.
        DebugLog.log("11SSSSS1111   " + ResistanceMax);
        return String.valueOf(ResistanceMax);
    }


    /**
     * Compares the stored scene difficulty with three localized strings and maps them to "1", "2"
     * or "3". Any unmatched value stays at "1".
     */
    public String getGameLevel() {
        String currentLevel = "1";
        if (SettingsStore.getInstance().getSceneDegree().equals(getString(R.string.simple))) {
            currentLevel = "1";
        } else if (SettingsStore.getInstance().getSceneDegree().equals(getString(R.string.normal))) {
            currentLevel = "2";
        } else if (SettingsStore.getInstance().getSceneDegree().equals(getString(R.string.difficult))) {
            currentLevel = "3";
        }
        return currentLevel;
    }


    public String getGameRounds() {
        return SettingsStore.getInstance().getSceneCircle() + "";
    }


    /**
     * Builds the start-up JSON for Unity from settings, the user row, device details and several
     * fixed "0" values. A JSON failure is logged, and whatever was put before it is still
     * returned.
     */
    public String getInitInfo() {
        DebugLog.log("AAAAAAAAAAAAAA  getInitInfo进入  ");
        JSONObject mJSONObject = new JSONObject();
        try {
            mJSONObject.put("version", "1");
            mJSONObject.put("nickName", SettingsStore.getInstance().getNickname());
            mJSONObject.put("imageUrl", getUserAvatar());
            mJSONObject.put("sex", getSex());
            SportDataDao sportDataDao = new SportDataDao();
            Object[] distanceObjects = sportDataDao.getUserRow();
            // Index 13 holds the province and 14 the city. A missing row, the literal text "null"
            // or an empty value sends both as empty strings.
            if (distanceObjects != null && !distanceObjects[13].toString().equals("null") && distanceObjects[13].toString().length() > 0) {
                mJSONObject.put("province", distanceObjects[13].toString());
                mJSONObject.put("city", distanceObjects[14].toString());

            } else {
                mJSONObject.put("province", "");
                mJSONObject.put("city", "");
            }
            mJSONObject.put("accountId", SettingsStore.getInstance().getAccountId());
            mJSONObject.put("admin", getAdministrators());
            mJSONObject.put("platform", "android");
            mJSONObject.put("source", "D");
            mJSONObject.put("brand", DeviceInfo.getBrand());
            mJSONObject.put("model", DeviceInfo.getModel());
            mJSONObject.put("maxLevel", "0");
            mJSONObject.put("resistance", "0");
            mJSONObject.put("lali", "0");
            mJSONObject.put("heart", "0");
            mJSONObject.put("turn", "0");
            mJSONObject.put("difficulty", getGameLevel());
            mJSONObject.put("circleCnt", SettingsStore.getInstance().getSceneCircle() + "");
            mJSONObject.put("scenseType", scenseType);
            mJSONObject.put("deviceName", deviceName);

        } catch (JSONException e) {
            DebugLog.log("AAAAAAAAAAAAAA  异常；   ");
            e.printStackTrace();
        }
        DebugLog.log("AAAAAAAAAAAAAA  getInitInfo进入  " + mJSONObject.toString());
        return mJSONObject.toString();
    }

    /**
     * Synchronized on the activity, the same lock the data branch of the receiver takes, so
     * counters are reset without a frame being parsed in between. It sends the clear command,
     * tries to connect, then zeroes the time and empties the record list. It always returns "1".
     */
    public synchronized String startSport() {
        kcal = "0";
        sumCircle = 0;
        isStartCount = true;
        // Both timestamps start at the same millisecond: getData measures the elapsed column from
        // startNewTime and each zone slice from lastTime.
        lastTime = startNewTime = DateUtils.getCurrentMillis();
        sendCommand(clearData_qiaoshan);
        connectDevice();

        this.totalTimes = 0;
        recordList.clear();
        recordDataFileUri = "";
        isStartCount = true;

        return "1";
    }

    /**
     * Shows the time dialog at exactly 7200 or 13800 seconds, and from 14280 seconds on at every
     * multiple of 15; for example 14295 triggers and 14290 does not. showTimeErrorDialog stops
     * dialogs stacking until OK is pressed. end always runs afterwards.
     */
    public synchronized void endSport(String s) {
        if (totalTimes == 7200 || totalTimes == 13800) {
            if (!showTimeErrorDialog) {
                showTimeErrorDialog = true;
                TimeErrorDialog();
            }
        } else {
            if (totalTimes >= 14280 && totalTimes % 15 == 0) {
                if (!showTimeErrorDialog) {
                    showTimeErrorDialog = true;
                    TimeErrorDialog();
                }
            }
        }
        end(s);
    }


    /**
     * Set by sendCommand when the clear command goes out. It is cleared when the echo is seen or
     * when a frame reports fewer than 100 revolutions.
     */
    boolean isClearZeroStatus = false;

    public void sceneCurrentResistance(String result) {
    }

    /**
     * Uses the android.text ClipboardManager, then shows a throttled toast.
     */
    public void copyToClipboard(String message) {
        cmb = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
        cmb.setText(message);
        AppUtils.showToastThrottled(getResources().getString(R.string.clipboard));
    }

    private ArrayList<ArrayList<BluetoothGattCharacteristic>> mGattCharacteristics = new ArrayList<>();

    /**
     * Matches the four actions broadcast by the bike service.
     */
    private IntentFilter makeGattUpdateIntentFilter() {
        final IntentFilter intentFilter = new IntentFilter();

        intentFilter.addAction("com.ant.bluetooth.bicycle.ACTION_GATT_CONNECTED");
        intentFilter.addAction("com.ant.bluetooth.bicycle.ACTION_GATT_DISCONNECTED");
        intentFilter.addAction("com.ant.bluetooth.bicycle.ACTION_GATT_SERVICES_DISCOVERED");
        intentFilter.addAction("com.ant.bluetooth.bicycle.ACTION_DATA_AVAILABLE");
        return intentFilter;
    }

    /**
     * Only creates the receiver and stores it in the static field; registering it is left to
     * onResume.
     */
    public void RegisterBroadcastReceiver() {
        mGattUpdateReceiver = new BroadcastReceiver() {

            @Override
            public void onReceive(Context context, Intent intent) {
                final String action = intent.getAction();
                // The tips panel is hidden only after Unity has asked for the connection state
                // through getBLESatatus or getBLEStatus.
                if ("com.ant.bluetooth.bicycle.ACTION_GATT_CONNECTED".equals(action)) {
                    mConnected = true;
                    DebugLog.log("xxxxxxxxxxxxxxxx  蓝牙一一一连接  " + isIntoScence);

                    if (isIntoScence) {
                        UnityPlayer.UnitySendMessage("movePlayer", "hideBLETipsPanel", "");
                    }

                } else if ("com.ant.bluetooth.bicycle.ACTION_GATT_DISCONNECTED".equals(action)) {
                    // After a disconnect, the adapter is fetched and Bluetooth is switched back on
                    // if it is off. Unity is then told to show its tip dialog.
                    mConnected = false;

                    try {
                        BluetoothManager bluetoothManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
                        mBluetoothAdapter = bluetoothManager.getAdapter();

                        if (!mBluetoothAdapter.isEnabled())
                            mBluetoothAdapter.enable();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    DebugLog.log("xxxxxxxxxxxxxxxx  蓝牙断开了");
                    UnityPlayer.UnitySendMessage("movePlayer", "showBLETipDialog", "");
                } else if ("com.ant.bluetooth.bicycle.ACTION_GATT_SERVICES_DISCOVERED".equals(action)) {
                    // Failures, for example a service that is no longer bound, are logged rather
                    // than allowed to escape onReceive.
                    try {
                        displayGattServices(mBluetoothLeService.getServices());
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                } else if ("com.ant.bluetooth.bicycle.ACTION_DATA_AVAILABLE".equals(action)) {
                    // Any data means the link is up, even if the connect broadcast was missed.
                    mConnected = true;
                    String data = intent.getStringExtra("com.ant.bluetooth.bicycle.EXTRA_DATA");

                    DebugLog.log("TTTTTTT  data  " + data);
                    // Frames are counted only between startSport and end's reset. While a clear is
                    // pending, a frame containing the clear string ends the wait, zeroes sumCircle
                    // and is dropped; any other frame triggers a resend and is still parsed.
                    synchronized (QIaoshanBLEBicycleFor3DActivity.this) {
                        if (isStartCount) {
                            if (isClearZeroStatus) {
                                if (data.contains(clearData_qiaoshan)) {
                                    isClearZeroStatus = false;
                                    sumCircle = 0;
                                    return;
                                } else {
                                    sendCommand(clearData_qiaoshan);
                                }

                            }

                            getBleDataQiaoshan(data);
                        }
                    }


                }
            }
        };
    }


    /**
     * Case-insensitive hex test. An empty string passes because the loop never runs.
     */
    public static boolean is_hex_char(String s) {
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (!((c >= '0' && c <= '9') || (c >= 'a' && c <= 'f') || (c >= 'A' && c <= 'F')))
                return false;
        }
        return true;
    }

    String kcal = "0";
    String sp = "0";
    int currentHeart = 0;

    /**
     * Does nothing while disconnected. In byte mode, every three characters give one byte.
     * Example: "BF BA 05 00 FB" has length 14, so 14 / 3 = 4 plus 1 for the remainder gives 5
     * bytes, read at offsets 0, 3, 6, 9 and 12.
     */
    public void sendCommand(String data) {
        if (!mConnected)
            return;
        if (mWriteCharacteristic != null) {
            if (data.length() == 0)
                return;
            if (!bicycle_ascii_mode) {//命令以byte发送
                byte[] buff_out;
                int buff_out_len = (data.length() / 3);
                if ((data.length() % 3) != 0)
                    buff_out_len++;
                buff_out = new byte[buff_out_len];

                String hexPair = "";
                int i = 0, buff_pos = 0;
                // A single non-hex pair aborts the whole command before anything is written, and
                // isClearZeroStatus is then left unchanged.
                while (i < data.length()) {
                    int j = i + 2;
                    if (j > data.length())
                        j = data.length();
                    hexPair = data.substring(i, j);
                    if (!is_hex_char(hexPair)) {
                        return;
                    } else {
                        if (buff_pos >= buff_out_len)
                            break;
                        buff_out[buff_pos] = (byte) Integer.parseInt(hexPair, 16);
                    }
                    i += 3;
                    buff_pos++;
                }
                if (mWriteCharacteristic != null) {
                    if (mBluetoothLeService != null) {
                        boolean result = mBluetoothLeService.writeCharacteristicWithResult(mWriteCharacteristic, buff_out, "");
                        DebugLog.log(mConnected + "  ASDDDD:  " + result);
                        // A failed write is repeated every 100 ms until the service reports
                        // success. Each retry is posted to mHandler.
                        if (!result) {
                            final String retryCommand = data;
                            mHandler.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    sendCommand(retryCommand);
                                }
                            }, 100);
                        }
                    }
                }
            } else {//命令以ASCII发送
                // ASCII mode writes the text as is, with no retry and no result check.
                byte[] buff_out;
                buff_out = new byte[data.length()];
                buff_out = data.getBytes();
                mBluetoothLeService.writeCharacteristic(mWriteCharacteristic, buff_out);
            }
        }
        // Reached even when no write characteristic exists yet, so the clear-pending flag can be
        // set without any write having happened.
        if (data.contains(clearData_qiaoshan)) {
            isClearZeroStatus = true;
        }
    }

    /**
     * Reads token n as a hex number.
     */
    private int getAnInt(String[] bleData, int n) {
        return Integer.parseInt(NumberBaseUtils.convertToDecimal(bleData[n], 16));
    }

    String speed = "0.0";

    /**
     * Splits a space-separated hex frame into tokens. The clear check runs first; statistics are
     * taken only from frames of at least 20 tokens that start with "BF 01" or "bf 01".
     */
    private void getBleDataQiaoshan(String data) {
        final String[] bleData = data.split(" ");
        DebugLog.log(mConnected + "  ASDDDD:  " + data);

        // While the clear is pending, the revolution count in a long frame decides the outcome: an
        // echo or a count below 100, such as 37, ends the wait, and anything else resends the
        // clear.
        if (isClearZeroStatus) {
            if (bleData.length >= 20) {
                sumCircle = Integer.parseInt(NumberBaseUtils.convertToDecimal(bleData[5] + bleData[6], 16));
            }
            if (data.contains(clearData_qiaoshan)) {
                isClearZeroStatus = false;
            } else if (sumCircle < 100) {
                isClearZeroStatus = false;
            } else {
                sendCommand(clearData_qiaoshan);
            }
        }


        if (bleData.length < 20) return;

        if (data.startsWith("BF 01") || data.startsWith("bf 01")) {
            // Minutes and seconds tokens; "05" and "1E" give 5 * 60 + 30 = 330 seconds.
            totalTimes = Integer.parseInt(NumberBaseUtils.convertToDecimal(bleData[2], 16)) * 60 + Integer.parseInt(NumberBaseUtils.convertToDecimal(bleData[3], 16));
            setHeart(Integer.parseInt(NumberBaseUtils.convertToDecimal(bleData[4], 16)));
            // The two tokens are joined into one big-endian value; "01" and "2C" become "012C",
            // which is 300.
            sumCircle = Integer.parseInt(NumberBaseUtils.convertToDecimal(bleData[5] + bleData[6], 16));
            // Stored in tenths; "00" and "7B" give 123, shown as "12.3".
            distance = AppUtils.oneDecimalFormat.format((Long.parseLong(NumberBaseUtils.convertToDecimal(bleData[7] + bleData[8], 16)) / 10.0f));
            // Calories use the same tenths encoding, taken from tokens 9 and 10.
            sportKcal = Long.parseLong(NumberBaseUtils.convertToDecimal(bleData[9] + bleData[10], 16)) / 10.0f;
            kcal = AppUtils.oneDecimalFormat.format(sportKcal);

            rpm = Integer.parseInt(NumberBaseUtils.convertToDecimal(bleData[11], 16));
            // Token 12 is the whole part and token 13 the hundredths; "0F" and "32" give 15 + 50 /
            // 100 = 15.5, shown as "15.5".
            speed = df.format(Double.parseDouble(NumberBaseUtils.convertToDecimal(bleData[12], 16)) + Double.parseDouble(NumberBaseUtils.convertToDecimal(bleData[13], 16)) / 100);


            // A non-zero token 15 sets isRe. Nothing in end's reset clears it, so it stays set for
            // later sessions of this instance.
            int isReseave = Integer.parseInt(NumberBaseUtils.convertToDecimal(bleData[15], 16));
            if (isReseave!=0){

                isRe = true;
            }

            // Token 14 appears in record lines only while isRe is set.
            resistance = Integer.parseInt(NumberBaseUtils.convertToDecimal(bleData[14], 16));


            // Most fields are live values; the rest are fixed: perimeter "5.6" and "-1" for the
            // fields this bike does not report.
            JSONObject mJSONObject = new JSONObject();
                try {
                    mJSONObject.put("sumKcal", kcal);
                    mJSONObject.put("sumCircle", sumCircle);
                    mJSONObject.put("sumDistance", distance);
                    mJSONObject.put("sumTime", totalTimes);
                    mJSONObject.put("rpm", rpm);
                    mJSONObject.put("speed", speed);
                    mJSONObject.put("heart", currentHeart);
                    mJSONObject.put("perimeter", "5.6");
                    mJSONObject.put("lali", "-1");
                    mJSONObject.put("resistance", "-1");
                    mJSONObject.put("targetResistance", "-1");
                    mJSONObject.put("keyStatus", "-1");
                    mJSONObject.put("rotateStatus", "-1");
                    mJSONObject.put("XData", "-1");
                    mJSONObject.put("YData", "-1");
                    mJSONObject.put("ZData", "-1");
                } catch (JSONException e) {
                    e.printStackTrace();
                }


            // getData runs before the JSON is sent, so the record list and zone times already
            // include this frame.
            getData();

            DebugLog.log("++++44445555555555sssssssssss  " + mJSONObject.toString());
            UnityPlayer.UnitySendMessage("movePlayer", "obtainData", mJSONObject.toString());
            DebugLog.log("WWWWWWWWW  " + speed + "," + sumCircle + "," + kcal + "," + distance + "," + sportType + "," + rpm + "," + currentHeart);
        }

    }

    long lastTime = 0;


    private BluetoothGattCharacteristic mHeartWriteCharacteristic;
    private BluetoothGattCharacteristic mHeartNotifyCharacteristic;
    private ArrayList<ArrayList<BluetoothGattCharacteristic>> mHeartGattCharacteristics = new ArrayList<>();
    /**
     * True after a heart connect or data broadcast; false after a heart disconnect.
     */
    public boolean mHeartConnected = false;

    // Code to manage Service lifecycle.
    private ServiceConnection mHeartServiceConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName componentName,
                                       IBinder service) {
            mHeartBluetoothService = ((HeartBluetoothService.HeartBinder) service)
                    .getService();
            mHeartBluetoothService.initialize();

            // Connects to the saved heart-sensor address as soon as the service is bound.
            if (addressHeart != null)
                mHeartBluetoothService.connect(addressHeart);
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            mHeartBluetoothService = null;
        }
    };
    public static HeartBluetoothService mHeartBluetoothService;
    public String addressHeart;
    /**
     * Matches the four actions broadcast by the heart service.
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
     * Heart data is stored in hh and not sent on directly; setHeart applies it when the next bike
     * frame is parsed. A heart disconnect zeroes currentHeart at once.
     */
    public void RegisterHeartBroadcastReceiver() {
        mHeartGattUpdateReceiver = new BroadcastReceiver() {

            @Override
            public void onReceive(Context context, Intent intent) {
                final String action = intent.getAction();
                if ("com.bluetooth.yej.heart.ACTION_GATT_CONNECTED".equals(action)) {
                    mHeartConnected = true;
                } else if ("com.bluetooth.yej.heart.ACTION_GATT_DISCONNECTED".equals(action)) {
                    mHeartConnected = false;
                    currentHeart = 0;
                } else if ("com.bluetooth.yej.heart.ACTION_GATT_SERVICES_DISCOVERED".equals(action)) {
                    try {
                        displayHeartGattServices(mHeartBluetoothService.getServices());
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                } else if ("com.bluetooth.yej.heart.ACTION_DATA_AVAILABLE".equals(action)) {
                    mHeartConnected = true;
                    String data = intent.getStringExtra("com.bluetooth.yej.heart.EXTRA_DATA");
                    String pressed_data = data.trim();

                    // The payload is trimmed and then parsed as a decimal integer.
                    hh = Integer.parseInt(pressed_data);
                    DebugLog.log(currentHeart + "   ccccccccccccccccccccccccc===============    77555   " + pressed_data);

                }
            }
        };
    }
    // last value reported by the separate heart rate sensor
    int hh = 0;
    /**
     * Chooses currentHeart. If the sensor is connected and hh is non-zero, the setting picks the
     * sensor (hh) or the bike's reading. If the sensor is connected and hh is 0, the result is 0.
     * If the sensor is not connected, the bike's reading is used; for example a bike reading of 92
     * with no sensor gives 92.
     */
    public void setHeart(int bleHeart) {
        if ((hh != 0)&&mHeartConnected) {
            if (SettingsStore.getInstance().isShowHeartLevel()) {
                currentHeart = hh;
            } else {
                currentHeart = bleHeart;
            }
        } else {
            if (mHeartConnected){
                currentHeart = hh;
            }else{
                currentHeart = bleHeart;
            }

        }
    }

    long sumHeart = 0;
    int heartNum = 0;
    int averageHeart = 0;
    int maxHeart = 0;

    /**
     * Runs once per counted frame. A heart rate above 50 latches isHaveHeart for the session. When
     * totalTimes is positive, it updates peak cadence and appends a record line,
     * "elapsed,rpm,circles,heart", or "elapsed,rpm,circles,,resistance,heart" when isRe is set.
     */
    private void getData() {
        if (currentHeart>50&&!isHaveHeart){
            isHaveHeart = true;
        }

        if (totalTimes > 0) {
            // nowTime is the elapsed column since startSport; time is the gap since the previous
            // frame, which the zone totals add up.
            double nowTime = (DateUtils.getCurrentMillis()-startNewTime)*0.001f;
            double time = (DateUtils.getCurrentMillis()-lastTime)*0.001f;
            lastTime = DateUtils.getCurrentMillis();
            lastCircle = sumCircle;
            if (rpm > maxFrequency) {
                maxFrequency = rpm;
            }

            if (isRe){
                recordList.add(df.format(nowTime) + "," + rpm + "," + sumCircle + ",," + resistance + "," + currentHeart);
            }else{
                recordList.add(df.format(nowTime) + "," + rpm + "," + sumCircle + "," + currentHeart);
            }


            if (isHaveHeart) {
                DebugLog.log("EEEEEEEEEEEE666666  maxHeart: " + maxHeart + ",实时heart：" + currentHeart);
                if (currentHeart > maxHeart) {
                    maxHeart = currentHeart;
                }

                DebugLog.log("EEEEEEEEEEEE666666  maxFrequency: " + maxFrequency + "," + (sumCircle - lastCircle));
                // Readings of zero are left out of the average. Integer division truncates, so a
                // sum of 391 over 3 readings gives 130.
                if (currentHeart > 0) {
                    sumHeart += currentHeart;
                    averageHeart = (int) (sumHeart / (++heartNum));
                }

                // Zones are bands of userMaxSportHeart. With 160 they are (80,96], (96,112],
                // (112,128], (128,144] and (144,160]; for example a reading of 120 adds the slice
                // to zone 3. Readings of 80 or less, or above the maximum, add to no zone.
                if (currentHeart > userMaxSportHeart * 0.5 && currentHeart <= userMaxSportHeart * 0.6) {
                    heartLevelTime1 = heartLevelTime1 + time;
                } else if (currentHeart > userMaxSportHeart * 0.6 && currentHeart <= userMaxSportHeart * 0.7) {
                    heartLevelTime2 = heartLevelTime2 + time;
                } else if (currentHeart > userMaxSportHeart * 0.7 && currentHeart <= userMaxSportHeart * 0.8) {
                    heartLevelTime3 = heartLevelTime3 + time;
                } else if (currentHeart > userMaxSportHeart * 0.8 && currentHeart <= userMaxSportHeart * 0.9) {
                    heartLevelTime4 = heartLevelTime4 + time;
                } else if (currentHeart > userMaxSportHeart * 0.9 && currentHeart <= userMaxSportHeart * 1.0) {
                    heartLevelTime5 = heartLevelTime5 + time;
                }
            }
        }
    }



    private BroadcastReceiver mHeartGattUpdateReceiver;

    /**
     * Quits the Unity player on the UI thread, then lets the default back handling finish the
     * activity.
     */
    @Override
    public void onBackPressed() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mUnityPlayer.quit();
            }
        });
        super.onBackPressed();
    }

    /**
     * Without BLE support, it shows a toast and returns. Otherwise it enables the adapter, binds
     * the bike service and starts RSSI polling every 200 ms.
     */
    private void initble() {
        try {
            if (!getPackageManager().hasSystemFeature("android.hardware.bluetooth_le")) {
                Toast.makeText(this, 2131492941, Toast.LENGTH_SHORT).show();
                return;
            }
            BluetoothAdapter.getDefaultAdapter().enable();
            Intent gattServiceIntent = new Intent(this, BicycleBluetoothService.class);
            bindService(gattServiceIntent, mServiceConnection, BIND_AUTO_CREATE);
            mHandler.postDelayed(runnable, 200);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Reads the saved heart address before binding, so onServiceConnected can connect to it. It
     * then starts heart RSSI polling every 200 ms.
     */
    private void initHeartBLE() {

        addressHeart = SettingsStore.getInstance().getHeartBleAdress();

        Intent gattServiceIntent = new Intent(this, HeartBluetoothService.class);

        bindService(gattServiceIntent, mHeartServiceConnection, BIND_AUTO_CREATE);
        mHandler.postDelayed(runnableHeart, 200);
    }

    /**
     * Exceptions, including one from a service that is not yet bound, are caught and logged.
     */
    public void connectHeartDevice() {
        try {
            if (addressHeart != null)
                mHeartBluetoothService.connect(addressHeart);
        } catch (Exception e) {
            e.printStackTrace();
        }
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

    /**
     * Re-posts itself every 200 ms until onDestroy removes it.
     */
    Runnable runnableHeart = new Runnable() {
        @Override
        public void run() {
            if (mHeartBluetoothService != null)
                mHeartBluetoothService.readRssi();
            mHandler.postDelayed(this, 200);
        }
    };

    /**
     * Disconnects, unregisters, unbinds and clears, in that order, inside one try, so a failure
     * skips the remaining steps.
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
    int ResistanceMax = -1;
    /**
     * Guards TimeErrorDialog so that one alert is open at a time; the OK button clears it.
     */
    boolean showTimeErrorDialog = false;

    /**
     * Binding completes asynchronously, so the connectDevice call here usually finds no service
     * yet; the real connect happens in onServiceConnected. The heart sensor's maximum rate is
     * taken from AvatarUtils.getAvatarSize().
     */
    @Override
    @SuppressLint("NewApi")
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        scenseType = getIntent().getStringExtra("type");
        address = SettingsStore.getInstance().getBleAdress();
        deviceName = "bike";
        userMaxSportHeart = AvatarUtils.getAvatarSize();
        type = "2";
        // The service reference is static and may still be set by an earlier instance. This
        // instance binds its own connection and starts its own RSSI polling.
        sBleOwner = this;
        initble();
        initHeartBLE();
        connectDevice();
    }

    /**
     * Dialogs are released first. The owning instance then disconnects and tears down both
     * services. Any other instance only unregisters its own receivers and unbinds, leaving the
     * static service references alone. Both polling loops are stopped in every case.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The live dialog is static, so it can outlive this instance. It is released before the
        // Bluetooth teardown and dropped, so the next instance builds its own.
        if (liveDialog != null) {
            liveDialog.release();
            liveDialog.dismiss();
            liveDialog = null;
        }
        if (musicDialog != null) {
            musicDialog.destroyWebView();
            musicDialog.dismiss();
        }

        if (sBleOwner == this) {
            sBleOwner = null;
            disConnectAllDevice();
            destoryHeartBlueToothService();
        } else {
            try {
                unregisterReceiver(mRegisteredReceiver);
            } catch (Exception e) {
                e.printStackTrace();
            }
            try {
                unbindService(mServiceConnection);
            } catch (Exception e) {
                e.printStackTrace();
            }
            try {
                unregisterReceiver(mHeartGattUpdateReceiver);
                unbindService(mHeartServiceConnection);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        mHandler.removeCallbacks(runnable);
        mHandler.removeCallbacks(runnableHeart);
        totalTimes = 0;
    }



    /**
     * OK clears showTimeErrorDialog, which lets endSport show the dialog again at a later
     * threshold.
     */
    public void TimeErrorDialog() {
        // Unity calls in on its own thread; a dialog needs the UI thread.
        runOnUiThread(new Runnable() { public void run() {
        android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(QIaoshanBLEBicycleFor3DActivity.this);
        builder.setTitle(getString(R.string.dialog_title));
        builder.setMessage(getResources().getString(R.string.video_over));
        builder.setCancelable(false);
        builder.setPositiveButton(getString(R.string.ok),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        showTimeErrorDialog = false;
                        dialog.dismiss();
                    }
                });
        dialog = builder.create();
        dialog.show();
        }});
    }


    /**
     * Releases the wake lock taken in onResume, so the screen can sleep while the scene is hidden.
     */
    @Override
    protected void onPause() {
        super.onPause();
        if (null != wakeLock) {
            wakeLock.release();
        }
    }

    public String address;

    @Override
    @SuppressLint("InvalidWakeLockTag")
    public void onResume() {
        super.onResume();


        // A new bright-screen lock is created on every resume and held until onPause.
        wakeLock = ((PowerManager) getSystemService(POWER_SERVICE)).newWakeLock(PowerManager.SCREEN_BRIGHT_WAKE_LOCK | PowerManager.ON_AFTER_RELEASE, "ContentValues");
        wakeLock.acquire();

        // The bike receiver is static; each instance registers its own once.
        // DestoryBlueToothService() nulls it, which allows the next onResume to register a new one.
        if (null == mGattUpdateReceiver || null == mRegisteredReceiver) {
            RegisterBroadcastReceiver();
            registerAppReceiver(mGattUpdateReceiver, makeGattUpdateIntentFilter());
            mRegisteredReceiver = mGattUpdateReceiver;
        }

        // The heart receiver is an instance field, so it is registered on the first resume of each
        // instance.
        if (null == mHeartGattUpdateReceiver) {
            RegisterHeartBroadcastReceiver();
            registerAppReceiver(mHeartGattUpdateReceiver, heartIntentFilter());
        }
    }

    /**
     * On Android 13 and later, registration must state whether the receiver is exported;
     * RECEIVER_NOT_EXPORTED limits it to broadcasts from this app.
     */
    private void registerAppReceiver(BroadcastReceiver receiver, IntentFilter filter) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(receiver, filter);
        }
    }

    ClipboardManager cmb;

    PowerManager.WakeLock wakeLock;

    /**
     * Polls the bike link's RSSI every 200 ms for as long as the handler keeps it.
     */
    final Runnable runnable = new Runnable() {
        @Override
        public void run() {
            if (mBluetoothLeService != null)
                mBluetoothLeService.readRssi();
            mHandler.postDelayed(this, 200);
        }
    };

    double averageSpeed = 0;


    /**
     * Disconnects, unregisters and unbinds the bike service. Nulling the static receiver lets the
     * next onResume register a fresh one; a failure in any step skips the rest.
     */
    public void DestoryBlueToothService() {
        try {
            unConnectDevice();

            unregisterReceiver(mGattUpdateReceiver);
            mGattUpdateReceiver = null;
            unbindService(mServiceConnection);
            mBluetoothLeService = null;

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Disconnects and then closes the GATT connection; failures, including a null service, are
     * logged.
     */
    public void unConnectDevice() {
        try {
            mBluetoothLeService.disconnect();
            mBluetoothLeService.closeGatt();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Seconds spent in each heart zone, filled by getData and read in end.
     */
    double heartLevelTime1 = 0;
    double heartLevelTime2 = 0;
    double heartLevelTime3 = 0;
    double heartLevelTime4 = 0;
    double heartLevelTime5 = 0;

    int maxFrequency = 0;

    int trainGrade = 0;

    double trainPressure = 0;

    double sportLevel = 0;

    int lastCircle = 0;
    JSONObject heartParam;
    /**
     * The default is replaced in onCreate.
     */
    int userMaxSportHeart = 160;
    String recordDataFileUri = "";
    /**
     * Formatted with one decimal from each frame and parsed back to a double in end.
     */
    String distance = "0.00";
    boolean isRe = false;

    /**
     * One CSV line per counted frame. startSport empties it and end passes it to the uploader.
     */
    ArrayList<String> recordList = new ArrayList<>();

    int rpm = 0;

    /**
     * Connects only when a bike address is known and no link is up. A successful connect call is
     * followed by a 200 ms sleep on the calling thread before the clear command. Because
     * sendCommand drops commands while mConnected is false, the clear only goes out once the
     * connection has been flagged. The heart sensor is tried in every case.
     */
    public void connectDevice() {
        if (!mConnected) {
            try {
                if (address != null) {
                    boolean isConnect = mBluetoothLeService.connect(address);
                    DebugLog.log(mConnected + "  ASDDDD   " + isConnect);
                    if (isConnect) {
                        try {
                            Thread.sleep(200);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                        sendCommand(clearData_qiaoshan);
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            sendCommand(clearData_qiaoshan);
        }

        connectHeartDevice();
    }

    /**
     * Milliseconds at startSport; end sends it in seconds.
     */
    long startNewTime = 0;

    /**
     * Latched true by the first heart reading above 50. It selects the scoring branch and the
     * upload options in end.
     */
    boolean isHaveHeart = false;

    int getHead = 0;
    /**
     * Built in end from the heart and token-15 flags and sent with the upload.
     */
    String head = "";
    int resistance = 0;
}
