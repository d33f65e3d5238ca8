/*
 * Lists nearby Bluetooth LE fitness devices whose advertised names fit the device type passed in
 * the launching intent, and binds the one the user taps to the account. onCreate reads the type,
 * sets the title and name prefix, then starts a four-second scan. Each scan result is filtered and
 * added to DeviceListAdapter, which removes duplicate addresses and sorts by signal strength. A
 * tap stores the address in SettingsStore and calls bindDevice, whose background thread posts to
 * the server and records the device locally. It then reports 1 or 0 to messageHandler, which
 * closes the screen on success or shows a failure toast.
 */
package com.android.dk.simple.ble;

import com.android.dk.simple.DKApplication;
import android.Manifest;
import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.view.animation.TranslateAnimation;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.android.dk.simple.BaseActivity;
import com.android.dk.simple.R;
import com.android.dk.simple.bean.UserDeviceBean;

import app.database.SettingsStore;
import app.database.SportDataDao;
import app.dialog.AlertDialogHelper;
import app.net.ApiClient;
import app.net.ApiUrls;

import bluetooth.ByteUtils;
import bluetooth.ScanResult;

import permission.PermissionRequest;
import permission.PermissionResult;

import functions.ResultConsumer;

import app.util.AppUtils;
import app.util.DebugLog;
import app.util.TitleBar;

import java.lang.reflect.Field;
import java.util.ArrayList;

import org.json.JSONObject;

/**
 * Screen that scans for devices of one type and binds the chosen one; the type arrives as the
 * "type" string extra, and the shared fields below (deviceType, devicePrefix, deviceAddress,
 * selectedDevice) carry state from the scan callbacks into the tap handler and the bind thread.
 */
@SuppressLint("NewApi")
public class BLEDeviceScanActivity extends BaseActivity implements
		AdapterView.OnItemClickListener {

	// 扫描定时器
	private Handler handler = new Handler();
	// Stops scanning after 4 seconds.
	private static final long SCAN_PERIOD = 4000;

	/**
	 * Static reference to the live screen, set in onCreate and cleared in onDestroy.
	 */
	private static BLEDeviceScanActivity instance;
	private LinearLayout scanLayout;
	private ImageView scanIcon;
	private TextView statusText;

	/**
	 * Obtained from BluetoothManager in onCreate; it stays null when the phone lacks BLE, because
	 * onCreate returns early in that case.
	 */
	private BluetoothAdapter bluetoothAdapter;
	/**
	 * True from setScanning(true) until one of the delayed stop runnables or setScanning(false)
	 * clears it; onItemClick checks it before cancelling the pending stop.
	 */
	private boolean scanning;
	/**
	 * Device of the last tapped row; the elliptical branch of bindDevice reads its name.
	 */
	private BluetoothDevice selectedDevice;

	private DeviceListAdapter adapter;
	/**
	 * Default name prefix, replaced in onCreate for several types; for example "heart-ble" becomes
	 * "FUSE" and "hula-ble" becomes "HULA". startsWith is case-sensitive, which is why several
	 * filters test "SMART" as well.
	 */
	private String devicePrefix = "Smart";
	private String eslinkerPrefix = "ESLinker";
	public  String tmBlePrefix = "TMBLE-S";
	public  String tmBleEPrefix = "TMBLE-E";
	public  String ezyBleSPrefix = "E-ZYBLE-S";
	public  String ezyBleEPrefix = "E-ZYBLE-E";

	/**
	 * True while an instance exists between onCreate and onDestroy, so that code elsewhere can see
	 * whether this screen is open.
	 */
	public static boolean isActive = false;
	/**
	 * Used with startsWith, "Sport0" also matches every "Sport0x-" name, such as "Sport04-1A".
	 */
	public static String sport0Prefix = "Sport0";
	public static String sport01Prefix = "Sport01-";
	public static String sport02Prefix = "Sport02-";
	public static String sport03Prefix = "Sport03-";
	public static String sport04Prefix = "Sport04-";
	public static String sport06Prefix = "Sport06-";
	public static String sport05Prefix = "Sport05-";
	public static String qsBikePrefix = "QS-bike-";

	public static String zyBleProPrefix = "ZYBLE-pro";
	/**
	 * "Knob-S" is also a prefix of the Knob-S1 to Knob-S4 names, so a startsWith test on this
	 * field alone already accepts all of them.
	 */
	public static String knobS1Prefix = "Knob-S";
	public static String knobS2Prefix = "Knob-S1";
	public static String knobS3Prefix = "Knob-S3";
	public static String knobS4Prefix = "Knob-S2";
	public static String knobS5Prefix = "Knob-S4";

	public static String zyHeartPrefix = "ZY-HEART-";

	/**
	 * True for the scan started by onCreate and false once the user taps the scan bar;
	 * stopScanRunnable checks it only when deciding whether to hide the status text.
	 */
	public boolean autoScan = true;
	public boolean connecting = false;
	/**
	 * Row count captured by startScan before it clears the list, so it holds the size of the
	 * previous scan's results.
	 */
	int deviceCountBefore;
	String deviceType ="";
	TitleBar titleBar;
	ListView deviceList;

	/**
	 * Runs SCAN_PERIOD after startScan to finish the scan and update the UI: it stops the spinner,
	 * stops the LE scan, shows the scan bar again and shows either the orange nothing-found text
	 * or no status at all.
	 */
	Runnable stopScanRunnable = new Runnable() {
		@Override
		public void run() {
			scanning = false;
			scanIcon.clearAnimation();

			// After an automatic scan the status is hidden when devices were found and the count
			// changed; for example 0 before and 3 now hides it, while 3 before and 3 now leaves it
			// as it is for the check further down.
			if (autoScan) {
				if (adapter.getCount() != 0
						&& deviceCountBefore != adapter.getCount()) {
					statusText.setVisibility(View.INVISIBLE);
				}
			}
			scanIcon.setVisibility(View.INVISIBLE);
			// When the scan bar had been removed from layout, the list slides down 40 pixels into
			// place over 500 ms while the bar comes back, and fill-after holds its final position.
			if(scanLayout.getVisibility() == View.GONE) {
			scanLayout.setVisibility(View.INVISIBLE);
				TranslateAnimation animation = new TranslateAnimation(
						Animation.RELATIVE_TO_SELF,0.0f,
						Animation.RELATIVE_TO_SELF,0.0f,
						Animation.ABSOLUTE,-40.0f,
						Animation.RELATIVE_TO_SELF, 0.0f);
				animation.setDuration(500);
				animation.setFillEnabled(true);
				animation.setFillAfter(true);
				deviceList.startAnimation(animation);
				animation.setAnimationListener(new Animation.AnimationListener() {
					@Override
					public void onAnimationStart(Animation animation) {

					}

					@Override
					public void onAnimationEnd(Animation animation) {

					}

					@Override
					public void onAnimationRepeat(Animation animation) {

					}
				});
			}
			// Re-enables the scan bar that startScan disabled, so the user can start another scan.
			scanLayout.setEnabled(true);

			bluetoothAdapter.stopLeScan(leScanCallback);
			scanLayout.setVisibility(View.VISIBLE);
			// An empty result switches the status text to orange with the nothing-found message;
			// any rows at all remove the status line from layout.
			if (adapter.getCount() == 0) {
				scanIcon.setVisibility(View.INVISIBLE);
				statusText.setTextColor(getResources().getColor(
						R.color.orange));
				statusText.setText(R.string.nothing_for_found);
			} else {
				statusText.setVisibility(View.GONE);
			}
		}
	};

	boolean pendingRetry = false;

	// Device scan callback.
	private BluetoothAdapter.LeScanCallback leScanCallback = new BluetoothAdapter.LeScanCallback() {
		// Called by the system for every advertisement received, which may repeat for the same
		// device; all work is moved to the main thread because it changes the adapter and the
		// list.
		@Override
		public void onLeScan(final BluetoothDevice device, final int rssi,
							 final byte[] scanRecord) {
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					// The raw advertisement is turned into hex and split on spaces, so each token
					// is parsed back as one byte with radix 16 by the "ble" branch.
					String hex = ByteUtils.bytesToHexString(scanRecord);
					String[] fields = hex.split(" ");
					// Default result with an empty model name and model code "0"; only the "ble"
					// branch may replace it with a known model.
					ScanResult scanResult = new ScanResult(device,rssi,"","0");
					// Any exception inside the filter, for example from a device that reports no
					// name, is printed and that advertisement is skipped.
					try {
					if(deviceType.equals("heart-ble")) {
						// The heart filter alone matches with contains instead of startsWith, so a
						// name such as "My FUSE 2" passes because devicePrefix is "FUSE" for this
						// type.
						if (device != null && (device.getName().contains(devicePrefix) || device.getName().contains("LINK") || device.getName().contains("Cardiosport") || device.getName().contains("Polar") || device.getName().contains(zyHeartPrefix) || device.getName().contains("HRM706") || device.getName().contains("Heart") || device.getName().contains("SLICE"))) {
							adapter.addDevice(scanResult);
							adapter.notifyDataSetChanged();
						}
					} else if(deviceType.equals("boat-ble")) {
						if (device != null && (device.getName().startsWith(zyBleProPrefix) || device.getName().startsWith(devicePrefix)|| device.getName().startsWith(sport01Prefix) || device.getName().startsWith(sport02Prefix) || device.getName().startsWith(knobS1Prefix) || device.getName().startsWith(zyHeartPrefix))) {
							adapter.addDevice(scanResult);
							adapter.notifyDataSetChanged();
						}
					} else if(deviceType.equals("abdominal-ble")) {
						if (device != null && (device.getName().startsWith(devicePrefix))) {
							adapter.addDevice(scanResult);
							adapter.notifyDataSetChanged();
						}
					}else if(deviceType.equals("ellipticalb-ble")) {
						if (device != null && (device.getName().startsWith("TM-SMART-S") || device.getName().startsWith(ezyBleEPrefix) || device.getName().startsWith(tmBleEPrefix) || device.getName().startsWith(sport01Prefix) || device.getName().startsWith(sport05Prefix) || device.getName().startsWith(sport02Prefix) || device.getName().startsWith(zyHeartPrefix) || device.getName().startsWith(knobS1Prefix) || device.getName().startsWith(devicePrefix)|| device.getName().startsWith(eslinkerPrefix))) {
							adapter.addDevice(scanResult);
							adapter.notifyDataSetChanged();
						}
					} else if(deviceType.equals("ble")) {
						// Bike filter; devicePrefix is still the default "Smart" here because
						// onCreate leaves it unchanged for "ble".
						if (device != null && (device.getName().startsWith("TM-SMART-S") || device.getName().startsWith(tmBlePrefix) || device.getName().startsWith(ezyBleSPrefix) || device.getName().startsWith(devicePrefix) || device.getName().startsWith(knobS1Prefix) || device.getName().startsWith(sport01Prefix) || device.getName().startsWith(sport05Prefix) || device.getName().startsWith(qsBikePrefix) || device.getName().startsWith(sport02Prefix) || device.getName().startsWith(zyHeartPrefix) || device.getName().startsWith(eslinkerPrefix) || device.getName().startsWith("SMART"))) {
							// A "Sport02-" device with more than 12 record bytes and bytes 9 and
							// 10 both equal to 1 is identified by byte 11: 1 gives model code "1",
							// 2 gives code "2". Any other value of byte 11 leaves the default
							// result with code "0".
							if(device.getName().startsWith(sport02Prefix) && fields.length > 12 && Integer.valueOf(fields[9],16)==1 && Integer.valueOf(fields[10],16)==1) {
								if(Integer.valueOf(fields[11],16)==1) {
									scanResult = new ScanResult(device, rssi, "XTF-718C2", "1");
								}else if(Integer.valueOf(fields[11],16)==2) {
									scanResult = new ScanResult(device, rssi, "XTF-717B", "2");
								}
							}else{
								// All other matching names in this branch get the plain result
								// with model code "0".
								scanResult = new ScanResult(device, rssi, "", "0");
							}
							adapter.addDevice(scanResult);
							adapter.notifyDataSetChanged();
						}
					}else if(deviceType.equals("mec-treadmill-ble")) {
						if (device != null && (device.getName().startsWith(devicePrefix) || device.getName().startsWith(eslinkerPrefix) || device.getName().startsWith(sport0Prefix) || device.getName().startsWith(sport04Prefix) || device.getName().startsWith(zyHeartPrefix) || device.getName().startsWith(knobS1Prefix))) {
							adapter.addDevice(scanResult);
							adapter.notifyDataSetChanged();
						}
					}else if(deviceType.equals("rope-ble")) {
						if (device != null && (device.getName().startsWith(devicePrefix)||device.getName().startsWith(sport01Prefix))) {
							adapter.addDevice(scanResult);
							adapter.notifyDataSetChanged();
						}
					} else {
						// Fallback for every type without its own branch, such as "hula-ble",
						// "boxing" or "step-ble"; it accepts the type's devicePrefix plus the two
						// fixed prefixes.
						if (device != null && (device.getName().startsWith("TM-SMART-S") || device.getName().startsWith(devicePrefix) || device.getName().startsWith("SMART"))) {
							adapter.addDevice(scanResult);
							adapter.notifyDataSetChanged();
						}
					}
					}catch(Exception e) {
						e.printStackTrace();
					}
				}
			});
		}
	};

	/**
	 * Returns false on the first denied entry and true otherwise, including for an empty array.
	 */
	private boolean allPermissionsGranted(int[] grantResults) {
		for (int result : grantResults) {
			if (result == PackageManager.PERMISSION_DENIED) {
				return false;
			}
		}

		return true;
	}

	/**
	 * Receives the outcome of the framework request made in requestLocationPermission, which uses
	 * request code 1.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions,  int[] grantResults ) {
		switch (requestCode) {
			case permissionRequestCode:
				allPermissionsGranted(grantResults);
				break;
		}
	}

	/**
	 * Started from the positive button of the rationale dialog; it asks for both location
	 * permissions, offers the location settings when the location service is off, and on API 23
	 * and later also makes a direct framework request for coarse location.
	 */
	private void requestLocationPermission()
	{
		// Each permission's outcome is delivered separately to resultConsumer, one call per
		// permission.
		new PermissionRequest(this)
				.requestEach("android.permission.ACCESS_FINE_LOCATION","android.permission.ACCESS_COARSE_LOCATION")
				.subscribe(resultConsumer);

		// Runs right after the request is issued and does not wait for its outcome.
		if (!AppUtils.isLocationEnabled(this)) {
			showLocationSettingsDialog(this);
		}
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			if (checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
				requestPermissions(new String[]{Manifest.permission.ACCESS_COARSE_LOCATION}, 1);
			}
		}
	}

	private final int permissionRequestCode = 1;
	/**
	 * Handles one permission outcome: granted and "ask again" outcomes are only logged, while a
	 * permanent denial also shows the permission-denied toast.
	 */
	ResultConsumer<PermissionResult> resultConsumer = new ResultConsumer<PermissionResult>() {
		@Override
		public void accept(PermissionResult result) throws Exception {
			if (result.granted) {
				DebugLog.log("Exception 用户已经同意该权限 *** " + " " + result.name + " is granted.");
			}
			else if (result.shouldShowRequestPermissionRationale) {
				DebugLog.log("Exception 没有选中『不再询问』 *** " + " " + result.name + " is denied. More info should be provided.");
			}
			else {
				DKApplication.showToast( getResources().getString(R.string.permission_denied));
				DebugLog.log("Exception 不再询问 *** " + " " + result.name + " is denied.");
			}
		}
	};

	/**
	 * A cancelled result (code 0, RESULT_CANCELED) for request code 1 closes the screen; every
	 * other result goes to the superclass.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, android.content.Intent data) {
		if (requestCode == 1) {
			if (0 == resultCode) {
				finish();
				return;
			}
		}

		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Order matters here: the rationale dialog is opened first, the type from the intent then
	 * chooses the title and devicePrefix, and the first scan starts only after the views, the
	 * adapter and the Bluetooth adapter exist.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Publishes this screen through the static fields until onDestroy clears them.
		instance = this;
		isActive = true;

		showLocationRationale();

		setContentView(R.layout.activity_ble_device_scan);
		deviceList = ((ListView) findViewById(R.id.device_list));
		titleBar = new TitleBar(this, new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				BLEDeviceScanActivity.this.finish();
			}
		}, null);
		titleBar.setTitle(R.string.blueTooth_connect);
		titleBar.setLeftIcon(R.drawable.ic_back);
		// The type string decides the title, the name filter in leScanCallback, the stored
		// settings slot in onItemClick and the type sent by bindDevice.
		deviceType = getIntent().getStringExtra("type");
		if (deviceType.equals("boat-ble")) {
			titleBar.setTitle(R.string.bindRemote_connect);
		}else if (deviceType.equals("mec-treadmill-ble")) {
			titleBar.setTitle(R.string.bindWalkingMachine_connect);
		}else if (deviceType.equals("step-ble")) {
			titleBar.setTitle(R.string.bindStepping_connect);
		} else if (deviceType.startsWith("ellipticalb-ble")) {
			titleBar.setTitle(R.string.bindEllipticalMachine_connect);
		}else if (deviceType.equals("heart-ble")) {
			devicePrefix = "FUSE";
			titleBar.setTitle(R.string.bindHeart_connect);
		}else if (deviceType.equals("abdominal-ble")) {
			devicePrefix = "Abdom";
			titleBar.setTitle(R.string.bindSitupScanner);
		}else if (deviceType.equals("hula-ble")) {
			devicePrefix = "HULA";
			titleBar.setTitle(R.string.bindHula_connect);
		}else if (deviceType.equals("boxing")) {
			devicePrefix = "Boxing";
			titleBar.setTitle(R.string.bindBoxing_connect);
		}else if (deviceType.equals("rope-ble")) {
			devicePrefix = "SkipRope";
			titleBar.setTitle(R.string.bindSkipRope_connect);
		}else if (deviceType.equals("jianfulun")) {
			devicePrefix="ZY-JFL-";
			titleBar.setTitle(R.string.exercisAbdominal_connect);
		}else if (deviceType.equals("bengchuang")) {
			devicePrefix="ZY-BC-";
			titleBar.setTitle(R.string.exercisBubble_connect);
		}else if (deviceType.equals("lahsneqi")) {
			devicePrefix="lashenqi";
			titleBar.setTitle(R.string.exercisExpander_connect);
		}else if (deviceType.equals("shuaizhiji")) {
			devicePrefix="shuaizhiji";
			titleBar.setTitle(R.string.exercisSwing_connect);
		}else if (deviceType.equals("huaxueji")) {
			devicePrefix="huaxueji";
			titleBar.setTitle(R.string.exercisCarousel_connect);
		}else if (deviceType.equals("niuyaopan")) {
			devicePrefix="ZY-NYP-";
			titleBar.setTitle(R.string.exercisWaist_connect);
		}
		scanIcon = ((ImageView) findViewById(R.id.scanimageView));
		statusText = ((TextView) findViewById(R.id.status_text));

		scanLayout = ((LinearLayout) findViewById(R.id.scanLayout));

		// Without BLE support the method stops after the toast, so no adapter is created and no
		// scan or scan-bar listener is set up.
		if (!getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
			Toast.makeText(this, R.string.ble_not_supported, Toast.LENGTH_SHORT).show();
			return;
		} else {
			// Asks the system to switch Bluetooth on before the scan starts.
			BluetoothAdapter mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
			mBluetoothAdapter.enable();
		}

		// Initializes Bluetooth adapter.
		final BluetoothManager bluetoothManager = (BluetoothManager) getSystemService(BLUETOOTH_SERVICE);
		bluetoothAdapter = bluetoothManager.getAdapter();

		// Initializes list view adapter.
		adapter = new DeviceListAdapter();

		startScan();

		// Tapping the scan bar starts a manual scan; it is disabled while a scan runs, so only one
		// scan is started from here at a time.
		scanLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				autoScan = false;
				startScan();
			}
		});
	}

	/**
	 * Binds the device on the server from a background thread. It sends what 1 (success) or 0
	 * (failure, also for an exception, a null reply or a reply of 2 characters or fewer) to
	 * messageHandler.
	 */
	private void bindDevice(final BluetoothDevice device) {
		// Copied into a final local so the worker thread can use it.
		final BluetoothDevice device2= device;
		new Thread(new Runnable() {
			@Override
			public void run() {
				String url = "";
				try {
					// Request body: account id, device address, device name and a type string. For
					// "ble" a name starting with "ESLinker" sends "ble-bike-ele", "TMBLE-S" sends
					// "ble-bike-TM", "E-ZYBLE-S" sends "ble-bike-ele-zy", and any other name sends
					// "ble".
					JSONObject param = new JSONObject();
					param.put("accountId", SettingsStore.getInstance().getAccountId());
					param.put("deviceId", device2.getAddress());
					param.put("deviceName", device2.getName());
					if(deviceType.equals("ble")){
						if (device2.getName().startsWith(eslinkerPrefix)) {
							param.put("type", "ble-bike-ele");
						} else if (device2.getName().startsWith(tmBlePrefix)) {
							param.put("type", "ble-bike-TM");
						}else if (device2.getName().startsWith(ezyBleSPrefix)) {
							param.put("type", "ble-bike-ele-zy");
						}else {
							param.put("type", "ble");
						}
					} else if (deviceType.equals("ellipticalb-ble")) {
						// Elliptical names map the same way with the "-E" prefixes; the first two
						// tests read selectedDevice, which onItemClick sets to the same device it
						// passes in here.
						if (selectedDevice.getName().startsWith(eslinkerPrefix)) {
							param.put("type", "ellipticalb-ble-ele");
						} else if (selectedDevice.getName().startsWith(tmBleEPrefix)) {
							param.put("type", "ellipticalb-ble-TM");
						}else if (device2.getName().startsWith(ezyBleEPrefix))  {
							param.put("type", "ellipticalb-ble-ele-zy");
						}else {
							param.put("type", "ellipticalb-ble");
						}
					} else {
						param.put("type", deviceType);
					}
					// ApiClient.postJson runs on this worker thread, off the main thread, and
					// returns the reply body as a string.
					url = ApiUrls.USER_API_BASE + "userdevice/bindDeviceForBLE";
					String result = ApiClient.postJson(url,param);
					DebugLog.log("######  " + result);
					if(result != null && result.length() > 2) {
						JSONObject jsonObject=new JSONObject(result);
						// A missing or non-boolean "success" field reads as false and is reported
						// as failure.
						if (jsonObject.optBoolean("success")) {
							// This local bean is the device record, unrelated to the static
							// activity field of the same name; it receives the same type mapping
							// as the request.
							final UserDeviceBean instance = new UserDeviceBean();
							instance.setBinding(true);
							if(deviceType.equals("ble")){
								if (device2.getName().startsWith(eslinkerPrefix)) {
									instance.setType("ble-bike-ele");
								} else if (device2.getName().startsWith(tmBlePrefix)) {
									instance.setType("ble-bike-TM");
								}else if (device2.getName().startsWith(ezyBleSPrefix)) {
									instance.setType("ble-bike-ele-zy");
								}else {
									instance.setType("ble");
								}
								// deviceAddress is the field set by onItemClick before it starts
								// this thread; each type writes it to its own settings slot.
								SettingsStore.getInstance().setBleAdress(deviceAddress);
							}else if (deviceType.equals("mec-treadmill-ble")) {
								instance.setType("mec-treadmill-ble");
								SettingsStore.getInstance().setTreadmillBleAdress(deviceAddress);
							}else if (deviceType.equals("boat-ble")) {
								instance.setType("boat-ble");
								SettingsStore.getInstance().setBoatBleAdress(deviceAddress);
							}else if (deviceType.equals("step-ble")) {
								instance.setType("step-ble");
								SettingsStore.getInstance().setStepperBleAdress(deviceAddress);
							}else if (deviceType.startsWith("ellipticalb-ble")) {
								if (device2.getName().startsWith(eslinkerPrefix)) {
									instance.setType("ellipticalb-ble-ele");
								} else if (device2.getName().startsWith(tmBleEPrefix)) {
									instance.setType("ellipticalb-ble-TM");
								}else if (device2.getName().startsWith(ezyBleEPrefix))  {
									instance.setType("ellipticalb-ble-ele-zy");
								}else {
									instance.setType("ellipticalb-ble");
								}
								SettingsStore.getInstance().setEllipticableBleAdress(deviceAddress);
							}else if (deviceType.equals("abdominal-ble")) {
								instance.setType("abdominal-ble");
								SettingsStore.getInstance().setAbdominalBLEAdress(deviceAddress);
							}else if (deviceType.equals("rope-ble")) {
								instance.setType("rope-ble");
								SettingsStore.getInstance().setRopeBLEAdress(deviceAddress);
							}else if (deviceType.equals("hula-ble")) {
								instance.setType("hula-ble");
								SettingsStore.getInstance().setHulaBLEAdress(deviceAddress);
							}else if (deviceType.equals("jianfulun")) {
								instance.setType("jianfulun");
								SettingsStore.getInstance().setJianfulunBLEAdress(deviceAddress);
							}else if (deviceType.equals("boxing")) {
								instance.setType("boxing");
								SettingsStore.getInstance().setBoxingBLEAdress(deviceAddress);
							}else if (deviceType.equals("bengchuang")) {
								instance.setType("bengchuang");
								SettingsStore.getInstance().setBengchuangBLEAdress(deviceAddress);
							}else if (deviceType.equals("lahsneqi")) {
								instance.setType("lahsneqi");
								SettingsStore.getInstance().setLashenqiBLEAdress(deviceAddress);
							}else if (deviceType.equals("shuaizhiji")) {
								instance.setType("shuaizhiji");
								SettingsStore.getInstance().setShuaizhijiBLEAdress(deviceAddress);
							}else if (deviceType.equals("huaxueji")) {
								instance.setType("huaxueji");
								SettingsStore.getInstance().setHuaxuejiBLEAdress(deviceAddress);
							}else if (deviceType.equals("niuyaopan")) {
								instance.setType("niuyaopan");
								SettingsStore.getInstance().setNiuyaopanBLEAdress(deviceAddress);
							}else if (deviceType.equals("heart-ble")) {
								instance.setType("heart-ble");
								SettingsStore.getInstance().setHeartBleAdress(deviceAddress);
							}
							instance.setDeviceName(device2.getName());
							instance.setDeviceAlias("");
							instance.setDeviceId(deviceAddress);
							instance.setAccountId(SettingsStore.getInstance().getAccountId());
							instance.setInstruction("");
							// Stores the bound device in the local database before success is
							// reported, so the record exists when the screen closes.
							SportDataDao sportDataDao = new SportDataDao();
							sportDataDao.insertUserDevice(instance);
							// Messages go to messageHandler, which handles them on the main
							// thread.
							messageHandler.obtainMessage(1).sendToTarget();
						}else{
							messageHandler.obtainMessage(0).sendToTarget();
						}

					} else {
						messageHandler.obtainMessage(0).sendToTarget();
					}
				}catch (Exception e) {
					e.printStackTrace();
					messageHandler.obtainMessage(0).sendToTarget();
				}
			}
		}).start();
	}

	/**
	 * Explains why location access is needed before anything is requested; only the positive
	 * button leads to the permission request.
	 */
	public void showLocationRationale() {
		AlertDialogHelper alertDialogHelper = new AlertDialogHelper(this,getString(R.string.rationale_title),getString(R.string.rationale_message)
				,new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				requestLocationPermission();
			}
		}, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// The negative button uses reflection to set the mShowing field on the dialog's
				// superclass, and any exception from the reflection is printed and ignored.
				try{
					Field field = dialog.getClass().getSuperclass().getDeclaredField("mShowing" );
					field.setAccessible(true );
					// Mark the dialog as still showing so it is not dismissed
					field.set(dialog, true);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});

		alertDialogHelper.show();
	}

	// 弹出一个消息提示框，让用户跳出设置界面打开定位服务
	public void showLocationSettingsDialog(final Context context) {

		// Built with a light theme wrapper around the given context; OK opens the system location
		// source settings, Cancel only closes the dialog.
		AlertDialog.Builder builder = new AlertDialog.Builder(AppUtils.wrapWithLightTheme(context));
		builder.setMessage(getString(R.string.location_info));
		builder.setPositiveButton(context.getString(R.string.ok), new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				Intent intent = new Intent(android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS);
				context.startActivity(intent);
				dialog.dismiss();
			}
		});
		builder.setNegativeButton(context.getString(R.string.cancel), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {

			}
		});
		builder.show();
	}

	@Override
	protected void onDestroy() {
		// Clears the static state first so that code elsewhere stops seeing this screen as open.
		isActive = false;
		instance = null;
		if (bluetoothAdapter != null) {
			bluetoothAdapter.stopLeScan(leScanCallback);
		}
		// Removing every pending callback cancels both delayed scan stoppers, so none of them
		// touches the views after destruction; the handler is then dropped.
		if (handler != null) {
			handler.removeCallbacksAndMessages(null);
			handler = null;
		}
		super.onDestroy();
	}

	/**
	 * Rows of scan results for the list, with one row per device address, kept in descending
	 * signal strength.
	 */
	private class DeviceListAdapter extends BaseAdapter {
		private ArrayList<ScanResult> devices;
		private LayoutInflater inflater;

		public DeviceListAdapter() {
			super();
			devices = new ArrayList<>();
			// Uses the activity's inflater, which is why the adapter is an inner class.
			inflater = BLEDeviceScanActivity.this.getLayoutInflater();
		}

		/**
		 * Adds a result only when its address is new, then re-sorts the whole list. A repeated
		 * address keeps its first entry and its first rssi.
		 */
		public void addDevice(ScanResult device) {
			boolean found = false;
			for (int i = 0; i < devices.size(); i++) {
				if (devices.get(i).device.getAddress().equals(device.device.getAddress())) {
					found = true;
				}
			}
			if (!found) {
				devices.add(device);
			}
			// Sort by signal strength, strongest first
			for (int i = 0; i < devices.size(); i++) {
				// Swap sort with the strongest signal first: rssi values -80, -50, -65 become -50,
				// -80, -65 after the first pass and -50, -65, -80 after the second.
				for (int j= i+1; j< devices.size(); j++) {
					ScanResult cur = devices.get(i);
					ScanResult nxt = devices.get(j);
					if (cur.rssi < nxt.rssi) {
						devices.set(i, nxt);
						devices.set(j, cur);
					}
				}
			}
		}

		public ScanResult getDevice(int position) {
			return devices.get(position);
		}

		/**
		 * Called by startScan, so every scan starts from an empty list.
		 */
		public void clear() {
			if (devices != null) {
				devices.clear();
			}

		}

		@Override
		public int getCount() {
			return devices.size();
		}

		@Override
		public Object getItem(int position) {
			return devices.get(position);
		}

		@Override
		public long getItemId(int position) {
			// Row ids are positions, which change whenever addDevice re-sorts the list.
			return position;
		}

		/**
		 * Fills one row, reusing a recycled view and its ViewHolder when there is one; any
		 * exception is printed and the view is returned as it is.
		 */
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			try {
				ViewHolder viewHolder;
				// General ListView optimization code.
				if (convertView == null) {
					convertView = inflater.inflate(R.layout.listitem_device, null);
					viewHolder = new ViewHolder();
					viewHolder.addressView = (TextView) convertView.findViewById(R.id.device_address);
					viewHolder.nameView = (TextView) convertView.findViewById(R.id.device_name);
					viewHolder.iconView = (ImageView) convertView.findViewById(R.id.device_icon);
					convertView.setTag(viewHolder);
				} else {
					viewHolder = (ViewHolder) convertView.getTag();
				}

				final BluetoothDevice device = devices.get(position).device;
				final String deviceName = device.getName();
				if (deviceName != null && deviceName.length() > 0) {
					// Model codes "1" and "2" come from the advertisement bytes read in
					// leScanCallback; the model name is appended in full-width parentheses, for
					// example "Sport02-AB（name）".
					if (devices.get(position).modelCode.equals("1")) {
						viewHolder.nameView.setText(deviceName+"（"+devices.get(position).modelName+"）");
					}else if (devices.get(position).modelCode.equals("2")){
						viewHolder.nameView.setText(deviceName+"（"+devices.get(position).modelName+"）");
					}else{
						viewHolder.nameView.setText(deviceName);
					}

				}else {
					viewHolder.nameView.setText(R.string.unknown_device);
				}
				// The address line is always set, even for a device with no name.
				viewHolder.addressView.setText(device.getAddress());
				// The icon follows the same model codes: code "1" and code "2" each have their own
				// drawable, and code "0" shows the Bluetooth icon.
				if (devices.get(position).modelCode.equals("1")){
					viewHolder.iconView.setImageResource(R.drawable.city_app_instrument);
				}else if (devices.get(position).modelCode.equals("2")){
					viewHolder.iconView.setImageResource(R.drawable.city_app_cadence);
				}else{
					viewHolder.iconView.setImageResource(R.drawable.ic_bluetooth);
				}

			} catch (Exception e) {
				e.printStackTrace();
			}

			return convertView;
		}
	}

	/**
	 * Holds a row's views in the row's tag so that getView can skip findViewById for recycled
	 * rows.
	 */
	static class ViewHolder {
		TextView nameView;
		TextView addressView;
		ImageView iconView;
	}

	/**
	 * Back closes the screen directly and consumes the key.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			this.finish();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	/**
	 * Spins the scan icon about its center once a second, linearly and without end, until
	 * clearAnimation is called.
	 */
	private void startRotateAnimation() {
		RotateAnimation animation = new RotateAnimation(0, 359,
				RotateAnimation.RELATIVE_TO_SELF, 0.5f,
				RotateAnimation.RELATIVE_TO_SELF, 0.5f);
		animation.setRepeatMode(Animation.RESTART);
		animation.setDuration(1000);
		animation.setRepeatCount(Animation.INFINITE);
		animation.setInterpolator(new LinearInterpolator());
		scanIcon.startAnimation(animation);
	}

	/**
	 * Resets the list and starts a scan that stops after SCAN_PERIOD; it needs the views and the
	 * adapter from onCreate.
	 */
	private void startScan() {
		startRotateAnimation();
		// Read before adapter.clear() below, so stopScanRunnable compares the new count with the
		// previous scan's count.
		deviceCountBefore = adapter.getCount();
		// Schedules the UI part of the stop; setScanning schedules a second runnable with the same
		// delay that stops the radio scan as well.
		handler.postDelayed(stopScanRunnable, SCAN_PERIOD);
		// Disabled so the scan bar cannot start a second scan until stopScanRunnable re-enables
		// it.
		scanLayout.setEnabled(false);
		statusText.setTextColor(getResources().getColor(
				R.color.blue));
		statusText.setText(R.string.search_device);
		statusText.setVisibility(View.VISIBLE);
		scanIcon.setVisibility(View.VISIBLE);
		adapter.clear();
		deviceList.setAdapter(adapter);
		deviceList.setOnItemClickListener(this);
		setScanning(true);

	}

	/**
	 * true starts an LE scan with a stop already scheduled SCAN_PERIOD later; false stops at once
	 * and checks for a null adapter, because onPause can run when onCreate returned early without
	 * one.
	 */
	private void setScanning(final boolean enable) {
		if (enable) {
			deviceList.setEnabled(true);
			handler.postDelayed(new Runnable() {
				@Override
				public void run() {
					deviceList.setEnabled(true);
					scanning = false;
					bluetoothAdapter.stopLeScan(leScanCallback);
				}
			}, SCAN_PERIOD);

			adapter.notifyDataSetInvalidated();

			scanning = true;
			// Starts the scan only after scanning is set to true, so a tap on a row arriving from
			// here on sees a running scan.
			bluetoothAdapter.startLeScan(leScanCallback);
		} else {
			deviceList.setEnabled(true);
			scanning = false;
			if (bluetoothAdapter != null) {
				bluetoothAdapter.stopLeScan(leScanCallback);
			}
		}

	}

	/**
	 * Saves the tapped device's address to the settings slot for the current type, stops the scan
	 * UI timer, shows the synchronising status and starts bindDevice.
	 */
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

		selectedDevice = adapter.getDevice(position).device;

		if(deviceType.equals("boat-ble")) {
			SettingsStore.getInstance().setBoatBleAdress(selectedDevice.getAddress());
		}else if(deviceType.equals("mec-treadmill-ble")) {
			SettingsStore.getInstance().setTreadmillBleAdress(selectedDevice.getAddress());
		}else if(deviceType.equals("ble")) {
			SettingsStore.getInstance().setBleAdress(selectedDevice.getAddress());
			// The bike kind is stored alongside the address, using the same prefix mapping as
			// bindDevice, for example "TMBLE-S01" gives "ble-bike-TM".
			if (selectedDevice.getName().startsWith(eslinkerPrefix)) {
				SettingsStore.getInstance().setBikeBLEType("ble-bike-ele");
			} else if (selectedDevice.getName().startsWith(tmBlePrefix)) {
				SettingsStore.getInstance().setBikeBLEType("ble-bike-TM");
			}else if (selectedDevice.getName().startsWith(ezyBleSPrefix)) {
				SettingsStore.getInstance().setBikeBLEType("ble-bike-ele-zy");
			}else {
				SettingsStore.getInstance().setBikeBLEType("ble");
			}
		}else if(deviceType.equals("step-ble")) {
			SettingsStore.getInstance().setStepperBleAdress(selectedDevice.getAddress());
		}else if(deviceType.equals("ellipticalb-ble")) {
			// Elliptical devices store their kind first and then the address, using the "-E" name
			// prefixes.
			if (selectedDevice.getName().startsWith(eslinkerPrefix)) {
				SettingsStore.getInstance().setEllipticableBleType("ellipticalb-ble-ele");
			} else if (selectedDevice.getName().startsWith(tmBleEPrefix)) {
				SettingsStore.getInstance().setEllipticableBleType("ellipticalb-ble-TM");
			}else if (selectedDevice.getName().startsWith(ezyBleEPrefix)) {
				SettingsStore.getInstance().setEllipticableBleType("ellipticalb-ble-ele-zy");
			}else {
				SettingsStore.getInstance().setEllipticableBleType("ellipticalb-ble");
			}
			SettingsStore.getInstance().setEllipticableBleAdress(selectedDevice.getAddress());
		}else if (deviceType.equals("abdominal-ble")) {
			SettingsStore.getInstance().setAbdominalBLEAdress(selectedDevice.getAddress());
		}else if (deviceType.equals("rope-ble")) {
			SettingsStore.getInstance().setRopeBLEAdress(selectedDevice.getAddress());
		}else if (deviceType.equals("hula-ble")) {
			SettingsStore.getInstance().setHulaBLEAdress(selectedDevice.getAddress());
		}else if (deviceType.equals("jianfulun")) {
			SettingsStore.getInstance().setJianfulunBLEAdress(selectedDevice.getAddress());
		}else if (deviceType.equals("boxing")) {
			SettingsStore.getInstance().setBoxingBLEAdress(selectedDevice.getAddress());
		}else if (deviceType.equals("lahsneqi")) {
			SettingsStore.getInstance().setLashenqiBLEAdress(selectedDevice.getAddress());
			SettingsStore.getInstance().setHulaBLEAdress(selectedDevice.getAddress());// these tabs and their hula screens read the hula address
		}else if (deviceType.equals("bengchuang")) {
			SettingsStore.getInstance().setBengchuangBLEAdress(selectedDevice.getAddress());
		}else if (deviceType.equals("shuaizhiji")) {
			SettingsStore.getInstance().setShuaizhijiBLEAdress(selectedDevice.getAddress());
			// Same double write as for the expander type, so that the hula screens find this
			// device.
			SettingsStore.getInstance().setHulaBLEAdress(selectedDevice.getAddress());
		}else if (deviceType.equals("huaxueji")) {
			SettingsStore.getInstance().setHuaxuejiBLEAdress(selectedDevice.getAddress());
			SettingsStore.getInstance().setHulaBLEAdress(selectedDevice.getAddress());
		}else if (deviceType.equals("niuyaopan")) {
			SettingsStore.getInstance().setNiuyaopanBLEAdress(selectedDevice.getAddress());
		}

		// Cancels the pending scan-end UI so it does not overwrite the synchronising status; the
		// radio scan is still stopped by the runnable from setScanning.
		if (scanning) {
			handler.removeCallbacks(stopScanRunnable);
		}

		if (selectedDevice == null)
			return;

		connecting = true;
		scanLayout.setVisibility(View.VISIBLE);
		scanLayout.setEnabled(true);
		deviceList.setClickable(true);
		// Stored in fields because the bind thread reads deviceAddress to fill its settings and
		// the database record.
		deviceAddress = selectedDevice.getAddress();
		deviceName = selectedDevice.getName();

		// Restarts the spinner to show that binding is in progress.
		startRotateAnimation();
		statusText.setVisibility(View.VISIBLE);
		statusText.setTextColor(getResources().getColor(R.color.blue));
		statusText.setText(R.string.sycronise_device);

		handler.removeCallbacks(connectTimeoutRunnable);

		// The result arrives later through messageHandler; this method returns immediately.
		bindDevice(selectedDevice);
	}

	/**
	 * When run, it ends the connecting state, re-enables the scan bar and list, and shows the
	 * orange connect-failed text without the spinner.
	 */
	private Runnable connectTimeoutRunnable = new Runnable() {
		@Override
		public void run() {
			connecting = false;
			scanLayout.setEnabled(true);
			deviceList.setClickable(true);
			statusText.setTextColor(getResources().getColor(R.color.orange));
			statusText.setText(R.string.connect_failed);
			scanIcon.clearAnimation();
			scanIcon.setVisibility(View.GONE);
		}
	};

	/**
	 * Set by onItemClick just before bindDevice and read by its worker thread.
	 */
	String deviceAddress;
	String deviceName;
	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Stops the radio scan whenever the screen leaves the foreground; the delayed stop
		// runnables still run afterwards.
		setScanning(false);
	}

	/**
	 * Created with the default constructor while the activity is built on the main thread, so bind
	 * results from the worker thread are handled there.
	 */
	@SuppressLint("HandlerLeak")
	Handler messageHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {

			switch (msg.what) {
			// Success: the toast goes through the application so it stays visible after finish()
			// closes this screen.
			case 1:
				DKApplication.showToast( getResources().getString(R.string.bind_device_success));
				finish();
				break;
			// Failure: the screen stays open so the user can tap another device.
			case 0:
				Toast.makeText(BLEDeviceScanActivity.this, getResources().getString(R.string.bind_device_failed), Toast.LENGTH_SHORT).show();
				break;
			default:
				break;
			}
		}
	};
}
