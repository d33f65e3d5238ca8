/*
 * Runs a treadmill workout screen that reads a treadmill over Bluetooth LE and, optionally, a
 * heart-rate band. On creation it binds BicycleBluetoothService and HeartBluetoothService,
 * registers receivers for their GATT broadcasts, and polls each service's RSSI every 200 ms on
 * handler. Once services are discovered, displayGattServices picks the notify and write
 * characteristics. While sportState is 1, each data broadcast goes to dataProcess, which checks
 * and decodes a space-separated hex frame into step count, speed, distance and calories, then
 * updates the gauge, the labels and the heart-zone totals. A one-second SportTimerTask advances
 * sportSeconds on the UI thread. Stopping builds a DetailSportBean in saveRecord and uploads it on
 * a background thread, whose outcome reaches resultHandler.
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

import com.android.dk.simple.BaseAppcompatActivity;
import com.android.dk.simple.R;
import com.android.dk.simple.bean.DetailSportBean;
import com.android.dk.simple.ble.BicycleBluetoothService;
import com.android.dk.simple.ble.HeartBluetoothService;

import app.database.SettingsStore;
import app.database.SportDataDao;
import app.dialog.AlertDialogHelper;
import gatt.BicycleUuidNames;
import gatt.HeartGattUuids;
import app.net.ApiClient;
import app.net.ApiUrls;
import notification.NotificationHelper;
import sport.SportDataUploader;
import app.util.AppUtils;
import app.util.AvatarUtils;
import app.util.ClickGuard;
import app.util.DateUtils;
import app.util.DebugLog;
import app.util.DensityUtil;
import app.util.NumberBaseUtils;

import java.lang.reflect.Field;
import java.math.RoundingMode;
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
 * Activity state lives in plain fields shared by the receivers, the timer task and the click
 * handlers. Every writer either runs on the main thread or posts to it, except the upload thread,
 * which writes shareContent, shareUrl and oneKeySend.
 */
@SuppressLint("NewApi")
public class TreadmillMecBleActivity extends BaseAppcompatActivity implements View.OnClickListener {
	ImageView bluetoothIcon, navigationButton;
	ImageView needleImage;
	private TextView startButtonText;
	private TextView statusText;
	private TextView speedText;
	private TextView timeText;
	/**
	 * Angle of the needle after the last animation, used as the starting angle of the next
	 * RotateAnimation so the needle turns on from where it stopped.
	 */
	int currentAngle = 0;
	int targetAngle;
	/**
	 * Set in dataProcess for modes 10 and 11 as byte 13 times stepSpeed divided by 1000, then
	 * passed to buildParamJson in saveRecord.
	 */
	double sessionDistance;
	/**
	 * Taken from the sixth colon-separated part of the treadmill address in initBicycleBle and
	 * added to frame byte 9 in the frame check.
	 */
	int checksumSeedB;
	/**
	 * Taken from the fifth colon-separated part of the treadmill address and added to frame byte 3
	 * in the frame check.
	 */
	int checksumSeedA;
	private TextView distanceText;
	private TextView calorieText;
	private TextView heartRateText;
	double currentSpeed;
	double totalDistance;
	private double userWeight = 60;
	double totalCalories;
	/**
	 * Rounding mode is switched to FLOOR on the first frame, so a later 6.79 displays as "6.7".
	 * The same formatter writes the elapsed-seconds column of sampleLog.
	 */
	DecimalFormat distanceFormat = new DecimalFormat("#####0.0");
	String distanceValue = "0.00";
	String calorieValue = "0";
	String lastValue = "0";
	String lastCount = "0";
	public BluetoothAdapter bluetoothAdapter;
	/**
	 * Static, so the bound service reference is shared by every instance of this activity and
	 * outlives a single instance until destroyBicycleService or onServiceDisconnected clears it.
	 */
	public static BicycleBluetoothService bicycleService;
	private Typeface digitalTypeface;
	private SportTimerTask sportTask;
	private Timer sportTimer;
	private SportDataDao sportHelper;
	/**
	 * Whole seconds of the current session in which the last frame's step rate was non-zero. It is
	 * incremented only by SportTimerTask and zeroed on start and in resetDisplay.
	 */
	private int sportSeconds;

	/**
	 * Starts session timing. startTimeMillis and lastTickTime are both set to now, so the first
	 * zone interval in accumulateZoneTime is measured from the start. The task then runs
	 * immediately and every 1000 ms after that.
	 */
	private void earphoneSportTime() {
		startTimeMillis = DateUtils.getCurrentMillis();
		lastTickTime = startTimeMillis;
		sportTimer = new Timer();
		sportTask = new SportTimerTask();
		sportTimer.schedule(sportTask, 0, 1000);
	}

	/**
	 * Cancels both the Timer and its task and zeroes the counters that saveRecord reads. It must
	 * therefore run after saveRecord, never before.
	 */
	private void resetDisplay() {
		sendCommand(stopCommand);
		if (sportTimer != null) {
			sportTimer.cancel();
			sportTimer = null;
		}
		if (sportTask != null) {
			sportTask.cancel();
			sportTask = null;
		}
		sportSeconds = 0;
		motionCount = 0;
		totalCalories = 0;
		speedText.setText("0.0");
		setTimeText("00:00");
		setCalorieText("0");
		setDistanceText("0.00");
		setHeartText("-");
		distanceValue = "0.00";
	}

	/**
	 * Ends a session. saveRecord is called before resetDisplay because resetDisplay zeroes
	 * sportSeconds, motionCount and totalCalories, and saveRecord needs their final values. The
	 * stop command is sent both here and again inside resetDisplay.
	 */
	private void stopSport() {
		resetSession();
		sportState = 0;
		sendCommand(stopCommand);
		startButtonText.setText(getResources().getString(2131492974));
		startButtonText.setBackgroundResource(2131165317);
		saveRecord();
		resetDisplay();
	}

	// 记录运动采样数据
	ArrayList<String> sampleLog = new ArrayList<String>();
	/**
	 * Distance per counted step, in the same unit as totalDistance times 1000. It comes from frame
	 * bytes 14 and 15 in modes 10 and 11 and is fixed at 0.18 otherwise.
	 */
	double stepSpeed = 0;

	/**
	 * Decodes one treadmill notification and updates all live values. Each field is one hex byte,
	 * and multi-byte values are formed by joining the byte strings before conversion with radix
	 * 16. It is only reached while sportState is 1.
	 */
	private void dataProcess(Intent intent) {
		int ce_data, com_data, chech_sum;
		String mMotionCount;
		String frame = intent.getStringExtra("com.ant.bluetooth.bicycle.EXTRA_DATA");

		DebugLog.log("aaaa " + frame);
		// The frame is split on single spaces, so "00 0A …" gives one two-character token per
		// byte. A frame shorter than 20 tokens returns below after the stop handshake has had its
		// chance to run.
		String[] valueList = frame.split(" ");
		// 判断是否处于停止模式中
		if (waitingForAck) {
			// During the stop handshake the count is refreshed from bytes 6 to 9 when the frame is
			// long enough. On a short frame the previous motionCount is used.
			if (valueList.length >= 20) {
				mMotionCount = valueList[6] + valueList[7] + valueList[8] + valueList[9];
				motionCount = Integer.parseInt(NumberBaseUtils.convertToDecimal(mMotionCount, 16));
			}

			// A frame containing the stop command text ends the handshake. Otherwise the handshake
			// ends once the count is under 100, and while it is not, each incoming frame triggers
			// another stop command.
			if (frame.contains(stopCommand)) {
				waitingForAck = false;
			} else {
				// 已停止
				if (motionCount < 100) {
					waitingForAck = false;
				} else {
					sendCommand(stopCommand);
				}
			}
		}

		// 数据不完整，不处理
		if (valueList.length < 20) {
			return;
		}
		// When byte 17 reads 200, byte 18 must equal the computed check value or the frame is
		// dropped. Example: byte 3 = 0A (10) with seed A = 5 gives 15 % 7 = 1; byte 9 = 03 with
		// seed B = 4 gives 7 % 2 = 1; byte 8 = 00 gives 106 % 19 = 11. The total is 13, so byte 18
		// must be 0D.
		if (Integer.parseInt(NumberBaseUtils.convertToDecimal(valueList[17], 16)) == 200) {
			// valueList[17] 为 200 时，校验 valueList[18]
			ce_data = (Integer.valueOf(NumberBaseUtils.convertToDecimal(valueList[3], 16)) + checksumSeedA) % 7
					+ (Integer.valueOf(NumberBaseUtils.convertToDecimal(valueList[9], 16)) + checksumSeedB) % 2
					+ (Integer.valueOf(NumberBaseUtils.convertToDecimal(valueList[8], 16)) + 106) % 19;
			chech_sum = Integer.parseInt(NumberBaseUtils.convertToDecimal(valueList[18], 16));
			if (ce_data != chech_sum) {
				// Marks the rejected frame for the hidden debug toast.
				debugValue4 = 20;
				return;
			}
		} else {
			// Frames without the 200 marker are not checked. Instead, byte 12 between 2 and 29
			// starts the simulated-heart state once, because heartSimulated becomes -1 and this
			// block is not entered again.
			com_data = Integer.valueOf(NumberBaseUtils.convertToDecimal(valueList[12], 16));
			if (heartSimulated == 0) {
				if (com_data > 1 && com_data < 30) {
					// 状态为0且数值介于1 ~ 30 时生成随机数，状态改为-1
					Random r = new Random();
					// nextInt(100) + 40 yields a value from 40 to 139.
					randomValue = r.nextInt(100) + 40;
					heartSimulated = -1;
					this.debugValue2 = 40;
				}
			}
		}

		// Motion count is the four bytes 6 to 9 read as one number. Example: "00 00 01 2C" joins
		// to "0000012C", which is 300.
		mMotionCount = valueList[6] + valueList[7] + valueList[8] + valueList[9];
		motionCount = Integer.parseInt(NumberBaseUtils.convertToDecimal(mMotionCount, 16));
		// Byte 10 selects how distance and calories are derived below. Mode 0 also makes
		// SportTimerTask accumulate calories from speed.
		deviceMode = Integer.parseInt(NumberBaseUtils.convertToDecimal(valueList[10], 16));

		// 计算返回的设备模式
		if (deviceMode == 10) {
			// Byte 14 is the whole part and byte 15 the hundredths of stepSpeed. Example: 00 and
			// 4B give 0 + 75/100 = 0.75. With 300 steps, totalDistance is 0.75 × 300 / 1000 =
			// 0.225.
			stepSpeed = Double.parseDouble(NumberBaseUtils.convertToDecimal(valueList[14], 16))
					+ Double.parseDouble(NumberBaseUtils.convertToDecimal(valueList[15], 16)) / 100;
			totalDistance = stepSpeed * motionCount / 1000;
			// Calories are distance times byte 13. Example: 0.225 × 60 gives 13.5, shown as "13"
			// because calorieValue truncates to int.
			totalCalories = totalDistance * Double.parseDouble(NumberBaseUtils.convertToDecimal(valueList[13], 16));
			sessionDistance = Double.parseDouble(NumberBaseUtils.convertToDecimal(valueList[13], 16)) * stepSpeed
					/ 1000;
		} else if (deviceMode == 11) {
			stepSpeed = Double.parseDouble(NumberBaseUtils.convertToDecimal(valueList[14], 16))
					+ Double.parseDouble(NumberBaseUtils.convertToDecimal(valueList[15], 16)) / 100;
			totalDistance = stepSpeed * motionCount / 1000;
			// In mode 11, a zero byte 13 is replaced by 75 for both calories and sessionDistance.
			if (Integer.parseInt(NumberBaseUtils.convertToDecimal(valueList[13], 16)) == 0) {
				totalCalories = totalDistance * 75;
				sessionDistance = stepSpeed * 75 / 1000;
			} else {
				totalCalories = totalDistance * Double.parseDouble(NumberBaseUtils.convertToDecimal(valueList[13], 16));
				sessionDistance = Double.parseDouble(NumberBaseUtils.convertToDecimal(valueList[13], 16)) * stepSpeed
						/ 1000;
			}
		} else {
			// In any other mode, calories are not touched here and distance uses a fixed 0.18 per
			// step. In mode 0 the timer task then grows totalCalories.
			stepSpeed = 0.18;
			totalDistance = stepSpeed * motionCount / 1000;
		}
		calorieValue = "" + (int) totalCalories;
		String TspeedValue;
		// Bytes 2 and 3 form the current step rate. This value also gates the session clock in
		// SportTimerTask and feeds maxStepFrequency.
		stepRate = Integer.parseInt(
				NumberBaseUtils.convertToDecimal(valueList[2] + valueList[3], 16));// 当前步频
		// Speed is steps per minute times 60 times stepSpeed / 1000, capped at 20. Example: 150
		// steps/min at 0.75 gives 150 × 60 × 0.75 / 1000 = 6.75, displayed as "6.7" by the FLOOR
		// formatter.
		currentSpeed = Double
				.parseDouble(NumberBaseUtils.convertToDecimal(valueList[2] + valueList[3], 16)) * 60 * stepSpeed / 1000;
		currentSpeed = currentSpeed > 20 ? 20 : currentSpeed;
		rotateNeedle(currentSpeed);
		distanceFormat.setRoundingMode(RoundingMode.FLOOR);
		TspeedValue = distanceFormat.format(currentSpeed);

		// distanceValue is kept as the formatted string because saveRecord later parses it back
		// with Double.valueOf for the average and the uploaded mileage.
		distanceValue = AppUtils.twoDecimalFormat.format(totalDistance);
		speedText.setText(TspeedValue + "");
		setDistanceText(distanceValue);

		// 计算心率信息
		updateHeartRate(Integer.parseInt(NumberBaseUtils.convertToDecimal(valueList[11], 16)));
		// Runs after updateHeartRate because it records and buckets the heartRate just set from
		// byte 11 or the band.
		accumulateZoneTime();

		// 更新通知栏信息
		NotificationHelper.getInstance().updateContent(getString(2131493118) + TspeedValue + "\n"
				+ getString(2131493113) + distanceValue + "\n"
				+ getString(2131493122) + timeText.getText().toString());
	}

	// 上传运动结果
	double warmUpTime, hiitTime, fatBurnTime, lowZoneTime, maxZoneTime;
	/**
	 * Built only when zone tracking is on. Otherwise it keeps whatever value it had, which starts
	 * as null.
	 */
	JSONObject zoneJson;
	int averageHeart, maxHeart;
	/**
	 * 1 to 5 names the highest zone with any time, or 0 when zone tracking never turned on.
	 */
	int trainGrade;
	/**
	 * Builds and uploads the summary of the finished session. Sessions of 5 seconds or less, or
	 * with 20 counts or fewer, are dropped without upload and without the result handler, so the
	 * activity stays open.
	 */
	private void saveRecord() {
		if (sportSeconds <= 5 || motionCount <= 20) {
			return;
		}

		// Counts per minute. Example: 600 counts over 300 s gives 600 / 300 × 60 = 120.
		int mAverageSportSpeed = (int) (motionCount * 1.0f / sportSeconds * 60);
		// Distance per hour from the displayed distance string. Example: "1.50" over 600 s gives
		// 1.5 × 3600 / 600 = 9.0.
		double mAveragr_frequcence = (Double.valueOf(distanceValue) * 3600) / sportSeconds;
		averageFrequency = mAveragr_frequcence;

		try {
			if (zoneTrackingEnabled) {
				JSONObject zoneObject = new JSONObject();
				zoneObject.put("warmUp", warmUpTime);
				zoneObject.put("hiit", hiitTime);
				zoneObject.put("have", fatBurnTime);
				zoneObject.put("no", lowZoneTime);
				zoneObject.put("max", maxZoneTime);
				zoneJson = zoneObject;
				double levelFactor = 0;
				// trainPressure is the fat-burn zone's share of all zone time in percent. Example:
				// 120 s of 400 s gives 30.0. With no zone time, trainPressure keeps its previous
				// value.
				if ((warmUpTime + hiitTime + fatBurnTime + lowZoneTime + maxZoneTime) > 0) {
					// 训练压力百分比，脂肪燃烧心率占比
					trainPressure = (fatBurnTime * 1.0 / (warmUpTime + hiitTime + fatBurnTime + lowZoneTime + maxZoneTime))
							* 100;
				}
				// The grade follows the highest zone with non-zero time, checked from the top zone
				// down, and each grade adds its own factor to sportLevel.
				if (maxZoneTime != 0) {
					trainGrade = 5;
					levelFactor = 0.4d;
				} else if (lowZoneTime != 0) {
					trainGrade = 4;
					levelFactor = 0.36000000000000004d;
				} else if (fatBurnTime != 0) {
					trainGrade = 3;
					levelFactor = 0.32000000000000006d;
				} else if (hiitTime != 0) {
					trainGrade = 2;
					levelFactor = 0.27999999999999997d;
				} else {
					trainGrade = 1;
					levelFactor = 0.16000000000000003d;
				}
				sportLevel = (SportDataUploader.calcMileage(sportSeconds, "3", 0.3)
						+ SportDataUploader.calcCalorie(mAverageSportSpeed, "3", 0.3) + levelFactor) * 5;
			} else {
				// Without zone tracking, sportLevel uses 0.6/0.4 weights and no level factor, and
				// the same value is reported as trainPressure.
				sportLevel = (SportDataUploader.calcMileage(sportSeconds, "3", 0.6)
						+ SportDataUploader.calcCalorie(mAverageSportSpeed, "3", 0.4)) * 5;
				trainPressure = sportLevel;
				trainGrade = 0;
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}

		// sampleLogText is appended to, not replaced, and is only cleared when a session starts
		// from the start button. Lines are joined with "\n", with none after the last.
		if (zoneTrackingEnabled) {
			summaryText = SportDataUploader.buildParamJson(sessionDistance, stepSpeed, 3, 0, 0);
			for (int i = 0; i < sampleLog.size(); i++) {
				if (i == sampleLog.size() - 1) {
					sampleLogText += sampleLog.get(i);
				} else {
					sampleLogText += sampleLog.get(i) + "\n";
				}
			}
		} else {
			summaryText = SportDataUploader.buildParamJson(sessionDistance, stepSpeed, 0, 0, 0);
			// Without zone tracking, the last field of every sample line is dropped.
			for (int i = 0; i < sampleLog.size(); i++) {
				String record = sampleLog.get(i);
				if (i == sampleLog.size() - 1) {
					sampleLogText += record.substring(0, record.lastIndexOf(','));
				} else {
					sampleLogText += record.substring(0, record.lastIndexOf(',')) + "\n";
				}
			}
		}

		// Start and end times are sent in Unix seconds. startTimeMillis is divided by 1000 to
		// match getCurrentUnixSeconds.
		DetailSportBean mDetailSportBean = new DetailSportBean(1,
				"3",
				getResources().getString(2131493570), motionCount, averageFrequency,
				sportSeconds, mAverageSportSpeed, maxStepFrequency, sampleLogText,
				averageHeart, maxHeart, zoneJson, Double.parseDouble(distanceValue),
				totalCalories, trainPressure, trainGrade, sportLevel, 0, 0, startTimeMillis / 1000,
				DateUtils.getCurrentUnixSeconds(), summaryText);
		uploadSportData(mDetailSportBean);
	}

	double averageFrequency, trainPressure, sportLevel;

	/**
	 * Sends the session to the server on a new thread so the network call stays off the UI thread.
	 * The outcome is reported only through resultHandler: 1 after a successful upload, 0 after any
	 * failure.
	 */
	public void uploadSportData(final DetailSportBean bean) {
		new Thread(new Runnable() {

			@Override
			public void run() {
				JSONObject motionDataJson = new JSONObject();
				try {
					motionDataJson.put("accountId", SettingsStore.getInstance().getAccountId());
					motionDataJson.put("plat", bean.getPlat());
					motionDataJson.put("equipType", bean.getEquipType());
					motionDataJson.put("deviceName", bean.getDeviceName());
					motionDataJson.put("motionCount", bean.getMotionCount());
					motionDataJson.put("averageSpeed", bean.getAverageSpeed());
					motionDataJson.put("sumDuration", bean.getSumDuration());
					motionDataJson.put("averageFrequency", bean.getAverageFrequency());
					motionDataJson.put("maxFrequency", bean.getMaxFrequency());
					String sportSample = bean.getRecordDataFileUri();
					String head = bean.getHead();
					// The uploaded sample text is the bean's head line, a newline, then the sample
					// lines.
					motionDataJson.put("recordDataFileUri", head + "\n" + sportSample);
					motionDataJson.put("averageHeart", bean.getAverageHeart());
					motionDataJson.put("maxHeart", bean.getMaxHeart());
					motionDataJson.put("heartParam", bean.getHeartParam());
					motionDataJson.put("sumMileage", bean.getSumMileage());
					motionDataJson.put("sumCalorie", bean.getSumCalorie());
					motionDataJson.put("trainPressure", bean.getTrainPressure());
					motionDataJson.put("trainGrade", bean.getTrainGrade());
					motionDataJson.put("sportLevel", bean.getSportLevel());
					motionDataJson.put("averagePull", bean.getAveragePull());
					motionDataJson.put("maxpull", bean.getMaxpull());
					motionDataJson.put("startDate", bean.getStartDate());
					motionDataJson.put("endDate", bean.getEndDate());
					motionDataJson.put("nickName", SettingsStore.getInstance().getNickname());
					motionDataJson.put("imgUrl", AvatarUtils.getAvatarUrl());
					shareContent = "我正在使用【" + getResources().getString(2131493540)
							+ "】：本次运动了" + bean.getMotionCount() + "圈，用时"
							+ DateUtils.formatDurationChinese(bean.getSumDuration()) + "，总共消耗了"
							+ AppUtils.oneDecimalFormat.format(bean.getSumCalorie()) + "大卡";
					// This reads the bean's count, not the activity's motionCount.
					if (bean.getMotionCount() >= 500) {
						// oneKeySend is only ever set to true in this activity and is forwarded to
						// the detail page.
						oneKeySend = true;
					}
					DebugLog.log("@@@@@@@@@3333333   " + motionDataJson);
					// putJson returns the response body or null. A null body, a non-zero rCode and
					// any exception all follow the same path: the JSON is stored through
					// setDetailSportData and message 0 closes the screen.
					String uploadResult = ApiClient
							.putJson(ApiUrls.MOTION_DATA_URL, motionDataJson);
					DebugLog.log("@@@@@@@@@   " + uploadResult);
					if (uploadResult != null) {
						JSONObject json = new JSONObject(uploadResult);
						int resultCode = json.optInt("rCode");
						if (resultCode == 0) {
							// The share URL from the response is read by message 1 when it opens
							// the detail page.
							shareUrl = json.optString("url");
							resultHandler.sendEmptyMessage(1);
						} else {// 上传失败，保存运动数据
							resultHandler.sendEmptyMessage(0);
							SettingsStore.getInstance().setDetailSportData(
									motionDataJson.toString());
						}
					} else {
						resultHandler.sendEmptyMessage(0);
						SettingsStore.getInstance().setDetailSportData(motionDataJson.toString());
					}
				} catch (Exception e) {
					resultHandler.sendEmptyMessage(0);
					SettingsStore.getInstance().setDetailSportData(motionDataJson.toString());
				}
			}
		}).start();
	}

	/**
	 * Created with the no-argument Handler constructor, so it runs on the thread that builds the
	 * activity. That lets the upload thread trigger finish and startActivity safely. Message 0
	 * only closes the screen; message 1 opens DetailWebSportActivity with the share text and URL
	 * first.
	 */
	Handler resultHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
				case 0:
					finish();
					break;
				case 1:
					startActivity(new Intent(TreadmillMecBleActivity.this,
							DetailWebSportActivity.class)
							.putExtra("title",
									getResources().getString(
											2131493538))
							.putExtra("content", shareContent).putExtra("oneKeySend", oneKeySend)
							.putExtra("url", shareUrl));
					finish();
					break;
				default:
					break;
			}
		}
	};
	String shareContent = "", shareUrl = "";

	/**
	 * Maps speed onto a 30-unit dial: angle = speed / 30 × 360, truncated. Example: 6.75 gives 81
	 * degrees. Speeds of 30 or more pin the needle at 359.
	 */
	private void rotateNeedle(Double speed) {
		if (speed >= 30) {
			targetAngle = 359;
		} else {
			targetAngle = (int) (speed * 1.0 / 30 * 360);
		}
		// The pivot is the centre of the needle view, and setFillAfter keeps the final angle after
		// the 150 ms animation ends.
		RotateAnimation rotate = new RotateAnimation(currentAngle, targetAngle, Animation.RELATIVE_TO_SELF,
				0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
		rotate.setDuration(150);
		rotate.setFillAfter(true);
		needleImage.startAnimation(rotate);
		currentAngle = targetAngle;
	}

	private void initViews() {
		startButtonText = (TextView) findViewById(R.id.start_tv);
		statusText = (TextView) findViewById(R.id.statusText);
		findViewById(R.id.navigation_image).setOnClickListener(this);
		findViewById(R.id.live_image).setOnClickListener(this);
		findViewById(R.id.back_image).setOnClickListener(this);
		bluetoothIcon = (ImageView) findViewById(R.id.blueTooth_imge);
		navigationButton = (ImageView) findViewById(R.id.navigation_image);
		bluetoothIcon.setOnClickListener(this);
		speedText = (TextView) findViewById(R.id.speed);
		timeText = (TextView) findViewById(R.id.time);
		distanceText = (TextView) findViewById(R.id.distance);
		calorieText = (TextView) findViewById(R.id.consum);
		heartRateText = (TextView) findViewById(R.id.heat_rate_text);
		startButtonText.setOnClickListener(this);
		digitalTypeface = Typeface.createFromAsset(getAssets(), "fonts/BAHNSCHRIFT.TTF");
		needleImage = (ImageView) findViewById(R.id.needle);
		speedText.setTypeface(digitalTypeface);
		timeText.setTypeface(digitalTypeface);
		distanceText.setTypeface(digitalTypeface);
		calorieText.setTypeface(digitalTypeface);
		heartRateText.setTypeface(digitalTypeface);
		setTimeText("00:00");
		setCalorieText("0");
		setDistanceText("0.00");
		setHeartText("-");
		LinearLayout wlayout = (LinearLayout) findViewById(R.id.caleri_layout);
		LinearLayout wlayout1 = (LinearLayout) findViewById(R.id.speed_layout);
		LinearLayout wlayout2 = (LinearLayout) findViewById(R.id.time_layout);
		LinearLayout wlayout3 = (LinearLayout) findViewById(R.id.distance_layout);

		// Tile size comes from the screen height, not its width. Example: 1080 px height minus 40
		// dp (120 px at density 3) gives width 480 and height 480 / 8 × 7 = 420.
		int width = (AppUtils.getScreenHeight(this) - DensityUtil.dpToPx(TreadmillMecBleActivity.this, 40)) / 2;
		int height = width / 8 * 7;

		ViewGroup.LayoutParams layoutParams = wlayout.getLayoutParams();
		// Each layout gets the value named width as its height and the value named height as its
		// width, so a tile is 480 high by 420 wide in the example.
		layoutParams.height = width;
		layoutParams.width = height;
		wlayout.setLayoutParams(layoutParams);

		ViewGroup.LayoutParams layoutParams1 = wlayout1.getLayoutParams();
		layoutParams1.height = width;
		layoutParams1.width = height;
		wlayout1.setLayoutParams(layoutParams1);

		ViewGroup.LayoutParams layoutParams2 = wlayout2.getLayoutParams();
		layoutParams2.height = width;
		layoutParams2.width = height;
		wlayout2.setLayoutParams(layoutParams2);

		ViewGroup.LayoutParams layoutParams3 = wlayout3.getLayoutParams();
		layoutParams3.height = width;
		layoutParams3.width = height;
		wlayout3.setLayoutParams(layoutParams3);

		// 2 秒内连续点击 5 次显示调试数据
		speedText.setOnClickListener(new View.OnClickListener() {
			// Holds the last five click times, oldest first.
			long[] mHits = new long[5];

			@Override
			public void onClick(View v) {
				// Shifts the history left by one, dropping the oldest time, then stores the newest
				// time in the last slot.
				System.arraycopy(mHits, 1, mHits, 0, mHits.length - 1);
				mHits[mHits.length - 1] = SystemClock.uptimeMillis();
				// If the oldest of the last five clicks is within 2000 ms of now, all five came
				// inside that window.
				if (mHits[0] >= (SystemClock.uptimeMillis() - 2000)) {
					Toast.makeText(
							TreadmillMecBleActivity.this,
							debugValue4 + "   " + debugValue3 + "    " + debugValue2 + "   "
									+ debugValue1, Toast.LENGTH_SHORT).show();
				}
			}
		});
	}

	/**
	 * Values shown by the hidden debug toast. dataProcess sets debugValue4 to 20 on a rejected
	 * frame and debugValue2 to 40 when the random value is drawn.
	 */
	int debugValue4, debugValue3, debugValue2, debugValue1;

	/**
	 * Runs on the Timer thread every second but does all its work through runOnUiThread. This
	 * keeps its reads and writes of the shared session fields on the main thread alongside the
	 * receivers.
	 */
	private class SportTimerTask extends TimerTask {
		@Override
		public void run() {
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					// The clock only advances while the last frame reported a non-zero step rate,
					// so a paused belt does not add session time.
					if (stepRate != 0) {
						sportSeconds++;
					}
					if (deviceMode == 0) {
						// In mode 0 calories grow by speed × 70.3 per hour, spread per second.
						// Example: 6.0 gives 6.0 × 70.3 / 3600 ≈ 0.117 per tick.
						totalCalories = totalCalories + (currentSpeed * 70.3) / (60 * 60);
						calorieValue = AppUtils.wholeNumberFormat.format(totalCalories);
					}
					setCalorieText(calorieValue);
					setTimeText(AppUtils.padLong(sportSeconds / 60) + ":"
							+ AppUtils.padInt(sportSeconds % 60));
					if (randomValue == -1) {
						if (sportSeconds == randomValue) {
							unConnectDevice();
						}
					}
				}
			});
		}
	};

	/**
	 * Keys of the per-service and per-characteristic name/UUID maps built during discovery.
	 */
	private final String nameKey = "NAME", uuidKey = "UUID";

	/**
	 * Walks every discovered service and characteristic of the treadmill and remembers the ones
	 * this screen uses. A null list returns at once and leaves the earlier characteristics in
	 * place.
	 */
	@SuppressLint("NewApi")
	@TargetApi(18)
	private void displayGattServices(List<BluetoothGattService> gattServices) {
		if (gattServices == null)
			return;
		String uuid;
		String unknownServiceString = getResources().getString(2131493630);
		String unknownCharaString = getResources().getString(2131493628);
		ArrayList<HashMap<String, String>> gattServiceData = new ArrayList<HashMap<String, String>>();
		ArrayList<ArrayList<HashMap<String, String>>> gattCharacteristicData = new ArrayList<ArrayList<HashMap<String, String>>>();
		// Replaced on each discovery, so it only reflects the latest service list.
		serviceCharacteristics = new ArrayList<ArrayList<BluetoothGattCharacteristic>>();
		for (BluetoothGattService gattService : gattServices) {
			HashMap<String, String> currentServiceData = new HashMap<String, String>();
			uuid = gattService.getUuid().toString();
			currentServiceData.put(nameKey, BicycleUuidNames.lookup(uuid, unknownServiceString));
			currentServiceData.put(uuidKey, uuid);
			gattServiceData.add(currentServiceData);
			ArrayList<HashMap<String, String>> gattCharacteristicGroupData = new ArrayList<HashMap<String, String>>();
			List<BluetoothGattCharacteristic> gattCharacteristics = gattService
					.getCharacteristics();
			ArrayList<BluetoothGattCharacteristic> charas = new ArrayList<BluetoothGattCharacteristic>();
			for (BluetoothGattCharacteristic gattCharacteristic : gattCharacteristics) {
				charas.add(gattCharacteristic);
				HashMap<String, String> currentCharaData = new HashMap<String, String>();
				uuid = gattCharacteristic.getUuid().toString();
				currentCharaData.put(nameKey,
						BicycleUuidNames.lookup(uuid, unknownCharaString));
				currentCharaData.put(uuidKey, uuid);
				gattCharacteristicGroupData.add(currentCharaData);
				int mCharacteristicProperties = gattCharacteristic.getProperties();
				// A characteristic is taken for notifications only if it has the NOTIFY property
				// and its UUID matches either known notify UUID, compared case-insensitively. If
				// several match, the last one seen wins and each gets notifications enabled.
				if ((mCharacteristicProperties & BluetoothGattCharacteristic.PROPERTY_NOTIFY) > 0) {
					if ((gattCharacteristic.getUuid().toString()
							.compareToIgnoreCase(BicycleUuidNames.NOTIFY_UUID) == 0)
							|| (gattCharacteristic.getUuid().toString()
									.compareToIgnoreCase(BicycleUuidNames.NOTIFY_UUID_ALT) == 0)) {
						notifyCharacteristic = gattCharacteristic;
						bicycleService.setNotification(gattCharacteristic, true);
					}
				}
				// Either write property qualifies. The last matching characteristic becomes the
				// target of sendCommand.
				if (((mCharacteristicProperties & BluetoothGattCharacteristic.PROPERTY_WRITE) > 0)
						|| ((mCharacteristicProperties & BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE) > 0)) {
					if ((gattCharacteristic.getUuid().toString()
							.compareToIgnoreCase(BicycleUuidNames.WRITE_UUID) == 0)
							|| (gattCharacteristic.getUuid().toString()
									.compareToIgnoreCase(BicycleUuidNames.WRITE_UUID_ALT) == 0)) {
						writeCharacteristic = gattCharacteristic;
					}
				}
			}
			serviceCharacteristics.add(charas);
			gattCharacteristicData.add(gattCharacteristicGroupData);
		}
	}

	/**
	 * Returns true only if every character is 0-9, a-f or A-F. An empty string returns true.
	 */
	public boolean is_hex_char(String uuid) {
		boolean result = true;
		for (int i = 0; i < uuid.length(); i++) {
			char c = uuid.charAt(i);
			if (((c >= '0') && (c <= '9')) || ((c >= 'a') && (c <= 'f'))
					|| ((('A' <= c) && (c <= 'F')))) {
			} else {
				return false;
			}
		}
		return result;
	}

	/********* 配置状态 ***********/
	public boolean connected = false;// 判断蓝牙是否连接
	/**
	 * One inner list per discovered service, in discovery order, filled by displayGattServices.
	 */
	private ArrayList<ArrayList<BluetoothGattCharacteristic>> serviceCharacteristics = new ArrayList<ArrayList<BluetoothGattCharacteristic>>();
	final String heartCommandCode = "04";
	/**
	 * Commands are two-digit hex bytes separated by single spaces, as expected by sendCommand.
	 */
	public final String initCommand = "A5 55 01 5A";
	/**
	 * Besides being sent, this text is searched for in incoming frames to recognise the device's
	 * stop acknowledgement.
	 */
	public final String stopCommand = "15 55 03 55";
	String defaultCommand = "00";
	String pendingText = "";
	/**
	 * 0 when idle and 1 during a session. Only at 1 are data frames decoded.
	 */
	int sportState = 0;
	/**
	 * When true, sendCommand writes the string's own bytes instead of parsing hex pairs.
	 */
	boolean rawMode = false;
	/*********** 配置状态 end ****/

	/**
	 * 发送以空格分隔的十六进制指令
	 * 
	 * @param command
	 */
	public void sendCommand(String command) {

		// Nothing is sent while disconnected, and then waitingForAck is not set either.
		if (connected) {
			if (writeCharacteristic != null) {
				byte[] value;
				if (command.length() == 0)
					return;
				if (rawMode == false) {
					// Byte count is length / 3 rounded up. Example: "A5 55 01 5A" has 11
					// characters, so 11 / 3 = 3, plus 1 for the remainder, gives 4 bytes.
					int data_byte_no = command.length() / 3;
					if (command.length() % 3 != 0) {
						data_byte_no += 1;
					}
					value = new byte[data_byte_no];
					int tx_lenght = 0;
					// Reads two characters at each step of 3, so the single separating space is
					// skipped. A shorter last piece is cut at the string end.
					for (int i = 0; i < command.length(); i = i + 3) {
						int up_limit = i + 2;
						if (up_limit > command.length())
							up_limit = command.length();
						String sub = command.substring(i, up_limit);
						if (is_hex_char(sub)) {
						} else {
							// One non-hex piece aborts the whole command with nothing written and
							// no retry.
							return;
						}
						if (tx_lenght < data_byte_no) {
							value[tx_lenght] = (byte) Integer.parseInt(sub, 16);
							tx_lenght++;
						} else {
							break;
						}
					}
					if (writeCharacteristic != null) {
						if (bicycleService != null) {
							// On a false result the same command is re-posted to handler after 100
							// ms and goes through this method again, including the connection
							// check.
							boolean status = bicycleService.writeCharacteristicWithResult(
									writeCharacteristic, value, "");
							// A failed write is retried 100 ms later through handler, with no
							// limit and without blocking the calling thread.
							if (!status) {
								// 发送失败 重试
								final String retryCommand = command;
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
					value = new byte[command.length()];
					byte rawBytes[] = command.getBytes();
					bicycleService.writeCharacteristic(writeCharacteristic, rawBytes);
				}
			}

			// Any sent command containing the stop text, including each retry, puts dataProcess
			// into its stop-acknowledgement handshake.
			if (command.contains(stopCommand)) {// 如果是停止命令
				waitingForAck = true;// 告知，正在停止运动中
			}
		}

	}

	/**
	 * Set when a stop command is sent and cleared in dataProcess by an echoed stop frame or a
	 * count under 100.
	 */
	boolean waitingForAck = false;

	private BluetoothGattCharacteristic notifyCharacteristic;
	private BluetoothGattCharacteristic writeCharacteristic;
	/**
	 * 0 until dataProcess draws randomValue, then -1. While it is non-zero, the Bluetooth icon no
	 * longer calls connectDevice.
	 */
	int heartSimulated = 0;
	int randomValue = 0;
	/* 设备模式 */
	int deviceMode = 0;

	/**
	 * Actions broadcast by BicycleBluetoothService. The receiver below handles exactly these four.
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
	 * Runs on the main thread and drives connection state. A connect sends a stop command; a
	 * disconnect ends any session through stopSport and asks the adapter to turn on again if it is
	 * off.
	 */
	private BroadcastReceiver mGattUpdateReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();
			if ("com.ant.bluetooth.bicycle.ACTION_GATT_CONNECTED".equals(action)) {
				connected = true;
				bluetoothIcon.setImageResource(2131165412);
				statusText.setText("");
				sendCommand(stopCommand);
			} else if ("com.ant.bluetooth.bicycle.ACTION_GATT_DISCONNECTED".equals(action)) {
				connected = false;
				statusText.setText(getResources().getString(2131492930));
				bluetoothIcon.setImageResource(2131165420);
				// stopSport also runs when no session is active. saveRecord then returns early
				// because the counters are zero.
				stopSport();
				try {
					BluetoothManager bluetoothManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
					bluetoothAdapter = bluetoothManager.getAdapter();
					if (!bluetoothAdapter.isEnabled()) {
						bluetoothAdapter.enable();
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			} else if ("com.ant.bluetooth.bicycle.ACTION_GATT_SERVICES_DISCOVERED".equals(action)) {
				try {
					// A null service or any exception during discovery handling is printed and
					// ignored.
					displayGattServices(bicycleService.getServices());
				} catch (Exception e) {
					e.printStackTrace();
				}

			} else if ("com.ant.bluetooth.bicycle.ACTION_DATA_AVAILABLE".equals(action)) {
				// Any data broadcast marks the treadmill as connected, even while idle. Frames are
				// decoded only during a session.
				connected = true;
				if (sportState == 1) {
					dataProcess(intent);
				}
			}
		}
	};
	private ServiceConnection bicycleServiceConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName componentname, IBinder ibinder) {
			bicycleService = ((BicycleBluetoothService.BicycleBinder) ibinder).getService();
			bicycleService.initialize();
			// Connects as soon as the service is bound, using the address read in initBicycleBle.
			bicycleService.connect(bicycleAddress);
		}

		@Override
		public void onServiceDisconnected(ComponentName componentname) {
			bicycleService = null;
		}
	};
	public static HeartBluetoothService heartService;

	/**
	 * Clears the notification content, but only when the float-ball setting is on, which is also
	 * the only case where beginSportRecord shows it.
	 */
	private void resetSession() {
		if (SettingsStore.getInstance().isFloatBallStatus()) {
			NotificationHelper.getInstance().hide();
			NotificationHelper.getInstance().updateContent("");
		}
	}
	/**
	 * All steps share one try, so an exception in an earlier step skips the later ones, including
	 * clearing the static service reference.
	 */
	public void destroyBicycleService() {
		try {
			unConnectDevice();
			unregisterReceiver(mGattUpdateReceiver);
			unbindService(bicycleServiceConnection);
			bicycleService = null;
			bicycleAddress = null;
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	// 设置需要连接的设备地址
	public String bicycleAddress;
	public Handler handler;

	/**
	 * Must run before initHeartBLE, because it creates handler, which the heart polling is posted
	 * on.
	 */
	private void initBicycleBle() {
		bicycleAddress = SettingsStore.getInstance().getTreadmillBleAdress();
		// getTreadmillBleAdress must return a colon-separated address with at least six parts. A
		// null or shorter value throws here, before the try block.
		checksumSeedA = Integer.parseInt(
				NumberBaseUtils.convertToDecimal(bicycleAddress.split(":")[4], 16));
		checksumSeedB = Integer.parseInt(
				NumberBaseUtils.convertToDecimal(bicycleAddress.split(":")[5], 16));
		try {
			// Without BLE support the method returns before creating handler or registering the
			// receiver. Later polling and unregister calls then fail quietly or are skipped.
			if (!getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
				Toast.makeText(this, 2131492941, Toast.LENGTH_SHORT).show();
				return;
			}
			BluetoothAdapter.getDefaultAdapter().enable();
			Intent bleService = new Intent(this, BicycleBluetoothService.class);
			bindService(bleService, bicycleServiceConnection, BIND_AUTO_CREATE);
			handler = new Handler();
			// Starts RSSI polling 200 ms after binding. The runnable keeps re-posting itself until
			// onDestroy removes it.
			handler.postDelayed(pollBicycleRunnable, 200);
			registerReceiver(mGattUpdateReceiver, makeGattUpdateIntentFilter());
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	/**
	 * Reads the treadmill's RSSI every 200 ms while the service is bound and keeps rescheduling
	 * even while it is null.
	 */
	Runnable pollBicycleRunnable = new Runnable() {
		@Override
		public void run() {
			if (bicycleService != null) {
				bicycleService.readRssi();
			}
			handler.postDelayed(this, 200);
		}
	};

	private ServiceConnection heartServiceConnection = new ServiceConnection() {

		@Override
		public void onServiceConnected(ComponentName componentname, IBinder ibinder) {
			heartService = ((HeartBluetoothService.HeartBinder) ibinder).getService();
			heartService.initialize();
			// Connects immediately only when an address was loaded. An empty string is still
			// passed on.
			if (heartDeviceAddress != null) {
				heartService.connect(heartDeviceAddress);
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName componentname) {
			heartService = null;
		}
	};
	/**
	 * As with the treadmill, one try covers every step, so an earlier failure leaves later cleanup
	 * undone.
	 */
	public void destoryHeartBlueToothService() {
		try {
			unConnectHeartDevice();
			unregisterReceiver(heartReceiver);
			unbindService(heartServiceConnection);
			heartService = null;
			heartDeviceAddress = null;
		} catch (Exception e) {
			e.printStackTrace();
		}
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
	 * Tracks the band's connection and stores the latest band reading in heartBandRate, which
	 * updateHeartRate uses on the next treadmill frame.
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
				// The extra is trimmed and parsed as a decimal integer. A missing extra or
				// non-numeric text throws inside the receiver.
				String realTimeValueString = intent.getStringExtra("com.bluetooth.yej.heart.EXTRA_DATA")
						.trim();
				// 开始计算心率信息
				heartBandRate = Integer.parseInt(realTimeValueString);
			}
		}
	};
	public String heartDeviceAddress = "";

	/**
	 * Reads the saved band address, binds the heart service and registers its receiver.
	 */
	private void initHeartBLE() {
		heartDeviceAddress = SettingsStore.getInstance().getHeartBleAdress();
		Intent bleService = new Intent(this, HeartBluetoothService.class);
		bindService(bleService, heartServiceConnection, BIND_AUTO_CREATE);
		// Heart RSSI polling is only scheduled when initBicycleBle has already created handler.
		if (handler != null) {
			handler.postDelayed(pollHeartRunnable, 200);
		}
		registerReceiver(heartReceiver, heartIntentFilter());
	}
	/**
	 * heartBandRate is the band's last reading. heartRate is the value in use, -1 until the first
	 * frame.
	 */
	int heartBandRate = 0,heartRate=-1;
	int spareCounter = 0;
	/**
	 * A heartService that is still unbound makes connect throw, and the exception is only printed.
	 */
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
	 * Same selection as displayGattServices for the heart band, with one notify and one write
	 * UUID.
	 */
	@SuppressLint("NewApi")
	@TargetApi(18)
	private void displayHeartGattServices(List<BluetoothGattService> gattServices) {

		if (gattServices == null)
			return;

		String uuid;
		String unknownServiceString = getResources().getString(2131493630);
		String unknownCharaString = getResources().getString(2131493628);
		ArrayList<HashMap<String, String>> gattServiceData = new ArrayList<HashMap<String, String>>();
		ArrayList<ArrayList<HashMap<String, String>>> gattCharacteristicData = new ArrayList<ArrayList<HashMap<String, String>>>();
		heartCharacteristics = new ArrayList<ArrayList<BluetoothGattCharacteristic>>();

		// Loops through available GATT Services.
		for (BluetoothGattService gattService : gattServices) {
			HashMap<String, String> currentServiceData = new HashMap<String, String>();
			uuid = gattService.getUuid().toString();
			currentServiceData.put(nameKey, HeartGattUuids.lookup(uuid, unknownServiceString));
			currentServiceData.put(uuidKey, uuid);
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
				currentCharaData.put(nameKey,
						HeartGattUuids.lookup(uuid, unknownCharaString));
				currentCharaData.put(uuidKey, uuid);
				gattCharacteristicGroupData.add(currentCharaData);

				int mCharacteristicProperties = gattCharacteristic.getProperties();

				if ((mCharacteristicProperties & BluetoothGattCharacteristic.PROPERTY_NOTIFY) > 0) {
					if ((gattCharacteristic.getUuid().toString()
							.compareToIgnoreCase(HeartGattUuids.NOTIFY_UUID) == 0)) {
						heartNotifyCharacteristic = gattCharacteristic;
						heartService.setNotification(gattCharacteristic, true);
					}
				}
				if (((mCharacteristicProperties & BluetoothGattCharacteristic.PROPERTY_WRITE) > 0)
						|| ((mCharacteristicProperties & BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE) > 0)) {
					if ((gattCharacteristic.getUuid().toString()
							.compareToIgnoreCase(HeartGattUuids.WRITE_UUID) == 0)) {
						heartWriteCharacteristic = gattCharacteristic;
					}
				}

			}
			heartCharacteristics.add(charas);
			gattCharacteristicData.add(gattCharacteristicGroupData);
		}
	}

	private ArrayList<ArrayList<BluetoothGattCharacteristic>> heartCharacteristics = new ArrayList<ArrayList<BluetoothGattCharacteristic>>();
	private BluetoothGattCharacteristic heartWriteCharacteristic;
	private BluetoothGattCharacteristic heartNotifyCharacteristic;
	/**
	 * Set by heart broadcasts. updateHeartRate prefers the band only while this is true.
	 */
	public boolean heartConnected = false;

	// 用来轮询查询心率信息
	Runnable pollHeartRunnable = new Runnable() {

		@Override
		public void run() {
			// Reads the band's RSSI every 200 ms whenever the service is bound.
			if (heartService != null) {
				heartService.readRssi();
			}
			handler.postDelayed(this, 200);
		}
	};
	/**
	 * Wall-clock start of the session in milliseconds, used for elapsed time in sample lines and
	 * as the uploaded start date.
	 */
	long startTimeMillis = 0;

	/**
	 * Sets up the window, views and both Bluetooth links. requestWindowFeature has to come before
	 * setContentView, and initViews must run before the BLE setup because the receivers write to
	 * the views.
	 */
	@Override
	public void onCreate(@Nullable Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON,
				WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		setContentView(2131361857);
		AppUtils.hideNavigationBar(this);
		// The zone limit comes from AvatarUtils.getAvatarSize and replaces the default of 160
		// before any frame arrives.
		heartRateLimit = AvatarUtils.getAvatarSize();
		sportHelper = new SportDataDao();
		initViews();
		initBicycleBle();
		initHeartBLE();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		if (handler != null) {
			handler.removeCallbacks(pollBicycleRunnable);
			handler.removeCallbacks(pollHeartRunnable);
		}
		// Ends any session, which may start an upload, before unbinding both services.
		stopSport();
		destroyBicycleService();
		destoryHeartBlueToothService();
	}

	@Override
	public void onPause() {
		super.onPause();
	}

	@Override
	public void onResume() {
		super.onResume();
		if (sportState == 1) {
			startButtonText.setText(getResources().getString(2131492946));
			// A running session re-shows the notification only if it was already showing. An idle
			// screen clears it.
			if (NotificationHelper.getInstance().showing) {
				beginSportRecord();
			}
		} else {
			startButtonText.setText(getResources().getString(2131492974));
			resetSession();
		}
	}

	public void setDistanceText(String value) {
		SpannableString mSpannableString = new SpannableString(value + "km");
		mSpannableString.setSpan(new AbsoluteSizeSpan(25, true), 0, mSpannableString.length() - 2,
				Spannable.SPAN_INCLUSIVE_INCLUSIVE);
		mSpannableString.setSpan(new AbsoluteSizeSpan(15, true),
				mSpannableString.length() - 2, mSpannableString.length(),
				Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
		distanceText.setText(value);
	}

	public void setCalorieText(String value) {
		SpannableString mSpannableString = new SpannableString(value + "kcal");
		mSpannableString.setSpan(new AbsoluteSizeSpan(25, true), 0, mSpannableString.length() - 4,
				Spannable.SPAN_INCLUSIVE_INCLUSIVE);
		mSpannableString.setSpan(new AbsoluteSizeSpan(15, true),
				mSpannableString.length() - 4, mSpannableString.length(),
				Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
		calorieText.setText(value);
	}

	public void setHeartText(String value) {
		SpannableString mSpannableString = new SpannableString(value + "bpm");
		mSpannableString.setSpan(new AbsoluteSizeSpan(25, true), 0, mSpannableString.length() - 3,
				Spannable.SPAN_INCLUSIVE_INCLUSIVE);
		mSpannableString.setSpan(new AbsoluteSizeSpan(15, true),
				mSpannableString.length() - 3, mSpannableString.length(),
				Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
		heartRateText.setText(value);
	}

	/**
	 * Receives the "mm:ss" text built by SportTimerTask or the "00:00" reset value.
	 */
	public void setTimeText(String value) {
		SpannableString mSpannableString = new SpannableString(value);
		mSpannableString.setSpan(new AbsoluteSizeSpan(25, true), 0, mSpannableString.length(),
				Spannable.SPAN_INCLUSIVE_INCLUSIVE);
		timeText.setText(value);
	}

	/**
	 * Picks the heart rate to show. With a connected band giving a non-zero reading, the
	 * isShowHeartLevel setting chooses band or treadmill. A connected band reading 0 shows 0. With
	 * no band, the treadmill's byte 11 is used.
	 */
	public void updateHeartRate(int treadmillRate) {
		if (heartBandRate != 0 && heartConnected) {
			if (SettingsStore.getInstance().isShowHeartLevel()) {
				heartRate = heartBandRate;
			} else {
				heartRate = treadmillRate;
			}

		} else if (heartConnected) {
			heartRate = heartBandRate;
		} else {
			heartRate = treadmillRate;
		}
		setHeartText(heartRate + "");
	}

	/**
	 * Confirms leaving during a session. Confirming stops and saves the session, clears the
	 * notification and finishes.
	 */
	public void showExitDialog() {
		AlertDialogHelper alertDialogHelper = new AlertDialogHelper(this,
				"",
				getString(2131493108),
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						stopSport();
						resetSession();
						finish();
					}
				}, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// 反射字段，更改值。
						Field field = null;
						try {
							// Looks up mShowing on the dialog's superclass and sets it to true
							// through reflection. A lookup failure is only printed.
							field = dialog.getClass().getSuperclass()
									.getDeclaredField("mShowing");
							field.setAccessible(true);
							// 将mShowing变量设为true
							field.set(dialog, true);
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				});
		alertDialogHelper.show();
	}
	/**
	 * Disconnects and closes the treadmill GATT. A null service throws and is only printed.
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
			if (heartService != null) {
				heartService.disconnect();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	/**
	 * Reconnects the treadmill only when not connected and an address is known, then always tries
	 * the band.
	 */
	public void connectDevice() {
		try {
			if (!connected) {
				if (bicycleAddress != null) {
					bicycleService.connect(bicycleAddress);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		connectHeartDevice();

	}
	/**
	 * Holds the motion count from the latest zone update.
	 */
	int lastMotionCount;

	/**
	 * Time of the previous zone update. The gap since then is credited to the current heart zone.
	 */
	long lastTickTime = 0;
	int heartSampleCount = 0;
	long heartSum = 0;

	/**
	 * Called once per decoded frame. It appends a sample line "seconds,stepRate,count,heartRate"
	 * and, with zone tracking on, updates max and average heart and adds the time since the last
	 * frame to one zone.
	 */
	public void accumulateZoneTime() {
		// Zone tracking turns on at the first heart rate above 50 and stays on for the activity's
		// lifetime.
		if(heartRate>50&&zoneTrackingEnabled==false){
			zoneTrackingEnabled = true;
		}
		if (sportSeconds > 0) {
			// Elapsed seconds since start and since the last frame. Example: frames 1500 ms apart
			// add 1.5 s to a zone.
			double allTime = (DateUtils.getCurrentMillis() - startTimeMillis) * 0.001f;
			double tempTime = (DateUtils.getCurrentMillis() - lastTickTime) * 0.001f;
			lastTickTime = DateUtils.getCurrentMillis();
			DebugLog.log("WWWWWEEEEEEEEEEEE  44444  tempAllTime: "+allTime +"   tempTime: "+tempTime+"   ");
			lastMotionCount = motionCount;
			if (stepRate > maxStepFrequency) {
				maxStepFrequency = stepRate;
			}
			sampleLog.add(
					distanceFormat.format(allTime) + "," + stepRate + "," + motionCount +","+heartRate);
			if (zoneTrackingEnabled) {
				DebugLog.log("EEEEEEEEEEEE666666  maxHeart: " + maxHeart
						+ ",实时heart：" + heartRate);
				if (heartRate > maxHeart) {
					maxHeart = heartRate;
				}
				DebugLog.log("EEEEEEEEEEEE666666  maxFrequency: "
						+ maxStepFrequency + ","
						+ (motionCount - lastMotionCount));
				// Only positive readings enter the average, so the -1 start value and 0 readings
				// are skipped.
				if (heartRate > 0) {
					heartSum += heartRate;
					heartSampleCount++;
					averageHeart = (int) (heartSum / heartSampleCount);
				}
				// Zones are the 50-60, 60-70, 70-80, 80-90 and 90-100 percent bands of
				// heartRateLimit, each with its upper edge included. Example: with limit 160, 100
				// bpm falls in (96, 112] and counts as hiitTime. Rates at or below 80, or above
				// 160, add to no zone.
				if (heartRate > heartRateLimit * 0.5
						&& heartRate <= heartRateLimit * 0.6) {
					warmUpTime += tempTime;
				} else if (heartRate > heartRateLimit * 0.6
						&& heartRate <= heartRateLimit * 0.7) {
					hiitTime += tempTime;
				} else if (heartRate > heartRateLimit * 0.7
						&& heartRate <= heartRateLimit * 0.8) {
					fatBurnTime += tempTime;
				} else if (heartRate > heartRateLimit * 0.8
						&& heartRate <= heartRateLimit * 0.9) {
					lowZoneTime += tempTime;
				} else if (heartRate > heartRateLimit * 0.9
						&& heartRate <= heartRateLimit * 1.0) {
					maxZoneTime += tempTime;
				}
			}
		}
	}
	boolean zoneTrackingEnabled = false;
	String summaryText = "";
	int maxStepFrequency,stepRate;
	String sampleLogText = "";
	/**
	 * Upper bound for the zone bands. onCreate replaces this default.
	 */
	int heartRateLimit = 160;
	/**
	 * Cumulative count from frame bytes 6 to 9, not reset by the device between sessions unless it
	 * reports so.
	 */
	int motionCount;
	/**
	 * The start button needs a connected treadmill and is debounced through ClickGuard. A fast
	 * repeat only shows a toast.
	 */
	@Override
	public void onClick(View v) {
		switch (v.getId()) {

			case R.id.back_image:
				if (sportState == 1) {
					showExitDialog();
				} else {
					finish();
				}
				break;
			case R.id.blueTooth_imge:
				// Reconnect from the icon is ignored once the simulated heart state has started.
				if(heartSimulated==0){
					connectDevice();
				}
				break;
			case R.id.live_image:
				startActivity(new Intent(this, LiveActivity.class));
				break;
			case R.id.navigation_image:
				startActivity(new Intent(this, NavigationActivity.class));
				break;
			case R.id.start_tv:
				if (!ClickGuard.isFastClick()) {
					if (connected) {// 需要连接上运动设备，才能进行运动
						if (sportState == 0) {// 当前未运动
							startButtonText.setText(getResources().getString(2131492946));
							startButtonText.setBackgroundResource(2131165314);
							sportSeconds = 0;
							sportState = 1;
							sampleLog.clear();
							sampleLogText = "";
							// The session starts by sending the stop command, so frames first pass
							// through the stop handshake before the counts are used.
							sendCommand(stopCommand);
							earphoneSportTime();// 开始计时
							beginSportRecord();// 更新通知栏
						} else {// 当前正在运动
							stopSport();
						}
					} else {
						AppUtils.showToastThrottled(getResources().getString(
								2131493578));
					}
				}else{
					AppUtils.showToastThrottled(getResources().getString(
							2131492927));
				}
				break;
			default:
				break;
		}
	}

	/**
	 * Shows the notification with zeroed speed, distance and time only when the float-ball setting
	 * is on. dataProcess later updates its content frame by frame.
	 */
	private void beginSportRecord() {// 显示通知栏信息
		if (SettingsStore.getInstance().isFloatBallStatus()) {

			NotificationHelper.getInstance().show(this);
			NotificationHelper.getInstance().updateContent(
					getString(2131493118) + "0.0" + "\n"
							+ getString(2131493113) + "0.0" + "\n"
							+ getString(2131493122) + "00:00");
		}
	}

	/**
	 * Back during a session goes through the confirm dialog, and otherwise closes the screen. The
	 * key is consumed in both cases.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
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
	 * Set on the upload thread when the uploaded count reaches 500 and forwarded to the detail
	 * page.
	 */
	boolean oneKeySend = false;
}
