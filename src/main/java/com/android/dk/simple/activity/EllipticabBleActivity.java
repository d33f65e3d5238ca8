/*
 * Runs an elliptical-trainer workout screen over Bluetooth LE, with an optional heart-rate strap.
 * onCreate sets up the views and binds two services, one for the trainer and one for the strap.
 * Each service's broadcasts reach a receiver that sets connection flags and picks the notify and
 * write characteristics. While sportState is 1, trainer frames are parsed by dataProcess, which
 * updates the gauges and appends a sample through updateSportData. The start button toggles the
 * session and the one-second timer. stopSport computes the summary in finishSport, and
 * saveSportRecord uploads it on a worker thread before resultHandler closes the screen or opens a
 * detail page.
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
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.SystemClock;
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
import androidx.core.content.ContextCompat;

import com.android.dk.simple.BaseAppcompatActivity;
import com.android.dk.simple.R;
import com.android.dk.simple.bean.DetailSportBean;
import com.android.dk.simple.ble.BicycleBluetoothService;
import com.android.dk.simple.ble.HeartBluetoothService;

import gatt.BicycleUuidNames;
import gatt.HeartGattUuids;

import app.database.SettingsStore;
import app.dialog.AlertDialogHelper;
import app.util.AppUtils;
import app.util.AvatarUtils;
import app.util.ClickGuard;
import app.util.DateUtils;
import app.util.DebugLog;
import app.util.DensityUtil;
import app.util.NumberBaseUtils;
import notification.NotificationHelper;
import app.net.ApiClient;
import app.net.ApiUrls;
import sport.SportDataUploader;

import java.lang.reflect.Field;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONException;
import org.json.JSONObject;

@SuppressLint("NewApi")
public class EllipticabBleActivity extends BaseAppcompatActivity implements
		View.OnClickListener {

	private TextView startButton;
	private TextView statusText;
	/**
	 * Static so the receiver and other code reach the bound trainer service. It is set in
	 * onServiceConnected and nulled on service disconnect and in destroyBicycleService, so every
	 * use must tolerate null.
	 */
	public static BicycleBluetoothService bicycleService;
	public BluetoothAdapter bluetoothAdapter;
	ImageView dialImage;
	TextView speedText;
	/**
	 * Keeps one decimal place, e.g. 12.345 becomes "12.3". It is used for the gauge text and for
	 * the seconds column of each sample line.
	 */
	DecimalFormat speedFormat = new DecimalFormat("#####0.0");

	/**
	 * These action strings must match what the trainer service broadcasts, or bicycleReceiver
	 * never fires.
	 */
	public final static String ACTION_GATT_CONNECTED = "com.ant.bluetooth.bicycle.ACTION_GATT_CONNECTED";
	public final static String ACTION_GATT_DISCONNECTED = "com.ant.bluetooth.bicycle.ACTION_GATT_DISCONNECTED";
	public final static String ACTION_GATT_SERVICES_DISCOVERED = "com.ant.bluetooth.bicycle.ACTION_GATT_SERVICES_DISCOVERED";
	public final static String ACTION_DATA_AVAILABLE = "com.ant.bluetooth.bicycle.ACTION_DATA_AVAILABLE";
	private Typeface typeface;
	private TextView cadenceText;
	private TextView timeText;
	private TextView distanceText;
	private TextView heartRateText;
	private TextView calorieText;
	private TextView paceText;
	private Timer sportTimer;
	private SportTimerTask sportTimerTask;
	public String deviceAddress;
	public final String startCommand = "A5 55 01 5A";
	/**
	 * sendCommand compares outgoing text against this value to decide whether to arm
	 * expectStopAck.
	 */
	public final String stopCommand = "15 55 03 55";
	/**
	 * finishSport parses this back with Double.valueOf, so it must always hold a plain number;
	 * resetSportState puts it back to "0.00".
	 */
	String distanceValue = "0.00";
	String calorieValue = "0";

	/**
	 * sportCount, distance, speed, mileage and calorie hold the figures from the latest trainer
	 * frame. finishSport reads them before resetSportState clears the count.
	 */
	int sportCount;
	double distance;
	double speed;
	int heartRate;
	double mileage;
	double calorie;

	private BluetoothGattCharacteristic writeCharacteristic;
	public Handler uiHandler;
	private ArrayList<ArrayList<BluetoothGattCharacteristic>> gattCharacteristicGroups = new ArrayList<ArrayList<BluetoothGattCharacteristic>>();
	/**
	 * Gates sendCommand and the start button. It becomes true on connect or on any data frame, and
	 * false on disconnect.
	 */
	public boolean bluetoothConnected = false;
	private BluetoothGattCharacteristic notifyCharacteristic;
	/**
	 * The dial animation starts from lastAngle, so each rotation continues from where the previous
	 * one ended.
	 */
	int lastAngle;
	int dialAngle;
	/**
	 * Counts only timer ticks where cadence is nonzero, so pauses in motion do not add time.
	 */
	private int elapsedSeconds;// 总时间
	ImageView connectIcon;
	ImageView navigationButton;

	/**
	 * Numeric values of the fifth and sixth octets of the trainer address. They feed the frame
	 * check in dataProcess.
	 */
	int macByte4;
	int macByte5;
	int startCountdown;
	/**
	 * 0 until the condition in dataProcess arms a one-time random disconnect, then -1. The connect
	 * icon only acts while this is 0.
	 */
	int timeoutState = 0;
	int randomTarget;
	/**
	 * 0 when idle and 1 while a session runs. Trainer frames are parsed only in state 1.
	 */
	int sportState = 0;
	/**
	 * errorCount, statCountB, statCountD and startCountdown appear in the hidden five-tap toast on
	 * the speed text.
	 */
	int errorCount;
	int statCountB;
	int statCountD;
	boolean rawWriteMode = false;

	/**
	 * Bound from initBicycleBle after deviceAddress has been read, so the connect call here
	 * already has the address.
	 */
	private ServiceConnection bicycleConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName componentName,
				IBinder service) {
			bicycleService = ((BicycleBluetoothService.BicycleBinder) service)
					.getService();
			bicycleService.initialize();
			bicycleService.connect(deviceAddress);
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			bicycleService = null;
		}
	};

	/**
	 * Handles the trainer service's broadcasts on the main thread. Connection changes update the
	 * icon and status, service discovery selects the characteristics, and data frames go to
	 * dataProcess.
	 */
	private BroadcastReceiver bicycleReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context,
				Intent intent) {
			String action = intent.getAction();
			if (EllipticabBleActivity.ACTION_GATT_CONNECTED.equals(action)) {
				bluetoothConnected = true;
				// 显示连接状态
				connectIcon.setImageResource(R.drawable.contect_blue);
				statusText.setText("");
				// bluetoothConnected is set just above, and sendCommand returns at once without
				// it. Keeping that order lets this stop command be written and arms expectStopAck.
				sendCommand("15 55 03 55");
			}else if (EllipticabBleActivity.ACTION_GATT_DISCONNECTED.equals(action)) {
				bluetoothConnected = false;
				// 停止测量 显示连接状态
				statusText.setText(getResources().getString(
						R.string.un_connect));				
				connectIcon.setImageResource(R.drawable.uncontect_blue);
				// A lost link ends any running session. finishSport inside stopSport may still
				// upload it if it passed the length checks.
				stopSport();
				try {
					// Turns the adapter back on if it is off, so a later reconnect can work.
					// Exceptions, for example a missing BluetoothManager, are only logged.
					BluetoothManager  bluetoothManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
					bluetoothAdapter = bluetoothManager.getAdapter();
					if (!bluetoothAdapter.isEnabled()) {
						bluetoothAdapter.enable();          
	                 } 
				} catch (Exception e) {
					e.printStackTrace();
				}
				
			} else if (EllipticabBleActivity.ACTION_GATT_SERVICES_DISCOVERED
					.equals(action)) {
				try {
					// Wrapped because bicycleService is static and can already be null when this
					// broadcast arrives.
					displayGattServices(EllipticabBleActivity.bicycleService
							.getServices());
				} catch (Exception e) {
					e.printStackTrace();
				}

			} else if (EllipticabBleActivity.ACTION_DATA_AVAILABLE
					.equals(action)) {
				// Any incoming frame proves the link is up. It is parsed only during a session.
				bluetoothConnected = true;
				if (sportState == 1) {
					dataProcess(intent);
				}
			}
		}
	};

	int sportLevel;

    /**
     * Parses one frame: a string of space-separated hex bytes, indexed from 0. It first handles a
     * pending stop acknowledgement. It then drops frames shorter than 20 bytes or failing the
     * check, and derives speed, distance, count, calories and cadence for the display. Finally it
     * records a sample.
     */
    private void dataProcess(Intent intent) {
        String data = intent.getStringExtra("com.ant.bluetooth.bicycle.EXTRA_DATA");
        DebugLog.log("KKKKKKKKKKKKK  " + data);
        String[] hexBytes = data.split(" ");
        // 等待停止指令的回应
        if (expectStopAck) {
        	if (hexBytes.length >= 20) {
        		sportCount = Integer.parseInt(NumberBaseUtils.convertToDecimal(hexBytes[6] + hexBytes[7] + hexBytes[8] + hexBytes[9], 16));
        	}
        	if (data.contains("15 55 03 55")) {
        		expectStopAck = false;
        	} else if (sportCount < 100) {
        		expectStopAck = false;
        	} else {
        		sendCommand("15 55 03 55");
        	}
        }
        // Every index used below goes up to 18, so shorter frames cannot be parsed.
        if (hexBytes.length < 20) {
        	return;
        }
        // Frames with byte 17 equal to 200 must pass a check. Example: byte 3 = 0x0A with macByte4
        // = 31 gives 41 % 7 = 6. Byte 9 = 0x03 with macByte5 = 32 gives 35 % 2 = 1. Byte 8 = 0x00
        // gives 106 % 19 = 11. The sum is 18, so byte 18 must be 0x12.
        if (Integer.parseInt(NumberBaseUtils.convertToDecimal(hexBytes[17], 16)) == 200) {
        	// 校验失败则丢弃该帧
        	if ((Integer.valueOf(NumberBaseUtils.convertToDecimal(hexBytes[3], 16)).intValue() + macByte4) % 7
        			+ (Integer.valueOf(NumberBaseUtils.convertToDecimal(hexBytes[9], 16)).intValue() + macByte5) % 2
        			+ (Integer.valueOf(NumberBaseUtils.convertToDecimal(hexBytes[8], 16)).intValue() + 106) % 19
        			!= Integer.parseInt(NumberBaseUtils.convertToDecimal(hexBytes[18], 16))) {
        		errorCount = 20;
        		return;
        	}
        } else {
        	// On other frames, a byte-12 value from 2 to 29 while timeoutState is 0 arms a
        	// one-time target of 40 to 139 seconds. SportTimerTask disconnects the trainer when
        	// elapsedSeconds reaches that target.
        	int value = Integer.valueOf(NumberBaseUtils.convertToDecimal(hexBytes[12], 16));
        	if (timeoutState == 0 && value > 1 && value < 30) {
        		randomTarget = new Random().nextInt(100) + 40;
        		timeoutState = -1;
        		startCountdown = 40;
        	}
        }
        // Byte 10 selects the formula. Modes 10 and 15 read speed as byte 14 plus byte 15
        // hundredths, e.g. 0x03 and 0x19 give 3 + 25/100 = 3.25. Any other mode uses a fixed 5.8.
        int mode = Integer.valueOf(hexBytes[10], 16).intValue();
        if (mode == 10)
        	speed = Double.parseDouble(NumberBaseUtils.convertToDecimal(hexBytes[14], 16)) + Double.parseDouble(NumberBaseUtils.convertToDecimal(hexBytes[15], 16)) / 100.0D;
        else if (mode == 15)
        	speed = Double.parseDouble(NumberBaseUtils.convertToDecimal(hexBytes[14], 16)) + Double.parseDouble(NumberBaseUtils.convertToDecimal(hexBytes[15], 16)) / 100.0D;
        else
        	speed = 5.8D;
        
        // Bytes 2 and 3 form one 16-bit value, e.g. 0x0050 = 80, so 80 * 60 * 3.25 / 1000 = 15.6.
        // The result is capped at 60 because the dial's full scale is 60.
        distance = Double.parseDouble(NumberBaseUtils.convertToDecimal(hexBytes[2] + hexBytes[3], 16)) * 60.0D * speed / 1000.0D;
        

        if (distance > 60.0D) {
			distance = 60.0D;
        }
        updateDial(distance);
        String speedValue = speedFormat.format(distance);
        speedText.setText(speedValue);

		// Bytes 6 to 9 form the 32-bit running count, which is shown in the count field.
		sportCount = Integer.parseInt(NumberBaseUtils.convertToDecimal(hexBytes[6] + hexBytes[7] + hexBytes[8] + hexBytes[9], 16));
		cadenceText.setText("" + sportCount);
        // Total distance in km from speed times count, e.g. 3.25 * 400 / 1000 = 1.3, shown as
        // "1.30".
        double sumDistance = speed * sportCount / 1000.0D;
        distanceValue = AppUtils.twoDecimalFormat.format(sumDistance);
        setDistanceText(distanceValue);
        
        // Mode 10 uses byte 13 as the factor, e.g. 3.25 * 400 * 50 / 1000 = 65.0. Mode 15 adds
        // byte 16 as hundredths to that factor. Other modes use 15 per km of sumDistance.
        if (mode == 10) {
        	calorie = speed * sportCount * Double.parseDouble(NumberBaseUtils.convertToDecimal(hexBytes[13], 16)) / 1000.0D;
        	mileage = speed * Double.parseDouble(NumberBaseUtils.convertToDecimal(hexBytes[13], 16)) / 1000.0D;
        	calorieValue = AppUtils.oneDecimalFormat.format(calorie);
        } else if (mode == 15) {
        	calorie = speed * sportCount * (Double.parseDouble(NumberBaseUtils.convertToDecimal(hexBytes[13], 16)) + (Double.parseDouble(NumberBaseUtils.convertToDecimal(hexBytes[16], 16)) / 100.0D)) / 1000.0D;
        	mileage = speed * (Double.parseDouble(NumberBaseUtils.convertToDecimal(hexBytes[13], 16)) + (Double.parseDouble(NumberBaseUtils.convertToDecimal(hexBytes[16], 16)) / 100.0D)) / 1000.0D;	
        	calorieValue = AppUtils.oneDecimalFormat.format(calorie);
        } else {
        	calorie = sumDistance * 15.0D;
        	mileage = speed * 15.0D / 1000.0D;
        	calorieValue = AppUtils.oneDecimalFormat.format(calorie);
        }	
        setCalorieText(calorieValue);
        
        // The same 16-bit value from bytes 2 and 3 becomes cadence. SportTimerTask relies on it
        // being nonzero to count time.
        cadence = Integer.parseInt(NumberBaseUtils.convertToDecimal(hexBytes[2] + hexBytes[3], 16));
        setPaceText("" + cadence);

        // Byte 11 is the trainer's own heart value. updateHeartRate decides whether it or the
        // strap value is shown.
        int machineHeartRate = Integer.parseInt(NumberBaseUtils.convertToDecimal(hexBytes[11], 16));
        updateHeartRate(machineHeartRate);
        // Must run after updateHeartRate, because it reads currentHeartRate for the zones and the
        // sample line.
        updateSportData();
        NotificationHelper.getInstance().updateContent(getString(R.string.pedometer_running8) + sportCount + "\n" + getString(R.string.pedometer_cadence) + cadence + "\n" + getString(R.string.pedometer_distance) + distanceValue + "\n" + getString(R.string.pedometer_time) + timeText.getText().toString());
	}
    
    private ArrayList<ArrayList<BluetoothGattCharacteristic>> heartCharacteristicGroups = new ArrayList<ArrayList<BluetoothGattCharacteristic>>();

	private BluetoothGattCharacteristic heartNotifyCharacteristic;

	private BluetoothGattCharacteristic heartWriteCharacteristic;

	public boolean heartConnected = false;
	
	/**
	 * Uses the address stored by initHeartBLE. A null heartService makes the call throw, and the
	 * exception is only logged.
	 */
	public void connectHeartDevice() {
		try {
			if (heartDeviceAddress != null)
				heartService.connect(heartDeviceAddress);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Rebuilds heartCharacteristicGroups from the strap's services. It enables notifications on
	 * the characteristic with PROPERTY_NOTIFY (0x10) whose UUID matches NOTIFY_UUID. It keeps as
	 * the write target the one with PROPERTY_WRITE (0x8) or PROPERTY_WRITE_NO_RESPONSE (0x4)
	 * matching WRITE_UUID. If several match, the last one wins.
	 */
	@SuppressLint("NewApi")
	@TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
	private void displayHeartGattServices(List<BluetoothGattService> gattServices) {
		if (gattServices == null)
			return;

		String uuid = null;
		String unknownServiceString = getResources().getString(
				R.string.unknown_service);
		String unknownCharaString = getResources().getString(
				R.string.unknown_characteristic);
		ArrayList<HashMap<String, String>> gattServiceData = new ArrayList();
		ArrayList<ArrayList<HashMap<String, String>>> gattCharacteristicData = new ArrayList();
		heartCharacteristicGroups = new ArrayList();
		for (BluetoothGattService gattService : gattServices) {
			HashMap currentServiceData = new HashMap();
			uuid = gattService.getUuid().toString();
			currentServiceData.put(nameKey,
					HeartGattUuids.lookup(uuid, unknownServiceString));

			currentServiceData.put(uuidKey, uuid);
			gattServiceData.add(currentServiceData);

			ArrayList gattCharacteristicGroupData = new ArrayList();
			List<BluetoothGattCharacteristic> gattCharacteristics = gattService
					.getCharacteristics();

			ArrayList charas = new ArrayList();

			for (BluetoothGattCharacteristic gattCharacteristic : gattCharacteristics) {
				charas.add(gattCharacteristic);
				HashMap currentCharaData = new HashMap();
				uuid = gattCharacteristic.getUuid().toString();
				currentCharaData.put(nameKey,
						HeartGattUuids.lookup(uuid, unknownCharaString));

				currentCharaData.put(uuidKey, uuid);
				gattCharacteristicGroupData.add(currentCharaData);
				int level = gattCharacteristic.getProperties();

				if (((level & 0x10) > 0)
						&& (gattCharacteristic.getUuid()
								.toString()
								.compareToIgnoreCase(
										HeartGattUuids.NOTIFY_UUID) == 0)) {
					heartNotifyCharacteristic = gattCharacteristic;
					heartService.setNotification(gattCharacteristic, true);

				}

				if ((((level & 0x8) > 0)
						|| ((level & 0x4) > 0))
						&& (gattCharacteristic
								.getUuid()
								.toString()
								.compareToIgnoreCase(
										HeartGattUuids.WRITE_UUID) == 0)) {

					heartWriteCharacteristic = gattCharacteristic;

				}
			}
			heartCharacteristicGroups.add(charas);
			gattCharacteristicData.add(gattCharacteristicGroupData);
		}
	}

	/**
	 * Read from settings in initHeartBLE and set to null by destoryHeartBlueToothService.
	 */
	public String heartDeviceAddress = "";
	/**
	 * Mirrors bicycleConnection for the strap: on bind it initializes the service and connects to
	 * the stored address.
	 */
	private ServiceConnection heartConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName componentName,
				IBinder service) {
			heartService = ((HeartBluetoothService.HeartBinder) service)
					.getService();
			heartService.initialize();
			if (heartDeviceAddress != null) {
				heartService.connect(heartDeviceAddress);
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			heartService = null;
		}
	};
	public static HeartBluetoothService heartService;
	/**
	 * The strap sends its heart rate as decimal text. It is stored in heartRate only; the display
	 * changes when the next trainer frame calls updateHeartRate.
	 */
	private BroadcastReceiver heartReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context,
				Intent intent) {
			String action = intent.getAction();

			if ("com.bluetooth.yej.heart.ACTION_GATT_CONNECTED"
					.equals(action)) {
				heartConnected = true;

			} else if ("com.bluetooth.yej.heart.ACTION_GATT_DISCONNECTED"
					.equals(action)) {
				heartConnected = false;
			} else if ("com.bluetooth.yej.heart.ACTION_GATT_SERVICES_DISCOVERED"
					.equals(action)) {
				try {
					displayHeartGattServices(heartService.getServices());
				} catch (Exception e) {
					e.printStackTrace();
				}

			} else if ("com.bluetooth.yej.heart.ACTION_DATA_AVAILABLE"
					.equals(action)) {
				heartConnected = true;
				String data = intent
						.getStringExtra("com.bluetooth.yej.heart.EXTRA_DATA");
				data = data.trim();
				heartRate = Integer.parseInt(data);
			}
		}
	};

	
	/**
	 * Map keys for the service and characteristic descriptions built during discovery.
	 */
	private final String nameKey = "NAME";
	private final String uuidKey = "UUID";
	
	String shareUrl = "";
	String shareContent = "";
	/**
	 * Latched to true by updateSportData the first time the shown heart rate exceeds 50. Nothing
	 * in this class sets it back to false.
	 */
	boolean heartTrainingMode = false;
	
	/**
	 * One line per parsed frame in the form seconds,cadence,count,heart. It is cleared when a
	 * session starts and joined into logText by finishSport.
	 */
	ArrayList<String> sampleLog = new ArrayList<String>();

	/**
	 * Asks the strap service for RSSI every 200 ms and reposts itself. onDestroy removes it.
	 */
	private Runnable heartPoller = new Runnable() {
		@Override
		public void run() {
			if (heartService != null) {
				heartService.readRssi();
			}
			uiHandler.postDelayed(this, 200);
		}
	};
	
	/**
	 * Heart statistics and time in each heart zone, in seconds. They are filled by updateSportData
	 * and read by finishSport.
	 */
	long heartSum = 0;
	int heartSampleCount = 0;
	int averageHeart = 0;
	int maxHeart = 0;
	double averageSpeed = 0;
	int maxCadence = 0;
	double warmUpTime = 0;
	double hiitTime = 0;
	double haveTime = 0;
	double noTime = 0;
	double maxTime = 0;
	double trainPressure = 0.0;
	double trainPercent = 0.0;
	
	/**
	 * Same 200 ms RSSI poll as heartPoller, for the trainer.
	 */
	private Runnable bicyclePoller = new Runnable() {
		@Override
		public void run() {
			if (bicycleService != null) {
				bicycleService.readRssi();
			}
			uiHandler.postDelayed(this, 200);
		}
	};
	/**
	 * Runs before initHeartBLE. If BLE is unsupported it returns before creating uiHandler, and
	 * initHeartBLE then creates it. The address must have six colon-separated parts, e.g.
	 * "..:1F:20" yields 31 and 32; the parsing sits outside the try, so a shorter address throws
	 * out of onCreate.
	 */
	private void initBicycleBle() {
		deviceAddress = SettingsStore.getInstance().getEllipticableBleAdress();
		macByte4 = Integer.parseInt(NumberBaseUtils.convertToDecimal(deviceAddress.split(":")[4],16));
		macByte5 = Integer.parseInt(NumberBaseUtils.convertToDecimal(deviceAddress.split(":")[5],16));
		DebugLog.log(deviceAddress + "   #####   ");
		try {
			if (!getPackageManager().hasSystemFeature("android.hardware.bluetooth_le")) {
				Toast.makeText(this, R.string.ble_not_supported,
						Toast.LENGTH_SHORT).show();
				return;
			}
			// 打开蓝牙
			BluetoothAdapter.getDefaultAdapter().enable();
			// 连接蓝牙
			bindService(new Intent(this, BicycleBluetoothService.class),
					this.bicycleConnection, Context.BIND_AUTO_CREATE);
			uiHandler = new Handler();
			uiHandler.postDelayed(this.bicyclePoller, 200);
			
			registerReceiver(this.bicycleReceiver, makeGattUpdateIntentFilter());
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Matches the four trainer broadcast actions declared above.
	 */
	private IntentFilter makeGattUpdateIntentFilter() {
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction(ACTION_GATT_CONNECTED);
		intentFilter.addAction(ACTION_GATT_DISCONNECTED);
		intentFilter.addAction(ACTION_GATT_SERVICES_DISCOVERED);
		intentFilter.addAction(ACTION_DATA_AVAILABLE);
		return intentFilter;
	}

	/**
	 * Dispatches taps on navigation, live, back, start, the connect icon and the heart-rate field.
	 */
	@Override
	public void onClick(View view) {
		switch (view.getId()) {
		case R.id.navigationButton:
			startActivity(new Intent(this, NavigationActivity.class));
			break;
		case R.id.live:
			startActivity(new Intent(this, LiveActivity.class));
			break;
		case R.id.goback:
			if(sportState == 1){
				showExitDialog();
			}else{
				finish();
			}
			break;
		case R.id.start:
			// Starting requires a debounced tap and a live link. Starting resets the time, clears
			// the sample log and logText, and sends the stop command, which arms expectStopAck. It
			// then starts the timer and shows the notification.
			if (!ClickGuard.isFastClick()) {
				if (bluetoothConnected) {
					if (sportState == 0) {
						startButton.setText(getResources().getString(
								R.string.stop_sport));
						startButton.setBackgroundResource(R.drawable.bg_main_yellow);
						elapsedSeconds = 0;
						sportState = 1;
						sampleLog.clear();
						logText = "";
						sendCommand("15 55 03 55");
						startSportTimer();
						startHeartSession();
					} else {
						stopSport();
					}
				} else {
					AppUtils.showToastThrottled(getResources().getString(
							R.string.device_uncontect));
				}
			} else {
				AppUtils.showToastThrottled(getResources().getString(
						R.string.tips_too_fast_click));
			}
			break;
		case R.id.connect:
			// Reconnecting is blocked once timeoutState has left 0.
			if (timeoutState == 0) {
				connectDevice();
			}
			break;
		case R.id.heartRate:
			// With no strap saved, tapping the heart field ends the session and opens
			// MallActivity; otherwise it connects the strap.
			if(SettingsStore.getInstance().getHeartBleAdress().equals("")){
				stopSport();
				startActivity(new Intent(this, MallActivity.class));
				finish();
			}
			else{
				connectHeartDevice();
			}
			break;
		default:
			break;
		}
	}

	/**
	 * Saves only sessions longer than 5 s with a count above 20. Pace is count per minute, e.g.
	 * 600 in 120 s gives 300. That is 240 or more, so only a toast is shown and nothing is saved.
	 * averageSpeed is km per hour, e.g. 1.30 km in 600 s gives 7.8.
	 */
	private void finishSport() {
		if (elapsedSeconds > 5 && sportCount > 20) {
			int pace = (int) (1.0f * sportCount / elapsedSeconds * 60);
			averageSpeed = Double.valueOf(distanceValue) * 3600
					/ elapsedSeconds;

			if (pace >= 240) {
				AppUtils.showToastThrottled(getString(
						R.string.motion_less_four_minutes));
				return;
			}

			try {
				if (heartTrainingMode) {
					JSONObject zoneJson = new JSONObject();
					zoneJson.put("warmUp", warmUpTime);
					zoneJson.put("hiit", hiitTime);
					zoneJson.put("have", haveTime);
					zoneJson.put("no", noTime);
					zoneJson.put("max", maxTime);
					extraJson = zoneJson;
					// trainPercent is the share of total zone time spent in haveTime, e.g. 60 s
					// out of 300 s gives 20.
					if ((warmUpTime + hiitTime + haveTime
							+ noTime + maxTime) > 0) {
						this.trainPercent = (1.0D * haveTime
								/ (warmUpTime + hiitTime
										+ haveTime + noTime + maxTime) * 100.0D);
					}

					double levelFactor;
					// sportLevel comes from the highest zone with any time, from 5 down to 1, each
					// with its own factor added into trainPressure.
					if (maxTime != 0.0D) {
						this.sportLevel = 5;
						levelFactor = 0.4D;
					} else if (noTime != 0.0D) {
						this.sportLevel = 4;
						levelFactor = 0.36000000000000004D;
					} else if (haveTime != 0.0D) {
						this.sportLevel = 3;
						levelFactor = 0.32000000000000006D;
					} else if (hiitTime != 0.0D) {
						this.sportLevel = 2;
						levelFactor = 0.27999999999999997D;
					} else {
						levelFactor = 0.16000000000000003D;
						this.sportLevel = 1;
					}
					double mileageScore = SportDataUploader.calcMileage(elapsedSeconds,
							"7", 0.3D);
					this.trainPressure = (SportDataUploader.calcCalorie(pace, "7", 0.3D)
							+ mileageScore + levelFactor) * 5.0D;
				} else {
					// Without heart data the level is 0, and trainPercent and trainPressure get
					// the same value.
					this.sportLevel = 0;
					double mileageScore = SportDataUploader.calcMileage(elapsedSeconds,
							"7", 0.6D);
					this.trainPercent = this.trainPressure = (SportDataUploader
								.calcCalorie(pace, "7", 0.4D)
							+ mileageScore) * 5.0D;
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
			// In heart mode all four columns of each sample are kept. Otherwise the text after the
			// last comma is cut, e.g. "12.0,40,300,-1" becomes "12.0,40,300". Lines are joined
			// with newlines, with none after the last.
			if (heartTrainingMode) {
				detailText = SportDataUploader.buildParamJson(mileage, speed, 3, 0, 0);
				for (int i = 0; i < sampleLog.size(); i++) {
					if (i == (sampleLog.size() - 1)) {
						logText += sampleLog.get(i);
					} else {
						logText += sampleLog.get(i) + "\n";
					}
				}
			} else {
				detailText = SportDataUploader.buildParamJson(mileage, speed, 0, 0, 0);
				for (int i = 0; i < sampleLog.size(); i++) {
					String item = sampleLog.get(i);
					if (i == (sampleLog.size() - 1)) {
						logText += item.substring(0, item.lastIndexOf(','));
					} else {
						logText += item.substring(0, item.lastIndexOf(',')) + "\n";
					}
				}
			}
			// Start time is converted from milliseconds to seconds to match the end date.
			// extraJson is only assigned in heart mode and otherwise keeps its earlier value.
			DetailSportBean sportBean = new DetailSportBean(
					1,
					"7",
					getResources()
							.getString(R.string.sport_type_ellipticab),
					sportCount,
					averageSpeed,
					elapsedSeconds,
					pace,
					maxCadence,
					logText,
					averageHeart,
					maxHeart,
					extraJson,
					Double.parseDouble(distanceValue),
					calorie,
					trainPercent,
					this.sportLevel,
					trainPressure,
					0,
					0,
					startTimeMs / 1000,
					DateUtils.getCurrentUnixSeconds(),
					detailText);
			saveSportRecord(sportBean);
		}
	}

	/**
	 * Builds the record JSON and share text on a new thread, then PUTs it to the motion-data URL.
	 * rCode 0 stores the returned url and posts message 1. A failed reply, a null result or any
	 * exception posts message 0 and keeps the JSON in SettingsStore.
	 */
	public void saveSportRecord(final DetailSportBean sportBean) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				final JSONObject jsonObject = new JSONObject();
				try {
					jsonObject.put("accountId", SettingsStore.getInstance()
							.getAccountId());
					jsonObject.put("plat", sportBean.getPlat());
					jsonObject.put("equipType", sportBean.getEquipType());
					jsonObject.put("deviceName", sportBean.getDeviceName());
					jsonObject.put("motionCount", sportBean.getMotionCount());
					jsonObject.put("averageSpeed", sportBean.getAverageSpeed());
					jsonObject.put("sumDuration", sportBean.getSumDuration());
					jsonObject.put("averageFrequency", sportBean.getAverageFrequency());
					jsonObject.put("maxFrequency", sportBean.getMaxFrequency());
					String recordDataFileUri = sportBean.getRecordDataFileUri();
					jsonObject.put("recordDataFileUri", sportBean.getHead() + "\n" + recordDataFileUri);
					jsonObject.put("averageHeart", sportBean.getAverageHeart());
					jsonObject.put("maxHeart", sportBean.getMaxHeart());
					jsonObject.put("heartParam", sportBean.getHeartParam());
					jsonObject.put("sumMileage", sportBean.getSumMileage());// 总里程
					jsonObject.put("sumCalorie", sportBean.getSumCalorie());// 总卡路里
					jsonObject.put("trainPressure", sportBean.getTrainPressure());// 训练压力值
					jsonObject.put("trainGrade", sportBean.getTrainGrade());
					jsonObject.put("sportLevel", sportBean.getSportLevel());// 运动等级
					jsonObject.put("averagePull", sportBean.getAveragePull());// 平均功率
					jsonObject.put("maxpull", sportBean.getMaxpull());// 最大功率
					jsonObject.put("startDate", sportBean.getStartDate());
					jsonObject.put("endDate", sportBean.getEndDate());
					jsonObject.put("nickName", SettingsStore.getInstance().getNickname());
					jsonObject.put("imgUrl", AvatarUtils.getAvatarUrl());
					// Summary sentence for sharing, built from the count, mileage with two
					// decimals, the duration and calories with one decimal.
					shareContent = "我正在使用【"
							+ getResources()
							.getString(R.string.app_name)
							+ "】：本次运动了"
							+ sportBean.getMotionCount()
							+ "圈，运动里程达"
							+ AppUtils.twoDecimalFormat.format(sportBean
									.getSumMileage())
							+ "公里，用时"
							+ DateUtils.formatDurationChinese(sportBean
									.getSumDuration())
							+ "，总共消耗了"
							+ AppUtils.oneDecimalFormat
									.format(sportBean.getSumCalorie())
							+ "大卡";
					// Sessions of 500 or more counts set oneKeySend, which is passed on to the
					// detail page.
					if (sportBean.getMotionCount() >= 500) {
						oneKeySend = true;
					}
					DebugLog.log("@@@@@@@@@3333333   "
							+ jsonObject.toString());
					String result = ApiClient.putJson(
							ApiUrls.MOTION_DATA_URL, jsonObject);
					DebugLog.log("@@@@@@@@@   " + result);
					if (result != null) {
						JSONObject object = new JSONObject(result);
						int rCode = object.optInt("rCode");
						if (rCode == 0) {
							shareUrl = object.optString("url");
							resultHandler.sendEmptyMessage(1);
						} else {
							resultHandler.sendEmptyMessage(0);
							SettingsStore.getInstance().setDetailSportData(
									jsonObject.toString());
						}
					} else {
						resultHandler.sendEmptyMessage(0);
						SettingsStore.getInstance().setDetailSportData(
								jsonObject.toString());
					}
				} catch (Exception e) {
					resultHandler.sendEmptyMessage(0);
					SettingsStore.getInstance().setDetailSportData(
							jsonObject.toString());
				}
			}
		}).start();
	}

	/**
	 * Created on the activity's thread, so these messages run on the UI thread after the upload
	 * thread finishes. The fields it reads were written before sendEmptyMessage was called.
	 */
	Handler resultHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 0:
				finish();
				break;
			case 1:
				startActivity(new Intent(EllipticabBleActivity.this,
						DetailWebSportActivity.class)
						.putExtra(
								"title",
								getResources().getString(
										R.string.sport_data_detail))
						.putExtra("content", shareContent)
						.putExtra("oneKeySend", oneKeySend)
						.putExtra("url", shareUrl));

				finish();
				break;
			}
		}
	};

	int cadence = 0;
	int lastStepCount = 0;
	String logText = "";
	String detailText = "";
	/**
	 * Upper bound for the heart zones; onCreate replaces it with AvatarUtils.getAvatarSize().
	 */
	int maxHeartRate = 160;
	JSONObject extraJson;

	private long startTimeMs = 0;
	
	/**
	 * Fires every second on the Timer thread and hops to the UI thread before touching fields and
	 * views. Example: 125 seconds shows minutes 2 and seconds 5. The random disconnect uses an
	 * equality test, so it fires at most on one tick.
	 */
	private class SportTimerTask extends TimerTask {
		@Override
		public void run() {
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					if(cadence != 0){
						elapsedSeconds++;
					}
					setTimeText(AppUtils.padLong(elapsedSeconds / 60) + ":"
							+ AppUtils.padInt(elapsedSeconds % 60));
					if (timeoutState == -1 && elapsedSeconds == randomTarget) {
						unConnectDevice();// 取消连接
					}
				}
			});
		}
	}

	long lastSampleTime = 0;

	/**
	 * Called once per parsed frame. tempAllTime is seconds since the session start and tempTime is
	 * seconds since the previous sample. That interval goes to the heart zone that holds
	 * currentHeartRate.
	 */
	public void updateSportData() {
		if (currentHeartRate > 50 && !heartTrainingMode) {
			heartTrainingMode = true;
		}
		if (elapsedSeconds > 0) {
			double tempAllTime = (DateUtils.getCurrentMillis() - startTimeMs) * 0.001F;
			double tempTime = (DateUtils.getCurrentMillis() - lastSampleTime) * 0.001F;
			lastSampleTime = DateUtils.getCurrentMillis();
			DebugLog.log("WWWWWEEEEEEEEEEEE  44444  tempAllTime: " + tempAllTime + "   tempTime: " + tempTime + "   ");
			lastStepCount = sportCount;
			if(cadence >maxCadence){
				maxCadence = cadence;
			}
			sampleLog.add(speedFormat.format(tempAllTime) + "," + cadence + "," + sportCount + "," + currentHeartRate);
			if (heartTrainingMode) {
				DebugLog.log("EEEEEEEEEEEE666666  maxHeart: " + maxHeart + ",实时heart：" + currentHeartRate);
				if (currentHeartRate > maxHeart)
					maxHeart = currentHeartRate;
				int maxFrequency = sportCount - lastStepCount;
				DebugLog.log("EEEEEEEEEEEE666666  maxFrequency: " + maxCadence + "," + maxFrequency);
				// Only positive readings count toward the running mean, e.g. 120 then 130 gives
				// 125.
				if (currentHeartRate > 0) {
					heartSum += currentHeartRate;
					heartSampleCount++;
					averageHeart = (int) (heartSum / heartSampleCount);
				}
				// Zones are fractions of maxHeartRate. With 160 they are 81–96, 97–112, 113–128,
				// 129–144 and 145–160. Values of 80 or below, or above 160, add to no zone.
				if (currentHeartRate > maxHeartRate * 0.5 && currentHeartRate <= maxHeartRate * 0.6) {// 热身区
					warmUpTime += tempTime;
				} else if (currentHeartRate > maxHeartRate * 0.6
						&& currentHeartRate <= maxHeartRate * 0.7) {// 燃烧脂肪
					hiitTime += tempTime;
				} else if (currentHeartRate > maxHeartRate * 0.7
						&& currentHeartRate <= maxHeartRate * 0.8) {
					haveTime += tempTime;
				} else if (currentHeartRate > maxHeartRate * 0.8
						&& currentHeartRate <= maxHeartRate * 0.9) {
					noTime += tempTime;
				} else if (currentHeartRate > maxHeartRate * 0.9
						&& currentHeartRate <= maxHeartRate * 1.0) {
					maxTime += tempTime;
				}
			}
		}
	}
	
	/**
	 * -1 until the first frame sets a heart value.
	 */
	int currentHeartRate = -1;
	
	/**
	 * requestWindowFeature must come before setContentView. Views are set up before the Bluetooth
	 * setup because the receivers write to them.
	 */
	@Override
	public void onCreate(@Nullable Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON,
				WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		setContentView(R.layout.activity_ellipticala_ble);
		AppUtils.hideNavigationBar(this);
		maxHeartRate = AvatarUtils.getAvatarSize();
		initViews();	
		initBicycleBle();
		initHeartBLE();
	}

	private void initViews() {
		startButton = (TextView) findViewById(R.id.start);
		statusText = (TextView) findViewById(R.id.status);
		findViewById(R.id.navigationButton).setOnClickListener(this);
		findViewById(R.id.live).setOnClickListener(this);
		findViewById(R.id.goback).setOnClickListener(this);
		connectIcon = (ImageView) findViewById(R.id.connect);
		navigationButton = (ImageView) findViewById(R.id.navigationButton);
		
		connectIcon.setOnClickListener(this);
		cadenceText = (TextView) findViewById(R.id.cadence);
		timeText = (TextView) findViewById(R.id.time);
		distanceText = (TextView) findViewById(R.id.distance);
		heartRateText = (TextView) findViewById(R.id.heartRate);
		calorieText = (TextView) findViewById(R.id.calorie);
		paceText = (TextView) findViewById(R.id.pace);
		startButton.setOnClickListener(this);
		heartRateText.setOnClickListener(this);
		
		typeface = Typeface.createFromAsset(this.getAssets(),
				"fonts/BAHNSCHRIFT.TTF");

		View linear1 = (LinearLayout) findViewById(R.id.linear1);
		View linear2 = (LinearLayout) findViewById(R.id.linear2);
		View linear3 = (LinearLayout) findViewById(R.id.linear3);
		View linear4 = (LinearLayout) findViewById(R.id.linear4);
		View linear5 = (LinearLayout) findViewById(R.id.linear5);
		View linear6 = (LinearLayout) findViewById(R.id.linear6);
		speedText = (TextView) findViewById(R.id.speed);
        dialImage = (ImageView) findViewById(R.id.dial);

		cadenceText.setTypeface(typeface);
		timeText.setTypeface(typeface);
		distanceText.setTypeface(typeface);
		heartRateText.setTypeface(typeface);
		calorieText.setTypeface(typeface);
		paceText.setTypeface(typeface);
		setTimeText("00:00");
		setCalorieText("0.0");
		setDistanceText("0.00");
		setPaceText("0");
		setHeartRateText("-");

		speedText.setText("0.0");
		cadenceText.setText("0");
		// Each tile is a third of the screen height minus 40 dp, with width 4/3 of that using
		// integer steps. Example: 960 px of height gives 320 high, and 320 / 3 * 4 = 424 wide.
		int maxItem = (AppUtils.getScreenHeight(this)
				- DensityUtil.dpToPx(this, 40.0F)) / 3;
		int itemWidth = maxItem / 3 * 4;
		ViewGroup.LayoutParams layoutParams = linear1.getLayoutParams();
		layoutParams.height = maxItem;
		layoutParams.width = itemWidth;
		linear1.setLayoutParams(layoutParams);
		
		layoutParams = linear4.getLayoutParams();
		layoutParams.height = maxItem;
		layoutParams.width = itemWidth;
		linear4.setLayoutParams(layoutParams);

		layoutParams = linear2.getLayoutParams();
		layoutParams.height = maxItem;
		layoutParams.width = itemWidth;
		linear2.setLayoutParams(layoutParams);

		layoutParams = linear5.getLayoutParams();
		layoutParams.height = maxItem;
		layoutParams.width = itemWidth;
		linear5.setLayoutParams(layoutParams);

		layoutParams = linear6.getLayoutParams();
		layoutParams.height = maxItem;
		layoutParams.width = itemWidth;
		linear6.setLayoutParams(layoutParams);

		layoutParams = linear3.getLayoutParams();
		layoutParams.height = maxItem;
		layoutParams.width = itemWidth;
		linear3.setLayoutParams(layoutParams);

		// Hidden debug toast. The array keeps the last five tap times, shifted left on each tap,
		// and the toast shows when the oldest is within 2 s of now.
		speedText.setOnClickListener(new View.OnClickListener() {
			long[] mHints = new long[5];// 初始全部为0
			
			@Override
			public void onClick(View v) {
				System.arraycopy(mHints, 1, mHints, 0, mHints.length - 1);// 整体左移一位
				mHints[mHints.length - 1] = SystemClock.uptimeMillis();// 记录本次点击时间
				if (mHints[0] >= (SystemClock.uptimeMillis() - 2000)) {// 2秒内点击5次
					Toast.makeText(EllipticabBleActivity.this,
							errorCount + "   " + statCountD + "    " + startCountdown + "   " + statCountB, Toast.LENGTH_SHORT).show();
				}
			}
		});
	}

	/**
	 * Maps 0–60 onto 0–360 degrees, e.g. 15.6 gives (int) 93.6 = 93. Values of 60 or more give
	 * 359. setFillAfter keeps the needle at the end angle.
	 */
	private void updateDial(Double value) {
		if (value >= 60) {
			dialAngle = 359;
		} else {
			dialAngle = (int) (value * 1.0d / 60 * 360);
		}
		RotateAnimation dialAnimation = new RotateAnimation(lastAngle,
				dialAngle, Animation.RELATIVE_TO_SELF, 0.5F, Animation.RELATIVE_TO_SELF, 0.5F);
		dialAnimation.setDuration(150L);
		dialAnimation.setFillAfter(true);
		dialImage.startAnimation(dialAnimation);
		lastAngle = dialAngle;
	}
	
	@Override
	public void onResume() {
		super.onResume();
		// Restores the button label after returning to the screen. During a session the
		// notification is shown again only when NotificationHelper reports it as showing.
		if (this.sportState == 1) {
			this.startButton.setText(getResources().getString(R.string.stop_sport));
			if(NotificationHelper.getInstance().showing){
				startHeartSession();
			}
		} else {
			this.startButton.setText(getResources().getString(R.string.begin_sport));
			stopHeartMonitor();
		}
	}
	
	/**
	 * Reconnects the trainer only when it is not linked, then always tries the strap.
	 */
	public void connectDevice() {
		if (!bluetoothConnected) {
			try {
				if (deviceAddress != null)
					bicycleService.connect(deviceAddress);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		connectHeartDevice();
	}

	/**
	 * Disconnects and then closes the GATT. Exceptions, such as from a null service, are only
	 * logged.
	 */
	public void unConnectDevice() {
		try {
			bicycleService.disconnect();
			bicycleService.closeGatt();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public void unConnectHeartDevice() {
		try {
			if (heartService != null)
				heartService.disconnect();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * With a nonzero strap value and a connected strap, the isShowHeartLevel setting picks strap
	 * or machine. A connected strap reading 0 is shown as 0. With no strap, the machine value is
	 * used.
	 */
	public void updateHeartRate(int machineHeartRate) {
		if (heartRate != 0 && heartConnected) {
			if (SettingsStore.getInstance().isShowHeartLevel()) {
				currentHeartRate = heartRate;
			} else {
				currentHeartRate = machineHeartRate;
			}
		} else if (heartConnected) {
			currentHeartRate = heartRate;
		} else {
			currentHeartRate = machineHeartRate;
		}

		this.setHeartRateText("" + currentHeartRate);
	}

	public void setHeartRateText(String text) {
		SpannableString spannableString = new SpannableString(text);
		spannableString.setSpan(new AbsoluteSizeSpan(25, true), 0,
				spannableString.length(),
				Spannable.SPAN_INCLUSIVE_INCLUSIVE);
		heartRateText.setText(text);
	}
	
	public void setDistanceText(String text) {
		SpannableString spannableString = new SpannableString(text + "km");
		spannableString.setSpan(new AbsoluteSizeSpan(25, true), 0,
				spannableString.length() - 2,
				Spannable.SPAN_INCLUSIVE_INCLUSIVE);
		spannableString
				.setSpan(new AbsoluteSizeSpan(15, true),
						spannableString.length() - 2,
						spannableString.length(),
						Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
		distanceText.setText(text);
	}

	public void setCalorieText(String text) {
		SpannableString spannableString = new SpannableString(text + "kcal");
		spannableString.setSpan(new AbsoluteSizeSpan(25, true), 0,
				spannableString.length() - 4,
				Spannable.SPAN_INCLUSIVE_INCLUSIVE);
		spannableString
				.setSpan(new AbsoluteSizeSpan(15, true),
						spannableString.length() - 4,
						spannableString.length(),
						Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
		calorieText.setText(text);
	}

	public void setPaceText(String text) {
		SpannableString spannableString = new SpannableString(
				AppUtils.padToThreeDigits(text));
		spannableString.setSpan(new AbsoluteSizeSpan(25, true), 0,
				spannableString.length(),
				Spannable.SPAN_INCLUSIVE_INCLUSIVE);
		paceText.setText(text);
	}

	public void setTimeText(String text) {
		SpannableString spannableString = new SpannableString(text);
		spannableString.setSpan(new AbsoluteSizeSpan(25, true), 0,
				spannableString.length(),
				Spannable.SPAN_INCLUSIVE_INCLUSIVE);
		timeText.setText(text);
	}

	/**
	 * Disconnects, unregisters and unbinds in one try, so a failure at any step skips the steps
	 * after it.
	 */
	public void destoryHeartBlueToothService(){
		try {
			unConnectHeartDevice();
			unregisterReceiver(this.heartReceiver);
			unbindService(this.heartConnection);
			heartService = null;

			heartDeviceAddress = null;
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	private IntentFilter heartIntentFilter() {
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction("com.bluetooth.yej.heart.ACTION_GATT_CONNECTED");
		intentFilter.addAction("com.bluetooth.yej.heart.ACTION_GATT_DISCONNECTED");
		intentFilter.addAction("com.bluetooth.yej.heart.ACTION_GATT_SERVICES_DISCOVERED");
		intentFilter.addAction("com.bluetooth.yej.heart.ACTION_DATA_AVAILABLE");
		return intentFilter;
	}

	
	/**
	 * Binds the strap service, starts the RSSI poll and registers the receiver. It reuses
	 * uiHandler when initBicycleBle has already created it.
	 */
	private void initHeartBLE() {
		heartDeviceAddress = SettingsStore.getInstance()
				.getHeartBleAdress();
		Intent intent = new Intent(this, HeartBluetoothService.class);
		bindService(intent, this.heartConnection, Context.BIND_AUTO_CREATE);
		if (uiHandler == null) {
			uiHandler = new Handler();
		}
		uiHandler.postDelayed(heartPoller, 200);
		registerReceiver(this.heartReceiver, heartIntentFilter());
	}
	
	@Override
	public void onPause() {
		super.onPause();
	}

	
	/**
	 * Same discovery walk as displayHeartGattServices, but each of notify and write accepts either
	 * of two UUIDs. Notifications are switched on through bicycleService.
	 */
	@SuppressLint("NewApi")
	@TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
	private void displayGattServices(List<BluetoothGattService> gattServices) {
		if (gattServices == null)
			return;

		String uuid = null;
		String unknownServiceString = getResources().getString(
				R.string.unknown_service);
		String unknownCharaString = getResources().getString(
				R.string.unknown_characteristic);
		ArrayList<HashMap<String, String>> gattServiceData = new ArrayList();
		ArrayList<ArrayList<HashMap<String, String>>> gattCharacteristicData = new ArrayList();
		gattCharacteristicGroups = new ArrayList();
		for (BluetoothGattService gattService : gattServices) {
			HashMap currentServiceData = new HashMap();
			uuid = gattService.getUuid().toString();
			currentServiceData.put(nameKey,
					BicycleUuidNames.lookup(uuid, unknownServiceString));

			currentServiceData.put(uuidKey, uuid);
			gattServiceData.add(currentServiceData);

			ArrayList gattCharacteristicGroupData = new ArrayList();
			List<BluetoothGattCharacteristic> gattCharacteristics = gattService
					.getCharacteristics();

			ArrayList charas = new ArrayList();

			for (BluetoothGattCharacteristic gattCharacteristic : gattCharacteristics) {
				charas.add(gattCharacteristic);
				HashMap currentCharaData = new HashMap();
				uuid = gattCharacteristic.getUuid().toString();
				currentCharaData.put(nameKey,
						BicycleUuidNames.lookup(uuid, unknownCharaString));

				currentCharaData.put(uuidKey, uuid);
				gattCharacteristicGroupData.add(currentCharaData);
				int level = gattCharacteristic.getProperties();

				if (((level & 0x10) > 0)
						&& ((gattCharacteristic
								.getUuid()
								.toString()
								.compareToIgnoreCase(
										BicycleUuidNames.NOTIFY_UUID) == 0) || gattCharacteristic
								.getUuid().toString()
								.compareToIgnoreCase(BicycleUuidNames.NOTIFY_UUID_ALT) == 0)) {
					notifyCharacteristic = gattCharacteristic;
					bicycleService.setNotification(gattCharacteristic, true);

				}

				if ((((level & 0x8) > 0)
						|| ((level & 0x4) > 0))
						&& (gattCharacteristic
								.getUuid()
								.toString()
								.compareToIgnoreCase(
										BicycleUuidNames.WRITE_UUID) == 0 || gattCharacteristic
								.getUuid().toString()
								.compareToIgnoreCase(BicycleUuidNames.WRITE_UUID_ALT) == 0)) {

					writeCharacteristic = gattCharacteristic;

				}
			}
			gattCharacteristicGroups.add(charas);
			gattCharacteristicData.add(gattCharacteristicGroupData);
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// During a session, Back asks before leaving.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			// During a session, Back asks for confirmation through the same dialog as the back
			// button.
			if (sportState == 1) {
				showExitDialog();
			} else {
				finish();
			}
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	/**
	 * The positive button ends and saves the session, then closes the screen. The negative button
	 * sets the private "mShowing" field of the dialog's superclass to true by reflection, and any
	 * failure is only logged.
	 */
	public void showExitDialog() {
		new AlertDialogHelper(this,
				"",
				getString(R.string.sportStopSave),
				new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog,
							int which) {
						stopSport();
						stopHeartMonitor();
						finish();
					}
				}, new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialogInterface, int which) {
						try {
							Field field = dialogInterface.getClass().getSuperclass()
									.getDeclaredField("mShowing");
							field.setAccessible(true);
							field.set(dialogInterface, Boolean.TRUE);
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				}).show();
	}

	/**
	 * Order matters. Setting sportState to 0 stops frame parsing, finishSport reads the totals,
	 * and resetSportState then zeroes them.
	 */
	private void stopSport() {
		stopHeartMonitor();
		sportState = 0;
		sendCommand("15 55 03 55");
		startButton.setText(getResources().getString(R.string.begin_sport));
		startButton.setBackgroundResource(R.drawable.bg_main_sky);
		finishSport();
		resetSportState();
	}
	
	/**
	 * Acts only when the floating-ball setting is on, and then hides and blanks the notification.
	 */
	private void stopHeartMonitor() {
		if (SettingsStore.getInstance().isFloatBallStatus()) {
			NotificationHelper.getInstance().hide();
			NotificationHelper.getInstance().updateContent("");
		}
	}

	private void startHeartSession() {
		if (SettingsStore.getInstance().isFloatBallStatus()) {
			NotificationHelper.getInstance().show(this);
			NotificationHelper.getInstance()
					.updateContent(getString(R.string.pedometer_calorie)
							+ "0.0" + "\n"
							+ getString(R.string.pedometer_distance)
							+ "0.0" + "\n"
							+ getString(R.string.pedometer_time) + "00:00");
		}
	}

	/**
	 * Set by sendCommand when a stop command goes out. dataProcess clears it once the trainer
	 * confirms or its count is below 100.
	 */
	boolean expectStopAck =false;

	/**
	 * Cancels both the Timer and its task and returns the display to zero. Heart zone and average
	 * fields are left as they are.
	 */
	private void resetSportState() {
		sendCommand("15 55 03 55");
		if (sportTimer != null) {
			sportTimer.cancel();
			sportTimer = null;
		}
		if (sportTimerTask != null) {
			sportTimerTask.cancel();
			sportTimerTask = null;
		}
		elapsedSeconds = 0;
		sportCount = 0;
		calorieValue = "0";
		cadenceText.setText("0");
		speedText.setText("0");
		setTimeText("00:00");
		setCalorieText("0.0");
		setDistanceText("0.00");
		setPaceText("0");
		setHeartRateText("-");
		distanceValue = "0.00";
	}

	/**
	 * Both timestamps start equal, so the first sample's tempTime covers the time since the start.
	 * The task runs immediately and then every 1000 ms.
	 */
	private void startSportTimer() {
		lastSampleTime = startTimeMs = DateUtils.getCurrentMillis();
		sportTimer = new Timer();
		sportTimerTask = new SportTimerTask();
		sportTimer.schedule(sportTimerTask, 0, 1000);
	}

	/**
	 * Removes the pollers before tearing down, so they stop reposting. stopSport here can still
	 * start an upload.
	 */
	@Override
	public void onDestroy() {
		super.onDestroy();
		if (uiHandler != null) {
			uiHandler.removeCallbacks(heartPoller);
			uiHandler.removeCallbacks(bicyclePoller);
		}
		stopSport();
		destroyBicycleService();
		destoryHeartBlueToothService();
	}
	
	/**
	 * Same single-try teardown as the heart service. Afterwards the static reference and the
	 * address are null.
	 */
	public void destroyBicycleService() {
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
	 * Does nothing while the trainer is not linked. In hex mode each byte takes three characters
	 * ("A5 "), and the size is rounded up. Example: "15 55 03 55" has 11 characters, giving 4
	 * bytes 0x15 0x55 0x03 0x55. A non-hex pair aborts without writing.
	 */
	public void sendCommand(String command) {
		final String retryCommand = command;
		if (bluetoothConnected) {
			boolean is_hex;
			if (this.writeCharacteristic != null) {
				if (command.length() == 0) {
					return;
				}
				if (!rawWriteMode) {
					int size = command.length() / 3;

					if (command.length() % 3 != 0)
						size++;
					byte[] data = new byte[size];

					int i = 0;
					int j = 0;

					while (i < command.length()) {
						int k = i + 2;

						if (k > command.length())
							k = command.length();

						String hexPair = command.substring(i, k);
						is_hex = is_hex_char(hexPair);

						if (!is_hex)
							return;

						if (j >= data.length)
							break;

						int m = Integer.parseInt(hexPair, 16);
						data[j] = (byte) m;

						i += 3;
						j++;
					}
					// A rejected write is retried after 100 ms by calling sendCommand again with
					// the same text, until a write is accepted. The retry is posted to uiHandler,
					// so the calling thread is not blocked.
					if ((this.writeCharacteristic != null) && (bicycleService != null)
							&& !bicycleService.writeCharacteristicWithResult(this.writeCharacteristic, data, "")) {
						uiHandler.postDelayed(new Runnable() {
							@Override
							public void run() {
								sendCommand(retryCommand);
							}
						}, 100L);
					}
				} else {
					// Raw mode sends the characters of the text as bytes instead of parsing hex
					// pairs.
					byte[] data = new byte[command.length()];
					data = command.getBytes();
					bicycleService.writeCharacteristic(this.writeCharacteristic, data);
				}

			}
			
			// This runs whenever the link is up, even if no write characteristic was found.
			if (command.contains(stopCommand)) {
				expectStopAck = true;
			}
		}
	}
	
	/**
	 * Accepts only the ASCII digits 0-9 and the letters a-f or A-F. An empty string passes.
	 */
	public boolean is_hex_char(String hex_str){
		boolean model = true;
		for (int i = 0; i < hex_str.length(); i++) {
			char c_to_check = hex_str.charAt(i);
			
			if ((c_to_check<='9' && c_to_check>='0') || 
				(c_to_check<='f' && c_to_check>='a') || 
				(c_to_check<='F' && c_to_check>='A'))
			{
				
			}else{
				model = false;
				return model;
			}
		}
		return model;
	}

	/**
	 * Set by saveSportRecord for sessions of 500 or more counts and passed to the detail page.
	 */
	private boolean oneKeySend = false;
}
