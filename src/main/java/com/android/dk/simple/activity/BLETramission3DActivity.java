/*
 * Runs a Unity 3D riding scene on a Bluetooth LE link to an exercise bike or elliptical, plus an
 * optional heart-rate strap. onCreate picks the device address from settings and binds the bike
 * and heart services. onResume registers receivers whose GATT broadcasts set the connection flags,
 * pick the write and notify characteristics, and pass bike notifications to dataProcess while a
 * ride is counting. A one-second timer, started by startSport or isBiking, adds speed into
 * distance and calories and pushes a comma-separated record to Unity, while Unity calls the public
 * methods to change resistance, read settings and report the finished ride. Every device command
 * goes through sendCommand, which writes nothing unless the bike is connected and a write
 * characteristic has been found.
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
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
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
import gatt.BicycleUuidNames;
import gatt.HeartGattUuids;
import sport.BicycleUploader;
import app.util.AppUtils;
import app.util.DateUtils;
import app.util.DebugLog;
import support.DeviceInfo;
import app.util.HexFormatter;
import app.util.NumberBaseUtils;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Keeps all ride state in plain fields that are read and written by the GATT receivers, the tick
 * timer's UI-thread runnable and the methods the scene calls.
 */
@SuppressLint("NewApi")
public class BLETramission3DActivity extends UnityPlayerActivity {
	public BluetoothAdapter mBluetoothAdapter;

	/**
	 * Static, so a bound bike service outlives one instance of this activity; onCreate binds again
	 * only when it is null, and DestoryBlueToothService clears it.
	 */
	public static BicycleBluetoothService mBluetoothLeService;

	public static HeartBluetoothService mHeartBluetoothService;

	public String address;

	private AlertDialog dialog;

	/**
	 * Set by the connected and data-available broadcasts and cleared on disconnect; sendCommand
	 * drops every command while it is false.
	 */
	public boolean mConnected = false;

	String type;

	private final String LIST_NAME = "NAME";
	private final String LIST_UUID = "UUID";

	private BluetoothGattCharacteristic mWriteCharacteristic;

	ClipboardManager cmb;

	private BluetoothGattCharacteristic mNotifyCharacteristic;
	/**
	 * Static, so a receiver created by one instance is seen by the next; onResume creates and
	 * registers it only while it is null, and DestoryBlueToothService unregisters and nulls it so
	 * a later onResume registers a fresh one.
	 */
	private static BroadcastReceiver mGattUpdateReceiver;

	/**
	 * Filled by displayGattServices with one list of characteristics per discovered service, in
	 * discovery order.
	 */
	private ArrayList<ArrayList<BluetoothGattCharacteristic>> mGattCharacteristics = new ArrayList<ArrayList<BluetoothGattCharacteristic>>();

	String mode = "00";

	public Handler mHandler = new Handler();
	int weight = 60;

	/**
	 * Set by getBLESatatus; only after that does a GATT connection tell the scene to hide its
	 * Bluetooth tips panel.
	 */
	boolean isIntoScence = false;
	/**
	 * Gates notification parsing, the distance and calorie sums and the level commands; set by
	 * startSport and isBiking, cleared on a completed result and in onDestroy.
	 */
	boolean isStartCount = false;

	public String startTime = null;
	public String endTime;

	float baseBoatNum = 2.0f;
	float baseBoatSpm = 4.0f;

	/**
	 * Takes the ride summary as strings, with totalTime read as "minutes:seconds", so "12:30"
	 * gives 750 seconds. A completed ride with distance of at least 0.1 and more than 5 seconds is
	 * uploaded and the live counters are reset. An uncompleted ride within the same limits is
	 * saved locally through SportDataDao and the counters keep running. In both cases a ride whose
	 * average speed is above 60 is not stored.
	 */
	public void getUnity3DSportResult(String startTime, String distance,
			String totalTime, String kcal, String endTime, String userAccount,
			String completed) {
		String[] split = totalTime.split(":");
		int totalTimes = Integer.valueOf(split[0]) * 60
				+ Integer.valueOf(split[1]);
		// By Java precedence the && binds only to the last test, so the dialog opens for exactly
		// 7200 or 13800 seconds, or for any total of 14280 or more that is a multiple of 15;
		// showTimeErrorDialog keeps a second dialog from opening until the first is dismissed.
		if ((totalTimes == 7200 || totalTimes == 13800 || totalTimes >= 14280
				&& totalTimes % 15 == 0) && !showTimeErrorDialog) {
			showTimeErrorDialog = true;
			TimeErrorDialog();
		}
		if (Boolean.parseBoolean(completed)) {//是否完成了训练
			if (Double.parseDouble(distance) >= 0.1 && totalTimes > 5) {
				// Average speed is distance per hour: a distance of 5.0 over 750 seconds gives 5.0
				// * 3600 / 750 = 24.0, formatted to one decimal.
				String df = AppUtils.oneDecimalFormat.format(Double
						.valueOf(distance) * 3600 / totalTimes);
				if (Double.valueOf(distance) * 3600 / totalTimes > 60) {
					AppUtils.showToastThrottled(getResources().getString(R.string.train_time_be_short));
				} else {
					// The step count comes from the accumulated sportDistance field, not from the
					// distance argument: 5.0 gives 5000 / 6.22 = 803.9, cut to 803. The last
					// argument divides that by the seconds and multiplies by 60, so 803.9 / 750 *
					// 60 gives 64.
					String iStepNumber = (int) (sportDistance * 1000 / 6.22) + "";
					String duration = totalTimes + "";
					BicycleUploader.upload(new BicycleUploadBean(userAccount, 
							distance, kcal, 
							iStepNumber
							, duration,
							DateUtils.dateTimeToUtc(startTime), DateUtils.dateTimeToUtc(endTime),
							type, df, "", (int) (sportDistance * 1000 / 6.22 / totalTimes * 60) + ""));
				}
				DebugLog.log("sssssssss: startTime: " + startTime + " end "
						+ endTime + " distance: " + distance + " totalTimes: "
						+ totalTime + " kcal: " + kcal + "   avgspeed  " + df);

			}
			// Resetting here clears the values the tick timer sends to Unity, so the next ride
			// starts from zero; the uncompleted branch below leaves them running.
			isStartCount = false;
			sportDistance = 0;
			sportKcal = 0;
			this.distance = "0.0";
			this.kcal = "0";
			wa = "0.0";
			resistance = 0;
			currentHeart = "0";
		} else {
			if (Double.parseDouble(distance) >= 0.1 && totalTimes > 5) {
				String df = AppUtils.oneDecimalFormat.format(Double
						.valueOf(distance) * 3600 / totalTimes);
				if (Double.valueOf(distance) * 3600 / totalTimes > 60) {
					//速度太快就不保存了
				} else {
					String iStepNumber = (int) (sportDistance * 1000 / 6.22) + "";
					String duration = totalTimes + "";
					// Same record as the upload, but with "0" instead of "" in the tenth field,
					// and stored locally instead of sent.
					new SportDataDao().saveSportData(new BicycleUploadBean(userAccount, 
							distance, kcal, 
							iStepNumber
							, duration,
							DateUtils.dateTimeToUtc(startTime), DateUtils.dateTimeToUtc(endTime),
							type, df, "0", (int) (sportDistance * 1000 / 6.22 / totalTimes * 60) + ""));
				}
			}
		}
	}

	/**
	 * Formats speed and power with at least one integer digit and exactly one decimal, so 25
	 * becomes 25.0.
	 */
	DecimalFormat df = new DecimalFormat("#####0.0");

	/**
	 * Text of the running distance and calories that each tick sends to Unity; distance keeps two
	 * decimals and calories only the whole part.
	 */
	String distance = "0.00", kcal = "0";

	/**
	 * Running totals, increased once per tick from speedForSecond while counting.
	 */
	double sportDistance, sportKcal;

	String sp = "0";

	private BroadcastReceiver mHeartGattUpdateReceiver;

	private BluetoothGattCharacteristic mHeartNotifyCharacteristic;

	private BluetoothGattCharacteristic mHeartWriteCharacteristic;
	
	/**
	 * Latest speed text and raw cadence from the bike, passed to Unity on each tick.
	 */
	String speed = "0.0",rpm="0";

	/**
	 * Parses one notification string of space-separated hex byte pairs. The first two tokens pick
	 * the field, and the next one or two tokens hold its value; two tokens are joined into one
	 * four-digit hex number before conversion. It is only called while isStartCount is set, so
	 * readings that arrive before the ride starts are dropped.
	 */
	private void dataProcess(Intent intent) {
		final String data = intent
				.getStringExtra("com.ant.bluetooth.bicycle.EXTRA_DATA");

		String[] str = data.split(" ");
		// Heart readings from the bike are used only when the heart-level setting is off or the
		// strap is disconnected, so while the setting is on and the strap is connected, the
		// strap's value wins.
		if (data.startsWith("FD 1E")) {
			// 速度
			double tempSpeed = Double.parseDouble(NumberBaseUtils.convertToDecimal(str[2] + str[3], 16));
			// A decoded value of 2500 becomes 25.0. Anything above 60 is capped, and
			// speedForSecond keeps the capped value for the timer's distance and calorie sums.
			tempSpeed = tempSpeed * 1 / 100;
			speedForSecond = tempSpeed;
			if (tempSpeed > 60) {
				tempSpeed = 60;
			}
			speedForSecond = tempSpeed;
			speed = df.format(tempSpeed);
		} else if (data.startsWith("FD 2D")) {
			// rpm
			rpm=NumberBaseUtils.convertToDecimal(str[2] + str[3], 16);
		} else if (data.startsWith("FD 3C")) {
			// 档位
			resistance = Integer.valueOf(NumberBaseUtils.convertToDecimal(str[2], 16));
		} else if (data.startsWith("FD 69")) {
			// 瓦
			double psj = Double.parseDouble(NumberBaseUtils.convertToDecimal(str[2] + str[3], 16));
			psj = psj * 1 / 10;
			// A decoded value of 1234 is stored in wa as 123.4.
			wa = df.format(psj);
		} else if (data.startsWith("FD 78")) {
			// 心率
			if (!SettingsStore.getInstance().isShowHeartLevel()|| !mHeartConnected)
				currentHeart = NumberBaseUtils.convertToDecimal(str[2], 16);
		} else if (data.startsWith("FD 5A")) {
			//最大档位
			maxLevel = Integer.valueOf(NumberBaseUtils.convertToDecimal(str[2], 16));
			// Once this flag is set, SportTickTask stops asking for the maximum level and no
			// longer falls back to 24.
			getMaxLevel = true;
		}
	}

	// Picks the notify and write characteristics of the bike.
	@SuppressLint("NewApi")
	@TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
	private void displayGattServices(List<BluetoothGattService> gattServices) {
		// Runs on each services-discovered broadcast and returns on a null list. Its lasting
		// results are mGattCharacteristics, mNotifyCharacteristic and mWriteCharacteristic;
		// sendCommand writes nothing until the last of these is set here.
		if (gattServices == null)
			return;
		String uuid = null;
		String unknownServiceString = getResources().getString(
				R.string.unknown_service);
		String unknownCharaString = getResources().getString(
				R.string.unknown_characteristic);
		ArrayList<HashMap<String, String>> gattServiceData = new ArrayList<HashMap<String, String>>();
		ArrayList<ArrayList<HashMap<String, String>>> gattCharacteristicData = new ArrayList<ArrayList<HashMap<String, String>>>();
		mGattCharacteristics = new ArrayList<ArrayList<BluetoothGattCharacteristic>>();

		for (BluetoothGattService gattService : gattServices) {
			HashMap<String, String> currentServiceData = new HashMap<String, String>();
			uuid = gattService.getUuid().toString();
			currentServiceData.put(
					LIST_NAME,
					BicycleUuidNames.lookup(uuid,
							unknownServiceString));
			currentServiceData.put(LIST_UUID, uuid);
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
				currentCharaData.put(LIST_NAME, BicycleUuidNames.lookup(
						uuid, unknownCharaString));
				currentCharaData.put(LIST_UUID, uuid);
				gattCharacteristicGroupData.add(currentCharaData);

				// 发送信息 在可读通道接收到信息
				final int charaProp = gattCharacteristic.getProperties();
				// Notifications are enabled only for a characteristic that supports notify and
				// whose UUID matches NOTIFY_UUID, ignoring case.
				if ((charaProp & BluetoothGattCharacteristic.PROPERTY_NOTIFY) > 0
						&& gattCharacteristic.getUuid().toString()
								.compareToIgnoreCase(BicycleUuidNames.NOTIFY_UUID) == 0) {
					mNotifyCharacteristic = gattCharacteristic;
					mBluetoothLeService.setNotification(gattCharacteristic,
							true);
				}
				// 可读可写
				if ((charaProp & BluetoothGattCharacteristic.PROPERTY_WRITE) > 0
						|| (charaProp & BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE) > 0) {
					if (gattCharacteristic.getUuid().toString()
							.compareToIgnoreCase(BicycleUuidNames.WRITE_UUID) == 0) {
						mWriteCharacteristic = gattCharacteristic;
					}
				}

			}
			mGattCharacteristics.add(charas);
			gattCharacteristicData.add(gattCharacteristicGroupData);
		}
	}

	/**
	 * Returns true only when every character is 0-9, a-f or A-F; an empty string also returns
	 * true. sendCommand calls it on each two-character token.
	 */
	public static boolean is_hex_char(String c) {

		for (int i = 0; i < c.length(); i++) {
			if ((c.charAt(i) >= '0' && c.charAt(i) <= '9')
					|| (c.charAt(i) >= 'a' && c.charAt(i) <= 'f')
					|| (c.charAt(i) >= 'A' && c.charAt(i) <= 'F'))
				;
			else
				return false;

		}
		return true;
	}

	/**
	 * Filter for the four bike actions handled by the receiver built in RegisterBroadcastReceiver;
	 * onResume registers them together.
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

	// Code to manage Service lifecycle.
	private ServiceConnection mServiceConnection = new ServiceConnection() {

		// Binding finishes asynchronously after bindService in initble. The service is initialised
		// here and, when settings gave an address, connected here; this covers the case where
		// connectDevice in onCreate ran before the service was bound.
		@Override
		public void onServiceConnected(ComponentName componentName,
				IBinder service) {
			mBluetoothLeService = ((BicycleBluetoothService.BicycleBinder) service)
					.getService();
			mBluetoothLeService.initialize();

			// Automatically connects to the device upon successful start-up
			// initialization.
			if (address != null) {
				mBluetoothLeService.connect(address);
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName componentName) {
			mBluetoothLeService = null;
		}
	};

	// 断开所有蓝牙连接
	public void disConnectAllDevice() {
		// Clearing address afterwards makes connectDevice skip the bike from then on.
		DestoryBlueToothService();
		address = null;
	}

	/**
	 * Exceptions, including those from a null service, are caught and printed so that teardown
	 * goes on.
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
	 * All steps share one try block, so if unregisterReceiver throws, the unbind and the later
	 * null assignments are skipped.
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
	 * Current resistance level. Unity calls and the clamped setters change it, and every tick
	 * resends it to the bike.
	 */
	int resistance = 0;

	/**
	 * Only builds the receiver; onResume registers it with the bike filter.
	 */
	public void RegisterBroadcastReceiver() {

		mGattUpdateReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				final String action = intent.getAction();
				if ("com.ant.bluetooth.bicycle.ACTION_GATT_CONNECTED"
						.equals(action)) {
					mConnected = true;
					//已连接，调用unity方法隐藏提示面板
					if (isIntoScence)
						UnityPlayer.UnitySendMessage("movePlayer",
								"hideBLETipsPanel", "");
					// cmdStart is sent on connect, but sendCommand writes nothing until
					// mWriteCharacteristic has been set by service discovery, so on a first
					// connection this call can be dropped.
					sendCommand(cmdStart);
				} else if ("com.ant.bluetooth.bicycle.ACTION_GATT_DISCONNECTED"
						.equals(action)) {
					mConnected = false;
					// 蓝牙连接断开
					try {
						// On disconnect, Bluetooth is switched back on if it was turned off, and
						// the scene is told to abort its count; the bike is not reconnected here.
						final BluetoothManager bluetoothManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
						mBluetoothAdapter = bluetoothManager.getAdapter();
						if (!mBluetoothAdapter.isEnabled()) {
							mBluetoothAdapter.enable();
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
					UnityPlayer.UnitySendMessage("movePlayer", "abortCountToUnity", "");
				} else if ("com.ant.bluetooth.bicycle.ACTION_GATT_SERVICES_DISCOVERED"
						.equals(action)) {
					try {
						displayGattServices(mBluetoothLeService
								.getServices());
					} catch (Exception e) {
						e.printStackTrace();
					}
				} else if ("com.ant.bluetooth.bicycle.ACTION_DATA_AVAILABLE"
						.equals(action)) {
					// Any incoming data marks the bike as connected, so sendCommand works even if
					// no connected broadcast was received.
					mConnected = true;
					if (isStartCount) {
						dataProcess(intent);
					}
				}
			}
		};
	}

	/**
	 * Heart strap actions, matched by the receiver from RegisterHeartBroadcastReceiver.
	 */
	private IntentFilter heartIntentFilter() {
		final IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction("com.bluetooth.yej.heart.ACTION_GATT_CONNECTED");
		intentFilter.addAction("com.bluetooth.yej.heart.ACTION_GATT_DISCONNECTED");
		intentFilter
				.addAction("com.bluetooth.yej.heart.ACTION_GATT_SERVICES_DISCOVERED");
		intentFilter.addAction("com.bluetooth.yej.heart.ACTION_DATA_AVAILABLE");
		return intentFilter;
	}

	/**
	 * Mirrors the bike receiver for the strap, but only tracks the connection and the heart rate
	 * and never sends commands.
	 */
	public void RegisterHeartBroadcastReceiver() {

		mHeartGattUpdateReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				final String action = intent.getAction();
				if ("com.bluetooth.yej.heart.ACTION_GATT_CONNECTED"
						.equals(action)) {// GATT connection success
					mHeartConnected = true;
				} else if ("com.bluetooth.yej.heart.ACTION_GATT_DISCONNECTED"
						.equals(action)) {
					mHeartConnected = false;
					// A disconnected strap sends 0 to Unity until the bike or the strap reports
					// again.
					currentHeart = "0";
				} else if ("com.bluetooth.yej.heart.ACTION_GATT_SERVICES_DISCOVERED"
						.equals(action)) {
					try {
						displayHeartGattServices(mHeartBluetoothService
								.getServices());
					} catch (Exception e) {
						e.printStackTrace();
					}
				} else if ("com.bluetooth.yej.heart.ACTION_DATA_AVAILABLE"
						.equals(action)) {
					mHeartConnected = true;
					// Strap readings are used only when the heart-level setting is on; dataProcess
					// ignores the bike's reading in that case while the strap is connected.
					String temp = intent.getStringExtra(
							"com.bluetooth.yej.heart.EXTRA_DATA").trim();
					if (SettingsStore.getInstance().isShowHeartLevel())
						currentHeart = temp;
				}
			}
		};
	}

	/**
	 * Heart rate text sent to Unity on each tick; either receiver writes it, and it resets to "0"
	 * when the strap disconnects or a ride completes.
	 */
	public String currentHeart = "0";

	// Picks the notify and write characteristics of the heart rate device.
	@SuppressLint("NewApi")
	@TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
	private void displayHeartGattServices(List<BluetoothGattService> gattServices) {
		// Same selection as displayGattServices, but against the HeartGattUuids notify and write
		// UUIDs and through the heart service.
		if (gattServices == null)
			return;
		String uuid = null;
		String unknownServiceString = getResources().getString(
				R.string.unknown_service);
		String unknownCharaString = getResources().getString(
				R.string.unknown_characteristic);
		ArrayList<HashMap<String, String>> gattServiceData = new ArrayList<HashMap<String, String>>();
		ArrayList<ArrayList<HashMap<String, String>>> gattCharacteristicData = new ArrayList<ArrayList<HashMap<String, String>>>();
		mHeartGattCharacteristics = new ArrayList<ArrayList<BluetoothGattCharacteristic>>();

		for (BluetoothGattService gattService : gattServices) {
			HashMap<String, String> currentServiceData = new HashMap<String, String>();
			uuid = gattService.getUuid().toString();
			currentServiceData.put(
					LIST_NAME,
					HeartGattUuids.lookup(
							uuid, unknownServiceString));
			currentServiceData.put(LIST_UUID, uuid);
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
				currentCharaData.put(LIST_NAME, HeartGattUuids.lookup(
						uuid, unknownCharaString));
				currentCharaData.put(LIST_UUID, uuid);
				gattCharacteristicGroupData.add(currentCharaData);

				// 发送信息 在可读通道接收到信息
				final int charaProp = gattCharacteristic.getProperties();
				if ((charaProp & BluetoothGattCharacteristic.PROPERTY_NOTIFY) > 0
						&& gattCharacteristic.getUuid().toString()
								.compareToIgnoreCase(HeartGattUuids.NOTIFY_UUID) == 0) {
					mHeartNotifyCharacteristic = gattCharacteristic;
					mHeartBluetoothService.setNotification(gattCharacteristic,
							true);
				}
				// 可读可写
				if ((charaProp & BluetoothGattCharacteristic.PROPERTY_WRITE) > 0
						|| (charaProp & BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE) > 0) {
					if (gattCharacteristic.getUuid().toString()
							.compareToIgnoreCase(HeartGattUuids.WRITE_UUID) == 0) {
						mHeartWriteCharacteristic = gattCharacteristic;
					}
				}
			}
			mHeartGattCharacteristics.add(charas);
			gattCharacteristicData.add(gattCharacteristicGroupData);
		}
	}

	/**
	 * The deviceType extra, passed to Unity in getInitInfo.
	 */
	private String deviceName;
	/**
	 * A deviceType of "bike" selects the bike address and sport type "2"; any other value selects
	 * the elliptical address and type "7", and that type is stored with each ride. The bike
	 * service is bound only while the static reference is null, and the heart service every time.
	 * connectDevice here can reach a service that is not bound yet; its exceptions are caught, and
	 * the service connection callbacks connect instead.
	 */
	@SuppressLint("NewApi")
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		scenseType = getIntent().getStringExtra("type");
		deviceName = getIntent().getStringExtra("deviceType");
		if(deviceName.equals("bike")){
			address = SettingsStore.getInstance().getBleAdress();
			type = "2";
		}else{
			address = SettingsStore.getInstance().getEllipticableBleAdress();
			type = "7";
		}
		
		if(mBluetoothLeService == null)
			initble();//初始化蓝牙设备
		initHeartBLE();
		connectDevice();
	}

	/**
	 * Counting stops first so that ticks add nothing more. The stop and show-screen commands go
	 * out 100 ms apart, before the bike is disconnected, because sendCommand needs the connection
	 * and the bound service. After that both services are released, the RSSI loops are removed and
	 * the tick timer is cancelled.
	 */
	@Override
	protected void onDestroy() {
		super.onDestroy();
		isStartCount = false;
		sendCommand(cmdStop);
		// 添加睡眠时间
		try {
			Thread.sleep(100);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
		sendCommand(cmdShowScreen);
		disConnectAllDevice();
		destoryHeartBlueToothService();
		mHandler.removeCallbacks(runnable);
		mHandler.removeCallbacks(runnableHeart);
		if (earphoneTimer != null) {
			earphoneTimer.cancel();
			earphoneTimer = null;
		}

		if (earphoneTask != null) {
			earphoneTask.cancel();
			earphoneTask = null;
		}
	}

	/**
	 * Created by earphoneSportTime, which cancels any previous timer first; onDestroy cancels it
	 * too.
	 */
	private SportTickTask earphoneTask;
	private Timer earphoneTimer;

	/**
	 * Each one-second tick does its work on the UI thread, the same thread the broadcast receivers
	 * run on.
	 */
	private class SportTickTask extends TimerTask {
		@Override
		public void run() {
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					DebugLog.log("&&&&&&&&&&&&&&&&&&&&&&&   isStartCount:" + isStartCount + "    " + mConnected);
					// The current resistance is resent on every tick, even while paused, as three
					// values built from resistance, resistance and resistance * 2.
					sendCommand("fb 2d " + HexFormatter.toHex(resistance) + " " + HexFormatter.toHex(resistance) + " " + HexFormatter.toHex(resistance * 2) + " fc");
					if (isStartCount == false)
						return;
					// Speed is per hour, so one second adds speed / 3600: at 24.0 a tick adds
					// 0.00667, and 750 ticks add 5.0.
					sportDistance = sportDistance + (speedForSecond / 3600);
					distance = AppUtils.twoDecimalFormat.format(sportDistance);
					
					// Worked through at speed 24.0 and resistance 10: 24000 / 3600 = 6.667,
					// divided by 6.22 gives 1.072, times 1.1 gives 1.179, and times 0.05 gives
					// 0.059 per tick.
					sportKcal = sportKcal  + ((speedForSecond * 1000 / 3600) / (6.22))
							* (1 + resistance * 1.0f / 100.0) * 0.05;
					kcal = (int) sportKcal + "";
					//如果从来没有获取到最大力量值，超过10次取不到就设定为24，让游戏可以继续开始
					if (getMaxLevelTime > 10 && !getMaxLevel) {
						maxLevel = 24;
					} else {
						if (!getMaxLevel) {
							getMaxLevelTime++;
							try {
								Thread.sleep(100);
							} catch (InterruptedException e) {
								e.printStackTrace();
							}
							sendCommand("fb 3c 01 01 02 fc");
						}
					}
					// Sends nine comma-separated fields in a fixed order: speed, 0, kcal,
					// distance, 0, rpm, heart, power, resistance.
					UnityPlayer
							.UnitySendMessage(
									"movePlayer",
									"obtainDataByBLE", speed + "," + "0"
											+ "," + kcal + "," + distance + ","
											+ "0" + "," + rpm + ","
											+ currentHeart + "," + wa + ","
											+ resistance);
				}
			});
		}
	}

	/**
	 * Sends cmdStart, records startTime and replaces any running timer with a new one whose first
	 * tick runs at once and then every 1000 ms. After a 300 ms sleep that blocks the calling
	 * thread, it sends a fixed level command.
	 */
	private void earphoneSportTime() {
		sendCommand(cmdStart);
		startTime = DateUtils.getCurrentDateTime();
		if (earphoneTimer != null) {
			earphoneTimer.cancel();
		}
		earphoneTimer = new Timer();
		earphoneTask = new SportTickTask();
		earphoneTimer.schedule(earphoneTask, 0, 1000);

		try {
			Thread.sleep(300);
			sendCommand("fb 2d 0c 0c 18 fc");
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Turns a command such as "fb 1e 01 01 02 fc" into bytes by reading a two-character token
	 * every three characters; a length of 17 gives 17 / 3 = 5, plus 1 for the remainder, so 6
	 * bytes. Nothing is written when the bike is disconnected, when no write characteristic has
	 * been found, when the command is empty, or when any token is not hex.
	 */
	public void sendCommand(String cmd) {
		if (!mConnected) {
			return;
		}
		if (mWriteCharacteristic != null) {
			if (cmd.length() == 0) {
				return;
			}
			if (!bicycle_ascii_mode) {
				int tl = cmd.length() / 3;
				if (cmd.length() % 3 != 0)
					tl++;
				byte[] bytes = new byte[tl];
				int j = 0;
				for (int i = 0; i < cmd.length();) {
					int t = i + 2;
					if (t > cmd.length())
						t = cmd.length();
					String s = cmd.substring(i, t);
					if (!is_hex_char(s)) {
						return;
					}
					if (j >= bytes.length)
						break;
					bytes[j] = (byte) Integer.parseInt(s, 16);
					i += 3;
					j++;
				}
				if (mWriteCharacteristic != null && mBluetoothLeService != null) {
					// A failed write waits 100 ms on the calling thread and resends the same
					// command once.
					if (!mBluetoothLeService
							.writeCharacteristicWithResult(mWriteCharacteristic,
									bytes, "")) {
						try {
							Thread.sleep(100);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
						mBluetoothLeService.writeCharacteristicWithResult(mWriteCharacteristic,
								bytes, "");
					}
				}
			} else {
				// ASCII mode writes the raw text bytes through writeCharacteristic, without the
				// retry used for hex commands.
				byte[] bytes = new byte[cmd.length()];
				bytes = cmd.getBytes();
				mBluetoothLeService.writeCharacteristic(mWriteCharacteristic,
						bytes);
			}
		}
	}//sendCommand end

	/**
	 * Fixed commands for sendCommand: cmdStart is sent on connect and at each ride start, and
	 * onDestroy sends cmdStop and cmdShowScreen.
	 */
	final public String cmdStart = "fb 1e 01 01 02 fc";
	final public String cmdStop = "fb 1e 02 02 04 fc";
	final public String cmdShowScreen = "fb 1e 03 03 06 fc";
	final public String cmdHideScreen = "fb 1e 04 04 08 fc";
	final public String cmdLevel = "fb 2d 0a 0a 14 fc";

	// Code to manage Service lifecycle.
	private ServiceConnection mHeartServiceConnection = new ServiceConnection() {

		// Connects to the strap address read in initHeartBLE, if settings held one.
		@Override
		public void onServiceConnected(ComponentName componentName,
				IBinder service) {
			mHeartBluetoothService = ((HeartBluetoothService.HeartBinder) service)
					.getService();
			mHeartBluetoothService.initialize();

			// Automatically connects to the device upon successful start-up
			// initialization.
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
	 * Last gradient passed to sceneCurrentGradient, so a repeated value sends no command.
	 */
	int lastSlope = 0;

	/**
	 * Set while the time-error dialog is showing, so getUnity3DSportResult opens at most one at a
	 * time.
	 */
	boolean showTimeErrorDialog = false;
	
	// Unity calls this from its own thread; the dialog is built on the UI thread.
	public void TimeErrorDialog() {
		runOnUiThread(new Runnable() { public void run() {
		AlertDialog.Builder builder = new AlertDialog.Builder(BLETramission3DActivity.this);
		builder.setTitle(getString(R.string.notify));
		builder.setMessage(getResources().getString(R.string.timeErrorDialog));
		builder.setCancelable(false);
		builder.setPositiveButton(getString(R.string.good),
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// Dismissing clears the flag, so a later qualifying result can show the
						// dialog again.
						showTimeErrorDialog = false;
						dialog.dismiss();
					}
				});
		dialog = builder.create();
		dialog.show();
		}});
	}
	
	/*
	 * 设置档位（参数，坡度）
	 * */
	public void sceneCurrentGradient(String gradient) {
		int temp = Integer.parseInt(gradient);
		// Gradient maps to level by integer division. Gradient 10 gives (10+40)/5 = 10, and -40
		// gives 0. The level is clamped to 1..maxLevel, and only a changed gradient is sent to the device.
		resistance = (temp +40)/5;
		if (resistance <= 1)
			resistance = 1;
		else if (resistance >= maxLevel)
			resistance = maxLevel;
		// The resistance field changes even when no command goes out here, and the next tick
		// resends it anyway.
		if (lastSlope != temp) {
			lastSlope = temp;
			if (isStartCount)
				sendCommand("fb 2d " + HexFormatter.toHex(resistance) + " "
						+ HexFormatter.toHex(resistance) + " " + HexFormatter.toHex(resistance * 2)
						+ " fc");
		}
	}
	
	/*
	 * 设置档位（参数，档位）
	 * */
	public void sceneCurrentResistance(String temp) {
		int resis = Integer.parseInt(temp);
		// Requests are ignored while maxLevel is -1. Otherwise they are clamped to 1..maxLevel and
		// sent, and the resistance field is updated.
		if (maxLevel == -1) {
			return;
		}
		if (resis <= 1)
			resis = 1;
		else if (resis >= maxLevel)
			resis = maxLevel;
		resistance = resis;
		// While not counting, only the field changes; once a ride runs, the tick timer sends it
		// within a second.
		if (isStartCount)
			sendCommand("fb 2d " + HexFormatter.toHex(resis) + " " + HexFormatter.toHex(resis) + " "
					+ HexFormatter.toHex(resis * 2) + " fc");
	}
	
	/*
	 * 获取游戏等级
	 * */
	public String getGameLevel() {
		// Compares the stored difficulty with the localized strings; any value that matches none
		// of them returns "1".
		if (SettingsStore.getInstance().getSceneDegree().equals(getString(R.string.verySimple))) {
			return "1";
		} else if (SettingsStore.getInstance().getSceneDegree()
				.equals(getString(R.string.simple))) {
			return "2";
		} else if (SettingsStore.getInstance().getSceneDegree()
				.equals(getString(R.string.normal))) {
			return "3";
		}
		return "1";
	}
	
	/*
	 * 获取游戏圈数
	 * */
	public String getGameRounds() {
		return "" + SettingsStore.getInstance().getSceneCircle();
	}
	
	public String getAccountId() {
		return SettingsStore.getInstance().getAccountId();
	}
	
	/*
	 * 场景类型
	 * */
	public String getSceneType() {
		return scenseType;
	}
	
	/*
	 * 最大力量值
	 * */
	public String getMaxForceLevel(String macAddress) {
		// Returns maxLevel as text whatever address is passed: the device's reply or 24.
		return String.valueOf(maxLevel);
	}
	
	/**
	 * "true" starts a ride through earphoneSportTime. Any other text parses as false, which only
	 * stops parsing and accumulation while an existing timer keeps resending resistance.
	 */
	public void isBiking(String bikingOrPausing) {
		isStartCount = Boolean.parseBoolean(bikingOrPausing);
		connectDevice();
		if (isStartCount)
			earphoneSportTime();// 耳机事件
	}

	/**
	 * Unlike the clamped setters, this can lower resistance to 0.
	 */
	public void downDrag() {
		if (resistance <= 0) {
			return;
		}
		resistance--;
		if (isStartCount)
			sendCommand("fb 2d " + HexFormatter.toHex(resistance) + " " + HexFormatter.toHex(resistance)
					+ " " + HexFormatter.toHex(resistance * 2) + " fc");
	}

	/**
	 * Raises the level by one, up to maxLevel; the command goes out only while counting.
	 */
	public void upDrag() {
		if (resistance < maxLevel) {
			resistance++;
			if (isStartCount)
				sendCommand("fb 2d " + HexFormatter.toHex(resistance) + " " + HexFormatter.toHex(resistance)
						+ " " + HexFormatter.toHex(resistance * 2) + " fc");
		}
	}

	/**
	 * Latest capped speed from the bike, used by each tick.
	 */
	double speedForSecond;
	private String scenseType = "1";
	String wa = "0.0";
	boolean getMaxLevel = false;
	/**
	 * Stays 24 until the bike reports its maximum; it bounds upDrag and both scene setters.
	 */
	int maxLevel = 24;
	/**
	 * Number of max-level requests made by the tick timer.
	 */
	int getMaxLevelTime = 0;

	/**
	 * Reconnects the bike only when it is not connected, then always tries the strap; a null
	 * service or address is tolerated.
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
		connectHeartDevice();
	}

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
	 * Besides reporting the bike connection, marks the scene as showing, which lets later
	 * connections hide its tips panel.
	 */
	public boolean getBLESatatus() {
		isIntoScence = true;
		return mConnected;
	}
	/**
	 * Returns false until initble or a disconnect broadcast has fetched the adapter.
	 */
	public boolean getBluetoothState() {
		if(mBluetoothAdapter!= null)
			return mBluetoothAdapter.isEnabled();
		else
			return false;
	}

	/**
	 * Returns brand and model as JSON; on a JSON error it returns whatever was filled in so far.
	 */
	public String getDeviceInfo() {
		JSONObject jsonObj = new JSONObject();
		try {
			jsonObj.put("brand", DeviceInfo.getBrand());
			jsonObj.put("model", DeviceInfo.getModel());
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return jsonObj.toString();
	}

	public void copyToClipboard(String data) {
		cmb = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
		cmb.setText(data);
		AppUtils.showToastThrottled(getResources().getString(R.string.coppy_succ));
	}
	/*配置初始化信息到游戏里面*/
	public String getInitInfo() {
		// The live numeric fields start as "0", and the rest come from settings, the local user
		// row and this activity's extras.
		JSONObject jsonObj = new JSONObject();
		try {
			jsonObj.put("version", "0");
			jsonObj.put("nickName", SettingsStore.getInstance().getNickname());
			jsonObj.put("imageUrl", getUserAvatar());
			jsonObj.put("sex", getSex());
			Object[] userRow = new SportDataDao().getUserRow();
			// Row fields 13 and 14 hold province and city. A missing row, the literal text "null"
			// and an empty value all send empty strings.
			if(userRow != null && !userRow[13].toString().equals("null") && userRow[13].toString().length() > 0){
				jsonObj.put("province", userRow[13].toString());
				jsonObj.put("city", userRow[14].toString());
			} else{
				jsonObj.put("province", "");
				jsonObj.put("city", "");
			}
			jsonObj.put("accountId",SettingsStore.getInstance().getAccountId());
			jsonObj.put("admin", getAdministrators());
			jsonObj.put("platform", "android");
			jsonObj.put("source", "D");
			jsonObj.put("brand", DeviceInfo.getBrand());
			jsonObj.put("model", DeviceInfo.getModel());
			jsonObj.put("maxLevel", "0");
			jsonObj.put("resistance", "0");
			jsonObj.put("lali", "0");	
			jsonObj.put("heart", "0");
			jsonObj.put("turn", "0");
			jsonObj.put("difficulty", getGameLevel());
			jsonObj.put("circleCnt", getGameRounds() + "");
			jsonObj.put("scenseType", scenseType);
			jsonObj.put("deviceName", deviceName);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return jsonObj.toString();
	}
	
	/**
	 * Returns the stored image path under a fixed host, or a fixed default image when the field is
	 * null, empty or the text "null".
	 */
	public String getUserAvatar() {
		String userAvatar = new SportDataDao().getUserField("imageUrl");
		if (userAvatar != null && !"".equals(userAvatar)
				&& !"null".equals(userAvatar)) {
			return "https://app.fitness.example/" + userAvatar;
		} else {
			return "https://assets.fitness.example/avatar/default_avatar.png";
		}
	}
	/**
	 * Row field 8 holds the sex: "1" stays "1" and any other value gives "0"; a missing row, or an
	 * empty or "null" value, gives "1".
	 */
	public String getSex() {
		Object[] userRow = new SportDataDao().getUserRow();
		if (userRow != null && userRow.length > 2 && !"null".equals(userRow[8].toString())
				&& userRow[8].toString().length() > 0) {
			String sex = userRow[8].toString();
			if(sex.equals("1")){
				return "1";
			}else{
				return "0";
			}
		} else {
			return "1";
		}
	}
	/**
	 * Returns 5 for two fixed user names and 0 otherwise; the stored admin value is only logged.
	 */
	public int getAdministrators() {
		DebugLog.log("tttttttttttttttttt  " + SettingsStore.getInstance().getAdmin());
		if (SettingsStore.getInstance().getUserName().equals("13800000001")
				|| SettingsStore.getInstance().getUserName().equals("13800000002")) {
			return 5;
		} else {
			return 0;
		}
	}	
	public String getNicknameToUnity() {
		return SettingsStore.getInstance().getNickname();
	}

	/**
	 * Same effect as isBiking("true"), but returns "1".
	 */
	public String startSport() {
		isStartCount = true;
		connectDevice();
		earphoneSportTime();
		return "1";
	}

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
	 * Clearing addressHeart makes connectHeartDevice do nothing afterwards; as with the bike, a
	 * throw from unregisterReceiver skips the remaining steps.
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

	public String addressHeart;

	/**
	 * Heart counterpart of mGattCharacteristics, filled by displayHeartGattServices.
	 */
	private ArrayList<ArrayList<BluetoothGattCharacteristic>> mHeartGattCharacteristics = new ArrayList<ArrayList<BluetoothGattCharacteristic>>();
	public boolean mHeartConnected = false;

	/**
	 * Each receiver is built and registered only while its field is null, so repeated resumes do
	 * not register it twice.
	 */
	@Override
	public void onResume() {
		super.onResume();
		if (mGattUpdateReceiver == null) {
			RegisterBroadcastReceiver();
			registerAppReceiver(mGattUpdateReceiver, makeGattUpdateIntentFilter());
		}
		if (mHeartGattUpdateReceiver == null) {
			RegisterHeartBroadcastReceiver();
			registerAppReceiver(mHeartGattUpdateReceiver, heartIntentFilter());
		}
	}

	/**
	 * From API 33 on, the receiver is registered as not exported, so broadcasts from other apps
	 * are not delivered to it.
	 */
	private Intent registerAppReceiver(BroadcastReceiver receiver, IntentFilter filter) {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
			return registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
		}
		return registerReceiver(receiver, filter);
	}

	/**
	 * Requests the bike's RSSI every 200 ms by reposting itself, skipping the read while the
	 * service is null, until onDestroy removes it.
	 */
	final Runnable runnable = new Runnable() {
		@Override
		public void run() {
			/* 以下是执行定时任务的代码 */
			if (mBluetoothLeService != null)
				mBluetoothLeService.readRssi();
			mHandler.postDelayed(this, 200);// 间隔200毫秒

		}
	};

	/**
	 * Without BLE support it shows a toast and returns before binding, so mBluetoothLeService
	 * stays null and later commands are dropped. Otherwise it switches Bluetooth on, binds the
	 * bike service and starts the RSSI loop.
	 */
	private void initble() {
		try {
			if (!getPackageManager().hasSystemFeature(
					PackageManager.FEATURE_BLUETOOTH_LE)) {
				Toast.makeText(this, R.string.ble_not_supported,
						Toast.LENGTH_SHORT).show();
				return;
			}
			mBluetoothAdapter = BluetoothAdapter
					.getDefaultAdapter();
			mBluetoothAdapter.enable();
			Intent gattServiceIntent = new Intent(this,
					BicycleBluetoothService.class);
			bindService(gattServiceIntent, mServiceConnection,
					BIND_AUTO_CREATE);
			mHandler.postDelayed(runnable, 200);// 启动定时任务
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	// 启动后台定时器任务，心跳包
	Runnable runnableHeart = new Runnable() {
		@Override
		public void run() {
			if (mHeartBluetoothService != null)
				mHeartBluetoothService.readRssi();
			mHandler.postDelayed(this, 200);// 间隔200毫秒
		}
	};

	/**
	 * Binds the heart service even when no strap address is stored; in that case no connection
	 * starts, because addressHeart is null.
	 */
	private void initHeartBLE() {
		addressHeart = SettingsStore.getInstance().getHeartBleAdress();
		Intent gattServiceIntent = new Intent(this,
				HeartBluetoothService.class);
		bindService(gattServiceIntent, mHeartServiceConnection,
				BIND_AUTO_CREATE);
		mHandler.postDelayed(runnableHeart, 200);// 启动定时任务
	}

	/**
	 * Makes sendCommand write raw text when true, and hex bytes when false.
	 */
	boolean bicycle_ascii_mode = false;

	/**
	 * Quits the Unity player on the UI thread, then lets the default back handling run.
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
}
