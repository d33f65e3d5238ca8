/*
 * Runs an exercise session against a Bluetooth LE counting device and an optional heart-rate
 * sensor, each reached through a bound service whose broadcasts arrive in a receiver here. Frames
 * from the device are space-separated hex tokens. handleBicycleData checks each frame, reads the
 * count, a speed-derived value and the elapsed time from it, updates the views and the
 * notification, and ends the session when a count or time target is reached. accumulateZoneTime
 * turns each accepted frame into one CSV record line and adds heart-zone seconds. saveSportRecord
 * folds these into a DetailSportBean, which uploadSportRecord sends or stores from a worker
 * thread. Commands go out through sendCommand as hex text; any stop command arms awaitingAck, and
 * the receiver clears it when an incoming frame contains a stop command, while session counters
 * live in fields that resetSport zeroes.
 */
package com.android.dk.simple.activity;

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
import android.content.pm.PackageManager;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.AbsoluteSizeSpan;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.LinearInterpolator;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.Nullable;

import com.android.dk.simple.BaseActivity;
import com.android.dk.simple.R;
import com.android.dk.simple.bean.DetailSportBean;
import com.android.dk.simple.ble.BicycleBluetoothService;
import com.android.dk.simple.ble.HeartBluetoothService;

import app.database.SettingsStore;

import app.dialog.AlertDialogHelper;

import app.net.ApiClient;
import app.net.ApiUrls;

import app.util.AppUtils;
import app.util.AvatarUtils;
import app.util.ClickGuard;
import app.util.DateUtils;
import app.util.DebugLog;
import app.util.NumberBaseUtils;
import app.util.SpeechHelper;
import app.util.TitleBar;

import gatt.BicycleUuidNames;
import gatt.HeartGattUuids;

import notification.NotificationHelper;

import sport.SportDataUploader;

import java.lang.reflect.Field;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

@SuppressLint("NewApi")
public class HulaBleActivity extends BaseActivity implements View.OnClickListener {
    /**
     * Static, so every instance of this activity shares it; set by bicycleConnection when the
     * service binds, and nulled on disconnect of the binding or in releaseBicycleService.
     */
    public static BicycleBluetoothService bicycleService;
    /**
     * Static like bicycleService; set by heartConnection and nulled by its disconnect callback or
     * destoryHeartBlueToothService.
     */
    public static HeartBluetoothService heartService;
    /**
     * Commands are hex byte pairs separated by single spaces, which is the form sendCommand
     * parses. The same text is searched for in incoming frames to clear awaitingAck.
     */
    public final String stopCommandB = "BB 05 01 01 01 55";
    public final String stopCommandA = "AA 05 01 01 01 55";
    /**
     * Start commands sent by the toggle button: A while toggleOn is true, B otherwise.
     */
    public final String startCommandA = "15 55 04 55";
    public final String startCommandB = "15 55 05 55";
    public BluetoothAdapter bluetoothAdapter;
    /**
     * Created only in initBicycleBLE when the device reports BLE support. The RSSI tickers and
     * sendCommand's retries post onto it, and initHeartBLE returns early while it is null.
     */
    public Handler handler;
    public String deviceAddress;
    /**
     * Starts empty and is replaced by the stored heart address in initHeartBLE;
     * destoryHeartBlueToothService sets it to null.
     */
    public String heartAddress = "";
    /**
     * Gates sendCommand and the start button; set true by the connect broadcast and by every data
     * frame, false by the disconnect broadcast.
     */
    public boolean bicycleConnected = false;
    public boolean heartConnected = false;
    /**
     * Set once interruptDialog has shown its dialog; nothing in this class sets it back, so that
     * dialog appears at most once per activity instance.
     */
    public boolean dialogShown = false;
    JSONObject paramsJson;
    /**
     * Formats the seconds column of each record line with one decimal, for example 12.34 becomes
     * "12.3".
     */
    DecimalFormat decimalFormat = new DecimalFormat("#####0.0");
    /**
     * Parsed with Double.parseDouble when the bean is built, so it must stay numeric text;
     * resetSport sets it to "0.0".
     */
    String calorieValue = "0.00";

    /**
     * 0 is free mode, 1 counts toward a target count, 2 counts down a target time; set in onCreate
     * from the "type" extra.
     */
    int sportMode = 0;
    ImageView connectIcon;
    ImageView navIcon;
    /**
     * Holds the formatted speed-derived value from each frame; it is shown in the calorie view and
     * the notification.
     */
    String distanceValue = "0";
    String kcalValue = "0";
    String timeValue = "0";
    String speedValue = "0.0";

    /**
     * Read from frame tokens 9 to 11 and divided by 10 in handleBicycleData.
     */
    double averageSpeed;
    /**
     * 0 when idle, 1 while a session runs; data frames are only handled while it is 1.
     */
    int sportState = 0;
    //规定目标 次数 s
    int targetValue = 1;
    SpeechHelper toaster;
    Animation rotateAnimation;
    private TextView mainText;
    private TextView distanceText;
    private TextView heartRateText;
    private TextView calorieText;
    private TextView timeText;
    private TextView spinView;
    private TextView startButton;
    private TextView statusText;
    ImageView modeIcon;
    private TextView goalLabel;
    private TextView modeLabel;
    private BluetoothGattCharacteristic writeCharacteristic;
    private BluetoothGattCharacteristic notifyCharacteristic;

    private BluetoothGattCharacteristic heartNotifyCharacteristic;
    private BluetoothGattCharacteristic heartWriteCharacteristic;

    /**
     * Rebuilt on each service discovery, holding one list of characteristics per GATT service.
     */
    private ArrayList<ArrayList<BluetoothGattCharacteristic>> notifyCharacteristics = new ArrayList<>();
    /**
     * False makes sendCommand parse hex text into bytes; true writes the string's own bytes.
     */
    boolean rawWrite = false;

    boolean firstRun = true;
    int heartRate = 0;
    boolean heartWarmed = false;
    /**
     * Wall-clock millis of the previous accumulateZoneTime tick, used to get the interval between
     * frames.
     */
    long lastTickTime = 0;
    /**
     * Taken from frame tokens 7 and 8 as minutes and seconds, so it follows the device's clock and
     * not this activity's.
     */
    int elapsedSeconds = 0;
    /**
     * Running sum and count of positive heart samples, giving averageHeart as integer division of
     * the two.
     */
    long heartSum = 0;
    int heartSampleCount = 0;
    /**
     * One CSV line per accepted frame, in the form seconds,frequency,count,heart; cleared when a
     * session starts.
     */
    ArrayList<String> recordLines = new ArrayList<>();
    /**
     * The five zone fields add up the seconds between frames, chosen by which fraction of
     * maxHeartRate the current heart rate falls in.
     */
    double warmUpSeconds = 0;
    double hiitSeconds = 0;
    double haveSeconds = 0;
    double noSeconds = 0;
    double maxSeconds = 0;
    /**
     * Highest per-minute frequency seen this session, updated each tick from currentFrequency.
     */
    int maxFrequency = 0;
    int averageHeart = 0;
    int maxHeart = 0;
    int heartZone = 0;
    /**
     * Read from frame tokens 5 and 6; zeroed by resetSport and when a stop command is matched.
     */
    int motionCount;
    int pendingCount = 0;
    /**
     * Only 0 lets the connect icon reconnect; nothing in this class changes it.
     */
    int connectFlag = 0;
    /**
     * Set from frame token 12 when token 15 is 23, and flipped by each tap on the toggle view.
     */
    boolean toggleOn = false;
    double averagePull = 0;
    double haveRatio = 0;
    double sumMileage = 0;
    int trainGrade;
    int trainPressure;
    int currentFrequency = 0;
    int unusedCounter = 0;
    /**
     * Replaced in onCreate by AvatarUtils.getAvatarSize(); the zone limits in accumulateZoneTime
     * are fractions of it.
     */
    int maxHeartRate = 160;
    String heartParam = "";
    String recordData = "";
    /**
     * Millis when the start button began the session; saveSportRecord sends it in seconds.
     */
    long startTime = 0;
    /**
     * These three are written on the upload thread before resultHandler gets message 1, which
     * reads them to open the result page.
     */
    String resultUrl = "";
    String shareContent = "";
    boolean oneKeySend = false;
    /**
     * On binding, initializes the service and connects to deviceAddress, so initBicycleBLE must
     * set the address before it calls bindService.
     */
    private ServiceConnection bicycleConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            bicycleService = ((BicycleBluetoothService.BicycleBinder) iBinder).getService();
            bicycleService.initialize();
            bicycleService.connect(deviceAddress);

        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            bicycleService = null;
        }
    };
    /**
     * Handles the four bicycle actions that makeGattUpdateIntentFilter registers: connect,
     * disconnect, services discovered and data.
     */
    private BroadcastReceiver bicycleReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.ant.bluetooth.bicycle.ACTION_GATT_CONNECTED".equals(action)) {
                bicycleConnected = true;
                connectIcon.setImageResource(R.drawable.lancounnection);
                statusText.setText("");
                DebugLog.log(bicycleConnected + " ble   186186  isStart: ");
            } else if ("com.ant.bluetooth.bicycle.ACTION_GATT_DISCONNECTED".equals(action)) {
                bicycleConnected = false;
                statusText.setText(getResources().getString((R.string.device_disconnected)));
                connectIcon.setImageResource(R.drawable.lanprimary);

                DebugLog.log("370  @@@@@@@@@@!!!blebleble  666666666  onDestroy");
                // Ends a running session. Since bicycleConnected is already false, stopSport's
                // commands are not written, but the record is still saved with an upload attempt.
                stopSport();

                // Tries to switch the adapter back on; a missing manager or adapter only prints
                // the exception.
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
                    // An exception here, for example when the service is null, is only printed and
                    // the characteristics stay as they were.
                    displayGattServices(bicycleService.getServices());
                } catch (Exception e) {
                    e.printStackTrace();
                }


            } else if ("com.ant.bluetooth.bicycle.ACTION_DATA_AVAILABLE".equals(action)) {
                // Every data frame marks the link as up, even without a prior connect broadcast.
                bicycleConnected = true;
                final String value = intent.getStringExtra("com.ant.bluetooth.bicycle.EXTRA_DATA");
                String allData = value;
                // Splits the frame on single spaces, so each element is one hex byte token for
                // getAnInt.
                final String[] allDataArr = allData.split(" ");
                DebugLog.log("2345:  " + allData);
                if (sportState == 1) {
                    // After a stop command was sent, a frame that contains either stop command
                    // counts as the answer: the flag is cleared, the count is zeroed and the frame
                    // is dropped.
                    if (awaitingAck) {
                        if (allData.contains(stopCommandB) || allData.contains(stopCommandA)) {
                            awaitingAck = false;
                            motionCount = 0;
                            return;
                        }

                        // Any other frame triggers a resend of both stop commands, which arms
                        // awaitingAck again; the frame is still handled below.
                        sendCommand(stopCommandA);
                        sendCommand(stopCommandB);

                    }
                    handleBicycleData(allDataArr);
                }
            }
        }
    };
    boolean awaitingAck = false;
    private final String nameKey = "NAME";
    private final String uuidKey = "UUID";
    /**
     * Reads the RSSI every 200 ms and reposts itself until onDestroy removes it; with no service
     * bound it only reposts.
     */
    Runnable bicycleTicker = new Runnable() {
        @Override
        public void run() {
            if (bicycleService != null) {
                bicycleService.readRssi();
            }
            handler.postDelayed(this, 200);
        }
    };
    private ServiceConnection heartConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            heartService = ((HeartBluetoothService.HeartBinder) iBinder).getService();
            heartService.initialize();
            // An empty address passes this check and is handed to connect as it is.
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
     * Handles the heart actions from heartIntentFilter, tracking the link state and the latest
     * heart rate.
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
                final String value = intent.getStringExtra("com.bluetooth.yej.heart.EXTRA_DATA");
                String allData = value.trim();
                // The payload must be a plain decimal number; any other text throws
                // NumberFormatException, which is not caught here.
                heartRate = Integer.parseInt(allData);
                DebugLog.log("sssssss " + heartRate);
                // Shows the trimmed text as received, not the parsed int.
                setHeartText((allData));

            }
        }
    };
    private ArrayList<ArrayList<BluetoothGattCharacteristic>> heartCharacteristics = new ArrayList<>();
    Runnable heartTicker = new Runnable() {
        @Override
        public void run() {
            if (heartService != null) {
                heartService.readRssi();
            }
            handler.postDelayed(this, 200);
        }
    };
    private Typeface typeface;
    /**
     * Created on the main thread as a field, so its messages run there. Message 0 just closes the
     * activity; message 1 opens the result page with the values the upload thread set, then
     * closes.
     */
    Handler resultHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 0:
                    finish();
                    break;
                case 1:
                    startActivity(new Intent(HulaBleActivity.this, DetailWebSportActivity.class)
                            .putExtra("title", getResources().getString(R.string.sport_result))
                            .putExtra("content", shareContent)
                            .putExtra("oneKeySend", oneKeySend)
                            .putExtra("url", resultUrl));
                    finish();
                    break;
            }
        }
    };
    TextView toggleView;

    /**
     * Reads the stored address first, because bicycleConnection uses it as soon as the service
     * binds. Any exception is only printed and leaves handler null, which later stops
     * initHeartBLE.
     */
    private void initBicycleBLE() {
        deviceAddress = SettingsStore.getInstance().getHulaBLEAdress();
        DebugLog.log(deviceAddress + "   #####   ");
        try {
            if (!getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
                Toast.makeText(this, R.string.ble_not_supported, Toast.LENGTH_SHORT).show();

            } else {
                // Turns the adapter on without asking the user before binding the service.
                BluetoothAdapter.getDefaultAdapter().enable();
                bindService(new Intent(this, BicycleBluetoothService.class), bicycleConnection, BIND_AUTO_CREATE);
                handler = new Handler();
                handler.postDelayed(bicycleTicker, 200);
                registerAppReceiver(bicycleReceiver, makeGattUpdateIntentFilter());
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void initViews() {
        // The title bar's back action follows the same rule as the back key: confirm while
        // running, close otherwise.
        TitleBar titleBar = new TitleBar(this, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (sportState == 1) {
                    showExitDialog();
                } else {
                    finish();
                }
            }
        }, null);
        titleBar.setLeftIcon(R.drawable.return_gray);

        titleBar.setTitle(getString(R.string.hula_ring));

        startButton = (TextView) findViewById(R.id.hula_start);
        statusText = (TextView) findViewById(R.id.hula_statue);

        findViewById(R.id.navigate_image).setOnClickListener(this);

        findViewById(R.id.live_image).setOnClickListener(this);

        connectIcon = (ImageView) findViewById(R.id.hula_connection);
        toggleView = (TextView) findViewById(R.id.hula_toggle);
        toggleView.setOnClickListener(this);

        navIcon = (ImageView) findViewById(R.id.navigate_image);

        connectIcon.setOnClickListener(this);

        mainText = (TextView) findViewById(R.id.hula_number);
        spinView = (TextView) findViewById(R.id.hula_spin);
        rotateAnimation = AnimationUtils.loadAnimation(this, R.anim.play_spin_animation);
        LinearInterpolator lin = new LinearInterpolator();
        rotateAnimation.setInterpolator(lin);

        goalLabel = (TextView) findViewById(R.id.hula_goal_data);
        modeIcon = (ImageView) findViewById(R.id.hula_goal_icon);
        modeLabel = (TextView) findViewById(R.id.hula_goal_name);
        // Time mode gets the time labels and clock icon; count and free mode share the other
        // labels.
        if (sportMode == 2) {
            //计时模式
            goalLabel.setText(getString(R.string.goal_time));
            modeLabel.setText(getString(R.string.goal_time_name));
            modeIcon.setBackgroundResource(R.drawable.clock_icon);
        } else {
            goalLabel.setText(getString(R.string.freestyle));
            modeLabel.setText(getString(R.string.goal_time));
            modeIcon.setBackgroundResource(R.drawable.count_icon);

        }
        timeText = (TextView) findViewById(R.id.time);
        distanceText = (TextView) findViewById(R.id.distance);
        heartRateText = (TextView) findViewById(R.id.heart_rate);
        heartRateText.setOnClickListener(this);

        calorieText = (TextView) findViewById(R.id.calorie);

        startButton.setOnClickListener(this);

        typeface = Typeface.createFromAsset(getAssets(), "fonts/DINCond-Bold.otf");
        mainText.setTypeface(typeface);
        timeText.setTypeface(typeface);
        distanceText.setTypeface(typeface);
        heartRateText.setTypeface(typeface);
        calorieText.setTypeface(typeface);

        // Placeholder readouts until the first frame arrives; "-" shows as "-Bpm".
        setCalorieText("0.0");
        setDistanceText("0.00");
        setHeartText("-");
        if (sportMode == 2) {
            // For a time target of 300 s this passes 5 to padLong and 0 to padInt, showing the
            // countdown start.
            mainText.setText(AppUtils.padLong(targetValue / 60) + ":" + AppUtils.padInt(targetValue % 60));
            setTimeText("0");
        } else if (sportMode == 1) {
            mainText.setText(targetValue + "");
            setTimeText("00:00");
        }

    }


    /**
     * Does nothing when idle, so of the several callers (disconnect, target reached, exit dialog,
     * start button, onDestroy) only the first acts for a session.
     */
    private void stopSport() {
        DebugLog.log("EEEEEEEEEEEWWW111   " + sportState + "   ");
        if (sportState != 0) {
            spinView.clearAnimation();
            clearSportNotice();
            sportState = 0;

            // These stop commands arm awaitingAck when the link is up.
            sendCommand(stopCommandA);
            sendCommand(stopCommandB);
            startButton.setText(getResources().getString(R.string.Start));
            startButton.setBackgroundResource(R.drawable.button_shape_bg);
            // The save must come before resetSport, because it reads motionCount, elapsedSeconds
            // and the zone totals that the reset clears. alert=true makes it upload and show the
            // too-few toast.
            saveSportRecord(true);
            resetSport();
        }
    }

    /**
     * Shows the notification only when the float ball setting is on, with zeroed starting values.
     */
    private void showSportNotice() {
        if (SettingsStore.getInstance().isFloatBallStatus()) {
            NotificationHelper.getInstance().show(this);
            NotificationHelper.getInstance().updateContent(getString(R.string.sport_frequency) + "0" + "\n" + getString(R.string.calorie) + "0" + "\n"
                    + getString(R.string.countdown) + "00:00");
        }
    }

    private void clearSportNotice() {
        if (SettingsStore.getInstance().isFloatBallStatus()) {
            NotificationHelper.getInstance().hide();
            NotificationHelper.getInstance().updateContent("");
        }
    }

    /**
     * Builds the session record from the current counters. alert=true uploads and may finish the
     * activity; false only stores a snapshot, as the periodic saves from handleBicycleData do.
     */
    private void saveSportRecord(boolean alert) {
        int total = motionCount;
        // Sessions of 20 or fewer counts are not saved; only the final save shows the toast.
        if (total <= 20) {
            if (alert) {
                AppUtils.showToastThrottled(getResources().getString(R.string.too_few_detail));
            }
            return;
        }
        int duration = elapsedSeconds;
        // Counts per minute over the whole session. For example 100 counts in 50 s gives 120. With
        // duration 0 the float division gives infinity, which casts to Integer.MAX_VALUE and so
        // hits the 240 limit below.
        int freq = (int) (total * 1f / duration * 60f);
        if (freq >= 240) {
            AppUtils.showToastThrottled(getString(R.string.motion_halfminute));
            return;
        }
        try {
            // Without a heart link the zone is 0, and the mileage and calorie terms from
            // SportDataUploader are summed, multiplied by 5 and also used as haveRatio.
            if (!heartConnected) {
                heartZone = 0;
                double sumMil = SportDataUploader.calcMileage(duration, "10", 0.6);
                double sum = SportDataUploader.calcCalorie(freq, "10", 0.4);
                sumMileage = sum + sumMil;
                sumMileage *= 5;
                haveRatio = sumMileage;

            } else {
                JSONObject paramsObj = new JSONObject();
                double cooldown = warmUpSeconds;
                double warmUp = hiitSeconds;
                double training = haveSeconds;
                double fatBurn = noSeconds;
                double pressure = maxSeconds;
                paramsObj.put("warmUp", warmUpSeconds);
                paramsObj.put("hiit", hiitSeconds);
                paramsObj.put("have", haveSeconds);
                paramsObj.put("no", noSeconds);
                paramsObj.put("max", maxSeconds);
                paramsJson = paramsObj;
                double sumTime = cooldown + warmUp + training + fatBurn + pressure;
                // Percentage of zone time spent in haveSeconds; 30 s out of 120 s gives 25.0. With
                // no zone time haveRatio keeps its old value.
                if (sumTime > 0) {
                    haveRatio = training * 1.0 / sumTime * 100;
                }
                double heartMileage = 0;
                // The highest zone with any time sets heartZone from 5 down to 1, along with its
                // added term. No zone time at all still gives zone 1.
                if (pressure != 0) {
                    heartZone = 5;
                    heartMileage = 0.4;
                } else if (fatBurn != 0) {
                    heartZone = 4;
                    heartMileage = 0.36000000000000004;
                } else if (training != 0) {
                    heartZone = 3;
                    heartMileage = 0.32000000000000006;
                } else if (warmUp != 0) {
                    heartZone = 2;
                    heartMileage = 0.27999999999999997;
                } else if (cooldown != 0) {
                    heartZone = 1;
                    heartMileage = 0.16000000000000003;
                } else {
                    heartZone = 1;
                    heartMileage = 0.16000000000000003;
                }
                double sumMil = SportDataUploader.calcMileage(duration, "10", 0.3);
                double sum = SportDataUploader.calcCalorie(freq, "10", 0.3);
                // Same sum as the branch without heart, but with different weights and the zone
                // term added before multiplying by 5.
                sumMileage = sum + sumMil + heartMileage;
                sumMileage *= 5;
            }
        } catch (JSONException e1) {
            e1.printStackTrace();
        }

        recordData = "";
        // With heart data every line is kept whole. Otherwise each line loses its last column,
        // the heart rate. Lines are joined
        // with "\n" and have no trailing newline.
        if (heartWarmed) {

            // The heart flag decides the third argument of buildParamJson as well as whether the
            // heart column is kept.
            heartParam = SportDataUploader.buildParamJson(0.15, 0, 3, 0, 0);
            for (int i = 0; i < recordLines.size(); i++) {
                if (i == recordLines.size() - 1)
                    recordData += recordLines.get(i);
                else
                    recordData += recordLines.get(i) + "\n";
            }


        } else {
            heartParam = SportDataUploader.buildParamJson(0.15, 0, 0, 0, 0);
            for (int i = 0; i < recordLines.size(); i++) {
                String tempLine = recordLines.get(i);
                if (i == recordLines.size() - 1)
                    recordData += tempLine.substring(0, tempLine.lastIndexOf(','));
                else
                    recordData += tempLine.substring(0, tempLine.lastIndexOf(',')) + "\n";
            }
        }

        // startTime is turned from millis into seconds to match the end time from
        // DateUtils.getCurrentUnixSeconds().
        DetailSportBean sportData = new DetailSportBean(1, "10", getString(R.string.hula_device_name), motionCount, averagePull, elapsedSeconds, freq, maxFrequency, recordData, averageHeart, maxHeart
                , paramsJson, Double.parseDouble(calorieValue), averageSpeed, haveRatio, heartZone, sumMileage, trainGrade, trainPressure, startTime / 1000L, DateUtils.getCurrentUnixSeconds()
                , heartParam);
        uploadSportRecord(sportData, alert);


    }

    /**
     * The value part is 25 dp and the three-letter unit 15 dp; for "72" the text is "72Bpm", spans
     * 0 to 2 and 2 to 5.
     */
    public void setHeartText(String data) {
        SpannableString ss = new SpannableString(data + "Bpm");
        ss.setSpan(new AbsoluteSizeSpan(25, true), 0, ss.length() - 3, Spanned.SPAN_INCLUSIVE_INCLUSIVE);
        ss.setSpan(new AbsoluteSizeSpan(15, true), ss.length() - 3, ss.length(), Spanned.SPAN_EXCLUSIVE_INCLUSIVE);
        heartRateText.setText(ss);
    }

    @SuppressLint("NewApi")
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
    private void displayGattServices(List<BluetoothGattService> gattServices) {
        if (gattServices == null) return;
        String uuid = null;
        final String unknownServiceString = getResources().getString(R.string.unknown_service);
        final String unknownCharaString = getResources().getString(R.string.unknown_characteristic);
        ArrayList<HashMap<String, String>> gattServiceData = new ArrayList<HashMap<String, String>>();
        ArrayList<ArrayList<HashMap<String, String>>> gattCharacteristicData
                = new ArrayList<ArrayList<HashMap<String, String>>>();
        // Replaced on each discovery, so characteristics from an earlier connection are dropped.
        notifyCharacteristics = new ArrayList<ArrayList<BluetoothGattCharacteristic>>();

        // Loops through available GATT Services.
        for (BluetoothGattService gattService : gattServices) {
            HashMap<String, String> currentServiceData = new HashMap<String, String>();
            uuid = gattService.getUuid().toString();
            currentServiceData.put(nameKey, BicycleUuidNames.lookup(uuid, unknownServiceString));
            currentServiceData.put(uuidKey, uuid);
            gattServiceData.add(currentServiceData);

            ArrayList<HashMap<String, String>> gattCharacteristicGroupData =
                    new ArrayList();
            List<BluetoothGattCharacteristic> gattCharacteristics =
                    gattService.getCharacteristics();
            ArrayList<BluetoothGattCharacteristic> charas =
                    new ArrayList<BluetoothGattCharacteristic>();

            // Loops through available Characteristics.
            for (BluetoothGattCharacteristic gattCharacteristic : gattCharacteristics) { //通知特征的uuid...或8、4
                charas.add(gattCharacteristic);
                HashMap<String, String> currentCharaData = new HashMap<String, String>();
                uuid = gattCharacteristic.getUuid().toString();

                currentCharaData.put(nameKey, BicycleUuidNames.lookup(uuid, unknownCharaString));
                currentCharaData.put(uuidKey, uuid);
                gattCharacteristicGroupData.add(currentCharaData);
                int charaProp = gattCharacteristic.getProperties();
                // Matches either notify UUID, ignoring case; if both are present, the later one
                // found replaces the earlier and notifications are enabled on each.
                if ((charaProp & BluetoothGattCharacteristic.PROPERTY_NOTIFY) > 0) {
                    // 通知
                    if (gattCharacteristic.getUuid().toString().compareToIgnoreCase(BicycleUuidNames.NOTIFY_UUID) == 0
                            || gattCharacteristic.getUuid().toString().compareToIgnoreCase(BicycleUuidNames.NOTIFY_UUID_ALT) == 0) {
                        notifyCharacteristic = gattCharacteristic;

                        bicycleService.setNotification(notifyCharacteristic, true);
                    }
                }
                // Accepts either write property. The last matching characteristic found becomes
                // the target of sendCommand.
                if ((charaProp & BluetoothGattCharacteristic.PROPERTY_WRITE) > 0 || (charaProp & BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE) > 0) {

                    if (gattCharacteristic.getUuid().toString().compareToIgnoreCase(BicycleUuidNames.WRITE_UUID) == 0
                            || gattCharacteristic.getUuid().toString().compareToIgnoreCase(BicycleUuidNames.WRITE_UUID_ALT) == 0) {
                        writeCharacteristic = gattCharacteristic;


                    }
                }
            }

            notifyCharacteristics.add(charas);
            gattCharacteristicData.add(gattCharacteristicGroupData);

        }
    }

    @SuppressLint("NewApi")
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
    private void displayHeartGattServices(List<BluetoothGattService> gattServices) {
        if (gattServices == null) return;
        String uuid = null;
        final String unknownServiceString = getResources().getString(R.string.unknown_service);
        final String unknownCharaString = getResources().getString(R.string.unknown_characteristic);
        ArrayList<HashMap<String, String>> gattServiceData = new ArrayList<HashMap<String, String>>();
        ArrayList<ArrayList<HashMap<String, String>>> gattCharacteristicData
                = new ArrayList<ArrayList<HashMap<String, String>>>();
        heartCharacteristics = new ArrayList<ArrayList<BluetoothGattCharacteristic>>();

        // Loops through available GATT Services.
        for (BluetoothGattService gattService : gattServices) {
            HashMap<String, String> currentServiceData = new HashMap<String, String>();
            uuid = gattService.getUuid().toString();
            currentServiceData.put(nameKey, HeartGattUuids.lookup(uuid, unknownServiceString));
            currentServiceData.put(uuidKey, uuid);
            gattServiceData.add(currentServiceData);

            ArrayList<HashMap<String, String>> gattCharacteristicGroupData =
                    new ArrayList();
            List<BluetoothGattCharacteristic> gattCharacteristics =
                    gattService.getCharacteristics();
            ArrayList<BluetoothGattCharacteristic> charas =
                    new ArrayList<BluetoothGattCharacteristic>();

            // Loops through available Characteristics.
            for (BluetoothGattCharacteristic gattCharacteristic : gattCharacteristics) { //通知特征的uuid...或8、4
                charas.add(gattCharacteristic);
                HashMap<String, String> currentCharaData = new HashMap<String, String>();
                uuid = gattCharacteristic.getUuid().toString();

                currentCharaData.put(nameKey, HeartGattUuids.lookup(uuid, unknownCharaString));
                currentCharaData.put(uuidKey, uuid);
                gattCharacteristicGroupData.add(currentCharaData);
                int charaProp = gattCharacteristic.getProperties();
                if ((charaProp & BluetoothGattCharacteristic.PROPERTY_NOTIFY) > 0) {
                    // 通知
                    if (gattCharacteristic.getUuid().toString().compareToIgnoreCase(HeartGattUuids.NOTIFY_UUID) == 0) {
                        heartNotifyCharacteristic = gattCharacteristic;

                        heartService.setNotification(heartNotifyCharacteristic, true);
                    }
                }
                if ((charaProp & BluetoothGattCharacteristic.PROPERTY_WRITE) > 0 || (charaProp & BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE) > 0) {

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
     * Converts one hex token through NumberBaseUtils and parses the result as a decimal int; an
     * index past the array end throws.
     */
    private int getAnInt(String[] allDataArr, int index) {
        String s = allDataArr[index];
        s = NumberBaseUtils.convertToDecimal(s, 16);
        return Integer.parseInt(s);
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
     * Needs the handler made by initBicycleBLE, so it must run after it; if BLE was not set up,
     * the heart service is never bound.
     */
    private void initHeartBLE() {
        heartAddress = SettingsStore.getInstance().getHeartBleAdress();
        if (handler == null) return;
        bindService(new Intent(this, HeartBluetoothService.class), heartConnection, BIND_AUTO_CREATE);
        handler.postDelayed(heartTicker, 200);
        registerAppReceiver(heartReceiver, heartIntentFilter());
    }

    /**
     * From API 33 the receiver is registered as not exported, so only broadcasts from inside this
     * app reach it.
     */
    private void registerAppReceiver(BroadcastReceiver receiver, IntentFilter filter) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(receiver, filter);
        }
    }

    private IntentFilter makeGattUpdateIntentFilter() {
        final IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.ant.bluetooth.bicycle.ACTION_GATT_CONNECTED");
        intentFilter.addAction("com.ant.bluetooth.bicycle.ACTION_GATT_DISCONNECTED");
        intentFilter.addAction("com.ant.bluetooth.bicycle.ACTION_GATT_SERVICES_DISCOVERED");
        intentFilter.addAction("com.ant.bluetooth.bicycle.ACTION_DATA_AVAILABLE");
        return intentFilter;
    }

    /**
     * Sends stop commands again, restores the mode's starting readouts and zeroes every session
     * counter. heartWarmed and recordLines are left as they are.
     */
    private void resetSport() {
        sendCommand(stopCommandA);
        sendCommand(stopCommandB);
        elapsedSeconds = 0;
        motionCount = 0;
        if (sportMode == 2) {
            mainText.setText(AppUtils.padLong(targetValue / 60) + ":" + AppUtils.padInt(targetValue % 60));
            setTimeText("0");
        } else if (sportMode == 1) {
            mainText.setText(targetValue + "");
            setTimeText("00:00");
        } else {
            mainText.setText("0");
            setTimeText("00:00");
        }
        setCalorieText("0.0");
        setDistanceText("0.00");
        setHeartText("-");
        calorieValue = "0.0";
        distanceValue = "0.0";
        elapsedSeconds = 0;
        motionCount = 0;
        heartSum = 0;
        heartSampleCount = 0;
        lastTickTime = 0;
        warmUpSeconds = 0;
        hiitSeconds = 0;
        haveSeconds = 0;
        noSeconds = 0;
        maxSeconds = 0;
        maxFrequency = 0;
        averageHeart = 0;
        maxHeart = 0;
        heartZone = 0;
        averagePull = 0;
        haveRatio = 0;
        sumMileage = 0;

        // Zeroing lastCount keeps the first tick of the next session from measuring its count step
        // against the previous session's total.
        lastCount = 0;
    }

    int lastCount = 0;

    /**
     * Frames with fewer than 20 tokens are ignored. Accepted frames drive the displays, target
     * checks, zone timing and the snapshot every 5 s.
     */
    private void handleBicycleData(final String[] allDataArr) {
        if (allDataArr.length < 20) {
            return;
        }
        DebugLog.log("cccccc  " + ((getAnInt(allDataArr, 3) + getAnInt(allDataArr, 11) + getAnInt(allDataArr, 10)) % 7 + (getAnInt(allDataArr, 9) + getAnInt(allDataArr, 17)) % 2
                + (getAnInt(allDataArr, 5) + 136) % 23) + "    " + getAnInt(allDataArr, 18));

        // Token 18 must equal a value computed from other tokens. For example, tokens 3, 11 and 10
        // as 1, 2 and 4 give 7 % 7 = 0; tokens 9 and 17 as 1 and 0 give 1; token 5 as 0 gives 136
        // % 23 = 21. Token 18 must then be 22. Otherwise the interrupt dialog is shown.
        if (((getAnInt(allDataArr, 3) + getAnInt(allDataArr, 11) + getAnInt(allDataArr, 10)) % 7 + (getAnInt(allDataArr, 9) + getAnInt(allDataArr, 17)) % 2
                + (getAnInt(allDataArr, 5) + 136) % 23) == getAnInt(allDataArr, 18)) {
            // Token 15 equal to 23 shows the toggle, and token 12 equal to 1 picks its icon; any
            // other token 15 hides it.
            if (getAnInt(allDataArr, 15) == 23) {
                toggleOn = true;
                toggleView.setVisibility(View.VISIBLE);
                if (getAnInt(allDataArr, 12) == 1) {
                    toggleOn = true;
                    Drawable drawable = getResources().getDrawable(R.drawable.duiqi);
                    drawable.setBounds(0, 0, drawable.getMinimumWidth(), drawable.getMinimumHeight());
                    toggleView.setCompoundDrawables(drawable, null, null, null);
                } else {
                    toggleOn = false;
                    Drawable drawable = getResources().getDrawable(R.drawable.duiqi1);
                    drawable.setBounds(0, 0, drawable.getMinimumWidth(), drawable.getMinimumHeight());
                    toggleView.setCompoundDrawables(drawable, null, null, null);
                }
            } else {
                toggleOn = false;
                toggleView.setVisibility(View.GONE);
            }
            // Two tokens joined into one hex number: "01" and "2C" give 0x012C, so motionCount is
            // 300.
            String motion = allDataArr[5] + allDataArr[6];

            String motionS = NumberBaseUtils.convertToDecimal(motion, 16);
            motionCount = Integer.parseInt(motionS);


            // Three tokens joined: "00", "04" and "D2" give 1234, so averageSpeed is 123.4 and the
            // calorie view shows the formatted 123.4.
            String speed = allDataArr[9] + allDataArr[10] + allDataArr[11];
            speed = NumberBaseUtils.convertToDecimal(speed, 16);
            averageSpeed = Double.parseDouble(speed) / 10;
            distanceValue = AppUtils.oneDecimalFormat.format(averageSpeed);
            setCalorieText(distanceValue);

            String minute = allDataArr[7];
            String second = allDataArr[8];
            minute = NumberBaseUtils.convertToDecimal(minute, 16);
            second = NumberBaseUtils.convertToDecimal(second, 16);
            // Token 7 is minutes and token 8 is seconds: "02" and "1E" give 2 × 60 + 30 = 150.
            elapsedSeconds = Integer.parseInt(minute) * 60 + Integer.parseInt(second);
            DebugLog.log(targetValue + "   2345: " + elapsedSeconds + "   ");
            // Reaching the target stops and saves the session and returns before the displays and
            // the notification are refreshed.
            if (sportMode == 2) {
                if (targetValue - elapsedSeconds <= 0) {
                    toaster.speak("目标已完成");
                    DebugLog.log("370  @@@@@@@@@@!!!blebleble  555555555555  onDestroy");
                    stopSport();
                    clearSportNotice();
                    return;
                }
            } else if (sportMode == 1) {
                if (targetValue - motionCount <= 0) {
                    toaster.speak("目标已完成");
                    // Count mode clamps the count to the target before stopping, so the saved
                    // record reports exactly the target.
                    motionCount = targetValue;
                    DebugLog.log("370  @@@@@@@@@@!!!blebleble  4444444444444  onDestroy");
                    stopSport();
                    clearSportNotice();
                    return;
                }
            }

            // Time mode shows the count in the time view and a countdown as the main number; count
            // mode shows the remaining count; free mode shows the count.
            if (sportMode == 2) {

                setTimeText(motionCount + "");
                mainText.setText(AppUtils.padLong((targetValue - elapsedSeconds) / 60) + ":" + AppUtils.padInt((targetValue - elapsedSeconds) % 60));

            } else if (sportMode == 1) {
                mainText.setText((targetValue - motionCount) + "");

                setTimeText(AppUtils.padLong(Integer.parseInt(NumberBaseUtils.convertToDecimal(allDataArr[7], 16)))
                        + ":" + AppUtils.padInt(Integer.parseInt(NumberBaseUtils.convertToDecimal(allDataArr[8], 16))));
            } else {
                mainText.setText(motionCount + "");

                setTimeText(AppUtils.padLong(Integer.parseInt(NumberBaseUtils.convertToDecimal(allDataArr[7], 16))) + ":" + AppUtils.padInt(Integer.parseInt(NumberBaseUtils.convertToDecimal(allDataArr[8], 16))));
            }
            accumulateZoneTime();

        } else {
            // A frame that fails the check only triggers the dialog. The notification below is
            // still refreshed with the last good values.
            interruptDialog(getString(R.string.interrupt_dialog));
        }

        if (sportMode == 2) {
            NotificationHelper.getInstance().updateContent(getString(R.string.sport_frequency) + motionCount + "\n" + getString(R.string.calorie)
                    + distanceValue + "\n" + getString(R.string.countdown) + AppUtils.padLong((targetValue - elapsedSeconds) / 60)
                    + ":" + AppUtils.padInt((targetValue - elapsedSeconds) % 60));
        } else if (sportMode == 1) {
            NotificationHelper.getInstance().updateContent(getString(R.string.sport_frequency) + (targetValue - motionCount) + "\n" + getString(R.string.calorie) + distanceValue + "\n"
                    + getString(R.string.countdown) + AppUtils.padLong(elapsedSeconds / 60) + ":" + AppUtils.padInt(elapsedSeconds % 60));
        } else {
            NotificationHelper.getInstance().updateContent(getString(R.string.sport_frequency) + motionCount + "\n" + getString(R.string.calorie)
                    + distanceValue + "\n" + getString(R.string.countdown) + AppUtils.padLong(elapsedSeconds / 60)
                    + ":" + AppUtils.padInt(elapsedSeconds % 60));
        }

        // Snapshots every fifth device second; several frames with the same second each save
        // again.
        if (elapsedSeconds > 0 && elapsedSeconds % 5 == 0) {
            saveSportRecord(false);
        }
    }

    /**
     * Called once per accepted frame. It derives the current frequency from the count step between
     * frames, appends a record line, and adds heart statistics once heartWarmed is set.
     */
    private void accumulateZoneTime() {
        // The first heart rate above 50 sets heartWarmed; nothing in this class sets it back to
        // false.
        if (heartRate > 50 && !heartWarmed) {
            heartWarmed = true;
        }
        long tempCircle;
        if (elapsedSeconds > 0) {
            //距离开始运动至今的时间  以秒为单位
            double elapsedTime = (DateUtils.getCurrentMillis() - startTime) * 0.001F;
            //距离上一次进入的时间间隔
            double diffTime = (DateUtils.getCurrentMillis() - lastTickTime) * 0.001F;
            lastTickTime = DateUtils.getCurrentMillis();

            // lastCount is updated here, so the later log line's motionCount - lastCount is always
            // 0.
            tempCircle = motionCount - lastCount;
            lastCount = motionCount;

            // A step of 1 to 4 counts over a positive interval sets a new frequency; otherwise the
            // previous value is kept. For example 2 counts in 0.8 s give 2 / 0.8 × 60 = 150.
            if (diffTime <= 0 || tempCircle >= 5 || tempCircle <= 0) {

            } else {
                currentFrequency = (int) (tempCircle * 1f / diffTime * 60);

                // Capped at 210 per minute.
                if (currentFrequency > 210)
                    currentFrequency = 210;
            }
            DebugLog.log("WWWWWEEEEEEEEEEEE  44444  tempCircle: " + tempCircle + "   tempTime: " + diffTime + "   " + (int) (tempCircle * 1f / diffTime * 60));

            //更新最快的频率
            if (currentFrequency > maxFrequency)
                maxFrequency = currentFrequency;

            // For example "12.5,150,30,0" when no heart rate has arrived; saveSportRecord may
            // strip the last column.
            recordLines.add(decimalFormat.format(elapsedTime) + "," + currentFrequency + "," + motionCount + "," + heartRate);

            if (heartWarmed) {
                DebugLog.log("EEEEEEEEEEEE666666  maxHeart: " + maxHeart + ",实时heart：" + heartRate);
                if (heartRate > maxHeart) {
                    maxHeart = heartRate;
                }
                DebugLog.log("EEEEEEEEEEEE666666  maxFrequency: " + maxFrequency + "," + (motionCount - lastCount));
                // Zero readings are left out of the average but still count toward the maximum and
                // zone checks.
                if (heartRate > 0) {
                    heartSum += heartRate;
                    heartSampleCount++;
                    averageHeart = (int) (heartSum / heartSampleCount);
                }
                // With maxHeartRate 160 the zone limits are 80, 96, 112, 128, 144 and 160. Each
                // zone is open below and closed above, and rates of 80 or less, or above 160, add
                // no time.
                if (heartRate > maxHeartRate * 0.5 && heartRate <= maxHeartRate * 0.6)
                    warmUpSeconds += diffTime;
                else if (heartRate > maxHeartRate * 0.6 && heartRate <= maxHeartRate * 0.7)
                    hiitSeconds += diffTime;
                else if (heartRate > maxHeartRate * 0.7 && heartRate <= maxHeartRate * 0.8)
                    haveSeconds += diffTime;
                else if (heartRate > maxHeartRate * 0.8 && heartRate <= maxHeartRate * 0.9)
                    noSeconds += diffTime;
                else if (heartRate > maxHeartRate * 0.9 && heartRate <= maxHeartRate * 1.0)
                    maxSeconds += diffTime;
            }

        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.heart_rate:
                // With no stored heart address the tap opens MallActivity; otherwise it reconnects
                // the heart sensor.
                if (SettingsStore.getInstance().getHeartBleAdress().equals("")) {
                    startActivity(new Intent(HulaBleActivity.this, MallActivity.class));
                } else
                    connectHeartDevice();
                break;
            case R.id.hula_connection:
                // Because connectFlag stays 0 here, each tap tries to connect again.
                if (connectFlag == 0)
                    connectDevice();
                break;
            case R.id.live_image:
                startActivity(new Intent(HulaBleActivity.this, LiveActivity.class));
                break;
            case R.id.navigate_image:
                startActivity(new Intent(HulaBleActivity.this, NavigationActivity.class));
                break;
            case R.id.hula_toggle:

                DebugLog.log(toggleOn + "333333");
                // The icon and the command follow the value before the flip: true sends
                // startCommandA, false sends startCommandB.
                if (toggleOn) {
                    Drawable drawable = getResources().getDrawable(R.drawable.duiqi1);
                    drawable.setBounds(0, 0, drawable.getMinimumWidth(), drawable.getMinimumHeight());
                    toggleView.setCompoundDrawables(drawable, null, null, null);

                    sendCommand(startCommandA);
                } else {
                    Drawable drawable = getResources().getDrawable(R.drawable.duiqi);
                    drawable.setBounds(0, 0, drawable.getMinimumWidth(), drawable.getMinimumHeight());
                    toggleView.setCompoundDrawables(drawable, null, null, null);

                    sendCommand(startCommandB);
                }
                toggleOn = !toggleOn;
                break;
            case R.id.hula_start:
                // Taps that ClickGuard reports as too fast only show a toast.
                if (ClickGuard.isFastClick()) {
                    AppUtils.showToastThrottled(getResources().getString(R.string.no_quickClick));
                    break;
                }
                if (bicycleConnected) {
                    if (sportState != 0) {
                        //停止
                        toaster.speak("运动结束");
                        DebugLog.log("370  @@@@@@@@@@!!!blebleble  22222222222  onDestroy");
                        stopSport();
                    } else {
                        // Both times start at the same instant, so the first tick's interval is
                        // measured from the start.
                        lastTickTime = startTime = DateUtils.getCurrentMillis();
                        spinView.startAnimation(rotateAnimation);
                        startButton.setText(getResources().getString(R.string.Pause));
                        toaster.speak("运动开始");
                        startButton.setBackgroundResource(R.drawable.btn);
                        elapsedSeconds = 0;
                        // Record lines from the last session are dropped only here, when a new one
                        // starts.
                        recordLines.clear();
                        recordData = "";
                        sportState = 1;
                        // These stop commands arm awaitingAck, so frames are only counted after
                        // the device answers with a stop command.
                        sendCommand(stopCommandA);
                        sendCommand(stopCommandB);

                        showSportNotice();
                    }
                } else {
                    // While not connected, the button only tries to reconnect both devices and
                    // shows a tip.
                    connectDevice();
                    AppUtils.showToastThrottled(getResources().getString((R.string.tips)));
                }
                break;
        }
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Keeps the screen on for the whole session.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON, WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_hula_ble);
        maxHeartRate = AvatarUtils.getAvatarSize();
        // Requires a "type" extra; without it the equals call throws. Values other than "count"
        // and "time" give free mode.
        if (getIntent().getStringExtra("type").equals("count")) {
            // 模式类型 1计次 2计时
            sportMode = 1;
            targetValue = 50 * SettingsStore.getInstance().getHulaCount();
        } else if (getIntent().getStringExtra("type").equals("time")) {
            sportMode = 2;
            targetValue = 60 * SettingsStore.getInstance().getHulaTime();
        } else {
            sportMode = 0;
            //自由模式
        }
        toaster = SpeechHelper.getInstance(getApplicationContext());
        // Views come first because the receivers write to them. The bicycle setup must come before
        // the heart setup, which needs its handler.
        initViews();
        initBicycleBLE();
        initHeartBLE();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        DebugLog.log("370  @@@@@@@@@@!!!blebleble  1111111  onDestroy");
        // The running session is stopped and saved while the services are still bound, before they
        // are released and the tickers removed.
        stopSport();
        releaseBicycleService();
        destoryHeartBlueToothService();
        if (handler != null) {
            handler.removeCallbacks(bicycleTicker);
            handler.removeCallbacks(heartTicker);
        }

    }


    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The back key is always consumed: while running it asks for confirmation, otherwise it
        // closes.
        if ((keyCode == KeyEvent.KEYCODE_BACK)) {
            if (sportState == 1)
                showExitDialog();
            else
                finish();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Writes a command only while bicycleConnected is true and a write characteristic is known;
     * otherwise the command is dropped without retry.
     */
    public void sendCommand(String sendData) {
        DebugLog.log("2345: " + sendData);

        if (bicycleConnected) {

            if (writeCharacteristic != null) {
                if (sendData.length() == 0)
                    return;
                //16进制
                if (!rawWrite) {
                    // One byte per three characters, rounding up: "AA 05 01 01 01 55" has 17
                    // characters, so 17 / 3 = 5 plus 1 gives 6 bytes.
                    int howManyNumbers = sendData.length() / 3;
                    if (sendData.length() % 3 != 0)
                        howManyNumbers++;
                    byte[] byteData = new byte[howManyNumbers];
                    int byteCount = 0;
                    for (int i = 0; i < sendData.length(); i += 3) {
                        String hexPair = "";
                        if (i + 2 > sendData.length())
                            hexPair = sendData.substring(i, sendData.length());
                        else
                            hexPair = sendData.substring(i, i + 2);
                        // Any token that is not hex drops the whole command, and nothing is
                        // written.
                        if (!is_hex_char(hexPair))
                            return;
                        // Guards the array bound when the loop would produce more tokens than the
                        // computed byte count.
                        if (byteCount >= byteData.length)
                            break;
                        byteData[byteCount] = (byte) Integer.parseInt(hexPair, 16);
                        byteCount++;
                    }
                    // A rejected write resends the full command 100 ms later through handler.
                    // This repeats until a write is accepted or bicycleConnected, the
                    // characteristic or the service no longer allows it.
                    if (writeCharacteristic != null && bicycleService != null && !bicycleService.writeCharacteristicWithResult(writeCharacteristic, byteData, "")) {
                        final String retryData = sendData;
                        handler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                sendCommand(retryData);
                            }
                        }, 100);
                    }
                }


                //Raw
                else {
                    // The raw path writes the string's default-charset bytes, with no result check
                    // or retry.
                    int count = sendData.length();
                    byte[] byteData = new byte[count];
                    byteData = sendData.getBytes();
                    bicycleService.writeCharacteristic(writeCharacteristic, byteData);
                }

            }

            // Any text containing a stop command arms awaitingAck, even when no write
            // characteristic is known yet.
            if (sendData.contains(stopCommandA) || sendData.contains(stopCommandB)) {
                awaitingAck = true;
            }
        }
    }

    /**
     * With a null service the exception is caught and only printed.
     */
    public void unConnectDevice() {
        try {
            bicycleService.disconnect();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Reconnects the bicycle only when it is down, then always tries the heart sensor too.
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
     * A null heartService throws inside the try, and the exception is only printed.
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

    public void unConnectHeartDevice() {
        try {
            if (heartService != null)
                heartService.disconnect();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Steps run in order inside one try, so a failure in an early step skips the rest, including
     * clearing the service and address.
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
     * Same order as the heart teardown: disconnect, unregister, unbind, then clear the fields,
     * with any failure skipping the later steps.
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
     * The first button stops and saves the session; the second uses reflection, and if the field
     * lookup fails the exception is only printed.
     */
    public void showExitDialog() {
        AlertDialogHelper alertDialogHelper = new AlertDialogHelper(this, "", getString(R.string.appSportExit), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                DebugLog.log("370  @@@@@@@@@@!!!blebleble  333333333  onDestroy");
                stopSport();
                clearSportNotice();
            }
        }, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // 通过反射保持对话框显示
                try {
                    Field field = dialog.getClass().getSuperclass().getDeclaredField(
                            "mShowing");
                    field.setAccessible(true);
                    field.set(dialog, true);
                } catch (Exception e1) {
                    e1.printStackTrace();
                }
            }
        });
        alertDialogHelper.show();
    }

    /**
     * Not cancellable; confirming dismisses the dialog and closes the activity.
     */
    public void interruptDialog(String message) {
        if (!dialogShown) {
            AlertDialog.Builder alertDialog = new AlertDialog.Builder(this)
                    .setTitle(getString(R.string.interrupted))
                    .setMessage(message).setPositiveButton(getString(R.string.confirm), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                            finish();
                        }
                    });
            alertDialog.setCancelable(false);
            alertDialog.show();
            dialogShown = true;
        }
    }

    /**
     * Runs on a new thread. With toast false it only stores the JSON in SettingsStore; with toast
     * true it sends a PUT and tells resultHandler whether to open the result page or close.
     */
    public void uploadSportRecord(final DetailSportBean sportData, final boolean toast) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                JSONObject json = new JSONObject();
                DebugLog.log("EEEEEEEEEEEWWW111  " + toast);
                try {
                    json.put("accountId", SettingsStore.getInstance().getAccountId());
                    json.put("plat", sportData.getPlat());
                    json.put("equipType", sportData.getEquipType());
                    json.put("deviceName", sportData.getDeviceName());
                    json.put("motionCount", sportData.getMotionCount());
                    json.put("averageSpeed", sportData.getAverageSpeed());
                    json.put("sumDuration", sportData.getSumDuration());
                    json.put("averageFrequency", sportData.getAverageFrequency());
                    json.put("maxFrequency", sportData.getMaxFrequency());
                    String strLines = sportData.getRecordDataFileUri();
                    // The bean's header line comes first, then the record lines from
                    // saveSportRecord.
                    json.put("recordDataFileUri", sportData.getHead() + "\n" + strLines);
                    json.put("averageHeart", sportData.getAverageHeart());
                    json.put("maxHeart", sportData.getMaxHeart());
                    json.put("heartParam", sportData.getHeartParam());


                    json.put("sumMileage", sportData.getSumMileage());
                    json.put("sumCalorie", sportData.getSumCalorie());
                    json.put("trainPressure", sportData.getTrainPressure());
                    json.put("trainGrade", sportData.getTrainGrade());
                    json.put("sportLevel", sportData.getSportLevel());
                    json.put("averagePull", sportData.getAveragePull());
                    json.put("maxpull", sportData.getMaxpull());
                    json.put("startDate", sportData.getStartDate());
                    json.put("endDate", sportData.getEndDate());
                    json.put("nickName", SettingsStore.getInstance().getNickname());
                    json.put("imgUrl", AvatarUtils.getAvatarUrl());
                    // The share text holds the count, the formatted duration and the calorie value
                    // with one decimal.
                    shareContent = "我正在使用【呼啦圈】：本次运动了" + sportData.getMotionCount() + "个，用时"
                            + DateUtils.formatDurationChinese(sportData.getSumDuration())
                            + "，总共消耗了" + AppUtils.oneDecimalFormat.format(sportData.getSumCalorie()) + "大卡";
                    // Sessions of 500 or more counts turn on oneKeySend for the result page;
                    // nothing here sets it back.
                    if ((sportData.getMotionCount() >= 500)) {
                        oneKeySend = true;
                    }
                    if (toast) {
                        String result = ApiClient.putJson(ApiUrls.MOTION_DATA_URL, json);
                        DebugLog.log("@@@@@@@@@   " + result);
                        DebugLog.log("@@@@@@@@@3333333   " + json);
                        if (result != null) {
                            JSONObject object = new JSONObject(result);
                            // rCode 0 counts as success; a missing rCode also reads as 0 through
                            // optInt.
                            if (object.optInt("rCode") == 0) {
                                resultUrl = object.optString("url");
                                // The session's snapshot is sent: no retry of it is left.
                                SettingsStore.getInstance().setDetailSportData("");
                                resultHandler.sendEmptyMessage(1);
                            } else {
                                // A failed or empty reply closes the activity and keeps the JSON
                                // in SettingsStore.
                                resultHandler.sendEmptyMessage(0);
                                SettingsStore.getInstance().setDetailSportData(json.toString());
                            }
                        } else {
                            resultHandler.sendEmptyMessage(0);
                            SettingsStore.getInstance().setDetailSportData(json.toString());
                        }
                    } else {
                        DebugLog.log("  #####333未上传  " + SettingsStore.getInstance().getDetailSportData());
                        SettingsStore.getInstance().setDetailSportData(json.toString());
                    }
                } catch (Exception e) {
                    // Any exception, including a bad JSON reply, is handled like a failed upload.
                    resultHandler.sendEmptyMessage(0);
                    SettingsStore.getInstance().setDetailSportData(json.toString());
                }
            }

        }).start();

    }

    /**
     * Only ASCII 0 to 9 and a to f in either case pass; an empty string returns true.
     */
    public boolean is_hex_char(String hex) {
        for (int i = 0; i < hex.length(); i++) {
            char c = hex.charAt(i);
            if ((c >= '0') && (c <= '9'))
                continue;
            else if ((c >= 'a') && (c <= 'f'))
                continue;
            else if ((c >= 'A') && (c <= 'F'))
                continue;
            else
                return false;
        }
        return true;
    }

    /**
     * The value part is 25 dp and the two-letter unit 15 dp.
     */
    public void setDistanceText(String data) {
        SpannableString ss = new SpannableString(data + "km");
        ss.setSpan(new AbsoluteSizeSpan(25, true), 0, ss.length() - 2, Spanned.SPAN_INCLUSIVE_INCLUSIVE);
        ss.setSpan(new AbsoluteSizeSpan(15, true), ss.length() - 2, ss.length(), Spanned.SPAN_EXCLUSIVE_INCLUSIVE);
        distanceText.setText(ss);
    }

    /**
     * The value part is 25 dp and the four-letter unit 15 dp; for "0.0" the text is "0.0Kcal".
     */
    public void setCalorieText(String data) {
        DebugLog.log("cccccccccccc   " + data);
        SpannableString ss = new SpannableString(data + "Kcal");
        ss.setSpan(new AbsoluteSizeSpan(25, true), 0, ss.length() - 4, Spanned.SPAN_INCLUSIVE_INCLUSIVE);
        ss.setSpan(new AbsoluteSizeSpan(15, true), ss.length() - 4, ss.length(), Spanned.SPAN_EXCLUSIVE_INCLUSIVE);
        calorieText.setText(ss);
    }

    /**
     * The whole text is shown at 25 dp, with no unit added.
     */
    public void setTimeText(String data) {
        SpannableString ss = new SpannableString(data);
        ss.setSpan(new AbsoluteSizeSpan(25, true), 0, ss.length(), Spanned.SPAN_INCLUSIVE_INCLUSIVE);
        timeText.setText(ss);
    }
}
