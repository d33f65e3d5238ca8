/*
 * Drives a treadmill workout screen over Bluetooth LE. It binds a treadmill service and an
 * optional heart-rate service, and reacts to the actions they broadcast. A 250 ms runnable keeps
 * sending a challenge handshake (step 0) and then a settings request (step 1) until
 * parseBicycleData checks each reply; at handshakeStep 2 every valid "88 04" frame updates speed,
 * level, time, distance, calories, steps and heart rate. The start button and hold-to-repeat
 * threads build hex command strings, which sendCommand turns into bytes and writes, retrying
 * writes that fail. Stopping may upload the session, then resets the display; a settings dialog
 * edits the stored time, distance and calorie goals.
 */
package com.android.dk.simple.last;

import com.android.dk.simple.DKApplication;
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
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.AbsoluteSizeSpan;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.view.animation.ScaleAnimation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.android.dk.simple.BaseAppcompatActivity;
import com.android.dk.simple.R;
import com.android.dk.simple.activity.NavigationActivity;
import com.android.dk.simple.bean.BicycleUploadBean;
import com.android.dk.simple.ble.BLEDeviceScanActivity;
import com.android.dk.simple.ble.BicycleBluetoothService;
import com.android.dk.simple.ble.HeartBluetoothService;
import com.android.dk.simple.views.VerticalSeekBar;

import app.database.SettingsStore;
import app.database.SportDataDao;

import app.dialog.AlertDialogHelper;

import gatt.BicycleUuidNames;
import gatt.HeartGattUuids;

import notification.NotificationHelper;

import java.lang.reflect.Field;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Random;

import sport.BicycleUploader;

import app.util.AppUtils;
import app.util.ClickGuard;
import android.os.CountDownTimer;
import app.util.DateUtils;
import app.util.DebugLog;
import app.util.DensityUtil;
import app.util.HexFormatter;
import app.util.NumberBaseUtils;
import app.util.SoundEffectPlayer;

@SuppressLint({"NewApi"})
public class TreadmillMapActivity extends BaseAppcompatActivity implements View.OnClickListener {
    // Static, so every instance of this activity shares one bound treadmill service. It is set in
    // onServiceConnected and cleared on unbind or service disconnection, so several callers copy
    // it to a local and check for null before use.
    public static BicycleBluetoothService fitnessMateService;
    // Static heart-rate service, shared the same way; set when binding completes and cleared in
    // destoryHeartBlueToothService or onServiceDisconnected.
    public static HeartBluetoothService heartBluetoothService;

    public BluetoothAdapter bluetoothAdapter;
    boolean debugSend = false; // 为true时直接按字符串字节发送指令，否则按十六进制解析发送

    // ==================== Views ====================
    ImageView goalIcon, dialImage;
    RelativeLayout bluetoothWarningLayout;

    LinearLayout contentLayout;

    private TextView levelText, goalText, speedText, timeText, distanceText, calorieText, stepsText,
            cadenceText, heartRateText, rpmText, labelText;

    TextView statusText;
    ImageView bluetoothIcon, navButton, levelAddButton, levelReduceButton, speedAddButton, speedReduceButton;
    private TextView startButton;

    // ==================== 用户数据 ====================
    private int elapsedSeconds; // 运动时长（秒）
    // The fixed US symbols always give a dot as the decimal separator, which matters because its
    // output is parsed back with Double.parseDouble before rotateDial. For example, 5.3f is
    // formatted as "5.3" and 0 as "0.0".
    DecimalFormat oneDecimalFormat = new DecimalFormat("#####0.0", new DecimalFormatSymbols(Locale.US));

    // Distance as formatted text with two decimals; stopWorkout parses it back to decide whether
    // the session is long enough to upload.
    String distance = "0.00"; // 距离
    String calories = "0.0"; // 消耗的卡路里
    String cadenceValue = "0";
    String stepsValue = "0";
    String heartValue = "0";

    public String heartAddress;
    public String treadMillAddress;

    // ==================== 跑步机控制 ====================
    String modeId, deviceName;
    String[] configParts;
    private SoundEffectPlayer soundPlayer;

    private boolean isRunning = false; // 是否正在运动
    public String exerciseStartTime = null;

    // One list of characteristics per discovered GATT service, in discovery order;
    // displayGattServices replaces it on every discovery.
    private ArrayList<ArrayList<BluetoothGattCharacteristic>> fitnessMateCharacteristics = new ArrayList<>(); // 健身设备的信道

    // ==================== 蓝牙相关 ====================
    public boolean _Connected = false; // 设备是否已连接
    private BluetoothGattCharacteristic notifyCharacteristic; // 用于接收数据的信道
    // Stays null until service discovery finds one of the two write UUIDs; while it is null,
    // sendCommand returns at once and the polling runnable sends nothing.
    private BluetoothGattCharacteristic commandCharacteristic; // 用于发送指令的信道

    public Handler handler = new Handler();

    private final String LIST_NAME = "NAME";
    private final String LIST_UUID = "UUID";

    // 命令
    public final String STARTCOMMAND = "88 05 08 01 00 01 02 55";
    public final String STOPCOMMAND = "88 05 08 01 00 04 05 55";

    String heartRate = "0";
    int levelLevel = 0;

    // Binding completes asynchronously after initBluetooth, so the connect call is made here, once
    // the service instance exists and the stored address can be handed to it.
    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            fitnessMateService = ((BicycleBluetoothService.BicycleBinder) iBinder).getService();
            fitnessMateService.initialize();
            if (treadMillAddress != null) {
                fitnessMateService.connect(treadMillAddress);
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            fitnessMateService = null;
        }
    };

    /**
     * 蓝牙相关的广播
     */
    private BroadcastReceiver fitnessMateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Handles the four treadmill-service actions registered by makeGattUpdateIntentFilter;
            // every branch runs on the main thread and can touch views directly.
            final String action = intent.getAction();
            // Status changes:
            //	   GATT_CONNECTED: connected to a GATT server.
            // 	   GATT_DISCONNECTED: disconnected from a GATT server.
            // 	   GATT_SERVICES_DISCOVERED: discovered GATT services.
            // 	   DATA_AVAILABLE: received data from the device.
            if ("com.ant.bluetooth.bicycle.ACTION_GATT_CONNECTED".equals(action)) {
                // Connection alone does not start the handshake; the runnable begins sending only
                // after discovery has also set commandCharacteristic.
                _Connected = true;
                bluetoothIcon.setImageResource(2131165412);
                statusText.setText("");

            } else if ("com.ant.bluetooth.bicycle.ACTION_GATT_DISCONNECTED".equals(action)) {
                DebugLog.log("@@@@@  蓝牙断开  " + handshakeStep);
                _Connected = false;
                statusText.setText(getResources().getString(2131492930));
                bluetoothIcon.setImageResource(2131165420);
                // timeoutHandled keeps this dialog from stacking on top of one already shown by
                // the timeout or device-error path. The workout is then stopped locally, which may
                // upload it and finish the screen if an exit was confirmed.
                if (isRunning && !timeoutHandled) {
                    interruptDialog(getString(2131493049));
                }
                if (isRunning) {
                    stopWorkout();
                }

                // Turns the adapter back on if it was switched off; failures, such as a null
                // BluetoothManager, are only printed.
                try {
                    //勿删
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
                    // Any exception here is printed and the discovery result is dropped; the
                    // notify and write characteristic fields keep their earlier values.
                    displayGattServices(fitnessMateService.getServices());
                } catch (Exception e) {
                    e.printStackTrace();
                }

            } else if ("com.ant.bluetooth.bicycle.ACTION_DATA_AVAILABLE".equals(action)) {
                // Incoming data also marks the link as connected, in case a data broadcast arrives
                // before or without the connected action.
                _Connected = true;
                parseBicycleData(intent);

            }
        }
    };

    // speedValue is the one-decimal speed text last shown on the dial. distanceValue is the count
    // parsed from tokens 4 and 5 of each motion frame; it is shown in the steps field and
    // uploaded.
    String speedValue = "0.0";
    long distanceValue = 0;

    // 跑步机默认运动模式就是自由模式
    int workoutMode = 1;
    // Goal from token 17. Its unit depends on the mode: minutes in time mode, half-kilometres in
    // distance mode (10 is shown as 5.0 km), and units of 5 kcal in calorie mode, where 200 stands
    // for 999 kcal.
    int workoutTarget = 0;
    // speedLevel is in tenths, shown as speedLevel * 0.1, so 53 becomes "5.3". Its start value of
    // 10, like levelValue 0, tells the motion-frame sync to adopt the device's value outright.
    int speedLevel = 10, levelValue = 0;
    // Set from token 16 when a frame reports mode 2, cleared by mode 3; nothing in this class
    // reads it.
    long lastStepValue = 0;
    int countdownValue = 0;

    // Set by the exit confirmation; stopWorkout finishes the activity only when this is true.
    boolean finishAfterStop = false;

    // Only parseBicycleData advances it, and only after checking a reply; nothing in this class
    // sets it back.
    int handshakeStep = 0; // 0等待握手响应, 1已完成握手正在读取设置参数, 2接收心跳包数据
    // Counts 250 ms ticks spent in handshake steps 0 and 1. When it reaches 180 (about 45 s) a
    // timeout dialog appears. Step-2 ticks and each valid motion frame reset it to 0.
    int idleCounter = 0;
    // Latches after the first timeout or device-error dialog, so that only one interruption dialog
    // is shown.
    boolean timeoutHandled = false;
    // Echoed in the step-1 request; it must come back as token 8 of the handshake reply and token
    // 7 of the settings reply.
    int ackCode = 1;
    // Selects the random ranges and checksum in initBluetooth and the reply formulas in
    // parseBicycleData; it is also sent as the sixth data byte of the handshake frame.
    int protocolVariant = 1; // 1 2 3

    // Challenge values and their checksum, picked once in initBluetooth. The same values are
    // resent on every handshake tick and later recomputed when the reply is checked.
    int randomA, randomB, randomC, randomD, randomE, checksum;

    Random random = new Random();

    // -1 until the device-settings reply fills speedMin, speedMax and levelMax; levelMin is fixed
    // at 0. The clamps in the touch and step methods use these limits.
    int speedMin = -1, speedMax = -1, levelMax = -1, levelMin = 0;
    // End angle of the last dial rotation. The next animation starts from it, so the needle sweeps
    // from where it stopped instead of from zero.
    int dialAngle = 0;
    int newDialAngle;
    private Typeface typeface;

    // Polls every 250 ms for as long as it stays posted: with no bound service it only reposts.
    // Otherwise it reads RSSI and, once connected with a write characteristic, checks the
    // handshake timeout and sends the message for the current handshake step.
    Runnable fitnessMateRunnable = new Runnable() {
        @Override
        public void run() {
            // Only reschedules itself when no service is bound.
            BicycleBluetoothService service = fitnessMateService;
            if (service == null) {
                handler.postDelayed(this, 250);
                return;
            }
            service.readRssi();

            if (_Connected && commandCharacteristic != null) {
                // 180 ticks of 250 ms is 45 s. Steps 0 and 1 show the step number in the message;
                // step 2 uses a separate text.
                if (idleCounter >= 180 && !timeoutHandled) {
                    switch (handshakeStep) {
                        case 0:
                        case 1:
                            interruptDialog(getString(2131493058) + handshakeStep);
                            break;
                        case 2:
                            interruptDialog(getString(2131493051));
                            break;
                    }
                    timeoutHandled = true;
                }

                // 发送握手和确认指令
                switch (handshakeStep) {
                    case 0:
                        idleCounter++;
                        // Frame layout: header 88, command 01, length 0B, the five random bytes,
                        // the protocol variant, the checksum and the trailer 55. It is resent
                        // every tick until a verified reply moves handshakeStep to 1.
                        sendCommand("88 01 0B " + HexFormatter.toHex(randomA) + " " + HexFormatter.toHex(randomB) + " " +
                                HexFormatter.toHex(randomC) + " " + HexFormatter.toHex(randomD) + " " + HexFormatter.toHex(randomE) +
                                " " + HexFormatter.toHex(protocolVariant) + " " + HexFormatter.toHex(checksum) + " 55");
                        break;
                    case 1:
                        idleCounter++;
                        // Requests the device settings with ackCode in the sixth position; this
                        // repeats until a matching "88 03" reply sets the speed and level limits.
                        sendCommand("88 03 08 01 00 " + HexFormatter.toHex(ackCode) + " 01 55");
                        break;
                    default:
                        // From step 2 on, no keep-alive is sent and the idle counter stays at
                        // zero.
                        idleCounter = 0;
                        break;
                }
            }
            // Reposted unconditionally; only onDestroy removes it.
            handler.postDelayed(this, 250);
        }
    };

    // Shows the goal for the mode passed in the "mode" intent extra, default 1. The stored target
    // is "minutes#km#kcal", so "30#5.0#300" shows 30 min, 5.0 km or 300 kcal depending on the
    // mode. It runs before any frame arrives and again after the settings dialog is confirmed.
    private void applyMode() {
        configParts = SettingsStore.getInstance().getSportTarget().split("#");

        workoutMode = getIntent().getIntExtra("mode", 1);
        if (workoutMode == 4) { // 运动模式选择的是距离模式
            goalIcon.setVisibility(View.VISIBLE);
            goalText.setVisibility(View.VISIBLE);
            goalText.setText(getText(2131493239) + configParts[1] + " km");
        } else if (workoutMode == 3) { // 运动模式选择的是卡路里模式
            goalIcon.setVisibility(View.VISIBLE);
            goalText.setVisibility(View.VISIBLE);
            // workoutTarget is still 0 on the first call from onCreate; it reaches 200 only after
            // a motion frame has reported that calorie goal.
            if (workoutTarget == 200) {
                goalText.setText(getText(2131493240) + "999 kcal");
            } else {
                goalText.setText(getText(2131493240) + configParts[2] + " kcal");
            }
        } else if (workoutMode == 2) { // 运动模式选择的是时长模式
            goalIcon.setVisibility(View.VISIBLE);
            goalText.setVisibility(View.VISIBLE);
            goalText.setText(getText(2131493242) + configParts[0] + " min");
        } else if (workoutMode == 1) { // 运动模式选择的是自由模式
            goalText.setVisibility(View.VISIBLE);
            goalText.setText("");
            goalIcon.setVisibility(View.INVISIBLE);
        }
    }

    // Looks up every view and wires click and touch listeners, so it must run before applyMode and
    // initBluetooth, which write to these views.
    private void initViews() {
        startButton = (TextView) findViewById(R.id.btn_start);
        goalIcon = (ImageView) findViewById(R.id.iv_target);
        goalIcon.setOnClickListener(this);

        statusText = (TextView) findViewById(R.id.connection_status);
        findViewById(R.id.iv_left).setOnClickListener(this);
        findViewById(R.id.close).setOnClickListener(this);

        bluetoothIcon = (ImageView) findViewById(R.id.blutooth_logo);
        bluetoothIcon.setOnClickListener(this);

        levelText = (TextView) findViewById(R.id.level);
        goalText = (TextView) findViewById(R.id.goal);

        levelAddButton = (ImageView) findViewById(R.id.iv_add);
        levelReduceButton = (ImageView) findViewById(R.id.iv_reduce);

        speedAddButton = (ImageView) findViewById(R.id.iv_add_speed);
        speedReduceButton = (ImageView) findViewById(R.id.iv_reduce_speed);

        // The add and reduce buttons use touch listeners instead of click listeners, so holding a
        // button repeats the step through a background thread.
        levelAddButton.setOnTouchListener(levelTouch);
        levelReduceButton.setOnTouchListener(levelTouch);

        speedAddButton.setOnTouchListener(speedTouch);
        speedReduceButton.setOnTouchListener(speedTouch);


        bluetoothWarningLayout = (RelativeLayout) findViewById(R.id.bluetooth_warning);

        heartRateText = (TextView) findViewById(R.id.heart_rate_val);
        rpmText = (TextView) findViewById(R.id.rpm);
        labelText = (TextView) findViewById(2131231536);

        navButton = (ImageView) findViewById(R.id.iv_left);

        contentLayout = (LinearLayout) findViewById(R.id.llContent);

        speedText = (TextView) findViewById(R.id.speed_val);
        timeText = (TextView) findViewById(R.id.time);
        distanceText = (TextView) findViewById(R.id.distance_val);
        calorieText = (TextView) findViewById(R.id.kcal);

        stepsText = (TextView) findViewById(2131231434);
        cadenceText = (TextView) findViewById(2131230806);

        startButton.setOnClickListener(this);

        // One asset font is applied to all numeric readouts.
        typeface = Typeface.createFromAsset(getAssets(), "fonts/BAHNSCHRIFT.TTF");
        dialImage = (ImageView) findViewById(R.id.dial_image);


        speedText.setTypeface(typeface);
        timeText.setTypeface(typeface);
        distanceText.setTypeface(typeface);
        calorieText.setTypeface(typeface);
        stepsText.setTypeface(typeface);
        cadenceText.setTypeface(typeface);
        levelText.setTypeface(typeface);
        heartRateText.setTypeface(typeface);


        // Starting readouts; the setters turn zero heart rate into "-" and non-positive distance
        // or calories into "0.0".
        speedText.setText("0.0");
        setTime("00:00");
        setKcal("0.0");
        setLevel("0");
        setSteps("0");
        setDistance("0.00");
        setCadence("0");
        setHeartRate("0");


        View llSpeed = findViewById(R.id.llSpeed);
        View llDistance = findViewById(R.id.llDistance);
        View llAvgSpeed = findViewById(R.id.llAvgSpeed);
        View llCadence = findViewById(R.id.llCadence);
        View llRideTime = findViewById(R.id.llRideTime);
        View llGear = findViewById(R.id.llContent);
        speedText = (TextView) findViewById(R.id.speed_val);

        // Six equal tiles in a 4:3 shape, each a third of the screen height minus 40 dp. For
        // example, on a 1080 px screen with 40 dp equal to 80 px, the height is 1000 / 3 = 333 and
        // the width is (333 / 3) * 4 = 444, because the integer division runs first.
        int blockHeight = (AppUtils.getScreenHeight(this) - DensityUtil.dpToPx(this, 40.0F)) / 3;
        int blockWidth = (blockHeight / 3) * 4;
        ViewGroup.LayoutParams llSpeedParams = llSpeed.getLayoutParams();
        llSpeedParams.height = blockHeight;
        llSpeedParams.width = blockWidth;
        llSpeed.setLayoutParams(llSpeedParams);
        ViewGroup.LayoutParams lgGearParams = llGear.getLayoutParams();
        lgGearParams.height = blockHeight;
        lgGearParams.width = blockWidth;
        llGear.setLayoutParams(lgGearParams);
        ViewGroup.LayoutParams llRideTimeParams = llCadence.getLayoutParams();
        llRideTimeParams.height = blockHeight;
        llRideTimeParams.width = blockWidth;
        llCadence.setLayoutParams(llRideTimeParams);
        ViewGroup.LayoutParams llDistanceParams = llDistance.getLayoutParams();
        llDistanceParams.height = blockHeight;
        llDistanceParams.width = blockWidth;
        llDistance.setLayoutParams(llDistanceParams);
        ViewGroup.LayoutParams llAvgSpeedParams = llRideTime.getLayoutParams();
        llAvgSpeedParams.height = blockHeight;
        llAvgSpeedParams.width = blockWidth;
        llRideTime.setLayoutParams(llAvgSpeedParams);
        ViewGroup.LayoutParams lgGearLayoutParams = llAvgSpeed.getLayoutParams();
        lgGearLayoutParams.height = blockHeight;
        lgGearLayoutParams.width = blockWidth;
        llAvgSpeed.setLayoutParams(lgGearLayoutParams);


        pulseContainer = findViewById(R.id.pulse);
        pulseTarget = findViewById(R.id.pulse_target);

        pulseText = (TextView) findViewById(R.id.pulse_text);
    }

    // Maps speed onto a 20-unit dial: 5.0 gives (5.0 / 20) * 360 = 90 degrees, and anything from
    // 20 up is capped at 359 so the needle does not wrap back to 0.
    private void rotateDial(Double speedNumber) {
        if (speedNumber >= 20) {
            newDialAngle = 359;
        } else {
            newDialAngle = (int) ((speedNumber * 1d / 20) * 360);
        }
        // Rotates about the image centre for 150 ms; setFillAfter keeps the final angle after the
        // animation ends.
        RotateAnimation rotateAnimation = new RotateAnimation(dialAngle, newDialAngle, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        rotateAnimation.setDuration(150);
        rotateAnimation.setFillAfter(true);
        dialImage.startAnimation(rotateAnimation);
        dialAngle = newDialAngle;
    }


    // Each flag is true while its button is held. It keeps the matching repeat thread looping and
    // keeps parseBicycleData from overwriting the value the user is changing.
    boolean levelAddClicked;
    boolean levelReduceClicked;
    boolean speedUpClicked;
    boolean speedDownClicked;

    /**
     * 阻力按钮的触摸事件
     */
    LevelTouchListener levelTouch = new LevelTouchListener();
    boolean isLevelTouch = false;

    // Animates the pressed button on every event, moves included, and returns true to take the
    // whole gesture, so the up and cancel events reach handleLevelTouch.
    class LevelTouchListener implements View.OnTouchListener {
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            pressAnimation(v);
            switch (v.getId()) {
                case R.id.iv_add:
                    handleLevelTouch("iv_add", event.getAction());
                    break;
                case R.id.iv_reduce:
                    handleLevelTouch("iv_reduce", event.getAction());
                    break;
            }
            return true;
        }
    }

    /**
     * 速度按钮触摸事件
     */
    SpeedTouchListener speedTouch = new SpeedTouchListener();
    boolean isSpeedTouch = false;

    class SpeedTouchListener implements View.OnTouchListener {
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            pressAnimation(v);
            switch (v.getId()) {
                case R.id.iv_add_speed:
                    handleSpeedTouch("iv_add", event.getAction());
                    break;
                case R.id.iv_reduce_speed:
                    handleSpeedTouch("iv_reduce", event.getAction());
                    break;
            }
            return true;
        }
    }

    // Steps the repeat thread has applied during the current hold. Zero at release means the press
    // was a tap, which the up branch turns into a single step.
    int levelStepCount = 0;

    // Down starts a repeat thread and opens stepping by clearing levelStarted. Up or cancel
    // applies the tap step, closes stepping and clears every flag, which also stops the thread's
    // loop.
    private void handleLevelTouch(String levelType, int action) {

        switch (action) {
            case MotionEvent.ACTION_DOWN:
                // 按下设备
                isLevelTouch = true;
                // While levelStarted is false, increaseLevel and decreaseLevel change the value
                // before sending it; once it is true they only resend the current value.
                levelStarted = false;

                if (levelType.equals("iv_add")) {
                    levelAddClicked = true;
                    LevelAddThread levelAddThread = new LevelAddThread();
                    levelAddThread.start();
                } else if (levelType.equals("iv_reduce")) {
                    levelReduceClicked = true;
                    LevelReduceThread levelReduceThread = new LevelReduceThread();
                    levelReduceThread.start();
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:

                // Tap step with a clamp: at levelValue 1 with levelMin 0, the test 0 > 0 fails and
                // the result is levelMin. The up branch sends no command itself; the thread,
                // already asleep, still posts once more and sends the new value unchanged because
                // levelStarted is now true.
                if (levelReduceClicked) {
                    if (levelStepCount == 0) {
                        levelValue = levelValue - 1 > levelMin ? levelValue - 1 : levelMin;
                    }
                } else if (levelAddClicked) {
                    if (levelStepCount == 0) {
                        levelValue = levelValue + 1 < levelMax ? levelValue + 1 : levelMax;
                    }
                }

                // 松开设备
                levelStepCount = 0;
                levelStarted = true;
                levelAddClicked = false;
                levelReduceClicked = false;
                isLevelTouch = false;
                // Clearing levelFirstClick makes the next motion frame skip the device's level, so
                // the value just sent is not overwritten before the device applies it.
                levelFirstClick = false;

                break;
            case MotionEvent.ACTION_MOVE:
                // Moves only reassert the flag for the held button; they do not start another
                // thread.
                if (levelType.equals("iv_reduce")) {
                    levelReduceClicked = true;
                } else if (levelType.equals("iv_add")) {
                    levelAddClicked = true;
                }
                break;
        }
    }

    // Same scheme as handleLevelTouch, using speedLevel, speedLevelCount, speedStarted and
    // speedFirstClick.
    private void handleSpeedTouch(String level, int action) {

        switch (action) {
            case MotionEvent.ACTION_DOWN:
                isSpeedTouch = true;
                speedStarted = false;
                // 按下设备
                if (level.equals("iv_add")) {
                    speedUpClicked = true;
                    SpeedAddThread speedAddThread = new SpeedAddThread();
                    speedAddThread.start();
                } else if (level.equals("iv_reduce")) {
                    speedDownClicked = true;
                    SpeedReduceThread speedReduceThread = new SpeedReduceThread();
                    speedReduceThread.start();
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                // 松开设备
                if (speedDownClicked) {
                    if (speedLevelCount == 0) {

                        // Clamped to the limits from the settings reply: at speedLevel 10 with
                        // speedMin 10, the result stays 10.
                        speedLevel = speedLevel - 1 > speedMin ? speedLevel - 1 : speedMin;
                    }
                } else if (speedUpClicked) {
                    if (speedLevelCount == 0) {
                        speedLevel = speedLevel + 1 < speedMax ? speedLevel + 1 : speedMax;
                    }
                }
                speedLevelCount = 0;
                speedStarted = true;
                speedUpClicked = false;
                speedDownClicked = false;
                isSpeedTouch = false;
                speedFirstClick = false;
                break;
            case MotionEvent.ACTION_MOVE:
                if (level.equals("iv_reduce")) {
                    speedDownClicked = true;
                } else if (level.equals("iv_add")) {
                    speedUpClicked = true;
                }
                break;
        }

    }

    // levelStarted and speedStarted true means steps are closed and only the current value is
    // resent. levelFirstClick and speedFirstClick true mean motion frames may overwrite the local
    // value.
    boolean levelStarted = true;
    boolean levelFirstClick = true;
    boolean speedStarted = true;
    boolean speedFirstClick = true;

    // One repeat step downward. At the minimum it shows a toast, redisplays the value and returns
    // without sending; otherwise it displays and sends both speed and level.
    private void decreaseLevel() {

        if (!levelStarted) {
            if (levelValue > levelMin) {
                levelValue--;

                levelStepCount++;
            } else {
                DKApplication.showToast(getResources().getString(2131493619));
                setLevel(String.valueOf(levelValue));
                return;
            }
        }

        DebugLog.log(levelStepCount + "   88 04 07  加钱44444： " + levelValue);
        setLevel(String.valueOf(levelValue));

        sendLevelCommand();
    }

    // Speed counterpart of decreaseLevel; speedLevel 53 is shown as "5.3" and moves the dial to
    // (5.3 / 20) * 360 = 95 degrees.
    private void decreaseSpeed() {
        if (!speedStarted) {
            if (speedLevel > speedMin) {
                speedLevel--;
                speedLevelCount++;
            } else {
                DKApplication.showToast(getResources().getString(2131493623));
                int rawSpeed = speedLevel;
                float speed = ((float) rawSpeed) * 0.1f;
                speedValue = oneDecimalFormat.format(speed);
                rotateDial(Double.parseDouble(speedValue));


                speedText.setText(speedValue + "");
                return;
            }
        }

        int rawSpeed = speedLevel;
        float speed = ((float) rawSpeed) * 0.1f;
        speedValue = oneDecimalFormat.format(speed);
        rotateDial(Double.parseDouble(speedValue));


        speedText.setText(speedValue + "");

        sendLevelCommand();
    }


    // Ends a session locally. It plays a sound and restores the start button, uploads the session
    // if it passes the checks, clears the notification and the readouts, and finishes the activity
    // if an exit was confirmed. Both the motion-frame stop and a disconnect lead here.
    private void stopWorkout() {
        soundPlayer.playSound(soundPlayer.getFirstSoundId());
        startButton.setText(getResources().getString(2131493581));
        startButton.setBackground(getResources().getDrawable(2131165317));
        // Average speed is distance * 3600 / seconds, so 2.5 over 900 s gives 10.0.
        if (Double.parseDouble(distance) >= 0.1 && elapsedSeconds > 5) {
            String mtextAVGSpeed = AppUtils.oneDecimalFormat.format(Double.valueOf(distance) * 3600 / elapsedSeconds); //计算公式：公里=(公里/秒)*秒  ===> 公里=(公里*3600)/秒

            // An average above 50 is treated as implausible: a toast is shown and nothing is
            // uploaded.
            if (Double.valueOf(distance) * 3600 / elapsedSeconds > 50) {
                DKApplication.showToast(getResources().getString(2131493548));
            } else {
                long currentTime = System.currentTimeMillis();

                // Start and end times are the current time minus the elapsed seconds, and the
                // current time itself. The last argument is distanceValue per minute: 1200 over
                // 600 s gives 120.
                BicycleUploader.upload(new BicycleUploadBean("00", distance, calories,
                        "" + distanceValue, "" + elapsedSeconds,
                        DateUtils.dateTimeToUtc(DateUtils.dateTimeFormat.format(new Date(currentTime - elapsedSeconds * 1000))),
                        DateUtils.dateTimeToUtc(DateUtils.dateTimeFormat.format(new Date(currentTime))),
                        modeId, mtextAVGSpeed, "",
                        "" + (int) (distanceValue * 1f / elapsedSeconds * 60)));
            }
        } else if (Double.parseDouble(distance) > 0 && Double.parseDouble(distance) < 0.1) {
            // A session that is too short shows a toast; only a distance between 0 and 0.1
            // together with 1 to 4 seconds triggers it.
            if (elapsedSeconds > 0 && elapsedSeconds < 5) {
                DKApplication.showToast(getResources().getString(2131493070));
            }
        }

        // resetValues sets isRunning false again; finish runs last, after the display has been
        // reset.
        isRunning = false;
        clearNotification();
        resetValues();
        if (finishAfterStop) {
            finish();
        }

    }

    /**
     * 显示运动通知
     */
    private void showExitDialog() {

        // Shows the status notification, but only when the float-ball setting is on, filled with
        // fixed zero readings: three labelled values and a time of 00:00. Live values are not
        // written to it here.
        if (SettingsStore.getInstance().isFloatBallStatus()) {
            NotificationHelper.getInstance().show(this);

            StringBuilder builder = new StringBuilder();
            builder.append(getString(2131493118));
            builder.append("0.0\n");

            builder.append(getString(2131493116));
            builder.append("0\n");

            builder.append(getString(2131493113));
            builder.append("0.0\n");

            builder.append(getString(2131493122));
            builder.append("00:00");
            NotificationHelper.getInstance().updateContent(builder.toString());
        }


    }

    // The two pulse scales are fields because the timer ticks alternate between them and the
    // delayed runnable replaces animation1 with a larger one.
    ScaleAnimation animation1;
    ScaleAnimation animation2;
    private CountDownTimer countdownTimer;
    private View pulseContainer;
    private View pulseTarget;

    private TextView pulseText;

    // Shows a 3-second pulsing countdown. The timer ticks every 500 ms, alternating grow and
    // shrink with a beep. A separate runnable, posted for the same 3 s, swaps in a 1.5x scale for
    // the final pulse, and onFinish hides the overlay and switches the start button.
    private void startCountdown() {

        pulseContainer.setVisibility(View.VISIBLE);
        animation1 = new ScaleAnimation(1, 1.32f, 1, 1.32f, ScaleAnimation.RELATIVE_TO_SELF, 0.5f, ScaleAnimation.RELATIVE_TO_SELF, 0.5f);
        animation1.setDuration(500);
        animation1.setFillEnabled(true);
        animation1.setFillAfter(true);

        animation2 = new ScaleAnimation(1.32f, 1, 1.32f, 1, ScaleAnimation.RELATIVE_TO_SELF, 0.5f, ScaleAnimation.RELATIVE_TO_SELF, 0.5f);
        animation2.setDuration(500);
        animation2.setFillEnabled(true);
        animation2.setFillAfter(true);

        pulseTarget.startAnimation(animation1);

        // Cancels any earlier countdown so that two timers never drive the same overlay.
        if (countdownTimer != null) {
            countdownTimer.cancel();
        }

        // A handler local to this call, so the 3-second runnable is not among the callbacks
        // onDestroy removes.
        Handler handler = new Handler();
        // 倒计时结束时放大脉冲动画
        Runnable runnable = new Runnable() {
            @Override
            public void run() {

                animation1 = new ScaleAnimation(1, 1.5f, 1, 1.5f, ScaleAnimation.RELATIVE_TO_SELF, 0.5f, ScaleAnimation.RELATIVE_TO_SELF, 0.5f);
                animation1.setFillEnabled(true);
                animation1.setFillAfter(true);
                animation1.setDuration(1000);

                pulseTarget.startAnimation(animation1);
            }
        };

        // 3 秒后执行
        handler.postDelayed(runnable, 3000);

        countdownTimer = new CountDownTimer(3000, 500) {
            @Override
            public void onTick(long millisUntilFinished) {

                // Whole seconds left, rounded up: 2999 ms gives 2 + 1 = 3 and 1499 ms gives 1 + 1
                // = 2.
                int countdown = (int) (millisUntilFinished / 1000) + 1;

                // Parity of the half-seconds left chooses the pulse: 2000 ms gives 4, even, so it
                // grows; 2500 ms gives 5, odd, so it beeps and shrinks.
                if ((int) (millisUntilFinished / 500) % 2 == 0) {
                    pulseTarget.startAnimation(animation1);
                } else {
                    soundPlayer.playSound(soundPlayer.getFirstSoundId());
                    pulseTarget.startAnimation(animation2);

                }

                countdownValue = countdown;
                pulseText.setText(countdown + "");
            }

            @Override
            public void onFinish() {
                // Second sound marks the start; the overlay is hidden and the start button takes
                // its running text and background.
                soundPlayer.playSound(soundPlayer.getSecondSoundId());
                pulseContainer.setVisibility(View.GONE);
                startButton.setText(getResources().getString(2131492928));
                startButton.setBackground(getResources().getDrawable(2131165314));
            }
        };
        countdownTimer.start();


    }

    // Quick 10% press pulse over 100 ms; setFillAfter(false) returns the view to its normal size.
    private void pressAnimation(View v) {
        if (v == null) {
            return;
        }
        Animation animation = new ScaleAnimation(1, 1.1f, 1, 1.1f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);

        animation.setDuration(100);
        animation.setRepeatCount(0);// 重复次数
        animation.setInterpolator(new LinearInterpolator());
        animation.setFillAfter(false);

        v.startAnimation(animation);

    }


    // Set by sendLevelCommand and cleared by the next successful write; it is only logged.
    boolean commandPending = false;
    // The one pending write retry, kept so that a new failure or onDestroy can cancel it.
    private Runnable retryRunnable;

    /**
     * 增加阻力等级
     */
    private void increaseLevel() {
        // One repeat step upward. At levelMax it shows a toast and returns without sending;
        // otherwise it displays the level and sends speed and level together.
        DebugLog.log(levelStepCount + "   88 04 07==  加钱1111111： " + levelValue);
        if (!levelStarted) {
            DebugLog.log(levelStepCount + "   88 04 07==  加钱3333： " + levelValue);
            if (levelValue < levelMax) {
                levelValue++;
                levelStepCount++;
            } else {
                DKApplication.showToast(getResources().getString(2131493618));
                setLevel(String.valueOf(levelValue));
                return;
            }
        }

        DebugLog.log(levelStepCount + "   88 04 07==  加钱22222： " + levelValue);

        setLevel(String.valueOf(levelValue));

        sendLevelCommand();
    }


    /**
     * 阻力增加
     */
    class LevelAddThread extends Thread {


        @Override
        public void run() {
            // Loops while the add button is held, one step per 100 ms. The flag is checked only
            // before each sleep, so one more step is posted after release.
            while (levelAddClicked) {
                try {
                    Thread.sleep(100);
                    // Runs on the UI thread because the step changes views and the fields that
                    // parseBicycleData also reads there. When the workout is not running, each
                    // tick shows a toast and changes nothing.
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {

                            soundPlayer.playSound(soundPlayer.getFirstSoundId());
                            if (isRunning) {
                                increaseLevel();
                            } else {
                                DKApplication.showToast(getString(2131493561));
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
     * 减少阻力
     */
    class LevelReduceThread extends Thread {

        @Override
        public void run() {
            // Reduce counterpart of LevelAddThread, with the same 100 ms cadence and the same
            // extra post after release.
            while (levelReduceClicked) {
                try {
                    Thread.sleep(100);
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            soundPlayer.playSound(soundPlayer.getFirstSoundId());
                            if (isRunning) { // 运行时才允许使用阻力按钮
                                decreaseLevel();
                            } else {
                                DKApplication.showToast(getString(2131493561));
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

    // One repeat speed step upward, clamped at speedMax with a toast; the displayed speed and dial
    // are refreshed in both paths, but a command is sent only when no limit was hit.
    private void increaseSpeed() {

        if (!speedStarted) {
            if (speedLevel < speedMax) {
                speedLevel++;

                speedLevelCount++;
            } else {
                DKApplication.showToast(getResources().getString(2131493622));

                int rawSpeed = speedLevel;
                float speed = ((float) rawSpeed) * 0.1f;
                speedValue = oneDecimalFormat.format(speed);
                rotateDial(Double.parseDouble(speedValue));


                speedText.setText(speedValue + "");

                return;
            }
        }

        int rawSpeed = speedLevel;
        float speed = ((float) rawSpeed) * 0.1f;
        speedValue = oneDecimalFormat.format(speed);
        rotateDial(Double.parseDouble(speedValue));


        speedText.setText(speedValue + "");


        sendLevelCommand();


    }


    /**
     * 增加速度等级
     */
    class SpeedAddThread extends Thread {

        @Override
        public void run() {
            // Hold-to-repeat for speed up; each tick posts increaseSpeed to the UI thread only
            // while the workout is running.
            while (speedUpClicked) {
                try {
                    Thread.sleep(100);
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            soundPlayer.playSound(soundPlayer.getFirstSoundId());
                            if (isRunning) { // 运行时才允许使用速度按钮
                                increaseSpeed();
                            } else {
                                DKApplication.showToast(getString(2131493561));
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
     * 降低速度等级
     */
    class SpeedReduceThread extends Thread {

        @Override
        public void run() {
            // Hold-to-repeat for speed down, matching SpeedAddThread.
            while (speedDownClicked) {
                try {
                    Thread.sleep(100);
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            soundPlayer.playSound(soundPlayer.getFirstSoundId());
                            if (isRunning) { // 运行时才允许使用速度按钮
                                decreaseSpeed();
                            } else {
                                DKApplication.showToast(getString(2131493561));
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

    // Heart-rate service characteristics, rebuilt by displayHeartGattServices on every discovery.
    private ArrayList<ArrayList<BluetoothGattCharacteristic>> heartServices = new ArrayList<>();
    private BluetoothGattCharacteristic heartNotifyCharacteristic;
    private BluetoothGattCharacteristic heartCommandCharacteristic;

    // Connects the heart strap once the heart service is bound, if an address was stored.
    private ServiceConnection heartConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            heartBluetoothService = ((HeartBluetoothService.HeartBinder) iBinder).getService();
            heartBluetoothService.initialize();
            if (heartAddress != null) {
                heartBluetoothService.connect(heartAddress);
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            heartBluetoothService = null;
        }
    };


    // While true, motion frames stop writing their own heart-rate token, so the strap's reading is
    // not overwritten.
    public boolean heartConnected = false;
    private BroadcastReceiver heartReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Handles the four heart-service actions from heartIntentFilter; data arrival also
            // marks the strap connected.
            final String action = intent.getAction();
            // Status changes:
            //	   GATT_CONNECTED: connected to a GATT server.
            // 	   GATT_DISCONNECTED: disconnected from a GATT server.
            // 	   GATT_SERVICES_DISCOVERED: discovered GATT services.
            // 	   DATA_AVAILABLE: received data from the device.
            if ("com.bluetooth.yej.heart.ACTION_GATT_CONNECTED".equals(action)) {

                heartConnected = true;

            } else if ("com.bluetooth.yej.heart.ACTION_GATT_DISCONNECTED".equals(action)) {
                heartConnected = false;
            } else if ("com.bluetooth.yej.heart.ACTION_GATT_SERVICES_DISCOVERED".equals(action)) {

                try {
                    displayHeartGattServices(heartBluetoothService.getServices());
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else if ("com.bluetooth.yej.heart.ACTION_DATA_AVAILABLE".equals(action)) {
                heartConnected = true;
                // The extra is trimmed and passed to setHeartRate, which parses it as an integer
                // and shows "0" as "-".
                String heartRateDesc = intent.getStringExtra("com.bluetooth.yej.heart.EXTRA_DATA").trim();
                DebugLog.log("hhhhhhhhhhhhh  " + heartRateDesc);

                heartRate = heartRateDesc;
                setHeartRate(heartRateDesc);
            }
        }
    };


    @SuppressLint("NewApi")
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
    private void displayGattServices(List<BluetoothGattService> gattServices) {
        // Scans every service and characteristic, enables notifications on the matching notify
        // UUID and keeps the matching write UUID for sendCommand. Either of two UUIDs is accepted
        // for each role.
        if (gattServices == null) return;

        String uuid = null;
        String unknownServiceString = getResources().getString(2131493630);
        String unknownCharaString = getResources().getString(2131493628);
        ArrayList<HashMap<String, String>> gattServiceData = new ArrayList<HashMap<String, String>>();
        ArrayList<ArrayList<HashMap<String, String>>> gattCharacteristicData
                = new ArrayList<ArrayList<HashMap<String, String>>>();
        // Replaced before the loop, so the list reflects only this discovery.
        fitnessMateCharacteristics = new ArrayList<ArrayList<BluetoothGattCharacteristic>>();

        // Loops through available GATT Services.
        for (BluetoothGattService gattService : gattServices) {
            HashMap<String, String> currentServiceData = new HashMap<String, String>();
            uuid = gattService.getUuid().toString();
            currentServiceData.put(
                    LIST_NAME, BicycleUuidNames.lookup(uuid, unknownServiceString));
            currentServiceData.put(LIST_UUID, uuid);
            gattServiceData.add(currentServiceData);

            ArrayList<HashMap<String, String>> gattCharacteristicGroupData = new ArrayList<HashMap<String, String>>();
            List<BluetoothGattCharacteristic> gattCharacteristics = gattService.getCharacteristics();

            ArrayList<BluetoothGattCharacteristic> charas = new ArrayList<BluetoothGattCharacteristic>();

            // Loops through available Characteristics.
            for (final BluetoothGattCharacteristic gattCharacteristic : gattCharacteristics) {
                charas.add(gattCharacteristic);

                HashMap<String, String> currentCharaData = new HashMap<String, String>();
                uuid = gattCharacteristic.getUuid().toString();
                currentCharaData.put(LIST_NAME, BicycleUuidNames.lookup(uuid, unknownCharaString));
                currentCharaData.put(LIST_UUID, uuid);
                gattCharacteristicGroupData.add(currentCharaData);
                final int charaProp = gattCharacteristic.getProperties();

                // If there is notify for characteristic, set it.
                if ((charaProp & BluetoothGattCharacteristic.PROPERTY_NOTIFY) > 0) {
                    // Notification is enabled only when the characteristic both advertises NOTIFY
                    // and matches one of the notify UUIDs; the comparison ignores case.
                    if (gattCharacteristic.getUuid().toString().compareToIgnoreCase(BicycleUuidNames.NOTIFY_UUID) == 0
                            || gattCharacteristic.getUuid().toString().compareToIgnoreCase(BicycleUuidNames.NOTIFY_UUID_ALT) == 0) {
                        notifyCharacteristic = gattCharacteristic;
                        fitnessMateService.setNotification(gattCharacteristic, true);
                    }
                }

                if ((charaProp & BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE) > 0 ||
                        (charaProp & BluetoothGattCharacteristic.PROPERTY_WRITE) > 0) {
                    // Either write property qualifies, since sendCommand only needs some way to
                    // write.
                    if (gattCharacteristic.getUuid().toString().compareToIgnoreCase(BicycleUuidNames.WRITE_UUID) == 0
                            || gattCharacteristic.getUuid().toString().compareToIgnoreCase(BicycleUuidNames.WRITE_UUID_ALT) == 0) {
                        commandCharacteristic = gattCharacteristic;
                    }
                }
            }

            fitnessMateCharacteristics.add(charas);
            gattCharacteristicData.add(gattCharacteristicGroupData);
        }
    }

    @SuppressLint("NewApi")
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
    private void displayHeartGattServices(List<BluetoothGattService> gattServices) {
        // Heart-strap version of displayGattServices, with one notify UUID and one write UUID.
        if (gattServices == null) return;

        String uuid = null;
        String unknownServiceString = getResources().getString(2131493630);
        String unknownCharaString = getResources().getString(2131493628);
        ArrayList<HashMap<String, String>> gattServiceData = new ArrayList<HashMap<String, String>>();
        ArrayList<ArrayList<HashMap<String, String>>> gattCharacteristicData
                = new ArrayList<ArrayList<HashMap<String, String>>>();
        heartServices = new ArrayList<ArrayList<BluetoothGattCharacteristic>>();

        // Loops through available GATT Services.
        for (BluetoothGattService gattService : gattServices) {
            HashMap<String, String> currentServiceData = new HashMap<String, String>();
            uuid = gattService.getUuid().toString();
            currentServiceData.put(
                    LIST_NAME, HeartGattUuids.lookup(uuid, unknownServiceString));
            currentServiceData.put(LIST_UUID, uuid);
            gattServiceData.add(currentServiceData);

            ArrayList<HashMap<String, String>> gattCharacteristicGroupData = new ArrayList<HashMap<String, String>>();
            List<BluetoothGattCharacteristic> gattCharacteristics = gattService.getCharacteristics();

            ArrayList<BluetoothGattCharacteristic> charas = new ArrayList<BluetoothGattCharacteristic>();

            // Loops through available Characteristics.
            for (final BluetoothGattCharacteristic gattCharacteristic : gattCharacteristics) {
                charas.add(gattCharacteristic);

                HashMap<String, String> currentCharaData = new HashMap<String, String>();
                uuid = gattCharacteristic.getUuid().toString();
                currentCharaData.put(LIST_NAME, HeartGattUuids.lookup(uuid, unknownCharaString));
                currentCharaData.put(LIST_UUID, uuid);
                gattCharacteristicGroupData.add(currentCharaData);
                final int charaProp = gattCharacteristic.getProperties();

                // If there is notify for characteristic, set it.
                if ((charaProp & BluetoothGattCharacteristic.PROPERTY_NOTIFY) > 0) {
                    // If there exist notify characteristic, we set it's notify.
                    if (gattCharacteristic.getUuid().toString().compareToIgnoreCase(HeartGattUuids.NOTIFY_UUID) == 0) {
                        heartNotifyCharacteristic = gattCharacteristic;
                        heartBluetoothService.setNotification(gattCharacteristic, true);
                    }
                }

                if ((charaProp & BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE) > 0 ||
                        (charaProp & BluetoothGattCharacteristic.PROPERTY_WRITE) > 0) {
                    if (gattCharacteristic.getUuid().toString().compareToIgnoreCase(HeartGattUuids.WRITE_UUID) == 0) {
                        heartCommandCharacteristic = gattCharacteristic;
                    }
                }
            }

            heartServices.add(charas);
            gattCharacteristicData.add(gattCharacteristicGroupData);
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

    private void initHeartBLE() {
        // The address is read before binding so that onServiceConnected can connect as soon as the
        // service exists.
        heartAddress = SettingsStore.getInstance().getHeartBleAdress();
        bindService(new Intent(this, HeartBluetoothService.class), heartConnection, BIND_AUTO_CREATE);  // 绑定 service
        handler.postDelayed(mHeartBluetoothRunnable, 200);
        registerReceiver(heartReceiver, heartIntentFilter()); // 注册接收器

    }

    // Polls heart-strap RSSI every 200 ms and keeps reposting even with no service bound;
    // onDestroy removes it.
    Runnable mHeartBluetoothRunnable = new Runnable() {
        @Override
        public void run() {
            HeartBluetoothService service = heartBluetoothService;
            if (service != null) {
                service.readRssi();
            }
            handler.postDelayed(this, 200);
        }
    };

    private IntentFilter makeGattUpdateIntentFilter() {
        final IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.ant.bluetooth.bicycle.ACTION_GATT_CONNECTED");
        intentFilter.addAction("com.ant.bluetooth.bicycle.ACTION_GATT_DISCONNECTED");
        intentFilter.addAction("com.ant.bluetooth.bicycle.ACTION_GATT_SERVICES_DISCOVERED");
        intentFilter.addAction("com.ant.bluetooth.bicycle.ACTION_DATA_AVAILABLE");

        return intentFilter;
    }

    private void resetValues() {
        // Clears the session counters and readouts. levelValue and speedLevel keep their values;
        // only their displays show zero.
        DebugLog.log("+++44445555555555  运动结束清零");
        elapsedSeconds = 0;
        distanceValue = 0;
        levelLevel = 0;
        distance = "0.00";

        isLevelTouch = false;

        isRunning = false;

        speedText.setText("0.0");
        setTime("00:00");
        setKcal("0.0");
        setDistance("0.00");
        setSteps("0");
        setHeartRate("0");
        setCadence("0");
        setLevel("0");
    }


    /**
     * 接收蓝牙数据后返回的数据
     */
    private void parseBicycleData(Intent intent) {
        // Parses one space-separated hex frame according to handshakeStep: a handshake reply, then
        // a settings reply, then motion frames and device errors. Each step accepts only its own
        // frame type, so frames from other steps are ignored.
        String data = intent.getStringExtra("com.ant.bluetooth.bicycle.EXTRA_DATA");
        DebugLog.log("++++RRRRRR  收数据：  " + data);
        // Token i is the i-th hex pair: token 0 is the header and token 1 the command.
        String[] items = data.split(" ");

        if (handshakeStep == 0 && data.startsWith("88 01")) { // 响应握手0x01
            boolean verified = false;

            if (protocolVariant == 1) {
                // Variant 1 example with A=40, B=20, C=10, D=7, E=9: calc1=30, calc2=40,
                // calc3=10+9=19, calc4=17/5=3, calc5=8+20=28, calc6=24+7=31, and
                // calcSum=(40+19+3+28+31)%256=121.
                int calc1 = (randomA + randomB) / 2;
                int calc2 = (calc1 + randomC) % 256;
                int calc3 = ((randomC + randomB) / 3 + randomE) % 256;
                int calc4 = (randomC + randomD) / 5 % 256;
                int calc5 = ((randomE + randomD) / 2 + randomB) % 256;
                int calc6 = ((randomE + randomA) / 2 + randomD) % 256;
                int calcSum = (calc2 + calc3 + calc4 + calc5 + calc6) % 256;

                // Tokens 3 to 7 must equal calc2 to calc6, token 8 must equal ackCode and token 9
                // the sum, all read as hex.
                if (Integer.valueOf(NumberBaseUtils.convertToDecimal(items[8], 16)).intValue() == ackCode
                        && Integer.valueOf(NumberBaseUtils.convertToDecimal(items[3], 16)).intValue() == calc2
                        && Integer.valueOf(NumberBaseUtils.convertToDecimal(items[4], 16)).intValue() == calc3
                        && Integer.valueOf(NumberBaseUtils.convertToDecimal(items[5], 16)).intValue() == calc4
                        && Integer.valueOf(NumberBaseUtils.convertToDecimal(items[6], 16)).intValue() == calc5
                        && Integer.valueOf(NumberBaseUtils.convertToDecimal(items[7], 16)).intValue() == calc6
                        && Integer.valueOf(NumberBaseUtils.convertToDecimal(items[9], 16)).intValue() == calcSum) {
                    verified = true;
                } else {
                    DebugLog.log("+++++111检验失败");
                }
            } else if (protocolVariant == 2) {
                // Variant 2 uses different divisors and weights over the same challenge values and
                // token positions.
                int calc1 = (randomA + randomB) / 5;
                int calc2 = (calc1 + randomC) % 256;
                int calc3 = ((randomC + randomB) / 2 + randomE) % 256;
                int calc4 = ((randomC + randomD) / 3 + randomA) % 256;
                int calc5 = ((randomE + randomD) / 2 + randomB) % 256;
                int calc6 = ((randomE + randomA) * 3 + randomD) % 256;
                int calcSum = (calc2 + calc3 + (calc4 * 2) + (calc5 / 5) + calc6) % 256;

                if (Integer.valueOf(NumberBaseUtils.convertToDecimal(items[8], 16)).intValue() == ackCode
                        && Integer.valueOf(NumberBaseUtils.convertToDecimal(items[3], 16)).intValue() == calc2
                        && Integer.valueOf(NumberBaseUtils.convertToDecimal(items[4], 16)).intValue() == calc3
                        && Integer.valueOf(NumberBaseUtils.convertToDecimal(items[5], 16)).intValue() == calc4
                        && Integer.valueOf(NumberBaseUtils.convertToDecimal(items[6], 16)).intValue() == calc5
                        && Integer.valueOf(NumberBaseUtils.convertToDecimal(items[7], 16)).intValue() == calc6
                        && Integer.valueOf(NumberBaseUtils.convertToDecimal(items[9], 16)).intValue() == calcSum) {
                    verified = true;
                } else {
                    DebugLog.log("+++++222检验失败");
                }
            } else if (protocolVariant == 3) {
                // Variant 3 takes calc2 / calc3 in the sum; the ranges picked in initBluetooth for
                // variant 3 set the inputs.
                int calc1 = (randomA + randomB) / 5;
                int calc2 = (calc1 + randomC) % 256;
                int calc3 = ((randomB + randomC) / 2 + randomE) % 256;
                int calc4 = ((randomC + randomC) / 7 + randomA) % 256;
                int calc5 = ((randomE + randomD) / 3 + randomD) % 256;
                int calc6 = ((randomA + randomE) * 2 + randomE) % 256;
                int calcSum = ((calc2 + calc3) / 7 + (calc2 / calc3) + (calc4 * 5) + (calc3 + calc5) % 3 + (calc5 + calc6) % 37) % 256;

                if (Integer.valueOf(NumberBaseUtils.convertToDecimal(items[8], 16)).intValue() == ackCode
                        && Integer.valueOf(NumberBaseUtils.convertToDecimal(items[3], 16)).intValue() == calc2
                        && Integer.valueOf(NumberBaseUtils.convertToDecimal(items[4], 16)).intValue() == calc3
                        && Integer.valueOf(NumberBaseUtils.convertToDecimal(items[5], 16)).intValue() == calc4
                        && Integer.valueOf(NumberBaseUtils.convertToDecimal(items[6], 16)).intValue() == calc5
                        && Integer.valueOf(NumberBaseUtils.convertToDecimal(items[7], 16)).intValue() == calc6
                        && Integer.valueOf(NumberBaseUtils.convertToDecimal(items[9], 16)).intValue() == calcSum) {
                    verified = true;
                } else {
                    DebugLog.log("+++++333检验失败");
                }
            }

            // A failed check leaves handshakeStep at 0, so the runnable keeps resending the same
            // challenge.
            if (verified) {
                handshakeStep = 1;
            }
        } else if (handshakeStep == 1 && data.startsWith("88 03")) { // 响应设备信息0x03
            // Token 7 must echo ackCode, and the frame must have at least as many tokens as its
            // length byte, token 2.
            if (ackCode == Integer.valueOf(items[7], 16).intValue()
                    && items.length >= Integer.valueOf(items[2], 16).intValue()) {
                // Tokens 3, 4 and 5 give the minimum speed, maximum speed and maximum level, in
                // the same tenths and steps used by speedLevel and levelValue.
                speedMin = Integer.parseInt(NumberBaseUtils.convertToDecimal(items[3], 16));
                speedMax = Integer.parseInt(NumberBaseUtils.convertToDecimal(items[4], 16));
                levelMax = Integer.parseInt(NumberBaseUtils.convertToDecimal(items[5], 16));
                handshakeStep = 2;
            } else {
                DebugLog.log("+++++获取基本参数失败");
            }
        } else if (handshakeStep == 2) { // 响应运动数据
            // Motion frames are read only at step 2; anything else except the "88 0E 06" error
            // frame is ignored.
            if (data.startsWith("88 04")) {
                // Check byte: ((t3+t11+t6)%7) + ((t4+t9)%3) + ((t3+136)%19) must equal token 18.
                // With t3=50, t11=10, t6=0, t4=0 and t9=20, that is 4 + 2 + 15 = 21, so token 18
                // must be 0x15.
                if (items.length >= Integer.valueOf(NumberBaseUtils.convertToDecimal(items[2], 16)).intValue()
                        && (((
                        Integer.valueOf(NumberBaseUtils.convertToDecimal(items[3], 16)).intValue() +
                                Integer.valueOf(NumberBaseUtils.convertToDecimal(items[11], 16)).intValue() +
                                Integer.valueOf(NumberBaseUtils.convertToDecimal(items[6], 16)).intValue()) % 7
                ) + (
                        (
                                Integer.valueOf(NumberBaseUtils.convertToDecimal(items[4], 16)).intValue() +
                                        Integer.valueOf(NumberBaseUtils.convertToDecimal(items[9], 16)).intValue()
                        ) % 3
                ) + (Integer.valueOf(NumberBaseUtils.convertToDecimal(items[3], 16)).intValue() + 136) % 19)
                        == Integer.valueOf(NumberBaseUtils.convertToDecimal(items[18], 16)).intValue()) {
                    // Token 15 is the device state, token 14 the mode and token 17 the goal. A
                    // valid frame also counts as activity and resets the idle counter.
                    int mode = Integer.valueOf(NumberBaseUtils.convertToDecimal(items[15], 16));
                    workoutMode = Integer.valueOf(NumberBaseUtils.convertToDecimal(items[14], 16));
                    workoutTarget = Integer.parseInt(NumberBaseUtils.convertToDecimal(items[17], 16));
                    idleCounter = 0;
                    // State 1 starts the session once: a frame while already running, for example
                    // after the start button, does not restart the countdown.
                    if (mode == 1) { // mode=1：开始运动
                        if (!isRunning) {
                            isRunning = true;
                            exerciseStartTime = DateUtils.getCurrentDateTime();
                            showExitDialog();
                            startCountdown();
                        }
                    } else if (mode == 2) {
                        lastStepValue = Long.parseLong(NumberBaseUtils.convertToDecimal(items[16], 16));
                    } else if (mode == 3) {
                        lastStepValue = 0;
                    } else if (mode == 4) { // mode=4：停止
                        if (isRunning) {
                            isRunning = false;
                            // State 4 stops the session if it was running and ends parsing;
                            // finishAfterStop then decides whether the screen closes.
                            stopWorkout();
                        }
                        return;
                    } else if (!isRunning) {
                        return;
                    }

                    // ==================== 更新运动目标状态 ====================
                    if (workoutMode == 4) { // 距离运动目标
                        // The goal line uses the device's values here, not the stored settings: a
                        // target of 10 shows 5.0 km, and 60 in calorie mode shows 300 kcal.
                        goalText.setVisibility(View.VISIBLE);
                        goalText.setText(getText(2131493239) + oneDecimalFormat.format(workoutTarget * 1.0 / 2) + " km");
                    } else if (workoutMode == 3) { // 卡路里运动目标
                        goalText.setVisibility(View.VISIBLE);
                        if (workoutTarget == 200) {
                            goalText.setText(getText(2131493240) + "999 kcal");
                        } else {
                            goalText.setText(getText(2131493240) + String.valueOf(workoutTarget * 5) + " kcal");
                        }
                    } else if (workoutMode == 2) { // 时长运动目标
                        goalText.setVisibility(View.VISIBLE);
                        goalText.setText(getText(2131493242) + String.valueOf(workoutTarget) + " min");
                    } else if (workoutMode == 1) { // 自由模式运动目标
                        goalText.setVisibility(View.VISIBLE);
                        goalText.setText("");
                    } else {
                        // An unknown mode hides the goal and skips every readout update in this
                        // frame.
                        goalText.setVisibility(View.INVISIBLE);
                        return;
                    }

                    // Two tokens are joined before hex parsing, so "01" "F4" gives 0x01F4 = 500.
                    distanceValue = Long.parseLong(NumberBaseUtils.convertToDecimal(items[4] + items[5], 16));
                    setSteps("" + distanceValue);

                    setCadence("-");

                    // Tokens 6 and 7 give seconds, so 0x012C = 300 shows 05:00. In time mode it
                    // counts down instead: with a 30-minute goal, 1800 - 300 = 1500 s shows 25:00.
                    elapsedSeconds = Integer.valueOf(NumberBaseUtils.convertToDecimal(items[6] + items[7], 16));
                    if (workoutMode == 2) {
                        setTime(AppUtils.padLong((workoutTarget * 60 - elapsedSeconds) / 60) + ":" + AppUtils.padInt((workoutTarget * 60 - elapsedSeconds) % 60));
                    } else {
                        setTime(AppUtils.padLong(elapsedSeconds / 60) + ":" + AppUtils.padInt(elapsedSeconds % 60));
                    }

                    // ==================== 更新距离 ====================
                    double tmpDistance = Long.parseLong(NumberBaseUtils.convertToDecimal(items[8] + items[9], 16)) / 100f;
                    // Tokens 8 and 9 are hundredths: 0x00FA = 250 gives 2.50. In distance mode the
                    // remaining distance is shown instead, so 5.0 - 2.50 = 2.50; setDistance shows
                    // "0.0" once that drops to zero or below.
                    distance = AppUtils.twoDecimalFormat.format(tmpDistance);
                    if (workoutMode == 4) {
                        setDistance(AppUtils.twoDecimalFormat.format(workoutTarget / 2.0 - tmpDistance));
                    } else {
                        setDistance(distance);
                    }

                    // ==================== 更新卡路里 ====================
                    double tmpKcal = Long.parseLong(NumberBaseUtils.convertToDecimal(items[10] + items[11], 16));
                    // Tokens 10 and 11 are whole kcal. In calorie mode the display counts down
                    // from the goal (target * 5, or 999 when the target is 200), and setKcal stops
                    // at "0.0".
                    calories = AppUtils.oneDecimalFormat.format(tmpKcal);
                    if (workoutMode == 3) {
                        if (workoutTarget == 200) {
                            setKcal(AppUtils.oneDecimalFormat.format(999 - tmpKcal));
                        } else {
                            setKcal(AppUtils.oneDecimalFormat.format(workoutTarget * 5 - tmpKcal));
                        }
                    } else {
                        setKcal(calories);
                    }

                    // ==================== 更新心跳 ====================
                    if (!heartConnected) {
                        // Token 12 is used only when no heart-rate strap is connected. It is
                        // stored in heartRate and shown.
                        heartRate = NumberBaseUtils.convertToDecimal(items[12], 16);
                        setHeartRate(heartRate);
                    }


                    DebugLog.log("++++44445555555555sssssssssss 1111  " + levelValue);

                    // Level sync runs only when no level button is held. Starting from 0 it adopts
                    // token 13. After a release, one frame is skipped by setting levelFirstClick,
                    // and later frames adopt the device level capped at levelMax.
                    if (!levelAddClicked && !levelReduceClicked && !isLevelTouch) {
                        isLevelTouch = false;
                        levelAddClicked = false;
                        levelReduceClicked = false;

                        if (levelValue == 0) {
                            DebugLog.log("++++44445555555555sssssssssss  2222  " + levelValue);
                            levelValue = Integer.parseInt(NumberBaseUtils.convertToDecimal(items[13], 16));
                            setLevel(String.valueOf(levelValue));
                        } else {
                            DebugLog.log("++++44445555555555sssssssssss  33333  " + levelValue);

                            if (levelFirstClick) {
                                DebugLog.log("++++44445555555555sssssssssss  4444  " + levelValue);
                                levelValue = Integer.parseInt(NumberBaseUtils.convertToDecimal(items[13], 16));

                                if (levelValue >= levelMax) {
                                    levelValue = levelMax;
                                }
                                setLevel(String.valueOf(levelValue));

                            } else {
                                levelFirstClick = true;
                            }


                        }
                    }

                    // Same sync for speed from token 3, with 10 as the starting sentinel. After a
                    // release, the next frame is skipped so the speed just sent is not
                    // overwritten.
                    if (!speedUpClicked && !speedDownClicked && !isSpeedTouch) {
                        isSpeedTouch = false;
                        speedUpClicked = false;
                        speedDownClicked = false;
                        if (speedLevel == 10) {
                            DebugLog.log("++++44445555555555sssssssssss  2222  " + speedLevel);

                            speedLevel = Integer.parseInt(NumberBaseUtils.convertToDecimal(items[3], 16));


                            int rawSpeed = speedLevel;
                            float speed = ((float) rawSpeed) * 0.1f;
                            speedValue = oneDecimalFormat.format(speed);
                            rotateDial(Double.parseDouble(speedValue));


                            speedText.setText(speedValue + "");
                        } else {

                            DebugLog.log("++++44445555555555sssssssssss  33333  " + speedLevel);
                            if (speedFirstClick) {
                                DebugLog.log("++++44445555555555sssssssssss  4444  " + speedLevel);
                                speedLevel = Integer.parseInt(NumberBaseUtils.convertToDecimal(items[3], 16));
                                if (speedLevel >= speedMax) {
                                    speedLevel = speedMax;
                                }
                                int rawSpeed = speedLevel;
                                float speed = ((float) rawSpeed) * 0.1f;
                                speedValue = oneDecimalFormat.format(speed);
                                rotateDial(Double.parseDouble(speedValue));


                                speedText.setText(speedValue + "");

                            } else {
                                speedFirstClick = true;
                            }

                        }
                    }
                } else {

                    DebugLog.log("+++++心跳数据失败  ");
                }
            } else if (data.startsWith("88 0E 06")) {
                // Device error frame: token 3, converted to decimal, is appended to the message;
                // the latch allows only one such dialog.
                if (!timeoutHandled) {
                    timeoutHandled = true;
                    interruptDialog(getResources().getString(2131493614) + NumberBaseUtils.convertToDecimal(items[3], 16));
                }
            }
        }
    }

    /**
     * 清除通知
     */
    private void clearNotification() {
        // Hides the notification and blanks its text, only when the float-ball setting is on, the
        // same condition under which it is shown.
        if (SettingsStore.getInstance().isFloatBallStatus()) {
            NotificationHelper.getInstance().hide();
            NotificationHelper.getInstance().updateContent("");
        }
    }

    /**
     * 初始化蓝牙连接
     */
    private void initBluetooth() {
        // Picks the challenge values for the current variant. Ranges: variant 1 is 1 to 100;
        // variant 2 is 2 to 100; variant 3 is 9 to 100 for A, B and C and 15 to 150 for D and E.
        // Variant 1 example with A=40, B=20, C=10, D=7, E=9: 10 + 40 + 10 + 1 + 4 = 65.
        switch (protocolVariant) {
            case 1:
                randomA = random.nextInt(100) + 1;
                randomB = random.nextInt(100) + 1;
                randomC = random.nextInt(100) + 1;
                randomD = random.nextInt(100) + 1;
                randomE = random.nextInt(100) + 1;
                checksum = (
                        randomA / 4 +
                                randomB * 2 +
                                randomC +
                                randomD % 3 +
                                randomE % 5
                ) % 256;
                break;
            case 2:
                randomA = random.nextInt(99) + 2;
                randomB = random.nextInt(99) + 2;
                randomC = random.nextInt(99) + 2;
                randomD = random.nextInt(99) + 2;
                randomE = random.nextInt(99) + 2;
                checksum = (
                        randomA / 7 +
                                randomB +
                                randomC * 3 +
                                randomD % 3 +
                                randomE % 9
                ) % 256;
                break;
            case 3:
                randomA = random.nextInt(92) + 9;
                randomB = random.nextInt(92) + 9;
                randomC = random.nextInt(92) + 9;
                randomD = random.nextInt(136) + 15;
                randomE = random.nextInt(136) + 15;
                checksum = (
                        (randomA + randomB) / 7 +
                                randomB / randomA +
                                randomC * 5 +
                                randomD % 13 +
                                (randomE + randomD) % 6
                ) % 256;
                break;
        }
        // 获取跑步机设备的MAC
        treadMillAddress = SettingsStore.getInstance().getTreadmillBleAdress();

        // modeId is sent as the session type in the upload; deviceName is fixed, so the prefix
        // checks below always test the same string.
        modeId = "3";
        deviceName = "mec-treadmill-ble";

        DebugLog.log(new SportDataDao().isDeviceNameStartingWith(deviceName, BLEDeviceScanActivity.sport04Prefix) + "  AAAAAAA  " + deviceName + "  cc   " + new SportDataDao().isDeviceNameStartingWith(deviceName, BLEDeviceScanActivity.sport02Prefix));

        // The warning banner is hidden only when the fixed device name starts with the sport03
        // prefix.
        if (new SportDataDao().isDeviceNameStartingWith(deviceName, BLEDeviceScanActivity.sport03Prefix)) {
            DebugLog.log("  AAAAAAA0000000000");
            bluetoothWarningLayout.setVisibility(View.GONE);
        } else {
            DebugLog.log("  AAAAAAA  2222222222");
            bluetoothWarningLayout.setVisibility(View.VISIBLE);
        }

        try {
            // Without BLE support, only a toast is shown: nothing is bound, no runnable is posted
            // and no receiver is registered.
            if (!getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
                Toast.makeText(this, 2131492941, Toast.LENGTH_SHORT).show();
            } else {
                final BluetoothManager manager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
                bluetoothAdapter = manager.getAdapter();
                if (!bluetoothAdapter.isEnabled()) {
                    bluetoothAdapter.enable();
                }

                // Binds the service, starts the 250 ms polling loop after 200 ms and registers for
                // the service's broadcasts; the loop waits on its own until the service is bound.
                bindService(new Intent(this, BicycleBluetoothService.class), serviceConnection, BIND_AUTO_CREATE);  // 绑定 service
                handler.postDelayed(fitnessMateRunnable, 200);
                // 注册广播监听
                registerReceiver(fitnessMateReceiver, makeGattUpdateIntentFilter());

            }
        } catch (Exception e) {
            e.printStackTrace();
        }


    }


    // 初始化
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Order matters: views first, then the goal display, then the treadmill and heart-rate
        // Bluetooth setup, because each later step writes to views or fields set by an earlier
        // one.
        super.onCreate(savedInstanceState);
        DebugLog.log("AAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAA**********");
        // 保持屏幕常亮
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON, WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        // 设置无标题栏并全屏
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);

        AppUtils.hideNavigationBar(this);

        soundPlayer = SoundEffectPlayer.getInstance(getApplicationContext());

        setContentView(2131361878);

        initViews();

        applyMode();

        initBluetooth();

        initHeartBLE();

        // Usually a no-op attempt, because binding has not completed yet; onServiceConnected
        // connects in any case.
        connectHeartDevice();
    }

    @Override
    public void onDestroy() {
        // If a session is still running, it is stopped locally and the stop frame is written while
        // the treadmill service is still bound. The services are then unbound and every repeating
        // callback is removed.
        super.onDestroy();

        soundPlayer.resetAudioRoute();
        if (isRunning) {
            stopWorkout();
            sendCommand(STOPCOMMAND);
        }
        //解绑服务
        destroyBicycleService();
        destoryHeartBlueToothService();
        handler.removeCallbacks(fitnessMateRunnable);
        handler.removeCallbacks(mHeartBluetoothRunnable);
        handler.removeCallbacks(retryRunnable);
    }


    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // While running, back asks for confirmation instead of leaving, so the treadmill is
        // stopped before the screen closes.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (isRunning) {
                showExitDialogs();
            } else {
                finish();
            }
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void onResume() {
        super.onResume();
        // While running, the notification is refilled with zero readings if it is already visible;
        // otherwise any leftover notification is cleared.
        if (isRunning) {
            if (NotificationHelper.getInstance().showing) {
                showExitDialog();
            }
        } else {
            clearNotification();
        }
    }


    /**
     * 发送命令
     *
     * @param order 命令
     */
    public void sendCommand(String order) {
        // Silently drops the command when not connected, when there is no write characteristic or
        // when the string is empty.
        if (!_Connected || commandCharacteristic == null) {
            return;
        }

        if (order.length() == 0) {
            return;
        }

        if (debugSend) {
            // Debug path: writes the raw characters of the string instead of parsing hex.
            byte[] bytes = new byte[order.length()];
            bytes = order.getBytes();
            fitnessMateService.writeCharacteristic(commandCharacteristic, bytes);
            return;
        }

        int i = 0;

        // Each pair takes three characters, counting the space, so a length of 23 gives 23 / 3 + 1
        // = 8 bytes.
        byte[] data = new byte[order.length() / 3 + (order.length() % 3 != 0 ? 1 : 0)];
        String temp;
        int index = 0;

        while (i < order.length()) {
            if (i + 2 > order.length()) {
                temp = order.substring(i, order.length());
            } else {
                temp = order.substring(i, i + 2);
            }

            // One non-hex pair aborts the whole command; nothing is written and no retry is
            // scheduled.
            if (!is_hex_char(temp)) {
                return;
            }

            if (index >= data.length) {
                break;
            }

            // Parses each pair as base 16, so "88" becomes 0x88; the cast keeps the low 8 bits.
            data[index] = (byte) Integer.parseInt(temp, 16);
            i += 3;
            index++;
        }

        BluetoothGattCharacteristic characteristic = commandCharacteristic;
        if (characteristic != null) {
            BicycleBluetoothService service = fitnessMateService;
            if (service != null) {
                boolean written = service.writeCharacteristicWithResult(characteristic, data, "");
                DebugLog.log(written + "   ++++RRRRRR 发：" + order);
                DebugLog.log(levelValue + "  88 04 07  SSSSSSSSSSSSSSSS###55555   " + commandPending);
                // A failed write resends the same order after 100 ms through the handler, replacing
                // any retry still waiting. A success clears commandPending.
                if (!written) {
                    final String retryOrder = order;
                    handler.removeCallbacks(retryRunnable);
                    retryRunnable = new Runnable() {
                        @Override
                        public void run() {
                            sendCommand(retryOrder);
                        }
                    };
                    handler.postDelayed(retryRunnable, 100);
                } else if (commandPending) {
                    commandPending = false;
                }
                DebugLog.log(speedLevel + "    SSSSSSSSSSSSSSSS###55555   " + commandPending);
            }
        }
    }


    // True when every character is 0-9, a-f or A-F; an empty string also returns true.
    public boolean is_hex_char(String temp) {
        for (int i = 0; i < temp.length(); i++) {
            char ch = temp.charAt(i);
            if (ch < '0' || ch > '9') {
                if (ch < 'a' || ch > 'f') {
                    if (ch < 'A' || ch > 'F') {
                        return false;
                    }
                }
            }
        }
        return true;
    }

    // Disconnects and closes the treadmill GATT; exceptions are only printed.
    public void unConnectDevice() {

        try {
            BicycleBluetoothService service = fitnessMateService;
            if (service != null) {
                service.disconnect();
                fitnessMateService.closeGatt();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    // Disconnects the heart strap; exceptions are only printed.
    public void unConnectHeartDevice() {

        try {
            HeartBluetoothService service = heartBluetoothService;
            if (service != null) {
                service.disconnect();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    // Tears down in order: disconnect, unregister, unbind, clear fields. An exception, such as
    // unregistering a receiver that was never registered, skips the remaining steps and is only
    // printed.
    public void destroyBicycleService() {
        try {
            unConnectDevice();
            unregisterReceiver(fitnessMateReceiver);
            unbindService(serviceConnection);

            fitnessMateService = null;
            treadMillAddress = null;
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    // Heart-rate teardown in the same order as destroyBicycleService.
    public void destoryHeartBlueToothService() {
        try {
            unConnectHeartDevice();
            unregisterReceiver(heartReceiver);
            unbindService(heartConnection);

            heartBluetoothService = null;
            heartAddress = null;
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    // Reconnects to the stored treadmill address; failures, such as no bound service yet, are only
    // printed.
    public void connectDevice() {

        if (!_Connected) {
            try {
                if (treadMillAddress != null) {

                    fitnessMateService.connect(treadMillAddress);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    // Connects the strap to the stored address; if the service is not bound yet, the exception is
    // printed and ignored.
    public void connectHeartDevice() {


        try {
            if (heartAddress != null) {
                heartBluetoothService.connect(heartAddress);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }


    // Confirming writes the stop frame and marks the screen to close. The screen itself closes
    // only when stopWorkout runs, after the device reports stop or the link drops. The other
    // button sets the dialog's superclass mShowing field to true by reflection.
    public void showExitDialogs() {
        new AlertDialogHelper(TreadmillMapActivity.this, "", getString(2131493108), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                sendCommand(STOPCOMMAND);
                finishAfterStop = true;
            }
        }, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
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


    // Non-cancelable alert whose only button dismisses it and closes the screen; it is skipped
    // while the activity is already finishing.
    public void interruptDialog(String msg) {
        if (!isFinishing()) {
            AlertDialog.Builder dialog = new AlertDialog.Builder(TreadmillMapActivity.this)
                    .setTitle(getString(2131493054)).setMessage(msg).setPositiveButton(getString(2131493275), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                    finish();
                }
            });
            dialog.setCancelable(false);
            dialog.show();
        }
    }

    //====================================================== 参数更新 ======================================================

    public void setHeartRate(String heartRate) {


        // The text is parsed as an integer, so "0" shows "-" and any other number is shown as
        // given.
        if (Integer.valueOf(heartRate) == 0) {
            heartRateText.setText("-");
        } else {
            heartRateText.setText(heartRate);

        }
    }


    public void setSteps(String mSteps) {
        stepsText.setText(mSteps);
    }


    @Override
    public void onClick(View v) {
        // The close and back paths share the confirmation rule; the Bluetooth icon reconnects only
        // while disconnected.
        switch (v.getId()) {
            case R.id.close:
                soundPlayer.playSound(soundPlayer.getFirstSoundId());
                if (isRunning) {
                    showExitDialogs();
                } else {
                    finish();
                }
                break;
            case R.id.blutooth_logo:
                soundPlayer.playSound(soundPlayer.getFirstSoundId());
                if (!_Connected) {
                    connectDevice();
                }
                break;
            case R.id.iv_left:
                soundPlayer.playSound(soundPlayer.getFirstSoundId());
                startActivity(new Intent(TreadmillMapActivity.this, NavigationActivity.class));
                break;
            case R.id.iv_target:
                if (!isRunning) {
                    // Goals can be edited only while no session is running.
                    new SettingDialog(TreadmillMapActivity.this, 2131558765).show();
                } else {
                    DKApplication.showToast(getString(2131493615));
                }
                break;
            case R.id.btn_start:
                // Start and stop are refused until the handshake reaches step 2. Fast repeat taps
                // are rejected by ClickGuard. Stop only sends the stop frame and waits for the
                // device to report stop; start marks the session as running at once, sends the
                // start frame and shows the countdown.
                if (handshakeStep == 0 || handshakeStep == 1) {
                    if (!_Connected) {
                        connectDevice();
                    }
                    DKApplication.showToast(getResources().getString(2131493238));
                } else if (!ClickGuard.isFastClick()) {
                    if (isRunning) {
                        sendCommand(STOPCOMMAND);
                    } else {
                        if (_Connected) {
                            isRunning = true; // 设置运动状态为true
                            elapsedSeconds = 0; // 运动时长为0
                            sendCommand(STARTCOMMAND);
                            startCountdown();
                        } else {
                            connectDevice();
                            DKApplication.showToast(getResources().getString(2131492934));
                        }
                    }
                } else {
                    DKApplication.showToast(getResources().getString(2131492927));
                }
                break;
            default:
                break;
        }
    }


    int speedLevelCount = 0;

    /**
     * 发送速度和阻力设置指令
     */
    public void sendLevelCommand() {
        // Sends speed and level in one frame with their sum modulo 256 as check byte: speed 50 and
        // level 3 give 53, sent as 0x35 if HexFormatter writes plain hex.
        commandPending = true;

        DebugLog.log(speedLevel + " 88 04 07    SSSSSSSSSSSSSSSS###4444444444444444444444   " + commandPending + "   " + levelValue);
        sendCommand("88 04 07 " +
                HexFormatter.toHex(speedLevel) + " " +
                HexFormatter.toHex(levelValue) + " " +
                HexFormatter.toHex((speedLevel + levelValue) % 256) +
                " 55"
        );
    }

    public void setDistance(String mDistance) {
        // Zero or negative values, such as a remaining distance past the goal, show "0.0".
        if (Float.valueOf(mDistance) <= 0) {
            distanceText.setText("0.0");
        } else {
            distanceText.setText(mDistance);
        }
    }

    public void setKcal(String mKcal) {
        // Same floor at "0.0" for calories, so a calorie countdown never shows a negative number.
        if (Float.valueOf(mKcal) <= 0) {
            calorieText.setText("0.0");
        } else {
            calorieText.setText(mKcal);
        }
    }


    public void setCadence(String mCadence) {
        cadenceText.setText(mCadence);
    }

    public void setLevel(String mLevel) {
        levelText.setText(mLevel);
    }


    public void setTime(String mTime) {
        timeText.setText(mTime); // 运动时间
    }


    //====================================================== 通用设置对话框 ======================================================

    class SettingDialog extends Dialog {

        /**
         * settingType 1 is minutes, 2 is km and 3 is kcal. sportTargetSetting holds the edited
         * "minutes#km#kcal" string and is saved only on confirm.
         */
        int settingType = 1; // 1时长 2距离 3卡路里
        String sportTargetSetting = SettingsStore.getInstance().getSportTarget(); // 目标数据
        VerticalSeekBar seekBar; // seekBar控件
        TextView valueText, cancelText, confirmText;
        Context context;

        /**
         * Sizes the dialog at 70% of the screen height in width. It opens on the goal for the
         * current mode; free mode keeps settingType 1, which bindViews has already shown.
         */
        public SettingDialog(Context context, int themeResId) {
            super(context, themeResId);
            this.context = context;
            setContentView(2131361902);
            getWindow().setLayout((int) (AppUtils.getScreenHeight(context) * 0.7f), ViewGroup.LayoutParams.WRAP_CONTENT);
            bindViews();
            // 初始化SeekBar的最小最大值和值
            String[] sportSettings = SettingsStore.getInstance().getSportTarget().split("#");
            if (workoutMode == 2) {
                settingType = 1;
                showInitialValue(sportSettings[0]);
            } else if (workoutMode == 4) {
                settingType = 2;
                showInitialValue(sportSettings[1]);
            } else if (workoutMode == 3) {
                settingType = 3;
                showInitialValue(sportSettings[2]);
            }
        }

        private void bindViews() {
            seekBar = (VerticalSeekBar) findViewById(R.id.seekBar);
            valueText = (TextView) findViewById(R.id.tv_setting_value);
            cancelText = (TextView) findViewById(R.id.tv_cancel);
            confirmText = (TextView) findViewById(R.id.tv_confirm);

            confirmText.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Saves the edited target and redraws the goal line through applyMode; cancel
                    // discards the edit.
                    SettingsStore.getInstance().setSportTarget(sportTargetSetting);
                    applyMode();
                    dismiss();
                }
            });

            cancelText.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dismiss();
                }
            });

            String[] sportSetting = SettingsStore.getInstance().getSportTarget().split("#");
            // Fills the seek bar from the stored minutes while settingType is still its default of
            // 1; the constructor then overwrites this for the distance and calorie modes.
            showInitialValue(sportSetting[0]);

            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    // Every progress change, from the user or from setProgress, goes through
                    // setSettingValue.
                    setSettingValue(progress + "");
                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {
                }

                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {

                }
            });
        }

        /**
         * Turns seek-bar progress into a goal value and rewrites the matching part of
         * sportTargetSetting. val is the length of the unit text, which gets the smaller font.
         */
        public void setSettingValue(String progressVal) {
            String[] settingValue = SettingsStore.getInstance().getSportTarget().split("#");
            int val = 3;
            String unit = "min";
            if (settingType == 1) { // 时长设置
                seekBar.setMax(20);
                // Minutes in steps of 5: progress 6 gives 30 min, 0 or 1 gives 5 min, and 20 gives
                // 99 min.
                if (Integer.parseInt(progressVal) > 19) {
                    seekBar.setProgress(20);
                    progressVal = "99";
                } else if (Integer.parseInt(progressVal) <= 1) {
                    seekBar.setProgress(1);
                    progressVal = "5";
                } else {
                    seekBar.setProgress(Integer.parseInt(progressVal));
                    progressVal = "" + Integer.parseInt(progressVal) * 5;
                }
                sportTargetSetting = progressVal + "#" + settingValue[1] + "#" + settingValue[2];
            } else if (settingType == 2) { // 距离设置
                // Progress is whole km with one decimal shown: 7 shows 7.0 km, and 0 or 1 shows
                // 1.0 km.
                sportTargetSetting = settingValue[0] + "#" + progressVal + "#" + settingValue[2];
                seekBar.setMax(99);
                if (Integer.parseInt(progressVal) <= 1) {
                    seekBar.setProgress(1);
                    progressVal = "1.0";
                } else {
                    seekBar.setProgress(Integer.parseInt(progressVal));
                    progressVal = AppUtils.oneDecimalFormat.format(Double.parseDouble(progressVal));
                }
                unit = "km";
                val = 2;
            } else if (settingType == 3) { // 卡路里设置
                seekBar.setMax(100);
                seekBar.setMax(100);
                // kcal in steps of 10: progress 30 gives 300 kcal, 5 or less gives 50, and 100
                // gives 999.
                if (Integer.parseInt(progressVal) > 99) {
                    seekBar.setProgress(100);
                    progressVal = "999";
                } else if (Integer.parseInt(progressVal) <= 5) {
                    seekBar.setProgress(5);
                    progressVal = "50";
                } else {
                    seekBar.setProgress(Integer.parseInt(progressVal));
                    progressVal = "" + Integer.parseInt(progressVal) * 10;
                }
                sportTargetSetting = settingValue[0] + "#" + settingValue[1] + "#" + progressVal;
                unit = "kcal";
                val = 4;
            } else {
                val = 0;
            }
            // The number is shown at 25 sp and the unit at 15 sp: in "30min" the first two
            // characters are large and the last three small.
            SpannableString spannableStr = new SpannableString(progressVal + unit);
            spannableStr.setSpan(new AbsoluteSizeSpan(25, true), 0, spannableStr.length() - val, Spannable.SPAN_INCLUSIVE_INCLUSIVE);
            spannableStr.setSpan(new AbsoluteSizeSpan(15, true), spannableStr.length() - val, spannableStr.length(), Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
            valueText.setText(spannableStr);
        }

        /**
         * Reverse mapping from a stored goal to progress and display text, with the same spans as
         * setSettingValue.
         */
        public void showInitialValue(String initialValue) {
            int len = 3;
            String unit = "min";
            if (settingType == 1) { // 时长设置
                seekBar.setMax(20);
                // Stored minutes are divided by 5: "30" gives progress 6; anything under 10 shows
                // 5 min and 100 or more shows 99 min.
                if (Integer.parseInt(initialValue) / 5 > 19) {
                    seekBar.setProgress(20);
                    initialValue = "99";
                } else if (Integer.parseInt(initialValue) / 5 <= 1) {
                    seekBar.setProgress(1);
                    initialValue = "5";
                } else {
                    seekBar.setProgress(Integer.parseInt(initialValue) / 5);
                    initialValue = Integer.parseInt(initialValue) + "";
                }
            } else if (settingType == 2) { // 距离设置
                seekBar.setMax(99);
                if ((int) Double.parseDouble(initialValue) <= 1) {
                    seekBar.setProgress(1);
                    initialValue = "1.0";
                } else {
                    seekBar.setProgress((int) Double.parseDouble(initialValue));
                    initialValue = AppUtils.oneDecimalFormat.format(Double.parseDouble(initialValue) * 1.0);
                }
                len = 2;
                unit = "km";
            } else if (settingType == 3) { // 卡路里设置
                seekBar.setMax(100);
                // Stored kcal are divided by 10: "300" gives progress 30, under 60 shows 50 kcal,
                // and over 990 shows 999.
                if (Integer.parseInt(initialValue) > 990) {
                    seekBar.setProgress(100);
                    initialValue = "999";
                } else if (Integer.parseInt(initialValue) / 10 <= 5) {
                    seekBar.setProgress(5);
                    initialValue = "50";
                } else {
                    seekBar.setProgress(Integer.parseInt(initialValue) / 10);
                    initialValue = Integer.parseInt(initialValue) + "";
                }
                len = 4;
                unit = "kcal";
            } else {
                len = 0;
            }

            SpannableString spannableStr = new SpannableString(initialValue + unit);
            spannableStr.setSpan(new AbsoluteSizeSpan(25, true), 0, spannableStr.length() - len, Spannable.SPAN_INCLUSIVE_INCLUSIVE);
            spannableStr.setSpan(new AbsoluteSizeSpan(15, true), spannableStr.length() - len, spannableStr.length(), Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
            valueText.setText(spannableStr);
        }


    }

}
