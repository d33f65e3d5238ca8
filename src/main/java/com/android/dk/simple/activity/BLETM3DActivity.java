/*
 * Runs a Unity 3D cycling scene on Android and links it to a Bluetooth LE exercise bike and an
 * optional heart-rate strap. onCreate binds the two Bluetooth services, and their broadcast events
 * reach two receivers registered in onResume. Bike notification packets are parsed in dataProcess
 * and forwarded to the Unity object "movePlayer" as one comma-separated message. Unity calls the
 * public methods to read profile and scene settings as JSON, to start or stop counting and to
 * change resistance, which sendCommand writes to the bike as space-separated hex bytes. A
 * one-second Timer counts elapsed seconds, and getUnity3DSportResult turns Unity's totals into a
 * record that is either saved locally or uploaded.
 */
package com.android.dk.simple.activity;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.PowerManager;
import android.text.ClipboardManager;
import android.widget.Toast;

import com.android.dk.simple.R;
import com.android.dk.simple.bean.BicycleUploadBean;
import com.android.dk.simple.ble.BicycleBluetoothService;
import com.android.dk.simple.ble.HeartBluetoothService;
import com.android.dk.unity3d.UnityPlayerActivity;
import com.unity3d.player.UnityPlayer;

import app.database.SettingsStore;
import app.database.SportDataDao;

import app.dialog.LiveRoomDialog;
import app.dialog.WebViewDialog;

import gatt.BicycleUuidNames;
import gatt.HeartGattUuids;

import sport.BicycleUploader;

import app.util.AppUtils;
import app.util.DateUtils;
import app.util.DebugLog;
import support.DeviceInfo;
import app.util.EmptyLogger;
import app.util.HexFormatter;
import app.net.ApiClient;

import java.text.DateFormat;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONException;

/**
 * Hosts the Unity player. It pushes scene updates through UnityPlayer.UnitySendMessage and offers
 * public methods that take or return strings for the scene; the ones that open dialogs post that
 * work with runOnUiThread.
 */
@SuppressLint("NewApi")
public class BLETM3DActivity extends UnityPlayerActivity {
    /**
     * Device addresses. address is chosen in onCreate by device type, and addressHeart is loaded
     * from settings in initHeartBLE. Both are nulled on teardown, so later connect calls skip
     * them.
     */
    public String address, addressHeart;

    /**
     * One-decimal format for speed: 15.48 becomes 15.5, and values under 1 keep a leading zero,
     * such as 0.4.
     */
    DecimalFormat df = new DecimalFormat("#####0.0");
    /**
     * Latest distance and calorie text. dataProcess overwrites both on every parsed packet, and
     * the sport timer also rewrites kcal each second.
     */
    String distance = "0.00", kcal = "0", sp = "0", circle = "0";
    /**
     * Running revolution count read from the bike. dataProcess replaces it on each packet, the
     * clear-zero check compares it with 100, and it is reset to 0 when a finished session is
     * reported.
     */
    long sumCircle = 0;
    public BluetoothAdapter mBluetoothAdapter;

    /**
     * Static so the bound bike service outlives one activity instance. onCreate binds only when it
     * is null, and the teardown methods set it back to null.
     */
    public static BicycleBluetoothService mBluetoothLeService;
    public static HeartBluetoothService mHeartBluetoothService;

    /**
     * Characteristics grouped per service, rebuilt on each service discovery.
     */
    private ArrayList<ArrayList<BluetoothGattCharacteristic>> mGattCharacteristics = new ArrayList<>();
    public boolean mConnected = false;
    /**
     * Main-thread handler that drives the RSSI polls and the write retries. onDestroy clears its
     * queue and nulls it, and sendCommand's retry check relies on that null.
     */
    public Handler mHandler = new Handler();

    private final String LIST_NAME = "NAME";
    private final String LIST_UUID = "UUID";
    /**
     * Command that zeroes the bike's counters and is also sent at session end to drop resistance.
     * sendCommand treats any command containing it as the start of the clear-zero wait.
     */
    public final String clearData = "A5 55 AA 5A";
    /**
     * Resistance command template. The middle byte is filled with HexFormatter.toHex of the level.
     * sendCommand reads each byte as two characters followed by one separator, so that byte has to
     * come out as two hex digits.
     */
    public final String cmdResistance = "A5 50 %s 5A";
    /**
     * Heart rate as text. The strap's reading wins while mHeartConnected is true; otherwise
     * dataProcess takes the bike's heart byte. A strap disconnect resets it to "0".
     */
    String currentHeart = "0";
    WebViewDialog musicDialog;
    static LiveRoomDialog liveDialog;

    /**
     * When true, sendCommand writes the command text's characters as bytes instead of parsing hex
     * pairs.
     */
    boolean bicycle_ascii_mode = false;
    /**
     * Current resistance level. The drag methods keep it between ResistanceMin and ResistanceMax,
     * and dataProcess overwrites it with the bike's reported value capped at 100.
     */
    int resistance = 0;
    /**
     * Set once Unity asks for the BLE status; after that, a bike connect event hides the scene's
     * Bluetooth tips panel.
     */
    boolean isIntoScence = false;
    ClipboardManager cmb;

    PowerManager.WakeLock wakeLock;

    /**
     * Session start time text, refreshed each time the sport timer is restarted.
     */
    public String startTime = null;
    public String endTime;
    private String deviceName;


    /**
     * 判断是否开始倒数
     */
    boolean isStartCount = false;
    /**
     * Scene type passed in the launch intent. The value "8" turns on PK info and the
     * broken-network notice to Unity.
     */
    private String scenseType="1";

    /**
     * Receives the bound bike service, initializes it and connects at once when an address is
     * known. This covers the connectDevice call in onCreate, which can run before binding
     * completes.
     */
    private ServiceConnection mServiceConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName componentName, IBinder service) {
            mBluetoothLeService = ((BicycleBluetoothService.BicycleBinder) service).getService();
            mBluetoothLeService.initialize();
            if (address != null)
                mBluetoothLeService.connect(address);
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            mBluetoothLeService = null;
        }

    };
    /**
     * tempSlope holds the last level sent by sceneCurrentResistance so that repeats are skipped. A
     * ResistanceMax of -1 would make that method ignore every request.
     */
    int tempSlope = 0, ResistanceMax = 100, ResistanceMin = 1;
    /**
     * Keeps time-error dialogs from stacking; it is cleared when the dialog's confirm button is
     * pressed.
     */
    boolean showTimeErrorDialog = false;

    // 每200毫秒轮询一次单车蓝牙服务
    final Runnable runnable = new Runnable() {
        @Override
        public void run() {
            if (mBluetoothLeService != null)
                mBluetoothLeService.readRssi();
            // Reposts itself, so polling continues until onDestroy removes all handler callbacks.
            mHandler.postDelayed(this, 200);
        }
    };

    /**
     * Sends the clear command first, because sendCommand needs the link to still be up. It then
     * disconnects, unregisters the bike receiver and unbinds. Nulling the static receiver lets a
     * later onResume register a new one. An exception at any step is caught and skips the steps
     * after it.
     */
    public void DestoryBlueToothService() {
        try {
            sendCommand(clearData);
            unConnectDevice();
            unregisterReceiver(mGattUpdateReceiver);
            mGattUpdateReceiver = null;
            unbindService(mServiceConnection);
            mBluetoothLeService = null;
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Builds the bike receiver without registering it; onResume registers it with the bike action
     * filter.
     */
    public void RegisterBroadcastReceiver() {
        mGattUpdateReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                final String action = intent.getAction();
                if ("com.ant.bluetooth.bicycle.ACTION_GATT_CONNECTED".equals(action)) {
                    mConnected = true;
                    // The tips panel is hidden only after the scene has queried the BLE status.
                    if (isIntoScence)
                        UnityPlayer.UnitySendMessage("movePlayer", "hideBLETipsPanel", "");
                } else if ("com.ant.bluetooth.bicycle.ACTION_GATT_DISCONNECTED".equals(action)) {
                    mConnected = false;
                    // Re-enables the adapter if it is off. Failures such as a null adapter are
                    // caught, so Unity still gets the abort message.
                    try {
                        if (!mBluetoothAdapter.isEnabled()) {
                            mBluetoothAdapter.enable();
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    UnityPlayer.UnitySendMessage("movePlayer", "abortCountToUnity", "");
                    updateConnectionState(R.string.disconnected);
                } else if ("com.ant.bluetooth.bicycle.ACTION_GATT_SERVICES_DISCOVERED".equals(action)) {
                    try {
                        // Picks the notify and write characteristics once the service list is
                        // known. An exception, such as one from a null service, is only logged.
                        displayGattServices(mBluetoothLeService.getServices());
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                } else if ("com.ant.bluetooth.bicycle.ACTION_DATA_AVAILABLE".equals(action)) {
                    mConnected = true;

                    updateConnectionState(R.string.connected);

                    if (isStartCount) {//只有倒数才能读取数据
                        dataProcess(intent);
                    } else {
                        // Outside counting, each packet is answered with the clear command, so the
                        // bike's totals stay at zero until a session starts.
                        sendCommand(clearData);
                    }
                }
            }
        };

    }

    /**
     * Builds the heart-strap receiver. Like the bike receiver, onResume registers it only while
     * the field is still null.
     */
    public void RegisterHeartBroadcastReceiver() {

        mHeartGattUpdateReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                final String action = intent.getAction();

                if ("com.bluetooth.yej.heart.ACTION_GATT_CONNECTED".equals(action)) {

                    mHeartConnected = true;

                } else if ("com.bluetooth.yej.heart.ACTION_GATT_DISCONNECTED".equals(action)) {

                    mHeartConnected = false;
                    currentHeart = "0";
                } else if ("com.bluetooth.yej.heart.ACTION_GATT_SERVICES_DISCOVERED".equals(action)) {
                    try {
                        displayHeartGattServices(mHeartBluetoothService.getServices());
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                } else if ("com.bluetooth.yej.heart.ACTION_DATA_AVAILABLE".equals(action)) {
                    // A data event marks the strap as connected even if the connect event was
                    // missed.
                    mHeartConnected = true;
                    String data = intent.getStringExtra("com.bluetooth.yej.heart.EXTRA_DATA");
                    if (data == null) return;
                    data = data.trim();

                    // Stored as received after trimming; dataProcess forwards it to Unity
                    // unchanged.
                    currentHeart = data;
                    DebugLog.log(currentHeart + "   ccccccccccccccccccccccccc    77555   " + data);
                }
            }
        };
    }

    /**
     * Static, unlike the heart receiver, so it is shared across instances; DestoryBlueToothService
     * resets it to null.
     */
    private static BroadcastReceiver mGattUpdateReceiver;
    /**
     * Calories accumulated by the sport timer from speedForSecond.
     */
    double sportKcal;

    /**
     * Parses one bike packet and pushes a data line to Unity. The receiver calls it only while
     * isStartCount is set.
     */
    private void dataProcess(Intent intent) {
        String data = intent.getStringExtra("com.ant.bluetooth.bicycle.EXTRA_DATA");
        if (data == null) return;
        String[] tokens = data.split(" ");
        DebugLog.log("vvvvvvvvvvvvv215****  " + intent.getStringExtra("com.ant.bluetooth.bicycle.EXTRA_DATA"));

        // 数据以空格分隔的十六进制字节：踏频、阻力、踩踏次数、车型版本、心率
        int i = 2;
        // The clear-zero wait uses the previous packet's sumCircle. Below 100 the bike is taken as
        // zeroed and the wait ends; otherwise the clear command is resent with every packet.
        if (isClearZeroStatus) {
            if (sumCircle < 100) {
                isClearZeroStatus = false;
            } else {
                sendCommand(clearData);
            }
        }
        // Indexes 2 to 11 are read, so shorter packets are dropped, though only after the
        // clear-zero check has run.
        if (tokens.length < 12) return;

        // Each field is big-endian hex formed by joining tokens. For example, tokens "00" and "3C"
        // give cadence 0x003C = 60.
        int cadence = Integer.valueOf(tokens[i++] + tokens[i++], 16);

        resistance = (int) Integer.valueOf(tokens[i++] + tokens[i++], 16);
        // Capped at 100 but not floored, so a reported 0 stays 0.
        if (resistance >= 100) resistance = 100;

        // Speed is cadence*60*4.3/1000. Cadence 60 gives 15.48, formatted as 15.5, and any result
        // over 60 is capped at 60.
        double speed = cadence * 60 * 1 * 4.3 / 1000;
        if (speed > 60) speed = 60;
        String speedString = df.format(speed);
        // Four tokens form one count. A joined value above 7FFFFFFF makes Integer.valueOf throw.
        sumCircle = Integer.valueOf(tokens[i++] + tokens[i++] + tokens[i++] + tokens[i++], 16);

        //距离
        double distance = sumCircle * 1 * 4.3 / 1000;
        // Distance is sumCircle*4.3/1000 and calories are distance*15, so 1000 revolutions give
        // 4.3 and 64.5 before formatting. The local distance shadows the field, which is why the
        // next line writes this.distance.
        kcal = AppUtils.wholeNumberFormat.format((distance) * 15);
        this.distance = AppUtils.twoDecimalFormat.format(distance);

        // Stores the bike version byte in settings on every packet.
        SettingsStore.getInstance().setTMBikeVersion(Integer.valueOf(tokens[i++], 16));//车型版本

        // The bike's own heart byte is used only when no strap is connected. The index advances
        // only in that case, which does not matter because it is the last field.
        if (!mHeartConnected)
            currentHeart = Integer.valueOf(tokens[i++], 16) + "";

        // Field order sent to Unity: speed, revolutions, kcal, distance, literal 5, cadence,
        // heart, literal 0, resistance.
        UnityPlayer.UnitySendMessage("movePlayer", "obtainDataByBLE", speedString + "," + sumCircle + "" + "," + kcal + "," + this.distance + ",5," + cadence + "," + currentHeart + "," + "0" + "," + resistance);
    }

    /**
     * Does nothing, although the bike receiver calls it on every disconnect and on every data
     * packet.
     */
    public void updateConnectionState(final int resourceId) {
    }

    /**
     * Iterates through the supported GATT services/characteristics and picks
     * the notify and write characteristics of the bicycle.
     */
    @SuppressLint("NewApi")
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
    private void displayGattServices(List<BluetoothGattService> gattServices) {
        // With no list, the previously chosen characteristics stay as they are. When several
        // characteristics match a UUID, the last one seen is kept.
        if (gattServices == null) return;
        String uuid = null;
        String unknownServiceString = getResources().getString(R.string.unknown_service);
        String unknownCharaString = getResources().getString(R.string.unknown_characteristic);
        ArrayList<HashMap<String, String>> gattServiceData = new ArrayList<>();
        ArrayList<ArrayList<HashMap<String, String>>> gattCharacteristicData = new ArrayList<>();
        // Replaced rather than cleared, so each discovery starts from an empty grouping.
        mGattCharacteristics = new ArrayList<>();

        // Loops through available GATT Services.
        for (BluetoothGattService gattService : gattServices) {
            HashMap<String, String> currentServiceData = new HashMap<>();
            uuid = gattService.getUuid().toString();
            currentServiceData.put(LIST_NAME, BicycleUuidNames.lookup(uuid, unknownServiceString));
            currentServiceData.put(LIST_UUID, uuid);
            gattServiceData.add(currentServiceData);

            ArrayList<HashMap<String, String>> gattCharacteristicGroupData = new ArrayList<>();
            List<BluetoothGattCharacteristic> gattCharacteristics = gattService.getCharacteristics();
            ArrayList<BluetoothGattCharacteristic> charas = new ArrayList<>();

            // Loops through available Characteristics.
            for (BluetoothGattCharacteristic gattCharacteristic : gattCharacteristics) {
                charas.add(gattCharacteristic);
                HashMap<String, String> currentCharaData = new HashMap<>();
                uuid = gattCharacteristic.getUuid().toString();
                currentCharaData.put(LIST_NAME, BicycleUuidNames.lookup(uuid, unknownCharaString));
                currentCharaData.put(LIST_UUID, uuid);
                gattCharacteristicGroupData.add(currentCharaData);
                int prop = gattCharacteristic.getProperties();
                // Only a notifying characteristic with one of the two bike notify UUIDs is
                // subscribed.
                if (((prop & BluetoothGattCharacteristic.PROPERTY_NOTIFY) > 0)) {
                    if (gattCharacteristic.getUuid().toString().compareToIgnoreCase(BicycleUuidNames.NOTIFY_UUID) == 0
                            || gattCharacteristic.getUuid().toString().compareToIgnoreCase(BicycleUuidNames.NOTIFY_UUID_ALT) == 0) {
                        mNotifyCharacteristic = gattCharacteristic;
                        mBluetoothLeService.setNotification(gattCharacteristic, true);
                    }
                }
                // Either write mode is accepted. sendCommand writes through whichever
                // characteristic matched the two write UUIDs, and it sends nothing until one has
                // matched.
                if (((prop & BluetoothGattCharacteristic.PROPERTY_WRITE) > 0) || ((prop & BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE) > 0)) {
                    if (gattCharacteristic.getUuid().toString().compareToIgnoreCase(BicycleUuidNames.WRITE_UUID) == 0
                            || gattCharacteristic.getUuid().toString().compareToIgnoreCase(BicycleUuidNames.WRITE_UUID_ALT) == 0) {
                        mWriteCharacteristic = gattCharacteristic;
                    }
                }
            }
            mGattCharacteristics.add(charas);
            gattCharacteristicData.add(gattCharacteristicGroupData);
        }

    }

    /**
     * Chosen in displayGattServices; sendCommand writes only when mWriteCharacteristic is set.
     */
    private BluetoothGattCharacteristic mNotifyCharacteristic, mWriteCharacteristic;


    private BroadcastReceiver mHeartGattUpdateReceiver;
    /**
     * Follows the bike connection: it initializes the strap service and connects if an address was
     * loaded from settings.
     */
    private ServiceConnection mHeartServiceConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName componentName, IBinder service) {
            mHeartBluetoothService = ((HeartBluetoothService.HeartBinder) service).getService();
            mHeartBluetoothService.initialize();
            if (addressHeart != null)
                mHeartBluetoothService.connect(addressHeart);
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            mHeartBluetoothService = null;
        }

    };
    private ArrayList<ArrayList<BluetoothGattCharacteristic>> mHeartGattCharacteristics = new ArrayList<>();
    private BluetoothGattCharacteristic mHeartNotifyCharacteristic, mHeartWriteCharacteristic;
    /**
     * Set by strap connect and data events; while it is true, dataProcess keeps the strap's heart
     * value.
     */
    public boolean mHeartConnected = false;

    // 每200毫秒轮询一次心率蓝牙服务
    Runnable runnableHeart = new Runnable() {
        @Override
        public void run() {
            if (mHeartBluetoothService != null)
                mHeartBluetoothService.readRssi();
            // Reposts itself like the bike poll and is stopped by onDestroy.
            mHandler.postDelayed(this, 200);
        }
    };

    @SuppressLint("NewApi")
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
    private void displayHeartGattServices(List<BluetoothGattService> gattServices) {
        // Mirrors displayGattServices for the strap, but matches a single notify UUID and a single
        // write UUID.
        if (gattServices == null) return;
        String uuid = null;
        String unknownServiceString = getResources().getString(R.string.unknown_service);
        String unknownCharaString = getResources().getString(R.string.unknown_characteristic);
        ArrayList<HashMap<String, String>> gattServiceData = new ArrayList<>();
        ArrayList<ArrayList<HashMap<String, String>>> gattCharacteristicData = new ArrayList<>();
        mHeartGattCharacteristics = new ArrayList<>();

        // Loops through available GATT Services.
        for (BluetoothGattService gattService : gattServices) {
            HashMap<String, String> currentServiceData = new HashMap<>();
            uuid = gattService.getUuid().toString();
            currentServiceData.put(LIST_NAME, HeartGattUuids.lookup(uuid, unknownServiceString));
            currentServiceData.put(LIST_UUID, uuid);
            gattServiceData.add(currentServiceData);

            ArrayList<HashMap<String, String>> gattCharacteristicGroupData = new ArrayList<>();
            List<BluetoothGattCharacteristic> gattCharacteristics = gattService.getCharacteristics();
            ArrayList<BluetoothGattCharacteristic> charas = new ArrayList<>();

            // Loops through available Characteristics.
            for (BluetoothGattCharacteristic gattCharacteristic : gattCharacteristics) {
                charas.add(gattCharacteristic);
                HashMap<String, String> currentCharaData = new HashMap<>();
                uuid = gattCharacteristic.getUuid().toString();
                currentCharaData.put(LIST_NAME, HeartGattUuids.lookup(uuid, unknownCharaString));
                currentCharaData.put(LIST_UUID, uuid);
                gattCharacteristicGroupData.add(currentCharaData);
                int prop = gattCharacteristic.getProperties();
                if (((prop & BluetoothGattCharacteristic.PROPERTY_NOTIFY) > 0)) {
                    if (gattCharacteristic.getUuid().toString().compareToIgnoreCase(HeartGattUuids.NOTIFY_UUID) == 0) {
                        mHeartNotifyCharacteristic = gattCharacteristic;
                        mHeartBluetoothService.setNotification(gattCharacteristic, true);
                    }
                }
                if (((prop & BluetoothGattCharacteristic.PROPERTY_WRITE) > 0) || ((prop & BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE) > 0)) {
                    if (gattCharacteristic.getUuid().toString().compareToIgnoreCase(HeartGattUuids.WRITE_UUID) == 0) {
                        mHeartWriteCharacteristic = gattCharacteristic;
                    }
                }
            }
            mHeartGattCharacteristics.add(charas);
            gattCharacteristicData.add(gattCharacteristicGroupData);
        }

    }

    /**
     * Action filter for the strap receiver. These strings must match the actions the strap
     * receiver compares against.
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
     * Action filter for the bike receiver, listing the four actions RegisterBroadcastReceiver
     * handles.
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
     * The order of steps matters. address and type come from the intent's deviceType, then the
     * services are bound, then connectDevice tries an early connect. The network receiver is
     * created before it is registered.
     */
    @Override
    @SuppressLint("NewApi")
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        scenseType = getIntent().getStringExtra("type");
        deviceName = getIntent().getStringExtra("deviceType");

        // Any device type other than "bike" uses the other stored address. type is the code placed
        // in uploaded and saved records.
        if (deviceName.equals("bike")) {
            address = SettingsStore.getInstance().getBleAdress();
            type = "2";
        } else {
            type = "7";
            address = SettingsStore.getInstance().getEllipticableBleAdress();
        }
        // The static service may still be bound from an earlier instance; in that case binding and
        // the RSSI poll are not restarted.
        if (mBluetoothLeService == null) {
            initble();
        }
        initHeartBLE();
        connectDevice();
        initNetwork();
        registerNetworkReceiver();
    }

    @Override
    @SuppressLint("InvalidWakeLockTag")
    public void onResume() {
        super.onResume();
        // A screen-bright wake lock is taken on each resume and released in onPause, keeping the
        // screen on during the ride.
        wakeLock = ((PowerManager) getSystemService(Context.POWER_SERVICE)).newWakeLock(PowerManager.SCREEN_BRIGHT_WAKE_LOCK | PowerManager.ON_AFTER_RELEASE, "ContentValues");
        wakeLock.acquire();
        // Registered only when null, so returning from a pause does not register a second copy.
        if (mGattUpdateReceiver == null) {
            RegisterBroadcastReceiver();
            registerAppReceiver(mGattUpdateReceiver, makeGattUpdateIntentFilter());
        }
        if (mHeartGattUpdateReceiver == null) {
            RegisterHeartBroadcastReceiver();
            registerAppReceiver(mHeartGattUpdateReceiver, heartIntentFilter());
        }
    }

    private void registerAppReceiver(BroadcastReceiver receiver, IntentFilter filter) {
        // On Android 13 and later the receiver is registered as not exported, so broadcasts from
        // other apps do not reach it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(receiver, filter);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (wakeLock != null) {
            wakeLock.release();
        }
    }

    @Override
    public void onBackPressed() {
        // Back presses arrive on the UI thread, so runOnUiThread runs this block at once.
        // Bluetooth is torn down and the Unity player quits before the default back handling
        // finishes the activity.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                DestoryBlueToothService();
                mUnityPlayer.quit();
            }
        });
        super.onBackPressed();
    }

    public String getAccountId() {


        return SettingsStore.getInstance().getAccountId();
    }

    /**
     * Returns 5 for two fixed user names and 0 for everyone else; getInitInfo sends it as the
     * admin field. The admin value read for the log plays no part in the result.
     */
    public int getAdministrators() {

        DebugLog.log("tttttttttttttttttt  " + SettingsStore.getInstance().getAdmin());
        if (SettingsStore.getInstance().getUserName().equals("13800000000") ||
                SettingsStore.getInstance().getUserName().equals("13900000000"))
            return 5;
        return 0;
    }

    /**
     * Reuses one static live dialog across calls. Cancelling leaves the live session and hides the
     * dialog instead of dismissing it, so the next show can resume playback.
     */
    public void showWatchLive() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {

                if (liveDialog == null) {
                    liveDialog = new LiveRoomDialog(BLETM3DActivity.this, R.style.dialog);
                }
                liveDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (liveDialog != null) {
                            liveDialog.exitLive();
                            liveDialog.hide();
                        }
                    }

                });
                liveDialog.show();
                liveDialog.resumePlayback();
            }
        });
    }

    /**
     * Keeps one music dialog per activity. Cancelling pauses the web view and hides the dialog,
     * and the dialog's close callback tells Unity to show its own music control.
     */
    public void showMusic() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (musicDialog == null) {
                    musicDialog = new WebViewDialog(BLETM3DActivity.this, R.style.dialog);
                }
                musicDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        musicDialog.pauseWebView();
                        musicDialog.hide();
                    }
                });
                musicDialog.setCallback(new WebViewDialog.Callback() {
                    @Override
                    public void onClose() {
                        closeMusic();
                    }

                });

                musicDialog.show();
                musicDialog.resumeWebView();
                musicDialog.logFocusGain();
            }
        });
    }

    public void closeMusic() {
        DebugLog.log("WWWWWWWWEEEEEE  关闭音乐");
        UnityPlayer.UnitySendMessage("Globa", "showInnerMusic", "");
    }

    public String getNicknameToUnity() {

        return SettingsStore.getInstance().getNickname();
    }

    /**
     * Returns brand and model as a JSON string; after a JSON error it returns whatever was put so
     * far.
     */
    public String getDeviceInfo() {
        org.json.JSONObject object = new org.json.JSONObject();
        try {

            object.put("brand", DeviceInfo.getBrand());
            object.put("model", DeviceInfo.getModel());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return object.toString();
    }


    /**
     * Builds the JSON that Unity reads at scene start from profile data, fixed zero defaults and
     * scene settings. After a JSON error the partial object is returned.
     */
    public String getInitInfo() {
        org.json.JSONObject object = new org.json.JSONObject();
        try {
            object.put("version", "0");
            object.put("nickName", SettingsStore.getInstance().getNickname());
            object.put("imageUrl", getUserAvatar());
            object.put("sex", getSex());
            Object[] data = new SportDataDao().getUserRow();
            // Indexes 13 and 14 of the user row hold province and city. A missing row, or a
            // province that is empty or the text "null", sends both fields as empty strings.
            if (data == null || data[13].toString().equals("null") || data[13].toString().length() <= 0) {
                object.put("province", "");//省份
                object.put("city", "");//城市
            } else {
                object.put("province", data[13].toString());//省份
                object.put("city", data[14].toString());//城市
            }
            object.put("accountId", SettingsStore.getInstance().getAccountId());
            object.put("admin", getAdministrators());
            object.put("platform", "android");
            object.put("source", "D");//平台标志
            object.put("brand", DeviceInfo.getBrand());
            object.put("model", DeviceInfo.getModel());
            object.put("maxLevel", "0");
            object.put("resistance", "0");
            object.put("lali", "0");
            object.put("heart", "0");
            object.put("turn", "0");
            object.put("difficulty", getGameLevel());//游戏难度
            object.put("circleCnt", getGameRounds()); //总轮数
            object.put("scenseType",scenseType);
            object.put("deviceName",deviceName);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return object.toString();
    }

    /**
     * Reads index 8 of the user row. "1" maps to "1" and any other non-empty value to "0"; a
     * missing row, or a field that is empty or "null", defaults to "1".
     */
    public String getSex() {
        Object[] data = new SportDataDao().getUserRow();
        if (data == null || data.length <= 2) return "1";
        if (!"null".equals(data[8].toString()) && data[8].toString().length() > 0) {
            //是否是男性，1--是，0--否
            if (data[8].toString().equals("1")) return "1";
            else return "0";
        } else
            return "1";
    }

    /**
     * Maps the stored default sport sort to 1, 2 or 3 by comparing it with three localized labels;
     * an unmatched value stays at 1.
     */
    public String getGameLevel() {
        String level = "1";
        if (SettingsStore.getInstance().getDefaultSportSort().equals(getString(R.string.normal_mode)))
            level = "1";
        else if (SettingsStore.getInstance().getDefaultSportSort().equals(getString(R.string.competitive_mode)))
            level = "2";
        else if (SettingsStore.getInstance().getDefaultSportSort().equals(getString(R.string.mountains_mode)))
            level = "3";
        return level;
    }

    public String getGameRounds() {
        return SettingsStore.getInstance().getSceneCircle() + "";
    }

    /**
     * The id argument is ignored; the result is always the current ResistanceMax, which starts at
     * 100.
     */
    public String getMaxForceLevel(String id) {
        return String.valueOf(ResistanceMax);
    }

    public String getSceneType() {
        return scenseType;
    }

    /**
     * Only scene type "8" yields an object, built from the self and opponent extras of the launch
     * intent; every other type gets an empty string. Missing extras are left out, since
     * JSONObject.put with a null value removes the key.
     */
    public String getPKInfo() {
        org.json.JSONObject object = null;
        if (scenseType.equals("8")) {
            try {
                object = new org.json.JSONObject();
                object.put("selfAccountIdStr", SettingsStore.getInstance().getAccountId());
                object.put("selfHeadImageUrlStr", getIntent().getStringExtra("selfHeadImageUrlStr"));
                object.put("oppnentNickNameStr", getIntent().getStringExtra("oppnentNickNameStr"));
                object.put("oppnentAccountIdStr", getIntent().getStringExtra("oppnentAccountIdStr"));
                object.put("oppentHeadImageUrlStr", getIntent().getStringExtra("oppentHeadImageUrlStr"));
                object.put("oppnentSpendTimeStr", getIntent().getStringExtra("oppnentSpendTimeStr"));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        if (object == null) return "";
        return object.toString();
    }

    /**
     * Set when a clear is sent or a session starts. While it is set, dataProcess keeps resending
     * the clear until the revolution count drops below 100.
     */
    boolean isClearZeroStatus = false;

    /**
     * Receives Unity's session totals. totalTimes is "minutes:seconds", so "12:30" gives 750
     * seconds. A finished session is uploaded, while an unfinished one is only saved locally.
     */
    public void getUnity3DSportResult(String startTime, String distance, String totalTimes, String kcal, String endTime, String accountId, String isFinishStr) {
        DebugLog.log("AAAAAAAAAA sumMileage: " + distance + "   sumDuration:" + totalTimes + "  sumCalorie:" + kcal);
        String[] timesArray = totalTimes.split(":");
        int times = Integer.valueOf(timesArray[0]) * 60 + Integer.valueOf(timesArray[1]);
        // These exact durations raise the time-error dialog, which is not shown again until it has
        // been confirmed.
        if (times == 7200 || times == 13800 || (times >= 14280 && ((times) % 15) == 0)) {
            if (!showTimeErrorDialog) {
                showTimeErrorDialog = true;
                TimeErrorDialog();
            }
        }
        boolean isFinish = Boolean.parseBoolean(isFinishStr);
        if (isFinish) {
            // isStartCount works as a once-only latch. A second finish report after it is cleared
            // returns without uploading and without sending the clear command.
            if (!isStartCount) return;
            isStartCount = false;
            // A record needs at least 0.1 distance and more than 5 seconds. Average speed is
            // distance*3600/seconds, so 5.0 over 750 s gives 24.0.
            if ((Double.parseDouble(distance) >= 0.1) && times > 5) {

                String avgSpeed = AppUtils.oneDecimalFormat.format(Double.valueOf(distance) * 3600 / times);
                // Above 60 the record is rejected with a toast instead of being uploaded. The last
                // bean field is revolutions per minute: 1000 over 750 s gives 80.
                if ((Double.valueOf(distance) * 3600 / times) > 60) {
                    AppUtils.showToastThrottled(getResources().getString(R.string.speed_error));
                } else {
                    EmptyLogger.log("3D 场景  天猫精灵  运动完上传数据  ");
                    BicycleUploadBean bean = new BicycleUploadBean(accountId, distance, kcal, "" + sumCircle, "" + times, DateUtils.dateTimeToUtc(startTime), DateUtils.dateTimeToUtc(endTime), type, avgSpeed, "", ((int) (sumCircle * 1.0f / times * 60)) + "");
                    BicycleUploader.upload(bean);
                }

                DebugLog.log("sssssssss: startTime: " + startTime + " end " + endTime + " distance: " + distance + " totalTimes: " + totalTimes + " kcal: " + kcal + "   avgspeed  " + avgSpeed);
            }
            //结束运动就发送停止阻力指令
            sendCommand(clearData);
            // Reset after the clear so that a later report does not reuse stale revolutions before
            // new packets arrive.
            sumCircle = 0;
        } else {
            // Unfinished reports are saved locally with a lower cap of 50 and return silently when
            // it is exceeded. The field passed as "0" here is the empty string on upload.
            if ((Double.parseDouble(distance) >= 0.1) && times > 5) {
                String avgSpeed = AppUtils.oneDecimalFormat.format(Double.valueOf(distance) * 3600 / times);
                if ((Double.valueOf(distance) * 3600 / times) > 50) return;
                new SportDataDao().saveSportData(new BicycleUploadBean(accountId, distance, kcal, "" + sumCircle, "" + times, DateUtils.dateTimeToUtc(startTime), DateUtils.dateTimeToUtc(endTime), type, avgSpeed, "0", ((int) (sumCircle * 1.0f / times * 60)) + ""));
            }
        }
    }

    /**
     * Device type code set in onCreate: "2" for the bike, "7" otherwise.
     */
    private String type;


    /**
     * Steps resistance up by 3 and caps it at ResistanceMax, so 98 becomes 100. The command is
     * sent only while counting; otherwise only the local level changes.
     */
    public void upDrag() {
        if (resistance >= ResistanceMax) return;
        resistance += 3;
        if (resistance >= ResistanceMax) resistance = ResistanceMax;
        if (isStartCount)
            sendCommand(String.format(cmdResistance, HexFormatter.toHex(resistance)));
    }

    /**
     * Steps resistance down by 3 with a floor of ResistanceMin, so 2 becomes 1; the command is
     * sent only while counting.
     */
    public void downDrag() {
        if (resistance <= ResistanceMin) return;
        resistance -= 3;
        if (resistance <= ResistanceMin) resistance = ResistanceMin;
        if (isStartCount)
            sendCommand(String.format(cmdResistance, HexFormatter.toHex(resistance)));
    }

    /**
     * Arms the clear-zero wait, connects or re-clears the bike, restarts the second counter and
     * starts counting. It returns "1" to Unity.
     */
    public String startSport() {
        isClearZeroStatus = true;
        connectDevice();
        totalTimes = 0;
        isStartCount = true;
        earphoneSportTime();
        return "1";
    }

    public void isBiking(String cont) {
        // Counting turns on only for a case-insensitive "true"; any other text turns it off. The
        // clear command and the timer restart run in both cases.
        boolean isBiking = Boolean.parseBoolean(cont);
        isStartCount = isBiking;
        connectDevice();
        sendCommand(clearData);
        totalTimes = 0;
        earphoneSportTime();//启动定时器(计时)
    }

    public boolean getBLESatatus() {
        // Also records that the scene is loaded, which enables the tips-panel hide on later
        // connects.
        isIntoScence = true;
        return mConnected;
    }

    public boolean getBluetoothState() {
        if (mBluetoothAdapter != null)
            return mBluetoothAdapter.isEnabled();

        return false;

    }

    /**
     * Clamps the requested level to 1..ResistanceMax, so 0 becomes 1 and 150 becomes 100, and
     * skips it when it equals the last level handled here. tempSlope updates even when not
     * counting, so that same level will not be sent through this method later.
     */
    public void sceneCurrentResistance(String resistanceStr) {
        DebugLog.log(ResistanceMax + "  11ASDF:发送00  " + resistanceStr);

        int resistance = Integer.parseInt(resistanceStr);
        if (ResistanceMax == -1) return;
        // The stored level is clamped as well, but the requested value is what gets sent.
        if (this.resistance <= 1)
            this.resistance = 1;
        else if (this.resistance >= ResistanceMax)
            this.resistance = ResistanceMax;

        if (resistance <= 1)
            resistance = 1;
        else if (resistance >= ResistanceMax)
            resistance = ResistanceMax;

        if (resistance == tempSlope) return;
        tempSlope = resistance;

        if (isStartCount)
            sendCommand(String.format(cmdResistance, HexFormatter.toHex(resistance)));
    }

    /**
     * Sends the requested value as given, with no clamping or repeat check, and only while
     * counting; the stored level is only clamped.
     */
    public void sceneCurrentGradient(String resistanceStr) {
        int resistance = Integer.parseInt(resistanceStr);

        if (this.resistance <= 1)
            this.resistance = 1;
        else if (this.resistance >= ResistanceMax)
            this.resistance = 100;

        if (isStartCount)
            sendCommand(String.format(cmdResistance, HexFormatter.toHex(resistance)));
    }

    /**
     * Puts the text on the clipboard and shows a throttled toast.
     */
    public void copyToClipboard(String userId) {
        cmb = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
        cmb.setText(userId);
        AppUtils.showToastThrottled(getResources().getString(R.string.copyToClipboard));
    }

    /**
     * Turns text such as "A5 55 AA 5A" into bytes and writes them to the bike's write
     * characteristic. Nothing is sent while disconnected or before a write characteristic has been
     * found.
     */
    public void sendCommand(String hexCommand) {
        if (!mConnected) return;

        if (null != mWriteCharacteristic) {
            if (hexCommand.length() == 0) return;
            if (bicycle_ascii_mode == false) {
                byte[] bytes;
                int len = hexCommand.length();
                // Each byte takes two digits plus a separator. The clear command has 11
                // characters, so 11/3 = 3 with a remainder, rounded up to 4 bytes.
                int bytes_len = len / 3;
                if (len % 3 != 0) bytes_len++;
                bytes = new byte[bytes_len];
                int b = 0;
                // Reads two characters at every third position: 0, 3, 6 and 9 for the clear
                // command.
                for (int i = 0; i < len; ) {
                    String hexstr = null;
                    int endpos = i + 2;
                    if (endpos > hexCommand.length()) endpos = hexCommand.length();
                    hexstr = hexCommand.substring(i, endpos);
                    // A non-hex pair drops the whole command rather than sending part of it.
                    if (is_hex_char(hexstr) == false) return;
                    if (b >= bytes_len) break;
                    bytes[b++] = (byte) Integer.parseInt(hexstr, 16);
                    i += 3;
                }
                if (mWriteCharacteristic != null) {
                    if (mBluetoothLeService != null) {
                        boolean status = mBluetoothLeService.writeCharacteristicWithResult(mWriteCharacteristic, bytes, "");
                        DebugLog.log(status + "  vvvvvvvvvvvvv215**22  " + hexCommand);

                        // A failed write is retried every 100 ms with the same text until it
                        // succeeds, the link drops or onDestroy nulls the handler.
                        if (!status && mHandler != null) {
                            final String retryCommand = hexCommand;
                            mHandler.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    sendCommand(retryCommand);
                                }
                            }, 100);
                        }
                    }
                }
            } else {
                // ASCII mode writes the string's bytes in the platform default charset.
                byte[] bytes = new byte[hexCommand.length()];

                bytes = hexCommand.getBytes();
                mBluetoothLeService.writeCharacteristic(mWriteCharacteristic, bytes);
            }
        }


        // Runs for any command that contains the clear text once connected, even when no write
        // characteristic exists yet, and arms the clear-zero wait in dataProcess.
        if (hexCommand.contains(clearData)) {
            isClearZeroStatus = true;
        }
    }

    /**
     * True when every character is 0-9, a-f or A-F; an empty string also returns true.
     */
    public static boolean is_hex_char(String value) {
        boolean ishex = true;

        for (int i = 0; i < value.length(); i++) {

            char c = value.charAt(i);
            if ((c >= '0' && c <= '9') || (c >= 'a' && c <= 'f') || (c >= 'A' && c <= 'F')) {

            } else {

                return false;
            }
        }

        return ishex;
    }

    /**
     * The most recent time-error dialog; each call builds a new one.
     */
    private AlertDialog dialog;

    /**
     * 运动时间错误提示
     */
    public void TimeErrorDialog() {
        // Unity calls in on its own thread; a dialog needs the UI thread.
        runOnUiThread(new Runnable() { public void run() {
        // Not cancellable, so only the confirm button closes it and resets showTimeErrorDialog.
        AlertDialog.Builder builder = new AlertDialog.Builder(BLETM3DActivity.this);

        builder.setTitle(getString(R.string.error_dialog));
        builder.setMessage(getResources().getString(R.string.time_error_dialog));
        builder.setCancelable(false);
        builder.setPositiveButton(getString(R.string.confirm), new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                showTimeErrorDialog = false;
                dialog.dismiss();

            }
        });
        dialog = builder.create();
        dialog.show();
        }});
    }


    /**
     * Must follow initNetwork, which creates mNetworkReceiver.
     */
    private void registerNetworkReceiver() {
        IntentFilter filter = new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);
        registerReceiver(mNetworkReceiver, filter);
    }

    private boolean mNetworkAvailable;
    private BroadcastReceiver mNetworkReceiver;

    /**
     * Unregisters any earlier receiver, then builds a new one that tells Unity the network broke
     * when connectivity is lost in scene type "8".
     */
    public void initNetwork() {
        unRegisterNetworkReceiver();
        mNetworkReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if (intent.getAction().equalsIgnoreCase(ConnectivityManager.CONNECTIVITY_ACTION)) {
                    mNetworkAvailable = ApiClient.isNetworkAvailable(BLETM3DActivity.this);
                    if (!mNetworkAvailable)
                        if (scenseType.equals("8"))
                            UnityPlayer.UnitySendMessage("movePlayer", "brokenNetwork", "");
                }
            }
        };

    }

    /**
     * Nulls the field after unregistering, so repeated calls do nothing.
     */
    public void unRegisterNetworkReceiver() {
        if (mNetworkReceiver != null) {
            unregisterReceiver(mNetworkReceiver);
            mNetworkReceiver = null;
        }
    }

    /**
     * When disconnected, it asks the service to connect. If the request is accepted, it waits 200
     * ms on the calling thread and then sends clear, which sendCommand drops unless mConnected is
     * already true. When connected, it only sends clear. The heart strap connect runs afterwards
     * either way.
     */
    public void connectDevice() {
        if (!mConnected)
            try {
                if (address != null) {
                    // Throws and is caught if the service is not yet bound; onServiceConnected
                    // then performs the connect.
                    boolean result = mBluetoothLeService.connect(address);
                    DebugLog.log(mConnected + "  ASDDDD   " + result);
                    if (result) {
                        try {
                            Thread.sleep(200);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                        sendCommand(clearData);
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        else sendCommand(clearData);

        connectHeartDevice();
    }

    /**
     * 连接心率设备
     */
    public void connectHeartDevice() {
        // A null service, as before binding completes, is caught and logged.
        try {
            if (addressHeart != null)
                mHeartBluetoothService.connect(addressHeart);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void unConnectDevice() {
        // Disconnects, then closes the GATT; a null service is caught and logged.
        try {
            mBluetoothLeService.disconnect();
            mBluetoothLeService.closeGatt();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns a fixed default image address when the stored imageUrl is null, empty or the text
     * "null". Otherwise it returns the stored value appended to a fixed image base address.
     */
    public String getUserAvatar() {
        SportDataDao dataDao = new SportDataDao();
        String avatar = dataDao.getUserField("imageUrl");
        if (avatar == null || "".equals(avatar) || "null".equals(avatar))
            return "https://avatar.example/default_avatar.png";
        else
            return "https://images.example/" + avatar;
    }

    public void unConnectHeartDevice() {
        try {
            if (mHeartBluetoothService != null)
                mHeartBluetoothService.disconnect();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onDestroy() {
        // Releases the live dialog and the music web view, then clears and nulls the handler so
        // RSSI polls and write retries stop. It then tears down both Bluetooth links and the
        // network receiver and cancels the sport timer.
        super.onDestroy();
        if (liveDialog != null) {
            liveDialog.release();
            liveDialog.dismiss();
            liveDialog = null;
        }
        if (musicDialog != null) {
            musicDialog.destroyWebView();
            musicDialog.dismiss();
        }
        mHandler.removeCallbacksAndMessages(null);
        mHandler = null;
        DestoryBlueToothService();
        destoryHeartBlueToothService();
        address = null;
        unRegisterNetworkReceiver();
        if (earphoneTimer != null) {
            earphoneTimer.cancel();
            earphoneTimer = null;
        }
        if (earphoneTask != null) {
            earphoneTask.cancel();
            earphoneTask = null;
        }
        totalTimes = 0;
    }

    public void destoryHeartBlueToothService() {
        // Disconnects the strap, unregisters its receiver and unbinds; an exception stops the
        // remaining steps.
        try {
            unConnectHeartDevice();
            unregisterReceiver(mHeartGattUpdateReceiver);
            unbindService(mHeartServiceConnection);
            mHeartBluetoothService = null;
            addressHeart = null;
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Checks for BLE support, switches the adapter on if needed, binds the bike service and starts
     * the 200 ms RSSI poll. Without BLE it only shows a toast, and nothing is bound.
     */
    private void initble() {
        try {
            if (!getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
                Toast.makeText(this, R.string.ble_not_supported, Toast.LENGTH_SHORT).show();
                return;
            }

            mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();

            if (!mBluetoothAdapter.isEnabled()) {
                mBluetoothAdapter.enable();
            }

            Intent gattServiceIntent = new Intent(this, BicycleBluetoothService.class);
            bindService(gattServiceIntent, mServiceConnection, BIND_AUTO_CREATE);
            mHandler.postDelayed(runnable, 200);

        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Loads the strap address, binds the heart service and starts its RSSI poll; unlike initble,
     * it runs on every onCreate.
     */
    private void initHeartBLE() {
        addressHeart = SettingsStore.getInstance().getHeartBleAdress();
        Intent heartServiceIntent = new Intent(this, HeartBluetoothService.class);
        bindService(heartServiceIntent, mHeartServiceConnection, BIND_AUTO_CREATE);
        mHandler.postDelayed(runnableHeart, 200);
    }

    /**
     * Seconds counted by the sport timer; startSport, isBiking and onDestroy reset it.
     */
    private int totalTimes;
    private Timer earphoneTimer;
    private SportTimerTask earphoneTask;
    double speed, speedForSecond;

    /**
     * Stamps startTime and replaces any running timer with a new one that ticks at once and then
     * every second.
     */
    private void earphoneSportTime() {
        startTime = DateUtils.getCurrentDateTime();
        if (earphoneTimer != null) {
            earphoneTimer.cancel();
        }
        earphoneTimer = new Timer();
        earphoneTask = new SportTimerTask();
        earphoneTimer.schedule(earphoneTask, 0, 1000);

    }

    /**
     * Each tick moves to the UI thread, adds one second and adds speedForSecond*70.3/3600 to
     * sportKcal, then rewrites kcal from the total. At a speedForSecond of 20 that adds about 0.39
     * per second.
     */
    private class SportTimerTask extends TimerTask {

        @Override
        public void run() {

            runOnUiThread(new Runnable() {  //UI thread
                public void run() {
                    @SuppressLint("SimpleDateFormat")
                    DateFormat df = new SimpleDateFormat("mm:ss");
                    totalTimes++;
                    sportKcal += speedForSecond * 70.3 / 3600;

                    kcal = (AppUtils.wholeNumberFormat.format(sportKcal));
                }
            });
        }

    }
}
