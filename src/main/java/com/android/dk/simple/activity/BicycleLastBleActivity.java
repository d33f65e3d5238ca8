/*
 * Runs a live bicycle ride screen that reads ride data from BLE advertisements sent by one saved
 * device address, and heart rate from a bound HeartBluetoothService. onCreate sets up the views,
 * starts LE scanning and a one-second Timer, binds the heart service and registers a receiver for
 * its GATT broadcasts. Each timer tick sets tickPending. While connectState is 1, the scan
 * callback uses up one pending tick to parse a scan record into speed, cadence, distance, calories
 * and revolutions. The toggle button starts a ride only after the device has been seen, and
 * stopRide ends it, uploads results that pass its checks and resets every reading. All shared
 * fields are read and written on the UI thread through runOnUiThread.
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
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.AbsoluteSizeSpan;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.Nullable;

import com.android.dk.simple.BaseAppcompatActivity;
import com.android.dk.simple.R;
import com.android.dk.simple.bean.BicycleUploadBean;
import com.android.dk.simple.ble.HeartBluetoothService;

import app.database.SettingsStore;
import app.dialog.AlertDialogHelper;
import bluetooth.ByteUtils;
import gatt.HeartGattUuids;
import notification.NotificationHelper;
import sport.BicycleUploader;
import app.util.AppUtils;
import app.util.ClickGuard;
import app.util.DateUtils;
import app.util.DebugLog;
import app.util.DensityUtil;

import java.lang.reflect.Field;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

@SuppressLint("NewApi")
public class BicycleLastBleActivity extends BaseAppcompatActivity implements
        View.OnClickListener {

    /**
     * Dashboard text views. primaryValueText shows speed and is set directly; each of the others
     * is filled by its setter at the bottom of the class.
     */
    private TextView primaryValueText, distanceText, caloriesText, timeText,
            revolutionsText, cadenceText, heartRateText;//cadenceText 转速  heartRateText 心率

    /**
     * elapsedSeconds drives the displayed clock. It is zeroed when a ride starts and in
     * resetValues, and it only grows on ticks where speedValue is not "0.0".
     */
    private ElapsedTimerTask elapsedTask;
    private int elapsedSeconds;
    /**
     * toggleButton starts and stops a ride; hiddenText is set to GONE in initViews.
     */
    private TextView toggleButton, hiddenText;


    private Typeface typeface;

    /**
     * Keeps at least one integer digit and one decimal; for example 20.64 is formatted as "20.6".
     */
    DecimalFormat speedFormat = new DecimalFormat("#####0.0"); //小数点保留

    /**
     * Latest formatted readings. stopRide parses distanceValue with Double.parseDouble, so it has
     * to keep holding a plain decimal string such as "0.00".
     */
    String distanceValue = "0.00";
    String caloriesValue = "0";
    String revolutionValue = "0";
    private Timer timer;
    String heartRateValue = "0";
    String cadenceValue = "0";
    /**
     * Set when the stopwatch starts and again when a ride starts; stopRide converts it to UTC for
     * the upload.
     */
    public String startTime = null;

    String speedValue = "0.0";


    /**
     * Saved ride device address; scan results from any other address are ignored.
     */
    public String deviceAddress;
    public BluetoothAdapter bluetoothAdapter;

    ImageView statusImage;
    /**
     * Set by the first matching scan result and cleared by stopRide, so each new ride needs a
     * fresh advertisement before the toggle will start it.
     */
    public boolean deviceFound = false;
    /**
     * Created with the activity on the main thread; it reposts keepAliveRunnable.
     */
    public Handler handler = new Handler();
    ImageView iconView, navigationButton;
    /**
     * Map keys for the service and characteristic entries built in displayHeartGattServices.
     */
    private final String nameKey = "NAME";
    private final String uuidKey = "UUID";

    /**
     * 0 when idle and 1 while riding; these are the only two values assigned.
     */
    int connectState = 0;
    /**
     * Set by stopRide and cleared when a ride starts or when the byte compared with 79 drops below
     * 79; while it is true, a scan result does not switch the icon back to connected.
     */
    boolean resting = false;
    /**
     * Set by every timer tick and cleared after one scan result is processed, so readings change
     * at most once per second.
     */
    boolean tickPending = false;
    long lastTick = 0;
    /**
     * Revolutions for the current ride: the raw counter from the scan record minus lastPulseCount.
     */
    long pulseCount = 0;
    long baseCount = 0;
    /**
     * Baseline subtracted from the raw counter. ElapsedTimerTask folds early counts into it, so a
     * counter that is already running when the ride starts reads as zero.
     */
    long lastPulseCount = 0;

    /**
     * The callback runs off the main thread, filters by address, then does all its work on the UI
     * thread, which is also where the timer task writes the same fields.
     */
    private BluetoothAdapter.LeScanCallback scanCallback = new BluetoothAdapter.LeScanCallback() {


        @Override
        public void onLeScan(final BluetoothDevice device, int rssi, final byte[] scanRecord) {
            if (device != null) {
                if (device.getAddress().equals(deviceAddress)) { //确保是这个设备
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // First time device found
                            if (!deviceFound) {
                                deviceFound = true;
                            }
                            if (deviceFound && !resting) {
                                statusImage.setImageResource(R.drawable.connected);
                            }

                            // The record is converted to hex text and split on spaces, and single
                            // fields are then parsed as base-16 numbers by their index.
                            String rawScan = ByteUtils.bytesToHexString(scanRecord);
                            String[] fields = rawScan.split(" ");
                            // A value of 79 or more turns the icon red, and during a ride it also
                            // ends the ride below.
                            int power = Integer.valueOf(fields[17], 16);
                            if (power < 79) {
                                resting = false;
                            } else {
                                statusImage.setImageResource(R.drawable.connected_red);
                            }

                            // Only runs while riding and when a timer tick is pending.
                            if (connectState == 1 && tickPending) {

                                //是否是我们的设备，不是我们的设备直接返回，不计数
                                if (((Integer.valueOf(fields[11], 16) + Integer.valueOf(fields[12], 16)) % 7 + Integer.valueOf(fields[12], 16) + Integer.valueOf(fields[15], 16)) % 256 != Integer.valueOf(fields[13], 16)) {
                                    return;
                                }

                                // Stop the ride if power is high
                                if (power >= 79) {
                                    stopRide();
                                    return;
                                }

                                //后两位
                                pulseCount = Integer.valueOf(fields[15] + fields[16], 16) - lastPulseCount;
                                // 算速度
                                double distance = pulseCount * 4.3 / 1000;
                                // Field 12 is shown as cadence. Speed is p * 60 * 4.3 / 1000, so
                                // p=80 gives 20.64, and any result above 60 is capped at 60.
                                int p = Integer.valueOf(fields[12], 16);
                                double speed = p * 60 * 4.3 / 1000;

                                if (speed > 60) {
                                    speed = 60;
                                }
                                speedValue = speedFormat.format(speed);
                                // Calories are 15 times distance, truncated: 1.29 gives 19.
                                int calories = (int) (15 * distance);
                                caloriesValue = calories + "";
                                distanceValue = AppUtils.twoDecimalFormat.format(distance);
                                // The notification text is rebuilt on every processed tick from
                                // the new values and the clock text currently on screen.
                                NotificationHelper.getInstance().updateContent(getString(R.string.speed) + speedValue + "\n" + getString(R.string.cadence) + p + "\n" + getString(R.string.distance) + distanceValue + "\n" + getString(R.string.time) + timeText.getText().toString());

                                // In the first two counted seconds a count above 10 is treated as
                                // carry-over from before the ride, and zeros are shown until
                                // ElapsedTimerTask moves it into lastPulseCount.
                                if (elapsedSeconds <= 2 && pulseCount > 10) {
                                    primaryValueText.setText("0");
                                    setCalories("0");
                                    setDistance("0.00");
                                    setCadence("0");
                                    setRevolutions("0");
                                } else {
                                    setCalories(caloriesValue + "");
                                    setDistance(distanceValue + "");
                                    primaryValueText.setText(speedValue + "");
                                    setCadence(p + "");
                                    setRevolutions(pulseCount + "");
                                }
                                // Further advertisements are ignored until the next timer tick.
                                tickPending = false;
                            }
                        }
                    });
                }
            }
        }
    };
    int scanCount = 0;

    /**
     * Lets onDestroy unregister adapterStateReceiver only if it was registered, since
     * unregistering a receiver that is not registered throws.
     */
    private boolean adapterReceiverRegistered = false;
    /**
     * Starts the LE scan again once the adapter reports STATE_ON, because the first scan may have
     * been started while the adapter was still off.
     */
    private BroadcastReceiver adapterStateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.ERROR) == BluetoothAdapter.STATE_ON) {
                setScanning(true);
            }
        }
    };

    /**
     * Static, so it is shared across instances. It is set on bind and cleared on disconnect and on
     * destroy; keepAliveRunnable, gattReceiver and the connect and disconnect helpers all use it.
     */
    public static HeartBluetoothService bluetoothService;
    private ServiceConnection serviceConnection = new ServiceConnection() {

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            bluetoothService = null;
        }

        @Override
        public void onServiceConnected(ComponentName componentName, IBinder service) {
            // Connects to the saved heart device as soon as the service is available. The address
            // is only checked for null, not for being empty.
            bluetoothService = ((HeartBluetoothService.HeartBinder) service).getService();
            bluetoothService.initialize();
            //获取服务⬇
            if (heartDeviceAddress != null)
                bluetoothService.connect(heartDeviceAddress);
        }
    };


    /**
     * Tracks the GATT connection flag, wires up characteristics when services are discovered, and
     * shows each heart rate reading as it arrives.
     */
    private BroadcastReceiver gattReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            if ("com.bluetooth.yej.heart.ACTION_GATT_CONNECTED".equals(action)) {
                gattConnected = true;
            } else if ("com.bluetooth.yej.heart.ACTION_GATT_DISCONNECTED".equals(action)) {

                gattConnected = false;
            } else if ("com.bluetooth.yej.heart.ACTION_GATT_SERVICES_DISCOVERED".equals(action)) {

                try {
                    displayHeartGattServices(bluetoothService.getServices());
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else if ("com.bluetooth.yej.heart.ACTION_DATA_AVAILABLE".equals(action)) {//处理数据的地方  心率值
                gattConnected = true;
                // The extra is expected to be a plain decimal integer once trimmed; it is stored
                // in heartRate and shown as text.
                String data = intent.getStringExtra("com.bluetooth.yej.heart.EXTRA_DATA").trim();

                heartRate = Integer.parseInt(data);
                DebugLog.log(data + "   心率值");

                setHeartRate(data);

            }
        }
    };

    /**
     * Stays at -1 until the first heart rate reading arrives.
     */
    int heartRate = -1;
    /**
     * One list of characteristics per discovered service, rebuilt on every discovery.
     */
    private ArrayList<ArrayList<BluetoothGattCharacteristic>> gattCharacteristics = new ArrayList<>();

    public boolean gattConnected = false;


    @SuppressLint("NewApi")
    @TargetApi(18)
    private void displayHeartGattServices(List<BluetoothGattService> gattServices) {
        if (gattServices == null) return;
        String uuid = null;
        String unknownService = getResources().getString(R.string.gatt_unknownservice);
        String unknownCharaString = getResources().getString(R.string.gatt_unknowncharacteristic);
        ArrayList<HashMap<String, String>> gattServiceData = new ArrayList<HashMap<String, String>>();
        ArrayList<ArrayList<HashMap<String, String>>> gattCharacteristicData
                = new ArrayList<ArrayList<HashMap<String, String>>>();
        // Replaced rather than cleared, so a repeated discovery does not add to lists from an
        // earlier one.
        gattCharacteristics = new ArrayList<>();

        // Loops through available GATT Services.
        for (BluetoothGattService gattService : gattServices) {
            HashMap<String, String> currentServiceData = new HashMap<>();
            uuid = gattService.getUuid().toString();
            currentServiceData.put(
                    nameKey, HeartGattUuids.lookup(uuid, unknownService));
            currentServiceData.put(uuidKey, uuid);
            gattServiceData.add(currentServiceData);

            ArrayList<HashMap<String, String>> gattCharacteristicGroupData = new ArrayList<>();
            // This local list hides the field of the same name, which is why the field is reached
            // through this further down.
            List<BluetoothGattCharacteristic> gattCharacteristics = gattService.getCharacteristics();
            ArrayList<BluetoothGattCharacteristic> charas = new ArrayList<>();

            // Loops through available Characteristics.
            for (BluetoothGattCharacteristic gattCharacteristic : gattCharacteristics) {
                charas.add(gattCharacteristic);
                HashMap<String, String> currentCharaData = new HashMap<>();
                uuid = gattCharacteristic.getUuid().toString();

                currentCharaData.put(
                        nameKey, HeartGattUuids.lookup(uuid, unknownCharaString));
                currentCharaData.put(uuidKey, uuid);
                gattCharacteristicGroupData.add(currentCharaData);
                int charaProp = gattCharacteristic.getProperties();
                // NOTIFY
                if ((charaProp & BluetoothGattCharacteristic.PROPERTY_NOTIFY) > 0) {
                    // UUIDs are compared without regard to case.
                    if (gattCharacteristic.getUuid().toString().compareToIgnoreCase(HeartGattUuids.NOTIFY_UUID) == 0) {
                        measurementCharacteristic = gattCharacteristic;
                        bluetoothService.setNotification(gattCharacteristic, true);
                    }
                }
                if ((charaProp & BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE) > 0
                        || ((charaProp & BluetoothGattCharacteristic.PROPERTY_WRITE) > 0)) {
                    if (gattCharacteristic.getUuid().toString().compareToIgnoreCase(HeartGattUuids.WRITE_UUID) == 0) {
                        notifyCharacteristic = gattCharacteristic;
                    }
                }
            }
            this.gattCharacteristics.add(charas);
            gattCharacteristicData.add(gattCharacteristicGroupData);
        }
    }

    /**
     * Both are filled in by displayHeartGattServices when a matching characteristic is found.
     */
    private BluetoothGattCharacteristic measurementCharacteristic;
    private BluetoothGattCharacteristic notifyCharacteristic;

    /**
     * Records the start time and schedules ElapsedTimerTask to run at once and then every 1000 ms.
     * It is called from initBluetooth, so the timer runs whether or not a ride is active.
     */
    private void earphoneSportTime() {
        //开始运动时间
        startTime = DateUtils.getCurrentDateTime();

        // Start stopwatch
        timer = new Timer();
        elapsedTask = new ElapsedTimerTask();
        timer.schedule(elapsedTask, 0, 1000);
    }


    /**
     * Called at the end of stopRide. Because lastPulseCount goes back to 0, the next ride starts
     * from the raw counter, and ElapsedTimerTask's early-seconds rule absorbs that counter again.
     */
    private void resetValues() {
        elapsedSeconds = 0;
        pulseCount = 0;
        baseCount = 0;
        lastTick = 0;
        caloriesValue = "0";
        speedValue = "0.0";

        lastPulseCount = 0;

        primaryValueText.setText("0.0");

        setElapsedTime("00:00");
        setRevolutions("0");
        setCalories("0");
        setDistance("0.00");
        setHeartRate("-");
        setCadence("0");
        distanceValue = "0.00";
    }


    /**
     * gattReceiver only receives these four actions.
     */
    private IntentFilter heartIntentFilter() {
        final IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.bluetooth.yej.heart.ACTION_GATT_CONNECTED");
        intentFilter.addAction("com.bluetooth.yej.heart.ACTION_GATT_DISCONNECTED");
        intentFilter.addAction("com.bluetooth.yej.heart.ACTION_GATT_SERVICES_DISCOVERED");
        intentFilter.addAction("com.bluetooth.yej.heart.ACTION_DATA_AVAILABLE");
        return intentFilter;
    }

    public String heartDeviceAddress = "";

    /**
     * Reads the saved heart device address, binds the service (the connect happens in
     * onServiceConnected), starts the 200 ms keep-alive and registers gattReceiver.
     */
    private void initHeartBLE() {
        heartDeviceAddress = SettingsStore.getInstance().getHeartBleAdress();

        bindService(new Intent(this, HeartBluetoothService.class), serviceConnection, BIND_AUTO_CREATE);

        handler.postDelayed(keepAliveRunnable, 200);

        registerReceiver(gattReceiver, heartIntentFilter());
    }

    /**
     * Requests RSSI every 200 ms while the service is bound and reposts itself until onDestroy
     * removes it.
     */
    Runnable keepAliveRunnable = new Runnable() {
        @Override
        public void run() {
            if (bluetoothService != null) {
                bluetoothService.readRssi();
            }
            handler.postDelayed(this, 200);
        }
    };


    /**
     * Cancels and blanks the notification, only when the float window setting is on.
     */
    private void clearHeartRate() {
        if (SettingsStore.getInstance().isFloatBallStatus()) {//正在蓝牙连接
            NotificationHelper.getInstance().hide();
            NotificationHelper.getInstance().updateContent("");
        }

    }

    /**
     * If the device has no BLE feature, a toast is shown and the method returns, leaving
     * bluetoothAdapter null so onDestroy skips stopping the scan and no stopwatch starts. Any
     * exception here is printed, and the rest of the method is skipped.
     */
    private void initBluetooth() {

        deviceAddress = SettingsStore.getInstance().getBleAdress();
        DebugLog.log(deviceAddress + "   #####   ");
        try {
            // Use this check to determine whether BLE is supported on the
            // device.
            // Then you can selectively disable BLE-related features.
            if (!getPackageManager().hasSystemFeature(
                    PackageManager.FEATURE_BLUETOOTH_LE)) {
                Toast.makeText(this, R.string.ble_not_supported,
                        Toast.LENGTH_SHORT).show();
                return;
            }
            // Initializes Bluetooth adapter.
            bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
            // enable() only requests the switch-on, so scanning is started again once the
            // adapter reports that it is on.
            if (!bluetoothAdapter.isEnabled()) {
                registerReceiver(adapterStateReceiver, new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED));
                adapterReceiverRegistered = true;
                bluetoothAdapter.enable();
            }
            setScanning(true);
            earphoneSportTime();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * Binds the views and gives the six tiles the same size: height = (screen height - 40dp) / 3,
     * width = height / 3 * 4. For example, 1080 px with 40dp = 120 px gives 320 high and 320 / 3 *
     * 4 = 424 wide, because the division happens first.
     */
    private void initViews() {
        toggleButton = (TextView) findViewById(R.id.toggleButton);
        hiddenText = (TextView) findViewById(R.id.hiddenText);
        hiddenText.setVisibility(View.GONE);
        findViewById(R.id.navigationButton).setOnClickListener(this);
        findViewById(R.id.flirPlannerImage).setOnClickListener(this);
        findViewById(R.id.backImage).setOnClickListener(this);
        statusImage = (ImageView) findViewById(R.id.flirBluetoothImage);

        navigationButton = (ImageView) findViewById(R.id.navigationButton);

        statusImage.setOnClickListener(this);

        LinearLayout timeLayout = (LinearLayout) findViewById(R.id.timeLayout);
        LinearLayout heartRateLayout = (LinearLayout) findViewById(R.id.heartRateLayout);
        LinearLayout revolutionsLayout = (LinearLayout) findViewById(R.id.revolutionsLayout);
        LinearLayout cadenceLayout = (LinearLayout) findViewById(R.id.cadenceLayout);
        LinearLayout caloriesLayout = (LinearLayout) findViewById(R.id.caloriesLayout);
        LinearLayout distanceLayout = (LinearLayout) findViewById(R.id.distanceLayout);
        primaryValueText = (TextView) findViewById(R.id.primaryValueText);

        //减去静态的距离

        int contentHeight = AppUtils.getScreenHeight(BicycleLastBleActivity.this) - DensityUtil.dpToPx(BicycleLastBleActivity.this, 40);

        int everyHeight = contentHeight / 3;
        int everyWidth = everyHeight / 3 * 4;

        ViewGroup.LayoutParams time = timeLayout.getLayoutParams();
        time.height = everyHeight;
        time.width = everyWidth;
        timeLayout.setLayoutParams(time);

        ViewGroup.LayoutParams cadence = cadenceLayout.getLayoutParams();
        cadence.height = everyHeight;
        cadence.width = everyWidth;
        cadenceLayout.setLayoutParams(cadence);

        ViewGroup.LayoutParams heartRate = heartRateLayout.getLayoutParams();
        heartRate.height = everyHeight;
        heartRate.width = everyWidth;
        heartRateLayout.setLayoutParams(heartRate);

        ViewGroup.LayoutParams revolutions = revolutionsLayout.getLayoutParams();
        revolutions.height = everyHeight;
        revolutions.width = everyWidth;
        revolutionsLayout.setLayoutParams(revolutions);

        ViewGroup.LayoutParams calories = caloriesLayout.getLayoutParams();
        calories.height = everyHeight;
        calories.width = everyWidth;
        caloriesLayout.setLayoutParams(calories);

        ViewGroup.LayoutParams distance = distanceLayout.getLayoutParams();
        distance.height = everyHeight;
        distance.width = everyWidth;
        distanceLayout.setLayoutParams(distance);


        revolutionsText = (TextView) findViewById(R.id.revolutionsText);
        primaryValueText = (TextView) findViewById(R.id.primaryValueText);
        timeText = (TextView) findViewById(R.id.time);
        distanceText = (TextView) findViewById(R.id.distanceText);
        caloriesText = (TextView) findViewById(R.id.caloriesText);
        heartRateText = (TextView) findViewById(R.id.heartRateText);
        cadenceText = (TextView) findViewById(R.id.cadenceText);

        toggleButton.setOnClickListener(this);
        // One font from the assets is applied to every reading.
        typeface = Typeface.createFromAsset(getAssets(), "fonts/BAHNSCHRIFT.TTF");


        iconView = (ImageView) findViewById(R.id.icon);
        primaryValueText.setTypeface(typeface);

        timeText.setTypeface(typeface);
        distanceText.setTypeface(typeface);
        caloriesText.setTypeface(typeface);
        revolutionsText.setTypeface(typeface);
        heartRateText.setTypeface(typeface);
        cadenceText.setTypeface(typeface);
        setElapsedTime("00:00");
        setRevolutions("0");
        setCalories("0");
        setDistance("0.00");
        setHeartRate("-");
        setCadence("0");
    }

    /**
     * Start and stop pass the same callback object, so stopLeScan ends the scan that startLeScan
     * began; bluetoothAdapter must already be set.
     */
    private void setScanning(boolean scanning) {

        if (scanning) {

            bluetoothAdapter.startLeScan(scanCallback);

        } else {

            bluetoothAdapter.stopLeScan(scanCallback);

        }
    }

    /**
     * 停止骑行并上传本次数据
     */
    private void stopRide() {
        // Clearing deviceFound makes the next ride wait for a new advertisement.
        deviceFound = false;
        statusImage.setImageResource(R.drawable.connected_red);
        resting = true;
        clearHeartRate();

        connectState = 0;
        toggleButton.setText(getResources().getString(R.string.start));
        toggleButton.setBackgroundResource(R.drawable.button_green);

        // Elapsed time is read back from the displayed "mm:ss" text, e.g. "02:30" gives 2 * 60 +
        // 30 = 150 seconds.
        String shownTime = timeText.getText().toString().trim();
        String[] timeParts = shownTime.split(":");

        int time = Integer.valueOf(timeParts[0]) * 60 + Integer.valueOf(timeParts[1]);

        // The upload needs more than 0.1 distance and more than 5 seconds. Average speed is
        // distance * 3600 / time, e.g. 1.29 over 150 s gives 30.96, shown as "31.0"; anything
        // above 60 shows a toast instead of uploading.
        if (Double.parseDouble(distanceValue) > 0.1 && time > 5) {
            String speedStr = AppUtils.oneDecimalFormat.format(Double.valueOf(distanceValue) * 3600 / time);
            if (Double.valueOf(distanceValue) * 3600 / time > 60) {
                AppUtils.showToastThrottled(getResources().getString(R.string.www));
            } else {
                // The last field is pulses per minute, e.g. 300 pulses over 150 s gives 300 / 150
                // * 60 = 120.
                BicycleUploadBean bean = new BicycleUploadBean("00", distanceValue, caloriesValue, pulseCount + "", time + "", DateUtils.dateTimeToUtc(startTime), DateUtils.dateTimeToUtc(DateUtils.getCurrentDateTime()), "2", speedStr, "", ((int) (pulseCount * 1.0f / time * 60)) + "");
                BicycleUploader.upload(bean);
            }

        } else {
            // A distance between 0 and 0.1 with a time of 1 to 4 seconds shows a toast; every
            // other short case ends silently.
            if (Double.parseDouble(distanceValue) > 0 && Double.parseDouble(distanceValue) < 0.1) {
                if (time > 0 && time < 5) {
                    AppUtils.showToastThrottled(getResources().getString(R.string.zero));
                }
            }
        }
        // Runs after the upload bean has been built, because the bean reads the current values.
        resetValues();
    }

    /**
     * Shows the notification with zero readings, only when the float window setting is on.
     */
    private void showIdleStats() {
        if (SettingsStore.getInstance().isFloatBallStatus()) {
            NotificationHelper.getInstance().show(this);
            NotificationHelper.getInstance().updateContent(getString(R.string.speed) + "0.0" + "\n" + getString(R.string.cadence) + "0" + "\n" + getString(R.string.distance) + "0.0" + "\n" + getString(R.string.time) + "00:00");
        }
    }


    /**
     * Called from the status icon to reconnect. If the service is not bound, the exception is
     * caught and printed.
     */
    public void connectHeartDevice() {
        try {
            if (heartDeviceAddress != null) {
                bluetoothService.connect(heartDeviceAddress);
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Disconnects, unregisters, unbinds and clears the static state inside one try, so an
     * exception at any step skips the steps after it.
     */
    public void destoryHeartBlueToothService() {
        try {
            unConnectHeartDevice();
            unregisterReceiver(gattReceiver);
            unbindService(serviceConnection);
            bluetoothService = null;
            heartDeviceAddress = null;
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The positive button ends and uploads the ride and then closes the screen; the negative
     * button only does the reflection step below.
     */
    public void showExitDialog() {
        new AlertDialogHelper(BicycleLastBleActivity.this, "", getString(R.string.alet_last_exit),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        stopRide();
                        finish();

                    }
                },
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        try {
                            // Sets the private mShowing field declared in the dialog's superclass
                            // through reflection; any failure is printed.
                            Field field = dialog.getClass().getSuperclass()
                                    .getDeclaredField("mShowing");
                            field.setAccessible(true);
                            // 将mShowing变量设为true
                            field.set(dialog, true);
                        } catch (Exception e) {
                            e.printStackTrace();                        }
                    }
                }).show();
    }

    @Override
    public void onClick(View v) {
        Intent intent;

        switch (v.getId()) {
            case R.id.toggleButton:
                // ClickGuard rejects quick repeated taps and shows a toast instead.
                if (!ClickGuard.isFastClick()) {
                    // A non-zero state means a ride is in progress, so the tap ends it.
                    if (connectState != 0) {

                        stopRide();

                    } else {
                        resting = false;
                        // A ride can only start after the device has been seen. Starting resets
                        // the clock and start time, while the counters still hold what stopRide or
                        // initial setup left.
                        if (deviceFound) {
                            toggleButton.setText(getResources().getString(R.string.stop));
                            toggleButton.setBackgroundResource(R.drawable.button_red);

                            elapsedSeconds = 0; // Reset Elapsed seconds
                            connectState = 1;
                            startTime = DateUtils.getCurrentDateTime();
                            showIdleStats();

                        } else {
                            AppUtils.showToastThrottled(getResources().getString(R.string.www0));
                        }
                    }
                } else {
                    AppUtils.showToastThrottled(getResources().getString(R.string.ass));
                }
                break;

            case R.id.navigationButton:
                intent = new Intent(BicycleLastBleActivity.this, NavigationActivity.class);
                startActivity(intent);
                break;

            case R.id.flirBluetoothImage:
                connectHeartDevice();
                break;

            case R.id.backImage:
                // Leaving during a ride asks for confirmation first, just as the back key does.
                if (connectState == 1) {
                    showExitDialog();
                } else {
                    this.finish();
                }
                break;

            case R.id.flirPlannerImage:
                intent = new Intent(BicycleLastBleActivity.this, LiveActivity.class);
                startActivity(intent);

                break;
        }
    }


    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // requestWindowFeature has to be called before setContentView. initViews has to run before
        // initBluetooth because scan results write to the views.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON, WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.activity_bike);
        AppUtils.hideNavigationBar(this);
        initViews();
        initBluetooth();
        initHeartBLE();

    }

    /**
     * Runs on the Timer thread and passes all of its work to the UI thread.
     */
    private class ElapsedTimerTask extends TimerTask {

        @Override
        public void run() {
            runOnUiThread(new Runnable() {

                @Override
                public void run() {
                    tickPending = true;
                    // The clock only advances while speed is not "0.0", so it counts moving time.
                    if (!speedValue.equals("0.0")) {
                        elapsedSeconds++;
                        // Example: the raw counter reads 500 when the ride starts, so pulseCount
                        // is 500, which is above 12. That moves 500 into lastPulseCount, and the
                        // next reading becomes 500 - 500 = 0.
                        if (elapsedSeconds <= 3 && pulseCount > 12) {
                            lastPulseCount += pulseCount;
                            pulseCount = 0;
                        }
                        // For example, 125 seconds is shown as "2:05" after padding by padLong and
                        // padInt.
                        int minutes = (elapsedSeconds / 60);
                        int seconds = (elapsedSeconds % 60);
                        setElapsedTime(AppUtils.padLong(minutes) + ":"
                                + AppUtils.padInt(seconds));

                    }
                }
            });
        }
    }


    @Override
    public void onDestroy() {
        // Stops the timer, scanning, the adapter receiver and the keep-alive, then calls stopRide.
        // stopRide uploads a ride in progress; when idle, distanceValue is "0.00" and nothing is
        // uploaded. The heart service is torn down last.
        super.onDestroy();
        if (timer != null) {
            timer.cancel();
            timer = null;
        }
        if (elapsedTask != null) {
            elapsedTask.cancel();
            elapsedTask = null;
        }
        if (bluetoothAdapter != null) {
            setScanning(false);
        }
        if (adapterReceiverRegistered) {
            unregisterReceiver(adapterStateReceiver);
            adapterReceiverRegistered = false;
        }
        handler.removeCallbacks(keepAliveRunnable);
        stopRide();

        destoryHeartBlueToothService();

    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back behaves like the back image: it confirms during a ride and otherwise finishes.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (connectState == 1) {
                showExitDialog();

            } else {
                finish();
            }
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void onResume() {
        // While riding, the notification is refreshed with idle stats only if it is already
        // showing; when idle, it is cleared.
        super.onResume();
        if (connectState == 1) {
            toggleButton.setText(getResources().getString(R.string.stop));

            if (NotificationHelper.getInstance().showing) {
                showIdleStats();
            }

        } else {
            toggleButton.setText(getResources().getString(R.string.start));
            clearHeartRate();
        }
    }

    /**
     * Receives the trimmed reading from gattReceiver, or "-" when values are reset.
     */
    public void setHeartRate(String heartRateValue) {
        SpannableString ss = new SpannableString(heartRateValue + "bpm");
        ss.setSpan(new AbsoluteSizeSpan(20, true), 0, ss.length() - 3, Spanned.SPAN_INCLUSIVE_EXCLUSIVE); //设置字体大小 true表示前面的字体大小单位为dip
        ss.setSpan(new AbsoluteSizeSpan(15, true), ss.length() - 3, ss.length(), Spanned.SPAN_INCLUSIVE_INCLUSIVE);
        heartRateText.setText(heartRateValue);
    }

    /**
     * Disconnects only when the service is bound; any exception is printed.
     */
    public void unConnectHeartDevice() {
        try {
            if (bluetoothService != null) {
                bluetoothService.disconnect();
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void setRevolutions(String revoValue) {
        SpannableString ss = new SpannableString(revoValue + "R");
        ss.setSpan(new AbsoluteSizeSpan(20, true), 0, ss.length() - 1, Spanned.SPAN_INCLUSIVE_EXCLUSIVE); //设置字体大小 true表示前面的字体大小单位为dip
        ss.setSpan(new AbsoluteSizeSpan(15, true), ss.length() - 1, ss.length(), Spanned.SPAN_INCLUSIVE_INCLUSIVE);
        revolutionsText.setText(revoValue);
    }

    public void setDistance(String disValue) {
        SpannableString ss = new SpannableString(disValue + "km");
        ss.setSpan(new AbsoluteSizeSpan(20, true), 0, ss.length() - 2, Spanned.SPAN_INCLUSIVE_EXCLUSIVE); //设置字体大小 true表示前面的字体大小单位为dip
        ss.setSpan(new AbsoluteSizeSpan(15, true), ss.length() - 2, ss.length(), Spanned.SPAN_INCLUSIVE_INCLUSIVE);
        distanceText.setText(disValue);
    }

    public void setCalories(String calValue) {
        SpannableString ss = new SpannableString(calValue + "kcal");
        ss.setSpan(new AbsoluteSizeSpan(20, true), 0, ss.length() - 4, Spanned.SPAN_INCLUSIVE_EXCLUSIVE); //设置字体大小 true表示前面的字体大小单位为dip
        ss.setSpan(new AbsoluteSizeSpan(15, true), ss.length() - 4, ss.length(), Spanned.SPAN_INCLUSIVE_INCLUSIVE);
        caloriesText.setText(calValue);
    }

    public void setCadence(String cadValue) {
        SpannableString ss = new SpannableString(cadValue + "rpm");
        ss.setSpan(new AbsoluteSizeSpan(20, true), 0, ss.length() - 3, Spanned.SPAN_INCLUSIVE_EXCLUSIVE); //设置字体大小 true表示前面的字体大小单位为dip
        ss.setSpan(new AbsoluteSizeSpan(15, true), ss.length() - 3, ss.length(), Spanned.SPAN_INCLUSIVE_INCLUSIVE);
        cadenceText.setText(cadValue);
    }

    /**
     * The text view receives exactly the given "mm:ss" string, which stopRide later splits on ":".
     */
    public void setElapsedTime(String timeValue) {
        SpannableString ss = new SpannableString(timeValue + "Min");
        ss.setSpan(new AbsoluteSizeSpan(20, true), 0, ss.length() - 3, Spanned.SPAN_INCLUSIVE_EXCLUSIVE); //设置字体大小 true表示前面的字体大小单位为dip
        ss.setSpan(new AbsoluteSizeSpan(15, true), ss.length() - 3, ss.length(), Spanned.SPAN_INCLUSIVE_INCLUSIVE);
        timeText.setText(timeValue);
    }


}
