/*
 * Runs a full-screen WebView game page and feeds it live readings from a fitness machine reached
 * over Bluetooth LE. A bound BicycleBluetoothService reports GATT events as broadcasts. The
 * receiver registered in onResume sends them to displayGattServices, which picks the notify and
 * write characteristics, and to handleBleData, which walks a handshake held in state (0 challenge,
 * 1 parameters, 2 live data). A 200 ms handler loop resends the request for the current step, and
 * handleBleData ends by pushing values to the page. The page calls back through the JsCallApp
 * bridge to start, end or quit a game, and endGame turns the session totals into an uploaded
 * record before resetting them.
 */
package com.android.dk.simple.html;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import com.android.dk.simple.BaseAppcompatActivity;
import com.android.dk.simple.R;
import com.android.dk.simple.activity.MallActivity;
import com.android.dk.simple.bean.DetailSportBean;
import com.android.dk.simple.ble.BicycleBluetoothService;

import app.database.SettingsStore;
import app.database.SportDataDao;

import gatt.BicycleUuidNames;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONException;
import org.json.JSONObject;

import sport.SportDataUploader;

import app.util.AppUtils;
import app.util.AvatarUtils;
import app.util.DateUtils;
import app.util.DebugLog;
import app.util.HexFormatter;
import app.util.NumberBaseUtils;

@SuppressLint("NewApi")
public class GameHeartActivity extends BaseAppcompatActivity {
	/**
	 * Set in onCreate from a string resource and passed as the record title when endGame uploads.
	 */
	String gameTitle;
	String deviceType;
	String sportName;
	/**
	 * Created and registered in onResume only while null and never set back to null, so it is
	 * registered at most once per activity; DestoryBlueToothService unregisters it.
	 */
	private BroadcastReceiver bleReceiver;
	/**
	 * Set true on a connect broadcast or any data broadcast and false on disconnect. sendCommand
	 * drops every command while it is false, and connectDevice only connects while it is false.
	 */
	public boolean bleConnected = false;
	/**
	 * Map keys for the name and UUID entries built in displayGattServices.
	 */
	private final String nameKey = "NAME";
	private final String uuidKey = "UUID";
	/**
	 * Chosen in displayGattServices by UUID match; sendCommand and the tick loop do nothing with
	 * the device until writeCharacteristic is set.
	 */
	private BluetoothGattCharacteristic writeCharacteristic,
			notifyCharacteristic;
	/**
	 * One inner list per discovered service, in service order, replaced on every discovery.
	 */
	private ArrayList<ArrayList<BluetoothGattCharacteristic>> characteristicLists = new ArrayList<>();
	/**
	 * True from startSport until endGame. handleBleData drops verified live packets while it is
	 * false, and endGame sends its closing command only when it was true.
	 */
	boolean sporting = false;
	public String deviceAddress;
	WebView webView;
	private Timer sportTimer;
	private ElapsedTimerTask timerTask;
	/**
	 * When false, sendCommand parses the command as space-separated hex pairs; when true it writes
	 * the string's own bytes.
	 */
	boolean rawWrite = false;
	/**
	 * Replaced in onCreate by the game-center URL; isGamePage compares each link's scheme and host
	 * against it.
	 */
	String indexUrl = "https://apis.fitness.example/bikeMap/index.html";
	SportDataDao userInfo;
	/**
	 * Display strings sent to the page by sendGameData and reset by endGame.
	 */
	String speedText = "0.0";
	/**
	 * Formats to one decimal place, so 7.25 becomes 7.2 or 7.3 under the format's rounding; used
	 * for speed and for the seconds column of dataLog.
	 */
	DecimalFormat decimalFormat = new DecimalFormat("#####0.0");
	String calorieText = "0";
	String bleType;
	/**
	 * Counted up on the UI thread by ElapsedTimerTask and set to 0 whenever the clock restarts;
	 * accumulateZoneTime does nothing while it is 0.
	 */
	int elapsedSeconds;
	String heartText = "0";
	String distanceText = "0.00";
	String keyboardText = " ";
	String directionText = "1";
	String resistanceText = " ";
	String targetResistanceText = " ";
	int circleCount;
	/**
	 * state is the handshake step: 0 awaits a valid challenge reply, 1 awaits the parameter reply,
	 * 2 receives live data. Nothing in this class moves it back down.
	 */
	int cadence, state;
	String gameLevel;
	int heartRate;
	/**
	 * Default 100, overwritten from byte 7 of the parameter reply.
	 */
	int targetRpm = 100;
	String gameType = "";
	String versionTag = "1";
	/**
	 * Replaced in onCreate by the deviceTypeID extra and sent back to the page in the user info
	 * and in every game-data payload.
	 */
	String deviceTypeId = "1";
	/*------------计算数据---------*/
	public static BicycleBluetoothService bicycleService;
	float sportScale = 1.0f;
	/**
	 * Per-revolution factor from the parameter reply: byte 3 is the whole part and byte 4 adds
	 * hundredths, so bytes 01 32 give 1 + 50/100 = 1.5.
	 */
	double stride;
	String deviceId = "2";
	JSONObject zoneJson;
	double totalDistance = 0;
	/**
	 * Same whole-plus-hundredths encoding from bytes 5 and 6; multiplies distance to give kcal.
	 */
	double energyFactor;
	float sportRatio = 1.0f;
	double kcal;
	int lastCircles;
	/**
	 * Default 160, but onCreate replaces it with AvatarUtils.getAvatarSize(); the heart bands in
	 * accumulateZoneTime are fractions of this value.
	 */
	int maxHeartRate = 160;
	int sportExtra1, sportExtra2;
	int maxCadence;
	double fatBurnPercent;
	/**
	 * Per-session heart statistics built in accumulateZoneTime; zoneLevel is set in endGame.
	 */
	int maxHeart, zoneLevel, avgHeart, heartCount;
	long heartSum;
	/**
	 * Seconds spent in each heart band, summed per packet in accumulateZoneTime and zeroed by
	 * endGame.
	 */
	double warmUpTime, hiitTime, haveTime, noTime, maxTime;
	double calories, kcalPerHour;
	ArrayList<String> logList = new ArrayList<>();
	/**
	 * One CSV line per verified live packet: elapsed seconds, cadence, revolutions, heart rate.
	 */
	String dataLog = "";
	/**
	 * Both are set to the same moment by earphoneSportTime; accumulateZoneTime measures each band
	 * interval from lastTickMs and then moves it to now.
	 */
	long startTimeMs, lastTickMs;
	/**
	 * When true, packets add band time and endGame builds zoneJson and zone-based calories; when
	 * false, endGame uses the other weights.
	 */
	boolean zoneEnabled = true;
	String summary = "";
	/**
	 * Called from onDestroy; nulling the field makes onPause and onResume, which check for null,
	 * skip the view afterwards.
	 */
	private void destroyWebView() {
		if (webView != null) {
			webView.removeAllViews();
			webView.destroy();
			webView = null;
		}
	}
	/**
	 * Runs on each services-discovered broadcast and scans every characteristic of every service.
	 * A notify characteristic whose UUID matches NOTIFY_UUID or NOTIFY_UUID_ALT, ignoring case,
	 * becomes notifyCharacteristic and has notifications turned on at once. A write or
	 * write-without-response characteristic matching WRITE_UUID or WRITE_UUID_ALT becomes
	 * writeCharacteristic. If several match, the last one seen wins. A null list leaves both
	 * fields as they were.
	 */
	@SuppressLint("NewApi")
	@TargetApi(18)
	private void displayGattServices(List<BluetoothGattService> gattServices) {
		if (gattServices == null) {
			return;
		}
		String uuid;
		// Fallback labels that BicycleUuidNames.lookup returns when a UUID has no known name.
		String unknownServiceString = getResources().getString(
				R.string.unknown_service);
		String unknownCharaString = getResources().getString(
				R.string.unknown_characteristic);
		ArrayList<HashMap<String, String>> gattServiceData = new ArrayList<HashMap<String, String>>();
		ArrayList<ArrayList<HashMap<String, String>>> gattCharacteristicData = new ArrayList<ArrayList<HashMap<String, String>>>();
		// Replaced rather than cleared, so a second discovery starts from an empty list.
		characteristicLists = new ArrayList<ArrayList<BluetoothGattCharacteristic>>();
		for (BluetoothGattService gattService : gattServices) {
			HashMap<String, String> currentServiceData = new HashMap<String, String>();
			uuid = gattService.getUuid().toString();
			currentServiceData.put(nameKey,
					BicycleUuidNames.lookup(uuid, unknownServiceString));
			currentServiceData.put(uuidKey, uuid);
			gattServiceData.add(currentServiceData);

			ArrayList<HashMap<String, String>> gattCharacteristicGroupData = new ArrayList<HashMap<String, String>>();

			List<BluetoothGattCharacteristic> gattCharacteristics = gattService
					.getCharacteristics();

			ArrayList<BluetoothGattCharacteristic> charas = new ArrayList<BluetoothGattCharacteristic>();
			for (final BluetoothGattCharacteristic gattCharacteristic : gattCharacteristics) {
				charas.add(gattCharacteristic);
				HashMap<String, String> currentCharaData = new HashMap<String, String>();
				uuid = gattCharacteristic.getUuid().toString();
				currentCharaData.put(nameKey, BicycleUuidNames.lookup(uuid,
						unknownCharaString));
				currentCharaData.put(uuidKey, uuid);
				gattCharacteristicGroupData.add(currentCharaData);

				final int charaProp = gattCharacteristic.getProperties();
				// Properties are tested with a mask because one characteristic can carry several
				// property bits at once.
				if (((charaProp & BluetoothGattCharacteristic.PROPERTY_NOTIFY) > 0)) {
					if (gattCharacteristic
							.getUuid()
							.toString()
							.compareToIgnoreCase(
									BicycleUuidNames.NOTIFY_UUID) == 0
							|| gattCharacteristic
									.getUuid()
									.toString()
									.compareToIgnoreCase(
											BicycleUuidNames.NOTIFY_UUID_ALT) == 0) {
						notifyCharacteristic = gattCharacteristic;
						bicycleService.setNotification(notifyCharacteristic, true);
					}
				}
				// Either write property qualifies, so a characteristic offering only
				// write-without-response is accepted too.
				if (((charaProp & BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE) > 0)
						|| ((charaProp & BluetoothGattCharacteristic.PROPERTY_WRITE) > 0)) {
					if (gattCharacteristic
							.getUuid()
							.toString()
							.compareToIgnoreCase(
									BicycleUuidNames.WRITE_UUID) == 0
							|| gattCharacteristic
									.getUuid()
									.toString()
									.compareToIgnoreCase(
											BicycleUuidNames.WRITE_UUID_ALT) == 0) {
						writeCharacteristic = gattCharacteristic;
					}
				}
			}
			characteristicLists.add(charas);
			gattCharacteristicData.add(gattCharacteristicGroupData);
		}
	}
	/**
	 * Schedules the count with zero delay and a 1000 ms period, then stamps startTimeMs and
	 * lastTickMs with the same time so the total and the first band interval both start from zero.
	 */
	private void earphoneSportTime() {
		// JS_StartGame starts the clock and startSport starts it again: one timer only.
		if (sportTimer != null) sportTimer.cancel();
		sportTimer = new Timer();
		timerTask = new ElapsedTimerTask();
		sportTimer.schedule(timerTask, 0, 1000);
		lastTickMs = DateUtils.getCurrentMillis();
		startTimeMs = lastTickMs;
		elapsedSeconds = 0;
	}
	/**
	 * Value the device must echo: byte 8 of the challenge reply, byte 9 of the parameter reply and
	 * byte 16 of live data. It is also sent inside the parameter request.
	 */
	int expectedCheck = 1;
	/**
	 * Parses one notification given as space-separated hex bytes and advances the handshake. A
	 * packet starting 8A 01 is checked only in state 0, 8A 03 only in state 1, and 8A 04 only in
	 * state 2; any other packet, or one for the wrong state, changes no state. Fields are read by
	 * fixed index. Every path except a verified live packet while no game runs ends in
	 * sendGameData.
	 */
	private void handleBleData(Intent intent) {
		final String gattData = intent
				.getStringExtra("com.ant.bluetooth.bicycle.EXTRA_DATA");
		DebugLog.log("sssss====  @@@  " + gattData);
		// Split on single spaces, so data[0] and data[1] are the prefix bytes, and data[2] is
		// compared with the field count as a declared length in the later steps.
		String data[] = gattData.split(" ");
		if (state == 0 && gattData.startsWith("8A 01")) {// 验证
			// Each mode derives five expected bytes a to e from the seeds sent in the challenge,
			// plus a check byte from them, all reduced modulo 256. The reply must carry a to e at
			// bytes 3 to 7, expectedCheck at byte 8 and the check at byte 9.
			if (mode == 1) {
				// With seeds 10, 20, 30, 40, 50: a = 30/2 + 30 = 45, b = 25 + 50 = 75, c = 70/5 =
				// 14, d = 45 + 20 = 65, e = 30 + 40 = 70, and the check is 269 % 256 = 13.
				int a = (seedA + seedB) / 2 + seedC;
				int b = (seedC + seedB) / 2 + seedE;
				int c = (seedC + seedD) / 5;
				int d = (seedE + seedD) / 2 + seedB;
				int e = (seedE + seedA) / 2 + seedD;
				a = a % 256;
				b = b % 256;
				c = c % 256;
				d = d % 256;
				e = e % 256;
				int jiaoyuan = (a + b + c + d + e) % 256;

				// These copies and strings feed only the log line below.
				int ja = seedA;
				int jb = seedB;
				int jc = seedC;
				int jd = seedD;
				int je = seedE;
				String ba = String.valueOf(Integer.valueOf(NumberBaseUtils.convertToDecimal(data[3], 16)));
				String bb = String.valueOf(Integer.valueOf(NumberBaseUtils.convertToDecimal(data[4], 16)));
				String bc = String.valueOf(Integer.valueOf(NumberBaseUtils.convertToDecimal(data[5], 16)));
				String bd = String.valueOf(Integer.valueOf(NumberBaseUtils.convertToDecimal(data[6], 16)));
				String be = String.valueOf(Integer.valueOf(NumberBaseUtils.convertToDecimal(data[7], 16)));
				String je2 = String.valueOf(Integer.valueOf(NumberBaseUtils.convertToDecimal(data[9], 16)));
				int jj = (a + b + c + d + e) % 256;
				DebugLog.log("QQQQ  " + a + "  " + b + "  " + c + "  " + d + "  " + e + " \n元数据 " + ja + "  " + jb + "  " + jc + "  " + jd + "  " + je + " \nble " + ba + "   " + bb + "   " + bc + "   " + bd + "   " + be + "  jiaoyuan:  " + je2 + "    " + jj);
				// Every condition must hold; any mismatch leaves state at 0, so the tick loop
				// resends the same challenge.
				if (Integer.valueOf(
						NumberBaseUtils.convertToDecimal(data[8], 16))
						.intValue() == expectedCheck
						&& Integer.valueOf(
								NumberBaseUtils.convertToDecimal(data[3], 16))
								.intValue() == a
						&& Integer.valueOf(
								NumberBaseUtils.convertToDecimal(data[4], 16))
								.intValue() == b
						&& Integer.valueOf(
								NumberBaseUtils.convertToDecimal(data[5], 16))
								.intValue() == c
						&& Integer.valueOf(
								NumberBaseUtils.convertToDecimal(data[6], 16))
								.intValue() == d
						&& Integer.valueOf(
								NumberBaseUtils.convertToDecimal(data[7], 16))
								.intValue() == e
						&& Integer.valueOf(
								NumberBaseUtils.convertToDecimal(data[9], 16))
								.intValue() == jiaoyuan) {
					state = 1;
				} else {
					DebugLog.log("+++++111检验失败");
				}
			} else if (mode == 2) {
				// With seeds 10, 20, 30, 40, 50: a = 30/5 + 30 = 36, b = 75, c = 70/3 + 10 = 33, d
				// = 65, e = 60*2 + 40 = 160, and the check is (36 + 75 + 66 + 13 + 160) % 256 =
				// 94.
				int a = (seedA + seedB) / 5 + seedC;
				int b = (seedC + seedB) / 2 + seedE;
				int c = (seedC + seedD) / 3 + seedA;
				int d = (seedE + seedD) / 2 + seedB;
				int e = (seedE + seedA) * 2 + seedD;
				a = a % 256;
				b = b % 256;
				c = c % 256;
				d = d % 256;
				e = e % 256;
				int jiaoyuan = (a + b + c * 2 + d/5 + e) % 256;
				int ja = seedA;
				int jb = seedB;
				int jc = seedC;
				int jd = seedD;
				int je = seedE;
				String ba = String.valueOf(Integer.valueOf(NumberBaseUtils.convertToDecimal(data[3], 16)));
				String bb = String.valueOf(Integer.valueOf(NumberBaseUtils.convertToDecimal(data[4], 16)));
				String bc = String.valueOf(Integer.valueOf(NumberBaseUtils.convertToDecimal(data[5], 16)));
				String bd = String.valueOf(Integer.valueOf(NumberBaseUtils.convertToDecimal(data[6], 16)));
				String be = String.valueOf(Integer.valueOf(NumberBaseUtils.convertToDecimal(data[7], 16)));
				String je2 = String.valueOf(Integer.valueOf(NumberBaseUtils.convertToDecimal(data[9], 16)));
				int jj = (a + b + c * 2 + d/5 + e) % 256;
				DebugLog.log("QQQQ  " + a + "  " + b + "  " + c + "  " + d + "  " + e + " \n元数据 " + ja + "  " + jb + "  " + jc + "  " + jd + "  " + je + " \nble " + ba + "   " + bb + "   " + bc + "   " + bd + "   " + be + "  jiaoyuan:  " + je2 + "    " + jj);
				if (Integer.valueOf(
						NumberBaseUtils.convertToDecimal(data[8], 16))
						.intValue() == expectedCheck
						&& Integer.valueOf(
								NumberBaseUtils.convertToDecimal(data[3], 16))
								.intValue() == a
						&& Integer.valueOf(
								NumberBaseUtils.convertToDecimal(data[4], 16))
								.intValue() == b
						&& Integer.valueOf(
								NumberBaseUtils.convertToDecimal(data[5], 16))
								.intValue() == c
						&& Integer.valueOf(
								NumberBaseUtils.convertToDecimal(data[6], 16))
								.intValue() == d
						&& Integer.valueOf(
								NumberBaseUtils.convertToDecimal(data[7], 16))
								.intValue() == e
						&& Integer.valueOf(
								NumberBaseUtils.convertToDecimal(data[9], 16))
								.intValue() == jiaoyuan) {
					state = 1;
				} else {
					DebugLog.log("+++++222检验失败");
				}
			} else if (mode == 3) {

				// With seeds 10, 20, 30, 40, 50: a = 36, b = 50/2 + 50 = 75, c = 60/7 + 10 = 18, d
				// = 90/3 + 40 = 70, e = 160.
				int a = (seedA + seedB) / 5 + seedC;
				int b = (seedB + seedC) / 2 + seedE;
				int c = (seedC + seedC) / 7 + seedA;
				int d = (seedE + seedD) / 3 + seedD;
				int e = (seedE + seedA) * 2 + seedD;
				a = a % 256;
				b = b % 256;
				c = c % 256;
				d = d % 256;
				e = e % 256;
				// Given the mode 3 seed ranges, b is between 24 and 250 before and after the
				// modulo, so a / b never divides by zero. For the example above: 0 + 111/7 = 15,
				// plus 90, plus 145 % 3 = 1, plus 230 % 37 = 8, giving 114.
				int jiaoyuan = (a / b + (a + b) / 7 + c * 5 + (b + d) % 3 + (d + e) % 37) % 256;

				int ja = seedA;
				int jb = seedB;
				int jc = seedC;
				int jd = seedD;
				int je = seedE;
				DebugLog.log("QQQQ  " + a + "  " + b + "  " + c + "  " + d + "  " + e + " \n元数据 " + ja + "  " + jb + "  " + jc + "  " + jd + "  " + je + " \nble " + Integer.valueOf(NumberBaseUtils.convertToDecimal(data[3], 16)) + "   " + Integer.valueOf(NumberBaseUtils.convertToDecimal(data[4], 16)) + "   " + Integer.valueOf(NumberBaseUtils.convertToDecimal(data[5], 16)) + "   " + Integer.valueOf(NumberBaseUtils.convertToDecimal(data[6], 16)) + "   " + Integer.valueOf(NumberBaseUtils.convertToDecimal(data[7], 16)) + "  jiaoyuan:  " + Integer.valueOf(NumberBaseUtils.convertToDecimal(data[9], 16)) + "    ");
				if (Integer.valueOf(
						NumberBaseUtils.convertToDecimal(data[8], 16))
						.intValue() == expectedCheck
						&& Integer.valueOf(
								NumberBaseUtils.convertToDecimal(data[3], 16))
								.intValue() == a
						&& Integer.valueOf(
								NumberBaseUtils.convertToDecimal(data[4], 16))
								.intValue() == b
						&& Integer.valueOf(
								NumberBaseUtils.convertToDecimal(data[5], 16))
								.intValue() == c
						&& Integer.valueOf(
								NumberBaseUtils.convertToDecimal(data[6], 16))
								.intValue() == d
						&& Integer.valueOf(
								NumberBaseUtils.convertToDecimal(data[7], 16))
								.intValue() == e

						&& Integer.valueOf(
						NumberBaseUtils.convertToDecimal(data[9], 16))
						.intValue() == jiaoyuan) {
					state = 1;
				} else {
					DebugLog.log("+++++333检验失败");
				}
			}
		} else if (state == 1 && gattData.startsWith("8A 03")) {
			DebugLog.log("QQQQ  " + (data.length > 8 ? Integer.valueOf(data[8], 16) : null) + "   " + data.length);
			if (data.length > 9 && expectedCheck == Integer.valueOf(data[9], 16).intValue()
					&& data.length >= Integer.valueOf(data[2], 16).intValue()) {
				// Bytes 01 32 give 1 + 50/100 = 1.5; energyFactor below uses the same encoding.
				stride = Double.parseDouble(NumberBaseUtils.convertToDecimal(
						data[3], 16))
						+ Double.parseDouble(NumberBaseUtils.convertToDecimal(
								data[4], 16)) / 100;
				energyFactor = Double.parseDouble(NumberBaseUtils
						.convertToDecimal(data[5], 16))
						+ Double.parseDouble(NumberBaseUtils.convertToDecimal(
								data[6], 16)) / 100;
				targetRpm = Integer.valueOf(data[7],16);
				state = 2;
			} else {
				DebugLog.log("+++++获取基本参数失败");
			}
		} else if (state == 2 && gattData.startsWith("8A 04")) {
			if (expectedCheck == Integer.valueOf(data[16], 16).intValue()
					&& data.length >= Integer.valueOf(
							NumberBaseUtils.convertToDecimal(data[2], 16))
							.intValue()) {
				// With byte 3 = 00, byte 4 = 10, byte 6 = 05, byte 13 = 02 and byte 15 = 01: (0 +
				// 2 + 5) % 7 = 0, (16 + 1) % 2 = 1, (0 + 136) % 47 = 42, so byte 18 must be 43.
				int jj = (Integer.valueOf(
						NumberBaseUtils.convertToDecimal(data[3], 16))
						.intValue()
						+ Integer.valueOf(
								NumberBaseUtils.convertToDecimal(data[13], 16))
								.intValue() + Integer.valueOf(
						NumberBaseUtils.convertToDecimal(data[6], 16))
						.intValue())
						% 7
						+ (Integer.valueOf(
								NumberBaseUtils.convertToDecimal(data[4], 16))
								.intValue() + Integer
								.valueOf(NumberBaseUtils.convertToDecimal(
										data[15], 16)).intValue()) % 2
						+ (Integer.valueOf(
								NumberBaseUtils.convertToDecimal(data[3], 16))
								.intValue() + 136) % 47;
				if (jj == Integer.valueOf(
						NumberBaseUtils.convertToDecimal(data[18], 16))
						.intValue()) {
					// A verified packet while no game runs is dropped before it touches any total,
					// and this return also skips sendGameData.
					if(!sporting){
						return;
					}
					// Revolutions and cadence are 16-bit values made by joining two hex bytes,
					// high byte first: 01 2C gives 0x012C = 300.
					circleCount = Integer.parseInt(NumberBaseUtils
							.convertToDecimal(data[3] + data[4], 16));
					cadence = Integer.parseInt(NumberBaseUtils
							.convertToDecimal(data[5] + data[6], 16));

					// Distance is revolutions times stride over 1000: 300 * 1.5 / 1000 = 0.45.
					// kcal is that distance times energyFactor.
					double mi = circleCount * stride / 1000;
					distanceText = AppUtils.twoDecimalFormat
							.format(mi);
					kcal = mi * energyFactor/1;
					calorieText = AppUtils.oneDecimalFormat.format(kcal);
					// Speed is cadence * 60 * stride / 1000: cadence 80 with stride 1.5 gives 7.2.
					speedText = decimalFormat.format((cadence * 60) * stride/ 1000);
					heartRate = Integer.parseInt(NumberBaseUtils
							.convertToDecimal(data[14], 16));
					accumulateZoneTime();
				} else {
					DebugLog.log("+++++心跳数据失败  ");
				}
			} else {
				DebugLog.log("+++++心跳数据失败  ");
			}
		}
		sendGameData();
	}
	/**
	 * True when every character is 0-9, a-f or A-F. An empty string also returns true because the
	 * loop never runs. sendCommand checks each slice with it before parsing.
	 */
	public static boolean is_hex_char(String s) {
		int j = s.length();
		for (int i = 0; i < j; i++) {
			char c = s.charAt(i);
			if (!((c >= '0' && c <= '9') || (c >= 'a' && c <= 'f') || (c >= 'A' && c <= 'F'))) {
				return false;
			}
		}
		return true;
	}
	/**
	 * Shows a toast and stops when the device lacks BLE. Otherwise it turns the adapter on if it
	 * is off, binds BicycleBluetoothService, starts the tick loop and tries a connect. Binding
	 * completes asynchronously, so onServiceConnected also connects once the service arrives. Any
	 * exception here, such as a missing adapter, is only logged.
	 */
	private void initble() {
		try {
			if (!getPackageManager().hasSystemFeature(
					PackageManager.FEATURE_BLUETOOTH_LE)) {
				Toast.makeText(this, R.string.ble_not_supported,
						Toast.LENGTH_SHORT).show();
				return;
			}
			BluetoothAdapter mBluetoothAdapter = BluetoothAdapter
					.getDefaultAdapter();
			if (!mBluetoothAdapter.isEnabled()) {
				mBluetoothAdapter.enable();
			}
			Intent gattServiceIntent = new Intent(this,
					BicycleBluetoothService.class);
			bindService(gattServiceIntent, serviceConnection,
					BIND_AUTO_CREATE);

			// The loop starts before the service is bound; tickRunnable checks bicycleService for
			// null on every pass.
			handler.postDelayed(tickRunnable, 200);
			connectDevice();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	/**
	 * initialize runs before connect, and connect is tried only when onCreate found a stored
	 * address.
	 */
	private ServiceConnection serviceConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName componentName,
				IBinder service) {
			bicycleService = ((BicycleBluetoothService.BicycleBinder) service)
					.getService();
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
	 * Called for each verified live packet while a game runs, and only after the clock has ticked
	 * once. It appends a CSV line to dataLog and updates maxCadence and the maximum and average
	 * heart rate. It then adds the seconds since the previous call to the band the heart rate
	 * falls into. Bands are half-open fractions of maxHeartRate: with 160, a rate of 85 lies in
	 * (80, 96] and adds to warmUpTime, while 80 or below, or above 160, adds to no band.
	 */
	private void accumulateZoneTime() {
		if (elapsedSeconds <= 0)
            return;
        // The millisecond differences are scaled by 0.001 to get seconds; lastTickMs then moves to
        // now, so the next interval starts here.
        double tempAllTime = (DateUtils.getCurrentMillis() - startTimeMs) * 0.001F;
        double tempTime = (DateUtils.getCurrentMillis() - lastTickMs) * 0.001F;
		lastTickMs = DateUtils.getCurrentMillis();

		DebugLog.log("WWWWWEEEEEEEEEEEE  44444" + "  tempAllTime: " + tempAllTime + "   tempTime: " + tempTime + "   ");

		lastCircles = circleCount;
		if (cadence > maxCadence) {
			maxCadence = cadence;
		}
		// Rebuilt from the current stride and energyFactor on every packet; endGame uploads the
		// last value.
		summary = SportDataUploader.buildParamJson(energyFactor, stride, 3, 0, 0);
		dataLog = dataLog + decimalFormat.format(tempAllTime) + "," + cadence + "," + circleCount + "," + heartRate + "\n";
		if (zoneEnabled) {
			DebugLog.log("EEEEEEEEEEEE666666  maxHeart: " + maxHeart + ",实时heart：" + heartRate);
			if (heartRate > maxHeart) {
				maxHeart = heartRate;
			}
			DebugLog.log("EEEEEEEEEEEE666666  maxFrequency: " + maxCadence + "," + (circleCount - lastCircles));

			// Zero readings are left out, so the average covers only packets that carried a heart
			// rate: readings 100, 0 and 120 give 220 / 2 = 110.
			if (heartRate > 0) {
				heartSum += heartRate;
				heartCount++;
				avgHeart = (int)(heartSum / heartCount);
			}
			if (heartRate > maxHeartRate * 0.5 && heartRate <= maxHeartRate * 0.6) {
				warmUpTime += tempTime;
			} else if (heartRate > maxHeartRate * 0.6 && heartRate <= maxHeartRate * 0.7) {
				hiitTime += tempTime;
			} else if (heartRate > maxHeartRate * 0.7 && heartRate <= maxHeartRate * 0.8) {
				haveTime += tempTime;
			} else if (heartRate > maxHeartRate * 0.8 && heartRate <= maxHeartRate * 0.9) {
				noTime += tempTime;
			} else if (heartRate > maxHeartRate * 0.9 && heartRate <= maxHeartRate * 1.0) {
				maxTime += tempTime;
			}
		}

	}
	/**
	 * These are the four actions that the receiver built in RegisterBroadcastReceiver tests for.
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
	private void uploadWebview() {
		WebSettings webSetting = webView.getSettings();
		webView.addJavascriptInterface(this, "JsCallApp");
		webSetting.setJavaScriptEnabled(true);
		webSetting.setBuiltInZoomControls(false);
		webSetting.setSupportZoom(false);
		webSetting.setDisplayZoomControls(false);
		webSetting.setAllowFileAccess(true);
		webSetting.setLoadWithOverviewMode(true);
		webSetting.setUseWideViewPort(true);
		webSetting.setRenderPriority(WebSettings.RenderPriority.HIGH);// 提高渲染的优先级
		// 设置 缓存模式
		webSetting.setCacheMode(WebSettings.LOAD_NO_CACHE);
		// 开启 DOM storage API 功能
		webSetting.setDomStorageEnabled(true);
		// 开启 database storage API 功能
		webSetting.setDatabaseEnabled(true);
		// 开启 Application Caches 功能
		webSetting.setAppCacheEnabled(true);
		// 30 MiB, that is 31,457,280 bytes.
		webSetting.setAppCacheMaxSize(1024 * 1024 * 30);

		webView.loadUrl(indexUrl);
		webView.setWebViewClient(new PageLoadClient());
		webView.setWebChromeClient(new WebChromeClient());
		webView.setOnLongClickListener(new View.OnLongClickListener() {

			@Override
			public boolean onLongClick(View v) {
				return true;
			}
		});
	}
	/**
	 * Hides the whole game view on a load error and keeps game-site navigation inside this
	 * WebView. Returning true from shouldOverrideUrlLoading means the WebView never loads a URL by
	 * itself; each load goes through the branch below.
	 */
	private class PageLoadClient extends WebViewClient {

		@Override
		public void onPageFinished(WebView view, String url) {
			super.onPageFinished(view, url);
		}

		@Override
		public void onReceivedError(WebView view, int errorCode,
				String description, String failingUrl) {
			super.onReceivedError(view, errorCode, description, failingUrl);
			webView.setVisibility(View.GONE);
		}

		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			if (isGamePage(url)) {
				view.loadUrl(url);
			} else {
				try {
					startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
				} catch (Exception e) {
					// With no app able to handle the link, the exception is only logged and the
					// page stays where it was.
					e.printStackTrace();
				}
			}
			return true; // 游戏站点的页面在当前webbrowser中继续响应，其他页面交给系统webbrowser进行响应
		}
	}
	/**
	 * Matches on scheme and host only, ignoring case, path and port. A null url, or an indexUrl
	 * without scheme or host, counts as not a game page. For example, https on the game host
	 * matches, but http on the same host does not.
	 */
	private boolean isGamePage(String url) {
		if (url == null) {
			return false;
		}
		Uri target = Uri.parse(url);
		Uri base = Uri.parse(indexUrl);
		return base.getScheme() != null && base.getHost() != null
				&& base.getScheme().equalsIgnoreCase(target.getScheme())
				&& base.getHost().equalsIgnoreCase(target.getHost());
	}
	/**
	 * Disconnects, unregisters the receiver and unbinds inside one try, so an exception from any
	 * step skips the ones after it.
	 */
	public void DestoryBlueToothService() {
		try {
			unConnectDevice();
			unregisterReceiver(bleReceiver);
			unbindService(serviceConnection);
			bicycleService = null;

		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	/**
	 * Bridge methods are called on a WebView background thread, not the UI thread. Here "1" gives
	 * landscape, and anything else, including null, gives portrait.
	 */
	@JavascriptInterface
	public void JS_ConfigGame(String config) {
		DebugLog.log("h555555 : JS_ConfigGame#" + config + "#");
		if ("1".equals(config)) {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
		} else {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		}
	}
	@JavascriptInterface
	public void JS_EndGame() {
		endGame();
	}
	@JavascriptInterface
	public void JS_ExitGame() {
		DebugLog.log("h555555 退出游戏 ");
		finish();
	}
	/**
	 * Returned as the strings "1" or "0" because the page reads plain values from the bridge.
	 */
	@JavascriptInterface
	public String JS_GetBLEStatus() {
		if (bleConnected) {
			return "1";
		} else {
			return "0";
		}
	}
	/**
	 * Reads one key from the JSON object stored as the last game level. A missing key gives an
	 * empty string, and stored text that is not a JSON object gives null. The local gameLevel
	 * hides the field of the same name and leaves it unchanged.
	 */
	@JavascriptInterface
	public String JS_GetGameData(String key) {
		String gameLevel = null;
		DebugLog.log("h555555关卡  3333  "+SettingsStore.getInstance().getGameLastLevel()+" ...  "+key);
		try {
			JSONObject json = new JSONObject(SettingsStore.getInstance().getGameLastLevel());
			gameLevel = json.optString(key);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return gameLevel;
	}
	/**
	 * Builds the user JSON for the page from the stored row by index. Index 8 gives sex, reported
	 * as "1" only when it is "1" and as "0" otherwise. Indexes 13 and 14 give province and city,
	 * sent empty when 13 is missing. The version, nickname, avatar URL and deviceTypeID are added
	 * whether or not a row exists, and the version is also kept in versionTag.
	 */
	@JavascriptInterface
	public String JS_GetUserInfo(String version) {
		versionTag = version;
		userInfo = new SportDataDao();
		JSONObject json = new JSONObject();
		Object[] rows = userInfo.getUserRow();
		try {
			if (rows != null && rows.length > 2) {
				if (!"null".equals(rows[8].toString())
						&& rows[8].toString().length() > 0) {
					if (rows[8].toString().equals("1")) {
						json.put("sex", "1");
					} else {
						json.put("sex", "0");
					}
				}
				if (!rows[13].toString().equals("null")
						&& rows[13].toString().length() > 0) {
					json.put("province", rows[13].toString());
					json.put("city", rows[14].toString());
				} else {
					json.put("province", "");
					json.put("city", "");
				}
			}
			json.put("htmlVersion", version);
			json.put("nickname", SettingsStore.getInstance().getNickname()); //昵称
			json.put("ImageUrl", getUserAvatar());
			json.put("deviceTypeID", deviceTypeId);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		// A page reads only strings and numbers from a bridge, not Java objects.
		return json.toString();
	}
	/**
	 * Ends the game first so a qualifying session is uploaded and the device gets the closing
	 * command, then opens MallActivity and closes this screen.
	 */
	@JavascriptInterface
	public void JS_QuitException() {
		DebugLog.log("h555555 异常退出 ");
		endGame();
		startActivity(new Intent(this,MallActivity.class));
		finish();
	}
	/**
	 * Has no effect while connected, because connectDevice checks bleConnected.
	 */
	@JavascriptInterface
	public void JS_ReConnect() {
		connectDevice();
	}
	/**
	 * Merges one key into the stored JSON object and creates the object when nothing is stored; an
	 * existing key is overwritten. If the stored text is not valid JSON, the exception is logged
	 * and nothing is saved.
	 */
	@JavascriptInterface
	public void JS_SaveGameData(String key, String value) {
		JSONObject json = null ;
        try {
			if(SettingsStore.getInstance().getGameLastLevel().equals("")){
				json	= new JSONObject();
				json.put(key, value);
				SettingsStore.getInstance().setGameLastLevel(json.toString());
			}else {
				json = new JSONObject(SettingsStore.getInstance().getGameLastLevel());
				json.put(key, value);
				SettingsStore.getInstance().setGameLastLevel(json.toString());
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	/**
	 * The level is kept so that every later sendGameData payload sends it back to the page.
	 */
	@JavascriptInterface
	public void JS_StartGame(String level) {
		DebugLog.log("h555555 :JS_StartGame " + level);
		gameLevel = level;
		earphoneSportTime();
		startSport();
	}
	/**
	 * Creates the receiver without registering it; onResume registers it. Connect and disconnect
	 * update bleConnected and tell the page. Discovery selects the characteristics. Data marks the
	 * link as connected and is parsed. Broadcasts arrive on the main thread, so handleBleData and
	 * the totals it updates run there.
	 */
	public void RegisterBroadcastReceiver() {
		bleReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				final String action = intent.getAction();
				if ("com.ant.bluetooth.bicycle.ACTION_GATT_CONNECTED"
						.equals(action)) {
					bleConnected = true;
					abortSport();
				} else if ("com.ant.bluetooth.bicycle.ACTION_GATT_DISCONNECTED"
						.equals(action)) {
					bleConnected = false;
					abortSport();
					updateConnectionState(R.string.disconnected);
				} else if ("com.ant.bluetooth.bicycle.ACTION_GATT_SERVICES_DISCOVERED"
						.equals(action)) {
					try {
						displayGattServices(bicycleService.getServices());
					} catch (Exception e) {
						e.printStackTrace();
					}
				} else if ("com.ant.bluetooth.bicycle.ACTION_DATA_AVAILABLE"
						.equals(action)) {
					bleConnected = true;
					DebugLog.log("   ccccccccccccccccc  " + intent.getStringExtra("com.ant.bluetooth.bicycle.EXTRA_DATA"));
					handleBleData(intent);
				}
			}
		};
	}
	/**
	 * Calls the page's APP_BLEStatus with '1' or '0' on the UI thread, because WebView calls must
	 * be made there.
	 */
	@SuppressLint("SetJavaScriptEnabled")
	public void notifyBleStatus() {
		DebugLog.log("h555555 蓝牙状态变化22222 ："+bleConnected);
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				webView.loadUrl("javascript:APP_BLEStatus('"
						+ (bleConnected ? "1" : "0") + "')");
			}
		});
	}
	/**
	 * Puts every display value into one JSON object and hands it to APP_SendBLEData as a
	 * single-quoted script string. The object is final and complete before the UI-thread Runnable
	 * captures it. lali is always sent as "0".
	 */
	@SuppressLint("SetJavaScriptEnabled")
	public void sendGameData() {
		try {
			final JSONObject json = new JSONObject();
			json.put("gameLevel", gameLevel);
			json.put("deviceTypeID", deviceTypeId);
			json.put("sumKcal", calorieText);
			json.put("sumCircle", circleCount);
			json.put("sumDistance", distanceText);
			json.put("sumTime", elapsedSeconds);
			json.put("speed", speedText);
			json.put("rpm", cadence);
			json.put("heart", heartRate);
			json.put("lali", "0");
			json.put("resistance", resistanceText);
			json.put("targetResistance", targetResistanceText);
			json.put("direction", directionText);
			json.put("keyboard", keyboardText);
			DebugLog.log("QQQQQQQQQQQQQQQQ  "+json.toString());
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					webView.loadUrl("javascript:APP_SendBLEData('"+json+"')");
				}
			});
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	/**
	 * Removes every cookie held by the WebView CookieManager, after creating the CookieSyncManager
	 * instance.
	 */
	public void clearWebViewCache() {
		try {
			CookieSyncManager.createInstance(GameHeartActivity.this);
			CookieManager.getInstance().removeAllCookie();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	/**
	 * Skipped while connected. A null service throws NullPointerException, which is caught and
	 * logged, so before binding finishes the call has no effect.
	 */
	public void connectDevice() {
		if (!bleConnected) {
			try {
				bicycleService.connect(deviceAddress);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
	/**
	 * Uploads a record only for sessions longer than 5 seconds with more than 20 revolutions, and
	 * only when the average rate stays under 240 per minute. For example, 300 revolutions in 100 s
	 * give 300 / 100 * 60 = 180 and are accepted, while 500 give 300 and are rejected with a
	 * toast. Whether or not it uploads, it then sends the closing command if a game was running,
	 * clears every total and returns to portrait.
	 */
	public void endGame() {
		if (elapsedSeconds > 5 && circleCount > 20) {// 大于5秒
			int checkcircleCount = (int) (circleCount*1.0f/elapsedSeconds * 60);
			// 3600 times distance over seconds: a distance of 0.45 in 100 s gives 16.2.
			kcalPerHour = 3600 * Double.valueOf(distanceText) / elapsedSeconds;
			if(checkcircleCount >= 240) {
				AppUtils.showToastThrottled(getString(R.string.label_sport_data_exception));
			}else {
				try {
					if(zoneEnabled) {
						JSONObject json = new JSONObject();
						json.put("warmUp", warmUpTime);
						json.put("hiit", hiitTime);
						json.put("have", haveTime);
						json.put("no", noTime);
						json.put("max", maxTime);
						zoneJson = json;
						if (warmUpTime + hiitTime + haveTime + noTime + maxTime > 0) {
							// Share of band time spent in the haveTime band: 30 s out of 120 s
							// gives 25.0.
							fatBurnPercent = haveTime / (warmUpTime + hiitTime + haveTime + noTime + maxTime) * 100 * 1;
						}
						// zoneLevel is the highest band that received any time, and each level has
						// a fixed score. With no band time at all, the level is still 1.
						double allTimeScore;
						if (maxTime != 0) {
							zoneLevel = 5;
							allTimeScore = 0.4;
						} else if (noTime != 0) {
							zoneLevel = 4;
							allTimeScore = 0.36000000000000004;
						} else if (haveTime != 0) {
							zoneLevel = 3;
							allTimeScore = 0.32000000000000006;
						} else if (hiitTime != 0) {
							zoneLevel = 2;
							allTimeScore = 0.27999999999999997;
						} else {
							allTimeScore = 0.16000000000000003;
							if (warmUpTime != 0) {
								zoneLevel = 1;
							} else {
								zoneLevel = 1;
							}

						}
						double mileage = SportDataUploader.calcMileage(elapsedSeconds, deviceType, 0.3);
						double calorie = SportDataUploader.calcCalorie(checkcircleCount, deviceType, 0.3);
						calories = (mileage + calorie + allTimeScore)*5;
					}else {
						zoneLevel = 0;
						// Without zones, the two parts get different weights, and fatBurnPercent
						// carries the calorie result instead of a share.
						double mileage = SportDataUploader.calcMileage(elapsedSeconds, deviceType, 0.6);
						double calorie = SportDataUploader.calcCalorie(checkcircleCount, deviceType, 0.4);
						calories = (mileage + calorie)*5;
						fatBurnPercent = calories;
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}

				// Start and end are passed in seconds, from startTimeMs / 1000 and the current
				// Unix time.
				SportDataUploader.uploadSportRecord(new DetailSportBean(1,
						deviceType,
						gameTitle,
						circleCount,
						kcalPerHour,
						elapsedSeconds,
						checkcircleCount,
						maxCadence,
						dataLog,
						avgHeart,
						maxHeart,
						zoneJson,
						Double.parseDouble(distanceText),
						kcal,
						fatBurnPercent,
						zoneLevel,
						calories,
						sportExtra1,
						sportExtra2,
						startTimeMs / 1000,
						DateUtils.getCurrentUnixSeconds(),
						summary
				), true);
			}
		}
		// Checked before sporting is cleared below; sendCommand still drops the command when the
		// link is down.
		if (sporting) {
			sendCommand("8A 05 06 01 01 55");
		}
		// Counters go back to zero, but state, stride, energyFactor and the seeds are kept, so a
		// new game needs no new handshake.
		sporting = false;
		distanceText = "0.0";
		kcal = 0;
		heartRate = 0;
		elapsedSeconds = 0;
		circleCount = 0;

		speedText = "0.0";
		cadence = 0;
		resistanceText = "0";
		targetResistanceText = "0";
		directionText = "";
		keyboardText = "";
		heartSum = 0;
		heartCount = 0;
		lastTickMs = 0;
		warmUpTime = 0;
		hiitTime = 0;
		haveTime = 0;
		noTime = 0;
		maxTime = 0;
		maxCadence = 0;
		avgHeart = 0;
		maxHeart = 0;
		zoneLevel = 0;
		kcalPerHour = 0;
		fatBurnPercent = 0;
		calories = 0;
		lastCircles = 0;
		calorieText = "";
		dataLog = "";
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
	}
	/**
	 * Sets up a full-screen window that keeps the screen on and reads the device id and type
	 * extras. It builds and loads the game-center URL, then picks the stored Bluetooth address and
	 * labels by device id ("4", "6", "7", "3" or any other). generateChallenge runs before
	 * initBle, so the first challenge the tick loop sends already holds seeds.
	 */
	@Override
	@SuppressLint("NewApi")
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		userInfo = new SportDataDao();
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON,
				WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		// requestWindowFeature must come before setContentView, which is why it sits above it.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		getWindow().setFlags(
				WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		setContentView(R.layout.score_board_layout);
		AppUtils.hideNavigationBar(this);
		maxHeartRate = AvatarUtils.getAvatarSize();
		webView = (WebView) findViewById(R.id.webview);

		deviceId = getIntent().getStringExtra("deviveId");
		deviceTypeId = getIntent().getStringExtra("deviceTypeID");
		gameType = getIntent().getStringExtra("gameType");
		DebugLog.log(gameType + "   ccccccccch555555555====  " + deviceTypeId);

		// gameType and deviceTypeId are joined without URL encoding, so a null extra appears as
		// the text null.
		indexUrl = "https://apis.fitness.example/game/4987653/gameCenter/index.html?gameType="+gameType+"&platformType=android&fromApp=FitApp&debug=false&deviceTypeID="+deviceTypeId;
		uploadWebview();

		gameTitle = getString(R.string.game_heart);
		if (deviceId.equals("4")) {
			deviceAddress = SettingsStore.getInstance().getBoatBleAdress();
			bleType = "boat-ble";
			deviceType = "4";
			sportName = "划船机"+"-"+getString(R.string.game_heart);
		} else if (deviceId.equals("6")) {
			deviceAddress = SettingsStore.getInstance().getStepperBleAdress();
			bleType = "step-ble";
            deviceType = "6";
		} else if (deviceId.equals("7")) {
			deviceAddress = SettingsStore.getInstance().getEllipticableBleAdress();
			bleType = "ellipticalb-ble";
			deviceType = "7";
			sportName = "椭圆机"+"-"+getString(R.string.game_heart);
		} else if (deviceId.equals("3")) {
			deviceAddress = SettingsStore.getInstance().getTreadmillBleAdress();
			bleType = "mec-treadmill-ble";
			deviceType = "3";
			sportName = "跑步"+"-"+getString(R.string.game_heart);
		} else {
			deviceAddress = SettingsStore.getInstance().getBleAdress();
			bleType = "ble";
			deviceType = "2";
			sportName = "动感单车"+"-"+getString(R.string.game_heart);
		}

		DebugLog.log("ffffffffffff "+deviceAddress);
		generateChallenge();
		initble();
		connectDevice();
	}
	/**
	 * Disconnects and then closes the GATT inside one try; a null service is caught and logged.
	 */
	public void unConnectDevice() {
		try {
			bicycleService.disconnect();
			bicycleService.closeGatt();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	public void updateConnectionState(int resourceId) {

	}
	/**
	 * Clearing the handler's queue stops the tick loop and pending write retries. Nulling the
	 * handler also stops sendCommand from scheduling new retries, since it checks for null.
	 * Bluetooth is then torn down, the timer and task are cancelled, and the WebView is destroyed
	 * before cookies are removed.
	 */
	@Override
	protected void onDestroy() {
		super.onDestroy();
		handler.removeCallbacksAndMessages(null);
		handler = null;
		circleCount = 0;
		DestoryBlueToothService();
		if (null != sportTimer) {
			sportTimer.cancel();
			sportTimer = null;
		}
		if (null != timerTask) {
			timerTask.cancel();
			timerTask = null;
		}
		elapsedSeconds = 0;
		destroyWebView();
		clearWebViewCache();
	}
	/**
	 * pauseTimers pauses JavaScript timers for every WebView in the process; onResume undoes this
	 * with resumeTimers.
	 */
	@Override
	protected void onPause() {
		super.onPause();
		if (webView != null) {
			webView.pauseTimers();
		}
	}
	@Override
	public void onResume() {
		super.onResume();
		// The null check keeps repeated resumes from creating and registering a second receiver.
		if (bleReceiver == null) {
			RegisterBroadcastReceiver();
			registerReceiver(bleReceiver, makeGattUpdateIntentFilter());
		}
		if (webView != null) {
			webView.resumeTimers();
		}
	}
	/**
	 * Takes bytes as two hex digits with one separator between them, such as "8A 05 06 01 01 55",
	 * and writes them to writeCharacteristic. The byte count is the length divided by 3, rounded
	 * up: 17 characters give 5 + 1 = 6 bytes. A slice that is not hex drops the whole command.
	 * When the write reports failure, the same command is posted again after 100 ms, and this
	 * repeats until a write succeeds or the handler is gone.
	 */
	public void sendCommand(String command) {
		if (!bleConnected) {
			return;
		}

		DebugLog.log("sssss====  @@@ 发： " + command);

		if (writeCharacteristic != null) {
			byte[] bytes = "".getBytes();
			if (command.length() == 0) {
				return;
			}
			if (!rawWrite) {
				int l = command.length() / 3;

				if (command.length() % 3 != 0) {
					++l;
				}

				bytes = new byte[l];

				// i moves three characters per byte to skip the separator; the last slice can be a
				// single character if the string ends early.
				for (int i = 0, j = 0; i < command.length();) {

					int end = i + 2;
					if (end > command.length()) {
						end = command.length();
					}
					String s = command.substring(i, end);
					if (!is_hex_char(s)) {
						return;
					}
					// Stops parsing when the array is full, so extra characters beyond the
					// computed count are ignored.
					if (j >= bytes.length) {
						break;
					}

					bytes[j] = (byte) Integer.parseInt(s, 16);
					i += 3;
					j += 1;
				}
				if (writeCharacteristic != null && null != bicycleService) {
					if (!bicycleService.writeCharacteristicWithResult(
							writeCharacteristic, bytes, "")) {
						final String retryCommand = command;
						if (handler != null) {
							handler.postDelayed(new Runnable() {
								@Override
								public void run() {
									sendCommand(retryCommand);
								}
							}, 100);
						}
					}
				}
			} else {
				bytes = new byte[command.length()];
				bytes = command.getBytes();
				bicycleService.writeCharacteristic(writeCharacteristic, bytes);
			}

		}
	}
	/**
	 * Runs on the Timer thread but posts each increment to the UI thread, so elapsedSeconds
	 * changes on the same thread as the broadcast-driven code that reads it.
	 */
	private class ElapsedTimerTask extends TimerTask {
		@Override
		public void run() {
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					elapsedSeconds++;// 一秒加一次
				}
			});
		}
	}
	/**
	 * Filled once by generateChallenge. The same seeds are resent on each tick while state is 0,
	 * and handleBleData checks the reply against them.
	 */
	int seedA, seedB, seedC, seedD, seedE, checksum;
	Random random = new Random();
	/**
	 * endGame and startSport write the same string literally rather than through this field.
	 */
	public final String resetCommand = "8A 05 06 01 01 55";
	/**
	 * Built on the thread that constructs the activity, so the posted runnables, tickRunnable
	 * included, run on the main thread.
	 */
	public Handler handler = new Handler();
	/**
	 * Runs every 200 ms for the life of the activity. Each pass asks for RSSI and, once the link
	 * is up with a write characteristic, resends the request for the current step: the challenge
	 * in state 0 and the parameter request in state 1. In state 2 nothing is sent and waitCount is
	 * zeroed. After 180 counted passes, about 36 seconds, a dialog is shown once and the activity
	 * closes when it is confirmed.
	 */
	final Runnable tickRunnable = new Runnable() {
		@Override
		public void run() {
			if (bicycleService != null) {
				bicycleService.readRssi();
				if (bleConnected && writeCharacteristic != null) {
					if (waitCount >= 180 && !timeoutReached) {
						switch (state) {
						case 0:
						case 1:
							// The state number is appended to the message, so it reads as the
							// connecting text followed by 0 or 1.
							interruptDialog(getString(R.string.msg_connecting) + state);
							break;
						case 2:
							interruptDialog(getString(R.string.sport_countdown));
							break;

						}
						timeoutReached = true;
					}
					switch (state) {
					case 0:
						++waitCount;
						sendCommand("8A 01 0B " + HexFormatter.toHex(seedA) + " "
								+ HexFormatter.toHex(seedB) + " "
								+ HexFormatter.toHex(seedC) + " "
								+ HexFormatter.toHex(seedD) + " "
								+ HexFormatter.toHex(seedE) + " "
								+ HexFormatter.toHex(mode) + " "
								+ HexFormatter.toHex(checksum) + " 55");
						break;
					case 1:
						++waitCount;
						if(deviceId.equals("4")){
							sendCommand("8A 03 08 03 00 "+ HexFormatter.toHex(expectedCheck)+" 03 55");
						}else if(deviceId.equals("7")){
							sendCommand("8A 03 08 04 00 "+ HexFormatter.toHex(expectedCheck)+" 04 55");
						}else if(deviceId.equals("3")){
							sendCommand("8A 03 08 01 00 "+ HexFormatter.toHex(expectedCheck)+" 01 55");
						}else{
							sendCommand("8A 03 08 02 00 "+ HexFormatter.toHex(expectedCheck)+" 02 55");
						}
						break;
					default:
						waitCount = 0;
						break;
					}
				}
			}
			// Reposted on every pass, even while bicycleService is null; onDestroy stops the loop
			// by clearing the queue.
			handler.postDelayed(this, 200);
		}
	};
	/**
	 * Only reports the current link state to the page through notifyBleStatus.
	 */
	private void abortSport() {
		notifyBleStatus();// 通知界面状态
	}
	/**
	 * Picks five seeds and a checksum for the active mode; any mode other than 1 to 3 leaves every
	 * seed at 0. In mode 3, seeds A to C range from 9 to 100 and D and E from 15 to 150, so seedA
	 * is never 0 in seedB / seedA. With 10, 20, 30, 40, 50 the checksum is 2 + 4 + 150 + 1 + 0 =
	 * 157.
	 */
	private void generateChallenge() {
		if(mode ==1) {
			seedA = random.nextInt(100) + 1;
			seedB = random.nextInt(100) + 1;
			seedC = random.nextInt(100) + 1;
			seedD = random.nextInt(100) + 1;
			seedE = random.nextInt(100) + 1;
			checksum = (seedA / 4 + seedB * 2 + seedC + seedD % 3 + seedE % 5) % 256;
		}else if(mode ==2){
			seedA = random.nextInt(99) + 2;
			seedB = random.nextInt(99) + 2;
			seedC = random.nextInt(99) + 2;
			seedD = random.nextInt(99) + 2;
			seedE = random.nextInt(99) + 2;
			checksum = (seedA / 7 + seedB + seedC * 3 + seedD % 3 + seedE % 9) % 256;
		}else if(mode ==3){
			seedA = random.nextInt(101-9) + 9;
			seedB = random.nextInt(101-9) + 9;
			seedC = random.nextInt(101-9) + 9;
			seedD = random.nextInt(151-15) + 15;
			seedE = random.nextInt(151-15) + 15;
			checksum = (seedB / seedA + (seedA + seedB) / 7 + seedC * 5 + seedD % 13 + (seedE + seedD) % 6) % 256;
		}
	}
	/**
	 * Clears the counters, marks the game as running and tells the page the link state. Once the
	 * handshake is past state 1, it sends the command and restarts the clock. Before that, it
	 * connects if the link is down. If the link is up, it waits 1.5 s on the calling thread, which
	 * is the bridge thread when JS_StartGame calls it, and then does the same.
	 */
	public void startSport() {
		calorieText = "0";
		circleCount = 0;
		sporting = true;
		abortSport();
		if (state != 0 && state != 1) {// 可以开始控制了
			sporting = true;
			elapsedSeconds = 0;
			sendCommand("8A 05 06 01 01 55");
			earphoneSportTime();// 计时
			return;
		} else {
			if (!bleConnected) {
				connectDevice();
			} else {// 连接状态
				try {
					Thread.sleep(1500);
					sporting = true;
					elapsedSeconds = 0;
					sendCommand("8A 05 06 01 01 55");
					earphoneSportTime();// 开始计时
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
		}
	}
	int waitCount = 0;
	boolean timeoutReached = false;
	/**
	 * A stored image path is appended to the image host; an empty, null or "null" value falls back
	 * to the default avatar URL.
	 */
	public String getUserAvatar() {
		String url = new SportDataDao().getUserField("imageUrl");
		if (url == null || "".equals(url) || "null".equals(url)) {
			url = "https://rest.fitness.example/avatar/default_avatar.png";
		} else {
			url = "https://images.fitness.example/" + url;
		}

		return url;
	}
	/**
	 * Limits interruptDialog to one dialog per activity; nothing resets it.
	 */
	public boolean dialogShown = false;
	/**
	 * The dialog cannot be cancelled, so the confirm button, which finishes the activity, is the
	 * only way out.
	 */
	public void interruptDialog(String text) {
		if (!dialogShown) {
			final AlertDialog.Builder builder = new AlertDialog.Builder(this)
					.setTitle(getString(R.string.prompt))
					.setMessage(text)
					.setPositiveButton(getString(R.string.confirm), new DialogInterface.OnClickListener() {

								@Override
								public void onClick(final DialogInterface dialog, final int which) {
									dialog.dismiss();
									finish();
								}
							});
			builder.setCancelable(false);
			builder.show();
			dialogShown = true;
		}
	}

	int resetCount = 0;
	/**
	 * Selects the derivation used by both generateChallenge and handleBleData, and is sent in the
	 * challenge. Field initializers run before onCreate, so generateChallenge sees 3 even though
	 * the field is declared last.
	 */
	int mode = 3;
}
