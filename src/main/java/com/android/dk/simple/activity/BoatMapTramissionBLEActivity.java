/*
 * Full-screen activity that hosts a WebView ride page and feeds it live readings from a BLE
 * fitness machine and an optional heart-rate sensor. onCreate sets up the WebView, picks the
 * machine address from the "deviveId" extra, and binds both BLE services. Broadcast receivers turn
 * GATT events into connection flags. Once riding has started, they also parse "FD xx"
 * notifications into speed, cadence, resistance, power, heart rate and max level fields. A
 * one-second SportTimerTask adds up distance and kcal from speed, resends the resistance, and
 * pushes a comma list to the page's obtainDataByBLE function. Public methods start a ride, change
 * resistance with hex commands and upload the finished session, and onDestroy stops the machine
 * and releases services and the WebView.
 */
package com.android.dk.simple.activity;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.JavascriptInterface;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import com.android.dk.simple.BaseAppcompatActivity;
import com.android.dk.simple.R;
import com.android.dk.simple.bean.BicycleUploadBean;
import com.android.dk.simple.ble.BicycleBluetoothService;
import com.android.dk.simple.ble.HeartBluetoothService;

import app.city.TransmissionBleJsBridge;
import app.database.SettingsStore;
import app.database.SportDataDao;
import gatt.BicycleUuidNames;
import gatt.HeartGattUuids;
import sport.BicycleUploader;
import app.util.AppUtils;
import app.util.DateUtils;
import app.util.HexFormatter;
import app.util.NumberBaseUtils;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

@SuppressLint("NewApi")
public class BoatMapTramissionBLEActivity extends BaseAppcompatActivity {
    /**
     * Bridge object that uploadWebview registers with the WebView under the name
     * "html_show_fingure"; it is built with this activity.
     */
    private TransmissionBleJsBridge jsBridge;
    WebView webview;

    /**
     * Formats speed and wattage with one decimal place, e.g. 12.34 becomes "12.3" and 0 becomes
     * "0.0".
     */
    DecimalFormat df = new DecimalFormat("#####0.0");

    String uid;
    /**
     * Last formatted speed from an "FD 1E" notification; it keeps its value between notifications
     * and is the first field pushed to the page.
     */
    String speed = "0.0";
    String rpm = "0";
    String heartrate;
    /**
     * Set from "FD 69" notifications and reset to "0.0" after each result is handled.
     */
    String wattage;
    String distance = "0.00";
    String kcal = "0";
    String pace = "0";
    /**
     * Running distance, raised every timer tick by speedForSecond/3600, so it is in the length
     * unit of the speed per hour.
     */
    double sportDistance;
    double sportKcal;
    /**
     * Latest speed after the cap at 60, read by the timer once per second for distance and kcal.
     */
    double speedForSecond;
    /**
     * Selects which saved machine address is used ("2" or "7"), and is sent as the equipment id in
     * the upload.
     */
    String deviveId = "2";

    /* 启动时间 */
    public String startTime = null;
    public String endTime;

    /**
     * Chosen in displayGattServices; sendCommand returns without writing while it is null, so
     * commands issued before service discovery are dropped.
     */
    private BluetoothGattCharacteristic mWriteCharacteristic;
    private BluetoothGattCharacteristic mNotifyCharacteristic;
    /**
     * Static reference set when the service binds, and cleared on unbind or service disconnect.
     */
    public static BicycleBluetoothService mBluetoothLeService;
    private ArrayList<ArrayList<BluetoothGattCharacteristic>> mGattCharacteristics = new ArrayList<>();
    public boolean mConnected = false;
    public Handler mHandler = new Handler();
    public BluetoothAdapter mBluetoothAdapter;
    public String address;
    public String deviceName;
    private final String LIST_NAME = "NAME";
    private final String LIST_UUID = "UUID";
    /**
     * Created lazily in onResume, so the receiver is built and registered only once per activity
     * instance.
     */
    private BroadcastReceiver mGattUpdateReceiver;

    /**
     * Commands are space-separated two-digit hex bytes, the format sendCommand parses; cmdStart
     * goes out when a ride starts, and cmdStop then cmdShowScreen go out in onDestroy.
     */
    public final String cmdStart = "fb 1e 01 01 02 fc";
    public final String cmdStop = "fb 1e 02 02 04 fc";
    public final String cmdShowScreen = "fb 1e 03 03 06 fc";
    public final String cmdHideScreen = "fb 1e 04 04 08 fc";
    public final String cmdLevel = "fb 2d 0a 0a 14 fc";


    /**
     * false sends commands as parsed hex bytes; true would send the command text's raw bytes.
     */
    boolean bicycle_ascii_mode = false;
    // 统计运动数据时间间隔
    private Timer earphoneTimer;
    private SportTimerTask earphoneTask;
    double timeDuration = 0;

    // 判断是否已开始骑行
    boolean isStartCount = false;
    public String currentConnectbleDeviceId;

    /**
     * Counters reset in onDestroy and after every result; sumCircle is the second value pushed to
     * the page.
     */
    long circle = 0;
    long sumCircle = 0;
    long upCircle = 0;
    int interruptTime = 0;
    /**
     * Becomes true the first time the page asks getBLESatatus.
     */
    boolean isIntoScence = false;

    public BoatMapTramissionBLEActivity() {
    }

    @Override
    @SuppressLint("NewApi")
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Keeps the display on for the whole ride while the activity is visible.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON, WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        // The layout must be set before findViewById, and uploadWebview dereferences webview right
        // away, so these three steps keep this order.
        setContentView(R.layout.water_map_tranmission);
        AppUtils.hideNavigationBar(this);
        webview = (WebView) findViewById(R.id.webviewGame);
        uploadWebview();
        // Only "2" and "7" choose an address; any other id leaves address null, and every connect
        // call then skips the machine.
        deviveId = getIntent().getStringExtra("deviveId");
        if (deviveId.equals("2")) {
            address = SettingsStore.getInstance().getBleAdress();
        } else if (deviveId.equals("7")) {
            address = SettingsStore.getInstance().getEllipticableBleAdress();
        }
        // bindService completes asynchronously, so this connectDevice may run before the service
        // exists. The exception is caught, and onServiceConnected then makes the connection
        // itself.
        initble();
        initHeartBLE();
        connectDevice();
    }

    /**
     * Disconnects, unregisters the receiver and unbinds inside one try, so a failure in an early
     * step skips the later ones, including clearing the fields.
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
     * Same teardown for the machine service; unregisterReceiver throws if onResume never
     * registered the receiver, and the catch then also skips the unbind.
     */
    public void DestoryBlueToothService() {
        try {
            unConnectDevice();
            unregisterReceiver(mGattUpdateReceiver);
            unbindService(mServiceConnection);
            mBluetoothLeService = null;
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Nulling the field makes later timer ticks and the delayed abort check skip their loadUrl
     * calls.
     */
    private void destroyWebView() {
        if (webview != null) {
            webview.removeAllViews();
            webview.destroy();
            webview = null;
        }
    }

    // 清除webview缓存
    public void clearWebViewCache() {
        try {
            CookieSyncManager.createInstance(this);
            CookieManager.getInstance().removeAllCookie();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Cancels the two RSSI loops; setting mHandler to null also stops sendCommand from
        // scheduling more write retries.
        mHandler.removeCallbacksAndMessages(null);
        mHandler = null;

        circle = 0;
        sumCircle = 0;
        upCircle = 0;
        // These writes happen only if the link is still up and a write characteristic was found;
        // otherwise sendCommand returns quietly.
        sendCommand(cmdStop);
        try {
            // Blocks the main thread for 100 ms so the stop command goes out before the screen
            // command.
            Thread.sleep(100);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        sendCommand(cmdShowScreen);
        // The services are released only after the final commands have been issued, because
        // sendCommand needs the bound service.
        DestoryBlueToothService();
        destoryHeartBlueToothService();

        if (earphoneTimer != null) {
            earphoneTimer.cancel();
            earphoneTimer = null;
        }
        if (earphoneTask != null) {
            earphoneTask.cancel();
            earphoneTask = null;
        }
        destroyWebView();
        clearWebViewCache();
    }

    /**
     * pauseTimers affects every WebView in the process, not just this one; onResume undoes it.
     */
    @Override
    protected void onPause() {
        super.onPause();
        if (webview != null)
            webview.pauseTimers();
    }

    @Override
    public void onResume() {
        super.onResume();
        // The machine receiver is registered here rather than in onCreate, so machine broadcasts
        // are received only after the first resume.
        if (mGattUpdateReceiver == null) {
            RegisterBroadcastReceiver();
            registerReceiver(mGattUpdateReceiver, makeGattUpdateIntentFilter());
        }

        if (webview != null) {
            webview.resumeTimers();
        }
    }

    @JavascriptInterface
    public void backToAndroid(String messge) {
        finish();
    }

    // ---BLE广播---
    public void RegisterBroadcastReceiver() {
        mGattUpdateReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                final String action = intent.getAction();
                if ("com.ant.bluetooth.bicycle.ACTION_GATT_CONNECTED".equals(action)) {
                    mConnected = true;
                } else if ("com.ant.bluetooth.bicycle.ACTION_GATT_DISCONNECTED".equals(action)) {
                    // A disconnect schedules abortSport's 10-second check, which tells the page
                    // only if the link is still down by then.
                    mConnected = false;
                    abortSport();
                    updateConnectionState(R.string.disconnected);
                } else if ("com.ant.bluetooth.bicycle.ACTION_GATT_SERVICES_DISCOVERED".equals(action)) {
                    try {
                        // mBluetoothLeService may be null here; the exception is caught and no
                        // characteristic is chosen.
                        displayGattServices(mBluetoothLeService.getServices());
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                } else if ("com.ant.bluetooth.bicycle.ACTION_DATA_AVAILABLE".equals(action)) {
                    // Incoming data proves the link is up, so the flag is set again even if no
                    // connected broadcast arrived.
                    mConnected = true;
                    updateConnectionState(R.string.connected);
                    // Notifications that arrive before isBiking starts a ride are dropped, not
                    // buffered.
                    if (isStartCount) {
                        dataProcess(intent);
                    }
                }
            }
        };
    }

    @SuppressLint("NewApi")
    @TargetApi(18)
    private void displayGattServices(List<BluetoothGattService> gattServices) {
        if (gattServices == null) {
            return;
        }
        String uuid;
        String unknownServiceString = getResources().getString(R.string.unknown_service);
        String unknownCharaString = getResources().getString(R.string.unknown_characteristic);
        ArrayList<HashMap<String, String>> gattServiceData = new ArrayList<>();
        ArrayList<ArrayList<HashMap<String, String>>> gattCharacteristicData = new ArrayList<>();
        mGattCharacteristics = new ArrayList<>();

        for (BluetoothGattService gattService : gattServices) {
            HashMap<String, String> currentServiceData = new HashMap<>();
            uuid = gattService.getUuid().toString();
            currentServiceData.put(LIST_NAME, BicycleUuidNames.lookup(uuid, unknownServiceString));
            currentServiceData.put(LIST_UUID, uuid);
            gattServiceData.add(currentServiceData);
            ArrayList<HashMap<String, String>> gattCharacteristicGroupData = new ArrayList<>();
            List<BluetoothGattCharacteristic> gattCharacteristics = gattService.getCharacteristics();
            ArrayList<BluetoothGattCharacteristic> charas = new ArrayList<>();
            for (BluetoothGattCharacteristic gattCharacteristic : gattCharacteristics) {
                charas.add(gattCharacteristic);
                HashMap<String, String> currentCharaData = new HashMap<>();
                uuid = gattCharacteristic.getUuid().toString();
                currentCharaData.put(LIST_NAME, BicycleUuidNames.lookup(uuid, unknownCharaString));
                currentCharaData.put(LIST_UUID, uuid);
                gattCharacteristicGroupData.add(currentCharaData);
                final int charaProp = gattCharacteristic.getProperties();
                // Property bits are tested with a mask, because one characteristic can have notify
                // and write together.
                if ((charaProp & BluetoothGattCharacteristic.PROPERTY_NOTIFY) > 0) {
                    if ((gattCharacteristic.getUuid().toString().compareToIgnoreCase(BicycleUuidNames.NOTIFY_UUID) == 0)
                            || (gattCharacteristic.getUuid().toString().compareToIgnoreCase(BicycleUuidNames.NOTIFY_UUID_ALT) == 0)) {
                        mNotifyCharacteristic = gattCharacteristic;
                        mBluetoothLeService.setNotification(gattCharacteristic, true);
                    }
                }
                if (((charaProp & BluetoothGattCharacteristic.PROPERTY_WRITE) > 0) || ((charaProp & BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE) > 0)) {
                    if ((gattCharacteristic.getUuid().toString().compareToIgnoreCase(BicycleUuidNames.WRITE_UUID) == 0)
                            || (gattCharacteristic.getUuid().toString().compareToIgnoreCase(BicycleUuidNames.WRITE_UUID_ALT) == 0)) {
                        mWriteCharacteristic = gattCharacteristic;
                    }
                }
            }
            mGattCharacteristics.add(charas);
            gattCharacteristicData.add(gattCharacteristicGroupData);
        }
    }

    /**
     * Turns a string like "fb 1e 01 01 02 fc" into bytes and writes them. Each byte must be two
     * hex digits followed by one separator character. If any pair is not hex, the whole command is
     * dropped. When the write reports failure, the same command is posted again after 100 ms. This
     * repeats until a write succeeds, the link drops, or onDestroy nulls mHandler.
     */
    public void sendCommand(String command) {
        if (!mConnected) return;
        if (mWriteCharacteristic == null) return;

        if (command.length() == 0) return;

        if (!bicycle_ascii_mode) {
            // For "fb 1e 01 01 02 fc", the length is 17, so 17/3 = 5 with remainder 2, which gives
            // 6 bytes.
            int szByte = command.length() / 3;
            if (command.length() % 3 != 0) szByte += 1;
            byte[] byteArray = new byte[szByte];
            int index = 0;
            for (int i = 0; i < command.length(); i = i + 3) {
                // The end index is clamped to the length, so a trailing single character such as
                // "f" is parsed as a one-digit byte.
                String singleByte = command.substring(i, ((i + 2) > command.length() ? command.length() : (i + 2)));
                if (!is_hex_char(singleByte)) return;
                if (index < szByte) {
                    // Casting keeps the low 8 bits, so "fb" (251) is stored as the signed byte -5.
                    byteArray[index] = (byte) Integer.parseInt(singleByte, 16);
                    index++;
                } else {
                    break;
                }
            }
            if (mWriteCharacteristic != null && mBluetoothLeService != null
                    && !mBluetoothLeService.writeCharacteristicWithResult(mWriteCharacteristic, byteArray, "")) {
                final String retry = command;
                if (mHandler != null) {
                    mHandler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            sendCommand(retry);
                        }
                    }, 100);
                }
            }
            return;
        }
        // Send ascii data
        byte[] byteArray = new byte[command.length()];
        byte[] buffer = command.getBytes();
        mBluetoothLeService.writeCharacteristic(mWriteCharacteristic, buffer);
    }

    /**
     * Accepts only ASCII hex digits of either case; an empty string passes because the loop never
     * runs.
     */
    public static boolean is_hex_char(String str) {
        for (int i = 0; i < str.length(); i++) {
            char c = str.charAt(i);
            if ((!((c >= '0') && (c <= '9'))) && (!((c >= 'a') && (c <= 'f'))) && (!((c >= 'A') && (c <= 'F')))) {
                return false;
            }
        }
        return true;
    }

    public void updateConnectionState(int id) {

    }

    /**
     * These action strings must match the ones compared in RegisterBroadcastReceiver, or events
     * are never delivered.
     */
    private IntentFilter makeGattUpdateIntentFilter() {
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.ant.bluetooth.bicycle.ACTION_GATT_CONNECTED");
        intentFilter.addAction("com.ant.bluetooth.bicycle.ACTION_GATT_DISCONNECTED");
        intentFilter.addAction("com.ant.bluetooth.bicycle.ACTION_GATT_SERVICES_DISCOVERED");
        intentFilter.addAction("com.ant.bluetooth.bicycle.ACTION_DATA_AVAILABLE");
        return intentFilter;
    }

    // 运动过程中收到的数据处理
    private void dataProcess(Intent intent) {
        String intentdata = intent.getStringExtra("com.ant.bluetooth.bicycle.EXTRA_DATA");
        String[] intentdataNumber = intentdata.split(" ");

        if (intentdata.startsWith("FD 1E")) {
            String com = intentdataNumber[2] + intentdataNumber[3];
            com = NumberBaseUtils.convertToDecimal(com, 16);
            double sp = Double.parseDouble(com) * 1.0 / 100.0;
            speedForSecond = sp;
            if (sp > 60) {
                sp = 60;
            }
            speedForSecond = sp;
            speed = df.format(sp);
        } else if (intentdata.startsWith("FD 2D")) {
            String com = intentdataNumber[2] + intentdataNumber[3];
            rpm = NumberBaseUtils.convertToDecimal(com, 16);
        } else if (intentdata.startsWith("FD 3C")) {
            String com = intentdataNumber[2];
            com = NumberBaseUtils.convertToDecimal(com, 16);
            resistance = Integer.valueOf(com);
        } else if (intentdata.startsWith("FD 69")) {
            String com = intentdataNumber[2] + intentdataNumber[3];
            com = NumberBaseUtils.convertToDecimal(com, 16);
            double sp = Double.parseDouble(com) * 1.0 / 10.0;
            wattage = df.format(sp);
        } else if (intentdata.startsWith("FD 78")) {
            String com = intentdataNumber[2];
            com = NumberBaseUtils.convertToDecimal(com, 16);
            // The machine's heart value is used only when heart display is off or the sensor is
            // not connected, so a connected sensor takes priority.
            if (!SettingsStore.getInstance().isShowHeartLevel() || !mHeartConnected) {
                heart = Integer.parseInt(com);
            }
        } else if (intentdata.startsWith("FD 5A")) {
            String com = intentdataNumber[2];
            com = NumberBaseUtils.convertToDecimal(com, 16);
            maxLevel = Integer.valueOf(com);
            getMaxLevel = true;
        }
    }

    //----BLE操作----
    private ServiceConnection mServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder service) {
            mBluetoothLeService = ((BicycleBluetoothService.BicycleBinder) service).getService();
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
     * Without the BLE feature it shows a toast and returns before binding, so no machine
     * connection is ever made. Otherwise it turns the adapter on if needed, binds the service, and
     * starts a 200 ms RSSI polling loop.
     */
    private void initble() {
        try {
            if (!getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
                Toast.makeText(this, R.string.ble_not_supported, Toast.LENGTH_SHORT).show();
                return;
            }
            BluetoothAdapter defaultAdapter = BluetoothAdapter.getDefaultAdapter();
            if (!defaultAdapter.isEnabled()) {
                defaultAdapter.enable();
            }
            Intent gattServiceIntent = new Intent(this, BicycleBluetoothService.class);
            bindService(gattServiceIntent, mServiceConnection, BIND_AUTO_CREATE);
            mHandler.postDelayed(runnable, 200);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Skips the machine when already connected, but always tries the heart sensor as well.
     */
    public void connectDevice() {
        if (!mConnected) {
            try {
                if (address != null)
                    mBluetoothLeService.connect(address);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        connectHeartDevice();
    }

    public void connectHeartDevice() {
        try {
            if (addressHeart != null)
                mHeartBluetoothService.connect(addressHeart);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Disconnects and then closes the GATT client; if the service is null the exception is caught.
     */
    public void unConnectDevice() {
        try {
            mBluetoothLeService.disconnect();
            mBluetoothLeService.closeGatt();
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

    public String getNicknameToUnity() {
        return SettingsStore.getInstance().getNickname();
    }

    // 一轮游戏结束后接收运动数据并上传
    @JavascriptInterface
    public void getUnity3DSportResult(String startTimeUnity, String distanceUnity, String timeStr, String sceneName, String endTimeUnity, String userIdUnity) {
        // Clearing the flag first stops the timer from adding more distance while the result is
        // handled.
        isStartCount = false;

        String[] timeArray = timeStr.split(":");
        // 运动时长
        int sportTime = Integer.valueOf(timeArray[0]) * 60 + Integer.valueOf(timeArray[1]);
        if (Double.parseDouble(distanceUnity) >= 0.1 && sportTime > 5) {
            // 配速
            String pace = AppUtils.oneDecimalFormat.format(Double.valueOf(distanceUnity) * 3600 / sportTime);
            if (Double.valueOf(distanceUnity) * 3600 / sportTime > 50.0) {
                // 如果配速大于50
                AppUtils.showToastThrottled(getResources().getString(R.string.sport_pace_too_fast));
            } else {
                // Uses the locally summed sportDistance, not distanceUnity, e.g. 5.0 gives
                // 5000/6.22 = 803.8, truncated to 803.
                String strokeCount = "" + (int) (sportDistance * 1000 / 6.22);
                // 时间，单位秒
                String sportTimeStr = "" + sportTime;
                String startTimeStr = DateUtils.dateTimeToUtc(startTimeUnity);
                String endTimeStr = DateUtils.dateTimeToUtc(endTimeUnity);
                // 设备id
                String sportEquipment = deviveId;
                // Same count per minute, e.g. 803.86/750*60 = 64.3, which gives 64.
                String strokeRate = "" + (int) ((sportDistance * 1000 / 6.22) / sportTime * 60);
                BicycleUploadBean uploadBean = new BicycleUploadBean(userIdUnity, distanceUnity, sceneName, strokeCount, sportTimeStr, startTimeStr, endTimeStr, sportEquipment, pace, "", strokeRate);
                BicycleUploader.upload(uploadBean);
            }
        }
        circle = 0;
        sumCircle = 0;
        upCircle = 0;
        sportDistance = 0;
        sportKcal = 0;
        distance = "0.0";
        kcal = "0";
        wattage = "0.0";
        resistance = 0;
        heart = 0;
    }

    /**
     * Reposts itself every 200 ms on mHandler; it stops only when onDestroy removes all callbacks.
     */
    final Runnable runnable = new Runnable() {
        @Override
        public void run() {
            if (mBluetoothLeService != null) {
                mBluetoothLeService.readRssi();
            }
            mHandler.postDelayed(this, 200);
        }
    };


    public String getAccountId() {
        return SettingsStore.getInstance().getAccountId();
    }

    /**
     * Besides reporting the link state, it marks that the page has entered the scene.
     */
    public boolean getBLESatatus() {
        isIntoScence = true;
        return mConnected;
    }

    public boolean getBluetoothState() {
        if (mBluetoothAdapter != null) {
            return mBluetoothAdapter.isEnabled();
        }
        return false;
    }

    /**
     * Registers the bridge, enables JavaScript and file access, turns off HTTP caching, and allows
     * an 8*1024*1024 = 8388608-byte app cache. The url field is declared lower down, but instance
     * initializers run before onCreate, so it is already set here.
     */
    private void uploadWebview() {
        jsBridge = new TransmissionBleJsBridge(this);
        WebSettings ws = webview.getSettings();
        webview.addJavascriptInterface(jsBridge, "html_show_fingure");
        ws.setJavaScriptEnabled(true);
        ws.setBuiltInZoomControls(true);
        ws.setAllowFileAccess(true);
        ws.setRenderPriority(WebSettings.RenderPriority.HIGH);
        ws.setCacheMode(WebSettings.LOAD_NO_CACHE);
        ws.setDomStorageEnabled(false);
        ws.setDatabaseEnabled(false);
        ws.setAppCacheEnabled(true);
        ws.setAppCacheMaxSize(8 * 1024 * 1024);
        webview.loadUrl(url);
        webview.setWebViewClient(new WebPageClient());
        // Consumes long presses so the page shows no selection or context menu.
        webview.setOnLongClickListener(new View.OnLongClickListener() {

            @Override
            public boolean onLongClick(View v) {
                return true;
            }
        });

    }

    /**
     * Keeps every navigation inside this WebView instead of handing it to another app.
     */
    private class WebPageClient extends WebViewClient {
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            view.loadUrl(url);
            return true;
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
        }

        @Override
        public void onReceivedError(WebView view, int errorCode, String note, String failingUrl) {
            // 错误页面显示
            super.onReceivedError(view, errorCode, note, failingUrl);
            // On a load error the whole WebView is hidden, using the activity's field rather than
            // the view argument.
            webview.setVisibility(View.GONE);
        }
    }

    /**
     * A null, empty or literal "null" image field gives the default avatar; otherwise the stored
     * value is appended to the file host as a relative path.
     */
    public String getUserAvatar() {
        SportDataDao sportDataDao = new SportDataDao();
        String headUrl = sportDataDao.getUserField("imageUrl");
        String url;
        if (headUrl == null || "".equals(headUrl) || "null".equals(headUrl)) {
            url = "https://static.fitness-app.example/avatar/default_avatar.png";
        } else {
            url = "https://files.fitness-app.example/" + headUrl;
        }
        return url;
    }

    public String getGameRounds() {
        return "" + SettingsStore.getInstance().getSceneCircle();
    }

    /**
     * getMaxLevelTime counts polling ticks, and getMaxLevel records that an "FD 5A" reply arrived.
     * maxLevel caps gearPlus and falls back to 24.
     */
    int getMaxLevelTime = 0;
    boolean getMaxLevel = false;
    int maxLevel = 24;

    //是否开始骑行
    public void isBiking(String biking) {
        isStartCount = Boolean.parseBoolean(biking);
        abortSport();
        connectDevice();
        connectHeartDevice();
        earphoneSportTime();
    }

    float baseBoatSpm = 4;
    float baseBoatNum = 2;

    String url = "https://web.fitness-app.example/bikeMap/index.html";

    // 储存当前阻力
    int resistance = 0;
    int lastSlope = 0;

    /**
     * Stops at 0; the level changes even before a ride, but a command goes out only while riding.
     * The command carries the level in two fields and twice the level in the next one.
     */
    public void gearMinus() {
        if (resistance <= 0) {
            return;
        }
        resistance--;
        if (isStartCount) {
            sendCommand("fb 2d " + HexFormatter.toHex(resistance) + " " + HexFormatter.toHex(resistance) + " " + HexFormatter.toHex(resistance * 2) + " fc");
        }
    }

    /**
     * Raises the level by one up to maxLevel, which is 24 unless the machine reported another
     * maximum.
     */
    public void gearPlus() {
        if (resistance < maxLevel) {
            resistance++;
            if (isStartCount) {
                sendCommand("fb 2d " + HexFormatter.toHex(resistance) + " " + HexFormatter.toHex(resistance) + " " + HexFormatter.toHex(resistance * 2) + " fc");
            }
        }
    }

    // 存储当前阻力
    public void sceneCurrentGradient(String text) {
        int slope = Integer.parseInt(text);
        int level = (slope + 40) / 5;
        resistance = Math.max(1, Math.min(16, level));
        if (lastSlope != slope) {
            // 如果跟上次请求不同
            lastSlope = slope;
            if (level <= 1) {
                resistance = 1;
            } else if (level >= 16) {
                resistance = 16;
            }
            // 并且已开始骑行
            if (isStartCount) {
                // 发送蓝牙信号到单车来修改阻力
                sendCommand("fb 2d " + HexFormatter.toHex(resistance) + " " + HexFormatter.toHex(resistance) + " " + HexFormatter.toHex(resistance * 2) + " fc");
            }
        }
    }

    /**
     * Sends the start command, records the start time, and cancels any earlier timer. It then runs
     * a new SportTimerTask at once and every 1000 ms. Finally it blocks the calling thread 300 ms
     * before sending a fixed level command.
     */
    private void earphoneSportTime() {
        sendCommand(cmdStart);
        startTime = DateUtils.getCurrentDateTime();
        if (earphoneTimer != null) {
            earphoneTimer.cancel();
        }
        earphoneTimer = new Timer();
        earphoneTask = new SportTimerTask();
        earphoneTimer.schedule(earphoneTask, 0, 1000);
        try {
            Thread.sleep(300);
            // 当前档按照设置在单车上来显示
            sendCommand("fb 2d 0c 0c 18 fc");
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

    /**
     * Each tick runs on the main thread and first resends the current resistance, even when no
     * ride is running. While riding, it adds speed/3600 to distance, e.g. 18.0 adds 0.005 per
     * second. It adds (speed*1000/3600/6.22)*(resistance/100+1)*0.05 to kcal, e.g. speed 18 and
     * resistance 10 give 0.8039*1.1*0.05 = 0.0442 per second.
     */
    private class SportTimerTask extends TimerTask {
        @Override
        public void run() {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    sendCommand("fb 2d " + HexFormatter.toHex(resistance) + " " + HexFormatter.toHex(resistance) + " " + HexFormatter.toHex(resistance * 2) + " fc");
                    if (isStartCount) {
                        sportDistance = sportDistance + (speedForSecond / 3600);
                        distance = AppUtils.twoDecimalFormat.format(sportDistance);
                        sportKcal = sportKcal + (speedForSecond * 1000 / 3600 / 6.22) * (1.0f * resistance / 100.0 + 1) * 0.05;
                        kcal = "" + (int) sportKcal;

                        // Until an "FD 5A" reply arrives, it sends the "fb 3c" command on up to 11
                        // ticks, pausing 100 ms on the main thread each time. After that, maxLevel
                        // is forced to 24.
                        if (getMaxLevelTime <= 10) {
                            if (!getMaxLevel) {
                                getMaxLevelTime++;
                                try {
                                    Thread.sleep(100);
                                } catch (InterruptedException e) {
                                    e.printStackTrace();
                                }
                                sendCommand("fb 3c 01 01 02 fc");
                            }
                        } else if (!getMaxLevel) {
                            maxLevel = 24;
                        }
                        // The page receives eight values in this fixed order: speed, sumCircle,
                        // kcal, distance, rpm, heart, resistance, wattage.
                        String path = "javascript:obtainDataByBLE('" + speed + "," + sumCircle + "," + kcal + "," + distance + "," + rpm + "," + heart + "," + resistance + "," + wattage + "')";
                        if (webview != null) {
                            webview.loadUrl(path);
                        }
                    }
                }
            });
        }
    }

    private IntentFilter heartIntentFilter() {
        final IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.bluetooth.yej.heart.ACTION_GATT_CONNECTED");
        intentFilter.addAction("com.bluetooth.yej.heart.ACTION_GATT_DISCONNECTED");
        intentFilter.addAction("com.bluetooth.yej.heart.ACTION_GATT_SERVICES_DISCOVERED");
        intentFilter.addAction("com.bluetooth.yej.heart.ACTION_DATA_AVAILABLE");
        return intentFilter;
    }

    //----BLE操作----
    private ServiceConnection mHeartServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder service) {
            mHeartBluetoothService = ((HeartBluetoothService.HeartBinder) service).getService();
            mHeartBluetoothService.initialize();
            if (addressHeart != null)
                mHeartBluetoothService.connect(addressHeart);
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            mHeartBluetoothService = null;
        }
    };

    /**
     * Unlike the machine receiver, this one is registered at once, so it and the heart service are
     * set up together here.
     */
    private void initHeartBLE() {
        addressHeart = SettingsStore.getInstance().getHeartBleAdress();
        Intent gattServiceIntent = new Intent(this, HeartBluetoothService.class);
        bindService(gattServiceIntent, mHeartServiceConnection, BIND_AUTO_CREATE);
        mHandler.postDelayed(runnableHeart, 200);
        registerReceiver(mHeartGattUpdateReceiver, heartIntentFilter());
    }

    /**
     * Sensor data arrives as decimal text and is used only when heart display is on. Otherwise the
     * machine's "FD 78" value drives heart. A non-numeric extra throws NumberFormatException.
     */
    private BroadcastReceiver mHeartGattUpdateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("com.bluetooth.yej.heart.ACTION_GATT_CONNECTED".equals(action)) {
                mHeartConnected = true;
            } else if ("com.bluetooth.yej.heart.ACTION_GATT_DISCONNECTED".equals(action)) {
                mHeartConnected = false;
            } else if ("com.bluetooth.yej.heart.ACTION_GATT_SERVICES_DISCOVERED".equals(action)) {
                try {
                    displayHeartGattServices(mHeartBluetoothService.getServices());
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else if ("com.bluetooth.yej.heart.ACTION_DATA_AVAILABLE".equals(action)) {
                mHeartConnected = true;
                if (SettingsStore.getInstance().isShowHeartLevel()) {
                    heart = Integer.parseInt(intent.getStringExtra("com.bluetooth.yej.heart.EXTRA_DATA").trim());
                }
            }
        }
    };

    @SuppressLint("NewApi")
    @TargetApi(18)
    private void displayHeartGattServices(List<BluetoothGattService> gattServices) {
        if (gattServices == null) {
            return;
        }
        String uuid;
        String unknownServiceString = getResources().getString(R.string.unknown_service);
        String unknownCharaString = getResources().getString(R.string.unknown_characteristic);
        ArrayList<HashMap<String, String>> gattServiceData = new ArrayList<>();
        ArrayList<ArrayList<HashMap<String, String>>> gattCharacteristicData = new ArrayList<>();
        mHeartGattCharacteristics = new ArrayList<>();

        for (BluetoothGattService gattService : gattServices) {
            HashMap<String, String> currentServiceData = new HashMap<>();
            uuid = gattService.getUuid().toString();
            currentServiceData.put(LIST_NAME, HeartGattUuids.lookup(uuid, unknownServiceString));
            currentServiceData.put(LIST_UUID, uuid);
            gattServiceData.add(currentServiceData);
            ArrayList<HashMap<String, String>> gattCharacteristicGroupData = new ArrayList<>();
            List<BluetoothGattCharacteristic> gattCharacteristics = gattService.getCharacteristics();
            ArrayList<BluetoothGattCharacteristic> charas = new ArrayList<>();
            for (BluetoothGattCharacteristic gattCharacteristic : gattCharacteristics) {
                charas.add(gattCharacteristic);
                HashMap<String, String> currentCharaData = new HashMap<>();
                uuid = gattCharacteristic.getUuid().toString();
                currentCharaData.put(LIST_NAME, HeartGattUuids.lookup(uuid, unknownCharaString));
                currentCharaData.put(LIST_UUID, uuid);
                gattCharacteristicGroupData.add(currentCharaData);
                final int charaProp = gattCharacteristic.getProperties();
                //PROPERTY_NOTIFY（可通知的characteristic）
                if ((charaProp & BluetoothGattCharacteristic.PROPERTY_NOTIFY) > 0) {
                    if ((gattCharacteristic.getUuid().toString().compareToIgnoreCase(HeartGattUuids.NOTIFY_UUID) == 0)) {
                        mHeartNotifyCharacteristic = gattCharacteristic;
                        mHeartBluetoothService.setNotification(gattCharacteristic, true);
                    }
                }

                //PROPERTY_WRITE(可写的characteristic)
                //PROPERTY_WRITE_NO_RESPONSE(可写的characteristic，并且写操作没有反馈
                if (((charaProp & BluetoothGattCharacteristic.PROPERTY_WRITE) > 0) || ((charaProp & BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE) > 0)) {
                    if ((gattCharacteristic.getUuid().toString().compareToIgnoreCase(HeartGattUuids.WRITE_UUID) == 0)) {
                        mHeartWriteCharacteristic = gattCharacteristic;
                    }
                }

            }
            mHeartGattCharacteristics.add(charas);
            gattCharacteristicData.add(gattCharacteristicGroupData);
        }
    }

    /**
     * Last heart rate pushed to the page; it is reset to 0 after each result.
     */
    int heart = 0;
    private BluetoothGattCharacteristic mHeartWriteCharacteristic;
    private BluetoothGattCharacteristic mHeartNotifyCharacteristic;
    private ArrayList<ArrayList<BluetoothGattCharacteristic>> mHeartGattCharacteristics = new ArrayList<>();
    public static HeartBluetoothService mHeartBluetoothService;
    public boolean mHeartConnected = false;
    /**
     * Replaced by the saved address in initHeartBLE; only a null value makes connect calls skip.
     */
    public String addressHeart = "";

    /**
     * Parses commands the same way as sendCommand, but makes a single write with no retry on
     * failure.
     */
    public void sendCommandForHeart(String command) {
        if (!mHeartConnected) return;
        if (mHeartWriteCharacteristic == null) return;

        if (command.length() == 0) return;
        if (!bicycle_ascii_mode) {
            int szByte = command.length() / 3;
            if (command.length() % 3 != 0) szByte += 1;
            byte[] byteArray = new byte[szByte];
            int index = 0;
            for (int i = 0; i < command.length(); i = i + 3) {
                String singleByte = command.substring(i, ((i + 2) > command.length() ? command.length() : (i + 2)));
                if (!is_hex_char(singleByte)) return;
                if (index < szByte) {
                    byteArray[index] = (byte) Integer.parseInt(singleByte, 16);
                    index++;
                } else {
                    break;
                }
            }
            if (mHeartWriteCharacteristic != null && mHeartBluetoothService != null) {
                mHeartBluetoothService.writeCharacteristic(mHeartWriteCharacteristic, byteArray);
            }
            return;
        }
        // Send ascii data
        byte[] byteArray = new byte[command.length()];
        byte[] buffer = command.getBytes();
        mHeartBluetoothService.writeCharacteristic(mHeartWriteCharacteristic, buffer);
    }

    /**
     * Second 200 ms RSSI loop on the same handler, also stopped by onDestroy.
     */
    Runnable runnableHeart = new Runnable() {
        @Override
        public void run() {
            if (mHeartBluetoothService != null) {
                mHeartBluetoothService.readRssi();
            }
            mHandler.postDelayed(this, 200);
        }
    };

    // 异常退出
    private void abortSport() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Handler handler = new Handler();
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        // 如果是断线退出的话就等待10秒钟
                        if (!mConnected && webview != null) {
                            webview.loadUrl("javascript:abortCountToUnity()");
                        }
                    }
                }, 10000);
            }
        });
    }


}
