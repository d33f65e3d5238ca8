/*
 * Hosts a web game page in a WebView and feeds it live readings from a Bluetooth LE exercise
 * machine and an optional heart-rate strap. onCreate reads the intent extras and sets up the
 * WebView with this object exposed as "JsCallApp". It then picks the saved machine address for
 * deviceId, binds both BLE services and starts RSSI polling. The machine service sends frames of
 * space-separated hex tokens as broadcasts; while isStart is set they go to parseBoatData
 * (deviceId "4") or parseStandardData. Those parsers update shared counters and text fields and
 * push a JSON snapshot to the page through APP_SendBLEData. The page drives each session through
 * JS_StartGame, then JS_StartAll or JS_EndGame, which call startSport and stopSport. finishSport
 * uploads the record and resets all counters.
 */
package com.android.dk.simple.html;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import com.android.dk.simple.BaseAppcompatActivity;
import com.android.dk.simple.DeviceCatalog;
import com.android.dk.simple.R;
import com.android.dk.simple.activity.MallActivity;
import com.android.dk.simple.bean.BicycleUploadBean;
import com.android.dk.simple.bean.DetailSportBean;
import com.android.dk.simple.ble.BicycleBluetoothService;
import com.android.dk.simple.ble.HeartBluetoothService;

import app.database.SettingsStore;
import app.database.SportDataDao;

import gatt.BicycleUuidNames;
import gatt.HeartGattUuids;

import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONException;
import org.json.JSONObject;

import sport.BicycleUploader;
import sport.SportDataUploader;

import app.util.AgeParser;
import app.util.AppUtils;
import app.util.AvatarUtils;
import app.util.DateUtils;
import app.util.DebugLog;
import app.util.EmptyLogger;
import app.util.NumberBaseUtils;

@SuppressLint("NewApi")
public class SaishiSmartActivity extends BaseAppcompatActivity {

    /**
     * Map keys for the per-service and per-characteristic name/UUID maps built during GATT
     * discovery; those maps are local to the discovery methods and dropped when they return.
     */
    private final String keyName = "NAME";

    private final String keyUuid = "UUID";


    /**
     * Set from the binder in bicycleConnection and cleared when the service disconnects or the
     * activity is destroyed; every write, connect and RSSI poll goes through it.
     */
    public static BicycleBluetoothService bicycleService;

    public static HeartBluetoothService heartService;

    /**
     * Characteristic on which displayGattServices enabled notifications, matched by either notify
     * UUID.
     */
    private BluetoothGattCharacteristic notifyCharacteristic;



    /**
     * One list of characteristics per discovered service, rebuilt from scratch on each
     * ACTION_GATT_SERVICES_DISCOVERED broadcast.
     */
    private ArrayList<ArrayList<BluetoothGattCharacteristic>> serviceCharacteristics = new ArrayList<>();

    /**
     * Write target for sendCommand; it stays null until discovery finds a characteristic with a
     * write property and one of the two write UUIDs, and until then every command is dropped.
     */
    private BluetoothGattCharacteristic commandCharacteristic;

    private BluetoothGattCharacteristic heartNotifyCharacteristic;

    /**
     * Set true by connect and data broadcasts and false on disconnect; sendCommand and
     * connectDevice check it, and JS_GetBLEStatus and notifyBleStatus report it to the page.
     */
    public boolean bleConnected = false;

    /**
     * Main-thread handler that runs RSSI polling, write retries and the delayed UI hiding;
     * onDestroy clears its queue and sets it to null.
     */
    public Handler handler = new Handler();

    /**
     * Commands are written as space-separated hex pairs; sendCommand turns each of these strings
     * into 4 bytes. The end command also resets the device counters, and its echo in a
     * notification ends the wait flagged by waitingForAck.
     */
    public final String startCommand = "A5 55 01 5A";
    public final String endCommand = "15 55 03 55";
    public String deviceAddress;
    /**
     * Starts empty and is replaced in initHeartBLE with the saved strap address;
     * destoryHeartBlueToothService sets it to null.
     */
    public String heartDeviceAddress = "";
    public boolean heartConnected = false;
    /**
     * Page address from the intent plus a timestamp query; isSameOriginAsGame also compares links
     * against it.
     */
    String url = "";

    WebView webView;
    String userIdInfo = "1";
    String sexCode = "0";
    SportDataDao userInfo;
    private Timer sportTimer;
    private SportTimerTask sportTimerTask;
    /**
     * Values of the fifth and sixth colon-separated groups of deviceAddress, read as hex in
     * onCreate. For "AA:BB:CC:DD:0F:10" they are 15 and 16. Both are added into the check sum of
     * frames whose token 17 equals 200.
     */
    int macByteA;
    int macByteB;
    /**
     * False selects the hex-pair encoding in sendCommand; true writes the command's characters as
     * ASCII.
     */
    boolean useRawWrite = false;
    /**
     * Set by startSport and cleared by finishSport(true) and getUnity3DSportResult. Frames are
     * parsed only while it is set, and the back key is ignored.
     */
    boolean isStart = false;

    /**
     * 1 after JS_ConfigGame("1") requests landscape; only then does layoutListener measure the
     * soft keyboard.
     */
    int orientation = 0;
    int rpm = 0;
    int circle = 0;
    double met;
    double calories;   //卡路里
    double distanceMeters = 0.0;
    int sessionCounter = 0;
    int lapCount = 0;
    String separator = " ";
    String cadenceText = "1";
    String lastTimeText = " ";
    String lastDistanceText = " ";
    double energyRate;
    /**
     * 0 lets a frame with a small status code in the range 2 to 29 disconnect the device once. Any
     * non-zero value makes the parsers drop every later frame whose token 17 is not 200, and no
     * code in this class sets it back to 0.
     */
    int disconnectState = 0;
    /**
     * Seconds of riding counted by SportTimerTask; a second counts only when rpm was non-zero at
     * that tick.
     */
    private int elapsedSeconds;
    /**
     * Replaced in onCreate by the "deviveId" intent extra. It selects the saved address, the frame
     * parser and the formulas, and it is sent with uploads.
     */
    String deviceId = "2";
    /*2-智能脚踏车,  3-跑步机，   4-赛艇模拟器，*/
    /*6-踏步机，  7-脚蹬机,  8-腹肌板, 9-跳绳*/



    float wheelFactor = 2;   //公式校正
    /**
     * Divisors for the boat formulas, chosen in onCreate from rawMode. Boat frames with function
     * 0xc or 0xa overwrite both with 1.
     */
    float wheelFactorAlt = 4;
    String deviceName = "";
    String deviceTypeId = "1";
    String gameType = "bike";
    String speedText = "0.0";
    String kcalText = "0";
    String heartText = "0";
    /**
     * Boat setting read in onCreate. -1 to -4 select preset divisors; any other value n gives
     * wheelFactor n and wheelFactorAlt 2n. Only -4 makes the boat parser divide circle by
     * wheelFactorAlt instead of wheelFactor.
     */
    int rawMode = 0;
    public boolean dialogShown = false;
    String distanceText = "0.00";
    /**
     * Speeds and sample times are shown with one decimal, so 12.345 becomes "12.3".
     */
    DecimalFormat decimalFormat = new DecimalFormat("#####0.0");

    /**
     * Paddle (type "205") energy total. Each time the circle count changes it grows by 1.5 times
     * estimatedHeartRate, and calories are later derived from it.
     */
    int energyAccum = 0;
    int estimatedHeartRate;
    /**
     * Holds the last circle value seen by the paddle parser, so energy is added only when the
     * count changes.
     */
    long lastSampleTime = 0;
    double lastDistance;
    int cadence;
    int maxRpm;
    int avgCadence;

    /**
     * Running sums and sample counts behind avgHeart and avgCadence; finishSport zeroes them.
     */
    long heartSum = 0, cadenceSum = 0;
    int heartCount = 0, cadenceCount = 0;
    int heartRate = 0; //心率
    /**
     * Turned on once a heart rate above 50 arrives, or by updateSportStats. It enables zone timing
     * and chooses the scored upload branch in finishSport.
     */
    boolean sportActive = false;

    /**
     * Seconds spent in each heart zone, added by the stats methods. Each zone is a tenth-wide band
     * of maxHeartBase, from 50 to 100 percent.
     */
    double warmUpTime, hiitTime, haveTime, noTime;
    int maxCadenceRaw, avgHeart, maxHeart;
    double maxTime = 0;
    long lastSampleMillis = 0;
    long startMillis = 0;
    double calorieRate;
    int lastCircle;
    int maxCadence;
    JSONObject sportExtraJson;

    double fatBurnPercent;
    double scoreValue;
    int trainingEffect;

    /**
     * Replaced in onCreate by AvatarUtils.getAvatarSize(). With 160 the zones are 80 to 96, 96 to
     * 112, 112 to 128, 128 to 144 and 144 to 160 beats, each excluding its lower bound.
     */
    int maxHeartBase = 160;
    int circleDiff = 0;

    /**
     * Once the machine service binds, this keeps its instance, initializes it and connects to
     * deviceAddress. Binding is asynchronous, so this is the call that reaches the device when the
     * service was not yet bound during onCreate.
     */
    private ServiceConnection bicycleConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder service) {
            bicycleService = ((BicycleBluetoothService.BicycleBinder) service).getService();
            bicycleService.initialize();
            if (deviceAddress != null) {
                bicycleService.connect(deviceAddress);
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            bicycleService = null;
        }
    };

    /**
     * Same binding flow for the heart-rate service, connecting to the stored strap address.
     */
    private ServiceConnection heartConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder service) {
            heartService = ((HeartBluetoothService.HeartBinder) service).getService();
            heartService.initialize();
            if (heartDeviceAddress != null) {
                heartService.connect(heartDeviceAddress);
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            heartService = null;
        }
    };

    String cadenceLog = "";
    private BroadcastReceiver gattUpdateReceiver;
    private BluetoothGattCharacteristic heartCommandCharacteristic;
    /**
     * Tracks the strap's connection from the heart service broadcasts, enables its notify
     * characteristic after discovery and stores each reading. The data extra is trimmed and parsed
     * as a decimal integer.
     */
    private BroadcastReceiver heartReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.bluetooth.yej.heart.ACTION_GATT_CONNECTED".equals(action)) {
                heartConnected = true;
            } else if ("com.bluetooth.yej.heart.ACTION_GATT_DISCONNECTED".equals(action)) {
                heartConnected = false;
            } else if ("com.bluetooth.yej.heart.ACTION_GATT_SERVICES_DISCOVERED".equals(action)) {
                try {
                    displayHeartGattServices(heartService.getServices());
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else if ("com.bluetooth.yej.heart.ACTION_DATA_AVAILABLE".equals(action)) {
                heartConnected = true;
                heartRateOverride = Integer.parseInt(intent.getStringExtra("com.bluetooth.yej.heart.EXTRA_DATA").trim());
            }
        }
    };

    /**
     * Last strap reading; it stays 0 until the first data broadcast arrives, and setHeartRate
     * weighs it against the machine's own value.
     */
    int heartRateOverride = 0;
    private ArrayList<ArrayList<BluetoothGattCharacteristic>> heartCharacteristicGroups = new ArrayList<>();

    /**
     * Reads the strap RSSI and reposts itself every 200 ms for as long as the handler runs;
     * onDestroy ends the loop by clearing the handler queue.
     */
    Runnable heartConnectRunnable = new Runnable() {
        @Override
        public void run() {
            if (heartService != null)
                heartService.readRssi();

            handler.postDelayed(this, 200);
        }
    };
    /**
     * The same 200 ms RSSI loop for the exercise machine.
     */
    final Runnable connectRunnable = new Runnable() {
        @Override
        public void run() {
            if (bicycleService != null)
                bicycleService.readRssi();

            handler.postDelayed(this, 200);
        }
    };

    /**
     * Set when a command containing endCommand is sent. While it is set, pushDataToWeb sends
     * nothing. It is cleared when a frame echoes endCommand, or in parseStandardData once circle
     * drops below 100.
     */
    boolean waitingForAck = false;

    /**
     * Per-frame lines of "seconds,rpm,circle,heart" added by updateHeartStats; startSport clears
     * them and finishSport passes them to the upload.
     */
    ArrayList<String> sampleLog = new ArrayList<>();
    /**
     * Every-tenth-frame samples with the cadence values in between, built by updateSportStats;
     * finishSport empties it for every device except the boat.
     */
    String sampleText = "";
    int sampleIndex = 0;
    String chartText = "";

    /**
     * Visible-frame size recorded at the first landscape layout pass; later passes measure the
     * keyboard against it.
     */
    private int baseWindowHeight = 0;
    private int baseWindowWidth = 0;
    int keyboardHeight = 0;
    int keyboardWidth = 0;

    /**
     * In landscape, the first layout pass stores the visible frame as a baseline, and later passes
     * store the difference. A baseline height of 1080 and a current height of 700 give
     * keyboardHeight 380. When the frame returns to the baseline nothing is written, so the last
     * non-zero difference stays readable by the page.
     */
    private ViewTreeObserver.OnGlobalLayoutListener layoutListener = new ViewTreeObserver.OnGlobalLayoutListener() {
        @Override
        public void onGlobalLayout() {
            if (orientation == 1) {
                Rect r = new Rect();
                getWindow().getDecorView().getWindowVisibleDisplayFrame(r);
                int currentWindowHeight = r.height();
                if (baseWindowHeight == 0) {
                    baseWindowHeight = currentWindowHeight;
                } else {
                    if (baseWindowHeight != currentWindowHeight) {
                        keyboardHeight = baseWindowHeight - currentWindowHeight;
                        DebugLog.log("height:  " + currentWindowHeight + "   SoftKeyboard height = " + keyboardHeight);
                    }
                }
                int currentWindowWidth = r.width();
                if (baseWindowWidth == 0) {
                    baseWindowWidth = currentWindowWidth;
                } else {
                    if (baseWindowWidth != currentWindowWidth) {
                        keyboardWidth = baseWindowWidth - currentWindowWidth;
                        DebugLog.log(currentWindowWidth + "   SoftKeyboard mWindowWidth = " + keyboardWidth);
                    }
                }
            }
        }
    };

    /**
     * Posted 300 ms after the window gains focus, so the bars are hidden again after the system
     * shows them.
     */
    private Runnable hideUiRunnable = new Runnable() {
        @Override
        public void run() {
            hideSystemUi();
        }
    };

    /**
     * Returns true when every character is 0-9, a-f or A-F; an empty string also returns true
     * because the loop never runs.
     */
    public static boolean is_hex_char(String s) {
        for (int i = 0; i < s.length(); i++) {
            if (!(s.charAt(i) >= '0' && s.charAt(i) <= '9'
                    || s.charAt(i) >= 'a' && s.charAt(i) <= 'f'
                    || s.charAt(i) >= 'A' && s.charAt(i) <= 'F')) {
                return false;
            }
        }
        return true;
    }

    /**
     * Disconnects the machine, unregisters its receiver and unbinds the service inside one try
     * block, so an exception at any step skips the steps after it.
     */
    public void DestoryBlueToothService() {
        try {

            unConnectDevice();
            unregisterReceiver(gattUpdateReceiver);
            unbindService(bicycleConnection);
            bicycleService = null;
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Runs on the Timer thread once a second and moves the work to the UI thread, where the
     * parsers also write rpm. A second is counted only when the device reports a non-zero rate, so
     * idle time is left out of elapsedSeconds.
     */
    private class SportTimerTask extends TimerTask {
        @Override
        public void run() {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (rpm != 0) {
                        elapsedSeconds++;
                    }
                }
            });
        }
    }

    /**
     * "1" requests landscape and sets orientation to 1, which turns on keyboard measuring; any
     * other value, including null, selects portrait.
     */
    @JavascriptInterface
    public void JS_ConfigGame(String config) {
        DebugLog.log("h555555 : JS_ConfigGame#" + config + "#");
        if ("1".equals(config)) {
            DebugLog.log("QQQQQQQ :  横屏   " + config);
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
            orientation = 1;
        } else {
            DebugLog.log("QQQQQQQ :  s竖屏   " + config);
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            orientation = 0;
        }
    }

    /**
     * Called on the JavaScript bridge thread; the stop, upload and reset run on the UI thread
     * through AppUtils.runOnUiThreadAndWait.
     */
    @JavascriptInterface
    public void JS_EndGame() {
        DebugLog.log("h555555 sssssss.... 结束运动 " + distanceText + " " + elapsedSeconds);
        AppUtils.runOnUiThreadAndWait(this, new Runnable() {
            @Override
            public void run() {
                stopSport(true);
            }
        });
    }

    @JavascriptInterface
    public void JS_ExitGame() {
        DebugLog.log("h555555 退出游戏 ");
        finish();
    }

    /**
     * Answers "1" or "0" from bleConnected as last set by the machine broadcasts.
     */
    @JavascriptInterface
    public String JS_GetBLEStatus() {
        DebugLog.log("WERQ   h555555 获取蓝牙状态: " + bleConnected);
        if (bleConnected) {
            return "1";
        } else {
            return "0";
        }
    }

    /**
     * Builds the profile JSON for the page from the stored user row. Fields 8, 13/14, 16, 9 and 17
     * give sex, province/city, age, height and weight. A literal "null", an empty value or "0.0"
     * falls back to age "30", height "165", weight "60.0" and empty places. Sex sets sexCode,
     * which pushDataToWeb sends later. On a JSONException the fields already put are still
     * returned.
     */
    @JavascriptInterface
    public String JS_GetUserInfo(String htmlVersion) {
        userIdInfo = htmlVersion;
        userInfo = new SportDataDao();
        JSONObject jsonObject = new JSONObject();
        Object[] objects = userInfo.getUserRow();
        try {
            if (objects != null && objects.length > 2) {
                if (!"null".equals(objects[8].toString()) && objects[8].toString().length() > 0) {
                    if (objects[8].toString().equals("1")) {
                        sexCode = "1";
                        jsonObject.put("sex", "1");
                    } else {
                        sexCode = "0";
                        jsonObject.put("sex", "0");
                    }
                }
                if (!objects[13].toString().equals("null") && objects[13].toString().length() > 0) {
                    jsonObject.put("province", objects[13].toString());
                    jsonObject.put("city", objects[14].toString());
                } else {
                    jsonObject.put("province", "");
                    jsonObject.put("city", "");
                }

                if (!objects[16].toString().equals("null") && objects[16].toString().length() > 0) {
                    jsonObject.put("age", AgeParser.parseAge(objects[16].toString()));
                } else {
                    jsonObject.put("age", "30");
                }

                if (!objects[9].toString().equals("null") && !objects[9].toString().equals("0.0") && objects[9].toString().length() > 0) {
                    jsonObject.put("height", objects[9].toString());
                } else {
                    jsonObject.put("height", "165");
                }

                if (!objects[17].toString().equals("null") && !objects[17].toString().equals("0.0") && objects[17].toString().length() > 0) {
                    jsonObject.put("weight", AppUtils.oneDecimalFormat.format(Double.valueOf(objects[17].toString())));
                } else {
                    jsonObject.put("weight", "60.0");
                }
            }
            // These fields are added even when the user row is missing, so the page always
            // receives version, account, device and avatar data.
            jsonObject.put("htmlVersion", htmlVersion);
            jsonObject.put("nickname", SettingsStore.getInstance().getNickname());
            jsonObject.put("deviceName", new SportDataDao().getDeviceName(DeviceCatalog.getBleName(deviceId)));
            jsonObject.put("imageUrl", getUserAvatar());
            jsonObject.put("deviceTypeID", deviceId);
            jsonObject.put("accountId", SettingsStore.getInstance().getAccountId());
            jsonObject.put("source", "D");
            jsonObject.put("admin", getAdminFlag());
            try {
                // The app version comes from the package manager; "1.0.0" is used if the package
                // lookup fails.
                PackageInfo info = getPackageManager().getPackageInfo(getPackageName(), 0);
                jsonObject.put("appVersion", info.versionName);
            } catch (PackageManager.NameNotFoundException e) {
                jsonObject.put("appVersion", "1.0.0");
                e.printStackTrace();
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }
        DebugLog.log("h555555: " + jsonObject);
        return jsonObject.toString();
    }

    /**
     * Opens the system share chooser with the message and image path joined by a newline as plain
     * text.
     */
    @JavascriptInterface
    public void JS_MatchShareUrl(String imgPath, String shareMsg) {
        DebugLog.log("ssssssssssssssssssss   " + imgPath);
        Intent intent = new Intent()
                .setAction(Intent.ACTION_SEND)
                .setType("text/plain")
                .putExtra(Intent.EXTRA_TEXT, shareMsg + "\n" + imgPath);
        startActivity(Intent.createChooser(intent, "分享赛事"));
    }

    /**
     * Stops and uploads as JS_EndGame does, but directly on the bridge thread, then opens
     * MallActivity and closes this screen.
     */
    @JavascriptInterface
    public void JS_QuitException() {
        DebugLog.log("h555555 异常退出 ");
        stopSport(true);
        Intent intent = new Intent(SaishiSmartActivity.this, MallActivity.class);
        startActivity(intent);
        finish();
    }

    @JavascriptInterface
    public void JS_ReConnect() {
        DebugLog.log("WERQ   h555555 重连蓝牙: ");
        connectDevice();
        connectHeartDevice();
    }

    /**
     * Checks whether a local device can enter a match. The "devceInfo" field of data is itself a
     * JSON string holding deviceTypeId and a comma-separated deviceNames list. The type id maps to
     * a BLE name prefix, and an unknown id gives an empty prefix. The result is
     * {"code":"0","error":""} when any listed name passes the stored-device check, otherwise code
     * "-1" with the refusal text. If parsing fails first, "{}" is returned.
     */
    @JavascriptInterface
    public String JS_SignUpMatch(String data) {

        DebugLog.log("EEEEEEEEEWW  " + data);
        JSONObject JsonObject = new JSONObject();
        try {
            JSONObject jsonObject = new JSONObject(data);
            String devceInfo = jsonObject.optString("devceInfo");
            JSONObject jsonObj2 = new JSONObject(devceInfo);
            String deviceTypeId = jsonObj2.optString("deviceTypeId");
            String deviceNames = jsonObj2.optString("deviceNames");
            String memberInfo = jsonObj2.optString("memberInfo");

            String bleFilterName = deviceTypeId.equals("2") ? "ble" : deviceTypeId.equals("3") ? "mec-treadmill-ble"
                    : deviceTypeId.equals("4") ? "boat-ble" : deviceTypeId.equals("6") ? "step-ble"
                    : deviceTypeId.equals("7") ? "ellipticalb-ble" : deviceTypeId.equals("8") ? "abdominal-ble"
                    : deviceTypeId.equals("9") ? "rope-ble" : deviceTypeId.equals("10") ? "hula-ble" :
                    deviceTypeId.equals("11") ? "jianfulun" : deviceTypeId.equals("12") ? "bengchuang"
                            : deviceTypeId.equals("13") ? "niuyaopan" : deviceTypeId.equals("14") ? "shuaizhiji" :
                    deviceTypeId.equals("15") ? "lahsneqi" : deviceTypeId.equals("16") ? "huaxueji" : "";

            // An empty deviceNames still yields one empty element, so the loop always runs at
            // least once.
            String[] split = deviceNames.split(",");
            int flag = -1;  //-1为错误， 0，正确
            String errorStr = "您的设备不符合报名的条件";
            if (split.length > 0) {
                for (int i = 0; i < split.length; i++) {
                    //遍历数据库
                    DebugLog.log("EEEEEEEEEWW  " + split[i]);
                    if (new SportDataDao().isDeviceNameStartingWith(bleFilterName, split[i])) {
                        flag = 0;
                        errorStr = "";
                    }
                }
            }

            if (flag == 0) {
                JsonObject.put("code", "0");
            } else {
                JsonObject.put("code", "-1");
            }

            JsonObject.put("error", errorStr);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return JsonObject.toString();


    }

    /**
     * Uploads and resets the current session without cancelling the timer or clearing isStart, so
     * counting starts over at once.
     */
    @JavascriptInterface
    public void JS_StartAll() {
        DebugLog.log("h555555 sssssss 结束运动 " + distanceText + " " + elapsedSeconds);
        stopSport(false);
    }

    /**
     * The sportTimer null check lets only the first call start a session. The timer is nulled only
     * by finishSport(true) or onDestroy, so repeated calls during a session have no effect.
     */
    @JavascriptInterface
    public void JS_StartGame() {
        DebugLog.log("   SSSSSSSSSSSSSSSS JS_StartGame  jjjjjjj  ");
        if (sportTimer == null) {
            earphoneSportTime();
            startSport();
        }
    }

    /**
     * Calls the page's APP_BLEStatus with '1' or '0' on the UI thread, since WebView calls must
     * run there.
     */
    @SuppressLint("SetJavaScriptEnabled")
    public void notifyBleStatus() {
        DebugLog.log("WERQ   h555555 蓝牙状态变化22222 ：" + bleConnected);
        runOnUiThread(new Runnable() {
            public void run() {
                webView.loadUrl("javascript:APP_BLEStatus('" + (bleConnected == true ? "1" : "0") + "')");
            }
        });
    }

    @JavascriptInterface
    public void backToAndroid(final String msg) {
        finish();
    }


    /**
     * Sends kcal, circle count, distance, seconds, speed, rpm, heart rate and sex to the page as
     * APP_SendBLEData('{...}'). While the end-command echo is awaited nothing is sent, so the page
     * does not show counters from before the device reset.
     */
    @SuppressLint("SetJavaScriptEnabled")
    public void pushDataToWeb() {
        if (waitingForAck) {
            return;
        }
        try {
            final JSONObject json = new JSONObject();
            json.put("kcal", kcalText);
            json.put("circle", circle);
            json.put("dis", distanceText);
            json.put("time", elapsedSeconds);
            json.put("speed", speedText);
            json.put("rpm", rpm);
            json.put("heart", heartRate);
            json.put("sex", sexCode);
            json.put("source", "D");
            DebugLog.log("QQQQQQQQQQQQQQQQ  " + json.toString());
            runOnUiThread(new Runnable() {
                public void run() {
                    webView.loadUrl("javascript:APP_SendBLEData('" + json + "')");
                    EmptyLogger.log(" 发送=====  222222  成功" + json);
                }
            });
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Removes every stored WebView cookie; it runs during onDestroy after the WebView is
     * destroyed.
     */
    public void clearWebViewCache() {
        try {
            CookieSyncManager.createInstance(this);
            CookieManager.getInstance().removeAllCookie();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Connects only while not connected and only when an address is known; exceptions, such as a
     * service that is not bound yet, are caught.
     */
    public void connectDevice() {
        if (!bleConnected)
            try {
                if (deviceAddress != null) {
                    bicycleService.connect(this.deviceAddress);
                    sendCommand(endCommand);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

    }

    /**
     * Returns early while the strap is connected; otherwise connects to the stored strap address.
     */
    public void connectHeartDevice() {
        try {
            if (heartConnected) return;
            DebugLog.log(",,,,,,   8880  ");
            if (heartDeviceAddress != null) {
                DebugLog.log(",,,,,,   8880 VVVVVVVV ");
                heartService.connect(heartDeviceAddress);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Removes child views, destroys the WebView and nulls the field; any later loadUrl on it would
     * then fail.
     */
    private void destroyWebView() {
        if (webView != null) {
            webView.removeAllViews();
            webView.destroy();
            webView = null;
        }
    }

    /**
     * Walks the discovered services and records each characteristic. It enables notifications on
     * the one with a notify property and a matching notify UUID, and keeps the one with a write
     * property and a matching write UUID as commandCharacteristic. When several characteristics
     * match, the last one wins. The name/UUID maps are built but not used after the method
     * returns.
     */
    @SuppressLint("NewApi")
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
    private void displayGattServices(List<BluetoothGattService> gattServices) {
        if (gattServices == null) return;
        String uuid = null;
        String unknownServiceString = getResources().getString(R.string.unknown_service);
        String unknownCharaString = getResources().getString(R.string.unknown_characteristic);
        ArrayList<HashMap<String, String>> gattServiceData = new ArrayList<>();
        ArrayList<ArrayList<HashMap<String, String>>> gattCharacteristicData
                = new ArrayList<>();
        serviceCharacteristics = new ArrayList<>();
        for (BluetoothGattService gattService : gattServices) {
            HashMap<String, String> currentServiceData = new HashMap<>();
            uuid = gattService.getUuid().toString();
            currentServiceData.put(
                    keyName, BicycleUuidNames.lookup(uuid, unknownServiceString));
            currentServiceData.put(keyUuid, uuid);
            gattServiceData.add(currentServiceData);

            ArrayList<HashMap<String, String>> gattCharacteristicGroupData =
                    new ArrayList<>();
            List<BluetoothGattCharacteristic> gattCharacteristics =
                    gattService.getCharacteristics();
            ArrayList<BluetoothGattCharacteristic> charas =
                    new ArrayList<>();

            for (BluetoothGattCharacteristic gattCharacteristic : gattCharacteristics) {
                charas.add(gattCharacteristic);
                HashMap<String, String> currentCharaData = new HashMap<>();
                uuid = gattCharacteristic.getUuid().toString();
                currentCharaData.put(
                        keyName, BicycleUuidNames.lookup(uuid, unknownCharaString));
                currentCharaData.put(keyUuid, uuid);
                gattCharacteristicGroupData.add(currentCharaData);
                final int charaProp = gattCharacteristic.getProperties();
                if ((charaProp & BluetoothGattCharacteristic.PROPERTY_NOTIFY) > 0) {
                    if (gattCharacteristic.getUuid().toString()
                            .compareToIgnoreCase(BicycleUuidNames.NOTIFY_UUID) == 0 || gattCharacteristic.getUuid().toString()
                            .compareToIgnoreCase(BicycleUuidNames.NOTIFY_UUID_ALT) == 0) {
                        notifyCharacteristic = gattCharacteristic;
                        bicycleService.setNotification(notifyCharacteristic, true);
                    }
                }
                if (((charaProp & BluetoothGattCharacteristic.PROPERTY_WRITE) > 0)
                        || ((charaProp
                        & BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE) > 0)) {
                    if (gattCharacteristic.getUuid().toString()
                            .compareToIgnoreCase(BicycleUuidNames.WRITE_UUID) == 0 || gattCharacteristic.getUuid().toString()
                            .compareToIgnoreCase(BicycleUuidNames.WRITE_UUID_ALT) == 0) {
                        commandCharacteristic = gattCharacteristic;
                    }
                }
            }
            serviceCharacteristics.add(charas);
            gattCharacteristicData.add(gattCharacteristicGroupData);
        }
    }

    /**
     * The heart-strap version of the discovery walk, matching a single notify UUID and a single
     * write UUID from HeartGattUuids.
     */
    @SuppressLint("NewApi")
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
    private void displayHeartGattServices(List<BluetoothGattService> gattServices) {
        if (gattServices == null) return;
        String uuid = null;
        String unknownServiceString = getResources().getString(R.string.unknown_service);
        String unknownCharaString = getResources().getString(R.string.unknown_characteristic);
        ArrayList<HashMap<String, String>> gattServiceData = new ArrayList<>();
        ArrayList<ArrayList<HashMap<String, String>>> gattCharacteristicData
                = new ArrayList<>();
        heartCharacteristicGroups = new ArrayList<>();
        for (BluetoothGattService gattService : gattServices) {
            HashMap<String, String> currentServiceData = new HashMap<>();
            uuid = gattService.getUuid().toString();
            currentServiceData.put(
                    keyName, HeartGattUuids.lookup(uuid, unknownServiceString));
            currentServiceData.put(keyUuid, uuid);
            gattServiceData.add(currentServiceData);

            ArrayList<HashMap<String, String>> gattCharacteristicGroupData =
                    new ArrayList<>();
            List<BluetoothGattCharacteristic> gattCharacteristics =
                    gattService.getCharacteristics();
            ArrayList<BluetoothGattCharacteristic> charas =
                    new ArrayList<>();

            for (BluetoothGattCharacteristic gattCharacteristic : gattCharacteristics) {
                charas.add(gattCharacteristic);
                HashMap<String, String> currentCharaData = new HashMap<>();
                uuid = gattCharacteristic.getUuid().toString();
                currentCharaData.put(
                        keyName, HeartGattUuids.lookup(uuid, unknownCharaString));
                currentCharaData.put(keyUuid, uuid);
                gattCharacteristicGroupData.add(currentCharaData);
                final int charaProp = gattCharacteristic.getProperties();
                if ((charaProp & BluetoothGattCharacteristic.PROPERTY_NOTIFY) > 0) {
                    if (gattCharacteristic.getUuid().toString()
                            .compareToIgnoreCase(HeartGattUuids.NOTIFY_UUID) == 0) {
                        heartNotifyCharacteristic = gattCharacteristic;
                        heartService.setNotification(heartNotifyCharacteristic, true);
                    }
                }
                if (((charaProp & BluetoothGattCharacteristic.PROPERTY_WRITE) > 0)
                        || ((charaProp
                        & BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE) > 0)) {
                    if (gattCharacteristic.getUuid().toString()
                            .compareToIgnoreCase(HeartGattUuids.WRITE_UUID) == 0) {
                        heartCommandCharacteristic = gattCharacteristic;
                    }
                }
            }
            heartCharacteristicGroups.add(charas);
            gattCharacteristicData.add(gattCharacteristicGroupData);
        }
    }

    /**
     * Marks the session start for the zone timing and starts a 1000 ms timer whose first tick
     * comes at once.
     */
    private void earphoneSportTime() {
        lastSampleMillis = startMillis = DateUtils.getCurrentMillis();
        sportTimer = new Timer();
        sportTimerTask = new SportTimerTask();
        sportTimer.schedule(sportTimerTask, 0, 1000);
        elapsedSeconds = 0;
    }

    /**
     * Uploads a record when the session lasted more than 5 counted seconds and more than 20
     * circles. pace is circles per minute, so 600 circles in 300 s give 120. A pace of 240 or more
     * shows the too-fast toast and the labeled break skips the upload. In both cases the counters
     * are reset afterwards.
     */
    private void finishSport(boolean reset) {
        upload:
        if (elapsedSeconds > 5 && circle > 20) {
            int pace = (int) (circle * 1.0F / elapsedSeconds * 60F);

            // Distance per hour of counted time; distanceText "1.50" over 300 s gives 18.0.
            calorieRate = Double.valueOf(distanceText) * 3600 / elapsedSeconds;

            if (pace >= 240) {
                AppUtils.showToastThrottled(getString(R.string.too_fast));
                break upload;
            }

            try {
                if (sportActive) {
                    JSONObject jsonObj = new JSONObject();
                    jsonObj.put("warmUp", warmUpTime);
                    jsonObj.put("hiit", hiitTime);
                    jsonObj.put("have", haveTime);
                    jsonObj.put("no", noTime);
                    jsonObj.put("max", maxTime);

                    sportExtraJson = jsonObj;
                    // Share of zone time spent in the third zone: zones of 60, 120, 240, 0 and 0 s
                    // give 240 out of 420, about 57.1 percent.
                    double fatBase = (warmUpTime + hiitTime + haveTime + noTime + maxTime);

                    if (fatBase > 0) {
                        fatBurnPercent = (haveTime * 1 / fatBase) * 100;
                    }

                    // The highest zone with any time chooses the weight and a training effect from
                    // 5 down to 1; with no zone time the weight stays 0.16 and the effect is 1.
                    double weight = 0.16000000000000003;
                    if (maxTime != 0) {
                        weight = 0.4;
                        trainingEffect = 5;
                    } else if (noTime != 0) {
                        weight = 0.36000000000000004;
                        trainingEffect = 4;
                    } else if (haveTime != 0) {
                        weight = 0.32000000000000006;
                        trainingEffect = 3;
                    } else if (hiitTime != 0) {
                        weight = 0.27999999999999997;
                        trainingEffect = 2;
                    } else {
                        trainingEffect = 1;
                    }
                    // With heart data the score is five times the mileage, calorie and zone-weight
                    // terms. The non-heart branch uses other factors and also reports the score as
                    // the fat-burn value.
                    double mileage = SportDataUploader.calcMileage(elapsedSeconds, deviceId, 0.3);
                    double calorie = SportDataUploader.calcCalorie(pace, deviceId, 0.3);
                    scoreValue = 5 * (mileage + calorie + weight);
                } else {
                    trainingEffect = 0;
                    double mileage = SportDataUploader.calcMileage(elapsedSeconds, deviceId, 0.6);
                    double calorie = SportDataUploader.calcCalorie(pace, deviceId, 0.4);
                    scoreValue = 5 * (mileage + calorie);
                    fatBurnPercent = scoreValue;
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }

            // For every device but the boat, the sample text is dropped and the chart parameters
            // come from the latest energyRate and met.
            if (!deviceId.equals("4")) {
                sampleText = "";
                if (sportActive) {
                    chartText = SportDataUploader.buildParamJson(energyRate, met, 3, 0, 0);
                } else {
                    chartText = SportDataUploader.buildParamJson(energyRate, met, 0, 0, 0);
                }
            }
            SportDataUploader.uploadSportRecordFiles(new DetailSportBean(1, deviceId, deviceName, circle, calorieRate, elapsedSeconds,
                    pace, maxCadenceRaw, sampleText, avgHeart, maxHeart, sportExtraJson, Double.parseDouble(distanceText),
                    calories, fatBurnPercent, trainingEffect, scoreValue, avgCadence, maxCadence, startMillis / 1000, DateUtils.getCurrentUnixSeconds(), chartText), true, sportActive, sampleLog);
        }
        // reset=true ends the session: the timer stops and isStart is cleared. Otherwise the timer
        // keeps running and the start times restart for the next session.
        if (reset) {
            sendCommand(endCommand);

            if (sportTimer != null) {
                sportTimer.cancel();
                sportTimer = null;
            }
            if (sportTimerTask != null) {
                sportTimerTask.cancel();
                sportTimerTask = null;
            }
            isStart = false;
        } else {
            elapsedSeconds = 0;
            lastSampleMillis = startMillis = DateUtils.getCurrentMillis();
            sendCommand(endCommand);
        }
        // Runs whether or not an upload happened, so the next session starts from zero.
        // sportActive and sampleLog are left as they are here.
        sessionCounter = 0;
        lapCount = 0;
        cadence = 0;
        maxCadence = 0;
        energyAccum = 0;
        calories = 0;
        heartRate = 0;
        elapsedSeconds = 0;
        circle = 0;
        heartSum = 0;
        heartCount = 0;
        lastSampleMillis = startMillis;
        cadenceCount = 0;
        cadenceSum = 0;
        warmUpTime = 0;
        hiitTime = 0;
        haveTime = 0;
        noTime = 0;
        maxTime = 0;
        maxCadenceRaw = 0;
        avgHeart = 0;
        maxHeart = 0;
        trainingEffect = 0;
        calorieRate = 0;
        fatBurnPercent = 0;
        scoreValue = 0;
        lastCircle = 0;
        kcalText = "";
        distanceText = "0.0";
        speedText = "0.0";
        rpm = 0;
        lastTimeText = "0";
        lastDistanceText = "0";
        cadenceText = "";
        separator = "";
    }

    //获取 intent的filter
    private IntentFilter heartIntentFilter() {
        // Exactly the four heart-service actions that heartReceiver handles.
        final IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.bluetooth.yej.heart.ACTION_GATT_CONNECTED");
        intentFilter.addAction("com.bluetooth.yej.heart.ACTION_GATT_DISCONNECTED");
        intentFilter.addAction("com.bluetooth.yej.heart.ACTION_GATT_SERVICES_DISCOVERED");
        intentFilter.addAction("com.bluetooth.yej.heart.ACTION_DATA_AVAILABLE");
        return intentFilter;
    }

    //初始化ble
    private void initHeartBLE() {
        // The strap address comes from settings. The service is bound, RSSI polling starts and
        // heartReceiver is registered; destoryHeartBlueToothService undoes the last two.
        heartDeviceAddress = SettingsStore.getInstance().getHeartBleAdress();
        Intent gattServiceIntent = new Intent(this, HeartBluetoothService.class);
        bindService(gattServiceIntent, heartConnection, BIND_AUTO_CREATE);
        handler.postDelayed(heartConnectRunnable, 200);
        registerReceiver(heartReceiver, heartIntentFilter());
    }


    /**
     * Shows a toast and binds nothing when the phone lacks BLE support. Otherwise it switches the
     * adapter on if needed, binds the machine service and starts RSSI polling.
     */
    private void initble() {
        try {
            if (!getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
                Toast.makeText(this, R.string.not_support_ble, Toast.LENGTH_SHORT).show();
                return;
            }
            final BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
            if (!bluetoothAdapter.isEnabled()) {
                bluetoothAdapter.enable();
            }
            Intent gattServiceIntent = new Intent(this, BicycleBluetoothService.class);
            bindService(gattServiceIntent, bicycleConnection, BIND_AUTO_CREATE);
            handler.postDelayed(connectRunnable, 200);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Reads one hex token as an int, so "1A" gives 26.
     */
    private int getAnInt(String[] split, int index) {
        return Integer.parseInt(NumberBaseUtils.convertToDecimal(split[index], 16));
    }

    /**
     * The four machine-service actions handled by gattUpdateReceiver.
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
     * Parses one boat frame. Frames with fewer than 20 tokens are dropped. Paddles (deviceTypeId
     * "205") use one layout; other boats use the status and function tokens shown in the else
     * branch.
     */
    private void parseBoatData(String src) {
        String[] split = src.split(" ");
        if (deviceTypeId.equals("205")) {
            if (split.length < 20) {
                return;
            }
            // Paddle frames starting with 90 are validated when tokens 15 and 16 read 17 and 1. A
            // sum check over tokens 2-6 and 17 must equal token 18, and a mismatch opens the
            // blocking dialog that closes the screen.
            int code = Integer.parseInt(NumberBaseUtils.convertToDecimal(split[0], 16));
            if (code == 90) {
                if (Integer.parseInt(NumberBaseUtils.convertToDecimal(split[15], 16)) == 17
                        && Integer.parseInt(NumberBaseUtils.convertToDecimal(split[16], 16)) == 1) {
                    int a = getAnInt(split, 2) + getAnInt(split, 4) + getAnInt(split, 6);
                    int b = getAnInt(split, 5) + getAnInt(split, 17);
                    int c = getAnInt(split, 3) + 106;
                    if (a % 7 + b % 2 + c % 19 == getAnInt(split, 18)) {
                        DebugLog.log("gggggggggggggg  通过");
                    } else {
                        interruptDialog(getString(R.string.is_bracelet_conflict));
                    }
                }

                // A status value from 2 to 29 in token 17 disconnects the device once. The random
                // non-zero value only marks that the disconnect already happened.
                int code3 = Integer.valueOf(NumberBaseUtils.convertToDecimal(split[17], 16));
                if (disconnectState == 0 && (code3 > 1 && code3 < 30)) {
                    disconnectState = new Random().nextInt(100) + 40;
                    unConnectDevice();
                    return;
                }
            }

            rpm = Integer.parseInt(NumberBaseUtils.convertToDecimal(split[4], 16));
            met = 6.0;
            // Tokens 2 and 3 are joined before conversion, so "01" "2C" reads as 0x012C = 300
            // circles.
            circle = Integer.parseInt(NumberBaseUtils.convertToDecimal(split[2] + split[3], 16));

            // Speed is 60 × rpm × 6.0 / 1000, capped at 60; rpm 30 gives 10.8.
            double speed = ((1F * 60F * rpm)) * met / 1000D;
            if (speed > 60) {
                speed = 60;
            }
            speedText = decimalFormat.format(speed);

            int onePullCircle = Integer.parseInt(NumberBaseUtils.convertToDecimal(split[7], 16));

            // maxRpm holds the peak two-token cadence since the last circle change, and
            // estimatedHeartRate is 0.707 of it. A peak of 100 gives 70, and the next circle
            // change adds 105 to energyAccum and resets the peak.
            cadence = Integer.parseInt(NumberBaseUtils.convertToDecimal(split[5] + split[6], 16));
            if (cadence > maxRpm) {
                maxRpm = cadence;
            }
            double l = maxRpm * 0.707;
            estimatedHeartRate = (int) l;

            if (circle != 0) {
                if (lastSampleTime != circle) {
                    lastSampleTime = circle;
                    energyAccum += (int) (estimatedHeartRate * 1.5);
                    maxRpm = 0;
                }
            }

            // 300 circles × 6.0 / 1000 gives "1.80".
            distanceText = AppUtils.twoDecimalFormat.format(circle * met / 1000D);


            // energyAccum 10460 gives 10460 / 4.184 / 1000 × 4 = 10.0 calories.
            calories = (double) energyAccum / 4.184 / 1000 * 4;
            kcalText = AppUtils.wholeNumberFormat.format(calories);

            int heart = Integer.parseInt(NumberBaseUtils.convertToDecimal(split[14], 16));
            setHeartRate(heart);

            cadenceText = getAnInt(split, 11) + "";
            if (heartRate > 50) {
                if (!sportActive) {
                    sportActive = true;
                }
            }
            // Paddle frames go through the tenth-frame sampler instead of the per-frame heart
            // statistics.
            updateSportStats();
            pushDataToWeb();
        } else {
            if (split.length < 20) {
                return;
            }
            // Frames with 200 in token 17 must pass a sum check that includes the two address
            // bytes; all other frames are screened by the status code in token 12.
            int onityCode = Integer.parseInt(NumberBaseUtils.convertToDecimal(split[17], 16));
            if (onityCode == 200) {
                int a = Integer.valueOf(NumberBaseUtils.convertToDecimal(split[3], 16)) + macByteA;
                int b = Integer.valueOf(NumberBaseUtils.convertToDecimal(split[9], 16)) + macByteB;
                int c = Integer.valueOf(NumberBaseUtils.convertToDecimal(split[8], 16)) + 106;
                if (a % 7 + b % 2 + c % 19 == Integer.parseInt(NumberBaseUtils.convertToDecimal(split[18], 16))) {
                } else {
                    EmptyLogger.log(" 校验失败1111：" + (a % 7 + "  " + b % 2 + "   " + c % 19 + "   " + Integer.parseInt(NumberBaseUtils.convertToDecimal(split[18], 16))));
                    return;
                }
            } else {
                int code3 = Integer.valueOf(NumberBaseUtils.convertToDecimal(split[12], 16));

                // After one status-triggered disconnect, later non-200 frames are ignored.
                if (disconnectState != 0) return;

                if (code3 > 1 && code3 < 30) {
                    disconnectState = -1;
                    unConnectDevice();
                    return;
                }

                // A status above 155 only tells the page the current BLE status, and the frame is
                // dropped.
                if (code3 > 155) {
                    abortSport();
                    return;
                }

            }

            EmptyLogger.log(" 校验失败555555：");

            // When tokens 9 and 10 both read 16, the frame uses the alternative layout in the else
            // branch; otherwise circles are the four tokens 6-9.
            if (!(Integer.parseInt(NumberBaseUtils.convertToDecimal(split[9], 16)) == 16 && Integer.parseInt(NumberBaseUtils.convertToDecimal(split[10], 16)) == 16)) {
                EmptyLogger.log(" 校验失败777777：");
                circle = Integer.parseInt(NumberBaseUtils.convertToDecimal(split[6] + split[7] + split[8] + split[9], 16));
                // A literal "94" in token 1 turns the boat VR option off; any other value turns it
                // on.
                if (split[1].trim().equals("94")) {
                    SettingsStore.getInstance().setShowVRForBoat(false);
                } else {
                    SettingsStore.getInstance().setShowVRForBoat(true);
                }

                // Token 10 selects the formula. 0xc and 0xa take met from token 14 plus token 15
                // in hundredths (1 and 50 give 1.5), scale calories by token 13 and force both
                // divisors to 1. Any other value uses met 1.88 and 22.8 calories per distance
                // unit.
                int function = Integer.parseInt(NumberBaseUtils.convertToDecimal(split[10], 16));
                if (function == 0xc) {
                    wheelFactor = 1;
                    wheelFactorAlt = 1;
                    met = Double.parseDouble(NumberBaseUtils.convertToDecimal(split[14], 16)) + Double.parseDouble(NumberBaseUtils.convertToDecimal(split[15], 16)) / 100.0;
                    calories = circle * Double.parseDouble(NumberBaseUtils.convertToDecimal(split[13], 16)) / 1000.0 * met;
                    energyRate = Double.parseDouble(NumberBaseUtils.convertToDecimal(split[13], 16)) * 1 / 1000.0 * met;
                    distanceMeters = circle * met / 1000.0;
                    distanceMeters = distanceMeters / wheelFactor;
                } else if (function == 0xa) {
                    wheelFactor = 1;
                    wheelFactorAlt = 1;
                    met = Double.parseDouble(NumberBaseUtils.convertToDecimal(split[14], 16)) + Double.parseDouble(NumberBaseUtils.convertToDecimal(split[15], 16)) / 100.0;
                    calories = circle * met * Double.parseDouble(NumberBaseUtils.convertToDecimal(split[13], 16)) / 1000.0;
                    energyRate = Double.parseDouble(NumberBaseUtils.convertToDecimal(split[13], 16)) / 1000.0 * met;
                    distanceMeters = circle * met / 1000.0;
                    distanceMeters = distanceMeters / wheelFactor;
                } else if (function == 1) {
                    met = 1.88;
                    distanceMeters = circle * met / 1000.0 / wheelFactor;
                    calories = distanceMeters * 22.8;
                    energyRate = met * 0.0228;
                    // Distance and calories are computed from the raw count before this division.
                    // With rawMode -4 a raw 400 becomes 100 displayed circles; other modes divide
                    // by wheelFactor.
                    if (rawMode == -4) circle = (int) (circle / wheelFactorAlt);
                    else circle = (int) (circle / wheelFactor);
                } else {
                    met = 1.88;
                    distanceMeters = circle * met / 1000.0 / wheelFactor;
                    calories = distanceMeters * 22.8;
                    energyRate = met * 0.0228;
                    if (rawMode == -4) circle = (int) (circle / wheelFactorAlt);
                    else circle = (int) (circle / wheelFactor);
                }

                // Speed is the two-token rate × 60 × met / 1000, divided by wheelFactor and capped
                // at 60.
                double speed = Double.parseDouble(NumberBaseUtils.convertToDecimal(split[2] + split[3], 16)) * 60 * met / 1000D;
                speed = speed / wheelFactor;
                if (speed > 60) {
                    speed = 60;
                }
                speedText = decimalFormat.format(speed);

                kcalText = (int) calories + "";
                distanceText = AppUtils.twoDecimalFormat.format(distanceMeters);
                rpm = (int) (Integer.parseInt(NumberBaseUtils.convertToDecimal(split[3], 16)) / wheelFactorAlt);

                int heart = Integer.parseInt(NumberBaseUtils.convertToDecimal(split[11], 16));
                setHeartRate(heart);

                updateHeartStats();
                pushDataToWeb();
            } else {
                // Alternative-layout frames must pass a sum check over tokens 2-6, 15 and 17
                // against token 18. A mismatch shows a throttled warning and drops the frame.
                int m = getAnInt(split, 2) + getAnInt(split, 4) + getAnInt(split, 6);
                int n = getAnInt(split, 5) + getAnInt(split, 17);
                int k = getAnInt(split, 15) + 106;
                if (m % 7 + n % 2 + k % 19 == getAnInt(split, 18)) {
                } else {
                    EmptyLogger.log(" 校验失败66666：");
                    AppUtils.showToastThrottled(getString(R.string.is_bracelet_conflict));
                    return;
                }

                // This layout keeps circles in tokens 15-16 and met in tokens 12.13. A four-token
                // count in tokens 3-6 gives the distance, and tokens 7.8 give calories per unit of
                // distance.
                circle = Integer.parseInt(NumberBaseUtils.convertToDecimal(split[15] + split[16], 16));
                met = Double.parseDouble(NumberBaseUtils.convertToDecimal(split[12], 16)) + Double.parseDouble(NumberBaseUtils.convertToDecimal(split[13], 16)) / 100.0D;
                distanceMeters = met * (double) Long.parseLong(NumberBaseUtils.convertToDecimal(split[3] + split[4] + split[5] + split[6], 16)) / 1000.0;
                calories = distanceMeters * (Double.parseDouble(NumberBaseUtils.convertToDecimal(split[7], 16)) + Double.parseDouble(NumberBaseUtils.convertToDecimal(split[8], 16)) / 100.0);
                energyRate = (Double.parseDouble(NumberBaseUtils.convertToDecimal(split[7], 16)) + Double.parseDouble(NumberBaseUtils.convertToDecimal(split[8], 16)) / 100.0) / 1000 * met;
                kcalText = (int) calories + "";
                distanceText = AppUtils.twoDecimalFormat.format(distanceMeters);

                // Speed comes from token 14 alone and is capped at 50; this branch updates no
                // heart statistics.
                double speed = Double.parseDouble(NumberBaseUtils.convertToDecimal(split[14], 16)) * 60.0D * met / 1000D;
                speed = speed / wheelFactor;
                if (speed > 50) {
                    speed = 50;
                }
                speedText = decimalFormat.format(speed);
                rpm = Integer.parseInt(NumberBaseUtils.convertToDecimal(split[2], 16));
                int heart = Integer.parseInt(NumberBaseUtils.convertToDecimal(split[11], 16));
                setHeartRate(heart);
                pushDataToWeb();
            }
        }
    }

    /**
     * Parses one frame for treadmills, steppers, ellipticals and bikes. The pending end-command
     * acknowledgement is handled first, frames with fewer than 20 tokens are dropped, then the
     * status check runs and a per-device formula follows.
     */
    private void parseStandardData(String src) {
        String[] split = src.split(" ");
        DebugLog.log(split.length + "    " + macByteA + "    " + macByteB + "     vvvvvvvvvvvvv215  " + src);
        // While waiting, an echo of endCommand ends the wait, and so does a circle count under
        // 100, which means the device has already reset. A count of 250 instead resends the end
        // command.
        if (waitingForAck) {
            if (split.length >= 20) {
                circle = Integer.parseInt(NumberBaseUtils.convertToDecimal(split[6] + split[7] + split[8] + split[9], 16));
            }
            if (src.contains(endCommand)) {
                waitingForAck = false;
            } else {
                if (circle < 100) {
                    waitingForAck = false;
                } else {
                    sendCommand(endCommand);
                }
            }
        }

        if (split.length < 20) {
            return;
        }

        // The same status screening as the boat parser: 200 needs the address-based sum check, and
        // other codes may disconnect once or drop the frame.
        int onityCode = Integer.parseInt(NumberBaseUtils.convertToDecimal(split[17], 16));
        if (onityCode == 200) {
            int a = Integer.valueOf(NumberBaseUtils.convertToDecimal(split[3], 16)) + macByteA;
            int b = Integer.valueOf(NumberBaseUtils.convertToDecimal(split[9], 16)) + macByteB;
            int c = Integer.valueOf(NumberBaseUtils.convertToDecimal(split[8], 16)) + 106;
            if (a % 7 + b % 2 + c % 19 == Integer.parseInt(NumberBaseUtils.convertToDecimal(split[18], 16))) {
            } else {
                return;
            }
        } else {
            int code3 = Integer.valueOf(NumberBaseUtils.convertToDecimal(split[12], 16));

            if (disconnectState != 0) return;

            if (code3 > 1 && code3 < 30) {
                disconnectState = -1;
                unConnectDevice();
                return;
            }

            if (code3 > 155) {
                abortSport();
                return;
            }

        }

        // Token 10 selects among the formula variants inside each device branch.
        int trackFlag = Integer.parseInt(NumberBaseUtils.convertToDecimal(split[10], 16));  /* 不同的协议公式 */
        // Treadmill: 0xa reads met from tokens 14.15 and the calorie factor from token 13. 0xb
        // reads met from tokens 14.15 with a factor of 75. Any other value uses a fixed met of
        // 0.18 with the factor 75.
        if (deviceId.equals("3")) {
            circle = Integer.parseInt(NumberBaseUtils.convertToDecimal(split[6] + split[7] + split[8] + split[9], 16));
            if (trackFlag == 0xa) {
                met = Double.parseDouble(NumberBaseUtils.convertToDecimal(split[14], 16)) + Double.parseDouble(NumberBaseUtils.convertToDecimal(split[15], 16)) / 100.0;
                distanceMeters = met * circle / 1000.0;
                energyRate = Double.parseDouble(NumberBaseUtils.convertToDecimal(split[13], 16)) * met / 1000.0D;
                calories = distanceMeters * Double.parseDouble(NumberBaseUtils.convertToDecimal(split[13], 16));
                kcalText = (int) calories + "";
            } else if (trackFlag == 0xb) {  //根据步幅计算，且步幅可调
                met = Double.parseDouble(NumberBaseUtils.convertToDecimal(split[14], 16)) + Double.parseDouble(NumberBaseUtils.convertToDecimal(split[15], 16)) / 100.0;
                distanceMeters = circle * met / 1000.0;
                energyRate = met * 75 / 1000.0;
                calories = distanceMeters * 75;
                kcalText = (int) calories + "";
            } else {  //根据步幅来计算，默认0.18，不可调步幅
                met = 0.18;
                distanceMeters = circle * met / 1000.0;
                energyRate = met * 75 / 1000.0;
                calories = distanceMeters * 75;
            }
            distanceText = AppUtils.twoDecimalFormat.format(distanceMeters);
            // Treadmill speed is the tokens 2-3 rate × 60 × met / 1000, capped at 20; rpm is the
            // same raw two-token value.
            double speed = Double.parseDouble(NumberBaseUtils.convertToDecimal(split[2] + split[3], 16)) * 60 * met / 1000D;
            lastDistance = speed;
            if (speed > 20) {   // 根据数据上限控制
                speed = 20;
            }
            lastDistance = speed;
            speedText = decimalFormat.format(speed);
            rpm = Integer.parseInt(NumberBaseUtils.convertToDecimal(split[2] + split[3], 16));
        } else if (deviceId.equals("6")) // 踏步
        {
            met = 1.6;
            circle = Integer.parseInt(NumberBaseUtils.convertToDecimal(split[6] + split[7] + split[8] + split[9], 16));
            distanceMeters = met * circle / 1000.0;
            double speed = Double.parseDouble(NumberBaseUtils.convertToDecimal(split[2] + split[3], 16)) * 60 * met / 1000D;
            lastDistance = speed;
            if (speed > 50) {   // 根据数据上限控制
                speed = 50;
            }
            lastDistance = speed;
            speedText = decimalFormat.format(speed);
            distanceText = AppUtils.twoDecimalFormat.format(distanceMeters);
            energyRate = 1 * 0.0 / 1000.0;
            calories = circle / 7d;
            kcalText = (int) calories + "";
            rpm = Integer.parseInt(NumberBaseUtils.convertToDecimal(split[2] + split[3], 16));
        } else if (deviceId.equals("7")) // 脚蹬
        {
            met = 5.8;
            circle = Integer.parseInt(NumberBaseUtils.convertToDecimal(split[6] + split[7] + split[8] + split[9], 16));
            distanceMeters = met * circle / 1000.0;
            double speed = Double.parseDouble(NumberBaseUtils.convertToDecimal(split[2] + split[3], 16)) * 60 * met / 1000D;
            lastDistance = speed;
            if (speed > 50) {   // 根据数据上限控制
                speed = 50;
            }
            lastDistance = speed;
            speedText = decimalFormat.format(speed);
            distanceText = AppUtils.twoDecimalFormat.format(distanceMeters);
            energyRate = met * 15 / 1000;
            calories = distanceMeters * 15;
            kcalText = (int) calories + "";
            rpm = Integer.parseInt(NumberBaseUtils.convertToDecimal(split[2] + split[3], 16));
        } else {

            if (trackFlag == 3) {
                met = 4.45;
            } else if (trackFlag == 0xa) {
                met = Double.parseDouble(NumberBaseUtils.convertToDecimal(split[14], 16)) + Double.parseDouble(NumberBaseUtils.convertToDecimal(split[15], 16)) / 100.0;
            } else {
                met = 4.3;
            }

            double speed = Double.parseDouble(NumberBaseUtils.convertToDecimal(split[2] + split[3], 16)) * 60 * met / 1000D;
            if (speed > 60) {   // 根据数据上限控制
                speed = 60;
            }
            speedText = decimalFormat.format(speed);
            circle = Integer.parseInt(NumberBaseUtils.convertToDecimal(split[6] + split[7] + split[8] + split[9], 16));
            distanceMeters = circle * met / 1000.0;

            if (trackFlag == 3) {
                energyRate = met * 11 / 1000.0;
                calories = distanceMeters * 11;
            } else if (trackFlag == 0xa) {
                energyRate = Double.parseDouble(NumberBaseUtils.convertToDecimal(split[13], 16)) * met / 1000.0;
                calories = circle * met * Double.parseDouble(NumberBaseUtils.convertToDecimal(split[13], 16)) / 1000.0;
            } else {
                energyRate = met * 15 / 1000.0;
                calories = distanceMeters * 15;
            }

            kcalText = (int) calories + "";
            distanceText = AppUtils.twoDecimalFormat.format(distanceMeters);

            rpm = Integer.parseInt(NumberBaseUtils.convertToDecimal(split[2] + split[3], 16));
        }

        // Every accepted standard frame updates the heart rate and per-frame statistics before the
        // page is refreshed.
        setHeartRate(Integer.parseInt(NumberBaseUtils.convertToDecimal(split[11], 16)));
        updateHeartStats();
        EmptyLogger.log(" datapro   111111  成功");
        pushDataToWeb();
    }

    /**
     * Drops the command when not connected, when no write characteristic is known or when it is
     * empty. In hex mode each 3-character group "XX " yields one byte: "15 55 03 55" has 11
     * characters, so 11/3 = 3 plus the remainder gives 4 bytes. Any non-hex pair drops the whole
     * command.
     */
    public void sendCommand(String command) {
        if (!bleConnected) return;
        DebugLog.log("sssss====  @@@    发：" + command);
        if (commandCharacteristic == null) {
            return;
        }

        if (command.length() == 0) {
            return;
        }

        if (!useRawWrite) {
            int str_len = command.length() / 3;
            if (command.length() % 3 != 0) {
                str_len++;
            }
            byte[] bytes = new byte[str_len];
            int b_index = 0;

            for (int i = 0; i < command.length(); i += 3) {
                int end = i + 2;
                if (end > command.length()) end = command.length();
                String sub = command.substring(i, end);
                if (!is_hex_char(sub)) {
                    return;
                }
                if (b_index >= str_len) {
                    break;
                }
                bytes[b_index] = (byte) Integer.parseInt(sub, 16);
                b_index++;
            }

            // A failed write is retried every 100 ms through the handler. Each retry repeats the
            // connection and characteristic checks, so retries stop after a disconnect or after
            // onDestroy nulls the handler.
            if (commandCharacteristic != null && bicycleService != null) {
                if (!bicycleService.writeCharacteristicWithResult(commandCharacteristic, bytes, "")) {
                    final String retryStr = command;
                    if (handler != null) {
                        handler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                sendCommand(retryStr);
                            }
                        }, 100);
                    }
                }
            }

        } else {
            byte[] bytes = new byte[command.length()];
            byte[] asciiBytes = command.getBytes();
            bicycleService.writeCharacteristic(commandCharacteristic, asciiBytes);
        }

        // Set even when the write is queued for retry, so later frames are checked for the echo.
        if (command.contains(endCommand)) {
            waitingForAck = true;
        }
    }

    /**
     * Builds the machine receiver, which onResume registers once. Connect and disconnect
     * broadcasts update bleConnected and tell the page. Discovery picks the characteristics. Data
     * frames are parsed only while isStart is set, and a frame that echoes endCommand ends the
     * wait, zeroes circle and is not parsed.
     */
    public void RegisterBroadcastReceiver() {
        gattUpdateReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                EmptyLogger.log("RegisterBroadcastReceiver  125:  " + bleConnected);
                String action = intent.getAction();
                if ("com.ant.bluetooth.bicycle.ACTION_GATT_CONNECTED".equals(action)) {
                    EmptyLogger.log("RegisterBroadcastReceiver  连接上了:  ");
                    bleConnected = true;

                    DebugLog.log(bleConnected + "  WERQ  true   ble   186186  isStart: ");
                    abortSport();
                } else if ("com.ant.bluetooth.bicycle.ACTION_GATT_DISCONNECTED".equals(action)) {
                    bleConnected = false;
                    abortSport();
                    DebugLog.log(bleConnected + "  WERQ   0000   false   ble   186186  isStart: ");
                    EmptyLogger.log("RegisterBroadcastReceiver  未连接 ");
                    updateConnectionState(R.string.disconnected);
                } else if ("com.ant.bluetooth.bicycle.ACTION_GATT_SERVICES_DISCOVERED".equals(action)) {
                    try {
                        displayGattServices(bicycleService.getServices());
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                } else if ("com.ant.bluetooth.bicycle.ACTION_DATA_AVAILABLE".equals(action)) {
                    bleConnected = true;
                    String value = intent.getStringExtra("com.ant.bluetooth.bicycle.EXTRA_DATA");
                    EmptyLogger.log(isStart + "  RegisterBroadcastReceiver  data：  " + value);
                    DebugLog.log(wheelFactor + "   " + wheelFactorAlt + "   ccccccccccccccccc  " + value);
                    if (isStart) {
                        if (waitingForAck) {
                            if (value.contains(endCommand)) {
                                waitingForAck = false;
                                circle = 0;
                                return;
                            } else {
                                sendCommand(endCommand);
                            }
                        }

                        if (deviceId.equals("4")) {
                            parseBoatData(value);
                        } else {
                            parseStandardData(value);
                        }
                    }
                }
            }
        };
    }

    /**
     * Only reports the current BLE status to the page; it is called on connect, disconnect,
     * startSport and high status codes.
     */
    private void abortSport() {
        DebugLog.log("abortSport 555555555555555555================ ");
        notifyBleStatus();
    }

    public void updateConnectionState(int resId) {
    }

    /**
     * With the strap connected and a non-zero reading, the isShowHeartLevel setting decides: the
     * strap wins when it is on, the machine value otherwise. A connected strap that has not
     * reported yet gives 0. Without a strap the machine value is used, so a machine value of 95
     * with the strap off yields 95.
     */
    public void setHeartRate(int heart) {
        if (heartRateOverride != 0 && heartConnected) {   //心率以外设为主
            if (SettingsStore.getInstance().isShowHeartLevel()) {
                heartRate = heartRateOverride;
            } else {
                heartRate = heart;
            }
        } else {
            if (heartConnected) {
                heartRate = heartRateOverride;
            } else {
                heartRate = heart;
            }
        }
    }

    private void uploadWebview() {
        WebSettings webSettings = webView.getSettings();
        webView.addJavascriptInterface(this, "JsCallApp");
        // 设置与Js交互的权限
        webSettings.setJavaScriptEnabled(true);
        webSettings.setBuiltInZoomControls(false);
        webSettings.setSupportZoom(false);
        webSettings.setDisplayZoomControls(false);
        webSettings.setAllowFileAccess(true); // 设置允许访问文件数据
        webSettings.setLoadWithOverviewMode(true);
        webSettings.setUseWideViewPort(true);
        webSettings.setRenderPriority(WebSettings.RenderPriority.HIGH);

        webSettings.setCacheMode(WebSettings.LOAD_NO_CACHE);        //设置缓存模式
        webSettings.setDomStorageEnabled(true);                     //开启 DOM storage API 功能
        webSettings.setDatabaseEnabled(true);                       //开启 database storage API 功能
        webSettings.setAppCacheEnabled(true);                       //开启 Application Caches 功能
        webSettings.setAppCacheMaxSize(30 * 1024 * 1024);           //设置 Application Caches 缓存大小


        webView.loadUrl(url);
        webView.setWebViewClient(new PageWebViewClient());
        webView.setWebChromeClient(new WebChromeClient());

        webView.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                return true;
            }
        });
    }

    /**
     * finishSport already sends endCommand in both branches; here it is sent again after the
     * reset.
     */
    public void stopSport(boolean reset) {
        finishSport(reset);
        sendCommand(endCommand);
    }

    /**
     * Disconnects the strap, unregisters heartReceiver and unbinds its service in one try block,
     * so an exception skips the remaining steps.
     */
    public void destoryHeartBlueToothService() {
        try {
            unConnectHeartDevice();
            unregisterReceiver(heartReceiver);
            unbindService(heartConnection);
            heartService = null;
            heartDeviceAddress = null;
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns the last keyboard size measured by layoutListener in landscape, or 0 if none was
     * measured.
     */
    @JavascriptInterface
    public int getKeyboardHeight() {
        DebugLog.log("SoftKeyboard height = " + keyboardHeight);
        return keyboardHeight;
    }

    @JavascriptInterface
    public int getKeyboardWidth() {
        DebugLog.log("SoftKeyboard height =1111  " + keyboardWidth);
        return keyboardWidth;
    }

    /**
     * Upload path for the street game. totalTimes "12:30" gives 750 s. A record is sent only for
     * at least 0.1 distance and more than 5 s, and not when distance × 3600 / seconds exceeds 50:
     * 2.5 in 750 s gives 12.0 and is uploaded. Afterwards the end command is sent and the counters
     * are cleared in every case.
     */
    @JavascriptInterface
    public void getUnity3DSportResult(String startTime, String distance, String totalTimes, String totalKCal, String endTime, String uuid) {
        isStart = false;
        String totalTime = totalTimes;
        String[] strings = totalTime.split(":");
        int min = Integer.valueOf(strings[0]);
        int sec = Integer.valueOf(strings[1]);
        int convertedElapsedSecond = min * 60 + sec;
        if (Double.parseDouble(distance) >= 0.1 && convertedElapsedSecond > 5) { /* 低于0.1公里或者小于5秒不上传 */
            double totalSpeed = Double.valueOf(distance) * 60 * 60 / convertedElapsedSecond;
            String altPace = AppUtils.oneDecimalFormat.format(totalSpeed);
            if (Double.valueOf(distance) * 3600 / convertedElapsedSecond > 50) {
                AppUtils.showToastThrottled(getResources().getString(R.string.too_fast));
            } else {
                int totalStep = circle;
                // Circles per minute over the game time, taken from the machine's own counter.
                int secondSpeed = (int) (totalStep * 1F / convertedElapsedSecond * 60F);
                BicycleUploadBean bicycleUploadBean = new BicycleUploadBean(
                        uuid,
                        distance,    //distance
                        totalKCal,   //consumed
                        totalStep + "",     //recordSteps
                        convertedElapsedSecond + "",    //recordTime
                        DateUtils.dateTimeToUtc(startTime),    //startTime
                        DateUtils.dateTimeToUtc(endTime),      //endTime
                        deviceId,
                        altPace,
                        "",
                        String.valueOf(secondSpeed));
                BicycleUploader.upload(bicycleUploadBean);

            }

            DebugLog.log("ssssssssssssss   street 运动结束 startTime: " + startTime + " distance: " + distance + " totalTimes: " + totalTimes + " kcal: " + totalKCal + " end " + endTime);
        }

        sendCommand(endCommand);
        sessionCounter = 0;
        circle = 0;
        lapCount = 0;
    }

    /**
     * Disconnects and then closes the GATT link; a service that is not bound ends up in the catch
     * block.
     */
    public void unConnectDevice() {
        try {
            bicycleService.disconnect();
            bicycleService.closeGatt();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void unConnectHeartDevice() {
        try {
            if (heartService != null)
                heartService.disconnect();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * An empty, null or literal "null" stored avatar path gives the default image; any other path
     * is appended to the image host.
     */
    public String getUserAvatar() {
        String imageUrl = new SportDataDao().getUserField("imageUrl");
        if (imageUrl == null || "".equals(imageUrl) || "null".equals(imageUrl)) {
            imageUrl = "https://api.fitness.example/avatar/default_avatar.png";
        } else {
            imageUrl = "https://cdn.fitness.example/" + imageUrl;
        }
        return imageUrl;
    }

    /**
     * dialogShown lets only one dialog appear. It cannot be cancelled, and its button closes the
     * activity.
     */
    public void interruptDialog(final String msg) {
        if (dialogShown == false) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this).setTitle(getString(R.string.reminder))
                    .setMessage(msg)
                    .setPositiveButton(getString(R.string.enter), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                            finish();
                        }
                    });
            builder.setCancelable(false);
            builder.show();
            dialogShown = true;
        }
    }

    /**
     * Window flags and requestWindowFeature come before setContentView, as the platform requires.
     * The intent gives deviceId, page url, device type and game type; the WebView is set up before
     * any BLE work.
     */
    @SuppressLint("NewApi")
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        getWindow().getDecorView().getViewTreeObserver().addOnGlobalLayoutListener(layoutListener);
        userInfo = new SportDataDao();

        getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON, WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.activity_browser);
        AppUtils.hideNavigationBar(this);
        webView = (WebView) findViewById(R.id.wv_game);

        deviceId = getIntent().getStringExtra("deviveId");
        url = getIntent().getStringExtra("url") + "?v=" + System.currentTimeMillis();
        DebugLog.log("SSSSSSS  " + url);


        deviceTypeId = getIntent().getStringExtra("deviceTypeID");
        gameType = getIntent().getStringExtra("gameType");
        DebugLog.log(url + "   h555555555====  " + deviceTypeId);

        uploadWebview();

        maxHeartBase = AvatarUtils.getAvatarSize();

        // Boat divisors by setting: -1 gives 0.25 and 1, -2 gives 1 and 1, -3 gives 6 and 6, -4
        // gives 1 and 4, and any other value n gives n and 2n.
        if (deviceId.equals("4")) {
            deviceAddress = SettingsStore.getInstance().getBoatBleAdress();
            rawMode = SettingsStore.getInstance().getBoatNum();

            if (rawMode == -1) {
                wheelFactor = 4f / 16;
                wheelFactorAlt = 2f / 2;
            } else if (rawMode == -2) {
                wheelFactor = 2f / 2;
                wheelFactorAlt = 2f / 2;
            } else if (rawMode == -3) {
                wheelFactor = 2 * 3;
                wheelFactorAlt = 6;
            } else if (rawMode == -4) {
                wheelFactor = 1;
                wheelFactorAlt = 4;
            } else {
                wheelFactor = (float) rawMode;
                wheelFactorAlt = rawMode * 2;
            }

            if (deviceTypeId.equals("205")) {
                deviceName = getString(R.string.intelligent_paddle);
            } else if (deviceTypeId.equals("200")) {
                deviceName = getString(R.string.smart_device);
            } else {
                deviceName = getString(R.string.smart_device);
            }
        } else if (deviceId.equals("2")) {
            deviceAddress = SettingsStore.getInstance().getBleAdress();
            if (deviceTypeId.equals("100")) {
                deviceName = getString(R.string.smart_device);
            } else {
                deviceName = getString(R.string.smart_device);
            }
        } else if (deviceId.equals("6")) // 踏步
        {
            deviceAddress = SettingsStore.getInstance().getStepperBleAdress();
        } else if (deviceId.equals("7")) // 脚蹬
        {
            deviceAddress = SettingsStore.getInstance().getEllipticableBleAdress();
            if (deviceTypeId.equals("300")) {
                deviceName = getString(R.string.smart_device);
            } else {
                deviceName = getString(R.string.smart_device);
            }
        } else if (deviceId.equals("3")) { //智能跑步机
            deviceAddress = SettingsStore.getInstance().getTreadmillBleAdress();
            if (deviceTypeId.equals("400")) {
                deviceName = getString(R.string.smart_device);
            } else {
                deviceName = getString(R.string.smart_device);
            }
        }

        EmptyLogger.log("deviveId:" + deviceId + " deviceTypeID: " + deviceTypeId + "  gameType:" + gameType);

        // The address must have six colon-separated groups; the last two become the sum-check
        // offsets.
        String mac1 = this.deviceAddress.split(":")[4];
        macByteA = Integer.parseInt(NumberBaseUtils.convertToDecimal(mac1, 16));
        String mac2 = this.deviceAddress.split(":")[5];
        macByteB = Integer.parseInt(NumberBaseUtils.convertToDecimal(mac2, 16));

        EmptyLogger.log("adress:" + this.deviceAddress + " strMac1: " + macByteA + "  strMac2:" + macByteB);


        // Both services are bound before the direct connect attempts. If binding has not finished
        // yet, the connect inside onServiceConnected reaches the device instead.
        initble();
        initHeartBLE();
        connectDevice();
        connectHeartDevice();
    }

    /**
     * Clears every handler callback, which stops both RSSI loops and any pending write retries,
     * and then nulls the handler. Both BLE services are torn down, the timer is cancelled and the
     * WebView destroyed before the cookies are removed.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();

        getWindow().getDecorView().getViewTreeObserver().removeOnGlobalLayoutListener(layoutListener);
        DebugLog.log("QQQQQQQQQQQQ   onDestroy");
        handler.removeCallbacksAndMessages(null);
        handler = null;
        circle = 0;
        lapCount = 0;
        sessionCounter = 0;
        DestoryBlueToothService();
        destoryHeartBlueToothService();
        if (sportTimer != null) {
            sportTimer.cancel();
            sportTimer = null;
        }
        if (sportTimerTask != null) {
            sportTimerTask.cancel();
            sportTimerTask = null;
        }
        elapsedSeconds = 0;
        destroyWebView();

        clearWebViewCache();
    }

    /**
     * Back does nothing while a session runs. Otherwise it steps back in the page history, or
     * closes the screen when there is none.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (isStart) {
                return true;
            }
            if (webView.canGoBack()) {
                webView.goBack();
                return true;
            } else {
                finish();
                return true;
            }
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * pauseTimers stops JavaScript timers for every WebView in the process until onResume resumes
     * them.
     */
    @Override
    protected void onPause() {
        super.onPause();
        DebugLog.log("QQQQQQQQQQQQ   onPause");
        if (webView != null) {
            webView.pauseTimers();
        }
    }

    /**
     * Registers the machine receiver only the first time, because the field stays set afterwards.
     * Page timers resume and the page's APP_SendAppBeActive hook is called on every resume.
     */
    @Override
    public void onResume() {
        super.onResume();
        DebugLog.log("QQQQQQQQQQQQ   onResume");
        if (gattUpdateReceiver == null) {
            RegisterBroadcastReceiver();
            registerReceiver(gattUpdateReceiver, makeGattUpdateIntentFilter());
        }
        if (webView != null) {
            webView.resumeTimers();
        }
        runOnUiThread(new Runnable() {
            public void run() {
                webView.loadUrl("javascript:APP_SendAppBeActive()");
            }
        });
    }

    /**
     * Any earlier pending hide is removed before a new one is posted, so only one runs. Losing
     * focus cancels it.
     */
    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        if (hasFocus) {
            handler.removeCallbacks(hideUiRunnable);
            handler.postDelayed(hideUiRunnable, 300);
        } else {
            handler.removeCallbacks(hideUiRunnable);
        }
    }

    // Immersive full screen: hides status and navigation bars
    private void hideSystemUi() {
        // With SYSTEM_UI_FLAG_IMMERSIVE, a swipe from the edge shows the bars again; they are
        // hidden again when onWindowFocusChanged reposts hideUiRunnable.
        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LOW_PROFILE
                | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_FULLSCREEN
                | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                | View.SYSTEM_UI_FLAG_IMMERSIVE);
    }

    /**
     * A load error hides the WebView. Each navigation is handled here and always returns true:
     * same-origin links open in the page, and all others go to AppUtils.openWebLink.
     */
    private class PageWebViewClient extends WebViewClient {
        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
        }

        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            super.onReceivedError(view, errorCode, description, failingUrl);
            webView.setVisibility(View.GONE);
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            if (isSameOriginAsGame(url)) {
                view.loadUrl(url);
            } else {
                AppUtils.openWebLink(SaishiSmartActivity.this, url);
            }
            DebugLog.log("QQQQQQQ  " + url);
            return true;
        }
    }

    private boolean isSameOriginAsGame(String target) {
        if (target == null || url == null) {
            return false;
        }
        Uri base = Uri.parse(url);
        Uri next = Uri.parse(target);
        return base.getScheme() != null
                && base.getScheme().equalsIgnoreCase(next.getScheme())
                && TextUtils.equals(base.getHost() == null ? null : base.getHost().toLowerCase(),
                        next.getHost() == null ? null : next.getHost().toLowerCase())
                && base.getPort() == next.getPort();
    }


    /**
     * Page-requested links always go to AppUtils.openWebLink, without the origin check.
     */
    @JavascriptInterface
    public void postMessage(String url) {
        DebugLog.log("ssssssssssssssssssss   " + url);
        AppUtils.openWebLink(SaishiSmartActivity.this,url);
    }

    /**
     * The admin value sent in JS_GetUserInfo: 5 for the three listed user names, 0 for any other.
     */
    public int getAdminFlag() {

        if (SettingsStore.getInstance().getUserName().equals("10000000001")) {
            return 5;
        }
        if (SettingsStore.getInstance().getUserName().equals("10000000002")) {
            return 5;
        }
        if (SettingsStore.getInstance().getUserName().equals("10000000003")) {
            return 5;
        }
        return 0;
    }

    /**
     * Clears the live counters and sample logs and sets isStart so frames are parsed. It then
     * sends endCommand so the device resets and waitingForAck holds back page updates until the
     * echo, and finally reports BLE status.
     */
    public void startSport() {
        DebugLog.log("h555555 :JS_StartGame====666666 ");
        cadence = 0;
        maxRpm = 0;
        kcalText = "0";
        circle = 0;
        energyAccum = 0;
        isStart = true;

        sampleLog.clear();
        sampleText = "";
        sendCommand(endCommand);
        abortSport();
    }

    /**
     * Used by the paddle parser. While elapsedSeconds > 0, nine of every ten frames add their
     * cadence to cadenceLog as "c;". Every tenth frame writes one sample line and updates the
     * peak, averages and heart-zone time for the seconds since lastSampleMillis. With base 160, a
     * heart rate of 120 falls between 112 and 128, so the interval goes to haveTime.
     */
    private void updateSportStats() {
        sportActive = true;

        if (elapsedSeconds > 0) {
            sampleIndex++;

            if ((sampleIndex % 10) == 0) {
                double tempAllTime = (0.001F * (DateUtils.getCurrentMillis() - startMillis));
                double tempTime = (0.001F * (DateUtils.getCurrentMillis() - lastSampleMillis));
                lastSampleMillis = DateUtils.getCurrentMillis();

                DebugLog.log("WWWWWEEEEEEEEEEEE  44444  " + "tempAllTime: " + tempAllTime + "   tempTime: " + tempTime + "   ");

                lastCircle = circle;   //圈数
                if (rpm > maxCadenceRaw) {
                    maxCadenceRaw = rpm;
                }
                chartText = SportDataUploader.buildParamJson(0.0, 6.0, 3, 4, 0);

                if (!cadenceLog.equals("")) {
                    // One line per sample: total seconds, rpm, circles, heart rate and the
                    // collected cadences without the trailing ';'.
                    sampleText = sampleText + decimalFormat.format(tempAllTime) + "," + rpm + "," + circle + "," + heartRate + "," + cadenceLog.substring(0, cadenceLog.length() - 1) + "\n";
                }
                // Dividing the estimate by 0.707 recovers the peak cadence (70 gives about 99),
                // which is averaged into avgCadence.
                if (estimatedHeartRate > 0) {
                    double esDouble = estimatedHeartRate * 1.0;
                    cadenceSum += esDouble / 0.707D;
                    avgCadence = (int) (cadenceSum / ++cadenceCount);
                }

                if (sportActive) {
                    DebugLog.log("EEEEEEEEEEEE666666  " + "maxHeart: " + maxHeart + ",实时heart：" + heartRate);
                    if (heartRate > maxHeart) {
                        maxHeart = heartRate;
                    }
                    DebugLog.log("EEEEEEEEEEEE666666  " + "maxFrequency: " + maxCadenceRaw + "," + (circle - lastCircle));
                    if (heartRate > 0) {
                        heartSum += heartRate;
                        avgHeart = (int) (heartSum / ++heartCount);
                    }
                    if (heartRate > (maxHeartBase * 0.5) && heartRate <= (maxHeartBase * 0.6)) {
                        warmUpTime += tempTime;
                    } else if (heartRate > (maxHeartBase * 0.6) && heartRate <= (maxHeartBase * 0.7)) {
                        hiitTime += tempTime;
                    } else if (heartRate > (maxHeartBase * 0.7) && heartRate <= (maxHeartBase * 0.8)) {
                        haveTime += tempTime;
                    } else if (heartRate > (maxHeartBase * 0.8) && heartRate <= (maxHeartBase * 0.9)) {
                        noTime += tempTime;
                    } else if (heartRate > (maxHeartBase * 0.9) && heartRate <= (maxHeartBase * 1.0)) {
                        maxTime += tempTime;
                    }
                }
                sampleIndex = 0;
                cadenceLog = "";
            } else {
                if (cadence > maxCadence) {
                    maxCadence = cadence;
                }
                cadenceLog = cadenceLog + cadence + ";";  //踏频值 用”；“隔开
            }
        }
    }

    /**
     * Per-frame statistics for all other devices. Once a session is counting it logs a sample
     * line, tracks peak and average heart rate and adds the time since the last frame to the
     * matching heart zone. Only paddles add to the cadence average here, and a heart rate above 50
     * turns on sportActive first.
     */
    private void updateHeartStats() {
        if (heartRate > 50) {
            if (!sportActive) {
                sportActive = true;
            }
        }
        if (elapsedSeconds > 0) {
            double tempAllTime = (0.001F * (DateUtils.getCurrentMillis() - startMillis));   /*总运动时间*/
            double tempTime = (0.001F * (DateUtils.getCurrentMillis() - lastSampleMillis));   /*当前段运动时间*/

            lastSampleMillis = DateUtils.getCurrentMillis();

            DebugLog.log("WWWWWEEEEEEEEEEEE  44444  " + "tempAllTime: " + tempAllTime + "   tempTime: " + tempTime + "   ");
            lastCircle = circle;
            if (rpm > maxCadenceRaw) {
                maxCadenceRaw = rpm;
            }

            sampleLog.add(decimalFormat.format(tempAllTime) + "," + rpm + "," + circle + "," + heartRate);

            if (sportActive) {
                DebugLog.log("EEEEEEEEEEEE666666  " + "maxHeart: " + maxHeart + ",实时heart：" + heartRate);
                if (heartRate > maxHeart) {
                    maxHeart = heartRate;
                }
                DebugLog.log("EEEEEEEEEEEE666666  " + "maxFrequency: " + maxCadenceRaw + "," + (circle - lastCircle));
                if (heartRate > 0) {
                    heartSum += heartRate;
                    avgHeart = (int) (heartSum / ++heartCount);
                }

                if (deviceTypeId.equals("205")) {
                    if (cadence > 0) {
                        cadenceSum += cadence;
                        avgCadence = (int) (cadenceSum / ++cadenceCount);
                    }
                    if (cadence > maxCadence) {
                        maxCadence = cadence;
                    }
                }

                if (heartRate > (maxHeartBase * 0.5) && heartRate <= (maxHeartBase * 0.6)) {
                    warmUpTime += tempTime;
                } else if (heartRate > (maxHeartBase * 0.6) && heartRate <= (maxHeartBase * 0.7)) {
                    hiitTime += tempTime;
                } else if (heartRate > (maxHeartBase * 0.7) && heartRate <= (maxHeartBase * 0.8)) {
                    haveTime += tempTime;
                } else if (heartRate > (maxHeartBase * 0.8) && heartRate <= (maxHeartBase * 0.9)) {
                    noTime += tempTime;
                } else if (heartRate > (maxHeartBase * 0.9) && heartRate <= (maxHeartBase * 1)) {
                    maxTime += tempTime;
                }
            }
        }
    }

}
