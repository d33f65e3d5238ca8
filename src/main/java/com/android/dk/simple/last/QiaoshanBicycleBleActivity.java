/*
 * Runs one exercise-bike session over Bluetooth LE, with an optional heart-rate strap, and shows
 * the live values on screen. onCreate builds the views first, because the receivers and
 * sendCommand write to them. It then binds the bike and heart services and registers a broadcast
 * receiver for each. On service discovery the code picks out the notify and write characteristics.
 * While state is 1, each bike frame is parsed by dataProcess, which updates the fields and appends
 * one record through accumulateHeartZone. Stopping runs saveSportRecord before resetSport, so the
 * record is built from the session values before they are zeroed. The upload then runs on a worker
 * thread that reports back through resultHandler.
 */
package com.android.dk.simple.last;

import com.android.dk.simple.R;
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
import android.view.animation.RotateAnimation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.Nullable;

import com.android.dk.simple.BaseAppcompatActivity;
import com.android.dk.simple.activity.DetailWebSportActivity;
import com.android.dk.simple.activity.LiveActivity;
import com.android.dk.simple.activity.NavigationActivity;
import com.android.dk.simple.bean.DetailSportBean;
import com.android.dk.simple.ble.BicycleBluetoothService;
import com.android.dk.simple.ble.HeartBluetoothService;

import app.database.SettingsStore;
import app.database.SportDataDao;
import app.dialog.AlertDialogHelper;
import gatt.BicycleUuidNames;
import gatt.HeartGattUuids;
import app.net.ApiClient;
import app.net.ApiUrls;
import notification.NotificationHelper;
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
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONException;
import org.json.JSONObject;

import sport.SportDataUploader;

/**
 * Most session values are plain fields written by the receivers on the main thread. A few (urlStr,
 * shareContent, detailOhKey) are written on the upload thread and read only after resultHandler
 * receives that thread's message.
 */
@SuppressLint("NewApi")
public class QiaoshanBicycleBleActivity extends BaseAppcompatActivity implements View.OnClickListener {
    /**
     * Static, so it outlives this instance. It is set in bicycleConnection.onServiceConnected and
     * cleared on service disconnect and in destroyBicycleService. Several methods dereference it
     * inside try blocks, so a null here ends up as a logged exception.
     */
    public static BicycleBluetoothService bicycleService;

    /**
     * Static heart-strap service, set and cleared the same way as bicycleService, through
     * heartServiceConnection and destoryHeartBlueToothService.
     */
    public static HeartBluetoothService heartService;
    /**
     * Set in displayGattServices when a notify-capable characteristic matches one of the two bike
     * notify UUIDs. Notifications are enabled on it at the same moment.
     */
    private BluetoothGattCharacteristic notifyCharacteristic;
    /**
     * sendCommand returns without writing while this is null. Commands issued before the first
     * service discovery are therefore dropped, not queued.
     */
    private BluetoothGattCharacteristic writeCharacteristic;
    /**
     * Shared by pollTask, heartPollTask and the sendCommand retries. onDestroy removes all of
     * their callbacks at once.
     */
    public Handler pollHandler;
    /**
     * Read from settings in initBicycleBle before bindService, so onServiceConnected can connect
     * to it. destroyBicycleService sets it back to null.
     */
    public String bicycleAddress;
    ImageView bleIcon;
    ImageView navButton;
    double userWeight;
    double userHeight;
    LinearLayout extraLayout;
    LinearLayout countLayout;
    /**
     * Target needle angle in degrees, from 0 up to 359, computed from speed in updateArcProgress.
     */
    int arcAngle;
    private BluetoothGattCharacteristic heartNotifyCharacteristic;
    private TextView displayView;
    private BluetoothGattCharacteristic heartWriteCharacteristic;
    private TextView distanceTextView;
    private TextView calorieTextView;
    private TextView elapsedTimeTextView;
    private TextView resistanceTextView;
    private TextView cadenceTextView;
    private TextView heartRateTextView;
    private TextView mode;
    private TextView actionNotice;
    private TextView countTextView;
    private TextView extraViewTextView;
    private SportDataDao sportDataDao;
    private SportTimerTask sportTimerTask;
    /**
     * Raw 16-bit value from frame bytes 5 and 6. saveSportRecord needs it above 20 to save
     * anything, and uploadSportRecord flags values of 500 or more.
     */
    int resistance;
    /**
     * Elapsed session seconds, taken from the frame (minutes times 60 plus seconds) and not
     * counted locally.
     */
    private int seconds;
    private Timer sportTimer;
    private Typeface digtalTypeface;
    ImageView needle;
    public BluetoothAdapter bluetoothAdapter;
    JSONObject zoneJson;
    /**
     * The pattern forces at least one integer digit and exactly one decimal. For example, 0.04
     * becomes "0.0" and 12.345 becomes "12.3".
     */
    DecimalFormat oneDecimalFormat = new DecimalFormat("#####0.0");
    /**
     * The distance, calories, heart and cadence strings hold the last display values.
     * saveSportRecord parses distance and calories back with Double.parseDouble, so they must stay
     * numeric text.
     */
    String distance = "0.00";
    String calories = "0";
    String heartRate = "0";
    String cadence = "0";
    String speed = "0.0";
    /**
     * One inner list per discovered service, in the order getServices returned them. It is
     * replaced on every discovery.
     */
    private ArrayList<ArrayList<BluetoothGattCharacteristic>> bicycleCharacteristics = new ArrayList<>();
    public boolean bicycleConnected = false;
    private final String NAME_KEY = "NAME";
    private final String UUID_KEY = "UUID";
    public final String START_COMMAND = "A5 55 01 5A";

    /**
     * The start branch of onClick, resetSport, stopSport and the connect broadcast send a string
     * literal with this same text instead of reading this field. Changing the field alone does not
     * change what is sent.
     */
    public final String STOP_COMMAND = "BF BA 05 00 FB";
    /**
     * 0 means idle and 1 means a session is running. onClick sets it to 1 and stopSport(true) sets
     * it back to 0. It gates frame parsing, the back key, the exit dialog and what onResume shows.
     */
    private int state = 0;
    /**
     * When false, sendCommand reads the command as space-separated hex bytes. When true, it sends
     * the string's own bytes.
     */
    boolean rawMode = false;

    /**
     * Connects as soon as the binder arrives. initialize() is called first so the service is ready
     * before connect.
     */
    private ServiceConnection bicycleConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            (bicycleService = ((BicycleBluetoothService.BicycleBinder) iBinder).getService()).initialize();
            bicycleService.connect(QiaoshanBicycleBleActivity.this.bicycleAddress);
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            bicycleService = null;
        }
    };
    private BroadcastReceiver bicycleReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // If services have not been discovered yet in this activity, writeCharacteristic is
            // null and the sendCommand below returns without writing.
            if ("com.ant.bluetooth.bicycle.ACTION_GATT_CONNECTED".equals(action)) {
                QiaoshanBicycleBleActivity.this.bicycleConnected = true;
                QiaoshanBicycleBleActivity.this.bleIcon.setImageResource(2131165412);
                QiaoshanBicycleBleActivity.this.actionNotice.setText("");
                QiaoshanBicycleBleActivity.this.sendCommand("BF BA 05 00 FB");
                DebugLog.log(QiaoshanBicycleBleActivity.this.bicycleConnected + " ble   186186  isStart: ");
            } else if ("com.ant.bluetooth.bicycle.ACTION_GATT_DISCONNECTED".equals(action)) {
                // A dropped link ends the session: stopSport(true) saves and uploads whatever was
                // recorded, then resets the display. Only after that does the code try to switch
                // the adapter back on.
                QiaoshanBicycleBleActivity.this.bicycleConnected = false;
                QiaoshanBicycleBleActivity.this.actionNotice.setText(QiaoshanBicycleBleActivity.this.getResources().getString(2131492930));
                QiaoshanBicycleBleActivity.this.bleIcon.setImageResource(2131165420);
                QiaoshanBicycleBleActivity.this.stopSport(true);
                try {
                    // Any failure while getting or enabling the adapter is only logged, and the
                    // rest of the disconnect handling has already run.
                    BluetoothManager bluetoothManager = (BluetoothManager) QiaoshanBicycleBleActivity.this.getSystemService(Context.BLUETOOTH_SERVICE);
                    QiaoshanBicycleBleActivity.this.bluetoothAdapter = bluetoothManager.getAdapter();
                    if (!QiaoshanBicycleBleActivity.this.bluetoothAdapter.isEnabled())
                        QiaoshanBicycleBleActivity.this.bluetoothAdapter.enable();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else if ("com.ant.bluetooth.bicycle.ACTION_GATT_SERVICES_DISCOVERED".equals(action)) {
                try {
                    // bicycleService is used without a null check. A missing service or any
                    // failure inside discovery ends up in the catch and leaves the old
                    // characteristic fields as they were.
                    QiaoshanBicycleBleActivity.this.displayGattServices(bicycleService.getServices());
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else if ("com.ant.bluetooth.bicycle.ACTION_DATA_AVAILABLE".equals(action)) {
                // A data broadcast marks the bike connected even if no connect broadcast was seen.
                // Frames are parsed only while state is 1, so data received while idle is
                // discarded.
                QiaoshanBicycleBleActivity.this.bicycleConnected = true;
                if (QiaoshanBicycleBleActivity.this.state == 1)
                    QiaoshanBicycleBleActivity.this.dataProcess(intent);
            }
        }
    };
    double reservedValue = 0.0;
    /**
     * Decimal text of frame bytes 16 and 17 read as one 16-bit value. The extra row is shown only
     * when it parses as non-zero.
     */
    String extraCode = "0";
    /**
     * Reads the bike RSSI every 200 ms and reposts itself even when the service is null. The loop
     * stops only when onDestroy clears pollHandler.
     */
    Runnable pollTask = new Runnable() {
        @Override
        public void run() {
            BicycleBluetoothService service = bicycleService;
            if (service != null)
                service.readRssi();
            pollHandler.postDelayed(this, 200L);
        }
    };
    /**
     * Start angle for the next needle rotation. It is set to the previous arcAngle, so each
     * animation begins where the last one ended.
     */
    int animAngle = 0;
    /**
     * Connects only when a heart address is present. heartAddress is loaded from settings in
     * initHeartBLE before bindService is called.
     */
    private ServiceConnection heartServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            (heartService = ((HeartBluetoothService.HeartBinder) iBinder).getService()).initialize();
            String address = QiaoshanBicycleBleActivity.this.heartAddress;
            if (address != null)
                heartService.connect(address);
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            heartService = null;
        }
    };
    /**
     * Keeps heartConnected and heartBeatRate current. The strap value is only displayed when
     * setHeartRate runs on the next bike frame.
     */
    private BroadcastReceiver heartBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.bluetooth.yej.heart.ACTION_GATT_CONNECTED".equals(action))
                heartConnected = true;
            else if ("com.bluetooth.yej.heart.ACTION_GATT_DISCONNECTED".equals(action))
                heartConnected = false;
            else if ("com.bluetooth.yej.heart.ACTION_GATT_SERVICES_DISCOVERED".equals(action)) {
                try {
                    QiaoshanBicycleBleActivity.this.displayHeartGattServices(heartService.getServices());
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else if ("com.bluetooth.yej.heart.ACTION_DATA_AVAILABLE".equals(action)) {
                heartConnected = true;
                // The extra must hold a decimal integer, optionally padded with whitespace. It is
                // stored as the raw strap reading.
                String heartRate = intent.getStringExtra("com.bluetooth.yej.heart.EXTRA_DATA").trim();
                heartBeatRate = Integer.parseInt(heartRate);
                DebugLog.log("   心率值    " + heartRate);
            }
        }
    };
    /**
     * Last strap reading. 0 means none received yet, which setHeartRate treats differently from a
     * real value.
     */
    int heartBeatRate = 0;
    private ArrayList<ArrayList<BluetoothGattCharacteristic>> heartCharacteristics = new ArrayList<>();
    /**
     * Chooses the heart source in setHeartRate. In saveSportRecord it decides whether zone JSON
     * and heart-based scoring are produced.
     */
    public boolean heartConnected = false;
    /**
     * Same 200 ms RSSI loop as pollTask but for the heart service, running on the same
     * pollHandler.
     */
    Runnable heartPollTask = new Runnable() {
        @Override
        public void run() {
            HeartBluetoothService service = heartService;
            if (service != null)
                service.readRssi();
            pollHandler.postDelayed(this, 200L);
        }
    };
    public String heartAddress = "";
    /**
     * One CSV line per parsed frame once seconds is above zero. It is cleared only when a session
     * starts in onClick, not in resetSport.
     */
    ArrayList<String> recordedSports = new ArrayList<>();
    /**
     * urlStr, shareContent and detailOhKey are filled on the upload thread and read by
     * resultHandler when it handles message 1.
     */
    private String urlStr = "";
    private String shareContent = "";
    private boolean detailOhKey = false;

    /**
     * Created while the activity is constructed on the main thread, so messages from the upload
     * thread run there. 0 simply finishes. 1 opens the detail page with the upload's URL and share
     * text, then finishes.
     */
    Handler resultHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 0:
                    finish();
                    break;
                case 1:
                    startActivity(new Intent(QiaoshanBicycleBleActivity.this, DetailWebSportActivity.class)
                            .putExtra("title", QiaoshanBicycleBleActivity.this.getResources().getString(2131493538))
                            .putExtra("content", QiaoshanBicycleBleActivity.this.shareContent)
                            .putExtra("oneKeySend", QiaoshanBicycleBleActivity.this.detailOhKey)
                            .putExtra("url", QiaoshanBicycleBleActivity.this.urlStr));
                    finish();
                    break;
            }
        }
    };
    /**
     * Latched to true the first time frame byte 15 is non-zero. resetSport does not clear it, so
     * it then selects the five-column record and the extra param variant for the rest of the
     * activity.
     */
    boolean hasExtraData = false;
    /**
     * The heart value actually used for display, zones and records, as chosen by setHeartRate.
     */
    int currentHeartRate = 0;
    /**
     * Latched once currentHeartRate goes above 50 and not cleared by resetSport. Until then, no
     * max, average or zone time is collected, and saved records drop their heart column.
     */
    private boolean heartActive = false;
    /**
     * sumHeart and heartCount give the running integer average. Only non-zero readings are
     * counted.
     */
    long sumHeart = 0L;
    int heartCount = 0;
    /**
     * Time of the previous accumulation, in ms. The gap since then is the time added to the
     * current heart zone.
     */
    long lastRecordTime = 0L;
    /**
     * Seconds spent in each heart zone, from the lowest band (warm-up) to the highest band (max),
     * as bounded in accumulateHeartZone.
     */
    double warmUpSeconds = 0.0;
    double hiit_seconds = 0.0;
    double have_seconds = 0.0;
    double no_seconds = 0.0;
    double max_seconds = 0.0;
    int maxFrequency = 0;
    int averageHeart = 0;
    int maxHeart = 0;
    int trainGrade = 0;
    double averagePull = 0.0;
    double trainPressure = 0.0;
    double trainScore = 0.0;
    int previousResistance = 0;
    /**
     * Replaced in onCreate by AvatarUtils.getAvatarSize(). All zone bounds are fractions of it:
     * with 160, the lowest band is above 80 and up to 96 bpm.
     */
    int maxHeartRate = 160;
    /**
     * Cadence from frame byte 11. It is also tracked as the session maximum in maxFrequency.
     */
    int frequency = 0;
    /**
     * Set by earphoneSportTime when a session starts. It is sent as startDate in seconds by
     * dividing by 1000.
     */
    long sportStartTime = 0L;
    int reservedCount = 0;
    /**
     * params and recorderResult are built in saveSportRecord. recorderResult is appended to and
     * only emptied when a new session starts.
     */
    String params = "";
    String recorderResult = "";
    /**
     * Count value from frame byte 14. It is shown in the count row once non-zero and included as a
     * record column when hasExtraData is set.
     */
    int reckonInt = 0;

    private void dataProcess(Intent intent) {
        // The extra holds the frame as space-separated hex byte tokens.
        String dataStr = intent.getStringExtra("com.ant.bluetooth.bicycle.EXTRA_DATA");
        DebugLog.log("@@@@@@@@@@AAA   " + dataStr);

        String[] dataStrArr = dataStr.split(" ");
        // Frames shorter than 20 tokens are ignored, which keeps the index reads up to 17 below in
        // range. Longer frames with other first bytes are skipped too.
        if (dataStrArr.length < 20) {
            return;
        }

        // Live data frame: every field is a hex byte
        if (dataStr.startsWith("BF 01") || dataStr.startsWith("bf 01")) {
            // Byte 2 is minutes and byte 3 is seconds. For example, "01 1E" gives 1 × 60 + 30 = 90
            // seconds, displayed as minutes and seconds.
            seconds = Integer.parseInt(NumberBaseUtils.convertToDecimal(dataStrArr[2], 16)) * 60 + Integer.parseInt(NumberBaseUtils.convertToDecimal(dataStrArr[3], 16));
            setDurationText(AppUtils.padLong(Integer.parseInt(NumberBaseUtils.convertToDecimal(dataStrArr[2], 16))) + ":" + AppUtils.padInt(Integer.parseInt(NumberBaseUtils.convertToDecimal(dataStrArr[3], 16))));
            // Byte 4 is the bike's own heart reading. setHeartRate may replace it with the strap
            // value.
            setHeartRate(Integer.parseInt(NumberBaseUtils.convertToDecimal(dataStrArr[4], 16)));
            // Bytes 5 and 6 are concatenated before conversion, so they form a big-endian 16-bit
            // value. For example, "01 2C" gives 0x012C = 300.
            resistance = Integer.parseInt(NumberBaseUtils.convertToDecimal(dataStrArr[5] + dataStrArr[6], 16));
            setResistanceText("" + resistance);

            // Bytes 7 and 8 form a 16-bit value in tenths. For example, "00 7B" gives 123 / 10 =
            // 12.3.
            double distanceFloat = Long.parseLong(NumberBaseUtils.convertToDecimal(dataStrArr[7] + dataStrArr[8], 16)) / 10f;
            distance = AppUtils.oneDecimalFormat.format(distanceFloat);
            setDistanceText(distance);

            // Bytes 9 and 10 are read the same way as distance: a 16-bit value in tenths.
            double calorieFloat = Long.parseLong(NumberBaseUtils.convertToDecimal(dataStrArr[9] + dataStrArr[10], 16)) / 10f;
            calories = AppUtils.oneDecimalFormat.format(calorieFloat);
            setCalorieText(calories);

            frequency = Integer.parseInt(NumberBaseUtils.convertToDecimal(dataStrArr[11], 16));
            setCadenceText("" + frequency);

            // Only a non-zero byte sets the flag. A later zero does not clear it.
            if (Integer.parseInt(NumberBaseUtils.convertToDecimal(dataStrArr[15], 16)) != 0) {
                hasExtraData = true;
            }

            // Byte 12 is the whole part and byte 13 the hundredths. For example, "19 32" gives 25
            // + 50 / 100 = 25.5.
            double speedDouble = Double.parseDouble(NumberBaseUtils.convertToDecimal(dataStrArr[12], 16)) + Double.parseDouble(NumberBaseUtils.convertToDecimal(dataStrArr[13], 16)) / 100.0;

            speed = oneDecimalFormat.format(speedDouble);
            updateArcProgress(speedDouble);
            displayView.setText("" + speed);

            // The count and extra rows are made visible when their values become non-zero. Nothing
            // in this method hides them again.
            reckonInt = Integer.parseInt(NumberBaseUtils.convertToDecimal(dataStrArr[14], 16));
            extraCode = NumberBaseUtils.convertToDecimal(dataStrArr[16] + dataStrArr[17], 16);
            DebugLog.log("@@@@@@@@@@AAA   11111   " + reckonInt);
            if (reckonInt != 0) {
                countLayout.setVisibility(View.VISIBLE);
                countTextView.setText("" + reckonInt);
            }
            if (Integer.parseInt(extraCode) != 0) {
                extraLayout.setVisibility(View.VISIBLE);
                extraViewTextView.setText(extraCode);
            }
            // Mirrors speed, cadence, distance and mm:ss of seconds into the notification on every
            // parsed frame.
            NotificationHelper.getInstance().updateContent(getString(2131493118) + speed + "\n" + getString(2131493116) + frequency + "\n" + getString(2131493113) + distance + "\n" + getString(2131493122) + AppUtils.padLong(seconds / 60) + ":" + AppUtils.padInt(seconds % 60));
            // Runs once per parsed frame, so records and zone time follow the frame rate rather
            // than the one-second Timer.
            accumulateHeartZone();
        }
    }

    /**
     * Walks the discovered bike services and keeps the characteristic objects per service. It
     * enables notifications on a characteristic matching either notify UUID and keeps a
     * write-capable one matching either write UUID. If several match, the last one seen wins.
     */
    @SuppressLint("NewApi")
    @TargetApi(18)
    private void displayGattServices(List<BluetoothGattService> gattServices) {
        // A null list returns at once and leaves the previous notify and write characteristics in
        // place.
        if (gattServices == null)
            return;
        String nodeName = getResources().getString(2131493630);
        String characteristicName = getResources().getString(2131493628);
        ArrayList<HashMap<String, String>> services = new ArrayList<>();
        ArrayList<ArrayList<HashMap<String, String>>> serviceCharacteristics = new ArrayList<>();
        this.bicycleCharacteristics = new ArrayList<>();

        for (BluetoothGattService gattService : gattServices) {
            HashMap<String, String> service = new HashMap<>();
            String serviceUuid = gattService.getUuid().toString();
            service.put("NAME", BicycleUuidNames.lookup(serviceUuid, nodeName));
            service.put("UUID", serviceUuid);
            services.add(service);
            ArrayList<HashMap<String, String>> characteristics = new ArrayList<>();
            List<BluetoothGattCharacteristic> characteristicList = gattService.getCharacteristics();
            ArrayList<BluetoothGattCharacteristic> currentCharas = new ArrayList<>();

            for (BluetoothGattCharacteristic characteristic : characteristicList) {
                currentCharas.add(characteristic);
                HashMap<String, String> currentChar = new HashMap<>();
                String currentUUID = characteristic.getUuid().toString();
                currentChar.put("NAME", BicycleUuidNames.lookup(currentUUID, characteristicName));
                currentChar.put("UUID", currentUUID);
                characteristics.add(currentChar);
                int properties = characteristic.getProperties();

                // UUIDs are compared with compareToIgnoreCase, so letter case in the UUID strings
                // does not matter.
                if ((properties & BluetoothGattCharacteristic.PROPERTY_NOTIFY) > 0) {
                    if ((characteristic.getUuid().toString().compareToIgnoreCase(BicycleUuidNames.NOTIFY_UUID) == 0)
                            || (characteristic.getUuid().toString().compareToIgnoreCase(BicycleUuidNames.NOTIFY_UUID_ALT) == 0)) {
                        this.notifyCharacteristic = characteristic;
                        // bicycleService must be non-null here. The broadcast receiver that calls
                        // this method catches the failure if it is not.
                        bicycleService.setNotification(characteristic, true);
                    }
                }

                // A characteristic qualifies if it supports either write or
                // write-without-response.
                if ((properties & BluetoothGattCharacteristic.PROPERTY_WRITE) > 0 || (properties & BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE) > 0) {
                    if ((characteristic.getUuid().toString().compareToIgnoreCase(BicycleUuidNames.WRITE_UUID) == 0)
                            || (characteristic.getUuid().toString().compareToIgnoreCase(BicycleUuidNames.WRITE_UUID_ALT) == 0)) {
                        this.writeCharacteristic = characteristic;
                    }
                }
            }
            this.bicycleCharacteristics.add(currentCharas);
            serviceCharacteristics.add(characteristics);
        }
    }

    /**
     * Same walk as displayGattServices, for the heart strap. Notifications are enabled on the
     * characteristic matching HeartGattUuids.NOTIFY_UUID, and the matching write characteristic is
     * kept.
     */
    @SuppressLint({"NewApi"})
    @TargetApi(18)
    private void displayHeartGattServices(List<BluetoothGattService> gattServices) {
        if (gattServices == null)
            return;
        String nodeName = getResources().getString(2131493630);
        String characteristicName = getResources().getString(2131493628);
        ArrayList<HashMap<String, String>> service = new ArrayList<>();
        ArrayList<ArrayList<HashMap<String, String>>> serviceCharacteristics = new ArrayList<>();
        this.heartCharacteristics = new ArrayList<>();

        for (BluetoothGattService gattService : gattServices) {
            HashMap<String, String> serviceMap = new HashMap<>();
            String serviceUuid = gattService.getUuid().toString();
            serviceMap.put("NAME", HeartGattUuids.lookup(serviceUuid, nodeName));
            serviceMap.put("UUID", serviceUuid);
            service.add(serviceMap);
            ArrayList<HashMap<String, String>> characteristics = new ArrayList<>();
            List<BluetoothGattCharacteristic> characteristicList = gattService.getCharacteristics();
            ArrayList<BluetoothGattCharacteristic> currentCharas = new ArrayList<>();
            for (BluetoothGattCharacteristic characteristic : characteristicList) {
                currentCharas.add(characteristic);
                HashMap<String, String> characteristicMap = new HashMap<>();
                String currentUUID = characteristic.getUuid().toString();
                characteristicMap.put("NAME", HeartGattUuids.lookup(currentUUID, characteristicName));
                characteristicMap.put("UUID", currentUUID);
                characteristics.add(characteristicMap);
                int properties = characteristic.getProperties();
                if ((properties & BluetoothGattCharacteristic.PROPERTY_NOTIFY) > 0
                        && characteristic.getUuid().toString().compareToIgnoreCase(HeartGattUuids.NOTIFY_UUID) == 0) {
                    this.heartNotifyCharacteristic = characteristic;
                    heartService.setNotification(characteristic, true);
                }
                // Only a characteristic whose UUID equals HeartGattUuids.WRITE_UUID, ignoring
                // case, reaches the assignment below.
                if ((properties | BluetoothGattCharacteristic.PROPERTY_WRITE) <= 0 && (properties | BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE) <= 0
                        || characteristic.getUuid().toString().compareToIgnoreCase(HeartGattUuids.WRITE_UUID) != 0)
                    continue;
                this.heartWriteCharacteristic = characteristic;
            }
            this.heartCharacteristics.add(currentCharas);
            serviceCharacteristics.add(characteristics);
        }
    }

    private void earphoneSportTime() {
        // Start and last-record times are set to the same instant, so the first accumulation's
        // zone offset is measured from the session start.
        lastRecordTime = sportStartTime = DateUtils.getCurrentMillis();
        this.sportTimer = new Timer();
        // A new Timer is created on each start. The previous one is cancelled only through
        // resetSport(true).
        SportTimerTask task = new SportTimerTask();
        this.sportTimerTask = task;
        sportTimer.schedule(task, 0L, 1000L);
    }

    /**
     * Clears the live display and the session statistics. With stop true it also sends the stop
     * command and cancels the one-second timer. hasExtraData, heartActive and recordedSports are
     * not touched here.
     */
    private void resetSport(boolean stop) {
        if (stop) {
            // The command goes out before the timer is cancelled. It is dropped by sendCommand if
            // the bike is not connected or the write characteristic is unknown.
            sendCommand("BF BA 05 00 FB");
            if (this.sportTimer != null) {
                this.sportTimer.cancel();
                this.sportTimer = null;
            }
            if (this.sportTimerTask != null) {
                this.sportTimerTask.cancel();
                this.sportTimerTask = null;
            }
        }
        seconds = 0;
        resistance = 0;
        calories = "0";
        displayView.setText("0.0");
        setDurationText("00:00");
        setResistanceText("0");
        setCalorieText("0");
        setDistanceText("0.00");
        setCadenceText("0");
        setHeartRateText("-");

        distance = "0.00";
        countTextView.setText("0");
        extraViewTextView.setText("0");
        reckonInt = 0;
        // distance and calories end as "0.0", which Double.parseDouble in saveSportRecord can
        // still read.
        distance = "0.0";
        calories = "0.0";
        currentHeartRate = 0;
        seconds = 0;
        resistance = 0;
        sumHeart = 0L;
        heartCount = 0;
        lastRecordTime = 0L;
        warmUpSeconds = 0.0;
        hiit_seconds = 0.0;
        have_seconds = 0.0;
        no_seconds = 0.0;
        max_seconds = 0.0;
        maxFrequency = 0;
        averageHeart = 0;
        maxHeart = 0;
        trainGrade = 0;
        averagePull = 0.0;
        trainPressure = 0.0;
        trainScore = 0.0;
        previousResistance = 0;
    }

    /**
     * These actions match the branches in heartBroadcastReceiver.
     */
    private IntentFilter heartIntentFilter() {
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.bluetooth.yej.heart.ACTION_GATT_CONNECTED");
        filter.addAction("com.bluetooth.yej.heart.ACTION_GATT_DISCONNECTED");
        filter.addAction("com.bluetooth.yej.heart.ACTION_GATT_SERVICES_DISCOVERED");
        filter.addAction("com.bluetooth.yej.heart.ACTION_DATA_AVAILABLE");
        return filter;
    }

    private void initHeartBLE() {
        // The address is read before bindService, so heartServiceConnection can connect with it.
        heartAddress = SettingsStore.getInstance().getHeartBleAdress();
        Intent heartIntent = new Intent(this, HeartBluetoothService.class);
        bindService(heartIntent, heartServiceConnection, BIND_AUTO_CREATE);
        // pollHandler is normally created by initBicycleBle. It is created here if that method
        // returned early, for example on a device without BLE.
        if (pollHandler == null)
            pollHandler = new Handler();
        pollHandler.postDelayed(heartPollTask, 200L);
        registerReceiver(heartBroadcastReceiver, heartIntentFilter());
    }

    private void accumulateHeartZone() {
        // Once the current rate passes 50, heart tracking stays on for the activity's lifetime.
        if (currentHeartRate > 50 && !heartActive) {
            heartActive = true;
        }
        // Frames reporting zero elapsed seconds add no record and no zone time.
        if (seconds > 0) {
            // Millisecond differences are scaled to seconds. For example, 1500 ms gives 1.5.
            // offset is the time since the previous accumulation, or since start on the first
            // call.
            double sportDuration = (DateUtils.getCurrentMillis() - sportStartTime) * 0.001F;
            double offset = (DateUtils.getCurrentMillis() - lastRecordTime) * 0.001F;
            lastRecordTime = DateUtils.getCurrentMillis();

            previousResistance = resistance;

            if (frequency > maxFrequency) {
                maxFrequency = frequency;
            }

            if (hasExtraData) {
                // With extra data, the record columns are duration, cadence, resistance, count and
                // heart, for example "12.3,80,300,5,120". Without it, the line is
                // "12.3,80,300,120". Heart is always the last column, which saveSportRecord relies
                // on when it strips it.
                recordedSports.add(oneDecimalFormat.format(sportDuration) + "," + frequency + "," + resistance + "," + reckonInt + "," + currentHeartRate);
            } else {
                recordedSports.add(oneDecimalFormat.format(sportDuration) + "," + frequency + "," + resistance + "," + currentHeartRate);
            }

            if (heartActive) {
                DebugLog.log("EEEEEEEEEEEE666666  maxHeart: " + maxHeart + ",实时heart：" + currentHeartRate);

                if (currentHeartRate > maxHeart) {
                    maxHeart = currentHeartRate;
                }
                DebugLog.log("EEEEEEEEEEEE666666  maxFrequency: " + maxFrequency + "," + (resistance - previousResistance));

                // Integer average of non-zero readings. For example, a sum of 361 over 3 readings
                // gives 120.
                if (currentHeartRate > 0) {
                    sumHeart += currentHeartRate;
                    heartCount++;
                    averageHeart = (int) (sumHeart / heartCount);
                }

                // Time spent in each heart-rate zone, as a share of the maximum heart rate
                if (currentHeartRate > maxHeartRate * 0.5 && currentHeartRate <= maxHeartRate * 0.6) {
                    warmUpSeconds += offset;
                } else if (currentHeartRate > maxHeartRate * 0.6 && currentHeartRate <= maxHeartRate * 0.7) {
                    hiit_seconds += offset;
                } else if (currentHeartRate > maxHeartRate * 0.7 && currentHeartRate <= maxHeartRate * 0.8) {
                    have_seconds += offset;
                } else if (currentHeartRate > maxHeartRate * 0.8 && currentHeartRate <= maxHeartRate * 0.9) {
                    no_seconds += offset;
                } else if (currentHeartRate > maxHeartRate * 0.9 && currentHeartRate <= maxHeartRate * 1.0) {
                    max_seconds += offset;
                }
            }
        }
    }

    private void clearNotification() {
        // Only acts when the float-ball setting is on, matching the condition in showSportInfo.
        if (SettingsStore.getInstance().isFloatBallStatus()) {
            NotificationHelper.getInstance().hide();
            NotificationHelper.getInstance().updateContent("");
        }
    }

    /**
     * Does nothing beyond a toast when the device lacks BLE. pollHandler is only created here after
     * that check passes; initHeartBLE creates it if still missing and posts to it.
     */
    private void initBicycleBle() {
        bicycleAddress = SettingsStore.getInstance().getBleAdress();
        DebugLog.log(bicycleAddress + "   #####   ");
        try {
            if (!getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
                Toast.makeText(this, 2131492941,
                        Toast.LENGTH_SHORT).show();
                return;
            }
            // These steps run in order inside one try. An exception at any step is logged and the
            // later steps, such as registering the receiver, are skipped.
            BluetoothAdapter.getDefaultAdapter().enable();
            Intent gattServiceIntent = new Intent(this, BicycleBluetoothService.class);
            bindService(gattServiceIntent, bicycleConnection, BIND_AUTO_CREATE);
            pollHandler = new Handler();
            pollHandler.postDelayed(pollTask, 200L);
            registerReceiver(bicycleReceiver, makeGattUpdateIntentFilter());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * These actions match the four branches in bicycleReceiver.
     */
    private IntentFilter makeGattUpdateIntentFilter() {
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.ant.bluetooth.bicycle.ACTION_GATT_CONNECTED");
        intentFilter.addAction("com.ant.bluetooth.bicycle.ACTION_GATT_DISCONNECTED");
        intentFilter.addAction("com.ant.bluetooth.bicycle.ACTION_GATT_SERVICES_DISCOVERED");
        intentFilter.addAction("com.ant.bluetooth.bicycle.ACTION_DATA_AVAILABLE");
        return intentFilter;
    }

    private void initViews() {
        extraLayout = (LinearLayout) findViewById(2131231128);
        countLayout = (LinearLayout) findViewById(2131231107);
        extraViewTextView = (TextView) findViewById(2131231598);
        countTextView = (TextView) findViewById(2131231532);
        mode = (TextView) findViewById(2131231577);
        actionNotice = (TextView) findViewById(2131230875);
        findViewById(2131231013).setOnClickListener(this);
        findViewById(2131231009).setOnClickListener(this);
        findViewById(2131231000).setOnClickListener(this);
        bleIcon = (ImageView) findViewById(2131231001);
        navButton = (ImageView) findViewById(2131231013);
        bleIcon.setOnClickListener(this);
        LinearLayout one, two, three, four, five, six;
        one = (LinearLayout) findViewById(2131231264);
        two = (LinearLayout) findViewById(2131231285);
        three = (LinearLayout) findViewById(2131231268);
        four = (LinearLayout) findViewById(2131231284);
        five = (LinearLayout) findViewById(2131231265);
        six = (LinearLayout) findViewById(2131231261);
        displayView = (TextView) findViewById(2131231328);
        // Six tiles are sized from the screen height minus 40 dp. Each tile is a third of that
        // high and 4/3 of that wide, using integer division. For example, 960 gives a height of
        // 320 and a width of 320 / 3 × 4 = 424.
        int width = AppUtils.getScreenHeight(this) - DensityUtil.dpToPx(this, 40f);
        int width1 = width / 3;
        int width2 = width1 / 3 * 4;
        ViewGroup.LayoutParams layoutParams = one.getLayoutParams();
        layoutParams.height = width1;
        layoutParams.width = width2;
        one.setLayoutParams(layoutParams);
        ViewGroup.LayoutParams layoutParams2 = four.getLayoutParams();
        layoutParams2.height = width1;
        layoutParams2.width = width2;
        four.setLayoutParams(layoutParams2);
        ViewGroup.LayoutParams layoutParams3 = two.getLayoutParams();
        layoutParams3.height = width1;
        layoutParams3.width = width2;
        two.setLayoutParams(layoutParams3);
        ViewGroup.LayoutParams layoutParams4 = five.getLayoutParams();
        layoutParams4.height = width1;
        layoutParams4.width = width2;
        five.setLayoutParams(layoutParams4);
        ViewGroup.LayoutParams layoutParams5 = six.getLayoutParams();
        layoutParams5.height = width1;
        layoutParams5.width = width2;
        six.setLayoutParams(layoutParams5);
        ViewGroup.LayoutParams layoutParams6 = three.getLayoutParams();
        layoutParams6.height = width1;
        layoutParams6.width = width2;
        three.setLayoutParams(layoutParams6);
        needle = (ImageView) findViewById(2131231004);
        resistanceTextView = (TextView) findViewById(2131230863);
        displayView = (TextView) findViewById(2131231328);
        elapsedTimeTextView = (TextView) findViewById(R.id.time);
        distanceTextView = (TextView) findViewById(2131230906);
        calorieTextView = (TextView) findViewById(2131231035);
        heartRateTextView = (TextView) findViewById(2131230818);
        cadenceTextView = (TextView) findViewById(2131231251);
        mode.setOnClickListener(this);
        // The font is loaded from the app's assets and applied to every numeric field below.
        digtalTypeface = Typeface.createFromAsset(getAssets(), "fonts/BAHNSCHRIFT.TTF");
        extraViewTextView.setTypeface(digtalTypeface);
        countTextView.setTypeface(digtalTypeface);
        displayView.setTypeface(digtalTypeface);
        elapsedTimeTextView.setTypeface(digtalTypeface);
        distanceTextView.setTypeface(digtalTypeface);
        calorieTextView.setTypeface(digtalTypeface);
        resistanceTextView.setTypeface(digtalTypeface);
        heartRateTextView.setTypeface(digtalTypeface);
        cadenceTextView.setTypeface(digtalTypeface);
        // Initial placeholders match what resetSport writes.
        setDurationText("00:00");
        setResistanceText("0");
        setCalorieText("0");
        setDistanceText("0.00");
        setHeartRateText("-");
        setCadenceText("0");
        countTextView.setText("0");
        extraViewTextView.setText("0");
    }

    private void updateArcProgress(Double speed) {
        // 动画角度计算
        if (speed >= 60.0) {
            // Speeds of 60 and above pin the needle at 359 degrees.
            arcAngle = 359;
        } else {
            // Speed maps linearly to degrees, with 60 as a full turn. For example, 25.5 gives 25.5
            // / 60 × 360 = 153.
            arcAngle = (int) (speed * 1.0 / 60.0 * 360.0);
        }

        // 创建旋转动画
        Animation animation = new RotateAnimation(
                animAngle,
                arcAngle,
                Animation.RELATIVE_TO_SELF, 0.5f, // 旋转中心X轴（相对自身）
                Animation.RELATIVE_TO_SELF, 0.5f // 旋转中心Y轴（相对自身）
        );
        // The 150 ms rotation uses fillAfter, so the needle stays at the end angle, which is then
        // saved as the next start.
        animation.setDuration(150L);
        animation.setFillAfter(true);

        needle.startAnimation(animation);
        animAngle = arcAngle;
    }

    private void stopSport(boolean flag) {
        // The notification is cleared whatever the flag. With flag false, state, the mode button
        // and the stop command are left alone.
        clearNotification();
        if (flag) {
            state = 0;
            this.sendCommand("BF BA 05 00 FB");
            this.mode.setText(getResources().getString(2131493581));
            this.mode.setBackgroundResource(2131165317);
        }
        // saveSportRecord must run before resetSport, because the reset zeroes resistance, seconds
        // and the zone totals that the record uses.
        saveSportRecord(true);
        resetSport(flag);
    }

    private void showSportInfo() {
        if (SettingsStore.getInstance().isFloatBallStatus()) {
            NotificationHelper.getInstance().show(this);
            // Shows zeroed values at session start. dataProcess replaces them on the first frame.
            NotificationHelper.getInstance().updateContent(getString(2131493118) + "0.0\n" + getString(2131493116) + "0\n" + getString(2131493113) + "0.0\n" + getString(2131493122) + "00:00");
        }
    }

    private void saveSportRecord(boolean result) {
        // A session is saved only if resistance is above 20. Otherwise the toast appears only when
        // result is true.
        if (resistance > 20) {
            // Pace is resistance per minute. For example, 300 over 600 seconds gives 30. With
            // seconds at 0, the float division gives Infinity and the int cast gives
            // Integer.MAX_VALUE, so the check below rejects it.
            int pace = (int) (resistance * 1f / seconds * 60f);

            // Rejected sessions show a toast and return before anything is built or uploaded.
            // stopSport still resets afterwards.
            if (pace >= 240) {
                AppUtils.showToastThrottled(getString(2131493548));
                return;
            }

            try {
                if (heartConnected) {
                    // Zone JSON is built only with a strap connected. Otherwise zoneJson keeps
                    // whatever it held before, initially null.
                    JSONObject zoneObject = new JSONObject();
                    zoneObject.put("warmUp", warmUpSeconds);
                    zoneObject.put("hiit", hiit_seconds);
                    zoneObject.put("have", have_seconds);
                    zoneObject.put("no", no_seconds);
                    zoneObject.put("max", max_seconds);
                    zoneJson = zoneObject;
                    // Share of zone time spent in the 0.7 to 0.8 band, as a percentage. For
                    // example, 300 of 1200 seconds gives 25.0.
                    double totalZoneTime = warmUpSeconds + hiit_seconds + have_seconds + no_seconds + max_seconds;
                    if (totalZoneTime > 0.0) {
                        trainPressure = 1.0 * have_seconds / totalZoneTime * 100.0;
                    }

                    // Base score follows the highest heart-rate zone reached
                    double baseScore;
                    // The grade and base score come from the highest zone with any recorded time,
                    // checked from max downwards.
                    if (max_seconds != 0.0) {
                        trainGrade = 5;
                        baseScore = 0.4;
                    } else if (no_seconds != 0.0) {
                        trainGrade = 4;
                        baseScore = 0.36000000000000004;
                    } else if (have_seconds != 0.0) {
                        trainGrade = 3;
                        baseScore = 0.32000000000000006;
                    } else if (hiit_seconds != 0.0) {
                        trainGrade = 2;
                        baseScore = 0.27999999999999997;
                    } else {
                        baseScore = 0.16000000000000003;
                        if (warmUpSeconds != 0.0) {
                            trainGrade = 1;
                        } else {
                            trainGrade = 1;
                        }
                    }
                    // This local distance hides the field only inside this block. The bean below
                    // parses the field string.
                    double distance = SportDataUploader.calcMileage(seconds, "2", 0.3);
                    trainScore = (SportDataUploader.calcCalorie(pace, "2", 0.3) + distance + baseScore) * 5.0;
                } else {
                    trainGrade = 0;
                    double distance = SportDataUploader.calcMileage(seconds, "2", 0.6);
                    // Without a strap, trainPressure and trainScore get the same value and the
                    // grade is 0.
                    trainPressure = trainScore = (SportDataUploader.calcCalorie(pace, "2", 0.4) + distance) * 5.0;
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }

            // heartActive, not heartConnected, chooses the param variant and whether the heart
            // column is kept.
            if (heartActive) {
                if (hasExtraData) {
                    params = SportDataUploader.buildParamJson(userHeight, userWeight, 4, 0, 3);
                } else {
                    params = SportDataUploader.buildParamJson(userHeight, userWeight, 3, 0, 0);
                }

                // Records are joined with newlines and no trailing newline, appended to whatever
                // recorderResult already holds.
                for (int i = 0; i < recordedSports.size(); i++) {
                    if (i == recordedSports.size() - 1) {
                        recorderResult += recordedSports.get(i);
                    } else {
                        recorderResult += recordedSports.get(i) + "\n";
                    }
                }
            } else {
                if (hasExtraData) {
                    params = SportDataUploader.buildParamJson(userHeight, userWeight, 0, 0, 3);
                } else {
                    params = SportDataUploader.buildParamJson(userHeight, userWeight, 0, 0, 0);
                }

                // Without heart data the trailing heart column is cut off
                for (int i = 0; i < recordedSports.size(); i++) {
                    String record = recordedSports.get(i);
                    if (i == recordedSports.size() - 1) {
                        recorderResult += record.substring(0, record.lastIndexOf(','));
                    } else {
                        recorderResult += record.substring(0, record.lastIndexOf(',')) + "\n";
                    }
                }
            }

            // The start time is turned from milliseconds into seconds. Distance and calories are
            // parsed back from the display strings.
            DetailSportBean sportInfo = new DetailSportBean(1, "2", this.getString(2131493524),
                    resistance, averagePull, seconds, pace, maxFrequency, recorderResult,
                    averageHeart, maxHeart, zoneJson, Double.parseDouble(distance), Double.parseDouble(this.calories), trainPressure, trainGrade, trainScore,
                    0, 0, sportStartTime / 1000L, DateUtils.getCurrentUnixSeconds(), params);
            // result decides inside uploadSportRecord whether the data is sent or only stored.
            uploadSportRecord(sportInfo, result);

        } else if (result) {
            AppUtils.showToastThrottled(getResources().getString(2131493039));
        }
    }

    public void connectDevice() {
        // The bike is reconnected only when not already connected. A null service or address
        // failure is just logged. The heart strap is asked to connect every time.
        if (!bicycleConnected) {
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

    public void connectHeartDevice() {
        // heartService is dereferenced without a null check. A missing service is caught and
        // logged.
        try {
            String address = this.heartAddress;
            if (address != null)
                heartService.connect(address);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void destoryHeartBlueToothService() {
        // These steps run in order: disconnect, unregister, unbind, then clear the fields. An
        // exception at any step skips the rest.
        try {
            unConnectHeartDevice();
            this.unregisterReceiver(this.heartBroadcastReceiver);
            unbindService(heartServiceConnection);
            heartService = null;
            this.heartAddress = null;
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void destroyBicycleService() {
        // Same teardown order as the heart service: disconnect and close, unregister, unbind, then
        // clear the fields.
        try {
            unConnectDevice();
            unregisterReceiver(bicycleReceiver);
            unbindService(this.bicycleConnection);
            bicycleService = null;
            this.bicycleAddress = null;
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public boolean is_hex_char(String s) {
        // Returns true only if every character is 0 to 9, a to f or A to F. An empty string also
        // returns true.
        for (int i = 0; i < s.length(); i++) {
            char ch = s.charAt(i);
            if ((ch < '0' || ch > '9') && (ch < 'a' || ch > 'f') && (ch < 'A' || ch > 'F')) {
                return false;
            }
        }
        return true;
    }

    public void showExitDialog() {
        AlertDialogHelper dialog = new AlertDialogHelper(this, "", getString(2131493108), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int which) {
                // The confirm button ends the session, which saves and uploads the record, then
                // closes the screen.
                stopSport(true);
                clearNotification();
                finish();
            }
        }, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int which) {
                // Keeps the dialog open after the button is pressed
                try {
                    Field field = dialogInterface.getClass().getSuperclass().getDeclaredField("mShowing");
                    field.setAccessible(true);
                    field.set(dialogInterface, Boolean.TRUE);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
        dialog.show();
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            // This is the back button, the same id stopSport's tile handlers use for leaving.
            // While a session runs it asks for confirmation instead of finishing.
            case 2131231000:
                if (this.state == 1) {
                    showExitDialog();
                    break;
                }
                finish();
                break;
            case 2131231001:
                connectDevice();
                connectHeartDevice();
                break;
            case 2131231009:
                startActivity(new Intent(this, LiveActivity.class));
                break;
            case 2131231013:
                startActivity(new Intent(this, NavigationActivity.class));
                break;
            // This is the mode button. It is ignored on fast repeated taps and when the bike is
            // not connected. Otherwise it toggles between starting and stopping a session.
            case 2131231577:
                if (ClickGuard.isFastClick()) {
                    AppUtils.showToastThrottled(getResources().getString(2131492927));
                    break;
                }
                if (!this.bicycleConnected) {
                    AppUtils.showToastThrottled(getResources().getString(2131493523));
                    break;
                }

                if (this.state == 0) {
                    this.mode.setText(getResources().getString(2131492928));
                    this.mode.setBackgroundResource(2131165314);
                    // A start clears the previous session's records and joined result here,
                    // because resetSport leaves them in place.
                    seconds = 0;
                    state = 1;
                    this.recordedSports.clear();
                    this.recorderResult = "";
                    this.sendCommand("BF BA 05 00 FB");
                    this.earphoneSportTime();
                    showSportInfo();
                    break;
                }
                // A tap while running ends the session through the same save-then-reset path as a
                // disconnect.
                stopSport(true);
                break;
            default:
                break;
        }
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Window flags and requestWindowFeature come before setContentView, which Android requires
        // for the title feature.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON, WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(2131361826);
        AppUtils.hideNavigationBar(this);
        // The zone bounds in accumulateHeartZone scale with this value.
        this.maxHeartRate = AvatarUtils.getAvatarSize();
        sportDataDao = new SportDataDao();
        // The views must exist before the BLE setup, since the receivers and sendCommand write to
        // them.
        initViews();
        initBicycleBle();
        initHeartBLE();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Any running session is saved and uploaded before the services are torn down. Clearing
        // pollHandler stops the RSSI loops and any pending command retries.
        stopSport(true);
        destroyBicycleService();
        destoryHeartBlueToothService();
        if (pollHandler != null)
            pollHandler.removeCallbacksAndMessages(null);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back is consumed. While running it opens the exit dialog, otherwise it finishes.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (this.state == 1) {
                this.showExitDialog();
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
        // Restores the mode label for the current state. The notification is shown again only if
        // the helper reports it as showing.
        if (this.state == 1) {
            this.mode.setText(getResources().getString(2131492928));
            if (NotificationHelper.getInstance().showing)
                showSportInfo();
        } else {
            this.mode.setText(getResources().getString(2131493581));
            this.clearNotification();
        }
    }

    public void setHeartRateText(String text) {
        SpannableString spannable = new SpannableString(text + "bpm");
        spannable.setSpan(new AbsoluteSizeSpan(20, true), 0, -3 + spannable.length(), Spannable.SPAN_INCLUSIVE_INCLUSIVE);
        spannable.setSpan(new AbsoluteSizeSpan(15, true), -3 + spannable.length(), spannable.length(),
                Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
        this.heartRateTextView.setText(text);
    }

    public void setResistanceText(String text) {
        SpannableString spannable = new SpannableString(text + "R");
        spannable.setSpan(new AbsoluteSizeSpan(20, true), 0, -1 + spannable.length(), Spannable.SPAN_INCLUSIVE_INCLUSIVE);
        spannable.setSpan(new AbsoluteSizeSpan(15, true), -1 + spannable.length(), spannable.length(), Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
        this.resistanceTextView.setText(text);
    }

    public void setDistanceText(String text) {
        SpannableString spannable = new SpannableString(text + "km");
        spannable.setSpan(new AbsoluteSizeSpan(20, true), 0, -2 + spannable.length(), Spannable.SPAN_INCLUSIVE_INCLUSIVE);
        spannable.setSpan(new AbsoluteSizeSpan(15, true), -2 + spannable.length(), spannable.length(), Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
        this.distanceTextView.setText(text);
    }

    public void sendCommand(String command) {
        // Nothing is written unless the bike is connected and a write characteristic has been
        // found.
        if (!bicycleConnected || writeCharacteristic == null) {
            return;
        }

        if (command.length() == 0) {
            return;
        }
        if (!rawMode) {
            // Command is a space-separated list of hex bytes
            int hexCount = command.length() / 3;
            // Each byte takes three characters including its space, and a leftover adds one more
            // byte. For example, "BF BA 05 00 FB" has 14 characters, so 14 / 3 = 4 with remainder
            // 2, giving 5 bytes.
            int extraBytes = command.length() % 3;
            if (extraBytes != 0) {
                hexCount += 1;
            }

            byte[] hexBytes = new byte[hexCount];
            int byteIndex = 0;

            for (int i = 0; i < command.length(); i += 3) {
                // A trailing single character becomes its own byte. For example, "A5 5" gives "A5"
                // then "5", which is 0x05.
                int endIndex = i + 2;
                if (endIndex > command.length()) {
                    endIndex = command.length();
                }

                String bytePair = command.substring(i, endIndex);

                // One non-hex pair aborts the whole command, and nothing is written.
                if (!is_hex_char(bytePair)) {
                    return;
                }
                if (byteIndex >= hexCount) {
                    break;
                }

                // Pairs above 7F wrap into negative Java bytes with the same bits. For example,
                // "FB" gives 251, stored as -5.
                int decimalValue = Integer.parseInt(bytePair, 16);
                hexBytes[byteIndex] = (byte) decimalValue;
                byteIndex++;
            }

            BluetoothGattCharacteristic characteristic = writeCharacteristic;
            if (characteristic != null) {
                BicycleBluetoothService service = bicycleService;
                // A failed write is retried after 100 ms by calling this method again with the
                // same command. This repeats until a write succeeds or the service or
                // characteristic goes away, and each retry is posted to pollHandler.
                if (service != null && !service.writeCharacteristicWithResult(characteristic, hexBytes, "")) {
                    pollHandler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            sendCommand(command);
                        }
                    }, 100L);
                }
            }
            return;
        }
        // Raw mode sends String.getBytes, using the platform default charset. This path has no
        // retry.
        byte[] bytes = new byte[command.length()];
        bytes = command.getBytes();
        bicycleService.writeCharacteristic(writeCharacteristic, bytes);
    }

    public void setHeartRate(int rate) {
        // With a strap reading, the setting chooses strap or bike. With the strap connected but no
        // reading yet, 0 is used. Without a strap, the bike value is used. For example, a strap
        // reading of 120 and a bike reading of 118 with the setting on gives 120.
        if ((heartBeatRate != 0) && (heartConnected)) {
            if (SettingsStore.getInstance().isShowHeartLevel()) {
                currentHeartRate = heartBeatRate;
            } else {
                currentHeartRate = rate;
            }
        } else if (heartConnected) {
            currentHeartRate = heartBeatRate;
        } else {
            currentHeartRate = rate;
        }
        setHeartRateText("" + currentHeartRate);
    }

    public void setCalorieText(String text) {
        SpannableString spannable = new SpannableString(text + "kcal");
        spannable.setSpan(new AbsoluteSizeSpan(20, true), 0, -4 + spannable.length(), Spannable.SPAN_INCLUSIVE_INCLUSIVE);
        spannable.setSpan(new AbsoluteSizeSpan(15, true), -4 + spannable.length(), spannable.length(), Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
        calorieTextView.setText(text);
    }

    public void unConnectDevice() {
        try {
            // Disconnect then closeGatt. A null service is caught and only logged.
            bicycleService.disconnect();
            bicycleService.closeGatt();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void unConnectHeartDevice() {
        try {
            // Only disconnects. The heart GATT is not closed here.
            HeartBluetoothService service = heartService;
            if (service != null)
                service.disconnect();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void setCadenceText(String text) {
        SpannableString spannable = new SpannableString(text + "rpm");
        spannable.setSpan(new AbsoluteSizeSpan(20, true), 0, -3 + spannable.length(), Spannable.SPAN_INCLUSIVE_INCLUSIVE);
        spannable.setSpan(new AbsoluteSizeSpan(15, true), -3 + spannable.length(), spannable.length(),
                Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
        cadenceTextView.setText(text);
    }

    public void setDurationText(String text) {
        SpannableString spannable = new SpannableString(text + "Min");
        spannable.setSpan(new AbsoluteSizeSpan(20, true), 0, -3 + spannable.length(), Spannable.SPAN_INCLUSIVE_INCLUSIVE);
        spannable.setSpan(new AbsoluteSizeSpan(15, true), -3 + spannable.length(), spannable.length(),
                Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
        elapsedTimeTextView.setText(text);
    }

    public void uploadSportRecord(final DetailSportBean detailSportBean, final boolean upload) {
        // Read on the calling thread before the worker starts. stopSport zeroes resistance right
        // after this returns.
        final boolean highResistance = resistance >= 500;
        new Thread(new Runnable() {
            @Override
            public void run() {
                JSONObject jsonObject = new JSONObject();
                DebugLog.log("EEEEEEEEEEEWWW111  " + upload);
                try {
                    // The payload combines bean fields with the account id, nickname and avatar
                    // URL from settings.
                    jsonObject.put("accountId", SettingsStore.getInstance().getAccountId());
                    jsonObject.put("plat", detailSportBean.getPlat());
                    jsonObject.put("equipType", detailSportBean.getEquipType());
                    jsonObject.put("deviceName", detailSportBean.getDeviceName());
                    jsonObject.put("motionCount", detailSportBean.getMotionCount());
                    jsonObject.put("averageSpeed", detailSportBean.getAverageSpeed());
                    jsonObject.put("sumDuration", detailSportBean.getSumDuration());
                    jsonObject.put("averageFrequency", detailSportBean.getAverageFrequency());
                    jsonObject.put("maxFrequency", detailSportBean.getMaxFrequency());
                    String dataFileUri = detailSportBean.getRecordDataFileUri();
                    // The record field is the bean's header line, a newline, then the joined CSV
                    // records.
                    jsonObject.put("recordDataFileUri", detailSportBean.getHead() + "\n" + dataFileUri);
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

                    // The share text summarizes the count, mileage to two decimals, duration and
                    // calories.
                    shareContent = "我正在使用【动感单车】：本次运动了" + detailSportBean.getMotionCount() + "圈，运动里程达" + AppUtils.twoDecimalFormat.format(detailSportBean.getSumMileage()) + "公里，用时" + DateUtils.formatDurationChinese(detailSportBean.getSumDuration()) + "，总共消耗了" + AppUtils.oneDecimalFormat.format(detailSportBean.getSumCalorie()) + "大卡";
                    if (highResistance) {
                        detailOhKey = true;
                    }

                    // When uploading, an rCode of 0 stores the returned URL and opens the detail
                    // page. Any other response, a null response or an exception finishes the
                    // screen and stores the JSON through setDetailSportData. Without upload, the
                    // JSON is only stored.
                    if (upload) {
                        String httpJsonResponse = ApiClient.putJson(ApiUrls.MOTION_DATA_URL, jsonObject);
                        DebugLog.log("@@@@@@@@@   " + httpJsonResponse);
                        DebugLog.log("@@@@@@@@@3333333   " + jsonObject);
                        if (httpJsonResponse != null) {
                            JSONObject responseObject = new JSONObject(httpJsonResponse);
                            if (responseObject.optInt("rCode") == 0) {
                                urlStr = responseObject.optString("url");
                                resultHandler.sendEmptyMessage(1);
                            } else {
                                resultHandler.sendEmptyMessage(0);
                                SettingsStore.getInstance().setDetailSportData(jsonObject.toString());
                            }
                        } else {
                            resultHandler.sendEmptyMessage(0);
                            SettingsStore.getInstance().setDetailSportData(jsonObject.toString());
                        }
                    } else {
                        DebugLog.log("  #####333未上传  " + SettingsStore.getInstance().getDetailSportData());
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
     * earphoneSportTime schedules this every 1000 ms on the Timer's own thread. Each tick is
     * passed to the main thread through runOnUiThread. resetSport(true) cancels it.
     */
    private class SportTimerTask extends TimerTask {
        @Override
        public void run() {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                }
            });
        }
    }
}
