/*
 * Runs a 3D exercise scene and links it to a Bluetooth LE fitness machine (bike, boat, treadmill
 * or elliptical) named by the "deviceType" extra. onCreate picks the stored address, draws
 * handshake random numbers, binds BicycleBluetoothService and starts a 200 ms polling runnable.
 * That runnable drives a three-stage state machine in BLEStatus: handshake frames, then a
 * parameter request, then live data. Frames from the machine reach dataProcess through a broadcast
 * receiver, which checks them and parses them into session counters. A one-second Timer pushes
 * those counters to the scene as JSON through UnityPlayer. startSport begins counting and endSport
 * scores, uploads and resets the session; the receiver, the timer block and both of these methods
 * lock on the activity.
 */
package com.android.dk.simple.last;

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
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.text.ClipboardManager;
import android.widget.Toast;

import com.android.dk.simple.bean.DetailSportBean;
import com.android.dk.simple.ble.BLEDeviceScanActivity;
import com.android.dk.simple.ble.BicycleBluetoothService;
import com.android.dk.unity3d.UnityPlayerActivity;
import com.unity3d.player.UnityPlayer;

import app.database.SettingsStore;
import app.database.SportDataDao;
import app.dialog.WebViewDialog;
import gatt.BicycleUuidNames;
import sport.SportDataUploader;
import app.util.AppUtils;
import app.util.AvatarUtils;
import app.util.DateUtils;
import app.util.DebugLog;
import support.DeviceInfo;
import app.util.HexFormatter;
import app.util.NumberBaseUtils;

import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONException;
import org.json.JSONObject;

@SuppressLint("NewApi")
public class HeartBle3DActivity extends UnityPlayerActivity {
    /**
     * Assigned in this class only by the receiver's disconnect branch, which also re-enables the
     * adapter; getBluetoothState returns false while it is null.
     */
    public BluetoothAdapter mBluetoothAdapter;

    String deviceName;
    public String address;
    /**
     * Formats speed and elapsed seconds with one decimal, for example 7.56 becomes "7.6".
     */
    DecimalFormat df = new DecimalFormat("#####0.0");
    /**
     * Current distance as text, sumCircle × PerCircleRadius / 1000; endSport parses it back to a
     * number and resets it to "0.0".
     */
    String distance = "0.00";
    double sportKcal;
    double sportDistance;
    String sp = "0";
    private AlertDialog dialog;
    /**
     * Static, so one receiver is shared by every instance; onResume creates and registers it and
     * DestoryBlueToothService unregisters and clears it.
     */
    private static BroadcastReceiver mGattUpdateReceiver;
    /**
     * The receiver this instance registered, kept so onDestroy can unregister it even after a
     * newer instance has replaced the static field.
     */
    private BroadcastReceiver mRegisteredReceiver;
    /**
     * The instance that last ran onCreate; only that instance tears down the shared service
     * connection in onDestroy.
     */
    private static HeartBle3DActivity sBleOwner;
    private static SimpleDateFormat sdfFormatTime = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
    /**
     * Static and set from the binder in onServiceConnected, so an instance can see a service bound
     * by an earlier one; it is null until the first bind completes.
     */
    public static BicycleBluetoothService mBluetoothLeService;
    /**
     * Characteristics grouped per GATT service, rebuilt on every displayGattServices call.
     */
    private ArrayList<ArrayList<BluetoothGattCharacteristic>> mGattCharacteristics = new ArrayList<>();
    /**
     * True between the GATT connected and disconnected broadcasts; sendCommand drops every command
     * while it is false.
     */
    public boolean mConnected = false;
    public Handler mHandler = new Handler();
    private final String LIST_NAME = "NAME";
    private final String LIST_UUID = "UUID";
    /**
     * Set by getBLEStatus; only after that does a connect broadcast tell the scene to hide its
     * Bluetooth tip.
     */
    boolean isIntoScence = false;
    /**
     * Turned on by startSport, and turned off by onDestroy or by endSport when saving; it gates
     * both the storing of live frames and the pushes to the scene.
     */
    boolean isStartCount = false;
    /**
     * False sends commands as parsed hex bytes; true sends the raw bytes of the string.
     */
    boolean bicycle_ascii_mode = false;
    private String scenseType = "1";  //场景类型
    String deviceType;
    String speed = "0.0";
    /**
     * Sent by startSport, and again by a saving endSport while counting is on.
     */
    public String clearData = "8A 05 06 01 01 55";
    /**
     * First byte of every frame; SportTramissionBle3DActivity's modules use "88".
     */
    String frameHead = "8A";
    int resistance = 0;//阻力
    /**
     * Set from the parameter reply as the integer in token 3 plus token 4 hundredths, so "02 0A"
     * gives 2.1; multiplies the lap count for distance and speed.
     */
    double PerCircleRadius;
    /**
     * Built from tokens 5 and 6 the same way, then multiplies distance to give kcal.
     */
    double PerKcal;
    WebViewDialog musicDialog;

    /**
     * Callback for the bindService call in initble; the connect here covers the case where
     * connectDevice ran before the bind finished.
     */
    private ServiceConnection mServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder service) {
            mBluetoothLeService = ((BicycleBluetoothService.BicycleBinder) service).getService();
            mBluetoothLeService.initialize();
            // Reads the activity's own address field; the local variable only shadows it.
            String address = HeartBle3DActivity.this.address;

            if (address != null) {
                // Try to connect the device
                mBluetoothLeService.connect(address);
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            // Clears the shared static field; the polling runnable skips its work while it is
            // null.
            mBluetoothLeService = null;
        }
    };

    /**
     * Returns without binding when the phone lacks BLE, so no service, polling or connect starts
     * in that case. Otherwise it switches the adapter on, binds the service and starts the polling
     * loop. Any exception, such as a null default adapter, is caught and skips the steps that
     * remain.
     */
    @SuppressLint("NewApi")
    private void initble() {
        try {
            if (!getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
                Toast.makeText(this, R.string.ble_not_supported, Toast.LENGTH_SHORT).show();
                return;
            }

            BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
            // Asks the system to switch Bluetooth on; the call returns before the adapter is
            // ready.
            adapter.enable();
            // Bind bluetooth services
            Intent gattServiceIntent = new Intent(this, BicycleBluetoothService.class);
            bindService(gattServiceIntent, mServiceConnection, Context.BIND_AUTO_CREATE);
            // First post of the polling runnable, which then reposts itself every 200 ms.
            mHandler.postDelayed(runnable, 200);

            // bindService is asynchronous, so mBluetoothLeService can still be null here on first
            // launch. connectDevice catches that case, and onServiceConnected makes the connection
            // once the bind completes.
            connectDevice();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The receiver compares incoming actions against these same four literals, so a change to a
     * string here must also be made there.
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
     * Disconnects, unregisters the static receiver and unbinds this instance's connection. All
     * steps share one try, so a failure such as unregistering a receiver that is already gone
     * skips the steps after it.
     */
    public void DestoryBlueToothService() {
        try {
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
     * Only builds the receiver; onResume registers it. Its callbacks run on the main thread, the
     * same thread as the polling runnable and the timer's posted block.
     */
    public void RegisterBroadcastReceiver() {
        mGattUpdateReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                final String action = intent.getAction();
                if ("com.ant.bluetooth.bicycle.ACTION_GATT_CONNECTED".equals(action)) {
                    mConnected = true;
                    if (isIntoScence) {
                        UnityPlayer.UnitySendMessage("movePlayer", "hideBLETipDialog", "");
                    }
                } else if ("com.ant.bluetooth.bicycle.ACTION_GATT_DISCONNECTED".equals(action)) {
                    mConnected = false;

                    try {
                        // A disconnect also switches Bluetooth back on if it is off, and stores
                        // the adapter for getBluetoothState.
                        BluetoothManager bluetoothManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
                        mBluetoothAdapter = bluetoothManager.getAdapter();

                        if (!mBluetoothAdapter.isEnabled()) {
                            mBluetoothAdapter.enable();
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    // The tip is requested on every disconnect, whether or not isIntoScence is
                    // set.
                    UnityPlayer.UnitySendMessage("movePlayer", "showBLETipDialog", "");
                } else if ("com.ant.bluetooth.bicycle.ACTION_GATT_SERVICES_DISCOVERED".equals(action)) {
                    try {
                        // Exceptions, for example while the service is null, are caught so one
                        // failed discovery does not break the receiver.
                        displayGattServices(mBluetoothLeService.getServices());
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                } else if ("com.ant.bluetooth.bicycle.ACTION_DATA_AVAILABLE".equals(action)) {
                    // Locks the activity, the same monitor used by the timer block and the
                    // synchronized startSport and endSport, so none of them sees the counters half
                    // updated.
                    synchronized (HeartBle3DActivity.this) {
                        dataProcess(intent);
                    }
                }
            }
        };
    }

    /**
     * Runs once a second on the Timer thread and moves its work to the UI thread under the
     * activity lock. Each tick with a non-zero rpm adds one to totalTimes, so the count grows only
     * while the machine moves. While isStartCount is set, each tick also sends a JSON snapshot of
     * the session to the scene's obtainData handler.
     */
    private class EarphoneTimerTask extends TimerTask {
        @Override
        public void run() {
            runOnUiThread(new Runnable() {
                public void run() { synchronized (HeartBle3DActivity.this) {
                    if (rpm != 0) {
                        totalTimes++;
                    }

                    if (isStartCount) {
                        JSONObject object = new JSONObject();
                        try {
                            object.put("sumKcal", kcal);
                            object.put("sumCircle", sumCircle);
                            object.put("sumDistance", distance);
                            object.put("sumTime", totalTimes);
                            object.put("rpm", rpm);
                            object.put("speed", speed);
                            object.put("heart", currentHeart);
                            object.put("perimeter", PerCircleRadius);
                            // Values this activity does not measure are sent as "-1", and
                            // resistance is sent as 0.
                            object.put("lali", "-1");
                            object.put("resistance", 0);
                            object.put("targetResistance", "-1");
                            object.put("keyStatus", "-1");
                            object.put("rotateStatus", "-1");
                            // X, Y and Z start as "-1" and are sent exactly as they stand.
                            object.put("XData", X);
                            object.put("YData", Y);
                            object.put("ZData", Z);

                        } catch (JSONException e) {
                            e.printStackTrace();
                            DebugLog.log("  ++++44445555555555sssssssssss eeeeeeeee   错误 ");
                        }
                        DebugLog.log("  ++++44445555555555sssssssssss  " + object.toString());
                        UnityPlayer.UnitySendMessage("movePlayer", "obtainData", object.toString());
                    }
                    }
                }
            });
        }
    }

    /**
     * Schedules the task with no initial delay and a 1000 ms period; onDestroy cancels both the
     * Timer and the task.
     */
    private void earphoneSportTime() {
        //定时器（向场景推送运动数据）
        earphoneTimer = new Timer();
        earphoneTask = new EarphoneTimerTask();
        earphoneTimer.schedule(earphoneTask, 0, 1000);
    }

    public void TimeErrorDialog() {
        // Unity calls in on its own thread; a dialog needs the UI thread.
        runOnUiThread(new Runnable() { public void run() {
        AlertDialog.Builder builder = new AlertDialog.Builder(HeartBle3DActivity.this);
        builder.setTitle(getString(R.string.notice_information));
        builder.setMessage(getResources().getString(R.string.dialog_remind));
        builder.setCancelable(false);
        builder.setPositiveButton(getString(R.string.dialog_ok), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                // Clearing the flag lets endSport show this dialog again at the next threshold.
                showTimeErrorDialog = false;
                dialog.dismiss();
            }
        });
        dialog = builder.create();
        dialog.show();
        }});
    }

    /**
     * Runs from the music dialog's close callback; it only tells the scene to close its music
     * dialog and leaves the WebView as it is.
     */
    public void closeMusic() {
        DebugLog.log("WWWWWWWWEEEEEE  关闭音乐");
        UnityPlayer.UnitySendMessage("movePlayer", "closeMusicDialog", "");

    }

    /**
     * Creates the WebView dialog once and reuses it, so its page survives between showings. The
     * listeners are set again on each call and replace the earlier ones.
     */
    public void showMusic() {
        runOnUiThread(new Runnable() {
            public void run() {
                if (musicDialog == null) {
                    musicDialog = new WebViewDialog(HeartBle3DActivity.this, R.style.MyDialogStyle);
                }

                musicDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        // Cancel pauses and hides the dialog but does not dismiss it, so the page
                        // is kept for the next showMusic; only onDestroy destroys it.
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

    /**
     * Axis values sent as XData, YData and ZData in each snapshot.
     */
    public String X = "-1";
    public String Y = "-1";
    public String Z = "-1";
    /**
     * Chooses one of three handshake formulas in both onCreate and dataProcess, and is sent inside
     * the handshake frame; it is 1 as declared.
     */
    int enCode = 1;/*加密算法类型*/
    /**
     * While this is 0, getData rebuilds head from the current PerKcal and PerCircleRadius on each
     * call.
     */
    int getHead = 0;
    /**
     * Parameter JSON passed as the last argument of the uploaded record; it stays empty while
     * isHaveHeart is false.
     */
    String head = "";
    /**
     * Walks the discovered services, keeps each service's characteristics in mGattCharacteristics
     * and picks the two characteristics used for traffic. mNotifyCharacteristic must be able to
     * notify and have BicycleUuidNames.NOTIFY_UUID, ignoring case, and notifications are then
     * enabled on it. mWriteCharacteristic needs write or write-without-response plus WRITE_UUID.
     * If several characteristics match, the last one seen wins. A null list leaves both fields
     * unchanged.
     */
    @SuppressLint("NewApi")
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
    private void displayGattServices(List<BluetoothGattService> gattServices) {
        if (gattServices == null) return;
        String uuid = null;
        String unknownServiceString = getResources().getString(R.string.unknown_service);
        String unknownCharaString = getResources().getString(R.string.unknown_characteristic);
        ArrayList<HashMap<String, String>> gattServiceData = new ArrayList<HashMap<String, String>>();  //服务
        ArrayList<ArrayList<HashMap<String, String>>> gattCharacteristicData = new ArrayList<ArrayList<HashMap<String, String>>>(); //特征
        mGattCharacteristics = new ArrayList<ArrayList<BluetoothGattCharacteristic>>();

        // Loops through available GATT Services.
        for (BluetoothGattService gattService : gattServices) {
            HashMap<String, String> currentServiceData = new HashMap<String, String>();
            uuid = gattService.getUuid().toString();
            currentServiceData.put(LIST_NAME, BicycleUuidNames.lookup(uuid, unknownServiceString));
            currentServiceData.put(LIST_UUID, uuid);
            gattServiceData.add(currentServiceData); //添加当前的服务信息

            ArrayList<HashMap<String, String>> gattCharacteristicGroupData = new ArrayList<HashMap<String, String>>();
            List<BluetoothGattCharacteristic> gattCharacteristics = gattService.getCharacteristics();
            ArrayList<BluetoothGattCharacteristic> charas = new ArrayList<BluetoothGattCharacteristic>();

            // Loops through available Characteristics.
            for (final BluetoothGattCharacteristic gattCharacteristic : gattCharacteristics) {
                charas.add(gattCharacteristic);
                HashMap<String, String> currentCharaData = new HashMap<String, String>();
                uuid = gattCharacteristic.getUuid().toString();
                currentCharaData.put(LIST_NAME, BicycleUuidNames.lookup(uuid, unknownCharaString));
                currentCharaData.put(LIST_UUID, uuid);
                gattCharacteristicGroupData.add(currentCharaData);

                //get characteristic when UUID match
                int rxProps = gattCharacteristic.getProperties();
                if ((rxProps & BluetoothGattCharacteristic.PROPERTY_NOTIFY) > 0
                        && gattCharacteristic.getUuid().toString().compareToIgnoreCase(BicycleUuidNames.NOTIFY_UUID) == 0) {
                    mNotifyCharacteristic = gattCharacteristic;
                    mBluetoothLeService.setNotification(gattCharacteristic, true);
                }

                if (((rxProps & BluetoothGattCharacteristic.PROPERTY_WRITE) > 0
                        || (rxProps & BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE) > 0)
                        && gattCharacteristic.getUuid().toString().compareToIgnoreCase(BicycleUuidNames.WRITE_UUID) == 0) {
                    mWriteCharacteristic = gattCharacteristic;
                }
            }
            // Add this group to group of characteristics
            mGattCharacteristics.add(charas);
            gattCharacteristicData.add(gattCharacteristicGroupData);//添加当前的特征信息
        }
    }

    /**
     * Silently drops the command when not connected, when no write characteristic is known, or
     * when the string is empty. In hex mode the string must hold two hex digits per byte with one
     * separator between bytes. The byte count is the length divided by 3, rounded up, so "8A 05 06
     * 01 01 55" (17 characters) gives 6 bytes. A slice that is not hex drops the whole command
     * without writing anything.
     */
    @SuppressLint("NewApi")
    public void sendCommand(String commandString) {
        if (!mConnected) return;

        DebugLog.log(isStartCount + "  ASDF:发送00  " + commandString);
        if (mWriteCharacteristic == null) return;
        if (commandString.length() == 0) return;

        if (!bicycle_ascii_mode) {
            //convert commandString to binary/hex
            int actsize = commandString.length() / 3;
            if (commandString.length() % 3 != 0) {
                actsize++;
            }
            byte[] command = new byte[actsize];
            int i = 0, cnt = 0;
            // Steps three characters at a time and reads the two at i and i+1; the character at
            // i+2 is never read, so any separator works.
            for (i = 0; i < commandString.length(); i += 3) {
                int j = i + 2;
                // Clips the last slice at the end of the string, so a trailing single digit
                // becomes its own byte: "8A 5" gives 0x8A and 0x05.
                if (j > commandString.length()) j = commandString.length();
                String hexPair = commandString.substring(i, j);
                // Every slice holds at least one character because i stays below the length.
                if (!is_hex_char(hexPair)) return;
                if (cnt >= actsize) break;
                // parseInt accepts up to FF and the cast keeps the low eight bits, so "8A" (138)
                // is stored as the signed byte -118.
                command[cnt++] = (byte) Integer.parseInt(hexPair, 16);
            }
            if (mWriteCharacteristic == null) {
                return;
            }
            if (mBluetoothLeService != null) {
                boolean written = mBluetoothLeService.writeCharacteristicWithResult(mWriteCharacteristic, command, "");
                DebugLog.log(BLEStatus + " 77777777  ASDF:  " + written + "   " + commandString);
                // A failed write resends the same string 100 ms later on mHandler. The resends
                // stop once a write succeeds or the checks at the top fail, for example after a
                // disconnect.
                if (!written) {
                    // A failed write retries the same string after 100 ms; each retry passes
                    // through all the checks at the top again.
                    final String retryCommand = commandString;
                    mHandler.postDelayed(new Runnable() {
                        public void run() {
                            sendCommand(retryCommand);
                        }
                    }, 100);
                }
            }

        } else { // ASCII Mode
            // ASCII mode writes the string's bytes in the platform default charset through
            // writeCharacteristic, with no retry.
            String commandStrNew = commandString;
            byte[] command = new byte[commandStrNew.length()];
            command = commandStrNew.getBytes();
            mBluetoothLeService.writeCharacteristic(mWriteCharacteristic, command);
        }
    }

    /**
     * True when every character is 0-9, a-f or A-F, and also for an empty string, because the loop
     * then never runs.
     */
    public static boolean is_hex_char(String s) {
        int i;
        char c;
        for (i = 0; i < s.length(); i++) {
            c = s.charAt(i);
            boolean bisNum = (c >= '0' && c <= '9');
            boolean bisLowerLetter = (c >= 'a' && c <= 'f');
            boolean bisUpperLetter = (c >= 'A' && c <= 'F');
            if (bisNum) continue;
            if (bisLowerLetter) continue;
            if (bisUpperLetter) continue;
            return false;
        }
        return true;
    }

    /**
     * Polling ticks spent in BLEStatus 0 or 1; after 180 ticks of 200 ms, about 36 seconds, one
     * error dialog is shown. Any tick in a later status resets it to 0.
     */
    int countDownSecond = 0;
    /**
     * Limits that dialog to once per activity; nothing in this class clears it.
     */
    boolean showParametersDialog = false;
    /**
     * Polling loop on mHandler, started by initble. When a service exists it reads RSSI. Once
     * connected with a write characteristic, it resends the handshake frame in status 0, or the
     * parameter request in status 1, on every tick until dataProcess advances BLEStatus. A lost
     * reply is therefore answered by the next send.
     */
    final Runnable runnable = new Runnable() {
        @Override
        public void run() {
            if (mBluetoothLeService != null) {
                mBluetoothLeService.readRssi();

                if (mConnected && mWriteCharacteristic != null) {
                    // Checked before the switch below, so the dialog names the status the link was
                    // stuck in; its OK button quits the player.
                    if (countDownSecond >= 180 && !showParametersDialog) {
                        switch (BLEStatus) {
                            case 0:
                            case 1:
                                interruptDialog(getString(R.string.sport_status_is) + BLEStatus);
                                break;
                            case 2:
                                interruptDialog(getString(R.string.training_information_errors));
                                break;
                        }
                        showParametersDialog = true;
                    }
                    String commandString;
                    switch (BLEStatus) {
                        case 0:
                            countDownSecond++;
                            // Frame order is head, 01, 0B, the five random values, enCode, the
                            // check value randomX, then 55. sendCommand reads the string in steps
                            // of three characters, so each toHex result must be two digits for the
                            // bytes to line up.
                            String enCodeString = frameHead + " 01 0B ";

                            commandString = enCodeString + HexFormatter.toHex(random1) + " " + HexFormatter.toHex(random2) + " " + HexFormatter.toHex(random3) + " " + HexFormatter.toHex(random4) + " " + HexFormatter.toHex(random5) + " " + HexFormatter.toHex(enCode) + " " + HexFormatter.toHex(randomX) + " 55";
                            sendCommand(commandString);
                            break;
                        case 1:
                            countDownSecond++;
                            sendCommand(parametersCommand());
                            break;
                        default:
                            countDownSecond = 0;
                            break;
                    }
                }
            }
            // The loop reposts itself on every run, also while no service is bound, until
            // onDestroy removes it.
            mHandler.postDelayed(runnable, 200);
        }
    };

    /**
     * Builds the request for the machine's base parameters. The fourth byte and the byte after
     * BleVersion carry the same machine code: 02 for "bike", 03 for "boat", 01 for "treadmill" and
     * 04 for any other name. It reads deviceName, which onCreate sets from the intent.
     */
    String parametersCommand() {
        if (deviceName.equals("bike")) {
            return "8A 03 08 02 00 " + HexFormatter.toHex(BleVersion) + " 02 55"; //获取基本参数
        } else if (deviceName.equals("boat")) {  //船
            return "8A 03 08 03 00 " + HexFormatter.toHex(BleVersion) + " 03 55";
        } else if (deviceName.equals("treadmill")) {  //跑步机
            return "8A 03 08 01 00 " + HexFormatter.toHex(BleVersion) + " 01 55";
        } else {//椭圆机
            return "8A 03 08 04 00 " + HexFormatter.toHex(BleVersion) + " 04 55";
        }
    }

    private BluetoothGattCharacteristic mNotifyCharacteristic; //用于获取设备返回的命令值
    private BluetoothGattCharacteristic mWriteCharacteristic; //用于向设备发送命令

    /**
     * Tears down the connection and forgets the address, so a later connectDevice does nothing.
     */
    public void disConnectAllDevice() {
        DestoryBlueToothService();
        address = null;
    }

    /**
     * Disconnects and closes the GATT client on the shared service; with a null service the first
     * call throws and both steps are skipped.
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
     * Tries only while not connected and with a stored address. While the service is still unbound
     * the call throws and is caught, and onServiceConnected connects instead.
     */
    public void connectDevice() {
        if (!mConnected) {
            try {
                if (address != null) {
                    mBluetoothLeService.connect(address);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Does nothing once the activity is finishing, so a late polling tick cannot show a dialog on
     * a closing screen. The dialog cannot be cancelled, and its only button dismisses it and quits
     * the player.
     */
    public void interruptDialog(String content) {
        if (!isFinishing()) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this)
                    .setTitle(getString(R.string.error))
                    .setMessage(content)
                    .setPositiveButton(getString(R.string.sure), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialogInterface, int which) {
                            dialogInterface.dismiss();
                            mUnityPlayer.quit();
                        }
                    });
            builder.setCancelable(false);
            builder.show();
        }
    }

    ClipboardManager cmb;

    /**
     * Uses the android.text ClipboardManager, whose setText stores plain text, then shows a long
     * toast.
     */
    public void copyToClipboard(String data) {
        cmb = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
        cmb.setText(data);
        AppUtils.showToastLong(getResources().getString(R.string.copy_success));
    }

    /**
     * Source of the handshake numbers, drawn once in onCreate. The same five values go into every
     * handshake frame this instance sends and into the check of the reply.
     */
    Random randomSource = new Random();
    int random1, random2, random3, random4, random5;
    int randomX;

    /**
     * Reads the scene type and machine name from the intent, selects the device and draws the
     * handshake numbers. It then starts BLE, the one-second timer and a connect attempt. The
     * receiver is registered later, in onResume, which runs after this method.
     */
    @Override
    @SuppressLint("NewApi")
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        scenseType = getIntent().getStringExtra("type");//场景
        // The machine name comes from the "deviceType" extra; the deviceType field is filled
        // afterwards by selectDevice.
        deviceName = getIntent().getStringExtra("deviceType");
        DebugLog.log("XXXXXXXXXXXXXXXXX  156 scenseType：" + scenseType + "    deviceType:" + deviceType);
        dev = "智能运动心率胸带";
        // The heart-rate ceiling for the zones in getData comes from AvatarUtils.getAvatarSize()
        // and replaces the default of 160.
        userMaxSportHeart = AvatarUtils.getAvatarSize();

        selectDevice();

        DebugLog.log("XXXXXXXXXXXXXXXXX  156 " + address + "   " + deviceType);
        // 生成握手用的随机数及其校验值
        switch (enCode) {
            // Only the branch for the current enCode runs. In case 1 each value is 1 to 100, and
            // randomX = (r1/4 + 2·r2 + r3 + r4%3 + r5%5) % 256. Example: 8, 10, 20, 7, 12 gives 2
            // + 20 + 20 + 1 + 2 = 45.
            case 1:
                random1 = randomSource.nextInt(100) + 1;
                random2 = randomSource.nextInt(100) + 1;
                random3 = randomSource.nextInt(100) + 1;
                random4 = randomSource.nextInt(100) + 1;
                random5 = randomSource.nextInt(100) + 1;
                randomX = (random1 / 4 + random2 * 2 + random3 + random4 % 3 + random5 % 5) % 256;
                break;
            case 2:
                random1 = randomSource.nextInt(99) + 2;
                random2 = randomSource.nextInt(99) + 2;
                random3 = randomSource.nextInt(99) + 2;
                random4 = randomSource.nextInt(99) + 2;
                random5 = randomSource.nextInt(99) + 2;
                randomX = (random1 / 7 + random2 + random3 * 3 + random4 % 3 + random5 % 9) % 256;
                break;
            case 3:
                // Case 3 starts random1 at 9, never 0, because its check value divides random2 by
                // random1.
                random1 = randomSource.nextInt(92) + 9;
                random2 = randomSource.nextInt(92) + 9;
                random3 = randomSource.nextInt(92) + 9;
                random4 = randomSource.nextInt(136) + 15;
                random5 = randomSource.nextInt(136) + 15;
                randomX = ((random1 + random2) / 7 + random2 / random1 + random3 * 5 + random4 % 13 + (random5 + random4) % 6) % 256;
                break;
        }

        // mBluetoothLeService is static and may still be set by an earlier instance. This
        // instance binds its own connection and starts its own polling runnable.
        sBleOwner = this;
        // sBleOwner now points here, so the older instance's onDestroy no longer tears down the
        // shared service; this call binds and starts polling for this instance.
        initble();
        earphoneSportTime();
        // A second connect attempt after the one in initble; it does nothing while already
        // connected.
        connectDevice();
    }

    /**
     * Address, stored-name key and upload type of the machine named by the "deviceType" extra.
     */
    void selectDevice() {
        // Any name other than "bike", "boat" or "treadmill" falls to the elliptical branch. The
        // uploadType chosen here feeds SportDataUploader's scores and the uploaded record.
        if (deviceName.equals("bike")) {
            address = SettingsStore.getInstance().getBleAdress();
            deviceType = "ble";
            uploadType = "2";
        } else if (deviceName.equals("boat")) {
            address = SettingsStore.getInstance().getBoatBleAdress();
            deviceType = "boat-ble";
            uploadType = "4";
        } else if (deviceName.equals("treadmill")) {
            address = SettingsStore.getInstance().getTreadmillBleAdress();
            deviceType = "mec-treadmill-ble";
            uploadType = "3";
        } else {
            address = SettingsStore.getInstance().getEllipticableBleAdress();
            deviceType = "ellipticalb-ble";
            uploadType = "7";
        }
    }

    /**
     * Wall-clock start of counting in milliseconds, set by startSport; endSport uploads it divided
     * by 1000.
     */
    long startTime = 0;
    ArrayList<String> recordList = new ArrayList<String>();
    /**
     * Device label uploaded with the record; onCreate sets it to fixed text.
     */
    String dev = "";
    /**
     * BleVersion is the protocol version that replies must echo and that the parameter request
     * carries. BLEStatus is the link stage: 0 handshake pending, 1 waiting for parameters, 2 live
     * data. dataProcess advances it, and nothing in this class moves it back.
     */
    int BleVersion = 1, BLEStatus = 0;

    /**
     * Splits the received text on single spaces and handles only the frame kind expected at the
     * current BLEStatus, so frames for other stages are ignored. Each stage checks a version token
     * and a check value before accepting a frame. A failed check is logged and leaves the status
     * unchanged, so the polling loop sends its request again.
     */
    public void dataProcess(Intent intent) {
        String dataString = intent.getStringExtra("com.ant.bluetooth.bicycle.EXTRA_DATA");
        DebugLog.log(isStartCount + "  ASDF:接受  " + dataString);
        if (dataString == null) return;
        String[] strDataTemp = dataString.split(" ");
        // A handshake reply needs at least 10 tokens. Tokens 3 to 7 must equal values derived from
        // this instance's five random numbers, token 8 must equal BleVersion, and token 9 must
        // equal their sum modulo 256.
        if (BLEStatus == 0 && dataString.startsWith("8A 01") && strDataTemp.length > 9) {  //获取密钥条件
            if (enCode == 1) {
                // Example for randoms 8, 10, 20, 7, 12: a2 = 9 + 20 = 29, a4 = 15 + 12 = 27, a5 =
                // 27/5 = 5, a6 = 9 + 10 = 19, a9 = 10 + 7 = 17, so hh = 97. The reply must then
                // carry 1D 1B 05 13 11, the version, then 61.
                int a1 = (random1 + random2) / 2;
                int a2 = (a1 + random3) % 256;
                int a3 = (random3 + random2) / 2;
                int a4 = (a3 + random5) % 256;
                int a5 = (random3 + random4) / 5 % 256;
                int a8 = (random4 + random5) / 2;
                int a6 = (a8 + random2) % 256;
                int a7 = (random5 + random1) / 2;
                int a9 = (a7 + random4) % 256;
                int b1 = random1;
                int b2 = random2;
                int b3 = random3;
                int b4 = random4;
                int b5 = random5;
                int r1 = Integer.valueOf(NumberBaseUtils.convertToDecimal(strDataTemp[3], 16));
                int r2 = Integer.valueOf(NumberBaseUtils.convertToDecimal(strDataTemp[4], 16));
                int r3 = Integer.valueOf(NumberBaseUtils.convertToDecimal(strDataTemp[5], 16));
                int r4 = Integer.valueOf(NumberBaseUtils.convertToDecimal(strDataTemp[6], 16));
                int r5 = Integer.valueOf(NumberBaseUtils.convertToDecimal(strDataTemp[7], 16));

                int rrX = Integer.valueOf(NumberBaseUtils.convertToDecimal(strDataTemp[9], 16));
                int hh = (a2 + a4 + a5 + a6 + a9) % 256;
                DebugLog.log("QQQQ  " + a2 + "  " + a4 + "  " + a5 + "  " + a6 + "  " + a9 + " \n元数据 " + b1 + "  " + b2 + "  " + b3 + "  " + b4 + "  " + b5 + " \nble " + r1 + "   " + r2 + "   " + r3 + "   " + r4 + "   " + r5 + "  jiaoyuan:  " + rrX + "    " + hh);
                if (Integer.valueOf(NumberBaseUtils.convertToDecimal(strDataTemp[8], 16)) == BleVersion && Integer.valueOf(NumberBaseUtils.convertToDecimal(strDataTemp[3], 16)) == a2 && Integer.valueOf(NumberBaseUtils.convertToDecimal(strDataTemp[4], 16)) == a4 && Integer.valueOf(NumberBaseUtils.convertToDecimal(strDataTemp[5], 16)) == a5 && Integer.valueOf(NumberBaseUtils.convertToDecimal(strDataTemp[6], 16)) == a6 && Integer.valueOf(NumberBaseUtils.convertToDecimal(strDataTemp[7], 16)) == a9
                        && Integer.valueOf(NumberBaseUtils.convertToDecimal(strDataTemp[9], 16)) == hh) {
                    BLEStatus = 1;
                } else {
                    DebugLog.log("+++++111检验失败");
                }
            } else if (enCode == 2) {
                // Same token layout as case 1 with other formulas; the compared values are a2, a4,
                // a8, b9 and a6, in that order.
                int a1 = (random1 + random2) / 5;
                int a2 = (a1 + random3) % 256;
                int a3 = (random3 + random2) / 2;
                int a4 = (a3 + random5) % 256;
                int a5 = (random3 + random4) / 3;
                int a8 = (a5 + random1) % 256;
                int a9 = (random4 + random5) / 2;
                int b9 = (a9 + random2) % 256;
                int a7 = (random5 + random1) * 2;
                int a6 = (a7 + random4) % 256;
                int b1 = random1;
                int b2 = random2;
                int b3 = random3;
                int b4 = random4;
                int b5 = random5;
                int r1 = Integer.valueOf(NumberBaseUtils.convertToDecimal(strDataTemp[3], 16));
                int r2 = Integer.valueOf(NumberBaseUtils.convertToDecimal(strDataTemp[4], 16));
                int r3 = Integer.valueOf(NumberBaseUtils.convertToDecimal(strDataTemp[5], 16));
                int r4 = Integer.valueOf(NumberBaseUtils.convertToDecimal(strDataTemp[6], 16));
                int r5 = Integer.valueOf(NumberBaseUtils.convertToDecimal(strDataTemp[7], 16));

                int rrX = Integer.valueOf(NumberBaseUtils.convertToDecimal(strDataTemp[9], 16));
                int hh = (a2 + a4 + a8 * 2 + b9 / 5 + a6) % 256;

                DebugLog.log("QQQQ  " + a2 + "  " + a4 + "  " + a8 + "  " + b9 + "  " + a6 + " \n元数据 " + b1 + "  " + b2 + "  " + b3 + "  " + b4 + "  " + b5 + " \nble " + r1 + "   " + r2 + "   " + r3 + "   " + r4 + "   " + r5 + "  jiaoyuan:  " + rrX + "    " + hh);
                if (Integer.valueOf(NumberBaseUtils.convertToDecimal(strDataTemp[8], 16)) == BleVersion && Integer.valueOf(NumberBaseUtils.convertToDecimal(strDataTemp[3], 16)) == a2 && Integer.valueOf(NumberBaseUtils.convertToDecimal(strDataTemp[4], 16)) == a4 && Integer.valueOf(NumberBaseUtils.convertToDecimal(strDataTemp[5], 16)) == a8 && Integer.valueOf(NumberBaseUtils.convertToDecimal(strDataTemp[6], 16)) == b9 && Integer.valueOf(NumberBaseUtils.convertToDecimal(strDataTemp[7], 16)) == a6
                        && Integer.valueOf(NumberBaseUtils.convertToDecimal(strDataTemp[9], 16)) == hh) {
                    BLEStatus = 1;
                } else {
                    DebugLog.log("+++++222检验失败");
                }
            } else if (enCode == 3) {
                // Case 3 compares a2, a4, a8, a6 and b8, and computes the check value inline,
                // where it divides a2 by a4.
                int a1 = (random1 + random2) / 5;
                int a2 = (a1 + random3) % 256;
                int a3 = (random2 + random3) / 2;
                int a4 = (a3 + random5) % 256;
                int a5 = (random3 + random3) / 7;
                int a8 = (a5 + random1) % 256;
                int a7 = (random5 + random4) / 3;
                int a6 = (a7 + random4) % 256;
                int b9 = (random5 + random1) * 2;
                int b8 = (b9 + random4) % 256;

                DebugLog.log("QQQQ  " + a2 + "  " + a4 + "  " + a8 + "  " + a6 + "  " + b8 + " \n元数据 " + random1 + "  " + random2 + "  " + random3 + "  " + random4 + "  " + random5 + " \nble " + Integer.valueOf(NumberBaseUtils.convertToDecimal(strDataTemp[3], 16)) + "   " + Integer.valueOf(NumberBaseUtils.convertToDecimal(strDataTemp[4], 16)) + "   " + Integer.valueOf(NumberBaseUtils.convertToDecimal(strDataTemp[5], 16)) + "   " + Integer.valueOf(NumberBaseUtils.convertToDecimal(strDataTemp[6], 16)) + "   " + Integer.valueOf(NumberBaseUtils.convertToDecimal(strDataTemp[7], 16)) + "  jiaoyuan:  " + Integer.valueOf(NumberBaseUtils.convertToDecimal(strDataTemp[9], 16)) + "    ");
                if (Integer.valueOf(NumberBaseUtils.convertToDecimal(strDataTemp[8], 16)) == BleVersion && Integer.valueOf(NumberBaseUtils.convertToDecimal(strDataTemp[3], 16)) == a2 && Integer.valueOf(NumberBaseUtils.convertToDecimal(strDataTemp[4], 16)) == a4 && Integer.valueOf(NumberBaseUtils.convertToDecimal(strDataTemp[5], 16)) == a8 && Integer.valueOf(NumberBaseUtils.convertToDecimal(strDataTemp[6], 16)) == a6 && Integer.valueOf(NumberBaseUtils.convertToDecimal(strDataTemp[7], 16)) == b8
                        && Integer.valueOf(NumberBaseUtils.convertToDecimal(strDataTemp[9], 16)) == ((a2 + a4) / 7 + a2 / a4 + a8 * 5 + (a4 + a6) % 3 + (a6 + b8) % 37) % 256) {
                    BLEStatus = 1;
                } else {
                    DebugLog.log("+++++333检验失败");
                }

            }
        } else if (BLEStatus == 1 && dataString.startsWith("8A 03") && strDataTemp.length > 9) { //解析基本参数信息
            DebugLog.log("QQQQ  " + Integer.valueOf(strDataTemp[8], 16) + "   " + strDataTemp.length);
            // Token 9 must equal BleVersion, and the token count must be at least the length in
            // token 2 read as hex, for example "0B" needs 11 tokens.
            if (BleVersion == Integer.valueOf(strDataTemp[9], 16)
                    && strDataTemp.length >= Integer.valueOf(strDataTemp[2], 16)) {
                PerCircleRadius = Double.parseDouble(NumberBaseUtils.convertToDecimal(strDataTemp[3], 16)) + (Double.parseDouble(NumberBaseUtils.convertToDecimal(strDataTemp[4], 16)) / 100);
                PerKcal = Double.parseDouble(NumberBaseUtils.convertToDecimal(strDataTemp[5], 16)) + (Double.parseDouble(NumberBaseUtils.convertToDecimal(strDataTemp[6], 16)) / 100);

                String devName;
                if (deviceName.equals("bike")) {
                    devName = getString(R.string.device_ble);
                } else if (deviceName.equals("boat")) {
                    devName = getString(R.string.boat_ble);
                } else if (deviceName.equals("treadmill")) {
                    devName = getString(R.string.treadmill_ble);
                } else {
                    devName = getString(R.string.elliptical_ble);
                }

                if (Integer.valueOf(strDataTemp[7], 16) == 1) {
                    devName = getString(R.string.device_ble);
                } else if (Integer.valueOf(strDataTemp[7], 16) == 3) {
                    devName = getString(R.string.boat_ble);
                } else if (Integer.valueOf(strDataTemp[7], 16) == 2) {
                    devName = getString(R.string.treadmill_ble);
                } else {
                    devName = getString(R.string.elliptical_ble);
                }

                // Accepting the parameters moves the link to live data; the polling loop then
                // stops sending requests and resets countDownSecond.
                BLEStatus = 2;
            } else {
                DebugLog.log("+++++获取基本参数失败");
            }

        } else if (BLEStatus == 2 && dataString.startsWith("8A 04") && strDataTemp.length > 18) { //智能判断是后台实时数据
            // A live frame needs at least 19 tokens, token 16 equal to BleVersion, and a token
            // count at least the length in token 2. Token 18 must equal (t3 + t13 + t6) % 7 + (t4
            // + t15) % 2 + (t3 + 136) % 47. Example: t3 = 1, t13 = 2, t6 = 4, t4 = 3, t15 = 0
            // gives 0 + 1 + 43 = 44.
            if (BleVersion == Integer.valueOf(strDataTemp[16], 16)
                    && strDataTemp.length >= Integer.valueOf(NumberBaseUtils.convertToDecimal(strDataTemp[2], 16))
                    && (Integer.valueOf(NumberBaseUtils.convertToDecimal(strDataTemp[3], 16))
                    + Integer.valueOf(NumberBaseUtils.convertToDecimal(strDataTemp[13], 16))
                    + Integer.valueOf(NumberBaseUtils.convertToDecimal(strDataTemp[6], 16))) % 7
                    + (Integer.valueOf(NumberBaseUtils.convertToDecimal(strDataTemp[4], 16))
                    + Integer.valueOf(NumberBaseUtils.convertToDecimal(strDataTemp[15], 16))) % 2
                    + (Integer.valueOf(NumberBaseUtils.convertToDecimal(strDataTemp[3], 16)) + 136) % 47
                    == Integer.valueOf(NumberBaseUtils.convertToDecimal(strDataTemp[18], 16))) {
                // Valid frames are still checked before startSport, but none of their values are
                // stored until isStartCount is set.
                if (!isStartCount) {
                    return;
                }

                // 周数转换
                String sumCircleHex = strDataTemp[3] + strDataTemp[4];
                String rpmHex = strDataTemp[5] + strDataTemp[6];
                // Laps and rpm are two-byte big-endian values made by joining two tokens, for
                // example "01" and "F4" give 500.
                sumCircle = Integer.parseInt(NumberBaseUtils.convertToDecimal(sumCircleHex, 16));
                rpm = Integer.parseInt(NumberBaseUtils.convertToDecimal(rpmHex, 16));

                // Example with PerCircleRadius 2.1: 500 laps give 500 × 2.1 / 1000 = 1.05.
                double currentDistance = sumCircle * PerCircleRadius / 1000;

                distance = AppUtils.twoDecimalFormat
                        .format(currentDistance);

                // kcal is distance times PerKcal. The following lines set speed to rpm × 60 ×
                // PerCircleRadius / 1000 with one decimal (60 rpm at 2.1 gives 7.56, shown as
                // "7.6"), read the heart rate from token 14, and fold the frame into the session
                // statistics through getData.
                kcal = currentDistance * PerKcal / 1;

                // 设置速度
                speed = df.format(rpm * 60 * PerCircleRadius / 1000);

                //  用户当前心率
                currentHeart = Integer.parseInt(NumberBaseUtils.convertToDecimal(strDataTemp[14], 16));

                // 封装实时数据
                getData();
            } else {
                DebugLog.log("+++++心跳数据失败  ");
            }
        }
    }


    /**
     * Last rpm from a live frame; the timer counts a second only while it is non-zero.
     */
    int rpm = 0;
    int currentHeart = 0;
    double sportLevel;  // 运动状态（累积强度）
    double trainPressure;  //训练压力
    int trainGrade;     //训练水平

    /**
     * Lap count as reported by the machine in each live frame, stored as received rather than
     * summed here.
     */
    int sumCircle = 0;

    double kcal = 0.0;
    /**
     * Timer ticks with non-zero rpm since startSport; endSport uses it as the session duration in
     * seconds.
     */
    int totalTimes = 0;
    /**
     * Time of the previous getData call; the gap from then to now is added to the current
     * heart-rate zone.
     */
    long lastTime = 0;
    int heartNum = 0; //实时心率次数
    /**
     * Seconds in five zones of userMaxSportHeart: above 50–60 %, 60–70 %, 70–80 %, 80–90 % and
     * 90–100 %. Readings at or below 50 % or above the maximum add nothing. Example with 160: a
     * reading of 120 is above 112 and at most 128, so it counts toward zone 3.
     */
    double heartLevelTime1 = 0;
    double heartLevelTime2 = 0;
    double heartLevelTime3 = 0;
    double heartLevelTime4 = 0;
    double heartLevelTime5 = 0;
    int maxFrequency = 0;//最大频率
    int averageHeart = 0; //平均心率
    int maxHeart = 0;
    int averagePull;
    int maxpull;
    double averageSpeed;  //平均速度
    int lastCircle = 0;
    int userMaxSportHeart = 160;//用户最大运动心率
    /**
     * Holds the session's samples as text, one "elapsed,rpm,laps,heart" line per accepted frame,
     * and is uploaded with the record.
     */
    String recordDataFileUri = "";

    /**
     * Runs once per accepted live frame and does nothing until the timer has counted at least one
     * moving second. It appends a sample line and keeps the maximum rpm. With heart data on, it
     * also keeps the maximum and running average of non-zero heart readings and the time spent in
     * each zone.
     */
    void getData() {
        if (totalTimes > 0) {
            // 0.001f is a float, so each product is computed in float precision before it is
            // widened to double.
            final double tempAllTime = 0.001f * (DateUtils.getCurrentMillis() - startTime);
            final double tempTime = 0.001f * (DateUtils.getCurrentMillis() - lastTime);
            lastTime = DateUtils.getCurrentMillis();
            DebugLog.log("WWWWWEEEEEEEEEEEE  44444  tempAllTime: " + tempAllTime + "   tempTime: " + tempTime + "   ");

            lastCircle = sumCircle;
            if (rpm > maxFrequency) {
                maxFrequency = rpm;
            }

            if (isHaveHeart && getHead == 0) {
                head = SportDataUploader.buildParamJson(PerKcal, PerCircleRadius, 3, 0, 0);
            }

            // Example line: 12.3 seconds, 60 rpm, 500 laps and heart 120 give "12.3,60,500,120".
            String record = df.format(tempAllTime) + "," +
                    rpm + "," +
                    sumCircle + "," +
                    currentHeart + "\n";

            recordDataFileUri = recordDataFileUri + record;
            // 心率相关
            if (isHaveHeart) {
                DebugLog.log("EEEEEEEEEEEE666666  maxHeart: " + maxHeart + ",实时heart：" + currentHeart);
                if (currentHeart > maxHeart) {
                    maxHeart = currentHeart;
                }
                DebugLog.log("EEEEEEEEEEEE666666  maxFrequency: " + maxFrequency + "," + (sumCircle - lastCircle));

                if (currentHeart > 0) {    // 心率为 0 则不计算
                    sumHeart = sumHeart + currentHeart;
                    heartNum++;
                    // Integer division of the running sum, for example readings 120 and 130 give
                    // 250 / 2 = 125.
                    averageHeart = (int) (sumHeart / heartNum); //平均心率
                }
                // 按最大运动心率的区间累计时间
                if (currentHeart > userMaxSportHeart * 0.5 &&
                        currentHeart <= userMaxSportHeart * 0.6) {
                    heartLevelTime1 = heartLevelTime1 + tempTime;
                } else if (currentHeart > userMaxSportHeart * 0.6 &&
                        currentHeart <= userMaxSportHeart * 0.7) {
                    heartLevelTime2 = heartLevelTime2 + tempTime;
                } else if (currentHeart > userMaxSportHeart * 0.7 &&
                        currentHeart <= userMaxSportHeart * 0.8) {
                    heartLevelTime3 = heartLevelTime3 + tempTime;
                } else if (currentHeart > userMaxSportHeart * 0.8 &&
                        currentHeart <= userMaxSportHeart * 0.9) {
                    heartLevelTime4 = heartLevelTime4 + tempTime;
                } else if (currentHeart > userMaxSportHeart * 0.9 &&
                        currentHeart <= userMaxSportHeart * 1.0) {
                    heartLevelTime5 = heartLevelTime5 + tempTime;
                }
            }
        }
    }

    //阻力等级
    int ResistanceMax = -1;

    /**
     * Parses the scene's resistance text and throws NumberFormatException for text that is not a
     * number. It clamps the value to 1..ResistanceMax only when ResistanceMax is not -1. Example
     * with a maximum of 16: "20" becomes 16 and "0" becomes 1.
     */
    public void sceneCurrentResistance(String resistanceText) {
        DebugLog.log("SSSSSSSSSSS  " + resistanceText);
        this.resistance = Integer.parseInt(resistanceText);
        if (ResistanceMax == -1) return;
        if (this.resistance <= 1) {
            this.resistance = 1;
        } else if (this.resistance >= ResistanceMax) {
            this.resistance = ResistanceMax;
        }
    }

    /**
     * Besides reporting the link as "true" or "false", it sets isIntoScence, which lets later
     * connect broadcasts hide the Bluetooth tip.
     */
    public String getBLEStatus() {
        isIntoScence = true;
        if (mConnected) {
            return "true";
        } else {
            return "false";
        }
    }

    public boolean getBluetoothState() {
        if (mBluetoothAdapter != null) {
            return mBluetoothAdapter.isEnabled();
        }
        return false;
    }

    /**
     * Returns 5 for two fixed user names and 0 otherwise; getInitInfo sends the value as "admin".
     */
    public int getAdministrators() {
        if (SettingsStore.getInstance().getUserName().equals("10000000001") || SettingsStore.getInstance().getUserName().equals("10000000002")) {
            return 5;
        } else {
            return 0;
        }
    }

    //定时器
    private Timer earphoneTimer;
    private EarphoneTimerTask earphoneTask;

    /**
     * Until the link reaches live data (BLEStatus 2) it only retries the connection and answers
     * "0". Otherwise it starts counting: totalTimes restarts, the machine is sent clearData, and
     * the start and last-sample times are set to now before it answers "1". A second call while
     * counting restarts totalTimes but keeps the other totals.
     */
    public synchronized String startSport() {
        DebugLog.log("sssssssssssss  88888  startSport");
        if (BLEStatus == 0 || BLEStatus == 1) {
            if (!mConnected) connectDevice();
            return "0";
        } else {
            DebugLog.log("sssssssssssss  88888 000000  startSport");
            isStartCount = true;
            totalTimes = 0;
            sendCommand(clearData);
            startTime = DateUtils.getCurrentMillis();
            lastTime = startTime;

            return "1";
        }
    }

    String uploadType;

    /**
     * Scores and uploads the session when it has more than 5 counted seconds and more than 20
     * laps. Only when isSave parses as true does it then send clearData and reset the session
     * counters. With isSave false, the record is passed on with false and the counters are kept.
     */
    public synchronized void endSport(String isSave) {

        DebugLog.log("TTTTT 0000 " + isSave);
        // At a count of exactly 7200 or 13800, or at every multiple of 15 from 14280 on, a notice
        // dialog is shown; showTimeErrorDialog keeps it to one at a time until its OK is pressed.
        if (totalTimes == 7200 || totalTimes == 13800 ||
                (totalTimes >= 14280 && totalTimes % 15 == 0)) {
            if (!showTimeErrorDialog) {
                showTimeErrorDialog = true;
                TimeErrorDialog();
            }
        }

        upload:
        if (totalTimes > 5 && sumCircle > 20) {
            // Average rpm over the counted seconds: 600 laps in 300 seconds give 120, and 240 or
            // more rejects the upload. averageSpeed is distance × 3600 / seconds, so 2.1 over 300
            // seconds gives 25.2.
            int finalRpm = (int) ((sumCircle * 1f / totalTimes) * 60);

            // 平均速度
            averageSpeed = Double.valueOf(distance) * 3600 / totalTimes;

            // The toast skips only the upload; the reset block below still runs for a rejected
            // session.
            if (finalRpm >= 240) {
                AppUtils.showToastLong(getString(R.string.incorrect_frequency_exceeded));
                break upload;
            }
            try {
                // With heart data, the zone times go into heartParam. The highest zone with any
                // time sets trainGrade and a base level, which is added to the uploader's mileage
                // and calorie scores and multiplied by 5.
                if (isHaveHeart) {

                    JSONObject param = new JSONObject();
                    param.put("warmUp", heartLevelTime1);
                    param.put("hiit", heartLevelTime2);
                    param.put("have", heartLevelTime3);
                    param.put("no", heartLevelTime4);
                    param.put("max", heartLevelTime5);
                    heartParam = param;

                    double temp = heartLevelTime1 + heartLevelTime2 + heartLevelTime3 + heartLevelTime4 + heartLevelTime5;
                    if (temp > 0) {
                        // Zone 3's share in percent, for example zone times 10, 20, 30, 0, 0 give
                        // 50; left unchanged when no zone time was recorded.
                        trainPressure = 1.0f * heartLevelTime3 / temp * 100;
                    }

                    // With those example times zone 3 is the highest non-zero zone, so the grade
                    // is 3.
                    if (heartLevelTime5 != 0) {
                        trainGrade = 5;
                        sportLevel = 0.4;
                    } else if (heartLevelTime4 != 0) {
                        trainGrade = 4;
                        sportLevel = 0.36000000000000004;
                    } else if (heartLevelTime3 != 0) {
                        trainGrade = 3;
                        sportLevel = 0.32000000000000006;
                    } else if (heartLevelTime2 != 0) {
                        trainGrade = 2;
                        sportLevel = 0.27999999999999997;
                    } else {
                        trainGrade = 1;
                        sportLevel = 0.16000000000000003;
                    }
                    sportLevel = (SportDataUploader.calcMileage(totalTimes, uploadType, 0.3) + SportDataUploader.calcCalorie(finalRpm, uploadType, 0.3) + sportLevel) * 5;
                } else {

                    trainGrade = 0;

                    // Without heart data the grade is 0, and the level and pressure both equal 5
                    // times the weighted mileage and calorie scores.
                    double Aerobic = SportDataUploader.calcMileage(totalTimes, uploadType, 0.6) + SportDataUploader.calcCalorie(finalRpm, uploadType, 0.4);

                    sportLevel = 5 * Aerobic;

                    //训练压力
                    trainPressure = sportLevel;
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }

            // 保存运动数据
            SportDataUploader.uploadSportRecord(new DetailSportBean(
                            1,
                            uploadType, // 类型
                            dev, // 设备名称
                            sumCircle, // 周数
                            averageSpeed, // 平均速度
                            totalTimes, // 锻炼时间
                            finalRpm, // 平均步频
                            maxFrequency, // 最大步频
                            recordDataFileUri,
                            averageHeart, // 平均心率
                            maxHeart, // 最大心率
                            heartParam,
                            Double.parseDouble(distance), // 距离
                            kcal, // 卡路里
                            trainPressure, // 训练压力
                            trainGrade, // 训练水平
                            sportLevel, // 运动状态
                            averagePull,
                            maxpull,
                            startTime / 1000,
                            DateUtils.getCurrentUnixSeconds(),
                            head
                    ),
                    Boolean.parseBoolean(isSave)
            );
        }

        // Boolean.parseBoolean is true only for "true" in any letter case, so null or any other
        // text keeps the counters.
        if (Boolean.parseBoolean(isSave)) {
            if (isStartCount) {
                // clearData goes out only while counting is on.
                sendCommand(clearData);
            }

            sportDistance = 0.0;
            resistance = 0;
            isStartCount = false;

            sportKcal = 0.0;
            distance = "0.0";
            kcal = 0;
            currentHeart = 0;
            totalTimes = 0;
            sumCircle = 0;

            sumHeart = 0;
            heartNum = 0;
            lastTime = 0;
            heartLevelTime1 = 0;
            heartLevelTime2 = 0;
            heartLevelTime3 = 0;
            heartLevelTime4 = 0;
            heartLevelTime5 = 0;
            maxFrequency = 0;//最大频率
            averageHeart = 0; //平均心率
            maxHeart = 0;
            trainGrade = 0;
            averageSpeed = 0;  //平均速度
            trainPressure = 0;
            sportLevel = 0;
            lastCircle = 0;
            recordDataFileUri = "";
        }
    }

    /**
     * Keeps endSport to one notice dialog at a time; set when one is shown and cleared by its OK
     * button.
     */
    boolean showTimeErrorDialog = false;

    /**
     * Set true here and not changed in this class, so getData and endSport take their heart
     * branches.
     */
    boolean isHaveHeart = true;
    /**
     * Running sum of non-zero heart readings behind averageHeart.
     */
    long sumHeart = 0;
    /**
     * Zone times of the last scored session; null until endSport fills it.
     */
    JSONObject heartParam;

    @Override
    public void onResume() {
        super.onResume();
        // The receiver is static and is created and registered only while the field is null or
        // this instance has not registered one. It is unregistered in DestoryBlueToothService.
        if (mGattUpdateReceiver == null || mRegisteredReceiver == null) {
            RegisterBroadcastReceiver();
            registerReceiver(mGattUpdateReceiver, makeGattUpdateIntentFilter());
            mRegisteredReceiver = mGattUpdateReceiver;
        }
    }


    /**
     * Stops the polling loop and any pending resend, then releases the music WebView. Only the
     * instance still held in sBleOwner disconnects and unregisters the shared receiver. Any other
     * instance only unregisters its own receiver and unbinds its own connection, each in its own
     * try so one failure does not skip the other. The timer is cancelled last.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        isStartCount = false;
        // Clearing all callbacks removes both the 200 ms polling runnable and any retry posted by
        // sendCommand.
        mHandler.removeCallbacksAndMessages(null);
        if (musicDialog != null) {
            musicDialog.destroyWebView();
            musicDialog.dismiss();
            musicDialog = null;
        }
        if (sBleOwner == this) {
            sBleOwner = null;
            disConnectAllDevice();
        } else {
            try {
                unregisterReceiver(mRegisteredReceiver);
            } catch (Exception e) {
                e.printStackTrace();
            }
            try {
                unbindService(mServiceConnection);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        //关闭定时器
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

    /**
     * Falls back to a default image when the stored value is null, empty or the text "null";
     * otherwise it joins the stored path to a base address.
     */
    public String getUserAvatar() {
        SportDataDao sportDataDao = new SportDataDao();
        String avatar = sportDataDao.getUserField("imageUrl");
        if (avatar == null || "".equals(avatar) || "null".equals(avatar))
            return "https://rest.example/avatar/default_avatar.png";
        else return ("https://cdn.example/" + avatar);
    }

    /**
     * Defaults to "1". When the user row has a non-empty value at index 8 that is not "null", "1"
     * stays "1" and any other value becomes "0".
     */
    public String getSex(){
        SportDataDao dao = new SportDataDao();
        Object[] userObjectArray = dao.getUserRow();
        String sex = "1";
        if (userObjectArray == null || userObjectArray.length <= 2 || "null".equals(userObjectArray[8].toString()) || !(userObjectArray[8].toString().length() > 0)) {
            return sex;
        }

        if (userObjectArray[8].toString().equals("1")) {
            sex = "1";
        } else {
            sex = "0";
        }
        return sex;
    }

    /**
     * Maps the stored difficulty text, compared with the localized easy, medium and hard strings,
     * to "1", "2" or "3"; any other text gives "1".
     */
    public String getGameLevel() {
        String level = "1";
        if (SettingsStore.getInstance().getSceneDegree().equals(getString(R.string.easy))) {
            level = "1";
        } else if (SettingsStore.getInstance().getSceneDegree().equals(getString(R.string.medium))) {
            level = "2";
        } else if (SettingsStore.getInstance().getSceneDegree().equals(getString(R.string.hard))) {
            level = "3";
        }
        return level;
    }

    /**
     * Builds the JSON the scene starts from: user profile, platform, brand and model, resistance
     * range, difficulty, lap count, scene type and machine name. A JSONException is logged, and
     * the fields added before it are still returned.
     */
    public String getInitInfo() {
        DebugLog.log("AAAAAAAAAAAAAA  getInitInfo进入  ");

        JSONObject json = new JSONObject();
        try {
            json.put("version", "1");
            json.put("nickName", SettingsStore.getInstance().getNickname());
            json.put("imageUrl", getUserAvatar());
            json.put("sex", getSex());


            SportDataDao sportDataDao = new SportDataDao();
            Object[] user = sportDataDao.getUserRow();
            // A missing row, the text "null" or an empty value sends empty province and city.
            if (user == null || user[13].toString().equals("null") || !(user[13].toString().length() > 0)) {
                json.put("province", "");
                json.put("city", "");
            } else {
                json.put("province", user[13].toString());
                json.put("city", user[14].toString());
            }


            json.put("accountId", SettingsStore.getInstance().getAccountId());
            json.put("admin", getAdministrators());
            json.put("platform", "android");
            json.put("source", "D");
            json.put("brand", DeviceInfo.getBrand());
            json.put("model", DeviceInfo.getModel());


            // The three named prefixes get ResistanceMax as maxLevel and "1" as resistance; every
            // other machine gets "0" for both.
            if (new SportDataDao().isDeviceNameStartingWith(deviceType, BLEDeviceScanActivity.knobS2Prefix)) {
                json.put("maxLevel", ResistanceMax);
                json.put("resistance", "1");
            } else if (new SportDataDao().isDeviceNameStartingWith(deviceType, BLEDeviceScanActivity.knobS4Prefix)) {
                json.put("maxLevel", ResistanceMax);
                json.put("resistance", "1");
            } else if (new SportDataDao().isDeviceNameStartingWith(deviceType, BLEDeviceScanActivity.sport02Prefix)) {
                json.put("maxLevel", ResistanceMax);
                json.put("resistance", "1");
            } else {
                json.put("maxLevel", "0");
                json.put("resistance", "0");
            }

            json.put("lali", "0");
            json.put("heart", "0");
            json.put("turn", "0");
            json.put("difficulty", getGameLevel()); //难度等级

            json.put("circleCnt", SettingsStore.getInstance().getSceneCircle() + ""); //圈数

            json.put("scenseType", scenseType);
            json.put("deviceName", deviceName);

        } catch (JSONException e) {
            DebugLog.log("AAAAAAAAAAAAAA  异常；   ");
            e.printStackTrace();
        }
        DebugLog.log("AAAAAAAAAAAAAA  getInitInfo进入  " + json.toString());
        return json.toString();
    }

    /**
     * Quits the player first, and runOnUiThread runs this at once because back presses arrive on
     * the UI thread; the default back handling then finishes the activity.
     */
    @Override
    public void onBackPressed() {
        runOnUiThread(new Runnable() {
            public void run() {
                mUnityPlayer.quit();
            }
        });
        super.onBackPressed();
    }

}
