/*
 * Runs a workout session against a Bluetooth LE exercise counter, with an optional heart-rate
 * strap, and uploads a summary when the session ends. onCreate calls initViews, then
 * initBluetooth, then initHeartBLE. initBluetooth builds a random challenge command, binds the
 * counter service and starts a 200 ms loop that resends the challenge until the device answers
 * with matching check bytes. After that handshake, bicycleReceiver passes frames to
 * handleSportData while sportState is 1. handleSportData updates the screen and the per-frame
 * records that accumulateZoneTime keeps. A one-second timer counts elapsed time. stopSport submits
 * the session through uploadSport, whose worker thread reports back to resultHandler to open the
 * detail page or finish.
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
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.LinearInterpolator;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.Nullable;

import com.android.dk.simple.BaseActivity;
import com.android.dk.simple.R;
import com.android.dk.simple.bean.DetailSportBean;
import com.android.dk.simple.ble.BicycleBluetoothService;
import com.android.dk.simple.ble.HeartBluetoothService;

import app.database.SettingsStore;

import java.lang.reflect.Field;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import app.net.ApiUrls;
import app.net.ApiClient;

import org.json.JSONException;
import org.json.JSONObject;

import app.util.ClickGuard;
import app.util.HexFormatter;
import app.util.DateUtils;
import app.util.DebugLog;
import app.util.NumberBaseUtils;
import app.util.AvatarUtils;
import app.util.AppUtils;
import app.util.TitleBar;
import sport.SportDataUploader;
import app.dialog.AlertDialogHelper;
import notification.NotificationHelper;
import gatt.HeartGattUuids;
import gatt.BicycleUuidNames;

/**
 * Both services are kept in static fields. Each ServiceConnection sets its field when bound and
 * nulls it on disconnect, and the release methods null it as well. Every other method reads these
 * fields and does not create them.
 */
@SuppressLint("NewApi")
public class AbdominalBleActivity extends BaseActivity implements View.OnClickListener {

	/**
	 * Bound counter service; its callbacks come back as broadcasts that bicycleReceiver handles.
	 */
	public static BicycleBluetoothService bicycleService;
	public static HeartBluetoothService heartService;
	/**
	 * Assigned only in the disconnect branch of bicycleReceiver, where it is used to turn the
	 * adapter back on.
	 */
	public BluetoothAdapter bluetoothAdapter;
	private TextView statusText;
	/**
	 * Created in initBluetooth before the BLE feature check, so it exists even on devices without
	 * BLE. initHeartBLE and onDestroy both need it, which is why initBluetooth must run first.
	 */
	public Handler handler;
	/**
	 * Map keys for the name and UUID entries that the two discovery methods build for each service
	 * and characteristic.
	 */
	private final String LIST_NAME = "NAME";
	private final String LIST_UUID = "UUID";
	private TextView distanceText;
	private TextView heartRateText;
	private TextView caloriesText;
	private TextView averageText;
	/**
	 * Created in earphoneSportTime when a session starts and cancelled and nulled in resetSport.
	 */
	private Timer timer;
	private SportTimerTask timerTask;
	private TextView timeText;
	private TextView startStopButton;
	private Typeface typeface;
	/**
	 * Read from SettingsStore in initBluetooth before bindService, so onServiceConnected already
	 * has it; releaseBicycleService clears it.
	 */
	public String bicycleAddress;

	/**
	 * Set by displayGattServices; while it is null, sendCommand writes nothing but can still set
	 * ackPending.
	 */
	private BluetoothGattCharacteristic writeCharacteristic;
	private TextView rotateView;
	private BluetoothGattCharacteristic notifyCharacteristic;

	/**
	 * Sent after the handshake, on start, on stop and on reset. Any command containing this text
	 * sets ackPending when the counter is connected.
	 */
	public final String stopCommand = "BB 05 01 01 01 55";
	/**
	 * Searched for inside incoming frames while ackPending is true; a match clears the wait and
	 * zeroes motionCount.
	 */
	public final String ackCommand = "AA 05 01 01 01 55";
	/**
	 * Count parsed from frame tokens 6 to 9; zeroed by an acknowledged stop and by resetSport.
	 */
	int motionCount;
	/**
	 * 0 when idle, 1 while a session runs; frames are parsed only in state 1.
	 */
	int sportState=0;
	/**
	 * Whole part from token 11 plus hundredths from token 12; for example tokens 01 and 32 give 1
	 * + 50/100 = 1.5.
	 */
	double strideLength;
	boolean useRawWrite=false; //为true时直接按字符串的原始字节写入
	int autoStopSeconds=0; //定时停止时长秒数
	/**
	 * Value 0 lets a tap on the Bluetooth icon reconnect; with any other value that tap does
	 * nothing.
	 */
	int autoStopMode=0; //自动停止模式，-1为定时停止
	int spareCounterA=0;

	/**
	 * When the bind completes, the service is initialized and told to connect to bicycleAddress,
	 * so connection starts only after bindService in initBluetooth has succeeded.
	 */
	private ServiceConnection bicycleConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName componentName, IBinder service) {
			bicycleService = ((BicycleBluetoothService.BicycleBinder) service).getService();
			bicycleService.initialize();
			bicycleService.connect(bicycleAddress);
		}
		@Override
		public void onServiceDisconnected(ComponentName componentName) {
			bicycleService = null;
		}
	};

	//是否已连接设备
	public boolean bicycleConnected=false;
	//服务接受消息处理
	private BroadcastReceiver bicycleReceiver = new BroadcastReceiver() {
		// Routes the four counter-service actions registered by makeGattUpdateIntentFilter.
		// Everything runs on the main thread, so the views can be touched directly.
		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();

			// Connecting only updates the icon and status. The handshake itself is sent by
			// commandRunnable, which keeps retrying every 200 ms until handshakeDone.
			if ("com.ant.bluetooth.bicycle.ACTION_GATT_CONNECTED".equals(action)) {
				bicycleConnected = true;

				bluetoothIcon.setImageResource(R.drawable.ic_bluetooth);
				statusText.setText("");
				DebugLog.log(bicycleConnected+" ble   186186  isStart: ");

			} else if ("com.ant.bluetooth.bicycle.ACTION_GATT_DISCONNECTED".equals(action)) {
				// Clearing the flag first means the stop command written by stopSport below is
				// skipped, while the session still ends and can be uploaded.
				bicycleConnected = false;

				statusText.setText(getResources().getString(R.string.abdominal_uncoonected));
				bluetoothIcon.setImageResource(R.drawable.ic_bluetooth_off);
				stopSport();

				try{
					// If the adapter was turned off, it is switched back on so that a later
					// reconnect is possible; any failure is only logged.
					BluetoothManager bluetoothManager=(BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
					bluetoothAdapter = bluetoothManager.getAdapter();
					if (!bluetoothAdapter.isEnabled()) {
						bluetoothAdapter.enable();
					}
				}catch (Exception e){
					e.printStackTrace();
				}

			} else if ("com.ant.bluetooth.bicycle.ACTION_GATT_SERVICES_DISCOVERED".equals(action))
			{
				// Picks the notify and write characteristics from the discovered services; if the
				// service is already null the exception is printed and discovery is ignored.
				try {
					displayGattServices(bicycleService.getServices());
				} catch (Exception e1) {
					e1.printStackTrace();
				}
			}
			else if ("com.ant.bluetooth.bicycle.ACTION_DATA_AVAILABLE".equals(action)) {
				// Any data frame also counts as proof of connection, even if the connected
				// broadcast was missed.
				bicycleConnected = true;

				// Frames are expected as two-digit hex tokens separated by spaces, so token n is
				// the nth byte.
				String data = intent.getStringExtra("com.ant.bluetooth.bicycle.EXTRA_DATA");
				String []dataStr=data.split(" ");
				if(!handshakeDone) { //未握手配对完成
					// Before the handshake, only a reply of at least 9 tokens starting with AA 01
					// is considered, so that indices 3 to 8 exist for getAnInt.
					if(dataStr.length>=9&& data.startsWith("AA 01")){
						//设备返回的校验值需与本次发送的随机挑战字节计算结果一致
						int checkSum=(challengeByte1+challengeByte2)/2+challengeByte3;
						int checkSum2=(challengeByte2+challengeByte3)/2+challengeByte5;
						int checkSum3=(challengeByte3+challengeByte4)/2+challengeByte1;
						int checkSum4=(challengeByte4+challengeByte5)/2+challengeByte2;
						int checkSum5=(challengeByte5+challengeByte1)/2+challengeByte4;
						// Worked example with challenge bytes 10, 20, 30, 40, 50 and integer
						// division: the five sums are 45, 75, 45, 65 and 70, their total 300 mod
						// 256 is 44, so tokens 3 to 8 must read 2D 4B 2D 41 46 2C. Each sum stays
						// at or below (99+99)/2+99 = 198, so it fits in one byte.
						if(checkSum==getAnInt(dataStr,3)&&checkSum2==getAnInt(dataStr,4)&&checkSum3==getAnInt(dataStr,5)
								&&checkSum4==getAnInt(dataStr,6)&&checkSum5==getAnInt(dataStr,7)&&(checkSum+checkSum2+checkSum4+checkSum3+checkSum5)%256==getAnInt(dataStr,8)){
							// Once set, commandRunnable stops resending the challenge but keeps
							// running for RSSI reads.
							handshakeDone = true;

							// Sending the stop command right away also sets ackPending, so the
							// device's acknowledgement is waited for before counting.
							sendCommand(stopCommand);
						}
					}
				} else { //完成了握手配对
					// Frames that arrive while no session runs are dropped.
					if (sportState==1) {
						// While waiting, a frame containing the acknowledgement resets the count
						// and is not parsed. Any other frame triggers another stop command and is
						// still parsed below.
						if (ackPending) { //等待设备回执
							if(data.contains(ackCommand)){
								ackPending = false;
								motionCount=0;
								return;
							}
							sendCommand(stopCommand);
						}

						handleSportData(dataStr);
					}
				}

			}
		}
	};

	/**
	 * Walks every service and characteristic and rebuilds gattCharacteristicLists. It enables
	 * notifications on each notify-capable characteristic whose UUID matches either notify
	 * constant, and keeps the write-capable one that matches either write constant. If several
	 * match, the last one in discovery order wins. The name and UUID maps built here stay local to
	 * the method.
	 */
	@SuppressLint("NewApi")
	@TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
	private void displayGattServices(List<BluetoothGattService> gattServices)
	{
		// A null list returns early and leaves the earlier characteristic choices in place.
		if (gattServices == null)
			return;

		String uuid = null;

		String bleServiceString = getResources().getString(R.string.ble_service);
		String bleCharacteristicString = getResources().getString(R.string.ble_characteristic);

		ArrayList<HashMap<String, String>> gattServiceData = new ArrayList<HashMap<String, String>>();
		ArrayList<ArrayList<HashMap<String, String>>> gattCharacteristicData
				= new ArrayList<ArrayList<HashMap<String, String>>>();
		// Replaced on every discovery, so lists from an earlier connection do not build up.
		gattCharacteristicLists = new ArrayList<ArrayList<BluetoothGattCharacteristic>>();

		// Loops through available GATT Services.
		for (BluetoothGattService gattService : gattServices)
		{
			HashMap<String, String> currentServiceData = new HashMap<String, String>();
			uuid = gattService.getUuid().toString();
			// The lookup is given the generic service label as its second argument, for UUIDs it
			// does not know.
			currentServiceData.put(LIST_NAME, BicycleUuidNames.lookup(uuid, bleServiceString));
			currentServiceData.put(LIST_UUID, uuid);
			gattServiceData.add(currentServiceData);

			ArrayList<HashMap<String, String>> gattCharacteristicGroupData
					= new ArrayList<>();
			List<BluetoothGattCharacteristic> gattCharacteristics
					= gattService.getCharacteristics();
			ArrayList<BluetoothGattCharacteristic> charas
					= new ArrayList<BluetoothGattCharacteristic>();

			// Loops through available Characteristics.
			for (BluetoothGattCharacteristic gattCharacteristic : gattCharacteristics)
			{
				charas.add(gattCharacteristic);
				HashMap<String, String> currentCharaData = new HashMap<>();
				uuid = gattCharacteristic.getUuid().toString();
				currentCharaData.put(LIST_NAME, BicycleUuidNames.lookup(uuid, bleCharacteristicString));
				currentCharaData.put(LIST_UUID, uuid);
				gattCharacteristicGroupData.add(currentCharaData);

				int property = 0;
				property = gattCharacteristic.getProperties();

				// check if the characteristic has notify
				if ((property & BluetoothGattCharacteristic.PROPERTY_NOTIFY) > 0)
				{
					// The comparison ignores case, so the constant may be written in either case.
					if (gattCharacteristic.getUuid().toString().compareToIgnoreCase(BicycleUuidNames.NOTIFY_UUID) == 0
							|| gattCharacteristic.getUuid().toString().compareToIgnoreCase(BicycleUuidNames.NOTIFY_UUID_ALT) == 0)
					{
						notifyCharacteristic = gattCharacteristic;
						// Asks the counter service to turn on notifications for this
						// characteristic; the values come back as data broadcasts to
						// bicycleReceiver.
						bicycleService.setNotification(gattCharacteristic, true);
					}
				}

				// check if the characteristic has write
				if (((property & BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE) > 0)
						|| ((property & BluetoothGattCharacteristic.PROPERTY_WRITE) > 0))
				{
					// Either write type is accepted, as long as the UUID is one of the two write
					// constants.
					if (gattCharacteristic.getUuid().toString().compareToIgnoreCase(BicycleUuidNames.WRITE_UUID) == 0
							|| gattCharacteristic.getUuid().toString().compareToIgnoreCase(BicycleUuidNames.WRITE_UUID_ALT) == 0)
					{
						writeCharacteristic = gattCharacteristic;
					}
				}
			}

			gattCharacteristicLists.add(charas);
			gattCharacteristicData.add(gattCharacteristicGroupData);
		}
	}


	/**
	 * Same walk as displayGattServices, but over the strap's services. It matches a single notify
	 * UUID and a single write UUID from HeartGattUuids and stores the results in the heart fields
	 * and heartCharacteristicLists.
	 */
	@SuppressLint("NewApi")
	@TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
	private void displayHeartGattServices(List<BluetoothGattService> gattServices)
	{
		if (gattServices == null)
			return;

		String uuid = null;

		String bleServiceString = getResources().getString(R.string.ble_service);
		String bleCharacteristicString = getResources().getString(R.string.ble_characteristic);


		ArrayList<HashMap<String, String>> gattServiceData = new ArrayList<HashMap<String, String>>();
		ArrayList<ArrayList<HashMap<String, String>>> gattCharacteristicData
				= new ArrayList<ArrayList<HashMap<String, String>>>();
		// Rebuilt on every strap discovery.
		heartCharacteristicLists = new ArrayList<ArrayList<BluetoothGattCharacteristic>>();

		// Loops through available GATT Services.
		for (BluetoothGattService gattService : gattServices)
		{
			HashMap<String, String> currentServiceData = new HashMap<String, String>();
			uuid = gattService.getUuid().toString();
			currentServiceData.put(LIST_NAME, HeartGattUuids.lookup(uuid, bleServiceString));
			currentServiceData.put(LIST_UUID, uuid);
			gattServiceData.add(currentServiceData);

			ArrayList<HashMap<String, String>> gattCharacteristicGroupData
					= new ArrayList<>();
			List<BluetoothGattCharacteristic> gattCharacteristics
					= gattService.getCharacteristics();
			ArrayList<BluetoothGattCharacteristic> charas
					= new ArrayList<BluetoothGattCharacteristic>();


			// Loops through available Characteristics.
			for (BluetoothGattCharacteristic gattCharacteristic : gattCharacteristics)
			{
				charas.add(gattCharacteristic);
				HashMap<String, String> currentCharaData = new HashMap<>();
				uuid = gattCharacteristic.getUuid().toString();
				currentCharaData.put(LIST_NAME, HeartGattUuids.lookup(uuid, bleCharacteristicString));
				currentCharaData.put(LIST_UUID, uuid);
				gattCharacteristicGroupData.add(currentCharaData);

				int property = 0;
				property = gattCharacteristic.getProperties();

				// check if the characteristic has notify
				if ((property & BluetoothGattCharacteristic.PROPERTY_NOTIFY) > 0)
				{

					// Only one notify UUID is matched here; notifications are turned on through
					// heartService, so that service must already be bound.
					if (gattCharacteristic.getUuid().toString().compareToIgnoreCase(HeartGattUuids.NOTIFY_UUID) == 0)
					{
						heartNotifyCharacteristic = gattCharacteristic;
						heartService.setNotification(gattCharacteristic, true);
					}
				}

				// check if the characteristic has write
				if (((property & BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE) > 0)
						|| ((property & BluetoothGattCharacteristic.PROPERTY_WRITE) > 0))
				{
					// Write-capable strap characteristic; it is stored when its UUID matches.
					if (gattCharacteristic.getUuid().toString().compareToIgnoreCase(HeartGattUuids.WRITE_UUID) == 0)
					{
						heartWriteCharacteristic = gattCharacteristic;
					}
				}
			}

			heartCharacteristicLists.add(charas);
			gattCharacteristicData.add(gattCharacteristicGroupData);
		}
	}

	/**
	 * Counts handshake attempts over the activity's whole life; nothing in this class sets it back
	 * to zero.
	 */
	public int retryCount =0;
	//未握手时定时重发握手指令，超过150次弹窗提示
	Runnable commandRunnable =new Runnable() {
		// Runs every 200 ms. It reads the counter's RSSI and, until the handshake succeeds,
		// resends commandString. Attempts made before the counter is connected still count,
		// although sendCommand then writes nothing. After 150 tries, about 30 seconds, the loop
		// removes itself and shows a dialog that finishes the activity.
		@Override
		public void run() {
				if(bicycleService!=null){
					bicycleService.readRssi();
				}
				if(!handshakeDone){
					sendCommand(commandString);
					retryCount++;
					// Returning here without posting again is what ends the loop; in every other
					// case it posts itself again below.
					if(retryCount==150){
						handler.removeCallbacks(commandRunnable);
						//弹窗不再尝试
						interruptDialog(getString(R.string.abdominal_un_coonected));
						return;
					}
				}
			// The loop keeps going after the handshake, for RSSI reads only, until onDestroy
			// removes it.
			handler.postDelayed(this, 200);
		}
	};

    /**
     * Prepares the handshake, reads the stored device address, binds the counter service, starts
     * the resend loop and registers the receiver. The handler is created first because later steps
     * and initHeartBLE post to it.
     */
    private void initBluetooth() {
		//生成随机挑战字节，组成握手指令
		challengeByte1=(int)(Math.random() * 99) + 1;
		// Each challenge byte is (int)(random in [0,99)) + 1, so it is always between 1 and 99.
		challengeByte2=(int)(Math.random() * 99) + 1;
		challengeByte3=(int)(Math.random() * 99) + 1;
		challengeByte4=(int)(Math.random() * 99) + 1;
		challengeByte5=(int)(Math.random() * 99) + 1;
		// The check byte is computed from the five challenge bytes. For 10, 20, 30, 40, 50 it is
		// 10/4 + 20*2 + 30 + 40%3 + 50%5 = 2 + 40 + 30 + 1 + 0 = 73. sendCommand takes one byte
		// per 3-character step, so each token here must be two hex digits.
		commandString="BB 01 05 "+HexFormatter.toHex(challengeByte1)+" "+HexFormatter.toHex(challengeByte2)+" "+HexFormatter.toHex(challengeByte3)
				+" "+HexFormatter.toHex(challengeByte4)+" "+HexFormatter.toHex(challengeByte5)+" "+
				HexFormatter.toHex((challengeByte1/4+challengeByte2*2+challengeByte3+challengeByte4%3+challengeByte5%5)%256)+" 55";
		// Stored address of the counter; it may be empty or null, in which case connect is called
		// with that value.
		bicycleAddress = SettingsStore.getInstance().getAbdominalBLEAdress();
        DebugLog.log(bicycleAddress+"   #####   ");
        handler = new Handler();
        try {
            // Without BLE support the method returns after the toast, so no service is bound and
            // no receiver registered; the later release calls then throw and are caught.
            if(!getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)){
				Toast.makeText(this, R.string.noBle, Toast.LENGTH_SHORT).show();
				return;
            }

			BluetoothAdapter.getDefaultAdapter().enable();
            Intent gattServiceIntent = new Intent(this, BicycleBluetoothService.class);
            // Binding is asynchronous; the connect call happens in
            // bicycleConnection.onServiceConnected.
            bindService(gattServiceIntent, bicycleConnection, BIND_AUTO_CREATE);
            // The first resend runs 200 ms from now; until connection and discovery finish,
            // sendCommand quietly does nothing.
            handler.postDelayed(commandRunnable, 200);

			// Registered after bind; releaseBicycleService unregisters it in onDestroy.
			registerReceiver(bicycleReceiver, makeGattUpdateIntentFilter());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void initViews() {

        // The title-bar back action matches onKeyDown: during a session it asks for confirmation,
        // otherwise it closes.
        TitleBar titleBar = new TitleBar(this, new View.OnClickListener(){

            @Override
            public void onClick(View v) {
            	if(sportState == 1) {
					showExitDialog();
				}else{
					finish();
				}
            }
        }, null);
		titleBar.setLeftIcon(R.drawable.icon_back);
		titleBar.setTitle(getString(R.string.abdominal));
        
        startStopButton = (TextView) findViewById(R.id.startStopButton);
        statusText = (TextView) findViewById(R.id.statusText);
        findViewById(R.id.navigationIcon).setOnClickListener(this);
        findViewById(R.id.live).setOnClickListener(this);
        
        bluetoothIcon = (ImageView) findViewById(R.id.bluetoothIcon);
        navigationIcon = (ImageView) findViewById(R.id.navigationIcon);
        bluetoothIcon.setOnClickListener(this);

        countText = (TextView) findViewById(R.id.countText);
		rotateView = (TextView)findViewById(R.id.rotateView);
		// A linear interpolator keeps the loaded rotation turning at a steady speed while a
		// session runs.
		rotateAnimation= AnimationUtils.loadAnimation(this,
				R.anim.rotate);
		LinearInterpolator lin = new LinearInterpolator();
		rotateAnimation.setInterpolator(lin);
        timeText = (TextView) findViewById(R.id.time);
        distanceText = (TextView) findViewById(R.id.distanceText);
        heartRateText = (TextView) findViewById(R.id.heartRateText);
		heartRateText.setOnClickListener(this);
        caloriesText = (TextView) findViewById(R.id.caloriesText);
        averageText = (TextView) findViewById(R.id.averageText);
        startStopButton.setOnClickListener(this);

        // The same bold font is applied to all six numeric fields.
        typeface = Typeface.createFromAsset(getAssets(), "fonts/DINCond-Bold.otf");
        countText.setTypeface(typeface);
        timeText.setTypeface(typeface);
        distanceText.setTypeface(typeface);
        heartRateText.setTypeface(typeface);
        caloriesText.setTypeface(typeface);
        averageText.setTypeface(typeface);

        // Initial placeholders are the same values that resetSport writes back after each session.
        setTimeText("00:00");
        setCaloriesText("0");
        setDistanceText("0.00");
        setAverageText("0");
        setHeartRateText("-");

		//2秒内连续点击5次显示调试数据
		countText.setOnClickListener(new View.OnClickListener() {
			// Holds the times of the last five taps. Each tap shifts the array left and appends
			// the current time. If the oldest of the five is within 2000 ms of now, the debug
			// toast shows; for example, taps at 0, 300, 600, 900 and 1200 ms pass because 0 >=
			// 1200 - 2000.
			long[] mHits = new long[5];
			@Override
			public void onClick(View v) {
				System.arraycopy(mHits,1,mHits,0,mHits.length-1);
				mHits[mHits.length-1]= SystemClock.uptimeMillis();
				if(mHits[0]>=(SystemClock.uptimeMillis()-2000)){
					Toast.makeText(AbdominalBleActivity.this, debugValue4+"   "+debugValue3+"    "+debugValue2+"   "+debugValue1,Toast.LENGTH_SHORT).show();
				}
			}
		});
    }

	/**
	 * Scheduled once per second on the Timer's own thread; all work is handed to the UI thread, so
	 * the fields and views are only touched there.
	 */
	private class SportTimerTask extends TimerTask {

		@Override
		public void run() {
			runOnUiThread(new Runnable(){

				@Override
				public void run() {

					if(cadence!=0){ //步频为0时不计时
						elapsedSeconds += 1;
					}

					// Minutes and seconds are split by integer division; for example, 125 seconds
					// gives 2 and 5, which go to the padding helpers.
					setTimeText(AppUtils.padLong(elapsedSeconds / 60) + ":" + AppUtils.padInt(elapsedSeconds % 60));
					// The exact equality still fires because elapsedSeconds only grows by 1. Only
					// the disconnect is started here; the session ends through the disconnect
					// broadcast.
					if(autoStopMode==-1&&AbdominalBleActivity.this.elapsedSeconds==autoStopSeconds){
						//定时到达，断开设备
						unConnectDevice();
					}
				}
			});
		}

	}

    /**
     * The whole time string is drawn at 25 dip.
     */
    public void setTimeText(String timeTextString){
		SpannableString spannableCalorie = new SpannableString(timeTextString);
		//对字体大小进行设置
		spannableCalorie.setSpan(new AbsoluteSizeSpan(25,true),0, spannableCalorie.length(),Spannable.SPAN_INCLUSIVE_INCLUSIVE);
		timeText.setText(spannableCalorie);
	}

	/**
	 * Parses one hex token as an int; for example, "1E" gives 30. The index must exist, so callers
	 * check the token count before calling.
	 */
	private int getAnInt(String []byteStrings,int sequence){
		return Integer.parseInt(NumberBaseUtils.convertToDecimal(byteStrings[sequence],16));
	}
	
	/**
	 * Set by sendCommand for any stop command while connected; cleared only when an
	 * acknowledgement frame arrives.
	 */
	boolean ackPending=false;

	/**
	 * Frames shorter than 20 tokens are ignored. A frame is used only if token 14 is 0x01 and its
	 * check value matches token 18. A valid frame updates count, distance, calories, cadence and
	 * possibly heart rate, then appends a record through accumulateZoneTime. A bad check value
	 * shows a blocking dialog. The notification text is refreshed for every frame of 20 or more
	 * tokens, using the latest stored values even when the frame was not parsed.
	 */
	private void handleSportData(String []dataStr) {
		if (dataStr.length < 20) {
			return ;
		}

		boolean validate0=getAnInt(dataStr, 14) == 0x01;
		if (validate0) {
			//校验和验证
			int  byteCheckSum=getAnInt(dataStr,3)+getAnInt(dataStr,7)+getAnInt(dataStr,9);
			// The three partial sums go through mod 7, mod 2 and mod 17.
			int byteCheckSum2= getAnInt(dataStr,10)+getAnInt(dataStr,8);
			int byteCheckSum3= getAnInt(dataStr,4)+106;
			int all=byteCheckSum%7+byteCheckSum2%2+byteCheckSum3%17;
			// Worked example: tokens 3, 7 and 9 as 00, 00 and 10 give 16, and 16 % 7 = 2. Tokens
			// 10 and 8 as 05 and 00 give 5, and 5 % 2 = 1. Token 4 as 3C gives 60 + 106 = 166, and
			// 166 % 17 = 13. The total is 16, so token 18 must be 10.
			boolean checkSumOk=all==getAnInt(dataStr,18);
			if (checkSumOk) {
				strideLength = Double.parseDouble(NumberBaseUtils.convertToDecimal(dataStr[11], 16)) + Double.parseDouble(NumberBaseUtils.convertToDecimal(dataStr[12], 16)) / 100; //步幅
				// The four tokens are joined into one hex number; for example, 00 00 01 2C gives
				// 300.
				motionCount= Integer.parseInt(NumberBaseUtils.convertToDecimal(dataStr[6]+dataStr[7]+dataStr[8]+dataStr[9],16)); //运动计数
				countText.setText(motionCount + "");
				// Distance in km is stride times count divided by 1000; for example, 1.5 * 300 /
				// 1000 = 0.45. The formatted text is kept in distanceString for submitSport.
				setDistanceText(distanceString =AppUtils.twoDecimalFormat.format(strideLength * motionCount / 1000.0));
				// Tokens 3 and 4 form a 16-bit cadence; for example, a cadence of 60 with stride
				// 1.5 gives 60 * 60 * 1.5 / 1000 = 5.4.
				averageSpeed=Double.parseDouble(NumberBaseUtils.convertToDecimal(dataStr[3]+dataStr[4],16))*60* strideLength /1000;
				// For example, 300 counts with token 13 at 0x14 (20) give 300 * 20 / 1000 = 6.0,
				// which is shown as 6 after truncation.
				sumCalorie=motionCount*Double.parseDouble(NumberBaseUtils.convertToDecimal(dataStr[13],16))/1000;
				sumDistance=Double.parseDouble(NumberBaseUtils.convertToDecimal(dataStr[13],16))*strideLength /1000;
				setCaloriesText(calorieString= (int)(sumCalorie)+""); //消耗卡路里
				// The same 16-bit value as in averageSpeed; a cadence of zero also stops
				// SportTimerTask from counting seconds.
				cadence=Integer.parseInt(NumberBaseUtils.convertToDecimal(dataStr[3]+dataStr[4],16));
				setAverageText(cadence+""); //步频
				// While the strap is connected its readings take priority; otherwise token 5
				// supplies the heart rate.
				if(!heartConnected){
					heartRate= Integer.parseInt(NumberBaseUtils.convertToDecimal(dataStr[5],16)); //heart
					setHeartRateText(NumberBaseUtils.convertToDecimal(dataStr[5],16));
				}

				// Called once for each frame that passes the checks, so the records and zone times
				// follow the frame rate, not the timer.
				accumulateZoneTime();
			}else{//校验失败，弹窗提示
				// interruptDialog shows only once per activity, and confirming it finishes the
				// activity.
				interruptDialog(getString(R.string.noStandard));
			}
		}

		//运动中更新通知栏
		NotificationHelper.getInstance().updateContent(getString(R.string.sports_number)+motionCount+"\n"+
				getString(R.string.vol)+cadence+"\n"+
				getString(R.string.sports_calories)+calorieString+"\n"+
				getString(R.string.sportTime)+ timeText.getText().toString());
	}

	/**
	 * Must list the same action strings that bicycleReceiver compares against; an action missing
	 * here is never delivered.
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
	 * The screen is kept on during use. initViews runs before the Bluetooth setup because the
	 * receivers write into the views, and initBluetooth runs before initHeartBLE because it
	 * creates the handler.
	 */
	@SuppressWarnings("deprecation")
	@Override
	public void onCreate(@Nullable Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON,
				WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

		requestWindowFeature(Window.FEATURE_NO_TITLE);

		setContentView(R.layout.abdominal_ble_activity);

		// Sets the heart-rate ceiling used by the zone bands in accumulateZoneTime, replacing the
		// default of 160.
		maxHeartLimit = AvatarUtils.getAvatarSize();
		initViews();
		initBluetooth();
		initHeartBLE();
	}

	//判断字符串是否全为16进制字符 0-9，a-f，A-F
	public boolean is_hex_char(String s){
		// An empty string has no characters to reject, so it returns true.
		for (int i = 0; i < s.length(); i++) {
			char ch = s.charAt(i);
			if (!((ch >= '0' && ch <= '9') || (ch >= 'a' && ch <= 'f') || (ch >= 'A' && ch <= 'F'))) {
				return false;
			}
		}
		return true;
	}

	/**
	 * Does nothing unless the counter is connected. Normally it turns a spaced hex string into
	 * bytes and writes them, retrying 100 ms later if the write reports failure; with useRawWrite
	 * it writes the string's own bytes instead. Any command containing stopCommand sets
	 * ackPending, even when no write characteristic is known yet.
	 */
	public void sendCommand(String command) {
		if(bicycleConnected) {
			if(writeCharacteristic!=null) {
				// An empty command returns before ackPending can be set.
				if(command.length()==0) return;
				if(!useRawWrite) { //把以空格分隔的16进制字符串，每3个字符解析为1个字节
					// One byte per 3 characters, rounded up; for example, "BB 05 01 01 01 55" has
					// 17 characters, so 17/3 = 5 with a remainder, giving 6 bytes.
					int vaildLength=(command.length()/3)+(command.length()%3!=0 ? 1 : 0);
					byte[] dataHexBt = new byte[vaildLength];
					String hexStr;
					int bytesIndex = 0;
					for (int i = 0; i < command.length(); i += 3) {
							// For the last token the end is clamped to the string length, so a
							// trailing single character is parsed alone.
							int compareLength = i + 2 > command.length() ? command.length() : i + 2;
							hexStr = command.substring(i, compareLength);
							//判断是不是16进制数
							if (!is_hex_char(hexStr)) {
								// One bad token stops the whole send: nothing is written and
								// ackPending is not set.
								return;
							} else if (bytesIndex >= dataHexBt.length) {
								break;
							} else {
								int value = Integer.parseInt(hexStr, 16);
								dataHexBt[bytesIndex++] = (byte) value;
							}
					}

					// A failed write resends the whole command 100 ms later through the handler.
					if (writeCharacteristic != null) {
						// A null service skips the write with no retry. The retry calls
						// sendCommand again, so it stops once bicycleConnected turns false.
						if (bicycleService != null
								&& !bicycleService.writeCharacteristicWithResult(writeCharacteristic, dataHexBt, "")) {
							//写入失败，100ms后重发
							final String retryCommand = command;
							handler.postDelayed(new Runnable() {
								@Override
								public void run() {
									sendCommand(retryCommand);
								}
							}, 100);
						}
					}
				}else{
					//raw bytes
					byte[] dataHexBt = new byte[command.length()];
					// Uses the platform default charset of String.getBytes.
					final byte[] bytes = command.getBytes();
					bicycleService.writeCharacteristic(writeCharacteristic, bytes);
				}

			}
			// Checked after the write attempt and regardless of which branch ran.
			if(command.contains(stopCommand)){
				ackPending=true;
			}
		}
	}

	/**
	 * stopSport runs first, so a qualifying session is still uploaded before the services are
	 * released. The last call clears every pending runnable on the handler, including queued write
	 * retries.
	 */
	@Override
	public void onDestroy() {
		super.onDestroy();
		DebugLog.log("370  blebleble  onDestroy");
		stopSport();
		//断开蓝牙设备，取消注册
		releaseBicycleService();
		destoryHeartBlueToothService();
		handler.removeCallbacks(commandRunnable);
		handler.removeCallbacks(heartRunnable);
		handler.removeCallbacksAndMessages(null);
	}


	/**
	 * Back is always consumed here, returning true, so the framework never finishes the activity
	 * on its own; other keys go to the superclass.
	 */
	@Override
	public boolean onKeyDown(int keyCoder, KeyEvent event) {
		if(keyCoder == KeyEvent.KEYCODE_BACK) {
			if(sportState == 1) {
				showExitDialog();
			}else{
				finish();
			}
		}else{
			return super.onKeyDown(keyCoder, event);
		}
		return true;
	}

	@Override
	public void onPause() {
		super.onPause();
	}

	/**
	 * Brings the start button and the notification back in line with sportState when returning to
	 * the screen.
	 */
	@Override
	public void onResume() {
		super.onResume();
		if(sportState == 1) {
			startStopButton.setText(getResources().getString(R.string.pause));
			startStopButton.setBackgroundResource(R.drawable.select_start_button);
			if(NotificationHelper.getInstance().showing) {
				startSharing();
			}
		}else{
			startStopButton.setText(getResources().getString(R.string.start));
			startStopButton.setBackgroundResource(R.drawable.button_background);
			stopSharing();
		}
	}

	/**
	 * Confirming ends and uploads the session and then finishes. Cancelling sets the private
	 * mShowing field on the dialog's superclass to true through reflection; if that field cannot
	 * be reached, the exception is only printed.
	 */
	public void showExitDialog() {
            new AlertDialogHelper(this, "", getString(R.string.exitMessage), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
					stopSport();
					stopSharing();
                    finish();
				}
            }, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    //改变其中的mShowing值
                    try {
                        Field field = dialog.getClass().getSuperclass().getDeclaredField("mShowing");
                        field.setAccessible(true);
                        //  设置mShowing值，使对话框不被关闭
                        field.set(dialog,true);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }).show();
	}

    /**
     * Routes taps on the Bluetooth icon, the start/stop button, the two navigation icons and the
     * heart-rate text.
     */
    @Override
	public void onClick(View v) {
        switch (v.getId()) {
			case R.id.bluetoothIcon:
				if(autoStopMode == 0){ //默认停止模式
					connectDevice();
				}
				break;
        case R.id.startStopButton:
				// Fast repeat taps are rejected with a toast before any state changes.
				if(ClickGuard.isFastClick())
				{
					AppUtils.showToastThrottled(getResources().getString(R.string.noDoubleClick));
					return;
				}
				// Start and stop are possible only while the counter is connected. Starting clears
				// the previous records and timer, sets sportState, sends the stop command so the
				// next acknowledgement zeroes the count, and starts the timer and the
				// notification. A second tap runs stopSport.
				if(bicycleConnected) {
                if(sportState==0){
					rotateView.startAnimation(rotateAnimation);
                startStopButton.setText(getResources().getString(R.string.pause));
                startStopButton.setBackgroundResource(R.drawable.select_start_button);
                elapsedSeconds = 0;
				sportRecords.clear();
                detailText="";
                sportState=1;
                sendCommand(stopCommand);
                earphoneSportTime();
                startSharing();
				}else{
					stopSport();
                }
			}else{
					AppUtils.showToastThrottled(getResources().getString(R.string.bluetoothUnconnected));
				}
				break;
			case R.id.navigationIcon:
				startActivity(new Intent(this,NavigationActivity.class));
				break;
			case R.id.live:
				startActivity(new Intent(this,LiveActivity.class));
				break;
			case R.id.heartRateText:
				// With no strap address stored, the session is ended and the mall screen opened;
				// otherwise a strap connection is attempted.
				if(SettingsStore.getInstance().getHeartBleAdress().equals("")){
					//未绑定心率设备，跳转商城
					stopSport();
					startActivity(new Intent(this,MallActivity.class));
					finish();
				}else{
					connectHeartDevice();
				}
						break;

            default:
            	break;
        }
    }

	private BluetoothGattCharacteristic heartWriteCharacteristic;
	private BluetoothGattCharacteristic heartNotifyCharacteristic;
	private ArrayList<ArrayList<BluetoothGattCharacteristic>> gattCharacteristicLists = new ArrayList<ArrayList<BluetoothGattCharacteristic>>();

	ImageView bluetoothIcon;

	ImageView navigationIcon;
	/**
	 * Connects to the strap only when an address is known; heartDeviceAddress is read in
	 * initHeartBLE before bindService.
	 */
	private ServiceConnection heartConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder service) {
            heartService = ((HeartBluetoothService.HeartBinder) service).getService();
            heartService.initialize();
            // Automatically connects to the device upon successful start-up initialization.
            if(heartDeviceAddress!=null){
                heartService.connect(heartDeviceAddress);
            }

        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            heartService = null;
        }
    };

	/**
	 * Tracks the strap's connection state and, on data, reads EXTRA_DATA as trimmed decimal text.
	 * That value becomes heartRate, which handleSportData uses instead of the counter's heart byte
	 * and which accumulateZoneTime uses for the zone bands.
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
                    // Picks the strap characteristics; a null heartService throws here, and the
                    // exception is only printed.
                    displayHeartGattServices(heartService.getServices());
                } catch (Exception e1) {
                    e1.printStackTrace();
                }
            } else if ("com.bluetooth.yej.heart.ACTION_DATA_AVAILABLE".equals(action)) {
                heartConnected = true;
                String heartText = intent.getStringExtra("com.bluetooth.yej.heart.EXTRA_DATA").trim();
                heartRate = Integer.parseInt(heartText);
                setHeartRateText(heartText);
            }
        }
    };
    private IntentFilter heartIntentFilter() {
        final IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.bluetooth.yej.heart.ACTION_GATT_CONNECTED");
        intentFilter.addAction("com.bluetooth.yej.heart.ACTION_GATT_DISCONNECTED");
        intentFilter.addAction("com.bluetooth.yej.heart.ACTION_GATT_SERVICES_DISCOVERED");
        intentFilter.addAction("com.bluetooth.yej.heart.ACTION_DATA_AVAILABLE");

        return intentFilter;
    }
	/**
	 * -1 until the first reading; it passes neither the >50 test nor the >0 test, so it never
	 * enters zone mode or the heart average.
	 */
	int heartRate= -1;
	private ArrayList<ArrayList<BluetoothGattCharacteristic>> heartCharacteristicLists =new ArrayList<ArrayList<BluetoothGattCharacteristic>>();

	//心率设备连接了或者断开了
	public boolean heartConnected =false;

	/**
	 * Reads strap RSSI every 200 ms for the activity's whole life; onDestroy removes it.
	 */
	Runnable heartRunnable=new Runnable() {
		@Override
		public void run() {
			//处理定时任务
			if(heartService!=null){
				heartService.readRssi();
			}
			handler.postDelayed(this, 200);
		}
	};
	/**
	 * Depends on handler, which initBluetooth creates, so the call order in onCreate matters.
	 */
	private void initHeartBLE() {

		heartDeviceAddress = SettingsStore.getInstance().getHeartBleAdress();
		//绑定心率设备服务
		bindService(new Intent(this, HeartBluetoothService.class), heartConnection, BIND_AUTO_CREATE);
		handler.postDelayed(heartRunnable, 200);
		//心率设备消息接受的注册
		registerReceiver(heartReceiver, heartIntentFilter());

    }

    /**
     * Replaced in initHeartBLE by the stored strap address and nulled in
     * destoryHeartBlueToothService.
     */
    public String heartDeviceAddress="";
	/**
	 * Once true, later interruptDialog calls show nothing.
	 */
	public boolean dialogShown = false;
	/**
	 * One line per valid frame, in the form seconds,cadence,count,heart. It is cleared when a
	 * session starts and joined into detailText when the session is submitted.
	 */
	ArrayList<String> sportRecords=new ArrayList<>();
	String shareUrl="";
	String shareContent="";
	String sportLevel="";
	String detailText="";
	/**
	 * Created on the main thread as an activity field, so messages from the upload thread are
	 * handled on the main thread. Message 1 opens the detail page with the share fields; message 0
	 * only finishes.
	 */
	Handler resultHandler=new Handler(){
        @Override
        public void handleMessage(Message msg) {
            switch(msg.what){
                case 0: //上传失败
                    finish();
                    break;
                case 1: //上传完成
					startActivity(new Intent(AbdominalBleActivity.this, DetailWebSportActivity.class)
							.putExtra("title", getResources().getString(R.string.detail_sport))
							.putExtra("content", shareContent)
							.putExtra("oneKeySend", oneKeySend)
							.putExtra("url", shareUrl));
					finish();
                    break;
            }
        }
    };
    /**
     * Reconnects the counter only if it is not connected, then always tries the strap as well.
     */
    public void connectDevice(){
        if(!bicycleConnected){
            try{
                if(bicycleAddress!=null) {
                    bicycleService.connect(bicycleAddress);
                }
            }catch (Exception e){
                e.printStackTrace();
            }
        }
		connectHeartDevice();
    }

    /**
     * A null heartService throws inside the try and is only printed.
     */
    public void connectHeartDevice(){
            try{
                if(heartDeviceAddress!=null) {
                    heartService.connect(heartDeviceAddress);
                }
            }catch (Exception e){
                e.printStackTrace();
            }
    }

    /**
     * The steps are disconnect, unregister, then unbind. An exception at any step skips the rest,
     * including the nulling of the fields.
     */
    public void destoryHeartBlueToothService(){
        try{
            unConnectHeartDevice();
            unregisterReceiver(heartReceiver);
            unbindService(heartConnection);
            heartService = null;
            heartDeviceAddress = null;
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    public void unConnectHeartDevice(){
        try{
            if(heartService!=null){
                heartService.disconnect();
            }
        }catch (Exception e){
            e.printStackTrace();
        }
	}


    //断开连接
    public void unConnectDevice(){
		// Disconnects and then closes GATT; when the service is null, the exception is caught
		// here.
		try {
			bicycleService.disconnect();
			bicycleService.closeGatt();
		} catch (Exception e) {
			e.printStackTrace();
		}
    }

	//断开连接并解绑服务
	public void releaseBicycleService(){

		// The same pattern as the strap release: a failure at any step skips the later steps.
		try {
			
			unConnectDevice();
			unregisterReceiver(bicycleReceiver);
			unbindService(bicycleConnection);
			bicycleService = null;
			bicycleAddress = null;
		} catch (Exception e) { //java.lang.IllegalArgumentException: Service not registered
			e.printStackTrace();
		}
	}

    /**
     * The dialog cannot be cancelled, so the only way out is the confirm button, which finishes
     * the activity.
     */
    public void interruptDialog(String message) {
        if (!dialogShown) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this)
                    .setTitle(getString(R.string.ble_dialog_title))
                    .setMessage(message)
                    .setPositiveButton(getString(R.string.confirm), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                            finish();
                        }
                    });
            builder.setCancelable(false);
            builder.show();
            dialogShown = true;
        }
    }

	/**
	 * startTime and lastTickTime share one timestamp, so the first record's interval is measured
	 * from the start. The first tick runs at once and then every 1000 ms.
	 */
	private void earphoneSportTime(){
		lastTickTime=startTime=DateUtils.getCurrentMillis();
		//每秒更新运动时间
		timer = new Timer();
		timerTask=new SportTimerTask();
		timer.schedule(timerTask, 0, 1000);
	}
	/**
	 * submitSport reads the counters before resetSport clears them, so the order of these steps
	 * must stay. The stop command is sent here and again in resetSport.
	 */
	private void stopSport(){
		rotateView.clearAnimation();
		stopSharing();
        sportState=0;
		sendCommand(stopCommand);
        startStopButton.setText(getResources().getString(R.string.start));
        startStopButton.setBackgroundResource(R.drawable.button_background);
		submitSport();
        resetSport();
	}

	/**
	 * Uploads only when more than 5 seconds and more than 20 counts were recorded. The rate is
	 * counts per minute; for example, 300 counts in 120 s gives 150. Average speed is km times
	 * 3600 over seconds, so 0.45 km in 120 s gives 13.5. A rate of 240 or more shows a warning and
	 * uploads nothing.
	 */
	private void submitSport() {
		if(elapsedSeconds>5&&motionCount>20) {
			int frequencyAv = (int) ((motionCount * 1.0f / elapsedSeconds) * 60);
			//计算平均速度
			averageCadence = Double.valueOf(distanceString) * 3600 / elapsedSeconds;
			if(frequencyAv>=240){
				AppUtils.showToastThrottled(getString(R.string.danger_abdominal));
				return;
			}
			try {
				if (highIntensityMode) { //心率区间模式
					JSONObject jsonObject = new JSONObject();
					jsonObject.put("warmUp", warmUpTime);
					jsonObject.put("hiit", hiitTime);
					jsonObject.put("have", fatBurnTime);
					jsonObject.put("no", lowTime);
					jsonObject.put("max", maxZoneTime);
					extraJson = jsonObject;
					// The fat-burn share is fatBurnTime over all zone time, times 100; for
					// example, 30 s out of 120 s gives 25.0. With no zone time at all, it keeps
					// its previous value.
					if((warmUpTime+hiitTime+fatBurnTime+lowTime+maxZoneTime)>0) {
						fatBurnPercent = 1.0 * fatBurnTime / (warmUpTime + hiitTime + fatBurnTime + lowTime + maxZoneTime) * 100;
					}
					//按达到的最高心率区间确定区间等级和训练压力系数
					double trainPress;
					// Picks the highest band with any time, checked from the top band (90 to 100
					// percent of maxHeartLimit) down. With no zone time at all it still uses band
					// 1.
					if(maxZoneTime!=0){
						heartZone=5;
						trainPress=0.4;
					}else if(lowTime!=0){
						heartZone=4;
						trainPress=0.36000000000000004;
					}else if(fatBurnTime!=0){
						heartZone=3;
						trainPress=0.32000000000000006;
					}else if(hiitTime!=0){
						heartZone=2;
						trainPress=0.27999999999999997;
					}else if(warmUpTime!=0) {
						heartZone = 1;
						trainPress=0.16000000000000003;
					}else{
						heartZone = 1;
						trainPress=0.16000000000000003;
					}
					// The "8" passed here matches the equipment type given to the DetailSportBean
					// below.
					double trainMileage = SportDataUploader.calcMileage(elapsedSeconds, "8", 0.3);
					double trainCalorie = SportDataUploader.calcCalorie(frequencyAv, "8", 0.3);
					this.trainPressure = (trainCalorie + trainMileage + trainPress) * 5;
				} else {
					heartZone = 0;
					double trainMileage = SportDataUploader.calcMileage(elapsedSeconds, "8", 0.6);
					double trainCalorie = SportDataUploader.calcCalorie(frequencyAv, "8", 0.4);
					this.trainPressure = (trainCalorie + trainMileage) * 5;
					this.fatBurnPercent=trainPressure;
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}

			// In zone mode the records are joined with newlines and no trailing newline. Otherwise
			// the last field of each record is removed; for example, "12.0,60,300,-1" becomes
			// "12.0,60,300".
			if(highIntensityMode) {
				sportLevel = SportDataUploader.buildParamJson(sumDistance, strideLength, 3, 0, 0);
				for (int i=0;i<sportRecords.size();i++){
					if(i==sportRecords.size()-1){ //不加换行
						detailText+=sportRecords.get(i);
					}else{
						detailText+=sportRecords.get(i)+"\n";
					}
				}
			}else{
				sportLevel = SportDataUploader.buildParamJson(sumDistance, strideLength,0,0,0);
				for (int i=0;i<sportRecords.size();i++){
						String item=sportRecords.get(i);
					//去掉每条记录的最后一个字段
					if(i==sportRecords.size()-1){ //不加换行
						detailText+=item.substring(0,item.lastIndexOf(','));
					}else{
						detailText+=item.substring(0,item.lastIndexOf(','))+"\n";
					}
				}
			}
			// startTime is in milliseconds and is divided by 1000, so the bean gets start and end
			// times in seconds.
			DetailSportBean sportBean = new DetailSportBean(1, "8", getResources().getString(R.string.abdominal),
					motionCount,averageCadence,elapsedSeconds, frequencyAv,
					maxCadence,
					detailText,averageHeart,maxHeart,extraJson,
					Double.parseDouble(distanceString), sumCalorie,fatBurnPercent,
					heartZone, trainPressure, 0, 0, startTime / 1000, DateUtils.getCurrentUnixSeconds(),sportLevel);
				uploadSport(sportBean);
		}
	}
	/**
	 * Does anything only when the float-ball setting is on, matching startSharing.
	 */
	private void stopSharing() {
		if(SettingsStore.getInstance().isFloatBallStatus()) {
			NotificationHelper.getInstance().hide();
			NotificationHelper.getInstance().updateContent("");
		}
	}
	/**
	 * Kept as formatted text because submitSport parses it back into a number for the bean and for
	 * average speed.
	 */
	String distanceString="0.00";
	String calorieString="0";

    /**
     * Shows the notification with zeroed values, but only when the float-ball setting is on;
     * handleSportData then keeps it updated.
     */
    private void startSharing() {
		if(SettingsStore.getInstance().isFloatBallStatus()) {
			NotificationHelper.getInstance().show(this);
			NotificationHelper.getInstance().updateContent(getString(R.string.sports_meters) + "0.0\n" +
					getString(R.string.sports_time) + "0.0\n" +
					getString(R.string.sportTime) + "00:00");
			NotificationHelper.getInstance().updateContent(getString(R.string.sports_number) + "0\n" +
					getString(R.string.vol) + "0\n" +
					getString(R.string.sports_calories) + "0\n" +
					getString(R.string.sportTime) + timeText.getText().toString());
		}
	}

	double averageSpeed;
	double sumCalorie;
	double sumDistance;
	/**
	 * Set in initBluetooth to values from 1 to 99 and read again when the device's handshake reply
	 * is checked.
	 */
	int challengeByte1;
	int challengeByte2;
	int challengeByte3;
	int challengeByte4;
	int challengeByte5;

	int maxCadence=0;
	private TextView countText;
	Animation rotateAnimation;
	/**
	 * Formats the seconds column of each record with one decimal, for example 12.0.
	 */
	DecimalFormat decimalFormat=new DecimalFormat("#####0.0");
	//当前运动数据：平均心率，最大心率，心率区间及各区间时长
	int averageHeart=0;
	int maxHeart=0;
	int heartZone=0;
	/**
	 * Zone times are in seconds, added from the gap between valid frames.
	 */
	double fatBurnTime=0;
	double lowTime=0;
	double maxZoneTime=0;
	double hiitTime=0;
	double warmUpTime=0;
	/**
	 * Time of the previous valid frame; each new frame adds the gap since then to one zone.
	 */
	long lastTickTime=0;
	long startTime=0;
	long heartSum=0;
	int heartSampleCount=0;
	/**
	 * Chooses the upload path and the zone parameters in submitSport, and whether records keep the
	 * heart field.
	 */
	boolean highIntensityMode=false;

	double trainPressure=0;
	double fatBurnPercent=0;
	int lastMotionCount=0;
	/**
	 * Default ceiling, replaced in onCreate before any frame can arrive.
	 */
	int maxHeartLimit=160;
	int cadence=0;
	double averageCadence=0;
	int spareCounterB=0;

	public void accumulateZoneTime() {
		// Once a heart rate above 50 is seen, zone mode stays on until resetSport clears it at
		// the end of the session.
		if(heartRate>50&&!highIntensityMode){ //心率超过50进入区间统计模式
			highIntensityMode=true;
		}
	// Nothing is recorded until the timer has counted at least one second with nonzero cadence.
	if(elapsedSeconds>0) { //只有开始计时后才统计
		// Total seconds since the start and seconds since the last frame; the second reading moves
		// lastTickTime forward.
		double tempAllTime=(DateUtils.getCurrentMillis()-startTime)*0.001F;
		double tempTime=(DateUtils.getCurrentMillis()-lastTickTime)*0.001F;
		lastTickTime=DateUtils.getCurrentMillis();
		DebugLog.log("WWWWWEEEEEEEEEEEE  44444  tempAllTime: "+tempAllTime+"   tempTime: "+tempTime+"   ");
		lastMotionCount=motionCount;
		if(cadence>maxCadence){
			maxCadence=cadence;
		}

		// The record stores the frame's cadence, count and heart rate; -1 in the last field means
		// no heart reading yet.
		sportRecords.add(decimalFormat.format(tempAllTime)+","+cadence+","
				+motionCount+","+heartRate);
		if (highIntensityMode) {
			DebugLog.log("EEEEEEEEEEEE666666  maxHeart: "+maxHeart+",实时heart："+heartRate);
			if(heartRate>maxHeart){
				maxHeart=heartRate;
			}
			DebugLog.log("EEEEEEEEEEEE666666  maxFrequency: "+maxCadence+","+(motionCount-lastMotionCount));
            // Integer average of readings above zero; for example, 120, 125 and 125 give 370 / 3 =
            // 123.
            if(heartRate>0) {
                heartSum += heartRate;
				heartSampleCount++;
				averageHeart=(int)(heartSum/heartSampleCount);
			}
			//按心率占最大心率的比例累计各区间时长
			if (heartRate > maxHeartLimit*0.5 && heartRate <= maxHeartLimit*0.6) {
				// Bands are shares of maxHeartLimit with upper bounds included. With 160, a heart
				// rate of 120 lies between 112 and 128 and goes to fatBurnTime. Rates at or below
				// 80 or above 160 go to no band.
				warmUpTime += tempTime;
			} else if (heartRate > maxHeartLimit*0.6 && heartRate <= maxHeartLimit*0.7) {
				hiitTime += tempTime;
			} else if (heartRate > maxHeartLimit*0.7 && heartRate <= maxHeartLimit*0.8) {
				fatBurnTime += tempTime;
			} else if (heartRate > maxHeartLimit*0.8 && heartRate <= maxHeartLimit*0.9) {
				lowTime += tempTime;
			} else if (heartRate > maxHeartLimit*0.9 && heartRate <= maxHeartLimit*1.0) {
				maxZoneTime += tempTime;
			}
		}
		}
	}

	/**
	 * The number is drawn at 25 dip and the three-letter Bpm unit at 15 dip; for example, "72Bpm"
	 * spans 0 to 2 and 2 to 5.
	 */
	public void setHeartRateText(String heartRateTextString){
		SpannableString spannableCalorie = new SpannableString(heartRateTextString+"Bpm");
		//对字体大小进行设置
		spannableCalorie.setSpan(new AbsoluteSizeSpan(25,true),0, spannableCalorie.length()-3,Spannable.SPAN_INCLUSIVE_INCLUSIVE);
		spannableCalorie.setSpan(new AbsoluteSizeSpan(15,true),spannableCalorie.length()-3, spannableCalorie.length(),Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
		heartRateText.setText(spannableCalorie);
	}

	/**
	 * Same split as the heart text, with the two-letter km unit at 15 dip.
	 */
	public void setDistanceText(String distanceTextString){
		SpannableString spannableCalorie = new SpannableString(distanceTextString+"km");
		//对字体大小进行设置
		spannableCalorie.setSpan(new AbsoluteSizeSpan(25,true),0, spannableCalorie.length()-2,Spannable.SPAN_INCLUSIVE_INCLUSIVE);
		spannableCalorie.setSpan(new AbsoluteSizeSpan(15,true),spannableCalorie.length()-2, spannableCalorie.length(),Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
		distanceText.setText(spannableCalorie);

	}

	/**
	 * Same split, with the four-letter Kcal unit at 15 dip.
	 */
	public void setCaloriesText(String caloriesTextString){
		SpannableString spannableCalorie = new SpannableString(caloriesTextString+"Kcal");
		//对字体大小进行设置
		spannableCalorie.setSpan(new AbsoluteSizeSpan(25,true),0, spannableCalorie.length()-4,Spannable.SPAN_INCLUSIVE_INCLUSIVE);
		spannableCalorie.setSpan(new AbsoluteSizeSpan(15,true),spannableCalorie.length()-4, spannableCalorie.length(),Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
		caloriesText.setText(spannableCalorie);
	}

	/**
	 * The padded text is drawn whole at 25 dip.
	 */
	public void setAverageText(String averageTextString){
		SpannableString spannableCalorie = new SpannableString(AppUtils.padToThreeDigits(averageTextString));
		//对字体大小进行设置
		spannableCalorie.setSpan(new AbsoluteSizeSpan(25,true),0, spannableCalorie.length(),Spannable.SPAN_INCLUSIVE_INCLUSIVE);
		averageText.setText(spannableCalorie);
	}

	/**
	 * Stops the timer and clears every counter and display, but leaves sportRecords and
	 * detailText; the start branch of onClick clears those.
	 */
	private void resetSport() {
		sendCommand(stopCommand);
	    if (timer != null) {
			timer.cancel();
			timer = null;
		}
		if (timerTask != null) {
			timerTask.cancel();
			timerTask = null;
		}
		// Zone times, heart averages, highIntensityMode, counters and displays are all cleared here.
		warmUpTime=0;
		// highIntensityMode and extraJson are cleared further down, so the next session has to
		// reach a heart rate above 50 again to use zones.
		hiitTime=0;
		fatBurnTime=0;
		lowTime=0;
		maxZoneTime=0;
		maxHeart=0;
		averageHeart=0;
		heartSum=0;
		heartSampleCount=0;
		maxCadence=0;
		highIntensityMode=false;
		extraJson=null;
		fatBurnPercent=0;
		elapsedSeconds = 0;
		motionCount=0;
		calorieString="0";
		countText.setText("0");
		setTimeText("00:00");
		setCaloriesText("0");
		setDistanceText("0.00");
		setAverageText("0");
		setHeartRateText("-");
		distanceString="0.00";

	}

    /**
     * Counted by SportTimerTask and set back to zero when a session starts and in resetSport.
     */
    private int elapsedSeconds; // the elapsed time
	JSONObject extraJson;
	int debugValue1;
	int debugValue2;
	int debugValue3;
	int debugValue4;
	/**
	 * Builds the request on a worker thread and sends it with a PUT. rCode 0 stores the returned
	 * url and sends message 1. Any other result, a null reply or an exception saves the parameters
	 * to SettingsStore and sends message 0. shareContent and oneKeySend are set before the
	 * request, so message 1 finds them ready.
	 */
	public void uploadSport(final DetailSportBean sportBean) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                /* define request parameters */
                JSONObject params = new JSONObject();

                try {
                    params.put("accountId", SettingsStore.getInstance().getAccountId());
                    params.put("plat", sportBean.getPlat());
                    params.put("equipType", sportBean.getEquipType());
                    params.put("deviceName", sportBean.getDeviceName());
					params.put("motionCount", sportBean.getMotionCount());
					params.put("averageSpeed", sportBean.getAverageSpeed());
					params.put("sumDuration", sportBean.getSumDuration());
					params.put("averageFrequency", sportBean.getAverageFrequency());
					params.put("maxFrequency", sportBean.getMaxFrequency());
					String detailSport=sportBean.getRecordDataFileUri();
					params.put("recordDataFileUri", sportBean.getHead()+"\n"+detailSport);
					params.put("averageHeart", sportBean.getAverageHeart());
					params.put("maxHeart", sportBean.getMaxHeart());
					params.put("heartParam", sportBean.getHeartParam());
					params.put("sumMileage", sportBean.getSumMileage());
					params.put("sumCalorie", sportBean.getSumCalorie());
					params.put("trainPressure", sportBean.getTrainPressure());
					params.put("trainGrade", sportBean.getTrainGrade());
					params.put("sportLevel", sportBean.getSportLevel());

					params.put("averagePull", sportBean.getAveragePull());
					params.put("maxpull", sportBean.getMaxpull());

					params.put("startDate", sportBean.getStartDate());
					params.put("endDate", sportBean.getEndDate());
					params.put("nickName", SettingsStore.getInstance().getNickname());
					params.put("imgUrl", AvatarUtils.getAvatarUrl());
                    shareContent ="我正在使用【" + getResources().getString(R.string.abdominal)
                            + "】：本次运动了" + sportBean.getMotionCount()
                            + "个，用时" + DateUtils.formatDurationChinese(sportBean.getSumDuration())
                            + "，总共消耗了" + AppUtils.oneDecimalFormat.format(sportBean.getSumCalorie()) + "大卡";
					// Sessions of 100 or more counts are flagged for the detail page's one-key
					// send.
					if(sportBean.getMotionCount()>=100){
						oneKeySend=true;
					}
                    DebugLog.log("@@@@@@@@@3333333   " + params);
                    String jsonString = ApiClient.putJson(ApiUrls.MOTION_DATA_URL,params);
					DebugLog.log("@@@@@@@@@   "+jsonString);

					if (jsonString!=null){
					JSONObject json = new JSONObject(jsonString);
					// A missing rCode also reads as 0 through optInt, so it counts as success.
					if (json.optInt("rCode")==0) {
						shareUrl=json.optString("url");
						resultHandler.sendEmptyMessage(1);
					} else { //后台返回错误，保存数据
						resultHandler.sendEmptyMessage(0);
                SettingsStore.getInstance().setDetailSportData(params.toString());

					}
					} else { //请求异常，保存数据
						resultHandler.sendEmptyMessage(0);
SettingsStore.getInstance().setDetailSportData(params.toString());
					}
                } catch (Exception e) { //解析或网络异常，保存数据
					resultHandler.sendEmptyMessage(0);SettingsStore.getInstance().setDetailSportData(params.toString());
                }
            }


        }).start();
    }
    boolean oneKeySend=false;

	/**
	 * Rebuilt with new challenge bytes each time initBluetooth runs and resent by commandRunnable.
	 */
	public String commandString; //每次连接重新生成的握手指令

	/**
	 * Set once by a matching reply; nothing in this class clears it, so frames after a reconnect
	 * are processed without a new handshake.
	 */
	public boolean handshakeDone=false;
}
