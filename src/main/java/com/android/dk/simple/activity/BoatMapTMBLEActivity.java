/*
 * Shows a full-screen web page and feeds it live readings from a Bluetooth LE exercise machine
 * and, optionally, a separate heart-rate sensor. onCreate loads the page and binds
 * BicycleBluetoothService and HeartBluetoothService. Each binding callback connects to a stored
 * address, and the services then report back through broadcasts that two receivers handle. Machine
 * packets are parsed in dataProcess and passed to the page through a javascript call. The page
 * calls back to start a ride, change resistance or submit a result for upload. Shared fields such
 * as mConnected, mHeartConnected, heart, resistance and sumCircle tie these paths together, and
 * onDestroy tears everything down.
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
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.view.View;
import android.view.WindowManager;
import android.view.Window;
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

import app.database.SettingsStore;
import app.database.SportDataDao;
import app.city.TmBleJsBridge;
import app.util.AppUtils;
import app.util.DateUtils;
import app.util.DebugLog;

import gatt.BicycleUuidNames;
import gatt.HeartGattUuids;
import sport.BicycleUploader;

import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

@SuppressLint("NewApi")
public class BoatMapTMBLEActivity extends BaseAppcompatActivity {
    /**
     * Formats speed with at least one integer digit and exactly one decimal, so 15.48 becomes
     * "15.5".
     */
    DecimalFormat df = new DecimalFormat("#####0.0");
    WebView webview;
    /**
     * Static, so it outlives this activity instance; onCreate calls initble only while this is
     * still null, and DestoryBlueToothService clears it.
     */
    public static BicycleBluetoothService mBluetoothLeService;
    public static HeartBluetoothService mHeartBluetoothService;
    public BluetoothAdapter mBluetoothAdapter;

    /**
     * Machine address picked by deviceAddress in onCreate; it stays null for device ids other than
     * "2" and "7", and every connect call checks it first.
     */
    public String address;

    /**
     * Replaced by dataProcess on each parsed packet; kcal is also rewritten once a second by
     * EarphoneSportTask.
     */
    String distance = "0.00";
    String kcal = "0";

    String sp = "0";
    public String startTime = null;
    public String endTime;
    double timeDuration = 0;
    private Timer earphoneTimer;
    private EarphoneSportTask earphoneTask;
    /**
     * Reset to 0 by isBiking and onDestroy and raised by one on the UI thread on each
     * EarphoneSportTask tick.
     */
    private int totalTimes; //运动总时间（秒数）
    double sportKcal;
    double speedForSecond;

    /**
     * Rebuilt by displayGattServices, with one inner list per discovered service, in the order the
     * service returned them.
     */
    private ArrayList<ArrayList<BluetoothGattCharacteristic>> mGattCharacteristics =
            new ArrayList<>();
    private final String LIST_NAME = "NAME";
    private final String LIST_UUID = "UUID";
    /**
     * Set from the machine's GATT broadcasts; sendCommand writes nothing while it is false, and
     * connectDevice reconnects only while it is false.
     */
    public boolean mConnected = false;

    /**
     * Posts the RSSI polling loops and sendCommand retries on the thread that created the
     * activity; onDestroy removes every pending callback before dropping it.
     */
    public Handler mHandler = new Handler();
    /**
     * Sent in place of parsing whenever a packet arrives before counting starts, and also at ride
     * start, ride end and teardown.
     */
    public String clearData = "A5 55 AA 5A";
    /**
     * Template for the resistance command; %s takes integerToHexString(resistance), so a
     * resistance of 10 gives "A5 50 0A 5A".
     */
    public final String cmdResistance = "A5 50 %s 5A";
    //write/indicate characteristic for communicating with device
    private BluetoothGattCharacteristic mNotifyCharacteristic;
    private BluetoothGattCharacteristic mWriteCharacteristic;
    /**
     * False makes sendCommand parse the command text as space-separated hex byte pairs; true
     * writes the string's raw bytes.
     */
    boolean bicycle_ascii_mode = false; //no ascii mode now
    private String scenseType = "1";
    int resistance = 0;
    /**
     * Set to true only by getBLESatatus.
     */
    boolean isIntoScence = false;
    /**
     * While true, DATA_AVAILABLE packets are parsed and sent to the page; while false, each packet
     * is answered with clearData. isBiking sets it and getUnity3DSportResult clears it.
     */
    boolean isStartCount = false;// 是否开始计数
    private String deviceType;
    String heartrate;
    private TmBleJsBridge js;
    private String type;
    public String deviceName;
    public String currentConnectbleDeviceId;

    String uid;

    String url = "https://apis.fitness-app.example/bikeMap/index.html";

    String speed = "0.0";
    //定义onServiceConnected的标记
    private ServiceConnection mServiceConnection = new ServiceConnection() {

        // Binding finishes asynchronously, so this is the first point at which the service exists;
        // connecting here covers the connectDevice call in onCreate, which usually runs before
        // binding completes.
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder service) {
            mBluetoothLeService = ((BicycleBluetoothService.BicycleBinder) service).getService();
            mBluetoothLeService.initialize();

            if (address != null) {
                //调用BluetoothLeService里的connect();
                mBluetoothLeService.connect(address);
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            // Nulling the reference makes the RSSI loop skip readRssi until the service is bound
            // again.
            mBluetoothLeService = null;
        }
    };
    /**
     * Defaults to "2", is replaced in onCreate by the "deviveId" intent extra, and is sent along
     * with each uploaded result.
     */
    String deviveId = "2";

    public String getAccountId() {
        SettingsStore mSp = SettingsStore.getInstance();
        String account = mSp.getAccountId();
        return account;
    }

    @JavascriptInterface
    public void backToAndroid(String action) {
        finish();
    }

    /**
     * Prefixes the stored image path with the CDN base only when the path is non-null, non-empty
     * and not the literal text "null"; otherwise it returns the fixed default avatar.
     */
    public String getUserAvatar() {
        SportDataDao mSqLiteDao = new SportDataDao();
        String imageUrl = mSqLiteDao.getUserField("imageUrl");
        if (imageUrl != null && !"".equals(imageUrl) && !"null".equals(imageUrl)) {
            return "https://cdn.fitness-app.example/" + imageUrl;
        }
        return "https://rest.fitness-app.example/avatar/default_avatar.png";
    }

    //获取个人信息
    public String getNicknameToUnity() {
        SettingsStore mSp = SettingsStore.getInstance();
        return mSp.getNickname();
    }


    long circle = 0;
    long sumCircle = 0;
    long upCircle = 0;

    /**
     * Pads to an even digit count and upper-cases the result: 5 gives "05", 255 gives "FF" and 300
     * gives "012C". Callers therefore always get whole bytes for the command template.
     */
    public static String integerToHexString(int value) {
        String hex;
        String digits = Integer.toHexString(value);
        if (digits.length() % 2 == 0) {
            hex = digits;
        } else {
            hex = "0" + digits;
        }
        hex = hex.toUpperCase();
        return hex;
    }


    /**
     * Reads a packet of space-separated hex bytes: tokens 2–3 hold rpm with the high byte first,
     * 4–5 hold resistance, 6–9 hold a 32-bit count, 10 holds the version and 11 holds heart rate.
     * A token that is not hex throws NumberFormatException, which is not caught here.
     */
    protected void dataProcess(Intent intent) {
        String data = intent.getStringExtra("com.ant.bluetooth.bicycle.EXTRA_DATA");
        String[] dataProcess = data.split(" ");
        DebugLog.log("vvvvvvvvvvvvv215  " + intent.getStringExtra("com.ant.bluetooth.bicycle.EXTRA_DATA"));
        // 下面会读取到下标11（版本号和心率）
        if ((dataProcess.length) < 12) {
            return;
        }
        int rpm = Integer.valueOf(dataProcess[2] + dataProcess[3], 16);
        resistance = Integer.valueOf(dataProcess[4] + dataProcess[5], 16);
        // Capped at 100, the same value as ResistanceMax, so gearPlus never starts from a value
        // above its limit.
        if (resistance >= 100) {
            resistance = 100;
        }
        // With bytes "00 3C", rpm is 60, so 60*60*4.3/1000 = 15.48, which df formats as "15.5".
        double speedKmh = rpm * 1.0 * 60 * 4.3 / 1000;
        // A high rpm such as 300 would give 77.4, which is clamped to 60.
        if (speedKmh > 60) {
            speedKmh = 60;
        }
        String speed = df.format(speedKmh);
        // The count is a running total from the device and is not summed here, so the next packet
        // overwrites any reset done in getUnity3DSportResult. With "00 00 03 E8" it is 1000,
        // giving a mileage of 4.3 and kcal of 4.3*15 = 64.5 before formatting.
        sumCircle = Integer.valueOf(dataProcess[6] + dataProcess[7] + dataProcess[8] + dataProcess[9], 16);
        kcal = AppUtils.oneDecimalFormat.format(sumCircle * 4.3 / 1000 * 15);
        String mileage = AppUtils.twoDecimalFormat.format(sumCircle * 4.3 / 1000);
        distance = mileage;
        // 车的版本号
        String version = dataProcess[10];
        // Stored again on every packet, as the integer value of the hex byte.
        SettingsStore.getInstance().setTMBikeVersion(Integer.valueOf(version, 16));
        // Byte 11 is used only while no separate heart sensor is connected; otherwise the value
        // set by mHeartGattUpdateReceiver is kept.
        if (!mHeartConnected) {
            heart = Integer.valueOf(dataProcess[11], 16);
        }
        // Passes seven comma-joined values in a fixed order (speed, count, kcal, mileage, rpm,
        // heart, resistance), and obtainDataByBLE on the page must split them in that same order.
        // This is also the only path by which a heart reading reaches the page.
        webview.loadUrl("javascript:obtainDataByBLE(" + "'" + speed + "," + sumCircle + "," + kcal + "," + mileage + "," + rpm + "," + heart + "," + resistance + "')");
    }

    /**
     * Reports false whenever no adapter has been set.
     */
    public boolean getBluetoothState() {
        if (mBluetoothAdapter != null) {
            boolean isEnable = mBluetoothAdapter.isEnabled();
            return isEnable;
        } else {
            return false;
        }
    }

    //开始初始化服务
    private void initble() {
        // Shows a toast and stops if the device lacks BLE. Otherwise it asks to enable the adapter
        // without waiting, binds the service (connecting happens in mServiceConnection) and starts
        // RSSI polling. A null default adapter or any other exception is only printed.
        try {
            if (!getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
                Toast.makeText(this, R.string.ble_not_supported, Toast.LENGTH_SHORT).show();
            } else {
                BluetoothAdapter defaultAdapter = BluetoothAdapter.getDefaultAdapter();
                if (!defaultAdapter.isEnabled()) {
                    defaultAdapter.enable();
                }
                Intent gattServiceIntent = new Intent(this, BicycleBluetoothService.class);
                //调用BluetoothLeService，执行onBind方法里面返回binder，给mServiceConnection
                this.bindService(gattServiceIntent, mServiceConnection, BIND_AUTO_CREATE);
                mHandler.postDelayed(runnable, 200);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    //每隔200ms更新一下RSSI
    final Runnable runnable = new Runnable() {
        // Runs every 200 ms and reschedules itself even while the service is null; only
        // removeCallbacksAndMessages in onDestroy stops it.
        public void run() {
            if (mBluetoothLeService != null) {
                mBluetoothLeService.readRssi();
            }
            mHandler.postDelayed(this, 200);
        }
    };

    /**
     * Only creates the receiver; onResume registers it with makeGattUpdateIntentFilter, so both
     * must list the same four actions.
     */
    public void RegisterBroadcastReceiver() {
        mGattUpdateReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                final String action = intent.getAction();
                if ("com.ant.bluetooth.bicycle.ACTION_GATT_CONNECTED".equals(action)) {
                    mConnected = true;
                } else if ("com.ant.bluetooth.bicycle.ACTION_GATT_DISCONNECTED".equals(action)) {
                    mConnected = false;
                    // Starts a ten-second check instead of ending the ride at once, so a link that
                    // reconnects in time does not abort it.
                    abortSport();
                    updateConnectionState(R.string.disconnected);
                } else if ("com.ant.bluetooth.bicycle.ACTION_GATT_SERVICES_DISCOVERED".equals(action)) {
                    //把蓝牙包含的信息，列出来，这里面包含我需要的service和characteristic需要的UUID
                    try {
                        // Any failure here, including a service that has already been released, is
                        // caught and printed so the receiver keeps working.
                        displayGattServices(mBluetoothLeService.getServices());
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                } else if ("com.ant.bluetooth.bicycle.ACTION_DATA_AVAILABLE".equals(action)) {
                    mConnected = true;
                    updateConnectionState(R.string.connected);

                    // Packets that arrive before counting starts are not shown; the device is sent
                    // clearData instead.
                    if (isStartCount) {
                        dataProcess(intent);
                    } else {
                        sendCommand(clearData);
                    }

                }
            }
        };
    }


    @SuppressLint("NewApi")
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
    private void displayGattServices(List<BluetoothGattService> gattServices) {
        if (gattServices == null) {
            return;
        }
        String uuid = null;
        String unknownServiceString = getResources().getString(R.string.unknown_service);
        String unknownCharaString = getResources().getString(R.string.unknown_characteristic);
        ArrayList<HashMap<String, String>> uuid_with_name = new ArrayList<HashMap<String, String>>();
        ArrayList<ArrayList<HashMap<String, String>>> charateristic_with_name = new ArrayList<ArrayList<HashMap<String, String>>>();
        mGattCharacteristics = new ArrayList<ArrayList<BluetoothGattCharacteristic>>();
        // Loops through available GATT Services.
        for (BluetoothGattService gattService : gattServices) {
            HashMap<String, String> currentServiceData = new HashMap<String, String>();
            uuid = gattService.getUuid().toString();
            currentServiceData.put(LIST_NAME, BicycleUuidNames.lookup(uuid, unknownServiceString));
            currentServiceData.put(LIST_UUID, uuid);
            uuid_with_name.add(currentServiceData);
            ArrayList<HashMap<String, String>> gattCharacteristicGroupData = new ArrayList<HashMap<String, String>>();
            List<BluetoothGattCharacteristic> gattCharacteristics =
                    gattService.getCharacteristics();
            ArrayList<BluetoothGattCharacteristic> charas =
                    new ArrayList<BluetoothGattCharacteristic>();
            // Loops through available Characteristics.
            for (final BluetoothGattCharacteristic gattCharacteristic : gattCharacteristics) {
                charas.add(gattCharacteristic);
                HashMap<String, String> currentCharaData = new HashMap<String, String>();
                uuid = gattCharacteristic.getUuid().toString();
                currentCharaData.put(LIST_NAME, BicycleUuidNames.lookup(uuid, unknownCharaString));
                currentCharaData.put(LIST_UUID, uuid);
                gattCharacteristicGroupData.add(currentCharaData);
                final int charaProp = gattCharacteristic.getProperties();
                // Checks the property bitmask, so a characteristic whose UUID matches but that
                // cannot notify is not subscribed.
                if ((charaProp & BluetoothGattCharacteristic.PROPERTY_NOTIFY) > 0) {
                    if ((gattCharacteristic.getUuid().toString().compareToIgnoreCase(BicycleUuidNames.NOTIFY_UUID) == 0) ||
                            (gattCharacteristic.getUuid().toString().compareToIgnoreCase(BicycleUuidNames.NOTIFY_UUID_ALT) == 0)) {
                        mNotifyCharacteristic = gattCharacteristic;
                        mBluetoothLeService.setNotification(gattCharacteristic, true);

                    }
                }
                // Accepts both write with response and write without response.
                if (((charaProp & BluetoothGattCharacteristic.PROPERTY_WRITE) > 0)
                        || ((charaProp & BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE) > 0)) {
                    if ((gattCharacteristic.getUuid().toString().compareToIgnoreCase(BicycleUuidNames.WRITE_UUID) == 0)
                            || (gattCharacteristic.getUuid().toString().compareToIgnoreCase(BicycleUuidNames.WRITE_UUID_ALT) == 0)) {
                        mWriteCharacteristic = gattCharacteristic;
                    }
                }

            }
            mGattCharacteristics.add(charas);
            charateristic_with_name.add(gattCharacteristicGroupData);
        }
    }

    /**
     * Reconnects the machine only while it is not connected and an address is known, then always
     * tries the heart sensor. If the service has not yet bound, the resulting exception is printed
     * and mServiceConnection connects later.
     */
    public void connectDevice() {
        if (!mConnected) {
            try {
                if (address != null) {
                    //调用BluetoothLeService里的connect();
                    mBluetoothLeService.connect(address);
                    sendCommand(clearData);
                }

            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        connectHeartDevice();
    }

    /**
     * Takes "XX XX XX" text: each byte starts at a multiple of three, and the length rounds up, so
     * "A5 55 AA 5A" (11 characters) gives 4 bytes. One non-hex token drops the whole command.
     * Nothing is sent unless the machine is connected and a write characteristic has been found.
     */
    public void sendCommand(String command) {
        if (mConnected && mWriteCharacteristic != null) {
            if (command.length() == 0)
                return;
            if (!this.bicycle_ascii_mode) {
                int len = command.length() / 3;
                if (command.length() % 3 != 0) len++;

                byte[] arr = new byte[len];
                for (int i = 0, p = 0; i < command.length(); i += 3, p++) {
                    String sub;
                    // Handles a final token shorter than two characters, such as the "5" at the
                    // end of "A5 5".
                    if (i + 2 > command.length())
                        sub = command.substring(i, command.length());
                    else
                        sub = command.substring(i, i + 2);
                    if (!is_hex_char(sub))
                        return;
                    if (p >= arr.length) break;
                    arr[p] = (byte) Integer.parseInt(sub, 16);
                }
                // When a write is refused, the same text is retried after 100 ms. Each retry goes
                // back through the connection check, so retries stop once the link drops or
                // mHandler has been cleared.
                if (mWriteCharacteristic != null && mBluetoothLeService != null && !mBluetoothLeService.writeCharacteristicWithResult(mWriteCharacteristic, arr, "")) {
                    final String retryCommand = command;
                    final Handler retryHandler = mHandler;
                    if (retryHandler != null) {
                        retryHandler.postDelayed(new Runnable() {
                            public void run() {
                                sendCommand(retryCommand);
                            }
                        }, 100);
                    }
                }
            } else {
                // ASCII mode writes the string's bytes in the platform default charset, without
                // the retry used in hex mode.
                byte[] arr = new byte[command.length()];
                byte[] a = command.getBytes();
                mBluetoothLeService.writeCharacteristic(mWriteCharacteristic, a);
            }
        }
    }

    /**
     * Accepts both cases of a–f and returns true for an empty string.
     */
    public static boolean is_hex_char(String str) {
        for (int i = 0; i < str.length(); i++)
            if (!((str.charAt(i) >= '0' && str.charAt(i) <= '9') ||
                    (str.charAt(i) >= 'a' && str.charAt(i) <= 'f') ||
                    (str.charAt(i) >= 'A' && str.charAt(i) <= 'F')))
                return false;
        return true;
    }

    //定义BroadcastReceiver，当收到蓝牙发过来的消息，执行方法
    private BroadcastReceiver mGattUpdateReceiver;

    //给IntentFilter进行过滤
    private IntentFilter makeGattUpdateIntentFilter() {
        // Lists the same four machine actions that the receiver's branches test for.
        final IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.ant.bluetooth.bicycle.ACTION_GATT_CONNECTED");
        intentFilter.addAction("com.ant.bluetooth.bicycle.ACTION_GATT_DISCONNECTED");
        intentFilter.addAction("com.ant.bluetooth.bicycle.ACTION_GATT_SERVICES_DISCOVERED");
        intentFilter.addAction("com.ant.bluetooth.bicycle.ACTION_DATA_AVAILABLE");
        return intentFilter;
    }

    //重新获取焦点处理
    @Override
    public void onResume() {
        super.onResume();
        // The null check means the receiver is created and registered only on the first resume, so
        // repeated resumes never register it twice. It stays registered while paused, until
        // DestoryBlueToothService unregisters it.
        if (mGattUpdateReceiver == null) {
            RegisterBroadcastReceiver();
            registerReceiver(mGattUpdateReceiver, makeGattUpdateIntentFilter());
        }

        if (webview != null) {
            // Resumes the JavaScript timers stopped by pauseTimers in onPause; both calls act on
            // every WebView in the process, not just this one.
            webview.resumeTimers();
        }

    }

    public void clearWebViewCache() {
        try {
            // Sets up the older cookie sync singleton before removing every cookie; only cookies
            // are cleared here.
            CookieSyncManager.createInstance(this);
            CookieManager.getInstance().removeAllCookie();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Removing callbacks first stops both RSSI loops and any pending command retry before the
        // handler is dropped.
        mHandler.removeCallbacksAndMessages(null);
        mHandler = null;

        sumCircle = 0;
        upCircle = 0;
        circle = 0;
        // Machine teardown goes first and sends clearData while the link may still be up; the
        // heart sensor is released afterwards.
        DestoryBlueToothService();
        destoryHeartBlueToothService();
        address = null;

        if (earphoneTimer != null) {
            earphoneTimer.cancel();
            earphoneTimer = null;
        }

        if (earphoneTask != null) {
            earphoneTask.cancel();
            earphoneTask = null;
        }
        totalTimes = 0;
        destroyWebView();
        clearWebViewCache();
    }

    /**
     * Removes child views before destroy, and nulling the field makes the later null checks in
     * onPause, onResume and abortSport skip it.
     */
    private void destroyWebView() {
        if (webview != null) {
            webview.removeAllViews();
            webview.destroy();
            webview = null;
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (webview != null) {
            webview.pauseTimers();
        }
    }

    /**
     * Disconnects and then closes the GATT client; a null service throws, and the exception is
     * only printed.
     */
    public void unConnectDevice() {
        try {
            mBluetoothLeService.disconnect();
            mBluetoothLeService.closeGatt();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void updateConnectionState(int resourceId) {
    }

    /**
     * All steps share one try block, so a throw in an earlier step skips the unregister, unbind
     * and nulling that follow it.
     */
    public void DestoryBlueToothService() {
        try {
            sendCommand(clearData);
            unConnectDevice();
            unregisterReceiver(mGattUpdateReceiver);
            unbindService(mServiceConnection);
            mBluetoothLeService = null;
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    //每隔200ms更新一下RSSI
    final Runnable runnableHeart = new Runnable() {
        // Same 200 ms self-rescheduling loop as the machine one, for the heart service, and it
        // also stops only in onDestroy.
        public void run() {
            if (mHeartBluetoothService != null) {
                mHeartBluetoothService.readRssi();
            }
            mHandler.postDelayed(this, 200);
        }
    };

    //定义onServiceConnected的标记
    private ServiceConnection mHeartServiceConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName componentName, IBinder service) {
            mHeartBluetoothService = ((HeartBluetoothService.HeartBinder) service).getService();
            mHeartBluetoothService.initialize();
            // initHeartBLE fills addressHeart before binding, so by this point it holds the stored
            // address.
            if (addressHeart != null) {
                //调用BluetoothLeService里的connect();
                mHeartBluetoothService.connect(addressHeart);
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            mHeartBluetoothService = null;
        }
    };

    //定义BroadcastReceiver，当收到蓝牙发过来的消息，执行方法
    private BroadcastReceiver mHeartGattUpdateReceiver = new BroadcastReceiver() {
        // Created with the activity, registered in initHeartBLE and unregistered in
        // destoryHeartBlueToothService. Its flags and heart value are then read by dataProcess.
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("com.bluetooth.yej.heart.ACTION_GATT_CONNECTED".equals(action)) {
                mHeartConnected = true;
            } else if ("com.bluetooth.yej.heart.ACTION_GATT_DISCONNECTED"
                    .equals(action)) {
                mHeartConnected = false;
            } else if ("com.bluetooth.yej.heart.ACTION_GATT_SERVICES_DISCOVERED"
                    .equals(action)) {
                try {
                    displayHeartGattServices(mHeartBluetoothService
                            .getServices());
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else if ("com.bluetooth.yej.heart.ACTION_DATA_AVAILABLE".equals(action)) {
                mHeartConnected = true;
                String data = intent
                        .getStringExtra("com.bluetooth.yej.heart.EXTRA_DATA");
                // The extra is decimal text; it is trimmed before parsing, and non-numeric text
                // throws NumberFormatException.
                heart = Integer.parseInt(data.trim());
            }
        }
    };

    @SuppressLint("NewApi")
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
    private void displayHeartGattServices(List<BluetoothGattService> gattServices) {
        if (gattServices == null) {
            return;
        }
        String uuid = null;
        String unknownServiceString = getResources().getString(
                R.string.unknown_service);
        String unknownCharaString = getResources().getString(
                R.string.unknown_characteristic);
        ArrayList<HashMap<String, String>> gattServiceData = new ArrayList<HashMap<String, String>>();
        ArrayList<ArrayList<HashMap<String, String>>> gattCharacteristicData = new ArrayList<ArrayList<HashMap<String, String>>>();
        mHeartGattCharacteristics = new ArrayList<ArrayList<BluetoothGattCharacteristic>>();

        // Loops through available GATT Services.
        for (BluetoothGattService gattService : gattServices) {
            HashMap<String, String> currentServiceData = new HashMap<String, String>();
            uuid = gattService.getUuid().toString();
            currentServiceData.put(LIST_NAME, HeartGattUuids.lookup(uuid,
                    unknownServiceString));
            currentServiceData.put(LIST_UUID, uuid);
            gattServiceData.add(currentServiceData);

            ArrayList<HashMap<String, String>> gattCharacteristicGroupData = new ArrayList<HashMap<String, String>>();
            List<BluetoothGattCharacteristic> gattCharacteristics = gattService
                    .getCharacteristics();
            ArrayList<BluetoothGattCharacteristic> charas = new ArrayList<BluetoothGattCharacteristic>();

            // Loops through available Characteristics.
            for (final BluetoothGattCharacteristic gattCharacteristic : gattCharacteristics) {
                charas.add(gattCharacteristic);

                HashMap<String, String> currentCharaData = new HashMap<String, String>();
                uuid = gattCharacteristic.getUuid().toString();
                currentCharaData.put(LIST_NAME, HeartGattUuids.lookup(uuid,
                        unknownCharaString));
                currentCharaData.put(LIST_UUID, uuid);
                gattCharacteristicGroupData.add(currentCharaData);

                final int charaProp = gattCharacteristic.getProperties();
                if ((charaProp & BluetoothGattCharacteristic.PROPERTY_NOTIFY) > 0) {
                    if (gattCharacteristic.getUuid().toString()
                            .compareToIgnoreCase(HeartGattUuids.NOTIFY_UUID) == 0) {
                        mHeartNotifyCharacteristic = gattCharacteristic;
                        mHeartBluetoothService.setNotification(
                                gattCharacteristic, true);
                    }
                }
                if (((charaProp & BluetoothGattCharacteristic.PROPERTY_WRITE) > 0)
                        || ((charaProp & BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE) > 0)) {
                    if (gattCharacteristic.getUuid().toString()
                            .compareToIgnoreCase(HeartGattUuids.WRITE_UUID) == 0) {
                        mHeartWriteCharacteristic = gattCharacteristic;
                    }
                }

            }
            mHeartGattCharacteristics.add(charas);
            gattCharacteristicData.add(gattCharacteristicGroupData);
        }
    }

    /**
     * Parses hex the same way as sendCommand but ignores the write result and never retries.
     */
    public void sendCommandForHeart(String command) {
        if (mHeartConnected && mHeartWriteCharacteristic != null) {
            if (command.length() == 0) return;
            if (!this.bicycle_ascii_mode) {
                int len = command.length() / 3;
                if (command.length() % 3 != 0) len++;

                byte[] arr = new byte[len];
                for (int i = 0, p = 0; i < command.length(); i += 3, p++) {
                    String sub;
                    if (i + 2 > command.length()) {
                        sub = command.substring(i, command.length());
                    } else {
                        sub = command.substring(i, i + 2);
                    }

                    if (!is_hex_char(sub)) {
                        return;
                    } else if (p >= arr.length) {
                        break;
                    } else {
                        arr[p] = (byte) Integer.parseInt(sub, 16);
                    }
                }
                if (mHeartWriteCharacteristic != null && mHeartBluetoothService != null) {
                    mHeartBluetoothService.writeCharacteristic(mHeartWriteCharacteristic, arr);
                }
            } else {
                byte[] arr = new byte[command.length()];
                byte[] a = command.getBytes();
                mHeartBluetoothService.writeCharacteristic(mHeartWriteCharacteristic, a);
            }
        }
    }

    /**
     * dataProcess reads this to decide whether heart comes from the sensor or from packet byte 11.
     */
    public boolean mHeartConnected = false;
    //write/indicate characteristic for communicating with device
    private BluetoothGattCharacteristic mHeartNotifyCharacteristic;
    private BluetoothGattCharacteristic mHeartWriteCharacteristic;
    private ArrayList<ArrayList<BluetoothGattCharacteristic>> mHeartGattCharacteristics = new ArrayList<ArrayList<BluetoothGattCharacteristic>>();
    public String addressHeart = "";
    /**
     * The last heart reading, from whichever source mHeartConnected selects.
     */
    int heart = 0;

    /**
     * Only disconnects the sensor, without closing GATT; nulling addressHeart makes later
     * connectHeartDevice calls do nothing.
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

    public void unConnectHeartDevice() {
        try {
            if (mHeartBluetoothService != null) {
                mHeartBluetoothService.disconnect();
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Called both from connectDevice and directly from isBiking, so a ride start tries it twice.
     * An unbound service throws, and the exception is only printed.
     */
    public void connectHeartDevice() {
        try {
            if (addressHeart != null) {
                mHeartBluetoothService.connect(addressHeart);
            }

        } catch (Exception ex) {
            ex.printStackTrace();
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

    /**
     * Reads the address before binding so mHeartServiceConnection can connect as soon as it binds.
     * The receiver is registered at once, so it is ready before the first broadcast arrives.
     */
    private void initHeartBLE() {
        SettingsStore mSp = SettingsStore.getInstance();
        addressHeart = mSp.getHeartBleAdress();
        Intent gattServiceIntent = new Intent(this, HeartBluetoothService.class);
        this.bindService(gattServiceIntent, mHeartServiceConnection, BIND_AUTO_CREATE);
        mHandler.postDelayed(runnableHeart, 200);
        registerReceiver(mHeartGattUpdateReceiver, heartIntentFilter());
    }

    @JavascriptInterface
    public void getUnity3DSportResult(String updateTimeValue, String distanceValue, String totalTimesValue, String caloriesValue, String endTime, String accountId) {
        isStartCount = false;
        String[] times = totalTimesValue.split(":");
        // Only the first two fields are used, so "1:02:03" gives 62 seconds; text without a colon
        // throws.
        int second = Integer.valueOf(times[0]) * 60 + Integer.valueOf(times[1]);
        if (Double.parseDouble(distanceValue) >= 0.1 && second > 5) {
            NumberFormat nf = AppUtils.oneDecimalFormat;
            String speed = nf.format(Double.valueOf(distanceValue) * 3600 / second);
            if (Double.valueOf(distanceValue) * 3600 / second > 50) {
                AppUtils.showToastThrottled(getResources().getString(R.string.exceed_speed_limit));
            } else {
                BicycleUploadBean mbicycleUploadBean = new BicycleUploadBean(accountId, distanceValue, caloriesValue, sumCircle + "",
                        second + "", DateUtils.dateTimeToUtc(updateTimeValue), DateUtils.dateTimeToUtc(endTime), deviveId, speed, "", (int)(sumCircle * 1.0f/second * 60 ) + "");
                BicycleUploader.upload(mbicycleUploadBean);
            }
            DebugLog.log("ssssssssssssss   street 运动结束 startTime: " + updateTimeValue + " distance: " + distanceValue + " totalTimes: "
                    + totalTimesValue + " kcal: " + caloriesValue + " end " + endTime);
        }

        // Runs whether or not an upload happened, so the device and the local counters are reset
        // after every result.
        sendCommand(clearData);
        circle = 0l;
        sumCircle = 0l;
        upCircle = 0l;
    }

    public void isBiking(String isCount) {

        // Boolean.parseBoolean accepts "true" in any case, and any other text, including null,
        // gives false.
        isStartCount = Boolean.parseBoolean(isCount);
        //点击开始按钮停止弹出退出提示控件
        abortSport();
        connectDevice();
        connectHeartDevice();
        sendCommand(clearData);
        totalTimes = 0;
        earphoneSportTime();
    }

    /**
     * Raises resistance in steps of 3 and caps it at ResistanceMax, so 99 goes to 100. The command
     * is sent only while counting, and the next packet overwrites the field with the device's own
     * value.
     */
    public void gearPlus() {
        if (resistance >= ResistanceMax) {
            return;
        }
        resistance += 3;
        if (resistance >= ResistanceMax) {
            resistance = ResistanceMax;
        }
        if (isStartCount) {
            sendCommand(String.format(cmdResistance, integerToHexString(resistance)));
        }

    }

    /**
     * Lowers resistance in steps of 3 and stops at ResistanceMin, so 3 goes to 1.
     */
    public void gearMinus() {
        if (resistance <= ResistanceMin) {
            return;
        }
        resistance -= 3;
        if (resistance <= ResistanceMin) {
            resistance = ResistanceMin;
        }
        if (isStartCount) {
            sendCommand(String.format(cmdResistance, integerToHexString(resistance)));
        }

    }

    int interruptTime = 0;

    private void abortSport() {
        // The Handler is created inside runOnUiThread so it uses the main looper even when the
        // caller is on another thread.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Checks mConnected after ten seconds rather than when scheduled, so only a link
                // that is still down tells the page to abort.
                new Handler().postDelayed(new Runnable() {
                    public void run() {
                        //execute the task
                        if (!mConnected && webview != null) {
                            webview.loadUrl("javascript:abortCountToUnity()");
                        }
                    }
                }, 10000);
            }
        });
    }

    public boolean getBLESatatus() {
        // Besides reporting the link state, each call sets isIntoScence.
        isIntoScence = true;
        return mConnected;
    }

    int ResistanceMax = 100;
    int ResistanceMin = 1;


    @Override
    @SuppressLint("NewApi")
    public void onCreate(Bundle savedInstanceState) {
        // requestWindowFeature must come before setContentView, which is why the window flags are
        // set first.
        super.onCreate(savedInstanceState);
        // 保持屏幕亮度,否则屏幕默认是暗屏状态
        this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON,
                WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);// 隐藏标题TitleBar
        this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        //隐藏状态栏显示动态栏
        this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);

        setContentView(R.layout.activity_tm_map);
        AppUtils.hideNavigationBar(this);

        webview = (WebView) this.findViewById(R.id.webview);

        uploadWebview();
        // The extra must be present, because deviceAddress calls equals on it.
        deviveId = getIntent().getStringExtra("deviveId");
        //开始初始化蓝牙
        address = deviceAddress(deviveId);
        // The static service may still be set from an earlier instance, and in that case no new
        // binding is made.
        if (mBluetoothLeService == null) {
            initble();
        }
        initHeartBLE();
        // This usually runs before binding completes; mServiceConnection then makes the connection
        // instead.
        connectDevice();
    }

    /**
     * The stored address for the deviveId extra: 2 bike, 7 elliptical, else none.
     */
    protected String deviceAddress(String deviveId) {
        if (deviveId.equals("2")) {
            return (SettingsStore.getInstance()).getBleAdress();
        } else if (deviveId.equals("7")) {
            return (SettingsStore.getInstance()).getEllipticableBleAdress();
        }
        return null;
    }

    /**
     * The object the page reaches as "html_show_fingure".
     */
    protected Object jsBridge() {
        // Stores the bridge in js and returns it; uploadWebview registers it before the page
        // loads.
        return js = new TmBleJsBridge(this);
    }

    private void uploadWebview() {
        WebSettings webSettings = webview.getSettings();

        // The bridge is added before the first loadUrl, so the first page already sees it under
        // this name.
        webview.addJavascriptInterface(jsBridge(), "html_show_fingure");
        webSettings.setJavaScriptEnabled(true);
        webSettings.setBuiltInZoomControls(false);
        webSettings.setSupportZoom(false);
        // 去掉缩放按钮
        webSettings.setDisplayZoomControls(false);
        webSettings.setAllowFileAccess(true);

        webSettings.setLoadWithOverviewMode(true);
        webSettings.setUseWideViewPort(true);
        webSettings.setRenderPriority(WebSettings.RenderPriority.HIGH);
        // Pages are always fetched from the network, never from the HTTP cache.
        webSettings.setCacheMode(WebSettings.LOAD_NO_CACHE);
        webSettings.setDomStorageEnabled(true);
        webSettings.setDatabaseEnabled(true);
        webSettings.setAppCacheEnabled(true);
        webSettings.setAppCacheMaxSize(1024 * 1024 * 20); // 设置缓冲大小，20M

        webview.loadUrl(url);

        webview.setWebViewClient(new BoatWebViewClient());
        // Consuming every long press stops the WebView's default text-selection menu.
        webview.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                return true;
            }
        });

    }

    /**
     * Hides the page on load errors and keeps every navigated link inside this WebView.
     */
    private class BoatWebViewClient extends WebViewClient {
        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);

        }

        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            super.onReceivedError(view, errorCode, description, failingUrl);
            // Acts on the activity's webview field rather than the view argument.
            webview.setVisibility(View.GONE);
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            view.loadUrl(url);
            return true;
        }
    }


    /**
     * Stamps the start time, cancels any earlier timer, and starts a new one that ticks
     * immediately and then every 1000 ms.
     */
    private void earphoneSportTime() {
        startTime = DateUtils.getCurrentDateTime();
        if (earphoneTimer != null) {
            earphoneTimer.cancel();
        }
        earphoneTimer = new Timer();
        earphoneTask = new EarphoneSportTask();
        earphoneTimer.schedule(earphoneTask, 0, 1000);
    }

    /**
     * Each tick runs on the timer thread, so the work is posted to the UI thread to update fields
     * the rest of the activity reads there.
     */
    private class EarphoneSportTask extends TimerTask {
        @Override
        public void run() {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    SimpleDateFormat formatter = new SimpleDateFormat("mm:ss");
                    totalTimes++;
                    // Adds speedForSecond*70.3/3600 each second; a value of 20 adds about 0.39 per
                    // tick.
                    sportKcal += speedForSecond * 70.3 / 3600;
                    kcal = (AppUtils.oneDecimalFormat.format(sportKcal));
                }
            });
        }
    }
}
