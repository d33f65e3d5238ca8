/*
 * Runs a live stepper workout screen that reads the exercise machine from BLE advertisement
 * packets and a heart-rate monitor through a bound GATT service. Scanning starts on create, and
 * each packet from the saved stepper address is posted to the UI thread, checksummed, and turned
 * into laps, speed, distance and calories at most once per one-second timer tick. The start button
 * switches mode between idle and recording. finishRecording ends a session, uploads it when
 * distance, time and average speed pass their checks, and resets the counters. Heart rate arrives
 * as broadcasts from HeartBluetoothService and is shown as text, while a 200 ms poller keeps
 * asking that service for RSSI.
 */
package com.android.dk.simple.activity;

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
import android.content.pm.PackageManager;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.text.SpannableString;
import android.text.Spanned;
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
import com.android.dk.simple.bean.BicycleUploadBean;
import com.android.dk.simple.ble.HeartBluetoothService;

import bluetooth.ByteUtils;
import gatt.HeartGattUuids;

import app.database.SettingsStore;

import app.dialog.AlertDialogHelper;

import notification.NotificationHelper;

import sport.BicycleUploader;

import java.lang.reflect.Field;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import app.util.ClickGuard;
import app.util.DateUtils;
import app.util.DebugLog;
import app.util.AppUtils;

@SuppressLint("NewApi")
public class StepperLastBleActivity extends BaseAppcompatActivity
        implements View.OnClickListener {

    /**
     * Formats speed with one decimal place, so 2.88 becomes "2.9"; a speed of 0 formats to "0.0",
     * which is the exact text the timer task treats as standing still.
     */
    DecimalFormat decimalFormat = new DecimalFormat("#####0.0");
    ImageView iv_status;
    ImageView iv_nav;
    /**
     * Kilometres with two decimals as last computed from a packet; finishRecording parses it as a
     * double, so it must stay numeric text.
     */
    String distanceText = "0.00";// 距离
    String calorieText = "0";// 卡路里
    String heartRateText = "0";
    String stepText = "0";
    public String heartAddress = "";
    public String startTime = null;

    private TextView rpmView;
    private TextView lapCountView;
    private TextView distanceView;
    private TextView calorieView;
    private TextView timeView;
    private TextView heartRateView;
    private TextView hiddenView;
    private Typeface typeface;
    /**
     * Map keys for the name and UUID entries built while walking the discovered GATT services.
     */
    private final String nameKey = "NAME";
    private final String uuidKey = "UUID";

    private TextView toggleButton;
    
    /**
     * Static, so the bound service reference is shared across instances; serviceConnection sets it
     * on bind, and it is cleared on unbind and in destoryHeartBlueToothService.
     */
    public static HeartBluetoothService heartService;
    String speedText = "0.0";
    long runStartCount = 0;
    long lapCount = 0;
    long prevLapCount = 0;
    /**
     * Lap reading captured during the first three counted seconds and subtracted from every later
     * reading, so a session counts from zero even if the machine's counter was already running.
     */
    long startLapCount = 0;
    /**
     * Seconds of recorded movement; the timer task increments it only while speedText is not
     * "0.0", and the time display is derived from it.
     */
    int tickCount;
    public boolean gattConnected = false;

    /**
     * 0 means idle and 1 means a session is recording; packets update the counters only while this
     * is 1.
     */
    int mode = 0;// 未运行
    /**
     * Set by finishRecording and cleared on start or by a packet whose byte 17 is below 79; while
     * set, a matching packet does not switch the icon to the sync image.
     */
    boolean stopped = false;

    private Timer recordTimer;
    private RecordTimerTask recordTask;

    /**
     * Every timer tick sets this, and the first packet that passes the checksum clears it, which
     * limits counter updates to one per second. Packets that fail the checksum leave it set, so
     * the next packet in the same tick is tried.
     */
    boolean sampleTick = false;

    public BluetoothAdapter bluetoothAdapter;
    /**
     * Stepper address from SettingsStore; scan results from any other device are ignored.
     */
    public String scanAddress;// 扫描设备的address
    /**
     * Set by the first packet from the stepper and cleared by finishRecording; the start button
     * refuses to start while it is false.
     */
    public boolean deviceFound = false;
    public Handler handler = new Handler();

    @SuppressLint("NewApi")
    @TargetApi(18)
    private void displayHeartGattServices(List<BluetoothGattService> gattServices) {
        // Called from the services-discovered broadcast; a null list leaves the chosen
        // characteristics unchanged.
        if (gattServices == null)
            return;
        String uuid = null;
        String serviceName = null;
        String characteristicName = null;
        String unknownServiceString = getResources().getString(R.string.hrm_monitor_name);
        String unknownCharaString = getResources().getString(R.string.unknown_name);
        ArrayList<HashMap<String, String>> gattServiceData = new ArrayList<HashMap<String, String>>();
        ArrayList<ArrayList<HashMap<String, String>>> gattCharacteristicData = new ArrayList<ArrayList<HashMap<String, String>>>();
        // Replaced on every discovery, so it reflects only the latest service set.
        gattCharacteristicLists = new ArrayList<ArrayList<BluetoothGattCharacteristic>>();

        for (BluetoothGattService gattService : gattServices) {
            HashMap<String, String> currentServiceData = new HashMap<String, String>();
            uuid = gattService.getUuid().toString();
            serviceName = HeartGattUuids.lookup(uuid, unknownServiceString);
            currentServiceData.put(nameKey, serviceName);
            currentServiceData.put(uuidKey, uuid);
            gattServiceData.add(currentServiceData);

            ArrayList<HashMap<String, String>> gattCharacteristicGroupData = new ArrayList<HashMap<String, String>>();
            List<BluetoothGattCharacteristic> gattCharacteristics = gattService.getCharacteristics();
            ArrayList<BluetoothGattCharacteristic> charas = new ArrayList<BluetoothGattCharacteristic>();

            for (final BluetoothGattCharacteristic gattCharacteristic : gattCharacteristics) {
                charas.add(gattCharacteristic);
                HashMap<String, String> currentCharaData = new HashMap<String, String>();
                uuid = gattCharacteristic.getUuid().toString();
                characteristicName = HeartGattUuids.lookup(uuid, unknownCharaString);
                currentCharaData.put(nameKey, characteristicName);
                currentCharaData.put(uuidKey, uuid);
                gattCharacteristicGroupData.add(currentCharaData);

                int charaProp = gattCharacteristic.getProperties();

                // Keeps only a notify-capable characteristic whose UUID matches NOTIFY_UUID,
                // compared case-insensitively. Notifications on it are enabled through the shared
                // service so that heart-rate values start arriving as broadcasts.
                if ((charaProp & BluetoothGattCharacteristic.PROPERTY_NOTIFY) > 0) {
                    if (gattCharacteristic.getUuid().toString().compareToIgnoreCase(HeartGattUuids.NOTIFY_UUID) == 0) {
                        notifyCharacteristic = gattCharacteristic;
                        heartService.setNotification(gattCharacteristic, true);
                    }
                }
                // Either write property qualifies. The match against WRITE_UUID is also
                // case-insensitive, and a later match overwrites an earlier one.
                if ((charaProp & BluetoothGattCharacteristic.PROPERTY_WRITE) > 0
                        || (charaProp & BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE) > 0) {
                    if (gattCharacteristic.getUuid().toString().compareToIgnoreCase(HeartGattUuids.WRITE_UUID) == 0) {
                        writeCharacteristic = gattCharacteristic;
                    }
                }
            }
            gattCharacteristicLists.add(charas);
            gattCharacteristicData.add(gattCharacteristicGroupData);
        }
    }

    /**
     * Stamps a provisional start time and starts the one-second RecordTimerTask, whose first run
     * is immediate. The timer runs for the activity's whole life, not only during a session, and
     * onDestroy cancels it.
     */
    private void earphoneSportTime() {
        startTime = DateUtils.getCurrentDateTime();
        recordTimer = new Timer();
        recordTask = new RecordTimerTask();
        recordTimer.schedule(recordTask, 0, 1000);
    }

    /**
     * These action strings must match the ones tested in gattReceiver, or the matching branch
     * never runs.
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
     * Zeros every counter and puts placeholder text back in each view; heart rate shows "-" until
     * a new reading arrives.
     */
    private void resetDisplay() {
        startLapCount = 0;
        tickCount = 0;
        runStartCount = 0;
        lapCount = 0;
        prevLapCount = 0;
        calorieText = "0";
        lapCountView.setText("0");
        setTime("00:00");
        setCalories("0");
        setDistance("0.00");
        setRpm("0");
        setHeartRate("-");
        distanceText = "0.00";
    }

    private void initHeartBLE() {
        // The address is read before binding because onServiceConnected connects to it as soon as
        // the service is bound.
        heartAddress = SettingsStore.getInstance().getHeartBleAdress();
        Intent gattServiceIntent = new Intent(StepperLastBleActivity.this, HeartBluetoothService.class);
        bindService(gattServiceIntent, serviceConnection, BIND_AUTO_CREATE);
        handler.postDelayed(heartPoller, 200);
        registerReceiver(gattReceiver, heartIntentFilter());
    }

    private void clearUploadSession() {
        // The notification is only shown when the float-ball setting is on, so hiding it is
        // limited to that case as well.
        if (SettingsStore.getInstance().isFloatBallStatus()) {
            NotificationHelper.getInstance().hide();
            NotificationHelper.getInstance().updateContent("");
        }
    }

    private void initBluetooth() {
        scanAddress = SettingsStore.getInstance().getStepperBleAdress();
        try {
            // Without the BLE feature this returns before both the scan and the timer start, so no
            // packets arrive and the time never advances.
            if (!getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
                Toast.makeText(this, R.string.bluetooth_not_supported, Toast.LENGTH_SHORT).show();
                return;
            }
            bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
            // Turns the adapter on when it is off, before scanning is requested.
            if (!bluetoothAdapter.isEnabled()) {
                bluetoothAdapter.enable();
            }
            // The timer is started here whether or not a session is ever started; the start button
            // only changes mode.
            scanLeDevice(true);
            // 开启计时
            earphoneSportTime();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void initViews() {
        toggleButton = (TextView) findViewById(R.id.fragment_main_dashboard_button_start);
        hiddenView = (TextView) findViewById(R.id.textView1);
        hiddenView.setVisibility(View.GONE);
        findViewById(R.id.ble_nav_id).setOnClickListener(this);
        findViewById(R.id.ble_live_id).setOnClickListener(this);
        findViewById(R.id.img_btn_back).setOnClickListener(this);
        iv_status = (ImageView) findViewById(R.id.img_btn_dash);
        iv_nav = (ImageView) findViewById(R.id.ble_nav_id);
        iv_status.setOnClickListener(this);
        lapCountView = (TextView) findViewById(R.id.live_num);// 圈数
        timeView = (TextView) findViewById(R.id.time);// 运动时间
        distanceView = (TextView) findViewById(R.id.live_mileage);
        heartRateView = (TextView) findViewById(R.id.txv_sport_heart_rate_sub);
        heartRateView.setOnClickListener(this);
        calorieView = (TextView) findViewById(R.id.live_calorie);
        rpmView = (TextView) findViewById(R.id.live_rpm);
        toggleButton.setOnClickListener(this);
        // Loads the bundled font once and applies it to every value view.
        typeface = Typeface.createFromAsset(getAssets(), "fonts/DINCond-Bold.otf");
        lapCountView.setTypeface(typeface);
        timeView.setTypeface(typeface);
        distanceView.setTypeface(typeface);
        heartRateView.setTypeface(typeface);
        calorieView.setTypeface(typeface);
        rpmView.setTypeface(typeface);
        setTime("00:00");
        setCalories("0");
        setDistance("0.00");
        setRpm("0");
        setHeartRate("-");
    }

    /**
     * 扫描ble设备的回调
     */
    private BluetoothAdapter.LeScanCallback scanCallback = new BluetoothAdapter.LeScanCallback() {
        // onLeScan is called off the UI thread, so the work that touches views and shared fields
        // is posted with runOnUiThread.
        @Override
        public void onLeScan(final BluetoothDevice device, final int rssi, final byte[] scanRecord) {

            // Logs only the first 70 hex characters of the scan record.
            String message = "address   oooooooo   " + hexPrefix(ByteUtils.bytesToHexString(scanRecord));
            DebugLog.log(message);
            if (device != null
                    && device.getAddress().equals(scanAddress)) {
                StepperLastBleActivity.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // The first packet from the saved stepper marks the device as available,
                        // which the start button requires.
                        if (!deviceFound) {
                            deviceFound = true;

                        }
                        if (deviceFound && !stopped) {
                            iv_status.setImageResource(R.drawable.dash_sync);
                        }
                        String scanHex = ByteUtils.bytesToHexString(scanRecord);
                        if (scanHex == null) {
                            return;
                        }
                        // The hex text is split on spaces into one token per byte. Fewer than 18
                        // tokens means byte 17 is missing, so the packet is dropped.
                        String[] hexBytes = scanHex.split(" ");
                        if (hexBytes.length < 18) {
                            return;
                        }
                        // Byte 17 is read as hex. Below 79 clears stopped. At 79 or above the icon
                        // switches to no-sync, and while recording the session ends once such a
                        // packet passes the checksum.
                        int hand = Integer.valueOf(hexBytes[17], 16);
                        if (hand < 79) {
                            stopped = false;
                        } else {
                            iv_status.setImageResource(R.drawable.dash_nosync);
                        }
                        DebugLog.log("是否开始：" + SettingsStore.getInstance().isStart() + "设备地址是否是当前的：  " + hexBytes[11] + "    " + hexBytes[12] + "  " + hexBytes[13] + "   " + hexBytes[14]
                                + "   " + hexBytes[15] + "   " + hexBytes[16] + "   " + hexBytes[17] + " 里程：" + distanceText + " 速度：" + speedText + " 圈数：" + lapCount + "      " + "temp========= " + hexPrefix(scanHex));
                        // Counters change only while recording, and only on the first checksummed
                        // packet of each timer tick.
                        if (mode == 1 && sampleTick) {
                            // Bytes 11, 12 and 15 feed a checksum compared with byte 13. For
                            // example, "05", "0A" and "00" give ((5 + 10) % 7 + 10 + 0) % 256 =
                            // 11, so byte 13 must be "0B" for the packet to count.
                            int vBleValue = Integer.valueOf(hexBytes[11], 16);
                            int vSpeed = Integer.valueOf(hexBytes[12], 16);
                            int speed = Integer.valueOf(hexBytes[12], 16);
                            int vRun = Integer.valueOf(hexBytes[15], 16);

                            // 校验数据包
                            if (((vBleValue + vSpeed) % 7 + speed + vRun) % 256 == Integer.valueOf(hexBytes[13], 16)) {
                                // A valid packet with byte 17 at 79 or more ends the session
                                // through finishRecording and skips the remaining updates.
                                if (hand >= 79) {
                                    finishRecording();// 设备停止时的回调
                                    return;
                                }
                                // Bytes 15 and 16 are joined into one big-endian 16-bit hex value
                                // before the baseline is subtracted. For example, "01" and "2C"
                                // give 0x012C = 300, and with startLapCount at 20 the session
                                // shows 280 laps.
                                StepperLastBleActivity.this.lapCount = Integer.valueOf((hexBytes[15] + hexBytes[16]), 16) - startLapCount;
                                // For example, 625 laps × 1.6 / 1000 = 1.00 km.
                                double distanceDouble = lapCount * 1.6 / 1000.0;
                                int rpm = Integer.valueOf(hexBytes[12], 16);
                                // Byte 12 is read as rpm. For example, 30 rpm × 60 × 1.6 / 1000 =
                                // 2.88, shown as "2.9"; anything above 60 is capped at 60.00.
                                double speedKmh = rpm * 60 * 1.6 / 1000.0;
                                if (speedKmh > 60) {
                                    speedKmh = 60.00;
                                }
                                speedText = decimalFormat.format(speedKmh);
                                // Calories are laps divided by 7, truncated, so 50 laps give 7.
                                calorieText = (int) (lapCount / 7.0) + "";
                                distanceText = AppUtils.twoDecimalFormat.format(distanceDouble);
                                // The notification text is refreshed on every accepted packet,
                                // using the time currently shown in the time view.
                                NotificationHelper.getInstance().updateContent(getString(R.string.notification_bar2) + lapCount + "" +
                                        "\n" + getString(R.string.notification_bar_2) + rpm +
                                        "\n" + getString(R.string.notification_bar_dash2) + distanceText +
                                        "\n" + getString(R.string.notification_bar_text) + timeView.getText().toString());

                                // Readings are shown once more than two moving seconds have
                                // passed, or while the lap count is at most 10. Otherwise zeros
                                // are shown, which hides a large count taken before startLapCount
                                // is captured.
                                if (tickCount > 2 || lapCount <= 10) {// 可以显示了
                                    setCalories(calorieText);
                                    setDistance(distanceText);
                                    lapCountView.setText(lapCount + "");
                                    setRpm(rpm + "");
                                } else {
                                    lapCountView.setText("0");
                                    setCalories("0");
                                    setDistance("0.00");
                                    setRpm("0");
                                }
                                sampleTick = false;

                            }
                        }
                    }
                });
            }
        }
    };

    /**
     * Shortens hex text to its first 70 characters for logging and returns "" for null, so callers
     * can concatenate the result directly.
     */
    private static String hexPrefix(String hex) {
        if (hex == null) {
            return "";
        }
        return hex.length() > 70 ? hex.substring(0, 70) : hex;
    }

    /**
     * Does nothing when the adapter was never obtained, such as when BLE is unsupported, so
     * onDestroy can call it unconditionally.
     */
    private void scanLeDevice(boolean enable) {
        if (bluetoothAdapter == null) {
            return;
        }
        if (enable) {
            bluetoothAdapter.startLeScan(scanCallback);
        } else {
            bluetoothAdapter.stopLeScan(scanCallback);
        }
    }

    /**
     * Ends the session and always resets the counters at the end, even when nothing qualifies for
     * upload. It is called from the stop button, a stop packet, the exit dialog, a heart-rate tap
     * with no saved monitor, and onDestroy.
     */
    private void finishRecording() {
        deviceFound = false;
        iv_status.setImageResource(R.drawable.dash_nosync);
        stopped = true;
        clearUploadSession();
        mode = 0;
        toggleButton.setText(getResources().getString(R.string.start));
        toggleButton.setBackgroundResource(R.drawable.btn_orange_big);

        String timeStr = timeView.getText().toString().trim();
        String[] times = timeStr.split(":");
        // Converts the "mm:ss" text to seconds; for example, "02:30" gives 150.
        int time = Integer.valueOf(times[0]) * 60 + Integer.valueOf(times[1]);
        // An upload requires at least 0.1 km and more than 5 seconds.
        if (Double.parseDouble(distanceText) >= 0.1 && time > 5) {
            String speedEn;
            // Average speed is distance × 3600 / seconds; for example, 0.5 km in 150 s gives 12.0.
            // Above 50, a hint toast is shown instead of the upload.
            speedEn = AppUtils.oneDecimalFormat.format((Double.valueOf(distanceText) * 3600.0) / (double) time);
            double speed = (Double.valueOf(distanceText) * 3600.0) / (double) time;
            if (speed > 50) {
                String text = getResources().getString(R.string.hint_calories);
                AppUtils.showToastThrottled(text);
            } else {
                // The last field is laps per minute; for example, 300 laps in 150 s give 300 / 150
                // × 60 = 120.
                BicycleUploader.upload(new BicycleUploadBean("00", distanceText, calorieText, lapCount + "", time + "", DateUtils.dateTimeToUtc(startTime), DateUtils.dateTimeToUtc(DateUtils.getCurrentDateTime()), "6", speedEn, "", (int) (1 * lapCount / (float) time * 60) + ""));
            }

        } else if (Double.parseDouble(distanceText) > 0 && Double.parseDouble(distanceText) < 0.1 && time > 0 && time < 5) {// 运动距离不够
            // A non-zero distance under 0.1 km over 1 to 4 seconds only shows a hint. Other
            // sessions that do not qualify end without any message.
            String text = getResources().getString(R.string.hint_time);
            AppUtils.showToastThrottled(text);
        }
        resetDisplay();
    }

    /**
     * Runs on the Timer thread each second and switches to the UI thread, so its writes to
     * sampleTick, tickCount, startLapCount and the time view happen on the same thread as the scan
     * handler's reads.
     */
    private class RecordTimerTask extends TimerTask {

        @Override
        public void run() {
            StepperLastBleActivity.this.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    sampleTick = true;
                    // Time only advances while the last computed speed is non-zero, so pauses are
                    // not counted.
                    if (!speedText.equals("0.0")) {
                        tickCount++;// 开始计时

                        // During the first three counted seconds, a lap count above 12 is taken as
                        // the baseline offset.
                        if (tickCount <= 3) {
                            if (lapCount > 12) {
                                startLapCount = lapCount;
                            }
                        }
                        // Splits the seconds into minutes and seconds; for example, 135 gives 2
                        // and 15.
                        setTime(AppUtils.padLong(tickCount / 60) + ":"
                                + AppUtils.padInt(tickCount % 60));
                    }
                }
            });
        }

    }

    /**
     * Shows the ongoing notification with zeroed content, but only when the float-ball setting is
     * on.
     */
    private void startMonitoring() {
        if (SettingsStore.getInstance().isFloatBallStatus()) {
            NotificationHelper.getInstance().show(StepperLastBleActivity.this);
            NotificationHelper.getInstance().updateContent(getString(2131493118) + "0.0" + "\n" + getString(R.string.notification_bar_dash2) + "0.0" + "\n" + getString(R.string.notification_bar_text) + "00:00");
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.fragment_main_dashboard_button_start:
                // ClickGuard rejects rapid repeat taps, and a rejected tap shows a please-wait
                // toast.
                if (!ClickGuard.isFastClick()) {
                    // While recording, the same button stops and finishes the session.
                    if (mode != 0) {// 运动状态变为停止
                        finishRecording();
                        break;
                    }
                    stopped = false;
                    if (!deviceFound) {
                        String text = getResources().getString(R.string.no_device_connected);
                        AppUtils.showToastThrottled(text);
                        break;
                    }
                    toggleButton.setText(getResources().getString(R.string.stop));
                    toggleButton.setBackgroundResource(R.drawable.btn_orange_big_running);
                    // tickCount is reset so the time starts at zero, and startTime replaces the
                    // one set when the timer started.
                    tickCount = 0;
                    startTime = DateUtils.getCurrentDateTime();
                    mode = 1;
                    startMonitoring();
                } else {
                    String text = getResources().getString(R.string.please_click_later);
                    AppUtils.showToastThrottled(text);
                }
                break;
            case R.id.ble_live_id:
                startActivity(new Intent(this, LiveActivity.class));
                break;
            case R.id.ble_nav_id:
                startActivity(new Intent(this, NavigationActivity.class));
                break;
            case R.id.img_btn_back:
                // Back during a recording asks for confirmation first; otherwise the screen closes
                // at once.
                if (mode == 1) {
                    showExitDialog();
                } else {
                    finish();
                }
                break;
            case R.id.txv_sport_heart_rate_sub:
                String storedHeartAddress = SettingsStore.getInstance().getHeartBleAdress();
                // With no saved heart monitor, the session is finished and the user is sent to
                // MallActivity. Otherwise the tap reconnects to the saved monitor.
                if (storedHeartAddress.equals("")) {
                    finishRecording();
                    startActivity(new Intent(this, MallActivity.class));
                    finish();
                    return;
                }
                // Falls through into default, which only breaks.
                connectHeartDevice();
            default:
                break;
        }
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // requestWindowFeature must come before setContentView, so the window flags are set first.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON, WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.activity_stepper_sport_loading);
        // 隐藏虚拟按键
        AppUtils.hideNavigationBar(this);
        // Views are set up before initBluetooth because the timer and the scan callback it starts
        // both write to them.
        initViews();
        initBluetooth();
        initHeartBLE();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Stops the timer, the poller and the scan before finishing the session, which may upload,
        // and then tears down the heart service.
        if (recordTimer != null) {
            recordTimer.cancel();
            recordTimer = null;
        }
        if (recordTask != null) {
            recordTask.cancel();
            recordTask = null;
        }
        handler.removeCallbacks(heartPoller);
        scanLeDevice(false);
        finishRecording();
        destoryHeartBlueToothService();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The hardware back key follows the same rule as the on-screen back button and is always
        // consumed.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (mode == 1) {// 弹出对话框取消后台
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

    @Override
    public void onResume() {
        super.onResume();
        // Restores the button label after returning and shows the notification again if it was
        // showing.
        if (mode == 1) {
            toggleButton.setText(getResources().getString(R.string.stop));
            if (NotificationHelper.getInstance().showing) {
                startMonitoring();
            }
        } else {
            toggleButton.setText(getResources().getString(R.string.start));
            clearUploadSession();
        }
    }

    /*返回弹窗*/
    public void showExitDialog() {
        // Confirming finishes the session, hides the notification and closes the screen.
        new AlertDialogHelper(this, "", getString(R.string.exit_stepper_sport),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        finishRecording();
                        clearUploadSession();
                        finish();
                    }
                },

                //取消对话框业务
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        try {
                            // Cancel sets the dialog's inherited mShowing field to true through
                            // reflection; any failure is only printed.
                            Field field = dialog.getClass()
                                    .getSuperclass().getDeclaredField(
                                            "mShowing");
                            field.setAccessible(true);
                            // 将mShowing变量设为true，使对话框可以正常关闭
                            field.set(dialog, true);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }).show();
    }

    /**
     * Every value view uses 25dip text, since the second AbsoluteSizeSpan argument selects dip
     * units.
     */
    public void setHeartRate(String text) {
        SpannableString ss = new SpannableString(text);
        ss.setSpan(new AbsoluteSizeSpan(25, true), 0, ss.length(), Spanned.SPAN_INCLUSIVE_INCLUSIVE);
        heartRateView.setText(ss);
    }

    public void setDistance(String text) {
        // The number is 25dip and the trailing "km" is 15dip; for example, "1.25" becomes
        // "1.25km".
        SpannableString ss = new SpannableString(text + "km");
        ss.setSpan(new AbsoluteSizeSpan(25, true), 0, ss.length() - 2, Spanned.SPAN_INCLUSIVE_INCLUSIVE);
        ss.setSpan(new AbsoluteSizeSpan(15, true), ss.length() - 2, ss.length(), Spanned.SPAN_EXCLUSIVE_INCLUSIVE);
        distanceView.setText(ss);
    }

    public void setCalories(String text) {
        // Same layout as distance, with the last four characters "kcal" drawn at 15dip.
        SpannableString ss = new SpannableString(text + "kcal");
        ss.setSpan(new AbsoluteSizeSpan(25, true), 0, ss.length() - 4, Spanned.SPAN_INCLUSIVE_INCLUSIVE);
        ss.setSpan(new AbsoluteSizeSpan(15, true), ss.length() - 4, ss.length(), Spanned.SPAN_EXCLUSIVE_INCLUSIVE);
        calorieView.setText(ss);
    }

    public void setRpm(String text) {
        text = AppUtils.padToThreeDigits(text);
        SpannableString ss = new SpannableString(text);
        ss.setSpan(new AbsoluteSizeSpan(25, true), 0, ss.length(), Spanned.SPAN_INCLUSIVE_INCLUSIVE);
        rpmView.setText(ss);
    }

    public void setTime(String text) {
        SpannableString ss = new SpannableString(text);
        ss.setSpan(new AbsoluteSizeSpan(25, true), 0, ss.length(), Spanned.SPAN_INCLUSIVE_INCLUSIVE);
        timeView.setText(ss);
    }

    /* 心跳服务 */
    private BluetoothGattCharacteristic notifyCharacteristic;
    /**
     * Write characteristic kept from the latest service discovery.
     */
    private BluetoothGattCharacteristic writeCharacteristic;

    /**
     * Characteristics grouped per service, rebuilt on every discovery.
     */
    private ArrayList<ArrayList<BluetoothGattCharacteristic>> gattCharacteristicLists = new ArrayList<ArrayList<BluetoothGattCharacteristic>>();

    /**
     * Last parsed heart rate; it stays -1 until the first reading.
     */
    int heartRate = -1;

    /**
     * Reschedules itself every 200 ms for the activity's whole life and asks the bound service to
     * read RSSI; onDestroy removes it.
     */
    Runnable heartPoller = new Runnable() {
        @Override
        public void run() {
            if (StepperLastBleActivity.heartService != null) {
                StepperLastBleActivity.heartService.readRssi();
            }
            handler.postDelayed(heartPoller, 200);
        }

    };

    // 绑定心率服务后连接设备
    private ServiceConnection serviceConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName componentName, IBinder service) {
            // The binder must be the HeartBinder from HeartBluetoothService, and initialize runs
            // before connect.
            StepperLastBleActivity.heartService = ((HeartBluetoothService.HeartBinder) service).getService();
            StepperLastBleActivity.heartService.initialize();

            if (heartAddress != null)
                StepperLastBleActivity.heartService.connect(heartAddress);

        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            // Clearing the reference makes the poller skip RSSI reads until the service is bound
            // again.
            StepperLastBleActivity.heartService = null;
        }

    };

    // 设备连接或关闭或错误时接收通知的处理程序。
    private BroadcastReceiver gattReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // These action strings must match those registered in heartIntentFilter.
            final String action = intent.getAction();
            if ("com.bluetooth.yej.heart.ACTION_GATT_CONNECTED"
                    .equals(action)) {
                gattConnected = true;

            } else if ("com.bluetooth.yej.heart.ACTION_GATT_DISCONNECTED"
                    .equals(action)) {
                gattConnected = false;

            } else if ("com.bluetooth.yej.heart.ACTION_GATT_SERVICES_DISCOVERED"
                    .equals(action)) {
                // 显示所有支持的GATT服务
                try {
                    // Exceptions are caught here, for example when heartService is null.
                    displayHeartGattServices(StepperLastBleActivity.heartService.getServices());
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else if ("com.bluetooth.yej.heart.ACTION_DATA_AVAILABLE"
                    .equals(action)) {

                // A data broadcast also marks the monitor as connected.
                gattConnected = true;
                String value = intent
                        .getStringExtra("com.bluetooth.yej.heart.EXTRA_DATA");
                // The trimmed extra is parsed as a decimal integer into heartRate and shown as
                // text.
                value = value.trim();
                heartRate = Integer.parseInt(value);
                setHeartRate(value);
            }
        }
    };

    /**
     * Connects to the saved heart address through the shared service; exceptions, such as when the
     * service is not yet bound, are only printed.
     */
    public void connectHeartDevice() {
        try {
            if (heartAddress != null) {
                heartService.connect(heartAddress);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void unConnectHeartDevice() {
        try {
            if (heartService != null) {
                heartService.disconnect();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Disconnects, unregisters the receiver and unbinds, in that order. An exception at any step
     * skips the remaining steps, including clearing the fields.
     */
    public void destoryHeartBlueToothService() {
        try {
            unConnectHeartDevice();
            unregisterReceiver(gattReceiver);
            unbindService(serviceConnection);
            heartService = null;
            heartAddress = null;
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

}
