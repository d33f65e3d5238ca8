/*
 * Runs a treadmill workout screen over Bluetooth LE. It binds a treadmill GATT service and a
 * heart-rate GATT service, and listens through two receivers for the broadcasts each service
 * sends. When services are discovered it picks the notify and write characteristics. sendCommand
 * turns space-separated hex strings into bytes for the write characteristic, and dataProcess turns
 * notifications of at least 20 hex tokens into steps, distance, speed and heart rate. A start
 * countdown leads to startWorkout, which sets isStart and runs a one-second timer for time and
 * calories. stopAndUpload uploads a summary when its thresholds are met, then resetSession clears
 * the counters.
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
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.AbsoluteSizeSpan;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.ScaleAnimation;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.Nullable;

import com.android.dk.simple.BaseAppcompatActivity;
import com.android.dk.simple.R;
import com.android.dk.simple.bean.BicycleUploadBean;
import com.android.dk.simple.ble.BicycleBluetoothService;
import com.android.dk.simple.ble.HeartBluetoothService;

import app.database.SettingsStore;
import app.database.SportDataDao;
import app.dialog.AlertDialogHelper;
import notification.NotificationHelper;
import gatt.BicycleUuidNames;
import gatt.HeartGattUuids;
import sport.BicycleUploader;
import app.util.AppUtils;
import app.util.ClickGuard;
import android.os.CountDownTimer;
import app.util.DateUtils;
import app.util.DebugLog;
import app.util.NumberBaseUtils;

import java.lang.reflect.Field;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

/**
 * 跑步机  蓝牙处理
 *
 */
@SuppressLint("NewApi")
public class TreadmillEleBleActivity extends BaseAppcompatActivity implements
		View.OnClickListener {

	// =====================普通数据==================
	private TextView startBtn;// 开始按钮
	private TextView statusText;// 连接状态文字
	/**
	 * Read from SettingsStore in initBicycleBLE and used by the service connection and by
	 * connectDevice. destroyBicycleService sets it to null, so connectDevice stops trying to
	 * reconnect after teardown.
	 */
	public String bicycleAddress;// 设备地址
	public BluetoothAdapter bluetoothAdapter;
	// 改变通知
	private BluetoothGattCharacteristic notifyCharacteristic;
	// 设置指令
	private BluetoothGattCharacteristic commandCharacteristic;
	// 连接状态图标
	ImageView connectImg;
	// 导航按钮
	ImageView navButton;
	// =============速度、距离、卡路里、时间、心率=================
	// 速度 距离 时间 卡路里 心率
	private TextView speedText;
	private TextView distanceText;
	TextView timeText;
	TextView caloriesText;
	private TextView heartRateText;
	/**
	 * Holds the distance in kilometres as a two-decimal string. stopAndUpload parses it back with
	 * Double.parseDouble, so it must stay a plain decimal number such as "0.18".
	 */
	private String distanceValue = "0.00";

	TextView levelText;
	TextView testLevelText;

	TextView stopBtn;// 停止
	TextView finishBtn;// 结束
	private View countdownOverlay;// 倒计时界面
	private View countdownView;// 倒计时圆圈
	private TextView countdownText;// 倒计时文字

	private Timer sportTimer;// 运动计时器
	private SportTimerTask sportTimerTask;// 运动计时器任务
	private CountDownTimer countdownTimer;// 倒计时计时器

	private Typeface digitTypeface;// 字体

	/**
	 * Goes up by one on each SportTimerTask tick on the UI thread. startWorkout and resetSession
	 * set it back to zero.
	 */
	private int elapsedSeconds;// 运动时间
	/**
	 * Adds up fractional kilocalories. Only the whole-number text in caloriesValue is shown and
	 * uploaded.
	 */
	double mCalories;// 卡路里

	private SportDataDao sportSession;

	ScaleAnimation pulseInAnimation;// 放大动画
	ScaleAnimation pulseOutAnimation;// 缩小动画

	/**
	 * Speed in km/h. Each parsed notification overwrites it, the speed buttons nudge it by 0.1,
	 * and the timer uses it for the calorie rate.
	 */
	double currentSpeed;// 当前速度
	private double defaultSpeed = 60.0;

	DecimalFormat speedFormat = new DecimalFormat("#####0.0");// 速度格式

	String caloriesValue = "0";
	String heartRateValue = "0";
	String testLevelValue = "0";
	long mSteps = 0;
	long currentSteps=0;
	long lastTime = 0;
	public String startTime = null;
	// =========蓝牙功能===================
	private ArrayList<ArrayList<BluetoothGattCharacteristic>> bicycleCharacteristics = new ArrayList<ArrayList<BluetoothGattCharacteristic>>();
	/**
	 * Map keys for the name/UUID pairs built while walking the discovered services.
	 */
	private final String NAME = "NAME";
	private final String UUID = "UUID";

	/**
	 * Gates sendCommand and the start button. The receiver sets it on connect and on every data
	 * broadcast, and clears it on disconnect.
	 */
	public boolean bicycleConnected = false;// 设备连接
	final String KEY_SWITCH = "04";
	/**
	 * Command strings are two-digit hex bytes separated by single spaces, the format that
	 * sendCommand parses in its non-hex branch.
	 */
	public final String startRunning = "A5 55 01 5A";// 开始运动
	public final String askStatus = "15 55 03 55";
	String streatCmd = "00";
	String huifuCmd = "";
	/**
	 * 1 while a workout runs (set by startWorkout, cleared by stopAndUpload), 0 otherwise. It
	 * routes notifications to dataProcess and enables the level and speed buttons and the exit
	 * confirmation.
	 */
	int isStart = 0;

	/**
	 * Selects sendCommand's branch. False parses hex pairs; true writes the string's own bytes.
	 */
	boolean isHex = false;
	/**
	 * Upper bound for the level buttons; the lower bound is 0.
	 */
	int maxlevel = 15;// 阻力等级
	int level = 0;
	/**
	 * Upper bound for the speed-up button, in km/h.
	 */
	double maxSpeed = 18;// 最大速度

	// ==================Ble=================
	public static BicycleBluetoothService bicycleService;
	public static HeartBluetoothService heartService;
	/**
	 * Created in initBicycleBLE. initHeartBLE and onDestroy use it, so initBicycleBLE must run
	 * first.
	 */
	public Handler handler;

	private ServiceConnection bicycleConnection = new ServiceConnection() {

		@Override
		public void onServiceConnected(ComponentName componentName,
									   IBinder service) {
			bicycleService = ((BicycleBluetoothService.BicycleBinder) service)
					.getService();
			// initialize runs before connect so that the service is prepared when the GATT
			// connection starts with the stored address.
			bicycleService.initialize();
			bicycleService.connect(bicycleAddress);
		}

		@Override
		public void onServiceDisconnected(ComponentName componentName) {
			bicycleService = null;
		}
	};

	/**
	 * Handles the four treadmill actions registered by makeGattUpdateIntentFilter, and runs on the
	 * main thread, so it may touch views directly.
	 */
	private BroadcastReceiver bicycleReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();
			if ("com.ant.bluetooth.bicycle.ACTION_GATT_CONNECTED".equals(action)) {
				bicycleConnected = true;
				// Shows the connected icon; the disconnect branch below sets the other image.
				connectImg.setImageResource(2131165412);
				statusText.setText("");
				// The status request reaches the device only if commandCharacteristic was already
				// found. On a first connect, discovery usually has not happened yet.
				sendCommand(askStatus);

			} else if ("com.ant.bluetooth.bicycle.ACTION_GATT_DISCONNECTED"
					.equals(action)) {
				// The flag is cleared before stopAndUpload, so the askStatus that stopAndUpload
				// sends is skipped by sendCommand.
				bicycleConnected = false;
				statusText.setText(getResources().getString(2131492930));
				connectImg.setImageResource(2131165420);
				stopAndUpload();
				try {
					BluetoothManager bluetoothManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
					bluetoothAdapter = bluetoothManager.getAdapter();
					// 确保蓝牙在设备上可用并已启用。
					if (!bluetoothAdapter.isEnabled()) {
						bluetoothAdapter.enable();
					}
				} catch (Exception e) {
					e.printStackTrace();
				}

			} else if ("com.ant.bluetooth.bicycle.ACTION_GATT_SERVICES_DISCOVERED"
					.equals(action)) {
				try {
					// If bicycleService is null at this point, the exception is caught and no
					// characteristic is recorded.
					displayGattServices(bicycleService.getServices());
				} catch (Exception e) {
					e.printStackTrace();
				}
			} else if ("com.ant.bluetooth.bicycle.ACTION_DATA_AVAILABLE"
					.equals(action)) {

				bicycleConnected = true;
				// While idle, every notification triggers another status request, so the device
				// keeps reporting until the workout starts.
				if (isStart == 1) {
					dataProcess(intent);
				} else {
					sendCommand(askStatus);
				}

			}
		}
	};
	double temp2 = 0;

	/**
	 * 数据处理
	 *
	 * @param intent
	 *            上发数据
	 */
	private void dataProcess(Intent intent) {
		// Parses one treadmill notification, whose extra holds space-separated hex bytes. It
		// updates the speed, distance and heart-rate views and the floating notification. Frames
		// with fewer than 20 tokens only take part in the status handshake.
		String backValue = intent
				.getStringExtra("com.ant.bluetooth.bicycle.EXTRA_DATA");
		DebugLog.log("WWWWWWQQQ   " + backValue);

		String cmds[] = backValue.split(" ");

		// isSendCmd is set by sendCommand after an askStatus request. It stays set, re-sending
		// askStatus, until a reply echoes the askStatus text or reports fewer than 100 steps.
		if (isSendCmd) {
			if (cmds.length >= 20) {
				mSteps = Long.parseLong(NumberBaseUtils.convertToDecimal(cmds[6] + cmds[7]
						+ cmds[8] + cmds[9], 16));
			}

			if(backValue.contains(askStatus)){
				isSendCmd=false;
			}else{
				if(mSteps<100){
					isSendCmd=false;
				}else{
					// Re-sending askStatus sets isSendCmd to true again inside sendCommand, so the
					// handshake continues on the next frame.
					sendCommand(askStatus);
				}
			}
		}
		// Short frames carry no workout data and are dropped here.
		if (cmds.length < 20)
			return;
		// Tokens 6 to 9 are joined into one hex number of steps. For example "00 00 03 E8" gives
		// 0x3E8 = 1000 steps.
		mSteps = Long.parseLong(NumberBaseUtils.convertToDecimal(cmds[6] + cmds[7]
				+ cmds[8] + cmds[9], 16));
		// Each step counts as 0.18 m, so 1000 steps give 1000 × 0.18 / 1000 = 0.18 km.
		double totalDistance = mSteps * 0.18 / 1000;//公里

		// Tokens 2 and 3 are read as steps per minute. For example "00 64" = 100 gives 100 × 60 ×
		// 0.18 / 1000 = 1.08 km/h.
		currentSpeed = Double.parseDouble(NumberBaseUtils.convertToDecimal(cmds[2] + cmds[3], 16))
				* 60 * 0.18 / 1000;// 速度
		// Parsed speeds are capped at 20 km/h before display and before the calorie timer uses
		// them.
		if (currentSpeed > 20) {
			currentSpeed = 20;
		}
		String speed = speedFormat.format(currentSpeed);// 速度转换为字符

		distanceValue = AppUtils.twoDecimalFormat.format(totalDistance);

		speedText.setText("" + speed);
		setDistanceText(distanceValue);

		// Token 11 supplies the heart rate only while no heart-rate strap is connected; a strap
		// reading takes priority.
		if (!heartConnected) {
			heartRate = Integer.parseInt(NumberBaseUtils.convertToDecimal(cmds[11], 16));
			setHeartRateText(NumberBaseUtils.convertToDecimal(cmds[11], 16));
		}

		// Keeps the floating notification in step with speed, distance and the current time text.
		NotificationHelper
				.getInstance()
				.updateContent(getString(2131493118)+speed
						+ "\n" + getString(2131493113)
						+ distanceValue
						+ "\n"
						+ getString(2131493122)
						+ timeText.getText().toString());

	}

	/**
	 * Walks the discovered treadmill services. It enables notifications on the characteristic
	 * whose UUID matches either notify UUID, and stores the write-capable one that matches either
	 * write UUID as commandCharacteristic. If several characteristics match, the last one seen
	 * wins. A null list leaves the earlier state untouched.
	 */
	@SuppressLint("NewApi")
	@TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
	private void displayGattServices(List<BluetoothGattService> gattServices) {
		if (gattServices == null)
			return;
		String uuid = null;
		String mUnknownServiceString = getResources().getString(
				2131493630);
		String mUnknownCharaString = getResources().getString(
				2131493628);
		ArrayList<HashMap<String, String>> gattServiceData = new ArrayList<HashMap<String, String>>();
		ArrayList<ArrayList<HashMap<String, String>>> gattCharacteristicData = new ArrayList<ArrayList<HashMap<String, String>>>();
		// Replaced rather than cleared, so a later discovery does not mix with earlier results.
		bicycleCharacteristics = new ArrayList<ArrayList<BluetoothGattCharacteristic>>();

		// Loops through available GATT Services.
		for (BluetoothGattService gattService : gattServices) {
			HashMap<String, String> currentServiceData = new HashMap<String, String>();
			uuid = gattService.getUuid().toString();
			currentServiceData.put(NAME,
					BicycleUuidNames.lookup(uuid, mUnknownServiceString));
			currentServiceData.put(UUID, uuid);
			gattServiceData.add(currentServiceData);

			ArrayList<HashMap<String, String>> gattCharacteristicGroupData = new ArrayList<HashMap<String, String>>();
			List<BluetoothGattCharacteristic> gattCharacteristics = gattService
					.getCharacteristics();
			ArrayList<BluetoothGattCharacteristic> charas = new ArrayList<BluetoothGattCharacteristic>();

			// Loops through available Characteristics.
			for (BluetoothGattCharacteristic gattCharacteristic : gattCharacteristics) {
				charas.add(gattCharacteristic);
				HashMap<String, String> currentCharaData = new HashMap<String, String>();
				uuid = gattCharacteristic.getUuid().toString();
				currentCharaData.put(NAME,
						BicycleUuidNames.lookup(uuid, mUnknownCharaString));
				currentCharaData.put(UUID, uuid);
				gattCharacteristicGroupData.add(currentCharaData);

				int properties = gattCharacteristic.getProperties();

				// 通知的下一个值。
				if ((properties & BluetoothGattCharacteristic.PROPERTY_NOTIFY) > 0) {
					if (gattCharacteristic
							.getUuid()
							.toString()
							.compareToIgnoreCase(BicycleUuidNames.NOTIFY_UUID) == 0
							|| gattCharacteristic
							.getUuid()
							.toString()
							.compareToIgnoreCase(
									BicycleUuidNames.NOTIFY_UUID_ALT) == 0) {
						notifyCharacteristic = gattCharacteristic;
						bicycleService.setNotification(gattCharacteristic, true);
					}
				}

				// 记录指令Characteristic
				if ((properties & BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE) > 0
						|| (properties & BluetoothGattCharacteristic.PROPERTY_WRITE) > 0) {
					// Both write with response and write without response qualify, as long as the
					// UUID matches one of the two write UUIDs.
					if (gattCharacteristic
							.getUuid()
							.toString()
							.compareToIgnoreCase(BicycleUuidNames.WRITE_UUID) == 0
							|| gattCharacteristic
							.getUuid()
							.toString()
							.compareToIgnoreCase(BicycleUuidNames.WRITE_UUID_ALT) == 0)
						commandCharacteristic = gattCharacteristic;
				}

			}
			bicycleCharacteristics.add(charas);
			gattCharacteristicData.add(gattCharacteristicGroupData);
		}
	}

	/**
	 * 运动计时
	 */
	private class SportTimerTask extends TimerTask {
		/**
		 * Fires once per second on the Timer's own thread.
		 */
		@Override
		public void run() {
			// Posted to the UI thread because the counters and views are also used by clicks and
			// receivers there.
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					// Each tick adds currentSpeed × 70.3 / 3600 kcal. At 10 km/h that is about
					// 0.195 kcal per second, or 703 kcal per hour.
					elapsedSeconds++;
					// 运动时间
					mCalories += (currentSpeed * 70.3) / 3600;// 消耗热量
					caloriesValue = AppUtils.wholeNumberFormat
							.format(mCalories);
					// 消耗热量70.3千卡/小时
					setCaloriesText(caloriesValue);
					// Formats minutes and seconds from the count. For example 125 seconds gives
					// minutes 2 and seconds 5 in the "mm:ss" text, which stopAndUpload later
					// splits on ':'.
					setTimeText(AppUtils.padLong(elapsedSeconds / 60) + ":"
							+ AppUtils.padInt(elapsedSeconds % 60));
				}
			});
		}
	}

	/**
	 * 开始运动
	 */
	private void startWorkout() {
		// Called only when the countdown animation ends. It switches the buttons to the running
		// state, starts polling and timing, and shows the floating display.
		finishBtn.setVisibility(View.GONE);
		startBtn.setVisibility(View.GONE);
		stopBtn.setVisibility(View.VISIBLE);
		elapsedSeconds = 0;
		// isStart is set before askStatus goes out, so the reply is routed to dataProcess instead
		// of triggering another poll.
		isStart = 1;
		sendCommand(askStatus);
		earphoneSportTime();
		showIdleDisplay();
	}

	//heartSection
	/** 蓝牙心跳 **/
	// 心率
	private ServiceConnection heartConnection = new ServiceConnection() {

		@Override
		public void onServiceConnected(ComponentName componentName,
									   IBinder service) {
			// Connects only when an address is stored. destoryHeartBlueToothService sets
			// heartAddress to null, which stops later connects.
			heartService = ((HeartBluetoothService.HeartBinder) service)
					.getService();
			heartService.initialize();
			if (heartAddress != null) {
				heartService.connect(heartAddress);
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName componentName) {
			heartService = null;
		}
	};

	/**
	 * 广播接收器，负责接 服务传送过来的各种消息
	 */
	private BroadcastReceiver heartReceiver = new BroadcastReceiver() {
		// Handles the four heart-rate actions registered by heartIntentFilter.
		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();
			// 接收到 客户端 的消息
			if ("com.bluetooth.yej.heart.ACTION_GATT_CONNECTED".equals(action)) {// 连接成功
				// While this flag is true, dataProcess stops using the treadmill's heart-rate
				// byte.
				heartConnected = true;

			} else if ("com.bluetooth.yej.heart.ACTION_GATT_DISCONNECTED"
					.equals(action)) {// 连接断开
				heartConnected = false;

			} else if ("com.bluetooth.yej.heart.ACTION_GATT_SERVICES_DISCOVERED"
					.equals(action)) {// 搜索蓝牙设备的GATT服务
				try {
					// The exception is caught if heartService is null at this point.
					displayHeartGattServices(heartService.getServices());
				} catch (Exception e) {
					e.printStackTrace();
				}
			} else if ("com.bluetooth.yej.heart.ACTION_DATA_AVAILABLE"
					.equals(action)) {// 接收到 蓝牙设备 的消息
				heartConnected = true;


				// The extra is trimmed and parsed as a decimal integer. Text that is not an
				// integer makes Integer.parseInt throw.
				String value = intent
						.getStringExtra("com.bluetooth.yej.heart.EXTRA_DATA").trim();
				heartRate = Integer.parseInt(value + "");

				setHeartRateText(value);

			}
		}
	};

	/**
	 * -1 until the first reading from either the strap or the treadmill frame.
	 */
	int heartRate = -1;// 心率
	private ArrayList<ArrayList<BluetoothGattCharacteristic>> heartCharacteristics = new ArrayList<ArrayList<BluetoothGattCharacteristic>>();

	// 改变通知
	private BluetoothGattCharacteristic heartNotifyCharacteristic;
	// 设置指令
	private BluetoothGattCharacteristic heartCommandCharacteristic;

	/**
	 * Set by the heart receiver on connect and on each data broadcast.
	 */
	public boolean heartConnected = false;// 心率

	/**
	 * Does the same walk as displayGattServices for the heart-rate device, but matches a single
	 * notify UUID and a single write UUID from HeartGattUuids.
	 */
	@SuppressLint("NewApi")
	@TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
	private void displayHeartGattServices(List<BluetoothGattService> gattServices) {
		if (gattServices == null)
			return;
		String uuid = null;
		String mUnknownServiceString = getResources().getString(
				2131493630);
		String mUnknownCharaString = getResources().getString(
				2131493628);
		ArrayList<HashMap<String, String>> gattServiceData = new ArrayList<HashMap<String, String>>();
		ArrayList<ArrayList<HashMap<String, String>>> gattCharacteristicData = new ArrayList<ArrayList<HashMap<String, String>>>();
		heartCharacteristics = new ArrayList<ArrayList<BluetoothGattCharacteristic>>();

		// Loops through available GATT Services.
		for (BluetoothGattService gattService : gattServices) {
			HashMap<String, String> currentServiceData = new HashMap<String, String>();
			uuid = gattService.getUuid().toString();
			currentServiceData.put(NAME,
					HeartGattUuids.lookup(uuid, mUnknownServiceString));
			currentServiceData.put(UUID, uuid);
			gattServiceData.add(currentServiceData);

			ArrayList<HashMap<String, String>> gattCharacteristicGroupData = new ArrayList<HashMap<String, String>>();
			List<BluetoothGattCharacteristic> gattCharacteristics = gattService
					.getCharacteristics();
			ArrayList<BluetoothGattCharacteristic> charas = new ArrayList<BluetoothGattCharacteristic>();

			// Loops through available Characteristics.
			for (BluetoothGattCharacteristic gattCharacteristic : gattCharacteristics) {
				charas.add(gattCharacteristic);
				HashMap<String, String> currentCharaData = new HashMap<String, String>();
				uuid = gattCharacteristic.getUuid().toString();
				currentCharaData.put(NAME,
						HeartGattUuids.lookup(uuid, mUnknownCharaString));
				currentCharaData.put(UUID, uuid);
				gattCharacteristicGroupData.add(currentCharaData);

				int properties = gattCharacteristic.getProperties();

				// 通知的下一个值。
				if ((properties & BluetoothGattCharacteristic.PROPERTY_NOTIFY) > 0) {
					// Notifications are enabled only on the characteristic that matches the
					// heart-rate notify UUID.
					if (gattCharacteristic
							.getUuid()
							.toString()
							.compareToIgnoreCase(HeartGattUuids.NOTIFY_UUID) == 0) {
						heartNotifyCharacteristic = gattCharacteristic;
						heartService.setNotification(gattCharacteristic, true);
					}
				}

				// 记录指令Characteristic
				if ((properties & BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE) > 0
						|| (properties & BluetoothGattCharacteristic.PROPERTY_WRITE) > 0) {
					if (gattCharacteristic
							.getUuid()
							.toString()
							.compareToIgnoreCase(HeartGattUuids.WRITE_UUID) == 0)
						heartCommandCharacteristic = gattCharacteristic;
				}

			}
			heartCharacteristics.add(charas);
			gattCharacteristicData.add(gattCharacteristicGroupData);
		}
	}

	/**
	 * 开始运动计时
	 */
	private void earphoneSportTime() {
		// Records the start time that stopAndUpload converts to UTC for the upload.
		startTime = DateUtils.getCurrentDateTime();
		sportTimer = new Timer();

		// A fresh Timer and task are created for each workout. resetSession cancels both, and a
		// cancelled Timer cannot be reused. The task is scheduled with no delay and repeats every
		// 1000 ms.
		sportTimerTask = new SportTimerTask();
		// 每秒执行一次
		sportTimer.schedule(sportTimerTask, 0, 1000);

	}

	/**
	 * 过滤器
	 *
	 * @return
	 */
	private IntentFilter heartIntentFilter() {
		// Lists exactly the actions whose branches heartReceiver handles.
		final IntentFilter intentFilter = new IntentFilter();
		intentFilter
				.addAction("com.bluetooth.yej.heart.ACTION_GATT_CONNECTED");// 连接成功
		intentFilter
				.addAction("com.bluetooth.yej.heart.ACTION_GATT_DISCONNECTED");// 连接断开
		intentFilter
				.addAction("com.bluetooth.yej.heart.ACTION_GATT_SERVICES_DISCOVERED");// 搜索蓝牙设备的GATT服务回调
		intentFilter.addAction("com.bluetooth.yej.heart.ACTION_DATA_AVAILABLE");// 接收到
		// 蓝牙设备
		// 的消息
		return intentFilter;
	}

	/**
	 * Reads RSSI every 200 ms by posting itself again. onDestroy removes it from the handler.
	 */
	private Runnable heartUpdater = new Runnable() {
		@Override
		public void run() {
			if (heartService != null)
				heartService.readRssi();
			handler.postDelayed(this, 200);
		}
	};

	/**
	 * Starts as an empty string, is replaced from SettingsStore in initHeartBLE, and is set to
	 * null on teardown.
	 */
	public String heartAddress = "";

	/**
	 * 初始化心率蓝牙
	 */
	private void initHeartBLE() {

		// Binds the heart service, which connects once bound, starts the RSSI poll and registers
		// the receiver. It relies on the handler that initBicycleBLE created.
		heartAddress = SettingsStore.getInstance().getHeartBleAdress();
		// Bind 心率 Service
		Intent heartIntent = new Intent(TreadmillEleBleActivity.this,
				HeartBluetoothService.class);
		bindService(heartIntent, heartConnection, Context.BIND_AUTO_CREATE);
		// 实时获取rssi
		handler.postDelayed(heartUpdater, 200);
		// registerBroadcastReceiver
		registerReceiver(heartReceiver, heartIntentFilter());
	}

	/**
	 * Intent
	 *
	 * @return intent
	 */
	private IntentFilter makeGattUpdateIntentFilter() {
		// Lists exactly the four actions whose branches bicycleReceiver handles.
		final IntentFilter intentFilter = new IntentFilter();
		intentFilter
				.addAction("com.ant.bluetooth.bicycle.ACTION_GATT_CONNECTED");
		intentFilter
				.addAction("com.ant.bluetooth.bicycle.ACTION_GATT_DISCONNECTED");
		intentFilter
				.addAction("com.ant.bluetooth.bicycle.ACTION_GATT_SERVICES_DISCOVERED");
		intentFilter.addAction("com.ant.bluetooth.bicycle.ACTION_DATA_AVAILABLE");
		return intentFilter;
	}

	/**
	 * Stops the timer and zeroes every counter and display. It runs at the end of each
	 * stopAndUpload.
	 */
	private void resetSession() {
		sendCommand(askStatus);
		// Both the Timer and its task are cancelled and set to null, so a new workout builds fresh
		// ones.
		if (sportTimer != null) {
			sportTimer.cancel();
			sportTimer = null;
		}
		if (sportTimerTask != null) {
			sportTimerTask.cancel();
			sportTimerTask = null;
		}

		elapsedSeconds = 0;// 运动时间
		currentSteps=0;
		mSteps = 0;
		lastTime = 0;
		mCalories = 0;
		caloriesValue = "0";
		speedText.setText("0.0");// 速度
		levelText.setText(0 + "");// 阻力等级
		setTimeText("00:00");
		setCaloriesText("0");
		setDistanceText("0.00");// 总里程
		setHeartRateText("-");
		// Resetting distanceValue to "0.00" means a second stopAndUpload, for example from
		// onDestroy after confirmExit, meets neither upload condition.
		distanceValue = "0.00";
	}

	// 悬浮窗开启时隐藏并清空内容
	private void clearHeartDisplay() {
		// Acts only when the floating display is enabled in settings; otherwise the notification
		// is left untouched.
		if (SettingsStore.getInstance().isFloatBallStatus()) {
			NotificationHelper.getInstance().hide();
			NotificationHelper.getInstance().updateContent("");
		}
	}

	/**
	 * Set by sendCommand when an askStatus request goes out and cleared by dataProcess when the
	 * handshake ends.
	 */
	private boolean isSendCmd = false;
	/**
	 * Reads RSSI every 200 ms by posting itself again, until onDestroy removes it.
	 */
	Runnable bicycleUpdater = new Runnable() {
		@Override
		public void run() {
			if (bicycleService != null)
				bicycleService.readRssi();
			handler.postDelayed(this, 200);
		}
	};

	/**
	 * 初始化蓝牙
	 */
	private void initBicycleBLE() {
		// Sets up the treadmill link: it reads the address, checks for BLE support, turns the
		// adapter on, binds the service and registers the receiver. The actual connect happens in
		// onServiceConnected.
		String address = SettingsStore.getInstance().getTreadmillBleAdress();
		bicycleAddress = address;
		DebugLog.log(bicycleAddress + "   #####   ");
		// Created before the BLE check, so the handler exists even if the method returns early.
		handler = new Handler();
		try {
			// Without BLE support the method toasts and returns, leaving the service unbound and
			// the receiver unregistered. destroyBicycleService later catches the exceptions this
			// causes.
			if (!getPackageManager().hasSystemFeature(
					PackageManager.FEATURE_BLUETOOTH_LE)) {
				Toast.makeText(this, 2131492941,
						Toast.LENGTH_SHORT).show();
				return;
			}

			// 初始化蓝牙适配器。
			BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
			// Requests that Bluetooth be switched on. Exceptions from the adapter calls are caught
			// by the surrounding try.
			adapter.enable();
			// 绑定服务
			Intent gattServiceIntent = new Intent(this,
					BicycleBluetoothService.class);
			// With BIND_AUTO_CREATE the service is created if needed. bicycleConnection then
			// receives the binder.
			bindService(gattServiceIntent, bicycleConnection,
					Context.BIND_AUTO_CREATE);
			handler.postDelayed(bicycleUpdater, 200);
			// registerBroadcastReceiver
			registerReceiver(bicycleReceiver, makeGattUpdateIntentFilter());

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Finds the views, wires all buttons to onClick, applies the digit font and writes the initial
	 * zero values. It must run before the receivers, because they write to these views.
	 */
	private void initViews() {

		// 初始化界面显示
		startBtn = (TextView) findViewById(R.id.tv_earphone_close_run);
		statusText = (TextView) findViewById(R.id.status);
		findViewById(R.id.btn_cancel).setOnClickListener(this);
		findViewById(R.id.iv_print_set).setOnClickListener(this);
		connectImg = (ImageView) findViewById(R.id.ic_iamge_device);
		navButton = (ImageView) findViewById(R.id.iv_print_set);
		// 连接
		connectImg.setOnClickListener(this);

		// set speed ,time ,distance ,calorie
		speedText = (TextView) findViewById(R.id.velocity);
		timeText = (TextView) findViewById(R.id.time);
		distanceText = (TextView) findViewById(R.id.distance);
		caloriesText = (TextView) findViewById(R.id.calorie);
		heartRateText = (TextView) findViewById(R.id.heart_rate);

		// 开始点击
		startBtn.setOnClickListener(this);

		// 增加阻力
		findViewById(R.id.llAddSpeed).setOnClickListener(this);
		// 减少阻力
		findViewById(R.id.lRemoveSpeed).setOnClickListener(this);

		// 增加速度
		findViewById(R.id.llAddSpeedInfo).setOnClickListener(this);
		// 减少速度
		findViewById(R.id.llRemoveSpeed).setOnClickListener(this);
		levelText = (TextView) findViewById(R.id.level);
		testLevelText=(TextView)findViewById(R.id.testLevel);

		stopBtn = (TextView) findViewById(R.id.btn_stop);
		finishBtn = (TextView) findViewById(R.id.btn_finish);
		stopBtn.setOnClickListener(this);
		finishBtn.setOnClickListener(this);

		// set content font
		digitTypeface = Typeface.createFromAsset(getAssets(),
				"fonts/DINCond-Bold.otf");
		// The font loaded from assets is applied to each numeric field, including the level text.
		speedText.setTypeface(digitTypeface);
		timeText.setTypeface(digitTypeface);
		distanceText.setTypeface(digitTypeface);
		caloriesText.setTypeface(digitTypeface);
		heartRateText.setTypeface(digitTypeface);

		levelText.setTypeface(digitTypeface);

		// set time,calorie,distance content
		setTimeText("00:00");
		setCaloriesText("0");// 卡路里
		setDistanceText("0.00");// 总里程
		setHeartRateText("-");
		// 开始倒计时界面
		countdownOverlay = findViewById(R.id.countdown_overlay);
		// The countdown views stay hidden until startCountdown makes the overlay visible.
		countdownView = findViewById(R.id.countdown_view);
		countdownText = (TextView) findViewById(R.id.countdown_text);

	}

	/**
	 * Ends the workout and may upload. It resets the buttons, checks distance and duration, builds
	 * and sends a BicycleUploadBean, and always finishes with resetSession. It is called on
	 * disconnect, from the stop button, from confirmExit and from onDestroy.
	 */
	private void stopAndUpload() {
		clearHeartDisplay();
		isStart = 0;
		level = 0;
		finishBtn.setVisibility(View.VISIBLE);
		startBtn.setVisibility(View.VISIBLE);
		stopBtn.setVisibility(View.GONE);
		sendCommand(askStatus);
		// The duration comes from the displayed "mm:ss" text. For example "02:05" gives 2 × 60 + 5
		// = 125 seconds.
		String[] timeValues = timeText.getText().toString().trim().split(":");
		int second = Integer.valueOf(timeValues[0]) * 60
				+ Integer.valueOf(timeValues[1]);// 秒

		// Uploads only when at least 0.1 km was covered in more than 5 seconds.
		if (Double.parseDouble(distanceValue) >= 0.1 && second > 5) {
			// 平均速度公里/小时
			String avaSpeed = AppUtils.oneDecimalFormat.
					format((Double.valueOf(distanceValue) * 3600) / (second));
			// This local maxSpeed hides the field of the same name and holds the average speed.
			// For example 0.50 km in 300 s gives 0.50 × 3600 / 300 = 6.0 km/h. Above 50 km/h the
			// session is refused with a toast.
			double maxSpeed = (Double.valueOf(distanceValue) * 3600) / (second);
			if (maxSpeed > 50) {
				AppUtils.showToastThrottled(getResources()
						.getString(2131493548));
			} else {
				// Cadence in steps per minute. For example 900 steps over 300 s gives 900 / 300 ×
				// 60 = 180.
				int frequency = (int) (mSteps * 1.0F / second * 60.0F);//频率
				// Fields in order: "00", distance, calories, steps, seconds, start and end in UTC,
				// "3", average speed, an empty string and cadence.
				BicycleUploadBean bean = new BicycleUploadBean(
						"00",
						distanceValue,
						caloriesValue,
						"" + mSteps,
						"" + second,
						DateUtils.dateTimeToUtc(startTime),
						DateUtils.dateTimeToUtc(DateUtils
								.getCurrentDateTime()),
						"3",
						avaSpeed, "", "" + frequency);
				BicycleUploader.upload(bean);
			}
		} else if (Double.parseDouble(distanceValue) > 0
				&& Double.parseDouble(distanceValue) < 0.1 && second > 0
				&& second < 5) {
			// Distances between 0 and 0.1 km lasting 1 to 4 seconds only get a toast. Other short
			// sessions end silently.
			AppUtils.showToastThrottled(getResources().getString(
					2131493070));
		}
		// Runs in every case, so the next workout starts from zero.
		resetSession();
	}

	// 悬浮窗开启时显示初始数据
	private void showIdleDisplay() {
		// Shows the floating notification with zeroed speed, distance and time. Acts only when
		// that option is enabled.
		if (SettingsStore.getInstance().isFloatBallStatus()) {
			NotificationHelper.getInstance().show(this);
			NotificationHelper
					.getInstance()
					.updateContent(getString(2131493118)+"0.0"
							+ "\n" + getString(2131493113)
							+ "0.0"
							+ "\n" + getString(2131493122)
							+ "00:00");
		}
	}

	/**
	 * 启动倒计时动画
	 */
	private void startCountdown() {
		// 进行倒计时动画
		countdownOverlay.setVisibility(View.VISIBLE);
		// Plays a three-second countdown before startWorkout. Pulses grow to 1.32× and back every
		// 500 ms, the text shows 3, 2, 1, and a final pop animation ends with the overlay hidden.
		// Fill-after keeps each scale at its end value between pulses.
		pulseInAnimation = new ScaleAnimation(1f, 1.32f, 1f, 1.32f,
				Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF,
				0.5f);
		pulseInAnimation.setDuration(500);
		pulseInAnimation.setFillEnabled(true);//使其可以填充效果从而不回到原地
		pulseInAnimation.setFillAfter(true);//不回到起始位置
		pulseOutAnimation = new ScaleAnimation(1.32f, 1f, 1.32f, 1f,
				Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF,
				0.5f);
		pulseOutAnimation.setDuration(500);
		pulseOutAnimation.setFillEnabled(true);// 使其可以填充效果从而不回到原地
		pulseOutAnimation
				.setFillAfter(true);// 不回到起始位置
		countdownView.startAnimation(pulseInAnimation);
		// A countdown still running from an earlier tap is cancelled so that only one timer drives
		// the text.
		if (countdownTimer != null)
			countdownTimer.cancel();
		// After 2500 ms pulseInAnimation is replaced by a slower 1.5× version, so ticks after that
		// point use the larger final pulse.
		new Handler().postDelayed(new Runnable() {
			public void run() {
				pulseInAnimation = new ScaleAnimation(1f, 1.5f, 1f, 1.5f,
						Animation.RELATIVE_TO_SELF, 0.5f,
						Animation.RELATIVE_TO_SELF, 0.5f);
				pulseInAnimation.setFillEnabled(true);
				pulseInAnimation.setFillAfter(true);
				pulseInAnimation.setDuration(1000);
				countdownView.startAnimation(pulseInAnimation);
			}
		}, 2500);
		// Runs 3000 ms with 500 ms ticks. onFinish starts the pop animation, whose end listener
		// starts the workout.
		countdownTimer = new CountDownTimer(3000, 500) {
			@Override
			public void onFinish() {
				countdownText.setText(2131493134);
				AnimationSet popAnimation = new AnimationSet(true);//是否共享插补器
				AlphaAnimation alphaAnimation = new AlphaAnimation(1.0f, 0.3f);
				alphaAnimation.setDuration(500);
				ScaleAnimation scalseAnimation = new ScaleAnimation(0.0f, 1.0f,
						0.0f, 1.0f, Animation.RELATIVE_TO_SELF, 0.5f,
						Animation.RELATIVE_TO_SELF, 0.5f);
				scalseAnimation.setDuration(500);
				scalseAnimation.setFillEnabled(true);
				scalseAnimation.setFillAfter(true);
				popAnimation.setDuration(500);
				popAnimation.addAnimation(alphaAnimation);
				popAnimation.addAnimation(scalseAnimation);
				countdownText.startAnimation(popAnimation);
				popAnimation.setAnimationListener(new Animation.AnimationListener() {
					@Override
					public void onAnimationStart(Animation animation) {

					}

					@Override
					public void onAnimationEnd(Animation animation) {
						// Hiding the overlay and calling startWorkout wait for the pop animation
						// to finish, not for the timer.
						countdownOverlay.setVisibility(View.GONE);
						startWorkout();
					}

					@Override
					public void onAnimationRepeat(Animation animation) {
					}
				});
			}

			@Override
			public void onTick(long millisUntilFinished) {
				// For example 2400 ms left gives secondsLeft 3 and halfSeconds 4; 1400 ms gives 2
				// and 2; 400 ms gives 1 and 0.
				int secondsLeft = (int) (millisUntilFinished / 1000) + 1;
				int halfSeconds = (int) (millisUntilFinished / 500);

				// An even half-second count plays the grow pulse and an odd count plays the shrink
				// pulse, which makes the circle breathe every 500 ms.
				if (halfSeconds % 2 == 0) {
					countdownView.startAnimation(pulseInAnimation);
				} else {
					countdownView.startAnimation(pulseOutAnimation);
				}
				countdownText.setText(secondsLeft + "");
			}
		};

		countdownTimer.start();
	}

	@Override
	public void onClick(View view) {
		// Dispatches on the clicked view. The level and speed buttons work only while isStart is
		// 1, and a bound hit shows a toast and returns.
		switch (view.getId()) {
			case R.id.tv_earphone_close_run: // 开始骑行
				// ClickGuard filters rapid repeat taps. The countdown starts only once the
				// treadmill reports a connection.
				if (!ClickGuard.isFastClick()) {
					if (bicycleConnected) {
						startCountdown();
					} else {
						AppUtils.showToastThrottled(getResources().getString(
								2131493578));
					}
				} else {
					AppUtils.showToastThrottled(getResources().getString(
							2131492927));
				}
				break;
			case R.id.llAddSpeed: // 增加阻力
				// Keeps level within 0 to maxlevel. Only the displayed level changes here.
				if (isStart == 1) {
					if (level >= maxlevel) {
						AppUtils.showToastThrottled(getResources()
								.getString(2131493618));
						return;
					}
					level = level + 1;
					levelText.setText(level + "");
				}

				break;
			case R.id.lRemoveSpeed:// 减少阻力
				if (isStart == 1) {
					if (level <= 0) {
						AppUtils.showToastThrottled(getResources()
								.getString(2131493619));
						return;
					}
					level = level - 1;
					levelText.setText(level + "");
				}
				break;
			case R.id.llAddSpeedInfo:// 增加速度
				if (isStart == 1) {

					// Keeps currentSpeed between 1 and maxSpeed in steps of 0.1. The next parsed
					// notification overwrites this value.
					if (currentSpeed >= maxSpeed) {
						AppUtils.showToastThrottled(getResources()
								.getString(2131493622));
						return;
					}
					currentSpeed += 0.1;
					speedText.setText(speedFormat.format(currentSpeed));
				}
				break;
			case R.id.llRemoveSpeed:// 减少速度
				if (isStart == 1) {

					if (currentSpeed <= 1) {
						AppUtils.showToastThrottled(getResources()
								.getString(2131493623));
						return;
					}
					currentSpeed -= 0.1;
					speedText.setText(speedFormat.format(currentSpeed));
				}
				break;
			case R.id.btn_stop:
				// 结束
				stopAndUpload();
				break;
			case R.id.ic_iamge_device: // 点击连接
				connectDevice();
				break;
			case R.id.iv_print_set:
				startActivity(new Intent(TreadmillEleBleActivity.this,
						NavigationActivity.class));
				break;
			case R.id.btn_cancel:// 点击退出
				// During a workout, exiting asks for confirmation first; otherwise the activity
				// finishes at once.
				if (isStart == 1) {
					confirmExit();
				} else {
					finish();
				}

				break;

			default:
				break;
		}

	}

	@Override
	public void onCreate(@Nullable Bundle savedInstanceState) {
		// Sets up a fullscreen, screen-on window, then initializes the views and the two BLE
		// links.
		super.onCreate(savedInstanceState);
		this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON,
				WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		// requestWindowFeature has to come before setContentView, or Android throws.
		requestWindowFeature(Window.FEATURE_NO_TITLE);// 无标题
		getWindow()
				.setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
						WindowManager.LayoutParams.FLAG_FULLSCREEN);// 全屏显示
		setContentView(2131361838);// 添加布局文件
		sportSession = new SportDataDao();
		AppUtils.hideNavigationBar(this);

		// The views come first because the receivers write to them, and the treadmill setup comes
		// before the heart-rate setup because it creates the handler.
		initViews();
		initBicycleBLE();
		initHeartBLE();

	}

	/**
	 * 销毁 服务
	 */
	public void destoryHeartBlueToothService() {
		// Disconnects, unregisters and unbinds the heart-rate link. Because the steps share one
		// try, an exception in an early step skips the later ones.
		try {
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
	 * 是否全部16进制
	 *
	 * @param str
	 * @return
	 */
	public boolean is_hex_char(String hex) {
		// Returns true when every character is 0-9, a-f or A-F. An empty string also returns true.
		char chs[] = hex.toCharArray();
		for (int i = 0; i < hex.length(); i++) {
			if (!((chs[i] >= '0' && chs[i] <= '9')
					|| (chs[i] >= 'a' && chs[i] <= 'f') || (chs[i] >= 'A' && chs[i] <= 'F'))) {
				return false;
			}
		}
		return true;
	}


	/**
	 * 销毁服务
	 */
	public void destroyBicycleService() {
		// Same teardown as the heart-rate version, for the treadmill link. The disconnect and
		// close happen before the service is unbound.
		try {
			unConnectDevice();
			unregisterReceiver(bicycleReceiver);
			unbindService(bicycleConnection);
			bicycleService = null;
			bicycleAddress = null;
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	/**
	 * Appends "kcal" and sizes the number at 25 dp and the suffix at 15 dp. For example "12"
	 * becomes "12kcal" with spans over 0–2 and 2–6.
	 */
	public void setCaloriesText(String calories) {
		SpannableString spannableString = new SpannableString(calories + "kcal");
		AbsoluteSizeSpan bigSpan = new AbsoluteSizeSpan(25, true);
		spannableString.setSpan(bigSpan, 0, spannableString.length() - 4,
				Spannable.SPAN_INCLUSIVE_INCLUSIVE);
		AbsoluteSizeSpan smallSpan = new AbsoluteSizeSpan(15, true);
		spannableString.setSpan(smallSpan, spannableString.length() - 4, spannableString.length(),
				Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
		caloriesText.setText(spannableString);
	}

	/**
	 * Shows the whole "mm:ss" text at 25 dp.
	 */
	public void setTimeText(String time) {
		SpannableString spannableString = new SpannableString(time);
		AbsoluteSizeSpan bigSpan = new AbsoluteSizeSpan(25, true);
		spannableString.setSpan(bigSpan, 0, spannableString.length(), Spannable.SPAN_INCLUSIVE_INCLUSIVE);
		timeText.setText(spannableString);
	}

	public void setHeartRateText(String heart) {
		// Appends "bpm" and sizes the last three characters at 15 dp and the rest at 25 dp. For
		// example "-" becomes "-bpm".
		SpannableString spannableString = new SpannableString(heart + "bpm");
		AbsoluteSizeSpan bigSpan = new AbsoluteSizeSpan(25, true);
		spannableString.setSpan(bigSpan, 0, spannableString.length() - 3, Spannable.SPAN_INCLUSIVE_INCLUSIVE);
		AbsoluteSizeSpan smallSpan = new AbsoluteSizeSpan(15, true);
		spannableString.setSpan(smallSpan, spannableString.length() - 3, spannableString.length(),
				Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
		heartRateText.setText(spannableString);
	}

	public void setDistanceText(String distance) {
		// Shows the whole distance text at 35 dp.
		SpannableString spannableString = new SpannableString(distance);
		AbsoluteSizeSpan bigSpan = new AbsoluteSizeSpan(35, true);
		spannableString.setSpan(bigSpan, 0, spannableString.length(), Spannable.SPAN_INCLUSIVE_INCLUSIVE);
		distanceText.setText(spannableString);
	}

	@Override
	public void onDestroy() {
		// Stops both RSSI polls, ends the workout, which may upload, and then tears down both
		// links.
		super.onDestroy();
		handler.removeCallbacks(bicycleUpdater);
		handler.removeCallbacks(heartUpdater);
		// Runs before destroyBicycleService so that its views and service fields are still set.
		stopAndUpload();
		destroyBicycleService();
		destoryHeartBlueToothService();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// The back key behaves like the cancel button and is consumed in both cases; other keys go
		// to the default handling.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			if (isStart == 1) {
				confirmExit();
			} else {
				finish();
			}
			return true;
		} else {
			return super.onKeyDown(keyCode, event);
		}
	}

	@Override
	public void onPause() {
		super.onPause();
	}

	@Override
	public void onResume() {
		super.onResume();
		// On return during a workout, a showing notification is reset to zeros until the next
		// notification refreshes it. When idle, it is cleared.
		if (isStart == 1) {
			if (NotificationHelper.getInstance().showing)
				showIdleDisplay();
		} else {
			clearHeartDisplay();
		}
	}

	/**
	 * Asks before leaving a running workout. Confirming stops and uploads, then finishes.
	 */
	public void confirmExit() {

		AlertDialogHelper dlg;
		dlg = new AlertDialogHelper(this, "",
				getString(2131493108),
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						stopAndUpload();
						clearHeartDisplay();
						finish();
					}
				}, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {

						try {
							// Through reflection, sets the private mShowing field declared in the
							// dialog's superclass to true. If the field is not found, the
							// exception is only printed.
							Field field = dialog.getClass().getSuperclass()
									.getDeclaredField("mShowing");
							field.setAccessible(true);
							// 设置mShowing值，欺骗android系统
							field.set(dialog, true);
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				});
		dlg.show();

	}

	/**
	 * 连接蓝牙
	 */
	public void connectDevice() {
		// Reconnects the treadmill only when it is not connected and an address remains.
		// Exceptions, such as those from a service that is not yet bound, are only printed. A
		// heart-rate connect is attempted in every case.
		if (!bicycleConnected) {
			try {
				if (bicycleAddress != null)
					bicycleService.connect(bicycleAddress);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		// 心率蓝牙连接
		connectHeartDevice();
	}

	/**
	 * 心率蓝牙连接
	 */
	public void connectHeartDevice() {
		// 心率蓝牙连接
		try {
			// An unbound heartService makes connect throw, and the catch below absorbs it.
			if (heartAddress != null)
				heartService.connect(heartAddress);
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	/**
	 * 断开连接
	 */
	public void unConnectDevice() {
		try {
			// closeGatt follows disconnect. If bicycleService is null, both are skipped through
			// the caught exception.
			bicycleService.disconnect();
			bicycleService.closeGatt();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * 断开连接
	 */
	public void unConnectHeartDevice() {
		try {
			// Only disconnects; unlike the treadmill version it does not close the GATT here.
			if (heartService != null)
				heartService.disconnect();
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	public void sendCommand(String cmd) {
		// Sends only while connected and once the write characteristic is known. A command
		// containing askStatus marks isSendCmd whenever the link is connected, even when no write
		// happened.
		if (bicycleConnected) {
			if (commandCharacteristic != null) {
				if (cmd.length() == 0)
					return;

				if (!isHex) {
					// Tokens take 3 characters each with the last space missing. "A5 55 01 5A" has
					// 11 characters: 11 / 3 = 3 with a remainder, so 4 bytes are written.
					int length = cmd.length() / 3;
					if (cmd.length() % 3 != 0)
						length++;
					byte command[] = new byte[length];
					int index = 0;
					for (int pos = 0; pos < cmd.length(); pos += 3) {
						int end = pos + 2;
						if (end > cmd.length())
							end = cmd.length();
						// Takes two characters at each step of 3. The last pair for "A5 55 01 5A"
						// is substring(9, 11) = "5A".
						String hexPair = cmd.substring(pos, end);
						// A single non-hex pair drops the whole command without writing anything.
						if (!is_hex_char(hexPair))
							return;
						if (index < length)
							command[index++] = (byte) (Integer.parseInt(hexPair,
									16));
						else
							break;
					}
					if (commandCharacteristic != null) {

						if (bicycleService != null) {
							boolean isSendSuccess = bicycleService
									.writeCharacteristicWithResult(commandCharacteristic,
											command, "");
							DebugLog.log("WWWWWWQQQ   " + cmd + "   " + isSendSuccess);
							// A failed write is retried once after a 100 ms sleep on the calling
							// thread. The retry's result is not checked.
							if (!isSendSuccess) {
								//没有发送成功，重试一下
								try {
									Thread.sleep(100);
								} catch (InterruptedException e) {
									e.printStackTrace();
								}
								isSendSuccess = bicycleService
										.writeCharacteristicWithResult(commandCharacteristic,
												command, "");
							}

						}

					}
				} else {
					// In hex mode the string's own bytes are written unchanged, with no parsing.
					byte command[] = new byte[cmd.length()];
					byte[] rawBytes = cmd.getBytes();
					bicycleService.writeCharacteristic(commandCharacteristic,
							rawBytes);
				}
			}
			// The status-handshake flag is set by a substring match, so any command that contains
			// the askStatus text counts.
			if (cmd.contains(askStatus)) {
				isSendCmd = true;
			}
		}

	}

	private long lastUpdateA = 0;
	private long lastUpdateB = 0;

}
