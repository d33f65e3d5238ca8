/*
 * Runs a jump-rope workout screen that talks to a rope device and an optional heart-rate strap
 * over Bluetooth LE, through two bound services and the broadcasts they send. Rope frames arrive
 * as space-separated hex text in bicycleReceiver and go to parseResponse, which checks them and
 * then updates the counters, the progress bar, spoken prompts and the heart-zone totals. The
 * start/stop button only sends commands; sportState changes when the device answers with a start
 * or stop code. When a session ends, stopSport builds a DetailSportBean, uploads it on a worker
 * thread and resets the display. onCreate must set targetMode and the command strings before
 * initViews and the Bluetooth setup run, and onDestroy undoes the bindings, receivers and 200 ms
 * tickers.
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
import android.content.res.AssetFileDescriptor;
import android.graphics.Typeface;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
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

import app.database.SettingsStore;
import app.dialog.AlertDialogHelper;
import app.net.ApiClient;
import app.net.ApiUrls;

import com.android.dk.simple.BaseActivity;
import com.android.dk.simple.R;
import com.android.dk.simple.bean.DetailSportBean;
import com.android.dk.simple.ble.BicycleBluetoothService;
import com.android.dk.simple.ble.HeartBluetoothService;
import com.android.dk.simple.views.GifView;

import gatt.BicycleUuidNames;
import gatt.HeartGattUuids;

import notification.NotificationHelper;

import java.lang.reflect.Field;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Random;

import sport.SportDataUploader;

import org.json.JSONException;
import org.json.JSONObject;

import app.util.AppUtils;
import app.util.AvatarUtils;
import app.util.ClickGuard;
import app.util.DateUtils;
import app.util.DebugLog;
import app.util.HexFormatter;
import app.util.NumberBaseUtils;

/**
 * One activity owns all session state as plain fields. The receivers, handlers and the Runnables
 * posted to handler all update them on the main thread, while uploadSportRecord and speakText
 * write some of them from worker threads.
 */
@SuppressLint("NewApi")
public class RopeBleActivity extends BaseActivity implements View.OnClickListener {

    TextView titleText;
    ImageView startButton;
    private TextView timeView;
    private TextView frequencyView;
    private TextView calorieView;
    private TextView heartRateView;
    private TextView mainValueView;
    private TextToSpeech speech;
    private ImageView bluetoothIcon;
    public Handler handler;
    /**
     * Formats the elapsed-seconds column of sampleLog lines with one decimal place, so 12.345
     * becomes "12.3".
     */
    DecimalFormat decimalFormat = new DecimalFormat("#####0.0");
    /**
     * Holds the value read from bytes 8–9 of a frame times 0.1. It is shown in the calorie view
     * and counts down the target in sport mode 3.
     */
    double sumMileage = 0D;
    public BluetoothAdapter bluetoothAdapter;

    ScrollView scrollView;

    ImageView spinView;
    LinearLayout musicPanel;
    ProgressBar progressBar;
    TextView percentText;
    TextView songTitleView;
    RelativeLayout controlLayout;
    ImageView prevButton;
    ImageView modeButton;
    ImageView playButton;
    ImageView nextButton;

    MediaPlayer mediaPlayer;
    /**
     * Must equal songTitles.length (23). playSong uses it both as the random bound and as the wrap
     * point for the asset index.
     */
    private int musicCount = 23;
    private String[] songTitles = {"Hey", "Never Grow Up", "灌篮高手", "This Is How We Do It", "Antigirl", "海贼王", "来跳个舞吧", "Para Para Sakura", "Everybody", "Bing Bing", "变成你的手机", "樱桃小丸子", "三天三夜", "Die Young", "New Boy", "When The Sun Dont Shine", "玩腻", "樱桃小丸子", "Just", "Everybody", "一生有你", "无价之姐", "兔子舞"};
    private int encourageCount = 17;
    private String[] encouragements = {"加油", "再接再厉", "不错哦", "好样的", "来追我啊", "超越自己", "一级棒", "我要瘦", "太棒了", "我最靓", "加快节奏", "一个字，棒", "秀起来", "不要停", "奥利给", "目标十公斤", "我要好身材"};

    private int currentSongIndex = 0;
    /**
     * 0 picks a random song, 1 repeats the current one with MediaPlayer looping, and 2 steps
     * through the list. btn_mode cycles 0→1→2→0.
     */
    private int playMode = 0;
    /**
     * Tracks whether the user wants music on. toggleMusic flips it, and stopSport only pauses
     * music when it is true.
     */
    private boolean isPlaying = false;

    int trainLevel;
    int sportLevel;
    int elapsedSeconds;
    int motionCount;
    String averageSpeed = "0.00";
    String countText = "0";
    String distanceText = "0";

    String paceText = "0.0";
    int sportMode;
    int cadence;
    /**
     * 0 means idle and 1 means a session is running. Only a device start frame sets it to 1, and
     * only stopSport sets it back to 0.
     */
    int sportState = 0;

    /**
     * Milliseconds from DateUtils.getCurrentMillis() at the device start frame.
     * accumulateHeartZones measures elapsed time from it, and buildSportRecord sends it as whole
     * seconds.
     */
    public long startTime = 0;

    private ArrayList<ArrayList<BluetoothGattCharacteristic>> gattCharacteristics =
            new ArrayList<ArrayList<BluetoothGattCharacteristic>>();
    /**
     * Set by displayGattServices to the last characteristic that matches a write UUID and has a
     * write property. sendCommand does nothing useful until it is non-null.
     */
    private BluetoothGattCharacteristic writeCharacteristic;

    private BluetoothGattCharacteristic notifyCharacteristic;

    /**
     * Set true by a connect broadcast and also by every data frame, and set false on disconnect.
     * sendCommand and the start button decide between writing and reconnecting based on it.
     */
    public boolean bleConnected = false;

    private final String LIST_NAME = "NAME";
    private final String LIST_UUID = "UUID";
    public final String stopCommand = "15 55 04 55";
    public final String startCommand = "15 55 05 55";
    String[] splitParts;
    /**
     * Static, so it outlives this instance. It is assigned in onServiceConnected and cleared on
     * service disconnect and in releaseBicycleBle.
     */
    public static BicycleBluetoothService bicycleService;
    /**
     * Never set to true in this class, so sendCommand always takes the hex-parsing path.
     */
    private boolean rawWriteMode = false;
    /**
     * The progress reference for free mode (sport mode other than 2, 3 or 4): 1234 jumps gives
     * 123400 / 5000 = 24%.
     */
    int defaultTargetCount = 5000;
    /**
     * The default ceiling for the heart-zone thresholds in accumulateHeartZones. onCreate replaces
     * it with AvatarUtils.getAvatarSize().
     */
    int maxHeartRate = 160;
    int connectAttempts = 0;
    int connectState = 0;

    public String bicycleAddress;

    /**
     * Once bound, the service is initialised and asked to connect to bicycleAddress, which
     * initBicycleBle reads from settings before it binds.
     */
    private ServiceConnection bicycleConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName componentName,
                                       IBinder service) {
            bicycleService = ((BicycleBluetoothService.BicycleBinder) service)
                    .getService();
            bicycleService.initialize();

            bicycleService.connect(bicycleAddress);
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            bicycleService = null;
        }
    };
    /**
     * Registered in initBicycleBle for the four actions listed in makeGattUpdateIntentFilter, so
     * it runs on the main thread and may touch views directly.
     */
    private BroadcastReceiver bicycleReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            if ("com.ant.bluetooth.bicycle.ACTION_GATT_CONNECTED".equals(action)) {
                bleConnected = true;
                bluetoothIcon.setImageResource(R.drawable.fitness_ble_connected_icon);
                statusText.setText("");
                DebugLog.log(bleConnected + " ble   186186  isStart: ");

            } else if ("com.ant.bluetooth.bicycle.ACTION_GATT_DISCONNECTED"
                    .equals(action)) {
                bleConnected = false;
                statusText.setText(getResources().getString(R.string.bluetooth_not_connected));

                bluetoothIcon.setImageResource(R.drawable.fitness_not_ble_icon);
                // A disconnect during a session ends it at once: stopSport uploads whatever was
                // counted and resets the display. It then tries to turn the adapter back on.
                stopSport();

                try {
                    BluetoothManager mBluetoothManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
                    bluetoothAdapter = mBluetoothManager.getAdapter();

                    if (!bluetoothAdapter.isEnabled())
                        bluetoothAdapter.enable();
                } catch (Exception e) {
                    e.printStackTrace();
                }

            } else if ("com.ant.bluetooth.bicycle.ACTION_GATT_SERVICES_DISCOVERED"
                    .equals(action)) {
                try {
                    // Service discovery is where the notify and write characteristics get chosen.
                    // Until this succeeds, sendCommand has nothing to write to.
                    displayGattServices(bicycleService.getServices());
                } catch (Exception e) {
                    DebugLog.log("SSSSSSSSSSSSSSSSSSS  发现设备异常； ");
                    e.printStackTrace();
                }
            } else if ("com.ant.bluetooth.bicycle.ACTION_DATA_AVAILABLE"
                    .equals(action)) {
                // Data arriving proves the link is up, so the flag is set again even if the
                // connect broadcast was missed.
                bleConnected = true;
                String recvData = intent
                        .getStringExtra("com.ant.bluetooth.bicycle.EXTRA_DATA");

                parseResponse(recvData);
            }
        }
    };
    /**
     * 0 is free mode, 1 is count mode and 2 is time mode. It is set from the intent's type extra
     * in onCreate and controls how initViews and resetSession fill the main value.
     */
    int targetMode = 0;

    /**
     * Decodes one rope frame. Only frames that start with "88 01 14", have at least 20 tokens and
     * have 1 in token 13 are used. Token 18 must equal a checksum built from tokens 3, 4, 6, 9 and
     * 11. Token 17 is the command (1 start, 3 stop, 0 ignore, anything else live data), token 16
     * the sport mode, and tokens 14–15 the target. The early returns skip the notification update
     * at the end.
     */
    private void parseResponse(String recvStr) {
        DebugLog.log(animationRunning + "   WWWWWEEEE  " + recvStr);
        // splitParts is a field because readField indexes into it. Each call replaces it with the
        // tokens of the current frame.
        splitParts = recvStr.split(" ");
        if (recvStr.startsWith("88 01 14")) {

            if (splitParts.length < 20) {
                return;
            }
            int newBleRev = readField(13);
            if (newBleRev == 1) {
                // Example: tokens 3, 4, 6, 9 and 11 read as 1, 4, 3, 5 and 2 give (1+2+3)%51 = 6,
                // plus (4+5)%8 = 1, plus (1+119)%19 = 6. The total is 13, and token 18 must read
                // 13 for the frame to be used.
                int calCheckSum = (readField(3) + readField(11) + readField(6)) % 51
                        + (readField(4) + readField(9)) % 8
                        + (readField(3) + 119) % 19;
                int receiveCheckSum = readField(18);
                if (calCheckSum == receiveCheckSum) {
                    int commandCode = readField(17);

                    sportMode = readField(16);

                    // Two-token values are joined with the first token as the high part before the
                    // base-16 conversion, so "01" and "F4" form "01F4". The same pattern is used
                    // for counts, time and distance below.
                    int targetCount = Integer.valueOf(NumberBaseUtils.convertToDecimal(splitParts[14] + splitParts[15], 16));
                    // A start frame does not return. After starting the session, music and the
                    // notification, it falls through and is also parsed as live data.
                    if (commandCode == 1) { // 启动命令
                        sportState = 1;
                        startButton.setImageResource(R.drawable.c_rope_stop);
                        startTime = DateUtils.getCurrentMillis();
                        lastSampleTime = startTime;
                        speakIfEnabled("运动开始");
                        // toggleMusic flips isPlaying and applies pause or resume; resumeMusic
                        // then makes sure playback and the spin animation run. Both only act on
                        // the player when the rope music setting is on.
                        toggleMusic();
                        resumeMusic();
                        startVoiceReport();
                    } else if (commandCode == 3) { // 停止命令
                        // A stop frame only counts while a session runs. Repeated stop frames
                        // after stopSport find sportState at 0 and just return.
                        if (sportState == 1) {
                            if (sportMode == 3) {
                                // Before the upload, the final value for the mode is taken from
                                // the stop frame and clamped to the target: in distance mode a
                                // reading of 523 ×0.1 = 52.3 with target 50 becomes 50.
                                sumMileage = Double.valueOf(NumberBaseUtils.convertToDecimal(splitParts[8] + splitParts[9], 16)) * 0.1f;
                                if (sumMileage > targetCount) {
                                    sumMileage = targetCount;
                                }

                                speakIfEnabled("运动结束");
                            } else if (sportMode == 2) {
                                elapsedSeconds = Integer.parseInt(NumberBaseUtils.convertToDecimal(splitParts[6] + splitParts[7], 16));
                                speakIfEnabled("运动结束");
                            } else if (sportMode == 4) {
                                DebugLog.log("wwwwwwwwwww@   11111  " + motionCount);

                                motionCount = Integer.valueOf(NumberBaseUtils.convertToDecimal(splitParts[3] + splitParts[4], 16));
                                if (motionCount > targetCount) {
                                    motionCount = targetCount;
                                }
                                DebugLog.log("wwwwwwwwwww@   32222222  " + motionCount);
                                speakIfEnabled("运动结束");
                            } else {
                                speakIfEnabled("运动结束");
                            }
                            // stopSport reads motionCount, elapsedSeconds and the zone totals to
                            // build the upload, then clears them. That is why the final values are
                            // written above before this call.
                            stopSport();

                        }
                        return;
                    } else if (commandCode == 0) {
                        return;
                    }
                    // Live-data layout: tokens 3–4 are the jump count, token 5 the cadence, tokens
                    // 6–7 the elapsed seconds and tokens 8–9 the distance in tenths.
                    motionCount = Integer.valueOf(NumberBaseUtils.convertToDecimal(splitParts[3] + splitParts[4], 16));
                    setCountText(String.valueOf(motionCount));
                    cadence = readField(5);
                    elapsedSeconds = Integer.parseInt(
                            NumberBaseUtils.convertToDecimal(
                                    splitParts[6] + splitParts[7], 16));
                    // Elapsed seconds become minutes and seconds, for example 150 gives 2 and 30,
                    // which are padded by AppUtils.
                    setTimeText(AppUtils.padLong(
                            elapsedSeconds / 60)
                            + ":"
                            + AppUtils.padInt(elapsedSeconds % 60));

                    sumMileage = Double.valueOf(NumberBaseUtils.convertToDecimal(splitParts[8] + splitParts[9], 16)) * 0.1f;

                    setCalorieText(AppUtils.oneDecimalFormat.format(sumMileage));

                    // Time mode counts down from targetCount minutes. With target 10 and 150 s
                    // elapsed: target = 600, remaining 450 shows "07:30", and 450 × 100 / 600
                    // gives 75%.
                    if (sportMode == 2) {
                        int target = targetCount * 60;
                        DebugLog.log("WWWWWEEE 222222 333   " + (targetCount * 60 - elapsedSeconds) + "   " + AppUtils.padLong((target - elapsedSeconds) / 60) + "  " + AppUtils.padInt((target - elapsedSeconds) % 60));
                        setMainValueText(AppUtils.padLong((target - elapsedSeconds) / 60) + ":" + AppUtils.padInt((target - elapsedSeconds) % 60));
                        percentText.setText((target - elapsedSeconds) * 100 / target + "%");
                        progressBar.setProgress((target - elapsedSeconds) * 100 / target);
                    } else if (sportMode == 3) {
                        // Distance mode shows the remaining distance. Target 50 and 12.5 covered
                        // show 37.5 and (37.5 × 100 / 50) = 75%.
                        setMainValueText(AppUtils.oneDecimalFormat.format(targetCount * 1.0f - sumMileage));
                        percentText.setText((int) ((targetCount * 1.0f - sumMileage) * 100 / targetCount) + "%");
                        progressBar.setProgress((int) ((targetCount * 1.0f - sumMileage) * 100 / targetCount));
                    } else if (sportMode == 4) {
                        // Count mode shows jumps left. Target 500 and 120 done shows 380 and 380 ×
                        // 100 / 500 = 76%.
                        setMainValueText((targetCount - motionCount) + "");

                        percentText.setText((targetCount - motionCount) * 100 / targetCount + "%");
                        progressBar.setProgress((targetCount - motionCount) * 100 / targetCount);
                    } else {
                        setMainValueText(motionCount + "");

                        // The integer division happens before the float multiply, so the
                        // percentage is always truncated: 1234 × 100 / 5000 = 24.
                        percentText.setText((int) (motionCount * 100 / defaultTargetCount * 1.0f) + "%");
                        progressBar.setProgress((int) (motionCount * 100 / defaultTargetCount * 1.0f));
                    }

                    if (SettingsStore.getInstance().isSpeakBroadcast()) {

                        int voiceTime = SettingsStore.getInstance().getRopeSpeakInterval();

                        DebugLog.log(elapsedSeconds + "    WWWWWWWWWWW222  " + voiceTime + "  间隔： " + (elapsedSeconds % voiceTime == 0));
                        // One encouragement is drawn per frame even if nothing is spoken. Its
                        // bound of 17 matches the length of encouragements.
                        Random random = new Random();
                        int encourageIndex = random.nextInt(encourageCount);
                        String encouragement = encouragements[encourageIndex];

                        // A prompt needs the elapsed seconds to be a multiple of the interval, no
                        // prompt in progress, and a second not already reported, because the
                        // device sends several frames within the same second. With an interval of
                        // 30, prompts come at 30, 60, 90 and so on.
                        if (elapsedSeconds % voiceTime == 0 && !isSpeaking &&
                                lastReportedSecond != elapsedSeconds) {
                            lastReportedSecond = elapsedSeconds;

                            // 运动超过15秒才播报
                            if (elapsedSeconds >= 15 && motionCount > 1) {
                                isSpeaking = true;
                                // Phrasing by duration: 45 s gives seconds only, 120 gives whole
                                // minutes ("2分钟"), and 90 gives minutes plus seconds ("1分30秒").
                                if (elapsedSeconds < 60) {
                                    speakText("你已运动了" + elapsedSeconds + "秒," + encouragement);
                                } else {
                                    if (elapsedSeconds % 60 == 0) {
                                        speakText("你已运动了" + elapsedSeconds / 60 + "分钟," + encouragement);
                                    } else {
                                        speakText("你已运动了" + elapsedSeconds / 60 + "分" + (elapsedSeconds % 60) + "秒," + encouragement);
                                    }
                                }

                            }
                        }

                        // A jump milestone is announced every 100 jumps. lastReportedCount keeps a
                        // count that repeats across frames from being announced twice.
                        if (motionCount != 0 && motionCount % 100 == 0 && !isSpeaking
                                && lastReportedCount != motionCount) {
                            isSpeaking = true;
                            lastReportedCount = motionCount;
                            speakText("你已运动了" + motionCount + "下," + encouragement);
                        }
                        if (sportMode == 2) {
                            // targetValue is in seconds in time mode (minutes × 60 from onCreate).
                            // A 5-minute target gives 300, so the last-ten-seconds prompt comes at
                            // 290.
                            if (elapsedSeconds + 10 == targetValue && !isSpeaking &&
                                    lastReportedSecond != elapsedSeconds) {
                                isSpeaking = true;
                                lastReportedSecond = elapsedSeconds;
                                speakText("最后10秒，再坚持一下");

                            }
                        } else if (sportMode == 4) {
                            // Only for targets above 100. A 500-jump target gets the last-100
                            // prompt when the count reaches exactly 400.
                            if (targetValue > 100) {
                                if (motionCount + 100 == targetValue && !isSpeaking && lastReportedCount != motionCount) {
                                    isSpeaking = true;
                                    lastReportedCount = motionCount;
                                    speakText("最后100下，目标马上就达成了");
                                }
                            }
                        }
                    }
                    // Heart zones are counted on every live frame, including the start frame,
                    // using the time since the previous frame.
                    accumulateHeartZones();
                } else {
                    // A checksum mismatch opens a blocking dialog whose button closes the
                    // activity. dialogShown limits this to one dialog.
                    interruptDialog(getString(R.string.father_disconnected_ble));
                }
            }

        } else if (recvStr.startsWith("88 03 06")) {

        } else if (recvStr.startsWith("88 08 06")) {

        }
        // Runs for every frame that reaches the end, including the other prefixes and frames with
        // token 13 not equal to 1. The notification therefore mirrors the latest count, distance
        // and time text.
        NotificationHelper.getInstance().updateContent(getString(R.string.have_count) + motionCount + "\n" + getString(R.string.have_distance) + AppUtils.oneDecimalFormat.format(sumMileage) + "\n" + getString(R.string.have_time) + timeView.getText().toString());

    }

    /**
     * Reads one token of the current frame as base 16 through NumberBaseUtils. It depends on
     * splitParts having been set by parseResponse for the same frame.
     */
    private int readField(int i) {
        return Integer.parseInt(NumberBaseUtils.convertToDecimal(
                splitParts[i], 16));
    }

    /**
     * Becomes true the first time a heart rate above 50 is seen while frames arrive. Nothing in
     * this class sets it back to false.
     */
    private boolean heartAboveFifty = false;
    /**
     * Seconds spent in each heart-rate band relative to maxHeartRate, from the lowest band
     * (warmUpTime) to the highest (maxTime). buildSportRecord turns them into heartParamJson,
     * trainPressure and heartLevel.
     */
    private double warmUpTime = 0;
    private double hiitTime = 0;
    private double haveTime = 0;
    private double noTime = 0;
    private double maxTime = 0;
    /**
     * The running sum and sample count behind averageHeart. Only readings above zero are added.
     */
    private long heartSum = 0;
    private int heartSamples = 0;
    /**
     * One line per live frame: "seconds since start,cadence,count,heart rate". It is cleared when
     * the user presses start, not by resetSession.
     */
    ArrayList<String> sampleLog = new ArrayList<String>();

    /**
     * Called once per live frame. It measures both the total time since startTime and the slice
     * since lastSampleTime in seconds, logs a sample line, and, when a heart strap is connected,
     * updates max and average heart rate and adds the slice to one band.
     */
    private void accumulateHeartZones() {
        if (heartRate > 50 && !heartAboveFifty) {
            heartAboveFifty = true;
        }
        // Frames with zero elapsed seconds, such as the start frame, add nothing. lastSampleTime
        // is not advanced by them, so it stays at startTime.
        if (elapsedSeconds > 0) {
            double tempAllTime =
                    (float) ((DateUtils.getCurrentMillis() - startTime)) * 0.001f;
            double tempTime =
                    (float) ((DateUtils.getCurrentMillis() - lastSampleTime)) * 0.001f;
            // Moving lastSampleTime forward here makes the next slice cover only the gap between
            // frames: frames 1.0 s apart add 1.0 to a band.
            lastSampleTime = DateUtils.getCurrentMillis();

            DebugLog.log("WWWWWEEEEEEEEEEEE  44444  tempAllTime: " + tempAllTime
                    + "   tempTime: " + tempTime + "   ");

            if (cadence > maxFrequency) {
                maxFrequency = cadence;
            }

            sampleLog.add(decimalFormat.format(tempAllTime) + ","
                    + cadence + "," + motionCount + "," + heartRate);

            if (heartConnected) {
                DebugLog.log("EEEEEEEEEEEE666666  maxHeart: " + maxHeart + ",实时heart：" + heartRate);
                if (heartRate > maxHeart) {
                    maxHeart = heartRate;
                }
                DebugLog.log("EEEEEEEEEEEE666666  maxFrequency: " + maxFrequency + "," + (motionCount - lastMotionCount));
                if (heartRate > 0) {
                    // Integer mean of all positive readings: readings 120, 130 and 140 give 390 /
                    // 3 = 130.
                    averageHeart = (int) ((heartSum += heartRate) / (++heartSamples));
                }

                // With maxHeartRate 160 the bands are (80, 96], (96, 112], (112, 128], (128, 144]
                // and (144, 160]. Readings of 80 or below or above 160 add time to no band.
                if (heartRate > (maxHeartRate * 0.5) && heartRate <= (maxHeartRate * 0.6)) {
                    warmUpTime += tempTime;
                } else if (heartRate > (maxHeartRate * 0.6) && heartRate <= (maxHeartRate * 0.7)) {
                    hiitTime += tempTime;
                } else if (heartRate > (maxHeartRate * 0.7) && heartRate <= (maxHeartRate * 0.8)) {
                    haveTime += tempTime;
                } else if (heartRate > (maxHeartRate * 0.8) && heartRate <= (maxHeartRate * 0.9)) {
                    noTime += tempTime;
                } else if (heartRate > (maxHeartRate * 0.9) && heartRate <= (maxHeartRate * 1)) {
                    maxTime += tempTime;
                }
            }
        }
    }

    /**
     * Hides the floating notification and clears its text, but only when the float-ball setting is
     * on.
     */
    private void stopVoiceReport() {
        if (SettingsStore.getInstance().isFloatBallStatus()) {
            NotificationHelper.getInstance().hide();
            NotificationHelper.getInstance().updateContent("");
        }
    }

    /**
     * Runs when the engine finishes starting. It sets Chinese locale, pitch and rate. Missing or
     * unsupported language data turns off speech for the rest of the activity, and the speak
     * methods then show a toast instead.
     */
    private void onTtsInit(int status) {
        if (status == TextToSpeech.SUCCESS) {
            int result = speech.setLanguage(Locale.CHINA);
            speech.setPitch(1.2f);
            speech.setSpeechRate(1.2f);

            if (result == TextToSpeech.LANG_MISSING_DATA || result == TextToSpeech.LANG_NOT_SUPPORTED) {
                ttsAvailable = false;
            }

        }
    }

    String shareUrl = "";
    String shareContent = "";
    boolean oneKeySend = false;

    /**
     * Receives the result of uploadSportRecord's thread on the main thread. Message 0 closes the
     * screen; message 1 opens the web detail page with the share text, flag and URL the thread
     * stored, then closes this screen.
     */
    Handler resultHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 0://异常
                    RopeBleActivity.this.finish();
                    break;
                case 1://上传成功
                    startActivity(new Intent(RopeBleActivity.this, DetailWebSportActivity.class).putExtra("title", getResources().getString(R.string.move_detail)).putExtra("content", shareContent).putExtra("oneKeySend", oneKeySend).putExtra("url", shareUrl));
                    finish();
                    break;
            }

        }
    };

    /**
     * Reads the saved rope address, then binds BicycleBluetoothService. The ServiceConnection
     * connects once the binding is up. It also starts the RSSI ticker and registers
     * bicycleReceiver.
     */
    private void initBicycleBle() {
        bicycleAddress = SettingsStore.getInstance().getRopeBLEAdress();
        DebugLog.log(bicycleAddress + "   #####   ");
        try {
            // handler is created before the BLE feature check, so initHeartBLE and the write
            // retries in sendCommand still have a Handler when BLE is unsupported and this method
            // returns early.
            handler = new Handler();
            if (!getPackageManager().hasSystemFeature(
                    PackageManager.FEATURE_BLUETOOTH_LE)) {
                Toast.makeText(this, R.string.ble_not_supported, Toast.LENGTH_SHORT)
                        .show();
                return;
            }

            // This local adapter hides the field. The field is only set by the disconnect branch
            // of bicycleReceiver.
            BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
            bluetoothAdapter.enable();

            Intent gattServiceIntent = new Intent(this,
                    BicycleBluetoothService.class);
            bindService(gattServiceIntent, bicycleConnection, Context.BIND_AUTO_CREATE);

            // bicycleTicker reposts itself every 200 ms until onDestroy removes it.
            handler.postDelayed(bicycleTicker, 200L);
            registerReceiver(bicycleReceiver, makeGattUpdateIntentFilter());

        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Intent Definition
     */
    private static IntentFilter makeGattUpdateIntentFilter() {
        final IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.ant.bluetooth.bicycle.ACTION_GATT_CONNECTED");
        intentFilter.addAction("com.ant.bluetooth.bicycle.ACTION_GATT_DISCONNECTED");
        intentFilter
                .addAction("com.ant.bluetooth.bicycle.ACTION_GATT_SERVICES_DISCOVERED");
        intentFilter.addAction("com.ant.bluetooth.bicycle.ACTION_DATA_AVAILABLE");
        return intentFilter;
    }

    /**
     * Returns counters, zone totals and displays to their starting state for the current
     * targetMode. In time mode a 300 s target shows "05:00" and 100%, in count mode the target
     * count and 100%, and in free mode 0 and 0%. sampleLog, recordHead and heartAboveFifty are
     * left as they are.
     */
    private void resetSession() {
        elapsedSeconds = 0;
        motionCount = 0;
        sumMileage = 0D;
        // pauseMusic only acts when the rope music setting is on. isPlaying is not changed, so the
        // play button keeps its state.
        pauseMusic();

        if (targetMode == 2) {
            setMainValueText(AppUtils.padLong(
                    targetValue / 60)
                    + ":"
                    + AppUtils.padInt(
                    targetValue % 60));
            percentText.setText("100%");
            progressBar.setProgress(100);
        } else if (targetMode == 1) {
            setMainValueText(String.valueOf(targetValue));
            percentText.setText("100%");

            progressBar.setProgress(100);
        } else {
            setMainValueText("0");
            percentText.setText("0%");
            progressBar.setProgress(0);
        }
        setTimeText("00:00");
        setCalorieText("0.0");
        setCountText("0");
        setHeartRateText("-");
        setCountText("0");
        averageSpeed = "0.0";
        sumMileage = 0D;
        elapsedSeconds = 0;
        motionCount = 0;

        heartSum = 0;
        heartSamples = 0;
        lastSampleTime = 0;

        warmUpTime = 0;
        hiitTime = 0;
        haveTime = 0;
        noTime = 0;
        maxTime = 0;
        maxFrequency = 0;
        averageHeart = 0;
        maxHeart = 0;
        heartLevel = 0;
        averagePull = 0;
        trainPressure = 0;
        sumCalorie = 0;

        lastMotionCount = 0;
    }

    /**
     * Disconnects, unregisters the receiver and unbinds. Every step is inside one try, so an
     * exception, for example from unregistering twice, skips the remaining steps.
     */
    public void releaseBicycleBle() {
        try {
            unConnectDevice();
            unregisterReceiver(bicycleReceiver);
            unbindService(bicycleConnection);
            bicycleService = null;
            bicycleAddress = null;
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Last second and last count that triggered a prompt. They keep repeated frames for the same
     * second or count from speaking twice, and resetSession does not clear them.
     */
    private int lastReportedSecond = 0;
    private long lastReportedCount = 0;

    // 语音播报进行中，期间不再触发新的播报
    private boolean isSpeaking = false;

    /**
     * The session target for the display and the last-stretch prompts: jumps in count mode
     * (setting × 50) or seconds in time mode (minutes × 60). It stays 1 in free mode.
     */
    int targetValue = 1;

    /**
     * Starts true and is only cleared by onTtsInit when the language is missing or unsupported.
     */
    private boolean ttsAvailable = true;
    boolean firstConnect = true;

    /**
     * The engine starts asynchronously. Until onTtsInit runs, speak calls can happen before the
     * locale and rates are set.
     */
    private void initTts() {
        //初始化TTS引擎
        speech = new TextToSpeech(this, new TextToSpeech.OnInitListener() {
            @Override
            public void onInit(int status) {
                onTtsInit(status);
            }
        });
    }

    /**
     * Looks up the views, wires clicks and sets the starting texts. It relies on targetMode and
     * targetValue already being set by onCreate. It also expects the intent to carry a type extra,
     * since a missing one makes equals throw.
     */
    private void initViews() {

        GifView gifView = (GifView) findViewById(R.id.stop_ico);
        gifView.setMovieResource(R.raw.duck);

        musicPanel = (LinearLayout) findViewById(R.id.music_pannel);
        scrollView = (ScrollView) findViewById(R.id.scroll_view);
        spinView = (ImageView) findViewById(R.id.spin_img);
        controlLayout = (RelativeLayout) findViewById(R.id.layout_control);
        progressBar = (ProgressBar) findViewById(R.id.progress_horizontal_yellow);
        percentText = (TextView) findViewById(R.id.text_percent);
        songTitleView = (TextView) findViewById(R.id.text_song_title);
        prevButton = (ImageView) findViewById(R.id.btn_prev);
        modeButton = (ImageView) findViewById(R.id.btn_mode);
        playButton = (ImageView) findViewById(R.id.btn_play);
        nextButton = (ImageView) findViewById(R.id.btn_next);

        songTitleView.setOnClickListener(this);
        prevButton.setOnClickListener(this);

        modeButton.setOnClickListener(this);
        playButton.setOnClickListener(this);
        nextButton.setOnClickListener(this);

        findViewById(R.id.title_btn_left_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (sportState == 1) {
                    confirmExit();
                } else {
                    finish();
                }
            }
        });

        titleText = (TextView) findViewById(R.id.title_btn_center_btn);
        findViewById(R.id.title_btn_right_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startActivity(new Intent(RopeBleActivity.this, RopeSettingActivity.class));

            }
        });

        startButton = (ImageView) findViewById(R.id.btn_start_stop);
        statusText = (TextView) findViewById(R.id.ctv_status);
        bluetoothIcon = (ImageView) findViewById(R.id.ivBluetooth);
        bluetoothIcon.setOnClickListener(this);
        mainValueView = (TextView) findViewById(R.id.ctv_main);
        // The spin animation's listener keeps animationRunning in step, so pauseMusic and
        // resumeMusic only clear or start it when needed.
        spinAnimation = AnimationUtils.loadAnimation(this, R.anim.spin_img_clock_wise);
        LinearInterpolator lin = new LinearInterpolator();
        spinAnimation.setInterpolator(lin);

        spinAnimation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
                animationRunning = true;
                DebugLog.log("AAAAAAAAA   播放");
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                animationRunning = false;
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

        // Count and time modes count down, so their bar starts full. Free mode counts up from
        // empty.
        if (targetMode == 0) {
            progressBar.setProgress(0);
            percentText.setText("0%");
        } else {
            progressBar.setProgress(100);
            percentText.setText("100%");
        }
        timeView = (TextView) findViewById(R.id.time);
        frequencyView = (TextView) findViewById(R.id.ctv_count);
        findViewById(R.id.left_count).setOnClickListener(this);
        frequencyView.setOnClickListener(this);
        calorieView = (TextView) findViewById(R.id.ctv_distance);
        heartRateView = (TextView) findViewById(R.id.ctv_heart);

        startButton.setOnClickListener(this);
        // digitFont is loaded from the app's assets but is not applied to any view in this class.
        digitFont = Typeface.createFromAsset(getAssets(), "fonts/DINCond-Bold.otf");
        setCalorieText("0.0");
        setCountText("0");
        setHeartRateText("-");
        setCountText("0");
        setMainValueText("0");
        // In time mode targetValue is seconds, so 600 shows "10:00". The time field starts at "0"
        // here and becomes "00:00" after resetSession.
        if (targetMode == 2) {
            mainValueView.setText(AppUtils.padLong(
                    targetValue / 60)
                    + ":"
                    + AppUtils.padInt(
                    targetValue % 60));
            setTimeText("0");
        } else if (targetMode == 1) {
            mainValueView.setText("" + targetValue);
            setTimeText("00:00");
        }
    }

    /**
     * Pauses playback and stops the spinning disc, only when rope music is enabled in settings.
     * isPlaying is left as it is.
     */
    private void pauseMusic() {
        if (SettingsStore.getInstance().isRopeMusicStatus()) {
            DebugLog.log("wwwwwwqqq 222222  " + animationRunning);
            if (animationRunning)
                spinView.clearAnimation();
            mediaPlayer.pause();
        }
    }

    /**
     * Starts playback and the disc animation only when rope music is enabled. The animation is not
     * restarted if it is already running.
     */
    private void resumeMusic() {
        if (SettingsStore.getInstance().isRopeMusicStatus()) {
            mediaPlayer.start();
            DebugLog.log("wwwwwwqqq 11111  " + animationRunning);

            if (!animationRunning)
                spinView.startAnimation(spinAnimation);
        }
    }

    int heartRate;
    private TextView statusText;

    /**
     * Picks the next index by play mode and direction (1 next, 2 previous, 0 keep), loads
     * "music/<index>.m4a" from assets and prepares it synchronously. The resume argument is not
     * read. Any failure is printed and leaves the player as it is.
     */
    private void playSong(boolean resume, int direction) {
        try {
            if (mediaPlayer == null)
                mediaPlayer = new MediaPlayer();

            // Random mode makes up to 23 draws and stops at the first index that differs from the
            // current one. In this mode prev and next also give a random song.
            if (playMode == 0) {

                for (int i = 0; i < musicCount; i++) {
                    Random random = new Random();
                    int songIndex = random.nextInt(musicCount);
                    if (currentSongIndex != songIndex) {
                        currentSongIndex = songIndex;
                        break;
                    }
                }
            } else if (1 != playMode) {
                // Sequential mode wraps at both ends: next from 22 goes to 0, and previous from 0
                // goes to 22. Repeat mode (1) skips both branches and reloads the same index.
                if (direction == 1) {
                    if (currentSongIndex == musicCount - 1) {
                        currentSongIndex = 0;
                    } else {
                        currentSongIndex += 1;
                    }
                } else if (direction == 2) {
                    if (currentSongIndex == 0) {
                        currentSongIndex = musicCount - 1;
                    } else {
                        currentSongIndex -= 1;
                    }
                }
            }

            // reset returns the player to idle so a new data source can be set. Without it
            // setDataSource would fail on a player that is already prepared.
            mediaPlayer.reset();
            String path = "music/" + currentSongIndex + ".m4a";
            songTitleView.setText(songTitles[currentSongIndex]);
            DebugLog.log("33333333333333333   " + path);

            AssetFileDescriptor afd = getAssets().openFd(path);
            mediaPlayer.setDataSource(afd.getFileDescriptor(),
                    afd.getStartOffset(), afd.getLength());
            afd.close();
            mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
            // When a song ends, the next one is loaded and started. In repeat mode
            // setLooping(true) keeps MediaPlayer from calling this at all.
            mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mp) {
                    isPlaying = true;
                    playSong(true, 1);
                    resumeMusic();
                }
            });

            mediaPlayer.prepare();

        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Ends a running session. Music is paused if it was on and isSpeaking is cleared. If
     * sportState was set, the notification is hidden and the button reset, then the record is
     * built and uploaded before resetSession clears the counters it needs. When idle, only the
     * music and isSpeaking steps run.
     */
    private void stopSport() {
        isSpeaking = false;
        if (isPlaying)
            toggleMusic();
        if (sportState != 0) {
            stopVoiceReport();
            sportState = 0;
            startButton.setImageResource(R.drawable.c_rope_start);
            DebugLog.log("WWWWWWWWWWW  " + motionCount);

            buildSportRecord();

            resetSession();

        }
    }

    // 旋转动画是否正在播放
    boolean animationRunning = false;

    /**
     * Stores the play mode and applies looping to the player. Only repeat mode (1) loops. The
     * player must already exist, which playSong in onCreate makes sure of.
     */
    private void setLoopMode(int mode) {
        playMode = mode;
        if (mode == 0) {
            mediaPlayer.setLooping(false);
        } else if (1 == mode) {
            mediaPlayer.setLooping(true);
        } else {
            mediaPlayer.setLooping(false);
        }
    }

    /**
     * Flips isPlaying and applies it. The player itself only changes when the rope music setting
     * is on, but the play icon changes either way.
     */
    private void toggleMusic() {

        if (isPlaying) {
            isPlaying = !isPlaying;

            pauseMusic();

            playButton.setImageResource(R.drawable.rope_stop_btn);

        } else {

            isPlaying = !isPlaying;
            resumeMusic();
            playButton.setImageResource(R.drawable.c_rope_pause);

        }
    }

    /**
     * Shows the floating notification with zero count and distance and the current time text, only
     * when the float-ball setting is on.
     */
    private void startVoiceReport() {
        if (SettingsStore.getInstance().isFloatBallStatus()) {
            NotificationHelper.getInstance().show(this);
            NotificationHelper.getInstance().updateContent(getString(R.string.have_count) + "0" + "\n" + getString(R.string.have_distance) + "0" + "\n" + getString(R.string.have_time) + timeView.getText().toString());

        }
    }

    /**
     * Summary values sent with the upload. averagePull is never changed in this class and goes out
     * as 0.
     */
    int averageHeart = 0;
    private int maxHeart = 0, maxFrequency = 0;
    int heartLevel = 0;
    double averagePull = 0d;
    double trainPressure = 0d;
    double sumCalorie = 0d;

    /**
     * Uploads only sessions with more than 20 jumps. The average rate is jumps per minute: 150
     * jumps in 60 s is 150. Rates of 240 or more are refused with a toast. At zero elapsed seconds
     * the float division gives Infinity, which casts to Integer.MAX_VALUE, so the session is
     * refused.
     */
    private void buildSportRecord() {
        if (motionCount > 20) {
            int average = (int) ((motionCount * 1.0f / elapsedSeconds) * 60);
            if (average >= 240) {
                AppUtils.showToastThrottled(
                        getString(R.string.cheating_cunt));
                return;
            }
            try {
                double mileage = 0d;
                double calorie = 0d;
                double weight = 0.3d;
                // With a heart strap, the five band times go into heartParamJson, trainPressure is
                // the share of the third band, and a fixed extra chosen by the highest band used
                // is added to the calorie estimate.
                if (heartConnected) {
                    JSONObject jsonObject = new JSONObject();

                    jsonObject.put("warmUp", warmUpTime);
                    jsonObject.put("hiit", hiitTime);
                    jsonObject.put("have", haveTime);
                    jsonObject.put("no", noTime);
                    jsonObject.put("max", maxTime);

                    heartParamJson = jsonObject;

                    // Example: 60 s, 60 s and 120 s in the first three bands give 120 / 240 × 100
                    // = 50. When no band has time, trainPressure keeps its previous value.
                    double timeSum = warmUpTime + hiitTime + haveTime + noTime + maxTime;
                    if (timeSum > 0) {
                        trainPressure = 1D * haveTime / (warmUpTime + hiitTime + haveTime + noTime + maxTime) * 100D;
                    }

                    double tempTime;

                    // heartLevel is the highest band with any time, from 5 down to 1. With no band
                    // time at all it still falls back to level 1.
                    if (maxTime != 0) {
                        heartLevel = 5;
                        tempTime = 0.4;
                    } else if (noTime != 0) {
                        heartLevel = 4;
                        tempTime = 0.36000000000000004;
                    } else if (haveTime != 0) {
                        heartLevel = 3;
                        tempTime = 0.32000000000000006;
                    } else if (hiitTime != 0) {
                        heartLevel = 2;
                        tempTime = 0.27999999999999997;
                    } else if (warmUpTime != 0) {
                        heartLevel = 1;
                        tempTime = 0.16000000000000003;
                    } else {
                        heartLevel = 1;
                        tempTime = 0.16000000000000003;
                    }
                    // This local mileage is only a calorie term from SportDataUploader. It is
                    // separate from sumMileage, which is sent on its own.
                    mileage = SportDataUploader.calcMileage(
                            elapsedSeconds, "9", weight);
                    calorie = SportDataUploader.calcCalorie(average, "9", weight);
                    calorie = mileage + calorie + tempTime;
                    sumCalorie = 5 * calorie;
                } else {
                    // Without a heart strap, different weights are used, heartLevel is 0 and
                    // trainPressure is set equal to sumCalorie.
                    heartLevel = 0;
                    weight = 0.4D;
                    mileage = SportDataUploader.calcMileage(
                            elapsedSeconds, "9", 0.6D);
                    calorie = SportDataUploader.calcCalorie(average, "9", weight);
                    calorie = mileage + calorie;

                    sumCalorie = 5 * calorie;
                    trainPressure = sumCalorie;
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }

            // With a heart rate above 50 seen, lines keep all four values. Otherwise each line
            // loses its last field, e.g. "12.5,120,30,0" becomes "12.5,120,30". Lines are
            // joined with newlines and no trailing one.
            if (heartAboveFifty) {
                recordDataFileUri = SportDataUploader
                        .buildParamJson(0.1, 0.0, 3, 0,
                                0);
                for (int i = 0; i < sampleLog.size(); i++) {
                    String sampleStr = sampleLog.get(i);
                    if (i == (sampleLog.size() - 1)) {
                        recordHead += sampleStr;
                    } else {
                        recordHead += sampleStr + "\n";
                    }
                }
            } else {
                recordDataFileUri = SportDataUploader
                        .buildParamJson(0.1, 0.0, 0, 0,
                                0);

                for (int i = 0; i < sampleLog.size(); i++) {
                    String sampleStr = sampleLog.get(i);
                    if (i == (sampleLog.size() - 1)) {
                        recordHead += sampleStr.substring(0,
                                sampleStr.lastIndexOf(','));
                    } else {
                        recordHead += sampleStr.substring(0,
                                sampleStr.lastIndexOf(',')) + "\n";
                    }
                }
            }

            // averageSpeed is parsed back from its string field, so it must stay a valid number
            // ("0.0" after resetSession). Start and end times are sent as Unix seconds.
            DetailSportBean bean = new DetailSportBean(
                    1,
                    "9",
                    getString(R.string.rope),
                    motionCount,
                    averagePull,
                    elapsedSeconds,
                    average, maxFrequency, recordHead,
                    averageHeart, maxHeart, heartParamJson, Double.parseDouble(averageSpeed), sumMileage, trainPressure, heartLevel, sumCalorie, trainLevel, sportLevel, (startTime / 1000), DateUtils.getCurrentUnixSeconds(), recordDataFileUri);
            uploadSportRecord(bean);
        } else {
            AppUtils.showToastThrottled(getResources().getString(
                    R.string.count_rule));
        }
    }

    /**
     * Filled by buildSportRecord: the heart band times (only with a strap), the JSON from
     * SportDataUploader.buildParamJson, and the sample lines. recordHead is emptied when the user
     * presses start.
     */
    JSONObject heartParamJson;
    String recordDataFileUri = "";
    String recordHead = "";

    /**
     * The upload runs on a new thread. On a non-zero rCode, an empty result or any exception, the
     * JSON is kept through setDetailSportData, and message 0 finishes the activity.
     */
    public void uploadSportRecord(final DetailSportBean bean) {
        // The request runs off the main thread. shareContent, oneKeySend and shareUrl are written
        // here and read by resultHandler after the message arrives.
        new Thread(new Runnable() {
            @Override
            public void run() {
                JSONObject jsonObject = new JSONObject();
                try {
                    jsonObject.put("accountId", SettingsStore.getInstance().getAccountId());
                    jsonObject.put("plat", bean.getPlat());
                    jsonObject.put("equipType", bean.getEquipType());
                    jsonObject.put("deviceName", bean.getDeviceName());
                    jsonObject.put("motionCount", bean.getMotionCount());
                    jsonObject.put("averageSpeed", bean.getAverageSpeed());
                    jsonObject.put("sumDuration", bean.getSumDuration());
                    jsonObject.put("averageFrequency", bean.getAverageFrequency());
                    jsonObject.put("maxFrequency", bean.getMaxFrequency());
                    String recordUri = bean.getRecordDataFileUri();
                    // The upload field combines the sample lines, a newline and the buildParamJson
                    // value into one string.
                    jsonObject.put("recordDataFileUri", bean.getHead() + "\n" + recordUri);
                    jsonObject.put("averageHeart", bean.getAverageHeart());
                    jsonObject.put("maxHeart", bean.getMaxHeart());
                    jsonObject.put("heartParam", bean.getHeartParam());
                    jsonObject.put("sumMileage", bean.getSumMileage());
                    jsonObject.put("sumCalorie", bean.getSumCalorie());
                    jsonObject.put("trainPressure", bean.getTrainPressure());
                    jsonObject.put("trainGrade", bean.getTrainGrade());
                    jsonObject.put("sportLevel", bean.getSportLevel());
                    jsonObject.put("averagePull", bean.getAveragePull());
                    jsonObject.put("maxpull", bean.getMaxpull());
                    jsonObject.put("startDate", bean.getStartDate());
                    jsonObject.put("endDate", bean.getEndDate());
                    jsonObject.put("nickName", SettingsStore.getInstance().getNickname());
                    jsonObject.put("imgUrl", AvatarUtils.getAvatarUrl());
                    // Builds the share text from the bean's jump count, formatted duration and
                    // calories with one decimal.
                    shareContent = "我正在使用【跳绳】：本次运动了" + bean.getMotionCount()
                            + "个，用时" + DateUtils.formatDurationChinese(bean.getSumDuration())
                            + "，总共消耗了" + AppUtils.oneDecimalFormat.format(bean.getSumCalorie()) + "大卡";
                    // Sessions of 100 jumps or more turn on oneKeySend for the detail page. The
                    // flag is never cleared here, since each activity uploads at most once before
                    // finishing.
                    if (bean.getMotionCount() >= 100) {
                        oneKeySend = true;
                    }
                    String result = ApiClient.putJson(ApiUrls.MOTION_DATA_URL, jsonObject);
                    DebugLog.log("@@@@@@@@@   " + result);
                    DebugLog.log("@@@@@@@@@3333333   " + jsonObject);
                    if (result != null) {
                        JSONObject response = new JSONObject(result);
                        // Only an rCode of 0 counts as success. Then the share URL is taken from
                        // the response and message 1 opens the detail page.
                        if (response.optInt("rCode") == 0) {
                            shareUrl = response.optString("url");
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
     * Scans every discovered service of the rope and keeps the matching characteristics. A
     * notify-capable characteristic with either notify UUID is stored and has notifications turned
     * on, and a writable one with either write UUID becomes writeCharacteristic. If several match,
     * the last one seen wins.
     */
    @SuppressLint("NewApi")
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
    private void displayGattServices(List<BluetoothGattService> gattServices) {
        if (gattServices == null)
            return;
        String uuid = null;
        String unknownServiceString = getResources().getString(
                R.string.unknown_service);
        String unknownCharaString = getResources().getString(
                R.string.unknown_characteristic);
        ArrayList<HashMap<String, String>> gattServiceData = new ArrayList<HashMap<String, String>>();
        ArrayList<ArrayList<HashMap<String, String>>> gattCharacteristicData = new ArrayList<ArrayList<HashMap<String, String>>>();
        // The field is replaced on each discovery. The loop below declares a local with the same
        // name, which is why the add at the end goes through this.gattCharacteristics.
        gattCharacteristics = new ArrayList<ArrayList<BluetoothGattCharacteristic>>();

        for (BluetoothGattService gattService : gattServices) {
            HashMap<String, String> currentServiceData = new HashMap<String, String>();
            uuid = gattService.getUuid().toString();
            currentServiceData.put(
                    LIST_NAME,
                    BicycleUuidNames.lookup(uuid,
                            unknownServiceString));
            currentServiceData.put(LIST_UUID, uuid);
            gattServiceData.add(currentServiceData);

            ArrayList<HashMap<String, String>> gattCharacteristicGroupData = new ArrayList<HashMap<String, String>>();
            List<BluetoothGattCharacteristic> gattCharacteristics = gattService
                    .getCharacteristics();
            ArrayList<BluetoothGattCharacteristic> charas = new ArrayList<BluetoothGattCharacteristic>();

            for (BluetoothGattCharacteristic gattCharacteristic : gattCharacteristics) {
                charas.add(gattCharacteristic);
                HashMap<String, String> currentCharaData = new HashMap<String, String>();
                uuid = gattCharacteristic.getUuid().toString();
                currentCharaData.put(
                        LIST_NAME,
                        BicycleUuidNames.lookup(uuid, unknownCharaString));
                currentCharaData.put(LIST_UUID, uuid);
                gattCharacteristicGroupData.add(currentCharaData);
                final int charaProp = gattCharacteristic.getProperties();
                // Both conditions are needed: the characteristic must support notify and its UUID
                // must match one of the two notify UUIDs, compared ignoring case.
                if ((charaProp & BluetoothGattCharacteristic.PROPERTY_NOTIFY) > 0
                        && (gattCharacteristic.getUuid().toString()
                        .compareToIgnoreCase(BicycleUuidNames.NOTIFY_UUID_ALT) == 0 || gattCharacteristic.getUuid().toString()
                        .compareToIgnoreCase(BicycleUuidNames.NOTIFY_UUID) == 0)) {
                    notifyCharacteristic = gattCharacteristic;
                    bicycleService.setNotification(gattCharacteristic,
                            true);
                }
                // Either write type is accepted, so the device may take writes with or without
                // response.
                if (((charaProp & BluetoothGattCharacteristic.PROPERTY_WRITE) > 0 || (charaProp & BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE) > 0)
                        && (gattCharacteristic.getUuid().toString()
                        .compareToIgnoreCase(BicycleUuidNames.WRITE_UUID) == 0 || gattCharacteristic.getUuid().toString()
                        .compareToIgnoreCase(BicycleUuidNames.WRITE_UUID_ALT) == 0)) {
                    writeCharacteristic = gattCharacteristic;
                }
            }
            this.gattCharacteristics.add(charas);
            gattCharacteristicData.add(gattCharacteristicGroupData);
        }
    }

    /**
     * Same scan as displayGattServices for the heart strap, with one notify UUID and one write
     * UUID from HeartGattUuids. Notifications are turned on through heartService.
     */
    @SuppressLint("NewApi")
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
    private void displayHeartGattServices(
            List<BluetoothGattService> gattServices) {
        if (gattServices == null)
            return;
        String uuid = null;
        String unknownServiceString = getResources().getString(
                R.string.unknown_service);
        String unknownCharaString = getResources().getString(
                R.string.unknown_characteristic);
        ArrayList<HashMap<String, String>> gattServiceData = new ArrayList<HashMap<String, String>>();
        ArrayList<ArrayList<HashMap<String, String>>> gattCharacteristicData = new ArrayList<ArrayList<HashMap<String, String>>>();
        heartCharacteristics = new ArrayList<ArrayList<BluetoothGattCharacteristic>>();

        for (BluetoothGattService gattService : gattServices) {
            HashMap<String, String> currentServiceData = new HashMap<String, String>();
            uuid = gattService.getUuid().toString();
            currentServiceData.put(
                    LIST_NAME,
                    HeartGattUuids.lookup(uuid,
                            unknownServiceString));
            currentServiceData.put(LIST_UUID, uuid);
            gattServiceData.add(currentServiceData);

            ArrayList<HashMap<String, String>> gattCharacteristicGroupData = new ArrayList<HashMap<String, String>>();
            List<BluetoothGattCharacteristic> gattCharacteristics = gattService
                    .getCharacteristics();
            ArrayList<BluetoothGattCharacteristic> charas = new ArrayList<BluetoothGattCharacteristic>();

            for (BluetoothGattCharacteristic gattCharacteristic : gattCharacteristics) {
                charas.add(gattCharacteristic);
                HashMap<String, String> currentCharaData = new HashMap<String, String>();
                uuid = gattCharacteristic.getUuid().toString();
                currentCharaData.put(
                        LIST_NAME,
                        HeartGattUuids.lookup(uuid, unknownCharaString));
                currentCharaData.put(LIST_UUID, uuid);
                gattCharacteristicGroupData.add(currentCharaData);
                final int charaProp = gattCharacteristic.getProperties();
                if ((charaProp & BluetoothGattCharacteristic.PROPERTY_NOTIFY) > 0
                        && gattCharacteristic.getUuid().toString()
                        .compareToIgnoreCase(HeartGattUuids.NOTIFY_UUID) == 0) {
                    heartNotifyCharacteristic = gattCharacteristic;

                    heartService.setNotification(
                            gattCharacteristic, true);
                }
                if (((charaProp & BluetoothGattCharacteristic.PROPERTY_WRITE) > 0 || (charaProp & BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE) > 0)
                        && gattCharacteristic.getUuid().toString()
                        .compareToIgnoreCase(HeartGattUuids.WRITE_UUID) == 0) {
                    heartWriteCharacteristic = gattCharacteristic;
                }
            }
            this.heartCharacteristics.add(charas);
            gattCharacteristicData.add(gattCharacteristicGroupData);
        }
    }

    /**
     * The heart service's four broadcast actions, registered with heartReceiver in initHeartBLE.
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
     * Free-mode commands. onCreate replaces both with count-mode or time-mode versions that carry
     * the target.
     */
    public String startSportCommand = "88 04 09 01 00 00 01 02 55";
    public String stopSportCommand = "88 04 09 01 00 00 03 04 55";

    /**
     * Back is always consumed. During a session it asks for confirmation, which stops and uploads;
     * otherwise it closes the screen.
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

    /**
     * Connects to the saved heart address once bound, but only if it is non-null. An empty string
     * from settings is still passed on.
     */
    private ServiceConnection heartConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName componentName,
                                       IBinder service) {
            heartService = ((HeartBluetoothService.HeartBinder) service)
                    .getService();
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
     * Tracks the strap's connection and passes each reading to heartRate and the heart view.
     * accumulateHeartZones samples the latest value when the next rope frame arrives.
     */
    private BroadcastReceiver heartReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            if ("com.bluetooth.yej.heart.ACTION_GATT_CONNECTED".equals(action)) {
                heartConnected = true;

            } else if ("com.bluetooth.yej.heart.ACTION_GATT_DISCONNECTED"
                    .equals(action)) {
                heartConnected = false;
            } else if ("com.bluetooth.yej.heart.ACTION_GATT_SERVICES_DISCOVERED"
                    .equals(action)) {
                try {
                    displayHeartGattServices(heartService.getServices());
                } catch (Exception e) {
                    e.printStackTrace();
                }

            } else if ("com.bluetooth.yej.heart.ACTION_DATA_AVAILABLE"
                    .equals(action)) {
                heartConnected = true;
                // The extra is trimmed and parsed as a decimal integer. The trimmed text, not the
                // parsed value, is what the view shows.
                final String returnHeartRate = intent.getStringExtra("com.bluetooth.yej.heart.EXTRA_DATA").trim();
                heartRate = Integer.valueOf(returnHeartRate);
                setHeartRateText(returnHeartRate);
            }
        }
    };

    private BluetoothGattCharacteristic heartNotifyCharacteristic;
    private BluetoothGattCharacteristic heartWriteCharacteristic;
    private ArrayList<ArrayList<BluetoothGattCharacteristic>> heartCharacteristics =
            new ArrayList<ArrayList<BluetoothGattCharacteristic>>();

    public boolean heartConnected = false;
    public static HeartBluetoothService heartService;
    int lastMotionCount = 0;

    /**
     * Asks the rope service for RSSI every 200 ms. While the service is not yet bound it just
     * reposts. It runs until onDestroy removes it from handler.
     */
    Runnable bicycleTicker = new Runnable() {
        @Override
        public void run() {
            if (bicycleService != null)
                bicycleService.readRssi();

            handler.postDelayed(this, 200);
        }
    };

    long lastSampleTime = 0;

    /**
     * Needs handler from initBicycleBle, so onCreate calls it after that. It binds the heart
     * service, starts its ticker and registers heartReceiver.
     */
    private void initHeartBLE() {
        Intent gattServiceIntent = new Intent(this, HeartBluetoothService.class);
        heartAddress = SettingsStore.getInstance().getHeartBleAdress();

        bindService(gattServiceIntent, heartConnection, BIND_AUTO_CREATE);
        handler.postDelayed(heartTicker, 200L);
        registerReceiver(heartReceiver, heartIntentFilter());

    }

    /**
     * Same 200 ms RSSI loop as bicycleTicker for the heart strap, removed in onDestroy.
     */
    Runnable heartTicker = new Runnable() {
        @Override
        public void run() {
            if (heartService != null)
                heartService.readRssi();

            handler.postDelayed(this, 200);
        }
    };

    public String heartAddress = "";

    Animation spinAnimation;
    private Typeface digitFont;

    /**
     * Set once interruptDialog has shown, so later checksum errors do not stack more dialogs.
     */
    public boolean dialogShown = false;

    /**
     * The confirm button stops the session, which uploads if it qualifies, hides the notification
     * and closes the screen.
     */
    public void confirmExit() {
        new AlertDialogHelper(this, "", getString(R.string.sport_exit), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                stopSport();
                stopVoiceReport();
                finish();
            }
        }, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                try {
                    // Reflection looks for the field on the dialog class's superclass. Any failure
                    // is only printed.
                    Field field = dialog.getClass().getSuperclass().getDeclaredField("mShowing");
                    field.setAccessible(true);
                    // 将mShowing变量设为true，使对话框保持显示
                    field.set(dialog, Boolean.TRUE);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }).show();
    }

    /**
     * Runs on a new thread: pauses music if enabled, queues the text, then waits 3 s before
     * clearing isSpeaking and, only during a session, restarting music. The 3 s wait is what
     * spaces out prompts, since parseResponse will not start another while isSpeaking is true.
     */
    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
    public void speakText(final String text) {
        DebugLog.log("SSSSSSSSSSSSSSSS   222222222222  ");
        new Thread(new Runnable() {
            @Override
            public void run() {
                // The setting is read again on this thread, so a prompt whose setting was turned
                // off in the meantime is not spoken.
                if (SettingsStore.getInstance().isSpeakBroadcast()) {
                    if (SettingsStore.getInstance().isRopeMusicStatus()) {
                        mediaPlayer.pause();
                    }
                    if (!ttsAvailable) {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                Toast.makeText(RopeBleActivity.this, "暂不支持", Toast.LENGTH_SHORT).show();
                            }
                        });
                        return;
                    }
                    speech.speak(text, TextToSpeech.QUEUE_ADD, null, null);
                }

                if (SettingsStore.getInstance().isSpeakBroadcast()) {

                    DebugLog.log("SSSSSSSSSSSSSSSS   1111111111111  ");

                    try {
                        Thread.sleep(3000L);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    DebugLog.log("SSSSSSSSSSSSSSSS   622  ");
                    isSpeaking = false;
                    if (SettingsStore.getInstance().isRopeMusicStatus()) {
                        // Music only restarts during a running session, so a prompt that ends
                        // after stopSport does not restart playback.
                        if (sportState == 1)
                            mediaPlayer.start();

                        DebugLog.log("SSSSSSSSSSSSSSSS   88888888  ");
                    }
                }
            }
        }).start();
    }

    /**
     * Speaks right away on the calling thread without pausing music or touching isSpeaking. It is
     * used for the start and end announcements.
     */
    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
    public void speakIfEnabled(final String text) {
        if (SettingsStore.getInstance().isSpeakBroadcast()) {
            if (!ttsAvailable) {
                Toast.makeText(this, "暂不支持", Toast.LENGTH_SHORT).show();
                return;
            }
            speech.speak(text, TextToSpeech.QUEUE_ADD, null, null);
        }
    }

    /**
     * These setters assume initViews has run. Each writes straight to its view and must be called
     * on the main thread.
     */
    public void setHeartRateText(String s) {
        heartRateView.setText(s);
    }

    public void setCountText(String s) {
        frequencyView.setText(s);
    }

    public void setCalorieText(String s) {
        calorieView.setText(s);
    }

    public void setMainValueText(String s) {
        mainValueView.setText(s);
    }

    public void setTimeText(String s) {
        timeView.setText(s);
    }

    /**
     * Retries the rope connection only when it is down, then always tries the heart strap. A null
     * service throws inside the try and is only printed.
     */
    public void connectDevice() {
        if (!bleConnected) {
            try {
                String address = bicycleAddress;
                if (address != null) {
                    bicycleService.connect(address);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        connectHeartDevice();
    }

    /**
     * Only a null address is skipped. A null heartService makes connect throw, which the try
     * catches.
     */
    public void connectHeartDevice() {
        try {
            String address = heartAddress;
            if (address != null) {
                heartService.connect(address);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Same teardown as releaseBicycleBle for the heart strap. It disconnects without closing the
     * GATT, and one exception skips the remaining steps.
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
     * Shows a dialog that cannot be cancelled and whose button closes the activity, at most once
     * per activity.
     */
    public void interruptDialog(String message) {
        if (!dialogShown) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this)
                    .setTitle(getString(2131492938))
                    .setMessage(message)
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
     * Order matters here: window features come before setContentView, the target and commands
     * before initViews, initBicycleBle before initHeartBLE because it creates handler, and
     * playSong creates the player that the music methods use.
     */
    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Keeps the screen on while this window is visible, so counting is not interrupted by the
        // display sleeping.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON,
                WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);// 保持屏幕常亮

        // 将TITLE移除
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        // 将状态栏隐藏
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);

        setContentView(R.layout.activity_rope_ble);
        // Expects the type extra to be "count", "time" or something else. A missing extra throws
        // here.
        if (getIntent().getStringExtra("type").equals("count")) {
            targetMode = 1;
            // The count setting is in units of 50, so 10 gives 500 jumps. The count-mode commands
            // carry targetValue's two bytes and their sum + 5 for start or + 7 for stop.
            targetValue = SettingsStore.getInstance().getRopeCount() * 50;
            stopSportCommand = "88 04 09 04 " + HexFormatter.toShortHex(targetValue) + " 03 " + HexFormatter.toHex(targetValue / 256 + targetValue % 256 + 7) + " 55";
            startSportCommand = "88 04 09 04 " + HexFormatter.toShortHex(targetValue) + " 01 " + HexFormatter.toHex(targetValue / 256 + targetValue % 256 + 5) + " 55";
        } else if (getIntent().getStringExtra("type").equals("time")) {
            // Time mode keeps targetValue in seconds for the display and prompts. The commands
            // carry the minutes, with minutes + 3 in the start command and minutes + 5 in the stop
            // command: 5 minutes uses 8 and 10.
            targetMode = 2;
            targetValue = SettingsStore.getInstance().getRopeTime() * 60;
            startSportCommand = "88 04 09 02 " + HexFormatter.toShortHex(SettingsStore.getInstance().getRopeTime())
                    + " 01 " + HexFormatter.toHex(SettingsStore.getInstance().getRopeTime() + 3) + " 55";
            stopSportCommand = "88 04 09 02 " + HexFormatter.toShortHex(SettingsStore.getInstance().getRopeTime())
                    + " 03 " + HexFormatter.toHex(SettingsStore.getInstance().getRopeTime() + 5) + " 55";

        } else {
            targetMode = 0;
        }
        // The heart-band ceiling for accumulateHeartZones comes from AvatarUtils.getAvatarSize().
        maxHeartRate = AvatarUtils.getAvatarSize();
        DebugLog.log("EEEEEEE   8888 最大标准心率  " + maxHeartRate);

        initViews();
        initBicycleBle();
        initHeartBLE();
        playSong(false, 0);
        initTts();

    }

    /**
     * Dispatches clicks for the Bluetooth icon, heart counter, start/stop button and the music
     * controls.
     */
    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.ivBluetooth:
                // connectState is never changed in this class, so each tap on the icon tries to
                // reconnect.
                if (connectState == 0) {
                    connectDevice();
                }
                break;

            // With no heart strap saved, any running session is stopped and uploaded before
            // another screen opens. Otherwise the tap reconnects the strap.
            case R.id.left_count:
                if (SettingsStore.getInstance().getHeartBleAdress().equals("")) {
                    stopSport();
                    startActivity(new Intent(RopeBleActivity.this, MallActivity.class));
                } else {
                    connectHeartDevice();
                }
                break;

            // ClickGuard rejects rapid repeats. When not connected, the press only triggers a
            // reconnect and a toast.
            case R.id.btn_start_stop:
                if (!ClickGuard.isFastClick()) {

                    if (bleConnected) {
                        if (sportState != 0) {
                            sendCommand(stopSportCommand);
                        } else {
                            // Only the start path clears sampleLog and recordHead. resetSession
                            // leaves them, so they must be cleared here or the next upload would
                            // carry the previous session's lines.
                            elapsedSeconds = 0;

                            sampleLog.clear();
                            recordHead = "";

                            // Sending start does not start the session locally. sportState and
                            // startTime change only when the device answers with command 1 in
                            // parseResponse.
                            sendCommand(startSportCommand);

                        }

                    } else {
                        connectDevice();
                        AppUtils.showToastThrottled(getResources().getString(
                                R.string.not_connect_ble));
                    }

                } else {
                    AppUtils.showToastThrottled(getResources().getString(
                            R.string.please_not_redo));
                }
                break;

            case R.id.btn_prev:
                isPlaying = true;
                playSong(true, 2);
                resumeMusic();
                playButton.setImageResource(R.drawable.c_rope_pause);
                break;

            case R.id.btn_next:
                isPlaying = true;
                playSong(true, 1);
                resumeMusic();
                playButton.setImageResource(R.drawable.c_rope_pause);
                break;
            // Cycles the play mode and its icon, then applies looping. The new mode only affects
            // which song playSong picks next.
            case R.id.btn_mode:
                if (playMode == 0) {
                    playMode = 1;
                    modeButton.setImageResource(R.drawable.c_rope_repeat);

                } else if (playMode == 1) {
                    playMode = 2;
                    modeButton.setImageResource(R.drawable.c_rope_next);

                } else if (playMode == 2) {
                    playMode = 0;
                    modeButton.setImageResource(R.drawable.c_rope_loop);

                }

                setLoopMode(playMode);
                break;
            case R.id.btn_play:
                toggleMusic();
                break;
            default:
                break;
        }
    }

    /**
     * stopSport may start an upload whose handler message later calls finish. The player, speech,
     * Bluetooth bindings and both tickers are then released. A player already released throws
     * IllegalStateException, which is caught.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        stopSport();
        try {
            if (mediaPlayer.isPlaying())
                mediaPlayer.stop();
            mediaPlayer.release();
            spinView.clearAnimation();
        } catch (IllegalStateException ex) {
            ex.printStackTrace();
        }

        stopSpeech();

        DebugLog.log("370  blebleble  onDestroy");

        // These must run before the handler callbacks are removed or after, but both tickers must
        // be removed so they stop reposting against released services.
        releaseBicycleBle();
        destoryHeartBlueToothService();
        handler.removeCallbacks(bicycleTicker);
        handler.removeCallbacks(heartTicker);

    }

    /**
     * Stops any queued speech and frees the engine. Later speak calls on this instance will not
     * produce audio.
     */
    public void stopSpeech() {
        if (speech != null)
            speech.stop();
        if (speech != null)
            speech.shutdown();
    }

    /**
     * Refreshes the button and notification from sportState, the background from the saved index
     * 0–5, and the music panel from the music setting. These can change while RopeSettingActivity
     * is open.
     */
    @Override
    public void onResume() {
        super.onResume();

        if (sportState == 1) {
            startButton.setImageResource(R.drawable.c_rope_stop);

            if (NotificationHelper.getInstance().showing) {
                startVoiceReport();
            }
        } else {
            startButton.setImageResource(R.drawable.c_rope_start);

            stopVoiceReport();

        }

        if (SettingsStore.getInstance().getRopeBackground() == 0)
            scrollView.setBackgroundResource(R.drawable.rope_bg_0);
        else if (SettingsStore.getInstance().getRopeBackground() == 1)
            scrollView.setBackgroundResource(R.drawable.rope_bg_1);
        else if (SettingsStore.getInstance().getRopeBackground() == 2)
            scrollView.setBackgroundResource(R.drawable.rope_bg_2);
        else if (SettingsStore.getInstance().getRopeBackground() == 3)
            scrollView.setBackgroundResource(R.drawable.rope_bg_3);
        else if (SettingsStore.getInstance().getRopeBackground() == 4)
            scrollView.setBackgroundResource(R.drawable.rope_bg_4);
        else if (SettingsStore.getInstance().getRopeBackground() == 5)
            scrollView.setBackgroundResource(R.drawable.rope_bg_5);

        // Turning music off in settings pauses the player, stops the disc and resets isPlaying, so
        // a later toggleMusic starts from the off state.
        if (SettingsStore.getInstance().isRopeMusicStatus()) {
            musicPanel.setVisibility(View.VISIBLE);

        } else {
            if (mediaPlayer.isPlaying())
                mediaPlayer.pause();
            isPlaying = false;
            spinView.clearAnimation();

            playButton.setImageResource(R.drawable.rope_stop_btn);
            musicPanel.setVisibility(View.GONE);

        }

    }

    @Override
    public void onPause() {
        super.onPause();
    }

    /**
     * Returns true only when every character is 0–9, a–f or A–F. An empty string also returns
     * true.
     */
    public boolean is_hex_char(String key) {
        for (int i = 0; i < key.length(); i++)
            if (!((key.charAt(i) >= '0' && key.charAt(i) <= '9') || (key.charAt(i) >= 'a' && key.charAt(i) <= 'f') || (key.charAt(i) >= 'A' && key.charAt(i) <= 'F')))
                return false;
        return true;
    }

    // 将"xx xx xx"形式的十六进制命令写入跳绳设备
    public void sendCommand(String key) {
        // Example: "88 04 09 01 00 00 01 02 55" has 26 characters, so size is 26 / 3 = 8 plus 1
        // for the remainder, which gives 9 bytes. Each two-character token at a step of 3 is
        // parsed as base 16, and any non-hex token drops the whole command.
        DebugLog.log(bleConnected + "  2345: " + key);
        if (bleConnected) {
            if (writeCharacteristic != null) {
                if (key.length() == 0) {
                    return;
                }
                if (!rawWriteMode) {
                    int size = key.length() / 3;
                    if (key.length() % 3 != 0)
                        size++;
                    byte[] buffer = new byte[size];
                    int end, j = 0, pos = 0;
                    while (pos < key.length()) {
                        end = pos + 2;
                        if (end > key.length())
                            end = key.length();
                        String hex = key.substring(pos, end);
                        if (!is_hex_char(hex)) {
                            return;
                        }
                        // Stops at the buffer size even if the string has more characters, so the
                        // byte count is set by the length calculation above.
                        if (!(j < size))
                            break;
                        buffer[j] = (byte) Integer.parseInt(hex, 16);
                        pos += 3;
                        j++;
                    }
                    if (writeCharacteristic != null && bicycleService != null) {
                        boolean written = bicycleService.writeCharacteristicWithResult(writeCharacteristic, buffer, "");
                        DebugLog.log("wwwwqqqq   " + written);
                        // A failed write is tried again after 100 ms by calling sendCommand again.
                        // Each retry checks the connection again, and there is no limit on the
                        // number of attempts.
                        if (!written) {
                            final String retryKey = key;
                            handler.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    sendCommand(retryKey);
                                }
                            }, 100);
                        }
                        return;
                    }
                    DebugLog.log((writeCharacteristic != null) + "  mWriteCharacteristic   空  2345:mBluetoothLeService " + (bicycleService != null));
                    return;
                }
                // The raw branch writes the command text's own bytes without parsing. It is
                // reached only when rawWriteMode is true.
                final byte[] temp = new byte[key.length()];
                byte[] buffer = key.getBytes();
                bicycleService.writeCharacteristic(writeCharacteristic, buffer);
            } else {
                DebugLog.log("  mWriteCharacteristic   空  2345}");
            }
        } else {
            // Writing while disconnected triggers a reconnect. The command is not queued, so the
            // user has to press again once connected.
            connectDevice();
        }
    }

    /**
     * Disconnects and closes the rope GATT. With a null service the call throws, and the catch
     * only prints it.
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
     * Only disconnects the heart strap when its service is bound, and does not close the GATT.
     */
    public void unConnectHeartDevice() {
        try {
            HeartBluetoothService service = heartService;
            if (service != null) {
                service.disconnect();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

}
