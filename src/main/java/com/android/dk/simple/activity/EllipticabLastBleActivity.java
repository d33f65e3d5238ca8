/*
 * Runs an elliptical-trainer workout screen. It scans BLE advertisements from a saved trainer
 * address, decodes a step count and cadence from the advertised bytes, and shows steps, distance,
 * calories and elapsed time. It also binds a heart service whose broadcasts fill the status view.
 * onCreate binds the views, starts scanning and a one-second timer, and then binds the heart
 * service and starts RSSI polling. The timer sets sampleReady and advances tickCount only while
 * speedText is not "0.0", and each scan callback uses at most one packet per tick while
 * workoutState is 1. The toggle button moves workoutState between 0 and 1, and finishWorkout ends
 * a session, uploads it when distance and time limits are met, and resets the display.
 */
package com.android.dk.simple.activity;

import com.android.dk.simple.DKApplication;
import com.android.dk.simple.R;
import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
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
import com.android.dk.simple.bean.BicycleUploadBean;
import com.android.dk.simple.ble.HeartBluetoothService;

import app.database.SettingsStore;
import app.dialog.AlertDialogHelper;
import notification.NotificationHelper;
import bluetooth.ByteUtils;
import gatt.HeartGattUuids;
import sport.BicycleUploader;
import app.util.AppUtils;
import app.util.ClickGuard;
import app.util.DateUtils;
import app.util.DebugLog;

import java.lang.reflect.Field;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

/**
 * 椭圆车活动类 - 用于管理椭圆机运动会话
 * 
 * 功能说明：
 * 1. 管理椭圆机的蓝牙连接与数据接收
 * 2. 显示运动数据（时间、距离、卡路里、步数、心率）
 * 3. 处理心率数据显示与状态更新
 * 4. 控制运动开始/结束逻辑
 * 5. 管理UI界面交互（按钮、跳转、弹窗提示）
 * 6. 与服务端同步运动数据
 */
@SuppressLint("NewApi")
public class EllipticabLastBleActivity extends BaseAppcompatActivity implements View.OnClickListener {
    // 蓝牙扫描回调，处理设备搜索结果
    private BluetoothAdapter.LeScanCallback scanCallback;
    // 蓝牙适配器实例
    public BluetoothAdapter bluetoothAdapter;
    // 蓝牙开关状态接收器，适配器开启后开始扫描
    private BroadcastReceiver adapterStateReceiver;
    // 蓝牙设备地址，用于连接指定设备
    public String deviceAddress;
    // 设备就绪标志（扫描到设备后置为true）
    public boolean deviceReady;
    // UI线程处理器，用于主线程UI更新
    public Handler uiHandler;
    // 名称键
    private final String nameKey;
    // UUID键
    private final String uuidKey;
    // 运动状态标志：0-未开始，1-运动中
    int workoutState;
    // 数据采样标志，用于控制步数统计
    boolean sampleReady;
    // 暂停状态标志
    boolean pausedFlag;
    boolean reservedFlag;
    /**
     * 服务连接回调
     * 管理与心率检测服务的绑定和解绑
     */
    private ServiceConnection serviceConnection;
    /**
     * 广播接收器
     * 处理来自心率服务的通知，识别如下事件：
     * 1. GATT连接成功/断开
     * 2. 服务发现完成
     * 3. 心率数据更新
     */
    private BroadcastReceiver gattReceiver;
    // 最近一次接收的数值
    int lastValue;
    /** GATT特征数组 */
    private ArrayList<ArrayList<BluetoothGattCharacteristic>> gattCharacteristicGroups;
    /** 通知特征，用于接收心率数据通知 */
    private BluetoothGattCharacteristic notifyCharacteristic;
    /** 写入特征 */
    private BluetoothGattCharacteristic writeCharacteristic;
    /** GATT连接状态标志 */
    public boolean gattConnected;
    /** RSSI信号强度轮询任务 */
    Runnable rssiPoller;
    // UI组件定义
    /** 切换按钮，用于开始/停止运动，切换运动状态 */
    private TextView toggleButton;
    /** 隐藏视图 */
    private TextView hiddenView;
    /** 步数显示视图 */
    private TextView countView;
    /** 时间显示视图，格式为MM:SS */
    private TextView timeView;
    /** 距离显示视图，单位为公里 */
    private TextView distanceView;
    /** 状态显示视图 */
    private TextView statusView;
    /** 卡路里显示视图，单位为千卡 */
    private TextView caloriesView;
    /** 心率显示视图 */
    private TextView heartRateView;
    // 字体配置
    /** 自定义字体，用于数字显示 */
    private Typeface typeface;
    // 运动会话相关
    /** 运动开始时间 */
    public String sessionStartTime;
    /** 运动定时器任务 */
    private SportTimerTask sportTask;
    /** 计时定时器，用于累计运动时间 */
    private Timer sportTimer;
    /** 心跳图标视图 */
    ImageView heartIcon;
    /** 导航图标视图 */
    ImageView navigationIcon;
    // 运动数据
    /** 当前速度文本，格式为千米/小时 */
    String speedText;
    /** 配速文本 */
    String paceText;
    /** 消耗的卡路里文本，格式为数字字符串 */
    String calorieText;
    /** 当前距离文本，格式为千米 */
    String kmText;
    /** 会话开始时的步数基准值，用于增量计算 */
    long baseCount;
    /** 当前步数累加值 */
    long stepCount;
    /** 运动开始时间戳 */
    long sessionStartMs;
    /** 运动秒数计数器 */
    private int tickCount;
    /** 心率文本，格式为数字字符串 */
    String heartRateText;
    /** 累计值 */
    long totalCount;
    /** 速度格式化器，保留一位小数 */
    DecimalFormat distanceFormat = new DecimalFormat("#####0.0");
    /** 心率服务实例 */
    public static HeartBluetoothService heartService;
    /** 心率设备地址 */
    public String heartAddress;

    /**
     * Seeds the text fields with the same zero strings resetDisplay uses and builds every callback
     * here so each captures this activity. The callbacks touch views, which bindViews assigns in
     * onCreate before scanning starts or the service is bound.
     */
    public EllipticabLastBleActivity() {
        super();
        this.speedText = "0.0";
        this.sessionStartMs = 0L;
        this.stepCount = 0L;
        this.totalCount = 0L;
        this.baseCount = 0L;
        this.kmText = "0.00";
        this.calorieText = "0";
        this.paceText = "0";
        this.heartRateText = "0";
        this.sessionStartTime = null;
        this.deviceReady = false;
        this.nameKey = "NAME";
        this.uuidKey = "UUID";
        this.workoutState = 0;
        this.reservedFlag = false;
        this.pausedFlag = false;
        this.sampleReady = false;
        // A Handler built with no Looper uses the looper of the constructing thread, so rssiPoller
        // runs on the main thread together with the views it shares state with.
        this.uiHandler = new Handler();
        // Receives every LE advertisement the adapter reports. Only packets from deviceAddress are
        // handled, and that work is moved onto the UI thread so that fields shared with the timer
        // task and the views are touched only there.
        this.scanCallback = new BluetoothAdapter.LeScanCallback() {
            @Override
            public void onLeScan(final BluetoothDevice bluetoothDevice, final int rssi, final byte[] scanRecord) {
                // The address match is an exact String.equals, so the stored trainer address must
                // be in the same text format that BluetoothDevice.getAddress returns.
                if (bluetoothDevice != null && bluetoothDevice.getAddress().equals(EllipticabLastBleActivity.this.deviceAddress)) {
                    EllipticabLastBleActivity.this.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // Any matching advertisement marks the trainer ready, which the start
                            // button requires. finishWorkout clears the flag, and the next packet
                            // sets it again.
                            if (!EllipticabLastBleActivity.this.deviceReady) {
                                EllipticabLastBleActivity.this.deviceReady = true;
                            }
                            // The icon is left alone while pausedFlag is set by finishWorkout,
                            // until byte 17 below clears the flag or the start button does.
                            if (EllipticabLastBleActivity.this.deviceReady && !EllipticabLastBleActivity.this.pausedFlag) {
                                EllipticabLastBleActivity.this.heartIcon.setImageResource(2131165412);
                            }
                            // The record is turned into hex text and split on spaces, and the
                            // indexes below assume one token per byte. A record with fewer than 18
                            // tokens has no index 17, so it is dropped before any parsing.
                            String[] hexBytes = ByteUtils.bytesToHexString(scanRecord).split(" ");
                            if (hexBytes.length < 18) {
                                return;
                            }
                            // Byte 17 below 79 clears pausedFlag. At or above 79 it switches the
                            // icon, and during a session the branch below ends the workout instead
                            // of counting.
                            if (Integer.valueOf(hexBytes[17], 16) < 79) {
                                EllipticabLastBleActivity.this.pausedFlag = false;
                            } else {
                                EllipticabLastBleActivity.this.heartIcon.setImageResource(2131165420);
                            }
                            // 校验数据包
                            if (EllipticabLastBleActivity.this.workoutState == 1 && EllipticabLastBleActivity.this.sampleReady && ((Integer.valueOf(hexBytes[11], 16) + Integer.valueOf(hexBytes[12], 16)) % 7 + Integer.valueOf(hexBytes[12], 16) + Integer.valueOf(hexBytes[15], 16)) % 256 == Integer.valueOf(hexBytes[13], 16)) {
                                // Reached only with workoutState 1, with sampleReady set by the
                                // timer, and when byte 13 equals ((b11 + b12) % 7 + b12 + b15) %
                                // 256. For example, b11=0x10, b12=0x05 and b15=0x00 give 21 % 7 =
                                // 0, then 0 + 5 + 0 = 5, so b13 must be 0x05.
                                if (Integer.valueOf(hexBytes[17], 16) >= 79) {
                                    EllipticabLastBleActivity.this.finishWorkout();
                                    return;
                                }
                                // Bytes 15 and 16 are joined as hex text before parsing, so
                                // together they form a big-endian count from 0 to 65535; for
                                // example "01"+"2C" is 300. Subtracting baseCount gives the count
                                // since the baseline that SportTimerTask records.
                                EllipticabLastBleActivity.this.stepCount = Integer.valueOf(hexBytes[15] + hexBytes[16], 16) - EllipticabLastBleActivity.this.baseCount;
                                // Each count is taken as 5.8 m, so 300 counts give 1740 m, which
                                // is 1.74 km.
                                double distanceKm = (EllipticabLastBleActivity.this.stepCount * 5.8) / 1000.0;
                                // Byte 12 alone drives speed: a value of 10 gives 600, then 600 *
                                // 5.8 / 1000 = 3.48, which is shown as "3.5". A value of 0 gives
                                // "0.0", and that text stops the timer's clock.
                                int cadence = Integer.valueOf(hexBytes[12], 16);
                                double perMinute = 60 * cadence;
                                double speed = perMinute * 5.8 / 1000.0;
                                // The cap keeps speedText at most "60.0"; a byte of 255 would
                                // otherwise give 88.74.
                                if (speed > 60.0) {
                                    speed = 60.0;
                                }
                                EllipticabLastBleActivity.this.speedText = EllipticabLastBleActivity.this.distanceFormat.format(speed);
                                // Calories are 15 per km, cut to an integer: 1.74 km gives 26.1,
                                // so "26".
                                EllipticabLastBleActivity.this.calorieText = "" + (int) (15.0 * distanceKm);
                                EllipticabLastBleActivity.this.kmText = AppUtils.twoDecimalFormat.format(distanceKm);
                                // The floating notification gets the raw count, the cadence,
                                // kmText and the current time text on every accepted packet, even
                                // when the views below are masked.
                                NotificationHelper.getInstance().updateContent(EllipticabLastBleActivity.this.getString(2131493120) + EllipticabLastBleActivity.this.stepCount + "\n" + EllipticabLastBleActivity.this.getString(2131493116) + cadence + "\n" + EllipticabLastBleActivity.this.getString(2131493113) + EllipticabLastBleActivity.this.kmText + "\n" + EllipticabLastBleActivity.this.getString(2131493122) + EllipticabLastBleActivity.this.timeView.getText().toString());
                                // The views show real values once more than two ticks have passed,
                                // or while the count is at most 10. Otherwise they stay at zero,
                                // which covers the early ticks in which SportTimerTask may still
                                // fold a high starting count into baseCount. The heart-rate view
                                // receives the cadence value here.
                                if (EllipticabLastBleActivity.this.tickCount > 2 || EllipticabLastBleActivity.this.stepCount <= 10L) {
                                    EllipticabLastBleActivity.this.setCaloriesText(EllipticabLastBleActivity.this.calorieText);
                                    EllipticabLastBleActivity.this.setDistanceText(EllipticabLastBleActivity.this.kmText);
                                    EllipticabLastBleActivity.this.countView.setText("" + EllipticabLastBleActivity.this.stepCount);
                                    EllipticabLastBleActivity.this.setHeartRateText(String.valueOf(cadence));
                                } else {
                                    EllipticabLastBleActivity.this.countView.setText("0");
                                    EllipticabLastBleActivity.this.setCaloriesText("0");
                                    EllipticabLastBleActivity.this.setDistanceText("0.00");
                                    EllipticabLastBleActivity.this.setHeartRateText("0");
                                }
                                // Clearing the flag limits processing to one packet per timer
                                // tick, because SportTimerTask sets it again only once per second.
                                EllipticabLastBleActivity.this.sampleReady = false;
                            }
                        }
                    });
                }
            }
        };
        // Keeps the bound service in the static heartService, which the poller, receiver and
        // disconnect code check for null. initialize is called before connect, and connect uses
        // the address that initHeartBLE read from settings.
        this.serviceConnection = new ServiceConnection() {
            @Override
            public void onServiceConnected(final ComponentName componentName, final IBinder binder) {
                EllipticabLastBleActivity.heartService = ((HeartBluetoothService.HeartBinder) binder).getService();
                EllipticabLastBleActivity.heartService.initialize();
                if (EllipticabLastBleActivity.this.heartAddress != null) {
                    EllipticabLastBleActivity.heartService.connect(EllipticabLastBleActivity.this.heartAddress);
                }
            }

            @Override
            public void onServiceDisconnected(final ComponentName componentName) {
                // Clearing the static reference makes rssiPoller and unConnectHeartDevice skip
                // their calls until the service is bound again.
                EllipticabLastBleActivity.heartService = null;
            }
        };
        // Connect and disconnect broadcasts only flip gattConnected. Service discovery hands the
        // list to displayHeartGattServices inside a try, because heartService may already be null.
        // A data broadcast also marks the link as connected.
        this.gattReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(final Context context, final Intent intent) {
                final String action = intent.getAction();
                if ("com.bluetooth.yej.heart.ACTION_GATT_CONNECTED".equals(action)) {
                    EllipticabLastBleActivity.this.gattConnected = true;
                } else if ("com.bluetooth.yej.heart.ACTION_GATT_DISCONNECTED".equals(action)) {
                    EllipticabLastBleActivity.this.gattConnected = false;
                } else if ("com.bluetooth.yej.heart.ACTION_GATT_SERVICES_DISCOVERED".equals(action)) {
                    try {
                        EllipticabLastBleActivity.this.displayHeartGattServices(EllipticabLastBleActivity.heartService.getServices());
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                } else if ("com.bluetooth.yej.heart.ACTION_DATA_AVAILABLE".equals(action)) {
                    EllipticabLastBleActivity.this.gattConnected = true;
                    // The extra must be decimal integer text. It is trimmed and parsed into
                    // lastValue, and the status view shows the same trimmed text.
                    final String value = intent.getStringExtra("com.bluetooth.yej.heart.EXTRA_DATA").trim();
                    EllipticabLastBleActivity.this.lastValue = Integer.parseInt(value);
                    EllipticabLastBleActivity.this.setStatusText(value);
                }
            }
        };
        // -1 marks that no data broadcast has arrived yet.
        this.lastValue = -1;
        this.gattCharacteristicGroups = new ArrayList<>();
        this.gattConnected = false;
        // Reposts itself every 200 ms whatever the service state, so only removeCallbacks in
        // onDestroy stops it. While heartService is null, each run only reposts.
        this.rssiPoller = new Runnable() {
            @Override
            public void run() {
                if (EllipticabLastBleActivity.heartService != null) {
                    EllipticabLastBleActivity.heartService.readRssi();
                }
                EllipticabLastBleActivity.this.uiHandler.postDelayed(this, 200L);
            }
        };
        // Stays empty until initHeartBLE reads the setting. destoryHeartBlueToothService later
        // sets it to null, and the null checks then skip connecting.
        this.heartAddress = "";
    }

    /**
     * 显示心率GATT服务信息
     * 解析并组织服务特征信息
     *
     * @param services 服务列表
     */
    @TargetApi(18)
    @SuppressLint("NewApi")
    private void displayHeartGattServices(final List<BluetoothGattService> services) {
        // A null list, which a failed or unbound service can supply, leaves the earlier
        // characteristic state as it was.
        if (services == null) {
            return;
        }
        final String defaultServiceName = this.getResources().getString(2131493630);
        final String defaultCharacteristicName = this.getResources().getString(2131493628);
        final ArrayList gattServiceData = new ArrayList();
        ArrayList gattCharacteristicData = new ArrayList();
        // The groups are replaced, not appended to, so a repeated discovery does not stack groups
        // from an earlier connection.
        this.gattCharacteristicGroups = new ArrayList<ArrayList<BluetoothGattCharacteristic>>();
        for (final BluetoothGattService bluetoothGattService : services) {
            final HashMap serviceMap = new HashMap();
            final String serviceUuid = bluetoothGattService.getUuid().toString();
            // Names come from HeartGattUuids.lookup, which is given a resource string to use as
            // the default name.
            serviceMap.put("NAME", HeartGattUuids.lookup(serviceUuid, defaultServiceName));
            serviceMap.put("UUID", serviceUuid);
            gattServiceData.add(serviceMap);
            ArrayList<HashMap<String, String>> characteristicMaps = new ArrayList<>();
            List<BluetoothGattCharacteristic> characteristics = bluetoothGattService.getCharacteristics();
            ArrayList gattCharacteristicGroupData = new ArrayList();
            final Iterator<BluetoothGattCharacteristic> iterator = characteristics.iterator();
            while (iterator.hasNext()) {
                BluetoothGattCharacteristic bluetoothGattCharacteristic = iterator.next();
                gattCharacteristicGroupData.add(bluetoothGattCharacteristic);
                HashMap characteristicMap = new HashMap();
                String characteristicUuid = bluetoothGattCharacteristic.getUuid().toString();
                characteristicMap.put("NAME", HeartGattUuids.lookup(characteristicUuid, defaultCharacteristicName));
                characteristicMap.put("UUID", characteristicUuid);
                characteristicMaps.add(characteristicMap);
                int characteristicProperties = bluetoothGattCharacteristic.getProperties();
                // 0x10 is the BLE notify property bit. Notifications are enabled only on the
                // characteristic whose UUID matches NOTIFY_UUID, compared without case, and the
                // call goes through the static heartService.
                if ((characteristicProperties & 0x10) > 0) {
                    if (bluetoothGattCharacteristic.getUuid().toString().compareToIgnoreCase(HeartGattUuids.NOTIFY_UUID) == 0) {
                        this.notifyCharacteristic = bluetoothGattCharacteristic;
                        EllipticabLastBleActivity.heartService.setNotification(bluetoothGattCharacteristic, true);
                    }
                }
                // 0x8 and 0x4 are the write and write-without-response property bits. Either one
                // qualifies the characteristic matching WRITE_UUID as writeCharacteristic.
                if ((characteristicProperties & 0x8) > 0 || (characteristicProperties & 0x4) > 0) {
                    if (bluetoothGattCharacteristic.getUuid().toString().compareToIgnoreCase(HeartGattUuids.WRITE_UUID) == 0) {
                        this.writeCharacteristic = bluetoothGattCharacteristic;
                    }
                }
            }
            // One group is added per service in iteration order, so group i holds the
            // characteristics of services[i].
            this.gattCharacteristicGroups.add((ArrayList<BluetoothGattCharacteristic>) gattCharacteristicGroupData);
            gattCharacteristicData.add(characteristicMaps);
        }
    }

    /**
     * 启动运动计时器
     * 每秒更新运动时间和数据
     */
    private void earphoneSportTime() {
        // 记录运动会话开始时间
        this.sessionStartTime = DateUtils.getCurrentDateTime();
        // 创建计时器
        this.sportTimer = new Timer();
        // 创建计时任务
        this.sportTask = new SportTimerTask();
        // 启动计时器，每秒执行一次
        this.sportTimer.schedule(this.sportTask, 0L, 1000L);
    }

    /**
     * 创建心率蓝牙服务Intent过滤器
     * 配置需要监听的广播事件
     *
     * @return 配置好的Intent过滤器
     */
    private IntentFilter heartIntentFilter() {
        // The filter lists exactly the four actions that gattReceiver tests for. A new action
        // handled there must also be added here, or it is never delivered.
        final IntentFilter intentFilter = new IntentFilter();
        // 添加GATT连接成功广播
        intentFilter.addAction("com.bluetooth.yej.heart.ACTION_GATT_CONNECTED");
        // 添加GATT断开连接广播
        intentFilter.addAction("com.bluetooth.yej.heart.ACTION_GATT_DISCONNECTED");
        // 添加GATT服务发现完成广播
        intentFilter.addAction("com.bluetooth.yej.heart.ACTION_GATT_SERVICES_DISCOVERED");
        // 添加数据可用广播
        intentFilter.addAction("com.bluetooth.yej.heart.ACTION_DATA_AVAILABLE");
        return intentFilter;
    }

    /**
     * 重置显示状态
     * 清除所有运动数据并重置UI
     */
    private void resetDisplay() {
        // Zeroing baseCount and tickCount lets the next session measure from the trainer's raw
        // count again, with the clock back at 00:00.
        this.baseCount = 0L;
        this.tickCount = 0;
        this.sessionStartMs = 0L;
        this.stepCount = 0L;
        this.totalCount = 0L;
        this.calorieText = "0";
        this.countView.setText("0");
        this.setTimeText("00:00");
        this.setCaloriesText("0");
        this.setDistanceText("0.00");
        this.setHeartRateText("0");
        this.setStatusText("-");
        this.kmText = "0.00";
        // With speedText at "0.0", the still-running timer stops advancing tickCount until an
        // accepted packet in a new session reports a non-zero cadence.
        this.speedText = "0.0";
    }

    /**
     * 初始化心率蓝牙设备
     * 绑定服务并注册广播接收器
     */
    private void initHeartBLE() {
        // 获取心率设备地址
        this.heartAddress = SettingsStore.getInstance().getHeartBleAdress();
        // 绑定心率服务
        this.bindService(new Intent(this, HeartBluetoothService.class), this.serviceConnection, Context.BIND_AUTO_CREATE);
        // Polling starts before binding completes, so reads are skipped until onServiceConnected
        // sets heartService.
        this.uiHandler.postDelayed(this.rssiPoller, 200L);
        // 注册广播接收器
        this.registerReceiver(this.gattReceiver, this.heartIntentFilter());
    }

    /**
     * 停止显示更新
     * 隐藏悬浮窗并清空显示内容
     */
    private void stopDisplayUpdates() {
        // 检查悬浮窗状态
        if (SettingsStore.getInstance().isFloatBallStatus()) {
            // 移除悬浮窗
            NotificationHelper helper = NotificationHelper.getInstance();

            // The notification is hidden and then emptied only when the float-ball setting is on,
            // which is the same condition under which attachWindowListener shows it.
            helper.hide();
            // 清空显示内容
            NotificationHelper.getInstance().updateContent("");
        }
    }

    /**
     * 启动蓝牙功能
     * 检查蓝牙权限和硬件支持，初始化蓝牙适配器
     */
    private void startBluetooth() {
        // 获取椭圆机设备地址
        this.deviceAddress = SettingsStore.getInstance().getEllipticableBleAdress();
        // 打印调试信息
        DebugLog.log(this.deviceAddress + "   #####   ");
        // The catch covers every step, including a null default adapter on hardware without
        // Bluetooth. Any exception skips both scanning and the timer, so the clock never runs.
        try {
            // 检查设备是否支持BLE
            if (!this.getPackageManager().hasSystemFeature("android.hardware.bluetooth_le")) {
                // Returning here leaves bluetoothAdapter unset and
                // starts neither scanning nor the timer.
                Toast.makeText(this, 2131492941, Toast.LENGTH_SHORT).show();
                return;
            }
            // 获取蓝牙适配器
            this.bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
            // 如果蓝牙未启用，则启用
            if (!this.bluetoothAdapter.isEnabled()) {
                // enable() only requests that the adapter turn on, so scanning is started again
                // once the adapter reports that it is on.
                final BroadcastReceiver stateReceiver = new BroadcastReceiver() {
                    // The receiver fires on every adapter state change, but only STATE_ON starts a
                    // scan.
                    @Override
                    public void onReceive(final Context context, final Intent intent) {
                        if (intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.ERROR) == BluetoothAdapter.STATE_ON) {
                            EllipticabLastBleActivity.this.setScanning(true);
                        }
                    }
                };
                // The receiver is registered before enable so the ON transition cannot be missed.
                // Keeping the reference lets onDestroy unregister it.
                this.registerReceiver(stateReceiver, new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED));
                this.adapterStateReceiver = stateReceiver;
                // enable returns at once, so the setScanning(true) just after it may run while the
                // adapter is still off, and the receiver above starts the scan again when the
                // adapter turns on.
                this.bluetoothAdapter.enable();
            }
            // 开始扫描设备
            this.setScanning(true);
            // 开始计时
            this.earphoneSportTime();
        } catch (Exception ex) {
            // 异常处理
            ex.printStackTrace();
        }
    }

    /**
     * 绑定UI组件
     * 初始化所有UI组件、设置字体样式及默认值
     */
    private void bindViews() {
        // 绑定切换按钮
        this.toggleButton = (TextView) this.findViewById(2131231577);
        // 绑定隐藏视图并设置为不可见
        (this.hiddenView = (TextView) this.findViewById(2131230875)).setVisibility(View.GONE);

        // 设置按钮点击监听器
        this.findViewById(2131231013).setOnClickListener(this);
        // These listeners and the ones below route to onClick, whose switch cases use the same raw
        // ids.
        this.findViewById(2131231009).setOnClickListener(this);
        this.findViewById(2131231000).setOnClickListener(this);

        // 绑定并设置心率图标
        this.heartIcon = (ImageView) this.findViewById(2131231001);
        // navigationIcon shares id 2131231013 with the view given a listener above, so both refer
        // to the navigation target.
        this.navigationIcon = (ImageView) this.findViewById(2131231013);
        this.heartIcon.setOnClickListener(this);

        // 绑定各种显示视图
        this.countView = (TextView) this.findViewById(2131231328);
        // timeView's text is parsed back as "MM:SS" in finishWorkout, so only setTimeText should
        // write to it.
        this.timeView = (TextView) this.findViewById(R.id.time);
        this.distanceView = (TextView) this.findViewById(2131230906);
        this.statusView = (TextView) this.findViewById(2131230942);
        this.caloriesView = (TextView) this.findViewById(2131231035);
        this.heartRateView = (TextView) this.findViewById(2131230806);

        // 设置按钮点击监听器
        this.toggleButton.setOnClickListener(this);
        // statusView's id is the first case in onClick, where a click either connects the heart
        // device or leaves for MallActivity.
        this.statusView.setOnClickListener(this);

        // 加载自定义字体
        this.typeface = Typeface.createFromAsset(this.getAssets(), "fonts/DINCond-Bold.otf");

        // 应用字体样式
        this.countView.setTypeface(this.typeface);
        // The same asset font is applied to every number view. createFromAsset throws at this
        // point if the font file is missing.
        this.timeView.setTypeface(this.typeface);
        this.distanceView.setTypeface(this.typeface);
        this.statusView.setTypeface(this.typeface);
        this.caloriesView.setTypeface(this.typeface);
        this.heartRateView.setTypeface(this.typeface);

        // 设置默认显示值
        this.setTimeText("00:00");
        this.setCaloriesText("0");
        this.setDistanceText("0.00");
        this.setHeartRateText("0");
        this.setStatusText("-");
    }

    /**
     * 设置蓝牙扫描状态
     *
     * @param scanning 是否开始扫描
     */
    private void setScanning(final boolean scanning) {
        // Requires bluetoothAdapter to be set, so onDestroy checks it first. The same scanCallback
        // instance is passed to start and stop so the stop call matches the running scan.
        if (scanning) {
            // start scanning
            this.bluetoothAdapter.startLeScan(this.scanCallback);
        } else {
            // stop scanning
            this.bluetoothAdapter.stopLeScan(this.scanCallback);
        }
    }

    /**
     * 结束运动会话
     * 保存运动数据并重置界面
     */
    private void finishWorkout() {
        // 重置设备状态
        this.deviceReady = false;
        // 设置心率图标为暂停状态
        this.heartIcon.setImageResource(2131165420);
        // pausedFlag stops the scan callback from switching the icon back until byte 17 drops
        // below 79 or the start button is pressed.
        this.pausedFlag = true;

        // 停止更新显示
        this.stopDisplayUpdates();
        // 重置运动状态为未开始
        this.workoutState = 0;
        // 更新按钮文本为“开始”
        this.toggleButton.setText(this.getResources().getString(2131492974));
        // 设置按钮背景为开始状态
        this.toggleButton.setBackgroundResource(2131165317);
        // 将时间格式解析为“分钟:秒”格式
        final String[] timeParts = this.timeView.getText().toString().trim().split(":");
        // 计算总时间（秒）
        final int seconds = Integer.valueOf(timeParts[0]) * 60 + Integer.valueOf(timeParts[1]);

        // 检查是否有足够的运动数据上传
        if (Double.parseDouble(this.kmText) >= 0.1 && seconds > 5) {
            // 计算平均速度
            final String averageSpeed = AppUtils.oneDecimalFormat.format(Double.valueOf(this.kmText) * 3600.0 / seconds);
            // Upload needs at least 0.1 km and more than 5 seconds; for example, 1.74 km over 600
            // s gives 10.44 km/h, shown as "10.4". Above 50 km/h a toast replaces the upload. The
            // bean's last value is steps per minute: 300 steps over 600 s gives 30. Cases outside
            // both branches, such as 0.05 km over 30 s, end with neither a toast nor an upload.
            if (Double.valueOf(this.kmText) * 3600.0 / seconds > 50.0) {
                // 速度超过限制，不上传并显示警告
                DKApplication.showToast(this.getResources().getString(2131493548));
            } else {
                // 创建自行车上传数据对象
                final BicycleUploadBean bicycleUploadBean = new BicycleUploadBean("00", this.kmText, this.calorieText, this.stepCount + "", seconds + "", DateUtils.dateTimeToUtc(this.sessionStartTime), DateUtils.dateTimeToUtc(DateUtils.getCurrentDateTime()), "7", averageSpeed, "", (int) (this.stepCount * 1.0f / seconds * 60.0f) + "");
                // 执行上传操作
                BicycleUploader.upload(bicycleUploadBean);
            }
        } else if (Double.parseDouble(this.kmText) > 0.0 && Double.parseDouble(this.kmText) < 0.1 && seconds > 0 && seconds < 5) {
            // 运动数据不足，显示提示
            DKApplication.showToast(this.getResources().getString(2131493070));
        }

        // 重置显示状态
        this.resetDisplay();
    }

    /**
     * 附加悬浮窗监听器
     * 启用悬浮窗显示运动数据
     */
    private void attachWindowListener() {
        // The floating window is used only when the float-ball setting is on, which matches the
        // check in stopDisplayUpdates.
        if (SettingsStore.getInstance().isFloatBallStatus()) {
            NotificationHelper.getInstance().show(this);

            NotificationHelper helper = NotificationHelper.getInstance();

            final StringBuilder sb = new StringBuilder();
            // These zero placeholders stay until the next accepted scan packet replaces the whole
            // content.
            sb.append(this.getString(2131493118)).append("0.0\n");
            sb.append(this.getString(2131493113)).append("0.0\n");
            sb.append(this.getString(2131493122)).append("00:00");
            helper.updateContent(sb.toString());
        }
    }

    /**
     * 连接心率设备
     * 根据保存的设备地址连接指定的心率设备
     */
    public void connectHeartDevice() {
        // If heartService is not bound yet, connect throws on the null static reference. The catch
        // prints it, so the click has no effect.
        try {
            // 检查是否存在心率设备地址
            if (this.heartAddress != null) {
                // 使用心率服务连接设备
                heartService.connect(this.heartAddress);
            }
        } catch (Exception ex) {
            // 异常处理
            ex.printStackTrace();
        }
    }

    /**
     * 销毁心率蓝牙服务
     * 断开连接、注销广播接收器并解绑服务
     */
    public void destoryHeartBlueToothService() {
        // The device is disconnected before unbinding so that the service still exists for the
        // call. Any step that throws skips the steps after it, which the catch then prints.
        try {
            // 断开心率设备连接
            this.unConnectHeartDevice();
            // 注销广播接收器
            this.unregisterReceiver(this.gattReceiver);
            // 解绑服务
            this.unbindService(this.serviceConnection);
            // 重置心率服务引用
            EllipticabLastBleActivity.heartService = null;
            // With the address set to null, a later onServiceConnected or connectHeartDevice skips
            // connecting.
            this.heartAddress = null;
        } catch (Exception ex) {
            // 异常处理
            ex.printStackTrace();
        }
    }

    /**
     * 显示退出确认对话框
     * 当用户尝试退出运动界面时显示确认对话框
     */
    public void showExitDialog() {
        // Confirming ends the session, which may upload it, then hides the floating window and
        // closes the screen. The message is the only text, with an empty title.
        new AlertDialogHelper(this, "", this.getString(2131493108), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(final DialogInterface dialogInterface, final int which) {
                EllipticabLastBleActivity.this.finishWorkout();
                EllipticabLastBleActivity.this.stopDisplayUpdates();
                EllipticabLastBleActivity.this.finish();
            }
        }, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(final DialogInterface dialogInterface, final int which) {
                try {
                    // The cancel button writes true into a field named mShowing on the dialog's
                    // superclass, using reflection. If that field is missing or not accessible,
                    // the exception is printed and nothing else happens.
                    final Field showingField = dialogInterface.getClass().getSuperclass().getDeclaredField("mShowing");
                    showingField.setAccessible(true);
                    showingField.set(dialogInterface, true);
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        }).show();
    }

    /**
     * 处理UI组件点击事件
     * 包括启动运动、暂停、跳转界面等功能
     */
    @Override
    public void onClick(final View view) {
        // The cases use the raw ids that bindViews registers: 2131230942 is statusView, 2131231000
        // is the back view, 2131231009 opens LiveActivity, 2131231013 is navigationIcon and
        // 2131231577 is toggleButton.
        switch (view.getId()) {
            // 心率显示区域
            case 2131230942:
                // 检查心率设备是否已配置
                if (SettingsStore.getInstance().getHeartBleAdress().equals("")) {
                    // 未配置则跳转到商城页面
                    // 结束运动
                    this.finishWorkout();
                    // 跳转商城页面
                    this.startActivity(new Intent(this, MallActivity.class));
                    // 结束当前页面
                    this.finish();
                } else {
                    // 已配置则连接设备
                    this.connectHeartDevice();
                }
                break;
            // 返回按钮
            case 2131231000:
                // 检查当前运动状态
                if (this.workoutState == 1) {
                    // 运动中则显示退出确认对话框
                    this.showExitDialog();
                } else {
                    // 非运动中则直接退出
                    this.finish();
                }
                break;
            // Opening LiveActivity leaves this screen's session state, scanning and timer running,
            // because this activity is not finished.
            case 2131231009:
                // 跳转到LiveActivity界面
                this.startActivity(new Intent(this, LiveActivity.class));
                break;
            // 导航按钮
            case 2131231013:
                // 跳转到导航界面
                this.startActivity(new Intent(this, NavigationActivity.class));
                break;
            // 开始/暂停按钮
            case 2131231577:
                // 检查是否为防抖点击
                if (ClickGuard.isFastClick()) {
                    // 防抖点击，显示提示信息
                    DKApplication.showToast(this.getResources().getString(2131492927));
                } else if (this.workoutState != 0) {
                    // 如果正在运动中，则结束运动
                    this.finishWorkout();
                } else {
                    // 开始运动
                    // 重置暂停标志
                    this.pausedFlag = false;
                    // Starting needs at least one matching advertisement. tickCount is zeroed
                    // here, but baseCount is not: the baseline comes from the first three counted
                    // ticks in SportTimerTask.
                    if (this.deviceReady) {
                        // 更新按钮文本为“完成”
                        this.toggleButton.setText(this.getResources().getString(2131492946));
                        // 设置按钮背景为完成状态
                        this.toggleButton.setBackgroundResource(2131165314);
                        // 重置计时器
                        this.tickCount = 0;
                        // 更新运动状态
                        this.workoutState = 1;
                        // The clock has run since the screen opened; only the start time is new.
                        this.sessionStartTime = DateUtils.getCurrentDateTime();
                        // 启用悬浮窗
                        this.attachWindowListener();
                    } else {
                        // 设备未就绪，显示提示
                        DKApplication.showToast(this.getResources().getString(2131493578));
                    }
                }
                break;
        }
    }

    /**
     * 活动创建时初始化
     * 设置窗口标志、绑定UI组件、启动蓝牙服务等
     */
    @Override
    public void onCreate(@Nullable final Bundle bundle) {
        // requestWindowFeature must come before setContentView. bindViews runs before
        // startBluetooth because the scan callback and the timer use the views, and initHeartBLE
        // runs last.
        super.onCreate(bundle);
        // 设置窗口保持屏幕常亮
        this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON, WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        // 请求无标题模式
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        // 设置全屏显示
        this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        // 设置布局文件
        this.setContentView(2131361839);
        // 隐藏导航栏
        AppUtils.hideNavigationBar(this);
        // 绑定所有UI组件
        this.bindViews();
        // 启动蓝牙服务
        this.startBluetooth();
        // 初始化心率蓝牙
        this.initHeartBLE();
    }

    /**
     * 活动销毁时清理资源
     * 安全地关闭所有蓝牙连接、取消定时器、释放资源等
     */
    @Override
    public void onDestroy() {
        // Cancelling the timer and task stops further ticks from touching the views during
        // teardown.
        super.onDestroy();
        // 清理步数定时器
        if (this.sportTimer != null) {
            this.sportTimer.cancel();
            this.sportTimer = null;
        }
        // 清理步数定时任务
        if (this.sportTask != null) {
            this.sportTask.cancel();
            this.sportTask = null;
        }
        // 停止RSSI轮询
        this.uiHandler.removeCallbacks(this.rssiPoller);
        // 停止蓝牙扫描
        if (this.bluetoothAdapter != null) {
            this.setScanning(false);
        }
        if (this.adapterStateReceiver != null) {
            // This receiver is registered only when startBluetooth had to enable the adapter, so
            // the field is checked before unregistering.
            this.unregisterReceiver(this.adapterStateReceiver);
            this.adapterStateReceiver = null;
        }
        // 结束运动会话
        this.finishWorkout();
        // 断开心率蓝牙
        this.destoryHeartBlueToothService();
    }

    /**
     * 处理按键事件
     * 特别处理返回按钮，确保安全退出
     */
    @Override
    public boolean onKeyDown(final int keyCode, final KeyEvent keyEvent) {
        // Returning true consumes it, so leaving goes only through the dialog or finish.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // 当前处于运动中，显示确认对话框
            if (this.workoutState == 1) {
                // This mirrors the back view's case in onClick: the dialog appears during a
                // session, and otherwise the screen just finishes.
                this.showExitDialog();
            } else {
                // 未处于运动中，直接退出
                this.finish();
            }
            return true;
        }
        // 其他按键交由父类处理
        return super.onKeyDown(keyCode, keyEvent);
    }

    /**
     * 活动暂停时的处理
     */
    @Override
    public void onPause() {
        super.onPause();
    }

    /**
     * 活动恢复时的处理
     * 根据当前运动状态更新UI显示
     */
    @Override
    public void onResume() {
        // The button text is restored from workoutState after returning from other screens, such
        // as LiveActivity or NavigationActivity.
        super.onResume();
        // 检查当前运动状态
        if (this.workoutState == 1) {
            // 运动中：设置按钮文本为“完成”
            this.toggleButton.setText(this.getResources().getString(2131492946));
            // 检查悬浮窗状态
            if (NotificationHelper.getInstance().showing) {
                // When the helper reports that it is showing, the window is attached again and its
                // content is reset to zero placeholders until the next packet.
                DebugLog.log("isWindowDismiss  true");
                this.attachWindowListener();
            }
        } else {
            // 停止运动：设置按钮文本为“开始”
            this.toggleButton.setText(this.getResources().getString(2131492974));
            // 停止显示更新
            this.stopDisplayUpdates();
        }
    }

    /**
     * 设置状态显示文本
     * 使用大号字体显示当前状态信息
     *
     * @param s 状态文本
     */
    public void setStatusText(final String s) {
        final SpannableString spannableString = new SpannableString(s);
        // Passing true makes 25 a dip size, so the text scales with screen density; the span
        // covers the whole string.
        spannableString.setSpan(new AbsoluteSizeSpan(25, true), 0, spannableString.length(), Spannable.SPAN_INCLUSIVE_INCLUSIVE);
        this.statusView.setText(spannableString);
    }

    /**
     * 设置距离显示文本
     * 在数字后添加“km”单位，并设置差异字体大小
     *
     * @param s 距离数值文本
     */
    public void setDistanceText(final String s) {
        final SpannableString spannableString = new SpannableString(s + "km");
        // For "1.74" the text becomes "1.74km": characters 0 to 4 are drawn at 25 dip and the last
        // two at 15 dip.
        spannableString.setSpan(new AbsoluteSizeSpan(25, true), 0, spannableString.length() - 2, Spannable.SPAN_INCLUSIVE_INCLUSIVE);
        spannableString.setSpan(new AbsoluteSizeSpan(15, true), spannableString.length() - 2, spannableString.length(), Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
        this.distanceView.setText(spannableString);
    }

    /**
     * 设置卡路里显示文本
     * 在数字后添加“kcal”单位，并设置差异字体大小
     *
     * @param s 卡路里数值文本
     */
    public void setCaloriesText(final String s) {
        final SpannableString spannableString = new SpannableString(s + "kcal");
        // For "26" the text becomes "26kcal": characters 0 to 2 are large and the last four are
        // small.
        spannableString.setSpan(new AbsoluteSizeSpan(25, true), 0, spannableString.length() - 4, Spannable.SPAN_INCLUSIVE_INCLUSIVE);
        spannableString.setSpan(new AbsoluteSizeSpan(15, true), spannableString.length() - 4, spannableString.length(), Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
        this.caloriesView.setText(spannableString);
    }

    /**
     * 设置心率显示文本
     * 补齐为三位后使用大号字体显示
     *
     * @param s 数值文本
     */
    public void setHeartRateText(final String s) {
        // The text is padded by AppUtils before display. It gets the cadence value from the scan
        // callback and "0" from the resets.
        final SpannableString spannableString = new SpannableString(AppUtils.padToThreeDigits(s));
        spannableString.setSpan(new AbsoluteSizeSpan(25, true), 0, spannableString.length(), Spannable.SPAN_INCLUSIVE_INCLUSIVE);
        this.heartRateView.setText(spannableString);
    }

    /**
     * 设置时间显示文本
     * 使用大号字体显示时间
     *
     * @param s 时间文本
     */
    public void setTimeText(final String s) {
        // finishWorkout splits this view's text on ":" and reads two integers, so callers must
        // pass text in "MM:SS" form.
        final SpannableString spannableString = new SpannableString(s);
        spannableString.setSpan(new AbsoluteSizeSpan(25, true), 0, spannableString.length(), Spannable.SPAN_INCLUSIVE_INCLUSIVE);
        this.timeView.setText(spannableString);
    }

    /**
     * 断开心率设备
     * 安全地断开与心率设备的连接
     */
    public void unConnectHeartDevice()

    {
        // Only the device link is closed here. The binding and the receiver are released in
        // destoryHeartBlueToothService.
        try {
            if (EllipticabLastBleActivity.heartService != null) {
                EllipticabLastBleActivity.heartService.disconnect();
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * 运动计时器任务
     * 每秒更新运动时间和数据
     */
    private class SportTimerTask extends TimerTask {
        /**
         * Timer runs this on its own background thread, so the work is posted to the UI thread,
         * where the scan callback also reads and writes the same fields.
         */
        @Override
        public void run() {
            // sampleReady is set every second whatever the speed, which opens the scan callback to
            // one packet per tick.
            EllipticabLastBleActivity.this.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // 标记数据采样就绪，用于步数统计
                    EllipticabLastBleActivity.this.sampleReady = true;
                    // 只有当速度大于0.0时才更新时间
                    if (!EllipticabLastBleActivity.this.speedText.equals("0.0")) {
                        // 计时器增加
                        EllipticabLastBleActivity.this.tickCount++;
                        // 前3秒的步数基线处理
                        if (EllipticabLastBleActivity.this.tickCount <= 3 && EllipticabLastBleActivity.this.stepCount > 12L) {
                            // During the first three counted ticks, a count above 12 is folded
                            // into the baseline. For example, a raw count of 500 with baseCount 0
                            // gives baseCount 500 and stepCount 0, and a later raw 503 shows as 3.
                            // The clock then shows tickCount split into minutes and seconds, so 75
                            // ticks give 1 and 15.
                            EllipticabLastBleActivity.this.baseCount += EllipticabLastBleActivity.this.stepCount;
                            EllipticabLastBleActivity.this.stepCount = 0L;
                        }
                        // 更新时间显示，格式：分钟:秒
                        EllipticabLastBleActivity.this.setTimeText(AppUtils.padLong(EllipticabLastBleActivity.this.tickCount / 60) + ":" + AppUtils.padInt(EllipticabLastBleActivity.this.tickCount % 60));
                    }
                }
            });
        }
    }
}
