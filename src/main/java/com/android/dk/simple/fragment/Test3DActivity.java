/*
 * Runs a Unity-hosted scene fed by a Bluetooth LE device reached through a bound
 * BicycleBluetoothService. onCreate binds the service and starts a 200 ms RSSI poll. onResume
 * registers a broadcast receiver that tracks connection state, picks the notify and write
 * characteristics once services are discovered, and hands incoming data text to dataProcess.
 * dataProcess splits each space-separated hex line and routes it to getBoatProData or getBleData;
 * these turn fields into speed, duration, calories and distance and send a comma-separated string
 * to the Unity object "movePlayer". The service and receiver fields are static, so every instance
 * shares them, and onDestroy tears both down.
 */
package com.android.dk.simple.fragment;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.PowerManager;

import com.android.dk.simple.ble.BicycleBluetoothService;
import com.android.dk.unity3d.UnityPlayerActivity;
import com.unity3d.player.UnityPlayer;

import gatt.BicycleUuidNames;

import java.math.RoundingMode;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Random;
import java.util.Timer;

@SuppressLint("NewApi")
public class Test3DActivity extends UnityPlayerActivity {

    /**
     * Set in onServiceConnected and cleared in DestoryBlueToothService and onServiceDisconnected.
     * Being static, it outlives any one activity, and onCreate binds again only while it is null.
     */
    public static BicycleBluetoothService bicycleService;
    /**
     * Static, so onResume can tell whether a receiver is already registered. Created by
     * RegisterBroadcastReceiver and cleared after unregistering.
     */
    private static BroadcastReceiver gattReceiver;
    /**
     * Shared across instances and used for every distance text. The type "6"/"15" branch of
     * getBleData sets its rounding mode to FLOOR, and that mode then stays for all later
     * formatting through this object.
     */
    public static DecimalFormat decimalFormat = new DecimalFormat("#####0.00");
    public static DecimalFormat integerFormat = new DecimalFormat("#####0");
    private static SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

    int heartRate;

    DecimalFormat speedFormat = new DecimalFormat("#####0.0");
    String distanceText = "0.00";
    String calorieText = "0";
    String heartRateText = "0";
    public String deviceAddress;
    public String pendingAddress = null;
    private ArrayList<ArrayList<BluetoothGattCharacteristic>> gattCharacteristicLists = new ArrayList<ArrayList<BluetoothGattCharacteristic>>();
    public boolean connected = false;
    public Handler handler = new Handler();
    private final String nameKey = "NAME";
    private final String uuidKey = "UUID";
    final String typeCode = "04";
    /**
     * Converted to bytes by sendCommand. It is also matched as a substring of received data text
     * in getBleData, which is how the stop is seen as acknowledged.
     */
    public final String startCommand = "A5 55 01 5A";
    public final String stopCommand = "15 55 03 55";
    private BluetoothGattCharacteristic writeCharacteristic;
    boolean bleTipsActive = false;
    boolean dataEnabled = false;
    boolean rawMode = false;
    /**
     * Divisor for distance, calories and speed in the type "4"/"5"/"12" branch. It starts at 2,
     * and any frame that takes one of the coded paths sets it to 1 for the rest of the activity's
     * life.
     */
    float gearRatio = 2;
    /**
     * Divisor for the raw speed figure in the same branch. It starts at 4 and is also set to 1 for
     * good by the coded paths.
     */
    float wheelFactor = 4;
    public BluetoothAdapter bluetoothAdapter;
    PowerManager.WakeLock wakeLock;
    double speed;//车速，km/h
    private int timerCount;
    private Timer timer;
    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder service) {
            // Assigns the static field before initialize, so the poll and the receiver can use the
            // service from this point on.
            bicycleService = ((BicycleBluetoothService.BicycleBinder) service).getService();
            bicycleService.initialize();

            // Connects to the remembered device address, if any.
            if (deviceAddress != null) {
                bicycleService.connect(deviceAddress);
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            bicycleService = null;
        }
    };
    private BluetoothGattCharacteristic notifyCharacteristic;
    int dataType;
    long lastTimestamp = 0;
    private String type = "1";

    /**
     * Kept across frames. When a frame is too short to carry it, the stop-resend check in
     * getBleData tests the last parsed value.
     */
    long durationValue = 0;
    long counter = 0;
    int targetValue = 0;
    int accumulatedValue = 0;
    long lastValue = 0;
    String speedText = "0.0";
    /**
     * Highest heart rate seen since durationValue last changed. getBoatProData resets it to 0 on
     * each change.
     */
    int maxValue;
    int lastCalculated;
    /**
     * Reposts itself every 200 ms. The static field is read once, so the null check and the call
     * use the same reference. onDestroy removes the callback.
     */
    final Runnable pollRunnable = new Runnable() {
        @Override
        public void run() {
            final BicycleBluetoothService service = bicycleService;
            if (service != null) {
                service.readRssi();
            }
            handler.postDelayed(this, 200);
        }
    };
    /**
     * Set by sendCommand when it sends the stop command while connected. getBleData clears it once
     * the stop is echoed back or durationValue drops below 100.
     */
    boolean awaitingStop = false;

    /**
     * One-shot latch: 0 until the first qualifying frame in getBleData, then -1, so targetValue is
     * drawn only once.
     */
    int phase = 0;

    /**
     * Maps one hex digit, in either case, to 0 to 15. Any other string, including one longer than
     * one character, gives 0 rather than an error. For example "b" gives 11 and "g" gives 0.
     */
    public static int hexCharValue(String c) {
        int temp = 0;
        for (int i = 0; i < 10; ++i) {
            if (c.equals(String.valueOf(i))) {
                temp = i;
            }
        }

        if (c.equals("A") || c.equals("a")) {
            temp = 10;
        }
        if (c.equals("B") || c.equals("b")) {
            temp = 11;
        }
        if (c.equals("C") || c.equals("c")) {
            temp = 12;
        }
        if (c.equals("D") || c.equals("d")) {
            temp = 13;
        }
        if (c.equals("E") || c.equals("e")) {
            temp = 14;
        }
        if (c.equals("F") || c.equals("f")) {
            temp = 15;
        }

        return temp;

    }

    /**
     * Tokens come from splitting on single spaces, so each token should be one two-digit hex byte.
     */
    private void dataProcess(Intent intent) {
        String data = intent.getStringExtra("com.ant.bluetooth.bicycle.EXTRA_DATA");
        if (data == null) {
            return;
        }
        String strs[] = data.split(" ");
        // A frame counts as the second format only with at least 19 tokens and fixed byte values
        // at tokens 0, 15 and 16. Everything else goes to getBleData, but a matching frame whose
        // check fails is dropped and not handed on.
        if (strs.length > 18 && Integer.parseInt(radixToDecimalString(strs[0], 16)) == 0x5A && Integer.parseInt(radixToDecimalString(strs[15], 16)) == 0x11 && Integer.parseInt(radixToDecimalString(strs[16], 16)) == 0x01) {
            // Check value from fixed tokens. For example, tokens 2, 4, 6 = 1, 2, 3 give 6 % 7 = 6;
            // tokens 5, 17 = 1, 1 give 2 % 2 = 0; token 3 = 0 gives 106 % 19 = 11. The frame is
            // accepted only if token 18 is 17.
            int check = (getAnInt(strs, 2) + getAnInt(strs, 4) + getAnInt(strs, 6)) % 7 + (getAnInt(strs, 5) + getAnInt(strs, 17)) % 2 + (getAnInt(strs, 3) + 106) % 19;
            if (check == getAnInt(strs, 18)) {
                getBoatProData(strs);
            }
        } else {
            getBleData(data);
        }
    }

    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
    @SuppressLint("NewApi")
    private void displayGattServices(List<BluetoothGattService> gattServices) {
        // Called from the receiver after service discovery, so it also runs again after each
        // rediscovery.
        if (gattServices == null) return;
        String uuid = null;
        List<HashMap<String, String>> gattServiceData = new ArrayList<HashMap<String, String>>();
        List<ArrayList<HashMap<String, String>>> gattCharacteristicData
                = new ArrayList<ArrayList<HashMap<String, String>>>();//存放gatt服务下的特征值
        // Replaced rather than cleared, so each discovery starts from an empty list of per-service
        // characteristic lists.
        gattCharacteristicLists = new ArrayList<ArrayList<BluetoothGattCharacteristic>>();
        // Loops through available GATT Services.
        for (BluetoothGattService gattService : gattServices) {
            HashMap<String, String> currentServiceData = new HashMap<String, String>();
            uuid = gattService.getUuid().toString();
            currentServiceData.put(nameKey, BicycleUuidNames.lookup(uuid, "未知服务"));
            currentServiceData.put(uuidKey, uuid);
            gattServiceData.add(currentServiceData);

            ArrayList<HashMap<String, String>> gattCharacteristicGroupData =
                    new ArrayList<HashMap<String, String>>();
            List<BluetoothGattCharacteristic> gattCharacteristics =
                    gattService.getCharacteristics();
            ArrayList<BluetoothGattCharacteristic> charas =
                    new ArrayList<BluetoothGattCharacteristic>();

            // Loops through available Characteristics.
            for (final BluetoothGattCharacteristic gattCharacteristic :
                    gattCharacteristics) {
                charas.add(gattCharacteristic);
                HashMap<String, String> currentCharaData = new HashMap<String, String>();
                uuid = gattCharacteristic.getUuid().toString();
                currentCharaData.put(nameKey, BicycleUuidNames.lookup(uuid, "未知特性"));
                currentCharaData.put(uuidKey, uuid);
                gattCharacteristicGroupData.add(currentCharaData);

                final int charaProp = gattCharacteristic.getProperties();

                // A characteristic is taken for notifications only if it both supports notify and
                // has one of the two known UUIDs, compared without case. If several match, the
                // last one seen wins, and notification is enabled on each match.
                if ((charaProp & BluetoothGattCharacteristic.PROPERTY_NOTIFY) > 0) {
                    if(gattCharacteristic.getUuid().toString().compareToIgnoreCase(BicycleUuidNames.NOTIFY_UUID_ALT)==0
                            ||gattCharacteristic.getUuid().toString().compareToIgnoreCase(BicycleUuidNames.NOTIFY_UUID)==0){
                        notifyCharacteristic = gattCharacteristic;
                        bicycleService.setNotification(notifyCharacteristic, true);
                    }
                }
                // Either write mode qualifies. sendCommand does nothing until this field is set,
                // so commands before discovery are not written.
                if ((charaProp & BluetoothGattCharacteristic.PROPERTY_WRITE) > 0 ||
                        (charaProp & BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE) > 0) {
                    if(gattCharacteristic.getUuid().toString().compareToIgnoreCase(BicycleUuidNames.WRITE_UUID_ALT)==0||
                            gattCharacteristic.getUuid().toString().compareToIgnoreCase(BicycleUuidNames.WRITE_UUID)==0){
                        writeCharacteristic = gattCharacteristic;
                    }
                }
            }

            gattCharacteristicLists.add(charas);
            gattCharacteristicData.add(gattCharacteristicGroupData);
        }
    }

    /**
     * Sums digit × radix^position from the left, using hexCharValue for each digit. For example
     * "01F4" in base 16 gives 0 + 1·256 + 15·16 + 4 = 500 and returns "500". Non-hex characters
     * count as 0. The double is narrowed to int, so four-byte values above 2147483647 come back as
     * 2147483647.
     */
    public static String radixToDecimalString(String value, int fromRadix) {
        double result = 0, digit;
        for(int i=0;i<value.length();i++) {
            digit = hexCharValue(value.substring(i,i+1));
            digit = digit * Math.pow(fromRadix, value.length() - i - 1);
            result = result + digit;
        }
            return String.valueOf((int)result);
    }

    /**
     * Parses one token as a hex byte into an int. An index past the array end throws.
     */
    private int getAnInt(String strs[], int i) {
        return Integer.parseInt(radixToDecimalString(strs[i], 16));
    }

    private void getBleData(String s) {
        String strs[] = s.split(" ");
        // While a stop is pending, each frame decides whether to resend it. An echo of the stop
        // command ends the wait, as does a duration under 100. Otherwise the stop is sent again,
        // which re-arms awaitingStop as long as the link is connected.
        if (awaitingStop) {
            if (strs.length >= 20) {
                durationValue = Long.parseLong(radixToDecimalString(strs[6] + strs[7] + strs[8] + strs[9], 16));
            }
            if (s.contains(stopCommand)) {
                awaitingStop = false;
            }
            else {
                if (durationValue < 100) {
                    awaitingStop = false;
                }
                else {
                    sendCommand(stopCommand);
                }
            }
        }
        // Every field read below needs indices up to 19, so shorter frames are only used for the
        // stop handling above.
        if (strs.length < 20) return;

        int command = Integer.valueOf(radixToDecimalString(strs[12], 16));
        // Token 12 between 2 and 29 on the first frame draws targetValue from 40 to 139 once.
        // Phase -1 stops any redraw.
        if (phase == 0 && command > 1 && command < 30) {
            Random random = new Random();
            targetValue = random.nextInt(100) + 40;
            phase = -1;
        }
        dataType = Integer.parseInt(radixToDecimalString(strs[10], 16));
        // type comes from the launching intent's "type" extra, and each group of codes has its own
        // scale factors and Unity method.
        if (type.equals("4") || type.equals("5") || type.equals("12")) {
            // Duration is the four-byte big-endian value in tokens 6 to 9. The path below
            // overwrites it from tokens 3 to 6.
            durationValue = Long.parseLong(radixToDecimalString(strs[6] + strs[7] + strs[8] + strs[9], 16));
            double distanceValue;
            double calorieValue;
            String speedString;
            String rawSpeed;
            // Tokens 9 and 10 both equal to 0x10 select a layout with its own check. It is like
            // dataProcess's check, but uses token 15 in place of token 3.
            if (Integer.parseInt(radixToDecimalString(strs[9], 16)) == 0x10 && Integer.parseInt(radixToDecimalString(strs[10], 16)) == 0x10) {
                int check = (getAnInt(strs, 2) + getAnInt(strs, 4) + getAnInt(strs, 6)) % 7 + (getAnInt(strs, 5) + getAnInt(strs, 17)) % 2 + (getAnInt(strs, 15) + 106) % 19;
                if (check != getAnInt(strs, 18)) return;
                gearRatio = 1;
                wheelFactor = 1;
                durationValue = Long.parseLong(radixToDecimalString(strs[3] + strs[4] + strs[5] + strs[6], 16));
                // Factor equals token 12 plus token 13 as hundredths. For example, tokens 01 and
                // 32 (decimal 50) give 1.5, so a duration of 2000 gives a distance of 2000 × 1.5 /
                // 1000 = 3.00.
                double weight = Double.parseDouble(radixToDecimalString(strs[12], 16)) + Double.parseDouble(radixToDecimalString(strs[13], 16)) / 100.0d;
                distanceValue = durationValue * weight / 1000.0d / gearRatio;
                calorieValue = Double.parseDouble(radixToDecimalString(strs[7], 16)) * distanceValue + Double.parseDouble(radixToDecimalString(strs[8], 16)) / 100.0d;
                double speedKmPh = Double.parseDouble(radixToDecimalString(strs[14], 16)) * 60 * weight / 1000.0d;
                speedKmPh = speedKmPh / gearRatio;
                // Speed is capped at 50 before formatting to one decimal.
                if (speedKmPh > 50) speedKmPh = 50;
                speedString = speedFormat.format(speedKmPh);
                rawSpeed = "" + (int) (Integer.parseInt(radixToDecimalString(strs[2], 16)) / wheelFactor);
            } else {
                double weight;
                // Token 10 selects how the factor and calories are taken. Each coded value (0x0c,
                // 0x0d, 0x0a) sets both divisors to 1 before using them.
                if (Integer.parseInt(radixToDecimalString(strs[10], 16)) == 0x0c) {
                    gearRatio = 1;
                    wheelFactor = 1;
                    weight = Double.parseDouble(radixToDecimalString(strs[14], 16)) + Double.parseDouble(radixToDecimalString(strs[15], 16)) / 100.0d;
                    distanceValue = durationValue * weight / 1000.0d / gearRatio;
                    double kcal = Double.parseDouble(radixToDecimalString(strs[13], 16));
                    calorieValue = (durationValue * kcal / 1000.0d) * weight;
                } else if (Integer.parseInt(radixToDecimalString(strs[10], 16)) == 0x0d) {
                    gearRatio = 1;
                    wheelFactor = 1;
                    weight = Double.parseDouble(radixToDecimalString(strs[14], 16)) + Double.parseDouble(radixToDecimalString(strs[15], 16)) / 100.0d;
                    distanceValue = durationValue * weight / 1000.0d / gearRatio;
                    // Tokens 13 and 16 are joined, in that order, into one two-byte value before
                    // use.
                    double kcal = Double.parseDouble(radixToDecimalString(strs[13] + strs[16], 16));
                    calorieValue = distanceValue * kcal;
                } else if (Integer.parseInt(radixToDecimalString(strs[10], 16)) == 0x0a) {
                    gearRatio = 1;
                    wheelFactor = 1;
                    weight = Double.parseDouble(radixToDecimalString(strs[14], 16)) + Double.parseDouble(radixToDecimalString(strs[15], 16)) / 100.0d;
                    distanceValue = durationValue * weight / 1000.0d / gearRatio;
                    double watt = Double.parseDouble(radixToDecimalString(strs[13], 16));
                    calorieValue = (durationValue * weight * watt) / 1000.0d;
                } else {
                    if (Integer.parseInt(radixToDecimalString(strs[10], 16)) == 0x01) {
                        // Any other code uses the fixed 1.88 factor, still divided by gearRatio,
                        // which is 2 until a coded frame has set it to 1.
                        distanceValue = durationValue * 1.88 / 1000.0d / gearRatio;
                        calorieValue = (42.864 * durationValue / 1000.0d) / gearRatio;
                    } else {
                        distanceValue = durationValue * 1.88 / 1000.0d / gearRatio;
                        calorieValue = (42.864 * durationValue / 1000.0d) / gearRatio;
                    }
                    weight = 1.88;
                }
                // Tokens 2 and 3 form a 16-bit count scaled by 60 × factor / 1000. For example, 00
                // 64 (100) with factor 1.88 gives 11.28, then 5.64 after dividing by gearRatio 2,
                // shown as "5.6".
                double speedKmPh = Double.parseDouble(radixToDecimalString(strs[2] + strs[3], 16)) * 60 * weight / 1000.0d;
                speedKmPh = speedKmPh / gearRatio;
                if (speedKmPh > 50) speedKmPh = 50;
                speedString = speedFormat.format(speedKmPh);
                rawSpeed = "" + (int) (Integer.parseInt(radixToDecimalString(strs[2] + strs[3], 16)) / wheelFactor);
            }
            // Calories are truncated toward zero, not rounded.
            calorieText = (int) (calorieValue) + "";
            distanceText = decimalFormat.format(distanceValue);
            // Fields in order: mode 1, speed, duration, calories, distance, token 10, raw speed,
            // token 11.
            UnityPlayer.UnitySendMessage("movePlayer", "sendBoatDataToUnity", "1," + speedString + "," + durationValue + "," + calorieText + "," + distanceText + "," + dataType + "," + rawSpeed + "," + radixToDecimalString(strs[11], 16));
        } else if (type.equals("6") || type.equals("15")) {
            durationValue = Long.parseLong(radixToDecimalString(strs[6] + strs[7] + strs[8] + strs[9], 16));
            double weight;
            double distanceValue;
            if (dataType == 0x0a) {
                weight = Double.parseDouble(radixToDecimalString(strs[14], 16)) + Double.parseDouble(radixToDecimalString(strs[15], 16)) / 100.0d;
                double kcal = Double.parseDouble(radixToDecimalString(strs[13], 16));
                distanceValue = (durationValue * weight) / 1000.0d;
                // Calories come from the distance times token 13.
                calorieText = (int) (distanceValue * kcal) + "";
            } else if (dataType == 0xb) {
                double kcal = Double.parseDouble(radixToDecimalString(strs[14], 16));
                weight = Double.parseDouble(radixToDecimalString(strs[15], 16));
                weight = kcal + weight / 100.0d;
                distanceValue = (durationValue * weight) / 1000.0d;
                calorieText = (int) (distanceValue * 75) + "";
            } else {
                // With other data types the calorie text is not updated, so Unity gets the last
                // value set by any branch.
                weight = 0.18;
                distanceValue = (durationValue * weight) / 1000.0d;
            }
            // This changes the shared static format, so distances formatted afterwards in any
            // branch are floored; for example 1.239 becomes "1.23".
            decimalFormat.setRoundingMode(RoundingMode.FLOOR);
            distanceText = decimalFormat.format(distanceValue);
            double speedKmPh = Double.parseDouble(radixToDecimalString(strs[2] + strs[3], 16)) * 60 * weight / 1000.0d;
            speed = speedKmPh;
            // Capped at 20 here, unlike the 50 or 60 caps of the other types. The speed field
            // holds the capped value.
            if (speedKmPh > 20) speedKmPh = 20;
            speed = speedKmPh;
            String speedString = speedFormat.format(speedKmPh);
            String rawSpeed = radixToDecimalString(strs[2] + strs[3], 16);
            UnityPlayer.UnitySendMessage("movePlayer", "obtainDataByBLE", speedString + "," + durationValue + "," + calorieText + "," + distanceText + "," + dataType + "," + rawSpeed + "," + radixToDecimalString(strs[11], 16));
        } else if (type.equals("7") || type.equals("13") || type.equals("26")) {
            durationValue = Long.parseLong(radixToDecimalString(strs[6] + strs[7] + strs[8] + strs[9], 16));
            double weight = 1.6;
            double distanceValue = (durationValue * weight) / 1000.0d;
            double speedKmPh = Double.parseDouble(radixToDecimalString(strs[2] + strs[3], 16)) * 60 * 1.6 / 1000.0d;
            speed = speedKmPh;
            if (speedKmPh > 50) speedKmPh = 50;
            speed = speedKmPh;
            String speedString = speedFormat.format(speedKmPh);
            distanceText = decimalFormat.format(distanceValue);
            // Calories are duration divided by 7, truncated. For example, a duration of 700 gives
            // "100".
            calorieText = (int) (durationValue / 7.0) + "";
            String rawSpeed = radixToDecimalString(strs[2] + strs[3], 16);
            UnityPlayer.UnitySendMessage("movePlayer", "obtainDataByBLE", speedString + "," + durationValue + "," + calorieText + "," + distanceText + "," + dataType + "," + rawSpeed + "," + radixToDecimalString(strs[11], 16));
        } else if (type.equals("9") || type.equals("10") || type.equals("14")) {
            durationValue = Long.parseLong(radixToDecimalString(strs[6] + strs[7] + strs[8] + strs[9], 16));
            double weight = 5.8;
            double distanceValue = (durationValue * weight) / 1000.0d;
            double speedKmPh = Double.parseDouble(radixToDecimalString(strs[2] + strs[3], 16)) * 60 * 5.8 / 1000.0d;
            speed = speedKmPh;
            if (speedKmPh > 50) speedKmPh = 50;
            speed = speedKmPh;
            String speedString = speedFormat.format(speedKmPh);
            distanceText = decimalFormat.format(distanceValue);
            // Calories are 15 per unit of distance. For example, a duration of 1000 gives 5.8
            // distance and "87".
            calorieText = (int) (distanceValue * 15) + "";
            String rawSpeed = radixToDecimalString(strs[2] + strs[3], 16);
            UnityPlayer.UnitySendMessage("movePlayer", "obtainDataByBLE", speedString + "," + durationValue + "," + calorieText + "," + distanceText + "," + dataType + "," + rawSpeed + "," + radixToDecimalString(strs[11], 16));
        } else {
            double weight;
            // Fallback for all other types. Data type 0x03 uses 4.45, 0x0a reads the factor from
            // tokens 14 and 15, and anything else uses 4.3.
            if (dataType == 0x03) {
                weight = 4.45;
            } else if (dataType == 0x0a) {
                weight = Double.parseDouble(radixToDecimalString(strs[14], 16)) + Double.parseDouble(radixToDecimalString(strs[15], 16)) / 100.0d;
            } else {
                weight = 4.3;
            }
            double speedKmPh = Double.parseDouble(radixToDecimalString(strs[2] + strs[3], 16)) * 60 * weight / 1000.0d;
            // Capped at 60 before formatting.
            if (speedKmPh > 60) speedKmPh = 60;
            String speedString = speedFormat.format(speedKmPh);
            durationValue = Long.parseLong(radixToDecimalString(strs[6] + strs[7] + strs[8] + strs[9], 16));
            double distanceValue = (durationValue * weight) / 1000.0d;
            double calorieValue;
            if (dataType == 0x03) {
                calorieValue = 11 * distanceValue;
            } else if (dataType == 0x0a) {
                double watt = Double.parseDouble(radixToDecimalString(strs[13], 16));
                // Calories scale with duration, factor and token 13, divided by 1000.
                calorieValue = (durationValue * weight * watt) / 1000.0d;
            } else {
                calorieValue = 15 * distanceValue;
            }
            calorieText = (int) (calorieValue) + "";
            distanceText = decimalFormat.format(distanceValue);
            String rawSpeed = radixToDecimalString(strs[2] + strs[3], 16);
            UnityPlayer.UnitySendMessage("movePlayer", "obtainDataByBLE", speedString + "," + durationValue + "," + calorieText + "," + distanceText + "," + dataType + "," + rawSpeed + "," + radixToDecimalString(strs[11], 16));
        }
    }

    /**
     * dataProcess lets 19-token frames through, so this length check drops those too.
     */
    private void getBoatProData(String strs[]) {
        if (strs.length < 20) return;
        int speedVal = Integer.parseInt(radixToDecimalString(strs[4], 16));
        durationValue = Long.parseLong(radixToDecimalString(strs[2] + strs[3], 16));
        // Speed is token 4 × 60 × 6 / 1000, capped at 60. For example, 100 gives 36.0.
        double speedKM = speedVal * 1.0f * 60.0f * 6.0d / 1000.0d;
        if (speedKM > 60) speedKM = 60;
        speedText = speedFormat.format(speedKM);
        int strokeNum = Integer.parseInt(radixToDecimalString(strs[7], 16));
        // Heart rate is the 16-bit value in tokens 5 and 6. Only the highest reading per duration
        // step counts toward calories.
        heartRate = Integer.parseInt(radixToDecimalString(strs[5] + strs[6], 16));
        if (heartRate > maxValue) maxValue = heartRate;
        lastCalculated = (int) (maxValue * 0.707);
        // On each new non-zero duration the peak is folded in once and then reset. For example, a
        // peak of 100 gives lastCalculated 70 and adds 105. The compound assignment truncates the
        // sum back to int.
        if (durationValue != 0 && lastValue != durationValue) {
            accumulatedValue += lastCalculated * 1.5;
            maxValue = 0;
            lastValue = durationValue;
        }
        distanceText = decimalFormat.format(durationValue * 6 / 1000.0d);
        // Turns the running total into a whole number with integerFormat's default rounding. For
        // example, 4184 gives 4184 / 4.184 / 1000 × 4 = 4.
        calorieText = integerFormat.format((accumulatedValue / 4.184 / 1000.0d) * 4);
        // Fields in order: mode 2, speed, duration, calories, distance, dataType, raw token 4,
        // token 14, heart rate. dataType is whatever the last getBleData frame left.
        UnityPlayer.UnitySendMessage("movePlayer", "sendBoatDataToUnity", 2 + "," + speedText + "," + durationValue + "," + calorieText + "," + distanceText + "," + dataType + "," + speedVal + "," + Integer.parseInt(radixToDecimalString(strs[14], 16)) + "," + heartRate);
    }

    /**
     * Called from onCreate only while no service is held. The bind is asynchronous, so
     * bicycleService stays null until onServiceConnected runs.
     */
    private void initble() {
        try {
            Intent intent = null;
            BluetoothAdapter.getDefaultAdapter().enable();
            intent = new Intent(this, BicycleBluetoothService.class);
            bindService(intent, serviceConnection, BIND_AUTO_CREATE);
            // Starts the RSSI poll, which onDestroy stops.
            handler.postDelayed(pollRunnable, 200);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * True when every character is a hex digit. An empty string also gives true, since the loop
     * never runs.
     */
    public static boolean is_hex_char(String c) {
        int len = c.length();
        for (int i = 0; i < len; i++) {
            char chr = c.charAt(i);
            if (chr >= '0' && chr <= '9')
                continue;
            if (chr >= 'a' && chr <= 'f')
                continue;
            if (chr >= 'A' && chr <= 'F')
                continue;
            return false;
        }
        return true;
    }

    /**
     * The four actions must match those tested in the receiver, or the receiver never sees them.
     */
    private IntentFilter makeGattUpdateIntentFilter() {//选指向有这四个action的广播
        final IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.ant.bluetooth.bicycle.ACTION_GATT_CONNECTED");
        intentFilter.addAction("com.ant.bluetooth.bicycle.ACTION_GATT_DISCONNECTED");
        intentFilter.addAction("com.ant.bluetooth.bicycle.ACTION_GATT_SERVICES_DISCOVERED");
        intentFilter.addAction("com.ant.bluetooth.bicycle.ACTION_DATA_AVAILABLE");
        return intentFilter;
    }

    /**
     * Steps run in order. Any exception skips the rest: if unregistering throws, the service stays
     * bound and the static fields keep their values.
     */
    public void DestoryBlueToothService() {
        try {
            unConnectDevice();
            unregisterReceiver(gattReceiver);
            // onResume registers a receiver only while this is null: the next visit needs its own.
            gattReceiver = null;
            unbindService(serviceConnection);
            // Cleared so the next onCreate binds the service again.
            bicycleService = null;
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void RegisterBroadcastReceiver() {
        // Only builds the receiver; onResume registers it. The branches run on the main thread and
        // change state that sendCommand and dataProcess read.
        gattReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                final String action = intent.getAction();//根据action进行不同的操作
                if ("com.ant.bluetooth.bicycle.ACTION_GATT_CONNECTED".equals(action)) {
                    connected = true;//连接状态为真
                    // The tips panel is hidden only while bleTipsActive is true.
                    if (bleTipsActive) {
                        UnityPlayer.UnitySendMessage("movePlayer", "hideBLETipsPanel", "");
                    }
                } else if ("com.ant.bluetooth.bicycle.ACTION_GATT_DISCONNECTED".equals(action)) {
                    connected = false;
                    try {
                        BluetoothManager bm = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
                        bluetoothAdapter = bm.getAdapter();
                        // On disconnect the adapter is switched back on if it is off. Unity is
                        // then told to abort.
                        if (!bluetoothAdapter.isEnabled()) {
                            bluetoothAdapter.enable();
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    UnityPlayer.UnitySendMessage("movePlayer", "abortCountToUnity", "");
                } else if ("com.ant.bluetooth.bicycle.ACTION_GATT_SERVICES_DISCOVERED".equals(action)) {
                    try {
                        // If the service has been cleared, the null call throws here and is
                        // caught, so no characteristics are picked.
                        displayGattServices(bicycleService.getServices());
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                } else if ("com.ant.bluetooth.bicycle.ACTION_DATA_AVAILABLE".equals(action)) {
                    // Any data marks the link as connected. Frames are parsed only while
                    // dataEnabled is true, and are otherwise dropped.
                    connected = true;//连接状态为真
                    if (dataEnabled) {
                        Test3DActivity.this.dataProcess(intent);
                    }
                }
            }
        };
    }

    /**
     * Does nothing when already connected or when no address is held. sendCommand writes only if
     * connected is true at the moment it is called.
     */
    public void connectDevice() {
        if (!connected) {
            try {
                if (deviceAddress != null) {
                    bicycleService.connect(deviceAddress);
                    sendCommand(stopCommand);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * 断开所有设备
     */
    public void disConnectAllDevice() {
        // Clearing the address after teardown keeps connectDevice from reconnecting to the old
        // device.
        DestoryBlueToothService();
        deviceAddress = null;
    }

    @Override
    public void onBackPressed() {
        // onBackPressed runs on the UI thread, so runOnUiThread quits the Unity player at once,
        // before the default back handling.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mUnityPlayer.quit();
            }
        });

        super.onBackPressed();
    }

    @Override
    @SuppressLint("NewApi")
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        // Replaces the default "1". getBleData picks its branch from this value on every frame.
        type = intent.getStringExtra("type");

        if (bicycleService == null) {
            initble();
        }
        connectDevice();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Stops the 200 ms RSSI poll, which would otherwise keep reposting itself after the
        // activity is gone.
        handler.removeCallbacks(pollRunnable);

        disConnectAllDevice();

        if (timer != null) {
            timer.cancel();
            timer = null;
        }
        timerCount = 0;
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Releases the lock taken in onResume, so the screen lock is held only while the activity
        // is in the foreground.
        if (wakeLock != null) {
            wakeLock.release();
        }
    }

    @SuppressLint("InvalidWakeLockTag")
    @Override
    public void onResume() {
        super.onResume();
        PowerManager pm = (PowerManager) getSystemService(POWER_SERVICE);
        // A new lock is created and acquired on every resume, and onPause releases it.
        wakeLock = pm.newWakeLock(PowerManager.SCREEN_BRIGHT_WAKE_LOCK | PowerManager.ON_AFTER_RELEASE, "ContentValues");
        wakeLock.acquire();
        // The static check means only one receiver is registered across instances until
        // DestoryBlueToothService clears it.
        if (gattReceiver == null) {
            RegisterBroadcastReceiver();
            registerReceiver(gattReceiver, makeGattUpdateIntentFilter());
        }
    }

    /**
     * Writes only while connected and after a write characteristic has been found. Otherwise only
     * the stop-command flag below can change.
     */
    public void sendCommand(String cmdStr) {
        if (connected) {
            if (writeCharacteristic != null) {
                if (cmdStr.length() == 0) {
                    return;
                }
                if (!rawMode) {
                    // Each byte takes three characters ("XX "), and a short last group still
                    // counts. For example "0A 1B" has 5 characters: 5 / 3 = 1 with remainder 2,
                    // giving 2 bytes, 0x0A and 0x1B.
                    int num = cmdStr.length() / 3;
                    if (cmdStr.length() % 3 != 0) {
                        num++;
                    }
                    byte[] cmd = new byte[num];
                    for (int k = 0, i = 0; i < cmdStr.length(); i = i + 3, k++) {
                        int j = i + 2;
                        if (j > cmdStr.length()) {
                            j = cmdStr.length();
                        }
                        // Takes up to two characters at each step of three, trimmed at the end of
                        // the string.
                        String hex = cmdStr.substring(i, j);
                        if (is_hex_char(hex)) {

                            if (k < cmd.length) {
                                cmd[k] = (byte) (Integer.parseInt(hex, 16));
                            } else {
                                break;
                            }
                        } else {
                            // A single non-hex group drops the whole command, with no partial
                            // write.
                            return;
                        }
                    }

                    if (writeCharacteristic != null) {
                        if (bicycleService != null) {
                            boolean success = bicycleService.writeCharacteristicWithResult(writeCharacteristic, cmd, "");
                            // On a failed write sendCommand is posted again 100 ms later, with
                            // no retry limit, until the service reports success.
                            if (!success) {
                                final String retryCmd = cmdStr;
                                handler.postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        sendCommand(retryCmd);
                                    }
                                }, 100);
                            }
                        }
                    }
                } else {
                    byte[] cmd = new byte[cmdStr.length()];
                    // In raw mode the text is written as the platform's default-charset bytes,
                    // with no retry on failure.
                    cmd = cmdStr.getBytes();

                    bicycleService.writeCharacteristic(writeCharacteristic, cmd);
                }
            }
            // Set even when no write characteristic is known yet, so getBleData can start
            // resending the stop once frames arrive.
            if (cmdStr.contains(stopCommand)) {
                awaitingStop = true;
            }
        }
    }

    /**
     * If bicycleService is null, the call throws a NullPointerException that is caught and
     * printed.
     */
    public void unConnectDevice() {
        try {
            bicycleService.disconnect();
            bicycleService.closeGatt();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

}
