/*
 * Runs a web game in a WebView and feeds it live workout data from a Bluetooth LE exercise machine
 * and an optional heart-rate band. onCreate reads the sport mode and device type from the intent,
 * picks the machine address and gear ratios, loads the page, binds both Bluetooth services and
 * connects. onResume registers the machine receiver, which parses data broadcasts only after the
 * page has called JS_StartGame. Each parsed frame updates the shared counters, feeds the
 * per-sample statistics and is pushed to the page as JSON through APP_SendBLEData. A one-second
 * timer advances sportSeconds while cadence is non-zero. JS_EndGame or JS_QuitException runs
 * finishSession, which scores and uploads the session, sends the stop command and resets the
 * counters.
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
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.view.View;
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

import app.util.AppUtils;
import app.util.AvatarUtils;
import app.util.DateUtils;
import app.util.DebugLog;
import app.util.EmptyLogger;
import app.util.NumberBaseUtils;

@SuppressLint({"NewApi"})
public class GameSmartActivity extends BaseAppcompatActivity {
    // Both services are held in static fields, so they are shared by every instance of this
    // activity. The service connections set them when bound and clear them when disconnected, and
    // the destroy helpers set them to null.
    public static BicycleBluetoothService bicycleService;
    public static HeartBluetoothService heartService;
    // These hold the decimal values of the fifth and sixth colon-separated parts of deviceAddress,
    // set in onCreate. They are mixed into the checksum of non-205 frames whose field 17 is 200.
    int macOctetFirst;
    int macOctetSecond;
    // Holds the heart-zone seconds that finishSession builds when heart data was active. It keeps
    // its previous value when a later session has no heart data.
    JSONObject resultJson;
    double rawSpeed;
    int avgBalance;
    double kcal;
    int maxBalance;
    // Holds peakBalance times 0.707, truncated to int. It is recomputed on every 205 frame and
    // read by recordTimedSample.
    int peakScaled;
    int balance;
    // Highest pull seen since the revolution count last changed. The 205 frame parser sets it back
    // to 0 each time a new count arrives.
    int peakBalance;
    private AlertDialog frequencyDialog;
    double speed;
    // Rate derived per machine type: a factor from the frame times speed, divided by 1000. It is
    // only passed to SportDataUploader.buildParamJson when the session ends.
    double distanceRate;
    private SportTimerTask sportTimerTask;
    // Counts seconds during which cadence was non-zero. Only SportTimerTask advances it;
    // earphoneSportTime, finishSession and onDestroy reset it.
    private int sportSeconds;
    private Timer sportTimer;
    private BluetoothGattCharacteristic heartNotifyChar;
    private BluetoothGattCharacteristic heartWriteChar;
    private BroadcastReceiver bicycleReceiver;
    private BluetoothGattCharacteristic notifyCharacteristic;
    // Level string handed over by JS_StartGame. It is sent back to the page in every data JSON and
    // is never cleared by finishSession.
    String gameLevel;
    private BluetoothGattCharacteristic commandCharacteristic;
    public String deviceAddress;
    SportDataDao userInfo;
    WebView webView;
    DecimalFormat oneDecimalFormat = new DecimalFormat("#####0.0");
    String distanceText = "0.00";
    String kcalText = "0";
    // One list of characteristics per discovered machine service. It is rebuilt from scratch on
    // every service discovery.
    private ArrayList<ArrayList<BluetoothGattCharacteristic>> bicycleCharacteristics = new ArrayList<>();
    // Set true by the CONNECTED and DATA_AVAILABLE broadcasts and false by DISCONNECTED.
    // sendCommand writes nothing while it is false.
    public boolean bleConnected = false;
    // Created while the activity is constructed on the main thread, so posted pollers and command
    // retries run on the UI thread. onDestroy sets it to null after removing its callbacks.
    public Handler handler = new Handler();
    private final String nameKey = "NAME";
    private final String uuidKey = "UUID";
    // Commands are written as hex byte pairs separated by single spaces, the text form sendCommand
    // parses when useBinaryCommand is false.
    public final String startCommand = "A5 55 01 5A";
    public final String stopCommand = "15 55 03 55";
    // Acts as the gate for frame parsing: the machine receiver ignores data until startSport sets
    // this flag. finishSession and getUnity3DSportResult clear it.
    boolean sportStarted;
    // When false, sendCommand turns the hex text into bytes. When true, the command string's own
    // bytes are written unchanged.
    boolean useBinaryCommand;
    String gameUrl;
    String speedText;
    private ServiceConnection bicycleConnection;
    // Set in onCreate from the intent extra "deviveId", replacing the default "2". The value "4"
    // routes frames to parseBicycleFrame and any other value to parseBicycleFrameOther; the value
    // also chooses which stored device address is used.
    String sportMode;
    // gearRatio divides distance, speed and the revolution count in the mode-4 non-205 frames.
    // gearRatio2 divides cadence there, and the revolution count when gearLevel is -4.
    float gearRatio;
    float gearRatio2;
    String gameName;
    // Stored gear setting for mode 4. The negative values -1 to -4 select fixed ratio pairs in
    // onCreate; any other value is used directly as the ratio.
    int gearLevel;
    // Makes interruptDialog show at most once per activity instance, because nothing sets it back
    // to false.
    public boolean interruptShown;
    int sessionTicks;
    int totalRevolutions;  // 转数
    int lapCount;
    // Stays 0 until a frame reports a value from 2 to 29 in its disconnect field. It then becomes
    // non-zero, and no code in this class sets it back to 0. After that, the 205 path skips the
    // disconnect check, and the non-205 paths drop every frame whose field 17 is not 200.
    int disconnectFlag;
    // Running sum that grows by peakScaled × 1.5 each time the 205 revolution count changes. It is
    // the basis of kcal in that layout.
    int accumulatedEnergy;
    // Last revolution count that added energy, so each count adds energy once.
    long lastPulseValue;
    Random random;
    double distanceKm;
    // Posted from initble. It requests an RSSI read every 200 ms and keeps rescheduling itself
    // until onDestroy removes the handler's callbacks.
    final Runnable bicyclePoller;
    private ServiceConnection heartConnection;
    private BroadcastReceiver heartReceiver;
    // Latest rate parsed from the heart band's data broadcast. updateHeartRate prefers it over the
    // machine's own reading under the rules there.
    int heartBandRate;
    private ArrayList<ArrayList<BluetoothGattCharacteristic>> heartCharacteristics;
    public boolean heartConnected;
    Runnable heartPoller;
    public String heartDeviceAddress;
    String htmlVersion;
    String keyboardState;
    String directionState;
    String resistanceText;
    String targetResistanceText;
    // Device type read from the intent. In mode 4, the value "205" selects the pull/balance frame
    // layout and turns on balance statistics in recordSportSample.
    String deviceTypeId;
    String gameType;
    // heartSum and heartSamples give the integer average heart rate. balanceSum and balanceSamples
    // do the same for balance.
    long heartSum;
    long balanceSum;
    int balanceSamples;
    int heartRate;
    // Once true, heart statistics and zone timers are collected and finishSession scores with
    // heart zones. recordSportSample sets it when heart rate exceeds 50, and recordTimedSample
    // sets it unconditionally.
    boolean heartActive;
    int heartSamples;
    long lastTickTime;
    // Seconds spent in each fifth of maxHeartRate, from 50–60% up to 90–100%. finishSession uses
    // them for aerobicRatio and effectLevel.
    double warmUpTimer;
    double hiitTimer;
    double aerobicTimer;
    double fatBurnTimer;
    double maxEffortTimer;
    int maxRpm;
    int avgHeartRate;
    int peakHeartRate;
    int effectLevel;
    double averageSpeed;
    double aerobicRatio;
    double scoreValue;
    int lastRevolutions;
    // Upper bound of the heart zones. The default 160 is replaced in onCreate by
    // AvatarUtils.getAvatarSize().
    int maxHeartRate;
    int cadence;
    long startTime;
    // One "seconds,cadence,revolutions,heart" line per recordSportSample call. It is uploaded by
    // the record-files path of finishSession and cleared by startSport.
    ArrayList<String> sportRecords;
    int tickCounter;
    // balanceLog collects "value;" entries between timed samples. dataLog receives one line per
    // tenth frame in the 205 path.
    String balanceLog;
    int unusedCounter;
    String resultSummary;
    String dataLog;
    // Set to TRUE only by recordTimedSample, and never set back here. It makes finishSession
    // upload through uploadSportRecord instead of uploadSportRecordFiles.
    Boolean sportFinished;

    // Sets the defaults and builds the service connections, receivers and pollers as inner classes
    // bound to this instance. onCreate and onResume later hand them to bindService,
    // registerReceiver and the handler.
    public GameSmartActivity() {
        this.sportStarted = false;
        this.useBinaryCommand = false;
        this.gameUrl = "https://apis.fitgame.example/bikeMap/index.html";
        this.speedText = "0.0";
        this.bicycleConnection = new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName componentName, IBinder service) {
                // The callback arrives on the main thread after the bindService call in initble.
                // The service is initialized before any connect, and a null address skips the
                // connect.
                GameSmartActivity.bicycleService = ((BicycleBluetoothService.BicycleBinder) service).getService();
                GameSmartActivity.bicycleService.initialize();
                String address = GameSmartActivity.this.deviceAddress;
                if (address != null) {
                    GameSmartActivity.bicycleService.connect(address);
                }
            }

            @Override
            public void onServiceDisconnected(ComponentName componentName) {
                GameSmartActivity.bicycleService = null;
            }
        };
        this.sportMode = "2";
        this.gearRatio = 2.0F;
        this.gearRatio2 = 4.0F;
        this.gameName = "";
        this.gearLevel = 0;
        this.interruptShown = false;
        this.sessionTicks = 0;
        this.totalRevolutions = 0;
        this.lapCount = 0;
        this.disconnectFlag = 0;
        this.accumulatedEnergy = 0;
        this.lastPulseValue = 0L;
        this.random = new Random();
        this.distanceKm = 0.0;
        this.bicyclePoller = new Runnable() {
            @Override
            public void run() {
                BicycleBluetoothService service = GameSmartActivity.bicycleService;
                if (service != null) {
                    service.readRssi();
                }
                // The poller reschedules itself unconditionally, so it keeps running even while
                // the service is null.
                GameSmartActivity.this.handler.postDelayed(this, 200L);
            }
        };
        this.heartConnection = new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName componentName, IBinder service) {
                GameSmartActivity.heartService = ((HeartBluetoothService.HeartBinder) service).getService();
                GameSmartActivity.heartService.initialize();
                String address = GameSmartActivity.this.heartDeviceAddress;
                if (address != null) {
                    GameSmartActivity.heartService.connect(address);
                }
            }

            @Override
            public void onServiceDisconnected(ComponentName componentName) {
                GameSmartActivity.heartService = null;
            }
        };
        this.heartReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String action = intent.getAction();
                // Heart broadcasts only toggle heartConnected, run characteristic discovery, or
                // store the band's rate. Frame parsing reads that rate later through
                // updateHeartRate.
                if ("com.bluetooth.yej.heart.ACTION_GATT_CONNECTED".equals(action)) {
                    GameSmartActivity.this.heartConnected = true;
                } else if ("com.bluetooth.yej.heart.ACTION_GATT_DISCONNECTED".equals(action)) {
                    GameSmartActivity.this.heartConnected = false;
                } else if ("com.bluetooth.yej.heart.ACTION_GATT_SERVICES_DISCOVERED".equals(action)) {
                    try {
                        GameSmartActivity.this.displayHeartGattServices(GameSmartActivity.heartService.getServices());
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                } else if ("com.bluetooth.yej.heart.ACTION_DATA_AVAILABLE".equals(action)) {
                    GameSmartActivity.this.heartConnected = true;
                    // EXTRA_DATA is trimmed and parsed as a decimal integer, so " 72 " becomes 72.
                    GameSmartActivity.this.heartBandRate = Integer.parseInt(intent.getStringExtra("com.bluetooth.yej.heart.EXTRA_DATA").trim());
                }
            }
        };
        this.heartBandRate = 0;
        this.heartCharacteristics = new ArrayList<>();
        this.heartConnected = false;
        this.heartPoller = new Runnable() {
            @Override
            public void run() {
                HeartBluetoothService service = GameSmartActivity.heartService;
                if (service != null) {
                    service.readRssi();
                }
                GameSmartActivity.this.handler.postDelayed(this, 200L);
            }
        };
        this.heartDeviceAddress = "";
        this.htmlVersion = "1";
        this.keyboardState = " ";
        this.directionState = "1";
        this.resistanceText = " ";
        this.targetResistanceText = " ";
        this.deviceTypeId = "1";
        this.gameType = "bike";
        this.heartSum = 0L;
        this.balanceSum = 0L;
        this.balanceSamples = 0;
        this.heartRate = 0;
        this.heartActive = false;
        this.heartSamples = 0;
        this.lastTickTime = 0L;
        this.warmUpTimer = 0.0;
        this.hiitTimer = 0.0;
        this.aerobicTimer = 0.0;
        this.fatBurnTimer = 0.0;
        this.maxEffortTimer = 0.0;
        this.maxRpm = 0;
        this.avgHeartRate = 0;
        this.peakHeartRate = 0;
        this.effectLevel = 0;
        this.averageSpeed = 0.0;
        this.aerobicRatio = 0.0;
        this.scoreValue = 0.0;
        this.lastRevolutions = 0;
        this.maxHeartRate = 160;
        this.cadence = 0;
        this.startTime = 0L;
        this.sportRecords = new ArrayList<>();
        this.tickCounter = 0;
        this.balanceLog = "";
        this.unusedCounter = 0;
        this.resultSummary = "";
        this.dataLog = "";
        this.sportFinished = Boolean.FALSE;
    }

    // Only pushes the current connection state to the page through notifyBleStatus; no session
    // counters change.
    private void abortSport() {
        notifyBleStatus();
    }

    // Child views are removed before destroy. The field is then set to null so the null checks in
    // onPause and onResume skip the destroyed view.
    private void destroyWebView() {
        if (this.webView != null) {
            this.webView.removeAllViews();
            this.webView.destroy();
            this.webView = null;
        }
    }

    // Scans discovered machine services for the notify characteristic, property bit 16
    // (PROPERTY_NOTIFY) with NOTIFY_UUID or NOTIFY_UUID_ALT, and enables notifications on it. It
    // also looks for the command characteristic, bit 8 (PROPERTY_WRITE) or bit 4
    // (PROPERTY_WRITE_NO_RESPONSE) with WRITE_UUID or WRITE_UUID_ALT, which sendCommand writes to.
    // A null list returns with nothing changed. When several characteristics match, the last one
    // in discovery order is kept.
    @SuppressLint({"NewApi"})
    @TargetApi(18)
    private void displayGattServices(List<BluetoothGattService> gattServices) {
        if (gattServices == null) {
            return;
        }
        String unknownServiceString = getResources().getString(R.string.unknown_service);
        String unknownCharaString = getResources().getString(R.string.unknown_characteristic);
        ArrayList<HashMap<String, String>> gattServiceData = new ArrayList<>();
        ArrayList<ArrayList<HashMap<String, String>>> gattCharacteristicData = new ArrayList<>();
        // Replaced rather than appended to, so a repeated discovery does not duplicate entries.
        this.bicycleCharacteristics = new ArrayList<>();
        for (BluetoothGattService gattService : gattServices) {
            HashMap<String, String> currentServiceData = new HashMap<>();
            String uuid = gattService.getUuid().toString();
            currentServiceData.put("NAME", BicycleUuidNames.lookup(uuid, unknownServiceString));
            currentServiceData.put("UUID", uuid);
            gattServiceData.add(currentServiceData);
            ArrayList<HashMap<String, String>> gattCharacteristicGroupData = new ArrayList<>();
            List<BluetoothGattCharacteristic> gattCharacteristics = gattService.getCharacteristics();
            ArrayList<BluetoothGattCharacteristic> charas = new ArrayList<>();
            for (BluetoothGattCharacteristic gattCharacteristic : gattCharacteristics) {
                charas.add(gattCharacteristic);
                HashMap<String, String> currentCharaData = new HashMap<>();
                String charUuid = gattCharacteristic.getUuid().toString();
                currentCharaData.put("NAME", BicycleUuidNames.lookup(charUuid, unknownCharaString));
                currentCharaData.put("UUID", charUuid);
                gattCharacteristicGroupData.add(currentCharaData);
                int charaProp = gattCharacteristic.getProperties();
                // compareToIgnoreCase returning 0 makes the UUID match ignore letter case.
                if ((charaProp & 16) > 0 && (gattCharacteristic.getUuid().toString().compareToIgnoreCase(BicycleUuidNames.NOTIFY_UUID) == 0 || gattCharacteristic.getUuid().toString().compareToIgnoreCase(BicycleUuidNames.NOTIFY_UUID_ALT) == 0)) {
                    this.notifyCharacteristic = gattCharacteristic;
                    bicycleService.setNotification(gattCharacteristic, true);
                }
                if (((charaProp & 8) > 0 || (charaProp & 4) > 0) && (gattCharacteristic.getUuid().toString().compareToIgnoreCase(BicycleUuidNames.WRITE_UUID) == 0 || gattCharacteristic.getUuid().toString().compareToIgnoreCase(BicycleUuidNames.WRITE_UUID_ALT) == 0)) {
                    this.commandCharacteristic = gattCharacteristic;
                }
            }
            this.bicycleCharacteristics.add(charas);
            gattCharacteristicData.add(gattCharacteristicGroupData);
        }
    }

    // Works like displayGattServices, but for the heart band: one notify UUID and one write UUID,
    // and notifications are enabled through heartService.
    @TargetApi(18)
    @SuppressLint({"NewApi"})
    private void displayHeartGattServices(List<BluetoothGattService> gattServices) {
        if (gattServices == null) {
            return;
        }
        String unknownServiceString = getResources().getString(R.string.unknown_service);
        String unknownCharaString = getResources().getString(R.string.unknown_characteristic);
        ArrayList<HashMap<String, String>> gattServiceData = new ArrayList<>();
        ArrayList<ArrayList<HashMap<String, String>>> gattCharacteristicData = new ArrayList<>();
        this.heartCharacteristics = new ArrayList<>();
        for (BluetoothGattService gattService : gattServices) {
            HashMap<String, String> currentServiceData = new HashMap<>();
            String uuid = gattService.getUuid().toString();
            currentServiceData.put("NAME", HeartGattUuids.lookup(uuid, unknownServiceString));
            currentServiceData.put("UUID", uuid);
            gattServiceData.add(currentServiceData);
            ArrayList<HashMap<String, String>> gattCharacteristicGroupData = new ArrayList<>();
            List<BluetoothGattCharacteristic> gattCharacteristics = gattService.getCharacteristics();
            ArrayList<BluetoothGattCharacteristic> charas = new ArrayList<>();
            for (BluetoothGattCharacteristic gattCharacteristic : gattCharacteristics) {
                charas.add(gattCharacteristic);
                HashMap<String, String> currentCharaData = new HashMap<>();
                String charUuid = gattCharacteristic.getUuid().toString();
                currentCharaData.put("NAME", HeartGattUuids.lookup(charUuid, unknownCharaString));
                currentCharaData.put("UUID", charUuid);
                gattCharacteristicGroupData.add(currentCharaData);
                int charaProp = gattCharacteristic.getProperties();
                if ((charaProp & 16) > 0 && gattCharacteristic.getUuid().toString().compareToIgnoreCase(HeartGattUuids.NOTIFY_UUID) == 0) {
                    this.heartNotifyChar = gattCharacteristic;
                    heartService.setNotification(gattCharacteristic, true);
                }
                if (((charaProp & 8) > 0 || (charaProp & 4) > 0) && gattCharacteristic.getUuid().toString().compareToIgnoreCase(HeartGattUuids.WRITE_UUID) == 0) {
                    this.heartWriteChar = gattCharacteristic;
                }
            }
            this.heartCharacteristics.add(charas);
            gattCharacteristicData.add(gattCharacteristicGroupData);
        }
    }

    // Starts the second counter for a new game. startTime and lastTickTime become now, any earlier
    // timer is cancelled, and a new task runs at once and then every 1000 ms. This runs on the UI
    // thread, and each tick posts its increment back to the UI thread, so the reset of
    // sportSeconds below happens before the first increment.
    private void earphoneSportTime() {
        long currentTime = DateUtils.getCurrentMillis();
        this.startTime = currentTime;
        this.lastTickTime = currentTime;
        if (this.sportTimer != null) {
            this.sportTimer.cancel();
        }
        this.sportTimer = new Timer();
        this.sportTimerTask = new SportTimerTask();
        this.sportTimer.schedule(this.sportTimerTask, 0L, 1000L);
        this.sportSeconds = 0;
        DebugLog.log("h555555 :JS_StartGame  33333  " + this.gameLevel);
    }

    // Reads one frame field as base-16 text through NumberBaseUtils.convertToDecimal and
    // Integer.parseInt; for example, 5A gives 90.
    private int getAnInt(String[] fields, int index) {
        return Integer.parseInt(NumberBaseUtils.convertToDecimal(fields[index], 16));
    }

    // These four heart-band actions are the ones heartReceiver handles.
    private IntentFilter heartIntentFilter() {
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.bluetooth.yej.heart.ACTION_GATT_CONNECTED");
        intentFilter.addAction("com.bluetooth.yej.heart.ACTION_GATT_DISCONNECTED");
        intentFilter.addAction("com.bluetooth.yej.heart.ACTION_GATT_SERVICES_DISCOVERED");
        intentFilter.addAction("com.bluetooth.yej.heart.ACTION_DATA_AVAILABLE");
        return intentFilter;
    }

    // Reads the band address, binds the heart service (flag 1 is Context.BIND_AUTO_CREATE), starts
    // the 200 ms RSSI poller and registers heartReceiver. The receiver is registered here in
    // onCreate and unregistered in destoryHeartBlueToothService.
    private void initHeartBLE() {
        this.heartDeviceAddress = SettingsStore.getInstance().getHeartBleAdress();
        bindService(new Intent(this, HeartBluetoothService.class), this.heartConnection, 1);
        this.handler.postDelayed(this.heartPoller, 200L);
        registerReceiver(this.heartReceiver, heartIntentFilter());
    }

    // Binds the machine service only on devices with the LE feature, switching the adapter on
    // first if it is off. Devices without the feature get a toast. Any exception, such as the one
    // from getDefaultAdapter returning null, is printed and swallowed.
    private void initble() {
        try {
            if (getPackageManager().hasSystemFeature("android.hardware.bluetooth_le")) {
                BluetoothAdapter mBtAdapter = BluetoothAdapter.getDefaultAdapter();
                if (!mBtAdapter.isEnabled()) {
                    mBtAdapter.enable();
                }
                bindService(new Intent(this, BicycleBluetoothService.class), this.bicycleConnection, 1);
                this.handler.postDelayed(this.bicyclePoller, 200L);
                return;
            }
            Toast.makeText(this, R.string.not_support_ble, Toast.LENGTH_SHORT).show();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    // Accepts only 0–9, a–f and A–F, so "A5" passes and "G1" fails. An empty string returns true.
    public static boolean is_hex_char(String byteField) {
        for (int i = 0; i < byteField.length(); i++) {
            char ch = byteField.charAt(i);
            if ((ch < '0' || ch > '9') && (ch < 'a' || ch > 'f') && (ch < 'A' || ch > 'F')) {
                return false;
            }
        }
        return true;
    }

    // Parses one machine notification in mode 4. The frame is text of hex byte fields separated by
    // single spaces, and frames with fewer than 20 fields are ignored. Device type "205" uses a
    // pull/balance layout: it scores energy from pull peaks and records timed samples. Other
    // device types use either a checksummed layout or a machine-type layout, chosen by fields 9
    // and 10, and record a sample for each frame. Every accepted frame ends with sendGameData.
    private void parseBicycleFrame(String raw) {
        String[] fields = raw.split(" ");
        if (this.deviceTypeId.equals("205")) {
            if (fields.length < 20) {
                return;
            }
            // A first field of 90 marks frames that carry the checksum and disconnect fields. When
            // fields 15 and 16 are 17 and 1, the checksum is (f2+f4+f6)%7 + (f5+f17)%2 +
            // (f3+106)%19, which can range from 0 to 25, and it must equal field 18.
            if (Integer.parseInt(NumberBaseUtils.convertToDecimal(fields[0], 16)) == 90) {
                if (Integer.parseInt(NumberBaseUtils.convertToDecimal(fields[15], 16)) == 17 && Integer.parseInt(NumberBaseUtils.convertToDecimal(fields[16], 16)) == 1) {
                    // frame checksum
                    if ((getAnInt(fields, 2) + getAnInt(fields, 4) + getAnInt(fields, 6)) % 7 + (getAnInt(fields, 5) + getAnInt(fields, 17)) % 2 + (getAnInt(fields, 3) + 106) % 19 == getAnInt(fields, 18)) {
                        DebugLog.log("gggggggggggggg  通过");
                    } else {
                        // A mismatch shows the blocking dialog once, but parsing of this frame
                        // continues.
                        interruptDialog(getString(R.string.exercise_interrupted));
                    }
                }
                // A value from 2 to 29 disconnects the machine once. The flag becomes a random
                // number from 40 to 139, so the check never fires again for this activity.
                int disconnectValue = Integer.valueOf(NumberBaseUtils.convertToDecimal(fields[17], 16));
                if (this.disconnectFlag == 0 && disconnectValue > 1 && disconnectValue < 30) {
                    this.disconnectFlag = new Random().nextInt(100) + 40;
                    unConnectDevice();
                    return;
                }
            }
            int rpm = Integer.parseInt(NumberBaseUtils.convertToDecimal(fields[4], 16));
            this.cadence = rpm;
            // Fixed factor 6.0 for this layout, used for both speed and distance.
            this.speed = 6.0;
            // Fields 2 and 3 are joined before parsing, so "01" and "F4" give 0x01F4 = 500
            // revolutions.
            this.totalRevolutions = Integer.parseInt(NumberBaseUtils.convertToDecimal(fields[2] + fields[3], 16));
            // For example, rpm 30 gives 30 × 60 × 6 / 1000 = 10.8, shown as "10.8". Rpm 200 would
            // give 72, which is capped at 60.
            double currentSpeed = rpm * 1.0F * 60.0F * this.speed / 1000.0;
            double speedCap = (currentSpeed > 60.0) ? 60.0 : currentSpeed;
            this.speedText = this.oneDecimalFormat.format(speedCap);

            Integer.parseInt(NumberBaseUtils.convertToDecimal(fields[7], 16));
            // Pull is the 16-bit value of fields 5 and 6 joined. Only its highest value since the
            // last revolution change feeds the energy sum.
            int pull = Integer.parseInt(NumberBaseUtils.convertToDecimal(fields[5] + fields[6], 16));
            this.balance = pull;
            if (pull > this.peakBalance) {
                this.peakBalance = pull;
            }
            // For example, a peak of 200 gives 141.4, truncated to 141.
            int scaled = (int) (this.peakBalance * 0.707);
            this.peakScaled = scaled;
            int revolutions = this.totalRevolutions;
            // Energy is added only when the count is non-zero and differs from the last one that
            // added energy. Each new count therefore adds peakScaled × 1.5 once (141 adds 211.5,
            // then the int cast applies), and the peak starts over.
            if (revolutions != 0 && this.lastPulseValue != revolutions) {
                this.lastPulseValue = revolutions;
                this.accumulatedEnergy = (int) (this.accumulatedEnergy + scaled * 1.5);
                this.peakBalance = 0;
            }

            // For example, 500 revolutions × 6.0 / 1000 gives "3.00".
            this.distanceText = AppUtils.twoDecimalFormat.format(revolutions * this.speed / 1000.0);

            // For example, 10460 energy / 4.184 = 2500, then / 1000 × 4 = 10.0.
            this.kcal = this.accumulatedEnergy / 4.184 / 1000.0 * 4.0;
            this.kcalText = AppUtils.wholeNumberFormat.format(this.kcal);

            updateHeartRate(Integer.parseInt(NumberBaseUtils.convertToDecimal(fields[14], 16)));
            // Field 11 is passed to the page as "direction".
            this.directionState = "" + getAnInt(fields, 11);
            if (this.heartRate > 50 && !this.heartActive) {
                this.heartActive = true;
            }

            // The timed sample must run before sendGameData so the statistics include this frame.
            recordTimedSample();
            sendGameData();
        } else {
            if (fields.length < 20) {
                return;
            }
            // Field 17 equal to 200 means the frame is checked against the MAC-based checksum.
            // Otherwise field 12 is checked for the disconnect and abort values.
            if (Integer.parseInt(NumberBaseUtils.convertToDecimal(fields[17], 16)) == 200) {
                // checksum over frame bytes and the device MAC address
                if ((Integer.valueOf(NumberBaseUtils.convertToDecimal(fields[3], 16)).intValue() + this.macOctetFirst) % 7 + (Integer.valueOf(NumberBaseUtils.convertToDecimal(fields[9], 16)).intValue() + this.macOctetSecond) % 2 + (Integer.valueOf(NumberBaseUtils.convertToDecimal(fields[8], 16)).intValue() + 106) % 19 != Integer.parseInt(NumberBaseUtils.convertToDecimal(fields[18], 16))) {
                    // On a mismatch, the parts of the sum are logged and the frame is dropped.
                    EmptyLogger.log(" 校验失败1111：" + (Integer.valueOf(NumberBaseUtils.convertToDecimal(fields[3], 16)).intValue() + this.macOctetFirst) % 7
                            + "  " + (Integer.valueOf(NumberBaseUtils.convertToDecimal(fields[9], 16)).intValue() + this.macOctetSecond) % 2 + "   "
                            + (Integer.valueOf(NumberBaseUtils.convertToDecimal(fields[8], 16)).intValue() + 106) % 19 + "   "
                            + Integer.parseInt(NumberBaseUtils.convertToDecimal(fields[18], 16)));
                    return;
                }
            } else {
                int disconnectValue = Integer.valueOf(NumberBaseUtils.convertToDecimal(fields[12], 16));
                // Once disconnectFlag is set, every frame that reaches this branch is dropped.
                if (this.disconnectFlag != 0) {
                    return;
                }
                if (disconnectValue > 1 && disconnectValue < 30) {
                    this.disconnectFlag = -1;
                    unConnectDevice();
                    return;
                }
                // Values above 155 only push the connection status to the page, and the frame is
                // dropped.
                if (disconnectValue > 155) {
                    abortSport();
                    return;
                }
            }
            EmptyLogger.log(" 校验失败555555：");
            // Fields 9 and 10 both equal to 16 select the checksummed layout. Any other values
            // select the machine-type layout below.
            if (Integer.parseInt(NumberBaseUtils.convertToDecimal(fields[9], 16)) == 16 && Integer.parseInt(NumberBaseUtils.convertToDecimal(fields[10], 16)) == 16) {
                // A mismatch shows a throttled toast and drops the frame; no dialog is shown here.
                if ((getAnInt(fields, 2) + getAnInt(fields, 4) + getAnInt(fields, 6)) % 7 + (getAnInt(fields, 5) + getAnInt(fields, 17)) % 2 + (getAnInt(fields, 15) + 106) % 19 != getAnInt(fields, 18)) {
                    EmptyLogger.log(" 校验失败66666：");
                    AppUtils.showToastThrottled(getString(R.string.exercise_interrupted));
                    return;
                }
                this.totalRevolutions = Integer.parseInt(NumberBaseUtils.convertToDecimal(fields[15] + fields[16], 16));
                // Perimeter is field 12 plus field 13 hundredths; 2 and 10 give 2.10.
                double perimeter = Double.parseDouble(NumberBaseUtils.convertToDecimal(fields[12], 16)) + Double.parseDouble(NumberBaseUtils.convertToDecimal(fields[13], 16)) / 100.0;
                this.speed = perimeter;
                // The count is the 32-bit value of fields 3 to 6 joined. For example, 1000 × 2.10
                // / 1000 gives distanceKm 2.1.
                double count = Long.parseLong(NumberBaseUtils.convertToDecimal(fields[3] + fields[4] + fields[5] + fields[6], 16));
                this.distanceKm = perimeter * count / 1000.0;
                // kcal is the distance times a factor made of field 7 plus field 8 hundredths.
                this.kcal = this.distanceKm * (Double.parseDouble(NumberBaseUtils.convertToDecimal(fields[7], 16)) + Double.parseDouble(NumberBaseUtils.convertToDecimal(fields[8], 16)) / 100.0);
                this.distanceRate = (Double.parseDouble(NumberBaseUtils.convertToDecimal(fields[7], 16)) + Double.parseDouble(NumberBaseUtils.convertToDecimal(fields[8], 16)) / 100.0) / 1000.0 * this.speed;
                this.kcalText = "" + (int) this.kcal;
                this.distanceText = AppUtils.twoDecimalFormat.format(this.distanceKm);
                // For example, field 14 = 40, perimeter 2.1 and gearRatio 2 give 40 × 60 × 2.1 /
                // 1000 / 2 = 2.52, shown as "2.5". Speeds above 50 are capped.
                double currentSpeed = Double.parseDouble(NumberBaseUtils.convertToDecimal(fields[14], 16)) * 60.0 * this.speed / 1000.0 / this.gearRatio;
                double speedCapped = (currentSpeed > 50.0) ? 50.0 : currentSpeed;
                this.speedText = this.oneDecimalFormat.format(speedCapped);
                this.cadence = Integer.parseInt(NumberBaseUtils.convertToDecimal(fields[2], 16));
                updateHeartRate(Integer.parseInt(NumberBaseUtils.convertToDecimal(fields[11], 16)));
                sendGameData();
            } else {
                EmptyLogger.log(" 校验失败777777：");
                // Revolutions are the 32-bit value of fields 6 to 9. The count is overwritten on
                // every frame, so the gear division below never compounds.
                this.totalRevolutions = Integer.parseInt(NumberBaseUtils.convertToDecimal(fields[6] + fields[7] + fields[8] + fields[9], 16));
                // This compares the raw text of field 1, not its parsed value.
                if (fields[1].trim().equals("94")) {
                    SettingsStore.getInstance().setShowVRForBoat(false);
                } else {
                    SettingsStore.getInstance().setShowVRForBoat(true);
                }
                // Field 10 selects the machine type. Types 12 and 10 take their perimeter from
                // fields 14 and 15 and force both gear ratios to 1. Any other type uses a fixed
                // 1.88.
                int machineType = Integer.parseInt(NumberBaseUtils.convertToDecimal(fields[10], 16));
                if (machineType == 12) {
                    this.gearRatio = 1.0F;
                    this.gearRatio2 = 1.0F;
                    this.speed = Double.parseDouble(NumberBaseUtils.convertToDecimal(fields[14], 16)) + Double.parseDouble(NumberBaseUtils.convertToDecimal(fields[15], 16)) / 100.0;
                    double factor = Double.parseDouble(NumberBaseUtils.convertToDecimal(fields[13], 16));
                    // For type 12: 1000 revolutions, factor 20 and speed 2.5 give kcal 1000 × 20 /
                    // 1000 × 2.5 = 50.
                    this.kcal = this.totalRevolutions * factor / 1000.0 * this.speed;
                    this.distanceRate = Double.parseDouble(NumberBaseUtils.convertToDecimal(fields[13], 16)) / 1000.0 * this.speed;
                    this.distanceKm = this.speed * this.totalRevolutions / 1000.0 / this.gearRatio;
                } else if (machineType == 10) {
                    this.gearRatio = 1.0F;
                    this.gearRatio2 = 1.0F;
                    double perimeter = Double.parseDouble(NumberBaseUtils.convertToDecimal(fields[14], 16)) + Double.parseDouble(NumberBaseUtils.convertToDecimal(fields[15], 16)) / 100.0;
                    this.speed = perimeter;
                    this.distanceKm = this.totalRevolutions * perimeter / 1000.0 / this.gearRatio;
                    this.kcal = this.totalRevolutions * perimeter * Double.parseDouble(NumberBaseUtils.convertToDecimal(fields[13], 16)) / 1000.0;
                    this.distanceRate = Double.parseDouble(NumberBaseUtils.convertToDecimal(fields[13], 16)) / 1000.0 * this.speed;
                } else if (machineType == 1) {
                    // Types 1 and default compute the same way. For example, 1000 revolutions with
                    // gearRatio 2 give distanceKm 0.94 and kcal 0.94 × 22.8 = 21.4, shown as "21".
                    // The revolution count becomes 500.
                    this.speed = 1.88;
                    int revolutions = this.totalRevolutions;
                    this.distanceKm = 1.88 * revolutions / 1000.0 / this.gearRatio;
                    this.kcal = this.distanceKm * 22.8;
                    // The distance above uses the undivided count. Only the reported count is
                    // divided, by gearRatio2 when gearLevel is -4.
                    if (this.gearLevel == -4) {
                        this.totalRevolutions = (int) (revolutions / this.gearRatio2);
                    } else {
                        this.totalRevolutions = (int) (revolutions / this.gearRatio);
                    }
                } else {
                    this.speed = 1.88;
                    int revolutions = this.totalRevolutions;
                    this.distanceKm = 1.88 * revolutions / 1000.0 / this.gearRatio;
                    this.kcal = this.distanceKm * 22.8;
                    if (this.gearLevel == -4) {
                        this.totalRevolutions = (int) (revolutions / this.gearRatio2);
                    } else {
                        this.totalRevolutions = (int) (revolutions / this.gearRatio);
                    }
                }
                // The cadence value from fields 2 and 3 drives speed. For example, 30 × 60 × 1.88
                // / 1000 / 2 = 1.69, shown as "1.7". The result is capped at 60.
                double speedValue = Double.parseDouble(NumberBaseUtils.convertToDecimal(fields[2] + fields[3], 16)) * 60.0 * this.speed / 1000.0 / this.gearRatio;
                if (speedValue > 60.0) {
                    speedValue = 60.0;
                }
                this.speedText = this.oneDecimalFormat.format(speedValue);
                this.kcalText = "" + (int) this.kcal;
                this.distanceText = AppUtils.twoDecimalFormat.format(this.distanceKm);
                // The displayed cadence uses only field 3, divided by gearRatio2.
                this.cadence = (int) (Integer.parseInt(NumberBaseUtils.convertToDecimal(fields[3], 16)) / this.gearRatio2);
                updateHeartRate(Integer.parseInt(NumberBaseUtils.convertToDecimal(fields[11], 16)));
                recordSportSample();
                sendGameData();
            }
        }
    }

    // Parses machine frames for every sport mode except "4". After the same length, checksum and
    // disconnect checks as the non-205 mode-4 path, it reads revolutions from fields 6 to 9 and
    // cadence from fields 2 and 3. Speed, distance and kcal constants depend on sportMode and on
    // field 10. Each accepted frame records a sport sample and is sent to the page.
    private void parseBicycleFrameOther(String raw) {
        String[] fields = raw.split(" ");
        DebugLog.log(fields.length + "    " + this.macOctetFirst + "    " + this.macOctetSecond + "     vvvvvvvvvvvvv215  " + raw);
        if (fields.length < 20) {
            return;
        }
        // On a checksum mismatch the frame is dropped without logging.
        if (Integer.parseInt(NumberBaseUtils.convertToDecimal(fields[17], 16)) == 200) {
            // checksum over frame bytes and the device MAC address
            if ((Integer.valueOf(NumberBaseUtils.convertToDecimal(fields[3], 16)).intValue() + this.macOctetFirst) % 7 + (Integer.valueOf(NumberBaseUtils.convertToDecimal(fields[9], 16)).intValue() + this.macOctetSecond) % 2 + (Integer.valueOf(NumberBaseUtils.convertToDecimal(fields[8], 16)).intValue() + 106) % 19 != Integer.parseInt(NumberBaseUtils.convertToDecimal(fields[18], 16))) {
                return;
            }
        } else {
            // The value is read from field 12. From 2 to 29 it disconnects once; above 155 it only
            // refreshes the page's status; either way the frame is dropped.
            int tempHeartRate2 = Integer.valueOf(NumberBaseUtils.convertToDecimal(fields[12], 16)).intValue();
            if (this.disconnectFlag != 0) {
                return;
            }
            if (tempHeartRate2 > 1 && tempHeartRate2 < 30) {
                this.disconnectFlag = -1;
                unConnectDevice();
                return;
            } else if (tempHeartRate2 > 155) {
                abortSport();
                return;
            }
        }
        // Field 10 picks the constants within modes 3 and the default mode. Modes 6 and 7 ignore
        // it.
        int tempBalance = Integer.parseInt(NumberBaseUtils.convertToDecimal(fields[10], 16));
        if (this.sportMode.equals("3")) {
            this.totalRevolutions = Integer.parseInt(NumberBaseUtils.convertToDecimal(fields[6] + fields[7] + fields[8] + fields[9], 16));
            if (tempBalance == 10) {
                // With field 10 equal to 10, speed is field 14 plus field 15 hundredths and field
                // 13 is the kcal factor. For example, speed 0.8 and 1000 revolutions give
                // distanceKm 0.8.
                double MET = Double.parseDouble(NumberBaseUtils.convertToDecimal(fields[14], 16)) + (Double.parseDouble(NumberBaseUtils.convertToDecimal(fields[15], 16)) / 100.0d);
                this.speed = MET;
                this.distanceKm = MET * ((double) this.totalRevolutions) / 1000.0d;
                this.distanceRate = (Double.parseDouble(NumberBaseUtils.convertToDecimal(fields[13], 16)) * this.speed) / 1000.0d;
                this.kcal = this.distanceKm * Double.parseDouble(NumberBaseUtils.convertToDecimal(fields[13], 16));
                this.kcalText = "" + ((int) this.kcal);
            } else if (tempBalance == 11) {
                double tempSpeed = Double.parseDouble(NumberBaseUtils.convertToDecimal(fields[14], 16)) + (Double.parseDouble(NumberBaseUtils.convertToDecimal(fields[15], 16)) / 100.0d);
                this.speed = tempSpeed;
                this.distanceKm = (((double) this.totalRevolutions) * tempSpeed) / 1000.0d;
                // With field 10 equal to 11, the kcal factor is fixed at 75; for example,
                // distanceKm 0.8 gives kcal 60.
                this.distanceRate = (tempSpeed * 75.0d) / 1000.0d;
                this.kcal = this.distanceKm * 75.0d;
                this.kcalText = "" + ((int) this.kcal);
            } else {
                this.speed = 0.18d;
                this.distanceKm = (((double) this.totalRevolutions) * 0.18d) / 1000.0d;
                this.distanceRate = (0.18d * 75.0d) / 1000.0d;
                this.kcal = this.distanceKm * 75.0d;
                this.kcalText = "" + ((int) this.kcal);
            }
            this.distanceText = AppUtils.twoDecimalFormat.format(this.distanceKm);
            this.rawSpeed = ((Double.parseDouble(NumberBaseUtils.convertToDecimal(fields[2] + fields[3], 16)) * 60.0d) * this.speed) / 1000.0d;
            // Mode 3 caps speed at 20, lower than the 50 and 60 caps of the other modes.
            this.rawSpeed = this.rawSpeed > 20.0d ? 20.0d : this.rawSpeed;
            this.speedText = this.oneDecimalFormat.format(this.rawSpeed);
            this.cadence = Integer.parseInt(NumberBaseUtils.convertToDecimal(fields[2] + fields[3], 16));
        } else if (this.sportMode.equals("6")) {
            this.speed = 1.6d;
            this.totalRevolutions = Integer.parseInt(NumberBaseUtils.convertToDecimal(fields[6] + fields[7] + fields[8] + fields[9], 16));
            this.distanceKm = (this.speed * ((double) this.totalRevolutions)) / 1000.0d;
            double tempspeeds = ((Double.parseDouble(NumberBaseUtils.convertToDecimal(fields[2] + fields[3], 16)) * 60.0d) * this.speed) / 1000.0d;
            this.rawSpeed = tempspeeds;
            this.rawSpeed = tempspeeds > 50.0d ? 50.0d : tempspeeds;
            this.speedText = this.oneDecimalFormat.format(this.rawSpeed);
            this.distanceText = AppUtils.twoDecimalFormat.format(this.distanceKm);
            this.distanceRate = 0.0d;
            this.kcal = ((double) this.totalRevolutions) / 7.0d;
            this.kcalText = "" + ((int) this.kcal);
            this.cadence = Integer.parseInt(NumberBaseUtils.convertToDecimal(fields[2] + fields[3], 16));
        } else if (this.sportMode.equals("7")) {
            // Mode 7 uses a fixed factor of 5.8 with a kcal factor of 15 and a speed cap of 50.
            this.speed = 5.8d;
            this.totalRevolutions = Integer.parseInt(NumberBaseUtils.convertToDecimal(fields[6] + fields[7] + fields[8] + fields[9], 16));
            this.distanceKm = (this.speed * ((double) this.totalRevolutions)) / 1000.0d;
            double recentDistance = ((Double.parseDouble(NumberBaseUtils.convertToDecimal(fields[2] + fields[3], 16)) * 60.0d) * this.speed) / 1000.0d;
            this.rawSpeed = recentDistance;
            this.rawSpeed = recentDistance > 50.0d ? 50.0d : recentDistance;
            this.speedText = this.oneDecimalFormat.format(this.rawSpeed);
            this.distanceText = AppUtils.twoDecimalFormat.format(this.distanceKm);
            this.distanceRate = (this.speed * 15.0d) / 1000.0d;
            this.kcal = this.distanceKm * 15.0d;
            this.kcalText = "" + ((int) this.kcal);
            this.cadence = Integer.parseInt(NumberBaseUtils.convertToDecimal(fields[2] + fields[3], 16));
        } else {
            // In the default modes, field 10 equal to 3 gives factor 4.45 and kcal factor 11.
            // Equal to 10, it reads both from the frame. Anything else gives 4.3 and 15.
            if (tempBalance == 3) {
                this.speed = 4.45d;
            } else if (tempBalance == 10) {
                this.speed = Double.parseDouble(NumberBaseUtils.convertToDecimal(fields[14], 16)) + (Double.parseDouble(NumberBaseUtils.convertToDecimal(fields[15], 16)) / 100.0d);
            } else {
                this.speed = 4.3d;
            }
            // For example, cadence 20 with factor 4.45 gives 20 × 60 × 4.45 / 1000 = 5.34, shown
            // as "5.3". The result is capped at 60.
            double speeds = ((Double.parseDouble(NumberBaseUtils.convertToDecimal(fields[2] + fields[3], 16)) * 60.0d) * this.speed) / 1000.0d;
            if (speeds > 60.0d) {
                speeds = 60.0d;
            }
            this.speedText = this.oneDecimalFormat.format(speeds);
            this.totalRevolutions = Integer.parseInt(NumberBaseUtils.convertToDecimal(fields[6] + fields[7] + fields[8] + fields[9], 16));
            this.distanceKm = (((double) this.totalRevolutions) * this.speed) / 1000.0d;
            if (tempBalance == 3) {
                this.distanceRate = (this.speed * 11.0d) / 1000.0d;
                this.kcal = this.distanceKm * 11.0d;
            } else if (tempBalance == 10) {
                this.distanceRate = (Double.parseDouble(NumberBaseUtils.convertToDecimal(fields[13], 16)) * this.speed) / 1000.0d;
                this.kcal = (((double) this.totalRevolutions) * this.speed) * Double.parseDouble(NumberBaseUtils.convertToDecimal(fields[13], 16)) / 1000.0d;
            } else {
                this.distanceRate = (this.speed * 15.0d) / 1000.0d;
                this.kcal = this.distanceKm * 15.0d;
            }
            this.kcalText = "" + ((int) this.kcal);
            this.distanceText = AppUtils.twoDecimalFormat.format(this.distanceKm);
            this.cadence = Integer.parseInt(NumberBaseUtils.convertToDecimal(fields[2] + fields[3], 16));
        }
        // All modes take the machine heart rate from field 11. updateHeartRate may replace it with
        // the band's rate.
        updateHeartRate(Integer.parseInt(NumberBaseUtils.convertToDecimal(fields[11], 16)));
        recordSportSample();
        EmptyLogger.log(" datapro   111111  成功");
        sendGameData();
    }

    // Ends a session. Only sessions with more than 5 counted seconds and more than 20 revolutions
    // are processed; shorter ones leave every counter and the machine untouched. Pace is
    // revolutions per minute of counted time. A qualifying session is scored, then uploaded
    // through one of two uploaders chosen by sportFinished. The stop command follows, then a full
    // reset of the live counters.
    private void finishSession() {
        if (this.sportSeconds > 5 && this.totalRevolutions > 20) {
            // "break upload" skips straight to the stop command and the reset, so a too-fast
            // session is discarded but still reset.
            upload: {
            int pace;
            if (this.sportMode.equals("4")) {
                // For example, 300 revolutions in 600 s give 300 / 600 × 60 = 30.
                pace = (int) (this.totalRevolutions * 1.0F / this.sportSeconds * 60.0F);
                // In mode 4, a pace of 60 or more only shows the warning dialog; the upload still
                // happens.
                if (pace >= 60) {
                    showCadenceWarning();
                }
            } else {
                pace = (int) (this.totalRevolutions * 1.0F / this.sportSeconds * 60.0F);
                // In other modes a pace of 240 or more skips the upload; the stop command and the
                // reset below still run.
                if (pace >= 240) {
                    AppUtils.showToastThrottled(getString(R.string.sport_run_quick));
                    break upload;
                }
            }

            // distanceText is parsed back to a number. For example, "3.00" km over 600 s gives 3 ×
            // 3600 / 600 = 18.0.
            this.averageSpeed = Double.valueOf(this.distanceText) * 3600.0 / this.sportSeconds;
            try {
                if (this.heartActive) {
                    // The five zone times go out under the keys warmUp, hiit, have, no and max.
                    JSONObject zones = new JSONObject();
                    zones.put("warmUp", this.warmUpTimer);
                    zones.put("hiit", this.hiitTimer);
                    zones.put("have", this.aerobicTimer);
                    zones.put("no", this.fatBurnTimer);
                    zones.put("max", this.maxEffortTimer);
                    this.resultJson = zones;
                    double warmUp = this.warmUpTimer;
                    double hiit = this.hiitTimer;
                    double aerobic = this.aerobicTimer;
                    double fatBurn = this.fatBurnTimer;
                    double maxEffort = this.maxEffortTimer;
                    // The share of aerobic-zone time, as a percentage. For example, 120 aerobic
                    // seconds out of 400 in total gives 30.0. If no zone time was recorded, it
                    // keeps its previous value.
                    if (warmUp + hiit + aerobic + fatBurn + maxEffort > 0.0) {
                        this.aerobicRatio = 1.0 * aerobic / (warmUp + hiit + aerobic + fatBurn + maxEffort) * 100.0;
                    }
                    // the highest heart zone reached sets the effect level and its score bonus
                    double zoneBonus;
                    if (maxEffort != 0.0) {
                        this.effectLevel = 5;
                        zoneBonus = 0.4;
                    } else if (fatBurn != 0.0) {
                        this.effectLevel = 4;
                        zoneBonus = 0.36000000000000004;
                    } else if (aerobic != 0.0) {
                        this.effectLevel = 3;
                        zoneBonus = 0.32000000000000006;
                    } else if (hiit != 0.0) {
                        this.effectLevel = 2;
                        zoneBonus = 0.27999999999999997;
                    } else {
                        if (warmUp != 0.0) {
                            this.effectLevel = 1;
                        } else {
                            this.effectLevel = 1;
                        }
                        zoneBonus = 0.16000000000000003;
                    }
                    // Score = (calcCalorie(pace) + calcMileage(seconds) + zone bonus) × 5. With
                    // heart data, both calls use weight 0.3. Without heart data, calcCalorie uses
                    // 0.4 and calcMileage 0.6.
                    double timeScore = SportDataUploader.calcMileage(this.sportSeconds, this.sportMode, 0.3);
                    this.scoreValue = (SportDataUploader.calcCalorie(pace, this.sportMode, 0.3) + timeScore + zoneBonus) * 5.0;
                } else {
                    this.effectLevel = 0;
                    double timeScore = SportDataUploader.calcMileage(this.sportSeconds, this.sportMode, 0.6);
                    this.scoreValue = (SportDataUploader.calcCalorie(pace, this.sportMode, 0.4) + timeScore) * 5.0;
                    // Without heart data, aerobicRatio is uploaded with the same value as the
                    // score.
                    this.aerobicRatio = this.scoreValue;
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }

            // Sessions that went through recordTimedSample (the 205 layout) upload dataLog. All
            // other sessions clear dataLog and upload sportRecords through the record-files call.
            if (this.sportFinished) {
                SportDataUploader.uploadSportRecord(new DetailSportBean(1, this.sportMode, this.gameName, this.totalRevolutions, this.averageSpeed, this.sportSeconds, pace, this.maxRpm, this.dataLog, this.avgHeartRate, this.peakHeartRate, this.resultJson, Double.parseDouble(this.distanceText), this.kcal, this.aerobicRatio, this.effectLevel, this.scoreValue, this.avgBalance, this.maxBalance, this.startTime / 1000L, DateUtils.getCurrentUnixSeconds(), this.resultSummary), true);
            } else {
                this.dataLog = "";
                if (this.heartActive) {
                    // The third argument is 3 when heart data was collected and 0 otherwise.
                    this.resultSummary = SportDataUploader.buildParamJson(this.distanceRate, this.speed, 3, 0, 0);
                } else {
                    this.resultSummary = SportDataUploader.buildParamJson(this.distanceRate, this.speed, 0, 0, 0);
                }
                if (this.sportMode.equals("4")) {
                    SportDataUploader.uploadSportRecordFiles(new DetailSportBean(1, this.sportMode, this.gameName, this.totalRevolutions, this.averageSpeed, this.sportSeconds, pace, this.maxRpm, this.dataLog, this.avgHeartRate, this.peakHeartRate, this.resultJson, Double.parseDouble(this.distanceText), this.kcal, this.aerobicRatio, this.effectLevel, this.scoreValue, this.avgBalance, this.maxBalance, this.startTime / 1000L, DateUtils.getCurrentUnixSeconds(), this.resultSummary), true, this.heartActive, this.sportRecords);
                } else {
                    SportDataUploader.uploadSportRecordFiles(new DetailSportBean(1, this.sportMode, this.gameName, this.totalRevolutions, this.averageSpeed, this.sportSeconds, pace, this.maxRpm, this.dataLog, this.avgHeartRate, this.peakHeartRate, this.resultJson, Double.parseDouble(this.distanceText), this.kcal, this.aerobicRatio, this.effectLevel, this.scoreValue, this.avgBalance, this.maxBalance, this.startTime / 1000L, DateUtils.getCurrentUnixSeconds(), this.resultSummary), true, this.heartActive, this.sportRecords);
                }
            }
            }
            // The stop command goes out only if a game was started. It must precede the reset
            // below, which clears sportStarted.
            if (this.sportStarted) {
                sendCommand("15 55 03 55");
            }
            // sportRecords, dataLog, resultJson and gameLevel are not reset here. startSport
            // clears the first two when the next game starts.
            this.sessionTicks = 0;
            this.lapCount = 0;
            this.balance = 0;
            this.maxBalance = 0;
            this.accumulatedEnergy = 0;
            this.sportStarted = false;
            this.heartActive = false;
            this.kcal = 0.0d;
            this.heartRate = 0;
            this.sportSeconds = 0;
            this.totalRevolutions = 0;
            this.heartSum = 0L;
            this.heartSamples = 0;
            this.lastTickTime = 0L;
            this.balanceSamples = 0;
            this.balanceSum = 0L;
            this.warmUpTimer = 0.0;
            this.hiitTimer = 0.0;
            this.aerobicTimer = 0.0;
            this.fatBurnTimer = 0.0;
            this.maxEffortTimer = 0.0;
            this.maxRpm = 0;
            this.avgHeartRate = 0;
            this.peakHeartRate = 0;
            this.effectLevel = 0;
            this.averageSpeed = 0.0;
            this.aerobicRatio = 0.0;
            this.scoreValue = 0.0;
            this.lastRevolutions = 0;
            // Empty kcalText and "0.0" text are what sendGameData reports until the next frame.
            this.kcalText = "";
            this.distanceText = "0.0";
            this.speedText = "0.0";
            this.cadence = 0;
            this.resistanceText = "0";
            this.targetResistanceText = "0";
            this.directionState = "";
            this.keyboardState = "";
        }
    }

    // These four machine actions are the ones handled by the receiver built in
    // RegisterBroadcastReceiver.
    private IntentFilter makeGattUpdateIntentFilter() {
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.ant.bluetooth.bicycle.ACTION_GATT_CONNECTED");
        intentFilter.addAction("com.ant.bluetooth.bicycle.ACTION_GATT_DISCONNECTED");
        intentFilter.addAction("com.ant.bluetooth.bicycle.ACTION_GATT_SERVICES_DISCOVERED");
        intentFilter.addAction("com.ant.bluetooth.bicycle.ACTION_DATA_AVAILABLE");
        return intentFilter;
    }

    // Per-frame statistics for the 205 layout. It marks the session as finished-capable and
    // heart-active. After the first counted second, frames one to nine of each group of ten only
    // track maxBalance and append the balance to balanceLog. The tenth frame writes a dataLog
    // line, updates the averages and adds the time since the previous tenth frame to one heart
    // zone.
    private void recordTimedSample() {
        this.sportFinished = Boolean.TRUE;
        this.heartActive = true;
        if (this.sportSeconds > 0) {
            // every tenth frame a sample is written, in between the pull values are collected
            if (++this.tickCounter % 10 == 0) {
                // Times are measured from startTime and lastTickTime, which earphoneSportTime
                // sets. The factor 0.001F converts milliseconds to seconds.
                double durationSec = (DateUtils.getCurrentMillis() - this.startTime) * 0.001F;
                double segmentTime = (DateUtils.getCurrentMillis() - this.lastTickTime) * 0.001F;
                this.lastTickTime = DateUtils.getCurrentMillis();
                DebugLog.log("WWWWWEEEEEEEEEEEE  44444  tempAllTime: " + durationSec + "   tempTime: " + segmentTime + "   ");
                this.lastRevolutions = this.totalRevolutions;
                if (this.cadence > this.maxRpm) {
                    this.maxRpm = this.cadence;
                }
                this.resultSummary = SportDataUploader.buildParamJson(0.0, 6.0, 3, 4, 0);
                // The line has the form "seconds,cadence,revolutions,heart," followed by nine
                // balance values with the final ";" cut off. For example:
                // "12.0,30,500,95,120;130;...;118".
                if (!this.balanceLog.equals("")) {
                    this.dataLog = this.dataLog + this.oneDecimalFormat.format(durationSec) + "," + this.cadence + "," + this.totalRevolutions + ","
                            + this.heartRate + "," + this.balanceLog.substring(0, this.balanceLog.length() - 1) + "\n";
                }
                // Dividing by the same 0.707 roughly recovers the unscaled peak. For example, 141
                // / 0.707 ≈ 199.4, which adds 199 when the sum starts at 0.
                if (this.peakScaled > 0) {
                    this.balanceSum = (long) (this.balanceSum + this.peakScaled / 0.707);
                    this.avgBalance = (int) (this.balanceSum / ++this.balanceSamples);
                }
                // This branch always runs here, because heartActive was set at the top of the
                // method.
                if (this.heartActive) {
                    DebugLog.log("EEEEEEEEEEEE666666  maxHeart: " + this.peakHeartRate + ",实时heart：" + this.heartRate);
                    if (this.heartRate > this.peakHeartRate) {
                        this.peakHeartRate = this.heartRate;
                    }
                    DebugLog.log("EEEEEEEEEEEE666666  maxFrequency: " + this.maxRpm + "," + (this.totalRevolutions - this.lastRevolutions));
                    // Zones use maxHeartRate. With 160 the limits are 80, 96, 112, 128, 144 and
                    // 160, so a rate of 100 adds to hiitTimer. A rate of 80 or less, or above 160,
                    // adds to no zone.
                    int currentHeart = this.heartRate;
                    if (currentHeart > 0) {
                        this.heartSum += currentHeart;
                        this.avgHeartRate = (int) (this.heartSum / ++this.heartSamples);
                    }
                    // 分级统计【 0.5-0.6 0.6-0.7 0.7-0.8 0.8-0.9 0.9-1.0】
                    if (currentHeart > this.maxHeartRate * 0.5 && currentHeart <= this.maxHeartRate * 0.6) {
                        this.warmUpTimer += segmentTime;
                    } else if (currentHeart > this.maxHeartRate * 0.6 && currentHeart <= this.maxHeartRate * 0.7) {
                        this.hiitTimer += segmentTime;
                    } else if (currentHeart > this.maxHeartRate * 0.7 && currentHeart <= this.maxHeartRate * 0.8) {
                        this.aerobicTimer += segmentTime;
                    } else if (currentHeart > this.maxHeartRate * 0.8 && currentHeart <= this.maxHeartRate * 0.9) {
                        this.fatBurnTimer += segmentTime;
                    } else if (currentHeart > this.maxHeartRate * 0.9 && currentHeart <= this.maxHeartRate * 1.0) {
                        this.maxEffortTimer += segmentTime;
                    }
                }
                // Resetting the counter and balanceLog starts the next group of ten.
                this.tickCounter = 0;
                this.balanceLog = "";
            } else {
                // Frames between the tenth-frame writes only track the highest balance and collect
                // values for the next line.
                if (this.balance > this.maxBalance) {
                    this.maxBalance = this.balance;
                }
                this.balanceLog = this.balanceLog + this.balance + ";";
            }
        }
    }

    // Every @JavascriptInterface method of this activity becomes callable from loaded pages as
    // JsCallApp. 31457280 bytes is 30 × 1024 × 1024.
    private void uploadWebview() {
        WebSettings settings = webView.getSettings();
        webView.addJavascriptInterface(this, "JsCallApp");
        settings.setJavaScriptEnabled(true);
        settings.setBuiltInZoomControls(false);
        settings.setSupportZoom(false);
        settings.setDisplayZoomControls(false);
        // File access, DOM storage and the database store are enabled for the loaded game page.
        settings.setAllowFileAccess(true);
        settings.setLoadWithOverviewMode(true);
        settings.setUseWideViewPort(true);
        settings.setRenderPriority(WebSettings.RenderPriority.HIGH);
        // LOAD_NO_CACHE makes every load go to the network, whatever the app-cache setting.
        settings.setCacheMode(WebSettings.LOAD_NO_CACHE);
        settings.setDomStorageEnabled(true);
        settings.setDatabaseEnabled(true);
        settings.setAppCacheEnabled(true);
        settings.setAppCacheMaxSize(31457280L);
        // The page is the address built in onCreate.
        webView.loadUrl(gameUrl);
        webView.setWebViewClient(new GameWebViewClient());
        webView.setWebChromeClient(new WebChromeClient());
        // Returning true consumes long presses, so the WebView shows no default long-press action.
        webView.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                return true;
            }
        });
    }

    // Disconnects and closes the machine link, then unregisters the receiver and unbinds.
    // Everything is in one try block, so a failure in an early step skips the later ones.
    public void DestoryBlueToothService() {
        try {
            unConnectDevice();
            unregisterReceiver(this.bicycleReceiver);
            unbindService(this.bicycleConnection);
            bicycleService = null;
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    // Only "1" selects landscape. Any other value, including null, selects portrait.
    @JavascriptInterface
    public void JS_ConfigGame(String config) {
        DebugLog.log("h555555 : JS_ConfigGame#" + config + "#");
        if ("1".equals(config)) {
            DebugLog.log("QQQQQQQ :  横屏   " + config);
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
            return;
        }
        DebugLog.log("QQQQQQQ :  s竖屏   " + config);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
    }

    // Bridge entry for a normal end: runs the scoring and upload through endGame.
    @JavascriptInterface
    public void JS_EndGame() {
        DebugLog.log("h555555 sssssss 结束运动 " + this.distanceText + " " + this.sportSeconds);
        endGame();
    }

    @JavascriptInterface
    public void JS_ExitGame() {
        DebugLog.log("h555555 退出游戏 ");
        finish();
    }

    // Reports the machine link to the page as "1" or "0".
    @JavascriptInterface
    public String JS_GetBLEStatus() {
        DebugLog.log("h555555 获取蓝牙状态: " + this.bleConnected);
        return this.bleConnected ? "1" : "0";
    }

    // Returns one value from the level JSON stored in settings. A missing key gives "" through
    // optString. If the stored text is not a JSON object, including an empty string, the
    // JSONException is caught and null is returned.
    @JavascriptInterface
    public String JS_GetGameData(String key) {
        String fkDaoValue = null;
        DebugLog.log("h555555关卡  3333  " + SettingsStore.getInstance().getGameLastLevel() + " ...  " + key);
        try {
            JSONObject jsonObj = new JSONObject(SettingsStore.getInstance().getGameLastLevel());
            fkDaoValue = jsonObj.optString(key);
            DebugLog.log("h555555关卡 00000  " + jsonObj.toString() + "   " + fkDaoValue);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return fkDaoValue;
    }

    // Builds the user JSON for the page from the local user row and settings, and records the
    // page's version.
    @JavascriptInterface
    public String JS_GetUserInfo(String version) {
        this.htmlVersion = version;
        this.userInfo = new SportDataDao();
        JSONObject jsonObject = new JSONObject();
        Object[] userRow = this.userInfo.getUserRow();
        try {
            if (userRow != null && userRow.length > 2) {
                // Sex is "1" only when field 8 is "1", and "0" for any other value. The key is
                // left out when the field is "null" or empty.
                if (!"null".equals(userRow[8].toString()) && userRow[8].toString().length() > 0) {
                    if (userRow[8].toString().equals("1")) {
                        jsonObject.put("sex", "1");
                    } else {
                        jsonObject.put("sex", "0");
                    }
                }
                // Fields 13 and 14 fill province and city. Both are sent as empty strings when
                // field 13 is "null" or empty.
                if (!userRow[13].toString().equals("null") && userRow[13].toString().length() > 0) {
                    jsonObject.put("province", userRow[13].toString());
                    jsonObject.put("city", userRow[14].toString());
                } else {
                    jsonObject.put("province", "");
                    jsonObject.put("city", "");
                }
            }
            jsonObject.put("htmlVersion", version);
            jsonObject.put("nickname", SettingsStore.getInstance().getNickname());
            jsonObject.put("ImageUrl", getUserAvatar());
            jsonObject.put("deviceTypeID", this.deviceTypeId);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        DebugLog.log("h555555: " + jsonObject);
        // A page reads only strings and numbers from a bridge, not Java objects.
        return jsonObject.toString();
    }

    // Ends and uploads the session, then opens MallActivity and closes this screen.
    @JavascriptInterface
    public void JS_QuitException() {
        DebugLog.log("h555555 异常退出 ");
        endGame();
        startActivity(new Intent(this, MallActivity.class));
        finish();
    }

    // Reconnects only when bleConnected is false.
    @JavascriptInterface
    public void JS_ReConnect() {
        DebugLog.log("h555555 重连蓝牙: ");
        connectDevice();
    }

    // Merges one key into the level JSON stored in settings. For example, saving ("level","3")
    // over {"level":"2"} stores {"level":"3"}. An empty stored value starts a new object.
    @JavascriptInterface
    public void JS_SaveGameData(String key, String value) {
        DebugLog.log("h555555关卡  1111数  " + SettingsStore.getInstance().getGameLastLevel() + "   ....  " + value);
        try {
            if (SettingsStore.getInstance().getGameLastLevel().equals("")) {
                JSONObject jsonObj = new JSONObject();
                jsonObj.put(key, value);
                SettingsStore.getInstance().setGameLastLevel(jsonObj.toString());
            } else {
                JSONObject jsonObj2 = new JSONObject(SettingsStore.getInstance().getGameLastLevel());
                jsonObj2.put(key, value);
                SettingsStore.getInstance().setGameLastLevel(jsonObj2.toString());
            }
            DebugLog.log("h555555关卡  2222 " + SettingsStore.getInstance().getGameLastLevel());
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    // Bridge methods run on a WebView background thread, not the UI thread. The timer start and
    // the session reset are therefore handed to AppUtils.runOnUiThreadAndWait, in that order, with
    // the level stored first.
    @JavascriptInterface
    public void JS_StartGame(final String level) {
        DebugLog.log("h555555 :JS_StartGame " + level);
        AppUtils.runOnUiThreadAndWait(this, new Runnable() {
            @Override
            public void run() {
                GameSmartActivity.this.gameLevel = level;
                earphoneSportTime();
                startSport();
            }
        });
    }

    // Only creates the machine receiver. onResume registers it once, because it checks the field
    // for null, and DestoryBlueToothService unregisters it.
    public void RegisterBroadcastReceiver() {
        this.bicycleReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                EmptyLogger.log("RegisterBroadcastReceiver  125:  " + GameSmartActivity.this.bleConnected);
                String action = intent.getAction();
                // Connection changes only update bleConnected and push the new status to the page.
                if ("com.ant.bluetooth.bicycle.ACTION_GATT_CONNECTED".equals(action)) {
                    EmptyLogger.log("RegisterBroadcastReceiver  连接上了:  ");
                    GameSmartActivity.this.bleConnected = true;
                    GameSmartActivity.this.abortSport();
                } else if ("com.ant.bluetooth.bicycle.ACTION_GATT_DISCONNECTED".equals(action)) {
                    GameSmartActivity.this.bleConnected = false;
                    GameSmartActivity.this.abortSport();
                    EmptyLogger.log("RegisterBroadcastReceiver  未连接 ");
                    GameSmartActivity.this.updateConnectionState(R.string.disconnected);
                } else if ("com.ant.bluetooth.bicycle.ACTION_GATT_SERVICES_DISCOVERED".equals(action)) {
                    try {
                        // Discovery selects the notify and command characteristics. Until this has
                        // run, sendCommand has no characteristic and writes nothing.
                        GameSmartActivity.this.displayGattServices(GameSmartActivity.bicycleService.getServices());
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                } else if ("com.ant.bluetooth.bicycle.ACTION_DATA_AVAILABLE".equals(action)) {
                    // Data also marks the link as connected. Frames are parsed only after a game
                    // has started, and the parser is chosen by sportMode.
                    GameSmartActivity.this.bleConnected = true;
                    String data = intent.getStringExtra("com.ant.bluetooth.bicycle.EXTRA_DATA");
                    EmptyLogger.log(GameSmartActivity.this.sportStarted + "  RegisterBroadcastReceiver  data：  " + data);
                    DebugLog.log(GameSmartActivity.this.gearRatio + "   " + GameSmartActivity.this.gearRatio2 + "   ccccccccccccccccc  " + data);
                    if (GameSmartActivity.this.sportStarted) {
                        if (GameSmartActivity.this.sportMode.equals("4")) {
                            GameSmartActivity.this.parseBicycleFrame(data);
                        } else {
                            GameSmartActivity.this.parseBicycleFrameOther(data);
                        }
                    }
                }
            }
        };
    }

    @SuppressLint("SetJavaScriptEnabled")
    public void notifyBleStatus() {
        DebugLog.log("h555555 蓝牙状态变化22222 ：" + this.bleConnected);
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                GameSmartActivity.this.webView.loadUrl("javascript:APP_BLEStatus('" + (GameSmartActivity.this.bleConnected ? "1" : "0") + "')");
            }
        });
    }

    // The message argument is ignored; the page can only close the screen.
    @JavascriptInterface
    public void backToAndroid(String msg) {
        finish();
    }

    // Sends the current counters to the page's APP_SendBLEData on the UI thread. The page receives
    // the level, device type, kcal, revolutions, distance, counted seconds, speed, cadence, heart
    // rate, pull (as "lali"), resistance, target resistance, direction and keyboard state.
    @SuppressLint("SetJavaScriptEnabled")
    public void sendGameData() {
        try {
            JSONObject jsonObj = new JSONObject();
            jsonObj.put("gameLevel", this.gameLevel);
            jsonObj.put("deviceTypeID", this.deviceTypeId);
            jsonObj.put("sumKcal", this.kcalText);
            jsonObj.put("sumCircle", this.totalRevolutions);
            jsonObj.put("sumDistance", this.distanceText);
            jsonObj.put("sumTime", this.sportSeconds);
            jsonObj.put("speed", this.speedText);
            jsonObj.put("rpm", this.cadence);
            jsonObj.put("heart", this.heartRate);
            jsonObj.put("lali", this.balance);
            jsonObj.put("resistance", this.resistanceText);
            jsonObj.put("targetResistance", this.targetResistanceText);
            jsonObj.put("direction", this.directionState);
            jsonObj.put("keyboard", this.keyboardState);
            DebugLog.log("QQQQQQQQQQQQQQQQ  " + jsonObj.toString());
            final JSONObject dd = jsonObj;
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // The JSON text is embedded inside a single-quoted JavaScript string, so the
                    // page receives it as a string to parse.
                    GameSmartActivity.this.webView.loadUrl("javascript:APP_SendBLEData('" + dd + "')");
                    EmptyLogger.log(" 发送=====  222222  成功" + dd);
                }
            });
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    // Removes every cookie held for the app's WebViews. Exceptions are printed and swallowed.
    public void clearWebViewCache() {
        try {
            CookieSyncManager.createInstance(this);
            CookieManager.getInstance().removeAllCookie();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    // Connects to the stored machine address and queues the stop command, but only while
    // bleConnected is false. Failures, including a null service, are printed and swallowed.
    public void connectDevice() {
        if (!this.bleConnected) {
            try {
                bicycleService.connect(this.deviceAddress);
                sendCommand(this.stopCommand);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    public void connectHeartDevice() {
        try {
            DebugLog.log(",,,,,,   8880  ");
            if (this.heartDeviceAddress != null) {
                DebugLog.log(",,,,,,   8880 VVVVVVVV ");
                heartService.connect(this.heartDeviceAddress);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 结束
     */
    public void endGame() {
        // Scoring and upload run on the UI thread through AppUtils.runOnUiThreadAndWait. The
        // screen then returns to portrait.
        AppUtils.runOnUiThreadAndWait(this, new Runnable() {
            @Override
            public void run() {
                finishSession();
            }
        });
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
    }

    // Disconnects the band, unregisters heartReceiver and unbinds. The address is set to null, so
    // a later connectHeartDevice does nothing. A failure in an early step skips the rest.
    public void destoryHeartBlueToothService() {
        try {
            unConnectHeartDevice();
            unregisterReceiver(this.heartReceiver);
            unbindService(this.heartConnection);
            heartService = null;
            this.heartDeviceAddress = null;
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    // Bridge entry for a 3D game's result. totalTimes is "minutes:seconds", so "10:30" gives 630
    // s. Results need a distance of at least 0.1 and more than 5 s. For example, 3.5 km in 630 s
    // averages 3.5 × 3600 / 630 = 20.0. Averages above 50 only show a toast, and lower ones are
    // uploaded. The stop command and counter reset always follow.
    @JavascriptInterface
    public void getUnity3DSportResult(String startTime, String distance, String totalTimes, String kcal, String endTime, String venueId) {
        this.sportStarted = false;
        String[] times = totalTimes.split(":");
        int totalSeconds = (Integer.valueOf(times[0]).intValue() * 60) + Integer.valueOf(times[1]).intValue();
        if (Double.parseDouble(distance) >= 0.1d && totalSeconds > 5) {
            NumberFormat decimalFormat = AppUtils.oneDecimalFormat;
            String avgSpeed = decimalFormat.format(Double.valueOf(distance).doubleValue() * 3600.0d / totalSeconds);
            if (Double.valueOf(distance).doubleValue() * 3600.0d / totalSeconds > 50.0d) {
                AppUtils.showToastThrottled(getResources().getString(R.string.sport_run_quick));
            } else {
                // The last argument is revolutions per minute over the reported time. For example,
                // 630 revolutions in 630 s give 60.
                BicycleUploader.upload(new BicycleUploadBean(venueId, distance, kcal, "" + this.totalRevolutions, "" + totalSeconds, DateUtils.dateTimeToUtc(startTime), DateUtils.dateTimeToUtc(endTime), this.sportMode, avgSpeed, "", "" + ((int) (this.totalRevolutions * 1.0F / totalSeconds * 60.0F))));
            }
            DebugLog.log("ssssssssssssss   street 运动结束 startTime: " + startTime + " distance: " + distance + " totalTimes: " + totalTimes + " kcal: " + kcal + " end " + endTime);
        }
        sendCommand(this.stopCommand);
        this.sessionTicks = 0;
        this.totalRevolutions = 0;
        this.lapCount = 0;
    }

    // Returns a fixed default avatar address when the stored image value is null, empty or the
    // text "null". Otherwise the stored value is appended to a fixed base address.
    public String getUserAvatar() {
        String imgurl = new SportDataDao().getUserField("imageUrl");
        if (imgurl == null || "".equals(imgurl) || "null".equals(imgurl)) {
            return "https://rest.fitgame.example/avatar/default_avatar.png";
        }
        return "https://media.fitgame.example/" + imgurl;
    }

    // Shows a non-cancelable alert whose OK button closes the activity. Because interruptShown is
    // set here, only the first call shows anything.
    public void interruptDialog(String alertMsg) {
        if (!this.interruptShown) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this).setTitle(getString(R.string.alert)).setMessage(alertMsg).setPositiveButton(getString(R.string.str_ok), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                    GameSmartActivity.this.finish();
                }
            });
            builder.setCancelable(false);
            builder.show();
            this.interruptShown = true;
        }
    }

    // Per-frame statistics for every layout except 205. Heart data counts once the rate exceeds
    // 50. Each frame after the first counted second adds one line to sportRecords. While heart
    // data is active, the frame also updates peak and average heart rate, balance statistics for
    // device type 205, and the zone time since the previous frame.
    public void recordSportSample() {
        if (this.heartRate > 50 && !this.heartActive) {
            this.heartActive = true;
        }

        if (this.sportSeconds > 0) {
            double allTime = (DateUtils.getCurrentMillis() - this.startTime) * 0.001F;
            double tempTime = (DateUtils.getCurrentMillis() - this.lastTickTime) * 0.001F;
            // lastTickTime moves on every call, so each zone is credited with the gap between
            // consecutive frames.
            this.lastTickTime = DateUtils.getCurrentMillis();
            DebugLog.log("WWWWWEEEEEEEEEEEE  44444  tempAllTime: " + allTime + "   tempTime: " + tempTime + "   ");
            this.lastRevolutions = this.totalRevolutions;
            // The sportRecords line that follows has the form "seconds,cadence,revolutions,heart".
            // For example: "42.0,30,500,95".
            if (this.cadence > this.maxRpm) {
                this.maxRpm = this.cadence;
            }

            // 单坐标数据
            sportRecords.add(this.oneDecimalFormat.format(allTime) + "," + this.cadence + "," + this.totalRevolutions + "," + this.heartRate);

            // 心率区间统计
            if (this.heartActive) {
                DebugLog.log("EEEEEEEEEEEE666666  maxHeart: " + this.peakHeartRate + ",实时heart：" + this.heartRate);
                if (this.heartRate > this.peakHeartRate) {
                    this.peakHeartRate = this.heartRate;
                }
                DebugLog.log("EEEEEEEEEEEE666666  maxFrequency: " + this.maxRpm + "," + (this.totalRevolutions - this.lastRevolutions));
                if (this.heartRate > 0) {
                    this.heartSum += this.heartRate;
                    this.avgHeartRate = (int) (this.heartSum / ++this.heartSamples);
                }
                // Balance averages count only positive pulls. maxBalance keeps the highest pull
                // seen.
                if (this.deviceTypeId.equals("205")) {
                    // 平均平衡度
                    int pull = this.balance;
                    if (pull > 0) {
                        this.balanceSum += pull;
                        this.avgBalance = (int) (this.balanceSum / ++this.balanceSamples);
                    }
                    // 逐步计算maxBalance
                    if (pull > this.maxBalance) {
                        this.maxBalance = pull;
                    }
                }

                // 分级统计【 0.5-0.6 0.6-0.7 0.7-0.8 0.8-0.9 0.9-1.0】
                int currentHeart = this.heartRate;
                // With maxHeartRate 160, the zone limits are 80, 96, 112, 128, 144 and 160. A rate
                // of 130 falls in the 128–144 band and adds to fatBurnTimer.
                if (currentHeart > this.maxHeartRate * 0.5 && currentHeart <= this.maxHeartRate * 0.6) {
                    this.warmUpTimer += tempTime;
                } else if (currentHeart > this.maxHeartRate * 0.6 && currentHeart <= this.maxHeartRate * 0.7) {
                    this.hiitTimer += tempTime;
                } else if (currentHeart > this.maxHeartRate * 0.7 && currentHeart <= this.maxHeartRate * 0.8) {
                    this.aerobicTimer += tempTime;
                } else if (currentHeart > this.maxHeartRate * 0.8 && currentHeart <= this.maxHeartRate * 0.9) {
                    this.fatBurnTimer += tempTime;
                } else if (currentHeart > this.maxHeartRate * 0.9 && currentHeart <= this.maxHeartRate * 1.0) {
                    this.maxEffortTimer += tempTime;
                }
            }
        }
    }

    // Sets up the full-screen page and the Bluetooth links. The intent must supply "deviveId",
    // "deviceTypeID" and "gameType". The mode then chooses the stored machine address, and in mode
    // 4 the gear ratios and game name. The two MAC octets for the checksum are parsed from the
    // address. Binding and connecting come last.
    @Override
    @SuppressLint("NewApi")
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        EmptyLogger.log("oncreate 186");
        userInfo = new SportDataDao();
        // requestWindowFeature must come before setContentView, so the window flags and the
        // no-title feature are set first.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON, WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.activity_game_smart);
        AppUtils.hideNavigationBar(this);
        this.webView = (WebView) findViewById(R.id.map_webview);

        // sportMode replaces its default here, and every later branch compares it with .equals. A
        // missing extra therefore fails at the first comparison.
        this.sportMode = getIntent().getStringExtra("deviveId");
        this.deviceTypeId = getIntent().getStringExtra("deviceTypeID");
        this.gameType = getIntent().getStringExtra("gameType");
        DebugLog.log("h555555555====  " + this.deviceTypeId);
        DebugLog.log("QQQQQQQQQQQQ   oncreate");
        // Replaces the default page address with one that carries gameType and deviceTypeID as
        // query parameters. uploadWebview loads it next.
        this.gameUrl = "https://apis.fitgame.example/game/4987653/gameCenter/index.html?gameType=" + this.gameType + "&platformType=android&fromApp=FitRide&debug=false&deviceTypeID=" + this.deviceTypeId;

        uploadWebview();

        // The heart-zone ceiling comes from AvatarUtils.getAvatarSize() instead of the default
        // 160.
        this.maxHeartRate = AvatarUtils.getAvatarSize();

        // Gear levels -1 to -4 map to the fixed pairs (0.25, 1), (1, 1), (6, 6) and (1, 4). Any
        // other level n gives (n, 2n), so level 3 gives 3 and 6.
        if (this.sportMode.equals("4")) {
            this.deviceAddress = SettingsStore.getInstance().getBoatBleAdress();
            this.gearLevel = SettingsStore.getInstance().getBoatNum();
            if (this.gearLevel == -1) {
                this.gearRatio = 0.25f;
                this.gearRatio2 = 1.0f;
            } else if (this.gearLevel == -2) {
                this.gearRatio = 1.0f;
                this.gearRatio2 = 1.0f;
            } else if (this.gearLevel == -3) {
                this.gearRatio = 6.0f;
                this.gearRatio2 = 6.0f;
            } else if (this.gearLevel == -4) {
                this.gearRatio = 1.0f;
                this.gearRatio2 = 4.0f;
            } else {
                this.gearRatio = (float) this.gearLevel;
                this.gearRatio2 = (float) (this.gearLevel * 2);
            }

            if (this.deviceTypeId.equals("205")) {
                this.gameName = getString(R.string.sport_row_machine);
            } else if (this.deviceTypeId.equals("200")) {
                this.gameName = getString(R.string.sport_slide_machine);
            }
        } else if (this.sportMode.equals("2")) {
            this.deviceAddress = SettingsStore.getInstance().getBleAdress();
            if (this.deviceTypeId.equals("100")) {
                this.gameName = getString(R.string.sport_slide_machine);
            }
        } else if (this.sportMode.equals("6")) {
            this.deviceAddress = SettingsStore.getInstance().getStepperBleAdress();
        } else if (this.sportMode.equals("7")) {
            this.deviceAddress = SettingsStore.getInstance().getEllipticableBleAdress();
            if (this.deviceTypeId.equals("300")) {
                this.gameName = getString(R.string.sport_slide_machine);
            }
        } else if (this.sportMode.equals("3")) {
            this.deviceAddress = SettingsStore.getInstance().getTreadmillBleAdress();
            if (this.deviceTypeId.equals("400")) {
                this.gameName = getString(R.string.sport_slide_machine);
            }
        }

        EmptyLogger.log("deviveId:" + this.sportMode + " deviceTypeID: " + this.deviceTypeId + "  gameType:" + this.gameType);
        // the last two bytes of the MAC address take part in the frame checksum
        this.macOctetFirst = Integer.parseInt(NumberBaseUtils.convertToDecimal(this.deviceAddress.split(":")[4], 16));
        this.macOctetSecond = Integer.parseInt(NumberBaseUtils.convertToDecimal(this.deviceAddress.split(":")[5], 16));
        EmptyLogger.log("adress:" + this.deviceAddress + " strMac1: " + this.macOctetFirst + "  strMac2:" + this.macOctetSecond);

        // The services are bound first. The connect calls that follow depend on the static
        // services already existing; otherwise their failures are caught, and the service
        // callbacks connect once bound.
        initble();
        initHeartBLE();
        connectDevice();
        connectHeartDevice();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        DebugLog.log("QQQQQQQQQQQQ   onDestroy");
        // Callbacks are removed before the handler is set to null. This stops both RSSI pollers
        // and any pending command retries, and sendCommand checks for null before posting again.
        handler.removeCallbacksAndMessages(null);
        handler = null;
        this.totalRevolutions = 0;
        this.lapCount = 0;
        this.sessionTicks = 0;
        DestoryBlueToothService();
        destoryHeartBlueToothService();
        // The timer and its task are both cancelled, so no further tick reaches sportSeconds.
        if (this.sportTimer != null) {
            this.sportTimer.cancel();
            this.sportTimer = null;
        }
        if (this.sportTimerTask != null) {
            this.sportTimerTask.cancel();
            this.sportTimerTask = null;
        }
        this.sportSeconds = 0;
        destroyWebView();
        clearWebViewCache();
    }

    // pauseTimers pauses JavaScript timers for every WebView in the process. onResume resumes
    // them.
    @Override
    protected void onPause() {
        super.onPause();
        DebugLog.log("QQQQQQQQQQQQ   onPause");
        if (this.webView != null) {
            this.webView.pauseTimers();
        }
    }

    // The machine receiver is created and registered only on the first resume. Later resumes only
    // restart the WebView timers.
    @Override
    public void onResume() {
        super.onResume();
        DebugLog.log("QQQQQQQQQQQQ   onResume");
        if (this.bicycleReceiver == null) {
            RegisterBroadcastReceiver();
            registerReceiver(this.bicycleReceiver, makeGattUpdateIntentFilter());
        }
        if (this.webView != null) {
            this.webView.resumeTimers();
        }
    }

    // Chooses between the band and the machine heart rate. With the band disconnected, the
    // machine's value is used (for example, 95). With the band connected but its rate still 0,
    // heartRate becomes 0. With both present, the setting isShowHeartLevel picks the band rate,
    // for example 110, over the machine's.
    public void updateHeartRate(int deviceRate) {
        if (this.heartBandRate == 0 || !this.heartConnected) {
            if (this.heartConnected) {
                this.heartRate = this.heartBandRate;
            } else {
                this.heartRate = deviceRate;
            }
        } else if (SettingsStore.getInstance().isShowHeartLevel()) {
            this.heartRate = this.heartBandRate;
        } else {
            this.heartRate = deviceRate;
        }
    }

    // Shows a non-cancelable dialog with a fixed message. Its only button dismisses it; the dialog
    // is kept in frequencyDialog.
    public void showCadenceWarning() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(getString(R.string.tips));
        builder.setMessage("\u7ecf\u7cfb\u7edf\u68c0\u6d4b\uff0c\u60a8\u7684\u5212\u8239\u6d46\u9891\u8fc7\u5feb\uff0c\u5df2\u8d85\u8fc7\u6b63\u5e38\u8303\u56f4\uff08\u6b63\u5e38\u6d46\u9891\u572815-45\u4e4b\u95f4\uff09\uff0c\u4e3a\u4e86\u60a8\u7684\u66f4\u597d\u7684\u4f53\u9a8c\uff0c\u60a8\u53ef\u4ee5\uff1a\n1.\u524d\u5f80\u6211\u7684->\u8bbe\u7f6e->\u5212\u8239\u673a\u8bbe\u7f6e\uff0c\u8c03\u6574\u76f8\u5173\u53c2\u6570\uff0c\u76f4\u81f3\u60a8\u7684\u8fd0\u52a8\u6d46\u9891\u5728\u6b63\u5e38\u8303\u56f4\u5185\u3002\n2.\u60a8\u53ef\u4ee5\u524d\u5f80APP\u5546\u57ce\uff0c\u8be6\u7ec6\u4e86\u89e3\u5212\u8239\u673a\u4e13\u7528\u624b\u67c4\uff0c\u83b7\u5f97\u66f4\u52a0\u7cbe\u51c6\u7684\u6570\u636e\u5206\u6790\u3002");
        builder.setCancelable(false);
        builder.setPositiveButton(getString(R.string.to_set), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        this.frequencyDialog = builder.create();
        this.frequencyDialog.show();
    }

    // Resets the live counters and the sample lists for a new game. It then opens the frame gate,
    // sends the stop command and pushes the connection status to the page. startTime and the
    // second counter are set by earphoneSportTime, which JS_StartGame calls just before this.
    public void startSport() {
        DebugLog.log("h555555 :JS_StartGame====666666 ");
        this.balance = 0;
        this.peakBalance = 0;
        this.kcalText = "0";
        this.totalRevolutions = 0;
        this.accumulatedEnergy = 0;
        this.sportStarted = true;
        this.sportRecords.clear();
        this.dataLog = "";
        sendCommand(stopCommand);
        abortSport();
    }

    // Writes a command to the machine's command characteristic. Nothing happens while
    // disconnected, before discovery has found the characteristic, or for an empty string.
    public void sendCommand(String command) {
        if (this.bleConnected) {
            DebugLog.log("sssss====  @@@    发：" + command);
            if (this.commandCharacteristic != null) {
                if (command.length() == 0) {
                    return;
                }
                if (!this.useBinaryCommand) {
                    // hex bytes separated by single spaces
                    int byteCount = command.length() / 3;
                    if (command.length() % 3 != 0) {
                        byteCount++;
                    }
                    byte[] value = new byte[byteCount];
                    int i = 0;
                    int index = 0;
                    while (i < command.length()) {
                        int j = i + 2;
                        if (j > command.length()) {
                            j = command.length();
                        }
                        String byteField = command.substring(i, j);
                        // One non-hex pair aborts the whole command without writing anything. Each
                        // parsed pair is cast to a signed byte, so A5 is stored as -91.
                        if (!is_hex_char(byteField)) {
                            return;
                        }
                        if (index >= byteCount) {
                            break;
                        }
                        value[index] = (byte) Integer.parseInt(byteField, 16);
                        i += 3;
                        index++;
                    }
                    if (this.commandCharacteristic != null) {
                        BicycleBluetoothService service = bicycleService;
                        // A rejected write is retried after 100 ms with no retry limit, and each
                        // retry is posted to handler.
                        if (service != null && !service.writeCharacteristicWithResult(this.commandCharacteristic, value, "")) {
                            final String retryCommand = command;
                            if (handler != null) {
                                handler.postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        sendCommand(retryCommand);
                                    }
                                }, 100L);
                            }
                            return;
                        }
                    }
                    return;
                }
                // The binary path writes the string's bytes in the platform default charset, with
                // no retry.
                byte[] value = new byte[command.length()];
                value = command.getBytes();
                bicycleService.writeCharacteristic(this.commandCharacteristic, value);
            }
        }
    }

    // Disconnects, then closes the GATT connection. Failures, including a null service, are
    // printed and swallowed.
    public void unConnectDevice() {
        try {
            bicycleService.disconnect();
            bicycleService.closeGatt();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    // Only disconnects the band; the service stays bound.
    public void unConnectHeartDevice() {
        try {
            if (heartService != null) {
                heartService.disconnect();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void updateConnectionState(int resourceId) {
    }

    // Keeps navigation on the game's own scheme and host inside the WebView. Other links go to the
    // system. A load error hides the view.
    private class GameWebViewClient extends WebViewClient {
        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
        }

        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            super.onReceivedError(view, errorCode, description, failingUrl);
            // After an error the WebView is hidden and nothing in this class shows it again.
            GameSmartActivity.this.webView.setVisibility(View.GONE);
        }

        /**
         * Returning true in both cases means the WebView never loads the URL itself. Same-origin
         * URLs are loaded explicitly; others open through an ACTION_VIEW intent, and any failure
         * to start one is printed and swallowed.
         */
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            if (isGameOrigin(url)) {
                view.loadUrl(url);
            } else {
                try {
                    GameSmartActivity.this.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            DebugLog.log("QQQQQQQ  " + url);
            return true;
        }

        /**
         * Compares scheme and host with gameUrl, ignoring case, port and path. A page under the
         * same host and scheme with another path returns true; a different host returns false, and
         * so does a null URL.
         */
        private boolean isGameOrigin(String url) {
            if (url == null || GameSmartActivity.this.gameUrl == null) {
                return false;
            }
            Uri target = Uri.parse(url);
            Uri game = Uri.parse(GameSmartActivity.this.gameUrl);
            return game.getScheme() != null && game.getScheme().equalsIgnoreCase(target.getScheme())
                    && game.getHost() != null && game.getHost().equalsIgnoreCase(target.getHost());
        }
    }

    // Runs on the Timer thread every second but posts the increment to the UI thread, where frame
    // parsing also updates cadence. Seconds with cadence 0 are not counted.
    private class SportTimerTask extends TimerTask {
        @Override
        public void run() {
            GameSmartActivity.this.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (GameSmartActivity.this.cadence != 0) {
                        GameSmartActivity.this.sportSeconds++;
                    }
                }
            });
        }
    }
}
