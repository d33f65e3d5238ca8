/*
 * Runs a live workout screen for a Bluetooth LE exercise machine: a bike, a rowing machine, a
 * treadmill, or otherwise an elliptical, chosen by the "deviceType" intent extra. onCreate builds
 * the views, draws random handshake seeds, binds BicycleBluetoothService, starts a 200 ms poll and
 * registers a receiver for GATT broadcasts. The poll resends request frames until
 * parseReceivedData moves protocolState from 0 (seed handshake) to 1 (machine parameters) to 2
 * (live data). After the start button, live frames feed the displays and the session statistics
 * while SportTimerTask counts active seconds. finishSportSession scores the session, uploads it on
 * a worker thread and resets every counter, and resultHandler then closes the screen or opens the
 * share page.
 */
package com.android.dk.simple.last;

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
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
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

import com.android.dk.simple.BaseAppcompatActivity;
import com.android.dk.simple.DeviceCatalog;
import com.android.dk.simple.R;
import com.android.dk.simple.activity.DetailWebSportActivity;
import com.android.dk.simple.activity.NavigationActivity;
import com.android.dk.simple.bean.DetailSportBean;
import com.android.dk.simple.ble.BicycleBluetoothService;

import app.database.SettingsStore;

import java.lang.reflect.Field;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;

import notification.NotificationHelper;

import gatt.BicycleUuidNames;

import app.net.ApiUrls;
import app.net.ApiClient;

import org.json.JSONException;
import org.json.JSONObject;

import sport.SportDataUploader;

import app.util.ClickGuard;
import app.util.HexFormatter;
import app.util.DateUtils;
import app.util.DensityUtil;
import app.util.DebugLog;
import app.util.NumberBaseUtils;
import app.util.AvatarUtils;
import app.util.AppUtils;

import app.dialog.AlertDialogHelper;

@SuppressLint({"NewApi"})
public class HeartBleActivity extends BaseAppcompatActivity
        implements View.OnClickListener {
    // Static, so it is shared by every instance of this screen. It is set when the service binds
    // and nulled on unbind, so each use checks for null or sits inside a try block.
    public static BicycleBluetoothService bleService;
    // Distance per counted cycle, built from two reply tokens as whole plus hundredths. It
    // multiplies totalCount for distance and cadence for speed, and the result is divided by 1000.
    double perCircleRadius;
    // Calorie factor per distance unit, parsed like perCircleRadius from the same parameter reply
    // in state 1.
    double perCircleKcal;
    public BluetoothAdapter bluetoothAdapter;
    public String deviceAddress;
    public Handler uiHandler;
    // The frame that stops a session, and the one that starts it (the same frame here).
    public String stopCommand, startCommand;
    int sessionFlag;
    String equipType;
    String deviceKind;
    String connectionType;
    // Bluetooth status icon. It turns to the connected image only in protocol state 2, and a tap
    // on it retries the connection.
    ImageView statusIconView;
    String appName;
    // Upper bound for the heart-rate zones in updateSportStats. The constructor sets 160, and
    // onCreate then replaces it with AvatarUtils.getAvatarSize().
    int maxHeartLimit;
    // Wall-clock start of the session in milliseconds. It is the base for the record timestamps,
    // and it is divided by 1000 for the uploaded start date.
    long startMillis;
    private final String nameKey;
    private final String uuidKey;
    // Characteristic that receives outgoing frames. It stays null until service discovery finds a
    // matching UUID, and sendCommand and the poll do nothing while it is null.
    private BluetoothGattCharacteristic writeCharacteristic;
    // Characteristic whose notifications bring the device's replies in as ACTION_DATA_AVAILABLE
    // broadcasts.
    private BluetoothGattCharacteristic notifyCharacteristic;
    // Characteristics of each discovered service, one inner list per service, in discovery order.
    // It is rebuilt on every discovery.
    private ArrayList<ArrayList<BluetoothGattCharacteristic>> characteristicGroups;
    private Typeface typeface;
    private TextView countView;
    private TextView distanceKmView;
    private TextView calorieView;
    private TextView timeView;
    private TextView cadenceView;
    private TextView startStopView;
    private TextView heartRateView;
    private TextView heartPercentView;
    private TextView deviceLabelView;
    private TextView subLabelView;
    ImageView navIconView;
    private TextView distanceView;
    protected boolean sportStarted;
    // Current per-second task, kept so resetSportState can cancel it along with its Timer.
    private SportTimerTask tickTask;
    private Timer timer;
    // Seconds during which the machine reported a nonzero cadence. Pauses do not count, so all
    // averages use active time.
    private int elapsedSeconds;
    // Sequence value put into the request frames. Each reply is accepted only if it echoes this
    // value in a fixed token.
    int commandSeq;
    int cadence;
    int totalCount;
    private ServiceConnection serviceConnection;
    private BroadcastReceiver gattReceiver;
    // The five seeds and the checksum are sent in the state-0 frame. The reply must contain values
    // computed from them, checked per deviceMode in parseReceivedData.
    int seedY;
    int seedZ;
    int seedA;
    int seedB;
    int seedC;
    int checksum;
    // Picks which seed ranges and check formulas are used: 1, 2 or 3. Any other value leaves the
    // seeds at zero.
    int deviceMode;
    // Handshake progress: 0 waits for the seed reply, 1 waits for the parameter reply, and 2
    // accepts live data. It only moves forward in this class.
    int protocolState;
    // Number of 200 ms poll rounds spent in state 0 or 1. It is reset when state 2 is reached.
    int stateTicks;
    // Set once an interruption dialog has been shown, either by the poll timeout or, if already
    // set, it suppresses the dialog on disconnect, so the user sees at most one of them.
    boolean lowHeartWarned;
    long lastTickMillis;
    Random random;
    Runnable pollTask;
    // Set by sendCommand whenever the text it sends contains stopCommand.
    boolean stopSent;
    // One decimal place, at least one integer digit: 12.345 becomes "12.3".
    DecimalFormat decimalFormat = new DecimalFormat("#####0.0");
    String distanceText = "0.00";
    String initialCountText = "0";
    String initialHeartText = "0";
    public boolean connected = false;
    TextView statusText;
    // Dial angles in degrees. lastAngle is where the previous animation ended, so the next
    // rotation starts from there.
    int currentAngle, lastAngle;
    ImageView dialImage;
    // When true, updateSportStats gathers heart data and finishSportSession uses the zone-based
    // score. It starts true in the constructor.
    boolean heartRateActive;

    // Sets up the field defaults, the service connection, the GATT broadcast receiver, the poll
    // runnable and the result handler. None of them runs until onCreate binds the service, posts
    // the poll and registers the receiver.
    public HeartBleActivity() {
        this.characteristicGroups = new ArrayList<ArrayList<BluetoothGattCharacteristic>>();
        this.nameKey = "NAME";
        this.uuidKey = "UUID";
        this.uiHandler = new Handler();
        this.stopCommand = "8A 05 06 01 01 55";
        this.startCommand = this.stopCommand;
        this.heartMode = false;
        this.sessionCounter = 0;
        // When the service binds, it is stored in the static field, initialized, and asked to
        // connect if the address is already known. onCreate calls initBleSession before the bind
        // can complete, so the address is normally set by then.
        this.serviceConnection = new ServiceConnection() {
            public void onServiceConnected(final ComponentName componentName, final IBinder binder) {
                HeartBleActivity.bleService = ((BicycleBluetoothService.BicycleBinder) binder).getService();
                HeartBleActivity.bleService.initialize();
                if (HeartBleActivity.this.deviceAddress != null) {
                    HeartBleActivity.bleService.connect(HeartBleActivity.this.deviceAddress);
                }
            }

            public void onServiceDisconnected(final ComponentName componentName) {
                HeartBleActivity.bleService = null;
            }
        };
        // Handles the four actions listed in makeGattUpdateIntentFilter. This is the only path by
        // which device data reaches parseReceivedData.
        this.gattReceiver = new BroadcastReceiver() {
            public void onReceive(final Context context, final Intent intent) {
                final String action = intent.getAction();
                if ("com.ant.bluetooth.bicycle.ACTION_GATT_CONNECTED".equals(action)) {
                    HeartBleActivity.this.connected = true;
                    HeartBleActivity.this.statusText.setText("");
                } else if ("com.ant.bluetooth.bicycle.ACTION_GATT_DISCONNECTED".equals(action)) {
                    // On disconnect the status is shown, and a running session is ended and
                    // uploaded, because the machine can no longer send counts. The adapter is then
                    // switched back on if it was turned off.
                    DebugLog.log("@@@@@  蓝牙断开  " + HeartBleActivity.this.protocolState);
                    HeartBleActivity.this.connected = false;
                    HeartBleActivity.this.statusText.setText(HeartBleActivity.this.getResources().getString(R.string.not_connected));
                    HeartBleActivity.this.statusIconView.setImageResource(R.drawable.bluetooth_disconnect);
                    if (HeartBleActivity.this.sportStarted) {
                        // The dialog's OK button finishes the activity. It is skipped when the
                        // poll timeout has already shown its dialog.
                        if (!HeartBleActivity.this.lowHeartWarned)
                            HeartBleActivity.this.interruptDialog(HeartBleActivity.this.getString(R.string.disconnect_dialog));
                    }
                    if (HeartBleActivity.this.sportStarted) {
                        HeartBleActivity.this.finishSportSession();
                    }
                    // The adapter is re-enabled inside a try block, so a missing Bluetooth service
                    // or a refused enable is only logged.
                    try {
                        final BluetoothManager bluetoothManager = (BluetoothManager) HeartBleActivity.this.getSystemService(Context.BLUETOOTH_SERVICE);
                        HeartBleActivity.this.bluetoothAdapter = bluetoothManager.getAdapter();
                        if (!HeartBleActivity.this.bluetoothAdapter.isEnabled()) {
                            HeartBleActivity.this.bluetoothAdapter.enable();
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                } else if ("com.ant.bluetooth.bicycle.ACTION_GATT_SERVICES_DISCOVERED".equals(action)) {
                    // Discovery selects the notify and write characteristics. Any exception,
                    // including a null bleService, is caught so the receiver keeps working.
                    try {
                        HeartBleActivity.this.displayGattServices(HeartBleActivity.bleService.getServices());
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                } else if ("com.ant.bluetooth.bicycle.ACTION_DATA_AVAILABLE".equals(action)) {
                    // Any incoming data counts as proof of a live link, even if the connected
                    // broadcast was missed.
                    HeartBleActivity.this.connected = true;
                    HeartBleActivity.this.parseReceivedData(intent);
                }
            }
        };
        this.distanceDisplay = "0.0";
        this.sportMode = 1;
        this.sessionFlag = 0;
        this.intensityLabel = "";
        this.stringHistory = new ArrayList<String>();
        this.heartRate = 0;
        this.heartRateActive = true;
        this.heartSum = 0L;
        this.heartSampleCount = 0;
        this.lastTickMillis = 0L;
        this.warmUpSeconds = 0.0;
        this.hiitSeconds = 0.0;
        this.aerobicSeconds = 0.0;
        this.lowSeconds = 0.0;
        this.peakSeconds = 0.0;
        this.maxCadence = 0;
        this.averageHeart = 0;
        this.maxHeart = 0;
        this.heartParamLevel = 0;
        this.averageSpeed = 0.0;
        this.trainPressure = 0.0;
        this.trainScore = 0.0;
        this.lastTotalCount = 0;
        this.maxHeartLimit = 160;
        this.cadence = 0;
        this.sumCalorie = 0.0;
        this.startMillis = 0L;
        this.startedFlag = 0;
        this.recordHead = "";
        this.recordData = "";
        this.commandSeq = 1;
        this.protocolState = 0;
        this.stateTicks = 0;
        this.lowHeartWarned = false;
        this.deviceMode = 1;
        this.random = new Random();
        // Runs on the main thread every 200 ms: it refreshes RSSI and drives the handshake by
        // resending the request for the current state.
        this.pollTask = new Runnable() {
            @Override
            public void run() {
                if (HeartBleActivity.bleService != null) {
                    HeartBleActivity.bleService.readRssi();
                    // Frames are sent only once discovery has found the write characteristic.
                    // Before that, the poll just reschedules itself.
                    if ((HeartBleActivity.this.connected) && (HeartBleActivity.this.writeCharacteristic != null)) {
                        // 180 rounds at 200 ms is about 36 seconds without leaving state 0 or 1.
                        // The message names the state that stalled, and the flag keeps the dialog
                        // from repeating every round.
                        if ((HeartBleActivity.this.stateTicks >= 180) && (!HeartBleActivity.this.lowHeartWarned)) {
                            if ((HeartBleActivity.this.protocolState == 0) || (HeartBleActivity.this.protocolState == 1))
                                HeartBleActivity.this.interruptDialog(HeartBleActivity.this.getString(R.string.err_handle_1) + HeartBleActivity.this.protocolState);
                            else if (HeartBleActivity.this.protocolState == 2)
                                HeartBleActivity.this.interruptDialog(HeartBleActivity.this.getString(R.string.err_hand_2));
                            HeartBleActivity.this.lowHeartWarned = true;
                        }
                        // The same request is resent every round until a matching reply advances
                        // protocolState, so lost frames or replies are simply retried.
                        if (HeartBleActivity.this.protocolState == 0) {
                            ++HeartBleActivity.this.stateTicks;
                            HeartBleActivity.this.sendCommand(HeartBleActivity.this.requestFrame(0));
                        } else if (HeartBleActivity.this.protocolState == 1) {
                            ++HeartBleActivity.this.stateTicks;
                            HeartBleActivity.this.sendCommand(HeartBleActivity.this.requestFrame(1));
                        } else {
                            // Once in state 2, no more requests are sent from here. Live frames
                            // then arrive from the device on their own.
                            HeartBleActivity.this.stateTicks = 0;
                            HeartBleActivity.this.statusIconView.setImageResource(R.drawable.bluetooth_connect);
                        }
                    }
                }
                // The poll reschedules itself on every run, also while bleService is null, until
                // onDestroy removes it.
                HeartBleActivity.this.uiHandler.postDelayed(HeartBleActivity.this.pollTask, 200L);
            }
        };
        this.stopSent = false;
        this.appName = "";
        this.equipLabelText = "";
        this.lastAngle = 0;
        this.reportUrl = "";
        this.shareText = "";
        this.oneKeyShare = false;
        // Created in the constructor, so it runs messages on the thread that built the activity.
        // The upload thread posts here: 0 just closes the screen, and 1 opens the share page with
        // the report URL, then closes.
        this.resultHandler = new Handler() {
            @Override
            public void handleMessage(final Message message) {
                switch (message.what) {
                    case 0: {
                        HeartBleActivity.this.finish();
                        break;
                    }
                    case 1: {
                        HeartBleActivity.this.startActivity(new Intent(HeartBleActivity.this, DetailWebSportActivity.class).putExtra("title", HeartBleActivity.this.getResources().getString(R.string.sharetofriend)).putExtra("content", HeartBleActivity.this.shareText).putExtra("oneKeySend", HeartBleActivity.this.oneKeyShare).putExtra("url", HeartBleActivity.this.reportUrl));
                        HeartBleActivity.this.finish();
                        break;
                    }
                }
            }
        };
    }

    // Shows the floating notification with starting values, only when that option is enabled in
    // SettingsStore.
    private void showLiveNotification() {
        if (SettingsStore.getInstance().isFloatBallStatus()) {
            NotificationHelper.getInstance().show(this);
            NotificationHelper.getInstance().updateContent(getString(R.string.Speed) + this.distanceDisplay + "\n" + getString(R.string.Perform) + "0\n" + getString(R.string.meileage) + this.distanceText + "\n" + getString(R.string.traintime) + "00:00");
        }
    }

    // Builds the JSON record from the bean and sends it with ApiClient.putJson on a new thread, so
    // the network call stays off the main thread. When the reply is missing, has a nonzero rCode,
    // or any step throws, the JSON is kept with setDetailSportData and the screen closes without
    // the share page.
    public void uploadSportRecord(final DetailSportBean detailSportBean) {
        // Captured before the thread starts, because finishSportSession calls resetSportState
        // right after this and sets totalCount to 0.
        final int countAtUpload = HeartBleActivity.this.totalCount;
        new Thread(new Runnable() {
            @Override
            public void run() {
                final JSONObject jsonObject = new JSONObject();
                try {
                    jsonObject.put("accountId", SettingsStore.getInstance().getAccountId());
                    jsonObject.put("plat", detailSportBean.getPlat());
                    jsonObject.put("equipType", detailSportBean.getEquipType());
                    jsonObject.put("deviceName", detailSportBean.getDeviceName());
                    jsonObject.put("motionCount", detailSportBean.getMotionCount());
                    jsonObject.put("averageSpeed", detailSportBean.getAverageSpeed());
                    jsonObject.put("sumDuration", detailSportBean.getSumDuration());
                    jsonObject.put("averageFrequency", detailSportBean.getAverageFrequency());
                    jsonObject.put("maxFrequency", detailSportBean.getMaxFrequency());
                    final StringBuilder sb = new StringBuilder();
                    final String recordDataFileUri = detailSportBean.getRecordDataFileUri();
                    // The record head and the record data are joined with a newline into the
                    // single recordDataFileUri field.
                    sb.append(detailSportBean.getHead()).append("\n").append(recordDataFileUri);
                    jsonObject.put("recordDataFileUri", sb.toString());
                    jsonObject.put("averageHeart", detailSportBean.getAverageHeart());
                    jsonObject.put("maxHeart", detailSportBean.getMaxHeart());
                    jsonObject.put("heartParam", detailSportBean.getHeartParam());
                    jsonObject.put("sumMileage", detailSportBean.getSumMileage());
                    jsonObject.put("sumCalorie", detailSportBean.getSumCalorie());
                    jsonObject.put("trainPressure", detailSportBean.getTrainPressure());
                    jsonObject.put("trainGrade", detailSportBean.getTrainGrade());
                    jsonObject.put("sportLevel", detailSportBean.getSportLevel());
                    jsonObject.put("averagePull", detailSportBean.getAveragePull());
                    jsonObject.put("maxpull", detailSportBean.getMaxpull());
                    jsonObject.put("startDate", detailSportBean.getStartDate());
                    jsonObject.put("endDate", detailSportBean.getEndDate());
                    jsonObject.put("nickName", SettingsStore.getInstance().getNickname());
                    jsonObject.put("imgUrl", AvatarUtils.getAvatarUrl());
                    String machineText = "";
                    // Only equipment types 6, 7, 2 and 3 get the distance sentence. This screen
                    // sets 2, 3, 4 or 7, so rowing sessions leave it out.
                    if(detailSportBean.getEquipType().equals("6") || detailSportBean.getEquipType().equals("7")
                            || detailSportBean.getEquipType().equals("2") || detailSportBean.getEquipType().equals("3"))
                        machineText = "运动里程达" + AppUtils.twoDecimalFormat.format(detailSportBean.getSumMileage()) + "公里，";

                    // shareText and reportUrl are written on the worker thread and read by
                    // resultHandler after the message is sent.
                    shareText = "我正在使用【" + equipLabelText + "】：本次运动了" + detailSportBean.getMotionCount() + DeviceCatalog.getDeviceName(equipType) + "，" + machineText + "用时" + DateUtils.formatDurationChinese(detailSportBean.getSumDuration()) + "，总共消耗了" + AppUtils.oneDecimalFormat.format(detailSportBean.getSumCalorie()) + "大卡";
                    // The share page opens with one-key sending for a rowing session of at least
                    // 100 strokes, or any session of at least 500 counts. Example: a bike at 450
                    // gives false, and a boat at 150 gives true.
                    if (deviceKind.equals("boat") && countAtUpload >= 100)
                        oneKeyShare = true;
                    else if (countAtUpload >= 500)
                        oneKeyShare = true;
                    DebugLog.log("@@@@@@@@@3333333   " + jsonObject);
                    final String putJson = ApiClient.putJson(ApiUrls.MOTION_DATA_URL, jsonObject);
                    DebugLog.log("@@@@@@@@@   " + putJson);
                    if (putJson != null) {
                        JSONObject jsonObject2 = new JSONObject(putJson);
                        // A reply with rCode 0 is the only case that leads to the share page. A
                        // missing rCode reads as 0 through optInt, so a reply of "{}" counts as
                        // success with an empty url.
                        if (jsonObject2.optInt("rCode") == 0) {
                            reportUrl = jsonObject2.optString("url");
                            HeartBleActivity.this.resultHandler.sendEmptyMessage(1);
                        } else {
                            HeartBleActivity.this.resultHandler.sendEmptyMessage(0);
                            SettingsStore.getInstance().setDetailSportData(jsonObject.toString());
                        }
                    } else {
                        HeartBleActivity.this.resultHandler.sendEmptyMessage(0);
                        SettingsStore.getInstance().setDetailSportData(jsonObject.toString());
                    }
                } catch (Exception ex) {
                    HeartBleActivity.this.resultHandler.sendEmptyMessage(0);
                    SettingsStore.getInstance().setDetailSportData(jsonObject.toString());
                }
            }
        }).start();
    }

    // Walks the discovered services and remembers the characteristics this protocol needs. When
    // several characteristics match, the one found last wins.
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
    @SuppressLint({"NewApi"})
    private void displayGattServices(final List<BluetoothGattService> list) {
        // A null list means the service had no GATT to query, and the previous choice of
        // characteristics is left as it is.
        if (list == null) {
            return;
        }
        final String unknownServiceName = this.getResources().getString(R.string.unknow_service);
        final String unknownCharacteristicName = this.getResources().getString(R.string.unknow_characteristic);
        final ArrayList<Map<String, String>> serviceData = new ArrayList<Map<String, String>>();
        final ArrayList<ArrayList<HashMap<String, String>>> characteristicData = new ArrayList<ArrayList<HashMap<String, String>>>();
        this.characteristicGroups = new ArrayList<ArrayList<BluetoothGattCharacteristic>>();
        for (final BluetoothGattService bluetoothGattService : list) {
            final HashMap<String, String> serviceInfo = new HashMap<String, String>();
            final String serviceUuid = bluetoothGattService.getUuid().toString();
            // Names come from BicycleUuidNames, with the localized unknown-service text as the
            // fallback. Each service is recorded under the "NAME" and "UUID" keys.
            serviceInfo.put("NAME", BicycleUuidNames.lookup(serviceUuid, unknownServiceName));
            serviceInfo.put("UUID", serviceUuid);
            serviceData.add(serviceInfo);
            final ArrayList<HashMap<String, String>> characteristicInfoList = new ArrayList<HashMap<String, String>>();
            final List<BluetoothGattCharacteristic> characteristics = bluetoothGattService.getCharacteristics();
            final ArrayList<BluetoothGattCharacteristic> serviceCharacteristics = new ArrayList<BluetoothGattCharacteristic>();
            for (final BluetoothGattCharacteristic bluetoothGattCharacteristic : characteristics) {
                serviceCharacteristics.add(bluetoothGattCharacteristic);
                final HashMap<String, String> characteristicInfo = new HashMap<String, String>();
                final String characteristicUuid = bluetoothGattCharacteristic.getUuid().toString();
                characteristicInfo.put("NAME", BicycleUuidNames.lookup(characteristicUuid, unknownCharacteristicName));
                characteristicInfo.put("UUID", characteristicUuid);
                characteristicInfoList.add(characteristicInfo);
                final int properties = bluetoothGattCharacteristic.getProperties();
                // The notify characteristic must both allow notifications and match one of the two
                // known UUIDs, compared ignoring case. Notifications are switched on at once, so
                // replies to the first poll frames can arrive.
                if (((properties & BluetoothGattCharacteristic.PROPERTY_NOTIFY) > 0) && (bluetoothGattCharacteristic.getUuid().toString().compareToIgnoreCase(BicycleUuidNames.NOTIFY_UUID_ALT) == 0 || bluetoothGattCharacteristic.getUuid().toString().compareToIgnoreCase(BicycleUuidNames.NOTIFY_UUID) == 0)) {
                    notifyCharacteristic = bluetoothGattCharacteristic;
                    HeartBleActivity.bleService.setNotification(bluetoothGattCharacteristic, true);
                }
                // The write characteristic may allow either write type, with or without response,
                // and must match one of the two known write UUIDs.
                if (((properties & BluetoothGattCharacteristic.PROPERTY_WRITE) > 0 || (properties & BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE) > 0) && (bluetoothGattCharacteristic.getUuid().toString().compareToIgnoreCase(BicycleUuidNames.WRITE_UUID_ALT) == 0 || bluetoothGattCharacteristic.getUuid().toString().compareToIgnoreCase(BicycleUuidNames.WRITE_UUID) == 0)) {
                    writeCharacteristic = bluetoothGattCharacteristic;
                }
            }
            characteristicGroups.add(serviceCharacteristics);
            characteristicData.add(characteristicInfoList);
        }
    }

    // Starts a session clock. startMillis and lastTickMillis get the same instant, so the first
    // tick interval in updateSportStats is measured from the start. The timer fires at once and
    // then every second.
    private void earphoneSportTime() {
        this.lastTickMillis = (this.startMillis = DateUtils.getCurrentMillis());
        this.timer = new Timer();
        this.timer.schedule(this.tickTask = new SportTimerTask(), 0L, 1000L);
    }

    // Cancels the timer and its task, then zeroes every session counter and display. It runs at
    // the end of every finishSportSession, so the next start begins clean. The handshake state and
    // the device parameters are kept.
    private void resetSportState() {
        DebugLog.log("+++44445555555555  运动结束清零");
        if (this.timer != null) {
            this.timer.cancel();
            this.timer = null;
        }
        if (this.tickTask != null) {
            this.tickTask.cancel();
            this.tickTask = null;
        }
        this.sessionCounter = 0;
        this.distanceText = "0.0";
        this.sumCalorie = 0.0;
        this.heartRate = 0;
        this.elapsedSeconds = 0;
        this.totalCount = 0;
        this.heartSum = 0L;
        this.heartSampleCount = 0;
        this.lastTickMillis = 0L;
        this.warmUpSeconds = 0.0;
        this.hiitSeconds = 0.0;
        this.aerobicSeconds = 0.0;
        this.lowSeconds = 0.0;
        this.peakSeconds = 0.0;
        this.maxCadence = 0;
        this.averageHeart = 0;
        this.maxHeart = 0;
        this.heartParamLevel = 0;
        this.averageSpeed = 0.0;
        this.trainPressure = 0.0;
        this.trainScore = 0.0;
        this.lastTotalCount = 0;
        // Cleared here as well, so any later callback that checks sportStarted sees the session as
        // over.
        this.sportStarted = false;
        HeartBleActivity.this.distanceView.setText("0.0");
        this.setTimeText("00:00");
        this.setCaloriesText("0.0");
        this.setDistanceText("0.00");
        this.setCountText("0");
        this.setHeartRateText("0");
        this.setCadenceText("0");
    }

    // The request the poll task resends in handshake state 0 or 1.
    protected String requestFrame(final int state) {
        // State 0 sends the five seeds, deviceMode and checksum between fixed leading and trailing
        // tokens. The device must answer with a frame that starts "8A 01".
        if (state == 0)
            return "8A 01 0B " + HexFormatter.toHex(this.seedY) + " " + HexFormatter.toHex(this.seedZ) + " " + HexFormatter.toHex(this.seedA) + " " + HexFormatter.toHex(this.seedB) + " " + HexFormatter.toHex(this.seedC) + " " + HexFormatter.toHex(this.deviceMode) + " " + HexFormatter.toHex(this.checksum) + " 55";
        // Any other state asks for the machine parameters. The code in tokens 3 and 6 depends on
        // deviceKind, and any kind not listed gets the last variant.
        if (this.deviceKind.equals("bike"))
            return "8A 03 08 02 00 " + HexFormatter.toHex(this.commandSeq) + " 02 55";
        else if (this.deviceKind.equals("boat"))
            return "8A 03 08 03 00 " + HexFormatter.toHex(this.commandSeq) + " 03 55";
        else if (this.deviceKind.equals("treadmill"))
            return "8A 03 08 01 00 " + HexFormatter.toHex(this.commandSeq) + " 01 55";
        else
            return "8A 03 08 04 00 " + HexFormatter.toHex(this.commandSeq) + " 04 55";
    }

    // Handles one incoming frame, given as space-separated hex bytes. A frame is used only if its
    // prefix matches the current protocolState. Frames that match the prefix but fail the checks
    // are only logged, so the poll keeps resending until a valid reply arrives.
    protected void parseReceivedData(final Intent intent) {
        // The broadcast extra carries the frame as text, and a missing extra is ignored.
        final String stringExtra = intent.getStringExtra("com.ant.bluetooth.bicycle.EXTRA_DATA");
        DebugLog.log("RRRRRR收：  " + stringExtra);
        if (stringExtra == null) {
            return;
        }
        final String[] split = stringExtra.split(" ");
        // More than nine tokens are needed, because tokens 3 to 9 are read below.
        if (this.protocolState == 0 && stringExtra.startsWith("8A 01") && split.length > 9) {
            // Handshake reply: bytes 3..7 and 9 must match values derived from the seeds that were sent
            if (this.deviceMode == 1) {
                // Example for deviceMode 1 with seeds Y=8, Z=10, A=20: (8+10)/2 = 9, and 9+20 =
                // 29, so token 3 must read 29 (hex 1D). The divisions are integer divisions that
                // drop remainders.
                final int halfYZ = (this.seedY + this.seedZ) / 2;
                final int expected3 = (halfYZ + this.seedA) % 256;
                final int halfAZ = (this.seedA + this.seedZ) / 2;
                final int expected4 = (halfAZ + this.seedC) % 256;
                final int expected5 = (this.seedA + this.seedB) / 5 % 256;
                final int expected6 = ((this.seedC + this.seedB) / 2 + this.seedZ) % 256;
                final int expected7 = ((this.seedC + this.seedY) / 2 + this.seedB) % 256;
                // Token 8 must echo commandSeq, tokens 3 to 7 must equal the five expected values,
                // and token 9 must equal their sum mod 256. Only if all seven match does the
                // handshake move to state 1.
                if (Integer.valueOf(NumberBaseUtils.convertToDecimal(split[8], 16)).intValue() == this.commandSeq && Integer.valueOf(NumberBaseUtils.convertToDecimal(split[3], 16)).intValue() == expected3 && Integer.valueOf(NumberBaseUtils.convertToDecimal(split[4], 16)).intValue() == expected4 && Integer.valueOf(NumberBaseUtils.convertToDecimal(split[5], 16)).intValue() == expected5 && Integer.valueOf(NumberBaseUtils.convertToDecimal(split[6], 16)).intValue() == expected6 && Integer.valueOf(NumberBaseUtils.convertToDecimal(split[7], 16)).intValue() == expected7 && Integer.valueOf(NumberBaseUtils.convertToDecimal(split[9], 16)).intValue() == (expected3 + expected4 + expected5 + expected6 + expected7) % 256)
                    this.protocolState = 1;
                else
                    DebugLog.log("+++++111检验失败");
            } else if (this.deviceMode == 2) {
                // Mode 2 uses other divisors and weights, and its token-9 sum doubles expected5
                // and divides expected6 by 5 before the mod.
                final int fifthYZ = (this.seedY + this.seedZ) / 5;
                final int expected3 = (fifthYZ + this.seedA) % 256;
                final int halfAZ = (this.seedA + this.seedZ) / 2;
                final int expected4 = (halfAZ + this.seedC) % 256;
                final int expected5 = ((this.seedA + this.seedB) / 3 + this.seedY) % 256;
                final int expected6 = ((this.seedC + this.seedB) / 2 + this.seedZ) % 256;
                final int expected7 = ((this.seedC + this.seedY) * 2 + this.seedB) % 256;
                if (Integer.valueOf(NumberBaseUtils.convertToDecimal(split[8], 16)).intValue() == this.commandSeq && Integer.valueOf(NumberBaseUtils.convertToDecimal(split[3], 16)).intValue() == expected3 && Integer.valueOf(NumberBaseUtils.convertToDecimal(split[4], 16)).intValue() == expected4 && Integer.valueOf(NumberBaseUtils.convertToDecimal(split[5], 16)).intValue() == expected5 && Integer.valueOf(NumberBaseUtils.convertToDecimal(split[6], 16)).intValue() == expected6 && Integer.valueOf(NumberBaseUtils.convertToDecimal(split[7], 16)).intValue() == expected7 && Integer.valueOf(NumberBaseUtils.convertToDecimal(split[9], 16)).intValue() == (expected3 + expected4 + expected5 * 2 + expected6 / 5 + expected7) % 256)
                    this.protocolState = 1;
                else
                    DebugLog.log("+++++222检验失败");
            } else if (this.deviceMode == 3) {
                // Mode 3 divides expected3 by expected4 in the check. Its seeds start at 9 and 15,
                // so expected4 is built from positive seeds before its mod 256.
                final int fifthYZ = (this.seedY + this.seedZ) / 5;
                final int expected3 = (fifthYZ + this.seedA) % 256;
                final int halfZA = (this.seedZ + this.seedA) / 2;
                final int expected4 = (halfZA + this.seedC) % 256;
                final int expected5 = ((this.seedA + this.seedA) / 7 + this.seedY) % 256;
                final int expected6 = ((this.seedC + this.seedB) / 3 + this.seedB) % 256;
                final int expected7 = ((this.seedC + this.seedY) * 2 + this.seedB) % 256;
                if (Integer.valueOf(NumberBaseUtils.convertToDecimal(split[8], 16)).intValue() == this.commandSeq && Integer.valueOf(NumberBaseUtils.convertToDecimal(split[3], 16)).intValue() == expected3 && Integer.valueOf(NumberBaseUtils.convertToDecimal(split[4], 16)).intValue() == expected4 && Integer.valueOf(NumberBaseUtils.convertToDecimal(split[5], 16)).intValue() == expected5 && Integer.valueOf(NumberBaseUtils.convertToDecimal(split[6], 16)).intValue() == expected6 && Integer.valueOf(NumberBaseUtils.convertToDecimal(split[7], 16)).intValue() == expected7 && Integer.valueOf(NumberBaseUtils.convertToDecimal(split[9], 16)).intValue() == ((expected3 + expected4) / 7 + expected3 / expected4 + expected5 * 5 + (expected4 + expected6) % 3 + (expected6 + expected7) % 37) % 256)
                    this.protocolState = 1;
                else
                    DebugLog.log("+++++333检验失败");
            }
        } else if (this.protocolState == 1 && stringExtra.startsWith("8A 03")) {
            // Parameter reply: token 9 must echo commandSeq, and token 2, read as hex, must not
            // exceed the number of tokens received.
            if (split.length > 9 && this.commandSeq == Integer.valueOf(split[9], 16) && split.length >= Integer.valueOf(split[2], 16)) {
                // Example: tokens 05 and 32 give 5 + 50/100 = 5.5.
                this.perCircleRadius = Double.parseDouble(NumberBaseUtils.convertToDecimal(split[3], 16)) + Double.parseDouble(NumberBaseUtils.convertToDecimal(split[4], 16)) / 100.0;
                this.perCircleKcal = Double.parseDouble(NumberBaseUtils.convertToDecimal(split[5], 16)) + Double.parseDouble(NumberBaseUtils.convertToDecimal(split[6], 16)) / 100.0;
                // Token 7 picks the intensity label: 1 is easy, 2 is moderate, 3 is difficult, and
                // any other value gets the undecided text.
                if (Integer.valueOf(split[7], 16) == 1) {
                    this.intensityLabel = this.getString(R.string.easy);
                } else if (Integer.valueOf(split[7], 16) == 3) {
                    this.intensityLabel = this.getString(R.string.difficult);
                } else if (Integer.valueOf(split[7], 16) == 2) {
                    this.intensityLabel = this.getString(R.string.moderate);
                } else {
                    this.intensityLabel = this.getString(R.string.hard_to_say);
                }
                // From here on the poll stops sending requests and shows the connected icon.
                this.protocolState = 2;
            } else {
                DebugLog.log("+++++获取基本参数失败");
            }
        } else if (this.protocolState == 2 && stringExtra.startsWith("8A 04")) {
            // Live frame: more than 18 tokens, token 16 echoing commandSeq, a length bound from
            // token 2, and a check value in token 18. Example: t3=1, t13=50, t6=10, t4=244, t15=0
            // gives 61%7=5, plus 244%2=0, plus 137%47=43, so token 18 must be 48.
            if (split.length > 18 && this.commandSeq == Integer.valueOf(split[16], 16) && split.length >= Integer.valueOf(NumberBaseUtils.convertToDecimal(split[2], 16))
                    && (Integer.valueOf(NumberBaseUtils.convertToDecimal(split[3], 16)).intValue() + Integer.valueOf(NumberBaseUtils.convertToDecimal(split[13], 16)) + Integer.valueOf(NumberBaseUtils.convertToDecimal(split[6], 16))) % 7 + (Integer.valueOf(NumberBaseUtils.convertToDecimal(split[4], 16)).intValue() + Integer.valueOf(NumberBaseUtils.convertToDecimal(split[15], 16))) % 2 + (Integer.valueOf(NumberBaseUtils.convertToDecimal(split[3], 16)).intValue() + 136) % 47 == Integer.valueOf(NumberBaseUtils.convertToDecimal(split[18], 16)).intValue()) {
                // Valid frames are dropped until the user starts a session. The early return also
                // skips the notification update below.
                if (!this.sportStarted)
                    return;
                // Two tokens are joined before the hex conversion, so "01" and "F4" make 0x01F4 =
                // 500 counts. Cadence is read the same way from tokens 5 and 6.
                this.totalCount = Integer.parseInt(NumberBaseUtils.convertToDecimal(split[3] + split[4], 16));
                this.cadence = Integer.parseInt(NumberBaseUtils.convertToDecimal(split[5] + split[6], 16));
                this.heartRate = Integer.parseInt(NumberBaseUtils.convertToDecimal(split[14], 16));
                // Token 13 goes straight to the heart-percent label as decimal text.
                this.showLiveData(NumberBaseUtils.convertToDecimal(split[13], 16));
            } else {
                DebugLog.log("+++++心跳数据失败  ");
            }
        }
        // Refreshes the floating notification after every frame that does not return early,
        // including the handshake replies, with minutes and zero-padded seconds of active time.
        NotificationHelper.getInstance().updateContent(getString(R.string.Speed) + this.distanceDisplay + "\n" + getString(R.string.Perform) + this.heartRate + "\n" + getString(R.string.meileage) + this.distanceText + "\n" + getString(R.string.traintime) + AppUtils.padLong(this.elapsedSeconds / 60) + ":" + this.twoDigits(this.elapsedSeconds % 60));
    }

    // Shows a live frame's count, cadence and heart rate (already in the fields) and the heart
    // percentage, and adds the frame to the session stats.
    protected void showLiveData(final String heartPercent) {
        // Distance, calories and speed are all derived from totalCount, cadence and the two
        // per-cycle factors from state 1. Until those factors arrive they are 0.0, so every
        // derived value shows zero.
        this.setCountText("" + this.totalCount);
        this.setCadenceText(AppUtils.wholeNumberFormat.format(this.cadence));
        // Example: 500 counts at 5.5 per cycle give 500 × 5.5 / 1000 = 2.75, shown as "2.75".
        this.distanceText = AppUtils.twoDecimalFormat.format(this.totalCount * this.perCircleRadius / 1000.0);
        // Total calories come from distance times perCircleKcal, replacing the previous value each
        // frame rather than adding to it. 2.75 × 40.0 = 110.0.
        this.sumCalorie = this.totalCount * this.perCircleRadius / 1000.0 * this.perCircleKcal / 1.0;
        this.setCaloriesText(AppUtils.oneDecimalFormat.format(this.sumCalorie));
        this.setDistanceText(this.distanceText);
        DebugLog.log("!!!!!  PerCircleRadius:" + this.perCircleRadius + "  PerKcal:" + this.perCircleKcal);
        // Speed is cadence per minute times 60 times the per-cycle distance over 1000. Cadence 60
        // at 5.5 gives 19.8, which also turns the dial.
        this.distanceDisplay = this.decimalFormat.format(this.cadence * 60.0 * this.perCircleRadius / 1000.0);
        rotateDial(this.cadence * 60.0 * this.perCircleRadius / 1000.0);
        this.distanceView.setText("" + this.distanceDisplay);
        this.setHeartRateText("" + this.heartRate);
        heartPercentView.setVisibility(View.VISIBLE);
        this.heartPercentView.setText(getText(R.string.heart_percent) + heartPercent + "%");
        // Heart data collection switches on once a reading above 50 arrives, if it was off.
        if (this.heartRate > 50 && !heartRateActive) {
            heartRateActive = true;
        }
        // Session statistics are updated once per accepted live frame, not on the one-second
        // timer.
        this.updateSportStats();
    }

    // Lists exactly the four actions the receiver handles. initBleSession registers with it after
    // binding the service.
    private IntentFilter makeGattUpdateIntentFilter() {
        final IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.ant.bluetooth.bicycle.ACTION_GATT_CONNECTED");
        intentFilter.addAction("com.ant.bluetooth.bicycle.ACTION_GATT_DISCONNECTED");
        intentFilter.addAction("com.ant.bluetooth.bicycle.ACTION_GATT_SERVICES_DISCOVERED");
        intentFilter.addAction("com.ant.bluetooth.bicycle.ACTION_DATA_AVAILABLE");
        return intentFilter;
    }

    // Folds the current live frame into the session totals: a per-sample record line, the peak
    // cadence, the peak and average heart rate, and the time spent in each heart zone.
    private void updateSportStats() {
        // Nothing is recorded until at least one active second has passed, so frames right after
        // start do not count.
        if (this.elapsedSeconds <= 0)
            return;
        // totalTime is the seconds since start, and tickTime is the seconds since the previous
        // frame. lastTickMillis is then moved forward, so each interval is added to only one zone.
        final double totalTime = (DateUtils.getCurrentMillis() - this.startMillis) * 0.001f;
        final double tickTime = (DateUtils.getCurrentMillis() - this.lastTickMillis) * 0.001f;
        this.lastTickMillis = DateUtils.getCurrentMillis();
        DebugLog.log("WWWWWEEEEEEEEEEEE  44444  tempAllTime: " + totalTime + "   tempTime: " + tickTime + "   ");
        // lastTotalCount is set to totalCount before the difference is logged below, so the logged
        // difference is always 0.
        this.lastTotalCount = this.totalCount;
        if (this.cadence > this.maxCadence)
            this.maxCadence = this.cadence;
        // The record head is rebuilt on every sample while startedFlag is 0, so it always reflects
        // the latest per-cycle factors.
        if (heartRateActive && this.startedFlag == 0)
            this.recordHead = SportDataUploader.buildParamJson(this.perCircleKcal, this.perCircleRadius, 3, 0, 0);
        // Adds one CSV line per live frame: seconds since start with one decimal, then cadence,
        // count and heart rate. Example: "12.4,60,37,98".
        this.recordData = this.recordData + this.decimalFormat.format(totalTime) + "," + this.cadence + "," + this.totalCount + "," + this.heartRate + "\n";
        if (heartRateActive) {
            DebugLog.log("EEEEEEEEEEEE666666  maxHeart: " + this.maxHeart + ",实时heart：" + this.heartRate);
            if (this.heartRate > this.maxHeart)
                this.maxHeart = this.heartRate;
            DebugLog.log("EEEEEEEEEEEE666666  maxFrequency: " + this.maxCadence + "," + (this.totalCount - this.lastTotalCount));
            // Zero readings are left out of the average. A running sum of 300 over 3 samples, plus
            // a new 100, gives 400/4 = 100.
            if (this.heartRate > 0)
                this.averageHeart = (int) ((this.heartSum += this.heartRate) / ++this.heartSampleCount);
            // Accumulate time spent in each heart-rate zone relative to the maximum heart rate
            if (this.heartRate > this.maxHeartLimit * 0.5 && this.heartRate <= this.maxHeartLimit * 0.6)
                this.warmUpSeconds += tickTime;
            else if (this.heartRate > this.maxHeartLimit * 0.6 && this.heartRate <= this.maxHeartLimit * 0.7)
                this.hiitSeconds += tickTime;
            else if (this.heartRate > this.maxHeartLimit * 0.7 && this.heartRate <= this.maxHeartLimit * 0.8)
                this.aerobicSeconds += tickTime;
            else if (this.heartRate > this.maxHeartLimit * 0.8 && this.heartRate <= this.maxHeartLimit * 0.9)
                this.lowSeconds += tickTime;
            else if (this.heartRate > this.maxHeartLimit * 0.9 && this.heartRate <= this.maxHeartLimit * 1.0)
                this.peakSeconds += tickTime;
        }
    }

    // Hides the floating notification and clears its text, only when the floating option is
    // enabled.
    private void dismissNotification() {
        if (SettingsStore.getInstance().isFloatBallStatus()) {
            NotificationHelper.getInstance().hide();
            NotificationHelper.getInstance().updateContent("");
        }
    }

    // Prepares one session: new seeds and checksum, the address and labels for the chosen machine,
    // and then the Bluetooth setup. It must run after initViews, because it writes to the label
    // views.
    private void initBleSession() {
        // Random handshake seeds; the device must answer with values derived from them
        if (this.deviceMode == 1) {
            // Mode 1 seeds lie in 1 to 100. Example: Y=8, Z=10, A=20, B=7, C=12 gives 2 + 20 + 20
            // + 1 + 2 = 45 as the checksum.
            this.seedY = this.random.nextInt(100) + 1;
            this.seedZ = this.random.nextInt(100) + 1;
            this.seedA = this.random.nextInt(100) + 1;
            this.seedB = this.random.nextInt(100) + 1;
            this.seedC = this.random.nextInt(100) + 1;
            this.checksum = (this.seedY / 4 + this.seedZ * 2 + this.seedA + this.seedB % 3 + this.seedC % 5) % 256;
        } else if (this.deviceMode == 2) {
            // Mode 2 seeds lie in 2 to 100.
            this.seedY = this.random.nextInt(99) + 2;
            this.seedZ = this.random.nextInt(99) + 2;
            this.seedA = this.random.nextInt(99) + 2;
            this.seedB = this.random.nextInt(99) + 2;
            this.seedC = this.random.nextInt(99) + 2;
            this.checksum = (this.seedY / 7 + this.seedZ + this.seedA * 3 + this.seedB % 3 + this.seedC % 9) % 256;
        } else if (this.deviceMode == 3) {
            // Mode 3 uses 9 to 100 for Y, Z and A, and 15 to 150 for B and C. Since Y is at least
            // 9, the division Z/Y never divides by zero.
            this.seedY = this.random.nextInt(92) + 9;
            this.seedZ = this.random.nextInt(92) + 9;
            this.seedA = this.random.nextInt(92) + 9;
            this.seedB = this.random.nextInt(136) + 15;
            this.seedC = this.random.nextInt(136) + 15;
            this.checksum = ((this.seedY + this.seedZ) / 7 + this.seedZ / this.seedY + this.seedA * 5 + this.seedB % 13 + (this.seedC + this.seedB) % 6) % 256;
        }
        // deviceKind picks the stored device address, the equipment type code used for scoring and
        // upload, a connection label, and the text used in the share message. Any unrecognized
        // kind, including null, falls to the elliptical branch. A null kind throws on equals
        // instead.
        if (this.deviceKind.equals("bike")) {
            this.deviceAddress = SettingsStore.getInstance().getBleAdress();
            this.equipType = "2";
            this.connectionType = "ble";
            this.equipLabelText = "动感单车-" + this.getString(R.string.foucs_connect);
        } else if (this.deviceKind.equals("boat")) {
            this.deviceLabelView.setText(this.getResources().getString(R.string.motor));
            this.subLabelView.setText(this.getResources().getString(R.string.boat_power));
            this.deviceAddress = SettingsStore.getInstance().getBoatBleAdress();
            this.equipType = "4";
            this.connectionType = "boat-ble";
            this.equipLabelText = "划船机-" + this.getString(R.string.foucs_connect);
        } else if (this.deviceKind.equals("treadmill")) {
            this.deviceLabelView.setText(this.getString(R.string.speed));
            this.deviceAddress = SettingsStore.getInstance().getTreadmillBleAdress();
            this.equipType = "3";
            this.connectionType = "mec-treadmill-ble";
            this.equipLabelText = "跑步-" + this.getString(R.string.foucs_connect);
        } else {
            this.deviceAddress = SettingsStore.getInstance().getEllipticableBleAdress();
            this.equipType = "7";
            this.connectionType = "step-ble";
            this.equipLabelText = "椭圆机-" + this.getString(R.string.foucs_connect);
        }
        try {
            // Without BLE support the method returns before binding, so the poll and the receiver
            // never start.
            if (!this.getPackageManager().hasSystemFeature("android.hardware.bluetooth_le")) {
                Toast.makeText(this, R.string.ble_not_supported, Toast.LENGTH_SHORT).show();
                return;
            }
            this.bluetoothAdapter = ((BluetoothManager) this.getSystemService(BLUETOOTH_SERVICE)).getAdapter();

            if (!this.bluetoothAdapter.isEnabled())
                this.bluetoothAdapter.enable();
            // Binding with flag 1 (BIND_AUTO_CREATE) creates the service if needed. The poll and
            // the receiver start right away, and both cope with bleService still being null.
            this.bindService(new Intent(this, BicycleBluetoothService.class), this.serviceConnection, 1);
            this.uiHandler.postDelayed(this.pollTask, 200L);
            this.registerReceiver(this.gattReceiver, makeGattUpdateIntentFilter());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void initViews() {
        this.startStopView = (TextView) this.findViewById(R.id.start_stop);
        this.statusText = (TextView) this.findViewById(R.id.status);
        this.findViewById(R.id.search).setOnClickListener(this);
        this.findViewById(R.id.indoor_back).setOnClickListener(this);
        (this.statusIconView = (ImageView) this.findViewById(R.id.status_icon)).setOnClickListener(this);
        this.heartPercentView = (TextView) this.findViewById(R.id.heart_percent);
        this.heartRateView = (TextView) this.findViewById(R.id.heart_rate);
        this.deviceLabelView = (TextView) this.findViewById(R.id.devce_type_text);
        this.subLabelView = (TextView) this.findViewById(R.id.gl_text);
        this.navIconView = (ImageView) this.findViewById(R.id.search);
        this.distanceView = (TextView) this.findViewById(R.id.distance);
        this.timeView = (TextView) this.findViewById(R.id.time);
        this.distanceKmView = (TextView) this.findViewById(R.id.mileage);
        this.calorieView = (TextView) this.findViewById(R.id.cal);
        this.countView = (TextView) this.findViewById(R.id.cycle_count);
        this.cadenceView = (TextView) this.findViewById(R.id.speed);
        this.startStopView.setOnClickListener((View.OnClickListener) this);
        this.typeface = Typeface.createFromAsset(this.getAssets(), "fonts/BAHNSCHRIFT.TTF");
        this.dialImage = (ImageView) this.findViewById(R.id.dial_backgroud);
        HeartBleActivity.this.distanceView.setTypeface(this.typeface);
        this.timeView.setTypeface(this.typeface);
        this.distanceKmView.setTypeface(this.typeface);
        this.calorieView.setTypeface(this.typeface);
        this.countView.setTypeface(this.typeface);
        this.cadenceView.setTypeface(this.typeface);
        this.heartRateView.setTypeface(this.typeface);
        HeartBleActivity.this.distanceView.setText("0.0");
        this.setTimeText("00:00");
        this.setCaloriesText("0.0");
        this.setCountText("0");
        this.setDistanceText("0.00");
        this.setCadenceText("0");
        this.setHeartRateText("0");
        final LinearLayout mTopLinear = (LinearLayout) findViewById(R.id.top_linear);
        final LinearLayout mRightLinear = (LinearLayout) findViewById(R.id.right_linear);
        final LinearLayout mLeftLinear = (LinearLayout) findViewById(R.id.left_linear);
        final LinearLayout mRightBottomLinear = (LinearLayout) findViewById(R.id.right_bottom_linear);
        final LinearLayout mLeftBottomLinear = (LinearLayout) findViewById(R.id.left_bottom_linear);
        final LinearLayout mIndoorBottomLinear = (LinearLayout) findViewById(R.id.indoor_bottom_linear);
        // The same view is looked up again and reassigned, and it keeps the typeface set above.
        HeartBleActivity.this.distanceView = (TextView) this.findViewById(R.id.distance);
        // Six panels share one size: a third of the screen height minus 40 dp, at a 4:3 width.
        // Example: 1080 px minus 80 px gives 333 px high, and 333/3×4 = 444 px wide.
        final int cellHeight = (AppUtils.getScreenHeight(this) - DensityUtil.dpToPx(this, 40.0f)) / 3;
        final int width = cellHeight / 3 * 4;
        ViewGroup.LayoutParams layoutParams = mTopLinear.getLayoutParams();
        layoutParams.height = cellHeight;
        layoutParams.width = width;
        mTopLinear.setLayoutParams(layoutParams);
        layoutParams = mIndoorBottomLinear.getLayoutParams();
        layoutParams.height = cellHeight;
        layoutParams.width = width;
        mIndoorBottomLinear.setLayoutParams(layoutParams);
        layoutParams = mLeftBottomLinear.getLayoutParams();
        layoutParams.height = cellHeight;
        layoutParams.width = width;
        mLeftBottomLinear.setLayoutParams(layoutParams);
        layoutParams = mRightLinear.getLayoutParams();
        layoutParams.height = cellHeight;
        layoutParams.width = width;
        mRightLinear.setLayoutParams(layoutParams);
        layoutParams = mRightBottomLinear.getLayoutParams();
        layoutParams.height = cellHeight;
        layoutParams.width = width;
        mRightBottomLinear.setLayoutParams(layoutParams);
        layoutParams = mLeftLinear.getLayoutParams();
        layoutParams.height = cellHeight;
        layoutParams.width = width;
        mLeftLinear.setLayoutParams(layoutParams);
    }

    // Turns the speed dial so that 60 fills the circle, with 30 at 180°. Speeds of 60 or more are
    // held at 359°, so the dial never wraps back to 0.
    private void rotateDial(final Double speed) {
        if (speed >= 60.0)
            this.currentAngle = 359;
        else
            this.currentAngle = (int) ((speed * 1.0 / 60.0) * 360.0);
        // The rotation runs from the last angle to the new one around the view's center. fillAfter
        // keeps the final angle in place until the next frame.
        final Animation animation = (Animation) new RotateAnimation((float) this.lastAngle, (float) this.currentAngle, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        animation.setDuration(150L);
        animation.setFillAfter(true);
        this.dialImage.startAnimation(animation);
        this.lastAngle = this.currentAngle;
    }

    // Every path ends by sending the stop frame and clearing all session state.
    protected void finishSportSession() {
        // Ends a session from any trigger: the stop button, the back dialog, a disconnect or
        // onDestroy. The button is reset first, and only a session with enough data is scored and
        // uploaded.
        HeartBleActivity.this.startStopView.setText(this.getResources().getString(R.string.train_stop));
        HeartBleActivity.this.startStopView.setBackground(this.getResources().getDrawable(R.drawable.start_run_btn));
        int avgCadence;
        // Sessions of 5 active seconds or less, or with 20 counts or less, end without an upload.
        if (this.elapsedSeconds > 5 && this.totalCount > 20) {
            // Average cadence per minute over active time: 600 counts in 300 s gives 600/300×60 =
            // 120.
            avgCadence = (int) (this.totalCount * 1.0f / this.elapsedSeconds * 60.0f);
            // Distance per hour of active time: 2.75 over 300 s gives 2.75×3600/300 = 33.0.
            averageSpeed = Double.valueOf(this.distanceText) * 3600.0 / this.elapsedSeconds;

            // An average cadence of 240 or more, or an average speed above 50, shows the error
            // toast and skips the upload, but the stop frame and reset below still run.
            if (avgCadence >= 240) {
                AppUtils.showToastThrottled(HeartBleActivity.this.getString(R.string.data_error));
            } else if (averageSpeed > 50) {
                AppUtils.showToastThrottled(HeartBleActivity.this.getResources().getString(R.string.data_error));
            } else {
                try {
                    if (heartRateActive) {
                        // The zone seconds are stored under fixed keys in the intensity object
                        // sent with the record.
                        final JSONObject object = new JSONObject();
                        object.put("warmUp", warmUpSeconds);
                        object.put("hiit", hiitSeconds);
                        object.put("have", aerobicSeconds);
                        object.put("no", lowSeconds);
                        object.put("max", peakSeconds);
                        intensityObject = object;
                        double value = 0.0;
                        // Pressure is the aerobic share of all zone time, as a percentage. For 120
                        // aerobic seconds out of 300, the result is 40.0. With no zone time, it
                        // keeps its previous value.
                        if (warmUpSeconds + hiitSeconds + aerobicSeconds + lowSeconds + peakSeconds > 0)
                            trainPressure = 1.0 * aerobicSeconds / (warmUpSeconds + hiitSeconds + aerobicSeconds + lowSeconds + peakSeconds) * 100;
                        // The level is the highest zone with any time: peak 5, low 4, aerobic 3,
                        // hiit 2, and none of them 1. Each level adds its own constant to the
                        // score.
                        if(peakSeconds != 0)
                        {
                            heartParamLevel = 5;
                            value = 0.4;
                        }
                        else if(lowSeconds != 0)
                        {
                            heartParamLevel = 4;
                            value = 0.36000000000000004;
                        }
                        else if(aerobicSeconds != 0)
                        {
                            heartParamLevel = 3;
                            value = 0.32000000000000006;
                        }
                        else if(hiitSeconds != 0)
                        {
                            heartParamLevel = 2;
                            value = 0.27999999999999997;
                        }
                        else
                        {
                            heartParamLevel = 1;
                            value = 0.16000000000000003;
                        }

                        // With heart data, the score is five times the sum of the mileage term,
                        // the calorie term and the level constant. Both terms come from
                        // SportDataUploader with weight 0.3.
                        double mileage = SportDataUploader.calcMileage(elapsedSeconds, equipType, 0.3);
                        double calorie = SportDataUploader.calcCalorie(avgCadence, equipType, 0.3);
                        trainScore = (mileage + calorie + value) * 5;
                    }
                    else
                    {
                        // Without heart data, the weights are 0.6 and 0.4, and pressure and score
                        // get the same value.
                        heartParamLevel = 0;

                        double value = SportDataUploader.calcMileage(elapsedSeconds, equipType, 0.6);
                        double score = SportDataUploader.calcCalorie(avgCadence, equipType, 0.4);
                        trainPressure = trainScore = (value + score) * 5;
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                // The bean takes the current counters, so it must be built before resetSportState
                // clears them below.
                this.uploadSportRecord(new DetailSportBean(1, equipType, appName, totalCount, averageSpeed, elapsedSeconds, avgCadence, maxCadence, recordData, averageHeart, maxHeart, intensityObject, Double.parseDouble(distanceText), sumCalorie, trainPressure, heartParamLevel, trainScore, minHeartRate, maxHeartRate, (startMillis / 1000), DateUtils.getCurrentUnixSeconds(), recordHead));
            }
        }
        // For a running session the stop frame is sent here and again below, whatever the scoring
        // branch did.
        if (this.sportStarted)
            this.sendCommand(this.stopCommand);
        this.sportStarted = false;
        this.dismissNotification();
        this.sendCommand(this.stopCommand);
        // The reset comes after the upload thread has captured its count, so the thread does not
        // see a zero.
        this.resetSportState();
    }

    // Asks the service to connect to the stored address when no link is marked. A null bleService
    // throws inside the try and is only logged.
    public void connectDevice() {
        if (!this.connected) {
            try {
                if (this.deviceAddress != null)
                    HeartBleActivity.bleService.connect(this.deviceAddress);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    // Shows a non-cancelable message whose OK button closes the screen. It does nothing while the
    // activity is finishing, so no window is attached to a dying activity.
    public void interruptDialog(final String message) {
        if (!HeartBleActivity.this.isFinishing()) {
            final AlertDialog.Builder builder = new AlertDialog.Builder(this).setTitle(this.getString(R.string.tip)).setMessage(message).setPositiveButton(this.getString(R.string.sure_dialog), new DialogInterface.OnClickListener() {
                public void onClick(final DialogInterface dialogInterface, final int which) {
                    dialogInterface.dismiss();
                    HeartBleActivity.this.finish();
                }
            });
            builder.setCancelable(false);
            builder.show();
        }
    }

    // True when every character is 0-9, a-f or A-F. An empty string also returns true.
    public boolean is_hex_char(final String s) {
        for (int i = 0; i < s.length(); ++i) {
            final char c = s.charAt(i);
            if ((c < '0' || c > '9') && (c < 'a' || c > 'f') && (c < 'A' || c > 'F'))
                return false;
        }
        return true;
    }

    // Drops the link, then unregisters the receiver and unbinds the service. All steps share one
    // try block, so an exception in one step skips the ones after it.
    public void disconnectService() {
        try {
            this.unConnectDevice();
            this.unregisterReceiver(gattReceiver);
            this.unbindService(this.serviceConnection);
            HeartBleActivity.bleService = null;
            this.deviceAddress = null;
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    // Asks whether to end the running workout. Confirming ends and uploads the session, then
    // closes the screen.
    public void showExitDialog() {
        new AlertDialogHelper(this, "", this.getString(R.string.finish_sport), (DialogInterface.OnClickListener) new DialogInterface.OnClickListener() {
            public void onClick(final DialogInterface dialogInterface, final int which) {
                if (HeartBleActivity.this.sportStarted) {
                    HeartBleActivity.this.finishSportSession();
                }
                HeartBleActivity.this.dismissNotification();
                HeartBleActivity.this.finish();
            }
        }, (DialogInterface.OnClickListener) new DialogInterface.OnClickListener() {
            public void onClick(final DialogInterface dialogInterface, final int which) {
                try {
                    // Keeps the dialog open by resetting its internal showing flag
                    final Field declaredField = dialogInterface.getClass().getSuperclass().getDeclaredField("mShowing");
                    declaredField.setAccessible(true);
                    declaredField.set(dialogInterface, true);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }).show();
    }

    // Pads a single digit for the clock: 7 becomes "07", and 42 stays "42".
    public String twoDigits(final int value) {
        if (value < 10)
            return "0" + value;
        return "" + value;
    }

    // Routes the screen's clickable views: navigation, reconnect, back, and start/stop.
    @Override
    public void onClick(final View view) {
        switch (view.getId()) {
            case R.id.search:
                this.startActivity(new Intent(this, NavigationActivity.class));
                break;
            case R.id.status_icon:
                this.connectDevice();
                break;
            // While a session runs, back asks for confirmation instead of leaving.
            case R.id.indoor_back:
                if (this.sportStarted) {
                    this.showExitDialog();
                    return;
                }
                this.finish();
                break;
            case R.id.start_stop: {
                // Start is refused until the handshake reaches state 2. It only retries the
                // connection and asks the user to wait.
                if (this.protocolState == 0 || this.protocolState == 1) {
                    if (!this.connected)
                        this.connectDevice();
                    AppUtils.showToastThrottled(this.getResources().getString(R.string.wait_connect));
                } else if (!ClickGuard.isFastClick()) {
                    if (this.sportStarted) {
                        this.finishSportSession();
                        return;
                    }
                    if (this.connected) {
                        HeartBleActivity.this.startStopView.setText(this.getResources().getString(R.string.train_start));
                        HeartBleActivity.this.startStopView.setBackground(this.getResources().getDrawable(R.drawable.run_btn));
                        // Starting resets active time, starts the one-second clock and sends the
                        // start frame. sportStarted must be set first, so the next live frames are
                        // used.
                        this.sportStarted = true;
                        this.elapsedSeconds = 0;
                        this.earphoneSportTime();
                        this.sendCommand(this.startCommand);
                        return;
                    }
                    this.connectDevice();
                    AppUtils.showToastThrottled(this.getResources().getString(2131492934));
                } else {
                    AppUtils.showToastThrottled(this.getResources().getString(R.string.more_click));
                }
            }
        }
    }

    // Sets up a full-screen window that keeps the screen on, then reads the device kind, prepares
    // the views and starts the Bluetooth session. initViews has to run before initBleSession.
    protected void onCreate(final Bundle bundle) {
        super.onCreate(bundle);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON, WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        AppUtils.hideNavigationBar(this);
        this.setContentView(R.layout.activity_heart_ble);
        this.deviceKind = this.getIntent().getStringExtra("deviceType");
        this.appName = this.getString(R.string.foucs_connect);
        // Replaces the constructor's 160 as the heart-zone bound.
        this.maxHeartLimit = AvatarUtils.getAvatarSize();
        this.initViews();
        // This direct connect usually runs before the service has bound, so its failure is caught.
        // onServiceConnected then connects with the same address.
        this.initBleSession();
        this.connectDevice();
    }

    // Stops the poll before tearing down, so it cannot post again. A running session is ended and
    // uploaded before the service is unbound.
    public void onDestroy() {
        super.onDestroy();
        this.uiHandler.removeCallbacks(this.pollTask);
        if (this.sportStarted) {
            this.finishSportSession();
            this.sendCommand(this.stopCommand);
        }
        this.disconnectService();
    }

    @Override
    public boolean onKeyDown(final int keyCode, final KeyEvent keyEvent) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (this.sportStarted) {
                this.showExitDialog();
            } else {
                finish();
            }
            // The back key is always consumed. It closes the screen directly, or asks first when a
            // session runs.
            return true;
        }
        return super.onKeyDown(keyCode, keyEvent);
    }

    // On return to the screen, a running session refreshes the floating notification only if it is
    // already showing, and an idle screen hides it.
    public void onResume() {
        super.onResume();
        if (this.sportStarted) {
            if (NotificationHelper.getInstance().showing)
                showLiveNotification();
        } else {
            this.dismissNotification();
        }
    }

    // Sends one frame through the write characteristic when the link is up. In normal mode the
    // text is parsed as two-digit hex tokens separated by single spaces, and in heartMode its raw
    // characters are written.
    public void sendCommand(final String s) {
        if (this.connected) {
            DebugLog.log("++++RRRRRR 发： " + s);
            if (this.writeCharacteristic != null) {
                if (s.length() == 0)
                    return;
                if (!this.heartMode) {
                    // Converts the space-separated hex string into bytes
                    int length = s.length() / 3;
                    if (s.length() % 3 != 0) {
                        ++length;
                    }
                    final byte[] data = new byte[length];
                    int pos = 0;
                    int index = 0;
                    while (pos < s.length()) {
                        int end;
                        // Pairs are read at positions 0, 3, 6 and so on. The last pair is cut at
                        // the string's end, so a short final token is still parsed.
                        if ((end = pos + 2) > s.length()) {
                            end = s.length();
                        }
                        final String hexByte = s.substring(pos, end);
                        // A token that is not hex aborts the whole frame, and nothing is written.
                        if (!this.is_hex_char(hexByte))
                            return;
                        if (index >= length)
                            break;
                        data[index] = (byte) Integer.parseInt(hexByte, 16);
                        pos += 3;
                        ++index;
                    }
                    if (this.writeCharacteristic != null && HeartBleActivity.bleService != null)
                        HeartBleActivity.bleService.writeCharacteristicWithResult(this.writeCharacteristic, data, "");
                } else {
                    final byte[] bytes = new byte[s.length()];
                    final byte[] rawBytes = s.getBytes();
                    HeartBleActivity.bleService.writeCharacteristic(this.writeCharacteristic, rawBytes);
                }
            }
        }
        // Checked even when nothing was sent. Since startCommand holds the same frame, starting a
        // session also sets stopSent.
        if (s.contains(this.stopCommand)) {
            this.stopSent = true;
        }
    }

    // Shows "-" instead of a zero heart rate. The text must be an integer.
    public void setHeartRateText(final String s) {
        if (Integer.valueOf(s) == 0) {
            this.heartRateView.setText("-");
        } else {
            this.heartRateView.setText(s);
        }
    }

    // Disconnects and closes the GATT if the service is bound, and any error is only logged.
    public void unConnectDevice() {
        try {
            if (HeartBleActivity.bleService != null) {
                HeartBleActivity.bleService.disconnect();
                HeartBleActivity.bleService.closeGatt();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void setCountText(final String text) {
        this.countView.setText((CharSequence) text);
    }

    // Values of zero or below, such as "0.00", are shown as "0.0". Otherwise the given text is
    // shown unchanged.
    public void setDistanceText(final String s) {
        if (Float.valueOf(s) <= 0.0f) {
            this.distanceKmView.setText("0.0");
        } else {
            this.distanceKmView.setText((CharSequence) s);
        }
    }

    // Same rule as setDistanceText for the calorie display.
    public void setCaloriesText(final String s) {
        if (Float.valueOf(s) <= 0.0f) {
            this.calorieView.setText("0.0");
        } else {
            this.calorieView.setText((CharSequence) s);
        }
    }

    public void setCadenceText(final String text) {
        this.cadenceView.setText((CharSequence) text);
    }

    public void setTimeText(final String text) {
        this.timeView.setText((CharSequence) text);
    }

    // Kept at 0 by the constructor and by resetSportState.
    int sessionCounter;
    // Current speed text from showLiveData, shown on the dial label and in the notification.
    String distanceDisplay;
    int sportMode;
    // Intensity label from the parameter reply in state 1.
    String intensityLabel;
    ArrayList<String> stringHistory;
    int heartRate;
    // The running sum and sample count behind averageHeart. Zero readings are not added.
    long heartSum;
    int heartSampleCount;
    // Seconds in each heart zone, from the lowest band (above 50% of maxHeartLimit) to the highest
    // (up to 100%). Readings outside that range add to none of them.
    double warmUpSeconds;
    double hiitSeconds;
    double aerobicSeconds;
    double lowSeconds;
    double peakSeconds;
    int maxCadence;
    int averageHeart;
    int maxHeart;
    int heartParamLevel;
    // recordHead describes the session parameters, and recordData holds one CSV line per live
    // frame. The upload joins the two with a newline.
    String recordHead;
    String recordData;
    double averageSpeed;
    double trainPressure;
    double trainScore;
    int minHeartRate;
    int maxHeartRate;
    int lastTotalCount;
    double sumCalorie;
    // While this is 0, updateSportStats rebuilds recordHead on every heart-active sample.
    int startedFlag;
    // Switches sendCommand from hex parsing to writing the raw text bytes.
    boolean heartMode;
    String equipLabelText;
    JSONObject intensityObject;
    String shareText;
    boolean oneKeyShare;
    String reportUrl;
    Handler resultHandler;

    // Runs on the Timer's thread and hands each tick to the UI thread, because it updates a view
    // and elapsedSeconds, which the UI thread also reads.
    private class SportTimerTask extends TimerTask {
        @Override
        public void run() {
            HeartBleActivity.this.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // Seconds advance only while the last frame reported a nonzero cadence, so the
                    // clock pauses when the user stops moving. Example: 125 seconds show as
                    // "02:05".
                    if (cadence != 0) elapsedSeconds++;
                    HeartBleActivity.this.setTimeText("" + AppUtils.padLong(HeartBleActivity.this.elapsedSeconds / 60) + ":" + HeartBleActivity.this.twoDigits(HeartBleActivity.this.elapsedSeconds % 60));
                }
            });
        }
    }
}
