/*
 * Runs one jump rope session against a Bluetooth rope and an optional heart rate monitor, and
 * shows and speaks its progress. Two bound services feed broadcast receivers. Rope frames go to
 * handleData, which works through a three-step handshake that readRssiRun repeats every 200 ms:
 * challenge, then parameters, then live data. Once verified, status and data frames start and end
 * the session and update the counters, target progress, heart zone totals and spoken prompts.
 * stopSport then has saveSportData build a DetailSportBean, which uploadSportRecord posts on a
 * background thread before resultHandler closes the screen or opens the share page. Background
 * music comes from asset files, and text to speech supplies the prompts.
 */
package com.android.dk.simple.activity;

import com.android.dk.simple.R;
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
import android.content.res.AssetFileDescriptor;
import android.graphics.Typeface;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.SystemClock;
import android.speech.tts.TextToSpeech;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.LinearInterpolator;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.annotation.RequiresApi;

import com.android.dk.simple.BaseActivity;
import com.android.dk.simple.bean.DetailSportBean;
import com.android.dk.simple.ble.BicycleBluetoothService;
import com.android.dk.simple.ble.HeartBluetoothService;
import com.android.dk.simple.views.GifView;

import app.database.SettingsStore;

import app.dialog.AlertDialogHelper;

import gatt.BicycleUuidNames;
import gatt.HeartGattUuids;

import notification.NotificationHelper;

import app.net.ApiClient;
import app.net.ApiUrls;

import sport.SportDataUploader;

import app.util.AppUtils;
import app.util.AvatarUtils;
import app.util.ClickGuard;
import app.util.DateUtils;
import app.util.DebugLog;
import app.util.HexFormatter;
import app.util.NumberBaseUtils;

import java.lang.reflect.Field;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Random;

import org.json.JSONException;
import org.json.JSONObject;

@SuppressLint("NewApi")
public class RopeBleForSportActivity extends BaseActivity implements View.OnClickListener {

    /**
     * Set by the service connection callbacks and cleared on disconnect and in
     * destroyBlueToothService; being static, the reference outlives this activity instance.
     */
    public static BicycleBluetoothService mBluetoothLeService;
    public static HeartBluetoothService mHeartBluetoothService;

    /**
     * Created by initTextToSpeech; its speak calls are skipped with a toast when isShow is false.
     */
    private TextToSpeech textToSpeech;
    /**
     * Created lazily by playSong, which onCreate calls before anything else uses it, so
     * pauseMusic, setPlayMode and onResume assume it is non-null.
     */
    MediaPlayer mp;
    /**
     * Seconds per heart zone as JSON, filled only when the heart monitor is connected at save
     * time; otherwise the bean receives whatever value was set earlier, or null.
     */
    JSONObject extraStats;
    int averagePull;
    int maxPull;
    public BluetoothAdapter bluetoothAdapter;
    /**
     * Found in displayGattServices by property and UUID; notifications are switched on for it
     * there.
     */
    private BluetoothGattCharacteristic mNotifyCharacteristic;
    Animation rotateAnimation;
    /**
     * Target of every rope command; both the handshake polling and sendCommand do nothing useful
     * until service discovery sets it.
     */
    private BluetoothGattCharacteristic mWriteCharacteristic;
    /**
     * Created in initBle before the BLE feature check, so initHeartBLE still has a handler to post
     * to when BLE is unsupported; the pollers, write retries and their removal in onDestroy all go
     * through it.
     */
    public Handler mHandler;
    TextView musicNameText;
    TextView titleText;
    TextView progressText;
    ImageView loopModeButton;
    ImageView prevButton;
    public String deviceAddress;// 从本地获取该设备的物理地址
    ImageView playPauseButton;
    ImageView nextButton;
    ImageView bluetoothIcon;
    ImageView rotatingImage;
    ProgressBar progressBar;
    LinearLayout contentLayout;
    ScrollView scrollView;
    RelativeLayout rootLayout;
    private BluetoothGattCharacteristic mHeartNotifyCharacteristic;
    /**
     * Heart rate used for display, records and zones, chosen in updateHeartRate from the monitor
     * value or the rope's own value.
     */
    int heartValue;
    private BluetoothGattCharacteristic mHeartWriteCharacteristic;
    // random challenge values sent to the rope during the handshake
    int challenge1;
    int challenge2;
    int challenge3;
    int challenge4;
    private TextView targetText;
    int challenge5;
    private TextView speedText;
    /**
     * Sent as the byte just before the closing 55 of the challenge frame, computed in initBle with
     * the formula of the current verifyMode.
     */
    int challengeChecksum;
    private TextView timeText;
    private TextView countText;
    /**
     * Major part from reply byte 3 plus byte 4 as hundredths, e.g. bytes 02 05 give 2 + 5/100 =
     * 2.05.
     */
    double deviceVersion;
    private TextView paceText;
    double protocolVersion;
    private TextView statusText;
    private ImageView startButton;
    private Typeface fontDinCondBold;
    /**
     * One decimal place, e.g. 12.34 formats as "12.3"; used for record timestamps and average
     * heart text.
     */
    DecimalFormat df = new DecimalFormat("#####0.0");
    /**
     * Parsed back with Double.parseDouble in saveSportData, so it must always hold plain numeric
     * text.
     */
    String averageSpeed = "0.00";
    String strCount = "0";
    String strSpeed = "0";
    double distance = 0.0;
    int count = 0;
    /**
     * Wall clock millis set when the rope first reports state 1; uploaded divided by 1000 as the
     * start date in seconds.
     */
    public long startTime = 0L;
    String averageHeartText = "0.0"; //实时的平均心率值
    private ArrayList<ArrayList<BluetoothGattCharacteristic>> mGattCharacteristics = new ArrayList<>();
    /**
     * True on connect and on any data frame, false on disconnect; sendCommand only writes while it
     * is true and otherwise tries to reconnect.
     */
    public boolean bleConnected = false;
    private final String nameKey = "NAME";
    private final String uuidKey = "UUID";
    public final String startHex = "15 55 04 55";
    public final String stopHex = "15 55 05 55";
    /**
     * Moves to 1 only when the rope reports state 1 in a data frame, not when the start button is
     * pressed.
     */
    int sportState = 0;//0未开始，1已开始
    /**
     * False makes sendCommand parse the command as space separated hex bytes; true would send the
     * text's own bytes.
     */
    boolean rawMode = false;
    /**
     * Tag for the delayed retry callbacks so a new failure can drop an older pending retry and
     * onDestroy can remove them all.
     */
    private final Object retryToken = new Object();
    /**
     * Denominator of standard mode progress; onCreate replaces the default with the rope speed
     * unit setting times 50.
     */
    int targetValue = 2500;
    /**
     * Top of the heart zone bands in recordSample; onCreate replaces it with
     * AvatarUtils.getAvatarSize().
     */
    int maxHeartRate = 160;
    int connectState = 0;
    int connectFlag = 0;
    /**
     * Reported per-frame rate from byte 5 of the data frame; written into each record and tracked
     * as maxFrequency.
     */
    int cadence = 0;
    int elapsedSeconds = 0;
    /**
     * Elapsed second at which the last time-based prompt was considered, so several frames within
     * one second cannot trigger it twice.
     */
    int rightTime = 0;
    /**
     * Count at which the last count-based prompt fired, guarding repeated frames with the same
     * count the same way.
     */
    long lastSpokenCount = 0L;
    /**
     * True while a spoken prompt is running; speakWithPause clears it after its 3 s pause, and
     * until then no new prompt fires.
     */
    boolean enabled = false;
    int startCount = 0;
    /**
     * Expected in every rope reply and sent in the parameter request.
     */
    int deviceId = 1;
    // 0: challenge sent, 1: basic parameters requested, 2: verified and receiving data
    int handshakeStep = 0;
    /**
     * Counts 200 ms polling ticks spent in steps 0 and 1; at 180 ticks, about 36 s, a blocking
     * dialog is shown.
     */
    int RRWarn1 = 0;
    /**
     * Latches once a handshake dialog has been shown so neither the timeout nor the parameter
     * check shows another.
     */
    boolean RRWarn3 = false;
    /**
     * Selects which of three formula sets initBle uses for the challenge and handleData uses for
     * the reply, so both must see the same value.
     */
    int verifyMode = 1;
    Random random = new Random();
    int targetTime = 0;
    /**
     * Set equal to targetTime in onCreate: jumps (rope count setting times 50) in count mode,
     * seconds (rope time setting times 60) in time mode.
     */
    int targetAmount = 1;
    int targetMode = 0;//0标准、1计次、2计时
    /**
     * False when text to speech lacks the Chinese locale; prompts then show a toast instead of
     * speaking.
     */
    private boolean isShow = true;
    /**
     * Must match the length of musicNames and the number of asset files music/0.m4a onward, since
     * indexes wrap at this value.
     */
    int musicCount = 23;
    String[] musicNames = new String[]{"Hey", "Never Grow Up", "\u704c\u7bee\u9ad8\u624b", "This Is How We Do It", "Antigirl",
            "\u6d77\u8d3c\u738b", "\u6765\u8df3\u4e2a\u821e\u5427", "Para Para Sakura", "Everybody", "Bing Bing",
            "\u53d8\u6210\u4f60\u7684\u624b\u673a", "\u6a31\u6843\u5c0f\u4e38\u5b50", "\u4e09\u5929\u4e09\u591c",
            "Die Young", "New Boy", "When The Sun Dont Shine", "\u73a9\u817b", "\u6a31\u6843\u5c0f\u4e38\u5b50",
            "Just", "Everybody", "\u4e00\u751f\u6709\u4f60", "\u65e0\u4ef7\u4e4b\u59d0", "\u5154\u5b50\u821e"};
    /**
     * Must match the length of cheerPhrases, from which a random entry is appended to each spoken
     * prompt.
     */
    int cheerCount = 17;
    String[] cheerPhrases = new String[]{"\u52a0\u6cb9", "\u518d\u63a5\u518d\u5389", "\u4e0d\u9519\u54e6", "\u597d\u6837\u7684",
            "\u6765\u8ffd\u6211\u554a", "\u8d85\u8d8a\u81ea\u5df1", "\u4e00\u7ea7\u68d2", "\u6211\u8981\u7626",
            "\u592a\u68d2\u4e86", "\u6211\u6700\u9753", "\u52a0\u5feb\u8282\u594f",
            "\u4e00\u4e2a\u5b57\uff0c\u68d2", "\u79c0\u8d77\u6765", "\u4e0d\u8981\u505c", "\u5965\u5229\u7ed9",
            "\u76ee\u6807\u5341\u516c\u65a4", "\u6211\u8981\u597d\u8eab\u6750"};
    /**
     * Index into musicNames and the asset file name, e.g. 4 loads music/4.m4a.
     */
    int currentSongIndex = 0;
    /**
     * 0 picks tracks at random, 1 repeats the current track through MediaPlayer looping, 2 steps
     * through the list with wraparound.
     */
    int playMode = 0;
    /**
     * Whether the user wants music playing; separate from play, which tracks whether the rotation
     * animation is running.
     */
    boolean isPlay = false;
    boolean play = false;
    /**
     * Default standard mode frame; onCreate rebuilds both commands for count and time modes with
     * the target in byte 4.
     */
    public String startCommand = "88 0B 08 01 00 01 02 55";
    public String stopCommand = "88 0B 08 01 00 04 05 55";
    /**
     * Last value parsed from the heart monitor broadcast; 0 until one arrives.
     */
    int heartDataValue = 0;
    private ArrayList<ArrayList<BluetoothGattCharacteristic>> mGattHeartCharacteristics = new ArrayList<>();
    public boolean heartEnabled = false;
    public String heartAddress = "";
    /**
     * Makes interruptDialog show at most one dialog for the life of the activity.
     */
    public boolean dialogShown = false;
    /**
     * One line per sample as elapsed seconds, cadence, count and heart rate, comma separated;
     * cleared when the start button sends a start command.
     */
    ArrayList<String> dataRecords = new ArrayList<>();
    /**
     * Latches once any heart value above 50 is recorded and decides whether the uploaded records
     * keep their heart column.
     */
    boolean heartDetected = false;
    String rHead = "";
    String rData = "";
    /**
     * Running sum and sample count behind averageHeart; only positive heart values are counted.
     */
    long heartSum = 0L;
    int heartSamples = 0;
    /**
     * Time of the previous sample, so each sample adds only the gap since the last one to a heart
     * zone.
     */
    long lastTimer = 0L;
    // seconds spent in each heart rate zone
    double warmUpTime = 0.0;
    double hiitTime = 0.0;
    double aerobicTime = 0.0;
    double anaerobicTime = 0.0;
    double maxZoneTime = 0.0;
    /**
     * Highest cadence seen in the session.
     */
    int maxFrequency = 0;
    int averageHeart = 0;
    int maxHeart = 0;
    /**
     * 1 to 5 by the highest heart zone that has any time, 0 without a heart monitor.
     */
    int trainGrade = 0;
    double averageSpeedValue = 0.0;
    double trainPressure = 0.0;
    double sportLevel = 0.0;
    /**
     * Filled on the upload thread and read by resultHandler when it opens the share page.
     */
    String shareUrl = "";
    String shareContent = "";
    boolean shareEnabled = false;

    /**
     * Once bound, initializes the rope service and connects to the stored address; the connected
     * and discovered broadcasts then arrive at mGattUpdateReceiver.
     */
    private ServiceConnection mBluetoothServiceConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName componentName, IBinder service) {
            mBluetoothLeService = ((BicycleBluetoothService.BicycleBinder) service).getService();
            mBluetoothLeService.initialize();
            // 自动连接到设备
            mBluetoothLeService.connect(deviceAddress);
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            mBluetoothLeService = null;
        }
    };

    /**
     * Handles the rope service's four broadcasts: connected, disconnected, services discovered and
     * data available.
     */
    private BroadcastReceiver mGattUpdateReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            if ("com.ant.bluetooth.bicycle.ACTION_GATT_CONNECTED".equals(action)) {
                bleConnected = true;
                bluetoothIcon.setImageResource(2131165412);
                statusText.setText("");
                DebugLog.log(bleConnected + " ble   186186  isStart: ");
            } else if ("com.ant.bluetooth.bicycle.ACTION_GATT_DISCONNECTED".equals(action)) {
                bleConnected = false;
                statusText.setText(getResources().getString(2131492933));
                bluetoothIcon.setImageResource(2131165420);
                stopSport();
                try {
                    BluetoothManager manager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
                    bluetoothAdapter = manager.getAdapter();
                    if (!bluetoothAdapter.isEnabled()) {
                        bluetoothAdapter.enable();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else if ("com.ant.bluetooth.bicycle.ACTION_GATT_SERVICES_DISCOVERED".equals(action)) {
                try {
                    displayGattServices(mBluetoothLeService.getServices());
                } catch (Exception e) {
                    DebugLog.log("SSSSSSSSSSSSSSSSSSS  发现设备异常； ");
                    e.printStackTrace();
                }
            } else if ("com.ant.bluetooth.bicycle.ACTION_DATA_AVAILABLE".equals(action)) {
                bleConnected = true;
                String data = intent.getStringExtra("com.ant.bluetooth.bicycle.EXTRA_DATA");
                handleData(data);
            }
        }
    };

    // polls the rope every 200 ms and drives the handshake
    Runnable readRssiRun = new Runnable() {
        @Override
        public void run() {
            if (mBluetoothLeService != null) {
                mBluetoothLeService.readRssi();
                if (bleConnected && mWriteCharacteristic != null) {
                    // 180 ticks of 200 ms is about 36 s; the step 0 message gets the step number
                    // appended so steps 0 and 1 can be told apart.
                    if (RRWarn1 >= 180 && !RRWarn3) {
                        if (handshakeStep == 0 || handshakeStep == 1) {
                            interruptDialog(getString(2131493058) + handshakeStep);
                        } else if (handshakeStep == 2) {
                            interruptDialog(getString(2131493051));
                        }
                        RRWarn3 = true;
                    }
                    // The challenge frame is 88 01 0B, five challenge bytes, the mode, the
                    // checksum and 55: eleven bytes, matching the 0B length byte. It is resent
                    // every tick until a valid reply arrives.
                    if (handshakeStep == 0) {
                        RRWarn1 += 1;
                        sendCommand("88 01 0B " + HexFormatter.toHex(challenge1) + " "
                                + HexFormatter.toHex(challenge2) + " "
                                + HexFormatter.toHex(challenge3) + " "
                                + HexFormatter.toHex(challenge4) + " "
                                + HexFormatter.toHex(challenge5) + " "
                                + HexFormatter.toHex(verifyMode) + " "
                                + HexFormatter.toHex(challengeChecksum) + " 55");
                    } else if (handshakeStep == 1) {
                        RRWarn1 += 1;
                        sendCommand("88 03 08 05 00 " + HexFormatter.toHex(deviceId) + " 05 55");
                    } else {
                        RRWarn1 = 0;
                    }
                }
            }
            // Rescheduled even while the service is not bound yet, so the handshake starts once
            // it is.
            mHandler.postDelayed(this, 200L);
        }
    };

    /**
     * Once bound, initializes the heart service and connects to the stored monitor address.
     */
    private ServiceConnection mHeartBluetoothServiceConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName componentName, IBinder service) {
            mHeartBluetoothService = ((HeartBluetoothService.HeartBinder) service).getService();
            mHeartBluetoothService.initialize();
            if (heartAddress != null) {
                // 自动连接到设备
                mHeartBluetoothService.connect(heartAddress);
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            mHeartBluetoothService = null;
        }
    };

    /**
     * Tracks the heart monitor's connection and stores each value it reports in heartDataValue.
     */
    private BroadcastReceiver mHeartGattUpdateReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            if ("com.bluetooth.yej.heart.ACTION_GATT_CONNECTED".equals(action)) {
                heartEnabled = true;
            } else if ("com.bluetooth.yej.heart.ACTION_GATT_DISCONNECTED".equals(action)) {
                heartEnabled = false;
            } else if ("com.bluetooth.yej.heart.ACTION_GATT_SERVICES_DISCOVERED".equals(action)) {
                try {
                    displayHeartGattServices(mHeartBluetoothService.getServices());
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else if ("com.bluetooth.yej.heart.ACTION_DATA_AVAILABLE".equals(action)) {
                heartEnabled = true;
                // The extra is expected to be decimal text; Integer.valueOf throws
                // NumberFormatException on anything else.
                String value = intent.getStringExtra("com.bluetooth.yej.heart.EXTRA_DATA").trim();
                heartDataValue = Integer.valueOf(value);
            }
        }
    };

    /**
     * Polls RSSI on the heart service every 200 ms on the same handler as readRssiRun; it keeps
     * rescheduling itself until onDestroy removes it.
     */
    Runnable heartRunnable = new Runnable() {
        @Override
        public void run() {
            if (mHeartBluetoothService != null) {
                mHeartBluetoothService.readRssi();
            }
            mHandler.postDelayed(this, 200L);
        }
    };

    /**
     * Built on the main thread, so messages sent from the upload thread are handled on it: 0 only
     * closes the screen, 1 opens the share page with the upload results and then closes.
     */
    Handler resultHandler = new Handler() {
        @Override
        public void handleMessage(Message message) {
            int what = message.what;
            if (what == 0) {
                finish();
            } else if (what == 1) {
                startActivity(new Intent(RopeBleForSportActivity.this, DetailWebSportActivity.class)
                        .putExtra("title", getResources().getString(2131493538))
                        .putExtra("content", shareContent)
                        .putExtra("oneKeySend", shareEnabled)
                        .putExtra("url", shareUrl));
                finish();
            }
        }
    };

    /**
     * Returns the counters and display to their idle state for the current mode. Time mode shows
     * the full target through padLong and padInt, e.g. 300 s as 5 and 0, and count mode shows the
     * full count, both at 100%; standard shows 0%. It also clears the heart zone totals and pauses
     * music. It does not touch sportState, dataRecords or rData, so callers must set the state
     * first and the start button must clear the records.
     */
    private void resetClockData() {
        elapsedSeconds = 0;
        count = 0;
        distance = 0.0;
        pauseMusic();
        if (targetMode == 2) {
            setTargetText(AppUtils.padLong(targetAmount / 60) + ":" + AppUtils.padInt(targetAmount % 60));
            progressText.setText("100%");
            progressBar.setProgress(100);
        } else if (targetMode == 1) {
            setTargetText(String.valueOf(targetAmount));
            progressText.setText("100%");
            progressBar.setProgress(100);
        } else {
            setTargetText("0");
            progressText.setText("0%");
            progressBar.setProgress(0);
        }
        setTimeText("00:00");
        setSpeedText("0.0");
        setCountText("0");
        setPaceText("-");
        setCountText("0");
        averageSpeed = "0.0";
        distance = 0.0;
        elapsedSeconds = 0;
        count = 0;
        heartSum = 0L;
        heartSamples = 0;
        lastTimer = 0L;
        warmUpTime = 0.0;
        hiitTime = 0.0;
        aerobicTime = 0.0;
        anaerobicTime = 0.0;
        maxZoneTime = 0.0;
        maxFrequency = 0;
        averageHeart = 0;
        maxHeart = 0;
        trainGrade = 0;
        averageSpeedValue = 0.0;
        trainPressure = 0.0;
        sportLevel = 0.0;
        startCount = 0;
    }

    private void handleData(String frame) {
        DebugLog.log("RRRRRRRR  收：  " + frame);
        // Each token is one byte in hex, so array indexes below are byte positions in the frame.
        String[] arrData = frame.split(" ");
        // A challenge reply must have at least ten tokens so that byte 9, its checksum, can be
        // read.
        if (handshakeStep == 0 && frame.startsWith("88 01") && arrData.length > 9) {
            // the rope answers the challenge; check its reply against the expected values
            if (verifyMode == 1) {
                // Worked with challenges 10, 20, 30, 40, 50 and integer division: 15+30=45,
                // 16+50=66, 70/5=14, 45+20=65, 30+40=70. The reply then needs bytes 3 to 7 equal
                // to these, byte 8 equal to deviceId, and byte 9 equal to 260 % 256 = 4.
                int expected1 = ((challenge1 + challenge2) / 2 + challenge3) % 256;
                int expected2 = ((challenge3 + challenge2) / 3 + challenge5) % 256;
                int expected3 = (challenge3 + challenge4) / 5 % 256;
                int expected4 = ((challenge5 + challenge4) / 2 + challenge2) % 256;
                int expected5 = ((challenge5 + challenge1) / 2 + challenge4) % 256;
                if (Integer.valueOf(NumberBaseUtils.convertToDecimal(arrData[8], 16)) == deviceId
                        && Integer.valueOf(NumberBaseUtils.convertToDecimal(arrData[3], 16)) == expected1
                        && Integer.valueOf(NumberBaseUtils.convertToDecimal(arrData[4], 16)) == expected2
                        && Integer.valueOf(NumberBaseUtils.convertToDecimal(arrData[5], 16)) == expected3
                        && Integer.valueOf(NumberBaseUtils.convertToDecimal(arrData[6], 16)) == expected4
                        && Integer.valueOf(NumberBaseUtils.convertToDecimal(arrData[7], 16)) == expected5
                        && Integer.valueOf(NumberBaseUtils.convertToDecimal(arrData[9], 16))
                        == (expected1 + expected2 + expected3 + expected4 + expected5) % 256) {
                    handshakeStep = 1;
                } else {
                    DebugLog.log("+++++111检验失败");
                }
            } else if (verifyMode == 2) {
                int expected1 = ((challenge1 + challenge2) / 5 + challenge3) % 256;
                int expected2 = ((challenge3 + challenge2) / 2 + challenge5) % 256;
                int expected3 = ((challenge3 + challenge4) / 3 + challenge1) % 256;
                int expected4 = ((challenge5 + challenge4) / 2 + challenge2) % 256;
                int expected5 = ((challenge5 + challenge1) * 3 + challenge4) % 256;
                if (Integer.valueOf(NumberBaseUtils.convertToDecimal(arrData[8], 16)) == deviceId
                        && Integer.valueOf(NumberBaseUtils.convertToDecimal(arrData[3], 16)) == expected1
                        && Integer.valueOf(NumberBaseUtils.convertToDecimal(arrData[4], 16)) == expected2
                        && Integer.valueOf(NumberBaseUtils.convertToDecimal(arrData[5], 16)) == expected3
                        && Integer.valueOf(NumberBaseUtils.convertToDecimal(arrData[6], 16)) == expected4
                        && Integer.valueOf(NumberBaseUtils.convertToDecimal(arrData[7], 16)) == expected5
                        && Integer.valueOf(NumberBaseUtils.convertToDecimal(arrData[9], 16))
                        == (expected1 + expected2 + expected3 * 2 + expected4 / 5 + expected5) % 256) {
                    handshakeStep = 1;
                } else {
                    DebugLog.log("+++++222检验失败");
                }
            } else if (verifyMode == 3) {
                int expected1 = ((challenge1 + challenge2) / 5 + challenge3) % 256;
                int expected2 = ((challenge2 + challenge3) / 2 + challenge5) % 256;
                int expected3 = ((challenge3 + challenge3) / 7 + challenge1) % 256;
                int expected4 = ((challenge5 + challenge4) / 3 + challenge4) % 256;
                int expected5 = ((challenge1 + challenge5) * 2 + challenge5) % 256;
                if (Integer.valueOf(NumberBaseUtils.convertToDecimal(arrData[8], 16)) == deviceId
                        && Integer.valueOf(NumberBaseUtils.convertToDecimal(arrData[3], 16)) == expected1
                        && Integer.valueOf(NumberBaseUtils.convertToDecimal(arrData[4], 16)) == expected2
                        && Integer.valueOf(NumberBaseUtils.convertToDecimal(arrData[5], 16)) == expected3
                        && Integer.valueOf(NumberBaseUtils.convertToDecimal(arrData[6], 16)) == expected4
                        && Integer.valueOf(NumberBaseUtils.convertToDecimal(arrData[7], 16)) == expected5
                        && Integer.valueOf(NumberBaseUtils.convertToDecimal(arrData[9], 16))
                        == ((expected1 + expected2) / 7 + expected1 / expected2 + expected3 * 5
                        + (expected2 + expected4) % 3 + (expected4 + expected5) % 37) % 256) {
                    handshakeStep = 1;
                } else {
                    DebugLog.log("+++++333检验失败");
                }
            }
        } else if (handshakeStep == 1 && frame.startsWith("88 03")) {
            DebugLog.log("QQQQ  " + (arrData.length > 8 ? arrData[8] : "") + "   " + arrData.length);
            if (arrData.length > 11 && deviceId == Integer.valueOf(arrData[8], 16) && arrData.length >= Integer.valueOf(arrData[2], 16)) {
                deviceVersion = Double.parseDouble(NumberBaseUtils.convertToDecimal(arrData[3], 16))
                        + Double.parseDouble(NumberBaseUtils.convertToDecimal(arrData[4], 16)) / 100.0;
                protocolVersion = Double.parseDouble(NumberBaseUtils.convertToDecimal(arrData[5], 16))
                        + Double.parseDouble(NumberBaseUtils.convertToDecimal(arrData[6], 16)) / 100.0;
                // Byte 11 must be 5 to enter the data step; otherwise a dialog is shown once and
                // the step stays at 1, so polling keeps asking.
                if (5 != Integer.valueOf(arrData[11], 16)) {
                    if (!RRWarn3) {
                        interruptDialog(String.format(getString(2131493057), ""));
                        RRWarn3 = true;
                    }
                } else {
                    handshakeStep = 2;
                }
            } else {
                DebugLog.log("+++++获取基本参数失败");
            }
        } else if (handshakeStep == 2) {
            // Status frame layout: deviceId in byte 3, state in byte 4, elapsed seconds in bytes 6
            // and 7, distance in tenths in bytes 8 and 9, speed in hundredths in bytes 10 and 11.
            if (frame.startsWith("88 64")) {
                if (arrData.length > 11 && deviceId == Integer.valueOf(arrData[3], 16)
                        && arrData.length >= Integer.valueOf(NumberBaseUtils.convertToDecimal(arrData[2], 16))) {
                    int state = Integer.valueOf(NumberBaseUtils.convertToDecimal(arrData[4], 16));
                    Integer.valueOf(NumberBaseUtils.convertToDecimal(arrData[5], 16));
                    // State 1 starts the session on its first occurrence: icon, start time, spoken
                    // start, music and floating ball. State 4 ends this frame with no update.
                    // States 2 and 3 are ignored until the session has started.
                    if (state == 1) {
                        if (sportState == 0) {
                            sportState = 1;
                            startButton.setImageResource(2131165683);
                            lastTimer = startTime = DateUtils.getCurrentMillis();
                            speak("运动开始");
                            if (!isPlay) {
                                togglePlay();
                            }
                            startMusic();
                            showFloatBall();
                            DebugLog.log("UIUIUI   333333");
                        } else {
                            DebugLog.log("UIUIUI   444444");
                        }
                    } else {
                        if (state == 4) {
                            return;
                        }
                        if ((state == 2 || state == 3) && sportState == 0) {
                            return;
                        }
                    }
                    // Two hex bytes are joined before parsing, e.g. 01 and 2C give 0x012C = 300,
                    // so 3.00; distance bytes 00 and 7B give 123, so 12.3, shown in the speed text
                    // view.
                    double speedKmh = Double.parseDouble(NumberBaseUtils.convertToDecimal(arrData[10] + arrData[11], 16)) / 100.0;
                    averageSpeed = AppUtils.twoDecimalFormat.format(speedKmh);
                    distance = Double.parseDouble(NumberBaseUtils.convertToDecimal(arrData[8] + arrData[9], 16)) / 10.0;
                    setSpeedText(AppUtils.oneDecimalFormat.format(distance));
                    elapsedSeconds = Integer.valueOf(NumberBaseUtils.convertToDecimal(arrData[6] + arrData[7], 16));
                    setTimeText(AppUtils.padLong(elapsedSeconds / 60) + ":" + AppUtils.padInt(elapsedSeconds % 60));
                }
            } else if (handshakeStep == 2 && frame.startsWith("88 04")) {
                if (arrData.length > 18 && deviceId == Integer.valueOf(arrData[14], 16)
                        && arrData.length >= Integer.valueOf(NumberBaseUtils.convertToDecimal(arrData[2], 16))
                        && (Integer.valueOf(NumberBaseUtils.convertToDecimal(arrData[3], 16))
                        + Integer.valueOf(NumberBaseUtils.convertToDecimal(arrData[11], 16))
                        + Integer.valueOf(NumberBaseUtils.convertToDecimal(arrData[6], 16))) % 7
                        + (Integer.valueOf(NumberBaseUtils.convertToDecimal(arrData[4], 16))
                        + Integer.valueOf(NumberBaseUtils.convertToDecimal(arrData[9], 16))) % 3
                        + (Integer.valueOf(NumberBaseUtils.convertToDecimal(arrData[3], 16)) + 136) % 19
                        == Integer.valueOf(NumberBaseUtils.convertToDecimal(arrData[18], 16))) {
                    // Byte 16 holds the state and byte 15 says why the session ended.
                    int state = Integer.valueOf(NumberBaseUtils.convertToDecimal(arrData[16], 16));
                    int endReason = Integer.valueOf(NumberBaseUtils.convertToDecimal(arrData[15], 16));
                    if (state == 1) {
                        if (sportState == 0) {
                            sportState = 1;
                            startButton.setImageResource(2131165683);
                            lastTimer = startTime = DateUtils.getCurrentMillis();
                            speak("运动开始");
                            if (!isPlay) {
                                togglePlay();
                            }
                            startMusic();
                            showFloatBall();
                            DebugLog.log("UIUIUI   333333");
                        } else {
                            DebugLog.log("UIUIUI   444444");
                        }
                    } else {
                        // State 4 ends a running session: the end reason picks one field to
                        // refresh from this frame (4 speed, 3 distance, 2 time, 6 count) before
                        // stopSport saves. The return also skips the progress, prompt and
                        // notification updates below.
                        if (state == 4) {
                            if (sportState == 1) {
                                if (endReason == 4) {
                                    averageSpeed = AppUtils.twoDecimalFormat.format(
                                            Double.parseDouble(NumberBaseUtils.convertToDecimal(arrData[10] + arrData[11], 16)) / 100.0);
                                }
                                if (endReason == 3) {
                                    distance = Double.parseDouble(NumberBaseUtils.convertToDecimal(arrData[8] + arrData[9], 16)) / 10.0;
                                }
                                if (endReason == 2) {
                                    elapsedSeconds = Integer.valueOf(NumberBaseUtils.convertToDecimal(arrData[6] + arrData[7], 16));
                                }
                                if (endReason == 6) {
                                    count = Integer.parseInt(NumberBaseUtils.convertToDecimal(arrData[3] + arrData[4], 16));
                                }
                                speak("运动结束");
                                stopSport();
                            }
                            return;
                        }
                        if ((state == 2 || state == 3) && sportState == 0) {
                            return;
                        }
                    }
                    // Count is bytes 3 and 4, e.g. 01 F4 = 500; bytes 10 and 11 in tenths give the
                    // average heart text, e.g. 0x02EE = 750, so 75.0; byte 12 is the rope's heart
                    // value.
                    setCountText(String.valueOf(count = Integer.parseInt(NumberBaseUtils.convertToDecimal(arrData[3] + arrData[4], 16))));
                    cadence = Integer.parseInt(NumberBaseUtils.convertToDecimal(arrData[5], 16));
                    elapsedSeconds = Integer.valueOf(NumberBaseUtils.convertToDecimal(arrData[6] + arrData[7], 16));
                    setTimeText(AppUtils.padLong(elapsedSeconds / 60) + ":" + AppUtils.padInt(elapsedSeconds % 60));
                    double averageHeartValue = Double.parseDouble(NumberBaseUtils.convertToDecimal(arrData[10] + arrData[11], 16)) / 10.0;
                    averageHeartText = df.format(averageHeartValue);
                    updateHeartRate(Integer.parseInt(NumberBaseUtils.convertToDecimal(arrData[12], 16)));
                } else {
                    DebugLog.log("+++++心跳数据失败  ");
                }
            }
            // Runs for every frame once verified, including frames that matched no prefix or
            // failed a check. Time mode counts down: target 300 s at 60 s shows 240 s as 4 and 0
            // and 240*100/300 = 80%.
            if (targetMode == 2) {
                setTargetText(AppUtils.padLong((targetAmount - elapsedSeconds) / 60) + ":"
                        + AppUtils.padInt((targetAmount - elapsedSeconds) % 60));
                int progress = (targetAmount - elapsedSeconds) * 100 / targetTime;
                progressBar.setProgress(progress);
                progressText.setText(progress + "%");
            } else if (targetMode == 1) {
                // Count mode also counts down, e.g. target 500 at count 100 shows 400 and 80%.
                setTargetText(String.valueOf(targetTime - count));
                int progress = (targetTime - count) * 100 / targetTime;
                progressBar.setProgress(progress);
                progressText.setText(progress + "%");
            } else {
                setTargetText(String.valueOf(count));
                // The integer division happens before the float factor, so count 500 of 2500 gives
                // 20% and count 499 gives 19%.
                int progress = (int) (count * 100 / targetValue * 1.0F);
                progressBar.setProgress(progress);
                progressText.setText(progress + "%");
            }
            // One record and zone update per processed frame.
            recordSample();

            if (SettingsStore.getInstance().isRopeSpeakStatus()) {//是否开着语音
                // A prompt fires when elapsed seconds is a multiple of this interval, no prompt is
                // running, and this second has not been used yet.
                int interval = SettingsStore.getInstance().getRopeSpeakInterval();
                // A cheer is drawn for every frame but spoken only if a prompt below fires.
                int index = new Random().nextInt(cheerCount);
                String cheer = cheerPhrases[index];
                // rightTime is stored even when the 15 s and count conditions fail, so that second
                // is not tried again. The text gives seconds below 60, whole minutes on exact
                // minutes, else minutes and seconds, e.g. 75 s as 1 and 15.
                if (elapsedSeconds % interval == 0 && !enabled && rightTime != elapsedSeconds) {
                    rightTime = elapsedSeconds;
                    if (elapsedSeconds >= 15 && count > 1) {
                        enabled = true;
                        if (elapsedSeconds < 60) {
                            speakWithPause("你已运动了" + elapsedSeconds + "秒," + cheer);
                        } else if (elapsedSeconds % 60 == 0) {
                            speakWithPause("你已运动了" + elapsedSeconds / 60 + "分钟," + cheer);
                        } else {
                            speakWithPause("你已运动了" + elapsedSeconds / 60 + "分" + elapsedSeconds % 60 + "秒," + cheer);
                        }
                    }
                }

                // Speaks at every hundredth jump, once per count.
                if (count != 0 && count % 100 == 0 && !enabled && lastSpokenCount != count) {
                    enabled = true;
                    lastSpokenCount = count;
                    speakWithPause("你已运动了" + count + "下," + cheer);
                }

                if (targetMode == 2) { //最后10秒
                    // With a 300 s target this fires at 290 s elapsed.
                    if (elapsedSeconds + 10 == targetAmount && !enabled && rightTime != elapsedSeconds) {
                        enabled = true;
                        rightTime = elapsedSeconds;
                        speakWithPause("最后10秒，再坚持一下");
                    }
                } else if (targetMode == 1) {
                    // Only for targets above 100, speaking when 100 jumps remain, e.g. at count
                    // 400 of 500.
                    if (targetAmount > 100) {
                        if (count + 100 == targetAmount && !enabled && lastSpokenCount != count) {
                            enabled = true;
                            lastSpokenCount = count;
                            speakWithPause("最后100下，目标马上就达成了");
                        }
                    }
                }
            }
        }

        // The notification is refreshed for every frame in every step. Time mode shows remaining
        // time, count mode shows remaining jumps, and standard mode shows the count and elapsed
        // time.
        if (targetMode == 2) {
            NotificationHelper.getInstance().updateContent(getString(2131493121) + count + "\n"
                    + getString(2131493115) + AppUtils.oneDecimalFormat.format(distance) + "\n"
                    + getString(2131493122) + AppUtils.padLong((targetAmount - elapsedSeconds) / 60) + ":"
                    + AppUtils.padInt((targetAmount - elapsedSeconds) % 60));
        } else if (targetMode == 1) {
            NotificationHelper.getInstance().updateContent(getString(2131493121) + (targetAmount - count) + "\n"
                    + getString(2131493115) + distance + "\n"
                    + getString(2131493122) + AppUtils.padLong(elapsedSeconds / 60) + ":" + AppUtils.padInt(elapsedSeconds % 60));
        } else {
            NotificationHelper.getInstance().updateContent(getString(2131493121) + count + "\n"
                    + getString(2131493115) + distance + "\n"
                    + getString(2131493122) + AppUtils.padLong(elapsedSeconds / 60) + ":" + AppUtils.padInt(elapsedSeconds % 60));
        }
    }

    // stores one record line and adds the time since the last sample to the current heart rate zone
    private void recordSample() {
        // The flag latches and is never cleared in this activity.
        if (heartValue > 50 && !heartDetected) {
            heartDetected = true;
        }
        // Nothing is recorded until the rope reports a nonzero elapsed time.
        if (elapsedSeconds > 0) {
            double elapsed = (DateUtils.getCurrentMillis() - startTime) * 0.001F;
            // The gap since the previous sample, e.g. 1000 ms adds 1.0 s to whichever zone the
            // current heart value falls in.
            double interval = (DateUtils.getCurrentMillis() - lastTimer) * 0.001F;
            lastTimer = DateUtils.getCurrentMillis();
            if (cadence > maxFrequency) {
                maxFrequency = cadence;
            }
            dataRecords.add(df.format(elapsed) + "," + cadence + "," + count + "," + heartValue);
            // Peak, average and zone times are kept only while the heart monitor is connected,
            // though every record still carries heartValue.
            if (heartEnabled) {
                DebugLog.log("EEEEEEEEEEEE666666  maxHeart: " + maxHeart + ",实时heart：" + heartValue);
                if (heartValue > maxHeart) {
                    maxHeart = heartValue;
                }
                DebugLog.log("EEEEEEEEEEEE666666  maxFrequency: " + maxFrequency + "," + (count - startCount));
                if (heartValue > 0) {
                    // Running integer average, e.g. a sum of 300 over 3 samples gives 100.
                    averageHeart = (int) ((heartSum += (long) heartValue) / ++heartSamples);
                }
                // With maxHeartRate 160 the bands are above 80 up to 96, up to 112, up to 128, up
                // to 144, and up to 160; values at or below 80 or above 160 add to no zone.
                if (heartValue > maxHeartRate * 0.5 && heartValue <= maxHeartRate * 0.6) {
                    warmUpTime += interval;
                } else if (heartValue > maxHeartRate * 0.6 && heartValue <= maxHeartRate * 0.7) {
                    hiitTime += interval;
                } else if (heartValue > maxHeartRate * 0.7 && heartValue <= maxHeartRate * 0.8) {
                    aerobicTime += interval;
                } else if (heartValue > maxHeartRate * 0.8 && heartValue <= maxHeartRate * 0.9) {
                    anaerobicTime += interval;
                } else if (heartValue > maxHeartRate * 0.9 && heartValue <= maxHeartRate * 1.0) {
                    maxZoneTime += interval;
                }
            }
        }
    }

    /**
     * Only acts when the floating ball setting is on; it hides the notification and clears its
     * text.
     */
    private void hideFloatBall() {
        if (SettingsStore.getInstance().isFloatBallStatus()) {
            NotificationHelper.getInstance().hide();
            NotificationHelper.getInstance().updateContent("");
        }
    }

    /**
     * On success it sets Chinese with pitch and speed 1.2; missing or unsupported language data
     * turns isShow off. A failed init leaves isShow unchanged.
     */
    private void onTtsInit(int status) {
        if (status == TextToSpeech.SUCCESS) {
            int result = textToSpeech.setLanguage(Locale.CHINA);
            textToSpeech.setPitch(1.2F);
            textToSpeech.setSpeechRate(1.2F);
            if (result == TextToSpeech.LANG_MISSING_DATA || result == TextToSpeech.LANG_NOT_SUPPORTED) {
                isShow = false;
            }
        }
    }

    /**
     * Draws the five challenge values once per activity: 1 to 100 in mode 1, 2 to 100 in mode 2,
     * and in mode 3, 9 to 100 for the first three and 15 to 150 for the last two. Example mode 1
     * checksum for 10, 20, 30, 40, 50: 2 + 40 + 30 + 1 + 0 = 73. It then binds the rope service,
     * starts polling and registers the receiver.
     */
    private void initBle() {
        deviceAddress = SettingsStore.getInstance().getRopeBLEAdress();
        if (verifyMode == 1) {
            challenge1 = random.nextInt(100) + 1;
            challenge2 = random.nextInt(100) + 1;
            challenge3 = random.nextInt(100) + 1;
            challenge4 = random.nextInt(100) + 1;
            challenge5 = random.nextInt(100) + 1;
            challengeChecksum = (challenge1 / 4 + challenge2 * 2 + challenge3 + challenge4 % 3 + challenge5 % 5) % 256;
        } else if (verifyMode == 2) {
            challenge1 = random.nextInt(99) + 2;
            challenge2 = random.nextInt(99) + 2;
            challenge3 = random.nextInt(99) + 2;
            challenge4 = random.nextInt(99) + 2;
            challenge5 = random.nextInt(99) + 2;
            challengeChecksum = (challenge1 / 7 + challenge2 + challenge3 * 3 + challenge4 % 3 + challenge5 % 9) % 256;
        } else if (verifyMode == 3) {
            challenge1 = random.nextInt(92) + 9;
            challenge2 = random.nextInt(92) + 9;
            challenge3 = random.nextInt(92) + 9;
            challenge4 = random.nextInt(136) + 15;
            challenge5 = random.nextInt(136) + 15;
            challengeChecksum = ((challenge1 + challenge2) / 7 + challenge2 / challenge1 + challenge3 * 5
                    + challenge4 % 13 + (challenge5 + challenge4) % 6) % 256;
        }

        DebugLog.log(deviceAddress + "   #####   ");
        try {
            mHandler = new Handler();
            if (!getPackageManager().hasSystemFeature("android.hardware.bluetooth_le")) {
                Toast.makeText(this, 2131492941, Toast.LENGTH_SHORT).show();
                return;
            }
            // The adapter is switched on before binding so the service's connect call has
            // Bluetooth available.
            BluetoothAdapter.getDefaultAdapter().enable();
            bindService(new Intent(this, BicycleBluetoothService.class), mBluetoothServiceConnection, Context.BIND_AUTO_CREATE);
            // Polling starts at once and simply reschedules until the service is bound and a write
            // characteristic is found.
            mHandler.postDelayed(readRssiRun, 200L);
            registerReceiver(mGattUpdateReceiver, makeGattUpdateIntentFilter());          // 注册广播接收器，需要时立即响应
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Initialization is asynchronous; onTtsInit runs once the engine reports its status.
     */
    private void initTextToSpeech() {
        textToSpeech = new TextToSpeech(this, new TextToSpeech.OnInitListener() {
            @Override
            public void onInit(int status) {
                onTtsInit(status);
            }
        });
    }

    /**
     * Looks up the views, wires clicks and the music rotation animation, and sets the title and
     * initial target display. It relies on onCreate having set targetMode first, and on a "type"
     * intent extra being present, since equals is called on it directly.
     */
    private void initView() {
        //显示动图
        ((GifView) findViewById(2131230938)).setMovieResource(2131427335);
        contentLayout = (LinearLayout) findViewById(2131231104);
        scrollView = (ScrollView) findViewById(2131231354);
        rotatingImage = (ImageView) findViewById(2131231166);
        rootLayout = (RelativeLayout) findViewById(2131231280);
        progressBar = (ProgressBar) findViewById(2131231606);
        progressText = (TextView) findViewById(2131231530);
        musicNameText = (TextView) findViewById(2131231171);
        prevButton = (ImageView) findViewById(2131231169);
        loopModeButton = (ImageView) findViewById(2131231167);
        playPauseButton = (ImageView) findViewById(2131231170);
        nextButton = (ImageView) findViewById(2131231168);
        musicNameText.setOnClickListener(this);
        prevButton.setOnClickListener(this);
        loopModeButton.setOnClickListener(this);
        playPauseButton.setOnClickListener(this);
        nextButton.setOnClickListener(this);
        //关闭按钮
        findViewById(2131230779).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (sportState == 1) {
                    showExitDialog();
                } else {
                    finish();
                }
            }
        });
        titleText = (TextView) findViewById(2131230782);
        //设置按钮
        findViewById(2131230780).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startActivity(new Intent(RopeBleForSportActivity.this, RopeSettingActivity.class));
            }
        });

        startButton = (ImageView) findViewById(2131231577);
        statusText = (TextView) findViewById(2131230875);
        bluetoothIcon = (ImageView) findViewById(2131231001);
        bluetoothIcon.setOnClickListener(this);
        targetText = (TextView) findViewById(2131231534);

        rotateAnimation = AnimationUtils.loadAnimation(this, R.anim.spin_img_clock_wise);
        LinearInterpolator linearInterpolator = new LinearInterpolator();
        rotateAnimation.setInterpolator(linearInterpolator);
        rotateAnimation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
                // play mirrors whether the animation is running, so startMusic and pauseMusic
                // neither restart nor clear it twice.
                play = true;
                DebugLog.log("AAAAAAAAA   播放");
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                play = false;
                DebugLog.log("AAAAAAAAA  已停止   ");
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        });

        if (getIntent().getStringExtra("type").equals("count")) {
            titleText.setText("计次跳绳");
        } else if (getIntent().getStringExtra("type").equals("time")) {
            titleText.setText("计时跳绳");
        } else {
            titleText.setText("标准跳绳");
        }
        // Standard mode grows from 0%, count and time modes count down from 100%.
        if (targetMode == 0) {
            progressBar.setProgress(0);
            progressText.setText("0%");
        } else {
            progressBar.setProgress(100);
            progressText.setText("100%");
        }

        timeText = (TextView) findViewById(R.id.time);
        countText = (TextView) findViewById(2131231440);

        findViewById(2131231254).setOnClickListener(this);
        countText.setOnClickListener(this);
        speedText = (TextView) findViewById(2131231035);
        paceText = (TextView) findViewById(2131230818);

        startButton.setOnClickListener(this);
        fontDinCondBold = Typeface.createFromAsset(getAssets(), "fonts/DINCond-Bold.otf");
        setSpeedText("0.0");
        setCountText("0");
        setPaceText("-");
        setCountText("0");
        setTargetText("0");
        // Time mode shows the target as minutes and seconds, count mode as the plain number.
        if (targetMode == 2) {
            targetText.setText(AppUtils.padLong(targetAmount / 60) + ":" + AppUtils.padInt(targetAmount % 60));
            setTimeText("0");
        } else if (targetMode == 1) {
            targetText.setText("" + targetAmount);
            setTimeText("00:00");
        }
    }

    /**
     * Acts only when the music setting is on; the animation is cleared only if it is running.
     */
    private void pauseMusic() {
        if (SettingsStore.getInstance().isRopeMusicStatus()) {
            DebugLog.log("wwwwwwqqq 222222  " + play);
            if (play) {
                rotatingImage.clearAnimation();
            }
            mp.pause();
        }
    }

    /**
     * Acts only when the music setting is on and starts the animation only if it is not already
     * running.
     */
    private void startMusic() {
        if (SettingsStore.getInstance().isRopeMusicStatus()) {
            mp.start();
            DebugLog.log("wwwwwwqqq 11111  " + play);
            if (!play) {
                rotatingImage.startAnimation(rotateAnimation);
            }
        }
    }

    /**
     * Picks the next track by playMode and prepares it without starting; callers follow with
     * startMusic. Random mode tries up to musicCount draws for an index different from the current
     * one and keeps the current one if every draw matches. Mode 1 keeps the index. Mode 2 steps
     * forward for value 1 (22 wraps to 0) and back for value 2 (0 wraps to 22); value 0 keeps it.
     */
    private void playSong(boolean remember, int value) {
        try {
            if (mp == null) {
                mp = new MediaPlayer();
            }
            if (playMode == 0) {//随机
                for (int i = 0; i < musicCount; i++) {
                    int index = new Random().nextInt(musicCount);
                    if (currentSongIndex != index) {
                        currentSongIndex = index;
                        break;
                    }
                }
            } else if (1 != playMode) { //列表循环
                if (value == 1) {
                    if (currentSongIndex == musicCount - 1) {
                        currentSongIndex = 0;
                    } else {
                        currentSongIndex = currentSongIndex + 1;
                    }
                } else if (value == 2) {
                    if (currentSongIndex == 0) {
                        currentSongIndex = musicCount - 1;
                    } else {
                        currentSongIndex -= 1;
                    }
                }
            }
            mp.reset();
            String path = "music/" + currentSongIndex + ".m4a";
            musicNameText.setText(musicNames[currentSongIndex]);
            DebugLog.log("33333333333333333   " + path);
            AssetFileDescriptor descriptor = getAssets().openFd(path);
            mp.setDataSource(descriptor.getFileDescriptor(), descriptor.getStartOffset(), descriptor.getLength());
            descriptor.close();
            mp.setAudioStreamType(AudioManager.STREAM_MUSIC);
            // When a track ends, the next one is chosen with value 1 and started, and isPlay is
            // set so the play button state stays consistent.
            mp.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer player) {
                    isPlay = true;
                    playSong(true, 1);
                    startMusic();
                }
            });
            mp.prepare();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Pauses music in any case; a running session is then marked stopped, saved and reset in that
     * order, since resetClockData zeroes the counters saveSportData reads.
     */
    private void stopSport() {
        enabled = false;
        if (isPlay) {
            togglePlay();
        }
        if (sportState != 0) {
            hideFloatBall();
            sportState = 0;
            startButton.setImageResource(2131165682);
            DebugLog.log("WWWWWWWWWWW  " + count);
            saveSportData();
            resetClockData();
        }
    }

    /**
     * Only mode 1 loops the current track inside MediaPlayer; the other modes rely on the
     * completion listener in playSong.
     */
    private void setPlayMode(int mode) {
        playMode = mode;
        if (mode == 0) {
            mp.setLooping(false);
        } else if (1 == mode) {
            mp.setLooping(true);
        } else {
            mp.setLooping(false);
        }
    }

    /**
     * Flips isPlay, pauses or starts music, and swaps the play button icon to match.
     */
    private void togglePlay() {
        if (isPlay) {
            isPlay = !isPlay;
            pauseMusic();
            playPauseButton.setImageResource(2131165630);
        } else {
            isPlay = !isPlay;
            startMusic();
            playPauseButton.setImageResource(2131165631);
        }
    }

    /**
     * Shows the notification only when the floating ball setting is on, starting at zero with the
     * current time text.
     */
    private void showFloatBall() {
        if (SettingsStore.getInstance().isFloatBallStatus()) {
            NotificationHelper.getInstance().show(this);
            NotificationHelper.getInstance().updateContent(getString(2131493121) + "0\n" + getString(2131493115) + "0\n"
                    + getString(2131493122) + timeText.getText().toString());
        }
    }

    /**
     * Sessions of 20 jumps or fewer are not saved. Rate is jumps per minute, e.g. 200 in 100 s
     * gives 120. A rate of 240 or more is rejected with a toast, which includes elapsedSeconds of
     * 0, where the float division gives infinity and the int cast gives Integer.MAX_VALUE.
     */
    private void saveSportData() {
        if (count > 20) {
            int frequency = (int) (count * 1.0F / elapsedSeconds * 60.0F);
            if (frequency >= 240) {
                AppUtils.showToastThrottled(getString(2131493548));
                return;
            }
            try {
                if (heartEnabled) {
                    JSONObject jsonObject = new JSONObject();
                    jsonObject.put("warmUp", warmUpTime);
                    jsonObject.put("hiit", hiitTime);
                    jsonObject.put("have", aerobicTime);
                    jsonObject.put("no", anaerobicTime);
                    jsonObject.put("max", maxZoneTime);
                    extraStats = jsonObject;
                    double total = warmUpTime + hiitTime + aerobicTime + anaerobicTime + maxZoneTime;
                    // Share of aerobic time as a percentage, e.g. 60 s aerobic out of 200 s total
                    // gives 30.
                    if (total > 0.0) {
                        trainPressure = 1.0 * aerobicTime / total * 100.0;
                    }
                    double levelFactor;
                    // Grade and level factor come from the highest zone with any recorded time.
                    if (maxZoneTime != 0.0) {
                        trainGrade = 5;
                        levelFactor = 0.4;
                    } else if (anaerobicTime != 0.0) {
                        trainGrade = 4;
                        levelFactor = 0.36000000000000004;
                    } else if (aerobicTime != 0.0) {
                        trainGrade = 3;
                        levelFactor = 0.32000000000000006;
                    } else if (hiitTime != 0.0) {
                        trainGrade = 2;
                        levelFactor = 0.27999999999999997;
                    } else {
                        levelFactor = 0.16000000000000003;
                        trainGrade = 1;
                    }
                    double mileage = SportDataUploader.calcMileage(elapsedSeconds, "9", 0.3);
                    // Level is the sum of the uploader's calorie figure, its mileage figure and
                    // the zone factor, times 5; without a heart monitor both pressure and level
                    // get the same sum without a factor.
                    sportLevel = (SportDataUploader.calcCalorie(frequency, "9", 0.3) + mileage + levelFactor) * 5.0;
                } else {
                    trainGrade = 0;
                    double mileage = SportDataUploader.calcMileage(elapsedSeconds, "9", 0.6);
                    trainPressure = sportLevel = (SportDataUploader.calcCalorie(frequency, "9", 0.4) + mileage) * 5.0;
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
            // rData is appended to, not reset, here; the start button clears it. Lines are joined
            // with newlines and no trailing newline.
            if (heartDetected) {
                rHead = SportDataUploader.buildParamJson(0.1, 0.0, 3, 0, 0);
                for (int i = 0; i < dataRecords.size(); i++) {
                    if (i == dataRecords.size() - 1) {
                        rData = rData + dataRecords.get(i);
                    } else {
                        rData = rData + dataRecords.get(i) + "\n";
                    }
                }
            } else {
                rHead = SportDataUploader.buildParamJson(0.1, 0.0, 0, 0, 0);
                // without heart data the trailing heart column is cut off
                for (int i = 0; i < dataRecords.size(); i++) {
                    String record = dataRecords.get(i);
                    if (i == dataRecords.size() - 1) {
                        // Everything from the last comma on comes off each line, removing the
                        // heart value.
                        rData = rData + record.substring(0, record.lastIndexOf(','));
                    } else {
                        rData = rData + record.substring(0, record.lastIndexOf(',')) + "\n";
                    }
                }
            }
            // Start and end are sent in Unix seconds; averageSpeed is parsed back from its
            // formatted text.
            uploadSportRecord(new DetailSportBean(1, "9", getString(2131493592), count, averageSpeedValue, elapsedSeconds,
                    frequency, maxFrequency, rData, averageHeart, maxHeart, extraStats, Double.parseDouble(averageSpeed),
                    distance, trainPressure, trainGrade, sportLevel, averagePull, maxPull, startTime / 1000L,
                    DateUtils.getCurrentUnixSeconds(), rHead));
        } else {
            // Shown when the session had 20 jumps or fewer.
            AppUtils.showToastThrottled(getResources().getString(2131493039));
        }
    }

    // 解析服务和特征值
    @SuppressLint("NewApi")
    @TargetApi(18)
    private void displayGattServices(List<BluetoothGattService> gattServices) {
        // Walks every characteristic of every service. It keeps the one with notify that matches
        // either rope notify UUID and enables notifications on it, and the one with write or
        // write-without-response that matches either write UUID. A later match replaces an earlier
        // one.
        if (gattServices == null) return;
        String uuid;
        String unknownServiceString = getResources().getString(2131493630);
        String unknownCharaString = getResources().getString(2131493628);
        ArrayList<HashMap<String, String>> gattServiceData = new ArrayList<>();
        ArrayList<ArrayList<HashMap<String, String>>> gattCharacteristicData = new ArrayList<>();
        mGattCharacteristics = new ArrayList<>();
        // 遍历服务UUID
        for (BluetoothGattService gattService : gattServices) {
            HashMap<String, String> currentServiceData = new HashMap<>();
            uuid = gattService.getUuid().toString();
            currentServiceData.put(nameKey, BicycleUuidNames.lookup(uuid, unknownServiceString));
            currentServiceData.put(uuidKey, uuid);
            gattServiceData.add(currentServiceData);
            ArrayList<HashMap<String, String>> gattCharacteristicGroupData = new ArrayList<>();
            List<BluetoothGattCharacteristic> gattCharacteristics = gattService.getCharacteristics();
            ArrayList<BluetoothGattCharacteristic> charas = new ArrayList<>();
            // 遍历当前特征值
            for (BluetoothGattCharacteristic gattCharacteristic : gattCharacteristics) {
                charas.add(gattCharacteristic);
                HashMap<String, String> currentCharaData = new HashMap<>();
                uuid = gattCharacteristic.getUuid().toString();
                currentCharaData.put(nameKey, BicycleUuidNames.lookup(uuid, unknownCharaString));
                currentCharaData.put(uuidKey, uuid);
                gattCharacteristicGroupData.add(currentCharaData);
                final int charaProp = gattCharacteristic.getProperties();
                if ((charaProp & BluetoothGattCharacteristic.PROPERTY_NOTIFY) > 0
                        && (gattCharacteristic.getUuid().toString().compareToIgnoreCase(BicycleUuidNames.NOTIFY_UUID) == 0
                        || gattCharacteristic.getUuid().toString().compareToIgnoreCase(BicycleUuidNames.NOTIFY_UUID_ALT) == 0)) {
                    mNotifyCharacteristic = gattCharacteristic;
                    mBluetoothLeService.setNotification(gattCharacteristic, true);
                }
                if (((charaProp & BluetoothGattCharacteristic.PROPERTY_WRITE) > 0 || (charaProp & BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE) > 0)
                        && (gattCharacteristic.getUuid().toString().compareToIgnoreCase(BicycleUuidNames.WRITE_UUID) == 0
                        || gattCharacteristic.getUuid().toString().compareToIgnoreCase(BicycleUuidNames.WRITE_UUID_ALT) == 0)) {
                    mWriteCharacteristic = gattCharacteristic;
                }
            }
            mGattCharacteristics.add(charas);
            gattCharacteristicData.add(gattCharacteristicGroupData);
        }
    }

    // 解析服务和特征值
    @SuppressLint("NewApi")
    @TargetApi(18)
    private void displayHeartGattServices(List<BluetoothGattService> gattServices) {
        // Same walk for the heart monitor, matching a single notify UUID and a single write UUID.
        if (gattServices == null) return;
        String uuid;
        String unknownServiceString = getResources().getString(2131493630);
        String unknownCharaString = getResources().getString(2131493628);
        ArrayList<HashMap<String, String>> gattServiceData = new ArrayList<>();
        ArrayList<ArrayList<HashMap<String, String>>> gattCharacteristicData = new ArrayList<>();
        mGattHeartCharacteristics = new ArrayList<>();
        // 遍历服务UUID
        for (BluetoothGattService gattService : gattServices) {
            HashMap<String, String> currentServiceData = new HashMap<>();
            uuid = gattService.getUuid().toString();
            currentServiceData.put(nameKey, HeartGattUuids.lookup(uuid, unknownServiceString));
            currentServiceData.put(uuidKey, uuid);
            gattServiceData.add(currentServiceData);
            ArrayList<HashMap<String, String>> gattCharacteristicGroupData = new ArrayList<>();
            List<BluetoothGattCharacteristic> gattCharacteristics = gattService.getCharacteristics();
            ArrayList<BluetoothGattCharacteristic> charas = new ArrayList<>();
            // 遍历当前特征值
            for (BluetoothGattCharacteristic gattCharacteristic : gattCharacteristics) {
                charas.add(gattCharacteristic);
                HashMap<String, String> currentCharaData = new HashMap<>();
                uuid = gattCharacteristic.getUuid().toString();
                currentCharaData.put(nameKey, HeartGattUuids.lookup(uuid, unknownCharaString));
                currentCharaData.put(uuidKey, uuid);
                gattCharacteristicGroupData.add(currentCharaData);
                final int charaProp = gattCharacteristic.getProperties();
                if ((charaProp & BluetoothGattCharacteristic.PROPERTY_NOTIFY) > 0
                        && gattCharacteristic.getUuid().toString().compareToIgnoreCase(HeartGattUuids.NOTIFY_UUID) == 0) {
                    mHeartNotifyCharacteristic = gattCharacteristic;
                    mHeartBluetoothService.setNotification(gattCharacteristic, true);
                }
                if (((charaProp & BluetoothGattCharacteristic.PROPERTY_WRITE) > 0 || (charaProp & BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE) > 0)
                        && gattCharacteristic.getUuid().toString().compareToIgnoreCase(HeartGattUuids.WRITE_UUID) == 0) {
                    mHeartWriteCharacteristic = gattCharacteristic;
                }
            }
            mGattHeartCharacteristics.add(charas);
            gattCharacteristicData.add(gattCharacteristicGroupData);
        }
    }

    /**
     * Actions of the heart service, registered in initHeartBLE.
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
     * Needs mHandler, so it must run after initBle; a null address still binds, but the connection
     * callback then skips connecting.
     */
    private void initHeartBLE() {
        Intent intent = new Intent(this, HeartBluetoothService.class);
        heartAddress = SettingsStore.getInstance().getHeartBleAdress();
        bindService(intent, mHeartBluetoothServiceConnection, Context.BIND_AUTO_CREATE);
        mHandler.postDelayed(heartRunnable, 200L);
        registerReceiver(mHeartGattUpdateReceiver, heartIntentFilter());      // 注册广播接收器，需要时立即响应
    }

    /**
     * Actions of the rope service, registered in initBle.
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
     * Everything sits in one try, so if unregistering throws, for instance because initBle
     * returned before registering, the unbind and clearing steps after it are skipped.
     */
    public void destroyBlueToothService() {
        try {
            unConnectDevice();
            unregisterReceiver(mGattUpdateReceiver);
            unbindService(mBluetoothServiceConnection);
            mBluetoothLeService = null;
            deviceAddress = null;
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void showExitDialog() {
        // Confirming ends and saves the session, hides the floating ball and closes the screen.
        new AlertDialogHelper(this, "", getString(2131493108), new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                stopSport();
                hideFloatBall();
                finish();
            }
        }, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                try {
                    // keeps the dialog from being closed
                    Field field = dialog.getClass().getSuperclass().getDeclaredField("mShowing");
                    field.setAccessible(true);
                    field.set(dialog, Boolean.TRUE);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }).show();
    }

    // speaks the text and pauses the music for a few seconds meanwhile
    @RequiresApi(api = 21)
    public void speakWithPause(String content) {
        // A prompt pauses music only while both speech and music are enabled, and resumes it
        // afterwards only if the session is still running.
        DebugLog.log("SSSSSSSSSSSSSSSS   222222222222  ");
        // Runs on a new thread because it sleeps 3 s. enabled is cleared afterwards.
        new Thread(new Runnable() {
            @Override
            public void run() {
                if (SettingsStore.getInstance().isRopeSpeakStatus()) {
                    if (SettingsStore.getInstance().isRopeMusicStatus()) {
                        mp.pause();
                    }
                    // When the language is unsupported, the toast must go through runOnUiThread
                    // because this runs off the main thread.
                    if (!isShow) {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                Toast.makeText(RopeBleForSportActivity.this, "暂不支持", Toast.LENGTH_SHORT).show();
                            }
                        });
                        return;
                    }
                    textToSpeech.speak(content, TextToSpeech.QUEUE_ADD, null, null);
                }
                if (SettingsStore.getInstance().isRopeSpeakStatus()) {
                    DebugLog.log("SSSSSSSSSSSSSSSS   1111111111111  ");
                    try {
                        Thread.sleep(3000L);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    DebugLog.log("SSSSSSSSSSSSSSSS   622  ");
                    // Clearing the flag after the pause lets the next count or time prompt fire.
                    enabled = false;
                    if (SettingsStore.getInstance().isRopeMusicStatus()) {
                        if (sportState == 1) {
                            mp.start();
                        }
                        DebugLog.log("SSSSSSSSSSSSSSSS   88888888  ");
                    }
                }
            }
        }).start();
    }

    @RequiresApi(api = 21)
    public void speak(String content) {
        if (SettingsStore.getInstance().isRopeSpeakStatus()) {
            if (!isShow) {
                Toast.makeText(this, "暂不支持", Toast.LENGTH_SHORT).show();
                return;
            }
            textToSpeech.speak(content, TextToSpeech.QUEUE_ADD, null, null);
        }
    }

    public void setPaceText(String text) {
        paceText.setText(text);
    }

    public void setCountText(String text) {
        countText.setText(text);
    }

    /**
     * Monitor connected with a nonzero value: the heart level setting chooses the monitor value
     * over the rope value. Monitor connected but still at 0: 0 is used. No monitor: the rope
     * value. The result is shown in the pace text view.
     */
    public void updateHeartRate(int value) {
        DebugLog.log("!!!!!!!!!  " + heartEnabled + "    " + heartDataValue + "    " + value);
        if (heartDataValue != 0 && heartEnabled) {
            if (SettingsStore.getInstance().isShowHeartLevel()) {
                heartValue = heartDataValue;
            } else {
                heartValue = value;
            }
        } else if (heartEnabled) {
            heartValue = heartDataValue;
        } else {
            heartValue = value;
        }
        setPaceText("" + heartValue);
    }

    public void setSpeedText(String text) {
        speedText.setText(text);
    }

    public void setTargetText(String text) {
        targetText.setText(text);
    }

    public void setTimeText(String text) {
        timeText.setText(text);
    }

    /**
     * Stops any queued speech before releasing the engine.
     */
    public void shutdownSpeech() {
        if (textToSpeech != null) {
            textToSpeech.stop();
        }
        if (textToSpeech != null) {
            textToSpeech.shutdown();       // 关闭，释放资源
        }
    }

    /**
     * Builds the upload JSON on a background thread and puts it to the motion data URL. An rCode
     * of 0 stores the share URL and sends message 1. Any other code, a null result or an exception
     * sends 0 and keeps the JSON in SettingsStore.
     */
    public void uploadSportRecord(final DetailSportBean detailSportBean) {//运动详情上传
        // Read on the calling thread, before stopSport goes on to resetClockData and zeroes count.
        final int motionCount = count;
        new Thread(new Runnable() {
            @Override
            public void run() {
                JSONObject json = new JSONObject();
                try {
                    json.put("accountId", SettingsStore.getInstance().getAccountId());
                    json.put("plat", detailSportBean.getPlat());
                    json.put("equipType", detailSportBean.getEquipType());
                    json.put("deviceName", detailSportBean.getDeviceName());
                    json.put("motionCount", detailSportBean.getMotionCount());
                    json.put("averageSpeed", detailSportBean.getAverageSpeed());
                    json.put("sumDuration", detailSportBean.getSumDuration());
                    json.put("averageFrequency", detailSportBean.getAverageFrequency());
                    json.put("maxFrequency", detailSportBean.getMaxFrequency());
                    String recordDataFileUri = detailSportBean.getRecordDataFileUri();
                    // The header from rHead and the record lines are sent together under this key,
                    // separated by a newline.
                    json.put("recordDataFileUri", detailSportBean.getHead() + "\n" + recordDataFileUri);
                    json.put("averageHeart", detailSportBean.getAverageHeart());
                    json.put("maxHeart", detailSportBean.getMaxHeart());
                    json.put("heartParam", detailSportBean.getHeartParam());
                    json.put("sumMileage", detailSportBean.getSumMileage());
                    json.put("sumCalorie", detailSportBean.getSumCalorie());
                    json.put("trainPressure", detailSportBean.getTrainPressure());
                    json.put("trainGrade", detailSportBean.getTrainGrade());
                    json.put("sportLevel", detailSportBean.getSportLevel());
                    json.put("averagePull", detailSportBean.getAveragePull());
                    json.put("maxpull", detailSportBean.getMaxpull());
                    json.put("startDate", detailSportBean.getStartDate());
                    json.put("endDate", detailSportBean.getEndDate());
                    json.put("nickName", SettingsStore.getInstance().getNickname());
                    json.put("imgUrl", AvatarUtils.getAvatarUrl());
                    shareContent = "我正在使用【跳绳】：本次运动了" + detailSportBean.getMotionCount() + "个，用时"
                            + DateUtils.formatDurationChinese(detailSportBean.getSumDuration()) + "，总共消耗了"
                            + AppUtils.oneDecimalFormat.format(detailSportBean.getSumCalorie()) + "大卡";
                    // count is taken when the upload starts, before resetClockData clears it.
                    if (motionCount >= 100) {
                        shareEnabled = true;
                    }
                    String result = ApiClient.putJson(ApiUrls.MOTION_DATA_URL, json);
                    DebugLog.log("@@@@@@@@@   " + result);
                    DebugLog.log("@@@@@@@@@3333333   " + json);
                    if (result != null) {
                        JSONObject jsonObject = new JSONObject(result);
                        if (jsonObject.optInt("rCode") == 0) {
                            shareUrl = jsonObject.optString("url");
                            resultHandler.sendEmptyMessage(1);
                        } else {
                            resultHandler.sendEmptyMessage(0);
                            SettingsStore.getInstance().setDetailSportData(json.toString());
                        }
                    } else {
                        resultHandler.sendEmptyMessage(0);
                        SettingsStore.getInstance().setDetailSportData(json.toString());
                    }
                } catch (Exception e) {
                    resultHandler.sendEmptyMessage(0);
                    SettingsStore.getInstance().setDetailSportData(json.toString());
                }
            }
        }).start();
    }

    /**
     * Reconnects the rope only when it is not connected, but always retries the heart monitor; a
     * still unbound service throws and the exception is caught.
     */
    public void connectDevice() {
        if (!bleConnected) {
            try {
                if (deviceAddress != null) {
                    mBluetoothLeService.connect(deviceAddress);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        connectHeartDevice();
    }

    /**
     * A still unbound heart service throws on connect and the exception is caught.
     */
    public void connectHeartDevice() {
        try {
            if (heartAddress != null) {
                mHeartBluetoothService.connect(heartAddress);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * As with the rope, one try covers all steps, so a failing unregister skips the unbind.
     */
    public void destoryHeartBlueToothService() {
        try {
            unConnectHeartDevice();
            unregisterReceiver(mHeartGattUpdateReceiver);
            unbindService(mHeartBluetoothServiceConnection);
            mHeartBluetoothService = null;
            heartAddress = null;
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Shown once per activity and cannot be cancelled; its only button closes the screen.
     */
    public void interruptDialog(String msg) {
        if (!dialogShown) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this).setTitle(getString(2131492938)).setMessage(msg)
                    .setPositiveButton(getString(2131493275), new DialogInterface.OnClickListener() {
                        @Override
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
     * Accepts only hex digit characters in either case; an empty string returns true.
     */
    public boolean is_hex_char(String code) {
        final String hexChars = "AaBbCcDdEeFf1234567890";

        for (int i = 0; i < code.length(); i++) {
            if (hexChars.indexOf(code.charAt(i)) == -1) {
                return false;
            }
        }

        return true;
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case 2131231001:
                if (connectFlag == 0) {
                    connectDevice();
                }
                break;
            // Without a saved monitor address the session is ended and saved before the mall
            // screen opens; otherwise the monitor is reconnected.
            case 2131231254:
                if (SettingsStore.getInstance().getHeartBleAdress().equals("")) {
                    stopSport();
                    startActivity(new Intent(this, MallActivity.class));
                } else {
                    connectHeartDevice();
                }
                break;
            case 2131231577:
                // When connected, stop is sent if a session is running; otherwise records are
                // cleared and start is sent. The session itself begins only when the rope answers
                // with state 1.
                if (!ClickGuard.isFastClick()) {
                    if (bleConnected) {
                        if (sportState != 0) {
                            sendCommand(stopCommand);
                        } else {
                            elapsedSeconds = 0;
                            dataRecords.clear();
                            rData = "";
                            sendCommand(startCommand);
                        }
                    } else {
                        connectDevice();
                        AppUtils.showToastThrottled(getResources().getString(2131493578));
                    }
                } else {
                    AppUtils.showToastThrottled(getResources().getString(2131492927));
                }
                break;
            case 2131231167:
                // cycles random -> single loop -> list loop
                if (playMode == 0) {
                    playMode = 1;
                    loopModeButton.setImageResource(2131165653);
                } else if (playMode == 1) {
                    playMode = 2;
                    loopModeButton.setImageResource(2131165651);
                } else if (playMode == 2) {
                    playMode = 0;
                    loopModeButton.setImageResource(2131165652);
                }
                setPlayMode(playMode);
                break;
            // Next and previous force isPlay on and start the chosen track immediately.
            case 2131231168:
                isPlay = true;
                playSong(true, 1);
                startMusic();
                playPauseButton.setImageResource(2131165631);
                break;
            case 2131231169:
                isPlay = true;
                playSong(true, 2);
                startMusic();
                playPauseButton.setImageResource(2131165631);
                break;
            case 2131231170:
                togglePlay();
                break;
            default:
                break;
        }
    }

    /**
     * Reads the mode from the "type" extra and builds the matching start and stop frames before
     * initView reads targetMode. The byte before 55 is the sum of bytes 3 to 5: 01+00+01 = 02 in
     * the default, and for count mode 06 + n + 01 = n + 7. initBle must then precede initHeartBLE
     * for mHandler, and playSong creates the player.
     */
    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON, WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN); //设置状态栏全屏
        setContentView(2131361866);
        // Standard mode target in jumps, e.g. a setting of 50 gives 2500.
        targetValue = SettingsStore.getInstance().getRopeSpeedUnit() * 50;
        if (getIntent().getStringExtra("type").equals("count")) {
            targetMode = 1;
            // The frames carry the raw setting, while the on-screen target is that setting times
            // 50 jumps.
            targetTime = targetAmount = SettingsStore.getInstance().getRopeCount() * 50;
            stopCommand = "88 0B 08 06 " + HexFormatter.toHex(SettingsStore.getInstance().getRopeCount()) + " 04 "
                    + HexFormatter.toHex(SettingsStore.getInstance().getRopeCount() + 10) + " 55";
            startCommand = "88 0B 08 06 " + HexFormatter.toHex(SettingsStore.getInstance().getRopeCount()) + " 01 "
                    + HexFormatter.toHex(SettingsStore.getInstance().getRopeCount() + 7) + " 55";
        } else if (getIntent().getStringExtra("type").equals("time")) {
            targetMode = 2;
            // Time mode target in seconds, e.g. a setting of 5 gives 300.
            targetTime = targetAmount = SettingsStore.getInstance().getRopeTime() * 60;
            stopCommand = "88 0B 08 02 " + HexFormatter.toHex(SettingsStore.getInstance().getRopeTime()) + " 04 "
                    + HexFormatter.toHex(SettingsStore.getInstance().getRopeTime() + 6) + " 55";
            startCommand = "88 0B 08 02 " + HexFormatter.toHex(SettingsStore.getInstance().getRopeTime()) + " 01 "
                    + HexFormatter.toHex(SettingsStore.getInstance().getRopeTime() + 3) + " 55";
        } else {
            targetMode = 0;
            startCommand = "88 0B 08 01 00 01 02 55";
            stopCommand = "88 0B 08 01 00 04 05 55";
        }
        DebugLog.log("!!!!!!!!!!!!!!!  " + targetAmount + "   " + targetTime);
        maxHeartRate = AvatarUtils.getAvatarSize();
        initView();
        initBle();
        initHeartBLE();
        playSong(false, 0);
        initTextToSpeech();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Stopping first saves and uploads a running session before the player, speech and
        // Bluetooth resources are released.
        stopSport();
        try {
            if (mp.isPlaying()) {
                mp.stop();
            }
            mp.release();
            rotatingImage.clearAnimation();
        } catch (IllegalStateException e) {
            e.printStackTrace();
        }
        shutdownSpeech();
        DebugLog.log("370  blebleble  onDestroy");
        destroyBlueToothService();
        destoryHeartBlueToothService();
        // Both pollers and any pending write retry are removed so none runs after destruction.
        mHandler.removeCallbacks(readRssiRun);
        mHandler.removeCallbacks(heartRunnable);
        mHandler.removeCallbacksAndMessages(retryToken);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back behaves like the close button: confirm while a session runs, otherwise close.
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

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onResume() {
        // Restores the start icon and floating ball for the current state and applies the
        // background setting 0 to 5; other values leave the background unchanged. With music
        // turned off in settings, playback is paused and the player hidden.
        super.onResume();
        if (sportState == 1) {
            startButton.setImageResource(2131165683);
            if (NotificationHelper.getInstance().showing) {
                showFloatBall();
            }
        } else {
            startButton.setImageResource(2131165682);
            hideFloatBall();
        }
        if (SettingsStore.getInstance().getRopeBackground() == 0) {
            scrollView.setBackgroundResource(2131165674);
        } else if (SettingsStore.getInstance().getRopeBackground() == 1) {
            scrollView.setBackgroundResource(2131165675);
        } else if (SettingsStore.getInstance().getRopeBackground() == 2) {
            scrollView.setBackgroundResource(2131165676);
        } else if (SettingsStore.getInstance().getRopeBackground() == 3) {
            scrollView.setBackgroundResource(2131165677);
        } else if (SettingsStore.getInstance().getRopeBackground() == 4) {
            scrollView.setBackgroundResource(2131165678);
        } else if (SettingsStore.getInstance().getRopeBackground() == 5) {
            scrollView.setBackgroundResource(2131165679);
        }
        if (SettingsStore.getInstance().isRopeMusicStatus()) {
            contentLayout.setVisibility(View.VISIBLE);
        } else {
            if (mp.isPlaying()) {
                mp.pause();
            }
            isPlay = false;
            rotatingImage.clearAnimation();
            playPauseButton.setImageResource(2131165630);
            contentLayout.setVisibility(View.GONE);
        }
    }

    // sends a command written as space separated hex bytes, retrying until the write succeeds
    public void sendCommand(String command) {
        DebugLog.log(bleConnected + "   RRRRRRRR  2345发送：  " + command);
        if (bleConnected) {
            if (mWriteCharacteristic != null) {
                if (command.length() == 0) {
                    return;
                }
                // Each byte takes two characters plus a separator, so the byte count rounds up:
                // "88 0B 08 01 00 01 02 55" is 23 characters, 23/3 = 7 with remainder 2, giving 8
                // bytes.
                if (!rawMode) {
                    int length = command.length() / 3;
                    if (command.length() % 3 != 0) {
                        length++;
                    }
                    byte[] bytes = new byte[length];
                    int position = 0;
                    int index = 0;
                    while (position < command.length()) {
                        // The last chunk may be shorter than two characters if the text ends
                        // early.
                        int end = position + 2;
                        if (end > command.length()) {
                            end = command.length();
                        }
                        String part = command.substring(position, end);
                        // One non-hex chunk drops the whole command without sending anything.
                        if (!is_hex_char(part)) {
                            return;
                        }
                        if (index >= length) {
                            break;
                        }
                        bytes[index] = (byte) Integer.parseInt(part, 16);
                        position += 3;
                        index++;
                    }
                    if (mWriteCharacteristic != null && mBluetoothLeService != null) {
                        boolean result = mBluetoothLeService.writeCharacteristicWithResult(mWriteCharacteristic, bytes, "");
                        DebugLog.log("wwwwqqqq   " + result);
                        // A failed write is retried after 100 ms through mHandler, with no limit
                        // on attempts; a newer failed command replaces a pending retry.
                        if (!result) {
                            mHandler.removeCallbacksAndMessages(retryToken);
                            mHandler.postAtTime(new Runnable() {
                                @Override
                                public void run() {
                                    sendCommand(command);
                                }
                            }, retryToken, SystemClock.uptimeMillis() + 100L);
                        }
                        return;
                    }
                    DebugLog.log((mWriteCharacteristic != null) + "  mWriteCharacteristic   空  2345:mBluetoothLeService " + (mBluetoothLeService != null));
                    return;
                }
                // Raw mode writes the command text's bytes in the platform default charset, with
                // no retry.
                byte[] buffer = new byte[command.length()];
                byte[] rawBytes = command.getBytes();
                mBluetoothLeService.writeCharacteristic(mWriteCharacteristic, rawBytes);
            } else {
                DebugLog.log("  mWriteCharacteristic   空  2345}");
            }
        } else {
            // While not connected the command is not queued; a reconnect is attempted instead.
            connectDevice();
        }
    }

    /**
     * Exceptions, including those from a null service, are caught so teardown can continue.
     */
    public void unConnectDevice() {
        try {
            mBluetoothLeService.disconnect();
            mBluetoothLeService.closeGatt();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Skips the disconnect when the heart service was never bound or has already been cleared.
     */
    public void unConnectHeartDevice() {
        try {
            if (mHeartBluetoothService != null) {
                mHeartBluetoothService.disconnect();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
