/*
 * Runs a program workout on a Bluetooth LE fitness device, with an optional heart-rate band. It
 * binds one GATT service per device, handshakes with the equipment using random seeds and
 * checksums, reads its incline and speed limits, then turns periodic status frames into the
 * on-screen speed, incline, distance, calories, time and heart rate. A 20-segment program is
 * charted, and a one-second timer steps through it, sending setpoints. Hold-to-repeat buttons
 * change speed and incline through worker threads that post steps to the UI thread.
 * connectionStage gates which frames are accepted, sportState marks a running session, and
 * onCreate must bind views before loading the program or starting Bluetooth.
 */
package com.android.dk.simple.last;

import app.util.HexFormatter;
import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.app.Dialog;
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
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.AbsoluteSizeSpan;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.ScaleAnimation;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.Nullable;

import app.database.SettingsStore;
import app.database.SportDataDao;
import app.dialog.AlertDialogHelper;

import com.android.dk.simple.BaseAppcompatActivity;
import com.android.dk.simple.R;
import com.android.dk.simple.activity.NavigationActivity;
import com.android.dk.simple.bean.BicycleUploadBean;
import com.android.dk.simple.bean.ProgramModeBean;
import com.android.dk.simple.ble.BLEDeviceScanActivity;
import com.android.dk.simple.ble.BicycleBluetoothService;
import com.android.dk.simple.ble.HeartBluetoothService;
import com.android.dk.simple.views.GradientTextView;
import com.android.dk.simple.views.NewWheel;
import com.github.mikephil.charting.charts.CombinedChart;

import com.github.mikephil.charting.highlight.Highlight;

import gatt.BicycleUuidNames;
import gatt.HeartGattUuids;

import java.lang.reflect.Field;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;

import notification.NotificationHelper;

import graph.ChartHelper;

import org.json.JSONArray;

import sport.BicycleUploader;

import app.util.AppUtils;
import bluetooth.ByteUtils;
import app.util.ClickGuard;
import android.os.CountDownTimer;
import app.util.DateUtils;
import app.util.DebugLog;
import app.util.NumberBaseUtils;
import app.util.SoundEffectPlayer;

@SuppressLint("NewApi")
public class TreadmillProgramActivity extends BaseAppcompatActivity implements View.OnClickListener {

    /**
     * Static, so each reference outlives this activity instance; set when its service binds, and
     * nulled on service disconnect and by releaseBicycleService or destoryHeartBlueToothService.
     */
    public static BicycleBluetoothService connectedBicycleService;
    public static HeartBluetoothService connectedHeartService;

    final String dataTypeCode = "04";
    public final String startCommand = "A5 55 01 5A";
    private final String nameKey = "NAME";
    private final String uuidKey = "UUID";
    /**
     * Fixed hex-text frames that sendCommand turns into bytes: the start frame goes out from the
     * start button, the stop frame from the stop button and when the program time has run out.
     */
    public final String startSportCommand = "88 05 08 01 00 01 02 55";
    public final String stopSportCommand = "88 05 08 01 00 04 05 55";

    ImageView backButton, bluetoothIcon, navigationButton;
    ImageView statusIcon;
    RelativeLayout controlLayout;
    GradientTextView paceText, targetText;
    TextView programNameText, stopButton;
    private TextView speedAddButton, speedReduceButton, levelAddButton, levelReduceButton;
    private TextView caloriesText, distanceText, timeText, heartRateText,
            extraText, connectionStatusText, minutesText, startButton, elapsedTimeText;
    private TextView countdownText;
    private View countdownView;
    private View countdownOverlay;
    ScaleAnimation scaleUpAnimation, scaleDownAnimation;
    private CountDownTimer countDownTimer;
    CombinedChart chart;
    NewWheel wheel;
    Dialog resultDialog;
    private Typeface typeface;

    public BluetoothAdapter bluetoothAdapter;
    public String bicycleDeviceAddress;
    String heartDeviceAddress;
    /**
     * Rebuilt on each services-discovered broadcast, with one inner list per GATT service in
     * discovery order.
     */
    private ArrayList<ArrayList<BluetoothGattCharacteristic>> bicycleCharacteristics =
            new ArrayList<>();
    private ArrayList<ArrayList<BluetoothGattCharacteristic>> heartCharacteristics =
            new ArrayList<>();
    /**
     * Picked by UUID in displayGattServices; until commandCharacteristic is set, sendCommand and
     * the handshake polling send nothing.
     */
    private BluetoothGattCharacteristic notifyCharacteristic;
    private BluetoothGattCharacteristic commandCharacteristic;
    private BluetoothGattCharacteristic heartNotifyCharacteristic;
    private BluetoothGattCharacteristic heartDataCharacteristic;
    /**
     * Set by the connect and disconnect broadcasts, and also set true by every data broadcast.
     */
    public boolean connected = false;
    public boolean heartConnected = false;
    /**
     * When true, sendCommand writes the command string's own bytes instead of parsing it as hex
     * pairs.
     */
    boolean rawMode = false;

    ChartHelper chartHelper;
    /**
     * Sound player: its first sound marks clicks, steps and limits; its second sound plays when
     * the start countdown ends.
     */
    private SoundEffectPlayer dataStore;
    ProgramModeBean programMode;
    String sportType;
    String deviceFilterName;
    /**
     * False when the device name matches the scan prefix checked in onCreate; then slopes are all
     * zero and the speed step methods do nothing.
     */
    boolean useProgramTargets = true;
    /**
     * Per-segment program targets; loadProgramMode reads indexes 0 to 19, so each array needs at
     * least 20 entries.
     */
    int[] slopes, speeds;
    int[] defaultSlopes = {0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
            0, 0, 0, 0, 0, 0, 0, 0};
    private double defaultTarget = 60.0;

    /**
     * US symbols keep '.' as the decimal separator whatever the device locale, which
     * Float.parseFloat(speed) relies on; for example 25 * 0.1 formats as "2.5".
     */
    DecimalFormat decimalFormat = new DecimalFormat("#####0.0", new DecimalFormatSymbols(Locale.US));
    String distanceValue = "0.00";
    String calorieValue = "0";
    String powerValue = "0";
    String rpmValue = "0";
    public String startTime = null;
    /**
     * 0 while idle, 1 while a session is running; most UI and frame handling branches on it.
     */
    int sportState = 0;
    /**
     * Holds the incline text shown in paceText (currentIncline * 0.1, so 25 gives "2.5"); it is
     * parsed back with Float.parseFloat for chart updates.
     */
    String speed = "0.0";
    double distanceKm;
    /**
     * Overwritten from bytes 6 and 7 of each status frame, and zeroed when a session starts or
     * ends.
     */
    private int elapsedSeconds;
    private Timer elapsedTimer;
    private ElapsedTimeTask elapsedTask;

    /**
     * The -1 limits are placeholders until the stage-1 reply fills maxSpeed, minIncline and
     * maxIncline.
     */
    int maxSpeed = -1;
    int currentSpeed = 0;
    int initialSpeed = 0;
    /**
     * The start value 10 also acts as a marker in dataProcess: while currentIncline equals 10, the
     * device-reported incline is taken even if levelSynced is false.
     */
    int currentIncline = 10;
    int maxIncline = -1;
    int minIncline = -1;
    int minSpeed = 0;
    /**
     * Handshake progress: 0 sends seeded challenges, 1 asks for limits, 2 accepts status frames;
     * dataProcess advances it only on replies that pass their checks.
     */
    int connectionStage = 0;
    /**
     * Sent in both the stage-0 and the stage-1 request; each reply must echo it to be accepted.
     */
    int protocolCode = 1;
    /**
     * Counts polls without a valid reply; the poll loop increments it in stages 0 and 1, and each
     * valid status frame or any stage-2 poll resets it.
     */
    int ant = 0;
    boolean errorDialogShown = false;
    /**
     * Picks the seed ranges and the formulas used both for seedCheck and for the expected
     * handshake reply; branches exist for 1, 2 and 3.
     */
    int checksumVariant = 1;
    /**
     * Random seeds drawn in initBicycleBle, sent in the stage-0 frame and then used to compute the
     * bytes the device must answer with.
     */
    int seedA;
    int seedB;
    int seedC;
    int seedD;
    int seedE;
    int seedCheck;
    Random random = new Random();
    /**
     * Set from byte 16 for response type 2 and cleared for type 3.
     */
    long remoteTime = 0L;
    /**
     * Program length in seconds; 1800 is 30 minutes, and a wheel change sets it to the chosen
     * minutes times 60.
     */
    int targetSeconds = 1800;
    /**
     * Share of program time left, shown after the program name; 100 at rest.
     */
    int progressPercent = 100;
    double lastDistance = 0.0;
    /**
     * Value of bytes 4 and 5 of the latest status frame; shown via setTimeText and uploaded,
     * together with a per-minute rate, when a session ends.
     */
    long totalSport = 0L;
    String gearMode = "4";
    int retryCount = 0;
    JSONArray speedRecords = new JSONArray();
    JSONArray slopeRecords = new JSONArray();
    JSONArray heartRecords = new JSONArray();
    JSONArray distanceRecords = new JSONArray();
    JSONArray calorieRecords = new JSONArray();
    JSONArray timeRecords = new JSONArray();
    JSONArray paceRecords = new JSONArray();
    JSONArray rpmRecords = new JSONArray();
    JSONArray powerRecords = new JSONArray();
    /**
     * -1 so that segment 0 counts as a new segment the first time ElapsedTimeTask computes it.
     */
    int currentSegment = -1;
    /**
     * Byte 15 of the latest valid status frame: 1 starts a session, 2 and 3 set or clear
     * remoteTime, 4 ends the session; ElapsedTimeTask only advances the program while it is 3.
     */
    int responseType = 0;
    /**
     * Last speed and incline already announced; a differing current value plays a sound and
     * updates the chart once, then is copied here.
     */
    int lastSentSpeed = 0;
    int lastSentIncline = 10;
    int maxHeartRate;
    int heartRate1;

    /**
     * Set when a setpoint frame is built, cleared only after a successful characteristic write.
     */
    boolean commandPending = false;
    /**
     * Hold-to-repeat state for speed: the Active flags keep a repeat thread looping, speedReleased
     * false lets the step methods move the value, speedStepCount counts repeats, and speedSynced
     * false makes the next status frame keep the local value.
     */
    boolean speedAddActive;
    boolean speedReduceActive;
    boolean speedPressed = false;
    boolean speedSynced = true;
    boolean speedReleased = true;
    int speedStepCount = 0;
    /**
     * Same hold-to-repeat state for incline, read by the level step methods and by dataProcess.
     */
    boolean levelAddActive;
    boolean levelReduceActive;
    boolean levelPressed = false;
    boolean levelSynced = true;
    boolean levelReleased = true;
    int levelStepCount = 0;
    int countdownSeconds = 0;
    /**
     * True from the start of a countdown until finishSport, so a device start report does not
     * launch a second countdown.
     */
    boolean countdownStarted = false;

    /**
     * Each listener is shared by its plus and minus buttons and dispatches on the view id.
     */
    SpeedTouchListener speedTouchListener = new SpeedTouchListener();
    LevelTouchListener levelTouchListener = new LevelTouchListener();

    /**
     * On bind, initializes the service and connects to the stored address; with no stored address
     * nothing connects until connectDevice runs.
     */
    private ServiceConnection bicycleConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName componentName,
                                       IBinder service) {
            connectedBicycleService = ((BicycleBluetoothService.BicycleBinder) service)
                    .getService();
            connectedBicycleService.initialize();
            if (bicycleDeviceAddress != null) {
                connectedBicycleService.connect(bicycleDeviceAddress);
            }
            DebugLog.log("1400000000000   ");
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            connectedBicycleService = null;
            DebugLog.log("140006666666666666   ");
        }
    };

    /**
     * Handles broadcasts from the equipment service by action string: link state, services
     * discovered and incoming frames.
     */
    private BroadcastReceiver bicycleReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            if ("com.ant.bluetooth.bicycle.ACTION_GATT_CONNECTED".equals(action)) {
                connected = true;
                bluetoothIcon.setImageResource(R.mipmap.connected_icon);
                connectionStatusText.setText("");
            } else if ("com.ant.bluetooth.bicycle.ACTION_GATT_DISCONNECTED".equals(action)) {
                connected = false;
                connectionStatusText.setText(getResources().getString(R.string.deviceDisconnection));
                bluetoothIcon.setImageResource(R.mipmap.connect_icon);
                // While a session runs, a disconnect shows the error dialog (unless one was
                // already flagged) and ends the session.
                if (sportState == 1 && !errorDialogShown) {
                    interruptDialog(getString(R.string.pc_conn));
                }
                if (sportState == 1) {
                    finishSport();
                }
                DebugLog.log(connected + " ble   186186  163: ");
                // Turns the adapter back on if it was switched off; any failure is only printed.
                try {
                    final BluetoothManager bluetoothManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
                    bluetoothAdapter = bluetoothManager.getAdapter();
                    if (!bluetoothAdapter.isEnabled()) {
                        bluetoothAdapter.enable();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else if ("com.ant.bluetooth.bicycle.ACTION_GATT_SERVICES_DISCOVERED".equals(action)) {
                try {
                    // Selects the equipment's notify and write characteristics; a null service
                    // list makes displayGattServices return early.
                    displayGattServices(connectedBicycleService
                            .getServices());
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else if ("com.ant.bluetooth.bicycle.ACTION_DATA_AVAILABLE".equals(action)) {
                // Any frame marks the link as live before it is parsed.
                connected = true;
                dataProcess(intent);
            }
        }
    };

    /**
     * Every 250 ms reads RSSI and, while connected with a command characteristic, resends the
     * current stage's request; if the service is not bound when it fires, it is not reposted and
     * polling stops.
     */
    Runnable bicyclePollRunnable = new Runnable() {
        @Override
        public void run() {
            DebugLog.log(ant + "  @@@@@  runnable  " + connectionStage);
            BicycleBluetoothService service = connectedBicycleService;
            if (service != null) {
                service.readRssi();
                if (connected && commandCharacteristic != null) {
                    // 180 polls (about 45 s) without a valid reply
                    if (ant >= 180 && !errorDialogShown) {
                        // Stages 0 and 1 show one message with the stage number appended, stage 2
                        // another; errorDialogShown keeps this to a single dialog.
                        if (connectionStage == 0 || connectionStage == 1) {
                            interruptDialog(getString(2131493058) + connectionStage);
                        } else if (connectionStage == 2) {
                            interruptDialog(getString(2131493051));
                        }
                        errorDialogShown = true;
                    }
                    // Stage 0 resends the challenge built from the five seeds, the variant and
                    // seedCheck, each through HexFormatter.toHex, until a matching reply arrives.
                    if (connectionStage == 0) {
                        ant++;
                        sendCommand("88 01 0B " + HexFormatter.toHex(seedA) + " "
                                + HexFormatter.toHex(seedB) + " "
                                + HexFormatter.toHex(seedC) + " "
                                + HexFormatter.toHex(seedD) + " "
                                + HexFormatter.toHex(seedE) + " "
                                + HexFormatter.toHex(checksumVariant) + " "
                                + HexFormatter.toHex(seedCheck) + " 55");
                    } else if (connectionStage == 1) {
                        ant++;
                        // Stage 1 asks for the device limits, carrying protocolCode for the reply
                        // to echo.
                        sendCommand("88 03 08 01 00 " + HexFormatter.toHex(protocolCode) + " 01 55");
                    } else {
                        // In stage 2 the counter is cleared on every poll, so the timeout above
                        // only covers stages 0 and 1.
                        ant = 0;
                    }
                }
                // 250 ms period, so the 180-poll limit is about 45 seconds.
                uiHandler.postDelayed(this, 250L);
            }
        }
    };

    /**
     * Messages from the wheel listener: 0 carries a new minute count, 1 marks a press, 2 a
     * release.
     */
    Handler uiHandler = new Handler() {
        @Override
        public void handleMessage(Message message) {
            int what = message.what;
            if (what == 0) {
                // Example: 45 minutes gives targetSeconds 2700; with elapsedSeconds 600 the
                // remaining 2100 s shows as 35 minutes and 0 seconds.
                targetSeconds = ((Integer) message.obj).intValue() * 60;
                minutesText.setText("" + ((Integer) message.obj).intValue());
                int remaining = targetSeconds - elapsedSeconds;
                setElapsedText(AppUtils.padLong(remaining / 60) + ":" + AppUtils.padInt(remaining % 60));
                // Only an exact zero ends the session here; a negative remainder does not.
                if (remaining == 0) {
                    finishSport();
                }
            } else if (what == 1) {
                minutesText.setVisibility(View.GONE);
            } else if (what == 2) {
                statusIcon.setVisibility(View.INVISIBLE);
                minutesText.setVisibility(View.VISIBLE);
            }
        }
    };

    /**
     * Same bind-and-connect pattern as the equipment service, for the heart-rate band.
     */
    private ServiceConnection heartConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName componentName,
                                       IBinder service) {
            connectedHeartService = ((HeartBluetoothService.HeartBinder) service)
                    .getService();
            connectedHeartService.initialize();
            if (heartDeviceAddress != null) {
                connectedHeartService.connect(heartDeviceAddress);
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            connectedHeartService = null;
        }
    };

    /**
     * Tracks the band's link state and stores each reported heart rate.
     */
    private BroadcastReceiver heartReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            if ("com.bluetooth.yej.heart.ACTION_GATT_CONNECTED".equals(action)) {
                heartConnected = true;
            } else if ("com.bluetooth.yej.heart.ACTION_GATT_DISCONNECTED".equals(action)) {
                heartConnected = false;
            } else if ("com.bluetooth.yej.heart.ACTION_GATT_SERVICES_DISCOVERED".equals(action)) {
                try {
                    displayHeartGattServices(connectedHeartService
                            .getServices());
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else if ("com.bluetooth.yej.heart.ACTION_DATA_AVAILABLE".equals(action)) {
                heartConnected = true;
                // Expects the extra to be present and to hold a decimal integer once trimmed;
                // otherwise trim or parseInt throws inside the receiver.
                String heartRateValue = intent
                        .getStringExtra("com.bluetooth.yej.heart.EXTRA_DATA")
                        .trim();
                DebugLog.log("hhhhhhhhhhhhh  " + heartRateValue);
                // While heartConnected is true, dataProcess no longer overwrites heartRate1 from
                // the equipment frame.
                heartRate1 = Integer.parseInt(heartRateValue);
            }
        }
    };

    /**
     * Reads the band's RSSI every 200 ms; unlike the equipment loop it reposts itself even while
     * the service is unbound.
     */
    Runnable heartPollRunnable = new Runnable() {
        @Override
        public void run() {
            HeartBluetoothService service = connectedHeartService;
            if (service != null) {
                service.readRssi();
            }
            uiHandler.postDelayed(this, 200L);
        }
    };

    /**
     * Only touches the notification when the float-ball setting is on, hiding it and blanking its
     * text.
     */
    private void clearDeviceReport() {
        if (SettingsStore.getInstance().isFloatBallStatus()) {
            NotificationHelper.getInstance().hide();
            NotificationHelper.getInstance().updateContent("");
        }
    }

    /**
     * Prepares the equipment link: draws fresh seeds, loads the stored address, then binds the
     * service, starts polling and registers the receiver; without BLE support it returns before
     * binding anything.
     */
    private void initBicycleBle() {
        if (checksumVariant == 1) {
            // Variant 1 seeds lie in 1..100. Example: A=40, B=10, C=5, D=7, E=12 gives seedCheck
            // 40/4 + 10*2 + 5 + 7%3 + 12%5 = 10 + 20 + 5 + 1 + 2 = 38.
            seedA = random.nextInt(100) + 1;
            seedB = random.nextInt(100) + 1;
            seedC = random.nextInt(100) + 1;
            seedD = random.nextInt(100) + 1;
            seedE = random.nextInt(100) + 1;
            seedCheck = (seedA / 4 + seedB * 2 + seedC + seedD % 3 + seedE % 5) % 256;
        } else if (checksumVariant == 2) {
            // Variant 2 seeds lie in 2..100.
            seedA = random.nextInt(99) + 2;
            seedB = random.nextInt(99) + 2;
            seedC = random.nextInt(99) + 2;
            seedD = random.nextInt(99) + 2;
            seedE = random.nextInt(99) + 2;
            seedCheck = (seedA / 7 + seedB + seedC * 3 + seedD % 3 + seedE % 9) % 256;
        } else if (checksumVariant == 3) {
            // Variant 3 keeps seedA at 9 or more, so seedB / seedA below never divides by zero;
            // seedD and seedE lie in 15..150.
            seedA = random.nextInt(92) + 9;
            seedB = random.nextInt(92) + 9;
            seedC = random.nextInt(92) + 9;
            seedD = random.nextInt(136) + 15;
            seedE = random.nextInt(136) + 15;
            seedCheck = ((seedA + seedB) / 7 + seedB / seedA + seedC * 5
                    + seedD % 13 + (seedE + seedD) % 6) % 256;
        }
        // The address is read before the BLE check, so it is set even when setup stops early.
        bicycleDeviceAddress = SettingsStore.getInstance().getTreadmillBleAdress();
        try {
            // Without the BLE feature the activity shows a toast and skips binding, polling and
            // receiver registration.
            if (!getPackageManager().hasSystemFeature(
                    PackageManager.FEATURE_BLUETOOTH_LE)) {
                Toast.makeText(this, R.string.ble_not_supported,
                        Toast.LENGTH_SHORT).show();
                return;
            }
            BluetoothAdapter mBluetoothAdapter = BluetoothAdapter
                    .getDefaultAdapter();
            // Turns on the default adapter before binding.
            mBluetoothAdapter.enable();
            Intent gattServiceIntent = new Intent(this,
                    BicycleBluetoothService.class);
            bindService(gattServiceIntent, bicycleConnection, BIND_AUTO_CREATE);
            // The first poll is due 250 ms after the bind request.
            uiHandler.postDelayed(bicyclePollRunnable, 250L);
            registerReceiver(bicycleReceiver, makeGattUpdateIntentFilter());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Loads the program passed in the intent and plots it; the intent must carry a
     * ProgramModeBean, and its arrays need 20 entries each.
     */
    private void loadProgramMode() {
        Intent intent = getIntent();
        if (intent != null) {
            programMode = (ProgramModeBean) intent
                    .getSerializableExtra("programModeBean");
        }
        // Program slopes are used only when program targets are on; otherwise the 20 zero defaults
        // are charted.
        if (useProgramTargets) {
            slopes = programMode.getSlopes();
            DebugLog.log("   SDAS  " + slopes.toString());
        } else {
            slopes = defaultSlopes;
        }
        speeds = programMode.getSpeeds();
        DebugLog.log("   SDAS 111 " + speeds.toString());
        programNameText.setText(getString(R.string.current_program)
                + programMode.getName());

        // X labels are the segment numbers 0 to 19.
        List<String> yAxisLabels = new ArrayList<String>();
        for (int i = 0; i < 20; i++) {
            yAxisLabels.add(String.valueOf(i));
        }
        List<Float> speedValues = new ArrayList<Float>();
        for (int i = 0; i < 20; i++) {
            // Speeds are stored in tenths; for example 65 is plotted as 6.5.
            speedValues.add(speeds[i] / 10.0F);
        }
        List<Integer> slopeValues = new ArrayList<Integer>();
        for (int i = 0; i < 20; i++) {
            slopeValues.add(slopes[i]);
        }

        List<Integer> colors = new ArrayList<Integer>();
        colors.add(getResources().getColor(R.color.color_30e6cc));
        colors.add(getResources().getColor(R.color.color_4ddae0));
        chartHelper.setData(yAxisLabels, speedValues, slopeValues, getString(R.string.ylabel_speed), getString(R.string.ylabel_slope), colors.get(0), colors.get(1));
        wheel = (NewWheel) findViewById(R.id.my_wheel);
        wheel.setValueChangeListener(new NewWheel.ValueChangeListener() {
            @Override
            public void onValueChange(float value) {
                DebugLog.log("xxxxxxxxxxxxxx  ====");
                // The wheel value is truncated to whole minutes and handled on the UI handler as
                // message 0.
                uiHandler.obtainMessage(0, (int) value).sendToTarget();
            }

            @Override
            public void onPress() {
                uiHandler.obtainMessage(1).sendToTarget();
            }

            @Override
            public void onRelease() {
                uiHandler.obtainMessage(2).sendToTarget();
            }
        });
        wheel.setRange(30, 99, 5);
    }

    /**
     * Looks up every view, attaches click and touch listeners, applies the bundled font and writes
     * the zero display; it also creates chartHelper, which loadProgramMode needs.
     */
    private void bindViews() {
        controlLayout = (RelativeLayout) findViewById(R.id.controlLayout);
        minutesText = (TextView) findViewById(R.id.minutesText);
        statusIcon = (ImageView) findViewById(R.id.statusIcon);
        chart = (CombinedChart) findViewById(R.id.paint);
        chartHelper = new ChartHelper(chart);
        startButton = (TextView) findViewById(R.id.start);
        startButton.setOnClickListener(this);
        connectionStatusText = (TextView) findViewById(R.id.clientStatus);
        navigationButton = (ImageView) findViewById(R.id.yourFirstMust);
        navigationButton.setOnClickListener(this);
        backButton = (ImageView) findViewById(R.id.my_info);
        backButton.setOnClickListener(this);
        bluetoothIcon = (ImageView) findViewById(R.id.connectStatus);
        navigationButton = (ImageView) findViewById(R.id.yourFirstMust);
        bluetoothIcon.setOnClickListener(this);
        paceText = (GradientTextView) findViewById(R.id.speedText);
        timeText = (TextView) findViewById(R.id.time);
        distanceText = (TextView) findViewById(R.id.distanceText);
        caloriesText = (TextView) findViewById(R.id.caloriesText);
        heartRateText = (TextView) findViewById(R.id.cardiacBeatText);
        elapsedTimeText = (TextView) findViewById(R.id.time_text);
        extraText = (TextView) findViewById(R.id.timeText);
        speedAddButton = (TextView) findViewById(R.id.iv_add);
        speedReduceButton = (TextView) findViewById(R.id.iv_reduce);
        levelAddButton = (TextView) findViewById(R.id.iv_vign_add);
        levelReduceButton = (TextView) findViewById(R.id.iv_vign_reduce);
        speedAddButton.setOnTouchListener(speedTouchListener);
        speedReduceButton.setOnTouchListener(speedTouchListener);
        levelReduceButton.setOnTouchListener(levelTouchListener);
        levelAddButton.setOnTouchListener(levelTouchListener);
        targetText = (GradientTextView) findViewById(R.id.targetText);
        programNameText = (TextView) findViewById(R.id.programNameText);
        stopButton = (TextView) findViewById(R.id.stop);
        // The stop button stays hidden until beginSport shows it.
        stopButton.setVisibility(View.GONE);
        stopButton.setOnClickListener(this);

        typeface = Typeface.createFromAsset(getAssets(), "fonts/DINCond-Bold.otf");
        paceText.setTypeface(typeface);
        timeText.setTypeface(typeface);
        distanceText.setTypeface(typeface);
        caloriesText.setTypeface(typeface);
        heartRateText.setTypeface(typeface);
        minutesText.setTypeface(typeface);
        targetText.setTypeface(typeface);
        elapsedTimeText.setTypeface(typeface);

        // Initial zero readings, in the same formats used during a session.
        setElapsedText("00:00");
        setCaloriesText("0");
        setDistanceText("0.00");
        setHeartRateText("-");
        setTimeText(0);

        // Countdown overlay, the view it animates and its number text.
        countdownOverlay = findViewById(R.id.models);
        countdownView = findViewById(R.id.scan);
        countdownText = (TextView) findViewById(R.id.device);
    }

    /**
     * Turns raw touch actions on a speed button into hold-to-repeat state: DOWN starts a repeat
     * thread, UP or CANCEL clears the state, MOVE keeps the pressed button marked active.
     */
    private void handleSpeedTouch(String viewId, int action) {
        if (action == MotionEvent.ACTION_DOWN) {
            speedPressed = true;
            speedReleased = false;
            if (viewId.equals("iv_add")) {
                speedAddActive = true;
                new SpeedIncreaseThread().start();
            } else if (viewId.equals("iv_reduce")) {
                speedReduceActive = true;
                new SpeedDecreaseThread().start();
            }
        } else if (action == MotionEvent.ACTION_CANCEL
                || action == MotionEvent.ACTION_UP) {
            // A short tap that did not repeat still moves one step
            if (speedReduceActive) {
                if (speedStepCount == 0) {
                    // Clamped at minSpeed. A tap runs as: DOWN starts the thread, UP within 100 ms
                    // moves 5 to 4 here, then the thread's one posted step sees speedReleased and
                    // sends 4.
                    currentSpeed = (currentSpeed - 1 > minSpeed ? currentSpeed - 1
                            : minSpeed);
                }
            } else if (speedAddActive) {
                if (speedStepCount == 0) {
                    currentSpeed = (currentSpeed + 1 < maxSpeed ? currentSpeed + 1
                            : maxSpeed);
                }
            }
            speedStepCount = 0;
            speedReleased = true;
            speedAddActive = false;
            speedReduceActive = false;
            speedPressed = false;
            // Makes the next status frame keep the local speed instead of adopting the device's
            // value, so the setpoint just sent is not overwritten.
            speedSynced = false;
        } else if (action == MotionEvent.ACTION_MOVE) {
            if (viewId.equals("iv_reduce")) {
                speedReduceActive = true;
            } else if (viewId.equals("iv_add")) {
                speedAddActive = true;
            }
        }
    }

    /**
     * Incline counterpart of handleSpeedTouch, driving currentIncline between minIncline and
     * maxIncline.
     */
    private void handleLevelTouch(String viewId, int action) {
        if (action == MotionEvent.ACTION_DOWN) {
            levelPressed = true;
            levelReleased = false;
            if (viewId.equals("iv_add")) {
                levelAddActive = true;
                new LevelIncreaseThread().start();
            } else if (viewId.equals("iv_reduce")) {
                levelReduceActive = true;
                new LevelDecreaseThread().start();
            }
        } else if (action == MotionEvent.ACTION_CANCEL
                || action == MotionEvent.ACTION_UP) {
            if (levelReduceActive) {
                if (levelStepCount == 0) {
                    currentIncline = (currentIncline - 1 > minIncline ? currentIncline - 1
                            : minIncline);
                }
            } else if (levelAddActive) {
                if (levelStepCount == 0) {
                    currentIncline = (currentIncline + 1 < maxIncline ? currentIncline + 1
                            : maxIncline);
                }
            }
            levelStepCount = 0;
            levelReleased = true;
            levelAddActive = false;
            levelReduceActive = false;
            levelPressed = false;
            // As for speed, the next status frame keeps the local incline.
            levelSynced = false;
        } else if (action == MotionEvent.ACTION_MOVE) {
            if (viewId.equals("iv_reduce")) {
                levelReduceActive = true;
            } else if (viewId.equals("iv_add")) {
                levelAddActive = true;
            }
        }
    }

    /**
     * One repeat step down for speed, run on the UI thread; does nothing unless program targets
     * are on.
     */
    private void stepSpeedDown() {
        if (useProgramTargets) {
            // The value moves only while the button is held; after release the step just shows and
            // sends the current value, which is how a tap's change reaches the device.
            if (!speedReleased) {
                // At the floor it warns, re-announces the value and returns without sending a
                // command.
                if (currentSpeed <= minSpeed) {
                    AppUtils.showToastThrottled(getResources().getString(R.string.slow_down_in));
                    targetText.setText(String.valueOf(currentSpeed));
                    dataStore.playSound(dataStore.getFirstSoundId());
                    lastSentSpeed = currentSpeed;
                    chartHelper.updateSegment(currentSegment, lastSentSpeed,
                            Float.parseFloat(speed));
                    return;
                } else {
                    currentSpeed = currentSpeed - 1;
                    speedStepCount++;
                }
            }
            DebugLog.log(speedStepCount + "   88 04 07  加钱44444： " + currentSpeed);
            targetText.setText(String.valueOf(currentSpeed));
            if (lastSentSpeed != currentSpeed) {
                dataStore.playSound(dataStore.getFirstSoundId());
                lastSentSpeed = currentSpeed;
            }
            chartHelper.updateSegment(currentSegment, currentSpeed,
                    Float.parseFloat(speed));

            // Sends incline and speed together, so each speed step also resends the current
            // incline.
            sendSetpointCommand();
        }
    }

    /**
     * One repeat step down for incline, updating paceText and the chart; unlike speed, it runs
     * whether or not program targets are on.
     */
    private void stepLevelDown() {
        if (!levelReleased) {
            if (currentIncline <= minIncline) {
                AppUtils.showToastThrottled(getResources().getString(R.string.slow_down_oi));
                // Example: incline 25 shows as "2.5".
                speed = decimalFormat.format(currentIncline * 0.1F);
                paceText.setText("" + speed);
                dataStore.playSound(dataStore.getFirstSoundId());
                lastSentIncline = currentIncline;
                chartHelper.updateSegment(currentSegment, currentSpeed,
                        Float.parseFloat(speed));
                return;
            } else {
                currentIncline = currentIncline - 1;
                levelStepCount++;
            }
        }
        speed = decimalFormat.format(currentIncline * 0.1F);
        paceText.setText("" + speed);
        chartHelper.updateSegment(currentSegment, currentSpeed,
                Float.parseFloat(speed));
        if (currentIncline != lastSentIncline) {
            dataStore.playSound(dataStore.getFirstSoundId());
            lastSentIncline = currentIncline;
        }
        sendSetpointCommand();
    }

    /**
     * Ends a running session: uploads it when long enough, shows the result dialog, clears state
     * and restores the buttons; the display reset at the end runs even when no session is running.
     */
    private void finishSport() {
        if (sportState == 1) {
            countdownStarted = false;
            // Moves the chart highlight to x = -1, off the segment range 0..19.
            Highlight diagramInfo = new Highlight(-1.0F, 0, 0);
            diagramInfo.setDataIndex(1);
            chart.highlightValue(diagramInfo, false);
            // Average speed in km/h: 2.5 km over 900 s gives 2500 / 900 * 3.6 = 10.0. With 0 s the
            // double division gives NaN or Infinity without throwing, and the value is used only
            // when more than 5 s have passed.
            String averageSpeed = AppUtils.oneDecimalFormat.format(distanceKm * 1000.0 / elapsedSeconds * 3.6);
            // Uploads only sessions of at least 0.1 km and over 5 s.
            if (distanceKm >= 0.1 && elapsedSeconds > 5) {
                long curTime = System.currentTimeMillis();
                // Start time is rebuilt as now minus the elapsed seconds. The last field is
                // totalSport per minute: 1500 over 600 s gives 150.
                BicycleUploader.upload(new BicycleUploadBean("00", distanceValue, calorieValue,
                        "" + totalSport, "" + elapsedSeconds,
                        DateUtils.dateTimeToUtc(DateUtils.dateTimeFormat.format(new Date(curTime - elapsedSeconds * 1000))),
                        DateUtils.dateTimeToUtc(DateUtils.dateTimeFormat.format(new Date(curTime))),
                        sportType, averageSpeed, "",
                        "" + (int) (totalSport * 1.0F / elapsedSeconds * 60.0F)));
                DebugLog.log("startTime: " + startTime + "   distance:   " + distanceValue +
                        "  totalTimes:   kcal: " + calorieValue + "   end  " + DateUtils.getCurrentDateTime());
            } else if ((distanceKm > 0 && distanceKm < 0.1) && (elapsedSeconds > 0 && elapsedSeconds < 10)) {
                AppUtils.showToastThrottled(getResources().getString(R.string.not_enough_18));
            }
            // The result dialog needs more than 5 s, even when the upload was skipped.
            if (elapsedSeconds > 5) {
                showResultDialog(distanceValue, averageSpeed, calorieValue,
                        AppUtils.padLong(elapsedSeconds / 60) + ":" + AppUtils.padInt(elapsedSeconds % 60));
            }
            clearDeviceReport();
            sportState = 0;
            currentSpeed = 0;
            speed = "0.0";
            distanceKm = 0;
            currentSegment = -1;
            if (!gearMode.equals("0")) {
                progressPercent = 100;
            }
            startButton.setVisibility(View.VISIBLE);
            stopButton.setVisibility(View.INVISIBLE);
        }

        // Runs on every call, including from onDestroy when idle.
        resetDisplay();
    }

    /**
     * Shows the notification with zeroed readings when the float-ball setting is on.
     */
    private void showInitialReport() {
        if (SettingsStore.getInstance().isFloatBallStatus()) {
            NotificationHelper.getInstance().show(this);
            NotificationHelper.getInstance().updateContent(getString(R.string.current_pace) + "0.0\n"
                    + getString(R.string.current_distance) + "0.0\n"
                    + getString(R.string.current_time) + "00:00\n"
                    + getString(R.string.current_calories) + "0\n"
                    + getString(R.string.current_heartbeat) + "0");
        }
    }

    private void showResultDialog(String distance, String pace, String calorie,
                                  String time) {
        // Shows the summary once; if one is already showing, the call does nothing.
        if (resultDialog != null && resultDialog.isShowing()) {
            return;
        }
        resultDialog = new Dialog(this, R.style.CustomDialog);
        View view = this.getLayoutInflater().inflate(R.layout.my_info, null);
        resultDialog.setContentView(view);
        resultDialog.getWindow().setLayout(
                AppUtils.getScreenWidth(getApplicationContext()), WindowManager.LayoutParams.MATCH_PARENT);
        resultDialog.setCanceledOnTouchOutside(false);
        // Both buttons play a click, close the dialog and finish the activity.
        view.findViewById(R.id.tv_device).setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dataStore.playSound(dataStore.getFirstSoundId());
                        resultDialog.dismiss();
                        finish();
                    }
                });
        view.findViewById(R.id.tv_save).setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dataStore.playSound(dataStore.getFirstSoundId());
                        resultDialog.dismiss();
                        finish();
                    }
                });
        // Looks the value views up by numeric id in the inflated layout.
        TextView speedView = (TextView) view.findViewById(2131231398);
        TextView distanceView = (TextView) view
                .findViewById(2131231580);
        TextView caloriesView = (TextView) view
                .findViewById(2131231581);
        TextView timeView = (TextView) view.findViewById(2131231582);
        speedView.setTypeface(this.typeface);
        distanceView.setTypeface(this.typeface);
        caloriesView.setTypeface(this.typeface);
        timeView.setTypeface(this.typeface);
        speedView.setText(pace);
        distanceView.setText(distance);
        caloriesView.setText(calorie);
        timeView.setText(time);
        // Hides the navigation bar; the listener reapplies full immersive flags whenever system UI
        // visibility changes, so the bar hides again.
        resultDialog.getWindow().getDecorView()
                .setSystemUiVisibility(View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
        resultDialog
                .getWindow()
                .getDecorView()
                .setOnSystemUiVisibilityChangeListener(
                        new View.OnSystemUiVisibilityChangeListener() {
                            @Override
                            public void onSystemUiVisibilityChange(int visibility) {
                                resultDialog.getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                                        | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                                        | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                                        | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                                        | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                                        | View.SYSTEM_UI_FLAG_FULLSCREEN);
                            }
                        });
        resultDialog.show();
    }

    /**
     * Shows a three-second countdown and starts the session when it ends: the overlay appears, the
     * number pulses each half second, and onFinish calls beginSport.
     */
    private void startCountdown() {
        // Set first so a status frame reporting a start during the countdown does not launch
        // another.
        countdownStarted = true;
        countdownOverlay.setVisibility(View.VISIBLE);

        scaleUpAnimation = new ScaleAnimation(1, 1.32f, 1, 1.32f,
                Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF,
                0.5f);
        scaleUpAnimation.setDuration(500);
        scaleUpAnimation.setFillEnabled(true);
        scaleUpAnimation.setFillAfter(true);
        scaleDownAnimation = new ScaleAnimation(1.32f, 1.f, 1.32f, 1.f,
                Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF,
                0.5f);
        scaleDownAnimation.setDuration(500);
        scaleDownAnimation.setFillEnabled(true);
        scaleDownAnimation.setFillAfter(true);
        countdownView.startAnimation(scaleUpAnimation);
        // Cancels any earlier countdown so two never run at once.
        if (countDownTimer != null) {
            countDownTimer.cancel();
        }
        // Three seconds in, swaps in a larger, one-second scale-up animation.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                scaleUpAnimation = new ScaleAnimation(1, 1.5f, 1, 1.5f,
                        Animation.RELATIVE_TO_SELF, 0.5f,
                        Animation.RELATIVE_TO_SELF, 0.5f);
                scaleUpAnimation.setFillEnabled(true);
                scaleUpAnimation.setFillAfter(true);
                scaleUpAnimation.setDuration(1000);
                countdownView.startAnimation(scaleUpAnimation);
            }
        }, 3000);

        // Ticks every 500 ms over 3 s.
        countDownTimer = new CountDownTimer(3000, 500) {
            @Override
            public void onFinish() {
                dataStore.playSound(dataStore.getSecondSoundId());

                countdownOverlay.setVisibility(View.GONE);
                beginSport();
            }

            @Override
            public void onTick(long millisUntilFinished) {
                // Rounds up to whole seconds: 2500 ms left shows 3, 1500 shows 2, 400 shows 1.
                int seconds = (int) (millisUntilFinished / 1000) + 1;

                // Alternates by half-second slot: 2500/500 = 5 is odd, so it scales down and
                // clicks; 2000/500 = 4 is even, so it scales up.
                if ((int) (millisUntilFinished / 500) % 2 == 0) {
                    countdownView.startAnimation(scaleUpAnimation);
                } else {
                    countdownView.startAnimation(scaleDownAnimation);
                    dataStore.playSound(dataStore.getFirstSoundId());
                }
                TreadmillProgramActivity.this.countdownSeconds = seconds;
                countdownText.setText("" + seconds);
            }
        };
        countDownTimer.start();
    }

    /**
     * Brief 100 ms, 10 % press pulse centred on the view; the scale is not kept afterwards. Null
     * views are ignored.
     */
    private void pulseView(View view) {
        if (view == null) {
            return;
        }
        ScaleAnimation scaleAnimation = new ScaleAnimation(1f, 1.1f, 1f, 1.1f,
                Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF,
                0.5f);
        scaleAnimation.setDuration(100);
        scaleAnimation.setRepeatCount(0);
        scaleAnimation.setInterpolator(new LinearInterpolator());
        scaleAnimation.setFillAfter(false);
        view.startAnimation(scaleAnimation);
    }

    /**
     * Switches the buttons, zeroes the count, marks the session running, starts the one-second
     * timer and shows the notification.
     */
    private void beginSport() {
        startButton.setVisibility(View.INVISIBLE);
        stopButton.setVisibility(View.VISIBLE);
        elapsedSeconds = 0;
        sportState = 1;

        earphoneSportTime();
        showInitialReport();
    }

    /**
     * One repeat step up for speed; mirror of stepSpeedDown, capped at maxSpeed.
     */
    private void stepSpeedUp() {
        DebugLog.log(speedStepCount + "   88 04 07==  加钱111111： " + currentSpeed);
        if (useProgramTargets) {
            if (!speedReleased) {
                DebugLog.log(speedStepCount + "   88 04 07==  加钱3333： " + currentSpeed);

                // At the cap it warns, re-announces the value and returns without sending.
                if (currentSpeed >= maxSpeed) {
                    AppUtils.showToastThrottled(getResources().getString(R.string.speed_up_my));
                    targetText.setText(String.valueOf(currentSpeed));
                    dataStore.playSound(dataStore.getFirstSoundId());
                    lastSentSpeed = currentSpeed;
                    chartHelper.updateSegment(currentSegment, lastSentSpeed,
                            Float.parseFloat(speed));
                    return;
                } else {
                    currentSpeed = currentSpeed + 1;
                    speedStepCount++;
                }
            }
            DebugLog.log(speedStepCount + "   88 04 07==  加钱22222： " + currentSpeed);
            targetText.setText(String.valueOf(currentSpeed));
            if (lastSentSpeed != currentSpeed) {
                dataStore.playSound(dataStore.getFirstSoundId());
                lastSentSpeed = currentSpeed;
            }
            chartHelper.updateSegment(currentSegment, currentSpeed,
                    Float.parseFloat(speed));

            sendSetpointCommand();
        }
    }

    /**
     * One repeat step up for incline, capped at maxIncline; like stepLevelDown it ignores
     * useProgramTargets.
     */
    private void stepLevelUp() {
        if (!levelReleased) {
            if (currentIncline >= maxIncline) {
                AppUtils.showToastThrottled(getResources().getString(R.string.speed_up_oi));
                speed = decimalFormat.format(currentIncline * 0.1F);
                paceText.setText("" + speed);
                dataStore.playSound(dataStore.getFirstSoundId());
                lastSentIncline = currentIncline;
                chartHelper.updateSegment(currentSegment, currentSpeed,
                        Float.parseFloat(speed));
                return;
            } else {
                currentIncline = currentIncline + 1;
                levelStepCount++;
            }
        }
        // Example: incline 26 shows as "2.6".
        speed = decimalFormat.format(currentIncline * 0.1F);
        chartHelper.updateSegment(currentSegment, currentSpeed,
                Float.parseFloat(speed));
        paceText.setText("" + speed);
        if (currentIncline != lastSentIncline) {
            dataStore.playSound(dataStore.getFirstSoundId());
            lastSentIncline = currentIncline;
        }
        sendSetpointCommand();
    }

    /**
     * Parses one equipment frame of space-separated hex bytes and acts by connection stage: stage
     * 0 checks the handshake answer, stage 1 reads limits, stage 2 reads status or an error code.
     * Frames that fail their checks are only logged.
     */
    private void dataProcess(Intent intent) {
        String frame = intent.getStringExtra("com.ant.bluetooth.bicycle.EXTRA_DATA");
        DebugLog.log(connectionStage + "  sssssswww  ++++RRRRRR  收数据：  " + frame);
        // Handshake frames need at least ten tokens and status frames at least nineteen; shorter
        // ones throw from the array index.
        String[] data = frame.split(" ");
        if (connectionStage == 0 && frame.startsWith("88 01")) {
            // Handshake reply: its bytes must match values derived from the seeds that were sent
            if (checksumVariant == 1) {
                // Example with A=40, B=10, C=5, D=7, E=12: expected 30, 17, 2, 19, 33, and byte 9
                // must be their sum 101. Byte 8 must echo protocolCode.
                int expectedA = ((seedA + seedB) / 2 + seedC) % 256;
                int expectedB = ((seedC + seedB) / 3 + seedE) % 256;
                int expectedC = (seedC + seedD) / 5 % 256;
                int expectedD = ((seedE + seedD) / 2 + seedB) % 256;
                int expectedE = ((seedE + seedA) / 2 + seedD) % 256;
                if (Integer.valueOf(NumberBaseUtils.convertToDecimal(data[8], 16)).intValue() == protocolCode
                        && Integer.valueOf(NumberBaseUtils.convertToDecimal(data[3], 16)).intValue() == expectedA
                        && Integer.valueOf(NumberBaseUtils.convertToDecimal(data[4], 16)).intValue() == expectedB
                        && Integer.valueOf(NumberBaseUtils.convertToDecimal(data[5], 16)).intValue() == expectedC
                        && Integer.valueOf(NumberBaseUtils.convertToDecimal(data[6], 16)).intValue() == expectedD
                        && Integer.valueOf(NumberBaseUtils.convertToDecimal(data[7], 16)).intValue() == expectedE
                        && Integer.valueOf(NumberBaseUtils.convertToDecimal(data[9], 16)).intValue()
                        == (expectedA + expectedB + expectedC + expectedD + expectedE) % 256) {
                    connectionStage = 1;
                } else {
                    DebugLog.log("+++++111检验失败");
                }
            } else if (checksumVariant == 2) {
                // Variant 2 differs in the divisors and in the checksum weights: C counts twice
                // and D is divided by 5.
                int expectedA = ((seedA + seedB) / 5 + seedC) % 256;
                int expectedB = ((seedC + seedB) / 2 + seedE) % 256;
                int expectedC = ((seedC + seedD) / 3 + seedA) % 256;
                int expectedD = ((seedE + seedD) / 2 + seedB) % 256;
                int expectedE = ((seedE + seedA) * 3 + seedD) % 256;
                if (Integer.valueOf(NumberBaseUtils.convertToDecimal(data[8], 16)).intValue() == protocolCode
                        && Integer.valueOf(NumberBaseUtils.convertToDecimal(data[3], 16)).intValue() == expectedA
                        && Integer.valueOf(NumberBaseUtils.convertToDecimal(data[4], 16)).intValue() == expectedB
                        && Integer.valueOf(NumberBaseUtils.convertToDecimal(data[5], 16)).intValue() == expectedC
                        && Integer.valueOf(NumberBaseUtils.convertToDecimal(data[6], 16)).intValue() == expectedD
                        && Integer.valueOf(NumberBaseUtils.convertToDecimal(data[7], 16)).intValue() == expectedE
                        && Integer.valueOf(NumberBaseUtils.convertToDecimal(data[9], 16)).intValue()
                        == (expectedA + expectedB + expectedC * 2 + expectedD / 5 + expectedE) % 256) {
                    connectionStage = 1;
                } else {
                    DebugLog.log("+++++222检验失败");
                }
            } else if (checksumVariant == 3) {
                // Variant 3: expectedB lies between 24 and 250 for the seed ranges drawn, so
                // expectedA / expectedB in the checksum cannot divide by zero.
                int expectedA = ((seedA + seedB) / 5 + seedC) % 256;
                int expectedB = ((seedB + seedC) / 2 + seedE) % 256;
                int expectedC = ((seedC + seedC) / 7 + seedA) % 256;
                int expectedD = ((seedE + seedD) / 3 + seedD) % 256;
                int expectedE = ((seedA + seedE) * 2 + seedE) % 256;
                if (Integer.valueOf(NumberBaseUtils.convertToDecimal(data[8], 16)).intValue() == protocolCode
                        && Integer.valueOf(NumberBaseUtils.convertToDecimal(data[3], 16)).intValue() == expectedA
                        && Integer.valueOf(NumberBaseUtils.convertToDecimal(data[4], 16)).intValue() == expectedB
                        && Integer.valueOf(NumberBaseUtils.convertToDecimal(data[5], 16)).intValue() == expectedC
                        && Integer.valueOf(NumberBaseUtils.convertToDecimal(data[6], 16)).intValue() == expectedD
                        && Integer.valueOf(NumberBaseUtils.convertToDecimal(data[7], 16)).intValue() == expectedE
                        && Integer.valueOf(NumberBaseUtils.convertToDecimal(data[9], 16)).intValue()
                        == ((expectedA + expectedB) / 7 + expectedA / expectedB + expectedC * 5
                        + (expectedB + expectedD) % 3 + (expectedD + expectedE) % 37) % 256) {
                    connectionStage = 1;
                } else {
                    DebugLog.log("+++++333检验失败");
                }
            }
        } else if (connectionStage == 1 && frame.startsWith("88 03")) {

            // The reply must echo protocolCode in byte 7 and have at least as many tokens as its
            // length byte 2 claims; bytes 3, 4 and 5 then give minIncline, maxIncline and
            // maxSpeed.
            if (protocolCode == Integer.valueOf(data[7], 16)
                    && data.length >= Integer.valueOf(data[2], 16)) {
                minIncline = Integer.parseInt(NumberBaseUtils.convertToDecimal(
                        data[3], 16));
                maxIncline = Integer.parseInt(NumberBaseUtils.convertToDecimal(
                        data[4], 16));
                maxSpeed = Integer.parseInt(NumberBaseUtils.convertToDecimal(
                        data[5], 16));
                connectionStage = 2;
            } else {
                DebugLog.log("+++++获取基本参数失败");
            }
        } else if (connectionStage == 2) {
            // Status frame, accepted only if it is long enough and byte 18 matches the checksum
            // below.
            if (frame.startsWith("88 04")) {
                // Checksum: (b3 + b11 + b6) % 7 + (b4 + b9) % 3 + (b3 + 136) % 19. Example b3=20,
                // b11=30, b6=5, b4=1, b9=2 gives 6 + 0 + 4 = 10.
                if (data.length >= Integer.valueOf(NumberBaseUtils.convertToDecimal(data[2], 16))
                        && (Integer.valueOf(NumberBaseUtils.convertToDecimal(data[3], 16))
                        + Integer.valueOf(NumberBaseUtils.convertToDecimal(data[11], 16))
                        + Integer.valueOf(NumberBaseUtils.convertToDecimal(data[6], 16))) % 7
                        + (Integer.valueOf(NumberBaseUtils.convertToDecimal(data[4], 16))
                        + Integer.valueOf(NumberBaseUtils.convertToDecimal(data[9], 16))) % 3
                        + (Integer.valueOf(NumberBaseUtils.convertToDecimal(data[3], 16)) + 136) % 19
                        == Integer.valueOf(NumberBaseUtils.convertToDecimal(data[18], 16))) {
                    responseType = Integer.valueOf(NumberBaseUtils.convertToDecimal(data[15], 16));
                    Integer.valueOf(NumberBaseUtils.convertToDecimal(data[14], 16));
                    // A valid frame resets the handshake timeout counter.
                    ant = 0;
                    if (responseType == 1) {
                        // The device reports a start: if idle, the session is marked running and
                        // the countdown starts unless one is already going.
                        if (sportState == 0) {
                            sportState = 1;
                            startTime = DateUtils.getCurrentDateTime();
                            showInitialReport();
                            if (!countdownStarted) {
                                startCountdown();
                            }
                        }
                    } else if (responseType == 2) {
                        // Types 2 and 3 still fall through to the reading update below.
                        remoteTime = Long.parseLong(NumberBaseUtils.convertToDecimal(data[16], 16));
                    } else if (responseType == 3) {
                        remoteTime = 0L;
                    } else if (responseType == 4) {
                        // Type 4 ends a running session and skips the reading update. Any type
                        // other than 1 to 4 is ignored while idle.
                        if (sportState == 1) {
                            dataStore.playSound(dataStore.getFirstSoundId());
                            finishSport();
                        }
                        return;
                    } else if (sportState == 0) {
                        return;
                    }
                    // Two-byte values are high byte then low byte: "01" "F4" becomes 0x01F4 = 500.
                    totalSport = Long.parseLong(NumberBaseUtils.convertToDecimal(data[4] + data[5], 16));
                    setTimeText(totalSport);

                    elapsedSeconds = Integer.valueOf(NumberBaseUtils.convertToDecimal(data[6] + data[7], 16));

                    setElapsedText(AppUtils.padLong(elapsedSeconds / 60) + ":" + AppUtils.padInt(elapsedSeconds % 60));
                    // Distance arrives in hundredths of a km: 250 becomes 2.50.
                    distanceKm = Long.parseLong(NumberBaseUtils.convertToDecimal(data[8] + data[9], 16)) / 100.0F;
                    setDistanceText(distanceValue = AppUtils.twoDecimalFormat.format(distanceKm));

                    double calories = Long.parseLong(NumberBaseUtils.convertToDecimal(data[10] + data[11], 16));
                    setCaloriesText(calorieValue = AppUtils.oneDecimalFormat.format(calories));
                    if (!heartConnected) {//优先连接手环的运动数据
                        heartRate1 = Integer.parseInt(NumberBaseUtils.convertToDecimal(data[12], 16));
                    }
                    setHeartRateText(String.valueOf(heartRate1));
                    if (heartRate1 > maxHeartRate) {
                        maxHeartRate = heartRate1;
                    }

                    // The device's speed is adopted only while no speed button is held.
                    if (!speedAddActive && !speedReduceActive && !speedPressed) {
                        speedPressed = false;
                        speedAddActive = false;
                        speedReduceActive = false;
                        if (useProgramTargets) {
                            // At 0 (startup or after finishSport) the device value is taken at
                            // once.
                            if (currentSpeed == 0) {
                                DebugLog.log("++++44445555555555sssssssssss  2222  " + currentSpeed);
                                currentSpeed = Integer.parseInt(NumberBaseUtils.convertToDecimal(data[13], 16));
                            } else {
                                DebugLog.log("++++44445555555555sssssssssss  33333  " + currentSpeed);
                                // Right after a release speedSynced is false: this frame keeps the
                                // local value and re-arms the flag, so only the following frame
                                // adopts the device's speed.
                                if (speedSynced) {
                                    DebugLog.log("++++44445555555555sssssssssss  4444  " + currentSpeed);
                                    currentSpeed = Integer.parseInt(NumberBaseUtils.convertToDecimal(data[13], 16));
                                    if (currentSpeed >= maxSpeed) {
                                        currentSpeed = maxSpeed;
                                    }
                                    targetText.setText(String.valueOf(currentSpeed));
                                } else {
                                    speedSynced = true;
                                }
                            }
                            DebugLog.log("sssssswww  " + lastSentSpeed + "   " + currentSpeed);
                            if (lastSentSpeed != currentSpeed) {
                                dataStore.playSound(dataStore.getFirstSoundId());
                                // The chart is left alone for the frame at segment 0 with 1 s
                                // elapsed.
                                if (currentSegment != 0 || elapsedSeconds != 1) {
                                    chartHelper.updateSegment(currentSegment,
                                            currentSpeed, Float.parseFloat(speed));
                                }
                                lastSentSpeed = currentSpeed;
                            }
                        }
                    }
                    // Incline gets the same treatment, read from byte 3; a currentIncline of 10 is
                    // replaced at once.
                    if (!levelAddActive && !levelReduceActive && !levelPressed) {
                        levelPressed = false;
                        levelAddActive = false;
                        levelReduceActive = false;
                        if (currentIncline == 10) {
                            DebugLog.log("++++44445555555555sssssssssss  2222  " + currentIncline);
                            currentIncline = Integer.parseInt(NumberBaseUtils.convertToDecimal(data[3], 16));
                            speed = decimalFormat.format(currentIncline * 0.1F);
                            paceText.setText("" + speed);
                        } else {
                            DebugLog.log("++++44445555555555sssssssssss  33333  " + currentIncline);
                            if (levelSynced) {
                                DebugLog.log("++++44445555555555sssssssssss  4444  " + currentIncline);
                                currentIncline = Integer.parseInt(NumberBaseUtils.convertToDecimal(data[3], 16));
                                if (currentIncline >= maxIncline) {
                                    currentIncline = maxIncline;
                                }
                                speed = decimalFormat.format(currentIncline * 0.1F);
                                paceText.setText("" + speed);
                            } else {
                                levelSynced = true;
                            }
                        }
                        DebugLog.log(currentSegment + "   " + elapsedSeconds + "  sssssswww2222  " + lastSentIncline + "   " + currentIncline);
                        if (currentIncline != lastSentIncline) {
                            // No sound when the last announced incline was 0.
                            if (lastSentIncline != 0) {
                                dataStore.playSound(dataStore.getFirstSoundId());
                            }
                            if (currentSegment != 0 || elapsedSeconds != 1) {
                                chartHelper.updateSegment(currentSegment,
                                        currentSpeed, Float.parseFloat(speed));
                            }
                            lastSentIncline = currentIncline;
                        }
                    }
                } else {
                    DebugLog.log("+++++心跳数据失败  ");
                }
            } else if (frame.startsWith("88 0E 06") && !errorDialogShown) {
                // Error frame "88 0E 06": the first one shows a dialog with byte 3 in decimal, and
                // later ones are ignored.
                errorDialogShown = true;
                interruptDialog(getResources().getString(R.string.mcu_error) + NumberBaseUtils.convertToDecimal(data[3], 16));
            }
        }
    }

    /**
     * Walks the equipment's services and characteristics, rebuilding bicycleCharacteristics, and
     * picks the notify characteristic (enabling notifications on it) and the write characteristic
     * by UUID, ignoring case.
     */
    @SuppressLint("NewApi")
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
    private void displayGattServices(List<BluetoothGattService> gattServices) {
        if (gattServices == null)
            return;
        String uuid = null;
        String unknownServiceString = this.getResources().getString(
                R.string.unknownPieces);
        String unknownCharaString = this.getResources().getString(
                R.string.unknownConfession);
        ArrayList<HashMap<String, String>> gattServiceData = new ArrayList<HashMap<String, String>>();
        ArrayList<ArrayList<HashMap<String, String>>> gattCharacteristicData = new ArrayList<ArrayList<HashMap<String, String>>>();
        bicycleCharacteristics = new ArrayList<ArrayList<BluetoothGattCharacteristic>>();
        for (BluetoothGattService gattService : gattServices) {
            HashMap<String, String> currentServiceData = new HashMap<String, String>();
            uuid = gattService.getUuid().toString();
            currentServiceData.put(nameKey, BicycleUuidNames.lookup(uuid,
                    unknownServiceString));
            currentServiceData.put(uuidKey, uuid);
            gattServiceData.add(currentServiceData);

            ArrayList<HashMap<String, String>> gattCharacteristicGroupData = new ArrayList<HashMap<String, String>>();

            List<BluetoothGattCharacteristic> gattCharacteristics = gattService
                    .getCharacteristics();
            ArrayList<BluetoothGattCharacteristic> charas = new ArrayList<BluetoothGattCharacteristic>();

            for (final BluetoothGattCharacteristic gattCharacteristic : gattCharacteristics) {

                charas.add(gattCharacteristic);
                HashMap<String, String> currentCharaData = new HashMap<String, String>();
                uuid = gattCharacteristic.getUuid().toString();

                currentCharaData.put(nameKey, BicycleUuidNames.lookup(uuid,
                        unknownCharaString));
                currentCharaData.put(uuidKey, uuid);
                gattCharacteristicGroupData.add(currentCharaData);
                final int charaProp = gattCharacteristic.getProperties();

                // A characteristic that can notify and matches NOTIFY_UUID gets notifications
                // switched on at once.
                if ((charaProp & BluetoothGattCharacteristic.PROPERTY_NOTIFY) > 0) {
                    if (gattCharacteristic.getUuid().toString()
                            .compareToIgnoreCase(BicycleUuidNames.NOTIFY_UUID) == 0) {
                        notifyCharacteristic = gattCharacteristic;
                        connectedBicycleService.setNotification(
                                notifyCharacteristic, true);
                    }

                }
                // Either write property qualifies; if several characteristics match a UUID, the
                // last one found wins.
                if ((charaProp & BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE) > 0
                        | (charaProp & BluetoothGattCharacteristic.PROPERTY_WRITE) > 0) {
                    if (gattCharacteristic.getUuid().toString()
                            .compareToIgnoreCase(BicycleUuidNames.WRITE_UUID) == 0) {
                        commandCharacteristic = gattCharacteristic;
                    }
                }
            }
            bicycleCharacteristics.add(charas);

            gattCharacteristicData.add(gattCharacteristicGroupData);
        }
    }

    /**
     * Same walk for the heart-rate band, storing its notify and write characteristics.
     */
    @SuppressLint("NewApi")
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
    private void displayHeartGattServices(List<BluetoothGattService> gattServices) {
        if (gattServices == null)
            return;
        String uuid = null;
        String unknownServiceString = this.getResources().getString(
                R.string.unknownPieces);
        String unknownCharaString = this.getResources().getString(
                R.string.unknownConfession);
        ArrayList<HashMap<String, String>> gattServiceData = new ArrayList<HashMap<String, String>>();
        ArrayList<ArrayList<HashMap<String, String>>> gattCharacteristicData = new ArrayList<ArrayList<HashMap<String, String>>>();
        heartCharacteristics = new ArrayList<ArrayList<BluetoothGattCharacteristic>>();
        for (BluetoothGattService gattService : gattServices) {
            HashMap<String, String> currentServiceData = new HashMap<String, String>();
            uuid = gattService.getUuid().toString();
            currentServiceData.put(
                    nameKey,
                    HeartGattUuids.lookup(uuid, unknownServiceString));
            currentServiceData.put(uuidKey, uuid);
            gattServiceData.add(currentServiceData);

            ArrayList<HashMap<String, String>> gattCharacteristicGroupData = new ArrayList<HashMap<String, String>>();

            List<BluetoothGattCharacteristic> gattCharacteristics = gattService
                    .getCharacteristics();
            ArrayList<BluetoothGattCharacteristic> charas = new ArrayList<BluetoothGattCharacteristic>();

            for (final BluetoothGattCharacteristic gattCharacteristic : gattCharacteristics) {

                charas.add(gattCharacteristic);
                HashMap<String, String> currentCharaData = new HashMap<String, String>();
                uuid = gattCharacteristic.getUuid().toString();

                currentCharaData.put(
                        nameKey,
                        HeartGattUuids.lookup(uuid, unknownCharaString));
                currentCharaData.put(uuidKey, uuid);
                gattCharacteristicGroupData.add(currentCharaData);
                final int charaProp = gattCharacteristic.getProperties();

                if ((charaProp & BluetoothGattCharacteristic.PROPERTY_NOTIFY) > 0) {
                    if (gattCharacteristic.getUuid().toString()
                            .compareToIgnoreCase(HeartGattUuids.NOTIFY_UUID) == 0) {
                        heartNotifyCharacteristic = gattCharacteristic;
                        connectedHeartService.setNotification(
                                heartNotifyCharacteristic, true);
                    }

                }
                if ((charaProp & BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE) > 0
                        | (charaProp & BluetoothGattCharacteristic.PROPERTY_WRITE) > 0) {
                    if (gattCharacteristic.getUuid().toString()
                            .compareToIgnoreCase(HeartGattUuids.WRITE_UUID) == 0) {
                        heartDataCharacteristic = gattCharacteristic;
                    }
                }
            }
            heartCharacteristics.add(charas);

            gattCharacteristicData.add(gattCharacteristicGroupData);
        }
    }

    /**
     * Starts a fresh Timer running ElapsedTimeTask every second from now; resetDisplay cancels it.
     */
    private void earphoneSportTime() {
        startTime = DateUtils.getCurrentDateTime();
        elapsedTimer = new Timer();
        elapsedTask = new ElapsedTimeTask();
        elapsedTimer.schedule(elapsedTask, 0, 1000);
    }

    /**
     * Actions of the heart-band service that heartReceiver handles.
     */
    private IntentFilter heartIntentFilter() {
        final IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.bluetooth.yej.heart.ACTION_GATT_CONNECTED");
        intentFilter.addAction("com.bluetooth.yej.heart.ACTION_GATT_DISCONNECTED");
        intentFilter
                .addAction("com.bluetooth.yej.heart.ACTION_GATT_SERVICES_DISCOVERED");
        intentFilter.addAction("com.bluetooth.yej.heart.ACTION_DATA_AVAILABLE");
        return intentFilter;
    }

    /**
     * Binds the band's service, starts its 200 ms poll and registers its receiver; unlike the
     * equipment setup there is no BLE feature check.
     */
    private void initHeartBLE() {
        heartDeviceAddress = SettingsStore.getInstance().getHeartBleAdress();
        Intent gattServiceIntent = new Intent(this,
                HeartBluetoothService.class);
        bindService(gattServiceIntent, heartConnection, BIND_AUTO_CREATE);
        uiHandler.postDelayed(heartPollRunnable, 200);
        registerReceiver(this.heartReceiver, heartIntentFilter());
    }

    /**
     * Actions of the equipment service that bicycleReceiver handles.
     */
    private IntentFilter makeGattUpdateIntentFilter() {
        final IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.ant.bluetooth.bicycle.ACTION_GATT_CONNECTED");
        intentFilter
                .addAction("com.ant.bluetooth.bicycle.ACTION_GATT_DISCONNECTED");
        intentFilter
                .addAction("com.ant.bluetooth.bicycle.ACTION_GATT_SERVICES_DISCOVERED");
        intentFilter.addAction("com.ant.bluetooth.bicycle.ACTION_DATA_AVAILABLE");
        return intentFilter;
    }

    /**
     * Stops the elapsed-time timer and writes the idle readings back.
     */
    private void resetDisplay() {
        if (elapsedTimer != null) {
            elapsedTimer.cancel();
            elapsedTimer = null;
        }
        if (elapsedTask != null) {
            elapsedTask.cancel();
            elapsedTask = null;
        }
        elapsedSeconds = 0;
        paceText.setText("0.0");
        targetText.setText("0");
        setElapsedText("00:00");
        setCaloriesText("0");
        setDistanceText("0.00");
        setHeartRateText("-");
        distanceValue = "0.00";
    }

    /**
     * Pads to three digits: 7 gives "007", 42 gives "042", 1234 stays "1234"; any negative value
     * also gets "00", so -5 gives "00-5".
     */
    public String formatThreeDigits(long value) {
        String result;
        if (value < 10) {
            result = "00" + value;
        } else if (value < 100) {
            result = "0" + value;
        } else {
            result = "" + value;
        }
        return result;
    }

    /**
     * Whole value at 25 dip.
     */
    public void setHeartRateText(String value) {
        SpannableString heartNum = new SpannableString(value);
        heartNum.setSpan(new AbsoluteSizeSpan(25, true), 0, heartNum.length(),
                Spannable.SPAN_INCLUSIVE_INCLUSIVE);
        heartRateText.setText(heartNum);
    }

    /**
     * Builds the setpoint frame from incline, speed and their sum mod 256, marks it pending and
     * sends it. Example: incline 25 and speed 6 give checksum 31.
     */
    public void sendSetpointCommand() {
        commandPending = true;
        DebugLog.log(currentIncline + " 88 04 07    SSSSSSSSSSSSSSSS###4444444444444444444444   " + commandPending + "   " + currentSpeed);
        int checksum = (currentIncline + currentSpeed) % 256;
        String command = "88 04 07 " + HexFormatter.toHex(currentIncline) + " "
                + HexFormatter.toHex(currentSpeed) + " " + HexFormatter.toHex(checksum) + " 55";
        sendCommand(command);
    }

    /**
     * Number at 25 dip, the two-letter unit at 15 dip: "2.50km" spans 0..4 and 4..6.
     */
    public void setDistanceText(String distance) {
        SpannableString distanceStr = new SpannableString(distance + "km");
        distanceStr.setSpan(new AbsoluteSizeSpan(25, true), 0, distanceStr.length() - 2,
                Spannable.SPAN_INCLUSIVE_INCLUSIVE);
        distanceStr.setSpan(new AbsoluteSizeSpan(15, true), distanceStr.length() - 2, distanceStr.length(), Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
        distanceText.setText(distanceStr);
    }

    /**
     * Same scheme with a four-letter unit: "120kcal" spans 0..3 and 3..7.
     */
    public void setCaloriesText(String calories) {
        SpannableString kcal = new SpannableString(calories + "kcal");
        kcal.setSpan(new AbsoluteSizeSpan(25, true), 0, kcal.length() - 4,
                Spannable.SPAN_INCLUSIVE_INCLUSIVE);
        kcal.setSpan(new AbsoluteSizeSpan(15, true), kcal.length() - 4, kcal.length(), Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
        caloriesText.setText(kcal);
    }

    /**
     * Zero-pads like formatThreeDigits and shows the result in elapsedTimeText.
     */
    public void setTimeText(long time) {
        String totalTime;
        if (time < 10) {
            totalTime = "00" + time;
        } else if (time < 100) {
            totalTime = "0" + time;
        } else {
            totalTime = "" + time;
        }

        SpannableString timeStr = new SpannableString(totalTime);
        timeStr.setSpan(new AbsoluteSizeSpan(25, true), 0, timeStr.length(),
                Spannable.SPAN_INCLUSIVE_INCLUSIVE);
        elapsedTimeText.setText(timeStr);
    }

    /**
     * Writes the time text into timeText at 25 dip.
     */
    public void setElapsedText(String time) {
        SpannableString timeStr = new SpannableString(time);
        timeStr.setSpan(new AbsoluteSizeSpan(25, true), 0, timeStr.length(),
                Spannable.SPAN_INCLUSIVE_INCLUSIVE);
        timeText.setText(timeStr);
    }

    /**
     * Reconnects to the stored address; if the service is not bound yet, the exception is printed
     * and nothing else happens.
     */
    public void connectDevice() {
        try {
            if (bicycleDeviceAddress != null) {
                connectedBicycleService.connect(bicycleDeviceAddress);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void connectHeartDevice() {
        try {
            if (heartDeviceAddress != null) {
                connectedHeartService.connect(heartDeviceAddress);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Tears down the band link in order: disconnect, unregister, unbind, clear; the steps share
     * one try, so an exception skips those after it.
     */
    public void destoryHeartBlueToothService() {
        try {
            unConnectHeartDevice();
            unregisterReceiver(heartReceiver);
            unbindService(heartConnection);
            connectedHeartService = null;
            heartDeviceAddress = null;
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Non-cancelable error dialog whose only button closes the activity.
     */
    public void interruptDialog(String comment) {
        AlertDialog.Builder interrupt = new AlertDialog.Builder(this).setTitle(getString(R.string.mcu_error))
                .setMessage(comment).setPositiveButton(getString(R.string.yes), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dataStore.playSound(dataStore.getFirstSoundId());
                        dialog.dismiss();
                        finish();
                    }
                });
        interrupt.setCancelable(false);
        interrupt.show();
    }

    /**
     * True when every character is 0-9, a-f or A-F; an empty string passes. "0B" is true, "5Z"
     * false.
     */
    public boolean is_hex_char(String s) {
        int i;
        int n = s.length();
        for (i = 0; i < n; i++) {
            char c = s.charAt(i);
            if (!((c >= '0' && c <= '9')
                    || (c >= 'a' && c <= 'f') || (c >= 'A' && c <= 'F'))) {
                return false;
            }
        }
        return true;
    }

    /**
     * Click dispatch for the status icon, back, navigation, start and stop buttons.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.connectStatus:
                dataStore.playSound(dataStore.getFirstSoundId());
                connectDevice();
                break;
            case R.id.my_info:
                pulseView(backButton);
                dataStore.playSound(dataStore.getFirstSoundId());
                // Leaving a running session asks first.
                if (sportState == 1) {
                    confirmExit();
                } else {
                    finish();
                }
                break;
            case R.id.yourFirstMust:
                dataStore.playSound(dataStore.getFirstSoundId());
                pulseView(navigationButton);
                startActivity(new Intent(this, NavigationActivity.class));
                break;
            case R.id.start:
                pulseView(startButton);
                DebugLog.log(connected + "   " + connectionStage);
                // Before stage 2 the start button only clicks, retries the connection and shows a
                // toast.
                if (connectionStage == 0 || connectionStage == 1) {
                    dataStore.playSound(dataStore.getFirstSoundId());
                    if (!connected) {
                        connectDevice();
                    }
                    AppUtils.showToastThrottled(getResources().getString(
                            R.string.start_ma));
                    return;
                }
                // ClickGuard rejects rapid repeat presses.
                if (!ClickGuard.isFastClick()) {
                    statusIcon.setVisibility(View.INVISIBLE);
                    if (connected) {
                        // The session is marked running before the countdown, so the device's own
                        // start report does not start a second one.
                        sportState = 1;
                        elapsedSeconds = 0;
                        wheel.setTouch(false);
                        sendCommand(startSportCommand);
                        try {
                            // Blocks the main thread for 500 ms between the start frame and the
                            // countdown.
                            Thread.sleep(500);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                        startCountdown();
                    } else {
                        dataStore.playSound(dataStore.getFirstSoundId());
                        connectDevice();
                        AppUtils.showToastThrottled(getResources().getString(
                                R.string.device_status_no_conn));
                    }
                } else {
                    dataStore.playSound(dataStore.getFirstSoundId());
                    AppUtils.showToastThrottled(getResources().getString(
                            R.string.operation_too_fast));
                }
                break;
            case R.id.stop:
                pulseView(stopButton);
                wheel.setTouch(true);
                if (sportState == 1) {
                    // Stop only sends the command; the session ends when the device answers with
                    // type 4, or on disconnect.
                    sendCommand(stopSportCommand);
                }
                break;
            default:
                break;
        }
    }

    /**
     * Sets window flags and the no-title feature before setContentView, binds views before loading
     * the program, and only then starts both Bluetooth links.
     */
    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON,
                WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        // requestWindowFeature has to precede setContentView.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.activity_home);
        AppUtils.hideNavigationBar(this);
        dataStore = SoundEffectPlayer.getInstance(this.getApplicationContext());
        bindViews();
        sportType = "3";
        deviceFilterName = "mec-treadmill-ble";
        SportDataDao sportDataDao = new SportDataDao();

        // A device name with the scan prefix turns program targets off: the slope series and the
        // manual controls are hidden.
        if (sportDataDao.isDeviceNameStartingWith(deviceFilterName, BLEDeviceScanActivity.sport03Prefix)) {
            useProgramTargets = false;
            chartHelper.hideSlopes();
            controlLayout.setVisibility(View.GONE);
        } else {
            useProgramTargets = true;
            controlLayout.setVisibility(View.VISIBLE);
        }
        loadProgramMode();
        initBicycleBle();
        initHeartBLE();
        connectHeartDevice();
    }

    /**
     * Clearing the handler also stops both poll loops; the session is finished, and possibly
     * uploaded, before the services are released.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        dataStore.resetAudioRoute();
        uiHandler.removeCallbacksAndMessages(null);
        if (countDownTimer != null) {
            countDownTimer.cancel();
        }
        finishSport();
        releaseBicycleService();
        destoryHeartBlueToothService();
    }

    /**
     * The hardware back key behaves like the back button: confirm while running, otherwise close.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (sportState == 1) {
                confirmExit();
            } else {
                finish();
            }
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    /**
     * Keeps the notification in step with the session on return.
     */
    @Override
    public void onResume() {
        super.onResume();
        if (sportState == 1) {
            if (NotificationHelper.getInstance().showing) {
                showInitialReport();
            }
        } else {
            clearDeviceReport();
        }
    }

    /**
     * Writes a command to the equipment only while connected with a known write characteristic. In
     * hex mode each "XX" pair becomes one byte; any pair that is not hex drops the whole command.
     */
    public void sendCommand(String command) {
        DebugLog.log(elapsedSeconds + "   SDAS  " + currentSpeed + "   " + currentIncline + "   " + command);
        if (connected && commandCharacteristic != null) {

            if (command.length() == 0) {
                return;
            }

            if (!rawMode) {
                // "XX XX XX" hex text: one byte per three characters
                int byteLen = command.length() / 3;
                // Rounds up a trailing partial group: a 20-character seven-byte frame gives 20 / 3
                // = 6 plus 1 = 7 bytes.
                if (command.length() % 3 != 0) {
                    byteLen += 1;
                }
                byte[] txBytes = new byte[byteLen];
                int charPos = 0;
                int i = 0;
                while (charPos < command.length()) {
                    int endIdx = charPos + 2;
                    if (endIdx > command.length()) {
                        endIdx = command.length();
                    }
                    String hexPair = command.substring(charPos, endIdx);

                    // One bad pair aborts before anything is written.
                    if (!(is_hex_char(hexPair))) {
                        return;
                    }

                    if (i >= byteLen) {
                        break;
                    }

                    // Example: "88" parses to 136 and is stored as byte -120.
                    txBytes[i] = (byte) Integer.parseInt(hexPair, 16);
                    i = i + 1;

                    charPos = charPos + 3;
                }
                if (commandCharacteristic != null
                        && connectedBicycleService != null) {
                    boolean flag = connectedBicycleService
                            .writeCharacteristicWithResult(
                                    commandCharacteristic, txBytes, "");
                    DebugLog.log(flag + "   ++++RRRRRR 发： " + command);
                    DebugLog.log(currentSpeed + "  88 04 07  SSSSSSSSSSSSSSSS###55555   " + commandPending);
                    // A failed write is retried once after 100 ms, sleeping on the calling
                    // thread.
                    if (!flag) {
                        try {
                            Thread.sleep(100);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                        flag = connectedBicycleService.writeCharacteristicWithResult(
                                commandCharacteristic, txBytes, "");
                    }
                    // A pending setpoint is cleared only after a successful write.
                    if (flag && commandPending) {
                        commandPending = false;
                    }
                    DebugLog.log(currentIncline + "    SSSSSSSSSSSSSSSS###55555   " + commandPending);
                }
            } else {
                // Raw mode sends the string's bytes in the platform default charset.
                byte bytes[] = new byte[command.length()];
                bytes = command.getBytes();
                connectedBicycleService.writeCharacteristic(
                        commandCharacteristic, bytes);
            }
        }
    }

    /**
     * Disconnects and closes the GATT link; errors, including an unbound service, are only
     * printed.
     */
    public void unConnectDevice() {
        try {
            connectedBicycleService.disconnect();
            connectedBicycleService.closeGatt();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void unConnectHeartDevice() {
        try {
            if (connectedHeartService != null) {
                connectedHeartService.disconnect();
                connectedHeartService.closeGatt();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Equipment counterpart of destoryHeartBlueToothService, with the same order and the same
     * single try.
     */
    public void releaseBicycleService() {
        try {
            unConnectDevice();
            unregisterReceiver(bicycleReceiver);
            unbindService(bicycleConnection);
            connectedBicycleService = null;
            bicycleDeviceAddress = null;
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Asks before leaving a running session: confirm finishes the session and closes, cancel only
     * clicks.
     */
    public void confirmExit() {
        AlertDialogHelper dialog = new AlertDialogHelper(this, "", getString(R.string.want_to_exit_now), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                finishSport();
                dataStore.playSound(dataStore.getFirstSoundId());
                clearDeviceReport();
                finish();
            }
        }, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dataStore.playSound(dataStore.getFirstSoundId());
                // Keeps the dialog from being closed by the framework
                try {
                    // Reads the field on the dialog class's direct superclass; any lookup or
                    // access failure is only printed.
                    Field field = dialog.getClass().getSuperclass().getDeclaredField("mShowing");
                    field.setAccessible(true);
                    field.set(dialog, true);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
        dialog.show();
    }

    /**
     * Returns true for every event so the button keeps receiving MOVE, UP and CANCEL after DOWN,
     * which the hold logic needs.
     */
    class SpeedTouchListener implements View.OnTouchListener {
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            pulseView(v);
            switch (v.getId()) {
                case R.id.iv_reduce:
                    handleSpeedTouch("iv_reduce", event.getAction());
                    break;
                case R.id.iv_add:
                    handleSpeedTouch("iv_add", event.getAction());
                    break;
                default:
                    break;
            }
            return true;
        }
    }

    /**
     * Maps the incline buttons onto the same "iv_add" and "iv_reduce" keys used by
     * handleLevelTouch.
     */
    class LevelTouchListener implements View.OnTouchListener {
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            pulseView(v);
            switch (v.getId()) {
                case R.id.iv_vign_reduce:
                    handleLevelTouch("iv_reduce", event.getAction());
                    break;
                case R.id.iv_vign_add:
                    handleLevelTouch("iv_add", event.getAction());
                    break;
                default:
                    break;
            }
            return true;
        }
    }

    /**
     * Runs each second on the Timer thread and hands its work to the UI thread. It acts only while
     * connected and responseType is 3: it updates progress, stops at the end, advances the program
     * segment and refreshes the notification.
     */
    private class ElapsedTimeTask extends TimerTask {
        @Override
        public void run() {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (connected && responseType == 3) {
                        int seconds = targetSeconds - elapsedSeconds;

                        // Example: 900 s of 1800 gives 100 - 90000 / 1800 = 50 %.
                        progressPercent = 100 - elapsedSeconds * 100
                                / targetSeconds;

                        progressPercent = progressPercent <= 0 ? 0
                                : progressPercent;

                        DebugLog.log("hhhhhhhhhhhhh   targetTime: " + targetSeconds + "   totalTimes: " + elapsedSeconds + "  seconds:  " + seconds + "     " + progressPercent);
                        programNameText.setText(getString(R.string.current_program)
                                + programMode.getName() + "  " + progressPercent + "%");
                        // At or past the target it sends the stop frame and skips the rest of this
                        // tick; the session itself ends when a type-4 frame arrives.
                        if (seconds <= 0) {
                            sendCommand(stopSportCommand);
                            return;
                        }
                        if (sportState == 1) {
                            // The program is split into 20 equal segments
                            int segment = elapsedSeconds
                                    / (targetSeconds / 20);

                            DebugLog.log(elapsedSeconds + "   cccc  " + segment);
                            // Segment length is targetSeconds / 20, which must be nonzero; with
                            // 1800 s each segment is 90 s, so 185 s is segment 2. A new segment
                            // moves the highlight and sends its setpoints once.
                            if (segment > currentSegment) {

                                DebugLog.log(elapsedSeconds + "   SDAS  " + segment + "   CCCC   " + currentSegment);
                                currentSegment = segment;
                                Highlight diagramInfo = new Highlight(segment,
                                        0, 0);
                                diagramInfo.setDataIndex(1);
                                chart.highlightValue(diagramInfo, false);
                                // The incline setpoint comes from speeds[segment] and the speed
                                // setpoint from slopes[segment].
                                currentIncline = speeds[currentSegment];
                                speed = String.valueOf(currentIncline * 0.1F);
                                paceText.setText(decimalFormat.format(currentIncline * 0.1F));
                                if (useProgramTargets) {
                                    currentSpeed = slopes[currentSegment];
                                    targetText.setText("" + currentSpeed);
                                }
                                DebugLog.log(slopes[currentSegment] + "   SDAS  " + currentSegment + "   CCCC   " + (double) speeds[currentSegment] * 0.1);

                                sendSetpointCommand();
                            }
                        }
                        // Refreshes the notification every tick while the condition above holds.
                        NotificationHelper notificationHelper = NotificationHelper.getInstance();
                        notificationHelper.updateContent(getString(R.string.current_pace) + speed + "\n"
                                + getString(R.string.current_distance) + distanceValue + "\n"
                                + getString(R.string.current_time) + timeText.getText().toString() + "\n"
                                + getString(R.string.current_calories) + calorieValue + "\n"
                                + getString(R.string.current_heartbeat) + heartRate1);
                    }
                }
            });
        }
    }

    /**
     * While the plus button is held, posts one speed step to the UI thread every 100 ms, about ten
     * steps a second; sportState 1 is required, else a toast.
     */
    class SpeedIncreaseThread extends Thread {
        @Override
        public void run() {
            while (speedAddActive) {
                try {
                    Thread.sleep(100);
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (sportState == 1) {
                                stepSpeedUp();
                            } else {
                                AppUtils.showToastThrottled(getString(R.string.not_starting_my));
                            }
                        }
                    });
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                // The thread was built without a Runnable, so super.run() returns at once.
                super.run();
            }
        }
    }

    /**
     * Minus counterpart, about ten steps down a second while held.
     */
    class SpeedDecreaseThread extends Thread {
        @Override
        public void run() {
            while (speedReduceActive) {
                try {
                    Thread.sleep(100);
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (sportState == 1) {
                                stepSpeedDown();
                            } else {
                                AppUtils.showToastThrottled(getString(R.string.not_starting_my));
                            }
                        }
                    });
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                super.run();
            }
        }
    }

    /**
     * Incline plus, with the same 100 ms repeat.
     */
    class LevelIncreaseThread extends Thread {
        @Override
        public void run() {
            while (levelAddActive) {
                try {
                    Thread.sleep(100);
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (sportState == 1) {
                                stepLevelUp();
                            } else {
                                AppUtils.showToastThrottled(getString(R.string.not_starting_my));
                            }
                        }
                    });
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                super.run();
            }
        }
    }

    /**
     * Incline minus, with the same 100 ms repeat.
     */
    class LevelDecreaseThread extends Thread {
        @Override
        public void run() {
            while (levelReduceActive) {
                try {
                    Thread.sleep(100);
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (sportState == 1) {
                                stepLevelDown();
                            } else {
                                AppUtils.showToastThrottled(getString(R.string.not_starting_my));
                            }
                        }
                    });
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                super.run();
            }
        }
    }
}
