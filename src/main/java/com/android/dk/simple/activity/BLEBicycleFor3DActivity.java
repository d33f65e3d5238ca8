/*
 * Runs a Unity 3D exercise scene driven by a Bluetooth LE fitness machine and an optional
 * heart-rate strap. onCreate maps the scene type to a machine family, its stored address and an
 * upload type, then binds the machine and heart services and connects. Two broadcast receivers
 * take GATT events; machine data frames are parsed per family into speed, count, calories,
 * distance, cadence and heart rate, pushed to Unity through UnitySendMessage, and folded into
 * session statistics by getData or getBoatProData. Unity calls startSport or isBiking to begin a
 * session, which resets counters, sends a clear command and starts a one-second SportTickTask.
 * getUnity3DSportResult later calls end, which scores the session and uploads it. Session state is
 * kept in plain fields shared by the receivers, the timer task and the Unity entry points, and the
 * timer and the start and end paths post their work to the UI thread.
 */
package com.android.dk.simple.activity;

import android.annotation.SuppressLint;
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
import android.os.PowerManager;
import android.text.ClipboardManager;
import android.transition.Scene;
import android.widget.Toast;

import app.database.SettingsStore;
import app.database.SportDataDao;
import app.dialog.LiveRoomDialog;
import app.dialog.WebViewDialog;

import com.android.dk.simple.R;
import com.android.dk.simple.bean.DetailSportBean;
import com.android.dk.simple.ble.BLEDeviceScanActivity;
import com.android.dk.simple.ble.BicycleBluetoothService;
import com.android.dk.simple.ble.HeartBluetoothService;
import com.android.dk.unity3d.UnityPlayerActivity;
import com.unity3d.player.UnityPlayer;

import gatt.BicycleUuidNames;
import gatt.HeartGattUuids;

import sport.SportDataUploader;

import java.math.RoundingMode;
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

import app.util.AppUtils;
import app.util.DateUtils;
import app.util.DebugLog;
import support.DeviceInfo;
import app.util.AvatarUtils;

import static app.util.NumberBaseUtils.convertToDecimal;

/**
 * Activity that Unity calls back into by method name, so the public getters and actions below keep
 * their signatures and String return types for the scene; all session counters live in fields
 * further down rather than in a separate model.
 */
@SuppressLint("NewApi")
public class BLEBicycleFor3DActivity extends UnityPlayerActivity {
    /**
     * Static, so a service bound by one instance is still seen by the next; onCreate skips initble
     * while it is non-null, and DestoryBlueToothService clears it on teardown.
     */
    public static BicycleBluetoothService mBluetoothLeService;
    public static HeartBluetoothService mHeartBluetoothService;
    /**
     * One-decimal pattern, e.g. 15.48 formats as "15.5"; used for speeds, bike calories and the
     * elapsed-seconds column of each record line.
     */
    DecimalFormat df = new DecimalFormat("#####0.0");
    /**
     * distance and kcal are the formatted strings sent to Unity and, for distance, parsed back
     * with Double.valueOf in end, so each assignment must stay a plain decimal string.
     */
    String distance = "0.00";
    String kcal = "0";
    String sp = "0";
    private ArrayList<ArrayList<BluetoothGattCharacteristic>> mGattCharacteristics = new ArrayList<>();
    /**
     * Set by CONNECTED and by every DATA_AVAILABLE broadcast, cleared by DISCONNECTED; sendCommand
     * drops commands while it is false and SportTickTask uses it to decide when to reconnect.
     */
    public boolean mConnected = false; //蓝牙是否连接
    public Handler mHandler = new Handler();
    public BluetoothAdapter mBluetoothAdapter;
    public String address;
    public String addressHeart;
    public String deviceName;
    /**
     * Distance covered by one counted revolution, step or stroke; each parser multiplies it by the
     * count and divides by 1000, and end passes the last value to buildParamJson.
     */
    double PerCircleRadius; //每圈的圈长
    /**
     * Calories per counted revolution for the formula that ran last; it only reaches the upload
     * header built in end.
     */
    double PerKcal; //每圈的大卡
    JSONObject heartParam;
    private final String LIST_NAME = "NAME";
    private final String LIST_UUID = "UUID";
    private BluetoothGattCharacteristic mNotifyCharacteristic;
    private BluetoothGattCharacteristic mWriteCharacteristic;
    private BluetoothGattCharacteristic mHeartNotifyCharacteristic;
    private BluetoothGattCharacteristic mHeartWriteCharacteristic;
    public final String disConnectStr = "A5 55 01 5A";
    ClipboardManager cmb;
    String uploadType;
    String dev = "";
    PowerManager.WakeLock wakeLock;

    //清零指令
    public String clearData_qiaoshan = "BF BA 05 00 FB";
    /**
     * Stock-protocol clear command; onCreate swaps in clearData200 for the hula scenes, and every
     * clear check compares incoming frames with whatever value it holds at that moment.
     */
    public String clearData = "15 55 03 55";
    public String clearData200 = "AA 05 01 01 01 55";
    public String clearData2 = "BB 05 01 01 01 55";
    /**
     * Raw calorie total; kcal holds the formatted copy that Unity sees, and the treadmill tick
     * adds to this value every second.
     */
    double sportKcal;
    /**
     * Becomes true once Unity first polls getBLESatatus; only after that does a CONNECTED
     * broadcast tell Unity to hide its Bluetooth tip panel.
     */
    boolean isIntoScence = false;
    /**
     * Gates frame parsing in the receiver: frames that arrive before startSport or isBiking, or
     * after a manual end, are ignored entirely.
     */
    boolean isStartCount = false;
    /**
     * ASCII码形式命令模式
     */
    boolean bicycle_ascii_mode = false;
    /**
     * Scene code from the launching intent; "4", "5", "12" and "27" select the rower, "6"/"15"
     * treadmill, "7"/"13"/"26" stepper, "9"/"10"/"14" elliptical, "28"/"29" hula hoop, and any
     * other value the bike.
     */
    private String scenseType = "1";//场景类型
    /**
     * Divisors for the rower: baseBoatNum scales distance and reported stroke count, baseBoatSpm
     * scales speed and stroke rate; onCreate sets them from the stored boat number and several
     * frame types force both back to 1.
     */
    float baseBoatNum = 2;//划船的基数
    float baseBoatSpm = 4;//划船的桨频基数
    /**
     * 划船机的拉力信息
     */
    int lali_per; //拉力
    /**
     * Highest single pull over the session, tracked only on frames that are not the tenth in
     * getBoatProData.
     */
    int maxpull; //最大拉力
    int averagePull; //平均拉力
    /**
     * Peak pull of the current stroke times 0.707, recomputed on every handle frame.
     */
    int avgLali; //根据最大拉力估算的平均拉力
    /**
     * Peak pull within the current stroke; zeroed each time the stroke count changes.
     */
    int tempMaxPull = 0;
    boolean isResetPull = false;
    /**
     * Static so a new instance sees whether a receiver is already registered; onResume registers
     * only when it is null, and DestoryBlueToothService unregisters and nulls it.
     */
    private static BroadcastReceiver mGattUpdateReceiver;
    private AlertDialog dialog;
    /**
     * Drives SportTickTask once a second; created in earphoneSportTime and cancelled on manual end
     * and in onDestroy.
     */
    private Timer earphoneTimer; //计时器
    private SportTickTask earphoneTask; //计时器任务
    WebViewDialog musicDialog;
    /**
     * Static and reused across calls to showWatchLive; onDestroy releases, dismisses and nulls it.
     */
    static LiveRoomDialog liveDialog;

    //连接服务
    private ServiceConnection mServiceConnection = new ServiceConnection() {
        // Runs after bindService in initble; a connectDevice issued from onCreate on a fresh bind
        // happens before this callback, so this is where the first connect to the stored address
        // actually starts.
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder service) {
            mBluetoothLeService = ((BicycleBluetoothService.BicycleBinder) service).getService();
            mBluetoothLeService.initialize();//初始化成功去连接
            if (address != null) {
                mBluetoothLeService.connect(address);
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            mBluetoothLeService = null;
        }
    };

    /**
     * Chooses the device family from the scene type, then binds services and connects. The order
     * matters: address, deviceName, uploadType and clearData must be set before connectDevice and
     * before any frame is parsed, since both read them.
     */
    @Override
    @SuppressLint("NewApi")
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A missing "type" extra leaves scenseType null, and every later equals call on it would
        // throw.
        scenseType = getIntent().getStringExtra("type");
        // userMaxSportHeart is the reference for the five heart-zone bands in getData and
        // getBoatProData; it keeps its default of 160 only if this call is removed.
        userMaxSportHeart = AvatarUtils.getAvatarSize();
        if (scenseType.equals("4") || scenseType.equals("5") || scenseType.equals("12") || scenseType.equals("27")) {
            //划船机
            address = SettingsStore.getInstance().getBoatBleAdress();
            deviceName = "boat";
            // Name prefix decides handle versus plain rower: deviceAndModel 30 marks the handle,
            // which makes SportTickTask count seconds only while rpm is non-zero, and 31 marks the
            // plain rower.
            if (new SportDataDao().isDeviceNameStartingWith("boat-ble", BLEDeviceScanActivity.zyBleProPrefix)) {
                dev = getString(2131493588);
                deviceAndModel = 30;
            } else {
                dev = getString(2131493589);
                deviceAndModel = 31;
            }
            uploadType = "4";
            // Negative stored numbers are presets; for example num -3 divides both distance and
            // stroke rate by 6, while num 3 gives baseBoatNum 3 and baseBoatSpm 6.
            num = SettingsStore.getInstance().getBoatNum();
            if (num == -1) {
                baseBoatNum = 0.25f;
                baseBoatSpm = 1;
            } else if (num == -2) {
                baseBoatNum = 1;
                baseBoatSpm = 1;
            } else if (num == -3) {
                baseBoatNum = 6;
                baseBoatSpm = 6;
            } else if (num == -4) {
                baseBoatNum = 1;
                baseBoatSpm = 4;
            } else {
                baseBoatNum = num;
                baseBoatSpm = num * 2;
            }
            // Unless the boat-ble name check against "Smart" passes, both divisors are reset to 1,
            // so the presets above only apply to those devices.
            if (!new SportDataDao().isDeviceNameStartingWith("boat-ble", "Smart")) {
                baseBoatNum = 1;
                baseBoatSpm = 1;
            }
        } else if (scenseType.equals("6") || scenseType.equals("15")) {
            //跑步机
            address = SettingsStore.getInstance().getTreadmillBleAdress();
            deviceName = "treadmill";
            uploadType = "3";
            dev = getString(2131493590);
        } else if (scenseType.equals("7") || scenseType.equals("13") || scenseType.equals("26")) {
            //踏步机
            address = SettingsStore.getInstance().getStepperBleAdress();
            deviceName = "stepper";
            uploadType = "6";
            dev = getString(2131493589);
        } else if (scenseType.equals("9") || scenseType.equals("10") || scenseType.equals("14")) {
            //椭圆机
            address = SettingsStore.getInstance().getEllipticableBleAdress();
            deviceName = "ellipticalb";
            uploadType = "7";
            dev = getString(2131493589);
        } else if (scenseType.equals("29") || scenseType.equals("28")) {
            //呼啦呼啦
            address = smallDeviceAddress();
            uploadType = "10";
            clearData = clearData200;
            deviceName = "hula";
            dev = getString(2131493591);
        } else {
            //自行车
            address = SettingsStore.getInstance().getBleAdress();
            deviceName = "bike";
            uploadType = "2";
            dev = getString(2131493589);
        }
        // Reads the fifth and sixth colon-separated fields of the address as hex bytes, e.g. a
        // field "1F" gives 31; an empty address skips this, while a null one would throw at
        // equals.
        if (!address.equals("")) {
            strMac1 = Integer.parseInt(convertToDecimal(address.split(":")[4], 16));
            strMac2 = Integer.parseInt(convertToDecimal(address.split(":")[5], 16));
        }
        DebugLog.log(address + "   2144444   138   " + scenseType);
        // With the static service still bound from an earlier instance, initble is skipped, so no
        // new bind or RSSI poll is started here.
        if (mBluetoothLeService == null) {
            initble();
        }
        // The heart strap is bound on every create, independently of the machine service.
        initHeartBLE();
        connectDevice();
    }

    /**
     * Address of the small device of types 28/29: the hula hoop's here; SmallSportDevice3DActivity
     * connects to the device its caller names.
     */
    protected String smallDeviceAddress() {
        // Subclasses override this to supply a different device address for scene types 28 and 29.
        return SettingsStore.getInstance().getHulaBLEAdress();
    }


    //广播接收服务
    public void RegisterBroadcastReceiver() {
        // Handles the four machine GATT broadcasts; it is created and registered from onResume, so
        // it runs on the main thread alongside the timer task and the UI-thread Unity work.
        mGattUpdateReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                final String action = intent.getAction();

                //连接成功
                if ("com.ant.bluetooth.bicycle.ACTION_GATT_CONNECTED".equals(action)) {
                    // reConnectTimes is zeroed here and on each data frame, so the tick task's
                    // reconnect and abort counters only advance while the link is silent.
                    mConnected = true;
                    reConnectTimes = 0;
                    DebugLog.log("xxxxxxxxxxxxxxxx  蓝牙一一一连接  " + isIntoScence);
                    if (isIntoScence) {
                        UnityPlayer.UnitySendMessage("movePlayer", "hideBLETipsPanel", "");
                    }
                } else if ("com.ant.bluetooth.bicycle.ACTION_GATT_DISCONNECTED".equals(action)) {
                    // On a drop, the adapter is switched back on if Bluetooth is off; any failure
                    // in doing so is only logged.
                    mConnected = false;
                    try {
                        BluetoothManager mBluetoothManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
                        mBluetoothAdapter = mBluetoothManager.getAdapter();
                        //蓝牙关闭时开启蓝牙
                        if (!mBluetoothAdapter.isEnabled())
                            mBluetoothAdapter.enable();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                } else if ("com.ant.bluetooth.bicycle.ACTION_GATT_SERVICES_DISCOVERED".equals(action)) {
                    // Picks the notify and write characteristics once the service reports its GATT
                    // table; sendCommand writes nothing until mWriteCharacteristic has been set
                    // here.
                    try {
                        displayGattServices(mBluetoothLeService.getServices());
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                } else if ("com.ant.bluetooth.bicycle.ACTION_DATA_AVAILABLE".equals(action)) {
                    // A data frame also proves the link is up, so mConnected is set even if the
                    // CONNECTED broadcast was missed.
                    mConnected = true;
                    String data = intent.getStringExtra("com.ant.bluetooth.bicycle.EXTRA_DATA");
                    DebugLog.log(reConnectTimes + "  xxxxxxxxxxxxx TTTTTTT  data  " + data);
                    reConnectTimes = 0;

                    // Only parsed during a session. While a clear is pending, a frame containing
                    // the clear command is taken as the device's echo: sumCircle is zeroed and the
                    // frame is dropped; any other frame triggers another clear and is still
                    // parsed.
                    if (isStartCount) {
                        if (isClearZeroStatus) {
                            // Protocol is chosen per frame from the stored name prefix, the same
                            // test dataProcess and SportTickTask use, so a bike with that prefix
                            // uses clearData_qiaoshan everywhere.
                            if (deviceName.equals("bike") && new SportDataDao().isDeviceNameStartingWith("ble", BLEDeviceScanActivity.qsBikePrefix)) {
                                //独立协议的自行车 判断清零
                                if (data.contains(clearData_qiaoshan)) {
                                    isClearZeroStatus = false;
                                    sumCircle = 0;
                                    return;
                                } else {
                                    sendCommand(clearData_qiaoshan);
                                }
                            } else {
                                //如果是原厂 判断清零
                                if (data.contains(clearData)) {
                                    isClearZeroStatus = false;
                                    sumCircle = 0;
                                    return;
                                } else {
                                    sendCommand(clearData);
                                }
                            }
                        }
                        // Hula frames go through their own parser and Unity method; all other
                        // families share dataProcess.
                        if (scenseType.equals("29") || scenseType.equals("28")) {
                            //呼啦呼啦功能 解析
                            dataProcessHula(data);
                        } else {
                            dataProcess(data);
                        }

                    }

                }
            }
        };
    }

    /**
     * 蓝牙数据处理
     *
     * @param data
     */
    private void dataProcess(String data) {
        // Splits the space-separated hex frame into byte tokens; the handle check below indexes up
        // to byte 18 before any length test.
        String[] split = data.split(" ");

        // A frame is treated as a handle frame when byte 0 is 0x5A (90), byte 15 is 0x11 (17) and
        // byte 16 is 0x01; a frame that fails that test falls through to the bike or stock
        // parsers, while one that matches but fails the checksum is dropped.
        if (Integer.parseInt(convertToDecimal(split[0], 16)) == 90 && Integer.parseInt(convertToDecimal(split[15], 16)) == 17 &&
                Integer.parseInt(convertToDecimal(split[16], 16)) == 1) {
            int sumCheck = (getAnInt(split, 2) + getAnInt(split, 4) + getAnInt(split, 6));
            // Example: bytes 2, 4, 6 = 1, 2, 3 give 6 % 7 = 6; bytes 5 and 17 = 0 and 1 give 1 % 2
            // = 1; byte 3 = 0 gives 106 % 19 = 11; the sum 18 must equal byte 18 (0x12).
            sumCheck = sumCheck % 7 + (getAnInt(split, 5) + getAnInt(split, 17)) % 2 + ((getAnInt(split, 3) + 106) % 19);
            if (sumCheck == getAnInt(split, 18)) {
                getBoatProData(split);
            }
        } else {
            // Non-handle frames from a bike whose stored name has the separate-protocol prefix use
            // getBleDataQiaoshan; every other family, including rowers, uses getBleData.
            if (deviceName.equals("bike") && new SportDataDao().isDeviceNameStartingWith("ble", BLEDeviceScanActivity.qsBikePrefix)) {
                //独立协议的自行车
                getBleDataQiaoshan(data);
            } else {
                //原厂的自行车
                getBleData(data);
            }
        }

    }

    /**
     * 呼啦呼啦的数据处理方法
     *
     * @param data
     */
    private void dataProcessHula(String data) {
        // Hula frames carry their own totals, time and heart rate, so unlike other families this
        // parser takes elapsed time from the device.
        DebugLog.log("ssssssssssssssssss====   +" + data);
        String[] split = data.split(" ");
        // The echo check uses clearData2 while the command sent is clearData, which for hula
        // scenes holds clearData200.
        if (isClearZeroStatus) {
            if (data.contains(clearData2)) {
                isClearZeroStatus = false;
            } else {
                //计数状态下 去掉一次0重新计数
                sendCommand(clearData);
            }
        }
        // The clear handling above still runs for short frames; only parsing and the Unity update
        // are skipped below 20 tokens.
        if (split.length < 20) return;
        // Example: bytes 3, 11, 10 = 1, 1, 1 give 3; bytes 9 and 17 = 0 and 0 give 0; byte 5 = 0
        // gives 136 % 23 = 21; byte 18 must then be 24 (0x18).
        int sumCheck = (getAnInt(split, 3) + getAnInt(split, 11) + getAnInt(split, 10)) % 7
                + (getAnInt(split, 9) + getAnInt(split, 17)) % 2 + ((getAnInt(split, 5) + 136) % 23);
        if (sumCheck == getAnInt(split, 18)) {
            // Two bytes read as one big-endian number, e.g. "01" "F4" gives 500 turns.
            sumCircle = Integer.parseInt(convertToDecimal(split[5] + split[6], 16));
            // Three bytes in tenths, e.g. "00" "01" "F4" gives 500 and so 50.0 kcal.
            sportKcal = Double.parseDouble(convertToDecimal(split[9] + split[10] + split[11], 16)) / 10f;
            kcal = AppUtils.oneDecimalFormat.format(sportKcal);
            // Byte 7 holds minutes and byte 8 seconds, e.g. 02 and 1E give 2*60+30 = 150 s; this
            // overwrites the count kept by SportTickTask.
            totalTimes = Integer.parseInt(convertToDecimal(split[7], 16))*60 + Integer.parseInt(convertToDecimal(split[8], 16));
            DebugLog.log("2345: "+ totalTimes);
            // Frame heart rate is passed through setHeart, which may prefer the strap's reading.
            setHeart(Integer.parseInt(convertToDecimal(split[14], 16)));
            getData();
        } else {
            // On a checksum mismatch only a throttled toast is shown; Unity still receives the
            // previous totals below.
            String log = getString(R.string.data_check_error);
            AppUtils.showToastThrottled(log);
        }

        //unity 3d 数据格式： split[15]，总圈数，总卡路里，总时间(秒)，心率
        UnityPlayer.UnitySendMessage("movePlayer", "sendHulaDataToUnity",
                convertToDecimal(split[15], 16) + "," + sumCircle + "," + kcal + "," + totalTimes+ "," + currentHeart);
    }

    /**
     * 获取16进制的int值
     */
    private int getAnInt(String[] split, int index) {
        // Parses one hex token, e.g. "1F" gives 31; an index past the end of the frame throws.
        return Integer.parseInt(convertToDecimal(split[index], 16));
    }

    /**
     * 原厂协议的设备
     * 如果点了清零按钮  发送清零指令 再接着去请求
     *
     * @param data
     */
    private void getBleData(String data) {
        // Stock-protocol parser for rower, treadmill, stepper, elliptical and bike frames; the
        // shared steps after the family branches run only through getData.
        String[] split = data.split(" ");
        DebugLog.log(mConnected + "  ASDDDD:  " + data);
        // While a clear is pending, the running count is read from bytes 6 to 9 first so the
        // decision below can tell whether the device has already reset.
        if (isClearZeroStatus) {
            //如果已经清零 这里解析总圈数
            if (split.length >= 20) {
                sumCircle = Integer.parseInt(convertToDecimal(split[6] + split[7] + split[8] + split[9], 16));
            }
            //计数状态下 去掉一次0重新计数
            if (data.contains(clearData)) {
                // Device echoed the clear command, so counting can start from this frame.
                isClearZeroStatus = false;
            } else {
                /**
                 * 如果已经归0，就不发0指令，然后开始累加数据即可
                 */
                if (sumCircle < 100) {
                    // A count under 100 is treated as already cleared, so no further clear is
                    // sent; 100 or more resends the clear until the echo or a low count arrives.
                    isClearZeroStatus = false;
                } else{
                    sendCommand(clearData);
                }
            }
        }
        // Frames shorter than 20 tokens are dropped after the clear handling.
        if (split.length < 20) return;
        int interruptNum = Integer.valueOf(convertToDecimal(split[12], 16));
        // Runs at most once per instance, because interrupt is set to -1 here and nothing in this
        // class resets it.
        if ( interrupt == 0 && interruptNum > 1 && interruptNum < 30) {
            // nextInt(100) + 40 gives a value from 40 to 139.
            interruptTime = new Random().nextInt(100) + 40;
            interrupt = -1;
        }

        // Byte 10 selects the formula in every family below; it is also sent to Unity and read by
        // SportTickTask.
        sportType = Integer.parseInt(convertToDecimal(split[10], 16));
        if (scenseType.equals("4") || scenseType.equals("5") || scenseType.equals("12") || scenseType.equals("27")) {
            //划船机
            sumCircle = Integer.parseInt(convertToDecimal(split[6] + split[7] + split[8] + split[9], 16));
            // Byte 1 toggles a stored VR-display flag for the rower: "94" turns it off, any other
            // value turns it on.
            if (split[1].trim().equals("94")) {
                SettingsStore.getInstance().setShowVRForBoat(false);
            } else {
                SettingsStore.getInstance().setShowVRForBoat(true);
            }

            // Frames with 16 in both byte 9 and byte 10 use their own layout and checksum; byte 15
            // replaces byte 3 in the last checksum term.
            if (Integer.parseInt(convertToDecimal(split[9], 16)) == 16 && Integer.parseInt(convertToDecimal(split[10], 16)) == 16) {
                //重新定义校验和
                int sumCheck = (getAnInt(split, 2) + getAnInt(split, 4) + getAnInt(split, 6));
                // Same formula as the handle checksum but over byte 15, e.g. bytes 2, 4, 6 = 0 and
                // bytes 5, 17 = 0 with byte 15 = 3 give 109 % 19 = 14.
                sumCheck = sumCheck % 7 + (getAnInt(split, 5) + getAnInt(split, 17)) % 2 + ((getAnInt(split, 15) + 106) % 19);
                String log = getString(R.string.data_check_error);
                if (sumCheck != getAnInt(split, 18)) {
                    AppUtils.showToastThrottled(log);
                    return;
                }
                // This layout carries its own scaling, so the stored presets are overridden for
                // the rest of the session.
                baseBoatNum = 1;
                baseBoatSpm = 1;
                //                得到的冲程数
                long dst = Long.parseLong(convertToDecimal(split[3] + split[4] + split[5] +
                        split[6], 16));
                // Integer byte plus hundredths byte, e.g. 5 and 20 give 5.20 per stroke.
                PerCircleRadius = Double.parseDouble(convertToDecimal(split[12], 16)) +
                        Double.parseDouble(convertToDecimal(split[13], 16)) / 100;
                // Example: 4-byte stroke count 1000 with 5.20 per stroke gives 1000*5.20/1000 =
                // 5.2.
                sportDistance = dst * PerCircleRadius / 1000 / baseBoatNum;
                // Bytes 7 and 8 form a calorie factor the same way, e.g. 50 and 0 give 50.0, which
                // is scaled by the per-stroke length.
                PerKcal = (Double.parseDouble(convertToDecimal(split[7], 16)) +
                        Double.parseDouble(convertToDecimal(split[8], 16)) / 100) / 1000 * PerCircleRadius;
                // Calories are the computed distance times the frame's factor, e.g. 5.2 * 50.0 =
                // 260.
                sportKcal = sportDistance * (Double.parseDouble(convertToDecimal(split[7], 16)) +
                        Double.parseDouble(convertToDecimal(split[8], 16)) / 100);
                // Byte 14 is the rate; e.g. 25 with 5.20 gives 25*60*5.20/1000 = 7.8.
                double reSpeed = (Double.parseDouble(convertToDecimal(split[14], 16)) * 60 *
                        PerCircleRadius) / 1000 / baseBoatNum;

                // Speeds above 50 are clamped to 50 before formatting.
                if (reSpeed > 50) {
                    reSpeed = 50;
                }
                speed = df.format(reSpeed);
                // The reported count comes from bytes 15 and 16 in this layout, replacing the
                // count read from bytes 6 to 9.
                sumCircle = Integer.parseInt(convertToDecimal(split[15] + split[16], 16));
                // Stroke rate from byte 2 divided by baseBoatSpm, which is 1 here.
                rpm = (int) (Integer.parseInt(convertToDecimal(split[2], 16)) / baseBoatSpm);

            } else {
                // Byte 10 equal to 12, 13 or 10 selects formulas with per-stroke length from bytes
                // 14 and 15 and a calorie factor from byte 13, combined with byte 16 for 13;
                // values 1 and anything else fall back to fixed constants.
                if (Integer.parseInt(convertToDecimal(split[10], 16)) == 12) {
                    baseBoatNum = 1;
                    baseBoatSpm = 1;
                    // Example: bytes 14 and 15 = 4 and 50 give 4.50 per stroke.
                    PerCircleRadius = Double.parseDouble(convertToDecimal(split[14], 16)) + Double.parseDouble(convertToDecimal(split[15], 16)) / 100;
                    sportDistance = sumCircle * PerCircleRadius / 1000 / baseBoatNum;
                    PerKcal = Double.parseDouble(convertToDecimal(split[13], 16)) / 1000 * PerCircleRadius;
                    // Example: 200 strokes, byte 13 = 30 and 4.50 give 200*30/1000*4.50 = 27.
                    sportKcal = sumCircle * Double.parseDouble(convertToDecimal(split[13], 16)) / 1000 * PerCircleRadius;
                } else if (Integer.parseInt(convertToDecimal(split[10], 16)) == 13) {
                    baseBoatNum = 1;
                    baseBoatSpm = 1;
                    PerCircleRadius = Double.parseDouble(convertToDecimal(split[14], 16)) +
                            Double.parseDouble(convertToDecimal(split[15], 16)) / 100;
                    sportDistance = sumCircle * PerCircleRadius / 1000 / baseBoatNum;
                    PerKcal = Double.parseDouble(convertToDecimal(split[13] + split[16], 16)) / 1000 * PerCircleRadius;
                    // Bytes 13 and 16 are joined as one two-byte number here rather than treated
                    // as integer and hundredths.
                    sportKcal = sportDistance * Double.parseDouble(convertToDecimal(split[13] + split[16], 16));

                } else if (Integer.parseInt(convertToDecimal(split[10], 16)) == 10) {
                    baseBoatNum = 1;
                    baseBoatSpm = 1;
                    PerCircleRadius = Double.parseDouble(convertToDecimal(split[14], 16)) +
                            Double.parseDouble(convertToDecimal(split[15], 16)) / 100;
                    sportDistance = sumCircle * PerCircleRadius / 1000 / baseBoatNum;
                    // Same shape as type 12: count times per-stroke length times byte 13, over
                    // 1000.
                    sportKcal = sumCircle * PerCircleRadius * Double.parseDouble(convertToDecimal(split[13], 16)) / 1000;
                    PerKcal = Double.parseDouble(convertToDecimal(split[13], 16)) / 1000 * PerCircleRadius;
                } else if (Integer.parseInt(convertToDecimal(split[10], 16)) == 1) {
                    //没有协议的话，根据桨频计算
                    PerCircleRadius = 1.88;
                    // Fallback: 1.88 per raw stroke divided by baseBoatNum, e.g. 400 raw strokes
                    // with baseBoatNum 2 give 400*1.88/1000/2 = 0.376.
                    sportDistance = sumCircle * PerCircleRadius / 1000 / baseBoatNum;
                    // 22.8 per unit of distance, e.g. 0.376 gives about 8.57.
                    sportKcal = sportDistance * 22.8;
                    PerKcal = PerCircleRadius * 0.0228;
                    // Preset -4 reports strokes divided by baseBoatSpm (4) and any other number by
                    // baseBoatNum; the raw count was already used for distance and calories above.
                    if (num == -4) {
                        sumCircle = (int) (sumCircle / baseBoatSpm);
                    } else {
                        sumCircle = (int) (sumCircle / baseBoatNum);
                    }
                } else {
                    //没有协议的话，根据桨频计算
                    PerCircleRadius = 1.88;
                    sportDistance = sumCircle * PerCircleRadius / 1000 / baseBoatNum;
                    // Same product as the type-1 branch written out, e.g. 22.8*1.88*400/1000/2 is
                    // about 8.57.
                    sportKcal = 22.8 * PerCircleRadius * sumCircle / 1000 / baseBoatNum;
                    PerKcal = PerCircleRadius * 0.0228;
                    if (num == -4) {
                        sumCircle = (int) (sumCircle / baseBoatSpm);
                    } else {
                        sumCircle = (int) (sumCircle / baseBoatNum);
                    }
                }
                // Bytes 2 and 3 form the raw rate; e.g. 30 with 1.88 and baseBoatSpm 1 gives
                // 30*60*1.88/1000 = 3.384, shown as "3.4"; values over 50 are clamped.
                double reSpeed = Double.parseDouble(convertToDecimal(split[2] + split[3], 16)) * 60 * PerCircleRadius / 1000 / baseBoatSpm;
                if (reSpeed > 50) {
                    reSpeed = 50;
                }
                speed = df.format(reSpeed);
                // Stroke rate is the same raw rate divided by baseBoatSpm and truncated to an int.
                rpm = (int) (Integer.parseInt(convertToDecimal(split[2] + split[3], 16)) / baseBoatSpm);
            }

            // Rower calories are truncated to a whole number for display, unlike the one-decimal
            // bike value.
            kcal = (int) sportKcal + "";
            distance = AppUtils.twoDecimalFormat.format(sportDistance);
            // Byte 11 carries the machine's own heart reading for every stock-protocol family.
            setHeart(Integer.parseInt(convertToDecimal(split[11], 16)));
            // Race scene 27 appends totalTimes as a ninth field; the leading "1" distinguishes
            // these messages from the handle's "2".
            if (scenseType.equals("27")) {
                //竞赛
                if (num == -4){
                    UnityPlayer.UnitySendMessage("movePlayer", "sendBoatDataToUnity",
                            "1" + "," + speed + "," + sumCircle + "," +
                                    kcal + "," + distance + "," + sportType + "," + rpm + "," + currentHeart + "," + totalTimes);
                }else {
                    UnityPlayer.UnitySendMessage("movePlayer", "sendBoatDataToUnity",
                            "1" + "," + speed + "," + sumCircle + "," +
                                    kcal + "," + distance + "," + sportType + "," + rpm + "," + currentHeart + "," + totalTimes);
                }

            } else {
                //正常划船
                if (num == -4){
                    UnityPlayer.UnitySendMessage("movePlayer", "sendBoatDataToUnity",
                            "1" + "," + speed + "," + sumCircle + "," +
                                    kcal + "," + distance + "," + sportType + "," + rpm + "," + currentHeart);
                }else {
                    UnityPlayer.UnitySendMessage("movePlayer", "sendBoatDataToUnity",
                            "1" + "," + speed + "," + sumCircle + "," +
                                    kcal + "," + distance + "," + sportType + "," + rpm + "," + currentHeart);
                }

            }
            // Log line divides sumCircle by baseBoatSpm for display only; the fields sent to Unity
            // are unchanged.
            DebugLog.log("###########  1" + "," + speed + "," + (int) (sumCircle / baseBoatSpm) + "," +
                    kcal + "," + distance + "," + sportType + "," + rpm + "," +
                    "心率是：" + currentHeart + "," + totalTimes);
        } else if (scenseType.equals("6") || scenseType.equals("15")) {
            //跑步机
            sumCircle = Integer.parseInt(convertToDecimal(split[6] + split[7] + split[8] + split[9], 16));
            // Treadmill types 10 and 11 take step length from bytes 14 and 15; other types use
            // 0.18 per step and 75 per unit of distance.
            if (sportType == 10) {
                PerCircleRadius = Double.parseDouble(convertToDecimal(split[14], 16)) +
                        Double.parseDouble(convertToDecimal(split[15], 16)) / 100;
                sportDistance = PerCircleRadius * sumCircle / 1000;
                sportKcal = sportDistance * Double.parseDouble(convertToDecimal(split[13], 16));
                PerKcal = Double.parseDouble(convertToDecimal(split[13], 16)) / 1000 * PerCircleRadius;
                kcal = (int) sportKcal + "";
            } else if (sportType == 11) {
                PerCircleRadius = Double.parseDouble(convertToDecimal(split[14], 16)) +
                        Double.parseDouble(convertToDecimal(split[15], 16)) / 100;
                sportDistance = PerCircleRadius * sumCircle / 1000;
                // A zero calorie factor in byte 13 falls back to 75, e.g. 1.2 distance gives 90.
                if (Integer.parseInt(convertToDecimal(split[13], 16)) == 0) {
                    sportKcal = sportDistance * 75;
                    PerKcal = PerCircleRadius * 0.075;
                } else {
                    sportKcal = sportDistance * Double.parseDouble(convertToDecimal(split[13], 16));
                    PerKcal = Double.parseDouble(convertToDecimal(split[13], 16)) / 1000 * PerCircleRadius;
                }
                kcal = (int) sportKcal + "";
            } else {
                // In this fallback kcal is not reassigned here; for sportType 0 the tick task adds
                // calories from speedForSecond each second and reformats kcal.
                PerCircleRadius = 0.18;
                PerKcal = 0.075 * 0.18;
                sportDistance = 0.18 * sumCircle / 1000;
                sportKcal = sportDistance * 75;
            }
            // Changes the rounding mode of the shared AppUtils.twoDecimalFormat object, so every
            // later caller of that formatter rounds down, e.g. 1.239 formats as "1.23".
            AppUtils.twoDecimalFormat.setRoundingMode(RoundingMode.FLOOR);
            distance = AppUtils.twoDecimalFormat.format(sportDistance);
            // Example: rate 120 with 0.18 gives 120*60*0.18/1000 = 1.296.
            double reSpeed = Double.parseDouble(convertToDecimal(split[2] + split[3], 16)) * 60 * PerCircleRadius / 1000;
            // Treadmill speeds are clamped at 20, lower than the 50 used for other families.
            if (reSpeed > 20) {
                reSpeed = 20;
            }
            // Kept unformatted for the per-second calorie increment in SportTickTask.
            speedForSecond = reSpeed;
            speed = df.format(reSpeed);
            // rpm here is the raw two-byte rate with no divisor.
            rpm = Integer.parseInt(convertToDecimal(split[2] + split[3], 16));
            setHeart(Integer.parseInt(convertToDecimal(split[11], 16)));
            UnityPlayer.UnitySendMessage("movePlayer", "obtainDataByBLE",
                    speed + "," + sumCircle + "," + kcal + "," + distance + "," + sportType + "," + rpm + "," + currentHeart);
        } else if (scenseType.equals("7") || scenseType.equals("13") || scenseType.equals("26")) {
            //踏步机
            PerCircleRadius = 1.6;
            // Stepper uses a fixed 1.6 per step regardless of frame type.
            sumCircle = Integer.parseInt(convertToDecimal(split[6] + split[7] + split[8] + split[9], 16));
            // Example: 700 steps give 700*1.6/1000 = 1.12.
            sportDistance = PerCircleRadius * sumCircle / 1000;
            double reSpeed = Double.parseDouble(convertToDecimal(split[2] + split[3], 16)) * 60 * PerCircleRadius / 1000;
            if (reSpeed > 50) {
                reSpeed = 50;
            }
            speedForSecond = reSpeed;
            speed = df.format(reSpeed);
            distance = AppUtils.twoDecimalFormat.format(sportDistance);
            // One calorie per seven steps, e.g. 700 steps give 100; PerKcal 0.143 is that ratio
            // rounded.
            sportKcal = sumCircle / 7.0;
            PerKcal = 0.143;
            kcal = (int) sportKcal + "";
            rpm = Integer.parseInt(convertToDecimal(split[2] + split[3], 16));
            setHeart(Integer.parseInt(convertToDecimal(split[11], 16)));
            UnityPlayer.UnitySendMessage("movePlayer", "obtainDataByBLE",
                    speed + "," + sumCircle + "," + kcal + "," + distance + "," + sportType + "," + rpm + "," + currentHeart);
        } else if (scenseType.equals("9") || scenseType.equals("10") || scenseType.equals("14")) {
            //椭圆机
            if (sportType == 10) {
                PerCircleRadius = Double.parseDouble(convertToDecimal(split[14], 16)) +
                        Double.parseDouble(convertToDecimal(split[15], 16)) / 100;
            } else if (sportType == 15) {
                PerCircleRadius = Double.parseDouble(convertToDecimal(split[14], 16)) +
                        Double.parseDouble(convertToDecimal(split[15], 16)) / 100;
            } else {
                // Elliptical types 10 and 15 take the stride from bytes 14 and 15; others use 5.8.
                PerCircleRadius = 5.8;
            }
            sumCircle = Integer.parseInt(convertToDecimal(split[6] + split[7] + split[8] + split[9], 16));
            // Example: 500 strides at 5.8 give 2.9.
            sportDistance = PerCircleRadius * sumCircle / 1000;
            double reSpeed = Double.parseDouble(convertToDecimal(split[2] + split[3], 16)) * 60 * PerCircleRadius / 1000;
            if (reSpeed > 50) {
                reSpeed = 50;
            }
            speedForSecond = reSpeed;
            speed = df.format(reSpeed);
            distance = AppUtils.twoDecimalFormat.format(sportDistance);
            // Type 10 uses byte 13 as the factor; type 15 adds byte 16 as hundredths; the fallback
            // is 15 per unit of distance, e.g. 2.9 gives 43.5, shown truncated as "43".
            if (sportType == 10) {
                sportKcal = sumCircle * PerCircleRadius * Double.parseDouble(convertToDecimal(split[13], 16)) / 1000;
                PerKcal = Double.parseDouble(convertToDecimal(split[13], 16)) * PerCircleRadius / 1000;
                kcal = AppUtils.oneDecimalFormat.format(sportKcal);
            } else if (sportType == 15) {
                sportKcal = sumCircle * PerCircleRadius * (Double.parseDouble(convertToDecimal(split[13], 16)) +
                        Double.parseDouble(convertToDecimal(split[16], 16)) / 100) / 1000;
                PerKcal = (Double.parseDouble(convertToDecimal(split[13], 16)) +
                        Double.parseDouble(convertToDecimal(split[16], 16)) / 100) * PerCircleRadius / 1000;
                kcal = AppUtils.oneDecimalFormat.format(sportKcal);
            } else {
                // Fallback calories are truncated for display, while the types 10 and 15 values
                // above keep one decimal.
                sportKcal = sportDistance * 15;
                PerKcal = PerCircleRadius * 15 / 1000;
                kcal = (int) sportKcal + "";
            }
            rpm = Integer.parseInt(convertToDecimal(split[2] + split[3], 16));
            setHeart(Integer.parseInt(convertToDecimal(split[11], 16)));
            UnityPlayer.UnitySendMessage("movePlayer", "obtainDataByBLE",
                    speed + "," + sumCircle + "," + kcal + "," + distance + "," + sportType + "," + rpm + "," + currentHeart);
            DebugLog.log("DDSS ：" + speed + "," + sumCircle + "," + kcal + "," + distance + "," + sportType + "," + rpm + "," + currentHeart);
        } else {
            //自行车
            if (sportType == 3) {
                // Bike type 3 uses 4.45 per revolution and 11 per unit of distance; types 10 and
                // 15 read parameters from the frame; the rest use 4.3 and 15.
                PerCircleRadius = 4.45;
            } else if (sportType == 10) {
                PerCircleRadius = Double.parseDouble(convertToDecimal(split[14], 16)) +
                        Double.parseDouble(convertToDecimal(split[15], 16)) / 100;
            } else if (sportType == 15) {
                PerCircleRadius = Double.parseDouble(convertToDecimal(split[14], 16)) +
                        Double.parseDouble(convertToDecimal(split[15], 16)) / 100;
            } else {
                PerCircleRadius = 4.3;
            }
            // Example: rate 60 with 4.3 gives 60*60*4.3/1000 = 15.48, shown as "15.5"; values over
            // 60 are clamped.
            double reSpeed = Double.parseDouble(convertToDecimal(split[2] + split[3], 16)) * 60 * PerCircleRadius / 1000;
            if (reSpeed > 60) {
                reSpeed = 60;
            }
            speed = df.format(reSpeed);
            sumCircle = Integer.parseInt(convertToDecimal(split[6] + split[7] + split[8] + split[9], 16));
            // Example: 1000 revolutions at 4.3 give 4.3, and the fallback then gives 4.3*15 = 64.5
            // kcal.
            sportDistance = sumCircle * PerCircleRadius / 1000;
            if (sportType == 3) {
                sportKcal = sportDistance * 11;
                PerKcal = PerCircleRadius * 11 / 1000;
            } else if (sportType == 10) {
                sportKcal = sumCircle * PerCircleRadius * Double.parseDouble(convertToDecimal(split[13], 16)) / 1000;
                PerKcal = Double.parseDouble(convertToDecimal(split[13], 16)) * PerCircleRadius / 1000;
            } else if (sportType == 15) {
                sportKcal = sumCircle * PerCircleRadius * (Double.parseDouble(convertToDecimal(split[13], 16)) +
                        Double.parseDouble(convertToDecimal(split[16], 16)) / 100) / 1000;
                PerKcal = (Double.parseDouble(convertToDecimal(split[13], 16)) +
                        Double.parseDouble(convertToDecimal(split[16], 16)) / 100) * PerCircleRadius / 1000;
            } else {
                sportKcal = sportDistance * 15;
                PerKcal = PerCircleRadius * 15 / 1000;
            }
            // Bike calories keep one decimal through df, unlike the rower and treadmill.
            kcal = df.format(sportKcal);
            distance = AppUtils.twoDecimalFormat.format(sportDistance);
            rpm = Integer.parseInt(convertToDecimal(split[2] + split[3], 16));
            setHeart(Integer.parseInt(convertToDecimal(split[11], 16)));
            UnityPlayer.UnitySendMessage("movePlayer", "obtainDataByBLE",
                    speed + "," + sumCircle + "," + kcal + "," + distance + "," + sportType + "," + rpm + "," + currentHeart);
        }
        // Every stock-protocol family reaches getData once per frame that passed the length check,
        // including rower frames.
        getData();
        DebugLog.log("WWWWWWWWW  " + speed + "," + sumCircle + "," + kcal + "," + distance + "," + sportType + "," + rpm + "," + currentHeart);
    }

    /**
     * 独立协议的自行车，命令格式不同，单独解析
     *
     * @param data
     */
    private void getBleDataQiaoshan(String data) {
        // Parser for the bike protocol that reports its own totals; time, distance and calories
        // come straight from the frame instead of being computed.
        String[] split = data.split(" ");
        DebugLog.log(mConnected + "  ASDDDD:  " + data);
        // Same pending-clear rule as getBleData, but the count is read from bytes 5 and 6 and the
        // clear command is clearData_qiaoshan.
        if (isClearZeroStatus) {
            //如果已经清零 这里解析总圈数
            if (split.length >= 20) {
                sumCircle = Integer.parseInt(convertToDecimal(split[5] + split[6], 16));
            }
            //计数状态下 去掉一次0重新计数
            if (data.contains(clearData_qiaoshan)) {
                isClearZeroStatus = false;
            } else {
                /**
                 * 如果已经归0，就不发0指令，然后开始累加数据即可
                 */
                if (sumCircle < 100) {
                    // A count under 100 ends the clear without resending; otherwise the clear
                    // command is resent.
                    isClearZeroStatus = false;
                }else {
                    sendCommand(clearData_qiaoshan);
                }
            }
        }
        // Short frames stop here; the clear logic above has already run.
        if (split.length < 20) return;
        // Byte 2 is minutes and byte 3 seconds, e.g. 05 and 0A give 310 s; SportTickTask skips its
        // own increment for this bike so the two counts do not add up.
        totalTimes = Integer.parseInt(convertToDecimal(split[2], 16))*60 + Integer.parseInt(convertToDecimal(split[3], 16));//运动时间秒
        setHeart(Integer.parseInt(convertToDecimal(split[4], 16)));
        sumCircle = Integer.parseInt(convertToDecimal(split[5] + split[6], 16));
        // Tenths from bytes 7 and 8, e.g. "00" "7B" gives 123 and so "12.3".
        distance = AppUtils.oneDecimalFormat.format((float) Long.parseLong(convertToDecimal(split[7] + split[8], 16)) / 10f); //里程公里
        // Same tenths rule, e.g. "01" "2C" gives 300 and so 30.0.
        sportKcal = (float) Long.parseLong(convertToDecimal(split[9] + split[10], 16)) / 10f; //卡路里大卡
        kcal = AppUtils.oneDecimalFormat.format(sportKcal);
        rpm = Integer.parseInt(convertToDecimal(split[11], 16)); //踏频
        // Byte 15 acts as a flag: when non-zero, byte 14 is kept as resistance and isRe switches
        // record lines and the upload header to the resistance variant.
        if (Integer.parseInt(convertToDecimal(split[15], 16)) != 0) {
            isRe = true;
            resistatnce = Integer.parseInt(convertToDecimal(split[14], 16));//阻力
        }
        // Whole part plus hundredths, e.g. 25 and 40 give 25.40, shown as "25.4"; no clamp is
        // applied here.
        double reSpeed = Double.parseDouble(convertToDecimal(split[12], 16)) +  //速度km/h
                Double.parseDouble(convertToDecimal(split[13], 16)) / 100;
        speed = df.format(reSpeed);
        getData();

        // getData has already run, so the record line and heart statistics reflect this frame
        // before Unity is updated.
        UnityPlayer.UnitySendMessage("movePlayer", "obtainDataByBLE",
                speed + "," + sumCircle + "," + kcal + "," + distance + "," + sportType + "," + rpm + "," + currentHeart);
        DebugLog.log("WWWWWWWWW  " + speed + "," + sumCircle + "," + kcal + "," + distance + "," + sportType + "," + rpm + "," + currentHeart);
    }

    /**
     * 手柄协议数据处理
     *
     * @param split 数据
     */
    private void getBoatProData(String[] split) {
        // Handle frames arrive through dataProcess after the checksum; the length guard here
        // protects the later byte reads.
        if (split.length < 20) return;
        // Byte 4 is the stroke rate, bytes 2 and 3 the stroke count.
        rpm = Integer.parseInt(convertToDecimal(split[4], 16));
        sumCircle = Integer.parseInt(convertToDecimal(split[2] + split[3], 16));
        // Fixed 6.0 per stroke, e.g. rate 30 gives 30*60*6.0/1000 = 10.8; values over 60 are
        // clamped.
        double reSpeed = rpm * 1f * 60 * 6.0 / 1000;//桨频换算速度
        if (reSpeed > 60) {
            reSpeed = 60;
        }
        speed = df.format(reSpeed);
        Integer.parseInt(convertToDecimal(split[7], 16));
        // Two-byte pull; the running peak for the current stroke is kept in tempMaxPull.
        lali_per = Integer.parseInt(convertToDecimal(split[5] + split[6], 16));//拉力
        if (lali_per > tempMaxPull) tempMaxPull = lali_per;
        // Example: a peak of 200 gives an average estimate of 141.
        avgLali = (int) (tempMaxPull * 0.707);//通过最大拉力占空比计算平均拉力
        // Work is added once per new stroke count, e.g. avgLali 141 adds 211 (141*1.5 truncated),
        // then the peak restarts for the next stroke.
        if (sumCircle != 0 && temp_sumCircle != sumCircle) {
            temp_sumCircle = sumCircle;
            sumWork = (int) (sumWork + avgLali * 1.5);
            tempMaxPull = 0;
        }
        // Example: 250 strokes give 250*6/1000 = 1.5, formatted "1.50".
        distance = AppUtils.twoDecimalFormat.format(sumCircle * 6d / 1000);
        // Example: sumWork 10460 gives 10460/4.184/1000*4 = 10 kcal.
        sportKcal = sumWork / 4.184 / 1000 * 4;
        kcal = AppUtils.wholeNumberFormat.format(sportKcal);
        // Byte 11 is forwarded to Unity in race mode only; byte 14 carries the heart reading.
        int start = Integer.parseInt(convertToDecimal(split[11], 16));
        setHeart(Integer.parseInt(convertToDecimal(split[14], 16)));
        // Statistics and the record file are updated before Unity is told, so the stored values
        // match what is displayed.
        getBoatProData();
        // Race scene 27 adds start and totalTimes to the message; both variants start with "2" to
        // mark handle data.
        if (scenseType.equals("27")) {
            //竞赛
            UnityPlayer.UnitySendMessage("movePlayer", "sendBoatDataToUnity",
                    "2" + "," + speed + "," + sumCircle + "," + kcal + "," + distance + "," + sportType + "," + rpm + "," + currentHeart + "," + lali_per + "," + start + "," + totalTimes);
            DebugLog.log("###########  2" + "," + speed + "," + sumCircle + "," + kcal + "," + distance + "," + sportType + "," + rpm +
                    "," + "心率是：" + currentHeart + "," + lali_per + "," + start + "," + totalTimes);
        } else {
            //正常划船
            UnityPlayer.UnitySendMessage("movePlayer", "sendBoatDataToUnity",
                    "2" + "," + speed + "," + sumCircle + "," + kcal + "," + distance + "," + sportType + "," + rpm + "," + currentHeart + "," + lali_per);
            DebugLog.log("###########  2" + "," + speed + "," + sumCircle + "," + kcal + "," + distance + "," + sportType + "," + rpm +
                    "," + currentHeart + "," + lali_per);
        }
    }

    /**
     * Latches true on the first bike frame with a non-zero byte 15 and is never cleared in this
     * class.
     */
    boolean isRe;
    int resistatnce;

    /**
     * Updates the running session statistics from the fields the last parser set; it does nothing
     * until SportTickTask has counted at least one second, or a device frame has supplied a time.
     */
    private void getData() {
        // Heart statistics begin only after a reading above 50 has been seen; from then on
        // isHaveHeart stays true, and zeros still skip the average.
        if (currentHeart > 50 && !isHaveHeart) {
            isHaveHeart = true;
        }
        if (totalTimes > 0) {
            // Elapsed seconds since earphoneSportTime; tempTime is the gap since the previous
            // frame and is what each heart zone accumulates.
            double tempAllTime = (DateUtils.getCurrentMillis() - startNewTime) * 0.001f;
            double tempTime = (DateUtils.getCurrentMillis() - lastTime) * 0.001f;
            lastTime = DateUtils.getCurrentMillis();
            // Count delta since the last frame, used only for the hula cadence below.
            long tempCircle = sumCircle - lastCircle;
            lastCircle = sumCircle;
            if (scenseType.equals("29") || scenseType.equals("28")) {
                // Hula cadence from the count delta, e.g. 2 turns in 1.0 s give 120 per minute;
                // deltas of 0 or 5 and more keep the previous rpm, and results are capped at 210.
                if (tempTime > 0 && tempCircle < 5 && tempCircle > 0) {
                    rpm = (int) (tempCircle * 1f / tempTime * 60);
                    rpm = rpm > 210 ? 210 : rpm;
                }
            }

            // maxFrequency becomes the uploaded peak cadence.
            if (rpm > maxFrequency) {
                maxFrequency = rpm;
            }
            // Hula has no distance per turn, so the upload header built in end gets 0.
            if (scenseType.equals("29") || scenseType.equals("28")) {
                PerCircleRadius = 0;
            }

            // Record line is "seconds,rpm,count,heart", with resistance inserted before heart when
            // isRe is set, e.g. "12.0,60,15,3,95".
            if (isRe) {
                recordList.add(df.format(tempAllTime) + "," + rpm + "," + sumCircle + "," + resistatnce + "," + currentHeart);
            } else {
                recordList.add(df.format(tempAllTime) + "," + rpm + "," + sumCircle + "," + currentHeart);
            }

            // With userMaxSportHeart 160 the zones are above 80 to 96, to 112, to 128, to 144 and
            // to 160; a reading of 130 adds the gap to zone 4, and readings at or below 80 or
            // above 160 add to no zone.
            if (isHaveHeart) {
                if (currentHeart > maxHeart) {
                    maxHeart = currentHeart;
                }

                if (currentHeart > 0) {
                    sumHeart += currentHeart;
                    heartNum++;
                    averageHeart = (int) (sumHeart / heartNum);
                }

                if (currentHeart > 0.5 * userMaxSportHeart && currentHeart <= 0.6 * userMaxSportHeart) {
                    heartLevelTime1 = heartLevelTime1 + tempTime;
                } else if (currentHeart > 0.6 * userMaxSportHeart && currentHeart <= 0.7 * userMaxSportHeart) {
                    heartLevelTime2 = heartLevelTime2 + tempTime;
                } else if (currentHeart > 0.7 * userMaxSportHeart && currentHeart <= 0.8 * userMaxSportHeart) {
                    heartLevelTime3 = heartLevelTime3 + tempTime;
                } else if (currentHeart > 0.8 * userMaxSportHeart && currentHeart <= 0.9 * userMaxSportHeart) {
                    heartLevelTime4 = heartLevelTime4 + tempTime;
                } else if (currentHeart > 0.9 * userMaxSportHeart && currentHeart <= 1.0 * userMaxSportHeart) {
                    heartLevelTime5 = heartLevelTime5 + tempTime;
                }
            }
        }
    }

    /**
     * 手柄数据的记录与统计
     */
    private void getBoatProData() {
        // Marks the session as handle data, which makes end call uploadSportRecord with the head
        // built here instead of uploading recordList.
        isBoatPro = true;
        DebugLog.log(laliTemp + "  +++++++++++  手柄的  " + recordDataFileUri);
        // Heart statistics are always collected for handle sessions, even with no heart reading.
        isHaveHeart = true;
        // Nothing is counted until the timer has ticked; for the handle that needs a non-zero rpm.
        if (totalTimes > 0) {
            getDataTimes++;
            // Every tenth frame writes one record line and updates averages; the other nine only
            // collect pull samples, and the tenth frame's own pull sample is not added.
            if (getDataTimes % 10 == 0) {//每10次数据记录一次
                double tempAllTime = (DateUtils.getCurrentMillis() - startNewTime) * 0.001f;//单位换成秒
                double tempTime = (DateUtils.getCurrentMillis() - lastTime) * 0.001f;
                lastTime = DateUtils.getCurrentMillis();
                DebugLog.log("WWWWWEEEEEEEEEEEE  44444  tempAllTime: " + tempAllTime + "   tempTime: " + tempTime + "   ");

                // lastCircle is set before the log below, so that log always prints a difference
                // of 0.
                lastCircle = sumCircle;
                if (rpm > maxFrequency) {
                    maxFrequency = rpm;
                }
                //head json
                head = SportDataUploader.buildParamJson(0.0, 6.0, 3, 4, 0);
                // laliTemp holds the samples of the last nine frames, each followed by ";"; the
                // substring drops the final separator, e.g. "12,15,;" becomes the line ending
                // "12,15,".
                if (!laliTemp.equals("")) {
                    // Line format is "seconds,rpm,count,heart,pulls", with pulls separated by ";".
                    recordDataFileUri = recordDataFileUri + df.format(tempAllTime) + "," + rpm + "," + sumCircle + "," + currentHeart + "," + laliTemp.substring(0, laliTemp.length() - 1) + "\n";
                }
                if (avgLali > 0) {
                    // Dividing by 0.707 turns the estimate back into the stroke's peak, so
                    // averagePull averages peaks, e.g. avgLali 141 adds about 199.
                    sumPull += avgLali / 0.707;
                    averagePull = (int) (sumPull / (++pullNum));
                }
                // Always true here because of the assignment above; the zones match those in
                // getData.
                if (isHaveHeart) {
                    DebugLog.log("EEEEEEEEEEEE666666  maxHeart: " + maxHeart + ",实时heart：" + currentHeart);
                    if (currentHeart > maxHeart) {
                        maxHeart = currentHeart;
                    }

                    DebugLog.log("EEEEEEEEEEEE666666  maxFrequency: " + maxFrequency + "," + (sumCircle - lastCircle));
                    if (currentHeart > 0) {
                        sumHeart += currentHeart;
                        heartNum++;
                        averageHeart = (int) (sumHeart / heartNum);
                    }

                    if (currentHeart > 0.5 * userMaxSportHeart && currentHeart <= 0.6 * userMaxSportHeart) {
                        heartLevelTime1 = heartLevelTime1 + tempTime;
                    } else if (currentHeart > 0.6 * userMaxSportHeart && currentHeart <= 0.7 * userMaxSportHeart) {
                        heartLevelTime2 = heartLevelTime2 + tempTime;
                    } else if (currentHeart > 0.7 * userMaxSportHeart && currentHeart <= 0.8 * userMaxSportHeart) {
                        heartLevelTime3 = heartLevelTime3 + tempTime;
                    } else if (currentHeart > 0.8 * userMaxSportHeart && currentHeart <= 0.9 * userMaxSportHeart) {
                        heartLevelTime4 = heartLevelTime4 + tempTime;
                    } else if (currentHeart > 0.9 * userMaxSportHeart && currentHeart <= userMaxSportHeart) {
                        heartLevelTime5 = heartLevelTime5 + tempTime;
                    }
                }
                // Restarts the ten-frame window and clears the pull samples.
                getDataTimes = 0;
                laliTemp = "";
            } else {
                // maxpull is only updated on the frames that collect samples.
                if (lali_per > maxpull) maxpull = lali_per;
                laliTemp = laliTemp + lali_per + ";";
            }
        }
    }

    /**
     * Last stroke count for which work was added in getBoatProData; it is not reset in end.
     */
    long temp_sumCircle;
    /**
     * 结束运动时调用
     *
     * @param isManualClick
     */
    private void end(final String isManualClick) {
        // Sessions of 5 seconds or less, or with 20 counts or fewer, are not uploaded; a manual
        // end still runs the reset below.
        if (totalTimes > 5 && sumCircle > 20) {
            int cadence;
            if (scenseType.equals("4") || scenseType.equals("5") || scenseType.equals("12") || scenseType.equals("27")) {
                // Example: 300 strokes in 240 s give 300/240*60 = 75 per minute.
                cadence = (int) (sumCircle * 1f / totalTimes * 60);
                //划船机的
                if (Boolean.parseBoolean(isManualClick) && cadence >= 60) {
                    //弹窗提示
                    showErrorDialog();
                }
            } else {
                // Example: 1000 revolutions in 200 s give 300 per minute, so any non-treadmill
                // family returns here after the toast, and neither the upload nor the manual reset
                // below runs.
                cadence = (int) (sumCircle * 1f / totalTimes * 60);
                //跑步机以外的设备 频率过高时提示
                if (!scenseType.equals("6") && !scenseType.equals("15") && cadence >= 240) {
                    String log = getString(R.string.bluetooth_error_tips_one);
                    AppUtils.showToastThrottled(log);
                    return;
                }
            }

            // distance is parsed back from its formatted string, e.g. "5.00" over 1200 s gives
            // 5.00*3600/1200 = 15.
            averageSpeed = Double.valueOf(distance) * 3600 / totalTimes;
            try {
                // The five zone times are uploaded under the keys warmUp, hiit, have, no and max,
                // in zone order.
                if (isHaveHeart) {
                    JSONObject heartJson = new JSONObject();
                    heartJson.put("warmUp", heartLevelTime1);
                    heartJson.put("hiit", heartLevelTime2);
                    heartJson.put("have", heartLevelTime3);
                    heartJson.put("no", heartLevelTime4);
                    heartJson.put("max", heartLevelTime5);
                    heartParam = heartJson;

                    if ((heartLevelTime1 + heartLevelTime2 + heartLevelTime3 +
                            heartLevelTime4 + heartLevelTime5) > 0) {
                        // Share of zone 3 in all zone time, e.g. 300 s of 1000 s gives 30.
                        trainPressure = 100 * (1f * heartLevelTime3 / (heartLevelTime1 + heartLevelTime2 +
                                heartLevelTime3 + heartLevelTime4 + heartLevelTime5));
                    }
                    double heartTimeRate;
                    // The highest zone with any time decides the grade from 5 down to 1 and a rate
                    // from 0.4 down to 0.16; no zone time at all still yields grade 1.
                    if (heartLevelTime5 != 0) {
                        trainGrade = 5;
                        heartTimeRate = 0.4;
                    } else if (heartLevelTime4 != 0) {
                        trainGrade = 4;
                        heartTimeRate = 0.36000000000000004;
                    } else if (heartLevelTime3 != 0) {
                        trainGrade = 3;
                        heartTimeRate = 0.32000000000000006;
                    } else if (heartLevelTime2 != 0) {
                        trainGrade = 2;
                        heartTimeRate = 0.27999999999999997;
                    } else if (heartLevelTime1 != 0) {
                        trainGrade = 1;
                        heartTimeRate = 0.16000000000000003;
                    } else {
                        trainGrade = 1;
                        heartTimeRate = 0.16000000000000003;
                    }

                    // With heart data the score is mileage and calorie scores weighted 0.3 each
                    // plus the zone rate, times 5.
                    double mile_score = SportDataUploader.calcMileage(totalTimes, uploadType, 0.3);
                    double calc_score = SportDataUploader.calcCalorie(cadence, uploadType, 0.3);
                    sportLevel = (mile_score + calc_score + heartTimeRate) * 5;//运动等级
                } else {
                    // Without heart data the weights are 0.6 and 0.4, and the score itself becomes
                    // trainPressure.
                    trainGrade = 0;
                    double mile_score = SportDataUploader.calcMileage(totalTimes, uploadType, 0.6);
                    double calc_score = SportDataUploader.calcCalorie(cadence, uploadType, 0.4);
                    sportLevel = (mile_score + calc_score) * 5;//运动等级
                    trainPressure = sportLevel;
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }

            // Rower sessions split by source: handle sessions upload the record text built in
            // getBoatProData, plain rower sessions upload recordList with a header from the last
            // parameters.
            if (scenseType.equals("4") || scenseType.equals("5") || scenseType.equals("12") || scenseType.equals("27")) {
                if (isBoatPro) {
                    SportDataUploader.uploadSportRecord(new DetailSportBean(1, uploadType, dev, sumCircle, averageSpeed, totalTimes, cadence,
                            maxFrequency, recordDataFileUri, averageHeart, maxHeart, heartParam,
                            Double.parseDouble(distance), sportKcal, trainPressure, trainGrade, sportLevel,
                            averagePull, maxpull, (startNewTime / 1000), DateUtils.getCurrentUnixSeconds(), head), Boolean.parseBoolean(isManualClick));
                } else {
                    if (isHaveHeart) {
                        head = SportDataUploader.buildParamJson(PerKcal, PerCircleRadius, 3, 0, 0);
                    } else {
                        head = SportDataUploader.buildParamJson(PerKcal, PerCircleRadius, 0, 0, 0);
                    }

                    SportDataUploader.uploadSportRecordFiles(new DetailSportBean(1, uploadType, dev, sumCircle, averageSpeed, totalTimes, cadence,
                            maxFrequency, recordDataFileUri, averageHeart, maxHeart, heartParam,
                            Double.parseDouble(distance), sportKcal, trainPressure, trainGrade, sportLevel,
                            averagePull, maxpull, (startNewTime / 1000), DateUtils.getCurrentUnixSeconds(), head), Boolean.parseBoolean(isManualClick), isHaveHeart, recordList);
                }
            } else {
                DebugLog.log("######### end执行状态   " + isManualClick);
                // Non-rower uploads send an empty record string and rely on recordList; the header
                // flags depend on heart data and on whether resistance was ever reported.
                recordDataFileUri = "";
                DebugLog.log(isRe + "   @@@@@@   " + isHaveHeart + "   " + head);
                if (isHaveHeart) {
                    if (isRe) {
                        head = SportDataUploader.buildParamJson(PerKcal, PerCircleRadius, 4, 0, 3);
                    } else {
                        head = SportDataUploader.buildParamJson(PerKcal, PerCircleRadius, 3, 0, 0);
                    }
                } else {
                    if (isRe) {
                        head = SportDataUploader.buildParamJson(PerKcal, PerCircleRadius, 0, 0, 3);
                    } else {
                        head = SportDataUploader.buildParamJson(PerKcal, PerCircleRadius, 0, 0, 0);
                    }
                }
                DebugLog.log(isRe + "   @@@@@@ 433333  " + isHaveHeart + "   " + head + "   " + recordDataFileUri);
                //上传服务器
                SportDataUploader.uploadSportRecordFiles(new DetailSportBean(1, uploadType, dev, sumCircle, averageSpeed, totalTimes, cadence,
                        maxFrequency, recordDataFileUri, averageHeart, maxHeart, heartParam,
                        Double.parseDouble(distance), sportKcal, trainPressure, trainGrade, sportLevel,
                        averagePull, maxpull, (startNewTime / 1000), DateUtils.getCurrentUnixSeconds(), head), Boolean.parseBoolean(isManualClick), isHaveHeart, recordList);
            }
        }

        // isManualClick is parsed as a boolean string from Unity; only "true", ignoring case,
        // stops the timer and resets the session.
        if (Boolean.parseBoolean(isManualClick)) {
            // The device is only told to clear when a session was counting.
            if (isStartCount) sendCommand(clearData);
            if (earphoneTimer != null) {
                earphoneTimer.cancel();
                earphoneTimer = null;
            }
            if (earphoneTask != null) {
                earphoneTask.cancel();
                earphoneTask = null;
            }
            // Session totals go back to their start values, while recordList and recordDataFileUri
            // are cleared only by the next startSport.
            lali_per = 0;
            maxpull = 0;
            sumWork = 0;
            isStartCount = false;
            sportKcal = 0;
            distance = "0.0";
            kcal = "0.0";
            currentHeart = 0;
            totalTimes = 0;
            sumCircle = 0;
            sumHeart = 0;
            heartNum = 0;
            lastTime = 0;
            pullNum = 0;
            sumPull = 0;
            heartLevelTime1 = 0;
            heartLevelTime2 = 0;
            heartLevelTime3 = 0;
            heartLevelTime4 = 0;
            heartLevelTime5 = 0;
            maxFrequency = 0;
            averageHeart = 0;
            maxHeart = 0;
            trainGrade = 0;
            averageSpeed = 0;
            trainPressure = 0;
            sportLevel = 0;
            lastCircle = 0;
        }
    }

    /**
     * 点击开始时调用
     */
    public String startSport() {
        // Posted to the UI thread because Unity calls in on its own thread; the "1" below is
        // returned before this reset runs when called from another thread.
        runOnUiThread(new Runnable() { public void run() {
        lali_per = 0;
        maxpull = 0;
        kcal = "0";
        sumCircle = 0;
        sumWork = 0;
        DebugLog.log(mConnected + "  ASDDDD startSport ");
        // Set before connectDevice, so the clear command it sends, and the receiver's echo check,
        // treat the next frames as part of the clear handshake.
        isClearZeroStatus = true;
        connectDevice();

        totalTimes = 0;
        // Starts a fresh record list for this session; isBiking leaves it as is.
        recordList.clear();
        recordDataFileUri = "";
        isStartCount = true;
        // Resets the session clock and starts the one-second tick.
        earphoneSportTime();
        }});
        return "1";
    }

    /**
     * Set by startSport and by sendCommand whenever a clear command goes out; cleared when a frame
     * echoes the command or, for stock and separate-protocol bikes, when the count is below 100.
     */
    boolean isClearZeroStatus = false;
    /**
     * One line per frame from getData; handed to the file upload in end.
     */
    ArrayList<String> recordList = new ArrayList<>();
    int getDataTimes = 0;
    /**
     * laliTemp buffers handle pull samples between record lines; head is the parameter header for
     * the upload.
     */
    String laliTemp = "", head = "";
    /**
     * Accumulates the handle record text; end clears it before non-rower uploads.
     */
    String recordDataFileUri = "";
    boolean isHaveHeart;

    String speed = "0.0";
    boolean isBoatPro = false;
    /**
     * Seconds of exercise; incremented by SportTickTask except for the separate-protocol bike and
     * the hula hoop, whose frames set it directly.
     */
    int totalTimes = 0;
    long sumHeart = 0, sumPull = 0;
    int heartNum = 0, pullNum = 0;
    /**
     * Wall-clock millis of the previous statistics update; the difference to now is the time added
     * to a heart zone.
     */
    long lastTime = 0;
    double heartLevelTime1 = 0, heartLevelTime2 = 0, heartLevelTime3 = 0, heartLevelTime4 = 0, heartLevelTime5 = 0;
    int maxFrequency = 0, averageHeart = 0, maxHeart = 0;
    int trainGrade = 0;
    double sportLevel = 0, averageSpeed = 0;
    double trainPressure = 0;
    /**
     * Unlike sumCircle, it is only compared in getData and getBoatProData, and a manual end resets
     * it to 0.
     */
    long lastCircle = 0; //最后一次的总圈数 ，用作判断踏频用
    /**
     * Heart-zone reference; onCreate replaces this default.
     */
    int userMaxSportHeart = 160;
    int rpm = 0;
    /**
     * Session start in millis; end uploads it divided by 1000 as the start time in seconds.
     */
    long startNewTime = 0;

    /**
     * Starts the session clock and the tick task; any earlier timer is cancelled first so only one
     * tick runs.
     */
    private void earphoneSportTime() {
        startNewTime = DateUtils.getCurrentMillis();
        lastTime = startNewTime;
        if (earphoneTimer != null) earphoneTimer.cancel();
        earphoneTimer = new Timer();
        earphoneTask = new SportTickTask();
        // First tick runs at once, then once every 1000 ms on the timer thread.
        earphoneTimer.schedule(earphoneTask, 0, 1000); //立即开始，每1秒执行一次
    }

    /**
     * 调用计时器进行信息显示
     */
    private class SportTickTask extends TimerTask {
        @Override
        public void run() {
            // All work is posted to the UI thread, where it shares the session fields with the
            // receivers without extra locking.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    SimpleDateFormat sdf = new SimpleDateFormat("mm:ss");
                    // The separate-protocol bike takes its seconds from the frames, so the tick
                    // does not count for it.
                    if (!deviceName.equals("bike") || !new SportDataDao().isDeviceNameStartingWith("ble", BLEDeviceScanActivity.qsBikePrefix)) {
                        // For the handle, seconds count only while rpm is non-zero, so pauses do
                        // not add time.
                        if (deviceAndModel == 30) { //手柄协议
                            if (rpm != 0) {
                                totalTimes++;
                            }
                        } else {
                            totalTimes++;
                        }
                    }

                    if (scenseType.equals("6") || scenseType.equals("15")) {
                        if (sportType == 0) {
                            // Treadmill frames of type 0 carry no calories, so 70.3 per unit of
                            // speed per hour is added each second, e.g. speed 8.0 adds
                            // 8.0*70.3/3600, about 0.156.
                            sportKcal += (speedForSecond * 70.3d) / 3600d;
                            kcal = AppUtils.wholeNumberFormat.format(sportKcal);
                        }
                    }
                    if (interruptTime == -1 && totalTimes == interruptTime) {
                        unConnectDevice();
                    }

                    // Reconnect attempt on every eighth tick while disconnected, counting from 0,
                    // so the first silent tick already tries.
                    if (reConnectTimes % 8 == 0 && !mConnected) {
                        DebugLog.log("xxxxxxxxxxxxxxxx  蓝牙一一00000000未连接  " + reConnectTimes);
                        connectDevice();
                    }
                    // After 59 ticks without data or a connect event, Unity is told to abort the
                    // countdown and the counter restarts.
                    if (++reConnectTimes > 58) {
                        reConnectTimes = 0;
                        DebugLog.log("xxxxxxxxxxxxxxxx  蓝牙一一11111111111未连接  " + reConnectTimes);
                        UnityPlayer.UnitySendMessage("movePlayer", "abortCountToUnity", "");


                    }
                }
            });
        }
    }

    /**
     * sumCircle is the current count from the last frame; sumWork the accumulated handle work that
     * calories derive from.
     */
    int sumCircle, interruptTime, sumWork; //总圈数，断开蓝牙的时间
    double sportDistance;
    /**
     * Ticks since the last connect event or data frame; drives the reconnect and abort checks in
     * SportTickTask.
     */
    int reConnectTimes = 0;
    /**
     * Unclamped per-second speed for treadmill, stepper and elliptical.
     */
    double speedForSecond;

    /**
     * Moves from 0 to -1 once the interrupt time has been picked in getBleData.
     */
    int interrupt = 0;
    /**
     * Byte 10 of the last stock frame; selects formulas and is sent to Unity as the mode field.
     */
    int sportType = 0;
    int strMac1, strMac2;
    /**
     * Stored rower preset; negative values select fixed divisors and -4 changes how the fallback
     * stroke count is scaled.
     */
    int num;//记录数字
    /**
     * 30 marks the handle, 31 the plain rower; other families leave it at 0.
     */
    int deviceAndModel = 0;//用来区分是手柄和划船机

    /**
     * 连接服务
     */
    private void initble() {
        // Binds the machine service and starts the RSSI poll; any exception, such as a missing
        // adapter, is only logged.
        try {
            //先判断设备是否支持蓝牙LE模块
            if (!getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
                // Without BLE support it returns before binding, so mBluetoothLeService stays null
                // and every later connect is caught and logged.
                Toast.makeText(this, R.string.not_support_ble, Toast.LENGTH_SHORT).show();
                return;
            }
            /*开启蓝牙*/
            BluetoothAdapter bluetooth = BluetoothAdapter.getDefaultAdapter();
            // Turns the adapter on before binding so the service can connect.
            bluetooth.enable();

            //绑定蓝牙服务
            Intent gattServiceIntent = new Intent(this, BicycleBluetoothService.class);
            // BIND_AUTO_CREATE starts the service if needed; the connection callback then
            // initializes and connects.
            bindService(gattServiceIntent, mServiceConnection, Context.BIND_AUTO_CREATE);
            // Starts the 200 ms RSSI loop, which reposts itself until onDestroy removes it.
            mHandler.postDelayed(runnable, 200);//此方法将runnable添加到消息队列 0.2s秒后执行
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Order matters: the device is disconnected before the receiver goes, then the static receiver
     * is nulled so a later onResume registers a new one, then the service is unbound.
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
     * Quits the Unity player before the activity handles back; onBackPressed runs on the UI
     * thread, so runOnUiThread executes the quit immediately.
     */
    @Override
    public void onBackPressed() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mUnityPlayer.quit();
            }
        });
        super.onBackPressed();
    }

    /**
     * Holds the screen bright while visible and registers both receivers only when none is
     * registered yet, so repeated resumes do not add duplicates.
     */
    @Override
    @SuppressLint("InvalidWakeLockTag")
    public void onResume() {
        super.onResume();
        PowerManager powerManager = (PowerManager) getSystemService(Context.POWER_SERVICE);
        // A new wake lock is created on every resume and released in onPause.
        wakeLock = powerManager.newWakeLock(PowerManager.ON_AFTER_RELEASE | PowerManager.SCREEN_BRIGHT_WAKE_LOCK, "ContentValues");
        wakeLock.acquire();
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
        // From Android 13 the receivers are registered as not exported, so only broadcasts from
        // within the app reach them.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(receiver, filter);
        }
    }

    /**
     * Releases the lock taken in onResume; the receivers stay registered until teardown.
     */
    @Override
    protected void onPause() {
        super.onPause();
        if (wakeLock != null) {
            wakeLock.release();
        }
    }

    /**
     * Tears down in order: stops both RSSI loops, releases the live and music dialogs, disconnects
     * and unbinds both services, then stops the timer.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        mHandler.removeCallbacks(runnable);
        mHandler.removeCallbacks(runnableHeart);
        if (liveDialog != null) {
            liveDialog.release();
            liveDialog.dismiss();
            liveDialog = null;
        }
        if (musicDialog != null) {
            musicDialog.destroyWebView();
            musicDialog.dismiss();
        }
        // Also clears address, so any later connectDevice has nothing to connect to.
        disConnectAllDevice();
        destoryHeartBlueToothService();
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

    //更新广播接收
    private IntentFilter makeGattUpdateIntentFilter() {
        // Action strings must match what the bicycle service broadcasts; the receiver compares
        // against the same literals.
        final IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.ant.bluetooth.bicycle.ACTION_GATT_CONNECTED");
        intentFilter.addAction("com.ant.bluetooth.bicycle.ACTION_GATT_DISCONNECTED");
        intentFilter.addAction("com.ant.bluetooth.bicycle.ACTION_GATT_SERVICES_DISCOVERED");
        intentFilter.addAction("com.ant.bluetooth.bicycle.ACTION_DATA_AVAILABLE");
        return intentFilter;
    }


    /**
     * Reads signal strength every 200 ms while the service is bound; it keeps reposting even when
     * the service is null.
     */
    final Runnable runnable = new Runnable() {
        public void run() {
            if (mBluetoothLeService != null) {
                mBluetoothLeService.readRssi();
            }
            mHandler.postDelayed(this, 200);
        }
    };

    /**
     * Same loop for the heart strap, started by initHeartBLE.
     */
    Runnable runnableHeart = new Runnable() {
        public void run() {
            if (mHeartBluetoothService != null) {
                mHeartBluetoothService.readRssi();
            }
            mHandler.postDelayed(this, 200);
        }
    };

    int currentHeart = 0;
    /**
     * Chooses between the strap reading hh and the machine's value: with a non-zero strap reading
     * the setting decides, otherwise a connected strap wins even while its reading is still 0.
     */
    public void setHeart(int heart) {
        // Example: strap connected reading 120, machine 95: the setting picks 120 when
        // isShowHeartLevel is true, else 95.
        if (hh != 0 && mHeartConnected) {
            if (SettingsStore.getInstance().isShowHeartLevel()) {
                currentHeart = hh;
            } else {
                currentHeart = heart;
            }
        } else {
            // Strap connected but no reading yet gives 0, which getData skips for averages and
            // zones.
            if (mHeartConnected) {
                currentHeart = hh;
            } else {
                currentHeart = heart;
            }
        }
    }

    /**
     * Reflects only the adapter fetched on a disconnect event; before the first disconnect it
     * returns false.
     */
    public boolean getBluetoothState() {
        if (mBluetoothAdapter != null) {
            return mBluetoothAdapter.isEnabled();
        } else {
            return false;
        }
    }

    /**
     * 弹窗提示
     */
    public void TimeErrorDialog() {
        // Unity calls in on its own thread; a dialog needs the UI thread.
        runOnUiThread(new Runnable() { public void run() {
        // Non-cancelable dialog; its button clears showTimeErrorDialog so the warning can appear
        // again.
        AlertDialog.Builder builder = new AlertDialog.Builder(BLEBicycleFor3DActivity.this);
        builder.setTitle(getString(R.string.tips));
        builder.setMessage(getResources().getString(R.string.phone_time_error));
        builder.setCancelable(false);
        builder.setPositiveButton(getString(R.string.modify_it), new DialogInterface.OnClickListener() {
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
     * Keeps the time warning to one visible dialog at a time.
     */
    boolean showTimeErrorDialog = false;

    /**
     * unity3d中 结束按钮调用的方法
     */
    public void getUnity3DSportResult(String paramsStr, String shuiXian, String div, String heartColShow,
                                      String powered, String bestRecord, String isEND) {
        // div is Unity's "mm:ss" clock, e.g. "120:00" gives 7200 seconds; a non-numeric part
        // throws before end is reached.
        String timeString = div;
        String[] timeArray = timeString.split(":");
        int timeValue = Integer.valueOf(timeArray[0]) * 60 + Integer.valueOf(timeArray[1]);

        // && binds tighter than ||, so the warning shows at exactly 7200 s or 13800 s, or at 14280
        // s and beyond on multiples of 15, e.g. 14415.
        if (timeValue == 120 * 60 || timeValue == 230 * 60 || timeValue >= 238 * 60 && timeValue % 15 == 0) {

            if (!showTimeErrorDialog) {
                showTimeErrorDialog = true;
                TimeErrorDialog();

            }

        }

        // End is posted to the UI thread so it shares the session fields with the receivers and
        // the tick task.
        final String endFlag = isEND;
        runOnUiThread(new Runnable() { public void run() {
        end(endFlag);
        }});
    }

    /**
     * play接口 点击播放时
     */
    public String getGameRounds() {
        // Round count for the scene, returned as a string.
        return SettingsStore.getInstance().getSceneCircle() + "";
    }

    /**
     * unity3d 获取登陆信息
     *
     * @return
     */
    public String getAccountId() {
        // Account id from settings, passed to Unity unchanged.
        return SettingsStore.getInstance().getAccountId();
    }

    /**
     * unity3d 获取硬件信息 json字符串
     *
     * @return
     */
    public String getDeviceInfo() {
        // Brand and model as a JSON string; a JSONException leaves the object partly filled.
        DebugLog.log("WWWWWW222   ");
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("brand", DeviceInfo.getBrand());
            jsonObject.put("model", DeviceInfo.getModel());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        DebugLog.log("WWWWWW111   " + jsonObject.toString());
        return jsonObject.toString();
    }

    /**
     * unity3d 是否管理者，是否管理者 5：是 0：不是
     *
     * @return
     */
    public int getAdministrators() {
        DebugLog.log("tttttttttttttttttt  " + SettingsStore.getInstance().getAdmin());
        // Returns 5 only for three fixed user names and 0 otherwise; the stored admin value is
        // only logged.
        if (SettingsStore.getInstance().getUserName().equals("10000000001") || SettingsStore.getInstance().getUserName().equals("10000000002") || SettingsStore.getInstance().getUserName().equals("10000000003")) {
            return 5;
        } else {
            return 0;
        }
    }

    /**
     * Unity3D获取用户登录信息接口，json字符串
     *
     * @return 用户登录信息json
     */
    public String getInitInfo() {
        // Profile and scene setup for Unity as one JSON string; most game fields are fixed "0"
        // strings, while difficulty, round count, scene type and device name come from this
        // activity.
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("version", "0");
            jsonObject.put("nickName", SettingsStore.getInstance().getNickname());
            jsonObject.put("imageUrl", getUserAvatar());
            jsonObject.put("sex", getSex());
            Object[] userRow = new SportDataDao().getUserRow();
            // Province and city come from user row columns 13 and 14, both empty when no row
            // exists or column 13 is empty or "null".
            if (userRow == null || userRow[13].toString().equals("null") || userRow[13].toString().length() <= 0) {
                jsonObject.put("province", "");
                jsonObject.put("city", "");
            } else {
                jsonObject.put("province", userRow[13].toString());
                jsonObject.put("city", userRow[14].toString());
            }
            jsonObject.put("accountId", SettingsStore.getInstance().getAccountId());
            // Same 0 or 5 value that getAdministrators returns.
            jsonObject.put("admin", getAdministrators()); //是否是管理员(0/5)
            jsonObject.put("platform", "android");// 操作系统
            jsonObject.put("source", "D");
            jsonObject.put("brand", DeviceInfo.getBrand());
            jsonObject.put("model", DeviceInfo.getModel());
            jsonObject.put("maxLevel", "0"); //最大关卡
            jsonObject.put("resistance", "0"); //阻力
            jsonObject.put("lali", "0"); //拉力
            jsonObject.put("heart", "0"); //心率
            jsonObject.put("turn", "0");
            jsonObject.put("difficulty", getGameLevel());//难度（1：简单，2：普通，3：困难）
            jsonObject.put("circleCnt", SettingsStore.getInstance().getSceneCircle() + "");//圈数
            jsonObject.put("scenseType", scenseType);//场景类型
            jsonObject.put("deviceName", deviceName);//设备名称
        } catch (JSONException e) {
            e.printStackTrace();
        }
        DebugLog.log("TTTTSSS  " + jsonObject.toString());
        return jsonObject.toString();
    }

    /**
     * 获取页面类型
     *
     * @return
     */
    public String getSceneType() {
        return scenseType;
    }

    /**
     * Unity3D获取当前关卡难度接口
     * 1：简单，2：普通，3：困难
     */
    public String getGameLevel() {
        // Maps the stored difficulty label to "1", "2" or "3" by comparing it with the localized
        // string resources; an unknown label stays "1".
        String level = "1";
        if (SettingsStore.getInstance().getSceneDegree().equals(getString(R.string.sd_easy))) {
            level = "1";
        } else if (SettingsStore.getInstance().getSceneDegree().equals(getString(R.string.sd_middle))) {
            level = "2";
        } else if (SettingsStore.getInstance().getSceneDegree().equals(getString(R.string.sd_high))) {
            level = "3";
        }
        return level;
    }

    /**
     * Unity3D获取用户性别接口
     */
    public String getSex() {
        // Gender from user row column 8: "1" maps to "1", any other value to "0", and no row or an
        // empty or "null" value defaults to "1".
        SportDataDao sportData = new SportDataDao();
        Object[] userRow = sportData.getUserRow();
        if (userRow != null
                && userRow.length > 2
                && !"null".equals(userRow[8].toString())
                && userRow[8].toString().length() > 0) {
            if (userRow[8].toString().equals("1")) {
                return "1";
            } else {
                return "0";
            }
        } else {
            return "1";
        }
    }

    /**
     * Unity3D获取用户头像接口
     *
     * @return
     */
    public String getUserAvatar() {
        // Falls back to a fixed default image when the stored path is null, empty or "null";
        // otherwise the path is appended to a fixed base URL.
        String avatarPath = new SportDataDao().getUserField("imageUrl");
        String url;
        if (avatarPath == null || "".equals(avatarPath) || "null".equals(avatarPath)) {
            url = "https://static.example/avatar/default_avatar.png";
        } else {
            url = "https://files.example/" + avatarPath;
        }

        return url;
    }

    /**
     * Unity3D获取划船机类型接口
     *
     * @return
     */
    public String getBoatType() {
        // "2" for the handle prefix, matching deviceAndModel 30 in onCreate; "1" for every other
        // rower.
        SportDataDao sportData = new SportDataDao();
        if (sportData.isDeviceNameStartingWith("boat-ble", BLEDeviceScanActivity.zyBleProPrefix)) {
            return "2";
        } else {
            return "1";
        }
    }

    /**
     * Only delegates to the superclass.
     */
    @Override
    public Scene getContentScene() {
        return super.getContentScene();
    }

    /**
     * Unity3D获取蓝牙连接状态接口
     *
     * @return false:为未连接，true为已连接
     */
    public boolean getBLESatatus() {
        // Unity polling this marks the scene as entered, which enables hiding the tip panel on
        // later connects.
        isIntoScence = true;
        return mConnected;
    }


    /**
     * Puts the text on the system clipboard and shows a throttled toast.
     */
    public void copyToClipboard(String copyUrl) {
        DebugLog.log("WWWWWW333   " + copyUrl);
        //获取剪贴板管理器
        cmb = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
        // 将内容放到系统剪贴板里。
        cmb.setText(copyUrl);
        AppUtils.showToastThrottled(getResources().getString(R.string.copy_success));
    }

    /**
     * Unity3D连接蓝牙后开始运动 接口
     *
     * @param powered
     */
    public void isBiking(String powered) {
        // Like startSport but sends the clear command itself and keeps recordList;
        // isClearZeroStatus is set only through sendCommand, which needs a connected link.
        runOnUiThread(new Runnable() { public void run() {
        lali_per = 0;
        maxpull = 0;
        kcal = "0";
        sportKcal = 0;
        sumCircle = 0;
        sumWork = 0;
        isStartCount = true;
        connectDevice();
        sendCommand(clearData);
        totalTimes = 0;
        earphoneSportTime();
        }});
    }

    /**
     * Reconnects the machine if needed and always ends by trying to send the clear command; a null
     * service throws inside the try and is only logged.
     */
    public void connectDevice() {
        if (!mConnected) {
            try {
                if (address != null) {
                    // connect returns whether the request was started; the result is logged and
                    // gates the clear below.
                    boolean conner = mBluetoothLeService.connect(address);
                    DebugLog.log(mConnected + "  ASDDDD   " + conner);
                    if (conner) {
                        try {
                            // Sleeps 200 ms on the calling thread, the UI thread when reached from
                            // startSport or isBiking, before the clear is sent.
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
        }else {
            // Already connected: the clear goes out at once and sendCommand marks the clear as
            // pending.
            sendCommand(clearData);
        }
        // Only calls connectHeartDevice when the strap is already marked connected.
        if (mHeartConnected) {
            connectHeartDevice();
        }

    }

    /**
     * Releases the machine link and service and forgets the address.
     */
    public void disConnectAllDevice() {
        DestoryBlueToothService();
        address = null;
    }

    /**
     * 关闭音乐
     */
    public void closeMusic() {
        DebugLog.log("WWWWWWWWEEEEEE  关闭音乐");
        // Tells the Unity object "Globa" to show its built-in music control when the web music
        // dialog closes.
        UnityPlayer.UnitySendMessage("Globa", "showInnerMusic", "");
    }

    /**
     * unity3d 打开H5的音乐库
     */
    public void showMusic() {
        // The music dialog is created once and reused; cancel pauses and hides it so the web view
        // survives, and onDestroy destroys it.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (musicDialog == null) {
                    musicDialog = new WebViewDialog(BLEBicycleFor3DActivity.this, R.style.LiveDialog);
                }
                // Listeners are set again on every show; each call replaces the previous one.
                musicDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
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
                // Resuming the web view after show undoes the pause done on the last cancel.
                musicDialog.show();
                musicDialog.resumeWebView();
                musicDialog.logFocusGain();
            }
        });
    }

    /**
     * unity3d 打开H5的直播
     */
    public void showWatchLive() {
        // The live dialog is reused; cancel leaves the live room and hides the dialog instead of
        // dismissing it.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (liveDialog == null) {
                    liveDialog = new LiveRoomDialog(BLEBicycleFor3DActivity.this, R.style.LiveDialog);
                }

                liveDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        liveDialog.exitLive();
                        liveDialog.hide();
                    }
                });
                liveDialog.show();
                liveDialog.resumePlayback();
            }
        });
    }

    /**
     * 发送蓝牙命令
     *
     * @param command
     */
    public void sendCommand(String command) {
        // Converts "AA BB CC" text to bytes and writes it to the write characteristic; a failed
        // write is retried every 100 ms until one succeeds.
        DebugLog.log("SSSSS  开始执行 " + command);
        // Without a link nothing is written and the clear-pending flag below is not set either.
        if (!mConnected) {
            return;
        }
        // Before service discovery there is no write characteristic, so no bytes go out, but a
        // clear command still sets the pending flag below.
        if (mWriteCharacteristic != null) {
            if (command.length() == 0) {
                return;
            }
            if (!bicycle_ascii_mode) {
                // Three characters per byte with the last byte lacking a trailing space, e.g. "BF
                // BA 05 00 FB" has 14 characters: 14/3 = 4 plus 1 for the remainder gives 5 bytes.
                int buf_len = command.length() / 3;
                if (command.length() % 3 != 0)
                    buf_len += 1;
                byte[] buf = new byte[buf_len];

                int si = 0;
                int di = 0;
                while (si < command.length()) {
                    // Takes two characters, or one at the very end, e.g. "15" then "55" then "03"
                    // then "55".
                    String hexstr = command.substring(si, si + 2 > command.length() ? command.length() : si + 2);
                    // A token with a non-hex character aborts the whole command, so the flag below
                    // is never set for it.
                    if (!is_hex_char(hexstr)) {
                        return;
                    }
                    // Stops when the buffer is full.
                    if (di >= buf.length) {
                        break;
                    }
                    // Parses each pair as base 16, e.g. "FB" gives 251, stored as the byte -5.
                    buf[di] = (byte) Integer.parseInt(hexstr, 16);
                    // Skips the two hex digits plus the separating space.
                    si += 3;
                    di++;
                }

                if (mWriteCharacteristic != null) {
                    if (mBluetoothLeService != null) {
                        boolean written = mBluetoothLeService.writeCharacteristicWithResult(mWriteCharacteristic, buf, "");
                        DebugLog.log(mConnected + "  ASDDDD:  " + written);
                        // The retry captures the same command string; it repeats until a write
                        // succeeds, the link drops, or the service is gone.
                        if (!written) {
                            final String retryCommand = command;
                            mHandler.postDelayed(new Runnable() {
                                public void run() {
                                    sendCommand(retryCommand);
                                }
                            }, 100);
                        }
                    }

                }
            } else {
                // ASCII mode writes the command's characters as bytes instead of parsing hex.
                byte[] buf = new byte[command.length()];
                byte[] bytes = command.getBytes();
                mBluetoothLeService.writeCharacteristic(mWriteCharacteristic, bytes);
            }

        }
        // Any command containing one of the four clear commands marks a clear as pending, which
        // makes the next frames run the echo check.
        if (command.contains(clearData) || command.contains(clearData2) || command.contains(clearData_qiaoshan) || command.contains(clearData200)) {
            isClearZeroStatus = true;
        }
    }

    /**
     * True when every character is 0 to 9, a to f or A to F; an empty string counts as hex.
     */
    public static boolean is_hex_char(String s) {
        for (int i = 0; i < s.length(); ++i) {
            char c = s.charAt(i);
            if (!(c >= '0' && c <= '9') && !(c >= 'a' && c <= 'f') && !(c >= 'A' && c <= 'F'))
                return false;
        }
        return true;
    }

    /**
     * Scans every service and characteristic; only mGattCharacteristics and the chosen notify and
     * write characteristics are kept, the name lists stay local.
     */
    private void displayGattServices(List<BluetoothGattService> gattServices) {
        // A null service list leaves the previous characteristics untouched.
        if (gattServices == null) return;
        String uuid = null;
        String author = getResources().getString(R.string.bicycle_author);//厂商

        String attributes = getResources().getString(R.string.bicycle_attributes);//属性

        ArrayList<HashMap<String, String>> gattServiceData = new ArrayList<HashMap<String, String>>();
        ArrayList<ArrayList<HashMap<String, String>>> gattCharacteristicData
                = new ArrayList<ArrayList<HashMap<String, String>>>();
        // Replaced on every discovery so the list matches the current connection.
        mGattCharacteristics = new ArrayList<ArrayList<BluetoothGattCharacteristic>>();

        // 遍历服务服务.
        for (BluetoothGattService gattService : gattServices) {
            HashMap<String, String> currentServiceData = new HashMap<String, String>();
            uuid = gattService.getUuid().toString();
            currentServiceData.put(LIST_NAME, BicycleUuidNames.lookup(uuid, author));
            currentServiceData.put(LIST_UUID, uuid);
            gattServiceData.add(currentServiceData);

            ArrayList<HashMap<String, String>> gattCharacteristicGroupData =
                    new ArrayList<HashMap<String, String>>();
            List<BluetoothGattCharacteristic> gattCharacteristics =
                    gattService.getCharacteristics();
            ArrayList<BluetoothGattCharacteristic> charas =
                    new ArrayList<BluetoothGattCharacteristic>();

            // 遍历可用的特征
            for (BluetoothGattCharacteristic gattCharacteristic : gattCharacteristics) {
                charas.add(gattCharacteristic);
                HashMap<String, String> currentCharaData = new HashMap<String, String>();
                uuid = gattCharacteristic.getUuid().toString();
                currentCharaData.put(LIST_NAME, BicycleUuidNames.lookup(uuid, attributes));
                currentCharaData.put(LIST_UUID, uuid);
                gattCharacteristicGroupData.add(currentCharaData);

                //根据属性GATTCharacteristic()取得某个属性
                int prop = gattCharacteristic.getProperties();
                // A characteristic becomes the notify source only if it can notify and its UUID
                // matches either known notify UUID, ignoring case; notifications are switched on
                // at once, and a later match replaces an earlier one.
                if ((prop & BluetoothGattCharacteristic.PROPERTY_NOTIFY) > 0 && (gattCharacteristic.getUuid().toString().compareToIgnoreCase(BicycleUuidNames.NOTIFY_UUID) == 0 || gattCharacteristic.getUuid().toString().compareToIgnoreCase(BicycleUuidNames.NOTIFY_UUID_ALT) == 0)) {
                    mNotifyCharacteristic = gattCharacteristic;
                    mBluetoothLeService.setNotification(gattCharacteristic, true);
                }

                // Write or write-without-response plus either known write UUID makes it the target
                // for sendCommand.
                if (((prop & BluetoothGattCharacteristic.PROPERTY_WRITE) > 0 || (prop & BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE) > 0) && (gattCharacteristic.getUuid().toString().compareToIgnoreCase(BicycleUuidNames.WRITE_UUID) == 0 || gattCharacteristic.getUuid().toString().compareToIgnoreCase(BicycleUuidNames.WRITE_UUID_ALT) == 0)) {
                    mWriteCharacteristic = gattCharacteristic;
                }
            }

            // One list of characteristics per service, in discovery order.
            mGattCharacteristics.add(charas);
            gattCharacteristicData.add(gattCharacteristicGroupData);
        }

    }

    /**
     * Rower stroke-rate warning raised from end on a manual finish; built on the UI thread and
     * cannot be dismissed by tapping outside.
     */
    public void showErrorDialog() {
        runOnUiThread(new Runnable() { public void run() {
        AlertDialog.Builder builder = new AlertDialog.Builder(BLEBicycleFor3DActivity.this);
        builder.setTitle(getString(R.string.tips));
        // Hard-coded message: it reports the stroke rate as above the 15 to 45 range and points to
        // the rowing settings or the handle accessory.
        builder.setMessage("经Velora检测，您的划船浆频过快，已超过正常范围（正常浆频在15-45之间），为了您的更好的体验，您可以：\n" +
                "1.前往我的->设置->划船机设置，调整相关参数，直至您的运动浆频在正常范围内。\n" +
                "2.您可以前往APP商城，详细了解划船机专用手柄，获得更加精准的数据分析。");
        builder.setCancelable(false);
        builder.setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        dialog = builder.create();
        dialog.show();
        }});
    }

    /**
     * Instance field, unlike the static machine receiver; onResume registers it while it is null.
     */
    private BroadcastReceiver mHeartGattUpdateReceiver;

    /**
     * Actions must match the heart service's broadcasts; the receiver compares against the same
     * literals.
     */
    private IntentFilter heartIntentFilter() {
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.bluetooth.yej.heart.ACTION_GATT_CONNECTED");
        intentFilter.addAction("com.bluetooth.yej.heart.ACTION_GATT_DISCONNECTED");
        intentFilter.addAction("com.bluetooth.yej.heart.ACTION_GATT_SERVICES_DISCOVERED");
        intentFilter.addAction("com.bluetooth.yej.heart.ACTION_DATA_AVAILABLE");
        return intentFilter;

    }

    /**
     * Tracks the strap link and its latest reading in hh, which setHeart combines with the
     * machine's heart value.
     */
    public void RegisterHeartBroadcastReceiver() {
        mHeartGattUpdateReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                final String action = intent.getAction();
                //连接成功
                if ("com.bluetooth.yej.heart.ACTION_GATT_CONNECTED".equals(action)) {
                    mHeartConnected = true;

                } else if ("com.bluetooth.yej.heart.ACTION_GATT_DISCONNECTED".equals(action)) {
                    // A dropped strap resets hh to 0, so setHeart falls back to the machine
                    // reading.
                    mHeartConnected = false;
                    hh = 0;
                } else if ("com.bluetooth.yej.heart.ACTION_GATT_SERVICES_DISCOVERED".equals(action)) {
                    try {
                        displayHeartGattServices(mHeartBluetoothService.getServices());
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                } else if ("com.bluetooth.yej.heart.ACTION_DATA_AVAILABLE".equals(action)) {
                    mHeartConnected = true;
                    // The extra must be a trimmed decimal string; a missing extra or non-number
                    // throws in the receiver.
                    String data = intent.getStringExtra("com.bluetooth.yej.heart.EXTRA_DATA").trim();
                    hh = Integer.parseInt(data);
                    DebugLog.log(hh + "   ccccccccccccccccccccccccc===============    77555   " + data);
                }
            }
        };
    }

    /**
     * Latest strap reading in beats per minute; 0 means none yet or disconnected.
     */
    int hh = 0;
    private ArrayList<ArrayList<BluetoothGattCharacteristic>> mHeartGattCharacteristics = new ArrayList<>();
    /**
     * Set on connect and on each reading; cleared on disconnect.
     */
    public boolean mHeartConnected = false; //蓝牙是否连接
    //连接服务
    private ServiceConnection mHeartServiceConnection = new ServiceConnection() {
        // Connects to the stored strap address as soon as the heart service is bound.
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder service) {
            mHeartBluetoothService = ((HeartBluetoothService.HeartBinder) service).getService();
            mHeartBluetoothService.initialize();//初始化成功去连接
            if (addressHeart != null) {
                mHeartBluetoothService.connect(addressHeart);
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            mHeartBluetoothService = null;
        }
    };

    /**
     * Disconnects, unregisters the heart receiver, unbinds and forgets the address; any step that
     * throws skips the remaining ones and is logged.
     */
    public void destoryHeartBlueToothService() {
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
     * Disconnect only; the service stays bound.
     */
    public void unConnectHeartDevice() {
        try {
            if (mHeartBluetoothService != null) {
                mHeartBluetoothService.disconnect();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Disconnects and closes the GATT client; a null service throws inside the try and is only
     * logged.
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
     * Reconnects to the stored strap address; a null service is caught and logged.
     */
    public void connectHeartDevice() {
        try {
            if (addressHeart != null) {
                mHeartBluetoothService.connect(addressHeart);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Same scan as displayGattServices but against the heart UUIDs; it enables notifications on a
     * notify characteristic whose UUID equals the heart notify UUID.
     */
    private void displayHeartGattServices(List<BluetoothGattService> gattServices) {
        if (gattServices == null) return;
        String uuid = null;
        String author = getResources().getString(R.string.bicycle_author);//厂商

        String attributes = getResources().getString(R.string.bicycle_attributes);//属性

        ArrayList<HashMap<String, String>> gattServiceData = new ArrayList<HashMap<String, String>>();
        ArrayList<ArrayList<HashMap<String, String>>> gattCharacteristicData
                = new ArrayList<ArrayList<HashMap<String, String>>>();
        mHeartGattCharacteristics = new ArrayList<ArrayList<BluetoothGattCharacteristic>>();

        // 遍历服务服务.
        for (BluetoothGattService gattService : gattServices) {
            HashMap<String, String> currentServiceData = new HashMap<String, String>();
            uuid = gattService.getUuid().toString();
            currentServiceData.put(LIST_NAME, HeartGattUuids.lookup(uuid, author));
            currentServiceData.put(LIST_UUID, uuid);
            gattServiceData.add(currentServiceData);

            ArrayList<HashMap<String, String>> gattCharacteristicGroupData =
                    new ArrayList<HashMap<String, String>>();
            List<BluetoothGattCharacteristic> gattCharacteristics =
                    gattService.getCharacteristics();
            ArrayList<BluetoothGattCharacteristic> charas =
                    new ArrayList<BluetoothGattCharacteristic>();

            // 遍历可用的特征
            for (BluetoothGattCharacteristic gattCharacteristic : gattCharacteristics) {
                charas.add(gattCharacteristic);
                HashMap<String, String> currentCharaData = new HashMap<String, String>();
                uuid = gattCharacteristic.getUuid().toString();
                currentCharaData.put(LIST_NAME, HeartGattUuids.lookup(uuid, attributes));
                currentCharaData.put(LIST_UUID, uuid);
                gattCharacteristicGroupData.add(currentCharaData);

                //根据属性GATTCharacteristic()取得某个属性
                int prop = gattCharacteristic.getProperties();
                // Notify property and the single heart notify UUID must both match.
                if ((prop & BluetoothGattCharacteristic.PROPERTY_NOTIFY) > 0) {

                    if (gattCharacteristic.getUuid().toString().compareToIgnoreCase(HeartGattUuids.NOTIFY_UUID) == 0) {

                        mHeartNotifyCharacteristic = gattCharacteristic;

                        mHeartBluetoothService.setNotification(gattCharacteristic, true);

                    }

                }

                // Remembers the heart write characteristic.
                if ((prop & BluetoothGattCharacteristic.PROPERTY_WRITE) > 0 || (prop & BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE) > 0) {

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
     * Binds the heart service and starts its RSSI loop; the connect happens in the connection
     * callback.
     */
    private void initHeartBLE() {
        // Address is read before binding so the callback can connect with it.
        addressHeart = SettingsStore.getInstance().getHeartBleAdress();
        //绑定蓝牙服务
        Intent gattServiceIntent = new Intent(this, HeartBluetoothService.class);
        bindService(gattServiceIntent, mHeartServiceConnection, Context.BIND_AUTO_CREATE);
        // Starts the 200 ms heart RSSI loop, removed in onDestroy.
        mHandler.postDelayed(runnableHeart, 200);//此方法将runnable添加到消息队列 0.2s秒后执行
    }

}
