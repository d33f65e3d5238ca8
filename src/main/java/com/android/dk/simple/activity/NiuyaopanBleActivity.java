/*
 * Drives one BLE exercise machine and an optional BLE heart-rate sensor. It binds
 * BicycleBluetoothService and HeartBluetoothService and listens for their broadcasts. It splits
 * each space-separated hex frame from the machine into tokens and turns them into a rep count,
 * elapsed seconds, calories and a device rate. Those values feed the text views, the progress
 * ring, once-per-session voice hints and an optional notification. Commands travel the other way
 * as hex strings through sendCommand. A session begins when the machine reports a start frame, and
 * finishSession ends it, uploading the result and resetting the screen. onCreate must set
 * targetType and targetValue before initViews, and initBicycleBle must create the handler before
 * initHeartBLE posts to it.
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
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.AbsoluteSizeSpan;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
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

import com.android.dk.simple.BaseActivity;
import com.android.dk.simple.R;
import com.android.dk.simple.bean.BicycleUploadBean;
import com.android.dk.simple.ble.BicycleBluetoothService;
import com.android.dk.simple.ble.HeartBluetoothService;
import com.android.dk.simple.views.SmartCircleProgressBar;

import app.database.SettingsStore;

import java.lang.reflect.Field;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import gatt.BicycleUuidNames;
import gatt.HeartGattUuids;
import notification.NotificationHelper;
import sport.BicycleUploader;
import app.dialog.AlertDialogHelper;
import app.util.AppUtils;
import app.util.ClickGuard;
import app.util.DateUtils;
import app.util.DebugLog;
import app.util.HexFormatter;
import app.util.NumberBaseUtils;
import app.util.SpeechHelper;
import app.util.TitleBar;

/**
 * Screen for one machine session. sessionState is 1 only between a start frame from the device and
 * finishSession. The service references are static, so every instance of this screen shares them.
 */
@SuppressLint("NewApi")
public class NiuyaopanBleActivity extends BaseActivity implements OnClickListener {
    /**
     * Shows the rep count; setCountText writes here, not to a pace value.
     */
    private TextView paceView;
    /**
     * In time, calorie and count modes it shows the share of the goal still left, from 0 to 100.
     * In free mode it shows count out of 200.
     */
    SmartCircleProgressBar progressBar;

    private TextView titleView;
    private Typeface typeface;
    /**
     * heartMeasureCharacteristic and heartWriteCharacteristic are filled by
     * displayHeartGattServices when the heart sensor's services are discovered.
     */
    private BluetoothGattCharacteristic heartMeasureCharacteristic;
    private BluetoothGattCharacteristic heartWriteCharacteristic;
    /**
     * Static, so it outlives this instance. It is set in onServiceConnected and cleared in
     * onServiceDisconnected and destroyBicycleBle.
     */
    public static BicycleBluetoothService bicycleService;

    public static HeartBluetoothService heartService;
    public BluetoothAdapter bluetoothAdapter;
    /**
     * notifyCharacteristic and writeCharacteristic are chosen by displayGattServices. sendCommand
     * writes nothing while writeCharacteristic is still null.
     */
    private BluetoothGattCharacteristic notifyCharacteristic;
    private BluetoothGattCharacteristic writeCharacteristic;

    /**
     * Created in initBicycleBle before the BLE feature check, so the pollers, initHeartBLE and the
     * write retries in sendCommand can use it even on hardware without BLE.
     */
    public Handler handler;
    public String deviceAddress;

    ImageView se;
    ImageView navigationIcon;
    TextView soundToggle;
    /**
     * Tokens of the most recent machine frame. readHexValue and handleBicycleData index into it.
     */
    String[] receivedParts;
    /**
     * Token 16 of the latest status frame. handleBicycleData treats 2 as a time goal, 3 as a
     * calorie goal, 4 as a count goal, and any other value as free counting.
     */
    int mode;

    private TextView targetView;
    private TextView distanceView;
    private TextView calorieView;
    private TextView timerView;
    private TextView cadenceView;
    private TextView bpmView;
    private TextView unitHintView;
    private TextView startButton;
    SpeechHelper voicePrompter;
    private TextView statusText;
    Animation spinAnimation;

    DecimalFormat decimalFormat = new DecimalFormat("#####0.0");
    /**
     * Passed as the speed field of the upload. resetSession puts it back to "0.00".
     */
    String speedText = "0.00";
    String distanceText = "0";
    String heartRateText = "0";

    long lastCountValue = 0;
    long currentCount = 0;
    long laps = 0;
    /**
     * Wall-clock start of the session, taken when the device reports a start frame. finishSession
     * converts it to UTC for the upload.
     */
    public String sessionId = null;
    String calorieText = "0.0";

    /**
     * Characteristics grouped per discovered service. Each discovery replaces the list rather than
     * appending to it.
     */
    private ArrayList<ArrayList<BluetoothGattCharacteristic>> gattCharacteristics = new ArrayList();
    private ArrayList<ArrayList<BluetoothGattCharacteristic>> heartServices = new ArrayList();
    /**
     * Gates every write in sendCommand. CONNECTED and DATA_AVAILABLE broadcasts set it to true,
     * and DISCONNECTED sets it to false.
     */
    public boolean bicycleConnected = false;

    /**
     * Serves two purposes. Sending it through sendCommand sets isStart, and the receiver keeps
     * resending it until a received frame contains this exact text.
     */
    public final String stopCommand = "88 05 06 01 01 55";

    /**
     * soundOnCommand and soundOffCommand are sent from the sound toggle in onClick.
     */
    public final String soundOnCommand = "15 55 04 55";
    public final String soundOffCommand = "15 55 05 55";
    private final String nameKey = "NAME";
    private final String uuidKey = "UUID";

    /**
     * 0 means idle and 1 means a session is running. The back key, the title bar and onResume all
     * branch on it.
     */
    int sessionState = 0;


    /**
     * When false, sendCommand parses the command as hex pairs. When true, it writes the raw bytes
     * of the string.
     */
    boolean rawWriteMode = false;


    int dataMode = 0;
    /**
     * The status icon triggers connectDevice only while this is 0.
     */
    int connectLock = 0;

    // What a sibling machine on the same protocol (JianfulunBleActivity) changes: the stored
    // address, count and minutes, the title and the upload's equipment type.
    protected String getDeviceAddress() { return SettingsStore.getInstance().getNiuyaopanBLEAdress(); }
    protected int getStoredCount() { return SettingsStore.getInstance().getNiuyaopanCount(); }
    protected int getStoredMinutes() { return SettingsStore.getInstance().getNiuyaopanTime(); }
    protected int getTitleRes() { return R.string.niuyaopan_title; }
    protected String getEquipType() { return "13"; }

    /**
     * Reads the stored machine address and creates the handler. If the platform reports no BLE
     * feature, it shows a toast and stops before binding. Otherwise it enables the adapter, binds
     * the service (whose connection callback connects to deviceAddress), starts the RSSI poller
     * and registers the broadcast receiver. Any exception is printed and skipped, so setup can end
     * partway.
     */
    private void initBicycleBle() {
        deviceAddress = getDeviceAddress();
        DebugLog.log(deviceAddress + "   #####   ");
        try {
            handler = new Handler();
            // Returning here leaves the service unbound and the receiver unregistered. onCreate
            // still calls initHeartBLE afterwards.
            if (!getPackageManager().hasSystemFeature(
                    "android.hardware.bluetooth_le")) {
                Toast.makeText(this, R.string.ble_not_supported,
                        Toast.LENGTH_SHORT).show();
                return;
            }
            BluetoothAdapter.getDefaultAdapter().enable();
            Intent gattServiceIntent = new Intent(this,
                    BicycleBluetoothService.class);
            bindService(gattServiceIntent, bicycleConnection,
                    BIND_AUTO_CREATE);
            // bicyclePoller reposts itself every 200 ms until onDestroy removes it.
            handler.postDelayed(bicyclePoller, 200);
            this.registerReceiver(this.bicycleReceiver, makeGattUpdateIntentFilter());
        } catch (Exception e) {
            e.printStackTrace();

        }

    }

    /**
     * Counterpart of startReporting. It hides the session notification and clears its text.
     */
    private void stopReporting() {
        SettingsStore settings =
                SettingsStore.getInstance();

        // The notification is touched only when the float window setting is on, matching
        // startReporting.
        if (settings.isFloatBallStatus()) {
            NotificationHelper.getInstance().hide();
            NotificationHelper.getInstance().updateContent("");
        }
    }
    /**
     * Wires the title bar, finds all views, sizes the ring and sets placeholder values. For a time
     * goal the target is shown as minutes and seconds: targetValue 600 gives 600 / 60 = 10 and 600
     * % 60 = 0, passed to the padding helpers. With targetType 0 the target view keeps its layout
     * text.
     */
    private void initViews() {
        TitleBar titleBar = new TitleBar(this, new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Same rule as the back key: while a session runs, leaving needs confirmation.
                if (sessionState == 1) {
                    showExitDialog();
                } else {
                    finish();
                }
            }
        }, new OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(NiuyaopanBleActivity.this, NavigationActivity.class));
            }
        });
        titleBar.setLeftIcon(R.drawable.back_btna);
        titleBar.setRightIcon(R.drawable.bluetooth);
        titleBar.setTitle(getString(getTitleRes()));
        titleView = ((TextView) this.findViewById(R.id.goalTypeLabel));
        progressBar = ((SmartCircleProgressBar) this.findViewById(R.id.smartCircleProgressBar));
        // The ring is made square at half the screen width. For example, a 1080-pixel screen gives
        // a 540 by 540 ring.
        int screenWidth = AppUtils.getScreenWidth(this);
        ViewGroup.LayoutParams layoutParams = progressBar.getLayoutParams();
        layoutParams.height = screenWidth / 2;
        layoutParams.width = screenWidth / 2;
        progressBar.setLayoutParams(layoutParams);
        progressBar.setProgress(0);
        startButton = (TextView) findViewById(R.id.action);
        statusText = (TextView) findViewById(R.id.stateTextView);
        paceView = (TextView) findViewById(R.id.paceText);
        se = (ImageView) findViewById(R.id.statusIcon);
        soundToggle = (TextView) findViewById(R.id.soundTextView);
        soundToggle.setOnClickListener(this);
        navigationIcon = (ImageView) findViewById(R.id.navigationIcon);
        se.setOnClickListener(this);
        targetView = (TextView) findViewById(R.id.goalValueText);
        spinAnimation = AnimationUtils.loadAnimation(this, R.anim.rotate_forever);
        LinearInterpolator linearInterpolator = new LinearInterpolator();
        spinAnimation.setInterpolator(linearInterpolator);
        unitHintView = (TextView) findViewById(R.id.descLabel);
        // updateTargetText only touches titleView and unitHintView, and both are found above. This
        // call must stay after those lookups.
        updateTargetText();

        timerView = (TextView) findViewById(R.id.time);
        distanceView = (TextView) findViewById(R.id.disanceText);
        bpmView = (TextView) findViewById(R.id.bpmText);
        bpmView.setOnClickListener(this);
        calorieView = (TextView) findViewById(R.id.calorieText);
        cadenceView = (TextView) findViewById(R.id.rpmText);
        startButton.setOnClickListener(this);
        // The same condensed font is applied to every numeric view.
        typeface = Typeface.createFromAsset(this.getAssets(), "fonts/DINCond-Bold.otf");
        targetView.setTypeface(typeface);
        timerView.setTypeface(typeface);
        distanceView.setTypeface(typeface);
        bpmView.setTypeface(typeface);
        calorieView.setTypeface(typeface);
        cadenceView.setTypeface(typeface);
        paceView.setTypeface(typeface);

        setCalorieText("0.0");
        setDistanceText("0.00");
        setHeartRateText("0");
        setBpmText("-");
        setCountText("0");
        // targetValue is in seconds for time goals and in reps for count goals, as set in
        // onCreate.
        if (targetType == 2) {
            targetView.setText(AppUtils.padLong(targetValue / 60) + ":" + AppUtils.padInt(targetValue % 60));
            setTimerText("00:00");
        } else if (targetType == 1) {
            targetView.setText("" + targetValue);
            setTimerText("00:00");
        }


    }

    /**
     * When the bind completes, it keeps the service in the static field, initializes it, then
     * connects to the address read in initBicycleBle.
     */
    private ServiceConnection bicycleConnection = new ServiceConnection() {
        public void onServiceConnected(ComponentName componentName, IBinder service) {
            NiuyaopanBleActivity.bicycleService = ((BicycleBluetoothService.BicycleBinder) service).getService();
            NiuyaopanBleActivity.bicycleService.initialize();
            NiuyaopanBleActivity.bicycleService.connect(NiuyaopanBleActivity.this.deviceAddress);
        }

        public void onServiceDisconnected(ComponentName componentName) {
            NiuyaopanBleActivity.bicycleService = null;
        }
    };
    /**
     * Handles the machine's four broadcast actions: connected, disconnected, services discovered
     * and data available.
     */
    private BroadcastReceiver bicycleReceiver = new BroadcastReceiver() {
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.ant.bluetooth.bicycle.ACTION_GATT_CONNECTED".equals(action)) {
                NiuyaopanBleActivity.this.bicycleConnected = true;
                NiuyaopanBleActivity.this.se.setImageResource(R.drawable.icon_state_sun);
                NiuyaopanBleActivity.this.statusText.setText("");
                DebugLog.log(NiuyaopanBleActivity.this.bicycleConnected + " ble   186186  isStart: ");
            } else if ("com.ant.bluetooth.bicycle.ACTION_GATT_DISCONNECTED".equals(action)) {
                NiuyaopanBleActivity.this.bicycleConnected = false;
                NiuyaopanBleActivity.this.statusText.setText(NiuyaopanBleActivity.this.getResources().getString(R.string.shebeibeidianguoduan));
                NiuyaopanBleActivity.this.se.setImageResource(R.drawable.icon_state_sun_link);
                NiuyaopanBleActivity.this.finishSession();
                try {
                    BluetoothManager bluetoothManager = (BluetoothManager) NiuyaopanBleActivity.this.getSystemService(BLUETOOTH_SERVICE);
                    NiuyaopanBleActivity.this.bluetoothAdapter = bluetoothManager.getAdapter();
                    if (!NiuyaopanBleActivity.this.bluetoothAdapter.isEnabled()) {
                        NiuyaopanBleActivity.this.bluetoothAdapter.enable();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else if ("com.ant.bluetooth.bicycle.ACTION_GATT_SERVICES_DISCOVERED".equals(action)) {
                try {
                    NiuyaopanBleActivity.this.displayGattServices(NiuyaopanBleActivity.bicycleService.getServices());
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else if ("com.ant.bluetooth.bicycle.ACTION_DATA_AVAILABLE".equals(action)) {
                // Any data frame also counts as proof of connection, even without an earlier
                // CONNECTED broadcast.
                NiuyaopanBleActivity.this.bicycleConnected = true;
                String data = intent.getStringExtra("com.ant.bluetooth.bicycle.EXTRA_DATA");
                DebugLog.log("2345:  " + data);

                // After a stop command, keep resending it until the device echoes it back
                if (NiuyaopanBleActivity.this.isStart) {
                    // The stop echo can appear anywhere in the frame text. When it does, the frame
                    // is dropped, isStart is cleared and the count is zeroed.
                    if (data.contains(NiuyaopanBleActivity.this.stopCommand)) {
                        NiuyaopanBleActivity.this.isStart = false;
                        NiuyaopanBleActivity.this.currentCount = 0L;
                        return;
                    }
                    // Without the echo, the stop command goes out again and the frame is still
                    // parsed below.
                    NiuyaopanBleActivity.this.sendCommand(NiuyaopanBleActivity.this.stopCommand);
                }

                NiuyaopanBleActivity.this.handleBicycleData(data);
            }

        }
    };

    /**
     * Must list the same action strings that bicycleReceiver compares against, or those broadcasts
     * never arrive.
     */
    private IntentFilter makeGattUpdateIntentFilter() {
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.ant.bluetooth.bicycle.ACTION_GATT_CONNECTED");
        filter.addAction("com.ant.bluetooth.bicycle.ACTION_GATT_DISCONNECTED");
        filter.addAction("com.ant.bluetooth.bicycle.ACTION_GATT_SERVICES_DISCOVERED");
        filter.addAction("com.ant.bluetooth.bicycle.ACTION_DATA_AVAILABLE");
        return filter;
    }

    /**
     * Sets the goal title and unit, and rebuilds bicycleStartCommand for time and count goals. A
     * time goal sends minutes: targetValue 600 gives 10, and the check byte is (10/256 + 3 +
     * 10%256) % 256 = 13. A count goal sends the count: 200 gives (0 + 5 + 200) % 256 = 205. In
     * free mode the start command keeps its current value.
     */
    private void updateTargetText() {
        String title;
        // The start command carries the target value and a checksum byte
        if (targetType == 2) {
            unitHintView.setText("");
            title = getResources().getString(R.string.peda_time);
            String targetHex = HexFormatter.toShortHex(targetValue / 60);
            String bcc = "88 04 09 02 " + targetHex + " 01 " + HexFormatter.toHex(((targetValue / 60 / 256) + 3 + (targetValue / 60) % 256) % 256) + " 55";
            bicycleStartCommand = bcc;
        } else if (targetType == 1) {
            title = getResources().getString(R.string.peda_count);
            unitHintView.setText(getString(R.string.activity_count_unit));
            String targetHex = HexFormatter.toShortHex(targetValue);
            String bcc = "88 04 09 04 " + targetHex + " 01 " + HexFormatter.toHex(((targetValue / 256) + 5 + (targetValue % 256)) % 256) + " 55";
            bicycleStartCommand = bcc;

        } else {
            title = getResources().getString(R.string.nomalpeda);
            unitHintView.setText(getString(R.string.activity_count_unit));
        }

        titleView.setText(title);
    }

    /**
     * Initializes the heart service once bound. It connects only when heartAddress is non-null;
     * initHeartBLE fills it from settings before binding.
     */
    private ServiceConnection heartConnection = new ServiceConnection() {
        public void onServiceConnected(ComponentName componentName, IBinder service) {
            NiuyaopanBleActivity.heartService = ((HeartBluetoothService.HeartBinder) service).getService();
            NiuyaopanBleActivity.heartService.initialize();

            if (NiuyaopanBleActivity.this.heartAddress != null) {
                NiuyaopanBleActivity.heartService
                        .connect(NiuyaopanBleActivity.this.heartAddress);
            }
        }

        public void onServiceDisconnected(ComponentName componentName) {
            NiuyaopanBleActivity.heartService = null;
        }
    };

    /**
     * Walks every service and characteristic the machine reports. A characteristic with the notify
     * property (16, PROPERTY_NOTIFY) and either notify UUID becomes notifyCharacteristic and gets
     * notifications enabled. One with write (8) or write-without-response (4) and either write
     * UUID becomes writeCharacteristic. When several match, the last one found wins. A null list
     * leaves everything unchanged.
     */
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
    @SuppressLint("NewApi")
    private void displayGattServices(List<BluetoothGattService> gattServices) {
        if (gattServices == null) {
            return;
        }
        String unknownService = getResources().getString(R.string.bicycle_unknown_service);
        String unknownCharacteristic = getResources().getString(R.string.bicycle_unknown_characteristic);
        ArrayList serviceData = new ArrayList();
        ArrayList characteristicData = new ArrayList();
        this.gattCharacteristics = new ArrayList();
        Iterator serviceIterator = gattServices.iterator();

        while (serviceIterator.hasNext()) {
            BluetoothGattService gattService = (BluetoothGattService) serviceIterator.next();
            HashMap serviceItem = new HashMap();
            String serviceUuid = gattService.getUuid().toString();
            serviceItem.put("NAME", BicycleUuidNames.lookup(serviceUuid, unknownService));
            serviceItem.put("UUID", serviceUuid);
            serviceData.add(serviceItem);
            ArrayList groupData = new ArrayList();
            List characteristics = gattService.getCharacteristics();
            ArrayList serviceCharacteristics = new ArrayList();
            Iterator characteristicIterator = characteristics.iterator();

            while (characteristicIterator.hasNext()) {
                BluetoothGattCharacteristic characteristic = (BluetoothGattCharacteristic) characteristicIterator.next();
                serviceCharacteristics.add(characteristic);
                HashMap characteristicItem = new HashMap();
                String characteristicUuid = characteristic.getUuid().toString();
                characteristicItem.put("NAME", BicycleUuidNames.lookup(characteristicUuid, unknownCharacteristic));
                characteristicItem.put("UUID", characteristicUuid);
                groupData.add(characteristicItem);
                int properties = characteristic.getProperties();
                // UUIDs are compared as strings ignoring case, so upper- and lower-case forms of
                // the same UUID both match.
                if ((properties & 16) > 0 && (characteristic.getUuid().toString().compareToIgnoreCase(BicycleUuidNames.NOTIFY_UUID) == 0
                        || characteristic.getUuid().toString().compareToIgnoreCase(BicycleUuidNames.NOTIFY_UUID_ALT) == 0)) {
                    this.notifyCharacteristic = characteristic;
                    bicycleService.setNotification(characteristic, true);
                }

                if ((properties & 8) > 0 || (properties & 4) > 0) {
                    if (characteristic.getUuid().toString().compareToIgnoreCase(BicycleUuidNames.WRITE_UUID) == 0
                            || characteristic.getUuid().toString().compareToIgnoreCase(BicycleUuidNames.WRITE_UUID_ALT) == 0) {
                        this.writeCharacteristic = characteristic;
                    }
                }
            }

            this.gattCharacteristics.add(serviceCharacteristics);
            characteristicData.add(groupData);
        }

    }

    /**
     * Same walk as displayGattServices, but for the heart sensor. Each role has a single UUID, and
     * the matches fill heartMeasureCharacteristic and heartWriteCharacteristic.
     */
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
    @SuppressLint("NewApi")
    private void displayHeartGattServices(List<BluetoothGattService> gattServices) {
        if (gattServices == null) {
            return;
        }
        String unknownService = getResources().getString(R.string.bicycle_unknown_service);
        String unknownCharacteristic = getResources().getString(R.string.bicycle_unknown_characteristic);
        ArrayList serviceData = new ArrayList();
        ArrayList characteristicData = new ArrayList();
        this.heartServices = new ArrayList();
        for (BluetoothGattService gattService : gattServices) {
            HashMap serviceItem = new HashMap();
            String serviceUuid = gattService.getUuid().toString();
            serviceItem.put("NAME", HeartGattUuids.lookup(serviceUuid, unknownService));
            serviceItem.put("UUID", serviceUuid);
            serviceData.add(serviceItem);
            ArrayList groupData = new ArrayList();
            List<BluetoothGattCharacteristic> characteristics = gattService.getCharacteristics();
            ArrayList serviceCharacteristics = new ArrayList();
            for (BluetoothGattCharacteristic characteristic : characteristics) {
                serviceCharacteristics.add(characteristic);
                HashMap characteristicItem = new HashMap();
                String characteristicUuid = characteristic.getUuid().toString();
                characteristicItem.put("NAME", HeartGattUuids.lookup(characteristicUuid, unknownCharacteristic));
                characteristicItem.put("UUID", characteristicUuid);
                groupData.add(characteristicItem);
                int properties = characteristic.getProperties();
                if ((properties & 16) > 0) {
                    if (characteristic.getUuid().toString().compareToIgnoreCase(HeartGattUuids.NOTIFY_UUID) == 0) {
                        this.heartMeasureCharacteristic = characteristic;
                        heartService.setNotification(characteristic, true);
                    }
                }
                if ((properties & 8) > 0 || (properties & 4) > 0) {
                    if (characteristic.getUuid().toString().compareToIgnoreCase(HeartGattUuids.WRITE_UUID) == 0) {
                        this.heartWriteCharacteristic = characteristic;
                    }
                }
            }

            this.heartServices.add(serviceCharacteristics);
            characteristicData.add(groupData);
        }

    }

    /**
     * Tracks heart-sensor connection state and shows each reading in the bpm view. The data extra
     * must hold a decimal integer once trimmed, because Integer.parseInt throws on anything else.
     */
    private BroadcastReceiver heartReceiver = new BroadcastReceiver() {
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.bluetooth.yej.heart.ACTION_GATT_CONNECTED".equals(action)) {
                NiuyaopanBleActivity.this.heartConnected = true;
            } else if ("com.bluetooth.yej.heart.ACTION_GATT_DISCONNECTED".equals(action)) {
                NiuyaopanBleActivity.this.heartConnected = false;
            } else if ("com.bluetooth.yej.heart.ACTION_GATT_SERVICES_DISCOVERED".equals(action)) {
                try {
                    NiuyaopanBleActivity.this.displayHeartGattServices(heartService.getServices());
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else if ("com.bluetooth.yej.heart.ACTION_DATA_AVAILABLE".equals(action)) {
                NiuyaopanBleActivity.this.heartConnected = true;
                String hr = intent.getStringExtra("com.bluetooth.yej.heart.EXTRA_DATA");
                hr = hr.trim();
                NiuyaopanBleActivity.this.heartRate = Integer.parseInt(hr);
                NiuyaopanBleActivity.this.setBpmText(hr);
            }

        }
    };
    String lastValue = "0";
    /**
     * Seconds reported by the machine in tokens 6 and 7 of a status frame.
     */
    int elapsedSeconds = 0;
    /**
     * True while a sent stop command still waits for its echo, not while a session runs.
     * sendCommand sets it and bicycleReceiver clears it.
     */
    boolean isStart = false;
    /**
     * Mirrors the machine's sound setting. A "88 08 06" frame sets it, and the sound toggle flips
     * it.
     */
    boolean soundEnabled = false;

    /**
     * Calories read from tokens 8 and 9, scaled by 0.1.
     */
    double kcalTotal = 0.0D;

    /**
     * Dispatches on the frame prefix. A "88 01 14" status frame needs at least 20 tokens and a 1
     * at token 13, and it must pass the checksum against token 18. Token 17 then picks the action:
     * 1 starts, 3 finishes, 0 is ignored, and any other value only refreshes the display. Tokens
     * 14 and 15 form the goal as one four-digit hex number, so "00" and "C8" give 200.
     */
    private void handleBicycleData(String data) {
        this.receivedParts = data.split(" ");

        if (data.startsWith("88 01 14")) {

            if (receivedParts.length < 20) {
                return;
            }

            if (readHexValue(13) == 1) {

                // Frame checksum
                int sum = (readHexValue(3) +
                        readHexValue(11) +
                        readHexValue(6)) % 51 +

                        ((readHexValue(4) +
                                readHexValue(9)) % 8) +

                        ((readHexValue(3) + 119) % 19);

                if (sum != readHexValue(18)) {

                    // A checksum mismatch opens a dialog that finishes the screen. Execution still
                    // falls through to the notification update at the end.
                    interruptDialog(getString(R.string.data_anomaly));
                } else {

                    int cmd = readHexValue(17);

                    this.mode = readHexValue(16);

                    String goalHex = this.receivedParts[14] + this.receivedParts[15];
                    int goal = Integer.valueOf(NumberBaseUtils.convertToDecimal(goalHex, 16));

                    // A start frame does not return. It also falls through to the display update
                    // below, so the same frame's counters are shown.
                    if (cmd == 1) {
                        this.sessionState = 1;
                        this.startButton.setText(getResources().getString(R.string.niuyaopan_action_pause));
                        this.startButton.setBackgroundResource(R.drawable.pause_btn);
                        sessionId = DateUtils.getCurrentDateTime();
                        voicePrompter.speak("\u8fd0\u52a8\u5f00\u59cb");
                        startReporting();


                    } else if (cmd == 3) {
                        if (this.sessionState == 1) {

                            if (this.mode == 3) {
                                String caloriesHex = this.receivedParts[8] + this.receivedParts[9];
                                this.kcalTotal = Double.valueOf(NumberBaseUtils.convertToDecimal(caloriesHex, 16)) * 0.1f;
                                if (kcalTotal > goal) kcalTotal = goal;
                                voicePrompter.speak("\u76ee\u6807\u5df2\u5b8c\u6210");


                            } else if (this.mode == 2) {
                                String secondsHex = this.receivedParts[6] + this.receivedParts[7];
                                this.elapsedSeconds = Integer.parseInt(NumberBaseUtils.convertToDecimal(secondsHex, 16));
                                voicePrompter.speak("\u76ee\u6807\u5df2\u5b8c\u6210");

                            } else if (this.mode == 4) {
                                String countHex = this.receivedParts[3] + this.receivedParts[4];
                                this.currentCount = Integer.valueOf(NumberBaseUtils.convertToDecimal(countHex, 16));
                                if (currentCount > goal) currentCount = goal;
                                voicePrompter.speak("\u76ee\u6807\u5df2\u5b8c\u6210");

                            } else {
                                voicePrompter.speak("\u8fd0\u52a8\u7ed3\u675f");
                            }

                            finishSession();

                        }
                        return;
                    } else if (cmd == 0) {
                        return;
                    }

                    // Tokens 3 and 4 form the rep count: "00" and "32" give 50.
                    String countHex = this.receivedParts[3] + this.receivedParts[4];
                    this.currentCount = Integer.valueOf(NumberBaseUtils.convertToDecimal(countHex, 16));
                    setCountText(String.valueOf(currentCount));

                    // Token 5 goes to the three-digit rate view, which is the cadence view, not
                    // the bpm view.
                    setHeartRateText("" + readHexValue(5));

                    String secondsHex = this.receivedParts[6] + this.receivedParts[7];
                    this.elapsedSeconds = Integer.parseInt(NumberBaseUtils.convertToDecimal(secondsHex, 16));
                    // 125 seconds is split into 125 / 60 = 2 and 125 % 60 = 5 for the padding
                    // helpers.
                    setTimerText(AppUtils.padLong(elapsedSeconds / 60) + ":" + AppUtils.padInt(elapsedSeconds % 60));

                    String caloriesHex = this.receivedParts[8] + this.receivedParts[9];
                    // "01" and "F4" give 500, times 0.1f is about 50.0. The scale factor is a
                    // float, so the product is not exactly one decimal, and the text goes through
                    // oneDecimalFormat.
                    this.kcalTotal = Double.valueOf(NumberBaseUtils.convertToDecimal(caloriesHex, 16)) * 0.1f;

                    setCalorieText(AppUtils.oneDecimalFormat.format(kcalTotal));


                    // In time mode the goal from the frame is in minutes. With goal 10 and 150
                    // seconds gone, 600 − 150 = 450 seconds remain. That shows as 7 and 30 and
                    // sets the ring to 450 × 100 / 600 = 75.
                    if (this.mode == 2) {
                        int totalTime = goal * 60;

                        DebugLog.log("222222 333   " + (totalTime - elapsedSeconds) + "   " + AppUtils.padLong((totalTime - elapsedSeconds) / 60) + "  " + AppUtils.padInt((totalTime - elapsedSeconds) % 60));
                        setTargetText(AppUtils.padLong((totalTime - elapsedSeconds) / 60) + ":" + AppUtils.padInt((totalTime - elapsedSeconds) % 60));
                        progressBar.setProgress((totalTime - elapsedSeconds) * 100 / totalTime);
                        // The hints compare against the app's targetValue, not the frame's goal,
                        // and fire only if a frame reports that exact second. With targetValue 600
                        // they fall at 200, 400, 300, 150 and 594 seconds. Each flag makes its
                        // hint speak once until finishSession clears it. The 180-second floor
                        // applies only to the first two.
                        if (targetValue >= 180) {
                            if (3 * elapsedSeconds == targetValue && !pushHintShown) {
                                pushHintShown = true;
                                voicePrompter.speak("\u52a0\u6cb9\uff01\u8c03\u6574\u547c\u5438");
                            } else if (elapsedSeconds * 3 == targetValue * 2 && !squeezeHintShown) {
                                squeezeHintShown = true;
                                voicePrompter.speak("\u5939\u7d27\u624b\u81c2\uff0c\u611f\u53d7\u8179\u90e8\u53d1\u529b");
                            }
                        }
                        if (elapsedSeconds * 2 == targetValue && !exerciseHintShown) {
                            exerciseHintShown = true;
                            voicePrompter.speak("\u4f60\u5df2\u8fd0\u52a8\u4e86" + currentCount + "\u4e0b");
                        } else if (elapsedSeconds * 4 == targetValue && !steelHintShown) {
                            steelHintShown = true;
                            voicePrompter.speak("\u8ba9\u8179\u90e8\u50cf\u94a2\u94c1\u4e00\u6837\u575a\u786c");
                        } else if (elapsedSeconds * 2 - 15 == targetValue && persistHintShown) {
                            persistHintShown = true;
                            voicePrompter.speak("\u52a0\u6cb9\u575a\u6301\u4e0b\u53bb");
                        } else if (elapsedSeconds + 6 == targetValue && !extraHintShown) {
                            extraHintShown = true;
                            voicePrompter.speak("\u518d\u575a\u63015\u79d2");
                        }

                    } else if (this.mode == 3) {
                        setTargetText(AppUtils.oneDecimalFormat.format(goal - kcalTotal));

                        progressBar.setProgress((int) (((1.0f * goal) - kcalTotal) * 100 / goal));

                        if (targetValue >= 100) {
                            if (3 * kcalTotal == targetValue && !pushHintShown) {
                                pushHintShown = true;
                                voicePrompter.speak("\u52a0\u6cb9\uff01\u8c03\u6574\u547c\u5438");
                            } else if (kcalTotal * 3 == targetValue * 2 && !squeezeHintShown) {
                                squeezeHintShown = true;
                                voicePrompter.speak("\u5939\u7d27\u624b\u81c2\uff0c\u611f\u53d7\u8179\u90e8\u53d1\u529b");
                            }
                        }
                        if (kcalTotal * 2 == targetValue && !exerciseHintShown) {
                            exerciseHintShown = true;
                            voicePrompter.speak("\u4f60\u5df2\u8fd0\u52a8\u4e86" + currentCount + "\u4e0b");
                        } else if (kcalTotal * 4 == targetValue && !steelHintShown) {
                            steelHintShown = true;
                            voicePrompter.speak("\u8ba9\u8179\u90e8\u50cf\u94a2\u94c1\u4e00\u6837\u575a\u786c");
                        } else if (kcalTotal * 2 - 15 == targetValue && !persistHintShown) {
                            persistHintShown = true;
                            voicePrompter.speak("\u52a0\u6cb9\u575a\u6301\u4e0b\u53bb");
                        } else if (elapsedSeconds + 6 == targetValue && !extraHintShown) {
                            extraHintShown = true;
                            voicePrompter.speak("\u518d\u575a\u63015\u79d2");
                        }
                    } else if (this.mode == 4) {
                        setTargetText(String.valueOf(goal - currentCount));

                        progressBar.setProgress((int) ((goal - currentCount) * 100 / goal));

                        if (targetValue >= 100) {

                            if (3 * currentCount == targetValue && !squeezeHintShown) {
                                squeezeHintShown = true;
                                voicePrompter.speak("\u52a0\u6cb9\uff01\u8c03\u6574\u547c\u5438");
                            } else if (currentCount * 3 == targetValue * 2 && !exerciseHintShown) {
                                exerciseHintShown = true;
                                voicePrompter.speak("\u5939\u7d27\u624b\u81c2\uff0c\u611f\u53d7\u8179\u90e8\u53d1\u529b");
                            }

                        }

                        if (currentCount * 2 == targetValue && !steelHintShown) {
                            steelHintShown = true;
                            voicePrompter.speak("\u4f60\u5df2\u8fd0\u52a8\u4e86" + currentCount + "\u4e0b");
                        } else if (currentCount * 4 == targetValue && !persistHintShown) {
                            persistHintShown = true;
                            voicePrompter.speak("\u8ba9\u8179\u90e8\u50cf\u94a2\u94c1\u4e00\u6837\u575a\u786c");
                        } else if (currentCount * 2 - 14 == targetValue && !extraHintShown) {
                            extraHintShown = true;
                            voicePrompter.speak("\u52a0\u6cb9\u575a\u6301\u4e0b\u53bb");
                        }

                    } else {

                        setTargetText(String.valueOf(currentCount));
                        progressBar.setProgress((int) ((currentCount * 100) / 200f));

                        if ((currentCount == 40 || currentCount == 100) && !squeezeHintShown) {
                            squeezeHintShown = true;
                            voicePrompter.speak("\u4f60\u5df2\u8fd0\u52a8\u4e86" + currentCount + "\u4e0b");
                        } else if (currentCount == 15 && !exerciseHintShown) {
                            exerciseHintShown = true;
                            voicePrompter.speak("\u8ba9\u8179\u90e8\u50cf\u94a2\u94c1\u4e00\u6837\u575a\u786c");
                        } else if (currentCount == 45 && !steelHintShown) {
                            steelHintShown = true;
                            voicePrompter.speak("\u575a\u6301\u4e0b\u53bb");
                        } else if (currentCount == 60 && !persistHintShown) {
                            persistHintShown = true;
                            voicePrompter.speak("\u52a0\u6cb9\uff01\u8c03\u6574\u547c\u5438");
                        } else if (currentCount == 80 && !extraHintShown) {
                            extraHintShown = true;
                            voicePrompter.speak("\u5939\u7d27\u624b\u81c2\uff0c\u611f\u53d7\u8179\u90e8\u53d1\u529b");
                        }

                    }
                }
            }
        } else if (data.startsWith("88 08 06")) {

            if (readHexValue(3) == 0) {
                soundEnabled = false;
                soundToggle.setVisibility(View.GONE);
            } else {
                soundEnabled = true;
                soundToggle.setVisibility(View.VISIBLE);

                if (readHexValue(3) == 1) {
                    soundEnabled = true;
                    Drawable drawable = getResources().getDrawable(R.drawable.reminder);
                    drawable.setBounds(0, 0, drawable.getMinimumWidth(), drawable.getMinimumHeight());
                    soundToggle.setCompoundDrawables(drawable, null, null, null);

                } else {
                    soundEnabled = false;

                    Drawable drawable = getResources().getDrawable(R.drawable.no_reminder);
                    drawable.setBounds(0, 0, drawable.getMinimumWidth(), drawable.getMinimumHeight());
                    soundToggle.setCompoundDrawables(drawable, null, null, null);

                }
            }


        }

        // Runs for every frame that did not return early, including frames with unknown prefixes
        // and frames that failed the checksum.
        NotificationHelper.getInstance().updateContent(this.getString(R.string.activity_count_txt) + currentCount
                + "\n" + this.getString(R.string.activity_calores_txt) + this.kcalTotal + "\n" + this.getString(R.string.bicycle_speed_label) + timerView.getText().toString());


    }

    /**
     * Reads the token at index as a hex value through NumberBaseUtils.convertToDecimal with radix
     * 16. An index past the end of receivedParts throws.
     */
    private int readHexValue(int index) {
        return Integer.parseInt(NumberBaseUtils.convertToDecimal(this.receivedParts[index], 16));
    }

    /**
     * Once-per-session flags for spoken hints. finishSession clears them all.
     */
    boolean pushHintShown = false;
    boolean squeezeHintShown = false;
    boolean exerciseHintShown = false;
    boolean steelHintShown = false;
    boolean persistHintShown = false;
    boolean extraHintShown = false;

    boolean hintReset = false;

    /**
     * Reads RSSI every 200 ms whenever the service is bound. It keeps rescheduling itself even
     * while the service is null.
     */
    Runnable bicyclePoller = new Runnable() {
        public void run() {
            if (bicycleService != null) {
                bicycleService.readRssi();
            }

            handler.postDelayed(this, 200);
        }
    };
    /**
     * For count goals, stored count × 10, so 20 becomes 200 reps. For time goals, stored minutes ×
     * 60, so 10 becomes 600 seconds.
     */
    int targetValue = 1;
    /**
     * 0 means free mode, 1 a count goal and 2 a time goal; onCreate sets it from the "type" extra.
     */
    int targetType = 0;
    boolean autoReconnect = true;

    /**
     * Appends "Bpm" and sizes the number at 25 dip and the last three characters at 15 dip. "72"
     * becomes "72Bpm", with spans 0–2 and 2–5.
     */
    public void setBpmText(String text) {
        SpannableString spannableString = new SpannableString(text + "Bpm");
        spannableString.setSpan(new AbsoluteSizeSpan(25, true), 0, spannableString.length() - 3, Spannable.SPAN_INCLUSIVE_INCLUSIVE);
        spannableString.setSpan(new AbsoluteSizeSpan(15, true), spannableString.length() - 3, spannableString.length(), Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
        bpmView.setText(spannableString);
    }

    /**
     * The sizing assumes the count unit string is two characters long. Only the last two
     * characters get the smaller 15 dip size.
     */
    public void setCountText(String text) {
        DebugLog.log("cccccccccccc   " + text);
        SpannableString spannableString = new SpannableString(text + this.getString(R.string.activity_count_unit));
        spannableString.setSpan(new AbsoluteSizeSpan(25, true), 0, spannableString.length() - 2,
                Spannable.SPAN_INCLUSIVE_INCLUSIVE);
        spannableString.setSpan(new AbsoluteSizeSpan(15, true), spannableString.length() - 2,
                spannableString.length(), Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
        paceView.setText(spannableString);
    }

    /**
     * The last two characters ("km") get 15 dip and the number gets 25 dip.
     */
    public void setDistanceText(String text) {
        SpannableString spannableString = new SpannableString(text + "km");
        spannableString.setSpan(new AbsoluteSizeSpan(25, true), 0, spannableString.length() - 2,
                Spannable.SPAN_INCLUSIVE_INCLUSIVE);
        spannableString.setSpan(new AbsoluteSizeSpan(15, true), spannableString.length() - 2,
                spannableString.length(), Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
        distanceView.setText(spannableString);
    }

    /**
     * The last four characters ("Kcal") get 15 dip and the number gets 25 dip.
     */
    public void setCalorieText(String text) {
        DebugLog.log("cccccccccccc   " + text);
        SpannableString spannableString = new SpannableString(text + "Kcal");
        spannableString.setSpan(new AbsoluteSizeSpan(25, true), 0, spannableString.length() - 4,
                Spannable.SPAN_INCLUSIVE_INCLUSIVE);
        spannableString.setSpan(new AbsoluteSizeSpan(15, true), spannableString.length() - 4,
                spannableString.length(), Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
        calorieView.setText(spannableString);
    }

    /**
     * Pads the value through padToThreeDigits and writes it to the cadence view in 25 dip.
     */
    public void setHeartRateText(String text) {
        SpannableString spannableString = new SpannableString(AppUtils.padToThreeDigits(text));
        spannableString.setSpan(new AbsoluteSizeSpan(25, true), 0, spannableString.length(),
                Spannable.SPAN_INCLUSIVE_INCLUSIVE);

        cadenceView.setText(spannableString);
    }

    public void setTargetText(String text) {
        targetView.setText(text);
    }


    public void setTimerText(String text) {
        SpannableString spannableString = new SpannableString(text);
        spannableString.setSpan(new AbsoluteSizeSpan(25, true), 0, spannableString.length(),
                Spannable.SPAN_INCLUSIVE_INCLUSIVE);
        timerView.setText(spannableString);
    }


    /**
     * Retries the machine connection only while it is down, then always retries the heart sensor.
     * If the service is not bound yet, the resulting exception is printed and ignored.
     */
    public void connectDevice() {
        if (!bicycleConnected) {

            try {
                if (NiuyaopanBleActivity.this.deviceAddress != null) {
                    NiuyaopanBleActivity.bicycleService
                            .connect(NiuyaopanBleActivity.this.deviceAddress);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        connectHeartDevice();

    }

    /**
     * Reconnects to the stored heart address. A null heartService makes connect throw, and the
     * catch swallows it.
     */
    public void connectHeartDevice() {

        try {
            if (NiuyaopanBleActivity.this.heartAddress != null) {
                NiuyaopanBleActivity.heartService
                        .connect(NiuyaopanBleActivity.this.heartAddress);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    public boolean heartConnected = false;

    /**
     * Same 200 ms self-rescheduling RSSI read as bicyclePoller, for the heart service.
     */
    Runnable heartPoller = new Runnable() {
        public void run() {
            if (NiuyaopanBleActivity.heartService != null) {
                NiuyaopanBleActivity.heartService.readRssi();
            }

            handler.postDelayed(this, 200);
        }
    };


    /**
     * Shows the session notification with zero count and calories plus the current timer text. It
     * does this only when the float window setting is on.
     */
    private void startReporting() {
        SettingsStore settings =
                SettingsStore.getInstance();

        if (settings.isFloatBallStatus()) {
            NotificationHelper.getInstance().show(this);
            NotificationHelper.getInstance().updateContent(this.getString(R.string.activity_count_txt) + 0
                    + "\n" + this.getString(R.string.activity_calores_txt) + 0 + "\n" + this.getString(R.string.bicycle_speed_label) + timerView.getText().toString());
        }
    }


    /**
     * initHeartBLE overwrites this from settings, and destoryHeartBlueToothService sets it to
     * null.
     */
    public String heartAddress = "";

    /**
     * Binds the heart service, starts its poller and registers its receiver. It posts to handler,
     * which exists only because initBicycleBle runs first.
     */
    private void initHeartBLE() {

        heartAddress = SettingsStore
                .getInstance()
                .getHeartBleAdress();

        bindService(new Intent(this, HeartBluetoothService.class), heartConnection, Context.BIND_AUTO_CREATE);
        handler.postDelayed(heartPoller, 200);
        this.registerReceiver(this.heartReceiver, heartIntentFilter());

    }


    /**
     * Must list the same action strings that heartReceiver compares against.
     */
    private IntentFilter heartIntentFilter() {
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.bluetooth.yej.heart.ACTION_GATT_CONNECTED");
        filter.addAction("com.bluetooth.yej.heart.ACTION_GATT_DISCONNECTED");
        filter.addAction("com.bluetooth.yej.heart.ACTION_GATT_SERVICES_DISCOVERED");
        filter.addAction("com.bluetooth.yej.heart.ACTION_DATA_AVAILABLE");
        return filter;
    }


    /**
     * Sends the stop command, zeroes every counter and rebuilds the start command through
     * updateTargetText. It then restores every placeholder. The target view shows the full goal
     * again, or "0" in free mode.
     */
    private void resetSession() {
        sendCommand(stopCommand);
        elapsedSeconds = 0;
        lastCountValue = 0;
        currentCount = 0;
        laps = 0;
        kcalTotal = 0;
        progressBar.setProgress(0);

        updateTargetText();
        if (targetType == 2) {
            targetView.setText(AppUtils.padLong(targetValue / 60) + ":" + AppUtils.padInt(targetValue % 60));
        } else if (targetType == 1) {
            targetView.setText("" + targetValue);
        } else {
            targetView.setText("0");
        }
        setCalorieText("0.0");
        setDistanceText("0.00");
        setHeartRateText("0");
        setBpmText("-");
        setCountText("0");
        setTimerText("00:00");
        speedText = "0.00";


    }

    /**
     * Disconnects, unregisters and unbinds the heart side in that order, then drops the
     * references. A throw from any step skips the rest of them.
     */
    public void destoryHeartBlueToothService() {
        try {
            unConnectHeartDevice();
            unregisterReceiver(this.heartReceiver);
            unbindService(this.heartConnection);
            heartService = null;
            heartAddress = null;
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Makes interruptDialog show at most one dialog per instance; nothing resets it.
     */
    public boolean dialogShown = false;

    /**
     * Shows a dialog that cannot be cancelled and whose OK button finishes the screen. Later calls
     * do nothing.
     */
    public void interruptDialog(String message) {

        if (dialogShown) return;

        AlertDialog.Builder builder = new AlertDialog.Builder(this)
                .setTitle(getString(R.string.hint))
                .setMessage(message)
                .setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {

                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        finish();
                    }
                });

        builder.setCancelable(false);
        builder.show();
        dialogShown = true;
    }

    int heartRate = -1;
    /**
     * Checks that every character is 0–9, a–f or A–F. An empty string passes, because the loop
     * never runs.
     */
    public boolean is_hex_char(String strValue) {
        for (int i = 0; i < strValue.length(); i++) {
            char strChar = strValue.charAt(i);
            if (!((strChar >= '0' && strChar <= '9')
                    || (strChar >= 'a' && strChar <= 'f') || (strChar >= 'A' && strChar <= 'F'))) {
                return false;
            }
        }
        return true;
    }

    /**
     * Handles the action, bpm, status, sound and navigation taps. The action button only sends
     * start or pause; sessionState changes when the machine answers with a status frame.
     */
    @Override
    public void onClick(View v) {

        switch (v.getId()) {

            case R.id.action:
                // Taps that come too fast show a hint instead of acting.
                if (!ClickGuard.isFastClick()) {
                    if (!bicycleConnected) {
                        connectDevice();
                        AppUtils.showToastThrottled(getResources().getString(R.string.shebeiweilianjie));

                    } else {
                        if(sessionState!=0){
                            // While a session runs, the same button sends pause. When idle it
                            // clears elapsed seconds and sends the start command built for the
                            // current goal.
                            sendCommand(bicyclePauseCommand);
                        }else{
                            elapsedSeconds =0;
                            sendCommand(bicycleStartCommand);
                        }

                    }
                }else{
                    AppUtils.showToastThrottled(getResources().getString(R.string.caozuotishi));
                }
                break;
            case R.id.bpmText:
                // With no heart sensor stored, it ends the session, opens the shop screen and
                // closes this one.
                if(SettingsStore.getInstance().getHeartBleAdress().equals("")){
                    finishSession();
                    startActivity(new Intent(this, MallActivity.class));
                    finish();
                }else{
                    connectHeartDevice();
                }
                break;
            case R.id.statusIcon:
                if (connectLock == 0) {
                    connectDevice();
                }
                break;
            case R.id.soundTextView:
                DebugLog.log(soundEnabled + "333333");
                // The icon and command change first and the flag flips after. A later "88 08 06"
                // frame from the machine can overwrite the result.
                if (soundEnabled) {
                    Drawable drawable = getResources().getDrawable(R.drawable.no_reminder);
                    drawable.setBounds(0, 0, drawable.getMinimumWidth(), drawable.getMinimumHeight());
                    soundToggle.setCompoundDrawables(drawable, null, null, null);
                    sendCommand(this.soundOnCommand);
                } else {

                    Drawable drawable = getResources().getDrawable(R.drawable.reminder);
                    drawable.setBounds(0, 0, drawable.getMinimumWidth(), drawable.getMinimumHeight());
                    soundToggle.setCompoundDrawables(drawable, null, null, null);

                    sendCommand(this.soundOffCommand);
                }
                soundEnabled = !soundEnabled;
                break;
            case R.id.navigationIcon:
                startActivity(new Intent(this, NavigationActivity.class));
                break;
        }


    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Window window = this.getWindow();
        // The feature request has to come before setContentView.
        window.setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON, WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        this.setContentView(R.layout.activity_niuyaopan_ble);

        // The "type" extra must be present, because equals is called on it directly. "count" and
        // "time" set a goal, and anything else means free mode.
        if (getIntent().getStringExtra("type").equals("count")) {
            targetType = 1;
            targetValue = (getStoredCount()) * 10 ;
        } else if (getIntent().getStringExtra("type").equals("time")) {
            targetType = 2;
            targetValue = (getStoredMinutes())*60 ;
        } else {
            targetType = 0;
        }

        voicePrompter = SpeechHelper.getInstance(getApplicationContext());

        initViews();
        initBicycleBle();
        initHeartBLE();

    }

    /**
     * finishSession runs before the services are torn down, so a running session is uploaded and
     * its stop command is sent while still connected. The pollers are removed last.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        DebugLog.log("370  blebleble  onDestroy");
        finishSession();
        destroyBicycleBle();
        destoryHeartBlueToothService();
        handler.removeCallbacks(bicyclePoller);
        handler.removeCallbacks(heartPoller);
    }

    /**
     * While a session runs, the back key asks for confirmation; otherwise it closes. Either way
     * the key is consumed.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (sessionState == 1) {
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
     * Restores the button for the current state. The notification is refreshed only if it is
     * already showing, and it is hidden when idle.
     */
    @Override
    public void onResume() {
        super.onResume();
        if(sessionState==1){
            startButton.setText(getResources().getString(R.string.niuyaopan_action_Running));
            startButton.setBackgroundResource(R.drawable.pause_btn);
            if (NotificationHelper.getInstance().showing) {
                startReporting();
            }
        }else{
            startButton.setText(getResources().getString(R.string.niuyaopan_action_start));
            startButton.setBackgroundResource(R.drawable.reset_btn);
            stopReporting();
        }

    }


    /**
     * Start command used in free mode. updateTargetText replaces it when a count or time goal is
     * set.
     */
    public String bicycleStartCommand = "88 04 09 01 00 00 01 02 55";
    public String bicyclePauseCommand = "88 04 09 01 00 00 03 04 55";

    /**
     * Writes only while bicycleConnected is true and writeCharacteristic is set. Hex pairs are
     * read at offsets 0, 3, 6 and so on. "88 05 06 01 01 55" has length 17, giving 17 / 3 = 5 plus
     * one for the remainder, which is 6 bytes. Any pair that is not hex drops the whole command
     * without writing.
     */
    public void sendCommand(String command) {
        DebugLog.log("2345: "+command);
        if (bicycleConnected) {
            if (writeCharacteristic != null) {

                if (command.length() == 0) {
                    return;
                }
                if (!rawWriteMode) {
                    // Parse space-separated hex pairs into bytes
                    int count = command.length() / 3;
                    if (command.length() % 3 != 0) {
                        count++;
                    }

                    byte[] waitingBytes = new byte[count];

                    int i = 0;
                    int j = 0;
                    while (i < command.length()) {
                        int e = i + 2;
                        if (e > command.length()) {
                            e = command.length();
                        }
                        String byteString = command.substring(i, e);
                        if (!is_hex_char(byteString)) {

                            return;
                        }

                        // Stops once the buffer is full, so input longer than the computed count
                        // cannot overflow it.
                        if (j >= count) {

                            break;
                        }

                        byte byteValue = (byte) Integer.parseInt(byteString, 16);

                        waitingBytes[j] = byteValue;
                        i += 3;
                        j += 1;
                    }
                    if (writeCharacteristic != null
                            && bicycleService != null) {
                        // Retry until the write is accepted
                        if (!bicycleService
                                .writeCharacteristicWithResult(
                                        writeCharacteristic, waitingBytes, "")) {
                            // Each rejected write is retried 100 ms later through handler,
                            // without blocking the calling thread. There is no limit on attempts.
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
                    // Raw mode sends the characters of the string in the platform default charset,
                    // not parsed bytes.
                    byte[] data = new byte[command.length()];
                    data = command.getBytes();
                    bicycleService.writeCharacteristic(
                            writeCharacteristic, data);

                }
            }
            // Marks the stop as pending whenever the machine is connected, even if no write
            // characteristic was found.
            if (command.contains(stopCommand)) {
                isStart = true;

            }
        }
    }

    /**
     * Disconnects the machine. If the service is unbound, the resulting exception is printed and
     * ignored.
     */
    public void unConnectDevice() {
        try {
            bicycleService.disconnect();
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Disconnects the heart sensor only when its service is bound.
     */
    public void unConnectHeartDevice() {
        try {
            if (heartService != null)
                heartService.disconnect();
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Disconnects, unregisters and unbinds the machine side in that order, then drops the
     * references. A throw from any step skips the rest of them.
     */
    public void destroyBicycleBle() {
        try {
            unConnectDevice();
            unregisterReceiver(this.bicycleReceiver);
            unbindService(this.bicycleConnection);
            bicycleService = null;
            deviceAddress = null;
        } catch (Exception e) {
            e.printStackTrace();
        }

    }


    /**
     * Asks whether to leave a running session. Confirming ends the session, hides the notification
     * and closes the screen.
     */
    public void showExitDialog() {
        AlertDialogHelper alertDialogHelper = new AlertDialogHelper(NiuyaopanBleActivity.this, "", getString(R.string.activity_text), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

                finishSession();
                stopReporting();
                finish();

            }
        }, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Keep the dialog open by marking it as still showing
                try {
                    // Looks up the field on the dialog class's superclass, so it depends on that
                    // hierarchy. Any failure is only printed.
                    Field field = dialog.getClass().getSuperclass().getDeclaredField("mShowing");
                    field.setAccessible(true);
                    field.set(dialog, true);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
        alertDialogHelper.show();

    }

    /**
     * Always clears the hint flags and always finishes with resetSession. Only when a session was
     * running does it hide the notification, go idle, send stop and restore the button. It then
     * uploads the result if the count is at least 10, so 12 reps upload and 9 only show a toast.
     */
    private void finishSession() {
        pushHintShown = false;
        squeezeHintShown = false;
        exerciseHintShown = false;
        steelHintShown = false;
        persistHintShown = false;
        extraHintShown = false;
        hintReset = false;

        if (sessionState != 0) {
            stopReporting();

            sessionState = 0;
            sendCommand(stopCommand);
            startButton.setText(getResources().getString(R.string.niuyaopan_action_start));
            startButton.setBackgroundResource(R.drawable.reset_btn);
            if (currentCount >= 10) {
                BicycleUploadBean bicycleUploadBean = new BicycleUploadBean("00",speedText,String.valueOf(kcalTotal),""+currentCount,""+elapsedSeconds,DateUtils.dateTimeToUtc(sessionId),DateUtils.dateTimeToUtc(DateUtils.getCurrentDateTime()),getEquipType(),"","","");
                BicycleUploader.upload(bicycleUploadBean);
            }else{
                AppUtils.showToastThrottled(getResources().getString(R.string.jiluheliang));
            }

        }
        resetSession();

    }

}
