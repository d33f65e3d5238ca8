/*
 * Runs a workout screen for a BLE bike or elliptical, with an optional BLE heart-rate monitor.
 * onCreate binds BicycleBluetoothService and HeartBluetoothService, registers receivers for their
 * broadcast actions, and starts 200 ms RSSI pollers on one shared Handler. When services are
 * discovered, displayGattServices picks the bike's write and notify characteristics. While a
 * session runs, incoming hex frames are parsed by dataProcess into speed, cadence, level, power,
 * heart rate and max level. The toggle button starts a one-second Timer whose ticks, moved onto
 * the UI thread, resend the level and add up distance and calories from the last speed. stopSport
 * sends pause and stop frames, uploads a summary when the session passes distance and speed
 * checks, and resets the display.
 */
package com.android.dk.simple.activity;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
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
import android.content.pm.PackageManager;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.AbsoluteSizeSpan;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.RotateAnimation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.Nullable;

import com.android.dk.simple.BaseAppcompatActivity;
import com.android.dk.simple.R;
import com.android.dk.simple.bean.BicycleUploadBean;
import com.android.dk.simple.ble.BicycleBluetoothService;
import com.android.dk.simple.ble.HeartBluetoothService;

import app.database.SettingsStore;

import java.lang.reflect.Field;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import app.util.ClickGuard;
import app.util.HexFormatter;
import app.util.DensityUtil;
import app.util.DebugLog;
import app.util.NumberBaseUtils;
import app.util.AppUtils;
import app.util.DateUtils;

import sport.BicycleUploader;
import notification.NotificationHelper;
import app.dialog.AlertDialogHelper;
import gatt.BicycleUuidNames;
import gatt.HeartGattUuids;

@SuppressLint("NewApi")
public class EllipticalbTramissionBleEleActivity extends BaseAppcompatActivity implements View.OnClickListener {

    ImageView navButton;
    LinearLayout rowLayout;
    protected TextView speedView, timeView, heartRateView, distanceView, calorieView, cadenceView, statusView;
    /**
     * Gives at least one integer digit and exactly one decimal, so 12 becomes "12.0"; used for
     * both speed and power.
     */
    DecimalFormat speedFormat = new DecimalFormat("#####0.0");
    ImageView connectIcon, increaseButton, decreaseButton;
    /**
     * Last values as display text; speedText, cadence and distanceText also feed the notification
     * on each tick, and distanceText and calorieText go into the upload in stopSport.
     */
    String speedText = "0.0", distanceText = "0.00", calorieText = "0", cadence = "0", heartRate = "0", power, powerText = "0",
            deviceType, deviceCode;
    /**
     * sportState is 1 while a session runs and 0 otherwise; dataProcess, the level buttons and the
     * timer act only at 1. angle is the needle's target rotation in degrees.
     */
    int angle, sportState =0;
    String heartRateText = "0";
    /**
     * calories and distanceKm grow once per timer tick. speed holds the last parsed value and is
     * treated as km/h, because each one-second tick adds speed/3600 to the kilometre total.
     */
    double calories, distanceKm, speed;
    /**
     * Seconds elapsed in the current session, shown as minutes and seconds by the timer.
     */
    private int sportTime;
    /**
     * Filled in by the two discovery methods; sendCommand writes only when writeCharacteristic is
     * non-null.
     */
    private BluetoothGattCharacteristic notifyCharacteristic, writeCharacteristic, heartNotifyCharacteristic, heartWriteCharacteristic;
    private ArrayList<ArrayList<BluetoothGattCharacteristic>> bicycleCharacteristics = new ArrayList<>(), heartCharacteristics = new ArrayList<>();
    /**
     * maxLevelKnown becomes true once an FD 5A frame sets maxLevel, which stops the timer's
     * repeated max-level requests.
     */
    boolean rawMode = false, maxLevelKnown = false;
    /**
     * Set by the receivers; while bicycleConnected is false, sendCommand drops every frame.
     */
    public boolean bicycleConnected = false, heartConnected = false;
    private final String uuidKey = "UUID", nameKey = "NAME";
    /**
     * Fixed frames written through sendCommand as space-separated hex pairs.
     */
    public String startCommand = "fb 1e 01 01 02 fc", pauseCommand = "fb 1e 02 02 04 fc",
            stopCommand = "fb 1e 03 03 06 fc", resetCommand = "fb 1e 04 04 08 fc", setLevelCommand = "fb 2d 0a 0a 14 fc";
    ImageView needleImage;
    /**
     * Static, so the bound service references are shared by every instance of this activity.
     */
    public static BicycleBluetoothService bicycleService;
    public static HeartBluetoothService heartService;
    public String deviceAddress, heartAddress = "", startTime = null;
    private SportTimerTask sportTimerTask;
    private Timer sportTimer;
    /**
     * lastAngle is the start angle of the next needle rotation. maxLevel caps the increase button
     * and stays at 24 until the machine reports its own value.
     */
    int level = 0, lastAngle, maxLevel = 24;
    private TextView levelView, powerView;
    private Typeface typeface;
    String defaultCode = "00";
    public BluetoothAdapter bluetoothAdapter;
    private TextView toggleButton;
    /**
     * One Handler runs both RSSI pollers; onDestroy removes both from it.
     */
    public Handler handler;
    /**
     * Counts max-level requests sent by the timer; it is only incremented in this class.
     */
    int levelRequestCount;


    /**
     * Reads the saved address for the chosen machine. A deviceType of "bike" selects the bike
     * address and upload type "2"; any other value selects the elliptical address and type "7".
     * Binding leads bicycleConnection to connect to deviceAddress. From then on, the receiver
     * registered here drives the UI from the service's broadcasts.
     */
    private void initBluetoothService() {
        if (deviceType.equals("bike")){
            deviceAddress = SettingsStore.getInstance().getBleAdress();
            deviceCode = "2";
        } else {
            deviceCode = "7";
            deviceAddress = SettingsStore.getInstance().getEllipticableBleAdress();

        }
        try {
            if (!getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
                Toast.makeText(this, R.string.ble_not_supported, Toast.LENGTH_SHORT).show();
                return;
            } else {
                // The bike's handler, poller and receiver are set up here only when the device
                // reports BLE support.
                BluetoothAdapter.getDefaultAdapter().enable();
                final Intent bluetoothServiceIntent = new Intent(this, BicycleBluetoothService.class);
                // bindService is asynchronous: bicycleService stays null until onServiceConnected
                // runs. For that reason the poller checks for null and the receiver catches
                // failures.
                bindService(bluetoothServiceIntent, bicycleConnection, BIND_AUTO_CREATE);
                handler = new Handler();
                handler.postDelayed(bicyclePoller, 200);
                registerReceiver(bicycleReceiver, makeGattUpdateIntentFilter());
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    /**
     * Once bound, initializes the service and connects straight to the saved address; the connect
     * result arrives later as a broadcast to bicycleReceiver.
     */
    private final ServiceConnection bicycleConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder service) {
            bicycleService = ((BicycleBluetoothService.BicycleBinder) service).getService();
            bicycleService.initialize();
            bicycleService.connect(deviceAddress);
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            bicycleService = null;
        }
    };
    /**
     * Handles the bike service's four broadcast actions; a receiver registered this way runs on
     * the main thread, so it can update views directly.
     */
    private final BroadcastReceiver bicycleReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String actionStr = intent.getAction();
            if ("com.ant.bluetooth.bicycle.ACTION_GATT_CONNECTED".equals(actionStr)) {
                // 连接成功
                bicycleConnected = true;
                connectIcon.setImageResource(R.drawable.btn_outdoor_link_selected);
                statusView.setText("");
            } else if ("com.ant.bluetooth.bicycle.ACTION_GATT_DISCONNECTED".equals(actionStr)) {
                bicycleConnected = false;
                statusView.setText(getResources().getString(R.string.disconnected));
                connectIcon.setImageResource(R.drawable.btn_outdoor_link_default);
                // stopSport runs here even when no session is active. Because bicycleConnected was
                // cleared just above, sendCommand drops its pause and stop frames, so only the
                // upload check and the display reset take effect.
                stopSport();
                try {
                    // Switches the adapter back on if it was turned off; a missing manager or a
                    // refused call only prints the stack trace.
                    BluetoothManager bluetoothManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
                    bluetoothAdapter = bluetoothManager.getAdapter();
                    if (!bluetoothAdapter.isEnabled()) {
                        bluetoothAdapter.enable();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else if ("com.ant.bluetooth.bicycle.ACTION_GATT_SERVICES_DISCOVERED".equals(actionStr)) {
                try {
                    // bicycleService can be null after an unbind; the resulting exception is
                    // caught and printed.
                    displayGattServices(bicycleService.getServices());
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else if ("com.ant.bluetooth.bicycle.ACTION_DATA_AVAILABLE".equals(actionStr)) {
                // Any data frame counts as proof of connection, even one that arrives before the
                // connected broadcast. Frames are parsed only during a session, so outside one the
                // screen keeps its reset values.
                bicycleConnected = true;
                if (sportState == 1){
                    dataProcess(intent);
                }
            }
        }
    };

    /**
     * Parses one notification, given as space-separated hex bytes, by its two-byte prefix. The
     * prefixes are matched case-sensitively, so only upper-case text matches. Two-byte values join
     * barr[2] and barr[3] into one big-endian hex number: "FD 1E 04 B0" gives "04B0" = 1200, and
     * speed becomes 12.0. Nothing here catches exceptions. A frame shorter than the fields it
     * reads throws ArrayIndexOutOfBoundsException, and a missing extra throws at split.
     */
    protected void dataProcess(Intent intent){
        String barr[];
        String data = intent.getStringExtra("com.ant.bluetooth.bicycle.EXTRA_DATA");
        DebugLog.log(maxLevel +"   =========^^^^^^^^^^^^206   "+data);
        barr = data.split(" ");
        if (data.startsWith("FD 1E")) { //速度
            speed = Double.parseDouble(NumberBaseUtils.convertToDecimal(barr[2] + barr[3], 16)) * 1.0 / 100;
            // Caps speed at 60, the same value at which rotateNeedle pins the needle.
            speed = speed > 60 ? 60 : speed;
            speedText = speedFormat.format(speed);
            speedView.setText(""+speedText);
            rotateNeedle(speed);
        } else if (data.startsWith("FD 2D")) { //踏频
            // Cadence is kept as a decimal string and is also reused in the notification text.
            cadence = NumberBaseUtils.convertToDecimal(barr[2] + barr[3], 16);
            setCadence(cadence);
        } else if (data.startsWith("FD 3C")) { // level
            // The level reported by the machine overwrites the local level, which the timer then
            // sends back every second.
            level = Integer.valueOf(NumberBaseUtils.convertToDecimal(barr[2], 16));
            setLevel(""+level);
        } else if (data.startsWith("FD 69")) { // power
            // Power arrives in tenths: "00 7B" is 123 and is shown as 12.3, with setPower adding
            // the unit.
            power = speedFormat.format(Double.parseDouble(NumberBaseUtils.convertToDecimal(barr[2] + barr[3], 16)) * 1.0 / 10);
            setPower(""+power);
        } else if (data.startsWith("FD 78")) { //heart
            // Uses the bike's own heart value only when the heart display setting is off or no
            // monitor is connected; otherwise heartReceiver supplies the value.
            if (!SettingsStore.getInstance().isShowHeartLevel() || !heartConnected){
                heartRate = NumberBaseUtils.convertToDecimal(barr[2], 16);
                setHeartRate(heartRate);
            }
        } else if (data.startsWith("FD 5A")) { //max level
            // Replaces the default cap of 24 used by the increase button.
            maxLevel = Integer.valueOf(NumberBaseUtils.convertToDecimal(barr[2], 16));
            maxLevelKnown = true;
        }
    }
    /**
     * Walks every service and characteristic and keeps each service's characteristics as one inner
     * list of bicycleCharacteristics. It then picks the working pair by UUID. A characteristic
     * with the notify property and NOTIFY_UUID gets notifications enabled. One with either write
     * property and WRITE_UUID becomes writeCharacteristic. UUIDs compare case-insensitively. If
     * several match, the last one seen wins; if none matches, the fields keep their earlier
     * values.
     */
    @SuppressLint("NewApi")
    @TargetApi(18)
    private void displayGattServices(List<BluetoothGattService> gattServices) {
        if (gattServices == null)
            return;
        String uuid = null;
        String unkonwnServiceString = getResources().getString(R.string.unknown_service);
        String unkonwnCharaString = getResources().getString(R.string.unknown_characteristic);
        ArrayList<HashMap<String, String>> gattServiceData = new ArrayList<HashMap<String, String>>();
        ArrayList<ArrayList<HashMap<String, String>>> gattCharacteristicData = new ArrayList<ArrayList<HashMap<String, String>>>();
        // Replaced on each discovery, so characteristics from an earlier connection are not kept.
        bicycleCharacteristics = new ArrayList<ArrayList<BluetoothGattCharacteristic>>();
        for (BluetoothGattService gattService : gattServices) {
            // Service IDs
            HashMap<String, String> currentServiceData = new HashMap<String, String>();
            uuid = gattService.getUuid().toString();
            currentServiceData.put(nameKey, BicycleUuidNames.lookup(uuid, unkonwnServiceString));
            currentServiceData.put(uuidKey, uuid);
            gattServiceData.add(currentServiceData);
            ArrayList<HashMap<String, String>> gattCharacteristicGroupData = new ArrayList<HashMap<String, String>>();
            List<BluetoothGattCharacteristic> gattCharacteristics = gattService.getCharacteristics();
            ArrayList<BluetoothGattCharacteristic> charas = new ArrayList<BluetoothGattCharacteristic>();
            // Loops through available characteristics.
            for (final BluetoothGattCharacteristic gattCharacteristic : gattCharacteristics) {
                charas.add(gattCharacteristic);
                HashMap<String, String> currentCharaData = new HashMap<String, String>();
                uuid = gattCharacteristic.getUuid().toString();
                currentCharaData.put(nameKey, BicycleUuidNames.lookup(uuid, unkonwnCharaString));
                currentCharaData.put(uuidKey, uuid);
                gattCharacteristicGroupData.add(currentCharaData);

                final int charaProp = gattCharacteristic.getProperties();
                if ((charaProp & BluetoothGattCharacteristic.PROPERTY_NOTIFY) > 0) {
                    if (gattCharacteristic.getUuid().toString().compareToIgnoreCase(BicycleUuidNames.NOTIFY_UUID) == 0) {
                        notifyCharacteristic = gattCharacteristic;
                        // In BLE, a characteristic pushes notifications only after they are
                        // enabled, so this must happen before any data frames can arrive from it.
                        bicycleService.setNotification(gattCharacteristic, true);
                    }
                }
                if (((charaProp & BluetoothGattCharacteristic.PROPERTY_WRITE) > 0)
                        || ((charaProp & BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE) > 0)) {
                    if (gattCharacteristic.getUuid().toString().compareToIgnoreCase(BicycleUuidNames.WRITE_UUID) == 0) {
                        writeCharacteristic = gattCharacteristic;
                    }
                }
            }
            bicycleCharacteristics.add(charas);
            gattCharacteristicData.add(gattCharacteristicGroupData);
        }
    }
    /**
     * Connects only when heartAddress is non-null; destoryHeartBlueToothService sets it to null.
     */
    private final ServiceConnection heartConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder service) {
            heartService = ((HeartBluetoothService.HeartBinder) service).getService();
            heartService.initialize();
            if (heartAddress != null) {
                heartService.connect(heartAddress);
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            heartService = null;
        }
    };

    /**
     * Tracks the monitor's connection. When the heart display setting is on, it shows the trimmed
     * data extra as the heart rate, and unlike the bike receiver it does this whether or not a
     * session runs.
     */
    private final BroadcastReceiver heartReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String actionStr = intent.getAction();

            if ("com.bluetooth.yej.heart.ACTION_GATT_CONNECTED".equals(actionStr)) {
                heartConnected = true;
            } else if ("com.bluetooth.yej.heart.ACTION_GATT_DISCONNECTED".equals(actionStr)) {
                heartConnected = false;
            } else if ("com.bluetooth.yej.heart.ACTION_GATT_SERVICES_DISCOVERED".equals(actionStr)) {
                try {
                    displayHeartGattServices(heartService.getServices());
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else if ("com.bluetooth.yej.heart.ACTION_DATA_AVAILABLE".equals(actionStr)) {
                heartConnected = true;
                // trim() throws when the extra is missing, and this branch does not catch it.
                String newData = intent.getStringExtra("com.bluetooth.yej.heart.EXTRA_DATA").trim();
                if (SettingsStore.getInstance().isShowHeartLevel()) {
                    heartRate = newData;
                    setHeartRate(heartRate);
                }
            }
        }
    };

    /**
     * Applies the same selection as displayGattServices, using HeartGattUuids and the heart
     * fields. Only the notify characteristic, through heartService.setNotification, leads to
     * displayed data.
     */
    @SuppressLint("NewApi")
    @TargetApi(18)
    private void displayHeartGattServices(List<BluetoothGattService> gattServices) {
        if (gattServices == null)
            return;
        String uuid = null;

        String unkonwnServiceString = getResources().getString(R.string.unknown_service);
        String unkonwnCharaString = getResources().getString(R.string.unknown_characteristic);

        ArrayList<HashMap<String, String>> gattServiceData = new ArrayList<HashMap<String, String>>();

        ArrayList<ArrayList<HashMap<String, String>>> gattCharacteristicData = new ArrayList<ArrayList<HashMap<String, String>>>();

        heartCharacteristics = new ArrayList<ArrayList<BluetoothGattCharacteristic>>();

        for (BluetoothGattService gattService : gattServices) {
            // Service IDs
            HashMap<String, String> currentServiceData = new HashMap<String, String>();
            uuid = gattService.getUuid().toString();
            currentServiceData.put(nameKey, HeartGattUuids.lookup(uuid, unkonwnServiceString));
            currentServiceData.put(uuidKey, uuid);
            gattServiceData.add(currentServiceData);

            ArrayList<HashMap<String, String>> gattCharacteristicGroupData = new ArrayList<HashMap<String, String>>();
            List<BluetoothGattCharacteristic> gattCharacteristics = gattService.getCharacteristics();
            ArrayList<BluetoothGattCharacteristic> charas = new ArrayList<BluetoothGattCharacteristic>();
            // Loops through available characteristics.
            for (final BluetoothGattCharacteristic gattCharacteristic : gattCharacteristics) {
                charas.add(gattCharacteristic);
                HashMap<String, String> currentCharaData = new HashMap<String, String>();
                uuid = gattCharacteristic.getUuid().toString();
                currentCharaData.put(nameKey, HeartGattUuids.lookup(uuid, unkonwnCharaString));
                currentCharaData.put(uuidKey, uuid);
                gattCharacteristicGroupData.add(currentCharaData);

                final int charaProp = gattCharacteristic.getProperties();

                if ((charaProp & BluetoothGattCharacteristic.PROPERTY_NOTIFY) > 0) {
                    if (gattCharacteristic.getUuid().toString().compareToIgnoreCase(HeartGattUuids.NOTIFY_UUID) == 0) {
                        heartNotifyCharacteristic = gattCharacteristic;
                        heartService.setNotification(gattCharacteristic, true);
                    }
                }

                if (((charaProp & BluetoothGattCharacteristic.PROPERTY_WRITE) > 0)
                        || ((charaProp & BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE) > 0)) {
                    if (gattCharacteristic.getUuid().toString().compareToIgnoreCase(HeartGattUuids.WRITE_UUID) == 0) {
                        heartWriteCharacteristic = gattCharacteristic;
                    }
                }

            }
            heartCharacteristics.add(charas);
            gattCharacteristicData.add(gattCharacteristicGroupData);
        }
    }
    /**
     * Requests an RSSI reading every 200 ms and posts itself again, so it keeps running until
     * onDestroy removes it; a null service just skips the read.
     */
    Runnable bicyclePoller = new Runnable() {
        @Override
        public void run() {
            if (bicycleService != null) {
                bicycleService.readRssi();
            }
            handler.postDelayed(this, 200);
        }
    };
    /**
     * Same loop for the monitor, on the same handler as the bike poller.
     */
    Runnable heartPoller = new Runnable() {
        @Override
        public void run() {
            if (heartService != null) {
                heartService.readRssi();
            }
            handler.postDelayed(this, 200);
        }
    };
    /**
     * heartService is null until it is bound, so an early tap throws and the exception is only
     * printed.
     */
    public void connectHeartDevice() {
        try {
            if (heartAddress != null) {
                heartService.connect(heartAddress);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Stops the session timer and zeroes the accumulators and visible figures. A tick already
     * posted to the UI thread does nothing afterwards, because stopSport sets sportState to 0
     * before calling here.
     */
    private void resetDisplay(){
        if (sportTimer != null) {
            sportTimer.cancel();
            sportTimer = null;
        }
        if (sportTimerTask != null) {
            sportTimerTask.cancel();
            sportTimerTask = null;
        }
        sportTime = 0;
        calorieText = "0";
        speedView.setText("0.0");
        setTime("00:00");
        setCalories("0");
        setDistance("0.00");
        setCadence("0");
        // The heart field shows "-" when there is no reading, matching what setHeartRate shows for
        // "0".
        setHeartRate("-");
        setLevel("0");
        setPower("0.0");
        distanceText = "0.00";
        distanceKm = 0;
        calories = 0;
    }
    /**
     * These action strings must match the ones bicycleReceiver compares; a name changed in only
     * one place would no longer be received or recognised.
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
     * These must match the strings compared in heartReceiver.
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
     * Maps 0–60 onto 0–360 degrees in a straight line and animates from the previous angle: 30
     * gives 180 and 45 gives 270. Speeds of 60 and above use 359, one degree short of the zero
     * position.
     */
    protected void rotateNeedle(Double speed) {
        if (speed >= 60) {
            angle = 359;
        } else {
            angle = (int) (speed * 1.0 / 60 * 360);
        }
        RotateAnimation ra = new RotateAnimation(lastAngle, angle, Animation.RELATIVE_TO_SELF, 0.5F, Animation.RELATIVE_TO_SELF, 0.5F);
        ra.setDuration(150);
        // Keeps the needle at its end angle after the 150 ms animation; without it the view
        // returns to its unrotated state.
        ra.setFillAfter(true);
        needleImage.startAnimation(ra);
        lastAngle = angle;
    }

    /**
     * Returns true when every character is 0-9, a-f or A-F; an empty string passes because the
     * loop never runs.
     */
    public boolean is_hex_char(String hexchar) {
        char ch;
        for (int i = 0; i < hexchar.length(); i++) {
            ch = hexchar.charAt(i);
            if (((ch >= '0') && (ch <= '9')) || ((ch >= 'a') && (ch <= 'f'))
                    || ((ch >= 'A') && (ch <= 'F'))) {
                continue;
            } else {
                return false;
            }
        }
        return true;
    }
    /**
     * Retries the bike connection only while it is not connected, then always tries the monitor as
     * well.
     */
    public void connectDevice() {
        try {
            if (!bicycleConnected) {
                if (deviceAddress != null) {
                    bicycleService.connect(deviceAddress);
                }
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
        connectHeartDevice();
    }
    /**
     * All steps share one try, so a failure in an earlier step skips the later ones. Nulling the
     * address makes later connect attempts do nothing.
     */
    public void destoryHeartBlueToothService() {
        try {
            unConnectHeartDevice();
            unregisterReceiver(heartReceiver);
            unbindService(heartConnection);
            heartService = null;
            heartAddress = null;
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    /**
     * Disconnects, unregisters and unbinds inside one try, so an exception from an earlier step
     * skips the steps after it.
     */
    public void releaseBicycleService() {
        try {
            unConnectDevice();
            unregisterReceiver(bicycleReceiver);
            unbindService(bicycleConnection);
            bicycleService = null;
            deviceAddress = null;
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    /**
     * The positive button ends the session (stop frames, upload check, reset), hides the
     * notification and closes the activity. The negative button leaves the session running.
     * Through reflection it writes true into the private mShowing field of the dialog's
     * superclass, and any failure there is only printed.
     */
    public void showStopDialog(){
        new AlertDialogHelper(this, "", getString(R.string.exit_tips),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        stopSport();
                        clearCloudDisplay();
                        finish();
                    }
                },
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // 设置Dialog关闭
                        try {
                            Field field = dialog.getClass().getSuperclass().getDeclaredField("mShowing");
                            field.setAccessible(true);
                            field.set(dialog, true);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }).show();
    }

    /**
     * Acts only when the float ball setting is on, the same condition under which
     * startUploadDisplay shows the notification.
     */
    private void clearCloudDisplay(){
        if (SettingsStore.getInstance().isFloatBallStatus()){
            NotificationHelper.getInstance().hide();
            NotificationHelper.getInstance().updateContent("");
        }
    }
    /**
     * Sends pause, waits 300 ms on the calling thread, then sends stop, so the two frames reach
     * the machine apart. The session length is read back from timeView's text: "05:00" splits into
     * 5 minutes and 0 seconds, giving 300 s.
     */
    private void stopSport(){
        sendCommand(pauseCommand);
        try {
            Thread.sleep(300);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        sendCommand(stopCommand);
        clearCloudDisplay();
        sportState = 0;
        toggleButton.setText(getResources().getString(R.string.start));
        toggleButton.setBackgroundResource(R.drawable.green_btn);
        String timeStr = timeView.getText().toString().trim();
        String timeArr[] = timeStr.split(":");
        int minute = Integer.valueOf(timeArr[0]);
        int second = Integer.valueOf(timeArr[1]);
        int time = minute * 60 + second;
        // Uploads only for at least 0.1 km over more than 5 s. Example: 1.00 km in 300 s averages
        // 12.0 km/h. The count is 1000/6.22 ≈ 160.8, sent as "160", and the per-minute value is
        // 160.8/300*60 ≈ 32.2, sent as "32". An average above 50 km/h is refused with a toast
        // instead.
        if (Double.parseDouble(distanceText) >= 0.1 && time > 5) {
            double velocity = Double.valueOf(distanceText) * 3600 / time;
            String velocityStr = AppUtils.oneDecimalFormat.format(velocity);
            double velocityInt = Double.valueOf(distanceText) * 3600 / time;
            if (velocityInt > 50) {
                AppUtils.showToastThrottled(getResources().getString(R.string.speedlimit));
            } else {
                String username = "00";
                String mileage = distanceText;
                String calories = calorieText;
                String vaildMileage = "" + (int) sessionCount();
                String durations = "" + time;
                String logStartTime = DateUtils.dateTimeToUtc(startTime);
                String logEndTime = DateUtils.dateTimeToUtc(DateUtils.getCurrentDateTime());
                String type = deviceCode;
                String achievement = "";
                String averagespeed = velocityStr;
                String energy = "" + (int) (sessionCount() / (double) time * 60);
                BicycleUploader.upload(new BicycleUploadBean(username, mileage, calories, vaildMileage, durations, logStartTime,
                        logEndTime, type, averagespeed, achievement, energy));
            }
        } else if (Double.parseDouble(distanceText) > 0 && Double.parseDouble(distanceText) < 0.1 && time > 0
                && time < 5) {
            AppUtils.showToastThrottled(getResources().getString(R.string.mileageenough));
        }
        // Runs on every path, so the next session always starts from zeroed figures.
        resetDisplay();
    }
    /**
     * The level frame: the level byte twice, then their sum. TMTramissionBleActivity sends its own
     * resistance frame instead.
     */
    protected String levelCommand(int level) {
        return "fb 2d " + HexFormatter.toHex(level) + " " + HexFormatter.toHex(level) + " " + HexFormatter.toHex(level * 2) + " fc";
    }

    /**
     * The uploaded count: this machine reports no count, so it is the distance over 6.22 m.
     */
    protected double sessionCount() {
        return distanceKm * 1000 / 6.22;
    }

    /**
     * Shows the notification with zeroed figures, and only when the float ball setting is on; each
     * timer tick then replaces the text.
     */
    private void startUploadDisplay(){
        if (SettingsStore.getInstance().isFloatBallStatus()) {
            NotificationHelper.getInstance().show(this);
            NotificationHelper.getInstance().updateContent(getString(R.string.cadence)+"0"+"\n"
                    + getString(R.string.speed)+"0.0"+"\n"
                    + getString(R.string.distance)+"0.0"+"\n"
                    + getString(R.string.duration)+"00:00") ;
        }
    }
    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.navigation:
                startActivity(new Intent(this, NavigationActivity.class));
                break;
            case R.id.return_layout: {
                if (sportState == 1) {
                    showStopDialog();
                } else {
                    finish();
                }

            }
            break;
            case R.id.toggle_button:
                // Rapid taps are rejected, so a double tap cannot start a session and stop it at
                // once.
                if (ClickGuard.isFastClick()) {
                    AppUtils.showToastThrottled(getResources().getString(R.string.click_frequently));
                    return;
                }
                if (bicycleConnected){
                    if (sportState != 0){
                        stopSport();
                    } else {
                        sendCommand(startCommand);
                        toggleButton.setText(getResources().getString(R.string.pause));
                        toggleButton.setBackgroundResource(R.drawable.btn_blue_press);
                        // Time restarts at 0; distance and calories were already zeroed by the
                        // last resetDisplay.
                        sportTime = 0;
                        sportState = 1;
                        earphoneSportTime();
                        startUploadDisplay();
                    }
                } else {
                    AppUtils.showToastThrottled(getResources().getString(R.string.no_device));
                }
                break;
            case R.id.connect_icon:
                connectDevice();
                break;
            case R.id.heart_rate:
                connectHeartDevice();
                break;
            case R.id.decrease_button: {
                // Level changes are only local while no session runs. The view changes only when
                // the machine answers with an FD 3C frame. The timer sends the level on every
                // tick, so a value chosen while idle reaches the machine on the first tick of the
                // next session.
                if (level<=0){
                    return;
                }
                level -= 1;
                if (sportState == 1){
                    sendCommand(levelCommand(level));
                }
            }
            break;
            case R.id.increase_button: {
                // maxLevel is 24 until an FD 5A frame reports the machine's own limit.
                if (level >= maxLevel) {
                    AppUtils.showToastThrottled(getResources().getString(R.string.max_level_tip));
                    return;
                }
                level += 1;
                if (sportState == 1){
                    sendCommand(levelCommand(level));
                }
            }
            break;

        }
    }
    /**
     * Uses the handler created in initBluetoothService, or creates one when that method did not.
     */
    private void initHeartBLE() {
        // Binding happens even without a stored monitor address; heartConnection then skips the
        // connect when the address is null.
        heartAddress = SettingsStore.getInstance().getHeartBleAdress();
        Intent heartIntent = new Intent(this, HeartBluetoothService.class);
        bindService(heartIntent, heartConnection, BIND_AUTO_CREATE);
        if (handler == null) {
            handler = new Handler();
        }
        handler.postDelayed(heartPoller, 200);
        registerReceiver(heartReceiver, heartIntentFilter());
    }

    /**
     * The window flags and requestWindowFeature run before setContentView, which Android requires
     * for requestWindowFeature. deviceType must be read before initBluetoothService, and initViews
     * must run before the Bluetooth setup because the receivers and callbacks write to the views.
     */
    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // 保持亮屏
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON,
                WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.act_singlewheel);
        AppUtils.hideNavigationBar(this);
        deviceType = getIntent().getStringExtra("deviceType");

        initViews();
        initBluetoothService();
        initHeartBLE();
    }

    /**
     * The pollers are removed first so no RSSI read reaches a service being released. A running
     * session is stopped, and may be uploaded, before the services are unbound, because
     * sendCommand still needs bicycleService.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        if (handler != null) {
            handler.removeCallbacks(bicyclePoller);
            handler.removeCallbacks(heartPoller);
        }
        if (sportState == 1) {
            stopSport();
        }
        releaseBicycleService();
        destoryHeartBlueToothService();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        switch (keyCode) {
            // Back is always consumed: during a session it asks for confirmation, otherwise it
            // closes the activity.
            case KeyEvent.KEYCODE_BACK: {
                if (sportState == 1) {
                    showStopDialog();
                } else {
                    finish();
                }

            }
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Brings the toggle label and the notification back in line with sportState after the
        // activity returns to the front.
        if (sportState == 1) {
            toggleButton.setText(getResources().getString(R.string.pause));

            if (NotificationHelper.getInstance().showing) {
                startUploadDisplay();
            }
        } else {
            toggleButton.setText(getResources().getString(R.string.start));
            clearCloudDisplay();
        }
    }

    /**
     * Turns space-separated hex pairs into bytes and writes them to the bike. Each byte takes
     * three characters (two digits and a space), so the byte count is the length divided by 3,
     * rounded up. "fb 1e 01 01 02 fc" has 17 characters, giving 6 bytes read at positions 0, 3, …,
     * 15. A non-hex pair aborts the whole command. An empty command, no connection or no write
     * characteristic also writes nothing.
     */
    public void sendCommand(String command) {
        if (bicycleConnected) {
            if (writeCharacteristic != null) {
                if (command.length() == 0)
                    return;
                if (!rawMode) {
                    int i = command.length() / 3;
                    if ((command.length() % 3) != 0)
                        i = i + 1;
                    byte[] send = new byte[i];
                    int pos = 0;
                    int j = 0;
                    String hexPair;
                    while (pos < command.length()) {
                        int len = 2;
                        // A final lone character is parsed by itself instead of running past the
                        // end of the string.
                        if (pos + len > command.length()) {
                            len = command.length() - pos;
                        }
                        hexPair = command.substring(pos, pos + len);
                        if (!is_hex_char(hexPair))
                            return;
                        // Stops filling once the array is full, so an extra group cannot overflow
                        // send.
                        if (j >= i)
                            break;
                        send[j] = (byte) Integer.parseInt(hexPair, 16);
                        pos = pos + 3;
                        j = j + 1;
                    }
                    if (writeCharacteristic != null && bicycleService != null) {
                        // A rejected write is retried once with the same bytes after 100 ms. The retry
                        // blocks the calling thread, which is the UI thread for button clicks and
                        // timer ticks.
                        if (!bicycleService.writeCharacteristicWithResult(writeCharacteristic, send, "")) {
                            try {
                                Thread.sleep(100);
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                            bicycleService.writeCharacteristicWithResult(writeCharacteristic, send, "");
                        }
                    }
                } else {
                    byte[] send = new byte[command.length()];

                    byte[] rawBytes = command.getBytes();

                    bicycleService.writeCharacteristic(writeCharacteristic, rawBytes);
                }
            }

        }
    }

    /**
     * Disconnects and then closes the GATT; with no bound service the call throws and the
     * exception is only printed.
     */
    public void unConnectDevice() {
        try {
            bicycleService.disconnect();
            bicycleService.closeGatt();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The monitor is only disconnected here; unbinding in destoryHeartBlueToothService follows.
     */
    public void unConnectHeartDevice() {
        try {
            if (heartService != null) {
                heartService.disconnect();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Records the start time used by the upload, then schedules the first tick immediately and
     * further ticks every 1000 ms.
     */
    private void earphoneSportTime() {
        startTime = DateUtils.getCurrentDateTime();

        sportTimer = new Timer();
        sportTimerTask = new SportTimerTask();
        sportTimer.schedule(sportTimerTask, 0, 1000);
    }
    /**
     * Runs on the Timer's own thread and posts its work to the UI thread, so fields and views are
     * touched only there. Each tick resends the current level, then adds to the totals using the
     * last speed. At 18 km/h distance grows by 0.005 km per tick. At level 10, calories grow by
     * 18000/3600/6.22*1.1*0.05 ≈ 0.044, about 2.65 a minute.
     */
    private class SportTimerTask extends TimerTask {
        @Override
        public void run() {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (sportState == 1){
                        sendCommand(levelCommand(level));
                        distanceKm+=speed/3600;
                        distanceText = AppUtils.twoDecimalFormat.format(distanceKm);
                        setDistance(distanceText);
                        DebugLog.log("^^^^^^^^^  " +speed + "   ");
                        calories+= speed * 1000/3600/6.22*(1+level*1.0f/100.0)*0.05;
                        // The shown value truncates toward zero, so 2.65 displays as 2.
                        calorieText = "" + (int) calories;
                        setCalories(calorieText);
                        sportTime ++;
                        // Splits seconds into minutes and seconds, for example 125 into 2 and 5;
                        // stopSport parses this text back.
                        setTime(AppUtils.padLong(sportTime / 60) +":"+ AppUtils.padInt(sportTime %60));
                        // Asks for the maximum level on up to 11 ticks while it is unknown. After
                        // that, if it is still unknown, the limit is fixed at 24.
                        if (levelRequestCount <= 10) {
                            if (!maxLevelKnown) {
                                levelRequestCount++;
                                try {
                                    // This 100 ms wait, on the UI thread, separates the max-level
                                    // request from the level frame written earlier in the tick.
                                    Thread.sleep(100);
                                } catch (InterruptedException e) {
                                    e.printStackTrace();
                                }
                                sendCommand("fb 3c 01 01 02 fc");
                            }
                        } else if (!maxLevelKnown) {
                            maxLevel = 24;
                        }
                        // Updated on every tick whether or not the float ball setting is on.
                        NotificationHelper.getInstance().updateContent(getString(R.string.speed)+speedText+"\n"
                                + getString(R.string.cadence)+cadence+"\n"
                                + getString(R.string.distance)+distanceText+"\n"
                                + getString(R.string.duration)+timeView.getText().toString()) ;
                    }
                }
            });
        }
    }
    /**
     * Draws the number at 25 dp and the one-character unit at 15 dp: in "12.3W" the large span
     * covers 0–4 and the small one 4–5.
     */
    public void setPower(String power) {
        SpannableString ss = new SpannableString(power + "W");
        AbsoluteSizeSpan bigSpan = new AbsoluteSizeSpan(25, true);
        ss.setSpan(bigSpan, 0, ss.length()-1, Spannable.SPAN_INCLUSIVE_INCLUSIVE);
        AbsoluteSizeSpan smallSpan = new AbsoluteSizeSpan(15, true);
        ss.setSpan(smallSpan, ss.length()-1, ss.length(),
                Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
        powerView.setText(ss);
    }
    /**
     * The last four characters, "kcal", get the small size.
     */
    public void setCalories(String calories) {
        SpannableString ss = new SpannableString(calories + "kcal");
        AbsoluteSizeSpan bigSpan = new AbsoluteSizeSpan(25, true);
        ss.setSpan(bigSpan, 0, ss.length()-4, Spannable.SPAN_INCLUSIVE_INCLUSIVE);
        AbsoluteSizeSpan smallSpan = new AbsoluteSizeSpan(15, true);
        ss.setSpan(smallSpan, ss.length()-4, ss.length(),
                Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
        calorieView.setText(ss);
    }
    /**
     * A reading of "0" is shown as "-", the same placeholder used when the display resets.
     */
    public void setHeartRate(String heartRate) {
        if (heartRate.equals("0")){
            heartRate = "-";
        }
        SpannableString ss = new SpannableString(heartRate);
        AbsoluteSizeSpan bigSpan = new AbsoluteSizeSpan(25, true);
        ss.setSpan(bigSpan, 0, ss.length(), Spannable.SPAN_INCLUSIVE_INCLUSIVE);
        heartRateView.setText(ss);
    }
    /**
     * The last two characters, "km", get the small size.
     */
    public void setDistance(String distance) {
        SpannableString ss = new SpannableString(distance + "km");
        AbsoluteSizeSpan bigSpan = new AbsoluteSizeSpan(25, true);
        ss.setSpan(bigSpan, 0, ss.length()-2, Spannable.SPAN_INCLUSIVE_INCLUSIVE);
        AbsoluteSizeSpan smallSpan = new AbsoluteSizeSpan(15, true);
        ss.setSpan(smallSpan, ss.length()-2, ss.length(),
                Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
        distanceView.setText(ss);
    }
    public void setTime(String time) {
        SpannableString ss = new SpannableString(time);
        AbsoluteSizeSpan bigSpan = new AbsoluteSizeSpan(25, true);
        ss.setSpan(bigSpan, 0, ss.length(), Spannable.SPAN_INCLUSIVE_INCLUSIVE);
        timeView.setText(ss);
    }

    public void setLevel(String level) {
        SpannableString ss = new SpannableString(level);
        AbsoluteSizeSpan bigSpan = new AbsoluteSizeSpan(25, true);
        ss.setSpan(bigSpan, 0, ss.length(), Spannable.SPAN_INCLUSIVE_INCLUSIVE);
        levelView.setText(ss);
    }
    public void setCadence(String cadence) {
        SpannableString ss = new SpannableString(AppUtils.padToThreeDigits(cadence));
        AbsoluteSizeSpan bigSpan = new AbsoluteSizeSpan(25, true);
        ss.setSpan(bigSpan, 0, ss.length(), Spannable.SPAN_INCLUSIVE_INCLUSIVE);
        cadenceView.setText(ss);
    }

    /**
     * Looks up all views, sets their listeners and font, and shows zeroed figures. It then sizes
     * the six tiles.
     */
    private void initViews() {
        toggleButton = (TextView) findViewById(R.id.toggle_button);
        statusView = (TextView) findViewById(R.id.connectinfo);
        findViewById(R.id.return_layout).setOnClickListener(this);
        findViewById(R.id.navigation).setOnClickListener(this);
        connectIcon = (ImageView) findViewById(R.id.connect_icon);
        levelView = (TextView) findViewById(R.id.level);
        powerView = (TextView)  findViewById(R.id.power);
        navButton = (ImageView)  findViewById(R.id.navigation);
        increaseButton = (ImageView) findViewById(R.id.increase_button);
        decreaseButton = (ImageView) findViewById(R.id.decrease_button);
        decreaseButton.setOnClickListener(this);
        increaseButton.setOnClickListener(this);
        rowLayout = (LinearLayout) findViewById(R.id.style4);
        connectIcon.setOnClickListener(this);
        speedView = (TextView) findViewById(R.id.speed);
        timeView = (TextView) findViewById(R.id.time);
        distanceView = (TextView) findViewById(R.id.distance);
        heartRateView = (TextView) findViewById(R.id.heart_rate);
        calorieView = (TextView) findViewById(R.id.calory);
        cadenceView = (TextView) findViewById(R.id.cadence);

        toggleButton.setOnClickListener(this);
        heartRateView.setOnClickListener(this);
        typeface = Typeface.createFromAsset(getAssets(),
                "fonts/BAHNSCHRIFT.TTF");
        needleImage = (ImageView) findViewById(R.id.needle);
        speedView.setTypeface(typeface);
        timeView.setTypeface(typeface);
        distanceView.setTypeface(typeface);
        heartRateView.setTypeface(typeface);
        calorieView.setTypeface(typeface);
        cadenceView.setTypeface(typeface);
        levelView.setTypeface(typeface);
        powerView.setTypeface(typeface);

        speedView.setText("0.0");
        setTime("00:00");
        setCalories("0");
        setLevel("0");
        setPower("0.0");
        setDistance("0.00");
        setCadence("0");
        setHeartRate("-");

        LinearLayout style1 = (LinearLayout) findViewById(R.id.style1), style2 = (LinearLayout) findViewById(R.id.style2),
                style3 = (LinearLayout) findViewById(R.id.style3), style5 = (LinearLayout) findViewById(R.id.style5),
                style6 = (LinearLayout) findViewById(R.id.style6), style4 = (LinearLayout) findViewById(R.id.style4);

        speedView = (TextView) findViewById(R.id.speed);
        ViewGroup.LayoutParams lp;
        // Fits three tile rows into the screen height minus 40 dp, each tile 4:3. With a 1080 px
        // screen and 40 dp = 80 px, the height is 333 and the width is 4*(333/3) = 444 px, because
        // the integer division drops the remainder.
        int itemHeight = (AppUtils.getScreenHeight(this) - DensityUtil.dpToPx(this, 40)) / 3 ;
        int itemWidth = 4 * (itemHeight / 3);
        lp = style1.getLayoutParams();
        lp.height = itemHeight;
        lp.width = itemWidth;
        style1.setLayoutParams(lp);
        lp = style4.getLayoutParams();
        lp.height = itemHeight;
        lp.width = itemWidth;
        style4.setLayoutParams(lp);
        lp = style5.getLayoutParams();
        lp.height = itemHeight;
        lp.width = itemWidth;
        style5.setLayoutParams(lp);
        lp = style2.getLayoutParams();
        lp.height = itemHeight;
        lp.width = itemWidth;
        style2.setLayoutParams(lp);
        lp = style6.getLayoutParams();
        lp.height = itemHeight;
        lp.width = itemWidth;
        style6.setLayoutParams(lp);
        lp = style3.getLayoutParams();
        lp.height = itemHeight;
        lp.width = itemWidth;
        style3.setLayoutParams(lp);
    }
}
