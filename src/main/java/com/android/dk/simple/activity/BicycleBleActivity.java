/*
 * Runs a live exercise-bike session over Bluetooth LE. It binds a bicycle GATT service and a
 * heart-strap GATT service and listens for their broadcasts. Each space-separated hex packet from
 * the bike becomes speed, distance, calories, count, cadence and heart rate on screen and in the
 * notification text. The start button sends a reset command, starts a one-second Timer and sets
 * sportState to 1; only then does dataProcess parse packets, each of which also feeds
 * updateSportStats. Stopping, disconnecting, confirming exit or destroying the activity goes
 * through stopSport, which runs finishSport to summarise and upload on a worker thread before
 * resetSportState zeroes every counter. The upload result comes back to the UI thread through
 * finishHandler, which either opens the result page or just finishes.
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
import android.view.animation.RotateAnimation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.Nullable;

import com.android.dk.simple.BaseAppcompatActivity;
import com.android.dk.simple.R;
import com.android.dk.simple.bean.DetailSportBean;
import com.android.dk.simple.ble.BicycleBluetoothService;
import com.android.dk.simple.ble.HeartBluetoothService;

import app.dialog.AlertDialogHelper;
import gatt.BicycleUuidNames;
import gatt.HeartGattUuids;
import notification.NotificationHelper;
import app.net.ApiClient;
import app.net.ApiUrls;
import app.database.SettingsStore;
import sport.SportDataUploader;
import app.util.AppUtils;
import app.util.AvatarUtils;
import app.util.ClickGuard;
import app.util.DateUtils;
import app.util.DebugLog;
import app.util.DensityUtil;
import app.util.NumberBaseUtils;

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

/**
 * Session state lives in plain fields used from the main thread: both receivers, the Handler
 * callbacks and the Timer task's runOnUiThread block all run there. Only uploadSportRecord's
 * worker thread writes shareText, shareUrl and oneKeyShare, before it posts to finishHandler.
 */
@SuppressLint({"NewApi"})
public class BicycleBleActivity extends BaseAppcompatActivity implements View.OnClickListener {
	private TextView statusText;
	private TextView heartRateText;
	ImageView connectIcon;
	ImageView navIcon;
	private TextView startButton;
	// Formats to one decimal with at least one integer digit, so 15.48 becomes "15.5"; used for
	// the speed readout and for sample timestamps.
	DecimalFormat oneDecimalFormat= new DecimalFormat("#####0.0");
	ImageView needleView;
	private TextView distanceText;
	private TextView countText;
	private TextView speedText;
	private TextView timeText;
	// Last formatted values pushed to the screen; finishSport parses distanceValue back with
	// Double.valueOf, so it must stay a plain decimal string.
	String  distanceValue="0.00";
	String caloriesValue="0";
	String cadenceValue="0";
	String countValue="0";
	private TextView caloriesText;
	private TextView cadenceText;
	private Typeface typeface;
	// Fetched again on each disconnect, so the adapter can be re-enabled if Bluetooth was switched
	// off.
	public BluetoothAdapter bluetoothAdapter;
	// Both are picked by displayGattServices; sendCommand writes nothing while
	// bicycleWriteCharacteristic is still null.
	private BluetoothGattCharacteristic bicycleNotifyCharacteristic;
	private BluetoothGattCharacteristic bicycleWriteCharacteristic;
	public Handler handler;
	// The Timer and its task are created together in earphoneSportTime, then cancelled and nulled
	// together in resetSportState, so each session gets a fresh Timer.
	private  TimeTickTask timeTask;

	private Timer timer;
	// One list of characteristics per discovered service, in discovery order, rebuilt on each
	// service discovery.
	private ArrayList<ArrayList<BluetoothGattCharacteristic>> bicycleCharacteristicGroups = new ArrayList<>();
	// Static, so every instance of this activity shares it; set when the binding completes and
	// cleared on unbind or when the service is lost.
	public static BicycleBluetoothService bicycleService;//蓝牙服务
	// Set by the connect and data broadcasts and cleared by the disconnect broadcast; sendCommand
	// and the start button both do nothing useful while it is false.
	public boolean bicycleConnected = false;


	private final String nameKey="NAME";
	private final String uuidKey="UUID";
	public String bicycleAddress;
	final String ackCode = "04";
	// Binding is asynchronous, so the first connect to the stored bicycle address happens here,
	// after initialize(), and not in startBluetoothService.
	private ServiceConnection bicycleConnection = new ServiceConnection() {
		public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
			bicycleService = ((BicycleBluetoothService.BicycleBinder) iBinder).getService();
			bicycleService.initialize();
			bicycleService.connect(bicycleAddress);
		}

		public void onServiceDisconnected(ComponentName componentName) {
			bicycleService = null;
		}
	};
	// Only these four actions reach bicycleReceiver, whose branches compare against the same
	// strings, so a renamed action must change in both places.
	private IntentFilter makeGattUpdateIntentFilter() {
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction("com.ant.bluetooth.bicycle.ACTION_GATT_CONNECTED");
		intentFilter.addAction("com.ant.bluetooth.bicycle.ACTION_GATT_DISCONNECTED");
		intentFilter.addAction("com.ant.bluetooth.bicycle.ACTION_GATT_SERVICES_DISCOVERED");
		intentFilter.addAction("com.ant.bluetooth.bicycle.ACTION_DATA_AVAILABLE");
		return intentFilter;
	}
	// Registered without a handler, so onReceive runs on the main thread and may touch views and
	// session fields directly.
	private BroadcastReceiver bicycleReceiver = new BroadcastReceiver() {
		public void onReceive(Context context, Intent intent) {
			//更新连接状态


			String action = intent.getAction();
			// The reset goes out straight away on connect. If no write characteristic has been
			// found yet, nothing is written, but sendCommand still sets resetPending, and
			// dataProcess then handles it on later packets.
			if ("com.ant.bluetooth.bicycle.ACTION_GATT_CONNECTED".equals(action)) { //已连接
				bicycleConnected = true;
				connectIcon.setImageResource(R.drawable.connected_icon);
                statusText.setText("");
				sendCommand(resetCommand);
				DebugLog.log(bicycleConnected+"  WERQ true   ble   186186  isStart: ");
            }
			else if ("com.ant.bluetooth.bicycle.ACTION_GATT_DISCONNECTED".equals(action)) { //已断连
				// A disconnect ends any running session through stopSport(true), which may upload
				// it, and then turns the adapter back on if it was switched off.
				bicycleConnected = false;
				statusText.setText(getResources().getString(R.string.off_line));
				connectIcon.setImageResource(R.drawable.disconnect_icon);
				DebugLog.log("WERQ   false  WWWWWWWWW   111111  ");
				stopSport(true);
				try {
					final BluetoothManager bluetoothManager = (BluetoothManager)BicycleBleActivity.this.getSystemService(Context.BLUETOOTH_SERVICE);
					BicycleBleActivity.this.bluetoothAdapter = bluetoothManager .getAdapter();
					if (!bluetoothAdapter.isEnabled()) {
						bluetoothAdapter.enable();
					}
				}catch (Exception e){
					e.printStackTrace();
				}

			}
			else if ("com.ant.bluetooth.bicycle.ACTION_GATT_SERVICES_DISCOVERED".equals(action)) { //特征码已发现
				// bicycleService can be null after the binding is lost; the try block swallows
				// that and any failure while picking characteristics.
				try {
					displayGattServices(bicycleService.getServices());
				}catch (Exception e){
					e.printStackTrace();
				}
			}
			else if ("com.ant.bluetooth.bicycle.ACTION_DATA_AVAILABLE".equals(action)) { //接收到回传数据，解析处理
				// Any data marks the bike connected, but packets are parsed only while a session
				// runs (sportState 1), so readings between sessions are dropped.
				bicycleConnected=true;
				if(sportState==1){
					dataProcess(intent);
				}
			}

		}

	};
	/**
	 * Iterates through the supported GATT Services/Characteristics and picks
	 * the notify and write characteristics of the bicycle.
	 *
	 * @param gattServices GATT Services
	 */
	@TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
	private void displayGattServices(List<BluetoothGattService> gattServices) {
		// A null list leaves the characteristics chosen earlier in place.
		if (gattServices == null) {
			return;
		}
		String unknownServiceString =getResources().getString(R.string.unknown_service);
		String unknownCharaString = getResources().getString(R.string.unknown_characteristic);
		ArrayList<HashMap<String, String>> gattServiceData 		 = new ArrayList<HashMap<String, String>>();
		ArrayList<ArrayList<HashMap<String, String>>> gattCharacteristicData = new ArrayList<ArrayList<HashMap<String, String>>>();
		// A new list replaces the old one, so groups from an earlier discovery are dropped.
		bicycleCharacteristicGroups = new ArrayList<ArrayList<BluetoothGattCharacteristic>>();

		// Loops through available GATT Services.
		for (BluetoothGattService gattService : gattServices) {
			HashMap<String, String> currentServiceData = new HashMap<String, String>();
			String uuidService = gattService.getUuid().toString();
			currentServiceData.put(nameKey,BicycleUuidNames.lookup(uuidService, unknownServiceString));
			currentServiceData.put(uuidKey, uuidService);
			gattServiceData.add(currentServiceData);

			ArrayList<HashMap<String, String>> gattCharacteristicGroupData = 	new ArrayList<HashMap<String, String>>();
			List<BluetoothGattCharacteristic> gattCharacteristics = gattService.getCharacteristics();
			ArrayList<BluetoothGattCharacteristic> charas = new ArrayList<BluetoothGattCharacteristic>();
			// Loops through available Characteristics.
			for (BluetoothGattCharacteristic gattCharacteristic:gattCharacteristics){
				charas.add(gattCharacteristic);
				HashMap<String, String> currentCharaData = new HashMap<String, String>();
				String uuidchara = gattCharacteristic.getUuid().toString();
				currentCharaData.put(nameKey,BicycleUuidNames.lookup(uuidchara, unknownCharaString));
				currentCharaData.put(uuidKey, uuidchara);
				gattCharacteristicGroupData.add(currentCharaData);

				// 通知
				final int charaProp = gattCharacteristic.getProperties();
				if ((charaProp & BluetoothGattCharacteristic.PROPERTY_NOTIFY) > 0) {
					// Either of two notify UUIDs is accepted, compared case-insensitively.
					// Notifications are enabled on each match, and the field keeps the last match
					// in service order.
					if(gattCharacteristic.getUuid().toString().compareToIgnoreCase(BicycleUuidNames.NOTIFY_UUID) == 0 	|| gattCharacteristic.getUuid().toString().compareToIgnoreCase(BicycleUuidNames.NOTIFY_UUID_ALT) == 0){
						bicycleNotifyCharacteristic=gattCharacteristic;
						bicycleService.setNotification(gattCharacteristic, true);
					}
				}
				// 写入特征码
				if (((charaProp & BluetoothGattCharacteristic.PROPERTY_WRITE) > 0 )
						|| ((charaProp & BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE) > 0)) {
					// The write characteristic needs the write or write-without-response property
					// and one of two UUIDs; the last match is kept.
					if(gattCharacteristic.getUuid().toString().compareToIgnoreCase(BicycleUuidNames.WRITE_UUID) == 0 	|| gattCharacteristic.getUuid().toString().compareToIgnoreCase(BicycleUuidNames.WRITE_UUID_ALT) == 0)
						bicycleWriteCharacteristic=gattCharacteristic;
				}
			}
			bicycleCharacteristicGroups.add(charas);


			gattCharacteristicData.add(gattCharacteristicGroupData);

		}

	}
	// Counters shown by the five-tap toast on the speed readout; checksumError2 becomes 20 when a
	// packet's checksum does not match.
	int debugStatus2;
	int debugRevCount2;
	int debugHeartCountdown2;
	int checksumError2;
	String statusCode="00";
	private int elapsedSeconds;
 String pendingCommand="";
	// Fifth and sixth octets of the stored bicycle MAC address, parsed from hex in
	// startBluetoothService and mixed into the packet checksum.
	int macByteA;
	int macByteB;


	// Latest total count from the bike. It is zeroed by resetSportState, compared with 100 while a
	// reset is pending and with 20 in finishSport.
	int resetCounter;
	int lastRevCount;
	// Needle angle at the end of the previous animation, so each rotation starts where the last
	// one stopped.
	int lastAngle;
	// Commands are space-separated two-digit hex bytes, which sendCommand turns into raw bytes.
	public final String startCommand = "A5 55 01 5A";//开始运动命令

	public final String resetCommand = "15 55 03 55"; //清零命令
	public final String pingCommand = "15 66 04 55"; //ping命令

	// Set by sendCommand whenever the reset command goes out; cleared in dataProcess once the
	// device confirms it.
	boolean resetPending=false;

	int angleTarget;
	// Parses one space-separated hex packet. Fields 2-3 give the speed count, also used as
	// cadence. Fields 6-9 give the total count, field 10 picks how the wheel and calorie factors
	// are read, and field 11 is the bike's heart rate. Fields 12-16 hold extra values, and fields
	// 17-18 are the checksum marker and the checksum.
	private void dataProcess(Intent intent){
		String data = intent.getStringExtra("com.ant.bluetooth.bicycle.EXTRA_DATA");
		DebugLog.log("%%%%%%%%%%%@AAA   "+data);
		String[] segs = data.split(" ");
		// While a reset is pending, a full packet refreshes resetCounter first. The flag clears
		// when the packet echoes the reset command or the count is already under 100; otherwise
		// the reset is sent again, once per packet.
		if (resetPending) {
			if (segs.length >= 20) {
				resetCounter=Integer.parseInt(NumberBaseUtils.convertToDecimal(segs[6]+segs[7]+segs[8]+segs[9], 16));
			}
			//清零
			if (data.contains(resetCommand)) {
				resetPending=false;
			}else if(resetCounter<100){
				resetPending=false;
			}else{
				sendCommand(resetCommand);
			}
		}
		// 数据包不完整时不处理
		if (segs.length < 20) {
			data.contains(pingCommand);
			return;
		}
		// 校验位
		if (Integer.parseInt(NumberBaseUtils.convertToDecimal(segs[17], 16))==200) {
			if (   (Integer.valueOf(NumberBaseUtils.convertToDecimal(segs[3], 16))+macByteA)%7
				+ (Integer.valueOf(NumberBaseUtils.convertToDecimal(segs[9], 16))+macByteB)%2
			  +	((Integer.valueOf(NumberBaseUtils.convertToDecimal(segs[8], 16))+106)%19)
					!=Integer.parseInt(NumberBaseUtils.convertToDecimal(segs[18], 16))) {
				checksumError2=20;
				return;
			}
		}else{
			// Without the 200 marker, field 12 is checked only while autoStopState is 0. A value
			// from 2 to 29 picks a random stop second from 40 to 139 and sets autoStopState to -1.
			// After that, TimeTickTask disconnects the bike at that second, and the connect icon
			// no longer reconnects it.
			int code11 = Integer.valueOf(NumberBaseUtils.convertToDecimal(segs[12], 16));
			if(autoStopState==0) {
				if(code11>1&&code11<30){
					targetStopSecond = (new Random().nextInt(100) + 40);
					autoStopState=-1;
					debugHeartCountdown2 = 40;
				}
			}
		}
		double wsx1;
		// Field 10 is parsed directly as hex ("0A" is 10, "0F" is 15) and chooses the factor. Mode
		// 3 uses 4.45. Modes 10 and 15 take an integer part from field 14 plus hundredths from
		// field 15, so 0x04 and 0x2D give 4 + 45/100 = 4.45. Any other mode uses 4.3.
		int wsdz1 = Integer.valueOf(segs[10], 16);
		if (wsdz1==3) {
			wsx1 = 4.45;
		}else if (wsdz1==10) {
			wsx1 = Double.parseDouble(NumberBaseUtils.convertToDecimal(segs[14], 16))
					+Double.parseDouble(NumberBaseUtils.convertToDecimal(segs[15], 16))/100;
		}else if (wsdz1==15) {
			wsx1 = Double.parseDouble(NumberBaseUtils.convertToDecimal(segs[14], 16))
					+Double.parseDouble(NumberBaseUtils.convertToDecimal(segs[15], 16))/100;
		}else{
			wsx1=4.3;
		}
		wheelCircumference=wsx1;
		// Speed is count × 60 × factor / 1000, capped at 60: fields 2-3 "00 3C" (60) with factor
		// 4.3 give 60 × 60 × 4.3 / 1000 = 15.48, shown as "15.5".
		double speed1 = Double.parseDouble(NumberBaseUtils.convertToDecimal(segs[2]+segs[3], 16));// 速度
		menu_Speed=(speed1 * 60.0D * wsx1 / 1000.0D);
		double maxSp = 60D;
		if (menu_Speed>maxSp)
			menu_Speed=maxSp;
		rotateNeedle(this.menu_Speed);
		String  speedValue = oneDecimalFormat.format(this.menu_Speed);
		// Fields 6-9 are joined into one big-endian hex number, so "00 00 03 E8" is 1000;
		// resetCounter and the count display follow it directly.
		int revolutionCount = Integer.parseInt(NumberBaseUtils.convertToDecimal(segs[6]+segs[7]+segs[8]+segs[9], 16));//总圈数
		resetCounter = revolutionCount;
		double wsx = wsx1;
		int totalRev = revolutionCount;
		// Mileage is always count × factor / 1000, e.g. 1000 × 4.3 / 1000 = 4.3. Calorie is
		// mileage × 11 in mode 3 and count × factor × field13 / 1000 in mode 10. Mode 15 uses
		// field13 + field16/100 in place of field13, and other modes use mileage × 15 (4.3 × 15 =
		// 64.5). The last branch leaves one_mileage_consume at its previous value.
		if (wsdz1==3) {
			this.mileage = (totalRev * 1.0D * wsx / 1000.0D);
			this.calorie = (mileage * 11.0D);
			this.one_mileage_consume = (1.0D* 11.0D * wsx / 1000.0D);
		}else if (wsdz1==10) {
			this.mileage = (totalRev * 1.0D * wsx / 1000.0D);
			this.calorie = (totalRev * 1.0D * wsx
							*Double.parseDouble(NumberBaseUtils.convertToDecimal(segs[13], 16))/ 1000.0D);
			this.one_mileage_consume = (Double.parseDouble(NumberBaseUtils.convertToDecimal(segs[13], 16))* wsx1 / 1000.0D);
		}else if (wsdz1==15) {
			this.mileage = (totalRev * 1.0D * wsx / 1000.0D);
			this.calorie = (totalRev * 1.0D * wsx
					*  (  Double.parseDouble(NumberBaseUtils.convertToDecimal(segs[13], 16))
						+Double.parseDouble(NumberBaseUtils.convertToDecimal(segs[16], 16))/100)/ 1000.0D);
			this.one_mileage_consume = (15* wsx1 / 1000.0D);
		}else{
			this.mileage = (totalRev * 1.0D * wsx / 1000.0D);
			this.calorie = (this.mileage * 15.0D);
		}
		caloriesValue=AppUtils.oneDecimalFormat.format(calorie);
		distanceValue=AppUtils.twoDecimalFormat.format(mileage);
		speedText.setText(""+speedValue);
		setCaloriesText(caloriesValue);
		setDistanceText(distanceValue);
		setCountText(""+resetCounter);
		// Cadence reuses fields 2-3 from the speed calculation, without the factor, and feeds
		// maxFrequency and each sample line.
		currentFrequency  = Integer.parseInt(NumberBaseUtils.convertToDecimal(segs[2]+segs[3], 16));
		setCadenceText(""+currentFrequency );
		int heartRate =Integer.parseInt(NumberBaseUtils.convertToDecimal(segs[11], 16));
		// Order matters: updateHeartRate sets currentHeartRate, which updateSportStats then
		// records and sorts into heart bands.
		updateHeartRate(heartRate);
		updateSportStats();

		// Refreshed on every parsed packet; the time shown comes from the Timer's count, not from
		// the packet.
		NotificationHelper.getInstance().updateContent(
				getString(R.string.speed) + speedValue + "\n" +
				getString(R.string.cadence) + currentFrequency  + "\n" +
				getString(R.string.lab_expend) + this.distanceValue + "\n" +
				getString(R.string.lab_time) + AppUtils.padLong(this.elapsedSeconds / 60) + ":" + AppUtils.padInt(this.elapsedSeconds % 60));
	}

	// Last wheel factor seen, passed into the upload header by finishSport.
	double wheelCircumference;
	// Scheduled every 1000 ms on the Timer's own thread; the body moves to the UI thread, so it
	// reads and writes the same fields as dataProcess on the same thread.
	private class TimeTickTask  extends TimerTask {
		public void run() {
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					// Seconds count only while the last speed is non-zero, so pauses add no time;
					// 125 counted seconds show as minutes 2 and seconds 5.
					if (menu_Speed!=0) {
						BicycleBleActivity.this.elapsedSeconds += 1;
						BicycleBleActivity.this.setTimeText(AppUtils.padLong(BicycleBleActivity.this.elapsedSeconds / 60) + ":" + AppUtils.padInt(BicycleBleActivity.this.elapsedSeconds % 60));
					}
					// The disconnect fires on the exact target second, which is reached because
					// elapsedSeconds rises by one per tick.
					if(autoStopState==-1 && BicycleBleActivity.this.elapsedSeconds==targetStopSecond){
						unConnectDevice();

					}
				}
			});
		}
	}

	// Disconnects, then closes the GATT; any failure, including a null service, is caught and
	// printed.
	public void unConnectDevice() {
		try {
			bicycleService.disconnect();
			bicycleService.closeGatt();
		}catch (Exception e){
			e.printStackTrace();
		}

	}
	// 0 when idle, 1 during a session; set by the start button and cleared by stopSport(true).
	int sportState=0;
	// Nothing is sent, and resetPending is not set, while bicycleConnected is false. Once
	// connected, the reset check at the end runs even when no write characteristic was found.
	public void sendCommand(String data) {
		if (!bicycleConnected) {
			return;
		}
		if (bicycleWriteCharacteristic != null) {
			if (data.length() == 0) {
				return;
			}
			if (!rawCommandMode) {
				// The byte count assumes "XX " groups: "15 55 03 55" has 11 chars, 11 / 3 = 3 with
				// remainder 2, so 4 bytes. The first two chars of each group are parsed as hex,
				// and a non-hex group aborts the whole send.
				int dataLength = data.length() / 3;
				if (data.length() % 3 != 0)
					dataLength++;
				byte[] bytes = new byte[dataLength];
				int i = 0;
				int n = 0;
				while (i < data.length()) {
					String hexstr = data.substring(i, i + 2 > data.length() ? data.length() : i + 2);
					if (!is_hex_char(hexstr)) {
						return;
					}
					if (n >= bytes.length)
						break;
					bytes[n] = (byte) Integer.parseInt(hexstr, 16);
					i += 3;
					n++;
				}
				if (bicycleWriteCharacteristic != null && bicycleService!=null)
					if(!bicycleService.writeCharacteristicWithResult(bicycleWriteCharacteristic, bytes,"")){
						handler.postDelayed(new Runnable() {
							@Override
							public void run() {
								sendCommand(data);
							}
						}, 100);
					}
			} else {
				// In raw mode the command text's own bytes are written as they are, with no hex
				// parsing and no retry.
				byte realData[] = new byte[data.length()];
				byte[] tempData = data.getBytes();
				bicycleService.writeCharacteristic(bicycleWriteCharacteristic, tempData);
			}
		}
		if (data.contains(resetCommand)) {
			resetPending=true;
		}
	}

	// Accepts only 0-9, a-f and A-F, so "1G" fails on G; an empty string passes.
	public boolean is_hex_char(String text) {
		for (int i=0;i<text.length();i++){
			char item = text.charAt(i);
			if ((item>='0'&&item<='9') || (item>='a'&&item<='f') ||(item>='A'&&item<='F')){

			}else{
				return false;
			}
		}
		return true;
	}
	// clearLiveData runs even when reset is false. With reset true, the device is reset and the
	// button restored, then finishSport summarises and may upload the session. Only after that
	// does resetSportState zero the counters finishSport reads, so this order must stay.
	private void stopSport(boolean reset) {
		try {
			clearLiveData();
		}catch (Exception e){
			e.printStackTrace();
		}
		DebugLog.log(this.elapsedSeconds+"   %%%%%%%%%%%   开始结束了  "+resetCounter+"   "+reset);
		if (reset) {
			sportState=0;
			sendCommand(resetCommand);
			this.startButton.setText(getResources().getString(R.string.start_now));
			this.startButton.setBackgroundResource(R.drawable.button_selector);
			finishSport();
			resetSportState(reset);
		}
	}
	// Cancels the Timer only when reset is true, then zeroes every live value and readout;
	// sampleLog and recordContent are cleared at the next start, not here.
	private void resetSportState(boolean reset) {
		if (reset) {
			if(timer!=null) {
				timer.cancel();
				timer=null;
			}
			if(timeTask!=null) {
				timeTask.cancel();
				timeTask=null;
			}
		}
		resetCounter=0;
		caloriesValue="0";
		speedText.setText("0.0");
		setTimeText("00:00");
		setCountText("0");
		setCaloriesText("0");
		setDistanceText("0.00");
		setHeartRateText("-");
		setCadenceText("0");
		calorie=0;
		currentHeartRate =0;
		this.elapsedSeconds=0;
		resetCounter=0;
		this.heartSum=0L;
		this.heartSampleCount=0;
		this.lastTickMillis =0L;
		warmUpTime=0;
		hiitTime=0;
		fatBurnTime=0;
		lowTime=0;
		maxTime=0;
		maxFrequency=0;
		averageHeart=0;
		maxHeart=0;
		trainGrade=0;
		averageSpeed=0;
		aerobicPercent=0;
		trainPressure=0;
		lastRevCount =0;
		distanceValue="0.0";
		currentFrequency = 0;
	}

	// Hides and empties the notification only when the float-ball setting is on.
	private void clearLiveData() {
		if (SettingsStore.getInstance().isFloatBallStatus()) {
			NotificationHelper.getInstance().hide();
			NotificationHelper.getInstance().updateContent("");
		}
	}


	public boolean heartConnected ;
	double menu_Speed;
	double calorie;
	double one_mileage_consume;
	double mileage;
	long startMillis;

	// Shows the notification with zero readings when the float-ball setting is on; dataProcess
	// then rewrites its content per packet.
	private void startLiveUpdates() {
		if (SettingsStore.getInstance().isFloatBallStatus()) {
			NotificationHelper.getInstance().show(this);
			NotificationHelper.getInstance().updateContent(
					getString(R.string.speed) + "0.0" + "\n" +
					getString(R.string.cadence) + "0" + "\n" +
					getString(R.string.lab_expend) + "0.0" + "\n" +
					getString(R.string.lab_time) + "00:00");
		}
	}


	// Created on the main thread during construction, so messages from the upload thread are
	// handled here. Message 0 just finishes; message 1 opens the result page with the share text,
	// share flag and URL, then finishes.
	Handler finishHandler =new Handler(){
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
				case 0:
					finish();
					break;
				case 1:
						startActivity(new Intent(BicycleBleActivity.this,
								DetailWebSportActivity.class)
								.putExtra("title",getResources().getString(R.string.sport_result))
								.putExtra("content",shareText)
								.putExtra("oneKeySend",oneKeyShare)
								.putExtra("url",shareUrl));
						finish();

					break;
				default:
					break;
			}
		};
	};

	// Builds the JSON body from the bean once on the calling thread, only to log it. It builds it
	// again on a worker thread, composes the share text there, PUTs the body to the motion-data
	// URL and reports through finishHandler. The record field is the bean's head, a newline, then
	// the sample lines.
	public void uploadSportRecord(final DetailSportBean bean) {
		try {
			JSONObject json = new JSONObject();
			json.put("accountId", SettingsStore.getInstance().getAccountId());
			json.put("plat", bean.getPlat());
			json.put("equipType", bean.getEquipType());
			json.put("deviceName", bean.getDeviceName());
			json.put("motionCount", bean.getMotionCount());
			json.put("averageSpeed", bean.getAverageSpeed());
			json.put("sumDuration", bean.getSumDuration());
			json.put("averageFrequency", bean.getAverageFrequency());
			json.put("maxFrequency", bean.getMaxFrequency());
			String recordDataFileUri = bean.getRecordDataFileUri();
			recordDataFileUri=bean.getHead()+"\n"+recordDataFileUri;
			json.put("recordDataFileUri", recordDataFileUri);
			json.put("averageHeart", bean.getAverageHeart());
			json.put("maxHeart", bean.getMaxHeart());
			json.put("heartParam", bean.getHeartParam());
			json.put("sumMileage", bean.getSumMileage());
			json.put("sumCalorie", bean.getSumCalorie());
			json.put("trainPressure", bean.getTrainPressure());
			json.put("trainGrade", bean.getTrainGrade());
			json.put("sportLevel", bean.getSportLevel());
			json.put("averagePull", bean.getAveragePull());
			json.put("maxpull", bean.getMaxpull());
			json.put("startDate", bean.getStartDate());
			json.put("endDate", bean.getEndDate());
			json.put("nickName",SettingsStore.getInstance().getNickname());
			json.put("imgUrl",AvatarUtils.getAvatarUrl());
			DebugLog.log("789   "+json);
		} catch (JSONException e2) {
			DebugLog.log("789  22222 ");
			e2.printStackTrace();
		}
		DebugLog.log("FFFFFFFFFgggggggggggg   "+recordHead);
		new Thread(new Runnable() {
			@Override
			public void run() {
				JSONObject json = new JSONObject();
				try {
						json.put("accountId", SettingsStore.getInstance().getAccountId());
						json.put("plat", bean.getPlat());
						json.put("equipType", bean.getEquipType());
						json.put("deviceName", bean.getDeviceName());
						json.put("motionCount", bean.getMotionCount());
						json.put("averageSpeed", bean.getAverageSpeed());
						json.put("sumDuration", bean.getSumDuration());
						json.put("averageFrequency", bean.getAverageFrequency());
						json.put("maxFrequency", bean.getMaxFrequency());
						String recordDataFileUri = bean.getRecordDataFileUri();
						recordDataFileUri=bean.getHead()+"\n"+recordDataFileUri;
						json.put("recordDataFileUri", recordDataFileUri);
						json.put("averageHeart", bean.getAverageHeart());
						json.put("maxHeart", bean.getMaxHeart());
						json.put("heartParam", bean.getHeartParam());
						json.put("sumMileage", bean.getSumMileage());
						json.put("sumCalorie", bean.getSumCalorie());
						json.put("trainPressure", bean.getTrainPressure());
						json.put("trainGrade", bean.getTrainGrade());
						json.put("sportLevel", bean.getSportLevel());
						json.put("averagePull", bean.getAveragePull());
						json.put("maxpull", bean.getMaxpull());
						json.put("startDate", bean.getStartDate());
						json.put("endDate", bean.getEndDate());
						json.put("nickName",SettingsStore.getInstance().getNickname());
						json.put("imgUrl",AvatarUtils.getAvatarUrl());
						shareText="我正在使用【"
							+getResources().getString(R.string.sport_equipment)
							+"】：本次运动了"+bean.getMotionCount()
							+"圈，运动里程达"+AppUtils.twoDecimalFormat.format(bean.getSumMileage())
							+"公里，用时"+DateUtils.formatDurationChinese(bean.getSumDuration())
							+"，总共消耗了"+AppUtils.oneDecimalFormat.format(bean.getSumCalorie())+"大卡";
					// Sessions of 500 or more counts turn on one-key sharing on the result page.
					if (bean.getMotionCount()>=500) {
						oneKeyShare =true;
					}
					String result = ApiClient.putJson(ApiUrls.MOTION_DATA_URL,json
							);

					DebugLog.log("%%%%%%%%%%% 222  "+result);
					// Only a response with rCode 0 yields a share URL and the result page. A
					// non-zero code, a null response or any exception stores the JSON body through
					// setDetailSportData and just finishes.
					if (result != null) {
						JSONObject jsonObject = new JSONObject(result);
						if (jsonObject.optInt("rCode") == 0) {
							shareUrl=jsonObject.optString("url");
							finishHandler.sendEmptyMessage(1);
						} else {
							finishHandler.sendEmptyMessage(0);
							SettingsStore.getInstance().setDetailSportData(json.toString());
						}
					}else{
						finishHandler.sendEmptyMessage(0);
						SettingsStore.getInstance().setDetailSportData(json.toString());
					}
				} catch (Exception e) {
					finishHandler.sendEmptyMessage(0);
					SettingsStore.getInstance().setDetailSportData(json.toString());
				}
			}
		}).start();
	}

	int maxFrequency;
	int maxHeart;
	int trainGrade;
	double averageSpeed;
	double aerobicPercent;
	double trainPressure;
	// Heart-strap actions, separate from the bicycle ones; heartReceiver's branches compare
	// against the same strings.
	private IntentFilter heartIntentFilter() {
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction("com.bluetooth.yej.heart.ACTION_GATT_CONNECTED");
		intentFilter.addAction("com.bluetooth.yej.heart.ACTION_GATT_DISCONNECTED");
		intentFilter.addAction("com.bluetooth.yej.heart.ACTION_GATT_SERVICES_DISCOVERED");
		intentFilter.addAction("com.bluetooth.yej.heart.ACTION_DATA_AVAILABLE");
		return intentFilter;
	}

	// Static like bicycleService, so all instances share it; nulled by
	// destoryHeartBlueToothService.
	public static HeartBluetoothService heartService;
	private BluetoothGattCharacteristic heartNotifyCharacteristic;
	private BluetoothGattCharacteristic heartWriteCharacteristic;
	// Latest value from the strap; updateHeartRate decides whether it or the bike's value is
	// shown.
	int heartRate=0;
	private ArrayList<ArrayList<BluetoothGattCharacteristic>> heartCharacteristicGroups = new ArrayList<>();
	// Connects only when a strap address was stored, since initHeartBLE may read none.
	private ServiceConnection heartConnection = new ServiceConnection() {
		public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
			heartService = ((HeartBluetoothService.HeartBinder) iBinder).getService();
			heartService.initialize();
			if (heartAddress != null)
				heartService.connect(heartAddress);
		}

		public void onServiceDisconnected(ComponentName componentName) {
			heartService = null;
		}
	};
	// Tracks only the strap's connection and latest value; the screen is updated through
	// updateHeartRate when a bike packet is parsed.
	private BroadcastReceiver heartReceiver = new BroadcastReceiver() {
		public void onReceive(Context context, Intent intent) {
			//更新连接状态
			String action = intent.getAction();
			if ("com.bluetooth.yej.heart.ACTION_GATT_CONNECTED".equals(action)) { //已连接
				heartConnected=true;
				DebugLog.log("WERQ    935    true");
			}
			else if ("com.bluetooth.yej.heart.ACTION_GATT_DISCONNECTED".equals(action)) { //已断连
				heartConnected=false;
				DebugLog.log("WERQ   false");

			}
			else if ("com.bluetooth.yej.heart.ACTION_GATT_SERVICES_DISCOVERED".equals(action)) { //特征码已发现
				try {
					displayHeartGattServices(heartService.getServices());
				}catch (Exception e){
					e.printStackTrace();
				}
			}
			else if ("com.bluetooth.yej.heart.ACTION_DATA_AVAILABLE".equals(action)) { //接收到回传数据，解析处理
				// The extra must be a decimal number after trimming; the value is stored here and
				// shown only at the next parsed bike packet.
				heartConnected=true;
				String data = intent.getStringExtra("com.bluetooth.yej.heart.EXTRA_DATA").trim();
				heartRate=Integer.parseInt(data);
				DebugLog.log("   心率值    "+data);
			}
		}

	};

	// Same walk as displayGattServices for the heart strap, but it accepts a single notify UUID
	// and a single write UUID. Notifications are enabled on each notify match, and the last match
	// of each kind is kept.
	@SuppressLint("NewApi")
	@TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
	private void displayHeartGattServices(List<BluetoothGattService> gattServices) {
		if (gattServices == null) {
			return;
		}
		String unknownServiceString =getResources().getString(R.string.unknown_service);
		String unknownCharaString = getResources().getString(R.string.unknown_characteristic);
		ArrayList<HashMap<String, String>> gattServiceData 		 = new ArrayList<>();
		ArrayList<ArrayList<HashMap<String, String>>> gattCharacteristicData = new ArrayList<ArrayList<HashMap<String, String>>>();
		heartCharacteristicGroups = new ArrayList<>();

		// Loops through available GATT Services.
		for (BluetoothGattService gattService : gattServices) {
			HashMap<String, String> currentServiceData = new HashMap<>();
			String uuidService = gattService.getUuid().toString();
			currentServiceData.put(nameKey,	HeartGattUuids.lookup(uuidService, unknownServiceString));
			currentServiceData.put(uuidKey, uuidService);
			gattServiceData.add(currentServiceData);

			ArrayList<HashMap<String, String>> gattCharacteristicGroupData = 	new ArrayList<>();
			List<BluetoothGattCharacteristic> gattCharacteristics = gattService.getCharacteristics();
			ArrayList<BluetoothGattCharacteristic> charas = new ArrayList<>();

			// Loops through available Characteristics.
			for (BluetoothGattCharacteristic gattCharacteristic:gattCharacteristics){
				charas.add(gattCharacteristic);
				HashMap<String, String> currentCharaData = new HashMap<>();
				String uuidchara = gattCharacteristic.getUuid().toString();
				currentCharaData.put(nameKey,HeartGattUuids.lookup(uuidchara, unknownCharaString));
				currentCharaData.put(uuidKey, uuidchara);
				gattCharacteristicGroupData.add(currentCharaData);
				final int charaProp = gattCharacteristic.getProperties();
				if ((charaProp & BluetoothGattCharacteristic.PROPERTY_NOTIFY) > 0) {
					if(gattCharacteristic.getUuid().toString().compareToIgnoreCase(HeartGattUuids.NOTIFY_UUID) == 0 ){
						heartNotifyCharacteristic=gattCharacteristic;
						heartService.setNotification(gattCharacteristic, true);
					}
				}
				// 写入
				if (((charaProp & BluetoothGattCharacteristic.PROPERTY_WRITE) > 0 )
						|| ((charaProp & BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE) > 0)) {
					if(gattCharacteristic.getUuid().toString().compareToIgnoreCase(HeartGattUuids.WRITE_UUID) == 0){

						heartWriteCharacteristic=gattCharacteristic;
					}
				}
			}
			heartCharacteristicGroups.add(charas);


			gattCharacteristicData.add(gattCharacteristicGroupData);

		}

	}


	// All steps share one try block, so if unregistering throws, the unbind and the field clearing
	// after it are skipped.
	public void destoryHeartBlueToothService() {
		try {
			unConnectHeartDevice();
			unregisterReceiver(heartReceiver);
			unbindService(heartConnection);
			heartService = null;
			heartAddress = null;
		}catch (Exception e){
			e.printStackTrace();
		}

	}
	public String heartAddress ="";
	// Reads the stored strap address, binds the heart service (which connects in heartConnection),
	// starts RSSI polling and registers the receiver. handler must already exist, which holds
	// because onCreate calls startBluetoothService first.
	private void initHeartBLE() {
		heartAddress=SettingsStore. getInstance().getHeartBleAdress();

		Intent gattServiceIntent = new Intent(this, HeartBluetoothService.class);
		bindService(gattServiceIntent, heartConnection, BIND_AUTO_CREATE);
		handler.postDelayed(heartRefreshTask, 200);
		registerReceiver(heartReceiver, heartIntentFilter());
	}
	// Re-posts itself every 200 ms for the activity's life; onDestroy stops it with
	// removeCallbacksAndMessages.
	Runnable heartRefreshTask = new Runnable() {
		public void run() {
			if(heartService!=null)
				heartService.readRssi();
			handler.postDelayed(this, 200L);
		}
	};

	// 0 until the field-12 check in dataProcess arms the auto-stop, then -1; no code in this class
	// sets it back to 0.
	int autoStopState =0;
	// Elapsed second, 40 to 139, at which TimeTickTask disconnects the bike.
	int targetStopSecond =0;
	boolean rawCommandMode =false;


	// One line per parsed packet: seconds since start with one decimal, cadence, count and heart
	// rate, comma-separated.
	ArrayList<String> sampleLog  = new ArrayList<>();
	// Marks the session start for updateSportStats and starts a Timer that fires TimeTickTask at
	// once and then every 1000 ms.
	private void earphoneSportTime() {

		startMillis=DateUtils.getCurrentMillis();
		lastTickMillis=startMillis;
		timer = new Timer();
		TimeTickTask timeTickTask = new TimeTickTask();
		this.timeTask=timeTickTask;
		timer.schedule(timeTickTask, 0, 1000);
	}

   String shareUrl=
   			"";
   String shareText=
		   "";
   boolean oneKeyShare=false;
	// A null heartService throws inside the try and is caught.
	public void connectHeartDevice() {
		try {
			if(heartAddress!=null)

				heartService.connect(heartAddress);

		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	// Reconnects the bike only when it is not connected and an address is known, then always tries
	// the heart strap; a null service throws inside the try and is caught.
	public void connectDevice() {
		try {

			if(!bicycleConnected){
				if(bicycleAddress!=null) {

					bicycleService.connect(bicycleAddress);
					}
			}
		}catch (Exception e){
			e.printStackTrace();
		}
		connectHeartDevice();
	}
	public void unConnectHeartDevice() {
		try {
			if(heartService!=null)
				heartService.disconnect();
		}catch (Exception e) {
			e.printStackTrace();
		}
	}

	//实时心跳
	int currentHeartRate=0;
	// While the strap is disconnected, the bike's value is shown. While it is connected but reads
	// 0, that 0 is shown. With a non-zero strap reading, the strap's value is shown only when the
	// heart-level setting is on; otherwise the bike's value is shown.
	public void updateHeartRate(int bicycleHeartRate) {
		if (heartRate==0||!heartConnected){
			if (heartConnected)
				currentHeartRate = heartRate;
			else
				currentHeartRate = bicycleHeartRate;
		}else{
			if (SettingsStore.getInstance().isShowHeartLevel()){
				currentHeartRate = this.heartRate;
			}else{
				currentHeartRate = bicycleHeartRate;
			}
		}
		setHeartRateText(""+currentHeartRate);
	}
	// Turns true at the first heart rate above 50 and is only ever set to true, so it stays on for
	// later sessions in this activity and switches finishSport to the heart-zone summary.
	boolean heartTrackingActive =false;
	long lastTickMillis;
	int heartSampleCount;
	long heartSum;
	double warmUpTime;
	double hiitTime;
	double fatBurnTime;
	double lowTime;
	double maxTime;
	JSONObject detailJson;
	// Called once per parsed packet, but records nothing until the Timer has counted a second.
	// tempAllTime is seconds since start and tempHeartTime is seconds since the previous call, so
	// the band totals add up real time between packets.
	public void updateSportStats() {
		if(this.currentHeartRate>50&&!heartTrackingActive){
			heartTrackingActive =true;
		}
		if (  elapsedSeconds>0){
			double tempAllTime = (DateUtils.getCurrentMillis()-startMillis)*0.001f;
			double tempHeartTime = (DateUtils.getCurrentMillis()-lastTickMillis)*0.001f;
			lastTickMillis=DateUtils.getCurrentMillis();
			DebugLog.log("WWWWWEEEEEEEEEEEE  44444  tempAllTime: "+tempAllTime
					+"   tempTime: "+tempHeartTime+"   ");
			lastRevCount = resetCounter;
			if(currentFrequency>maxFrequency){
				maxFrequency=currentFrequency;
			}

			sampleLog.add(oneDecimalFormat.format(tempAllTime)
					+","+currentFrequency
			+","+ resetCounter
			+","+ currentHeartRate);
			if(heartTrackingActive){
				DebugLog.log("EEEEEEEEEEEE666666  maxHeart: "+maxHeart+",实时heart："+currentHeartRate);
				if(currentHeartRate>maxHeart){
					maxHeart = currentHeartRate;
				}
				DebugLog.log("EEEEEEEEEEEE666666  maxFrequency: "+maxFrequency+","+(resetCounter-lastRevCount));

				// Zero readings are left out; the average is integer division of the running sum,
				// so 120 and 131 give 251 / 2 = 125.
				if (currentHeartRate>0){
					heartSum+=currentHeartRate;
					heartSampleCount++;
					averageHeart = (int)(heartSum/heartSampleCount);
				}
				// 按最大心率的百分比累计各心率区间的时长
				if (currentHeartRate> maxHeartBase*0.5 && currentHeartRate<= maxHeartBase*0.6){
					warmUpTime+=tempHeartTime;
				}else if (currentHeartRate> maxHeartBase*0.6 && currentHeartRate<= maxHeartBase*0.7){
					hiitTime+=tempHeartTime;
				}else if (currentHeartRate> maxHeartBase*0.7 && currentHeartRate<= maxHeartBase*0.8){
					fatBurnTime+=tempHeartTime;
				}else if (currentHeartRate> maxHeartBase*0.8 && currentHeartRate<= maxHeartBase*0.9){
					lowTime+=tempHeartTime;
				}else if (currentHeartRate> maxHeartBase*0.9 && currentHeartRate<= maxHeartBase*1){
					maxTime+=tempHeartTime;
				}
			}
		}
	}
	int averageHeart;
	// Upper bound for the heart bands; onCreate replaces it with AvatarUtils.getAvatarSize().
	int maxHeartBase =160;
	int currentFrequency =0;
	int sumFrequency=0;
	// Start toggles the session. When connected and idle, it sends the reset command, clears the
	// sample log and starts the Timer; when running, it stops and may upload. ClickGuard rejects
	// quick repeated taps. The connect icon retries both connections, but the bike only while
	// autoStopState is 0.
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.start_now:
				DebugLog.log(bicycleConnected+" DDDDDDDDDDD  ");
				if (!ClickGuard.isFastClick()) {



					if (bicycleConnected) {
						if (sportState != 0) {
							DebugLog.log("WWWWWWWWW   144444 ");
							stopSport(true);
						} else {
							startButton.setText(getResources().getString(R.string.end_train));
							startButton.setBackgroundResource(R.drawable.button_stop_selector);
							// elapsedSeconds is zeroed before the Timer starts, so the first tick
							// counts from zero; sampleLog and recordContent are cleared here
							// because resetSportState leaves them.
							this.elapsedSeconds = 0;
							sportState =1;
							sampleLog.clear();
							recordContent = "";
							sendCommand(resetCommand);
							earphoneSportTime();
							startLiveUpdates();
						}
					} else {
						AppUtils.showToastThrottled(getResources().getString(R.string.please_connect));
					}
				}else{
					AppUtils.showToastThrottled(getResources().getString(R.string.no_quick));
				}
				break;

			case R.id.live:
				Intent intent =new Intent(this,LiveActivity.class);
				startActivity(intent);
				break;
			case R.id.connect_icon:
				if(autoStopState==0)
					connectDevice();

				connectHeartDevice();
				break;
			case R.id.nav_icon:
				Intent navigationIntent =new Intent(this,NavigationActivity.class);
				startActivity(navigationIntent);
				break;
			case R.id.back:
				if(this.sportState == 1) {
					showExitConfirm();
				}else{
					finish();
				}
				break;
		}
	}

	@Override
	public void onCreate(@Nullable Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// 保持屏幕常亮
		getWindow().setFlags(
				WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON,
				WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		// requestWindowFeature has to run before setContentView, as Android requires.
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		this.setContentView(R.layout.activity_bicycle_ble);
		AppUtils.hideNavigationBar(this);
		maxHeartBase = AvatarUtils.getAvatarSize();
		// initViews comes first because the receivers and setters write to its views.
		// startBluetoothService creates handler, which initHeartBLE then uses, so those two keep
		// this order.
		initViews();
		startBluetoothService();
		initHeartBLE();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		DebugLog.log("WWWWWWWWW   555555  ");
		// Stopping first lets the reset command go out and the summary run while the services are
		// still bound. Clearing handler afterwards ends both RSSI loops and any pending write
		// retries.
		stopSport(true);
		handler.removeCallbacksAndMessages(null);
		releaseBicycleService();
		destoryHeartBlueToothService();
	}
	// Polls the bike's RSSI every 200 ms while the service is bound.
	Runnable bicycleRefreshTask = new Runnable() {
		public void run() {
			if(bicycleService !=null)
				bicycleService.readRssi();
			handler.postDelayed(this, 200);
		}
	};
	// All steps share one try block, so if unregistering throws, the unbind and the field clearing
	// after it are skipped.
	public void releaseBicycleService() {
		try {
			unConnectDevice();
			unregisterReceiver(bicycleReceiver);
			unbindService(bicycleConnection);
			bicycleService = null;
			bicycleAddress = null;
		}catch (Exception e){
			e.printStackTrace();
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back is consumed: a running session asks for confirmation; otherwise the activity
		// finishes.
		if (keyCode == KeyEvent.KEYCODE_BACK ) {
			if(this.sportState == 1) {
				showExitConfirm();
			}else{
				finish();
			}
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	public void onResume() {
		super.onResume();
		// Restores the button text from sportState. A running session shows the notification again
		// only if it is still marked showing, which also resets its content to zeros until the
		// next packet.
		if(sportState == 1) {
			startButton.setText(getResources().getString(R.string.end_train));
			if (NotificationHelper.getInstance().showing) {
				startLiveUpdates();
			}
		}else{
			startButton.setText(getResources().getString(R.string.start_now));
			clearLiveData();
		}
	}

	public void showExitConfirm() {
		new AlertDialogHelper(this, "",getString(R.string.is_exite_sport)
				, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				DebugLog.log("WWWWWWWWW   3333  ");
				stopSport(true);
				finish();
			}
		}, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				try {
					// Sets the private mShowing field declared on the dialog's superclass through
					// reflection; any failure is printed and ignored.
					Field field = dialog.getClass().getSuperclass()
							.getDeclaredField("mShowing");
					field.setAccessible(true);
					// 将mShowing变量设为true，使对话框保持显示
					field.set(dialog, true);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}).show();
	}

	private void initViews() {
		startButton = (TextView)findViewById(R.id.start_now);
		statusText = (TextView)findViewById(R.id.status);
		findViewById(R.id.live).setOnClickListener(this);
		findViewById(R.id.nav_icon).setOnClickListener(this);
		findViewById(R.id.back).setOnClickListener(this);
		connectIcon= (ImageView)findViewById(R.id.connect_icon);
		navIcon= (ImageView)findViewById(R.id.nav_icon);
		connectIcon.setOnClickListener(this);
		LinearLayout distance =(LinearLayout)findViewById(R.id.distance);
		LinearLayout calories =(LinearLayout)findViewById(R.id.calories);
		LinearLayout count =(LinearLayout)findViewById(R.id.count);
		LinearLayout cadence =(LinearLayout)findViewById(R.id.cadence);
		LinearLayout time =(LinearLayout)findViewById(R.id.time2);
		LinearLayout speed2=(LinearLayout)findViewById(R.id.speed2);
		speedText= (TextView)findViewById(R.id.speed);
		// Tile height is a third of (screen height minus 40 dp), and width is four thirds of that,
		// with integer division first. If the screen is 1080 px and 40 dp is 120 px, (1080 - 120)
		// / 3 = 320 and 320 / 3 × 4 = 424.
		int widthTotal=(AppUtils.getScreenHeight(this)-DensityUtil.dpToPx(this,40))/3;
		int width=widthTotal/3*4;
		ViewGroup.LayoutParams layoutParams=distance.getLayoutParams();
		layoutParams.height=widthTotal;
		layoutParams.width=width;
		distance.setLayoutParams(layoutParams);

		layoutParams=cadence.getLayoutParams();
		layoutParams.height=widthTotal;
		layoutParams.width=width;
		cadence.setLayoutParams(layoutParams);

		layoutParams=calories.getLayoutParams();
		layoutParams.height=widthTotal;
		layoutParams.width=width;
		calories.setLayoutParams(layoutParams);

		layoutParams=time.getLayoutParams();
		layoutParams.height=widthTotal;
		layoutParams.width=width;
		time.setLayoutParams(layoutParams);

		layoutParams=count.getLayoutParams();
		layoutParams.height=widthTotal;
		layoutParams.width=width;
		count.setLayoutParams(layoutParams);

		layoutParams=speed2.getLayoutParams();
		layoutParams.height=widthTotal;
		layoutParams.width=width;
		speed2.setLayoutParams(layoutParams);
		needleView = (ImageView) findViewById(R.id.needle);

		countText = (TextView)findViewById(R.id.count_speed);
		speedText = (TextView) findViewById(R.id.speed);
		timeText = (TextView) findViewById(R.id.time);
		distanceText = (TextView) findViewById(R.id.distance_speed);
		caloriesText = (TextView) findViewById(R.id.calories_speed);
		heartRateText = (TextView) findViewById(R.id.heart_speed);
		cadenceText = (TextView)findViewById(R.id.cadence_speed);
		startButton.setOnClickListener(this);
		// Loads the font from assets once and applies it to every readout.
		typeface = Typeface.createFromAsset(this.getAssets(),  "fonts/BAHNSCHRIFT.TTF");
		speedText.setTypeface(typeface);
		timeText.setTypeface(typeface);
		distanceText.setTypeface(typeface);
		caloriesText.setTypeface(typeface);
		countText.setTypeface(typeface);
		heartRateText.setTypeface(typeface);
		cadenceText.setTypeface(typeface);

		setTimeText("00:00");
		setCountText("0");
		setCaloriesText("0");
		setDistanceText("0.00");
		setHeartRateText("-");
		setCadenceText("0");
		// 连续快速点击5次速度显示调试信息
		speedText.setOnClickListener(new View.OnClickListener() {
			long[] arrayOfLong = new long[5];

			public void onClick(View view) {
				// Keeps the last five tap times by shifting left and appending; the toast appears
				// when the oldest of them is within 2000 ms of now.
				System.arraycopy(this.arrayOfLong, 1, this.arrayOfLong, 0, this.arrayOfLong.length - 1);
				this.arrayOfLong[(-1 + this.arrayOfLong.length)] = SystemClock.uptimeMillis();
				if (this.arrayOfLong[0] >= -2000L + SystemClock.uptimeMillis())
					Toast.makeText(BicycleBleActivity.this,
							checksumError2+"   "+debugRevCount2+"    "+debugHeartCountdown2+"   "+debugStatus2
							, Toast.LENGTH_SHORT).show();
			}
		});

	}




	// Only sessions over 5 seconds with a count above 20 are summarised. Average cadence is count
	// / seconds × 60 (600 over 300 s gives 120), and 240 or more shows a warning and uploads
	// nothing. Average speed is distance × 3600 / seconds, so 4.30 over 600 s gives 25.8.
	private void finishSport() {
		DebugLog.log(this.elapsedSeconds+"   %%%%%%%%%%%   开始结束了  "+resetCounter);
		if (this.elapsedSeconds>5&&resetCounter>20) {
			DebugLog.log("%%%%%%%%%%%   2222222开始结束了");
			int averageFrequency=(int) (1.0f * resetCounter / this.elapsedSeconds * 60);
			averageSpeed = Double.valueOf(distanceValue) * 3600 / this.elapsedSeconds;
			if (averageFrequency >= 240)
			{
				AppUtils.showToastThrottled(getString(R.string.speed_abnormal));
				return;
			}
			try {
				if(heartTrackingActive){
					JSONObject json=new JSONObject();
					json.put("warmUp",this.warmUpTime);
					json.put("hiit",this.hiitTime);
					json.put("have",this.fatBurnTime);
					json.put("no",this.lowTime);
					json.put("max",this.maxTime);
					detailJson=json;
					// Fat-burn share of all band time in percent; left unchanged when no band time
					// was counted.
					if(this.warmUpTime + this.hiitTime + this.fatBurnTime + this.lowTime + this.maxTime>0)
						aerobicPercent = 1D*this.fatBurnTime/(this.warmUpTime + this.hiitTime + this.fatBurnTime + this.lowTime + this.maxTime)*100;
					double gradeFactor;
					// The grade follows the highest band that has any time, from 5 for maxTime
					// down to 1, and the factor added to the training pressure grows with the
					// grade.
					if (this.maxTime!=0){
						trainGrade=5;
						gradeFactor=0.4;
					}else if (this.lowTime!=0){
						trainGrade=4;
						gradeFactor=0.36000000000000004;
					}else if (this.fatBurnTime!=0){
						trainGrade=3;
						gradeFactor=0.32000000000000006;
					}else if (this.hiitTime!=0){
						trainGrade=2;
						gradeFactor=0.27999999999999997;
					}else if (this.warmUpTime!=0){
						trainGrade=1;
						gradeFactor=0.16000000000000003;
					}else{
						trainGrade=1;
						gradeFactor=0.16000000000000003;
					}

					double mileageFactor=SportDataUploader.calcMileage(elapsedSeconds, "2",0.3);
					double calorieFactor=SportDataUploader.calcCalorie(averageFrequency, "2",0.3);
					trainPressure=5*(mileageFactor+calorieFactor+gradeFactor);
				}else{
					// Without heart data the grade is 0 and aerobicPercent takes the
					// training-pressure value.
					trainGrade=0;
					double mileageFactor=SportDataUploader.calcMileage(elapsedSeconds, "2",0.6);
					double calorieFactor=SportDataUploader.calcCalorie(averageFrequency, "2",0.4);
					DebugLog.log("wqwq   "+elapsedSeconds+"   "+averageFrequency+"   "+mileageFactor+"   "+calorieFactor);
					trainPressure=5*(mileageFactor+calorieFactor);
					aerobicPercent=trainPressure;
				}
			}catch (JSONException e){
				DebugLog.log("sssssssssssssss  错误提示 ");
				e.printStackTrace();
			}
			//上传运动和详情数据
			if (heartTrackingActive){
				// Sample lines are joined with newlines, with none after the last. recordContent
				// is appended to, so it relies on being cleared at session start.
				recordHead = SportDataUploader.buildParamJson(one_mileage_consume, wheelCircumference, 3, 0, 0);
				for (int i = 0; i < sampleLog.size(); i++) {
					if (i==sampleLog.size()-1){
						recordContent += sampleLog.get(i);
					}else{
						recordContent += sampleLog.get(i) + "\n";
					}
				}
			}else{
				recordHead = SportDataUploader.buildParamJson(one_mileage_consume, wheelCircumference, 0, 0, 0);
				for (int i = 0; i < sampleLog.size(); i++) {
					String line = sampleLog.get(i);
					if (i==sampleLog.size()-1){

						// Drops the heart field and its comma from each line, so
						// "12.0,60,30,0" becomes "12.0,60,30".
						recordContent += line.substring(0, line.lastIndexOf(','));

					}else{
						recordContent += line.substring(0, line.lastIndexOf(',')) + "\n";
					}
				}
			}
					// Start and end times are passed in seconds; startMillis / 1000 truncates.
					uploadSportRecord(new DetailSportBean(
					1, "2", getResources().getString(R.string.bicycle_name), resetCounter, averageSpeed
					, this.elapsedSeconds , averageFrequency , maxFrequency
					, recordContent , averageHeart
					, maxHeart
							, detailJson
							, Double.parseDouble(distanceValue)
					, this.calorie,aerobicPercent,trainGrade, trainPressure, 0, 0, startMillis / 1000
					,
					DateUtils.getCurrentUnixSeconds(), recordHead)
			);
		}
	}
	String recordHead="";
	String recordContent="";
	// The stored address must be colon-separated with at least six parts, since parts 4 and 5 are
	// parsed before the try block. handler is created before the BLE feature check, so later
	// postDelayed calls still find it even when the device lacks BLE and the method returns early.
	private void startBluetoothService() {
  		 bicycleAddress =SettingsStore. getInstance().getBleAdress();
		macByteA =Integer.parseInt(NumberBaseUtils.convertToDecimal(bicycleAddress.split(":")[4], 16));
		macByteB =Integer.parseInt(NumberBaseUtils.convertToDecimal(bicycleAddress.split(":")[5], 16));
		DebugLog.log(bicycleAddress+"   #####   ");
		try {
			handler = new Handler();
			//判断是否具有蓝牙功能
			if (!getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
				Toast.makeText(this, R.string.bt_not_ble, Toast.LENGTH_SHORT).show();
				return;
			}

			final BluetoothManager bluetoothManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
			// Bluetooth is switched on before binding; the bike itself connects later, in
			// bicycleConnection.
			bluetoothManager.getAdapter().enable();
			Intent gattServiceIntent = new Intent(this, BicycleBluetoothService.class);
			bindService(gattServiceIntent, bicycleConnection, BIND_AUTO_CREATE);
			handler.postDelayed(bicycleRefreshTask, 200);
			registerReceiver(bicycleReceiver, makeGattUpdateIntentFilter());
		}catch (Exception e){
			e.printStackTrace();
		}

	}
	int resetStatus=0;
	public void setHeartRateText(String value){
		SpannableString span = new SpannableString(value +"bpm");
		span.setSpan(new AbsoluteSizeSpan(20,true), 0,span.length()-3 , Spannable.SPAN_INCLUSIVE_INCLUSIVE);
		span.setSpan(new AbsoluteSizeSpan(15,true), span.length() - 3, span.length(), Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
		heartRateText.setText(value);
	}
	public void setCaloriesText(String value){
		SpannableString span = new SpannableString(value+ "kcal");
		span.setSpan(new AbsoluteSizeSpan(20,true), 0,span.length()-4 , Spannable.SPAN_INCLUSIVE_INCLUSIVE);
		span.setSpan(new AbsoluteSizeSpan(15,true), span.length() - 4, span.length(), Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
		caloriesText.setText(value);
	}
	public void setCountText(String value){
    	SpannableString span = new SpannableString(value+ "R");
        span.setSpan(new AbsoluteSizeSpan(20,true), 0,span.length()-1 , Spannable.SPAN_INCLUSIVE_INCLUSIVE);
        span.setSpan(new AbsoluteSizeSpan(15,true), span.length() - 1, span.length(), Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
        countText.setText(value);
    }
	public void setDistanceText(String value){
    	SpannableString span = new SpannableString(value+ "km");
        span.setSpan(new AbsoluteSizeSpan(20,true), 0,span.length()-2 , Spannable.SPAN_INCLUSIVE_INCLUSIVE);
        span.setSpan(new AbsoluteSizeSpan(15,true), span.length() - 2, span.length(), Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
        distanceText.setText(value);
    }
	public void setCadenceText(String value){
    	SpannableString span = new SpannableString(value+ "rpm");
        span.setSpan(new AbsoluteSizeSpan(20,true), 0,span.length()-3 , Spannable.SPAN_INCLUSIVE_INCLUSIVE);
        span.setSpan(new AbsoluteSizeSpan(15,true), span.length() - 3, span.length(), Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
        cadenceText.setText(value);
    }
	public void setTimeText(String value){
    	SpannableString span = new SpannableString(value+ "Min");
        span.setSpan(new AbsoluteSizeSpan(20,true), 0,span.length()-3 , Spannable.SPAN_INCLUSIVE_INCLUSIVE);
        span.setSpan(new AbsoluteSizeSpan(15,true), span.length() - 3, span.length(), Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
        timeText.setText(value);
    }
	// Maps 0-60 onto 0-360 degrees, capped at 359, so 15.48 gives (15.48 / 60) × 360 = 92.88, cut
	// to 92. The animation pivots on the view's centre, lasts 150 ms and keeps its end state.
	private void rotateNeedle(final Double speed) {
		if(speed>=60)
			angleTarget = 359;
		else
			angleTarget = (int) ((speed*1d / 60d) * 360);
		final RotateAnimation rotateAnimation = new RotateAnimation(lastAngle, angleTarget, RotateAnimation.RELATIVE_TO_SELF, 0.5f,
				RotateAnimation.RELATIVE_TO_SELF, 0.5f);
		rotateAnimation.setDuration(150);
		rotateAnimation.setFillAfter(true);
		needleView.startAnimation(rotateAnimation);
		lastAngle = angleTarget;
	}
}
