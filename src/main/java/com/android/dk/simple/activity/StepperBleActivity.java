/*
 * Runs a stepper workout screen that talks to a Bluetooth LE stepper and, optionally, a separate
 * heart-rate sensor, through two bound services and two broadcast receivers. Stepper packets
 * arrive in a broadcast as space-separated hex text. dataProcess turns them into steps, speed,
 * distance, calories and rate, and adds each one to a per-session sample list while a one-second
 * Timer counts active seconds. Commands go back to the stepper through sendCommand, which turns
 * hex text into bytes and retries failed writes. Stopping saves the session, and a session that is
 * long enough is uploaded on a background thread whose result message either opens a result page
 * or closes the screen.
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
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.SystemClock;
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
import androidx.core.content.ContextCompat;

import com.android.dk.simple.BaseAppcompatActivity;
import com.android.dk.simple.R;
import com.android.dk.simple.bean.DetailSportBean;
import com.android.dk.simple.ble.BicycleBluetoothService;
import com.android.dk.simple.ble.HeartBluetoothService;

import gatt.BicycleUuidNames;
import gatt.HeartGattUuids;
import app.database.SettingsStore;
import app.database.SportDataDao;
import app.dialog.AlertDialogHelper;
import notification.NotificationHelper;

import app.net.ApiClient;
import app.net.ApiUrls;

import sport.SportDataUploader;

import app.util.AppUtils;
import app.util.AvatarUtils;
import app.util.ClickGuard;
import app.util.DateUtils;
import app.util.DebugLog;
import app.util.DensityUtil;
import app.util.NumberBaseUtils;

import java.lang.reflect.Field;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Lint's NewApi check is suppressed for the whole class, so API-level warnings on the Bluetooth
 * calls are not reported.
 */
@SuppressLint("NewApi")
public class StepperBleActivity extends BaseAppcompatActivity implements View.OnClickListener {
    private TextView startButton;
    private TextView heartText;
    private Typeface digitalTypeface;
    private TextView stepsText;
    private TextView timeText;
    private TextView distanceText;
    private TextView calorieText;
    private TextView paceText;
    private TextView speedText;
    /**
     * Stepper MAC read from SettingsStore in initBicycle; it is set to null on teardown, after
     * which connectDevice skips the stepper.
     */
    public String deviceAddress;
    private TextView statusText;
    ImageView bluetoothIcon;
    ImageView navigateButton;
    ImageView dialImage;
    /**
     * Set to 1.6 on every packet in dataProcess; it multiplies the step count for distance and
     * scales the raw rate into speed.
     */
    double stride;
    double speed;
    double pace;
    /**
     * Dial rotation in degrees, from 0 to 359, computed from speed in rotateDial.
     */
    int dialAngle;
    private double targetHeart = 60;
    /**
     * Gives at least one integer digit and exactly one decimal, e.g. 12.34 becomes "12.3". Used
     * for the speed readout and for the time field of each sample line.
     */
    DecimalFormat decimalFormat = new DecimalFormat("#####0.0");
    String distanceKm = "0.00";
    String calorieKcal = "0";
    String lastDisplay = "0";
    String lastHeartDisplay = "0";

    public Handler uiHandler;
    /**
     * Static, so every instance of this activity shares it. It is assigned when the binding
     * connects and cleared on unbind or teardown; callers either test it for null or wrap the call
     * in try/catch.
     */
    public static BicycleBluetoothService bicycleService;
    public BluetoothAdapter bluetoothAdapter;
    public boolean bicycleConnected = false;

    /**
     * Stepper characteristics grouped per discovered service, in discovery order; rebuilt from
     * scratch on each services-discovered broadcast.
     */
    private ArrayList<ArrayList<BluetoothGattCharacteristic>> gattCharacteristics =
            new ArrayList<ArrayList<BluetoothGattCharacteristic>>();
    private final String keyName = "NAME";
    private final String keyUuid = "UUID";
    /**
     * Chooses the branch in sendCommand: false, the default, parses the text as hex byte pairs;
     * true writes the raw character bytes.
     */
    boolean useRawWrite;
    /**
     * Set in displayGattServices when a writable characteristic matches one of the two write
     * UUIDs; sendCommand writes nothing while it is null.
     */
    private BluetoothGattCharacteristic bicycleWriteChar;
    private BluetoothGattCharacteristic bicycleNotifyChar;
    private SportTimerTask sportTimerTask;
    private Timer sportTimer;
    /**
     * Active seconds of the current session. The timer raises it only while currentFrequency is
     * non-zero, and resetSport puts it back to 0.
     */
    private int elapsedSeconds;
    int stepCount;
    JSONObject zoneJson;
    /**
     * Both commands use the "XX XX XX XX" hex form that sendCommand parses. stopCommand is also
     * matched as text in sendCommand and dataProcess to drive the stop handshake.
     */
    public final String initCommand = "A5 55 01 5A";
    public final String stopCommand = "15 55 03 55";

    /**
     * 0 while idle and 1 while a session is counting. Packets reach dataProcess only while it is
     * 1, and back navigation asks for confirmation only while it is 1.
     */
    int sportState = 0;
    long lastTimeMs;

    /**
     * As soon as the service binds, it is initialized and connected to deviceAddress, so the
     * address must already be set; initBicycle sets it before binding.
     */
    private ServiceConnection bicycleConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder service) {
            bicycleService = ((BicycleBluetoothService.BicycleBinder) service).getService();
            bicycleService.initialize();
            bicycleService.connect(deviceAddress);
            DebugLog.log("1400000000000   ");
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            bicycleService = null;
            DebugLog.log("140006666666666666   ");
        }
    };

    /**
     * Set after a stop command is sent while connected. dataProcess keeps resending the stop
     * command until a reply contains it or the reported step count is below 100.
     */
    boolean stopPending = false;
    /**
     * Requests an RSSI read every 200 ms. It reschedules itself even while the service is null, so
     * it ends only when onDestroy removes all callbacks from uiHandler.
     */
    Runnable bicyclePoller = new Runnable() {
        @Override
        public void run() {
            if (bicycleService != null) {
                bicycleService.readRssi();
            }
            uiHandler.postDelayed(this, 200);
        }
    };

    /**
     * Handles the four stepper broadcasts registered in makeGattUpdateIntentFilter. On connect it
     * sends the stop command. On disconnect it ends and saves any running session and asks for
     * Bluetooth to be enabled. On discovery it picks the notify and write characteristics. Data
     * packets are parsed only while a session runs, but any packet marks the stepper as connected.
     */
    private BroadcastReceiver bicycleReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.ant.bluetooth.bicycle.ACTION_GATT_CONNECTED".equals(action)) {
                bicycleConnected = true;
                bluetoothIcon.setImageResource(R.drawable.step_connected);
                statusText.setText("");
                // This also sets stopPending, which starts the stop handshake in dataProcess. If
                // discovery has not yet set bicycleWriteChar, no bytes go out, but stopPending is
                // still set.
                sendCommand(stopCommand);
                DebugLog.log(bicycleConnected + " ble   186186  isStart: ");
            } else if ("com.ant.bluetooth.bicycle.ACTION_GATT_DISCONNECTED".equals(action)) {
                bicycleConnected = false;
                statusText.setText(getResources().getString(R.string.unconneted));
                bluetoothIcon.setImageResource(R.drawable.step_unconnected);
                // A dropped link ends the workout the same way the stop button does, including the
                // save when the thresholds are met.
                stopSport();
                DebugLog.log(bicycleConnected + " ble   186186  163: ");

                try {
                    // Any failure in the adapter lookup or the enable request is caught and
                    // printed, and the disconnect handling above has already run.
                    BluetoothManager mBluetoothManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
                    bluetoothAdapter = mBluetoothManager.getAdapter();
                    if (!bluetoothAdapter.isEnabled()) {
                        bluetoothAdapter.enable();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else if ("com.ant.bluetooth.bicycle.ACTION_GATT_SERVICES_DISCOVERED".equals(action)) {
                try {
                    // If the binding has been lost, bicycleService is null and the exception is
                    // caught, so the previously chosen characteristics stay in place.
                    displayGattServices(bicycleService.getServices());
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else if ("com.ant.bluetooth.bicycle.ACTION_DATA_AVAILABLE".equals(action)) {
                bicycleConnected = true;
                if (sportState == 1) {
                    dataProcess(intent);
                }
            }
        }
    };


    /**
     * Same self-rescheduling 200 ms RSSI poll as bicyclePoller, run against the heart service.
     */
    Runnable heartPoller = new Runnable() {
        @Override
        public void run() {
            if (heartService != null) {
                heartService.readRssi();
            }
            uiHandler.postDelayed(this, 200);
        }
    };

    public static HeartBluetoothService heartService;
    private BluetoothGattCharacteristic heartNotifyChar;
    private BluetoothGattCharacteristic heartWriteChar;
    private ArrayList<ArrayList<BluetoothGattCharacteristic>> heartGattCharacteristics = new ArrayList<>();
    /**
     * Heart sensor MAC from SettingsStore. An empty string means no sensor is saved, which onClick
     * tests; teardown sets it to null so later connect calls skip it.
     */
    public String heartAddress = "";
    /**
     * Connects as soon as the service binds; only a null address is skipped, so an empty address
     * is still passed to connect.
     */
    private ServiceConnection heartConnection = new ServiceConnection() {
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
     * Tracks the heart sensor link in heartConnected and shows each reading. While heartConnected
     * is true, dataProcess no longer takes the heart rate from the stepper packet, so this
     * sensor's value is used instead.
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
                String date = intent.getStringExtra("com.bluetooth.yej.heart.EXTRA_DATA");
                date = date.trim();
                // The extra must be a decimal integer after trimming, e.g. " 72 " gives 72; a null
                // or non-numeric extra throws here and nothing catches it.
                heartRate = Integer.parseInt(date);
                setHeartText(date);
            }
        }
    };


    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Keeps the screen on and full screen for the workout; requestWindowFeature has to come
        // before setContentView, or the platform throws.
        getWindow().setFlags(
                WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON, WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.stepper_ble_activity);
        AppUtils.hideNavigationBar(this);
        // The heart-zone bands in recordHeartSample are fractions of this value, which replaces
        // the default of 160.
        maxHeartRate = AvatarUtils.getAvatarSize();
        sessionHelper = new SportDataDao();
        // Order matters: the receivers and setters write to views, so initViews runs first, and
        // initBicycle creates uiHandler, which initHeartBLE posts heartPoller to.
        initViews();
        initBicycle();
        initHeartBLE();
    }

    private void initViews() {
        startButton = findViewById(R.id.start);
        statusText = findViewById(R.id.status);
        findViewById(R.id.navigate).setOnClickListener(this);
        findViewById(R.id.back).setOnClickListener(this);
        findViewById(R.id.live).setOnClickListener(this);

        bluetoothIcon = findViewById(R.id.bluetooth);
        navigateButton = findViewById(R.id.navigate);
        bluetoothIcon.setOnClickListener(this);
        stepsText = findViewById(R.id.steps);
        timeText = findViewById(R.id.time);
        distanceText = findViewById(R.id.distance);
        heartText = findViewById(R.id.heart);
        heartText.setOnClickListener(this);
        calorieText = findViewById(R.id.calorie);
        paceText = findViewById(R.id.pace);
        startButton.setOnClickListener(this);
        // Loaded from the app's assets and applied to the numeric readouts; createFromAsset throws
        // if the asset is missing.
        digitalTypeface = Typeface.createFromAsset(getAssets(), "fonts/BAHNSCHRIFT.TTF");
        LinearLayout native_layout_distance = findViewById(R.id.native_layout_distance);
        LinearLayout layout_3 = findViewById(R.id.layout_3);
        LinearLayout layout_2 = findViewById(R.id.layout_2);
        LinearLayout layout_4 = findViewById(R.id.layout_4);
        LinearLayout layout_5 = findViewById(R.id.layout_5);
        LinearLayout layout_6 = findViewById(R.id.layout_6);
        speedText = findViewById(R.id.speed);
        dialImage = findViewById(R.id.dial);
        stepsText.setTypeface(digitalTypeface);
        timeText.setTypeface(digitalTypeface);
        distanceText.setTypeface(digitalTypeface);
        heartText.setTypeface(digitalTypeface);
        calorieText.setTypeface(digitalTypeface);
        paceText.setTypeface(digitalTypeface);
        setTimeText("00:00");
        setCalorieText("0");
        setDistanceText("0.00");
        setPaceText("0");
        setHeartText("-");
        speedText.setText("0.0");
        stepsText.setText("0");
        // Each of the six tiles gets a third of the screen height minus 40 dp, with a 4:3 width
        // after integer division. For an 800 px screen at 2x density: (800 − 80) / 3 = 240 high
        // and 240 / 3 * 4 = 320 wide. A height of 241 also gives 320, because 241 / 3 = 80.
        int itemHeight = (AppUtils.getScreenHeight(this) - DensityUtil.dpToPx(this, 40.0F)) / 3;
        int itemWidth = itemHeight / 3 * 4;
        ViewGroup.LayoutParams layoutParams_speed = native_layout_distance.getLayoutParams();
        layoutParams_speed.height = itemHeight;
        layoutParams_speed.width = itemWidth;
        native_layout_distance.setLayoutParams(layoutParams_speed);
        ViewGroup.LayoutParams layoutParams_step = layout_4.getLayoutParams();
        layoutParams_step.height = itemHeight;
        layoutParams_step.width = itemWidth;
        layout_4.setLayoutParams(layoutParams_step);

        ViewGroup.LayoutParams layoutParams_time = layout_2.getLayoutParams();
        layoutParams_time.height = itemHeight;
        layoutParams_time.width = itemWidth;
        layout_2.setLayoutParams(layoutParams_time);

        ViewGroup.LayoutParams layoutParams_others = layout_5.getLayoutParams();
        layoutParams_others.height = itemHeight;
        layoutParams_others.width = itemWidth;
        layout_5.setLayoutParams(layoutParams_others);

        ViewGroup.LayoutParams layoutParams_clarity = layout_6.getLayoutParams();
        layoutParams_clarity.height = itemHeight;
        layoutParams_clarity.width = itemWidth;
        layout_6.setLayoutParams(layoutParams_clarity);

        ViewGroup.LayoutParams layoutParams_accuracy = layout_3.getLayoutParams();
        layoutParams_accuracy.height = itemHeight;
        layoutParams_accuracy.width = itemWidth;
        layout_3.setLayoutParams(layoutParams_accuracy);
        // Five taps within two seconds show the debug values
        speedText.setOnClickListener(new View.OnClickListener() {
            // Sliding window of the last five tap times. Each tap shifts the array left and stores
            // the newest time last, so mHits[0] holds the tap four taps back and stays 0 until
            // five taps have happened.
            long[] mHits = new long[5];

            @Override
            public void onClick(View v) {
                System.arraycopy(mHits, 1, mHits, 0, mHits.length - 1);
                mHits[mHits.length - 1] = SystemClock.uptimeMillis();
                if (mHits[0] >= (SystemClock.uptimeMillis() - 2 * 1000)) {
                    Toast.makeText(StepperBleActivity.this, debugValueD + "   " + debugValueC + "    " + debugValueB + "   " + debugValueA, Toast.LENGTH_SHORT).show();
                }
            }
        });
    }

    /**
     * Shown only by the five-tap toast. dataProcess sets debugValueD to 20 when it drops a packet
     * and debugValueB to 40 when it draws a target time.
     */
    int debugValueA, debugValueB, debugValueC, debugValueD;
    /**
     * Decimal values of parts 4 and 5 of the colon-separated stepper address, e.g. "…:1A:0F" gives
     * 26 and 15; dataProcess uses them in its packet comparison.
     */
    int macFourth, macFifth;
    /**
     * The angle the dial was last animated to; each rotation starts here, so the pointer moves on
     * from where it stopped.
     */
    int dialPrevAngle = 0;

    /**
     * The saved address must split into at least six ":" parts, with hex in parts 4 and 5;
     * otherwise parsing throws before the try and onCreate fails. Without BLE support it returns
     * after creating uiHandler but before binding or registering. The later unregister in
     * onDestroy then throws inside its own try and is printed.
     */
    private void initBicycle() {
        deviceAddress = SettingsStore.getInstance().getStepperBleAdress();
        String[] macParts = deviceAddress.split(":");
        macFourth = Integer.parseInt(NumberBaseUtils.convertToDecimal(macParts[4], 16));
        macFifth = Integer.parseInt(NumberBaseUtils.convertToDecimal(macParts[5], 16));
        DebugLog.log(deviceAddress + "   #####   ");
        try {
            uiHandler = new Handler();
            if (!getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
                Toast.makeText(this, R.string.ble_not_supported, Toast.LENGTH_SHORT).show();
                return;
            }

            // Binding is asynchronous; the connect call itself happens in bicycleConnection once
            // the service is bound.
            BluetoothAdapter.getDefaultAdapter().enable();
            bindService(new Intent(this, BicycleBluetoothService.class), bicycleConnection, BIND_AUTO_CREATE);
            uiHandler.postDelayed(bicyclePoller, 200);
            registerReceiver(bicycleReceiver, makeGattUpdateIntentFilter());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Fires on the Timer's own thread every second and posts its work to the UI thread, so
     * elapsedSeconds and the views are changed only on the UI thread.
     */
    private class SportTimerTask extends TimerTask {
        @Override
        public void run() {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (currentFrequency != 0) {
                        elapsedSeconds++;
                    }
                    // Minutes and seconds go through the pad helpers, e.g. 125 s splits into 2 and
                    // 5.
                    setTimeText(AppUtils.padLong(elapsedSeconds / 60) + ":" + AppUtils.padInt(elapsedSeconds % 60));
                    // zeroCounter becomes -1 only after dataProcess draws targetSeconds, and
                    // reaching that exact second disconnects and closes the stepper GATT. If
                    // targetSeconds is drawn after elapsedSeconds has already passed it, this
                    // never fires.
                    if (zeroCounter == -1 && elapsedSeconds == targetSeconds) {
                        unConnectDevice();
                    }
                }
            });
        }
    }

    double tempValue = 0.0;

    /**
     * Reads fixed field positions from hex pairs separated by single spaces. Packets with fewer
     * than 20 fields pass only through the stop-handshake step. Fields 6–9 form the step counter,
     * fields 2–3 the rate, field 11 a fallback heart rate, field 17 a flag, and field 18 is
     * compared against a computed value.
     */
    private void dataProcess(Intent data) {
        String text = data.getStringExtra("com.ant.bluetooth.bicycle.EXTRA_DATA");
        // A missing extra makes text null, and split then throws a NullPointerException that the
        // receiver does not catch.
        String[] hexBytes = text.split(" ");
        // Stop handshake. A reply that contains the stop command text clears the flag. Otherwise a
        // step count below 100 clears it, and a count of 100 or more resends the stop command,
        // which sets the flag again. E.g. fields "00 00 00 96" give 150 and a resend, while "00 00
        // 00 32" give 50 and clear it. A short packet leaves stepCount at its previous value.
        if (stopPending) {
            if (hexBytes.length >= 20) {
                String stepHex = hexBytes[6];
                String byte7 = hexBytes[7];
                String byte8 = hexBytes[8];
                String byte9 = hexBytes[9];
                // The four fields are joined without spaces so the conversion reads them as one
                // hex number, e.g. "00","00","01","2C" → "0000012C" → 300.
                stepHex = stepHex + byte7 + byte8 + byte9;
                stepCount = Integer.parseInt(NumberBaseUtils.convertToDecimal(stepHex, 16));
            }
            if (text.contains(stopCommand)) {
                stopPending = false;
            } else {
                if (stepCount < 100) {
                    stopPending = false;
                } else
                    sendCommand(stopCommand);
            }
        }
        if (hexBytes.length < 20) return;
        // Field 17 picks the path: 200 runs the address-based comparison, and any other value may
        // draw a random target time.
        int packetFlag = Integer.parseInt(NumberBaseUtils.convertToDecimal(hexBytes[17], 16));
        if (packetFlag == 200) {
            Integer byte3 = Integer.valueOf(NumberBaseUtils.convertToDecimal(hexBytes[3], 16));
            Integer byte9 = Integer.valueOf(NumberBaseUtils.convertToDecimal(hexBytes[9], 16));
            Integer byte8 = Integer.valueOf(NumberBaseUtils.convertToDecimal(hexBytes[8], 16));
            // Adds three remainders and compares the sum with field 18 as a decimal. E.g. field 3
            // = 10 and macFourth = 26 give 36 % 7 = 1; field 9 = 5 and macFifth = 15 give 20 % 2 =
            // 0; field 8 = 0 gives 106 % 19 = 11. The total of 12 must equal field 18, otherwise
            // the packet is dropped and debugValueD is set.
            if ((byte3 + macFourth) % 7 + (byte9 + macFifth) % 2 + (byte8 + 106) % 19 != Integer.parseInt(NumberBaseUtils.convertToDecimal(hexBytes[18], 16))) {
                this.debugValueD = 20;
                return;
            }
        } else {
            // Runs only while zeroCounter is still 0, and only when field 12 is between 2 and 29.
            // It draws a targetSeconds from 40 to 139 and sets zeroCounter to -1, so it happens at
            // most once per activity instance; the timer task then acts on it.
            int byte12 = Integer.valueOf(NumberBaseUtils.convertToDecimal(hexBytes[12], 16));
            if ((zeroCounter == 0 && byte12 > 1)
                    && byte12 < 30) {
                targetSeconds = new Random().nextInt(100) + 40;
                zeroCounter = -1;
                debugValueB = 40;
            }
        }

        DebugLog.log("vvvvvvvvvv   " + targetSeconds);
        stride = 1.6;
        stepCount = Integer.parseInt(NumberBaseUtils.convertToDecimal(hexBytes[6] + hexBytes[7] + hexBytes[8] + hexBytes[9], 16));
        // Speed is the 16-bit rate × 60 × stride / 1000; e.g. fields "00 32" give 50 → 50 × 60 ×
        // 1.6 / 1000 = 4.8, shown as "4.8". Values above 30 are clamped so the dial never passes
        // full scale.
        speed = Double.parseDouble((NumberBaseUtils.convertToDecimal((hexBytes[2] + hexBytes[3]), 16))) * 60 * stride / 1000.0;
        if (speed > 30.0) {
            speed = 30.0;
        }
        String latest = decimalFormat.format(speed);
        rotateDial(speed);
        speedText.setText("" + latest);
        // Distance is stride × steps / 1000 with two decimals, e.g. 300 steps → 0.48.
        distanceKm = AppUtils.twoDecimalFormat.format((stride * stepCount) / 1000.0);
        stepsText.setText("" + stepCount);
        setDistanceText(distanceKm);
        // pace is steps / 7, and its integer part becomes the calorie readout: 300 steps → 42.86 →
        // "42". calorieFactor is fixed at 1/7 for the saved record.
        pace = (stepCount / 7.0);
        calorieFactor = 1.0 / 7;
        calorieKcal = "" + (int) pace;
        setCalorieText(calorieKcal);
        // currentFrequency takes the same raw rate as speed (50 in the example above). The timer
        // counts seconds only while it is non-zero.
        currentFrequency = Integer.parseInt(NumberBaseUtils.convertToDecimal((hexBytes[2] + hexBytes[3]), 16));
        setPaceText("" + currentFrequency);
        // With no heart sensor linked, field 11 becomes the heart rate, e.g. "48" → 72.
        if (!heartConnected) {
            heartRate = Integer.parseInt(NumberBaseUtils.convertToDecimal(hexBytes[11], 16));
            setHeartText((String.valueOf(NumberBaseUtils.convertToDecimal(hexBytes[11], 16))));
        }
        // Must run after stepCount, currentFrequency and heartRate are updated, because it copies
        // them into the sample list.
        recordHeartSample();
        // Refreshes the notification on every packet with steps, rate, distance and the current
        // time readout.
        NotificationHelper.getInstance().updateContent(getString(R.string.stepCount) + stepCount
                + "\n" + getString(R.string.rateText2) + currentFrequency
                + "\n" + getString(R.string.distance) + distanceKm
                + "\n" + getString(R.string.timeText4) + timeText.getText().toString()
        );
    }

    /**
     * Returns true when every character is 0–9, a–f or A–F, and also for an empty string;
     * sendCommand uses it to reject a chunk before parsing it.
     */
    public boolean is_hex_char(String s) {
        int i;
        for (i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (!((c >= '0' && c <= '9') || (c >= 'a' && c <= 'f') || (c >= 'A' && c <= 'F'))) {
                return false;
            }

        }
        return true;
    }

    @SuppressLint("NewApi")
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
    private void displayGattServices(List<BluetoothGattService> gattServices) {
        if (gattServices == null) return;
        String uuid = null;
        String unknownServiceString = getResources().getString(R.string.unknown_service);
        String unknownCharaString = getResources().getString(R.string.unknown_characteristic);
        ArrayList<HashMap<String, String>> gattServiceData = new ArrayList<HashMap<String, String>>();
        ArrayList<ArrayList<HashMap<String, String>>> gattCharacteristicData
                = new ArrayList<ArrayList<HashMap<String, String>>>();
        gattCharacteristics = new ArrayList<ArrayList<BluetoothGattCharacteristic>>();

        // Loops through available GATT Services.
        for (BluetoothGattService gattService : gattServices) {
            HashMap<String, String> currentServiceData = new HashMap<String, String>();
            uuid = gattService.getUuid().toString();
            currentServiceData.put(
                    keyName, BicycleUuidNames.lookup(uuid, unknownServiceString));
            currentServiceData.put(keyUuid, uuid);
            gattServiceData.add(currentServiceData);
            ArrayList<HashMap<String, String>> gattCharacteristicGroupData =
                    new ArrayList<HashMap<String, String>>();
            List<BluetoothGattCharacteristic> gattCharacteristics =
                    gattService.getCharacteristics();
            ArrayList<BluetoothGattCharacteristic> charas =
                    new ArrayList<BluetoothGattCharacteristic>();
            // Loops through available Characteristics.
            for (final BluetoothGattCharacteristic gattCharacteristic : gattCharacteristics) {
                charas.add(gattCharacteristic);
                HashMap<String, String> currentCharaData = new HashMap<String, String>();
                uuid = gattCharacteristic.getUuid().toString();
                currentCharaData.put(
                        keyName, BicycleUuidNames.lookup(uuid, unknownCharaString));
                currentCharaData.put(keyUuid, uuid);
                gattCharacteristicGroupData.add(currentCharaData);

                final int charaProp = gattCharacteristic.getProperties();
                if ((charaProp & BluetoothGattCharacteristic.PROPERTY_NOTIFY) > 0) {
                    if ((gattCharacteristic.getUuid().toString().compareToIgnoreCase(BicycleUuidNames.NOTIFY_UUID) == 0)
                                    || (gattCharacteristic.getUuid().toString().compareToIgnoreCase(BicycleUuidNames.NOTIFY_UUID_ALT) == 0)
                    ) {
                        bicycleNotifyChar = gattCharacteristic;
                        bicycleService.setNotification(gattCharacteristic, true);
                    }

                }
                if (((charaProp & BluetoothGattCharacteristic.PROPERTY_WRITE) > 0) || ((charaProp & BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE) > 0)) {
                    if ((gattCharacteristic.getUuid().toString().compareToIgnoreCase(BicycleUuidNames.WRITE_UUID) == 0) || (gattCharacteristic.getUuid().toString().compareToIgnoreCase(BicycleUuidNames.WRITE_UUID_ALT) == 0)) {
                        bicycleWriteChar = gattCharacteristic;
                    }
                }

            }
            this.gattCharacteristics.add(charas);
            gattCharacteristicData.add(gattCharacteristicGroupData);
        }
    }

    @SuppressLint("NewApi")
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
    private void displayHeartGattServices(List<BluetoothGattService> gattServices) {
        if (gattServices == null) return;
        String uuid = null;
        String unknownServiceString = getResources().getString(R.string.unknown_service);
        String unknownCharaString = getResources().getString(R.string.unknown_characteristic);
        ArrayList<HashMap<String, String>> gattServiceData = new ArrayList<HashMap<String, String>>();
        ArrayList<ArrayList<HashMap<String, String>>> gattCharacteristicData
                = new ArrayList<ArrayList<HashMap<String, String>>>();
        heartGattCharacteristics = new ArrayList<>();

        // Loops through available GATT Services.
        for (BluetoothGattService gattService : gattServices) {
            HashMap<String, String> currentServiceData = new HashMap<String, String>();
            uuid = gattService.getUuid().toString();
            currentServiceData.put(
                    keyName, HeartGattUuids.lookup(uuid, unknownServiceString));
            currentServiceData.put(keyUuid, uuid);
            gattServiceData.add(currentServiceData);
            ArrayList<HashMap<String, String>> gattCharacteristicGroupData =
                    new ArrayList<HashMap<String, String>>();
            List<BluetoothGattCharacteristic> gattCharacteristics =
                    gattService.getCharacteristics();
            ArrayList<BluetoothGattCharacteristic> charas =
                    new ArrayList<BluetoothGattCharacteristic>();
            // Loops through available Characteristics.
            for (final BluetoothGattCharacteristic gattCharacteristic : gattCharacteristics) {
                charas.add(gattCharacteristic);
                HashMap<String, String> currentCharaData = new HashMap<String, String>();
                uuid = gattCharacteristic.getUuid().toString();
                currentCharaData.put(
                        keyName, HeartGattUuids.lookup(uuid, unknownCharaString));
                currentCharaData.put(keyUuid, uuid);
                gattCharacteristicGroupData.add(currentCharaData);
                final int charaProp = gattCharacteristic.getProperties();
                if ((charaProp & BluetoothGattCharacteristic.PROPERTY_NOTIFY) > 0) {
                    if (
                            (gattCharacteristic.getUuid().toString().compareToIgnoreCase(HeartGattUuids.NOTIFY_UUID) == 0)
                    ) {
                        heartNotifyChar = gattCharacteristic;
                        heartService.setNotification(gattCharacteristic, true);
                    }

                }
                if (((charaProp & BluetoothGattCharacteristic.PROPERTY_WRITE) > 0) || ((charaProp & BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE) > 0)) {
                    if ((gattCharacteristic.getUuid().toString().compareToIgnoreCase(HeartGattUuids.WRITE_UUID) == 0)
                    ) {
                        heartWriteChar = gattCharacteristic;
                    }

                }

            }
            this.heartGattCharacteristics.add(charas);
            gattCharacteristicData.add(gattCharacteristicGroupData);
        }
    }

    /**
     * Records the session start, which recordHeartSample uses for sample times and the saved
     * record uses as its start date. It then starts a Timer that runs SportTimerTask at once and
     * every 1000 ms. Each call makes a new Timer, and resetSport cancels it.
     */
    private void earphoneSportTime() {
        lastTickMs = startTimeStamp = DateUtils.getCurrentMillis();
        sportTimer = new Timer();
        sportTimerTask = new SportTimerTask();
        sportTimer.schedule(sportTimerTask, 0, 1000);
    }

    /**
     * bicycleReceiver compares against these same literal actions, so the two lists must stay in
     * step with the strings the bicycle service broadcasts.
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
     * Needs uiHandler, which initBicycle creates. The heart service is bound even when no sensor
     * address is saved.
     */
    private void initHeartBLE() {
        heartAddress = SettingsStore.getInstance().getHeartBleAdress();
        Intent gattServiceIntent = new Intent(this, HeartBluetoothService.class);
        bindService(gattServiceIntent, heartConnection, BIND_AUTO_CREATE);
        uiHandler.postDelayed(heartPoller, 200);
        registerReceiver(heartReceiver, heartIntentFilter());
    }

    private IntentFilter heartIntentFilter() {
        final IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.bluetooth.yej.heart.ACTION_GATT_CONNECTED");
        intentFilter.addAction("com.bluetooth.yej.heart.ACTION_GATT_DISCONNECTED");
        intentFilter.addAction("com.bluetooth.yej.heart.ACTION_GATT_SERVICES_DISCOVERED");
        intentFilter.addAction("com.bluetooth.yej.heart.ACTION_DATA_AVAILABLE");
        return intentFilter;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.live:
                startActivity(new Intent(this, LiveActivity.class));
                break;
            case R.id.heart:
                // With no saved heart sensor, it saves any running session through stopSport,
                // opens MallActivity and closes this screen; otherwise it retries the heart
                // connection.
                if (SettingsStore.getInstance().getHeartBleAdress().equals("")) {
                    stopSport();
                    startActivity(new Intent(this, MallActivity.class));
                    finish();
                } else {
                    connectHeartDevice();
                }
                break;
            case R.id.bluetooth:
                // A manual reconnect is offered only while zeroCounter is 0, before dataProcess
                // has drawn a target time.
                if (zeroCounter == 0) {
                    connectDevice();
                }
                break;
            case R.id.back:
                if (sportState == 1) {
                    showExitDialog();
                } else {
                    finish();
                }
                break;
            case R.id.navigate:
                startActivity(new Intent(this, NavigationActivity.class));
                break;
            case R.id.start:
                // ClickGuard throttles the button, and starting or stopping needs a connected
                // stepper; otherwise only a throttled toast appears.
                if (!ClickGuard.isFastClick()) {
                    if (bicycleConnected) {
                        if (sportState != 0) {
                            stopSport();
                        } else {
                            // sportState becomes 1 before the stop command is sent, so the
                            // device's replies pass through dataProcess and finish the handshake.
                            // The samples and recordHead are cleared here, not in resetSport.
                            startButton.setText(getResources().getString(R.string.counting));
                            startButton.setBackgroundResource(R.drawable.stepper_stop_bg);
                            elapsedSeconds = 0;
                            sportState = 1;
                            sportRecords.clear();
                            recordHead = "";
                            sendCommand(stopCommand);
                            earphoneSportTime();
                            showSportNotification();
                        }
                    } else {
                        AppUtils.showToastThrottled(getResources().getString(R.string.conneting));
                    }
                } else {
                    AppUtils.showToastThrottled(getResources().getString(R.string.conneting_not_fast));
                }
                break;
        }
    }


    int heartRate = -1;

    /**
     * Maps 0–30 onto 0–359 degrees: 4.8 → 4.8 / 30 × 360 = 57.6 → 57. At 30 and above the angle is
     * held at 359. The animation pivots on the view's centre, and fillAfter keeps the image at the
     * end angle until the next packet.
     */
    private void rotateDial(Double speed) {
        if (speed >= 30) {
            dialAngle = 359;
        } else {
            dialAngle = (int) ((1.0 * speed / 30) * 360);
        }
        DebugLog.log(dialPrevAngle + "   HHHHHHHHHHHHHHHHHHHHHHHHHHHHHHHHHHH   " + dialAngle);
        RotateAnimation rotateAnimation = new RotateAnimation(
                dialPrevAngle,
                dialAngle,
                Animation.RELATIVE_TO_SELF, 0.5f,
                Animation.RELATIVE_TO_SELF, 0.5f);
        rotateAnimation.setDuration(150);
        rotateAnimation.setFillAfter(true);
        dialImage.startAnimation(rotateAnimation);

        dialPrevAngle = dialAngle;
    }


    /**
     * Only when the float-ball setting is on: shows the notification with zeroed rate, distance
     * and time.
     */
    private void showSportNotification() {
        if (SettingsStore.getInstance().isFloatBallStatus()) {
            NotificationHelper.getInstance().show(this);
            NotificationHelper.getInstance().updateContent(getString(R.string.rateText) + "0.0"
                    + "\n" + getString(R.string.distance) + "0.0"
                    + "\n" + getString(R.string.timeText4) + "00:00");
        }
    }

    /**
     * The counterpart of showSportNotification, under the same setting: it hides the notification
     * and empties its content.
     */
    private void clearNotification() {
        if (SettingsStore.getInstance().isFloatBallStatus()) {
            NotificationHelper.getInstance().hide();
            NotificationHelper.getInstance().updateContent("");
        }
    }

    /**
     * targetSeconds stays 0 until dataProcess draws a value from 40 to 139.
     */
    int targetSeconds = 0, targetState = 0;

    /**
     * The steps run in this order: the state goes idle so later packets are ignored, the stop
     * command goes out, and the session is saved before resetSport clears the counters that
     * saveSportRecord reads. It is called from several places and may run more than once; once the
     * counters are reset, the save thresholds fail, so nothing is saved twice.
     */
    private void stopSport() {
        clearNotification();
        sportState = 0;
        sendCommand(stopCommand);
        startButton.setText(getResources().getString(R.string.start));
        startButton.setBackgroundResource(R.drawable.button_solid_oval_light_blue);
        saveSportRecord();
        resetSport();
    }

    private void saveSportRecord() {
        // Saves only after more than 5 seconds and more than 20 steps. Cadence is steps per
        // minute: 300 steps over 120 s → 150. At 240 or more the rideError toast shows and nothing
        // is saved. avgSpeed = 3600 × km / seconds: 0.48 km over 120 s → 14.4.
        if (elapsedSeconds > 5 && stepCount > 20) {
            int cadence = (int) (stepCount * 1f / elapsedSeconds * 60);
            avgSpeed = 3600 * Double.valueOf(distanceKm) / elapsedSeconds;
            if (cadence < 240) {
                try {
                    double calorieValue = 0;
                    // With heart zones active, the zone times go into zoneJson. aerobicPercent
                    // becomes haveTime's share of all zone time, e.g. 30 of 120 s → 25. The
                    // highest zone with any time sets heartParam, from 5 down to 1, and picks the
                    // constant added into the calorie sum.
                    if (heartZoneActive) {
                        JSONObject oneJson = new JSONObject();
                        oneJson.put("warmUp", warmUpTime);
                        oneJson.put("hiit", hiitTime);
                        oneJson.put("have", haveTime);
                        oneJson.put("no", noTime);
                        oneJson.put("max", maxTime);
                        zoneJson = oneJson;
                        if (warmUpTime + hiitTime + haveTime + noTime + maxTime > 0) {
                            aerobicPercent = 1.0f * haveTime / (warmUpTime + hiitTime + haveTime + noTime + maxTime) * 100;
                        }
                        if (maxTime != 0) {
                            heartParam = 5;
                            calorieValue = 0.4;
                        } else if (noTime != 0) {
                            heartParam = 4;
                            calorieValue = 0.36000000000000004;
                        } else if (haveTime != 0) {
                            heartParam = 3;
                            calorieValue = 0.32000000000000006;
                        } else if (hiitTime != 0) {
                            heartParam = 2;
                            calorieValue = 0.27999999999999997;
                        } else if (warmUpTime != 0) {
                            heartParam = 1;
                            calorieValue = 0.16000000000000003;
                        } else {
                            heartParam = 1;
                            calorieValue = 0.16000000000000003;
                        }

                        sumCalorieValue = 5 * (SportDataUploader.calcMileage(elapsedSeconds, "6", 0.3) + SportDataUploader.calcCalorie(cadence, "6", 0.3) + calorieValue);

                    } else {
                        // Without heart data, heartParam is 0 and aerobicPercent is set equal to
                        // the calorie sum; zoneJson keeps its previous value, which starts as
                        // null.
                        heartParam = 0;
                        sumCalorieValue = 5 * (SportDataUploader.calcMileage(elapsedSeconds, "6", 0.6) + SportDataUploader.calcCalorie(cadence, "6", 0.4));
                        aerobicPercent = sumCalorieValue;
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                if (heartZoneActive) {
                    // Sample lines are joined with newlines, onto the empty recordHead that the
                    // start button set; the last line has no trailing newline.
                    recordData = SportDataUploader.buildParamJson(calorieFactor, stride, 3, 0, 0);
                    for (int i = 0; i < sportRecords.size(); i++) {
                        if (i == sportRecords.size() - 1) {
                            recordHead += sportRecords.get(i);
                        } else
                            recordHead += sportRecords.get(i) + "\n";
                    }
                } else {
                    recordData = SportDataUploader.buildParamJson(calorieFactor, stride, 0, 0, 0);
                    // Without heart data, each line loses its last field, the heart rate:
                    // "12.0,50,300,-1" → "12.0,50,300".
                    for (int i = 0; i < sportRecords.size(); i++) {
                        String record = sportRecords.get(i);
                        if (i == sportRecords.size() - 1) {
                            recordHead += record.substring(0, record.lastIndexOf(','));
                        } else
                            recordHead += record.substring(0, record.lastIndexOf(',')) + "\n";
                    }
                }
                // Arguments are positional; the start time goes from milliseconds to seconds, and
                // the end time is the current Unix second.
                DetailSportBean playBean = new DetailSportBean(1, "6", getResources().getString(2131493589),
                        stepCount, avgSpeed,
                        elapsedSeconds, cadence, maxFrequency, recordHead, avgHeart,
                        maxHeart,
                        zoneJson,
                        Double.parseDouble(distanceKm),
                        pace, aerobicPercent, heartParam, sumCalorieValue, 0, 0,
                        startTimeStamp / 1000, DateUtils.getCurrentUnixSeconds(), recordData
                );
                // The upload runs asynchronously; stopSport calls resetSport as soon as this
                // returns.
                uploadSportRecord(playBean);
            } else {
                AppUtils.showToastThrottled(getString(R.string.rideError));
            }

        }
    }

    /**
     * Reconnects the stepper only when it is not connected, then always tries the heart sensor as
     * well.
     */
    public void connectDevice() {
        if (!bicycleConnected) {
            try {
                if (deviceAddress != null) {
                    bicycleService.connect(deviceAddress);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        connectHeartDevice();
    }

    /**
     * A null heartService throws inside the try and the exception is only printed.
     */
    public void connectHeartDevice() {
        try {
            DebugLog.log(",,,,,,   8880  ");
            if (heartAddress != null) {
                DebugLog.log(",,,,,,   8880 VVVVVVVV ");
                heartService.connect(heartAddress);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * All steps share one try, so an exception, such as unregistering a receiver that was never
     * registered, skips the steps after it.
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
     * Same single-try teardown for the stepper: disconnect and close the GATT, unregister, unbind,
     * then clear the service and address.
     */
    public void destroyBicycleBluetoothService() {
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
     * The positive button saves the session and leaves. The negative button sets the private
     * mShowing field of the dialog's superclass to true through reflection, and any failure, such
     * as a missing field, is only printed.
     */
    public void showExitDialog() {
        new AlertDialogHelper(this, "", getString(R.string.isSaveProgram),
                new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        stopSport();
                        clearNotification();
                        finish();
                    }
                }, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                try {
                    Field field = dialog.getClass().getSuperclass().getDeclaredField(
                            "mShowing");
                    field.setAccessible(true);
                    field.set(dialog, true);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
        ).show();

    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        if (sportState == 1) {
            startButton.setText(getResources().getString(R.string.counting));
            if (NotificationHelper.getInstance().showing) {
                DebugLog.log("isWindowDismiss  true");
                showSportNotification();
            }
        } else {
            startButton.setText(getResources().getString(R.string.start));
            clearNotification();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        DebugLog.log("370  blebleble  onDestroy");
        stopSport();
        destroyBicycleBluetoothService();
        destoryHeartBlueToothService();
        if (uiHandler != null) {
            uiHandler.removeCallbacksAndMessages(null);
        }
    }


    /**
     * Does nothing unless the stepper is connected. "15 55 03 55" (11 characters) gives a buffer
     * of 11 / 3 + 1 = 4 bytes, read as two-character chunks every third character:
     * "15","55","03","55". A chunk with a non-hex character ends the call with nothing written and
     * stopPending left unchanged.
     */
    public void sendCommand(String text) {
        if (bicycleConnected) {
            if (bicycleWriteChar == null) ;
            else {
                if (text.length() == 0) return;
                if (!useRawWrite) {
                    int ch = 0;
                    byte[] buf = new byte[text.length() / 3 + (text.length() % 3 == 0 ? 0 : 1)];
                    int buf_ix = 0;
                    while (ch < text.length()) {
                        int ch_end = ch + 2;
                        // The last chunk may be a single character, e.g. "A5 5" gives "A5" and
                        // then "5".
                        if (ch_end > text.length()) ch_end = text.length();
                        String byteText = text.substring(ch, ch_end);
                        if (!is_hex_char(byteText)) {
                            return;
                        }
                        // Stops if the text holds more chunks than the buffer has slots.
                        if (buf_ix >= buf.length) break;
                        buf[buf_ix++] = (byte) Integer.parseInt(byteText, 16);
                        ch += 3;
                    }
                    // A failed write is retried 100 ms later through uiHandler. This repeats with
                    // no limit until a write reports success, the service goes null, or the
                    // characteristic is cleared.
                    if (bicycleWriteChar == null || bicycleService == null ||
                            (bicycleService.writeCharacteristicWithResult(bicycleWriteChar, buf, "")))
                        ;
                    else {
                        final String retryText = text;
                        uiHandler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                sendCommand(retryText);
                            }
                        }, 100);
                    }
                } else {
                    byte[] string2bytes = new byte[text.length()];
                    // Raw mode writes the string's bytes in the platform default charset, without
                    // parsing.
                    byte[] data = text.getBytes();

                    bicycleService.writeCharacteristic(bicycleWriteChar, data);
                }

            }
            // Text containing the stop command sets stopPending even when no write characteristic
            // is known yet, because this test sits outside the write branch.
            if (text.contains("15 55 03 55")) {
                stopPending = true;
            }
        }
    }

    int stepCountValue = 0;

    /**
     * The view receives the plain text; "-" is the placeholder that initViews and resetSport use.
     */
    public void setHeartText(String text) {
        DebugLog.log("111111111111   心率：" + text);
        SpannableString spannableString = new SpannableString(text);
        AbsoluteSizeSpan bigSpan = new AbsoluteSizeSpan(25, true);
        spannableString.setSpan(bigSpan, 0, spannableString.length(), Spannable.SPAN_INCLUSIVE_INCLUSIVE);
        heartText.setText(text);
    }

    /**
     * The view receives the plain distance string, e.g. "0.48".
     */
    public void setDistanceText(String text) {
        SpannableString spannableString = new SpannableString(text + "km");
        AbsoluteSizeSpan bigSpan = new AbsoluteSizeSpan(25, true);
        spannableString.setSpan(bigSpan, 0, spannableString.length() - 2, Spannable.SPAN_INCLUSIVE_INCLUSIVE);
        AbsoluteSizeSpan smallSpan = new AbsoluteSizeSpan(15, true);
        spannableString.setSpan(smallSpan, spannableString.length() - 2, spannableString.length(), Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
        distanceText.setText(text);
    }

    /**
     * Disconnects and then closes the stepper GATT; a null service throws inside the try and is
     * only printed. The timer task also calls this when the target second is reached.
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
     * 设置卡路里
     */
    public void setCalorieText(String text) {
        // The view receives the plain calorie string, e.g. "42".
        SpannableString spannableString = new SpannableString(text + "kcal");
        AbsoluteSizeSpan bigSpan = new AbsoluteSizeSpan(25, true);
        spannableString.setSpan(bigSpan, 0, spannableString.length() - 4, Spannable.SPAN_INCLUSIVE_INCLUSIVE);
        AbsoluteSizeSpan smallSpan = new AbsoluteSizeSpan(15, true);
        spannableString.setSpan(smallSpan, spannableString.length() - 4, spannableString.length(), Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
        calorieText.setText(text);
    }

    /**
     * 设置pace
     */
    public void setPaceText(String text) {
        // The view receives the plain rate string passed in, e.g. "50".
        SpannableString spannableString = new SpannableString(AppUtils.padToThreeDigits(text));
        AbsoluteSizeSpan bigSpan = new AbsoluteSizeSpan(25, true);
        spannableString.setSpan(bigSpan, 0, spannableString.length(), Spannable.SPAN_INCLUSIVE_INCLUSIVE);
        paceText.setText(text);
    }

    /**
     * 设置时
     */
    public void setTimeText(String text) {
        // Receives the "mm:ss" string built by the timer task, or "00:00" on reset.
        SpannableString spannableString = new SpannableString(text);
        AbsoluteSizeSpan bigSpan = new AbsoluteSizeSpan(25, true);
        spannableString.setSpan(bigSpan, 0, spannableString.length(), Spannable.SPAN_INCLUSIVE_INCLUSIVE);
        timeText.setText(text);
    }

    double calorieFactor;
    /**
     * Running sum and count of positive heart readings, from which avgHeart is worked out;
     * maxHeart holds the highest reading seen.
     */
    long heartSum = 0;
    int heartSampleCount = 0, avgHeart = 0, maxHeart = 0;
    int heartParam = 0;
    /**
     * Seconds spent in each heart-rate band, added up by recordHeartSample.
     */
    double warmUpTime = 0, hiitTime = 0, haveTime = 0, noTime = 0, maxTime = 0;
    int maxFrequency = 0;
    long startTimeMs;

    long lastTickMs = 0;

    /**
     * One line per processed packet, "totalSeconds,rate,steps,heartRate", e.g. "12.0,50,300,72".
     */
    ArrayList<String> sportRecords = new ArrayList<>();
    double avgSpeed = 0, aerobicPercent = 0, sumCalorieValue = 0;
    int lastSteps = 0;
    String resultUrl = "", shareContent = "";


    /**
     * zeroCounter is 0 until dataProcess draws a target time, then -1; heartRate starts at -1
     * until a reading arrives.
     */
    int maxHeartRate = 160, currentFrequency = 0, zeroCounter = 0;
    boolean heartZoneActive = false;
    public boolean heartConnected = false;

    /**
     * Zone tracking turns on at the first heart rate above 50 and then stays on. Samples are taken
     * only once elapsedSeconds is above 0. tempAllTime is the seconds since the session start;
     * tempTime is the seconds since the previous sample, and it is added to the band the heart
     * rate falls in. With maxHeartRate 160 the bands are about 80–96, 96–112, 112–128, 128–144 and
     * 144–160; readings outside them add to no band.
     */
    public void recordHeartSample() {
        if (heartRate > 50 && !heartZoneActive) heartZoneActive = true;
        if (elapsedSeconds > 0) {
            double tempAllTime = (DateUtils.getCurrentMillis() - startTimeStamp) * 0.001f;
            double tempTime = (DateUtils.getCurrentMillis() - lastTickMs) * 0.001f;
            lastTickMs = DateUtils.getCurrentMillis();
            DebugLog.log("WWWWWEEEEEEEEEEEE  44444  tempAllTime: " + tempAllTime + "   tempTime: " + tempTime + "   ");
            lastSteps = stepCount;
            if (currentFrequency > maxFrequency) {
                maxFrequency = currentFrequency;
            }

            sportRecords.add(decimalFormat.format(tempAllTime) + "," + currentFrequency + "," + stepCount + "," + heartRate);
            if (heartZoneActive) {
                DebugLog.log("EEEEEEEEEEEE666666  maxHeart: " + maxHeart + ",实时heart：" + heartRate);
                if (heartRate > maxHeart) {
                    maxHeart = heartRate;
                }
                DebugLog.log("EEEEEEEEEEEE666666  maxFrequency: " + maxFrequency + "," + (stepCount - lastSteps));
                // Only positive readings count; avgHeart is a whole number by integer division,
                // e.g. a sum of 290 over 4 samples → 72.
                if (heartRate > 0) {
                    heartSum += heartRate;
                    heartSampleCount++;
                    avgHeart = (int) (heartSum / heartSampleCount);
                }
                if (heartRate > maxHeartRate * 0.5d && heartRate <= maxHeartRate * 0.6d) {
                    warmUpTime += tempTime;
                } else if (heartRate > maxHeartRate * 0.6d && heartRate <= maxHeartRate * 0.7d) {
                    hiitTime += tempTime;
                } else if (heartRate > maxHeartRate * 0.7d && heartRate <= maxHeartRate * 0.8d) {
                    haveTime += tempTime;
                } else if (heartRate > maxHeartRate * 0.8d && heartRate <= maxHeartRate * 0.9d) {
                    noTime += tempTime;
                } else if (heartRate > maxHeartRate * 0.9d && heartRate <= maxHeartRate * 1.0d) {
                    maxTime += tempTime;
                }
            }
        }
    }

    String recordData = "", recordHead = "";
    private SportDataDao sessionHelper;
    long startTimeStamp = 0;

    /**
     * Runs the upload on a new thread. sessionSteps is taken first because resetSport zeroes
     * stepCount right after this call returns. rCode 0 stores the returned url and posts message
     * 1. A null response, any other code or any exception posts 0 and keeps the JSON in
     * SettingsStore. shareContent and oneKeySend are written on this thread and read by
     * resultHandler after the message.
     */
    public void uploadSportRecord(final DetailSportBean dtBean) {
        final int sessionSteps = stepCount;
        new Thread(new Runnable() {
            @Override
            public void run() {
                JSONObject jsonObject = new JSONObject();
                try {
                    jsonObject.put("accountId", SettingsStore.getInstance().getAccountId());
                    jsonObject.put("plat", dtBean.getPlat());
                    jsonObject.put("equipType", dtBean.getEquipType());
                    jsonObject.put("deviceName", dtBean.getDeviceName());
                    jsonObject.put("motionCount", dtBean.getMotionCount());
                    jsonObject.put("averageSpeed", dtBean.getAverageSpeed());
                    jsonObject.put("sumDuration", dtBean.getSumDuration());
                    jsonObject.put("averageFrequency", dtBean.getAverageFrequency());
                    jsonObject.put("maxFrequency", dtBean.getMaxFrequency());
                    String recordDataFileUri = dtBean.getRecordDataFileUri();
                    // The record field carries the joined sample lines, a newline and then the
                    // recordData string.
                    jsonObject.put("recordDataFileUri", (dtBean.getHead() + "\n" + recordDataFileUri));
                    jsonObject.put("averageHeart", dtBean.getAverageHeart());
                    jsonObject.put("maxHeart", dtBean.getMaxHeart());
                    jsonObject.put("heartParam", dtBean.getHeartParam());
                    jsonObject.put("sumMileage", dtBean.getSumMileage());
                    jsonObject.put("sumCalorie", dtBean.getSumCalorie());
                    jsonObject.put("trainPressure", dtBean.getTrainPressure());
                    jsonObject.put("trainGrade", dtBean.getTrainGrade());
                    jsonObject.put("sportLevel", dtBean.getSportLevel());
                    jsonObject.put("averagePull", dtBean.getAveragePull());
                    jsonObject.put("maxpull", dtBean.getMaxpull());
                    jsonObject.put("startDate", dtBean.getStartDate());
                    jsonObject.put("endDate", dtBean.getEndDate());
                    jsonObject.put("nickName", SettingsStore.getInstance().getNickname());
                    jsonObject.put("imgUrl", AvatarUtils.getAvatarUrl());
                    // Builds the share sentence from the app name, step count, mileage to two
                    // decimals, formatted duration and calories to one decimal.
                    shareContent = "我正在使用【" + getResources().getString(R.string.app_name) + "】：本次运动了" + dtBean.getMotionCount() + "步,运动里程达" + AppUtils.twoDecimalFormat.format(dtBean.getSumMileage()) + "公里，用时" + DateUtils.formatDurationChinese(dtBean.getSumDuration()) + "，总共消耗了" + AppUtils.oneDecimalFormat.format(dtBean.getSumCalorie()) + "大卡";
                    if (sessionSteps >= 500) {
                        oneKeySend = true;
                    }
                    DebugLog.log("@@@@@@@@@3333333   " + jsonObject);
                    String result = ApiClient.putJson(ApiUrls.MOTION_DATA_URL, jsonObject);
                    DebugLog.log("@@@@@@@@@   " + result);
                    if (result != null) {
                        JSONObject resultJson = new JSONObject(result);
                        int code = resultJson.optInt("rCode");
                        if (code == 0) {
                            resultUrl = resultJson.optString("url");
                            resultHandler.sendEmptyMessage(1);
                        } else {
                            resultHandler.sendEmptyMessage(0);
                            SettingsStore.getInstance().setDetailSportData(jsonObject.toString());
                        }
                    } else {
                        resultHandler.sendEmptyMessage(0);
                        SettingsStore.getInstance().setDetailSportData(jsonObject.toString());
                    }
                } catch (Exception e) {
                    resultHandler.sendEmptyMessage(0);
                    SettingsStore.getInstance().setDetailSportData(jsonObject.toString());
                }
            }
        }).start();
    }

    /**
     * Cancels the Timer and its task, clears the counters and readouts, and sends the stop command
     * again, which goes out only while the stepper is connected.
     */
    private void resetSport() {
        sendCommand(stopCommand);
        if (sportTimer != null) {
            sportTimer.cancel();
            sportTimer = null;
        }
        if (sportTimerTask != null) {
            sportTimerTask.cancel();
            sportTimerTask = null;
        }
        elapsedSeconds = 0;
        stepCount = 0;
        calorieKcal = "0";
        speedText.setText("0.0");
        stepsText.setText("" + 0);
        setTimeText("00:00");
        setCalorieText("0");
        setDistanceText("0.00");
        setPaceText("0");
        setHeartText("-");
        distanceKm = "0.00";
    }

    boolean oneKeySend = false;

    /**
     * Built without an explicit Looper, so it runs on the thread that creates the activity.
     * Message 0 closes the screen; message 1 opens DetailWebSportActivity with the title, share
     * text, oneKeySend and url, then closes.
     */
    Handler resultHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 0:
                    finish();
                    break;
                case 1:
                    startActivity(new Intent(StepperBleActivity.this, DetailWebSportActivity.class).putExtra("title", getResources().getString(R.string.sportdata)).putExtra("content", shareContent).putExtra("oneKeySend", oneKeySend).putExtra("url", resultUrl));
                    finish();
                    break;
            }
        }
    };

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (sportState == 1) {
                showExitDialog();
            } else {
                finish();
            }
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }
}
