/*
 * Runs a treadmill workout screen that talks to the exercise machine over BLE through a bound
 * BicycleBluetoothService and, optionally, to a heart-rate strap through HeartBluetoothService.
 * Both services report back by broadcast. bicycleReceiver hands machine frames to
 * handleBicycleData, which moves protocolState from 0 (checking the auth reply) to 1 (reading the
 * parameters) to 2 (live status frames), while pollRunnable resends the request for the current
 * state every 250 ms. Commands are space-separated hex strings that sendCommand turns into bytes
 * and writes to the characteristic chosen in displayGattServices. Hold-to-repeat buttons start
 * background threads that post speed or level steps to the UI thread. finishWorkout uploads a
 * summary and clears the screen.
 */
package com.android.dk.simple.last;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.app.Dialog;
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
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.view.animation.ScaleAnimation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.android.dk.simple.BaseAppcompatActivity;
import com.android.dk.simple.R;
import com.android.dk.simple.activity.NavigationActivity;
import com.android.dk.simple.bean.BicycleUploadBean;
import com.android.dk.simple.ble.BLEDeviceScanActivity;
import com.android.dk.simple.ble.BicycleBluetoothService;
import com.android.dk.simple.ble.HeartBluetoothService;
import com.android.dk.simple.views.VerticalSeekBar;

import app.database.SettingsStore;
import app.database.SportDataDao;
import app.dialog.AlertDialogHelper;
import notification.NotificationHelper;
import gatt.BicycleUuidNames;
import gatt.HeartGattUuids;

import java.lang.reflect.Field;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Random;

import sport.BicycleUploader;

import app.util.AppUtils;
import app.util.ClickGuard;
import android.os.CountDownTimer;
import app.util.DateUtils;
import app.util.DebugLog;
import app.util.DensityUtil;
import app.util.HexFormatter;
import app.util.NumberBaseUtils;
import app.util.SoundEffectPlayer;

/**
 * Workout state lives in plain fields that run on the main thread. The exceptions are the hold
 * flags (valueIncrementing, speedIncrementing and their pairs), which the repeat threads poll from
 * their own threads.
 */
@SuppressLint("NewApi")
public class TreadmillProActivity extends BaseAppcompatActivity implements
		OnClickListener {
	/**
	 * Set by displayGattServices when a characteristic's UUID matches a write UUID. sendCommand
	 * returns early while this is null, so no frame reaches the machine until service discovery
	 * has finished.
	 */
	private BluetoothGattCharacteristic writeCharacteristic;
	private BluetoothGattCharacteristic notifyCharacteristic;
	/**
	 * Static, so it is shared by every instance of this activity. It is assigned in
	 * onServiceConnected and cleared in onServiceDisconnected and releaseBicycleService. Calls
	 * made while it is null throw inside try blocks or are skipped by null checks.
	 */
	public static BicycleBluetoothService bicycleService;
	/**
	 * Read from SettingsStore in initBluetooth. While it is null, both onServiceConnected and
	 * connectDevice skip the connect call.
	 */
	public String deviceAddress;
	/**
	 * Set true on GATT_CONNECTED and on every data broadcast, and false on GATT_DISCONNECTED.
	 * Together with writeCharacteristic it gates both sendCommand and the handshake polling.
	 */
	public boolean connected = false;
	/**
	 * Formats speed in tenths as one decimal place. For example, speedLevel 55 becomes 55 * 0.1f,
	 * which formats as "5.5".
	 */
	DecimalFormat oneDecimalFormat = new DecimalFormat("#####0.0");
	String heartRateString = "0";
	String distanceValue = "0.00";
	String speedValue = "0.0";
	String caloriesValue = "0.0";
	/**
	 * Taken from parts[4] and parts[5] of each valid status frame and shown in energyText.
	 * finishWorkout uploads it and also a per-minute rate, which is accumulatedValue /
	 * elapsedSeconds * 60.
	 */
	long accumulatedValue = 0;
	private final String nameKey = "NAME";
	private final String uuidKey = "UUID";
	/**
	 * Set to "3" in initBluetooth and passed unchanged into each BicycleUploadBean.
	 */
	String uploadType;

	String deviceName;
	private TextView statusText;
	private TextView heartRateText;

	private TextView levelText;
	private TextView actionButton;
	TextView connectionText;
	private TextView speedText;
	private TextView timeText;
	private TextView distanceText;
	private TextView caloriesText;
	private TextView energyText;

	private TextView countdownText;
	private TextView labelText;
	private TextView titleText;
	private Typeface digitFont;
	ImageView modeIcon;
	private TextView targetText;
	ImageView increaseButton;
	ImageView decreaseButton;
	ImageView speedIncreaseButton;
	ImageView speedDecreaseButton;
	ImageView connectButton;
	LinearLayout mainLayout;
	ImageView dialImage;
	/**
	 * Main-thread handler for pollRunnable, heartPollRunnable and retryRunnable. onDestroy removes
	 * all three, so none keeps running after the activity is gone.
	 */
	public Handler uiHandler = new Handler();

	ImageView navigationButton;

	/**
	 * Overwritten from parts[6] and parts[7] of each status frame. finishWorkout uses it for the
	 * average speed and for the start time it reports.
	 */
	private int elapsedSeconds;
	private boolean workoutStarted = false;
	public String heartDeviceAddress;
	private SoundEffectPlayer feedbackHelper;

	/**
	 * Holds the last whole-second value that startCountdown's timer displayed.
	 */
	int countdownSeconds = 0;
	private CountDownTimer countdownTimer;

	private View countdownOverlay;
	private View countdownIcon;
	ScaleAnimation scaleDownAnimation;
	ScaleAnimation scaleUpAnimation;

	RelativeLayout overlayLayout;

	/**
	 * Both frames go through sendCommand, which parses them two hex digits at a time. The start
	 * frame is sent only from the start button; the stop frame is sent from the button,
	 * confirmStop and onDestroy.
	 */
	public final String startCommand = "88 05 08 01 00 01 02 55";
	public final String stopCommand = "88 05 08 01 00 04 05 55";
	/**
	 * Starts from the intent extra "mode" and is later replaced by parts[14] of each status frame.
	 * Mode 2 is a time target, 3 a calorie target, 4 a distance target, and 1 has no target.
	 */
	int workoutMode = 1;
	/**
	 * Replaced by parts[17] of each status frame. Mode 4 shows workoutTarget / 2 km, mode 3 shows
	 * workoutTarget * 5 kcal (200 is shown as 999), and mode 2 shows workoutTarget minutes.
	 */
	int workoutTarget = 0;
	/**
	 * Speed in tenths of the displayed unit. The status-frame handler treats the starting value 10
	 * as "not yet read" and adopts the machine's speed while the value is still 10.
	 */
	int speedLevel = 10;
	/**
	 * Resistance level sent in the speed/level frame. The status-frame handler treats 0 as "not
	 * yet read" and copies parts[13] whenever the value is 0.
	 */
	int resistanceLevel = 0;
	public BluetoothAdapter bluetoothAdapter;
	long elapsedTime = 0;
	private ArrayList<ArrayList<BluetoothGattCharacteristic>> characteristicGroups = new ArrayList<ArrayList<BluetoothGattCharacteristic>>();
	/**
	 * The stored sport target split on "#". Per the labels in loadConfig, index 0 is minutes, 1 is
	 * km and 2 is kcal, so at least three parts are expected.
	 */
	String[] configParts;
	/**
	 * While false, sendCommand parses hex pairs. When true, it writes the command string's own
	 * bytes instead.
	 */
	boolean useRawWrite = false;
	int sessionCount = 0;
	/**
	 * keyA to keyE are the random handshake values drawn in initBluetooth. They go out in the auth
	 * frame and are used again in handleBicycleData to recompute the expected reply.
	 */
	int keyE;
	int keyD;
	int keyC;
	int keyB;
	int keyA;
	/**
	 * Set by the confirm button in confirmStop. finishWorkout then calls finish(), so the screen
	 * closes only once the workout actually ends.
	 */
	boolean finishOnStop = false;
	int keyChecksum;
	/**
	 * Must match parts[8] of the auth reply and parts[7] of the parameter reply, and it is
	 * embedded in the parameter request.
	 */
	int protocolId = 1;
	/**
	 * Only handleBicycleData changes this value, and it only moves forward (0 to 1 to 2); nothing
	 * in this class sets it back.
	 */
	int protocolState = 0; // 0=等待握手, 1=已认证, 2=会话
	/**
	 * Counts handshake frames sent in states 0 and 1. At 180 (about 45 s of 250 ms polls)
	 * pollRunnable shows the dialog. State 2 and each valid status frame reset it to 0.
	 */
	int pollCount = 0;
	/**
	 * Makes the timeout dialog and the device-error dialog appear once. Once set, a later
	 * disconnect during a workout shows no dialog either.
	 */
	boolean errorShown = false;
	/**
	 * Selects the key ranges and checksum formula in initBluetooth and the reply formula in
	 * handleBicycleData. It is also sent in the auth frame, so both sides must use the same
	 * variant.
	 */
	int protocolVariant = 1;
	Random random = new Random();
	public static HeartBluetoothService heartService;
	/**
	 * minSpeed, maxSpeed and maxLevel stay -1 until the 88 03 parameter frame fills them. minLevel
	 * is fixed at 0.
	 */
	int minSpeed = -1;
	int maxSpeed = -1;
	int maxLevel = -1;
	int minLevel = 0;

	/**
	 * On binding it initializes the service and connects at once if an address is known. This is
	 * the path that makes the first connection, because initBluetooth only binds.
	 */
	private ServiceConnection bicycleConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
			bicycleService = ((BicycleBluetoothService.BicycleBinder) iBinder).getService();

			bicycleService.initialize();

			if (deviceAddress != null) {
				bicycleService.connect(deviceAddress);
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName componentName) {
			bicycleService = null;
		}
	};

	/**
	 * Dispatches on the four action strings registered in makeGattUpdateIntentFilter. Any other
	 * action is ignored.
	 */
	private BroadcastReceiver bicycleReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String intentAction = intent.getAction();
			if ("com.ant.bluetooth.bicycle.ACTION_GATT_CONNECTED".equals(intentAction)) {
				connected = true;
				connectButton.setImageResource(R.drawable.connected_s);
				connectionText.setText("");
			} else if ("com.ant.bluetooth.bicycle.ACTION_GATT_DISCONNECTED".equals(intentAction)) {
				DebugLog.log("@@@@@  蓝牙断开  " + protocolState);
				connected = false;
				connectionText.setText(getResources().getString(R.string.unconnected));
				connectButton.setImageResource(R.drawable.disconnected_s);
				// Both workoutStarted checks must run before finishWorkout, because finishWorkout
				// clears workoutStarted. If the call came first, the dialog would never show.
				if (workoutStarted) {
					if (!errorShown) {
						interruptDialog(getString(R.string.bluetooth_disconnected));
					}
				}

				if (workoutStarted) {
					finishWorkout();
				}

				// Turns the adapter back on if Bluetooth was switched off. Any exception, such as
				// a missing manager, is printed and ignored.
				try {
					BluetoothManager bluetoothManager = (BluetoothManager) getSystemService(BLUETOOTH_SERVICE);
					bluetoothAdapter = bluetoothManager.getAdapter();
					if (!bluetoothAdapter.isEnabled()) {
						bluetoothAdapter.enable();
					}
				} catch (Exception e) {
					e.printStackTrace();
				}

			} else if ("com.ant.bluetooth.bicycle.ACTION_GATT_SERVICES_DISCOVERED".equals(intentAction)) {
				try {
					displayGattServices(bicycleService.getServices());
				} catch (Exception e) {
					e.printStackTrace();
				}

			} else if ("com.ant.bluetooth.bicycle.ACTION_DATA_AVAILABLE".equals(intentAction)) {
				// Any data broadcast counts as proof that the link is up, even if the connect
				// broadcast was missed.
				connected = true;
				handleBicycleData(intent);
			}
		}
	};

	/**
	 * Parses the text with Integer.valueOf, so non-integer input throws NumberFormatException. A
	 * value of 0 is shown as "-".
	 */
	public void setHeartRateText(String heartRate) {
		if (Integer.valueOf(heartRate) == 0) {
			heartRateText.setText("-");
		} else {
			heartRateText.setText(heartRate);
		}
	}

	public void setEnergyText(String energy) {
		energyText.setText(energy);
	}

	/**
	 * Set just before a speed/level frame is sent and cleared in sendCommand once a write reports
	 * success. Failed writes leave it set while retryRunnable repeats the frame.
	 */
	boolean commandPending = false;
	String retryCommand;
	Runnable retryRunnable = new Runnable() {
		@Override
		public void run() {
			sendCommand(retryCommand);
		}
	};

	/**
	 * Builds the frame 88 04 07, speed, level, checksum, 55. The checksum is (speedLevel +
	 * resistanceLevel) % 256; for example, 55 and 3 give 58, and 200 and 100 give 44.
	 */
	public void sendSpeedLevelCommand() {
		commandPending = true;
		DebugLog.log(speedLevel + " 88 04 07    SSSSSSSSSSSSSSSS###4444444444444444444444   " + commandPending + "   " + resistanceLevel);
		sendCommand("88 04 07 " + HexFormatter.toHex(speedLevel) + " " + HexFormatter.toHex(resistanceLevel) + " " + HexFormatter.toHex((speedLevel + resistanceLevel) % 256) + " 55");
	}

	/**
	 * Parses the text with Float.valueOf. Zero or negative values show "0.0", so a mode-4
	 * remaining distance that falls below zero is shown as "0.0".
	 */
	public void setDistanceText(String distance) {
		if (Float.valueOf(distance) <= 0) {
			distanceText.setText("0.0");
		} else {
			distanceText.setText(distance);
		}
	}

	/**
	 * Works the same way as setDistanceText, so a mode-3 remaining calorie value below zero is
	 * shown as "0.0".
	 */
	public void setCaloriesText(String calories) {
		if (Float.valueOf(calories) <= 0) {
			caloriesText.setText("0.0");
		} else {
			caloriesText.setText(calories);
		}

	}

	public void setStatusText(String energy) {
		statusText.setText(energy);
	}

	public void setLevelText(String text) {
		levelText.setText(text);
	}

	public void setTimeText(String text) {
		timeText.setText(text);
	}

	/**
	 * Does nothing while connected or while deviceAddress is null. Before the service is bound,
	 * bicycleService is null and the resulting exception is printed.
	 */
	public void connectDevice() {
		if (!connected) {
			try {
				if (deviceAddress != null) {
					TreadmillProActivity.bicycleService.connect(deviceAddress);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	public void connectHeartDevice() {
		try {
			if (heartDeviceAddress != null) {
				heartService.connect(heartDeviceAddress);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * All steps share one try block, so an exception at any step (for example, unregistering a
	 * receiver that was never registered) skips the steps after it.
	 */
	public void destoryHeartBlueToothService() {
		try {
			unConnectHeartDevice();
			unregisterReceiver(heartReceiver);
			unbindService(heartConnection);
			heartService = null;
			heartDeviceAddress = null;
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Builds a non-cancelable dialog whose only button closes the activity. Nothing is shown once
	 * the activity is already finishing.
	 */
	public void interruptDialog(String message) {
		if (!isFinishing()) {
			AlertDialog.Builder dialog = new AlertDialog.Builder(this).setTitle(getString(R.string.reminder)).setMessage(message).setPositiveButton(getString(R.string.confirm), new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialogInterface, int which) {
					dialogInterface.dismiss();
					finish();
				}
			});
			dialog.setCancelable(false);
			dialog.show();
		}
	}

	/**
	 * Returns true only if every character is 0-9, a-f or A-F. For an empty string the loop never
	 * runs, so the result is true.
	 */
	public boolean is_hex_char(String data) {
		for (int i = 0; i < data.length(); i++) {
			char ch = data.charAt(i);
			if (ch < '0' || ch > '9') {
				if (ch < 'a' || ch > 'f') {
					if (ch < 'A' || ch > 'F') {
						return false;
					}
				}
			}
		}
		return true;
	}

	/**
	 * Until the handshake reaches state 2, start/stop only shows a wait toast and tries to
	 * reconnect. Stopping only sends the stop frame; the workout ends when the device reports
	 * status 4. While ClickGuard.isFastClick() is true a tip toast is shown instead.
	 */
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.tv_start_stop:
				if (protocolState == 0 || protocolState == 1) {
					if (!connected) {
						connectDevice();
					}
					AppUtils.showToastThrottled(getResources().getString(R.string.dtsbzzwc));
				} else if (!ClickGuard.isFastClick()) {
					if (workoutStarted) {
						sendCommand(stopCommand);
					} else if (connected) {
						// Starts locally: the elapsed counter is zeroed and the countdown runs
						// right after the start frame. Because workoutStarted is already true, a
						// later runState 1 frame does not set sessionId or show the notification
						// on this path.
						workoutStarted = true;
						elapsedSeconds = 0;
						sendCommand(startCommand);
						startCountdown();
					} else {
						connectDevice();
						AppUtils.showToastThrottled(getResources().getString(R.string.please_connect_the_device));
					}
				} else {
					AppUtils.showToastThrottled(getResources().getString(R.string.tips));
				}
				break;
			case R.id.iv_menu_icon:
				if (workoutStarted) {
					AppUtils.showToastThrottled(getString(R.string.please_stop_training_then_hit));
				} else {
					// Target editing is blocked during a workout because confirming the dialog
					// calls loadConfig, which rewrites targetText.
					new TargetSettingDialog(this, R.style.MyDialog).show();
				}
				break;
			case R.id.iv_bluetooth_icon:
				feedbackHelper.playSound(feedbackHelper.getFirstSoundId());
				if (!connected) {
					connectDevice();
				}
				break;
			case R.id.iv_menu:
				feedbackHelper.playSound(feedbackHelper.getFirstSoundId());
				startActivity(new Intent(this, NavigationActivity.class));
				break;
			case R.id.iv_back:
				feedbackHelper.playSound(feedbackHelper.getFirstSoundId());
				if (workoutStarted) {
					confirmStop();
				} else {
					finish();
				}
				break;
		}
	}

	public boolean heartConnected = false;

	/**
	 * Must run before loadConfig and initBluetooth, which use modeIcon, targetText and
	 * overlayLayout. It also sizes the six stat tiles to a grid of three rows.
	 */
	private void bindViews() {

		actionButton = (TextView) findViewById(R.id.tv_start_stop);
		modeIcon = (ImageView) findViewById(R.id.iv_menu_icon);
		modeIcon.setOnClickListener(this);

		connectionText = (TextView) findViewById(R.id.tv_connection_status);
		navigationButton = (ImageView) findViewById(R.id.iv_menu);
		navigationButton.setOnClickListener(this);
		ImageView backIcon = (ImageView) findViewById(R.id.iv_back);
		backIcon.setOnClickListener(this);
		connectButton = (ImageView) findViewById(R.id.iv_bluetooth_icon);
		connectButton.setOnClickListener(this);
		levelText = (TextView) findViewById(R.id.tv_level);

		targetText = (TextView) findViewById(R.id.tv_target_text);
		increaseButton = (ImageView) findViewById(R.id.iv_add);
		decreaseButton = (ImageView) findViewById(R.id.iv_reduce);
		speedIncreaseButton = (ImageView) findViewById(R.id.iv_speed_add);
		speedDecreaseButton = (ImageView) findViewById(R.id.iv_speed_reduce);
		increaseButton.setOnTouchListener(valueTouchListener);
		decreaseButton.setOnTouchListener(valueTouchListener);
		speedIncreaseButton.setOnTouchListener(speedTouchListener);
		speedDecreaseButton.setOnTouchListener(speedTouchListener);

		overlayLayout = (RelativeLayout) findViewById(R.id.rl_gray_background);
		heartRateText = (TextView) findViewById(R.id.tv_heart_rate);
		titleText = (TextView) findViewById(R.id.tv_title);
		labelText = (TextView) findViewById(R.id.tv_label);
		navigationButton = (ImageView) findViewById(R.id.iv_menu);
		mainLayout = (LinearLayout) findViewById(R.id.ll_dial_layout);

		speedText = (TextView) findViewById(R.id.tv_speed);
		timeText = (TextView) findViewById(R.id.time);
		distanceText = (TextView) findViewById(R.id.tv_distance);
		caloriesText = (TextView) findViewById(R.id.tv_calories);
		energyText = (TextView) findViewById(R.id.tv_energy);
		statusText = (TextView) findViewById(R.id.tv_status);

		actionButton.setOnClickListener(this);
		// Loads a typeface from the assets folder; createFromAsset throws if the asset is missing.
		digitFont = Typeface.createFromAsset(getAssets(), "fonts/BAHNSCHRIFT.TTF");

		dialImage = (ImageView) findViewById(R.id.iv_dial);
		speedText.setTypeface(digitFont);
		timeText.setTypeface(digitFont);
		distanceText.setTypeface(digitFont);
		caloriesText.setTypeface(digitFont);
		energyText.setTypeface(digitFont);
		statusText.setTypeface(digitFont);
		levelText.setTypeface(digitFont);
		heartRateText.setTypeface(digitFont);
		// Seeds the display through the same setters as live data, so setHeartRateText("0") shows
		// "-".
		speedText.setText("0.0");
		setTimeText("00:00");
		setCaloriesText("0.0");
		setLevelText("0");
		setEnergyText("0");
		setDistanceText("0.00");
		setStatusText("0");
		setHeartRateText("0");

		LinearLayout timeContainer = (LinearLayout) findViewById(R.id.ll_time_container);
		LinearLayout distanceContainer = (LinearLayout) findViewById(R.id.ll_distance_container);
		LinearLayout calorieContainer = (LinearLayout) findViewById(R.id.ll_calorie_container);
		LinearLayout heartRateContainer = (LinearLayout) findViewById(R.id.ll_heart_rate_container);
		LinearLayout statusContainer = (LinearLayout) findViewById(R.id.ll_status_container);
		LinearLayout dialLayout = (LinearLayout) findViewById(R.id.ll_dial_layout);

		speedText = (TextView) findViewById(R.id.tv_speed);
		int screenHeight = AppUtils.getScreenHeight(this);
		int margin = DensityUtil.dpToPx(this, 40.0F);
		// Splits the screen height, less a 40 dp margin, into three rows. For example, 1080 px
		// minus 120 px (40 dp at density 3) is 960, giving a row height of 320.
		int rowHeight = (screenHeight - margin) / 3;
		// The integer division happens before the multiply, so 320 / 3 = 106, which times 4 gives
		// 424, not 426.
		int columnWidth = rowHeight / 3 * 4;

		ViewGroup.LayoutParams timeParams = timeContainer.getLayoutParams();
		timeParams.height = rowHeight;
		timeParams.width = columnWidth;
		timeContainer.setLayoutParams(timeParams);

		ViewGroup.LayoutParams dialParams = dialLayout.getLayoutParams();
		dialParams.height = rowHeight;
		dialParams.width = columnWidth;
		dialLayout.setLayoutParams(dialParams);

		ViewGroup.LayoutParams statusParams = statusContainer.getLayoutParams();
		statusParams.height = rowHeight;
		statusParams.width = columnWidth;
		statusContainer.setLayoutParams(statusParams);

		ViewGroup.LayoutParams caloriesParams = calorieContainer.getLayoutParams();
		caloriesParams.height = rowHeight;
		caloriesParams.width = columnWidth;
		calorieContainer.setLayoutParams(caloriesParams);

		ViewGroup.LayoutParams heartParams = heartRateContainer.getLayoutParams();
		heartParams.height = rowHeight;
		heartParams.width = columnWidth;
		heartRateContainer.setLayoutParams(heartParams);

		ViewGroup.LayoutParams distanceParams = distanceContainer.getLayoutParams();
		distanceParams.height = rowHeight;
		distanceParams.width = columnWidth;
		distanceContainer.setLayoutParams(distanceParams);

		countdownOverlay = findViewById(R.id.fl_countdown_overlay);

		countdownIcon = findViewById(R.id.iv_countdown);
		countdownText = (TextView) findViewById(R.id.tv_countdown);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		DebugLog.log("AAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAA**********");

		// Keeps the screen on for the whole session.
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON, WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

		// Android requires requestWindowFeature to be called before setContentView, which is why
		// this comes first.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
		AppUtils.hideNavigationBar(this);

		feedbackHelper = SoundEffectPlayer.getInstance(getApplicationContext());
		setContentView(R.layout.activity_treadmill_pro);

		// The order matters: views must exist before loadConfig and initBluetooth use them, and
		// the heart service is bound only after the machine service.
		bindViews();
		loadConfig();
		initBluetooth();
		initHeartBLE();

		// bindService completes asynchronously, so heartService is normally still null here. The
		// exception is caught, and onServiceConnected makes the connection instead.
		connectHeartDevice();
	}

	/**
	 * Shows the target stored in SettingsStore for the mode passed in the intent. Modes outside 1
	 * to 4 leave the target views unchanged.
	 */
	private void loadConfig() {
		configParts = SettingsStore.getInstance().getSportTarget().split("#");
		workoutMode = getIntent().getIntExtra("mode", 1);

		if (workoutMode == 4) {
			modeIcon.setVisibility(View.VISIBLE);
			targetText.setVisibility(View.VISIBLE);
			targetText.setText(getText(R.string.target) + configParts[1] + " km");
		} else if (workoutMode == 3) {
			modeIcon.setVisibility(View.VISIBLE);
			targetText.setVisibility(View.VISIBLE);
			// workoutTarget is still 0 unless a status frame has arrived, so right after onCreate
			// the stored kcal value is shown.
			if (workoutTarget == 200) {
				targetText.setText(getText(R.string.target_calories) + "999" + " kcal");
			} else {
				targetText.setText(getText(R.string.target_calories) + configParts[2] + " kcal");
			}
		} else if (workoutMode == 2) {
			modeIcon.setVisibility(View.VISIBLE);
			targetText.setVisibility(View.VISIBLE);
			targetText.setText(getText(R.string.yunmuhubi) + configParts[0] + " min");
		} else if (workoutMode == 1) {
			targetText.setVisibility(View.VISIBLE);
			targetText.setText("");
			modeIcon.setVisibility(View.INVISIBLE);
		}
	}

	/**
	 * Draws fresh handshake keys on each onCreate and computes their checksum. It then binds the
	 * machine service, starts polling and registers the receiver.
	 */
	private void initBluetooth() {
		// 生成握手认证用的随机数及校验值
		if (protocolVariant == 1) {
			keyA = random.nextInt(100) + 1;
			keyB = random.nextInt(100) + 1;
			keyC = random.nextInt(100) + 1;
			keyD = random.nextInt(100) + 1;
			keyE = random.nextInt(100) + 1;
			// Worked example for variant 1: with A=8, B=10, C=20, D=7, E=12 the checksum is 2 + 20
			// + 20 + 1 + 2 = 45.
			keyChecksum = (keyA / 4 + keyB * 2 + keyC + keyD % 3 + keyE % 5) % 256;
		} else if (protocolVariant == 2) {
			keyA = random.nextInt(99) + 2;
			keyB = random.nextInt(99) + 2;
			keyC = random.nextInt(99) + 2;
			keyD = random.nextInt(99) + 2;
			keyE = random.nextInt(99) + 2;
			keyChecksum = (keyA / 7 + keyB + keyC * 3 + keyD % 3 + keyE % 9) % 256;
		} else if (protocolVariant == 3) {
			// In variant 3, keyA is at least 9, so keyB / keyA in the checksum can never divide by
			// zero.
			keyA = random.nextInt(92) + 9;
			keyB = random.nextInt(92) + 9;
			keyC = random.nextInt(92) + 9;
			keyD = random.nextInt(136) + 15;
			keyE = random.nextInt(136) + 15;
			keyChecksum = ((keyA + keyB) / 7 + keyB / keyA + keyC * 5 + keyD % 13 + (keyE + keyD) % 6) % 256;
		}
		// deviceName is a constant, so the prefix check below gives the same result on every run.
		deviceAddress = SettingsStore.getInstance().getTreadmillBleAdress();
		uploadType = "3";
		deviceName = "mec-treadmill-ble";
		DebugLog.log(new SportDataDao().isDeviceNameStartingWith(deviceName, BLEDeviceScanActivity.sport04Prefix) + "  AAAAAAA  " + deviceName + "  cc   "
				+ new SportDataDao().isDeviceNameStartingWith(deviceName, BLEDeviceScanActivity.sport02Prefix));
		// The overlay stays visible unless the stored device name starts with sport03Prefix.
		if (new SportDataDao().isDeviceNameStartingWith(deviceName, BLEDeviceScanActivity.sport03Prefix)) {
			DebugLog.log("  AAAAAAA0000000000");
			overlayLayout.setVisibility(View.GONE);
		} else {
			DebugLog.log("  AAAAAAA  2222222222");
			overlayLayout.setVisibility(View.VISIBLE);
		}
		try {
			// Without BLE the method returns before binding or registering. releaseBicycleService
			// later throws on unregisterReceiver, and that exception is printed.
			if (!getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
				Toast.makeText(this, R.string.ble_not_supported, Toast.LENGTH_SHORT).show();
				return;
			}
			bluetoothAdapter = ((BluetoothManager) getSystemService(BLUETOOTH_SERVICE)).getAdapter();
			if (!bluetoothAdapter.isEnabled()) {
				bluetoothAdapter.enable();
			}
			Intent gattServiceIntent = new Intent(this, BicycleBluetoothService.class);
			bindService(gattServiceIntent, bicycleConnection, BIND_AUTO_CREATE);
			// The first poll fires after 200 ms; after that pollRunnable reschedules itself every
			// 250 ms.
			uiHandler.postDelayed(pollRunnable, 200L);
			registerReceiver(bicycleReceiver, makeGattUpdateIntentFilter());
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Maps a speed from 0 to 20 onto 0 to 360 degrees, capped at 359. For example, 5.5 gives (5.5
	 * / 20) * 360 = 99 degrees. The animation starts from the previous angle, and setFillAfter
	 * keeps the needle where it stops.
	 */
	private void rotateDial(Double rotateValue) {
		if (rotateValue >= 20) {
			dialAngle = 359;
		} else {
			dialAngle = (int) ((rotateValue * 1.0 / 20) * 360);
		}
		Animation rotateAnimation = new RotateAnimation(dialPreviousAngle, dialAngle, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
		rotateAnimation.setDuration(150);
		rotateAnimation.setFillAfter(true);
		dialImage.startAnimation(rotateAnimation);
		dialPreviousAngle = dialAngle;
	}

	/**
	 * Returns true for every event so that MOVE, UP and CANCEL also reach this listener after
	 * DOWN.
	 */
	class ValueAdjustTouchListener implements View.OnTouchListener {
		@Override
		public boolean onTouch(View v, MotionEvent event) {
			animateClick(v);
			switch (v.getId()) {
				case R.id.iv_add:
					handleValueTouch("iv_add", event.getAction());
					break;
				case R.id.iv_reduce:
					handleValueTouch("iv_reduce", event.getAction());
					break;
			}
			return true;
		}
	}

	ValueAdjustTouchListener valueTouchListener = new ValueAdjustTouchListener();
	boolean valueIncrementing;
	boolean valueDecrementing;
	/**
	 * Each repeat thread takes a new id from this counter when it is created. An older thread
	 * stops looping once a newer press has raised the counter. It is volatile because the threads
	 * read it off the UI thread.
	 */
	volatile int levelPressId = 0;
	boolean valueTouched = false;
	int dialAngle;

	/**
	 * DOWN starts a repeat thread. UP or CANCEL stops it. If no step was applied during the hold
	 * (levelSteps is 0), UP applies a single step clamped to the bounds. On a quick tap released
	 * within 100 ms, UP raises the level by one; the thread's one posted step then finds levelIdle
	 * true, adds nothing and sends the new level.
	 */
	private void handleValueTouch(String icon, int action) {
		switch (action) {
			case MotionEvent.ACTION_DOWN:
				valueTouched = true;
				levelIdle = false;
				if (icon.equals("iv_add")) {
					valueIncrementing = true;
					ValueIncrementThread incrementThread = new ValueIncrementThread();
					incrementThread.start();
				} else if (icon.equals("iv_reduce")) {
					valueDecrementing = true;
					ValueDecrementThread decrementThread = new ValueDecrementThread();
					decrementThread.start();
				}
				break;
			case MotionEvent.ACTION_CANCEL:
			case MotionEvent.ACTION_UP:
				// levelSteps tells a tap from a hold. After a hold of three repeats it is 3, so UP
				// adds no further step.
				if (valueDecrementing) {
					if (levelSteps == 0) {
						resistanceLevel = resistanceLevel - 1 > minLevel ? resistanceLevel - 1 : minLevel;
					}
				} else if (valueIncrementing) {
					if (levelSteps == 0) {
						resistanceLevel = resistanceLevel + 1 < maxLevel ? resistanceLevel + 1 : maxLevel;
					}
				}
				levelSteps = 0;
				levelIdle = true;
				valueIncrementing = false;
				valueDecrementing = false;
				valueTouched = false;
				levelFirstReport = false;
				break;
			case MotionEvent.ACTION_MOVE:
				if (icon.equals("iv_reduce")) {
					valueDecrementing = true;
				} else if (icon.equals("iv_add")) {
					valueIncrementing = true;
				}
				break;
		}
	}

	/**
	 * Loops while valueIncrementing and no later press has started a thread, sleeping 100 ms and
	 * posting one step to the UI thread per pass. Steps apply only during a workout; otherwise each
	 * pass shows a hint toast. super.run() does nothing more, since the Thread was given no Runnable.
	 */
	class ValueIncrementThread extends Thread {
		final int pressId = ++levelPressId;

		@Override
		public void run() {
			while (valueIncrementing && pressId == levelPressId) {
				try {
					Thread.sleep(100L);
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							feedbackHelper.playSound(feedbackHelper.getFirstSoundId());
							if (workoutStarted) {
								increaseLevel();
							} else {
								AppUtils.showToastThrottled(getString(R.string.please_start_training));
							}

						}
					});
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				super.run();
			}
		}
	}

	/**
	 * Mirrors ValueIncrementThread: it loops on valueDecrementing and the same press-id check, and
	 * posts decreaseLevel.
	 */
	class ValueDecrementThread extends Thread {
		final int pressId = ++levelPressId;

		@Override
		public void run() {
			while (valueDecrementing && pressId == levelPressId) {
				try {
					Thread.sleep(100L);
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							feedbackHelper.playSound(feedbackHelper.getFirstSoundId());
							if (workoutStarted) {
								decreaseLevel();
							} else {
								AppUtils.showToastThrottled(getString(R.string.please_start_training));
							}
						}
					});
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				super.run();
			}
		}
	}

	/**
	 * While a button is held, it lowers the level and counts the step. At minLevel it shows a
	 * toast, redraws and returns without sending. After release (levelIdle is true) it only
	 * redraws and resends the current level.
	 */
	private void decreaseLevel() {
		if (!levelIdle) {
			if (resistanceLevel <= minLevel) {
				AppUtils.showToastThrottled(getResources().getString(R.string.jiyi_zuixiao));
				setLevelText(String.valueOf(resistanceLevel));
				return;
			}
			resistanceLevel--;
			levelSteps++;
		}
		DebugLog.log(levelSteps + "   88 04 07  加钱44444： " + resistanceLevel);
		setLevelText(String.valueOf(resistanceLevel));
		sendSpeedLevelCommand();
	}

	/**
	 * Works like decreaseLevel but upward, stopping at maxLevel with a toast and without sending a
	 * frame.
	 */
	private void increaseLevel() {
		DebugLog.log(levelSteps + "   88 04 07==  加钱1111111： " + resistanceLevel);
		if (!levelIdle) {
			DebugLog.log(levelSteps + "   88 04 07==  加钱3333： " + resistanceLevel);
			if (resistanceLevel >= maxLevel) {
				AppUtils.showToastThrottled(getResources().getString(R.string.jiyi_zuida));
				setLevelText(String.valueOf(resistanceLevel));
				return;
			}
			resistanceLevel++;
			levelSteps++;
		}
		DebugLog.log(levelSteps + "   88 04 07==  加钱22222： " + resistanceLevel);
		setLevelText(String.valueOf(resistanceLevel));
		sendSpeedLevelCommand();
	}

	boolean speedTouched = false;
	boolean speedIncrementing; // 增加速度线程标记
	boolean speedDecrementing; // 减小速度线程标记
	/**
	 * A connected strap's readings go straight to setHeartRateText. heartConnected makes
	 * handleBicycleData stop using the machine's heart-rate field.
	 */
	private BroadcastReceiver heartReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();
			if ("com.bluetooth.yej.heart.ACTION_GATT_CONNECTED".equals(action)) {
				heartConnected = true;
			} else if ("com.bluetooth.yej.heart.ACTION_GATT_DISCONNECTED".equals(action)) {
				heartConnected = false;
			} else if ("com.bluetooth.yej.heart.ACTION_GATT_SERVICES_DISCOVERED".equals(action)) {
				try {
					displayHeartGattServices(heartService.getServices());
				} catch (Exception e) {
					e.printStackTrace();
				}
			} else if ("com.bluetooth.yej.heart.ACTION_DATA_AVAILABLE".equals(action)) {
				heartConnected = true;
				// The extra is trimmed and then parsed as an integer by setHeartRateText, so it
				// must hold digits only.
				final String data = intent.getStringExtra("com.bluetooth.yej.heart.EXTRA_DATA").trim();
				DebugLog.log("hhhhhhhhhhhhh  " + data);
				heartRateString = data;
				setHeartRateText(heartRateString);
			}
		}
	};

	/**
	 * Rebuilds characteristicGroups on each discovery and picks the machine's notify and write
	 * characteristics by UUID. If several characteristics match, the last one wins.
	 */
	@SuppressLint("NewApi")
	@TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
	private void displayGattServices(List<BluetoothGattService> gattServices) {
		if (gattServices == null)
			return;
		String unknownServiceString = getResources().getString(R.string.unknown_service);
		String unknownCharaString = getResources().getString(R.string.unknown_characteristic);
		ArrayList<HashMap<String, String>> gattServiceData = new ArrayList<HashMap<String, String>>();
		ArrayList<ArrayList<HashMap<String, String>>> gattCharacteristicData = new ArrayList<ArrayList<HashMap<String, String>>>();
		characteristicGroups = new ArrayList<ArrayList<BluetoothGattCharacteristic>>();

		// Loops through available GATT Services.
		for (BluetoothGattService gattService : gattServices) {
			// Maps the current service name and UUID to NAME and UUID.
			HashMap<String, String> currentServiceData = new HashMap<String, String>();
			String uuid = gattService.getUuid().toString();
			currentServiceData.put(nameKey, BicycleUuidNames.lookup(uuid, unknownServiceString));
			currentServiceData.put(uuidKey, uuid);
			gattServiceData.add(currentServiceData);

			ArrayList<HashMap<String, String>> gattCharacteristicGroupData = new ArrayList<HashMap<String, String>>();
			List<BluetoothGattCharacteristic> gattCharacteristics = gattService.getCharacteristics();
			ArrayList<BluetoothGattCharacteristic> charas = new ArrayList<BluetoothGattCharacteristic>();

			for (final BluetoothGattCharacteristic gattCharacteristic : gattCharacteristics) {
				charas.add(gattCharacteristic);
				HashMap<String, String> currentCharaData = new HashMap<String, String>();
				String charaUuid = gattCharacteristic.getUuid().toString();
				currentCharaData.put(nameKey, BicycleUuidNames.lookup(charaUuid, unknownCharaString));
				currentCharaData.put(uuidKey, charaUuid);
				gattCharacteristicGroupData.add(currentCharaData);
				final int charaProp = gattCharacteristic.getProperties();

				// A characteristic gets notifications only when it both has the NOTIFY property
				// and matches one of the two notify UUIDs; that is how status frames start
				// arriving.
				if ((charaProp & BluetoothGattCharacteristic.PROPERTY_NOTIFY) > 0) {
					if (gattCharacteristic.getUuid().toString().compareToIgnoreCase(BicycleUuidNames.NOTIFY_UUID) == 0
							|| gattCharacteristic.getUuid().toString().compareToIgnoreCase(BicycleUuidNames.NOTIFY_UUID_ALT) == 0) {
						notifyCharacteristic = gattCharacteristic;
						bicycleService.setNotification(gattCharacteristic, true);
					}
				}
				// Either write property is accepted, so a characteristic that supports only
				// write-without-response can still be chosen.
				if ((charaProp & BluetoothGattCharacteristic.PROPERTY_WRITE) > 0 || (charaProp & BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE) > 0) {
					if (gattCharacteristic.getUuid().toString().compareToIgnoreCase(BicycleUuidNames.WRITE_UUID) == 0
							|| gattCharacteristic.getUuid().toString().compareToIgnoreCase(BicycleUuidNames.WRITE_UUID_ALT) == 0) {
						writeCharacteristic = gattCharacteristic;
					}
				}
			}

			// characteristicGroups keeps one list per service, in discovery order, so group N
			// holds the characteristics of service N.
			characteristicGroups.add(charas);
			gattCharacteristicData.add(gattCharacteristicGroupData);
		}

	}

	/**
	 * Same discovery walk as displayGattServices, for the heart strap, with a single notify UUID
	 * and a single write UUID.
	 */
	@SuppressLint("NewApi")
	@TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
	private void displayHeartGattServices(List<BluetoothGattService> gattServices) {
		if (gattServices == null)
			return;
		String unknownServiceString = getResources().getString(R.string.unknown_service);
		String unknownCharaString = getResources().getString(R.string.unknown_characteristic);
		ArrayList<HashMap<String, String>> gattServiceData = new ArrayList<HashMap<String, String>>();
		ArrayList<ArrayList<HashMap<String, String>>> gattCharacteristicData = new ArrayList<ArrayList<HashMap<String, String>>>();
		heartCharacteristicGroups = new ArrayList<ArrayList<BluetoothGattCharacteristic>>();

		// Loops through available GATT Services.
		for (BluetoothGattService gattService : gattServices) {
			// Maps the current service name and UUID to NAME and UUID.
			HashMap<String, String> currentServiceData = new HashMap<String, String>();
			String uuid = gattService.getUuid().toString();
			currentServiceData.put(nameKey, HeartGattUuids.lookup(uuid, unknownServiceString));
			currentServiceData.put(uuidKey, uuid);
			gattServiceData.add(currentServiceData);

			ArrayList<HashMap<String, String>> gattCharacteristicGroupData = new ArrayList<HashMap<String, String>>();
			List<BluetoothGattCharacteristic> gattCharacteristics = gattService.getCharacteristics();
			ArrayList<BluetoothGattCharacteristic> charas = new ArrayList<BluetoothGattCharacteristic>();

			for (final BluetoothGattCharacteristic gattCharacteristic : gattCharacteristics) {
				charas.add(gattCharacteristic);
				HashMap<String, String> currentCharaData = new HashMap<String, String>();
				String charaUuid = gattCharacteristic.getUuid().toString();
				currentCharaData.put(nameKey, HeartGattUuids.lookup(charaUuid, unknownCharaString));
				currentCharaData.put(uuidKey, charaUuid);
				gattCharacteristicGroupData.add(currentCharaData);
				final int charaProp = gattCharacteristic.getProperties();

				if ((charaProp & BluetoothGattCharacteristic.PROPERTY_NOTIFY) > 0) {
					if (gattCharacteristic.getUuid().toString().compareToIgnoreCase(HeartGattUuids.NOTIFY_UUID) == 0) {
						heartNotifyCharacteristic = gattCharacteristic;
						heartService.setNotification(gattCharacteristic, true);
					}
				}
				if ((charaProp & BluetoothGattCharacteristic.PROPERTY_WRITE) > 0 || (charaProp & BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE) > 0) {
					if (gattCharacteristic.getUuid().toString().compareToIgnoreCase(HeartGattUuids.WRITE_UUID) == 0) {
						heartWriteCharacteristic = gattCharacteristic;
					}
				}
			}

			heartCharacteristicGroups.add(charas);
			gattCharacteristicData.add(gattCharacteristicGroupData);
		}

	}

	private BluetoothGattCharacteristic heartNotifyCharacteristic;
	private BluetoothGattCharacteristic heartWriteCharacteristic;
	private ArrayList<ArrayList<BluetoothGattCharacteristic>> heartCharacteristicGroups = new ArrayList<ArrayList<BluetoothGattCharacteristic>>();

	private ServiceConnection heartConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
			heartService = ((HeartBluetoothService.HeartBinder) iBinder).getService();

			heartService.initialize();

			if (heartDeviceAddress != null) {
				heartService.connect(heartDeviceAddress);
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName componentName) {
			heartService = null;
		}
	};
	/**
	 * Requests an RSSI read every 200 ms whenever the heart service is bound, and reschedules
	 * itself until onDestroy removes it.
	 */
	Runnable heartPollRunnable = new Runnable() {
		@Override
		public void run() {
			if (heartService != null) {
				heartService.readRssi();
			}
			uiHandler.postDelayed(this, 200L);
		}
	};

	/**
	 * The stored heart address may be null; in that case onServiceConnected skips the connect, and
	 * only the service binding and the RSSI polling run.
	 */
	private void initHeartBLE() {
		heartDeviceAddress = SettingsStore.getInstance().getHeartBleAdress();
		Intent gattServiceIntent = new Intent(this, HeartBluetoothService.class);
		bindService(gattServiceIntent, heartConnection, BIND_AUTO_CREATE);
		uiHandler.postDelayed(heartPollRunnable, 200L);
		registerReceiver(heartReceiver, heartIntentFilter());
	}

	private IntentFilter heartIntentFilter() {
		final IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction("com.bluetooth.yej.heart.ACTION_GATT_CONNECTED");
		intentFilter.addAction("com.bluetooth.yej.heart.ACTION_GATT_DISCONNECTED");
		intentFilter.addAction("com.bluetooth.yej.heart.ACTION_GATT_SERVICES_DISCOVERED");
		intentFilter.addAction("com.bluetooth.yej.heart.ACTION_DATA_AVAILABLE");
		return intentFilter;
	}

	/**
	 * These strings must match the ones tested in bicycleReceiver exactly, or the broadcasts are
	 * never delivered to it.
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
	 * Ends an active workout before releaseBicycleService disconnects, because sendCommand still
	 * needs connected and writeCharacteristic to write the stop frame.
	 */
	@Override
	public void onDestroy() {
		super.onDestroy();
		feedbackHelper.resetAudioRoute();
		if (workoutStarted) {
			finishWorkout();
			// finishWorkout has already cleared workoutStarted, but sendCommand does not check
			// that flag, so the stop frame is still written.
			sendCommand(stopCommand);
		}
		releaseBicycleService();
		destoryHeartBlueToothService();
		uiHandler.removeCallbacks(pollRunnable);
		uiHandler.removeCallbacks(heartPollRunnable);
		uiHandler.removeCallbacks(retryRunnable);
	}

	/**
	 * Consumes BACK: during a workout it asks for confirmation, otherwise it closes the screen.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			if (workoutStarted) {
				confirmStop();
			} else {
				finish();
			}
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	/**
	 * During a workout the notification is shown again only if NotificationHelper reports it as
	 * showing. Outside a workout it is hidden.
	 */
	@Override
	public void onResume() {
		super.onResume();
		if (workoutStarted) {
			if (NotificationHelper.getInstance().showing) {
				showNotification();
			}
		} else {
			hideNotification();
		}
	}

	/**
	 * Parses the command as two-digit hex groups three characters apart. For example, "88 04 07"
	 * has length 8, which gives 8 / 3 = 2 plus 1 for the remainder, so 3 bytes. An eight-byte
	 * frame with seven spaces has length 23 and also gives 8 bytes. A non-hex group aborts the
	 * whole write without sending anything.
	 */
	public void sendCommand(String command) {
		if (!connected || writeCharacteristic == null) return;
		if (command.length() == 0) return;

		if (!useRawWrite) {
			// The remainder bump covers the last group having no trailing space: a frame of n
			// bytes is 3n - 1 characters long.
			int length = command.length();
			int byteCount = length / 3;
			if (command.length() % 3 != 0) byteCount++;
			byte[] bytes = new byte[byteCount];
			int index = 0;
			int byteIndex = 0;
			while (index < length) {
				int endIndex = index + 2;
				if (endIndex > length) endIndex = length;
				String hexPair = command.substring(index, endIndex);
				// A single bad group, such as "8G", drops the whole frame, so a partial frame is
				// never written.
				if (!is_hex_char(hexPair)) return;
				if (byteIndex >= bytes.length) break;
				bytes[byteIndex] = (byte) Integer.parseInt(hexPair, 16);
				index = index + 3;
				byteIndex++;
			}
			if (writeCharacteristic != null && bicycleService != null) {
				boolean sent = bicycleService.writeCharacteristicWithResult(writeCharacteristic, bytes, "");

				DebugLog.log(sent + "   ++++RRRRRR 发： " + command);
				DebugLog.log(resistanceLevel + "  88 04 07  SSSSSSSSSSSSSSSS###55555   " + commandPending);
				// A failed write schedules this method again with the same string after 100 ms on
				// the main handler; a newer failure replaces a pending retry. commandPending is
				// cleared only once a write reports success.
				if (!sent) {
					//蓝牙写入失败时重新发送
					uiHandler.removeCallbacks(retryRunnable);
					retryCommand = command;
					uiHandler.postDelayed(retryRunnable, 100);
				} else {
					if (commandPending) {
						commandPending = false;
					}
				}
				DebugLog.log(speedLevel + "    SSSSSSSSSSSSSSSS###55555   " + commandPending);
			}

		} else {
			// 直接写字符串
			byte[] bytes = new byte[command.length()];
			// Writes the string's bytes in the platform's default charset without any hex parsing.
			byte[] data = command.getBytes();
			bicycleService.writeCharacteristic(writeCharacteristic, data);
		}
	}

	/**
	 * Drives the handshake on the main handler every 250 ms. State 0 resends the auth frame and
	 * state 1 requests the parameters; both count polls. In state 2 the counter is held at 0.
	 * After 180 polls without progress, about 45 s, the matching dialog is shown once. When
	 * bicycleService is null the method only reschedules itself.
	 */
	Runnable pollRunnable = new Runnable() {
		@Override
		public void run() {
			if (bicycleService == null) {
				uiHandler.postDelayed(this, 250L);
				return;
			}
			bicycleService.readRssi();
			if (connected && writeCharacteristic != null) {
				if (pollCount >= 180 && !errorShown) {
					if (protocolState == 0 || protocolState == 1) {
						interruptDialog(getString(R.string.device_authentication_interrupted) + protocolState);
					} else if (protocolState == 1) {
						interruptDialog(getString(R.string.unable_to_obtain_session_parameters));
					}
					errorShown = true;
				}
				if (protocolState == 0) {
					// 发送认证数据
					pollCount++;
					// The auth frame is 88 01 0B, then the five keys, the variant, the checksum
					// and 55. It is resent on every poll until handleBicycleData accepts the
					// reply.
					String cmd = "88 01 0B " + HexFormatter.toHex(keyA) + " " + HexFormatter.toHex(keyB) + " " + HexFormatter.toHex(keyC) + " " + HexFormatter.toHex(keyD) + " " + HexFormatter.toHex(keyE) + " " + HexFormatter.toHex(protocolVariant) + " " + HexFormatter.toHex(keyChecksum) + " 55";

					sendCommand(cmd);
				} else if (protocolState == 1) {
					// 请求基本参数
					pollCount++;
					// The parameter request embeds protocolId, which the 88 03 reply must echo in
					// parts[7].
					String cmd2 = "88 03 08 01 00 " + HexFormatter.toHex(protocolId) + " " + "01 55";

					sendCommand(cmd2);
				} else {
					pollCount = 0;
				}
			}
			uiHandler.postDelayed(this, 250L);
		}
	};

	/**
	 * Disconnects, then closes the GATT on the bound service. Any exception is printed and
	 * ignored.
	 */
	public void unConnectDevice() {
		try {
			if (bicycleService != null) {
				bicycleService.disconnect();
				bicycleService.closeGatt();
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
	 * Runs before destoryHeartBlueToothService in onDestroy. Because the steps share one try
	 * block, an unregister failure also skips unbinding and clearing the fields.
	 */
	public void releaseBicycleService() {
		try {
			unConnectDevice();
			unregisterReceiver(bicycleReceiver);
			unbindService(bicycleConnection);
			bicycleService = null;
			deviceAddress = null;
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Confirm sends the stop frame and sets finishOnStop. The screen then closes only when the
	 * machine reports runState 4, or when a disconnect runs finishWorkout.
	 */
	public void confirmStop() {
		new AlertDialogHelper(this, "", getString(R.string.are_you_sure_to_stop_the_exercise), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				sendCommand(stopCommand);
				finishOnStop = true;
			}
		}, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// Uses reflection to set the field mShowing, declared on the dialog's superclass,
				// to true. Any exception is printed and ignored.
				try {
					Field field = dialog.getClass().getSuperclass().getDeclaredField("mShowing");
					field.setAccessible(true);
					field.set(dialog, true);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}).show();
	}

	/**
	 * After a release, levelFirstReport is false, so the next status frame leaves the level alone
	 * and sets the flag. The frames after that copy the machine's level again.
	 */
	boolean levelFirstReport = true;
	boolean levelIdle = true; // 判断是否停止
	/**
	 * Counts the steps a repeat thread applied during the current hold. handleValueTouch reads it
	 * on UP and then resets it.
	 */
	int levelSteps = 0;

	/**
	 * Passes the same "iv_add" and "iv_reduce" keys as the level buttons, so handleSpeedTouch
	 * reuses those branches.
	 */
	class SpeedAdjustTouchListener implements OnTouchListener {
		@Override
		public boolean onTouch(View touchedView, MotionEvent motionEvent) {
			animateClick(touchedView);
			switch (touchedView.getId()) {
				case R.id.iv_speed_add:
					handleSpeedTouch("iv_add", motionEvent.getAction());
					break;
				case R.id.iv_speed_reduce:
					handleSpeedTouch("iv_reduce", motionEvent.getAction());
					break;
			}
			return true;
		}
	}

	SpeedAdjustTouchListener speedTouchListener = new SpeedAdjustTouchListener();
	boolean speedIdle = true; // 判断是否停止速度
	int speedSteps = 0;
	private int dialPreviousAngle = 0;
	/**
	 * Follows the same tap-versus-hold rules as handleValueTouch, using speedSteps, minSpeed and
	 * maxSpeed. For example, a quick tap at 55 with a maximum of 120 gives 56.
	 */
	private void handleSpeedTouch(String key, int event) {
		switch (event) {
			case MotionEvent.ACTION_CANCEL:
			case MotionEvent.ACTION_UP:
				if (speedDecrementing) {
					if (speedSteps == 0) {
						speedLevel = speedLevel - 1 > minSpeed ? speedLevel - 1 : minSpeed;
					}

				} else if (speedIncrementing) {
					if (speedSteps == 0) {
						speedLevel = speedLevel + 1 < maxSpeed ? speedLevel + 1 : maxSpeed; // 增加速度
					}
				}
				speedSteps = 0;
				speedIdle = true;
				// 结束线程
				speedIncrementing = false;
				speedDecrementing = false;
				speedTouched = false;
				speedFirstReport = false;
				break;
			case MotionEvent.ACTION_DOWN:
				speedTouched = true;
				speedIdle = false;
				if (key.equals("iv_add")) {
					speedIncrementing = true;
					SpeedIncrementThread incrementThread = new SpeedIncrementThread();
					incrementThread.start();
				} else if (key.equals("iv_reduce")) {
					speedDecrementing = true;
					SpeedDecrementThread decrementThread = new SpeedDecrementThread();
					decrementThread.start();
				}
				break;
			case MotionEvent.ACTION_MOVE:
				if (key.equals("iv_reduce")) {
					speedDecrementing = true;
				} else if (key.equals("iv_add")) {
					speedIncrementing = true;
				}
				break;
		}
	}

	/**
	 * Loops while speedIncrementing, sleeping 100 ms and posting one increaseSpeed per pass.
	 * Unlike the level threads it has no press id, so only the flag ends the loop.
	 */
	class SpeedIncrementThread extends Thread {
		@Override
		public void run() {
			while (speedIncrementing) {
				try {
					Thread.sleep(100L);
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							feedbackHelper.playSound(feedbackHelper.getFirstSoundId());
							if (workoutStarted) {
								increaseSpeed();
							} else {
								AppUtils.showToastThrottled(getString(R.string.please_start_training));
							}
						}
					});
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				super.run();
			}
		}
	}

	// 减小速度
	class SpeedDecrementThread extends Thread {
		/**
		 * Mirrors SpeedIncrementThread on speedDecrementing, posting decreaseSpeed.
		 */
		@Override
		public void run() {
			while (speedDecrementing) {
				try {
					Thread.sleep(100L);
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							feedbackHelper.playSound(feedbackHelper.getFirstSoundId());
							if (workoutStarted) {
								decreaseSpeed();
							} else {
								AppUtils.showToastThrottled(getString(R.string.please_start_training));
							}
						}
					});
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				super.run();
			}
		}
	}

	/**
	 * While a button is held, it lowers the speed by one tenth and counts the step. At minSpeed it
	 * redraws and returns without sending. For example, 56 becomes 55, which shows "5.5" and turns
	 * the dial to 99 degrees.
	 */
	private void decreaseSpeed() {
		if (!speedIdle) {
			if (speedLevel <= minSpeed) {
				AppUtils.showToastThrottled(getResources().getString(R.string.sudu_zuixiao));
				int level = speedLevel;
				String a = oneDecimalFormat.format(level * 0.1f);
				rotateDial(Double.parseDouble(a));
				speedValue = a;
				speedText.setText("" + a);
				return;
			}
			speedLevel--;
			speedSteps++;
		}
		int b = speedLevel;
		String a = oneDecimalFormat.format(b * 0.1f);
		rotateDial(Double.parseDouble(a));
		speedValue = a;
		speedText.setText("" + a);
		sendSpeedLevelCommand();
	}

	/**
	 * Works like decreaseSpeed but upward. At maxSpeed it only shows the toast and redraws.
	 */
	private void increaseSpeed() {
		if (!speedIdle) {
			if (speedLevel >= maxSpeed) {
				AppUtils.showToastThrottled(getResources().getString(R.string.sudu_zuida));
				int b = speedLevel;
				String a = oneDecimalFormat.format(b * 0.1f);
				rotateDial(Double.parseDouble(a));
				speedValue = a;
				speedText.setText("" + a);
				return;
			}
			speedLevel++; // 增加速度
			speedSteps++;
		}
		int b = speedLevel;
		String a = oneDecimalFormat.format(b * 0.1f);
		rotateDial(Double.parseDouble(a));
		speedValue = a;
		speedText.setText("" + a);
		sendSpeedLevelCommand();
	}

	/**
	 * Same one-frame skip after a release as levelFirstReport, applied to speed.
	 */
	boolean speedFirstReport = true;
	/**
	 * Uploads a summary when the run covered at least 0.1 km in more than 5 s. Then, in every
	 * case, it clears the screen, hides the notification and closes the activity if finishOnStop
	 * is set.
	 */
	private void finishWorkout() {
		feedbackHelper.playSound(feedbackHelper.getFirstSoundId());
		actionButton.setText(getResources().getString(R.string.kaishuliansai));
		actionButton.setBackground(getResources().getDrawable(R.drawable.start_s));
		// Example: 1.50 km in 600 s gives an average of 1.50 * 3600 / 600 = 9.0. Above 50 the data
		// is rejected with a toast and nothing is uploaded.
		if (Double.parseDouble(distanceValue) >= 0.1 && elapsedSeconds > 5) {
			String avgSpeed = AppUtils.oneDecimalFormat.format((Double.valueOf(distanceValue) * 3600) / elapsedSeconds * 1.0);
			if ((Double.valueOf(distanceValue) * 3600) / elapsedSeconds > 50) {
				AppUtils.showToastThrottled(getResources().getString(R.string.shuju_wuxiao));
			} else {
				long endTime = System.currentTimeMillis();
				// The start time is computed back from the end time as endTime - elapsedSeconds *
				// 1000. The last argument is accumulatedValue per minute; for example, 1200 over
				// 600 s gives 120.
				BicycleUploadBean bicycleUploadBean = new BicycleUploadBean("00", distanceValue, caloriesValue, accumulatedValue + "", elapsedSeconds + "",
						DateUtils.dateTimeToUtc(DateUtils.dateTimeFormat.format(new Date(endTime - elapsedSeconds * 1000))), DateUtils.dateTimeToUtc(DateUtils.dateTimeFormat.format(new Date(endTime))), uploadType, avgSpeed,
						"", (int) (accumulatedValue * 1.0f / elapsedSeconds * 60) + "");
				BicycleUploader.upload(bicycleUploadBean);
			}
		} else if (Double.parseDouble(distanceValue) > 0 && Double.parseDouble(distanceValue) < 0.1) {
			if (elapsedSeconds > 0 && elapsedSeconds < 5) {
				AppUtils.showToastThrottled(getResources().getString(R.string.shuju_buzu));
			}
		}
		workoutStarted = false;
		hideNotification();
		// 运动结束后，所有值清零
		resetSession();
		if (finishOnStop) {
			finish();
		}
	}

	/**
	 * Zeroes the counters and the display fields. speedLevel, resistanceLevel and the handshake
	 * state keep their values.
	 */
	private void resetSession() {
		DebugLog.log("+++44445555555555  运动结束清零");
		elapsedSeconds = 0;
		accumulatedValue = 0;
		sessionCount = 0;
		distanceValue = "0.00";
		valueTouched = false;
		workoutStarted = false;
		speedText.setText("0.0");
		setTimeText("00:00");
		setCaloriesText("0.0");
		setDistanceText("0.00");
		setEnergyText("0");
		setHeartRateText("0");
		setStatusText("0");
		setLevelText("0");
	}

	/**
	 * Set to the current date-time when a status frame first reports runState 1 while no workout
	 * is running.
	 */
	public String sessionId = null;

	/**
	 * Each frame arrives as a space-separated hex string and is handled according to
	 * protocolState. Frames whose prefix does not match the current state are dropped without a
	 * log.
	 */
	private void handleBicycleData(Intent intent) {
		String hexData;
		hexData = intent.getStringExtra("com.ant.bluetooth.bicycle.EXTRA_DATA");

		DebugLog.log("++++RRRRRR  收数据：  " + hexData);
		if (hexData == null) return;
		//硬件指定了固定的协议返回值，在这里需要校验一下是否正确
		String[] parts = hexData.split(" ");

		// Needs at least 10 fields because it reads parts[3] through parts[9].
		if (protocolState == 0 && hexData.startsWith("88 01") && parts.length >= 10) {
			if (protocolVariant == 1) {
				// Worked example for variant 1 with A=8, B=10, C=20, D=7, E=12: A = 9 + 20 = 29, B
				// = 10 + 12 = 22, C = 5, D = 9 + 10 = 19, E = 10 + 7 = 17, and the total is 92.
				// The reply must carry these values in parts[3] to parts[7] and 92 in parts[9].
				int protocolStateA = (keyA + keyB) / 2;
				protocolStateA = (protocolStateA + keyC) % 256;

				int protocolStateB = (keyC + keyB) / 3;
				protocolStateB = (protocolStateB + keyE) % 256;

				int protocolStateC = (keyC + keyD) / 5;
				protocolStateC = protocolStateC % 256;

				int protocolStateD = (keyE + keyD) / 2;
				protocolStateD = (protocolStateD + keyB) % 256;

				int protocolStateE = (keyE + keyA) / 2;
				protocolStateE = (protocolStateE + keyD) % 256;

				int result2Calc = (protocolStateA + protocolStateB + protocolStateC + protocolStateD + protocolStateE) % 256;

				// Every reply field is compared as a decimal value, so the case of the hex digits
				// in the reply does not matter.
				if (Integer.valueOf(NumberBaseUtils.convertToDecimal(parts[8], 16)) == protocolId
						&& Integer.valueOf(NumberBaseUtils.convertToDecimal(parts[3], 16)) == protocolStateA
						&& Integer.valueOf(NumberBaseUtils.convertToDecimal(parts[4], 16)) == protocolStateB
						&& Integer.valueOf(NumberBaseUtils.convertToDecimal(parts[5], 16)) == protocolStateC
						&& Integer.valueOf(NumberBaseUtils.convertToDecimal(parts[6], 16)) == protocolStateD
						&& Integer.valueOf(NumberBaseUtils.convertToDecimal(parts[7], 16)) == protocolStateE

						&& Integer.valueOf(NumberBaseUtils.convertToDecimal(parts[9], 16)) == result2Calc) {
					protocolState = 1;
				} else {
					DebugLog.log("+++++111检验失败");
				}
			} else if (protocolVariant == 2) {
				int protocolStateA = (keyA + keyB) / 5;
				protocolStateA = (protocolStateA + keyC) % 256;

				int protocolStateB = (keyC + keyB) / 2;
				protocolStateB = (protocolStateB + keyE) % 256;

				int protocolStateC = (keyC + keyD) / 3;
				protocolStateC = (protocolStateC + keyA) % 256;

				int protocolStateD = (keyE + keyD) / 2;
				protocolStateD = (protocolStateD + keyB) % 256;

				int protocolStateE = (keyE + keyA) * 3;
				protocolStateE = (protocolStateE + keyD) % 256;


				// Variant 2 weights C double and D by one fifth, so it cannot share variant 1's
				// formula.
				int result2Calc = (protocolStateA + protocolStateB + protocolStateC * 2 + protocolStateD / 5 + protocolStateE) % 256;

				if (Integer.valueOf(NumberBaseUtils.convertToDecimal(parts[8], 16)) == protocolId
						&& Integer.valueOf(NumberBaseUtils.convertToDecimal(parts[3], 16)) == protocolStateA
						&& Integer.valueOf(NumberBaseUtils.convertToDecimal(parts[4], 16)) == protocolStateB
						&& Integer.valueOf(NumberBaseUtils.convertToDecimal(parts[5], 16)) == protocolStateC
						&& Integer.valueOf(NumberBaseUtils.convertToDecimal(parts[6], 16)) == protocolStateD
						&& Integer.valueOf(NumberBaseUtils.convertToDecimal(parts[7], 16)) == protocolStateE

						&& Integer.valueOf(NumberBaseUtils.convertToDecimal(parts[9], 16)) == result2Calc) {
					protocolState = 1;
				} else {
					DebugLog.log("+++++222检验失败");
				}
			} else if (protocolVariant == 3) {
				int protocolStateA = (keyA + keyB) / 5;
				protocolStateA = (protocolStateA + keyC) % 256;

				int protocolStateB = (keyB + keyC) / 2;
				protocolStateB = (protocolStateB + keyE) % 256;

				int protocolStateC = (keyC + keyC) / 7;
				protocolStateC = (protocolStateC + keyA) % 256;

				int protocolStateD = (keyE + keyD) / 3;
				protocolStateD = (protocolStateD + keyD) % 256;

				int protocolStateE = (keyA + keyE) * 2;
				protocolStateE = (protocolStateE + keyE) % 256;

				// protocolStateB here is ((B + C) / 2 + E) % 256. Given the variant-3 key ranges,
				// it stays between 24 and 250, so protocolStateA / protocolStateB never divides by
				// zero.
				int result2Calc = (protocolStateA / protocolStateB + (protocolStateA+protocolStateB) / 7 + protocolStateC * 5 + (protocolStateB + protocolStateD) % 3 + (protocolStateD+protocolStateE) % 37) % 256;
				if (Integer.valueOf(NumberBaseUtils.convertToDecimal(parts[8], 16)) == protocolId
						&& Integer.valueOf(NumberBaseUtils.convertToDecimal(parts[3], 16)) == protocolStateA
						&& Integer.valueOf(NumberBaseUtils.convertToDecimal(parts[4], 16)) == protocolStateB
						&& Integer.valueOf(NumberBaseUtils.convertToDecimal(parts[5], 16)) == protocolStateC
						&& Integer.valueOf(NumberBaseUtils.convertToDecimal(parts[6], 16)) == protocolStateD
						&& Integer.valueOf(NumberBaseUtils.convertToDecimal(parts[7], 16)) == protocolStateE

						&& Integer.valueOf(NumberBaseUtils.convertToDecimal(parts[9], 16)) == result2Calc) {
					protocolState = 1;
				} else {
					DebugLog.log("+++++333检验失败");
				}
			}
		}

		else if (protocolState == 1 && hexData.startsWith("88 03")) {
			//校验返回值是否是指定的那几个
			if (parts.length >= 8 && protocolId == Integer.valueOf(parts[7], 16) && parts.length >= Integer.valueOf(parts[2], 16)) {
				// The parameter frame supplies minSpeed, maxSpeed and maxLevel from parts[3],
				// parts[4] and parts[5]. Until it arrives, all three stay -1.
				minSpeed = Integer.parseInt(NumberBaseUtils.convertToDecimal(parts[3], 16));
				maxSpeed = Integer.parseInt(NumberBaseUtils.convertToDecimal(parts[4], 16));
				maxLevel = Integer.parseInt(NumberBaseUtils.convertToDecimal(parts[5], 16));
				protocolState = 2;
			} else {
				DebugLog.log("+++++获取基本参数失败");
			}
		}

		else if (protocolState == 2) {
			if (hexData.startsWith("88 04")) {
				//校验返回值是否是指定的那几个
				if (parts.length >= 19 && parts.length >= Integer.valueOf(NumberBaseUtils.convertToDecimal(parts[2], 16))) {
					// Status frame layout: parts[3] is speed, parts[4..5] the accumulated value,
					// parts[6..7] seconds, parts[8..9] distance, parts[10..11] calories, parts[12]
					// heart rate, parts[13] level, parts[14] mode, parts[15] runState, parts[16]
					// time, parts[17] target and parts[18] the checksum.
					int part0 = Integer.valueOf(NumberBaseUtils.convertToDecimal(parts[3], 16));
					int part1 = Integer.valueOf(NumberBaseUtils.convertToDecimal(parts[4], 16));
					int part2 = Integer.valueOf(NumberBaseUtils.convertToDecimal(parts[6], 16));
					int part3 = Integer.valueOf(NumberBaseUtils.convertToDecimal(parts[9], 16));
					int part4 = Integer.valueOf(NumberBaseUtils.convertToDecimal(parts[11], 16));
					int part5 = Integer.valueOf(NumberBaseUtils.convertToDecimal(parts[18], 16));
					// Example: with parts[3]=55, parts[4]=0, parts[6]=0, parts[9]=50 and
					// parts[11]=20, the checksum is 75 % 7 = 5, plus 50 % 3 = 2, plus 191 % 19 =
					// 1, which gives 8; parts[18] must equal 8.
					int checksum0 = (part2 + part4 + part0) % 7 + (part3 + part1) % 3 + (136 + part0) % 19;
					if (checksum0 == part5) {
						// runState 1 starts a workout, 2 stores parts[16] in elapsedTime, 3 zeroes
						// elapsedTime, and 4 ends the workout. Any other value stops processing
						// unless a workout is already running.
						int runState = Integer.valueOf(NumberBaseUtils.convertToDecimal(parts[15], 16));
						int workoutMode = Integer.valueOf(NumberBaseUtils.convertToDecimal(parts[14], 16));
						int workoutTarget = Integer.parseInt(NumberBaseUtils.convertToDecimal(parts[17], 16));
						// The local workoutMode and workoutTarget shadow the fields, so both are
						// copied explicitly; loadConfig and the target dialog later read the field
						// values.
						this.workoutMode = workoutMode;
						this.workoutTarget = workoutTarget;
						pollCount = 0;
						if (runState == 1) {
							if (!workoutStarted) {
								workoutStarted = true;
								sessionId = DateUtils.getCurrentDateTime();
								showNotification();
								startCountdown();
							}
						} else if (runState == 2) {
							final long newElapsedSeconds = Long.parseLong(NumberBaseUtils.convertToDecimal(parts[16], 16));
							elapsedTime = newElapsedSeconds;
						} else if (runState == 3) {
							elapsedTime = 0L;
						} else if (runState == 4) {
							// runState 4 returns here, so the frame that ends the workout does not
							// redraw any values.
							if (workoutStarted) {
								workoutStarted = false;
								finishWorkout();
							}
							return;
						} else {
							if (!workoutStarted) return;
						}

						// A mode outside 1 to 4 hides the target and returns before any value is
						// drawn.
						if (workoutMode == 4) {
							targetText.setVisibility(View.VISIBLE);
							targetText.setText(getText(R.string.target) + oneDecimalFormat.format(workoutTarget * 1.0 / 2) + " km");
						} else if (workoutMode == 3) {
							targetText.setVisibility(View.VISIBLE);
							if (workoutTarget == 200) {
								targetText.setText(getText(R.string.target_calories) + "999" + " kcal");
							} else {
								targetText.setText(getText(R.string.target_calories) + String.valueOf(workoutTarget * 5) + " kcal");
							}
						} else if (workoutMode == 2) {
							targetText.setVisibility(View.VISIBLE);
							targetText.setText(getText(R.string.yunmuhubi) + String.valueOf(workoutTarget) + " min");
						} else if (workoutMode == 1) {
							targetText.setVisibility(View.VISIBLE);
							targetText.setText("");
						} else {
							targetText.setVisibility(View.INVISIBLE);
							return;
						}

						// Joins two fields into one hex number; for example, "01" and "2C" read as
						// 300.
						accumulatedValue = Long.parseLong(NumberBaseUtils.convertToDecimal(parts[4] + parts[5], 16));
						setEnergyText(accumulatedValue + "");
						setStatusText("-");

						elapsedSeconds = Integer.valueOf(NumberBaseUtils.convertToDecimal(parts[6] + parts[7], 16));
						if (workoutMode == 2) {
							// Mode 2 counts down. For example, a target of 30 min with 125 s
							// elapsed leaves 1675 s, shown as 27:55.
							setTimeText(AppUtils.padLong((workoutTarget * 60 - elapsedSeconds) / 60) + ":" + AppUtils.padInt((workoutTarget * 60 - elapsedSeconds) % 60));
						} else {
							setTimeText(AppUtils.padLong(elapsedSeconds / 60) + ":" + AppUtils.padInt(elapsedSeconds % 60));
						}
						// Distance arrives in hundredths of a km: "00" "7B" = 123 gives 1.23 km.
						// Mode 4 shows the remaining distance, workoutTarget / 2 km less the distance.
						double distance = Long.parseLong(NumberBaseUtils.convertToDecimal(parts[8] + parts[9], 16)) / 100f;
						distanceValue = AppUtils.twoDecimalFormat.format(distance);
						if (workoutMode == 4) {
							setDistanceText(AppUtils.twoDecimalFormat.format(workoutTarget / 2.0 - distance));
						} else {
							setDistanceText(distanceValue);
						}
						// The calorie field is a whole number; mode 3 shows the remaining
						// target*5, or 999 when the target is 200, less this value.
						double calories = Long.parseLong(NumberBaseUtils.convertToDecimal(parts[10] + parts[11], 16));
						caloriesValue = AppUtils.oneDecimalFormat.format(calories);

						if (workoutMode == 3) {
							if (workoutTarget == 200) {
								setCaloriesText(AppUtils.oneDecimalFormat.format(999 - calories));
							} else {
								setCaloriesText(AppUtils.oneDecimalFormat.format(workoutTarget * 5 - calories));
							}
						} else {
							setCaloriesText(caloriesValue);
						}

						// A connected heart strap takes priority. The device's field 12 is stored
						// in heartRateString and shown only when no strap is connected.
						if (!heartConnected) {
							// 未连接蓝牙心率时使用设备上报的心率
							heartRateString = NumberBaseUtils.convertToDecimal(parts[12], 16);
							setHeartRateText(heartRateString);
						}
						DebugLog.log("++++44445555555555sssssssssss 1111  " + resistanceLevel);

						// 阻力
						if ((valueIncrementing || valueDecrementing || valueTouched)) {
							// 按键时不更改及显示档位
						} else {
							valueTouched = false;
							valueIncrementing = false;
							valueDecrementing = false;
							// A level of 0 takes the machine's level from every frame; any other
							// level follows the one-frame skip described at levelFirstReport and
							// is capped at maxLevel.
							if (resistanceLevel == 0) {// 开始时
								DebugLog.log("++++44445555555555sssssssssss  2222  " + resistanceLevel);
								resistanceLevel = Integer.parseInt(NumberBaseUtils.convertToDecimal(parts[13], 16));
								setLevelText(String.valueOf(resistanceLevel));
							} else {
								DebugLog.log("++++44445555555555sssssssssss  33333  " + resistanceLevel);
								if (levelFirstReport) {
									DebugLog.log("++++44445555555555sssssssssss  4444  " + resistanceLevel);
									resistanceLevel = Integer.parseInt(NumberBaseUtils.convertToDecimal(parts[13], 16));
									if (resistanceLevel >= maxLevel) {
										resistanceLevel = maxLevel;
									}
									setLevelText(String.valueOf(resistanceLevel));
								} else {
									levelFirstReport = true;
								}
							}
						}

						// 速度
						if ((speedIncrementing || speedDecrementing || speedTouched)) {
							// 滑动时不更改及显示速度
						} else {
							speedTouched = false;
							speedIncrementing = false;
							speedDecrementing = false;
							// The same adopt-or-skip rule applies to speed, with 10 as the unread
							// value and parts[3] as the source, capped at maxSpeed.
							if (speedLevel == 10) {// 开始时
								DebugLog.log("++++44445555555555sssssssssss  2222  " + speedLevel);
								speedLevel = Integer.parseInt(NumberBaseUtils.convertToDecimal(parts[3], 16));
								String speedString = oneDecimalFormat.format(speedLevel * 0.1f);
								rotateDial(Double.parseDouble(speedString));
								speedValue = speedString;
								speedText.setText("" + speedString);
							} else {
								DebugLog.log("++++44445555555555sssssssssss  33333  " + speedLevel);
								if (speedFirstReport) {
									DebugLog.log("++++44445555555555sssssssssss  4444  " + speedLevel);
									speedLevel = Integer.parseInt(NumberBaseUtils.convertToDecimal(parts[3], 16));
									if (speedLevel >= maxSpeed) {
										speedLevel = maxSpeed;
									}
									String speedString = oneDecimalFormat.format(speedLevel * 0.1f);
									rotateDial(Double.parseDouble(speedString));
									speedValue = speedString;
									speedText.setText("" + speedString);
								} else {
									speedFirstReport = true;
								}
							}
						}

					} else {
						DebugLog.log("+++++心跳数据失败  ");
					}
				} else {
					DebugLog.log("+++++心跳数据失败  ");
				}
			} else if (hexData.startsWith("88 0E 06") && parts.length >= 4) {
				// 错误
				if (!errorShown) {
					// A device error frame shows its code (parts[3] as a decimal number) once,
					// through the same dialog that closes the screen.
					errorShown = true;
					interruptDialog(getResources().getString(R.string.error_exit_program) + NumberBaseUtils.convertToDecimal(parts[3], 16));
				}
			}
		}

	}

	/**
	 * Acts only when the float-ball setting is on, and seeds the notification with zero values.
	 */
	private void showNotification() {
		if (SettingsStore.getInstance().isFloatBallStatus()) {
			NotificationHelper.getInstance().show(this);
			String notificationText = getString(R.string.distance_colon) + "0.0\n" + getString(R.string.calories_colon) +
					"0\n" + getString(R.string.speed_colon) + "0.0\n" + getString(R.string.time_colon) + "00:00";
			NotificationHelper.getInstance().updateContent(notificationText);
		}
	}

	/**
	 * Also acts only when the float-ball setting is on, and clears the text after hiding the
	 * notification.
	 */
	private void hideNotification() {
		if (SettingsStore.getInstance().isFloatBallStatus()) {
			NotificationHelper.getInstance().hide();
			NotificationHelper.getInstance().updateContent("");
		}

	}

	/**
	 * Shows the overlay and a 3-second countdown in 500 ms ticks. When it finishes, it hides the
	 * overlay and switches the button to its stop look.
	 */
	private void startCountdown() {
		countdownOverlay.setVisibility(View.VISIBLE);
		scaleUpAnimation = new ScaleAnimation(1.0f, 1.32f, 1.0f, 1.32f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
		scaleUpAnimation.setDuration(500L);
		scaleUpAnimation.setFillEnabled(true);
		scaleUpAnimation.setFillAfter(true);
		scaleDownAnimation = new ScaleAnimation(1.32f, 1.0f, 1.32f, 1.0f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
		scaleDownAnimation.setDuration(500L);
		scaleDownAnimation.setFillEnabled(true);
		scaleDownAnimation.setFillAfter(true);
		countdownIcon.startAnimation(scaleUpAnimation);
		// Cancelling the previous timer keeps a restarted countdown from running two timers
		// against the same views.
		if (countdownTimer != null) {
			countdownTimer.cancel();
		}
		// After 3 s it plays a larger 1.5x pulse on the icon. This is a separate handler post and
		// is not cancelled along with the timer.
		new Handler().postDelayed(new Runnable() {
			@Override
			public void run() {
				scaleUpAnimation = new ScaleAnimation(1.0f, 1.5f, 1.0f, 1.5f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
				scaleUpAnimation.setFillEnabled(true);
				scaleUpAnimation.setFillAfter(true);
				scaleUpAnimation.setDuration(1000L);
				countdownIcon.startAnimation(scaleUpAnimation);
			}
		}, 3000);
		// The timer runs for 3000 ms and ticks every 500 ms.
		countdownTimer = new CountDownTimer(3000L, 500L) {
			@Override
			public void onFinish() {
				feedbackHelper.playSound(feedbackHelper.getSecondSoundId());
				countdownOverlay.setVisibility(View.GONE);
				actionButton.setText(getResources().getString(R.string.jiezhuliansai));
				actionButton.setBackground(getResources().getDrawable(R.drawable.stop_s));
			}

			@Override
			public void onTick(long millisUntilFinished) {
				// Example: a tick with 2400 ms left shows 2400 / 1000 + 1 = 3.
				int secondsLeft = (int) ((millisUntilFinished / 1000L)) + 1;
				// The half-second index alternates the icon scale: 2400 / 500 = 4 is even, so it
				// scales up, while an odd index plays a sound and scales down.
				if (((int) (millisUntilFinished / 500) % 2) == 0) {
					countdownIcon.startAnimation(scaleUpAnimation);
				} else {
					feedbackHelper.playSound(feedbackHelper.getFirstSoundId());
					countdownIcon.startAnimation(scaleDownAnimation);
				}

				countdownSeconds = secondsLeft;
				countdownText.setText("" + secondsLeft);
			}
		};
		countdownTimer.start();
	}

	/**
	 * Plays a 100 ms 1.1x pulse on the touched view and leaves no lasting scale.
	 */
	private void animateClick(View v) {
		if (v == null) return;
		Animation scaleAnimation = new ScaleAnimation(1.0f, 1.1f, 1.0f, 1.1f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
		scaleAnimation.setDuration(100);
		scaleAnimation.setRepeatCount(0);
		scaleAnimation.setInterpolator(new LinearInterpolator());
		scaleAnimation.setFillAfter(false);
		v.startAnimation(scaleAnimation);
	}

	/**
	 * Edits one part of the "minutes#km#kcal" target string in settings; confirming stores it and
	 * reruns loadConfig.
	 */
	class TargetSettingDialog extends Dialog {
		Context context;
		String settings;
		VerticalSeekBar seekBar;
		TextView valueText;
		TextView cancelButton;
		TextView confirmButton;
		int mode = 1;

		public TargetSettingDialog(Context context, int themeResId) {
			super(context, themeResId);
			settings = SettingsStore.getInstance().getSportTarget();
			this.context = context;
			setContentView(R.layout.dialog_target_profile);
			// The dialog width is 70% of the screen height.
			this.getWindow().setLayout((int) (AppUtils.getScreenHeight(context) * 0.7f), WindowManager.LayoutParams.WRAP_CONTENT);
			initViews();

			String[] configValues = SettingsStore.getInstance().getSportTarget().split("#");
			// Maps the activity's mode to the dialog's own numbering: 2 becomes 1 (minutes), 4
			// becomes 2 (km) and 3 becomes 3 (kcal). For mode 1 it keeps the minutes view set up
			// by initViews.
			if (TreadmillProActivity.this.workoutMode == 2) {
				mode = 1;
				setInitialValue(configValues[0]);
			} else if (TreadmillProActivity.this.workoutMode == 4) {
				mode = 2;
				setInitialValue(configValues[1]);
			} else if (TreadmillProActivity.this.workoutMode == 3) {
				mode = 3;
				setInitialValue(configValues[2]);
			}

		}

		private void initViews() {
			seekBar = (VerticalSeekBar) findViewById(R.id.sb_progress);
			valueText = (TextView) findViewById(R.id.tv_value);
			cancelButton = (TextView) findViewById(R.id.tv_cancel);
			confirmButton = (TextView) findViewById(R.id.tv_confirm);
			confirmButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					SettingsStore.getInstance().setSportTarget(settings);
					loadConfig();
					dismiss();
				}
			});
			cancelButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					dismiss();
				}
			});
			// Runs while mode is still 1, so it first shows minutes; the constructor then
			// overrides this for the real mode.
			setInitialValue(SettingsStore.getInstance().getSportTarget().split("#")[0]);
			seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
				@Override
				public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
					setDisplayValue(progress + "");
				}

				@Override
				public void onStartTrackingTouch(SeekBar seekBar) {
				}

				@Override
				public void onStopTrackingTouch(SeekBar seekBar) {
				}
			});
		}

		/**
		 * Turns seek-bar progress into a target and rebuilds settings.
		 */
		public void setDisplayValue(String progressString) {
			int unitLength = 0;
			// 数据分组：时间#距离#热量
			final String[] textValues = SettingsStore.getInstance().getSportTarget().split("#");

			String unit = "min";

			// 当前模式判断
			if (mode == 1) {
				// Minutes are progress * 5; for example, progress 7 gives 35. Progress of 1 or
				// less gives 5, and more than 19 gives 99.
				seekBar.setMax(20);
				if (Integer.parseInt(progressString) > 19) {
					seekBar.setProgress(20);
					progressString = 99 + "";
				} else if (Integer.parseInt(progressString) <= 1) {
					seekBar.setProgress(1);
					progressString = 5 + "";
				} else {
					seekBar.setProgress(Integer.parseInt(progressString));
					progressString = Integer.parseInt(progressString) * 5 + "";
				}
				settings = progressString + "#" + textValues[1] + "#" + textValues[2];
				unitLength = 3;
				unit = "min";
			} else if (mode == 2) {
				// Kilometres equal the progress directly. Note that settings is built from the raw
				// progress before the display value is formatted.
				settings = textValues[0] + "#" + progressString + "#" + textValues[2];
				seekBar.setMax(99);
				if (Integer.parseInt(progressString) <= 1) {
					seekBar.setProgress(1);
					progressString = "1.0";
				} else {
					seekBar.setProgress(Integer.parseInt(progressString));
					progressString = AppUtils.oneDecimalFormat.format(Double.parseDouble(progressString));
				}
				unitLength = 2;
				unit = "km";
			} else if (mode == 3) {
				// Kilocalories are progress * 10; for example, 30 gives 300. Progress of 5 or less
				// gives 50, and more than 99 gives 999.
				seekBar.setMax(100);
				seekBar.setMax(100);
				if (Integer.parseInt(progressString) > 99) {
					seekBar.setProgress(100);
					progressString = 999 + "";
				} else if (Integer.parseInt(progressString) <= 5) {
					seekBar.setProgress(5);
					progressString = 50 + "";
				} else {
					seekBar.setProgress(Integer.parseInt(progressString));
					progressString = Integer.parseInt(progressString) * 10 + "";
				}
				settings = textValues[0] + "#" + textValues[1] + "#" + progressString;
				unitLength = 4;
				unit = "kcal";
			}

			SpannableString spannable = new SpannableString(progressString + unit);
			// 通过AbsoluteSizeSpan指定字体大小，一个布尔类型的参数，来表示是否根据系统设置字体的大小，
			// 这个参数将直接影响到显示出来的字体大小
			spannable.setSpan(new AbsoluteSizeSpan(25, true), 0, spannable.length() - unitLength, Spannable.SPAN_INCLUSIVE_INCLUSIVE);
			// unitLength matches the unit's character count ("min" 3, "km" 2, "kcal" 4), so the
			// number is drawn at 25 dp and the unit at 15 dp.
			spannable.setSpan(new AbsoluteSizeSpan(15, true), spannable.length() - unitLength, spannable.length(), Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
			valueText.setText(spannable);
		}

		/**
		 * Converts a stored target back into seek-bar progress, the reverse of setDisplayValue.
		 */
		public void setInitialValue(String value) {
			int unitLength = 0;
			String unit = "min";
			if (mode == 1) {
				seekBar.setMax(20);
				// Stored minutes are divided by 5; for example, 35 becomes 7. 10 or less shows 5,
				// and 100 or more shows 99.
				if (Integer.parseInt(value) / 5 > 19) {
					seekBar.setProgress(20);
					value = 99 + "";
				} else if (Integer.parseInt(value) / 5 <= 1) {
					seekBar.setProgress(1);
					value = 5 + "";
				} else {
					seekBar.setProgress(Integer.parseInt(value) / 5);
					value = Integer.parseInt(value) + "";
				}
				unitLength = 3;
				unit = "min";
			} else if (mode == 2) {
				seekBar.setMax(99);
				if ((int) Double.parseDouble(value) <= 1) {
					seekBar.setProgress(1);
					value = "1.0";
				} else {
					seekBar.setProgress((int) Double.parseDouble(value));
					value = AppUtils.oneDecimalFormat.format(Double.parseDouble(value) * 1.0);
				}
				unitLength = 2;
				unit = "km";
			} else if (mode == 3) {
				seekBar.setMax(100);
				// Stored kcal above 990 gives progress 100 and 999. 59 or less gives 5 and 50.
				// Otherwise the progress is value / 10; for example, 300 gives 30.
				if (Integer.parseInt(value) > 990) {
					seekBar.setProgress(100);
					value = 999 + "";
				} else if (Integer.parseInt(value) / 10 <= 5) {
					seekBar.setProgress(5);
					value = 50 + "";
				} else {
					seekBar.setProgress(Integer.parseInt(value) / 10);
					value = Integer.parseInt(value) + "";
				}
				unitLength = 4;
				unit = "kcal";
			}
			SpannableString spannable = new SpannableString(value + unit);
			// 通过AbsoluteSizeSpan指定字体大小，一个布尔类型的参数，来表示是否根据系统设置字体的大小，
			// 这个参数将直接影响到显示出来的字体大小
			spannable.setSpan(new AbsoluteSizeSpan(25, true), 0, spannable.length() - unitLength, Spannable.SPAN_INCLUSIVE_INCLUSIVE);
			spannable.setSpan(new AbsoluteSizeSpan(15, true), spannable.length() - unitLength, spannable.length(), Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
			valueText.setText(spannable);
		}
	}
}
