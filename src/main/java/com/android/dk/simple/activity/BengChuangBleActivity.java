/*
 * Drives a workout screen for a Bluetooth LE exercise device and an optional heart-rate sensor.
 * onCreate reads the program type from the intent and builds the views. It then binds one service
 * per device and registers receivers whose broadcasts carry connection changes, discovered GATT
 * services and notification payloads. Device payloads are parsed in handleBicycleData, which
 * updates counters, the progress ring, voice tips and the notification, and feeds accumulateZones,
 * which records a data row and heart-zone time per payload. Commands leave as spaced hex text
 * through sendCommand; when a session stops, saveResult builds a summary and uploadSportRecord
 * posts it off the main thread.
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
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.AbsoluteSizeSpan;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.LinearInterpolator;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.Nullable;

import app.dialog.AlertDialogHelper;

import com.android.dk.simple.BaseActivity;
import com.android.dk.simple.R;
import com.android.dk.simple.bean.DetailSportBean;
import com.android.dk.simple.ble.BicycleBluetoothService;
import com.android.dk.simple.ble.HeartBluetoothService;
import com.android.dk.simple.views.SmartCircleProgressBar;

import gatt.BicycleUuidNames;
import gatt.HeartGattUuids;

import notification.NotificationHelper;

import app.net.ApiClient;
import app.net.ApiUrls;

import app.database.SettingsStore;

import sport.SportDataUploader;

import app.util.AppUtils;
import app.util.AvatarUtils;
import app.util.ClickGuard;
import app.util.DateUtils;
import app.util.DebugLog;
import app.util.HexFormatter;
import app.util.NumberBaseUtils;
import app.util.SpeechHelper;
import app.util.TitleBar;

import java.lang.reflect.Field;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

@SuppressLint("NewApi")
public class BengChuangBleActivity extends BaseActivity implements View.OnClickListener {
    /**
     * Formats seconds for the first column of each data row, with at least one integer digit and
     * one decimal; for example 12.34 becomes 12.3.
     */
    DecimalFormat df = new DecimalFormat("#####0.0");
    /**
     * Static, so the reference is shared by every instance of this activity; it is set in
     * bicycleConnection and set back to null on service loss or in destroyBicycleService.
     */
    public static BicycleBluetoothService bicycleService;
    /**
     * Static like bicycleService; set in heartConnection and cleared in
     * destoryHeartBlueToothService or when the service connection is lost.
     */
    public static HeartBluetoothService heartService;
    /**
     * Set by displayHeartGattServices when the heart device offers a writable characteristic whose
     * UUID matches HeartGattUuids.WRITE_UUID.
     */
    private BluetoothGattCharacteristic heartWriteCharacteristic;
    private TextView heartRateText;
    private TextView stateText;
    private TextView hintText;
    /**
     * Tokens of the latest device payload, split on single spaces; parseHexByte reads from this
     * array, so it must be filled before any parseHexByte call.
     */
    String[] str;//汇报运动数据
    /**
     * First taken from byte 5 of each data frame, then replaced in accumulateZones when 1 to 4 new
     * counts arrived since the previous payload.
     */
    int cadence;//转速
    /**
     * Becomes 1 only when the device reports a start frame and returns to 0 in stopSession;
     * pressing the start button alone does not change it.
     */
    int runState;//运动状态 0停止 1开始
    SmartCircleProgressBar progressBar;
    private TextView durationText;
    private TextView distanceText;
    private TextView calorieText;
    private TextView kcalText;
    private TextView cadenceText;
    private TextView startButton;
    private TextView titleText;
    /**
     * Parsed with Double.parseDouble in saveResult, so it must always hold a decimal number as
     * text.
     */
    String distance = "0.00";
    /**
     * Read by the connect icon click, where a value of 0 lets the click reconnect the devices.
     */
    int connectState = 0;
    int heartConnectState = 0;
    int userWeight;
    private TextView soundToggle;
    int userAge;
    /**
     * When false, sendCommand turns hex text into bytes; when true, the characters of the text are
     * written as they are.
     */
    boolean rawWrite = false;
    /**
     * Mirrors the device sound state reported in 88 08 06 frames and is flipped by the sound
     * toggle click.
     */
    boolean soundOn = false;
    /**
     * The device sends this value in tenths, and it is scaled by 0.1 when read.
     */
    double calories;//消耗大卡
    ImageView heartIcon, connectIcon;
    private Typeface typeface;
    int targetType;//目标类型 2时间 3卡路里 4数量
    /**
     * One list of characteristics per discovered service, in discovery order; displayGattServices
     * replaces it on each discovery.
     */
    private ArrayList<ArrayList<BluetoothGattCharacteristic>> characteristics = new ArrayList<ArrayList<BluetoothGattCharacteristic>>();
    public BluetoothAdapter bluetoothAdapter;
    /**
     * Set on connect and on every data broadcast, cleared on disconnect; sendCommand writes
     * nothing while it is false.
     */
    public boolean bleConnected = false;
    /**
     * Read from bytes 3 and 4 of each data frame; an acknowledged stop and resetSession both set
     * it back to 0.
     */
    int motionCount;//运动数量
    /**
     * Map keys for the name and UUID entries built for each service and characteristic during
     * discovery.
     */
    private final String NAME = "NAME";
    private final String UUID = "UUID";
    /**
     * startBle replaces this with a new Handler; the read loops, sendCommand's retries and
     * onDestroy's removals all act on whichever instance is current at the time.
     */
    public Handler handler = new Handler();
    /**
     * Chosen during discovery; while it is null, sendCommand sends nothing.
     */
    private BluetoothGattCharacteristic writeCharacteristic;
    private BluetoothGattCharacteristic notifyCharacteristic;

    /**
     * Reconnects the exercise device only while it is not marked connected, then always tries the
     * heart device too. A null service throws NullPointerException, which the catch prints.
     */
    public void connectDevice() {
        if (!bleConnected) {
            try {
                if (bicycleAddress != null) {
                    bicycleService.connect(bicycleAddress);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        connectHeartDevice();
    }

    /**
     * Asks the heart service to connect to the saved address; only a null address is skipped, and
     * a null service lands in the catch.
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
     * 销毁心率蓝牙
     */
    public void destoryHeartBlueToothService() {
        // All steps share one try block, so if an early step throws, for example unregistering a
        // receiver that was never registered, the later steps are skipped.
        try {
            unConnectHeartDevice();
            unregisterReceiver(heartReceiver);
            unbindService(heartConnection);
            // The static field would otherwise keep pointing at a service this activity has
            // already unbound.
            heartService = null;
            heartAddress = null;
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * Loaded from settings in startBle; when it is null, connectDevice skips the connect call.
     */
    public String bicycleAddress;
    private TextView mainValueText;
    /**
     * For time programs this is seconds (stored minutes × 60); for count programs, ten times the
     * stored count; set in onCreate and left at 1 for free runs.
     */
    int targetTotal = 1;//是目标时=总时间。总数量
    /**
     * 0 means free run, 1 a count target and 2 a time target, chosen in onCreate from the intent's
     * type extra.
     */
    int programType = 0;//是否有目标
    boolean autoStart = true;
    /**
     * Sent by the start button; for count and time programs updateTitle replaces it with a command
     * that carries the target and a check byte.
     */
    public String start = "88 04 09 01 00 00 01 02 55";
    /**
     * Sent by the start button while a session is running.
     */
    public String pause = "88 04 09 01 00 00 03 04 55";
    /**
     * Also used as a substring to recognise the device's stop acknowledgement in incoming
     * payloads, so its exact spacing matters.
     */
    public final String STOP = "88 05 06 01 01 55";
    /**
     * Sent by the sound toggle; like every command, these pass through sendCommand's hex parsing.
     */
    public final String SOUNDOFF = "15 55 04 55";
    public final String SOUNDON = "15 55 05 55";
    /**
     * Once bound, the exercise service is initialized and told to connect to bicycleAddress at
     * once.
     */
    private ServiceConnection bicycleConnection = new ServiceConnection() {

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Android calls this when the bound service is lost, not on unbindService; later calls
            // then meet a null service and are caught or skipped.
            bicycleService = null;
        }

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            bicycleService = ((BicycleBluetoothService.BicycleBinder) service)
                    .getService();
            bicycleService.initialize();
            bicycleService.connect(bicycleAddress);
        }

    };


    /**
     * Same pattern as bicycleConnection, except that connect is skipped while no heart address is
     * known.
     */
    private ServiceConnection heartConnection = new ServiceConnection() {
        @Override
        public void onServiceDisconnected(ComponentName name) {
            heartService = null;
        }

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            heartService = ((HeartBluetoothService.HeartBinder) service)
                    .getService();
            heartService.initialize();

            if (heartAddress != null) {
                heartService.connect(heartAddress);
            }
        }
    };


    /**
     * Set by sendCommand whenever STOP is sent while connected; while it is true, incoming
     * payloads are checked for the echoed stop command.
     */
    boolean awaitingStopAck = false;
    /**
     * Registered without a handler, so onReceive runs on the main thread and may update views
     * directly.
     */
    private BroadcastReceiver bicycleReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("com.ant.bluetooth.bicycle.ACTION_GATT_CONNECTED".equals(action)) {
                // Only the flag, icon and status text change here; notifications are enabled
                // later, once the services are discovered.
                bleConnected = true;

                connectIcon.setImageResource(R.drawable.heart_connected);
                stateText.setText("");
                DebugLog.log(bleConnected + " ble   186186  isStart: ");

            } else if ("com.ant.bluetooth.bicycle.ACTION_GATT_DISCONNECTED"
                    .equals(action)) {
                bleConnected = false;
                stateText.setText(getResources().getString(R.string.ble_disconnected));
                connectIcon.setImageResource(R.drawable.heart_disconnected);
                // If a session is running, stopSession saves and uploads it, because it calls
                // saveResult while runState is 1.
                stopSession();
                // If the adapter reports disabled it is switched back on; failures, including a
                // missing BluetoothManager, are printed.
                try {
                    final BluetoothManager mBluetoothManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
                    bluetoothAdapter = mBluetoothManager.getAdapter();
                    if (!bluetoothAdapter.isEnabled()) {
                        bluetoothAdapter.enable();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }

            } else if ("com.ant.bluetooth.bicycle.ACTION_GATT_SERVICES_DISCOVERED"
                    .equals(action)) {
                try {
                    // Picks the notify and write characteristics; a null service throws
                    // NullPointerException, which is caught here.
                    displayGattServices(bicycleService.getServices());
                } catch (Exception e) {
                    e.printStackTrace();
                }

            } else if ("com.ant.bluetooth.bicycle.ACTION_DATA_AVAILABLE"
                    .equals(action)) {
                // Any data shows the link is alive, so the flag is set again even if a disconnect
                // broadcast arrived earlier.
                bleConnected = true;
                String ows = intent
                        .getStringExtra("com.ant.bluetooth.bicycle.EXTRA_DATA");
                DebugLog.log("2345:  " + ows);
                // While a stop is pending, a payload containing the STOP text ends the wait,
                // zeroes motionCount and is dropped; any other payload sends STOP again and is
                // still parsed below.
                if (awaitingStopAck) {
                    if (ows.contains(STOP)) {
                        awaitingStopAck = false;
                        motionCount = 0;
                        return;
                    } else {
                        sendCommand(STOP);
                    }
                }
                handleBicycleData(ows);
            }
        }

    };


    /**
     * Starts empty; initHeartBLE replaces it with the address from settings.
     */
    public String heartAddress = "";

    double sumMileage;//汇报里程
    double fatBurnPercent;//汇报燃脂率
    double sumCalorie;//总消耗卡路里
    double sportScore;//运动分数
    /**
     * Integer mean of the positive heart readings, updated in accumulateZones.
     */
    int averageHeart;//心率平均
    /**
     * Largest reading seen after heart recording began.
     */
    int maxHeart;//心率最大
    /**
     * Set in saveResult: 1 to 5 from the highest heart zone with any time, or 0 without a heart
     * device.
     */
    int pressureGrade;//无氧等级

    //BroadcastReceiver接收心率设备数据
    private BroadcastReceiver heartReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, final Intent intent) {
            final String action = intent.getAction();
            // heartConnected is set here and on every heart data broadcast, and saveResult uses it
            // to decide whether zone statistics go into the summary.
            if ("com.bluetooth.yej.heart.ACTION_GATT_CONNECTED".equals(action)) {
                heartConnected = true;

            } else if ("com.bluetooth.yej.heart.ACTION_GATT_DISCONNECTED"
                    .equals(action)) {
                heartConnected = false;

            } else if ("com.bluetooth.yej.heart.ACTION_GATT_SERVICES_DISCOVERED"
                    .equals(action)) {

                try {
                    // A null heart service throws NullPointerException, which is caught and
                    // printed.
                    displayHeartGattServices(heartService.getServices());
                } catch (Exception e) {
                    e.printStackTrace();
                }

            } else if ("com.bluetooth.yej.heart.ACTION_DATA_AVAILABLE"
                    .equals(action)) {
                heartConnected = true;
                // The extra must be a decimal integer, with optional whitespace around it; any
                // other text makes parseInt throw NumberFormatException inside the receiver.
                String heartData = intent.getStringExtra("com.bluetooth.yej.heart.EXTRA_DATA");
                heartData = heartData.trim();
                // The new value is only stored here; accumulateZones samples it when the next
                // exercise-device payload arrives.
                heartRate = Integer.parseInt(heartData);

                setHeartRateText(heartData);
            }
        }
    };


    private BluetoothGattCharacteristic heartNotifyCharacteristic;
    /**
     * Stays -1 until the first reading, so early rows carry -1; accumulateZones leaves
     * non-positive readings out of the average.
     */
    int heartRate = -1;
    /**
     * One list of characteristics per heart service; displayHeartGattServices replaces it on each
     * discovery.
     */
    private ArrayList<ArrayList<BluetoothGattCharacteristic>> heartCharacteristics = new ArrayList<ArrayList<BluetoothGattCharacteristic>>();
    public boolean heartConnected = false;
    /**
     * Polls the heart link's RSSI every 200 ms; the loop re-posts itself without end, and only
     * onDestroy's removeCallbacks stops it.
     */
    Runnable heartReadLoop = new Runnable() {
        @Override
        public void run() {
            if (heartService != null) {
                heartService.readRssi();
            }
            handler.postDelayed(this, 200L);
        }
    };
    /**
     * Same 200 ms RSSI loop for the exercise device, started in startBle and removed in onDestroy.
     */
    Runnable bicycleReadLoop = new Runnable() {
        @Override
        public void run() {
            if (bicycleService != null) {
                bicycleService.readRssi();
            }
            handler.postDelayed(this, 200L);
        }
    };

    /**
     * Once set, interruptDialog shows no further dialogs for this activity.
     */
    public boolean dialogShowing = false;
    /**
     * One comma-separated row per processed payload while elapsedSeconds is positive: seconds
     * since start, cadence, count and heart rate. The start button clears it before a new session.
     */
    ArrayList<String> motionData = new ArrayList<String>();


    /**
     * Lets accumulateZones work out how many counts arrived since the previous payload.
     */
    int lastMotionCount = 0;//上次计算的时候运动数量

    /**
     * Becomes true on the first heart reading above 50 and then decides whether uploaded rows keep
     * the heart column.
     */
    boolean heartStarted = false;//是否开始记录心率

    /**
     * Set from the device's start frame; rows measure their time from it, and saveResult uploads
     * it divided by 1000 as the start time in seconds.
     */
    long startTimeMs = 0;
    /**
     * Each zone field holds the seconds spent in one heart-rate band, summed from the intervals
     * between payloads in accumulateZones.
     */
    double zoneWarmUp;
    /**
     * Count of positive heart readings; it divides heartSum to give averageHeart.
     */
    int heartSamples = 0;
    /**
     * Time of the previous accumulateZones call; the gap to the current call is what gets added to
     * a zone.
     */
    long lastTickMs = 0;
    double zoneHiit;
    double zoneFatBurn;
    double zoneNoBurn;
    double zoneMax;
    /**
     * Highest cadence seen in accumulateZones during the activity's life.
     */
    int maxCadence = 0;


    /**
     * Running total of positive heart readings, kept as a long.
     */
    long heartSum = 0;


    /**
     * Both strings are filled in saveResult; recordText grows by string concatenation, so the
     * start button clears it before each new session.
     */
    String detailText = "";
    String recordText = "";
    /**
     * Filled from the server reply on a successful upload and passed to the result page.
     */
    String url = "";
    String shareText = "";
    /**
     * Stays null unless a heart device was connected when saveResult ran.
     */
    JSONObject heartStatsJson;

    /**
     * 上报服务器
     */
    public void uploadSportRecord(final DetailSportBean data) {

        // The request runs on a new thread, and results reach the screen only through
        // resultHandler messages.
        Thread uploadThread = new Thread(new Runnable() {
            @Override
            public void run() {

                JSONObject jData = new JSONObject();
                try {
                    // Account and profile values are read from SettingsStore at upload time, not
                    // taken from the bean.
                    jData.put("accountId", SettingsStore.getInstance().getAccountId());
                    jData.put("plat", data.getPlat());
                    jData.put("equipType", data.getEquipType());
                    jData.put("deviceName", data.getDeviceName());
                    jData.put("motionCount", data.getMotionCount());
                    jData.put("averageSpeed", data.getAverageSpeed());
                    jData.put("sumDuration", data.getSumDuration());//运动时长
                    jData.put("averageFrequency", data.getAverageFrequency());
                    jData.put("maxFrequency", data.getMaxFrequency());
                    String dataString = data.getRecordDataFileUri();
                    // The record field is the bean's header line, a newline, then the joined data
                    // rows.
                    jData.put("recordDataFileUri", data.getHead() + "\n" + dataString);
                    jData.put("averageHeart", data.getAverageHeart());
                    jData.put("maxHeart", data.getMaxHeart());
                    jData.put("heartParam", data.getHeartParam());
                    jData.put("sumMileage", data.getSumMileage());
                    jData.put("sumCalorie", data.getSumCalorie());
                    jData.put("trainPressure", data.getTrainPressure());
                    jData.put("trainGrade", data.getTrainGrade());
                    jData.put("sportLevel", data.getSportLevel());
                    jData.put("averagePull", data.getAveragePull());
                    jData.put("maxpull", data.getMaxpull());

                    jData.put("startDate", data.getStartDate());//开始时间
                    jData.put("endDate", data.getEndDate());//结束时间
                    jData.put("nickName", SettingsStore.getInstance().getNickname());
                    jData.put("imgUrl", AvatarUtils.getAvatarUrl());
                    double totalCalorie = data.getSumCalorie();
                    // The share text is built before the request so that it is ready when message
                    // 1 opens the result page.
                    shareText = "我正在使用【蹦床】：本次运动了" + data.getMotionCount() + "下，用时" +
                            DateUtils.formatDurationChinese(data.getSumDuration()) + "，" +
                            "总共消耗了" + AppUtils.oneDecimalFormat.format(totalCalorie) + "大卡";
                    // The reply text is parsed as JSON below; a null reply is handled the same way
                    // as a failed upload.
                    String success = ApiClient.putJson(ApiUrls.MOTION_DATA_URL, jData);
                    // Sessions of 100 or more counts set this flag, which is passed to the result
                    // page.
                    if (data.getMotionCount() >= 100) {
                        oneKeySend = true;
                    }
                    DebugLog.log("@@@@@@@@@   " + success);
                    DebugLog.log("@@@@@@@@@3333333   " + jData);
                    if (success != null) {

                        JSONObject result = new JSONObject(success);
                        // rCode 0 means success: the reply's url is kept and message 1 is sent.
                        // Any other code, a null reply or an exception sends message 0 and stores
                        // the JSON through setDetailSportData.
                        if (result.optInt("rCode") == 0) {
                            url = result.optString("url");
                            resultHandler.sendEmptyMessage(1);
                        } else {
                            resultHandler.sendEmptyMessage(0);
                            SettingsStore.getInstance().setDetailSportData(jData.toString());
                        }
                    } else {
                        resultHandler.sendEmptyMessage(0);
                        SettingsStore.getInstance().setDetailSportData(jData.toString());
                    }

                } catch (Exception e) {
                    // JSON and network errors end the same way as a rejected upload.
                    resultHandler.sendEmptyMessage(0);
                    SettingsStore.getInstance().setDetailSportData(jData.toString());
                }
            }
        });
        uploadThread.start();
    }


    Animation operatingAnim;
    /**
     * 一键发送
     */
    boolean oneKeySend = false;
    /**
     * 跳转url结果
     */
    Handler resultHandler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 0:
                    finish();
                    break;
                case 1:
                    Intent i = new Intent(BengChuangBleActivity.this, DetailWebSportActivity.class);
                    i.putExtra("title", getResources().getString(R.string.sport_result));
                    i.putExtra("content", shareText);
                    i.putExtra("oneKeySend", oneKeySend);
                    i.putExtra("url", url);
                    startActivity(i);
                    finish();
                    break;
                default:
                    break;
            }
        }

    };


    int elapsedSeconds = 0;
    int pedalCount;//转速数
    SpeechHelper tipPlayer;

    /**
     * Builds the session summary and passes it to uploadSportRecord; sessions of 20 or fewer
     * counts are dropped without an upload. It reads motionCount and elapsedSeconds, so it must
     * run before resetSession zeroes them.
     */
    private void saveResult() {
        if (motionCount > 20) {
            // Average rate per minute: 300 counts in 120 s gives 300 / 120 × 60 = 150. With
            // elapsedSeconds at 0 the float division gives Infinity, the int cast gives
            // Integer.MAX_VALUE, and the check below rejects the session.
            double probability = (motionCount * 1.0f) / (elapsedSeconds) * 60f;
            int averageFrequency = (int) probability;
            // A rate of 240 or more per minute is rejected: a toast is shown and nothing is
            // uploaded.
            if (averageFrequency >= 240) {
                AppUtils.showToastThrottled(getString(R.string.hit_count_is_wrong));
            } else {
                try {
                    // Zone statistics are used only if the heart device is still connected at save
                    // time.
                    if (heartConnected) {
                        JSONObject heartTimeJson = new JSONObject();
                        heartTimeJson.put("warmUp", zoneWarmUp);
                        heartTimeJson.put("hiit", zoneHiit);
                        heartTimeJson.put("have", zoneFatBurn);
                        heartTimeJson.put("no", zoneNoBurn);
                        heartTimeJson.put("max", zoneMax);
                        heartStatsJson = heartTimeJson;
                        // Share of zone time in the fat-burn band: 120 s out of 400 s in total
                        // gives 30.0. With no zone time at all, the field keeps its previous
                        // value.
                        if (zoneWarmUp + zoneHiit + zoneFatBurn + zoneNoBurn + zoneMax > 0) {
                            fatBurnPercent = 1f * zoneFatBurn / (zoneWarmUp + zoneHiit + zoneFatBurn + zoneNoBurn + zoneMax) * 100;
                        }
                        // The highest band with any time sets the grade: any time in zoneMax gives
                        // 5, otherwise zoneNoBurn gives 4, zoneFatBurn 3, zoneHiit 2, and anything
                        // else 1.
                        double heartHit = 0;
                        if (zoneMax != 0) {
                            pressureGrade = 5;
                            heartHit = 0.4;
                        } else if (zoneNoBurn != 0) {
                            pressureGrade = 4;
                            heartHit = 0.36000000000000004;
                        } else if (zoneFatBurn != 0) {
                            pressureGrade = 3;
                            heartHit = 0.32000000000000006;
                        } else if (zoneHiit != 0) {
                            pressureGrade = 2;
                            heartHit = 0.27999999999999997;
                        } else {
                            heartHit = 0.16000000000000003;
                            pressureGrade = 1;
                        }
                        // Both branches call the same mileage and calorie helpers with different
                        // factors; their sum is multiplied by 5.
                        double mile = SportDataUploader.calcMileage(elapsedSeconds, "12", 0.3);
                        double calorie = SportDataUploader.calcCalorie(averageFrequency, "12", 0.3);
                        sumCalorie = (mile + calorie + heartHit) * 5;
                    } else {
                        pressureGrade = 0;
                        double mile = SportDataUploader.calcMileage(elapsedSeconds, "12", 0.6);
                        double calorie = SportDataUploader.calcCalorie(averageFrequency, "12", 0.4);
                        sumCalorie = (mile + calorie) * 5;
                        fatBurnPercent = sumCalorie;
                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                }
                // With heart recording, rows are joined unchanged with newlines, and no newline
                // follows the last row.
                if (heartStarted) {
                    // The third argument to buildParamJson is 3 in this branch and 0 in the branch
                    // below.
                    detailText = SportDataUploader.buildParamJson(sportScore, 0, 3, 0, 0);
                    for (int i = 0; i < motionData.size(); i++) {
                        if (i == motionData.size() - 1) {
                            recordText = recordText + motionData.get(i);
                        } else {
                            recordText = recordText + motionData.get(i) + "\n";
                        }

                    }
                } else {
                    detailText = SportDataUploader.buildParamJson(sportScore, 0, 0, 0, 0);
                    // Without heart data, the last field of each row is cut before joining,
                    // so every row must contain a comma.
                    for (int i = 0; i < motionData.size(); i++) {
                        String row = motionData.get(i);
                        if (i == motionData.size() - 1) {
                            // For example, '12.5,150,30,-1' becomes '12.5,150,30'.
                            recordText = recordText + row.substring(0, row.lastIndexOf(','));
                        } else {
                            recordText = recordText + row.substring(0, row.lastIndexOf(',')) + "\n";
                        }

                    }
                }

                // Most fields come from the summary state; the start time is turned from
                // milliseconds into seconds, and the end time is the current Unix second.
                uploadSportRecord(new DetailSportBean(
                        1,
                        "12",//类型
                        getString(R.string.bengChuang),//名字
                        motionCount,//运动数量
                        sumMileage,//汇报里程
                        elapsedSeconds,//运动时间
                        averageFrequency,//平均转速
                        maxCadence,//最快转速
                        recordText,//记录
                        averageHeart,//心率平均
                        maxHeart,//心率最大
                        heartStatsJson,
                        Double.parseDouble(distance),
                        calories,//消耗大卡
                        fatBurnPercent,//本次燃脂率
                        pressureGrade,//无氧等级
                        sumCalorie,//总卡路里
                        userWeight,//体重
                        userAge,//年龄
                        startTimeMs / 1000,//开始时间秒
                        DateUtils.getCurrentUnixSeconds(),//结束时间秒
                        detailText//计算用的参数
                ));
            }
        }
    }


    /**
     * 清除通知栏的运动信息
     */
    private void clearStatusNotice() {
        // All notification work depends on the float-ball setting; with it off, nothing is shown
        // or cleared.
        if (SettingsStore.getInstance().isFloatBallStatus()) {
            NotificationHelper.getInstance().hide();//移除通知
            NotificationHelper.getInstance().updateContent("");//清除消息内容
        }
    }

    /**
     * Loads the exercise device address, switches Bluetooth on, binds the service, starts the RSSI
     * loop and registers the receiver. Without BLE support it returns after a toast, before
     * binding or registering, so the later unregister and unbind throw and are caught.
     */
    private void startBle() {
        bicycleAddress = SettingsStore.getInstance().getBengchuangBLEAdress();
        DebugLog.log(bicycleAddress + "   #####   ");
        try {
            if (!getPackageManager().hasSystemFeature(
                    PackageManager.FEATURE_BLUETOOTH_LE)) {
                Toast.makeText(this, R.string.ble_not_supported,
                        Toast.LENGTH_SHORT).show();
                return;
            }

            // Turns the default adapter on without asking the user; if there is no adapter,
            // getDefaultAdapter returns null and the NullPointerException lands in the catch.
            BluetoothAdapter.getDefaultAdapter().enable();
            Intent gattServiceIntent = new Intent(BengChuangBleActivity.this,
                    BicycleBluetoothService.class);
            bindService(gattServiceIntent, bicycleConnection,
                    BIND_AUTO_CREATE);
            // A fresh Handler replaces the field. initHeartBLE runs after this in onCreate, so
            // both read loops and later retries sit on this instance, which onDestroy clears.
            handler = new Handler();
            handler.postDelayed(bicycleReadLoop, 200L);
            registerAppReceiver(bicycleReceiver, makeGattUpdateIntentFilter());


        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Finds and styles the views and fills them with zero values. It must run before startBle,
     * because the receivers write to these views.
     */
    private void initViews() {
        // The left button asks for confirmation while a session runs and otherwise closes the
        // screen; the right button opens NavigationActivity.
        TitleBar titleBar = new TitleBar(this, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (runState == 1) {
                    showExitDialog();
                } else {
                    finish();
                }
            }
        }, new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                startActivity(new Intent(BengChuangBleActivity.this,
                        NavigationActivity.class));

            }
        });

        titleBar.setLeftIcon(R.drawable.back);
        titleBar.setRightIcon(R.drawable.help);
        titleBar.setTitle(getString(R.string.bengChuang));
        titleText = (TextView) findViewById(R.id.title);
        progressBar = (SmartCircleProgressBar) findViewById(R.id.archprogress);

        // The ring is made square at half the screen width; a screen 1080 px wide gives 540 × 540.
        int screenWidth = AppUtils.getScreenWidth(BengChuangBleActivity.this);

        ViewGroup.LayoutParams layoutParams = progressBar.getLayoutParams();
        layoutParams.width = screenWidth / 2;
        layoutParams.height = screenWidth / 2;

        progressBar.setLayoutParams(layoutParams);

        progressBar.setProgress(0);

        heartRateText = (TextView) findViewById(R.id.heartRate);
        stateText = (TextView) findViewById(R.id.state);
        hintText = (TextView) findViewById(R.id.hint);
        connectIcon = (ImageView) findViewById(R.id.heartConnect);
        soundToggle = (TextView) findViewById(R.id.soundToggle);
        soundToggle.setOnClickListener(this);
        heartIcon = (ImageView) findViewById(R.id.heart);
        connectIcon.setOnClickListener(this);
        mainValueText = (TextView) findViewById(R.id.mainValue);

        // The animation is loaded with a linear interpolator so that it turns at an even speed.
        operatingAnim = AnimationUtils.loadAnimation(this, R.anim.tip);
        LinearInterpolator lin = new LinearInterpolator();
        operatingAnim.setInterpolator(lin);

        startButton = (TextView) findViewById(R.id.start);
        // updateTitle uses startButton and titleText, and both are found before this call.
        updateTitle();
        durationText = (TextView) findViewById(R.id.time);
        distanceText = (TextView) findViewById(R.id.distance);
        calorieText = (TextView) findViewById(R.id.calorie);
        calorieText.setOnClickListener(this);
        kcalText = (TextView) findViewById(2131231035);
        cadenceText = (TextView) findViewById(R.id.cadence);
        heartRateText.setOnClickListener(this);


        // The font file must exist in assets; otherwise createFromAsset throws and onCreate fails.
        typeface = Typeface.createFromAsset(getAssets(), "fonts/DINCond-Bold.otf");
        mainValueText.setTypeface(typeface);
        durationText.setTypeface(typeface);
        distanceText.setTypeface(typeface);
        calorieText.setTypeface(typeface);
        kcalText.setTypeface(typeface);
        cadenceText.setTypeface(typeface);
        hintText.setTypeface(typeface);

        setCalorieText("0.0");
        setDistanceText("0.00");
        setCadenceText("0");
        setHeartRateText("-");
        setMotionCountText("0");
        // Time programs show the full target as minutes and seconds, so 300 s shows 5 and 0. Count
        // programs show the target count, and free runs keep the layout's text.
        if (programType == 2) {
            mainValueText.setText(AppUtils.padLong(targetTotal / 60) + ":" + AppUtils.padInt(targetTotal % 60));
            setDurationText("00:00");
        } else if (programType == 1) {
            mainValueText.setText(targetTotal + "");
            setDurationText("00:00");
        }

    }


    /**
     * Sets the program title; for target programs it also rebuilds the start command with the
     * target and a check byte.
     */
    private void updateTitle() {

        int t;
        String sportName;
        if (programType == 2) {
            startButton.setText("");
            sportName = getResources().getString(R.string.sc_training_time);
            t = targetTotal / 60;
            // Only whole minutes go into the command, so 630 s sends 10.
            String targetHex = HexFormatter.toShortHex(t);
            t = targetTotal / 60;
            int minutes = targetTotal / 60;
            // Check byte for 600 s: 10 minutes gives (3 + 10 / 256 + 10 % 256) % 256 = 13.
            t = (3 + (t / 256) + (minutes % 256)) % 256;
            String checksumHex = HexFormatter.toHex(t);
            // 时间目标的开始命令，带总时长和校验
            start = "88 04 09 02 " + targetHex + " 01 " + checksumHex + " 55";

        } else if (programType == 1) {
            sportName = getResources().getString(R.string.sc_training_count);
            startButton.setText(getString(R.string.time));
            // Count programs put the raw target count into the command.
            String targetHex = HexFormatter.toShortHex(targetTotal);
            t = targetTotal;
            // Check byte for a target of 300: (5 + 300 / 256 + 300 % 256) % 256 = (5 + 1 + 44) %
            // 256 = 50.
            t = (5 + targetTotal / 256 + (t % 256)) % 256;
            String checksumHex = HexFormatter.toHex(t);
            // 数量目标的开始命令，带总数量和校验
            start = "88 04 09 04 " + targetHex + " 01 " + checksumHex + " 55";
        } else {
            // Free runs keep the start command as it was.
            sportName = getResources().getString(R.string.sport_free);
            startButton.setText(getString(R.string.time));
        }
        titleText.setText(sportName);
    }

    /**
     * Shows the status notification with zero counts and calories and the current duration text,
     * only when the float-ball setting is on.
     */
    private void showNotification() {
        if (SettingsStore.getInstance().isFloatBallStatus()) {
            NotificationHelper.getInstance().show(this);
            NotificationHelper.getInstance().updateContent(getString(R.string.hit_count) + "0" + "\n"
                    + getString(R.string.number_calories_consumed) + "0" + "\n" + getString(R.string.time_used) + durationText.getText().toString());
        }
    }


    /**
     * Lists exactly the four actions that bicycleReceiver compares; any action added there must be
     * added here as well.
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
     * Sends STOP and returns the counters, ring, title and texts to their start values. It does
     * not clear motionData, zone times or heart statistics; the start button clears motionData and
     * recordText.
     */
    private void resetSession() {

        sendCommand(STOP);
        elapsedSeconds = 0;
        motionCount = 0;
        calories = 0.0;//重置消耗的卡路里
        progressBar.setProgress(0);//环行进度条重置为0
        // updateTitle also rebuilds the start command from programType and targetTotal.
        updateTitle();
        if (programType == 2) {
            mainValueText.setText(AppUtils.padLong(targetTotal / 60) + ":" + AppUtils.padInt(targetTotal % 60));
        } else if (programType == 1) {
            mainValueText.setText(targetTotal + "");
        } else {
            mainValueText.setText("0");
        }
        setCalorieText("0.0");
        setDistanceText("0.00");
        setCadenceText("0");
        setHeartRateText("-");
        setMotionCountText("0");
        setDurationText("00:00");
        distance = "0.00";

    }


    /**
     * Parses one payload of space-separated hex bytes. Data frames begin with 88 01 14 and
     * sound-state frames with 88 08 06; most payloads then pass through accumulateZones and a
     * notification update.
     */
    private void handleBicycleData(String ows) {
        str = ows.split(" ");
        if (ows.startsWith("88 01 14")) {//运动数据
            // Indices up to 18 are read below, so shorter frames are dropped before any parsing.
            if (str.length < 20) {//如果长度不够。退出
                return;
            }
            // Byte 13 must be 1 for the frame to be parsed; otherwise only the shared steps after
            // the branches run.
            if (parseHexByte(13) == 1) {
                // Check value built from bytes 3, 4, 6, 9 and 11 and compared with byte 18; with
                // all five at 0 it is 0 + 0 + 119 % 19 = 5. A mismatch opens interruptDialog,
                // whose confirm button closes the screen.
                int addValue = (parseHexByte(3) + parseHexByte(11) + parseHexByte(6)) % 51 + (parseHexByte(4) + parseHexByte(9)) % 8 + (parseHexByte(3) + 119) % 19;
                if (addValue != parseHexByte(18)) {
                    interruptDialog(getString(R.string.data_received_wrong));
                } else {
                    // Byte 17 is the frame kind (1 start, 3 end, 0 ignored, any other value live
                    // data); byte 16 is the target type, and bytes 14 and 15 the target as a
                    // big-endian 16-bit number.
                    int type = parseHexByte(17);
                    targetType = parseHexByte(16);
                    int target = Integer.valueOf(NumberBaseUtils.convertToDecimal(str[14] + str[15], 16));

                    if (type == 1) {//运动开始
                        runState = 1;
                        heartRateText.setText(getResources().getString(2131493585));
                        heartRateText.setBackgroundResource(R.drawable.pause_run_bg);
                        // Both timestamps start here, so the first row's time and interval are
                        // measured from the start frame.
                        lastTickMs = startTimeMs = DateUtils.getCurrentMillis();
                        tipPlayer.speak("运动开始");
                        showNotification();
                    } else if (type == 3) {
                        if (runState == 1) {
                            if (targetType == 3) {//卡路里目标
                                // Calories arrive in tenths: 01 2C is 300, and multiplying by 0.1f
                                // gives about 30.0.
                                calories = Double.valueOf(NumberBaseUtils.convertToDecimal(str[8] + str[9], 16)) * 0.1f;
                                if (calories > target) {
                                    calories = target;
                                }
                                tipPlayer.speak("目标已完成");
                            } else if (targetType == 2) {//时间目标
                                elapsedSeconds = Integer.parseInt(NumberBaseUtils.convertToDecimal(str[6] + str[7], 16));
                                tipPlayer.speak("目标已完成");
                            } else if (targetType == 4) {

                                motionCount = Integer.valueOf(NumberBaseUtils.convertToDecimal(str[3] + str[4], 16));
                                if (motionCount > target) {
                                    motionCount = target;
                                }
                                tipPlayer.speak("目标已完成");
                            } else {
                                tipPlayer.speak("运动结束");
                            }
                            stopSession();
                        }
                        return;
                    } else if (type == 0) {
                        return;
                    }
                    // Bytes 3 and 4 are the count, byte 5 the cadence, bytes 6 and 7 the elapsed
                    // seconds, and bytes 8 and 9 the calories in tenths.
                    motionCount = Integer.valueOf(NumberBaseUtils.convertToDecimal(str[3] + str[4], 16));
                    setMotionCountText(motionCount + "");
                    cadence = parseHexByte(5);
                    setCadenceText("" + cadence);
                    elapsedSeconds = Integer.parseInt(NumberBaseUtils.convertToDecimal(str[6] + str[7], 16));
                    // Duration as minutes and seconds, so 150 s shows 2 and 30.
                    setDurationText(AppUtils.padLong(elapsedSeconds / 60) + ":" + AppUtils.padInt(elapsedSeconds % 60));
                    calories = Double.valueOf(NumberBaseUtils.convertToDecimal(str[8] + str[9], 16)) * 0.1f;
                    setCalorieText(AppUtils.oneDecimalFormat.format(calories));
                    if (targetType == 2) {//时间
                        // The time target arrives in minutes and must not be 0, since it divides.
                        // A target of 10 with 150 s elapsed leaves 450 s and a ring of 100 × 450 /
                        // 600 = 75, counting down.
                        int currentTime = target * 60;
                        DebugLog.log("222222 333   " + (currentTime - elapsedSeconds) + "   " + AppUtils.padLong((currentTime - elapsedSeconds) / 60) + "  " + AppUtils.padInt((currentTime - elapsedSeconds) % 60));
                        setMainValue(AppUtils.padLong((currentTime - elapsedSeconds) / 60) + ":" + AppUtils.padInt((currentTime - elapsedSeconds) % 60));
                        progressBar.setProgress(100 * (currentTime - elapsedSeconds) / currentTime);
                        // Tips compare targetTotal, in seconds, using exact equality, so a tip
                        // plays only if a payload reports that exact second; each flag keeps its
                        // tip to once until stopSession. For 600 s, the thirds fall at 200 s and
                        // 400 s.
                        if (targetTotal >= 180) {
                            if (elapsedSeconds * 3 == targetTotal && !tipShownA) {
                                tipShownA = true;
                                tipPlayer.speak("加油！调整呼吸");
                            } else if (elapsedSeconds * 3 == 2 * targetTotal && !tipShownB) {
                                tipShownB = true;
                                tipPlayer.speak("夹紧手臂，感受腹部发力");
                            }
                        }
                        // Only one tip in this chain can play per payload; for 600 s, the half tip
                        // comes at 300 s, the quarter at 150 s and the last one at 594 s.
                        if (elapsedSeconds * 2 == targetTotal && !tipShownC) {
                            tipShownC = true;
                            tipPlayer.speak("你已运动了" + motionCount + "下");
                        } else if (elapsedSeconds * 4 == targetTotal && !tipShownD) {
                            tipShownD = true;
                            tipPlayer.speak("让腹部像钢铁一样坚硬");
                        } else if (elapsedSeconds * 2 - 15 == targetTotal && !tipShownE) {
                            tipShownE = true;
                            tipPlayer.speak("加油坚持下去");
                        } else if (elapsedSeconds + 6 == targetTotal && !tipShownF) {
                            tipShownF = true;
                            tipPlayer.speak("再坚持5秒");
                        }
                    } else if (targetType == 3) {//卡路里
                        // Remaining calories and a countdown ring: a target of 50 with 20.0 burned
                        // shows 30.0 and 60.
                        setMainValue(AppUtils.oneDecimalFormat.format(target - calories));
                        progressBar.setProgress((int) ((1f * target - calories) * 100 / target));
                        if (targetTotal >= 100) {
                            // These checks compare calorie values in tenths from the device using
                            // exact floating-point equality.
                            if (3f * calories == targetTotal && !tipShownA) {
                                tipShownA = true;
                                tipPlayer.speak("加油！调整呼吸");
                            } else if (3f * calories == 2 * targetTotal && !tipShownB) {
                                tipShownB = true;
                                tipPlayer.speak("夹紧手臂，感受腹部发力");
                            }
                        }
                        if (2f * calories == targetTotal && !tipShownC) {
                            tipShownC = true;
                            tipPlayer.speak("你已运动了" + motionCount + "下");
                        } else if (4f * calories == targetTotal && !tipShownD) {
                            tipShownD = true;
                            tipPlayer.speak("让腹部像钢铁一样坚硬");
                        } else if (2f * calories - 15 == targetTotal && !tipShownE) {
                            tipShownE = true;
                            tipPlayer.speak("加油坚持下去");
                        } else if (elapsedSeconds + 6 == targetTotal && !tipShownF) {
                            tipShownF = true;
                            tipPlayer.speak("再坚持5秒");
                        }
                    } else if (targetType == 4) {//数量
                        // Remaining count and a countdown ring: a target of 100 with 25 done shows
                        // 75 and a ring of 75.
                        setMainValue(target - motionCount + "");
                        progressBar.setProgress((target - motionCount) * 100 / target);
                        if (targetTotal >= 100) {
                            if (motionCount * 3 == targetTotal && !tipShownB) {
                                tipShownB = true;
                                tipPlayer.speak("加油！调整呼吸");
                            } else if (motionCount * 3 == 2 * targetTotal && !tipShownC) {
                                tipShownC = true;
                                tipPlayer.speak("夹紧手臂，感受腹部发力");
                            }
                        }
                        if (motionCount * 2 == targetTotal && !tipShownD) {
                            tipShownD = true;
                            tipPlayer.speak("你已运动了" + motionCount + "下");
                        } else if (motionCount * 4 == targetTotal && !tipShownE) {
                            tipShownE = true;
                            tipPlayer.speak("让腹部像钢铁一样坚硬");
                        } else if (motionCount * 2 - 14 == targetTotal && !tipShownF) {
                            tipShownF = true;
                            tipPlayer.speak("加油坚持下去");
                        }
                    } else {//不定量
                        // Free runs count up, and the ring is full at 200; 50 counts gives 25.
                        setMainValue(motionCount + "");
                        progressBar.setProgress((int) (motionCount * 100 / 200f));
                        // Tips play at 15, 40, 45, 60 and 80 counts; the 100-count check shares
                        // tipShownB with 40, so it plays only if no tip was played at 40.
                        if ((motionCount == 40 || motionCount == 100) && !tipShownB) {
                            tipShownB = true;
                            tipPlayer.speak("你已运动了" + motionCount + "下");
                        } else if (motionCount == 15 && !tipShownC) {
                            tipShownC = true;
                            tipPlayer.speak("让腹部像钢铁一样坚硬");
                        } else if (motionCount == 45 && !tipShownD) {
                            tipShownD = true;
                            tipPlayer.speak("坚持下去");
                        } else if (motionCount == 60 && !tipShownE) {
                            tipShownE = true;
                            tipPlayer.speak("加油！调整呼吸");
                        } else if (motionCount == 80 && !tipShownF) {
                            tipShownF = true;
                            tipPlayer.speak("夹紧手臂，感受腹部发力");
                        }
                    }


                }

            }
        } else if (!ows.startsWith("88 03 06") && ows.startsWith("88 08 06")) {
            // In a sound frame, byte 3 set to 0 hides the toggle, 1 shows it with the on icon, and
            // any other nonzero value shows it with the off icon.
            if (parseHexByte(3) != 0) {
                soundOn = true;
                soundToggle.setVisibility(View.VISIBLE);
                if (parseHexByte(3) == 1) {
                    soundOn = true;
                    Drawable rightDrawable3 = getResources().getDrawable(
                            R.drawable.sound_on);
                    rightDrawable3.setBounds(0, 0, rightDrawable3.getMinimumWidth(),
                            rightDrawable3.getMinimumHeight());
                    soundToggle.setCompoundDrawables(rightDrawable3, null, null, null);
                } else {
                    soundOn = false;
                    Drawable rightDrawable2 = getResources().getDrawable(
                            R.drawable.sound_off);
                    rightDrawable2.setBounds(0, 0,
                            rightDrawable2.getMinimumWidth(),
                            rightDrawable2.getMinimumHeight());
                    soundToggle.setCompoundDrawables(rightDrawable2, null, null,
                            null);

                }

            } else {
                soundOn = false;
                soundToggle.setVisibility(View.GONE);

            }

        }
        // Reached by every payload except short 88 01 14 frames and frames of kind 0 or 3, so rows
        // and zone time grow with each such payload.
        accumulateZones();
        // The notification follows the main value: time left for time programs (targetTotal minus
        // elapsed seconds), counts left for count programs, and the plain count otherwise.
        if (programType == 2) {
            NotificationHelper.getInstance().updateContent(getString(R.string.hit_count) + motionCount + "\n"
                    + getString(R.string.number_calories_consumed) + calories + "\n" + getString(R.string.time_used) + AppUtils.padLong((targetTotal - elapsedSeconds) / 60) + ":" + AppUtils.padInt((targetTotal - elapsedSeconds) % 60));
        } else if (programType == 1) {
            NotificationHelper.getInstance().updateContent(getString(R.string.hit_count) + (targetTotal - motionCount) + "\n" + getString(R.string.number_calories_consumed) + calories
                    + "\n" + getString(R.string.time_used) + AppUtils.padLong(elapsedSeconds / 60) + ":" + AppUtils.padInt(elapsedSeconds % 60));
        } else {
            NotificationHelper.getInstance().updateContent(getString(R.string.hit_count) + motionCount + "\n" + getString(R.string.number_calories_consumed) + calories
                    + "\n" + getString(R.string.time_used) + AppUtils.padLong(elapsedSeconds / 60) + ":" + AppUtils.padInt(elapsedSeconds % 60));
        }

    }

    /**
     * Adds one data row and heart statistics per call once the device reports elapsed time, using
     * wall-clock gaps between calls rather than device time.
     */
    private void accumulateZones() {
        // Once set, heartStarted is never cleared again within this activity.
        if (heartRate > 50 && !heartStarted) {
            heartStarted = true;
        }
        if (elapsedSeconds > 0) {
            // per is the seconds since the start frame, used for the row; perTime is the seconds
            // since the previous call.
            double per = (DateUtils.getCurrentMillis() - startTimeMs) * 0.001f;
            double perTime = (DateUtils.getCurrentMillis() - lastTickMs) * 0.001f;
            lastTickMs = DateUtils.getCurrentMillis();
            long tempCircle = motionCount - lastMotionCount;
            lastMotionCount = motionCount;
            // Cadence is recomputed only for 1 to 4 new counts: 2 counts in 0.8 s gives 2 / 0.8 ×
            // 60 = 150, and results above 210 are capped. Otherwise the byte-5 value from the
            // device stands.
            if (perTime > 0 && tempCircle < 5 && tempCircle > 0) {
                cadence = (int) ((tempCircle * 1f / perTime) * 60);
                cadence = cadence > 210 ? 210 : cadence;
            }
            DebugLog.log("WWWWWEEEEEEEEEEEE  44444  tempCircle: " + tempCircle + "   tempTime: " + perTime + "   " + ((int) ((tempCircle * 1f / perTime) * 60)));
            if (cadence > maxCadence) {
                maxCadence = cadence;
            }
            DebugLog.log(heartConnected + "   SSSSS  8989     111111  " + pedalCount);
            // Row format is seconds, cadence, count and heart, as in '12.5,150,30,72'; saveResult
            // drops the last field if heart recording never started.
            motionData.add(df.format(per) + "," + cadence + "," + motionCount + "," + heartRate);
            if (heartStarted) {

                DebugLog.log("EEEEEEEEEEEE666666  maxHeart: " + maxHeart + ",实时heart：" + heartRate);
                if (heartRate > maxHeart) {
                    maxHeart = heartRate;
                }
                DebugLog.log("EEEEEEEEEEEE666666  maxFrequency: " + maxCadence + "," + (motionCount - lastMotionCount));
                // Only positive readings enter the integer average; 70, 80 and 90 give 240 / 3 =
                // 80.
                if (heartRate > 0) {
                    heartSum = heartSum + heartRate;
                    heartSamples = heartSamples + 1;
                    averageHeart = (int) (heartSum / heartSamples);
                }
                // Bands are fractions of maxHeartRate, each with an inclusive upper end: with 160,
                // a reading of 120 lies in (112, 128] and adds perTime to zoneFatBurn. Readings at
                // or below 50 % or above 100 % add to no band.
                if (heartRate > maxHeartRate * 0.5 && heartRate <= maxHeartRate * 0.6) {

                    zoneWarmUp = zoneWarmUp + perTime;
                } else if (heartRate > maxHeartRate * 0.6 && heartRate <= maxHeartRate * 0.7) {

                    zoneHiit = zoneHiit + perTime;
                } else if (heartRate > maxHeartRate * 0.7 && heartRate <= maxHeartRate * 0.8) {

                    zoneFatBurn = zoneFatBurn + perTime;
                } else if (heartRate > maxHeartRate * 0.8 && heartRate <= maxHeartRate * 0.9) {

                    zoneNoBurn = zoneNoBurn + perTime;
                } else if (heartRate > maxHeartRate * 0.9 && heartRate <= maxHeartRate * 1) {

                    zoneMax = zoneMax + perTime;
                }


            }

        }

    }

    /**
     * Walks every service and characteristic and rebuilds characteristics per service. It enables
     * notifications on a notify characteristic matching either notify UUID and keeps a writable
     * one matching either write UUID. A null list returns at once and keeps earlier choices.
     */
    @SuppressLint("NewApi")
    @TargetApi(18)
    private void displayGattServices(List<BluetoothGattService> gattServices) {
        if (gattServices == null)
            return;
        String uuid = null;
        String unknownServiceString = getResources().getString(
                R.string.unknown_service);//未知服务
        String unknownCharaString = getResources().getString(
                R.string.unknown_characteristic);//未知特征
        ArrayList<HashMap<String, String>> gattServiceData = new ArrayList<HashMap<String, String>>();
        ArrayList<ArrayList<HashMap<String, String>>> gattCharacteristicData = new ArrayList<ArrayList<HashMap<String, String>>>();
        // The list is replaced rather than cleared, so a repeated discovery starts from an empty
        // list.
        characteristics = new ArrayList<ArrayList<BluetoothGattCharacteristic>>();
        for (BluetoothGattService gattService : gattServices) {
            HashMap<String, String> currentServiceData = new HashMap<String, String>();
            uuid = gattService.getUuid().toString();
            currentServiceData.put(NAME,
                    BicycleUuidNames.lookup(uuid, unknownServiceString));//服务名称
            currentServiceData.put(UUID, uuid);

            gattServiceData.add(currentServiceData);

            ArrayList<HashMap<String, String>> gattCharacteristicGroupData = new ArrayList<HashMap<String, String>>();
            List<BluetoothGattCharacteristic> gattCharacteristics = gattService
                    .getCharacteristics();

            ArrayList<BluetoothGattCharacteristic> charas = new ArrayList<BluetoothGattCharacteristic>();

            // Loops through available Characteristics.
            for (BluetoothGattCharacteristic gattCharacteristic : gattCharacteristics) {
                //保存特征
                charas.add(gattCharacteristic);
                HashMap<String, String> currentCharaData = new HashMap<String, String>();
                uuid = gattCharacteristic.getUuid().toString();
                currentCharaData.put(NAME, BicycleUuidNames.lookup(uuid,
                        unknownCharaString));
                currentCharaData.put(UUID, uuid);

                gattCharacteristicGroupData.add(currentCharaData);
                int charaProp = gattCharacteristic.getProperties();
                // A characteristic is taken when it has the property and its UUID matches. If
                // several match, the last one wins.
                if ((charaProp & BluetoothGattCharacteristic.PROPERTY_NOTIFY) > 0) {
                    if (gattCharacteristic.getUuid().toString().compareToIgnoreCase(BicycleUuidNames.NOTIFY_UUID) == 0 ||
                            gattCharacteristic.getUuid().toString().compareToIgnoreCase(BicycleUuidNames.NOTIFY_UUID_ALT) == 0) {
                        notifyCharacteristic = gattCharacteristic;
                        // Notifications are switched on as soon as the matching characteristic is
                        // found, before the rest of the list is walked.
                        bicycleService.setNotification(gattCharacteristic, true);
                    }
                }
                if ((charaProp & BluetoothGattCharacteristic.PROPERTY_WRITE) > 0 ||
                        (charaProp & BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE) > 0) {
                    if (gattCharacteristic.getUuid().toString().compareToIgnoreCase(BicycleUuidNames.WRITE_UUID) == 0 ||
                            gattCharacteristic.getUuid().toString().compareToIgnoreCase(BicycleUuidNames.WRITE_UUID_ALT) == 0
                    ) {
                        writeCharacteristic = gattCharacteristic;
                    }
                }
            }
            characteristics.add(charas);
            gattCharacteristicData.add(gattCharacteristicGroupData);
        }
    }

    /**
     * 解析心率设备的服务和特征
     */
    @SuppressLint("NewApi")
    @TargetApi(18)
    private void displayHeartGattServices(List<BluetoothGattService> gattServices) {
        if (gattServices == null) {
            return;
        }
        String uuid = null;
        String unknownServiceString = getResources().getString(
                R.string.unknown_service);//未知服务
        String unknownCharaString = getResources().getString(
                R.string.unknown_characteristic);//未知特征
        ArrayList<HashMap<String, String>> gattServiceData = new ArrayList<HashMap<String, String>>();//服务
        ArrayList<ArrayList<HashMap<String, String>>> gattCharacteristicData = new ArrayList<ArrayList<HashMap<String, String>>>();//特征
        // Same walk as for the exercise device, but only a single notify UUID and a single write
        // UUID are accepted, compared ignoring case.
        heartCharacteristics = new ArrayList<ArrayList<BluetoothGattCharacteristic>>();//蓝牙特征
        for (BluetoothGattService gattService : gattServices) {
            HashMap<String, String> currentServiceData = new HashMap<String, String>();//新建个服务
            uuid = gattService.getUuid().toString();//获取服务的uuid
            currentServiceData.put(NAME,
                    HeartGattUuids.lookup(uuid, unknownServiceString));//服务名称
            currentServiceData.put(UUID, uuid);
            gattServiceData.add(currentServiceData);

            ArrayList<HashMap<String, String>> gattCharacteristicGroupData = new ArrayList<HashMap<String, String>>();
            List<BluetoothGattCharacteristic> gattCharacteristics = gattService.getCharacteristics();//获取特征列表
            ArrayList<BluetoothGattCharacteristic> charas = new ArrayList<BluetoothGattCharacteristic>();

            // Loops through available Characteristics.
            for (BluetoothGattCharacteristic gattCharacteristic : gattCharacteristics) {
                //保存特征
                charas.add(gattCharacteristic);
                HashMap<String, String> currentCharaData = new HashMap<String, String>();
                uuid = gattCharacteristic.getUuid().toString();
                currentCharaData.put(NAME, HeartGattUuids.lookup(uuid,
                        unknownCharaString));
                currentCharaData.put(UUID, uuid);
                gattCharacteristicGroupData.add(currentCharaData);
                int charaProp = gattCharacteristic.getProperties();
                if ((charaProp & BluetoothGattCharacteristic.PROPERTY_NOTIFY) > 0) {
                    if (gattCharacteristic.getUuid().toString().compareToIgnoreCase(HeartGattUuids.NOTIFY_UUID) == 0) {
                        heartNotifyCharacteristic = gattCharacteristic;
                        heartService.setNotification(heartNotifyCharacteristic, true);
                    }
                }
                if ((charaProp & BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE) > 0 ||
                        (charaProp & BluetoothGattCharacteristic.PROPERTY_WRITE) > 0) {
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
     * Matches exactly the four actions that heartReceiver compares.
     */
    private IntentFilter heartIntentFilter() {
        IntentFilter interFilter = new IntentFilter();
        interFilter.addAction("com.bluetooth.yej.heart.ACTION_GATT_CONNECTED");
        interFilter.addAction("com.bluetooth.yej.heart.ACTION_GATT_DISCONNECTED");
        interFilter.addAction("com.bluetooth.yej.heart.ACTION_GATT_SERVICES_DISCOVERED");
        interFilter.addAction("com.bluetooth.yej.heart.ACTION_DATA_AVAILABLE");
        return interFilter;
    }


    /**
     * 初始化心率的BLE
     */
    private void initHeartBLE() {
        // The address comes from settings, and the service connects on bind only when the address
        // is not null.
        heartAddress = SettingsStore.getInstance().getHeartBleAdress();//获取心率设备地址
        Intent gattServiceIntent = new Intent(BengChuangBleActivity.this, HeartBluetoothService.class);
        bindService(gattServiceIntent, heartConnection, BIND_AUTO_CREATE);
        // Posted on the handler that startBle created, which is the one onDestroy clears.
        handler.postDelayed(heartReadLoop, 200L);
        registerAppReceiver(heartReceiver, heartIntentFilter());
    }

    /**
     * From Android 13 the receiver is registered as not exported, so only this app and the system
     * can reach it; older versions have no such flag.
     */
    private void registerAppReceiver(BroadcastReceiver receiver, IntentFilter filter) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(receiver, filter);
        }
    }


    /**
     * 发送十六进制命令
     */
    public void sendCommand(String hexString) {
        // Sends only while bleConnected is true and a write characteristic is known; otherwise the
        // command is dropped without retry, though while connected a STOP still sets
        // awaitingStopAck.
        DebugLog.log("2345: " + hexString);
        int length;
        if (bleConnected) {
            if (writeCharacteristic != null) {
                if (hexString.length() == 0)
                    return;
                if (!rawWrite) {
                    // Each token is two hex digits plus a space, so the byte count is a third of
                    // the length, rounded up: '15 55 04 55' has 11 characters, 11 / 3 = 3 with
                    // remainder 2, giving 4 bytes.
                    length = hexString.length() / 3;
                    if (hexString.length() % 3 != 0)
                        ++length;
                    byte[] sendData = new byte[length];
                    int idx = 0;
                    for (int i = 0; i < hexString.length(); i += 3) {
                        // Each slice is clamped to the end of the text, so a single trailing digit
                        // becomes a byte of its own.
                        String digit = hexString.substring(i,
                                i + 2 > hexString.length() ? hexString
                                        .length() : i + 2);
                        // A single non-hex slice drops the whole command; nothing is written, and
                        // the STOP tracking below is skipped too.
                        if (!is_hex_char(digit)) {
                            return;
                        }
                        if (idx < length)
                            sendData[idx++] = (byte) Integer.parseInt(digit, 16);
                    }

                    if (writeCharacteristic != null) {
                        if (bicycleService != null) {
                            // 写入失败时稍等后重发
                            if (!bicycleService.writeCharacteristicWithResult(
                                    writeCharacteristic, sendData, hexString)) {
                                // The resend is posted after a short delay, so the calling
                                // thread is not blocked. It repeats until a write is accepted
                                // or the link flag is cleared.
                                final String retryCommand = hexString;
                                handler.postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        sendCommand(retryCommand);
                                    }
                                }, 100);
                            }
                        }
                    }
                } else {

                    // Writes the characters of the text as bytes, without any hex parsing.
                    byte[] sendData = new byte[hexString.length()];
                    byte[] sData = hexString.getBytes();
                    bicycleService
                            .writeCharacteristic(writeCharacteristic, sData);
                }

            }
            if (hexString.contains(STOP)) {
                //等待设备确认停止
                awaitingStopAck = true;
            }
        }
    }

    /**
     * Returns true for an empty string and false as soon as any character falls outside 0-9, a-f
     * and A-F, as in '0G'.
     */
    public boolean is_hex_char(String c) {
        for (int i = 0; i < c.length(); i++) {
            char s = c.charAt(i);
            if (!((s >= '0' && s <= '9') || (s >= 'a' && s <= 'f') || (s >= 'A'
                    && s <= 'F'))) {
                return false;
            }
        }
        return true;
    }


    /**
     * Appends 'Bpm', sizing the value at 25 dp and the three-letter unit at 15 dp; '72' becomes
     * '72Bpm'.
     */
    public void setHeartRateText(String values) {//心率设置
        Spannable value;
        value = new SpannableString(values + "Bpm");
        value.setSpan(new AbsoluteSizeSpan(25, true), 0, value.length() - 3, Spannable.SPAN_INCLUSIVE_INCLUSIVE);
        value.setSpan(new AbsoluteSizeSpan(15, true), value.length() - 3, value.length(), Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
        calorieText.setText(value);
    }

    /**
     * The last two characters get the unit size, so the R.string.time suffix is expected to be two
     * characters long.
     */
    public void setMotionCountText(String values) {//运动次数设置
        DebugLog.log("cccccccccccc   " + values);
        Spannable value;
        value = new SpannableString(values + getString(R.string.time));
        value.setSpan(new AbsoluteSizeSpan(25, true), 0, value.length() - 2, Spannable.SPAN_INCLUSIVE_INCLUSIVE);
        value.setSpan(new AbsoluteSizeSpan(15, true), value.length() - 2, value.length(), Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
        hintText.setText(value);
    }

    /**
     * Appends 'km', with the number at 25 dp and the two-letter unit at 15 dp.
     */
    public void setDistanceText(String values) {
        Spannable value = new SpannableString(values + "km");
        value.setSpan(new AbsoluteSizeSpan(25, true), 0, value.length() - 2, Spannable.SPAN_INCLUSIVE_INCLUSIVE);
        value.setSpan(new AbsoluteSizeSpan(15, true), value.length() - 2, value.length(), Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
        distanceText.setText(value);

    }

    /**
     * Appends 'Kcal'; the last four characters get the 15 dp unit size.
     */
    public void setCalorieText(String values) {
        DebugLog.log("cccccccccccc   " + values);
        Spannable value = new SpannableString(values + "Kcal");
        value.setSpan(new AbsoluteSizeSpan(25, true), 0, value.length() - 4, Spannable.SPAN_INCLUSIVE_INCLUSIVE);
        value.setSpan(new AbsoluteSizeSpan(15, true), value.length() - 4, value.length(), Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
        kcalText.setText(value);

    }

    /**
     * The text is passed through AppUtils.padToThreeDigits and shown at a single 25 dp size.
     */
    public void setCadenceText(String values) {
        Spannable value = new SpannableString(AppUtils.padToThreeDigits(values));
        value.setSpan(new AbsoluteSizeSpan(25, true), 0, value.length(), Spannable.SPAN_INCLUSIVE_INCLUSIVE);
        cadenceText.setText(value);

    }

    public void setMainValue(String values) {
        mainValueText.setText(values);
    }

    /**
     * Shown at 25 dp with no unit.
     */
    public void setDurationText(String values) {
        Spannable value = new SpannableString(values);
        value.setSpan(new AbsoluteSizeSpan(25, true), 0, value.length(), Spannable.SPAN_INCLUSIVE_INCLUSIVE);
        durationText.setText(value);

    }

    /**
     * Defaults to 160 and is replaced in onCreate by AvatarUtils.getAvatarSize(); the band limits
     * in accumulateZones scale with it.
     */
    int maxHeartRate = 160;

    /**
     * One-shot flags for the voice tips, cleared together in stopSession so that the next session
     * can play them again.
     */
    boolean tipShownA = false;
    boolean tipShownB = false;
    boolean tipShownC = false;
    boolean tipShownD = false;
    boolean tipShownE = false;
    boolean tipShownF = false;
    boolean tipShownG = false;

    /**
     * Clears the tip flags and, only if a session is running, clears the notice, marks the session
     * stopped, sends STOP, resets the button and saves the result. resetSession then always runs
     * and sends STOP again.
     */
    private void stopSession() {
        tipShownA = false;
        tipShownB = false;
        tipShownC = false;
        tipShownD = false;
        tipShownE = false;
        tipShownF = false;
        tipShownG = false;
        if (runState != 0) {
            clearStatusNotice();
            runState = 0;

            sendCommand(STOP);
            heartRateText.setText(getResources().getString(R.string.begin));
            heartRateText.setBackgroundResource(R.drawable.continue_run_bg);
            // This must come before resetSession, which zeroes motionCount and elapsedSeconds.
            saveResult();
        }
        resetSession();
    }

    /**
     * Reads the token at index in the last payload as hex, so '2C' gives 44; callers must keep
     * index below str.length, or the array access throws.
     */
    private int parseHexByte(int index) {

        return Integer.parseInt(NumberBaseUtils.convertToDecimal(str[index], 16));
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.heartRate:

                // ClickGuard rejects quick repeat clicks, showing a wait toast instead.
                if (!ClickGuard.isFastClick()) {
                    if (bleConnected) {
                        // The button only sends commands, and runState changes when the device
                        // answers with a start or end frame. Starting first clears the previous
                        // rows, record text and elapsed time.
                        if (runState == 0) {
                            elapsedSeconds = 0;
                            motionData.clear();
                            recordText = "";
                            sendCommand(start);
                        } else {
                            sendCommand(pause);
                        }
                    } else {
                        // When not connected, the click reconnects and shows an error toast
                        // instead of sending anything.
                        connectDevice();
                        AppUtils.showToastThrottled(getResources().getString(R.string.ble_error));
                    }
                } else {
                    AppUtils.showToastThrottled(getResources().getString(R.string.wait_response));
                }
                break;
            case R.id.heart:
                startActivity(new Intent(this,
                        NavigationActivity.class));
                break;
            case R.id.calorie:
                // With no saved heart address, the session is stopped, and saved if running, and
                // the mall screen replaces this one; otherwise the heart device is reconnected.
                if (SettingsStore.getInstance().getHeartBleAdress().equals("")) {
                    stopSession();
                    startActivity(new Intent(this,
                            MallActivity.class));
                    finish();
                } else {
                    connectHeartDevice();
                }
                break;
            case R.id.heartConnect:
                if (connectState == 0) {
                    connectDevice();
                }
                break;
            case R.id.soundToggle:
                DebugLog.log(soundOn + "333333");
                // The icon and soundOn flip locally at once; a later 88 08 06 frame from the
                // device can set them again.
                if (soundOn) {
                    final Drawable rightDrawable2 = getResources().getDrawable(
                            R.drawable.sound_off);
                    rightDrawable2.setBounds(0, 0,
                            rightDrawable2.getMinimumWidth(),
                            rightDrawable2.getMinimumHeight());
                    soundToggle.setCompoundDrawables(rightDrawable2, null, null,
                            null);
                    sendCommand(SOUNDOFF);

                } else {
                    final Drawable rightDrawable3 = getResources().getDrawable(
                            R.drawable.sound_on);
                    rightDrawable3.setBounds(0, 0,
                            rightDrawable3.getMinimumWidth(),
                            rightDrawable3.getMinimumHeight());
                    soundToggle.setCompoundDrawables(rightDrawable3, null, null,
                            null);
                    sendCommand(SOUNDON);
                }
                soundOn = !soundOn;
                break;
            default:
                break;
        }
    }

    /**
     * Disconnects, unregisters the receiver, unbinds and clears the static reference in one try
     * block, so a failure in an early step skips the later ones.
     */
    public void destroyBicycleService() {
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

    public void unConnectDevice() {
        try {
            // A null service throws NullPointerException here, which is printed and ignored.
            bicycleService.disconnect();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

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
     * Shows a non-cancelable error dialog at most once per activity; confirming it closes the
     * screen.
     */
    public void interruptDialog(String title) {
        if (!dialogShowing) {
            AlertDialog.Builder mbuilder = new AlertDialog.Builder(this)
                    .setTitle(getString(R.string.ble_error2)).setMessage(title)
                    .setPositiveButton(getString(R.string.confirm),
                            new DialogInterface.OnClickListener() {

                                @Override
                                public void onClick(DialogInterface dialog,
                                                    int which) {
                                    dialog.dismiss();
                                    finish();
                                }
                            });
            mbuilder.setCancelable(false);
            mbuilder.show();
            dialogShowing = true;
        }
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Keeps the screen on during the workout; requestWindowFeature must be called before
        // setContentView, as Android requires.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON, WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_bengchuang_ble);

        maxHeartRate = AvatarUtils.getAvatarSize();
        // Without a "type" extra (the page's news link) the free program runs.
        if ("count".equals(getIntent().getStringExtra("type"))) {
            programType = 1;
            // A stored count of 30 gives a target of 300.
            targetTotal = SettingsStore.getInstance().getBengchuangCount() * 10;
        } else if ("time".equals(getIntent().getStringExtra("type"))) {

            programType = 2;
            // Stored minutes become seconds, so 5 gives 300.
            targetTotal = SettingsStore.getInstance().getBengchuangTime() * 60;

        } else {
            programType = 0;
        }

        tipPlayer = SpeechHelper.getInstance(getApplicationContext());

        // initViews runs before the devices are bound so that the receivers find their views, and
        // startBle runs before initHeartBLE so the heart loop lands on the handler startBle
        // creates.
        initViews();

        startBle();
        initHeartBLE();

    }


    @Override
    public void onDestroy() {
        super.onDestroy();
        DebugLog.log("370  blebleble" + "  onDestroy");
        // The session is stopped first, while the services are still bound, so the STOP command
        // can still be written and a running session is saved.
        stopSession();
        destroyBicycleService();
        destoryHeartBlueToothService();
        // Removes both read loops from the current handler; retries already posted by sendCommand
        // are not removed.
        handler.removeCallbacks(bicycleReadLoop);
        handler.removeCallbacks(heartReadLoop);
    }


    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // While a session runs, Back asks for confirmation instead of closing; the key is
            // consumed either way.
            if (runState == 1) {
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
        super.onResume();
        // Restores the button look from runState; a running session re-shows the notification if
        // it is already showing, and otherwise the notice is cleared.
        if (runState == 1) {
            heartRateText.setText(getResources().getString(2131492946));
            heartRateText.setBackgroundResource(R.drawable.pause_run_bg);
            if (NotificationHelper.getInstance().showing) {
                showNotification();
            }
        } else {
            heartRateText.setText(getResources().getString(R.string.begin));
            heartRateText.setBackgroundResource(R.drawable.continue_run_bg);
            clearStatusNotice();
        }
    }

    /**
     * Confirming stops and saves the session, clears the notice and closes the screen; the other
     * button leaves the session running.
     */
    public void showExitDialog() {
        new AlertDialogHelper(this, "", getString(R.string.exit_program),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        stopSession();
                        clearStatusNotice();
                        finish();
                    }
                },
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        try {
                            // mShowing is looked up on the direct superclass of the dialog's
                            // class; if the lookup or the write fails, the exception is printed
                            // and ignored.
                            Field field = dialog.getClass()
                                    .getSuperclass()
                                    .getDeclaredField("mShowing");
                            field.setAccessible(true);
                            // 将 mShowing 设为 true，使对话框保持显示
                            field.set(dialog, true);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }).show();
    }


}
