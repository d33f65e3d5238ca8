/*
 * Runs a live rowing-session screen. It binds two Bluetooth LE services, one for the rowing
 * machine and one for a heart strap, and listens for their GATT broadcasts. Each space-separated
 * hex packet from the machine is decoded into speed, distance, stroke, calorie and heart values,
 * which are shown as sized text spans and level icons. A start tap sends the stop command and
 * starts a one-second timer; while sportState is 1, each packet updates the display and appends a
 * sample record that also feeds heart-zone timing. Stopping by button, quit dialog, disconnect or
 * destroy runs calculateSportResult before resetSportData. When enough data exists, a summary is
 * uploaded on a background thread, and the reply reaches resultHandler, which either opens a share
 * page or finishes the screen.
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
import android.graphics.drawable.AnimationDrawable;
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
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.Nullable;

import com.android.dk.simple.BaseAppcompatActivity;
import com.android.dk.simple.R;
import com.android.dk.simple.bean.DetailSportBean;
import com.android.dk.simple.ble.BicycleBluetoothService;
import com.android.dk.simple.ble.HeartBluetoothService;

import app.database.SettingsStore;
import app.database.SportDataDao;
import app.dialog.AlertDialogHelper;
import app.net.ApiClient;
import app.net.ApiUrls;
import notification.NotificationHelper;
import app.util.AppUtils;
import app.util.AvatarUtils;
import app.util.ClickGuard;
import app.util.DateUtils;
import app.util.DebugLog;
import app.util.NumberBaseUtils;
import gatt.BicycleUuidNames;
import gatt.HeartGattUuids;
import sport.SportDataUploader;

import java.lang.reflect.Field;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The activity is its own click listener: initView registers it on the icons and the start button,
 * and onClick dispatches by view id.
 */
@SuppressLint("NewApi")
public class BoatBleActivity extends BaseAppcompatActivity implements View.OnClickListener {

    private TextView speedText;
    private TextView timeText;
    private TextView distanceText;
    private TextView calorieText;
    private TextView heartRateText;
    private TextView strokeCountText;
    TextView paceText;
    TextView rpmText;
    TextView cadenceText;
    private TextView statusText;
    private TextView startButton;
    ImageView speedIcon;
    ImageView calorieIcon;
    ImageView backgroundIcon;
    ImageView connectIcon;
    ImageView navigationIcon;
    AnimationDrawable connectAnimation;
    /**
     * Assigned only when a disconnect broadcast arrives, so the adapter can be switched back on;
     * before that it stays null.
     */
    public BluetoothAdapter bluetoothAdapter;
    /**
     * Created on the main thread in initBLE and shared by both RSSI polling runnables and by write
     * retries in sendCommand. initHeartBLE posts its runnable only if this is already non-null, so
     * initBLE must run first and reach the handler creation.
     */
    public Handler handler;
    /**
     * Set by displayGattServices when a characteristic with notify support matches one of the
     * machine's notify UUIDs; notifications are enabled on it at the same time.
     */
    private BluetoothGattCharacteristic bicycleNotifyCharacteristic;
    /**
     * Target of every machine command. While it is null, sendCommand writes nothing but still
     * marks commandPending for a stop command.
     */
    private BluetoothGattCharacteristic bicycleWriteCharacteristic;
    //用GUID标识的蓝牙特征的GATT服务列表
    private ArrayList<ArrayList<BluetoothGattCharacteristic>> bicycleServiceCharacteristics = new ArrayList<ArrayList<BluetoothGattCharacteristic>>();
    /**
     * Set true on a connect broadcast and again on every data packet, set false on a disconnect
     * broadcast. It gates sendCommand and decides whether the start button starts a session or
     * tries to connect.
     */
    public boolean bicycleConnected = false;
    /**
     * Map keys for the name and UUID entries built per service and per characteristic in both
     * discovery methods.
     */
    private final String keyName = "NAME";
    private final String keyUuid = "UUID";
    final String startPrefixCommand = "04";
    /**
     * Commands are space-separated two-digit hex bytes, which sendCommand parses pair by pair into
     * a byte array.
     */
    public final String startCommand = "A5 55 01 5A";
    /**
     * Also used as a marker: sending it sets commandPending, and dataProcess looks for this exact
     * text in incoming packets to clear that flag.
     */
    public final String stopCommand = "15 55 03 55";

    private SportDataDao sessionHelper;
    /**
     * Elapsed session seconds. SportTimerTask counts it only while currentStroke is non-zero, and
     * it feeds the time label, the strokes-per-minute result and the gate in recordSportSample.
     */
    private int sportSeconds;
    private Timer sportTimer;
    private SportTimerTask sportTimerTask;
    private Typeface typeface;
    private double maxHeartRateDefault = 60;
    /**
     * 0 means idle and 1 means a session is running. Machine packets are decoded only in state 1,
     * and back or settings open the quit dialog instead of finishing directly.
     */
    int sportState = 0;
    /**
     * False makes sendCommand parse the command as hex pairs; true writes the raw characters of
     * the string instead.
     */
    boolean useHexCommand = false;
    /**
     * Kilometres derived per packet; shown on the distance label with two decimals and used for
     * average speed at the end.
     */
    double sportDistance = 0;
    /**
     * Derived per packet; its integer part is what the calorie label shows and what the upload
     * reports as sumCalorie.
     */
    double sportMileage = 0;
    SimpleDateFormat timeFormat = new SimpleDateFormat("mm:ss");

    /**
     * Divisors for distance, speed and stroke counts. onCreate sets them from the stored boat
     * number, and several packet formats in dataProcess reset both to 1.
     */
    float wheelFactor = 2;
    float gearFactor = 4;

    int userPosA;  //设备地址的第5段
    int userPosB;  //设备地址的第6段

    /**
     * Set once to a random value from 40 to 139 by the first packet whose byte 12 is between 2 and
     * 29.
     */
    int randomSeconds = 0;
    /**
     * Starts at 0 and becomes -1 after that first qualifying packet. The connect icon reacts only
     * while it is still 0.
     */
    int dataState = 0;
    int dataCounter = 0;
    public String deviceAddress;

    int debugCountA;
    int debugCountB;
    int debugCountC;
    int debugCountD;

    /**
     * True after a stop command is sent, until a packet echoes the stop command or reports a
     * stroke counter below 100; while true, each packet can trigger a resend.
     */
    boolean commandPending = false;
    /**
     * Stored boat number read in onCreate; -1 to -4 select fixed factor pairs, and -4 also changes
     * how strokeCount is derived in two packet formats.
     */
    int gearType = 0;

    /**
     * One decimal place with at least one integer digit, so 3.384 formats as "3.4" and 0 as "0.0".
     */
    DecimalFormat decimalFormat = new DecimalFormat("#####0.0");
    /**
     * Despite the name, this holds the formatted distance in km. calculateSportResult parses it
     * back to a double, so it must stay a plain number string.
     */
    String averageSpeedString = "0.00";
    String calorieString = "0";
    String mileageString = "0";
    String sportPaceString = "0";

    /**
     * Static, so these references are shared by every instance of this activity. The service
     * connections set them and the destroy methods clear them.
     */
    public static BicycleBluetoothService bicycleService;
    public static HeartBluetoothService heartService;

    private BluetoothGattCharacteristic warmHeartCharacteristic;
    private BluetoothGattCharacteristic heartNotifyCharacteristic;
    private ArrayList<ArrayList<BluetoothGattCharacteristic>> heartServiceCharacteristics = new ArrayList<ArrayList<BluetoothGattCharacteristic>>();
    public boolean heartConnected = false;
    public String heartAddress = "";
    /**
     * Last value parsed from the heart strap broadcast; it is read only when the next machine
     * packet calls setHeart.
     */
    int heartValue = 0;
    /**
     * Heart rate actually shown and recorded, chosen by setHeart from the strap value or the
     * machine's byte 11.
     */
    int heartRate = 0;

    private AlertDialog overspeedDialog;
    /**
     * One entry per decoded packet while running, in the form
     * "elapsedSeconds,currentStroke,strokeCount,heartRate", for example "12.0,20,150,0".
     */
    ArrayList<String> sportRecords = new ArrayList<>();
    /**
     * Set when the overspeed dialog is shown, so the share-page message leaves the activity open
     * for that dialog.
     */
    boolean sportFinished = false;
    String shareUrl = "";
    String shareContent = "";
    /**
     * Latches true the first time heartRate exceeds 50. After that, heart statistics and zone
     * times are gathered, and the result uses the heart-zone scoring.
     */
    boolean heartSessionActive = false;
    long heartSum = 0;
    int heartSamples = 0;
    /**
     * Wall-clock time of the previous sample; the gap since then is the time credited to a heart
     * zone.
     */
    long lastSampleTime = 0;
    /**
     * Seconds spent in each heart zone, as fractions of maxHeartRate in 10% bands from 50% to
     * 100%, accumulated in recordSportSample.
     */
    double warmUpTime = 0;
    double hiitTime = 0;
    double haveTime = 0;
    double noZoneTime = 0;
    double maxZoneTime = 0;
    int maxStroke = 0;
    int averageHeart = 0;
    int maxHeart = 0;
    int trainGrade = 0;
    JSONObject detailJson;
    double averageFrequency = 0;
    double trainPressure = 0;
    double sportLevel = 0;
    int lastStroke = 0;
    /**
     * 160 only until onCreate replaces it with the value from AvatarUtils.getAvatarSize(); the
     * zone bands scale with it.
     */
    int maxHeartRate = 160;
    /**
     * Per-packet stroke value taken from one packet byte divided by gearFactor. It is shown on the
     * count label and drives the timer pause.
     */
    int currentStroke = 0;
    int strokeTotal = 0;
    String sportDetailUri = "";
    String sportHead = "";
    /**
     * Session start in milliseconds; divided by 1000 for the upload's startDate.
     */
    long startTime = 0;
    double sportSpeed;
    double sportCalorie;
    /**
     * Set by the upload thread when the session has at least 100 strokes, and passed to the share
     * page.
     */
    boolean oneKeySend = false;

    /*
     * 蓝牙服务与程序绑定的回调函数
     */
    private ServiceConnection bicycleConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName componentName,
                                       IBinder service) {
            // The binder is cast to the machine service's binder type, so this connection only
            // works with BicycleBluetoothService. initBLE sets deviceAddress before binding, so
            // connect receives the stored address.
            bicycleService = ((BicycleBluetoothService.BicycleBinder) service)
                    .getService();
            bicycleService.initialize();
            bicycleService.connect(deviceAddress);
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            // Called only when the service goes away without an unbind. Later calls through
            // bicycleService are either null-checked or wrapped in try/catch.
            bicycleService = null;
        }

    };

    private BroadcastReceiver bicycleReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            // On connect a stop command is sent right away. Service discovery usually follows this
            // broadcast, so the write characteristic may still be null; the write is then skipped,
            // but commandPending is still set.
            if ("com.ant.bluetooth.bicycle.ACTION_GATT_CONNECTED".equals(action)) {
                bicycleConnected = true;
                connectIcon.setImageResource(R.drawable.connect_success);
                statusText.setText("");
                sendCommand(stopCommand);
            }

            if ("com.ant.bluetooth.bicycle.ACTION_GATT_DISCONNECTED"
                    .equals(action)) {
                bicycleConnected = false;
                statusText.setText(getResources().getString(R.string.disconnected));
                connectIcon.setImageResource(R.drawable.connect_fail);
                // A disconnect ends any running session through stopSport, which may upload a
                // result and resets the display.
                stopSport();

                try {
                    // Tries to switch the adapter back on if it is off. Any failure, such as a
                    // missing Bluetooth service, is only printed.
                    final BluetoothManager bluetoothManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
                    bluetoothAdapter = bluetoothManager.getAdapter();
                    if (bluetoothAdapter.isEnabled() == false)
                        bluetoothAdapter.enable();// 打开蓝牙

                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            if ("com.ant.bluetooth.bicycle.ACTION_GATT_SERVICES_DISCOVERED"
                    .equals(action)) {
                try {
                    // Once discovery completes, the characteristics are scanned so that notify and
                    // write targets are known; exceptions such as a null service are printed and
                    // ignored.
                    displayGattServices(bicycleService
                            .getServices());
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            if ("com.ant.bluetooth.bicycle.ACTION_DATA_AVAILABLE".equals(action)) {
                // Every packet refreshes the connected flag, but its contents are decoded only
                // while a session runs.
                bicycleConnected = true;
                if (sportState == 1)
                    dataProcess(intent);
            }

        }

    };

    // 定时读取RSSI
    Runnable bicycleRunnable = new Runnable() {

        // Requests an RSSI reading, then reposts itself every 200 ms. The chain ends only when
        // onDestroy clears the handler's callbacks.
        public void run() {
            if (bicycleService != null)
                bicycleService.readRssi();
            handler.postDelayed(this, 200L);
        }
    };

    private ServiceConnection heartConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName componentName,
                                       IBinder service) {
            heartService = ((HeartBluetoothService.HeartBinder) service)
                    .getService();
            heartService.initialize();
            // The null check matters because destoryHeartBlueToothService sets heartAddress to
            // null.
            if (heartAddress != null)
                heartService.connect(heartAddress);
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            heartService = null;
        }

    };

    private BroadcastReceiver heartReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // The heart receiver only tracks the connection flag, runs discovery and stores the
            // latest value; it never updates the display itself.
            if ("com.bluetooth.yej.heart.ACTION_GATT_CONNECTED".equals(action)) {
                heartConnected = true;
            }

            if ("com.bluetooth.yej.heart.ACTION_GATT_DISCONNECTED".equals(action)) {
                heartConnected = false;
            }

            if ("com.bluetooth.yej.heart.ACTION_GATT_SERVICES_DISCOVERED".equals(action)) {
                try {
                    displayHeartGattServices(heartService.getServices());
                } catch (Exception e) {
                    e.printStackTrace();
                }

            }

            if ("com.bluetooth.yej.heart.ACTION_DATA_AVAILABLE".equals(action)) {
                heartConnected = true;
                // The extra is trimmed and parsed as a decimal integer.
                String data = intent.getStringExtra("com.bluetooth.yej.heart.EXTRA_DATA").trim();

                heartValue = Integer.parseInt(data);
            }
        }
    };

    /**
     * Same 200 ms RSSI polling as the machine, for the heart service; both share the same handler.
     */
    Runnable heartRunnable = new Runnable() {

        public void run() {
            if (heartService != null)
                heartService.readRssi();
            handler.postDelayed(this, 200L);
        }
    };

    /**
     * Built during construction, so it is tied to the main looper. The upload thread sends it 0 to
     * close the screen or 1 to open the share page.
     */
    Handler resultHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 0:
                    // Sent on any failure to upload: no reply, a non-zero rCode, or an exception.
                    finish();
                    break;
                case 1:
                    // Sent after the server returns rCode 0; by then shareUrl and shareContent
                    // have been filled by the upload thread.
                    Intent detailWebSportIntent = new Intent(BoatBleActivity.this, DetailWebSportActivity.class);
                    detailWebSportIntent.putExtra("title", getResources().getString(R.string.progress_title));
                    detailWebSportIntent.putExtra("content", shareContent);
                    detailWebSportIntent.putExtra("oneKeySend", oneKeySend);
                    detailWebSportIntent.putExtra("url", shareUrl);
                    startActivity(detailWebSportIntent);

                    // When the overspeed dialog is up, the activity stays alive beneath the share
                    // page; the dialog's button finishes it instead.
                    if (!sportFinished) {
                        finish();
                    }

                    break;
                default:
                    break;
            }
        }
    };

    private void showSportNotification() {
        // Only shown when the float-ball setting is on, starting with zeroed speed, stroke rate,
        // distance and time lines.
        if (SettingsStore.getInstance().isFloatBallStatus()) {
            NotificationHelper.getInstance().show(this);
            NotificationHelper.getInstance().updateContent(getString(R.string.current_speed)
                    + "0.0" + "\n" + getString(R.string.spm)
                    + "0" + "\n" + getString(R.string.Distance) + "0.0" + "\n"
                    + getString(R.string.time) + "00:00");
        }
    }

    /**
     * Decodes one machine packet. It first handles any pending stop command, then drops packets
     * shorter than 20 bytes. The packet format is chosen from bytes 9 and 10; the derived values
     * go to the labels, the notification and one sample record.
     */
    private void dataProcess(Intent intent) {
        String dataString = intent
                .getStringExtra("com.ant.bluetooth.bicycle.EXTRA_DATA");
        DebugLog.log("XXXXXXXXX   " + dataString);
        // The extra is space-separated two-digit hex bytes, for example "A5 01 1E ...", so data[i]
        // is byte i as text.
        String[] data = dataString.split(" ");

        // While a stop command is pending, the 32-bit counter in bytes 6 to 9 is checked. The stop
        // command is resent until a packet echoes it or the counter falls below 100.
        if (commandPending) {
            if (data.length >= 20) {
                // Bytes are concatenated before conversion, so "00" "00" "01" "2C" gives 0x12C =
                // 300.
                strokeCount = Integer.parseInt(NumberBaseUtils.convertToDecimal(data[6]
                        + data[7] + data[8] + data[9], 16));
            }
            if (dataString.contains(stopCommand)) {
                commandPending = false;
            } else {
                if (strokeCount < 100) {
                    commandPending = false;
                } else {
                    sendCommand(stopCommand);
                }
            }
        }

        // Short packets can still clear or resend a pending stop command above, but they never
        // change the display or records.
        if (data.length < 20)
            return;

        // Byte 12 is read here only for the one-time random setup below.
        int gear = Integer.valueOf(NumberBaseUtils.convertToDecimal(data[12], 16));

        // Runs once per activity: dataState is never reset to 0, so randomSeconds keeps its first
        // value.
        if (dataState == 0 && gear > 1 && gear < 30) {
            randomSeconds = new Random().nextInt(100) + 40;
            dataState = -1;
            debugCountB = 40;
        }

        // Byte 1 equal to "94" turns the VR option off in settings; any other value turns it on,
        // on every packet.
        if (data[1].trim().equals("94")) {
            SettingsStore.getInstance().setShowVRForBoat(false);
        } else {
            SettingsStore.getInstance().setShowVRForBoat(true);
        }

        double speed;
        // Bytes 9 and 10 both equal to 0x10 select a checksummed format; every other packet goes
        // to the branch keyed on byte 10 alone.
        if (Integer.parseInt(NumberBaseUtils.convertToDecimal(data[9], 16)) == 16
                && Integer.parseInt(NumberBaseUtils.convertToDecimal(data[10], 16)) == 16) {

            // 校验数据
            if ((getAnInt(data, 2) + getAnInt(data, 4) + getAnInt(data, 6)) % 7
                    + (getAnInt(data, 5) + getAnInt(data, 17)) % 2 + (getAnInt(data, 15) + 106) % 19 != getAnInt(data, 18)) {
                // Checksum example: bytes 2, 4 and 6 of 03, 01 and 05 give 9 % 7 = 2; bytes 5 and
                // 17 of 00 and 01 give 1 % 2 = 1; byte 15 of 00 gives 106 % 19 = 11. The total is
                // 14, so byte 18 must be 0x0E, or the packet is rejected here with no display
                // change.
                AppUtils.showToastThrottled(getString(R.string.error_invalid_data));
                return;
            }
            // This format ignores the boat-number factors and forces both divisors to 1; the
            // values stay for later packets until onCreate runs again.
            wheelFactor = 1;
            gearFactor = 1;

            // 32-bit value from bytes 3 to 6, used below as the multiplier for distance.
            long cycleTime = Long.parseLong(NumberBaseUtils.convertToDecimal(data[3] + data[4] + data[5] + data[6], 16));
            // Byte 12 is the whole part and byte 13 the hundredths, so 01 and 58 (88) give 1.88.
            sportSpeed = Double.parseDouble(NumberBaseUtils.convertToDecimal(data[12], 16)) + Double.parseDouble(NumberBaseUtils.convertToDecimal(data[13], 16)) / 100.0;
            // Bytes 7 and 8 form another whole-plus-hundredths value, which is divided by 1000 and
            // scaled by sportSpeed.
            sportCalorie = ((Double.parseDouble(NumberBaseUtils.convertToDecimal(data[7], 16)) +
                    Double.parseDouble(NumberBaseUtils.convertToDecimal(data[8], 16)) / 100.0) / 1000.0) * sportSpeed;
            // For example, sportSpeed 1.88 and cycleTime 500 give 1.88 * 500 / 1000 / 1 = 0.94 km.
            sportDistance = ((sportSpeed * cycleTime) / 1000.0) / (double) wheelFactor;
            sportMileage = sportDistance * (Double.parseDouble(NumberBaseUtils.convertToDecimal(data[7], 16)) + Double.parseDouble(NumberBaseUtils.convertToDecimal(data[8], 16)) / 100);
            // Byte 14 times 60 times sportSpeed per 1000: byte 0x1E (30) with sportSpeed 1.88
            // gives 30 * 60 * 1.88 / 1000 = 3.384, shown as "3.4".
            speed = Double.parseDouble(NumberBaseUtils.convertToDecimal(data[14], 16)) * 60.0D * sportSpeed / 1000.0D / (double) wheelFactor;
            // The capped value also bounds the rpm and pace shown below, and keeps the speed icon
            // at its top level.
            if (speed > 50) {
                speed = 50;
            }
            // In this format currentStroke comes from byte 2, while the running strokeCount comes
            // from the 16-bit value in bytes 15 and 16.
            currentStroke = (int) ((Integer.parseInt(NumberBaseUtils.convertToDecimal(data[2], 16))) / gearFactor);
            strokeCount = Integer.parseInt(NumberBaseUtils.convertToDecimal(data[15] + data[16], 16));

            DebugLog.log("XXXXXXX  假圈数  " + cycleTime + "  里程数：  " + sportDistance + "  圈数： " + strokeCount);

        } else {
            // In the byte-10 formats 12, 13 and 10, strokeCount is the 32-bit counter in bytes 6
            // to 9, and sportSpeed is byte 14 plus byte 15 as hundredths.
            if (Integer.parseInt(NumberBaseUtils.convertToDecimal(data[10], 16)) == 12) {
                wheelFactor = 1;
                gearFactor = 1;
                strokeCount = Integer.parseInt(NumberBaseUtils.convertToDecimal(data[6] + data[7] + data[8] + data[9], 16));
                sportSpeed = Double.parseDouble(NumberBaseUtils.convertToDecimal(data[14], 16)) + Double.parseDouble(NumberBaseUtils.convertToDecimal(data[15], 16)) / 100;
                sportCalorie = (Double.parseDouble(NumberBaseUtils.convertToDecimal(data[13], 16))) / 1000 * sportSpeed;
                sportMileage = strokeCount * sportSpeed * (Double.parseDouble(NumberBaseUtils.convertToDecimal(data[13], 16))) / 1000;
                sportDistance = ((sportSpeed * strokeCount) / 1000.0) / (double) wheelFactor;
            } else if (Integer.parseInt(NumberBaseUtils.convertToDecimal(data[10], 16)) == 13) {
                // Format 13 differs from 12 and 10 by using bytes 13 and 16 as one 16-bit
                // multiplier for calorie and mileage, instead of byte 13 alone.
                wheelFactor = 1;
                gearFactor = 1;
                strokeCount = Integer.parseInt(NumberBaseUtils.convertToDecimal(data[6] + data[7] + data[8] + data[9], 16));
                sportSpeed = Double.parseDouble(NumberBaseUtils.convertToDecimal(data[14], 16)) + Double.parseDouble(NumberBaseUtils.convertToDecimal(data[15], 16)) / 100;
                sportCalorie = ((Double.parseDouble(NumberBaseUtils.convertToDecimal(data[13] + data[16], 16))) / 1000) * sportSpeed;
                sportDistance = ((sportSpeed * strokeCount) / 1000.0) / (double) wheelFactor;
                sportMileage = sportDistance * (Double.parseDouble(NumberBaseUtils.convertToDecimal(data[13] + data[16], 16)));

            } else if (Integer.parseInt(NumberBaseUtils.convertToDecimal(data[10], 16)) == 10) {

                // Format 10 is computed exactly like format 12.
                wheelFactor = 1;
                gearFactor = 1;
                strokeCount = Integer.parseInt(NumberBaseUtils.convertToDecimal(data[6] + data[7] + data[8] + data[9], 16));
                sportSpeed = Double.parseDouble(NumberBaseUtils.convertToDecimal(data[14], 16)) + Double.parseDouble(NumberBaseUtils.convertToDecimal(data[15], 16)) / 100;
                sportCalorie = (Double.parseDouble(NumberBaseUtils.convertToDecimal(data[13], 16))) / 1000 * sportSpeed;
                sportMileage = strokeCount * sportSpeed * (Double.parseDouble(NumberBaseUtils.convertToDecimal(data[13], 16))) / 1000;
                sportDistance = ((sportSpeed * strokeCount) / 1000.0) / (double) wheelFactor;

            } else if (Integer.parseInt(NumberBaseUtils.convertToDecimal(data[10], 16)) == 1) {
                // Format 1 and the fallback use a fixed sportSpeed of 1.88 and keep the factors
                // chosen in onCreate, so the boat number setting affects these packets only.
                sportSpeed = 1.88;

                sportCalorie = (1.88 * 0.0228);
                int cycleCount = Integer.parseInt(NumberBaseUtils.convertToDecimal(data[6] + data[7] + data[8] + data[9], 16));
                // strokeCount is reassigned a few lines below, so mileage here is computed from
                // the previous packet's strokeCount.
                sportMileage = sportSpeed * 22.8 * strokeCount / 1000 / wheelFactor;
                sportDistance = ((sportSpeed * cycleCount) / 1000.0) / (double) wheelFactor;
                // With cycleCount 100: gearType -4 (gearFactor 4) gives 25, while gearType -1
                // (wheelFactor 0.25) gives 400.
                if (gearType == -4)  //真实圈数 = 假圈数 / gearFactor
                    strokeCount = (int) (cycleCount / gearFactor);
                else    //真实圈数 = 假圈数 / wheelFactor
                    strokeCount = (int) (cycleCount / wheelFactor);

            } else {
                // Fallback for any other byte-10 value; identical to format 1.
                sportSpeed = 1.88;

                sportCalorie = (1.88 * 0.0228);
                int cycleCount = Integer.parseInt(NumberBaseUtils.convertToDecimal(data[6] + data[7] + data[8] + data[9], 16));
                sportMileage = sportSpeed * 22.8 * strokeCount / 1000 / wheelFactor;
                sportDistance = ((sportSpeed * cycleCount) / 1000.0) / (double) wheelFactor;
                if (gearType == -4)  //真实圈数 = 假圈数 / gearFactor
                    strokeCount = (int) (cycleCount / gearFactor);
                else    //真实圈数 = 假圈数 / wheelFactor
                    strokeCount = (int) (cycleCount / wheelFactor);
            }
            // The non-checksummed formats take speed from the 16-bit value in bytes 2 and 3, with
            // the same 60 * sportSpeed / 1000 scaling and the same cap of 50.
            speed = Double.parseDouble(NumberBaseUtils.convertToDecimal(data[2] + data[3], 16)) * 60.0D * sportSpeed / 1000.0D / (double) wheelFactor;
            if (speed > 50) {
                speed = 50;
            }
            // Only byte 3, the low byte of the speed value above, is used as currentStroke.
            currentStroke = (int) ((Integer.parseInt(NumberBaseUtils.convertToDecimal(data[3], 16))) / gearFactor);
        }

        // The same speed string drives the speed label, its icon and the cadence label.
        String speedString = decimalFormat.format(speed);
        // The calorie label shows the integer part of sportMileage, for example 12.7 shown as
        // "12"; calculateSportResult later parses this string as sumCalorie.
        calorieString = ((int) sportMileage) + "";
        // Distance is stored in averageSpeedString with two decimals, and the end-of-session
        // average is computed from that string.
        averageSpeedString = AppUtils.twoDecimalFormat.format(sportDistance);
        setSpeed(speedString);

        // With speed 3.384, rpm is 22.8 * 3.384 = 77.2 and pace is 30 / 3.384 = 8.9. Pace stays
        // "0.0" when speed is 0, so there is no division by zero.
        String rpmString = decimalFormat.format(22.8 * speed);
        String paceString = speed > 0 ? decimalFormat.format(30 / speed) : "0.0";

        timeFormat.format(new Date(
                (long) ((double) (sportSeconds * 500) / sportDistance * 1000)));

        setRpm(rpmString);
        setCadence(speedString);
        setPace(paceString);

        setCalorie(calorieString);
        setDistance(averageSpeedString);
        setCount(currentStroke + "");
        // The machine's own heart value is in byte 11; setHeart decides whether it or the strap
        // value is shown.
        setHeart(Integer.parseInt(NumberBaseUtils.convertToDecimal(data[11], 16)));
        // A sample is recorded after the display update so that it uses this packet's strokes and
        // the heart rate just chosen.
        recordSportSample();

        // Refreshed on every packet; the time line copies whatever the time label currently shows.
        NotificationHelper.getInstance().updateContent(getString(R.string.current_speed)
                + speedString + "\n" + getString(R.string.spm)
                + currentStroke + "\n" + getString(R.string.Distance) + averageSpeedString + "\n" + getString(R.string.time) + timeText.getText().toString());
    }

    @SuppressLint("NewApi")
    @TargetApi(18)
    private void displayGattServices(List<BluetoothGattService> gattServices) {

        // A null list leaves the previously selected characteristics in place.
        if (gattServices == null)
            return;
        String uuid = null;
        String unknownServiceString = getResources().getString(
                R.string.unknown_service);
        String unknownCharaString = getResources().getString(
                R.string.unknown_characteristic);
        ArrayList<HashMap<String, String>> gattServiceData = new ArrayList<HashMap<String, String>>();
        ArrayList<ArrayList<HashMap<String, String>>> gattCharacteristicData = new ArrayList<ArrayList<HashMap<String, String>>>();
        // Replaced rather than cleared, so each discovery holds only the services reported this
        // time.
        bicycleServiceCharacteristics = new ArrayList<ArrayList<BluetoothGattCharacteristic>>();

        for (BluetoothGattService gattService : gattServices) {
            HashMap<String, String> currentServiceData = new HashMap<String, String>();
            uuid = gattService.getUuid().toString();
            currentServiceData
                    .put(keyName, BicycleUuidNames.lookup(uuid,
                            unknownServiceString));
            currentServiceData.put(keyUuid, uuid);
            gattServiceData.add(currentServiceData);

            ArrayList<HashMap<String, String>> gattCharacteristicGroupData = new ArrayList<HashMap<String, String>>();
            List<BluetoothGattCharacteristic> gattCharacteristics = gattService
                    .getCharacteristics();
            ArrayList<BluetoothGattCharacteristic> charas = new ArrayList<BluetoothGattCharacteristic>();
            // Loops through available Characteristics.
            for (final BluetoothGattCharacteristic gattCharacteristic : gattCharacteristics) {
                charas.add(gattCharacteristic);
                HashMap<String, String> currentCharaData = new HashMap<String, String>();
                uuid = gattCharacteristic.getUuid().toString();
                currentCharaData
                        .put(keyName, BicycleUuidNames.lookup(uuid,
                                unknownCharaString));
                currentCharaData.put(keyUuid, uuid);
                gattCharacteristicGroupData.add(currentCharaData);

                final int charaProp = gattCharacteristic.getProperties();
                // A characteristic counts as the notify target only if it has notify support and
                // its UUID matches one of the two known values, compared ignoring case. If several
                // match, the last one wins.
                if ((charaProp & BluetoothGattCharacteristic.PROPERTY_NOTIFY) > 0) {
                    if (gattCharacteristic.getUuid().toString()
                            .compareToIgnoreCase(BicycleUuidNames.NOTIFY_UUID) == 0
                            || gattCharacteristic.getUuid().toString()
                            .compareToIgnoreCase(BicycleUuidNames.NOTIFY_UUID_ALT) == 0) {
                        bicycleNotifyCharacteristic = gattCharacteristic;
                        // Enabling notifications is what makes the service broadcast
                        // DATA_AVAILABLE packets to bicycleReceiver.
                        bicycleService.setNotification(gattCharacteristic, true);
                    }
                }

                // Either write property is enough, as long as the UUID matches one of the two
                // known write UUIDs.
                if ((charaProp & BluetoothGattCharacteristic.PROPERTY_WRITE) > 0
                        || (charaProp & BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE) > 0) {
                    if (gattCharacteristic.getUuid().toString()
                            .compareToIgnoreCase(BicycleUuidNames.WRITE_UUID) == 0
                            || gattCharacteristic.getUuid().toString()
                            .compareToIgnoreCase(BicycleUuidNames.WRITE_UUID_ALT) == 0) {
                        bicycleWriteCharacteristic = gattCharacteristic;
                    }
                }
            }
            bicycleServiceCharacteristics.add(charas);
            gattCharacteristicData.add(gattCharacteristicGroupData);
        }

    }

    @SuppressLint("NewApi")
    @TargetApi(18)
    private void displayHeartGattServices(List<BluetoothGattService> gattServices) {

        if (gattServices == null) return;
        String uuid = null;
        String unknownServiceString = getResources().getString(R.string.unknown_service);
        String unknownCharaString = getResources().getString(R.string.unknown_characteristic);
        ArrayList<HashMap<String, String>> gattServiceData = new ArrayList<HashMap<String, String>>();
        ArrayList<ArrayList<HashMap<String, String>>> gattCharacteristicData = new ArrayList<ArrayList<HashMap<String, String>>>();
        heartServiceCharacteristics = new ArrayList<ArrayList<BluetoothGattCharacteristic>>();

        for (BluetoothGattService gattService : gattServices) {
            HashMap<String, String> currentServiceData = new HashMap<String, String>();
            uuid = gattService.getUuid().toString();
            currentServiceData.put(keyName, HeartGattUuids.lookup(uuid, unknownServiceString));
            currentServiceData.put(keyUuid, uuid);
            gattServiceData.add(currentServiceData);

            ArrayList<HashMap<String, String>> gattCharacteristicGroupData = new ArrayList<HashMap<String, String>>();
            List<BluetoothGattCharacteristic> gattCharacteristics = gattService.getCharacteristics();
            ArrayList<BluetoothGattCharacteristic> charas = new ArrayList<BluetoothGattCharacteristic>();
            // Loops through available Characteristics.
            for (final BluetoothGattCharacteristic gattCharacteristic : gattCharacteristics) {
                charas.add(gattCharacteristic);
                HashMap<String, String> currentCharaData = new HashMap<String, String>();
                uuid = gattCharacteristic.getUuid().toString();
                currentCharaData.put(keyName, HeartGattUuids.lookup(uuid, unknownCharaString));
                currentCharaData.put(keyUuid, uuid);
                gattCharacteristicGroupData.add(currentCharaData);

                final int charaProp = gattCharacteristic.getProperties();
                if ((charaProp & BluetoothGattCharacteristic.PROPERTY_NOTIFY) > 0) {
                    if (gattCharacteristic.getUuid().toString().compareToIgnoreCase(HeartGattUuids.NOTIFY_UUID) == 0) {
                        // The matching notify characteristic is stored in warmHeartCharacteristic,
                        // and notifications are enabled so strap values arrive as heart
                        // broadcasts.
                        warmHeartCharacteristic = gattCharacteristic;
                        heartService.setNotification(gattCharacteristic, true);
                    }
                }

                if ((charaProp & BluetoothGattCharacteristic.PROPERTY_WRITE) > 0
                        || (charaProp & BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE) > 0) {
                    if (gattCharacteristic.getUuid().toString().compareToIgnoreCase(HeartGattUuids.WRITE_UUID) == 0) {
                        // The matching write characteristic is stored in
                        // heartNotifyCharacteristic.
                        heartNotifyCharacteristic = gattCharacteristic;
                    }
                }

            }
            heartServiceCharacteristics.add(charas);
            gattCharacteristicData.add(gattCharacteristicGroupData);
        }

    }

    private void earphoneSportTime() {
        // Both the session start and the first sample gap begin now, so the first zone credit
        // covers the time since start.
        lastSampleTime = startTime = DateUtils.getCurrentMillis();
        sportTimer = new Timer();
        sportTimerTask = new SportTimerTask();
        // No initial delay and a 1000 ms period. Ticks run on the Timer's own thread, so
        // SportTimerTask hops to the UI thread.
        sportTimer.schedule(sportTimerTask, 0, 1000);   //每隔1000毫秒计时一次
    }

    /**
     * Converts one hex byte to int, for example "1E" to 30; used by the checksum test.
     */
    private int getAnInt(String[] data, int i) {
        return Integer.parseInt(NumberBaseUtils.convertToDecimal(data[i], 16));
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
        // The stored strap address is read before binding, so the heart connection callback has an
        // address to connect to.
        heartAddress = SettingsStore.getInstance().getHeartBleAdress();
        Intent heartGattServiceIntent = new Intent(this,
                HeartBluetoothService.class);
        bindService(heartGattServiceIntent, heartConnection, BIND_AUTO_CREATE);
        // initBLE creates the handler, but returns before doing so when the device lacks BLE; in
        // that case heart RSSI polling is never started.
        if (handler != null)
            handler.postDelayed(heartRunnable, 200L);
        // The receiver is registered after binding; broadcasts from the service reach
        // heartReceiver only from this point on.
        registerReceiver(heartReceiver, heartIntentFilter());
    }

    private void resetSportData() {
        // A stop command is sent first, so the next packets go through the pending-stop handling
        // in dataProcess.
        sendCommand(stopCommand);
        // Cancelling both the Timer and its task halts the per-second ticks. New ones are made
        // when the next session starts.
        if (sportTimer != null) {
            sportTimer.cancel();
            sportTimer = null;
        }
        if (sportTimerTask != null) {
            sportTimerTask.cancel();
            sportTimerTask = null;
        }
        setRpm("0.0");
        setCadence("0.0");
        setPace("0.0");
        // Counters and labels return to zero, but sportRecords and sportHead are left as they are;
        // they are cleared only when a new session starts.
        sportSeconds = 0;
        strokeCount = 0;
        calorieString = "0";
        setSpeed("0.0");
        setTime("00:00");
        setCalorie("0");
        setDistance("0.00");
        setHeartRateText("-");
        setCount("0");
        averageSpeedString = "0.00";
    }

    /**
     * Uploads nothing unless the session lasted more than 5 counted seconds and strokeCount
     * exceeds 20. Otherwise the session is dropped silently.
     */
    private void calculateSportResult() {
        if (sportSeconds > 5 && strokeCount > 20) {
            // Strokes per minute over counted time: 300 strokes in 600 s give 300 / 600 * 60 = 30.
            int spm = (int) (strokeCount * 1.0f / sportSeconds * 60.0f);
            // Average speed in km/h from the displayed distance: "1.50" km over 600 s gives 1.5 *
            // 3600 / 600 = 9.0.
            averageFrequency = Double.valueOf(averageSpeedString) * 3600d / (double) sportSeconds;

            // 60 or more strokes per minute shows a warning dialog. The upload still happens, and
            // sportFinished keeps the screen open behind the share page.
            if (spm >= 60) {
                showOverspeedDialog();
                sportFinished = true;
            }

            try {
                if (heartSessionActive) {
                    // detailJson is rebuilt only for heart sessions; otherwise it keeps its
                    // previous value, which is null until a heart session occurs.
                    detailJson = new JSONObject();
                    detailJson.put("warmUp", warmUpTime);
                    detailJson.put("hiit", hiitTime);
                    detailJson.put("have", haveTime);
                    detailJson.put("no", noZoneTime);
                    detailJson.put("max", maxZoneTime);

                    if (warmUpTime + hiitTime + haveTime + noZoneTime
                            + maxZoneTime > 0) {
                        // Share of zone time spent in the third band, as a percentage: 120 s in
                        // that band out of 400 s of zone time gives 30.
                        trainPressure = 1.0 * haveTime
                                / (warmUpTime + hiitTime + haveTime + noZoneTime + maxZoneTime)
                                * 100;
                    }

                    double gradeFactor;
                    // The grade follows the highest band with any time, from 5 for the top band
                    // down to 1 when only the lowest or no band has time; gradeFactor shrinks with
                    // it.
                    if (maxZoneTime != 0) {
                        trainGrade = 5;
                        gradeFactor = 0.4;
                    } else if (noZoneTime != 0) {
                        trainGrade = 4;
                        gradeFactor = 0.4 * 0.9;
                    } else if (haveTime != 0) {
                        trainGrade = 3;
                        gradeFactor = 0.4 * 0.8;
                    } else if (hiitTime != 0) {
                        trainGrade = 2;
                        gradeFactor = 0.4 * 0.7;
                    } else {
                        trainGrade = 1;
                        gradeFactor = 0.4 * 0.4;
                    }
                    double durationScore = SportDataUploader.calcMileage(sportSeconds, "4", 0.3);
                    // Heart sessions weight the two uploader scores 0.3 and 0.3 and add
                    // gradeFactor; the sum is scaled by 5.
                    sportLevel = (SportDataUploader.calcCalorie(spm, "4", 0.3) + durationScore + gradeFactor) * 5;
                } else {
                    trainGrade = 0;
                    // Without heart data the weights are 0.6 and 0.4, no grade factor is added,
                    // and trainPressure simply copies sportLevel.
                    double durationScore = SportDataUploader.calcMileage(sportSeconds, "4", 0.6);
                    sportLevel = (SportDataUploader.calcCalorie(spm, "4", 0.4) + durationScore) * 5;
                    trainPressure = sportLevel;
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }

            if (heartSessionActive) {
                // The third argument is 3 for heart sessions and 0 otherwise, and the joined
                // record lines go into sportHead.
                sportDetailUri = SportDataUploader.buildParamJson(sportCalorie, sportSpeed, 3, 0, 0);
                for (int i = 0; i < sportRecords.size(); i++) {
                    if (i == sportRecords.size() - 1) {
                        // Records are joined with newlines and no trailing newline. Because
                        // sportHead is appended to, it relies on the start button resetting it to
                        // an empty string.
                        sportHead += (sportRecords.get(i));
                    } else {
                        sportHead += (sportRecords.get(i) + "\n");
                    }
                }

            } else {
                sportDetailUri = SportDataUploader.buildParamJson(sportCalorie, sportSpeed, 0, 0, 0);

                // Without a heart session the last field of each record is dropped, so
                // "12.0,20,150,0" becomes "12.0,20,150".
                for (int i = 0; i < sportRecords.size(); i++) {
                    String line = sportRecords.get(i);
                    if (i == sportRecords.size() - 1) {
                        sportHead += (line.substring(0, line.lastIndexOf(',')));
                    } else {
                        sportHead += (line.substring(0, line.lastIndexOf(',')) + "\n");
                    }
                }

            }

            // startTime is converted from milliseconds to seconds to match the end time, which is
            // already in Unix seconds.
            DetailSportBean sportBean = new DetailSportBean(1, "4", getResources().getString(R.string.app_name_e),
                    strokeCount, averageFrequency, sportSeconds,
                    spm,
                    maxStroke, sportHead, averageHeart, maxHeart,
                    detailJson, Double.parseDouble(averageSpeedString),
                    Double.parseDouble(calorieString), trainPressure, trainGrade, sportLevel,
                    0, 0, startTime / 1000, DateUtils.getCurrentUnixSeconds(), sportDetailUri);
            uploadSportRecord(sportBean);
        }
    }

    /**
     * These actions must match what the machine service broadcasts, or bicycleReceiver never
     * fires.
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

    private void cancelSportNotification() {
        // Hides only when the float-ball setting is on, mirroring showSportNotification, and
        // blanks the content.
        if (SettingsStore.getInstance().isFloatBallStatus()) {
            NotificationHelper.getInstance().hide();
            NotificationHelper.getInstance().updateContent("");
        }
    }

    private void initBLE() {
        // The stored address must have at least six colon-separated parts, because parts 4 and 5
        // are parsed as hex outside the try block.
        deviceAddress = SettingsStore.getInstance().getBoatBleAdress();
        userPosA = Integer.parseInt(NumberBaseUtils.convertToDecimal(deviceAddress.split(":")[4], 16));
        userPosB = Integer.parseInt(NumberBaseUtils.convertToDecimal(deviceAddress.split(":")[5], 16));
        try {
            // Without BLE support the method returns before binding, creating the handler or
            // registering the receiver.
            if (!getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
                Toast.makeText(this, R.string.ble_not_supported, Toast.LENGTH_SHORT).show();
                return;
            }

            // 打开蓝牙
            BluetoothAdapter.getDefaultAdapter().enable();

            // 绑定蓝牙后台服务
            Intent bleServiceIntent = new Intent(
                    this,
                    BicycleBluetoothService.class);
            // BIND_AUTO_CREATE starts the service if needed; the connect call happens later in
            // bicycleConnection once the binder arrives.
            bindService(bleServiceIntent, bicycleConnection, BIND_AUTO_CREATE);

            /*
             * 获取主线程的handler
             */
            handler = new Handler();
            // The first RSSI poll runs 200 ms after setup and then keeps reposting itself.
            handler.postDelayed(bicycleRunnable, 200L);

            // The receiver is registered last. A connect broadcast sent before this point would be
            // missed.
            registerReceiver(bicycleReceiver,
                    makeGattUpdateIntentFilter());
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    private void initView() {
        // The receivers and setters write to these views, so initView must run before initBLE and
        // initHeartBLE.
        startButton = (TextView) findViewById(R.id.btn_start);
        statusText = (TextView) findViewById(R.id.stateText);

        findViewById(R.id.imageNavigation).setOnClickListener(this);
        findViewById(R.id.imageSetting).setOnClickListener(this);
        findViewById(R.id.imageWebMotion).setOnClickListener(this);

        connectIcon = (ImageView) findViewById(R.id.imageConnect);

        navigationIcon = (ImageView) findViewById(R.id.imageNavigation);
        connectIcon.setOnClickListener(this);
        speedText = (TextView) findViewById(R.id.speedText);
        speedText = (TextView) findViewById(R.id.speedText);
        timeText = (TextView) findViewById(R.id.time);
        distanceText = (TextView) findViewById(R.id.distanceText);
        calorieText = (TextView) findViewById(R.id.calorieText);
        heartRateText = (TextView) findViewById(R.id.heartRateText);
        strokeCountText = (TextView) findViewById(R.id.strokeCountText);
        paceText = (TextView) findViewById(R.id.paceText);
        cadenceText = (TextView) findViewById(R.id.cadenceText);
        rpmText = (TextView) findViewById(R.id.rpmText);

        startButton.setOnClickListener(this);

        // A custom font from the app's assets is applied to all numeric labels.
        typeface = Typeface.createFromAsset(getAssets(),
                "fonts/Eurostile-ExtendedTwo.otf");
        speedText.setTypeface(typeface);
        timeText.setTypeface(typeface);
        distanceText.setTypeface(typeface);
        calorieText.setTypeface(typeface);
        heartRateText.setTypeface(typeface);
        strokeCountText.setTypeface(typeface);
        rpmText.setTypeface(typeface);
        cadenceText.setTypeface(typeface);
        paceText.setTypeface(typeface);
        calorieIcon = (ImageView) findViewById(R.id.calorieIcon);
        speedIcon = (ImageView) findViewById(R.id.speedIcon);

        backgroundIcon = (ImageView) findViewById(R.id.backgroundIcon);

        // The frame animation set as the background is started when a session begins and stopped
        // in stopSport.
        connectAnimation = (AnimationDrawable) getResources().getDrawable(R.drawable.animator);

        backgroundIcon.setBackgroundDrawable(connectAnimation);
        // Labels start at zero values; setSpeed and setCount also pick the lowest speed and count
        // icons.
        setTime("00:00");
        setCalorie("0");
        setDistance("0.00");
        setHeartRateText("-");
        setCount("0");
        setSpeed("0.0");
        setRpm("0.0");
        setCadence("0.0");
        setPace("0.0");
        setSpeed("0.0");

        // 2秒内连续点击5次显示调试信息
        speedText.setOnClickListener(new View.OnClickListener() {
            // Holds the times of the last five taps on the speed label.
            long[] mHits = new long[5];

            @Override
            public void onClick(View v) {
                // Each tap shifts out the oldest time. If the oldest of five falls within 2000 ms,
                // the four debug counters are shown; taps at 0, 300, 600, 900 and 1200 ms qualify.
                System.arraycopy(mHits, 1, mHits, 0, mHits.length - 1);
                mHits[mHits.length - 1] = SystemClock.uptimeMillis();
                if (mHits[0] >= (SystemClock.uptimeMillis() - 2000)) {
                    int length = mHits.length;
                    Toast.makeText(BoatBleActivity.this, debugCountD + "   " + debugCountC + "    " + debugCountB + "   " + debugCountA, Toast.LENGTH_SHORT).show();
                }
            }
        });

    }

    private void stopSport() {
        // Order matters: the state drops to idle so packets stop being decoded, then the result is
        // computed from the still-intact counters, and only then does resetSportData zero them.
        connectAnimation.stop();
        cancelSportNotification();
        sportState = 0;
        sendCommand(stopCommand);
        startButton.setText(getResources().getString(R.string.start));
        startButton.setBackgroundResource(R.drawable.start_bg);
        calculateSportResult();
        resetSportData();
    }

    /**
     * The value is drawn at 40sp and the trailing "km/h" at 15sp. For "3.4" the text is "3.4km/h",
     * with the first 3 characters large.
     */
    public void setSpeed(String temp) {
        SpannableString spannableString = new SpannableString(temp + "km/h");
        spannableString.setSpan(new AbsoluteSizeSpan(40, true), 0, spannableString.length() - 4, Spannable.SPAN_INCLUSIVE_INCLUSIVE);
        spannableString.setSpan(new AbsoluteSizeSpan(15, true), spannableString.length() - 4, spannableString.length(), Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
        speedText.setText(spannableString);

        // The speed icon steps every 2 km/h, from v1 below 2 to v10 at 18 or more; 3.4 selects v2.
        // The input must parse as a number.
        double speed = Double.valueOf(temp);
        if (speed < 2) {
            speedIcon.setImageResource(R.drawable.v1);
        } else if (speed < 4) {
            speedIcon.setImageResource(R.drawable.v2);
        } else if (speed < 6) {
            speedIcon.setImageResource(R.drawable.v3);
        } else if (speed < 8) {
            speedIcon.setImageResource(R.drawable.v4);
        } else if (speed < 10) {
            speedIcon.setImageResource(R.drawable.v5);
        } else if (speed < 12) {
            speedIcon.setImageResource(R.drawable.v6);
        } else if (speed < 14) {
            speedIcon.setImageResource(R.drawable.v7);
        } else if (speed < 16) {
            speedIcon.setImageResource(R.drawable.v8);
        } else if (speed < 18) {
            speedIcon.setImageResource(R.drawable.v9);
        } else {
            speedIcon.setImageResource(R.drawable.v10);
        }
    }

    public void setTime(String temp) {
        SpannableString spannableString = new SpannableString(temp);
        // The whole time string, such as "02:05", is drawn at 20sp.
        spannableString.setSpan(new AbsoluteSizeSpan(20, true), 0, spannableString.length(), Spannable.SPAN_INCLUSIVE_INCLUSIVE);
        timeText.setText(spannableString);
    }

    public void showOverspeedDialog() {
        // Not cancellable, so the user must press the single button, which opens a web page and
        // finishes the activity.
        AlertDialog.Builder alterDialog = new AlertDialog.Builder(this);
        alterDialog.setTitle(getString(R.string.warning_title));
        alterDialog.setMessage("经划船助手检测，您的划船浆频过快，已超过正常范围（正常浆频在15-45之间），为了您的更好的体验，您可以：" +
                "\n1.前往我的->设置->划船机设置，调整相关参数，直至您的运动浆频在正常范围内。\n2.您可以前往APP商城，详细了解划船机专用手柄，获得更加精准的数据分析。"
        );
        alterDialog.setCancelable(false);
        alterDialog.setPositiveButton(getString(R.string.sure), new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                AppUtils.openWebLink(BoatBleActivity.this, "https://shop.example/item.htm?id=000000");
                finish();
            }
        });
        overspeedDialog = alterDialog.create();
        overspeedDialog.show();
    }

    /**
     * Builds the summary JSON and sends it off the main thread. It reports back only through
     * resultHandler messages, so the UI is touched on the main thread.
     */
    public void uploadSportRecord(final DetailSportBean sportBean) {

        new Thread(new Runnable() {
            @Override
            public void run() {

                JSONObject msg = new JSONObject();
                try {
                    msg.put("accountId", SettingsStore.getInstance().getAccountId());
                    msg.put("plat", sportBean.getPlat());
                    msg.put("equipType", sportBean.getEquipType());
                    msg.put("deviceName", sportBean.getDeviceName());
                    msg.put("motionCount", sportBean.getMotionCount());
                    msg.put("averageSpeed", sportBean.getAverageSpeed());
                    msg.put("sumDuration", sportBean.getSumDuration());
                    msg.put("averageFrequency", sportBean.getAverageFrequency());
                    msg.put("maxFrequency", sportBean.getMaxFrequency());
                    String sportDetailUri = sportBean.getRecordDataFileUri();

                    // The server field receives the joined sample lines, a newline, then the
                    // parameter JSON built in calculateSportResult.
                    msg.put("recordDataFileUri", sportBean.getHead() + "\n" + sportDetailUri);
                    msg.put("averageHeart", sportBean.getAverageHeart());
                    msg.put("maxHeart", sportBean.getMaxHeart());
                    msg.put("heartParam", sportBean.getHeartParam());
                    msg.put("sumMileage", sportBean.getSumMileage());
                    msg.put("sumCalorie", sportBean.getSumCalorie());
                    msg.put("trainPressure", sportBean.getTrainPressure());
                    msg.put("trainGrade", sportBean.getTrainGrade());
                    msg.put("sportLevel", sportBean.getSportLevel());
                    msg.put("averagePull", sportBean.getAveragePull());
                    msg.put("maxpull", sportBean.getMaxpull());
                    msg.put("startDate", sportBean.getStartDate());
                    msg.put("endDate", sportBean.getEndDate());
                    msg.put("nickName", SettingsStore.getInstance().getNickname());
                    msg.put("imgUrl", AvatarUtils.getAvatarUrl());

                    // Share text built from stroke count, formatted duration and calorie value,
                    // used by the share page if the upload succeeds.
                    shareContent = "我正在使用【" + getResources().getString(R.string.app_name)
                            + "】：本次运动了" + sportBean.getMotionCount() + "桨，用时"
                            + DateUtils.formatDurationChinese(sportBean.getSumDuration())
                            + "，总共消耗了" + AppUtils.oneDecimalFormat.format(sportBean.getSumCalorie()) + "大卡";

                    // Sessions with at least 100 strokes enable the one-key send option on the
                    // share page.
                    if (sportBean.getMotionCount() >= 100) {
                        oneKeySend = true;
                    }
                    DebugLog.log("@@@@@@@@@3333333   " + msg);
                    // A null result is treated like a failure below.
                    String result = ApiClient.putJson(ApiUrls.MOTION_DATA_URL, msg);
                    DebugLog.log("@@@@@@@@@   " + result);
                    String rCode = "";
                    if (result != null) {
                        JSONObject j = new JSONObject(result);

                        // Only rCode 0 counts as success; a missing rCode reads as 0 through
                        // optInt.
                        rCode = j.optInt("rCode") + "";
                        if (rCode.equals("0")) {
                            shareUrl = j.optString("url");
                            resultHandler.sendEmptyMessage(1);
                        } else {
                            resultHandler.sendEmptyMessage(0);
                            // On failure the payload is kept in settings, so it survives the
                            // activity closing.
                            SettingsStore.getInstance().setDetailSportData(msg.toString());
                        }
                    } else {
                        resultHandler.sendEmptyMessage(0);
                        SettingsStore.getInstance().setDetailSportData(msg.toString());
                    }
                } catch (Exception e) {
                    // Any exception, including bad JSON in the reply, closes the screen and stores
                    // whatever payload was built so far.
                    resultHandler.sendEmptyMessage(0);
                    SettingsStore.getInstance().setDetailSportData(msg.toString());
                }

            }
        }).start();
    }

    /*
     * 连接特定设备
     */
    public void connectDevice() {
        // Only the machine connect depends on the flag; the heart connect is attempted on every
        // call. A null service is caught here and just printed.
        if (!bicycleConnected)
            try {
                if (deviceAddress != null)
                    bicycleService.connect(deviceAddress);

            } catch (Exception e) {
                e.printStackTrace();
            }
        connectHeartDevice();
    }

    public void connectHeartDevice() {
        try {
            // Exceptions, for example from a null heartService, are printed and ignored.
            if (heartAddress != null)
                heartService.connect(heartAddress);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void destoryHeartBlueToothService() {
        try {
            // Steps run in order inside one try: if one throws, the rest are skipped, and the
            // static reference and address keep their values.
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
     * Returns true when every character is 0-9, a-f or A-F; an empty string also returns true.
     * sendCommand uses it to check each byte pair.
     */
    public boolean is_hex_char(String s) {
        int i = 0;
        for (i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if ((c < '0' || c > '9') && (c < 'a' || c > 'f') && (c < 'A' || c > 'F'))
                return false;
        }
        return true;
    }

    public void destroyBlueToothService() {
        try {
            // Same order and all-or-nothing try as the heart version: disconnect, unregister,
            // unbind, then clear the shared references.
            unConnectDevice();
            unregisterReceiver(bicycleReceiver);
            unbindService(bicycleConnection);
            bicycleService = null;
            deviceAddress = null;
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void showQuitDialog() {
        new AlertDialogHelper(
                this, "",
                getString(R.string.quitSulg),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The first listener ends the session, so the result is computed and may
                        // be uploaded, then hides the notification and closes the screen.
                        stopSport();
                        cancelSportNotification();
                        finish();
                    }
                },
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        try {
                            // The second listener writes true into the mShowing field declared in
                            // the dialog's superclass through reflection; any failure is printed
                            // and ignored.
                            Field field = dialog.getClass().getSuperclass().getDeclaredField("mShowing");
                            field.setAccessible(true);
                            field.set(dialog, true);

                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }).show();
    }

    public void recordSportSample() {
        // Once the rate exceeds 50 the session counts as a heart session for the rest of its life;
        // nothing resets this flag.
        if (heartRate > 50 && !heartSessionActive) {
            heartSessionActive = true;
        }

        // No sample is taken before the timer has counted at least one second with strokes.
        if (sportSeconds > 0) {
            // Both times are in seconds: total since startTime, and the gap since the previous
            // sample, which then becomes the new reference.
            double tempAllTime = (DateUtils.getCurrentMillis() - startTime) * 0.001f;
            double tempTime = (DateUtils.getCurrentMillis() - lastSampleTime) * 0.001f;
            lastSampleTime = DateUtils.getCurrentMillis();
            DebugLog.log("WWWWWEEEEEEEEEEEE  44444  tempAllTime: " + tempAllTime + "   tempTime: " + tempTime + "   ");
            lastStroke = strokeCount;
            if (currentStroke > maxStroke)
                maxStroke = currentStroke;
            // For 12.04 s elapsed, 20 current strokes, 150 total and no heart rate, this appends
            // "12.0,20,150,0".
            sportRecords.add(decimalFormat.format(tempAllTime) + "," + currentStroke + "," + strokeCount + "," + heartRate);

            if (heartSessionActive) {
                DebugLog.log("EEEEEEEEEEEE666666  maxHeart: " + maxHeart + ",实时heart：" + heartRate);
                if (heartRate > maxHeart)
                    maxHeart = heartRate;
                DebugLog.log("EEEEEEEEEEEE666666  maxFrequency: " + maxStroke + "," + (strokeCount - lastStroke));
                // Zero readings are left out of the average: after 70 and 80 it is 75, and a later
                // 0 leaves it at 75.
                if (heartRate > 0) {
                    heartSum += heartRate;
                    heartSamples++;
                    averageHeart = (int) (heartSum / heartSamples);
                }
                // 按最大心率的百分比累计各心率区间的时间
                if (heartRate > (double) maxHeartRate * 0.5 && heartRate <= (double) maxHeartRate * 0.6) {
                    // With maxHeartRate 160, the bands are (80,96], (96,112], (112,128], (128,144]
                    // and (144,160]. Gaps at 80 bpm or below, or above 160, are credited to no
                    // band.
                    warmUpTime += tempTime;

                } else if (heartRate > (double) maxHeartRate * 0.6 && heartRate <= (double) maxHeartRate * 0.7) {
                    hiitTime += tempTime;

                } else if (heartRate > (double) maxHeartRate * 0.7 && heartRate <= (double) maxHeartRate * 0.8) {
                    haveTime += tempTime;

                } else if (heartRate > (double) maxHeartRate * 0.8 && heartRate <= (double) maxHeartRate * 0.9) {
                    noZoneTime += tempTime;

                } else if (heartRate > (double) maxHeartRate * 0.9 && heartRate <= (double) maxHeartRate * 1.0) {
                    maxZoneTime += tempTime;
                }
            }

        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.imageSetting: {
                if (sportState == 1) {
                    showQuitDialog();
                } else {
                    finish();
                }
                break;
            }
            case R.id.imageConnect: {

                // After the first qualifying packet sets dataState to -1, the connect icon no
                // longer triggers connect attempts.
                if (dataState == 0) {
                    connectDevice();
                }
                break;
            }
            case R.id.imageWebMotion: {

                startActivity(new Intent(this, LiveActivity.class));

                break;
            }
            case R.id.imageNavigation: {
                startActivity(new Intent(this, NavigationActivity.class));
                break;
            }
            case R.id.btn_start: {
                // Rapid repeat taps are rejected with a toast before any state change.
                if (ClickGuard.isFastClick()) {
                    AppUtils.showToastThrottled(getResources().getString(R.string.error_do_noting));
                    return;
                }
                // Without a connection the tap only tries to connect; a later tap is needed to
                // start.
                if (!bicycleConnected) {
                    connectDevice();
                    AppUtils.showToastThrottled(getResources().getString(R.string.text_search_device));
                    break;
                }
                if (sportState == 0) {
                    connectAnimation.start();
                    startButton.setText(getResources().getString(R.string.pause));
                    startButton.setBackgroundResource(R.drawable.pause_bg);
                    // A new session clears the counters, records and sportHead before switching to
                    // state 1, so the first packet starts fresh.
                    sportSeconds = 0;
                    sportRecords.clear();
                    sportHead = "";
                    sportState = 1;
                    // The stop command sets commandPending, so the first packets of the session
                    // resend it until the counter reads below 100 or the echo arrives.
                    sendCommand(stopCommand);
                    earphoneSportTime();
                    showSportNotification();
                } else {
                    stopSport();
                }
                break;

            }
            default:
                break;
        }
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Keeps the screen on, full screen, and without a title bar; requestWindowFeature is
        // called before setContentView, as Android requires.
        getWindow().setFlags(
                WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON,
                WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        AppUtils.hideNavigationBar(this);   //隐藏底部虚拟按键
        setContentView(R.layout.activity_main_share);

        sessionHelper = new SportDataDao();
        // initView, initBLE, then initHeartBLE, an order both the receivers and the handler
        // sharing depend on.
        initView();
        initBLE();
        initHeartBLE();

        maxHeartRate = AvatarUtils.getAvatarSize();
        gearType = SettingsStore.getInstance().getBoatNum();
        // Examples of the mapping: -1 gives wheel 0.25 and gear 1; -3 gives 6 and 6; -4 gives 1
        // and 4; any other number n gives n and 2n, so 3 gives 3 and 6.
        if (gearType == -1) {
            wheelFactor = 0.25f;
            gearFactor = 1;
        } else if (gearType == -2) {
            wheelFactor = 1;
            gearFactor = 1;
        } else if (gearType == -3) {
            wheelFactor = 6;
            gearFactor = 6;
        } else if (gearType == -4) {
            wheelFactor = 1;
            gearFactor = 4;
        } else {
            wheelFactor = gearType;
            gearFactor = gearType * 2;
        }

    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // stopSport runs even when idle. It then finds too little data to upload and just resets,
        // before callbacks are removed and the services are released.
        stopSport();
        // Clearing every callback here ends both 200 ms RSSI chains and any pending write retry.
        if (handler != null)
            handler.removeCallbacksAndMessages(null);
        destroyBlueToothService();
        destoryHeartBlueToothService();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (sportState == 1) {
                showQuitDialog();
            } else {
                finish();
            }
            // Back is always consumed here, so the default finish never runs through the
            // superclass.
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
        // On return, the button and the notification are brought back in line with sportState:
        // pause look while running, start look and no notification while idle.
        if (sportState == 1) {
            startButton.setText(getResources().getString(R.string.pause));
            startButton.setBackgroundResource(R.drawable.pause_bg);

            if (NotificationHelper.getInstance().showing)
                showSportNotification();
        } else {
            startButton.setText(getResources().getString(R.string.start));
            startButton.setBackgroundResource(R.drawable.start_bg);
            cancelSportNotification();
        }
    }

    public void setRpm(String temp) {
        rpmText.setText(temp);
    }

    /**
     * Silently does nothing when disconnected, when no write characteristic is known, or for an
     * empty command.
     */
    public void sendCommand(String command) {
        if (!bicycleConnected)
            return;
        if (bicycleWriteCharacteristic != null) {
            if (command.length() == 0)
                return;
            if (useHexCommand == false) {
                // 每3个字符（两位十六进制加空格）为一个字节
                int byteNum = command.length() / 3;
                if (command.length() % 3 != 0)
                    byteNum += 1;
                // "A5 55 01 5A" has 11 characters: 11 / 3 = 3 with a remainder, so 4 bytes, read
                // at offsets 0, 3, 6 and 9 as 0xA5, 0x55, 0x01 and 0x5A.
                byte[] b = new byte[byteNum];
                int i = 0;
                int j = 0;
                while (i < command.length()) {
                    String s = command.substring(i, i + 2 > command.length() ? command.length() : i + 2);
                    // A pair that is not hex aborts the whole command before any write, and
                    // commandPending is not set.
                    if (!is_hex_char(s)) {
                        return;
                    }
                    if (j >= byteNum) {
                        break;
                    }
                    b[j] = (byte) Integer.parseInt(s, 16);
                    i += 3;
                    j++;
                }

                if (bicycleWriteCharacteristic != null) {
                    // A write that reports failure is retried after 100 ms by posting sendCommand
                    // again to the handler. This repeats until the write succeeds or
                    // bicycleService is null, without blocking the calling thread.
                    if (bicycleService != null && !bicycleService.writeCharacteristicWithResult(
                            bicycleWriteCharacteristic, b, "")) {
                        final String retryCommand = command;
                        handler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                sendCommand(retryCommand);
                            }
                        }, 100);
                    }
                }
            } else {
                // In the raw mode the characters themselves are written as bytes in the platform
                // default charset, with no parsing or retry.
                byte[] data = new byte[command.length()];
                data = command.getBytes();
                bicycleService.writeCharacteristic(bicycleWriteCharacteristic,
                        data);
            }
        }
        // Reached after a write, or when no write characteristic exists yet, so a stop command
        // marks commandPending even if nothing was sent.
        if (command.contains(stopCommand))
            commandPending = true;
    }

    public void setCadence(String temp) {
        cadenceText.setText(temp);
    }

    public void setPace(String temp) {
        paceText.setText(temp);
    }

    /*
     * 断开连接
     */
    public void unConnectDevice() {
        try {
            // Disconnects and then closes the GATT. A null service throws, and that exception is
            // printed.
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
     * Value at 20sp and "bpm" at 15sp. A reset shows "-bpm".
     */
    public void setHeartRateText(String temp) {
        SpannableString spannableString = new SpannableString(temp
                + "bpm");
        spannableString.setSpan(new AbsoluteSizeSpan(20, true), 0,
                spannableString.length() - 3, Spannable.SPAN_INCLUSIVE_INCLUSIVE);
        spannableString.setSpan(new AbsoluteSizeSpan(15, true),
                spannableString.length() - 3, spannableString.length(),
                Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
        heartRateText.setText(spannableString);
    }

    public void setDistance(String distance) {
        // Value at 20sp and "km" at 15sp; for example "0.94km".
        SpannableString spannableString = new SpannableString(distance + "km");
        spannableString.setSpan(new AbsoluteSizeSpan(20, true), 0, spannableString.length() - 2, Spannable.SPAN_INCLUSIVE_INCLUSIVE);
        spannableString.setSpan(new AbsoluteSizeSpan(15, true), spannableString.length() - 2, spannableString.length(), Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
        distanceText.setText(spannableString);
    }

    public void setHeart(int heart) {
        // Strap connected with a non-zero value: the strap wins only when the heart-level setting
        // is on, otherwise the machine byte is used. Strap connected but 0: 0 is shown. Strap not
        // connected: the machine byte is shown.
        if (heartValue != 0 && heartConnected) {
            if (SettingsStore.getInstance().isShowHeartLevel()) {
                heartRate = heartValue;
            } else {
                heartRate = heart;
            }
        } else if (heartConnected) {
            heartRate = heartValue;
        } else {
            heartRate = heart;
        }
        setHeartRateText(heartRate + "");
    }

    public void setCalorie(String calorie) {
        // Value at 20sp and "kcal" at 15sp.
        SpannableString spannableString = new SpannableString(calorie + "kcal");
        spannableString.setSpan(new AbsoluteSizeSpan(20, true), 0, spannableString.length() - 4, Spannable.SPAN_INCLUSIVE_INCLUSIVE);
        spannableString.setSpan(new AbsoluteSizeSpan(15, true), spannableString.length() - 4, spannableString.length(), Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
        calorieText.setText(spannableString);
    }

    public void setCount(String temp) {
        strokeCountText.setText(temp);
        // The label takes the string as given, but the icon needs an integer. The icon steps every
        // 6, so 25 selects c5 and 54 or more selects c10.
        int count = Integer.valueOf(temp);
        if (count < 6) {
            calorieIcon.setImageResource(R.drawable.c1);
        } else if (count < 12) {
            calorieIcon.setImageResource(R.drawable.c2);
        } else if (count < 18) {
            calorieIcon.setImageResource(R.drawable.c3);
        } else if (count < 24) {
            calorieIcon.setImageResource(R.drawable.c4);
        } else if (count < 30) {
            calorieIcon.setImageResource(R.drawable.c5);
        } else if (count < 36) {
            calorieIcon.setImageResource(R.drawable.c6);
        } else if (count < 42) {
            calorieIcon.setImageResource(R.drawable.c7);
        } else if (count < 48) {
            calorieIcon.setImageResource(R.drawable.c8);
        } else if (count < 54) {
            calorieIcon.setImageResource(R.drawable.c9);
        } else {
            calorieIcon.setImageResource(R.drawable.c10);
        }
    }

    /**
     * Running stroke total from the packets; it gates the result upload (more than 20) and the
     * pending-stop loop (below 100).
     */
    int strokeCount = 0;

    private class SportTimerTask extends TimerTask {
        @Override
        public void run() {
            // Each tick runs on the Timer thread and posts its work to the UI thread, so counters
            // and labels change only on the main thread.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // Time counts only while the last packet reported a non-zero stroke value, so
                    // the clock stands still when rowing stops.
                    if (currentStroke != 0)
                        sportSeconds++;

                    // Minutes and seconds come from integer division: 125 seconds gives 2 and 5,
                    // each passed through the AppUtils padding helpers and joined with a colon.
                    setTime(AppUtils.padLong(sportSeconds / 60) + ":" + AppUtils.padInt(sportSeconds % 60));
                    if (randomSeconds == -1 && sportSeconds == randomSeconds) {
                        unConnectDevice();
                    }
                }
            });
        }
    }

}
