/*
 * Unbinds a Bluetooth LE device from the user's account. The device must first confirm over BLE,
 * then the server is told. onCreate reads the "exType" extra and takes the device address and type
 * from SettingsStore, builds the views, and then binds BicycleBluetoothService and registers
 * gattReceiver. Once the service is connected it connects to deviceId. A services-discovered
 * broadcast runs displayGattServices, which picks the notify and write characteristics. The unbind
 * button writes "A5 55 03 5A" through sendCommand. When a data broadcast contains that command,
 * unbindDevice sends the server request. On success it deletes the local record, clears the stored
 * address and type, and finishes. onDestroy stops polling and releases the service and receiver.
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
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.android.dk.simple.BaseActivity;
import com.android.dk.simple.R;
import com.android.dk.simple.ble.BicycleBluetoothService;

import gatt.BicycleUuidNames;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import app.database.SettingsStore;
import app.database.SportDataDao;
import app.net.ApiClient;
import app.net.ApiUrls;

import org.json.JSONObject;

import app.util.AppUtils;
import app.util.DebugLog;
import app.util.TitleBar;

@SuppressLint("NewApi")
public class UnbindTMBleActivity extends BaseActivity {
    /**
     * Bluetooth address taken from SettingsStore in onCreate and passed to bleService.connect.
     * releaseBle sets it to null, and after that connectDevice and onServiceConnected no longer
     * connect.
     */
    public String deviceId;
    public String deviceType;
    /**
     * Set in onCreate before initViews copies it into titleText. It stays "" when exType is
     * neither "0" nor "1".
     */
    String title = "";
    TitleBar titleBar;
    TextView titleText;
    TextView deviceInfoText;
    public BluetoothAdapter bluetoothAdapter;
    /**
     * Static, so every instance of this activity shares it. It is assigned in onServiceConnected
     * and set to null in onServiceDisconnected and releaseBle.
     */
    public static BicycleBluetoothService bleService;
    DecimalFormat decimalFormat = new DecimalFormat("#####0.0");
    /**
     * Chosen in displayGattServices. sendCommand writes nothing while it is null.
     */
    private BluetoothGattCharacteristic writeCharacteristic;
    private BluetoothGattCharacteristic notifyCharacteristic;
    /**
     * One inner list per discovered service, in the order the services came. displayGattServices
     * replaces it on each discovery.
     */
    private ArrayList<ArrayList<BluetoothGattCharacteristic>> gattCharacteristics = new ArrayList<ArrayList<BluetoothGattCharacteristic>>();
    /**
     * Updated from gattReceiver broadcasts. The unbind button uses it to choose between sending
     * the command and reconnecting, and sendCommand does nothing while it is false.
     */
    public boolean connected = false;
    public Handler handler = new Handler();
    private final String nameKey = "NAME";
    private final String uuidKey = "UUID";
    public final String unbindCommand = "A5 55 03 5A";
    /**
     * When false, sendCommand parses the text as space-separated hex bytes. When true, it writes
     * the text's own bytes unchanged.
     */
    boolean rawMode = false;

    @SuppressLint("NewApi")
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
    private void displayGattServices(List<BluetoothGattService> gattServices) {
        if (gattServices == null)
            return;

        String LIST_NAME = "NAME";
        String LIST_UUID = "UUID";

        String unknownServiceString = getResources().getString(R.string.unknown_service);
        String unknownCharaString = getResources().getString(R.string.unknown_characteristic);
        ArrayList<HashMap<String, String>> gattServiceData = new ArrayList<HashMap<String, String>>();
        ArrayList<ArrayList<HashMap<String, String>>> gattCharacteristicData
                = new ArrayList<ArrayList<HashMap<String, String>>>();
        // Rebuilt from empty so a second discovery does not add duplicate groups.
        gattCharacteristics = new ArrayList<ArrayList<BluetoothGattCharacteristic>>();
        for (BluetoothGattService gattService : gattServices) {
            HashMap<String, String> currentServiceData = new HashMap<String, String>();
            String uuid = gattService.getUuid().toString();
            currentServiceData.put(
                    LIST_NAME, BicycleUuidNames.lookup(uuid, unknownServiceString));
            currentServiceData.put(LIST_UUID, uuid);
            gattServiceData.add(currentServiceData);

            ArrayList<HashMap<String, String>> gattCharacteristicGroupData =
                    new ArrayList<HashMap<String, String>>();
            // This local list hides the field of the same name, which is why the field is reached
            // through this. further down.
            List<BluetoothGattCharacteristic> gattCharacteristics =
                    gattService.getCharacteristics();
            ArrayList<BluetoothGattCharacteristic> charas =
                    new ArrayList<BluetoothGattCharacteristic>();
            for (BluetoothGattCharacteristic gattCharacteristic : gattCharacteristics) {
                charas.add(gattCharacteristic);
                HashMap<String, String> currentCharaData = new HashMap<String, String>();
                uuid = gattCharacteristic.getUuid().toString();
                currentCharaData.put(
                        LIST_NAME, BicycleUuidNames.lookup(uuid, unknownCharaString));
                currentCharaData.put(LIST_UUID, uuid);
                gattCharacteristicGroupData.add(currentCharaData);
                final int charaProp = gattCharacteristic.getProperties();
                // Both the property bit and the UUID must match. compareToIgnoreCase returning 0
                // makes the match insensitive to the case of the UUID text.
                if ((charaProp & BluetoothGattCharacteristic.PROPERTY_NOTIFY) > 0 &&
                        (gattCharacteristic.getUuid().toString().compareToIgnoreCase(BicycleUuidNames.NOTIFY_UUID_ALT) == 0 ||
                                gattCharacteristic.getUuid().toString().compareToIgnoreCase(BicycleUuidNames.NOTIFY_UUID) == 0)) {
                    notifyCharacteristic = gattCharacteristic;
                    // Notifications are enabled as soon as the characteristic is found during
                    // discovery, before any command is written.
                    bleService.setNotification(gattCharacteristic, true);
                }

                // A characteristic with either write or write-without-response qualifies, but only
                // when its UUID also matches.
                if ((charaProp & BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE) > 0 ||
                        (charaProp & BluetoothGattCharacteristic.PROPERTY_WRITE) > 0) {
                    if (gattCharacteristic.getUuid().toString().compareToIgnoreCase(BicycleUuidNames.WRITE_UUID_ALT) == 0 ||
                            gattCharacteristic.getUuid().toString().compareToIgnoreCase(BicycleUuidNames.WRITE_UUID) == 0)

                        writeCharacteristic = gattCharacteristic;
                }
            }
            this.gattCharacteristics.add(charas);
            gattCharacteristicData.add(gattCharacteristicGroupData);
        }

    }

    /**
     * Compares each intent's action against four fixed strings. It is registered in initBle with
     * the filter from makeGattUpdateIntentFilter and unregistered in releaseBle.
     */
    private BroadcastReceiver gattReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, final Intent intent) {
            String action = intent.getAction();
            if ("com.ant.bluetooth.bicycle.ACTION_GATT_CONNECTED".equals(action)) {
                connected = true;
            } else if ("com.ant.bluetooth.bicycle.ACTION_GATT_DISCONNECTED".equals(action)) {
                // On disconnect it only turns the adapter back on if it is off. It does not
                // reconnect; that happens when the user taps the button again and connectDevice
                // runs.
                connected = false;
                try {
                    BluetoothManager bluetoothManager = (BluetoothManager) getSystemService(BLUETOOTH_SERVICE);
                    bluetoothAdapter = bluetoothManager.getAdapter();
                    if (bluetoothAdapter.isEnabled() == false) {
                        bluetoothAdapter.enable();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else if ("com.ant.bluetooth.bicycle.ACTION_GATT_SERVICES_DISCOVERED".equals(action)) {
                try {
                    // If bleService is already null here, the resulting exception is caught and
                    // printed, and the characteristics stay as they were.
                    displayGattServices(bleService.getServices());
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else if ("com.ant.bluetooth.bicycle.ACTION_DATA_AVAILABLE".equals(action)) {
                // Any incoming data counts as proof that the link is up.
                connected = true;
                DebugLog.log(intent.getStringExtra("com.ant.bluetooth.bicycle.EXTRA_DATA") + "   uuuuuuuuuuuuuuuu");
                // The device echoes the unbind command once it accepts it
                if (unbindPending && intent.getStringExtra("com.ant.bluetooth.bicycle.EXTRA_DATA").toString().contains("A5 55 03 5A")) {
                    // The flag is cleared before the request starts, so repeated echoes do not
                    // launch a second request. unbindDevice sets it back to true on any failure,
                    // so the next echo retries.
                    unbindPending = false;
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            unbindDevice();
                        }
                    });
                }
            }
        }
    };

    /**
     * Polls the bluetooth service every 200 ms.
     */
    Runnable pollRunnable = new Runnable() {
        @Override
        public void run() {
            // Skipped while the service is unbound or has been released.
            if (bleService != null) {
                bleService.readRssi();
            }

            // Reschedules itself, so RSSI is read about every 200 ms until onDestroy removes all
            // handler callbacks.
            handler.postDelayed(this, 200);
        }
    };

    private ServiceConnection serviceConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            // Casts the binder to get the service and initializes it. It then connects right away
            // when an address is known, so no button press is needed for the first connection.
            bleService = ((BicycleBluetoothService.BicycleBinder) iBinder).getService();
            bleService.initialize();
            if (deviceId != null) {
                bleService.connect(deviceId);
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            bleService = null;
        }
    };

    /**
     * Lists the same four action strings that gattReceiver checks; an action missing here would
     * never reach the receiver.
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
     * Starts as true so that the first echo of the unbind command starts the server request.
     */
    boolean unbindPending = true;

    /**
     * Runs the network call on a new thread. It PUTs accountId, deviceId and type to the unbind
     * endpoint. Success needs a non-null response longer than 2 characters whose "success" field
     * is true. Only then does it delete the local device record, clear settings on the UI thread,
     * show a toast and finish. Every other outcome, including exceptions, sets unbindPending back
     * to true.
     */
    private void unbindDevice() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    String bindUrl = ApiUrls.USER_API_BASE + "userdevice/unbindDeviceForBLE";
                    JSONObject requestJson = new JSONObject();
                    requestJson.put("accountId", SettingsStore.getInstance().getAccountId());
                    requestJson.put("deviceId", deviceId);
                    requestJson.put("type", deviceType);
                    String response = ApiClient.putJson(bindUrl, requestJson);
                    // The length check turns very short replies into failures; for example "{}"
                    // has length 2 and is treated as failed without being parsed.
                    if (response != null && response.length() > 2) {
                        JSONObject json = new JSONObject(response);
                        if (json.optBoolean("success")) {
                            SportDataDao dao = new SportDataDao();
                            dao.deleteUserDevice(deviceId, deviceType);
                            runOnUiThread(new Runnable() {
                                public void run() {
                                    // Only these two device types clear stored settings. Any other
                                    // type still has its record deleted and the screen still
                                    // finishes.
                                    if (deviceType.equals("ble-bike-TM")) {
                                        SettingsStore.getInstance().setBleAdress("");
                                        SettingsStore.getInstance().setBikeBLEType("");
                                    } else if (deviceType.equals("ellipticalb-ble-TM")) {
                                        SettingsStore.getInstance().setEllipticableBleAdress("");
                                        SettingsStore.getInstance().setEllipticableBleType("");
                                    }

                                    AppUtils.showToastThrottled(getResources().getString(R.string.unbind_success));
                                    finish();
                                }
                            });
                        } else {
                            unbindPending = true;
                        }
                    } else {
                        unbindPending = true;
                    }
                } catch (Exception e) {
                    unbindPending = true;
                    e.printStackTrace();
                }
            }
        }).start();
    }

    /**
     * Checks for BLE support, turns the adapter on if it is off, binds the service, starts RSSI
     * polling after 200 ms and registers the receiver. Without BLE support it returns before
     * binding or registering. In that case the unregister and unbind calls in releaseBle throw,
     * and the catch there takes the exception.
     */
    private void initBle() {
        try {

            if (getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE) == false) {
                Toast.makeText(this, R.string.ble_not_supported, Toast.LENGTH_SHORT).show();
                return;
            }
            BluetoothManager bluetoothManager = (BluetoothManager) getSystemService(BLUETOOTH_SERVICE);
            bluetoothAdapter = bluetoothManager.getAdapter();
            if (bluetoothAdapter.isEnabled() == false) {
                bluetoothAdapter.enable();
            }
            Intent gattServiceIntent = new Intent(this, BicycleBluetoothService.class);
            bindService(gattServiceIntent, serviceConnection, BIND_AUTO_CREATE);
            handler.postDelayed(pollRunnable, 200);
            registerReceiver(gattReceiver, makeGattUpdateIntentFilter());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void initViews() {
        deviceInfoText = findViewById(R.id.txt_unbind_device_name);
        titleText = findViewById(R.id.text_title);
        titleText.setText(title);
        // Shows the unbind label followed by the device name that SportDataDao looks up for
        // deviceType.
        deviceInfoText.setText(this.getString(R.string.unbind_device) + " " + new SportDataDao().getDeviceName(deviceType));
        titleBar = new TitleBar(this, new View.OnClickListener() {
            public void onClick(View v) {
                UnbindTMBleActivity.this.finish();
            }
        }, null);
        titleBar.setTitle(R.string.unbind_device_btn);
        titleBar.setBackgroundRes(R.color.white);
        findViewById(R.id.btn_unbind_device).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // While connected, this only writes the command; the server unbind waits for the
                // device's echo in gattReceiver. While disconnected it tries to reconnect, and the
                // user must tap again once connected.
                if (connected) {
                    sendCommand("A5 55 03 5A");
                } else {
                    connectDevice();
                }
            }
        });
    }

    /**
     * Does nothing when already connected or when deviceId is null. An exception, such as
     * bleService not being bound yet, is caught and printed.
     */
    public void connectDevice() {
        if (!connected) {
            try {
                if (deviceId != null) {
                    bleService.connect(deviceId);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Returns true when every character is 0-9, a-f or A-F, and also for an empty string. For
     * example, "5A" gives true and "5G" gives false.
     */
    public boolean is_hex_char(String hex) {
        for (int i = 0; i < hex.length(); i++) {
            char ch = hex.charAt(i);
            if (!((ch >= '0' && ch <= '9') || (ch >= 'a' && ch <= 'f') || (ch >= 'A' && ch <= 'F'))) {
                return false;
            }
        }
        return true;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.unbind_tm_ble_activity);
        // "0" selects the bike address, type and title, and "1" selects the elliptical ones. Any
        // other value leaves deviceId and deviceType null and the title empty.
        exType = getIntent().getStringExtra("exType");
        if (exType.equals("0")) {
            deviceId = SettingsStore.getInstance().getBleAdress();
            deviceType = "ble-bike-TM";
            title = getResources().getString(R.string.disconnect_ble_bike);
        } else if (exType.equals("1")) {
            deviceId = SettingsStore.getInstance().getEllipticableBleAdress();
            deviceType = "ellipticalb-ble-TM";
            title = getResources().getString(R.string.disconnect_ble_elliptical);
        }
        // title must be set before initViews, which writes it into titleText. Views are set up
        // before initBle, so broadcasts find a built screen.
        initViews();
        initBle();
    }

    String exType;

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Removes both the RSSI polling loop and any pending sendCommand retries before the BLE
        // release.
        handler.removeCallbacksAndMessages(null);
        releaseBle();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            finish();
            return true;
        } else {
            return super.onKeyDown(keyCode, event);
        }
    }

    /**
     * Disconnects and closes GATT, unregisters the receiver, unbinds the service, and clears
     * bleService and deviceId. All steps share one try, so if one step throws, the steps after it
     * are skipped.
     */
    public void releaseBle() {
        try {
            unConnectDevice();
            unregisterReceiver(gattReceiver);
            unbindService(serviceConnection);
            bleService = null;
            deviceId = null;
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Parses a space-separated hex string and writes it to the write characteristic,
     * retrying after 100 ms while the write fails.
     */
    public void sendCommand(String cmd) {
        DebugLog.log("circle: ===========   " + cmd);
        if (connected && writeCharacteristic != null) {
            if (cmd.length() == 0) {
                return;
            }
            if (rawMode == false) {

                // Each byte takes two hex characters plus a separator, so the count is length/3
                // rounded up. For "A5 55 03 5A", 11/3 gives 3 with remainder 2, so count is 4.
                // Tokens are read at 0, 3, 6 and 9: "A5", "55", "03", "5A".
                int count = cmd.length() / 3;
                if (cmd.length() % 3 != 0)
                    count++;
                byte[] buffer = new byte[count];
                int j = 0;
                for (int i = 0; i < cmd.length(); i += 3) {
                    // Clamps the last token when the text ends after a single character. For
                    // example, "A5 5" gives the tokens "A5" and "5".
                    int end = (i + 2 > cmd.length() ? cmd.length() : i + 2);
                    String hexChars = cmd.substring(i, end);
                    // One non-hex token drops the whole command, and nothing is written.
                    if (is_hex_char(hexChars) == false) {
                        return;
                    }
                    if (j >= count)
                        break;
                    buffer[j] = (byte) Integer.parseInt(hexChars, 16);
                    j++;
                }


                if (writeCharacteristic != null && bleService != null) {
                    // A failed write is retried every 100 ms with no limit. Each retry checks
                    // connected and writeCharacteristic again, so a disconnect ends the retries,
                    // and onDestroy clears any retry still pending.
                    if (bleService.writeCharacteristicWithResult(writeCharacteristic, buffer, "") == false) {
                        final String retryCmd = cmd;
                        handler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                sendCommand(retryCmd);
                            }
                        }, 100);
                    }
                }
            } else {
                // Raw mode writes the string's bytes in the platform default charset. It does no
                // hex parsing and does not retry.
                byte[] buffer = new byte[cmd.length()];
                byte[] rawBytes = cmd.getBytes();
                bleService.writeCharacteristic(writeCharacteristic, rawBytes);
            }
        }
    }

    /**
     * Disconnects and then closes GATT on the service, and does nothing when the service is null.
     * Exceptions are caught and printed.
     */
    public void unConnectDevice() {
        try {
            if (bleService != null) {
                bleService.disconnect();
                bleService.closeGatt();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

}
