/*
 * Drives a BLE boxing device from one screen: it binds BicycleBluetoothService, connects to the
 * address saved in SettingsStore, and listens for the service's GATT broadcasts. Once services are
 * discovered, it picks out a notify characteristic and a write characteristic. While a session
 * runs (sportState 1), each incoming text packet is split on spaces and decoded into time, mode,
 * count, speed, level and battery readings for the display. Button presses turn into hex command
 * strings that sendCommand packs into bytes and writes. Stopping a session saves and uploads a
 * record on a worker thread, and uiHandler's messages then chain into a share post and close the
 * screen.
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
import android.text.Spannable;
import android.text.SpannableString;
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
import com.android.dk.simple.views.CircleBar;

import app.dialog.AlertDialogHelper;

import gatt.BicycleUuidNames;

import java.lang.reflect.Field;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Timer;

import app.net.ApiClient;
import app.net.ApiUrls;

import org.json.JSONObject;

import app.database.SettingsStore;

import app.util.AppUtils;
import app.util.AvatarUtils;
import app.util.ClickGuard;
import app.util.DateUtils;
import app.util.DebugLog;
import app.util.HexFormatter;
import app.util.NumberBaseUtils;

/**
 * Activity for one boxing device session; sportState (0 idle, 1 running), connected and
 * needStopCmdResult together decide whether packets are parsed and whether the start/stop command
 * is resent.
 */
@SuppressLint("NewApi")
public class BoxingBleActivity extends BaseActivity implements View.OnClickListener {

    private Typeface typeface;

    DecimalFormat decimalFormat = new DecimalFormat("#####0.0");

    public String deviceAddress ;
    /**
     * One list of characteristics per discovered service, in discovery order; rebuilt from scratch
     * on every services-discovered broadcast.
     */
    private ArrayList<ArrayList<BluetoothGattCharacteristic>> characteristicLists = new ArrayList<ArrayList<BluetoothGattCharacteristic>>();

    /**
     * Last notify-capable characteristic whose UUID matched either notify UUID; notifications are
     * enabled on it when it is picked.
     */
    private BluetoothGattCharacteristic notifyCharacteristic;
    /**
     * Target of every write in sendCommand; while it is null, sendCommand writes nothing.
     */
    private BluetoothGattCharacteristic writeCharacteristic;
    /**
     * Static, so it outlives a single activity instance; set on bind, and cleared on unbind and in
     * releaseResources.
     */
    public static BicycleBluetoothService bicycleService;

    /**
     * Set true on the connected broadcast and on every data packet, false on disconnect;
     * sendCommand does nothing while it is false, and the start button refuses to start.
     */
    public boolean connected = false;
    public Handler h;
    public BluetoothAdapter mBluetoothAdapter;
    private final String LIST_NAME = "NAME";
    private final String LIST_UUID = "UUID";
    /**
     * Sent when a session starts, stops and the display resets; sendCommand raises
     * needStopCmdResult whenever a command contains it, and the receiver keeps resending it until
     * a packet echoes it back.
     */
    public final String rotateCmd = "BF BA 05 00 FB";
    /**
     * Format template whose %s is filled with HexFormatter.toHex of a gear value; used by the mode
     * buttons and the spin image.
     */
    public final String speedCmd = "BF BC 05 %s FB";
    /**
     * Format template whose %s is filled with HexFormatter.toHex of speedLevel; used by the speed
     * buttons.
     */
    public final String levelCmd = "BF BD 05 %s FB";
    /**
     * 0 means idle, 1 means a session is running; data packets are only parsed in state 1.
     */
    int sportState = 0;
    /**
     * Selects the branch in sendCommand: false packs space-separated hex pairs into bytes, true
     * writes the string's raw bytes.
     */
    boolean isHex = false;

    private TextView levelText;
    private TextView speedText;
    private TextView modeText;
    TextView percentText;
    private TextView timeText;
    private TextView countText;

    TextView modeMinusButton;
    TextView modePlusButton;

    TextView speedMinusView;
    TextView speedPlusView;

    ImageView spinView;
    ImageView connectButton;
    private TextView startButton;
    int heartRate = 0;
    int maxHeartRate = 0;
    int averageHeartRate = 0;
    int motionCount;

    /**
     * Seconds of the session as reported by the device in bytes 2 and 3 of each packet, not
     * counted locally.
     */
    private int elapsedSeconds;
    long lastTimestamp = 0L;
    int batteryPercent;
    int gear = 0;
    int speedLevel;
    double speedKmh;
    int averagePull;
    int maxPull;
    int maxHeart;
    JSONObject extraJson;
    double averageSpeed;
    double sumMileage;
    double sumCalorie;
    int trainPressure;
    int sportLevel;
    long startTimestamp;

    private Timer timer;
    Animation rotateAnimation;

    boolean animating;  // 标识是否正在 动画中
    int sequence = 0;
    long startTime;
    boolean goalReached;
    public boolean exitRequested;
    String mileageText = "0.00";       // 运动距离
    String sportName = "";
    String shareContent = "";
    String lastCountText = "0";

    CircleBar circleBar;
    /**
     * Most recent gear other than 10 seen in a packet, so leaving mode 10 from the spin image can
     * restore it.
     */
    int lastGear = 0;

    // 蓝牙连接远程服务。当 Activity 与该服务连接时，就会回调以下方法
    private ServiceConnection connection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // The binder is cast to BicycleBinder to reach the service instance, which is
            // initialized and then told to connect to deviceAddress read in initBluetooth.
            bicycleService = ((BicycleBluetoothService.BicycleBinder) service).getService();
            bicycleService.initialize();
            bicycleService.connect(deviceAddress);
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            // Cleared so the RSSI poller and sendCommand's retry path see that no service is
            // bound.
            bicycleService = null;
        }
    };

    /**
     * Receives the four actions listed in makeGattUpdateIntentFilter and updates connection state,
     * discovers characteristics, or parses data accordingly.
     */
    private BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.ant.bluetooth.bicycle.ACTION_GATT_CONNECTED".equals(action)) {
                connected = true;
                // The connect button image shows the link state; a disconnect switches it back
                // below.
                connectButton.setImageResource(R.drawable.selector_ble_btn_bg_2);
                DebugLog.log(connected + " ble   186186  isStart: ");
            } else if ("com.ant.bluetooth.bicycle.ACTION_GATT_DISCONNECTED".equals(action)) {
                connected = false;
                connectButton.setImageResource(R.drawable.selector_unconnect_btn_bg);
                // A disconnect ends any running session: the record is saved and the display
                // cleared as if stop had been pressed.
                resetSportState();
                try
                {
                    // After a disconnect, the adapter is re-enabled if the radio was switched off;
                    // exceptions are printed and ignored.
                    BluetoothManager bluetoothManager = (BluetoothManager) getSystemService(BLUETOOTH_SERVICE);
                    mBluetoothAdapter = bluetoothManager.getAdapter();
                    if (!mBluetoothAdapter.isEnabled()) {
                        mBluetoothAdapter.enable();
                    }
                }catch (Exception e)
                {
                    e.printStackTrace();
                }
            } else if ("com.ant.bluetooth.bicycle.ACTION_GATT_SERVICES_DISCOVERED"
                    .equals(action)) {
                try {
                    // Errors here, for example a service that is null, are printed and the
                    // discovery result is dropped.
                    List<BluetoothGattService> services = bicycleService.getServices();
                    displayGattServices(services);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else if ("com.ant.bluetooth.bicycle.ACTION_DATA_AVAILABLE".equals(action)) {
                // Any data packet counts as proof of a live link, even if the connected broadcast
                // was missed.
                connected = true;
                String rawData = intent.getStringExtra("com.ant.bluetooth.bicycle.EXTRA_DATA");
                if (rawData == null) {
                    return;
                }

                // Packets arrive as space-separated hex byte text, so each array element is one
                // byte pair such as "1E".
                String[] decode = rawData.split(" ");
                DebugLog.log("SLOJ   "+rawData);
                // In state 0 the packet is ignored entirely, including an echo of rotateCmd, so
                // needStopCmdResult can stay raised across sessions.
                if (sportState ==1 ){
                        // 已发送 结束 指令，等待设备回应
                        if (needStopCmdResult) {


                            // The echo contains the command text, which ends the wait: the flag
                            // drops, the count is zeroed, and this packet is not parsed.
                            if (rawData.contains(rotateCmd)) {
                                needStopCmdResult = false;
                                motionCount = 0;
                                return;
                            }
                            // No echo yet, so the command is written again; sendCommand raises the
                            // flag again, and parsing still goes on for this packet.
                            sendCommand(rotateCmd);
                        }
                        // Only packets with at least 20 fields update the display; shorter ones
                        // return early inside parseDataPacket.
                        parseDataPacket(decode);
                    }


            }
        }

    };

    /**
     * Raised by sendCommand whenever rotateCmd goes out while connected, and cleared only when a
     * packet containing rotateCmd arrives during a session.
     */
    boolean needStopCmdResult = false;

    /**
     * Stops a session; the order matters because saveSportRecord reads elapsedSeconds and
     * motionCount before resetDisplay zeroes them, and sportState is set to 0 first so packets
     * arriving meanwhile are ignored.
     */
    private void resetSportState() {
        sportState = 0;
        sendCommand(rotateCmd);
        startButton.setText(getResources().getString(R.string.qidong));
        startButton.setBackgroundResource(R.drawable.selector_ant_start_btn_bg);
        saveSportRecord();
        resetDisplay();

    }

    /**
     * Walks every service and characteristic, fills name and UUID maps via
     * BicycleUuidNames.lookup, and selects the notify and write characteristics by property bit
     * and UUID; if several match, the last one wins.
     */
    @SuppressLint("NewApi")
    @TargetApi(18)
    private void displayGattServices(List<BluetoothGattService> services) {
        if (services == null){
            return;
        }
        String uuid;
        String unknownServiceString = getResources().getString(
                R.string.unknown_service);
        String unknownCharaString = getResources().getString(
                R.string.unknown_characteristic);
        ArrayList<HashMap<String, String>> gattServiceData = new ArrayList<HashMap<String, String>>();
        ArrayList<ArrayList<HashMap<String, String>>> gattCharacteristicData = new ArrayList<ArrayList<HashMap<String, String>>>();
        // Replaced rather than cleared, so a second discovery does not append to the first result.
        characteristicLists = new ArrayList<ArrayList<BluetoothGattCharacteristic>>();

        for (BluetoothGattService gattService : services) {
            HashMap<String, String> currentServiceData = new HashMap<String, String>();
            uuid = gattService.getUuid().toString();
            currentServiceData.put(
                    LIST_NAME,
                    BicycleUuidNames.lookup(
                            uuid, unknownServiceString));
            currentServiceData.put(LIST_UUID, uuid);
            gattServiceData.add(currentServiceData);

            ArrayList<HashMap<String, String>> gattCharacteristicGroupData = new ArrayList<HashMap<String, String>>();
            List<BluetoothGattCharacteristic> gattCharacteristics = gattService
                    .getCharacteristics();

            ArrayList<BluetoothGattCharacteristic> charas = new ArrayList<BluetoothGattCharacteristic>();

            for (final BluetoothGattCharacteristic gattCharacteristic : gattCharacteristics) {

                charas.add(gattCharacteristic);
                HashMap<String, String> currentCharaData = new HashMap<String, String>();
                uuid = gattCharacteristic.getUuid().toString();
                currentCharaData.put(LIST_NAME,
                        BicycleUuidNames.lookup(
                                uuid, unknownCharaString));
                currentCharaData.put(LIST_UUID, uuid);
                gattCharacteristicGroupData.add(currentCharaData);
                int charaProp = gattCharacteristic.getProperties();
                // A characteristic must both advertise notify and match one of the two notify
                // UUIDs, compared without case.
                if ((charaProp & BluetoothGattCharacteristic.PROPERTY_NOTIFY) > 0) {
                    if (gattCharacteristic.getUuid().toString()
                            .compareToIgnoreCase(BicycleUuidNames.NOTIFY_UUID) == 0  ||
                            gattCharacteristic.getUuid().toString()
                            .compareToIgnoreCase(BicycleUuidNames.NOTIFY_UUID_ALT) == 0 ) {
                        // The notification is enabled on the service at once, so packets start
                        // arriving as ACTION_DATA_AVAILABLE without any further call.
                        notifyCharacteristic = gattCharacteristic;
                        bicycleService.setNotification(gattCharacteristic, true);
                    }

                }
                if ((charaProp & BluetoothGattCharacteristic.PROPERTY_WRITE) > 0
                        || (charaProp & BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE) > 0) {
                    if (gattCharacteristic.getUuid().toString()
                            .compareToIgnoreCase(BicycleUuidNames.WRITE_UUID) == 0  ||
                            gattCharacteristic.getUuid().toString()
                                    .compareToIgnoreCase(BicycleUuidNames.WRITE_UUID_ALT) == 0 ) {
                        // Both write types are accepted, since either property bit passes the
                        // check above.
                        writeCharacteristic = gattCharacteristic;
                        //writeCharacteristic可以 发送数据到 蓝牙设备
                    }
                }

            }
            // Kept in the same order as services, so index i in characteristicLists matches index
            // i in the services list.
            characteristicLists.add(charas);
            gattCharacteristicData.add(gattCharacteristicGroupData);

        }
    }

    /**
     * 开始 计时
     */
    private void earphoneSportTime() {
        // startTimestamp is later divided by 1000 to give the record's start time in seconds; the
        // Timer is kept only so resetDisplay can cancel it.
        startTime = startTimestamp = DateUtils.getCurrentMillis();
        timer = new Timer();
    }

    /**
     * The action strings here must match those checked in the receiver; an action added to one and
     * not the other is silently dropped.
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

    // 停止计时并清空显示数据
    private void resetDisplay() {

        // The command goes out again here, so a stop sends it twice in a row: once from
        // resetSportState and once from this line.
        sendCommand(rotateCmd);

        // Nulled after cancel, so a second reset finds nothing to cancel.
        if (timer != null) {
            timer.cancel();
            timer = null;
        }

        elapsedSeconds = 0;
        motionCount = 0; //总转速
        lastCountText = "0";
        countText.setText("0");
        setTimeText("00:00");
        setSpeedText("0");
        setModeText("0");
        setLevelText("0");
        setPercentText("0");
        setAnimating("关");
        circleBar.setProgress(0);
        setCountText("0");
        mileageText = "0.00";
    }

    /**
     * Decodes fixed byte positions: 2-3 minutes and seconds, 4 gear, 5-6 count, 7-8 speed in
     * tenths, 9 level, 10 battery; each byte text is passed through
     * NumberBaseUtils.convertToDecimal with radix 16 and then parsed as decimal.
     */
    private void parseDataPacket(String[] decode) {
        // Packets with fewer than 20 fields are skipped whole, so every index up to 10 below
        // exists.
        if (decode.length < 20) {
            return;
        }
        // Reading each byte as base 16, minutes "01" and seconds "1E" give 1*60 + 30 = 90 seconds,
        // which is shown as 1 and 30 through the padding helpers.
        elapsedSeconds = Integer.parseInt(NumberBaseUtils.convertToDecimal(decode[2], 16)) * 60
                + Integer.parseInt(NumberBaseUtils.convertToDecimal(decode[3], 16));

        setTimeText(AppUtils.padLong(elapsedSeconds / 60) + ":" + AppUtils.padInt(elapsedSeconds % 60));


        // The device's gear replaces the local gear, so a value changed by the plus or minus
        // buttons is overwritten by the next packet.
        int curGear = Integer.parseInt(NumberBaseUtils.convertToDecimal(decode[4], 16));
        gear = curGear;

        // A gear value of 10 is shown as "-" and starts the spin animation; any other value is
        // shown as a number and remembered in lastGear.
        if (gear != 10) {
            lastGear = gear;
            setModeText(String.valueOf(gear));
            setAnimating("关");
        } else {
            setModeText("-");
            setAnimating("开");
        }

        // 转速
        int count = Integer.parseInt(NumberBaseUtils.convertToDecimal(decode[5] + decode[6], 16));

        // The two count bytes are joined before conversion, so "01" and "2C" read as one base-16
        // number give 300.
        motionCount = count;

        setCountText(String.valueOf(count));


        // 实时速度
        double speed = Double.parseDouble(NumberBaseUtils.convertToDecimal(decode[7] + decode[8], 16)) / 10;
        // The two speed bytes are read the same way and divided by 10: "00" and "7B" give 123 / 10
        // = 12.3.
        speedKmh = speed;
        setSpeedText(String.valueOf(speedKmh));

        // 实时阻尼等级
        speedLevel = Integer.parseInt(NumberBaseUtils.convertToDecimal(decode[9], 16));

        // The level drives both the number and the circle bar's progress.
        setLevelText(String.valueOf(speedLevel));
        circleBar.setProgress(speedLevel);

        // 剩余电量
        int battery = Integer.parseInt(NumberBaseUtils.convertToDecimal(decode[10], 16));

        // Stored as read and shown with a "%" suffix; it is also reported in the saved record.
        batteryPercent = battery;

        setPercentText(batteryPercent + "%");

    }

    /**
     * Builds and uploads a record only for sessions longer than 5 seconds with more than 10
     * counts; shorter sessions are dropped without notice.
     */
    private void saveSportRecord() {
        if (elapsedSeconds > 5 && motionCount > 10) {
            // Distance times 3600 over seconds gives an hourly rate: 0.50 over 600 s gives
            // 0.5*3600/600 = 3.0.
            averageSpeed = Double.valueOf(mileageText) * 3600 / elapsedSeconds;
            // The per-minute figure is count / seconds * 60, truncated: 120 counts over 90 s give
            // 1.333*60 = 80; the float multiply avoids integer division.
            DetailSportBean detailSportBean = new DetailSportBean(1, "17",
                    getResources().getString(R.string.wailian2),
                    motionCount, // 转速
                    averageSpeed, //平均速度
                    elapsedSeconds, //总时长
                    (int) ((1.f * motionCount / elapsedSeconds) * 60), //一分钟转速
                    batteryPercent, // 电量
                    "",
                    averagePull, //平均阻力
                    maxPull, // 最大阻力
                    extraJson,
                    Double.parseDouble(mileageText), //运动距离
                    speedKmh,  // 时速
                    sumMileage, //总里程
                    maxHeart, //最大心率
                    sumCalorie, //总卡路里
                    0, 0, startTimestamp / 1000, DateUtils.getCurrentUnixSeconds(), "");

            uploadSportRecord(detailSportBean);
        }
    }

    /**
     * Reads the saved device address, then binds the service, starts the RSSI poller and registers
     * the receiver; an early return on missing BLE support skips all three, which later teardown
     * tolerates through its null check and caught exceptions.
     */
    private void initBluetooth() {
        deviceAddress =  SettingsStore.getInstance().getBoxingBLEAdress();
        DebugLog.log(deviceAddress+" " +
                "  #####   ");
        try
        {

            // Without the BLE feature a toast is shown and nothing else is set up, so h stays
            // null.
            if (!getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE))
            {
                Toast.makeText(this, R.string.ble_not_supported, Toast.LENGTH_SHORT)
                        .show();
                return;
            }
            // Turns the adapter on directly rather than asking the user; binding follows at once,
            // so the service may connect before the radio is up.
            BluetoothAdapter.getDefaultAdapter().enable();
            // 绑定蓝牙远程服务
            Intent gattServiceIntent = new Intent(this,
                    BicycleBluetoothService.class);
            // BIND_AUTO_CREATE creates the service if needed; connection.onServiceConnected then
            // starts the device connection.
            bindService(gattServiceIntent, connection, BIND_AUTO_CREATE);

            // The poller is posted before the receiver is registered; it checks bicycleService for
            // null on each run, so it is harmless until binding finishes.
            h = new Handler();
            h.postDelayed(r, 200L);

            // From API 33 a runtime receiver must state whether it is exported; these broadcasts
            // are app-internal, so RECEIVER_NOT_EXPORTED is passed.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                registerReceiver(receiver, makeGattUpdateIntentFilter(), Context.RECEIVER_NOT_EXPORTED);
            } else {
                registerReceiver(receiver, makeGattUpdateIntentFilter());
            }

        }catch (Exception e )
        {
            e.printStackTrace();
        }
    }


    /**
     * Must run before initBluetooth, since receiver callbacks and resetSportState use these views.
     */
    private void initViews() {


        findViewById(R.id.title_back).setOnClickListener(this);
        startButton = (TextView) findViewById(R.id.sport_start_button);


        connectButton = (ImageView) findViewById(R.id.connect_button);
        connectButton.setOnClickListener(this);


        countText = (TextView) findViewById(R.id.s_count_text);
        timeText = (TextView) findViewById(R.id.s_time_text);
        modeText = (TextView) findViewById(R.id.s_mode_text);
        speedText = (TextView) findViewById(R.id.s_speed_text);
        levelText = (TextView) findViewById(R.id.s_level_text);

        modeMinusButton = (TextView) findViewById(R.id.s_mode_minus);
        modePlusButton = (TextView) findViewById(R.id.s_mode_plus);

        speedMinusView = (TextView) findViewById(R.id.s_speed_minus);
        speedPlusView = (TextView) findViewById(R.id.s_speed_plus);

        speedMinusView.setOnClickListener(this);
        speedPlusView.setOnClickListener(this);

        percentText = (TextView) findViewById(R.id.s_percent_text);
        spinView = (ImageView) findViewById(R.id.s_spin_image);

        circleBar = (CircleBar) findViewById(R.id.circlebar);
        circleBar.setProgress(0);

        modeMinusButton.setOnClickListener(this);
        modePlusButton.setOnClickListener(this);
        spinView.setOnClickListener(this);
        startButton.setOnClickListener(this);

        // One typeface loaded from assets is shared by all six numeric readouts.
        typeface = Typeface.createFromAsset(this.getAssets(),
                "fonts/DINCond-Bold.otf");
        countText.setTypeface(typeface);
        timeText.setTypeface(typeface);
        modeText.setTypeface(typeface);
        speedText.setTypeface(typeface);
        levelText.setTypeface(typeface);
        percentText.setTypeface(typeface);

        setTimeText("00:00");
        setSpeedText("0");
        setModeText("0");
        setLevelText("0");
        setCountText("0");
        setPercentText("0");

        // A linear interpolator keeps the spin at constant speed instead of easing in and out of
        // each cycle.
        rotateAnimation = AnimationUtils.loadAnimation(this, R.anim.rotate);
        LinearInterpolator lin = new LinearInterpolator();
        rotateAnimation.setInterpolator(lin);

        setAnimating("关");
    }

    /**
     * Posts the share text built in uploadSportRecord on a worker thread; code 1 sends message 7,
     * any other code message 6, and an exception message 8.
     */
    private void submitReleaseInfo() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    JSONObject body = new JSONObject();
                    body.put("releaseContent", shareContent);
                    body.put("accountId", SettingsStore.getInstance().getThirdAccountID()); //accountId
                    String result = ApiClient.postJson("https://api.fitness.example/wx/boat/releaseInfo", body);
                    DebugLog.log("WWWWWWW4444    "+result);
                    // A null or empty response sends no message at all, so the screen stays open
                    // with no toast.
                    if (result != null && result.length() > 0) {
                        JSONObject json = new JSONObject(result);
                        int rCode = json.optInt("code");
                        if (rCode == 1) {
                            uiHandler.obtainMessage(7).sendToTarget();
                        } else {
                            uiHandler.obtainMessage(6).sendToTarget();
                        }
                    }
                } catch (Exception e) {
                    uiHandler.obtainMessage(8).sendToTarget();
                    e.printStackTrace();

                }
            }
        }).start();
    }


    /**
     * Each of these text setters wraps the value in a span of 35 dip over its whole length, so the
     * readouts keep one size whatever the layout sets.
     */
    public void setPercentText(String text) {
        SpannableString ss = new SpannableString(text);
        AbsoluteSizeSpan sizeSpan = new AbsoluteSizeSpan(35, true);
        int len = ss.length();
        ss.setSpan(sizeSpan, 0, len, Spannable.SPAN_INCLUSIVE_INCLUSIVE);
        percentText.setText(ss);
    }

    public void setSpeedText(String text) {
        SpannableString ss = new SpannableString(text);
        AbsoluteSizeSpan sizeSpan = new AbsoluteSizeSpan(35, true);
        int len = ss.length();
        ss.setSpan(sizeSpan, 0, len, Spannable.SPAN_INCLUSIVE_INCLUSIVE);
        speedText.setText(ss);
    }

    public void setModeText(String text) {
        SpannableString ss = new SpannableString(text);
        AbsoluteSizeSpan sizeSpan = new AbsoluteSizeSpan(35, true);
        int len = ss.length();
        ss.setSpan(sizeSpan, 0, len, Spannable.SPAN_INCLUSIVE_INCLUSIVE);
        modeText.setText(ss);
    }

    /**
     * Animates only during a session: with sportState 1, "关" stops the spin and any other text
     * starts it, and the animating flag stops a running animation from being restarted; when idle,
     * the spin is stopped whatever the text.
     */
    public void setAnimating(String text) {
        if (sportState ==1){
            if(text.equals("关"))
            {
                if(animating){
                    spinView.clearAnimation();
                }
                animating = false;
            }
            else{
                if(!animating){
                    spinView.startAnimation(rotateAnimation);
                }
                animating = true;
            }
        }else{
            spinView.clearAnimation();
            animating = false;
        }


    }

    public void setLevelText(String text) {
        SpannableString ss = new SpannableString(text);
        AbsoluteSizeSpan sizeSpan = new AbsoluteSizeSpan(35, true);
        int len = ss.length();
        ss.setSpan(sizeSpan, 0, len, Spannable.SPAN_INCLUSIVE_INCLUSIVE);
        levelText.setText(ss);
    }

    public void setCountText(String text) {
        SpannableString ss = new SpannableString(text);
        AbsoluteSizeSpan sizeSpan = new AbsoluteSizeSpan(35, true);
        int len = ss.length();
        ss.setSpan(sizeSpan, 0, len, Spannable.SPAN_INCLUSIVE_INCLUSIVE);
        countText.setText(ss);
    }

    public void setTimeText(String text) {
        SpannableString ss = new SpannableString(text);
        AbsoluteSizeSpan sizeSpan = new AbsoluteSizeSpan(35, true);
        int len = ss.length();
        ss.setSpan(sizeSpan, 0, len, Spannable.SPAN_INCLUSIVE_INCLUSIVE);
        timeText.setText(ss);
    }


    /**
     * Runs on a new thread: builds the JSON body from the record and profile settings, PUTs it,
     * and reports through uiHandler; rCode 0 sends message 1, while any other outcome sends
     * message 0 and stores the body in SettingsStore.
     */
    public void uploadSportRecord(final DetailSportBean detailSportModel) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                JSONObject body = new JSONObject();
                try {
                    body.put("accountId", SettingsStore.getInstance().getAccountId());
                    body.put("plat", detailSportModel.getPlat());
                    body.put("equipType", detailSportModel.getEquipType());
                    body.put("deviceName", detailSportModel.getDeviceName());
                    body.put("motionCount", detailSportModel.getMotionCount());
                    body.put("averageSpeed", detailSportModel.getAverageSpeed());
                    body.put("sumDuration", detailSportModel.getSumDuration());
                    body.put("averageFrequency", detailSportModel.getAverageFrequency());
                    body.put("maxFrequency", detailSportModel.getMaxFrequency());
                    // The record's head and data URI are joined with a newline into one field.
                    String recordDataFileUri = detailSportModel.getRecordDataFileUri();
                    body.put("recordDataFileUri", detailSportModel.getHead()
                            + "\n" + recordDataFileUri);
                    body.put("averageHeart", detailSportModel.getAverageHeart());
                    body.put("maxHeart", detailSportModel.getMaxHeart());
                    body.put("heartParam", detailSportModel.getHeartParam());
                    body.put("sumMileage", detailSportModel.getSumMileage());
                    body.put("sumCalorie", detailSportModel.getSumCalorie());
                    body.put("trainPressure", detailSportModel.getTrainPressure());
                    body.put("trainGrade", detailSportModel.getTrainGrade());
                    body.put("sportLevel", detailSportModel.getSportLevel());
                    body.put("averagePull", detailSportModel.getAveragePull());
                    body.put("maxpull", detailSportModel.getMaxpull());
                    body.put("startDate", detailSportModel.getStartDate());
                    body.put("endDate", detailSportModel.getEndDate());
                    body.put("nickName", SettingsStore.getInstance().getNickname());
                    body.put("imgUrl", AvatarUtils.getAvatarUrl());

                    // Written on the worker thread and read later by submitReleaseInfo, which only
                    // runs after message 1, so the text is set before it is posted.
                    shareContent = "我正在使用【" + getResources().getString(R.string.wailian2) + "】：本次击打了" + detailSportModel.getMotionCount()
                            + "个，用时" + DateUtils
                            .formatDurationChinese(
                                    detailSportModel.getSumDuration()) + "，总共消耗了" + AppUtils.oneDecimalFormat.format(detailSportModel.getSumCalorie()) + "大卡";

                    // Reads the activity's motionCount field, not the record's count; a threshold
                    // of 100 raises goalReached.
                    if(motionCount >= 100){
                        goalReached = true;
                    }

                    DebugLog.log("@@@@@@@@@3333333   "+body);
                    String result = ApiClient.putJson(
                            ApiUrls.MOTION_DATA_URL, body);
                    DebugLog.log("@@@@@@@@@   "+result);
                    // A null response, a non-zero rCode and an exception all take the same path:
                    // message 0 plus a local copy of the body.
                    if (result != null) {
                        JSONObject json = new JSONObject(result);
                        int rCode = json.optInt("rCode");
                        if (rCode == 0) {
                            uiHandler.sendEmptyMessage(1);
                        } else {
                            uiHandler.sendEmptyMessage(0);
                            String packet = body.toString();
                            SettingsStore.getInstance().setDetailSportData(packet);// 缓存到本地

                        }
                    } else {
                        uiHandler.sendEmptyMessage(0);
                        String packet = body.toString();
                        SettingsStore.getInstance().setDetailSportData(packet);// 缓存到本地
                    }
                } catch (Exception e) {
                    // Building the body can fail part way, so the stored copy may hold only the
                    // fields put before the error.
                    uiHandler.sendEmptyMessage(0);
                    String packet = body.toString();
                    SettingsStore.getInstance().setDetailSportData(packet);// 缓存到本地
                }

            }
        }).start();
    }

    /**
     * Asks the service to reconnect only when not already linked and an address is known; with no
     * bound service, the exception is printed and ignored.
     */
    public void connectDevice() {
        if (!connected) {
            try {
                if (deviceAddress != null)
                {
                    bicycleService.connect(deviceAddress);
                }

            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Polls the bound service for RSSI every 200 ms; it reschedules itself on every run and stops
     * only when onDestroy removes it.
     */
    Runnable r = new Runnable() {
        @Override
        public void run() {
            if (bicycleService != null) {
                bicycleService.readRssi();
            }
            h.postDelayed(this, 200L);
        }
    };

    /**
     * True when every character is 0-9, a-f or A-F; an empty string also returns true.
     */
    public boolean is_hex_char(String str) {
        for (int i = 0; i < str.length(); i++) {
            char c = str.charAt(i);
            if ((c >= '0') && (c <= '9')) {
            } else if ((c >= 'a') && (c <= 'f')) {
            } else if ((c >= 'A') && (c <= 'F')) {
            } else {
                return false;
            }

        }
        return true;
    }

    /**
     * Routes taps: back, start/stop, connect, mode and speed steps, and the mode-10 toggle on the
     * spin image.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.title_back: {
                // During a session, back asks for confirmation first, so a record is not lost by
                // accident.
                if (sportState == 1) {
                    showExitDialog();
                    return;
                } else {
                    finish();
                }

                break;
            }
            case R.id.sport_start_button: {
                // ClickGuard throttles repeated taps, so a double tap cannot start and stop in one
                // go.
                if (!ClickGuard.isFastClick()) { // 防止快速重复点击
                    if (connected) {
                        if (sportState == 0) {
                            startButton.setText(getResources().getString(R.string.jieshu));
                            startButton.setBackgroundResource(R.drawable.selector_ant_end_btn_bg);
                            elapsedSeconds = 0;
                            // State must be 1 before rotateCmd is sent, so the echo wait in the
                            // receiver applies to the packets that follow.
                            sportState = 1;

                            sendCommand(rotateCmd);
                            // 开始计时
                            earphoneSportTime();
                        } else {
                            // The second press stops the session through the same path as a
                            // disconnect.
                            resetSportState();
                        }
                    } else {
                        AppUtils.showToastThrottled(getResources()
                                .getString(R.string.connect_ble));
                    }
                } else {
                    AppUtils.showToastThrottled(getResources().getString(
                            R.string.connect_fast));
                }
                break;
            }
            case R.id.connect_button: {
                connectDevice();
                break;
            }
            case R.id.s_mode_minus: {
                if(sportState == 1){
                    // Gear steps stay within 1..9 and are sent at once; the display changes only
                    // when the device reports the new gear.
                    if ( gear > 1) {
                        gear --;
                        sendCommand(String.format(speedCmd, HexFormatter.toHex(gear)));
                    }
                }else{
                    AppUtils.showToastThrottled("未开始不能设置模式");
                }
                break;
            }
            case R.id.s_mode_plus: {
                if(sportState == 1){
                    if (gear < 9) {
                        gear ++;
                        sendCommand(String.format(speedCmd, HexFormatter.toHex(gear)));
                    }
                }else{
                    AppUtils.showToastThrottled("未开始不能设置模式");
                }
                break;
            }
            case R.id.s_speed_minus: {
                if(sportState == 1){
                    // Level steps stay within 1..9 as well, using the last level the device
                    // reported as the base.
                    if (speedLevel > 1) {
                        speedLevel --;
                        sendCommand(String.format(levelCmd, HexFormatter.toHex(speedLevel)));
                    }
                }else{
                    AppUtils.showToastThrottled("未开始不能设置速度");
                }

                break;
            }
            case R.id.s_speed_plus: {
                if(sportState == 1){
                    if (speedLevel < 9) {
                        speedLevel ++;
                        sendCommand(String.format(levelCmd, HexFormatter.toHex(speedLevel)));
                    }
                }else{
                    AppUtils.showToastThrottled("未开始不能设置速度");
                }
                break;
            }
            case R.id.s_spin_image: {
                if(sportState == 1){
                    // Toggles mode 10: from gear 10 it restores lastGear, otherwise it sends the
                    // fixed command whose byte 0A equals the gear value 10 that parseDataPacket
                    // shows as "-".
                    if (gear == 10) {

                        setModeText(String.valueOf(lastGear));
                        setAnimating("关");
                        sendCommand(String.format(speedCmd, HexFormatter.toHex(lastGear)));
                        DebugLog.log("ssssssssssssssss  音乐模式是 "+gear);
                    } else {
                        setModeText("-");
                        setAnimating("开");
                        // The literal is speedCmd with 0A in place of %s, written out directly
                        // instead of formatted.
                        sendCommand("BF BC 05 0A FB");
                        DebugLog.log("ssssssssssssssss  音乐模式是 "+10);
                    }
                }else{
                    AppUtils.showToastThrottled("未开始不能切换音乐模式");
                }

                break;
            }
            default:
                break;
        }
    }

    /**
     * Sets window flags, then loads the layout, wires the views and starts Bluetooth.
     */
    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Keeps the screen awake during a session, since the display is the only readout.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON,
                WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        // Must come before setContentView; requesting a window feature after content is set
        // throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);

        setContentView(R.layout.activity_boxing_ble);

        initViews();
        initBluetooth();
    }

    /**
     * Tears down in this order: end any session (which may upload), disconnect and unbind, then
     * stop the RSSI poller.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        DebugLog.log("370  blebleble  onDestroy");
        // Runs even when idle; sendCommand then does nothing if the link is already down, and
        // saveSportRecord skips short or empty sessions.
        resetSportState();
        releaseResources();
        if (h != null) {
            h.removeCallbacks(r);
        }
    }


    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Key code 4 is KEYCODE_BACK, handled like the title back button and consumed by returning
        // true.
        if (keyCode == 4) {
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

    /**
     * Redraws the start button from sportState so it matches the session after the activity
     * returns to the front.
     */
    @Override
    public void onResume() {
        super.onResume();

        if (sportState == 1) {
            startButton.setText(getResources().getString(R.string.jieshu));
            startButton.setBackgroundResource(R.drawable.selector_ant_end_btn_bg);
        } else {
            startButton.setText(getResources().getString(R.string.qidong));
            startButton.setBackgroundResource(R.drawable.selector_ant_start_btn_bg);
        }
    }

    /**
     * Writes only while connected and once a write characteristic exists; text mode reads two hex
     * characters every three positions, so "AB CD" (length 5 gives 5/3 = 1, remainder 2, so 2
     * slots) becomes two bytes.
     */
    public void sendCommand(String command) {
        if (connected) {
            if (writeCharacteristic != null) {
                // An empty command returns before the rotateCmd check, so it cannot raise
                // needStopCmdResult.
                if (command.length() == 0) {
                    return;
                }
                if (!isHex) {
                    // The buffer size assumes one separator after each pair: length / 3, plus one
                    // when a trailing pair leaves a remainder.
                    int tempInt = command.length() / 3;
                    if (command.length() % 3 != 0) {
                        tempInt += 1;
                    }
                    byte[] buffer = new byte[tempInt];
                    int beginIndex = 0;
                    int endIndex = 0;
                    int i = 0;
                    // Stepping by 3 skips the separator, so the input must use single spaces;
                    // "ABCD" would read "AB" and then "D".
                    while (beginIndex < command.length()) {

                        endIndex = beginIndex + 2;
                        if (endIndex > command.length()) {
                            endIndex = command.length();
                        }
                        String hex = command.substring(beginIndex, endIndex);
                        // Any pair with a non-hex character aborts the whole send, before the
                        // write and before the rotateCmd flag is set.
                        if (is_hex_char(hex)) {
                            if (i < tempInt) {
                                buffer[i] = (byte) Integer.parseInt(hex, 16);

                            } else {
                                break;
                            }

                        } else {
                            return;
                        }
                        beginIndex += 3;
                        i++;

                    }

                    if (writeCharacteristic != null) {
                        // A failed write is re-posted every 100 ms until it succeeds; if the
                        // service is null, the write is skipped with no retry.
                        if (bicycleService != null && !bicycleService
                                .writeCharacteristicWithResult(writeCharacteristic,
                                        buffer, "")) {
                            // A failed write is retried after 100 ms by posting sendCommand again
                            // to the UI handler.
                            final String retryCommand = command;
                            uiHandler.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    sendCommand(retryCommand);
                                }
                            }, 100L);
                        }

                    }
                } else {
                    // Raw mode writes the string's own bytes with no hex parsing and no retry.
                    byte[] buffer = new byte[command.length()];
                    buffer = command.getBytes();

                    bicycleService.writeCharacteristic(writeCharacteristic, buffer);

                }
            }
            // The flag is raised even when no write characteristic exists yet, as long as the link
            // is up.
            if (command.contains(rotateCmd) ){
                needStopCmdResult = true;
            }
        }

    }

    /**
     * Each step is inside one try, so if one throws, for example unregistering a receiver that was
     * never registered, the steps after it are skipped.
     */
    public void releaseResources() {
        try {
            unConnectDevice();
            unregisterReceiver(receiver);
            unbindService(connection);
            bicycleService = null;
            deviceAddress = null;
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Disconnects and then closes the GATT; with no bound service, the exception is printed and
     * ignored.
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
     * The confirm button ends the session and closes the screen; the other button keeps the dialog
     * and the session.
     */
    public void showExitDialog() {
        new AlertDialogHelper(BoxingBleActivity.this, "", getString(R.string.stop_sport_remind),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Stops first, so the record is saved and the upload started before
                        // finish.
                        resetSportState();
                        finish();
                    }
                }, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                try {
                    Field field = dialogInterface.getClass().getSuperclass().getDeclaredField("mShowing");
                    field.setAccessible(true);
                    field.set(dialogInterface, true);// false表示需要关闭
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }).show();
    }

    /**
     * Receives results from the upload and share worker threads and acts on the main thread; a
     * successful upload chains into submitReleaseInfo.
     */
    Handler uiHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 1: // 运动记录上传成功
                    // The share post is tried only with a network; without one, a toast is shown
                    // and the screen stays open.
                    if (ApiClient.isNetworkAvailable(getApplicationContext())) {

                        submitReleaseInfo();
                    } else {
                        AppUtils.showToastThrottled(getString(R.string.sync_fail));
                    }
                    break;

                case 0: // 运动记录上传失败
                    // A failed upload closes the screen right away; the body was already stored
                    // locally by the worker thread.
                    finish();
                    break;

                case 7: // 发布成功
                    AppUtils.showToastThrottled(getResources().getString(R.string.releaseInfoSuccess));
                    finish();
                    break;

                case 6: // 发布失败
                    AppUtils.showToastThrottled(getResources().getString(R.string.releaseInfoFail));
                    break;

                case 8: // 发布异常
                    AppUtils.showToastThrottled(getResources().getString(R.string.releaseInfoError));
                    break;


            }
        }
    };

}
