/*
 * Runs a fitness match as a web page in a full-screen WebView and feeds it live data from a
 * Bluetooth LE exercise machine and, if one is paired, a separate heart-rate strap. Both devices
 * are reached through bound services whose broadcasts arrive at two receivers. Machine frames go
 * to handleBikeBroadcast, which steps sportState from 0 to 1 to 2. State 0 waits for a correct
 * challenge reply, state 1 reads the machine's base parameters, and state 2 reads workout frames.
 * A 200 ms poll task sends the challenge or the parameter request until the machine answers. Each
 * decoded frame updates shared counters and heart-zone times and is pushed to the page as JSON.
 * The page calls back through the JsCallApp interface to start, end or restart a workout, and
 * finishSport scores and uploads the result.
 */
package com.android.dk.simple.html;

import android.annotation.SuppressLint;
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
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.view.KeyEvent;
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
import com.android.dk.simple.DeviceCatalog;
import com.android.dk.simple.R;
import com.android.dk.simple.activity.MallActivity;
import com.android.dk.simple.bean.BicycleUploadBean;
import com.android.dk.simple.bean.DetailSportBean;
import com.android.dk.simple.ble.BLEDeviceScanActivity;
import com.android.dk.simple.ble.BicycleBluetoothService;
import com.android.dk.simple.ble.HeartBluetoothService;

import app.database.SettingsStore;
import app.database.SportDataDao;

import gatt.BicycleUuidNames;
import gatt.HeartGattUuids;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Random;

import org.json.JSONException;
import org.json.JSONObject;

import sport.BicycleUploader;
import sport.SportDataUploader;

import app.util.AgeParser;
import app.util.AppUtils;
import app.util.AvatarUtils;
import app.util.DateUtils;
import app.util.DebugLog;
import app.util.HexFormatter;
import app.util.NumberBaseUtils;

@SuppressLint({"NewApi"})
public class SaishiKnobActivity extends BaseAppcompatActivity {

    // Static, so they outlive this activity instance; the ServiceConnection callbacks set them,
    // and they are nulled on service disconnect or in the destroy helpers. Every use either checks
    // for null or sits inside a try/catch.
    public static BicycleBluetoothService bikeService;
    public static HeartBluetoothService heartService;
    private final String nameKey = "NAME";
    private final String uuidKey = "UUID";
    // Frames are written as space-separated hex byte pairs that sendCommand turns into bytes;
    // resetCommand is sent by startSport, and endCommand by finishSport(true) and
    // getUnity3DSportResult.
    public final String resetCommand = "88 0B 08 05 00 01 06 55";
    public final String endCommand = "88 0B 08 01 00 04 05 55";
    public final String keyCommandTemplate = "88 07 06 %s 01 55";
    JSONObject sportResult;
    // One decimal place, so a computed 10.08 shows as "10.1"; used for speed and for the
    // elapsed-seconds column of sportRecordRows.
    DecimalFormat speedFormat = new DecimalFormat("#####0.0");
    String deviceTypeId, deviceType, pageUrl, sportTitle;
    String gameType = "";
    String deviceTypeIdRaw = "1";//设备类型
    SportDataDao userStore;
    public String bikeAddress;
    public String heartAddress = "";
    boolean rawCommandMode, sportRunning = false, interruptShown;
    public boolean dialogShown, heartConnected = false;
    public boolean bikeConnected = false;
    String speedText = "0.0", distanceText = "0.00", calorieText = "0";
    WebView webView;
    // The five values sent in the state-0 challenge frame; generateChallengeParams sets them, and
    // handleBikeBroadcast recomputes the expected reply from the same values.
    int revolutionCount, challengeByte1, challengeByte2, challengeByte3, challengeByte4, challengeByte5;
    // sportState is 0 until the challenge is answered, 1 until the "88 03" parameter frame
    // arrives, and 2 while workout frames are decoded. maxHeartBase is the 100% mark for the heart
    // zones, and sportTickCount counts poll ticks spent in states 0 and 1.
    int challengeType = 3, expectedDeviceId = 1, challengeChecksum, heartLimit = 100, sportState, sportTickCount, heartRate, heartRateBle, heartCount, cadence, maxRpm, avgHeart, maxHeart, maxHeartBase = 160, sportLevel, lastCircle, orientationFlag;
    protected int sportSeconds;
    long heartSum, sportStartMillis, lastTickMillis;
    // distanceKm and calorieRate come from the "88 03" frame and act as per-revolution factors in
    // the non-sport0 decoding, not as running totals.
    double calorieScore, distanceKm, calorieRate, aerobicPercent, avgSpeed, bikeDistanceAcc;
    double warmUpTime, hiitTime, haveTime, noTime, maxZoneTime;//热身、突击、有氧、燃脂，极限时间
    String htmlVersion = "1";
    String sexFlag = "0";
    String extraTextA = "1", extraTextB = " ", statusCode = " ", sportStatusText = " ";
    boolean zoneTrackingStarted;
    Random random = new Random();
    public Handler uiHandler = new Handler();
    // Sent by endSport after every finishSport call, and again by finishSport when the workout is
    // restarted.
    String stopCommand = "88 05 06 01 01 55";// 停止运动指令
    // One CSV line per zone update: elapsed seconds, cadence, revolutions, then status code for
    // some device prefixes, and heart rate last; finishSport joins the lines into heartRecordText.
    ArrayList<String> sportRecordRows = new ArrayList<>();//运动记录
    String resultLevelText = "", heartRecordText = "";


    // Rebuilt on every services-discovered broadcast; only the characteristics picked out below
    // are used for notify and write.
    private ArrayList<ArrayList<BluetoothGattCharacteristic>> characteristicGroups = new ArrayList<>(), heartCharacteristicGroups = new ArrayList<>();
    private BluetoothGattCharacteristic bikeNotifyChar, bikeWriteChar, heartNotifyChar, heartWriteChar;


    // Keeps navigation on the match page's own origin inside the WebView and hands any other link
    // to AppUtils.openWebLink.
    private class WebPageClient
            extends WebViewClient {
        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
        }

        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            super.onReceivedError(view, errorCode, description, failingUrl);
            // A failed load hides the WebView rather than showing the browser's error page.
            webView.setVisibility(View.GONE);
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // Returning true for both branches means the WebView never performs the navigation
            // itself; same-origin links are loaded explicitly with loadUrl.
            if (isPageOrigin(url)) {
                view.loadUrl(url);
            } else {
                AppUtils.openWebLink(SaishiKnobActivity.this, url);
            }
            return true;
        }
    }

    // Compares scheme and host case-insensitively and requires equal ports, where Uri.getPort
    // gives -1 when none is written, so an explicit default port does not match an omitted one. A
    // null pageUrl or url counts as a different origin, and two URLs with no host match only if
    // both lack one.
    private boolean isPageOrigin(String url) {
        if (pageUrl == null || url == null) {
            return false;
        }
        Uri base = Uri.parse(pageUrl);
        Uri target = Uri.parse(url);
        String baseScheme = base.getScheme();
        String baseHost = base.getHost();
        String targetHost = target.getHost();
        return baseScheme != null && baseScheme.equalsIgnoreCase(target.getScheme())
                && (baseHost == null ? targetHost == null : baseHost.equalsIgnoreCase(targetHost))
                && base.getPort() == target.getPort();
    }

    // Looks through the discovered services for the machine's notify and write characteristics by
    // comparing UUIDs against the main and alternate constants in BicycleUuidNames. Notifications
    // are enabled on the match, which is what makes ACTION_DATA_AVAILABLE broadcasts arrive. A
    // later match overwrites an earlier one.
    private void displayGattServices(List<BluetoothGattService> gattServices) {
        if (gattServices == null) {
            return;
        }
        String unknownService = getResources().getString(R.string.unknown_service);
        ArrayList serviceList = new ArrayList();
        ArrayList serviceCharacteristics = new ArrayList();
        this.characteristicGroups = new ArrayList();
        Iterator serviceIterator = gattServices.iterator();
        while (serviceIterator.hasNext()) {
            BluetoothGattService gattService = (BluetoothGattService) serviceIterator.next();
            HashMap<String, String> serviceMap = new HashMap<String, String>();
            String serviceUuid = gattService.getUuid().toString();
            serviceMap.put("NAME", BicycleUuidNames.lookup(serviceUuid, unknownService));
            serviceMap.put("UUID", serviceUuid);
            serviceList.add(serviceMap);
            ArrayList characteristicMaps = new ArrayList();
            List characteristicList = gattService.getCharacteristics();
            ArrayList characteristicGroup = new ArrayList();
            Iterator characteristicIterator = characteristicList.iterator();
            while (characteristicIterator.hasNext()) {
                BluetoothGattCharacteristic characteristic = (BluetoothGattCharacteristic) characteristicIterator.next();
                characteristicGroup.add(characteristic);
                HashMap<String, String> characteristicMap = new HashMap<String, String>();
                String charUuid = characteristic.getUuid().toString();
                characteristicMap.put("NAME", BicycleUuidNames.lookup(charUuid, getResources().getString(R.string.unknown_characteristic)));
                characteristicMap.put("UUID", charUuid);
                characteristicMaps.add(characteristicMap);
                int properties = characteristic.getProperties();
                int notify = properties | BluetoothGattCharacteristic.PROPERTY_NOTIFY;
                // The characteristic is picked by its UUID matching either notify constant; the
                // comparison ignores case because UUID.toString gives lower-case hex.
                if ((notify > 0) &&
                        ((characteristic.getUuid().toString().compareToIgnoreCase(BicycleUuidNames.NOTIFY_UUID) == 0) || (characteristic.getUuid().toString().compareToIgnoreCase(BicycleUuidNames.NOTIFY_UUID_ALT) == 0))) {
                    bikeNotifyChar = characteristic;
                    // Without this call the machine sends no data frames, and handleBikeBroadcast
                    // is never reached.
                    bikeService.setNotification(characteristic, true);
                }
                int writeProperties = characteristic.getProperties();
                int write = writeProperties | BluetoothGattCharacteristic.PROPERTY_WRITE;
                int writeNoResponse = writeProperties | BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE;
                // bikeWriteChar stays null until a write UUID matches, and sendCommand and the
                // poll task both do nothing while it is null.
                if (writeNoResponse > 0 || write > 0) {
                    if ((characteristic.getUuid().toString().compareToIgnoreCase(BicycleUuidNames.WRITE_UUID) != 0 && characteristic.getUuid().toString().compareToIgnoreCase(BicycleUuidNames.WRITE_UUID_ALT) != 0)) {
                        continue;
                    }
                    bikeWriteChar = characteristic;
                }
            }
            this.characteristicGroups.add(characteristicGroup);
            serviceCharacteristics.add(characteristicMaps);
        }
    }

    // Does the same search as displayGattServices for the heart strap, using the single notify and
    // write UUIDs in HeartGattUuids and storing the results in the heart fields.
    private void displayHeartGattServices(List<BluetoothGattService> gattServices) {
        if (gattServices == null) {
            return;
        }
        String unknownService = getResources().getString(R.string.unknown_service);
        ArrayList serviceList = new ArrayList();
        ArrayList serviceCharacteristics = new ArrayList();
        this.heartCharacteristicGroups = new ArrayList();
        Iterator serviceIterator = gattServices.iterator();
        while (serviceIterator.hasNext()) {
            BluetoothGattService gattService = (BluetoothGattService) serviceIterator.next();
            HashMap serviceMap = new HashMap();
            String serviceUuid = gattService.getUuid().toString();
            serviceMap.put("NAME", HeartGattUuids.lookup(serviceUuid, unknownService));
            serviceMap.put("UUID", serviceUuid);
            serviceList.add(serviceMap);
            ArrayList characteristicMaps = new ArrayList();
            List characteristics = gattService.getCharacteristics();
            ArrayList characteristicGroup = new ArrayList();
            Iterator characteristicIterator = characteristics.iterator();
            while (characteristicIterator.hasNext()) {
                BluetoothGattCharacteristic characteristic = (BluetoothGattCharacteristic) characteristicIterator.next();
                characteristicGroup.add(characteristic);
                HashMap<String, String> characteristicMap = new HashMap<String, String>();
                String charUuid = characteristic.getUuid().toString();
                characteristicMap.put("NAME", HeartGattUuids.lookup(charUuid, getResources().getString(R.string.unknown_characteristic)));
                characteristicMap.put("UUID", charUuid);
                characteristicMaps.add(characteristicMap);
                int properties = characteristic.getProperties();
                int notify = properties | BluetoothGattCharacteristic.PROPERTY_NOTIFY;
                if ((notify > 0) && (characteristic.getUuid().toString().compareToIgnoreCase(HeartGattUuids.NOTIFY_UUID) == 0)) {
                    heartNotifyChar = characteristic;
                    // Enables the notifications that heartReceiver reads as ACTION_DATA_AVAILABLE.
                    heartService.setNotification(characteristic, true);
                }

                int writeProperties = characteristic.getProperties();
                int write = writeProperties | BluetoothGattCharacteristic.PROPERTY_WRITE;
                int writeNoResponse = writeProperties | BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE;
                if (writeNoResponse > 0 || write > 0) {
                    if ((characteristic.getUuid().toString().compareToIgnoreCase(HeartGattUuids.WRITE_UUID) == 0)) {
                        heartWriteChar = characteristic;
                    }
                }
            }
            this.heartCharacteristicGroups.add(characteristicGroup);
            serviceCharacteristics.add(characteristicMaps);
        }
    }

    // Draws the five challenge values and a one-byte checksum for the current challengeType; the
    // ranges keep every divisor in the reply check above zero. For type 3 with values 9, 9, 9, 15,
    // 15 the checksum is 18/7=2 plus 9/9=1 plus 45 plus 15%13=2 plus 30%6=0, which is 50.
    private void generateChallengeParams() {
        if (challengeType == 1) {
            // nextInt(100)+1 gives 1 to 100 for each value.
            challengeByte1 = random.nextInt(100) + 1;
            challengeByte2 = random.nextInt(100) + 1;
            challengeByte3 = random.nextInt(100) + 1;
            challengeByte4 = random.nextInt(100) + 1;
            challengeByte5 = random.nextInt(100) + 1;
            challengeChecksum = (challengeByte1 / 4 + challengeByte2 * 2 + challengeByte3 + challengeByte4 % 3 + challengeByte5 % 5) % 256;
        } else if (challengeType == 2) {
            // nextInt(99)+2 gives 2 to 100.
            challengeByte1 = random.nextInt(99) + 2;
            challengeByte2 = random.nextInt(99) + 2;
            challengeByte3 = random.nextInt(99) + 2;
            challengeByte4 = random.nextInt(99) + 2;
            challengeByte5 = random.nextInt(99) + 2;
            challengeChecksum = (challengeByte1 / 7 + challengeByte2 + challengeByte3 * 3 + challengeByte4 % 3 + challengeByte5 % 9) % 256;
        } else if (challengeType == 3) {
            // The first three values fall in 9 to 100 and the last two in 15 to 150, so
            // challengeByte1 is never zero in the division by it below.
            challengeByte1 = random.nextInt(92) + 9;
            challengeByte2 = random.nextInt(92) + 9;
            challengeByte3 = random.nextInt(92) + 9;
            challengeByte4 = random.nextInt(136) + 15;
            challengeByte5 = random.nextInt(136) + 15;
            challengeChecksum = ((challengeByte1 + challengeByte2) / 7 + challengeByte2 / challengeByte1 + challengeByte3 * 5 + challengeByte4 % 13 + (challengeByte5 + challengeByte4) % 6) % 256;
        }

    }

    // Action names must match what HeartBluetoothService broadcasts; heartReceiver checks the same
    // four strings.
    private IntentFilter heartIntentFilter() {
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.bluetooth.yej.heart.ACTION_GATT_CONNECTED");
        filter.addAction("com.bluetooth.yej.heart.ACTION_GATT_DISCONNECTED");
        filter.addAction("com.bluetooth.yej.heart.ACTION_GATT_SERVICES_DISCOVERED");
        filter.addAction("com.bluetooth.yej.heart.ACTION_DATA_AVAILABLE");
        return filter;
    }

    // The same four actions that bikeReceiver tests; registered in onResume.
    private IntentFilter makeGattUpdateIntentFilter() {
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.ant.bluetooth.bicycle.ACTION_GATT_CONNECTED");
        filter.addAction("com.ant.bluetooth.bicycle.ACTION_GATT_DISCONNECTED");
        filter.addAction("com.ant.bluetooth.bicycle.ACTION_GATT_SERVICES_DISCOVERED");
        filter.addAction("com.ant.bluetooth.bicycle.ACTION_DATA_AVAILABLE");
        return filter;
    }

    // Accepts only 0-9, a-f and A-F, so an empty string passes while a space or sign fails;
    // sendCommand uses it to reject a frame before parsing.
    public static boolean is_hex_char(String s) {
        for (int i = 0; i < s.length(); i++) {
            char ch = s.charAt(i);
            if ((ch >= '0' && ch <= '9') || (ch >= 'a' && ch <= 'f') || (ch >= 'A' && ch <= 'F')) {

            } else {
                return false;
            }
        }
        return true;
    }

    // Binding is asynchronous, so the connection to heartAddress is made in heartConnection once
    // the service arrives. The receiver registered here is unregistered in
    // destoryHeartBlueToothService.
    private void initHeartBLE() {
        heartAddress = SettingsStore.getInstance().getHeartBleAdress();
        Intent bindIntent = new Intent(SaishiKnobActivity.this, HeartBluetoothService.class);
        bindService(bindIntent, heartConnection, BIND_AUTO_CREATE);
        uiHandler.postDelayed(heartPollTask, 200);
        registerReceiver(heartReceiver, heartIntentFilter());
    }

    // Leaves early with a toast when the device has no BLE support, so no service is bound and the
    // poll never starts.
    private void initble() {
        try {
            if (!getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
                Toast.makeText(SaishiKnobActivity.this, R.string.ble_not_supported, Toast.LENGTH_SHORT).show();
                return;
            }

            BluetoothAdapter mBluetoothAdapter = null;
            mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
            // Only asks the adapter to switch on; the service binding goes ahead without waiting
            // for the adapter to be ready.
            if (!mBluetoothAdapter.isEnabled()) {
                mBluetoothAdapter.enable();
            }
            Intent bindIntent = new Intent(SaishiKnobActivity.this, BicycleBluetoothService.class);
            bindService(bindIntent, this.bikeConnection, BIND_AUTO_CREATE);
            // Starts the 200 ms poll that keeps retrying until bikeService is bound, then sends
            // the handshake frames.
            uiHandler.postDelayed(bikePollTask, 200);
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    // Disconnects, unregisters the receiver and unbinds in that order; the shared catch means a
    // failure at one step skips the later ones.
    public void DestoryBlueToothService() {
        try {
            unConnectDevice();
            unregisterReceiver(this.bikeReceiver);
            unbindService(this.bikeConnection);
            bikeService = null;
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    // Only re-reports the connection state to the page; it does not stop or reset the workout.
    private void abortSport() {
        notifyBleStatus();
    }

    // Child views are removed before destroy, and the field is nulled so the null checks in
    // onPause and onResume skip it afterwards.
    private void destroyWebView() {
        if (webView != null) {
            webView.removeAllViews();
            webView.destroy();
            webView = null;
        }
    }

    // Decodes one machine frame of space-separated hex bytes according to sportState, then always
    // pushes the current values to the page unless an action code returned early. parts[2] holds
    // the frame length, and frames shorter than it are ignored in states 1 and 2.
    private void handleBikeBroadcast(Intent intent) {
        String extra = intent.getStringExtra("com.ant.bluetooth.bicycle.EXTRA_DATA");
        DebugLog.log("sssss====***  @@@  " + extra);
        String[] parts = extra.split(" ");
        // In state 0 only the challenge reply counts. Bytes 3 to 7 must equal five values derived
        // from the challenge, byte 8 must equal expectedDeviceId, and byte 9 must hold their
        // checksum; a match moves to state 1.
        if (sportState == 0 && extra.startsWith("88 01")) {
            if (challengeType == 1) {
                // For type 1 with values 10, 20, 30, 40, 50 the expected bytes are 45, 75, 14, 65
                // and 70, and the checksum is their sum modulo 256, which is 269%256=13.
                int expCh1 = ((challengeByte1 + challengeByte2) / 2 + challengeByte3) % 256;
                int expCh2 = ((challengeByte3 + challengeByte2) / 3 + challengeByte5) % 256;
                int expCh3 = (challengeByte3 + challengeByte4) / 5 % 256;
                int expCh4 = ((challengeByte5 + challengeByte4) / 2 + challengeByte2) % 256;
                int expCh5 = ((challengeByte5 + challengeByte1) / 2 + challengeByte4) % 256;
                if (Integer.valueOf(NumberBaseUtils.convertToDecimal(parts[8], 16)) == expectedDeviceId && Integer.valueOf(NumberBaseUtils.convertToDecimal(parts[3], 16)) == expCh1 && Integer.valueOf(NumberBaseUtils.convertToDecimal(parts[4], 16)) == expCh2
                        && Integer.valueOf(NumberBaseUtils.convertToDecimal(parts[5], 16)) == expCh3 && Integer.valueOf(NumberBaseUtils.convertToDecimal(parts[6], 16)) == expCh4 && Integer.valueOf(NumberBaseUtils.convertToDecimal(parts[7], 16)) == expCh5
                        && Integer.valueOf(NumberBaseUtils.convertToDecimal(parts[9], 16)) == (expCh1 + expCh2 + expCh3 + expCh4 + expCh5) % 256) {
                    sportState = 1;
                }
            } else if (challengeType == 2) {
                int expCh1 = ((challengeByte1 + challengeByte2) / 5 + challengeByte3) % 256;
                int expCh2 = ((challengeByte3 + challengeByte2) / 2 + challengeByte5) % 256;
                int expCh3 = ((challengeByte3 + challengeByte4) / 3 + challengeByte1) % 256;
                int expCh4 = ((challengeByte5 + challengeByte4) / 2 + challengeByte2) % 256;
                int expCh5 = ((challengeByte5 + challengeByte1) * 3 + challengeByte4) % 256;
                if (Integer.valueOf(NumberBaseUtils.convertToDecimal(parts[8], 16)) == expectedDeviceId && Integer.valueOf(NumberBaseUtils.convertToDecimal(parts[3], 16)) == expCh1 && Integer.valueOf(NumberBaseUtils.convertToDecimal(parts[4], 16)) == expCh2
                        && Integer.valueOf(NumberBaseUtils.convertToDecimal(parts[5], 16)) == expCh3 && Integer.valueOf(NumberBaseUtils.convertToDecimal(parts[6], 16)) == expCh4 && Integer.valueOf(NumberBaseUtils.convertToDecimal(parts[7], 16)) == expCh5
                        && Integer.valueOf(NumberBaseUtils.convertToDecimal(parts[9], 16)) == (expCh1 + expCh2 + expCh3 * 2 + expCh4 / 5 + expCh5) % 256) {
                    sportState = 1;
                } else {
                    DebugLog.log("+++++222检验失败");
                }
            } else if (challengeType == 3) {
                // For values 9, 9, 9, 15, 15 these give 12, 24, 11, 25 and 63. With byte 5 at
                // least 15 and the total at most 250, expCh2 is never zero, so expCh1/expCh2 below
                // cannot divide by zero.
                int expCh1 = ((challengeByte1 + challengeByte2) / 5 + challengeByte3) % 256;
                int expCh2 = ((challengeByte2 + challengeByte3) / 2 + challengeByte5) % 256;
                int expCh3 = ((challengeByte3 + challengeByte3) / 7 + challengeByte1) % 256;
                int expCh4 = ((challengeByte5 + challengeByte4) / 3 + challengeByte4) % 256;
                int expCh5 = ((challengeByte1 + challengeByte5) * 2 + challengeByte5) % 256;
                // For the same example the checksum is 36/7=5 plus 12/24=0 plus 55 plus 49%3=1
                // plus 88%37=14, which is 75.
                if (Integer.valueOf(NumberBaseUtils.convertToDecimal(parts[8], 16)) == expectedDeviceId && Integer.valueOf(NumberBaseUtils.convertToDecimal(parts[3], 16)) == expCh1 && Integer.valueOf(NumberBaseUtils.convertToDecimal(parts[4], 16)) == expCh2
                        && Integer.valueOf(NumberBaseUtils.convertToDecimal(parts[5], 16)) == expCh3 && Integer.valueOf(NumberBaseUtils.convertToDecimal(parts[6], 16)) == expCh4 && Integer.valueOf(NumberBaseUtils.convertToDecimal(parts[7], 16)) == expCh5
                        && Integer.valueOf(NumberBaseUtils.convertToDecimal(parts[9], 16)) == ((expCh1 + expCh2) / 7 + expCh1 / expCh2 + expCh3 * 5 + (expCh2 + expCh4) % 3 + (expCh4 + expCh5) % 37) % 256) {
                    sportState = 1;
                } else {
                    DebugLog.log("+++++333检验失败");
                }
            }
        } else if (sportState == 1 && extra.startsWith("88 03")) {
            // The "88 03" parameter reply is accepted only when byte 8 names the expected device.
            if (expectedDeviceId == Integer.valueOf(parts[8], 16) && parts.length >= Integer.valueOf(parts[2], 16)) {
                // Each value is an integer byte plus a second byte taken as hundredths, so bytes
                // 02 and 0A give 2.10.
                double tempDistance = Double.parseDouble(NumberBaseUtils.convertToDecimal(parts[3], 16)) + (Double.parseDouble(NumberBaseUtils.convertToDecimal(parts[4], 16)) / 100);
                double tempCalorie = Double.parseDouble(NumberBaseUtils.convertToDecimal(parts[5], 16)) + (Double.parseDouble(NumberBaseUtils.convertToDecimal(parts[6], 16)) / 100);
                String sportTitle = "";
                int types = 4;
                if (gameType.equals("bike")) {//骑行
                    sportTitle = getString(R.string.taijia_sport);
                    types = 1;
                } else if (gameType.equals("boat")) {//划船
                    sportTitle = getString(R.string.boat_sport);
                    types = 3;
                } else if (gameType.equals("treadmill")) {//跑步
                    sportTitle = getString(R.string.running_sport);
                    types = 2;
                } else {
                    sportTitle = getString(R.string.sport);
                }
                // The device code in byte 11 picks the title again, replacing the one chosen from
                // gameType.
                int tempDeviceId = Integer.valueOf(parts[11], 16);
                if (tempDeviceId == 1) {
                    sportTitle = getString(R.string.taijia_sport);
                } else if (tempDeviceId == 3) {
                    sportTitle = getString(R.string.boat_sport);
                } else if (tempDeviceId == 2) {
                    sportTitle = getString(R.string.running_sport);
                } else {
                    sportTitle = getString(R.string.sport);

                }

                distanceKm = tempDistance;
                calorieRate = tempCalorie;
                // heartLimit is read from byte 12 here.
                heartLimit = Integer.valueOf(parts[12], 16);
                DebugLog.log(types + "   cccccccccccccccccccccccccccccc===  " + tempDeviceId);


                // From here on the poll task stops sending handshake frames and resets
                // sportTickCount.
                sportState = 2;

            } else {
                DebugLog.log("+++++获取基本参数失败");
            }
        } else if (sportState == 2) {
            // Machines whose stored name starts with the sport0 prefix use a different frame
            // layout from the others, so each branch reads different byte positions.
            if (new SportDataDao().isDeviceNameStartingWith(deviceType, BLEDeviceScanActivity.sport0Prefix)) {
                // "88 64" frames carry the device id in byte 3 and an action code in byte 4.
                if (extra.startsWith("88 64")) {
                    if (expectedDeviceId == Integer.valueOf(parts[3], 16) && parts.length >= Integer.valueOf(NumberBaseUtils.convertToDecimal(parts[2], 16))) {
                        // Action 1 starts timing only if not already running; action 4 ends the
                        // workout and uploads it; actions 2 and 3 are dropped while nothing is
                        // running. Any other code falls through to decoding.
                        int actionType = Integer.valueOf(NumberBaseUtils.convertToDecimal(parts[4], 16));
                        if (actionType == 1) {
                            if (!sportRunning) {
                                sportRunning = true;
                                sportSeconds = 0;
                                sportStartMillis = DateUtils.getCurrentMillis();
                                lastTickMillis = sportStartMillis;
                            }
                        } else if (actionType == 4) {
                            if (sportRunning) {
                                sportRunning = false;
                                endSport(true);
                            }
                            return;
                        } else if ((actionType == 2 || actionType == 3) && !sportRunning) {
                            return;
                        }

                        // Two hex bytes joined as text form one big-endian 16-bit value, so "01"
                        // and "F4" give 0x01F4 = 500, shown as 5.00.
                        double tempDistance = Double.parseDouble(NumberBaseUtils.convertToDecimal(parts[10] + parts[11], 16)) / 100;
                        distanceText = AppUtils.twoDecimalFormat.format(tempDistance);

                        // Calories come in tenths, so 0x0123 = 291 becomes "29.1".
                        double tempCacorate = Double.parseDouble(NumberBaseUtils.convertToDecimal(parts[8] + parts[9], 16)) / 10;
                        calorieText = AppUtils.oneDecimalFormat.format(tempCacorate);
                        sportSeconds = Integer.valueOf(NumberBaseUtils.convertToDecimal(parts[6] + parts[7], 16));
                    }
                } else if (extra.startsWith("88 04")) {// 心率数据
                    // In "88 04" frames for sport0 devices, byte 14 must hold the device id. Byte
                    // 18 must equal a check value built from bytes 3, 4, 6, 9 and 11 by the modulo
                    // 7, 3 and 19 terms; a frame that fails is only logged.
                    if (expectedDeviceId == Integer.valueOf(parts[14], 16) && parts.length >= Integer.valueOf(NumberBaseUtils.convertToDecimal(parts[2], 16))
                            && (Integer.valueOf(NumberBaseUtils.convertToDecimal(parts[3], 16)) + Integer.valueOf(NumberBaseUtils.convertToDecimal(parts[11], 16)) + Integer.valueOf(NumberBaseUtils.convertToDecimal(parts[6], 16))) % 7 + (Integer.valueOf(NumberBaseUtils.convertToDecimal(parts[4], 16)) + Integer.valueOf(NumberBaseUtils.convertToDecimal(parts[9], 16))) % 3 + (Integer.valueOf(NumberBaseUtils.convertToDecimal(parts[3], 16)) + 136) % 19
                            == Integer.valueOf(NumberBaseUtils.convertToDecimal(parts[18], 16))) {

                        int actionType = Integer.valueOf(NumberBaseUtils.convertToDecimal(parts[16], 16));
                        if (actionType == 1) {
                            if (!sportRunning) {
                                sportRunning = true;
                                sportSeconds = 0;
                                sportStartMillis = DateUtils.getCurrentMillis();
                                lastTickMillis = sportStartMillis;
                            }
                        } else if (actionType == 4) {
                            if (sportRunning) {
                                sportRunning = false;
                                endSport(true);
                            }
                            return;
                        } else if ((actionType == 2 || actionType == 3) && !sportRunning) {
                            return;
                        }
                        // Revolutions are 16 bits from bytes 3 and 4; cadence is the single byte
                        // 5.
                        revolutionCount = Integer.parseInt(NumberBaseUtils.convertToDecimal(parts[3] + parts[4], 16));
                        cadence = Integer.parseInt(NumberBaseUtils.convertToDecimal(parts[5], 16));
                        // This layout reports speed directly in tenths, so 0x0064 = 100 shows as
                        // "10.0".
                        double pan = Double.parseDouble(NumberBaseUtils.convertToDecimal(parts[10] + parts[11], 16));
                        speedText = speedFormat.format(pan / 10);

                        sportSeconds = Integer.valueOf(NumberBaseUtils.convertToDecimal(parts[6] + parts[7], 16));
                        int deviceHeartRate = Integer.valueOf(NumberBaseUtils.convertToDecimal(parts[12], 16));

                        // The machine's own heart reading competes with the external strap;
                        // updateHeartRate decides which one wins.
                        updateHeartRate(deviceHeartRate);
                        statusCode = NumberBaseUtils.convertToDecimal(parts[13], 16);
                    } else {
                        DebugLog.log("+++++心跳数据失败  ");
                    }
                    // Runs for every "88 04" frame in this state, including frames that failed the
                    // check, using whatever values the last good frame left.
                    updateHeartZones();
                }
            } else {
                if (extra.startsWith("88 04")) {// 心率数据
                    // For other devices the layout moves: the device id is in byte 10 and the
                    // action code in byte 17, while the check value and byte 18 comparison stay
                    // the same.
                    if (expectedDeviceId == Integer.valueOf(parts[10], 16) && parts.length >= Integer.valueOf(NumberBaseUtils.convertToDecimal(parts[2], 16))
                            && (Integer.valueOf(NumberBaseUtils.convertToDecimal(parts[3], 16)) + Integer.valueOf(NumberBaseUtils.convertToDecimal(parts[11], 16)) + Integer.valueOf(NumberBaseUtils.convertToDecimal(parts[6], 16))) % 7 + (Integer.valueOf(NumberBaseUtils.convertToDecimal(parts[4], 16)) + Integer.valueOf(NumberBaseUtils.convertToDecimal(parts[9], 16))) % 3 + (Integer.valueOf(NumberBaseUtils.convertToDecimal(parts[3], 16)) + 136) % 19
                            == Integer.valueOf(NumberBaseUtils.convertToDecimal(parts[18], 16))) {
                        int actionType = Integer.valueOf(NumberBaseUtils.convertToDecimal(parts[17], 16));
                        if (actionType == 1) {
                            if (!sportRunning) {
                                sportRunning = true;
                                sportSeconds = 0;
                                sportStartMillis = DateUtils.getCurrentMillis();
                                lastTickMillis = sportStartMillis;
                            }
                        } else if (actionType == 4) {
                            if (sportRunning) {
                                sportRunning = false;
                                endSport(true);
                            }
                            return;
                        } else if ((actionType == 2 || actionType == 3) && !sportRunning) {
                            return;
                        }

                        revolutionCount = Integer.parseInt(NumberBaseUtils.convertToDecimal(parts[3] + parts[4], 16));
                        // Here cadence is 16 bits from bytes 5 and 6, and speed, distance and
                        // calories are derived from the state-1 factors rather than read from the
                        // frame.
                        cadence = Integer.parseInt(NumberBaseUtils.convertToDecimal(parts[5] + parts[6], 16));
                        // Speed is cadence times 60 times distanceKm over 1000, capped at 60; with
                        // cadence 80 and factor 2.10 that is 4800*2.10/1000 = 10.08, shown as
                        // "10.1".
                        double pan = cadence * 60;
                        double tempSpeed = pan * distanceKm / 1000;
                        if (tempSpeed > 60) {
                            tempSpeed = 60;
                        }
                        speedText = speedFormat.format(tempSpeed);

                        // With factor 2.10 and 500 revolutions, distance is 2.10*500/1000 = 1.05,
                        // and calories are 1.05 times calorieRate.
                        double tempDistance = distanceKm * revolutionCount / 1000;
                        distanceText = AppUtils.twoDecimalFormat.format(tempDistance);

                        double tempCacorate = tempDistance * calorieRate;
                        calorieText = AppUtils.oneDecimalFormat.format(tempCacorate);

                        sportSeconds = Integer.valueOf(NumberBaseUtils.convertToDecimal(parts[13] + parts[14], 16));
                        statusCode = NumberBaseUtils.convertToDecimal(parts[9], 16);
                        // These machines report no heart rate of their own, so the value always
                        // comes from the external strap, and it is 0 when none is connected.
                        heartRate = heartRateBle;
                        extraTextA = NumberBaseUtils.convertToDecimal(parts[8], 16);
                        sportStatusText = NumberBaseUtils.convertToDecimal(parts[7], 16);
                    } else {
                        DebugLog.log("+++++心跳数据失败  ");
                    }
                    updateHeartZones();
                }
            }

        }
        // Runs for frames in every state, including rejected ones, so the page sees the current
        // values after each broadcast.
        sendSportData();
    }

    /**
     * 处理心跳的圈速等信息
     */
    private void updateHeartZones() {
        // Zone tracking latches on at the first reading above 50 bpm and stays on until the
        // activity ends; finishSport does not clear it.
        if (heartRate > 50 && !zoneTrackingStarted) {
            zoneTrackingStarted = true;
        }
        // Nothing is recorded until the machine reports elapsed time, so frames from before the
        // first timed second add no rows.
        if (sportSeconds > 0) {
            double tempAllTime = 0;
            // The long is multiplied by a float 0.001f to give seconds; tempAllTime runs from the
            // start, and tempTime covers only the gap since the previous update.
            tempAllTime = (DateUtils.getCurrentMillis() - sportStartMillis) * 0.001f;
            double tempTime = 0;
            // finishSport sets lastTickMillis to 0, so the first interval after a reset is
            // measured from the new start time.
            if (lastTickMillis == 0) {
                lastTickMillis = sportStartMillis;
            }
            tempTime = (DateUtils.getCurrentMillis() - lastTickMillis) * 0.001f;
            lastTickMillis = DateUtils.getCurrentMillis();
            DebugLog.log("WWWWWEEEEEEEEEEEE  44444  tempAllTime: " + tempAllTime + "   tempTime: " + tempTime + "   ");

            lastCircle = revolutionCount;
            if (cadence > maxRpm) {
                maxRpm = cadence;
            }
            // For these device prefixes the status code is added as a fourth column, ahead of
            // heart rate, which stays the last field.
            if (new SportDataDao().isDeviceNameStartingWith(deviceType, BLEDeviceScanActivity.knobS2Prefix) || new SportDataDao().isDeviceNameStartingWith(deviceType, BLEDeviceScanActivity.knobS4Prefix) || new SportDataDao().isDeviceNameStartingWith(deviceType, BLEDeviceScanActivity.sport02Prefix)) {
                sportRecordRows.add(speedFormat.format(tempAllTime) + "," + cadence + "," + revolutionCount + "," + statusCode + "," + heartRate);
            } else {
                sportRecordRows.add(speedFormat.format(tempAllTime) + "," + cadence + "," + revolutionCount + "," + heartRate);
            }


            if (zoneTrackingStarted) {
                DebugLog.log("EEEEEEEEEEEE666666  maxHeart: " + maxHeart + ",实时heart：" + heartRate);
                if (heartRate > maxHeart) {
                    maxHeart = heartRate;
                }

                DebugLog.log("EEEEEEEEEEEE666666  maxFrequency: " + maxRpm + "," + (revolutionCount - lastCircle));

                // A zero reading still adds zone time below it, but it is left out of the average
                // so a dropped strap does not lower avgHeart.
                if (heartRate > 0) {
                    heartSum += heartRate;
                    heartCount++;
                    avgHeart = (int) (heartSum / heartCount);
                }
                // The zones are 10% steps of maxHeartBase. With 160 the edges are 80, 96, 112,
                // 128, 144 and 160, so 120 bpm adds the interval to haveTime. Readings at or below
                // 80, or above 160, go into no zone.
                if (heartRate > maxHeartBase * 0.5 && heartRate <= maxHeartBase * 0.6) {
                    warmUpTime += tempTime;
                } else if (heartRate > maxHeartBase * 0.6 && heartRate <= maxHeartBase * 0.7) {
                    hiitTime += tempTime;
                } else if (heartRate > maxHeartBase * 0.7 && heartRate <= maxHeartBase * 0.8) {
                    haveTime += tempTime;
                } else if (heartRate > maxHeartBase * 0.8 && heartRate <= maxHeartBase * 0.9) {
                    noTime += tempTime;
                } else if (heartRate > maxHeartBase * 0.9 && heartRate <= maxHeartBase * 1) {
                    maxZoneTime += tempTime;
                }
            }
        }
    }

    // Reports 1 or 0 to the page's APP_BLEStatus function; it is posted to the UI thread because
    // callers include JavaScript-interface methods, which WebView calls on a background thread.
    @SuppressLint("SetJavaScriptEnabled")
    public void notifyBleStatus() {
        DebugLog.log("h555555 蓝牙状态变化22222 ：" + bikeConnected);
        runOnUiThread(new Runnable() {
            public void run() {
                webView.loadUrl("javascript:APP_BLEStatus('" + (bikeConnected ? "1" : "0") + "')");
            }
        });
    }

    // Sends the current display values as one JSON object to the page's APP_SendBLEData function;
    // numeric fields are sent as numbers, and text fields keep the formatting applied during
    // decoding.
    @SuppressLint("SetJavaScriptEnabled")
    public void sendSportData() {
        try {
            final JSONObject data = new JSONObject();

            data.put("kcal", calorieText);
            data.put("circle", revolutionCount);
            data.put("dis", distanceText);
            data.put("time", sportSeconds);
            data.put("speed", speedText);
            data.put("rpm", cadence);
            data.put("heart", heartRate);
            data.put("sex", sexFlag);
            data.put("source", "D");

            DebugLog.log("QQQQQQQQQQQQQQQQ  " + data.toString());

            runOnUiThread(new Runnable() {
                public void run() {
                    // The JSON text is placed inside single quotes in the script, so the page
                    // receives it as a string to parse.
                    webView.loadUrl("javascript:APP_SendBLEData('" + data + "')");
                }
            });
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public void updateConnectionState(int resId) {
    }

    // Removes every cookie held by the app's WebView cookie store, not only the match page's
    // cookies.
    public void clearWebViewCache() {
        try {
            CookieSyncManager.createInstance(SaishiKnobActivity.this);
            CookieManager.getInstance().removeAllCookie();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * 连接蓝牙
     */
    public void connectDevice() {
        // Does nothing when already connected or when no address is stored; an exception, such as
        // the service not being bound yet, is printed and ignored, and onServiceConnected also
        // connects to the same address.
        try {
            if (!bikeConnected) {
                if (bikeAddress != null) {
                    bikeService.connect(bikeAddress);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void connectHeartDevice() {
        try {
            if (!heartConnected) {
                if (heartAddress != null) {
                    heartService.connect(heartAddress);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    // Closes the GATT connection after disconnecting, so a later connect starts a fresh
    // connection.
    public void unConnectDevice() {
        try {
            bikeService.disconnect();
            bikeService.closeGatt();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * 创建蓝牙广播接收器
     */
    public void RegisterBroadcastReceiver() {
        // Built once from onResume while bikeReceiver is null; connect and disconnect update
        // bikeConnected and tell the page, services-discovered picks the characteristics, and data
        // frames go to handleBikeBroadcast.
        this.bikeReceiver = new BroadcastReceiver() {//监听广播
            public void onReceive(Context context, Intent intent) {
                String action = intent.getAction();
                if ("com.ant.bluetooth.bicycle.ACTION_GATT_CONNECTED".equals(action)) {
                    bikeConnected = true;
                    abortSport();
                } else if ("com.ant.bluetooth.bicycle.ACTION_GATT_DISCONNECTED".equals(action)) {
                    bikeConnected = false;
                    abortSport();
                    updateConnectionState(R.string.disconnected);
                } else if ("com.ant.bluetooth.bicycle.ACTION_GATT_SERVICES_DISCOVERED".equals(action)) {
                    try {
                        displayGattServices(bikeService.getServices());
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                } else if ("com.ant.bluetooth.bicycle.ACTION_DATA_AVAILABLE".equals(action)) {
                    // Any data frame also counts as proof of connection, in case the connected
                    // broadcast was missed.
                    bikeConnected = true;
                    DebugLog.log("   ccccccccccccccccc  " + intent.getStringExtra("com.ant.bluetooth.bicycle.EXTRA_DATA"));
                    handleBikeBroadcast(intent);
                }
            }
        };
    }

    // Writes a frame such as "88 0B 08 05 00 01 06 55" to the machine. It returns silently when
    // disconnected, when no write characteristic has been found, on an empty string, or when any
    // pair is not hex. A failed write is retried every 100 ms until it succeeds or the machine
    // disconnects.
    public void sendCommand(String command) {
        if (!this.bikeConnected) {
            return;
        }
        DebugLog.log("sssss====  @@@ 发： " + command);
        if (bikeWriteChar == null) {
            return;
        }
        if (command.length() == 0) {
            return;
        }
        if (!rawCommandMode) {
            byte[] commandBytes = null;
            // Each byte takes three characters including its separator, and a last pair without a
            // trailing space rounds up. The 23-character reset frame gives 23/3 = 7 with a
            // remainder of 2, so 8 bytes.
            int len = command.length() / 3;
            if ((command.length() % 3) != 0) {
                len++;
            }
            commandBytes = new byte[len];

            String hexPair = "";
            int n = 0;
            int m = 0;
            // Reads two characters starting at n, then steps n by three to skip the space. For "88
            // 0B" the pairs are "88" at 0 and "0B" at 3; a single leftover character is parsed on
            // its own.
            while (true) {
                int k = n + 2;
                if (n >= command.length()) {
                    break;
                }
                if (k > command.length()) {
                    k = command.length();
                }
                hexPair = command.substring(n, k);
                if (!is_hex_char(hexPair)) {
                    return;
                }
                int tempLen = m + 1;
                if (m >= len) {
                    break;
                }
                // The cast keeps the low 8 bits, so "88" becomes the signed byte -120, which is
                // the same bit pattern sent on the wire.
                commandBytes[m] = (byte) Integer.parseInt(hexPair, 16);
                n += 2;
                n++;
                m = tempLen;
            }
            if ((bikeWriteChar != null) && (bikeService != null)) {
                // The retry is posted on uiHandler, so it stops after onDestroy nulls the handler;
                // each retry re-checks bikeConnected first.
                if (!bikeService.writeCharacteristicWithResult(bikeWriteChar, commandBytes, "")) {
                    final String retryCommand = command;
                    if (uiHandler != null) {
                        uiHandler.postDelayed(new Runnable() {
                            public void run() {
                                sendCommand(retryCommand);
                            }
                        }, 100);
                    }
                }
            }
        } else {
            // In raw mode the string's own bytes are written and no hex parsing takes place.
            byte[] commandBytes = command.getBytes();
            bikeService.writeCharacteristic(bikeWriteChar, commandBytes);
        }
    }

    // finishSport may itself send endCommand or stopCommand first, so the machine can receive two
    // commands in a row here.
    public void endSport(boolean endGame) {
        finishSport(endGame);
        sendCommand(stopCommand);
    }

    // Clears heartAddress as well, so connectHeartDevice cannot reconnect once this has run.
    public void destoryHeartBlueToothService() {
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
     * 断开设备
     */
    public void unConnectHeartDevice() {
        try {
            if (heartService != null) {
                heartService.disconnect();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    @SuppressLint("NewApi")
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        userStore = new SportDataDao();
        // 设置全屏
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON, WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        //  去掉Activity上面的状态栏
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        this.setContentView(R.layout.activity_game);
        AppUtils.hideNavigationBar(this);
        // This value becomes the 100% mark for the heart zones in updateHeartZones.
        maxHeartBase = AvatarUtils.getAvatarSize();
        webView = (WebView) findViewById(R.id.webview);//初始化webview控件
        // The extra key is spelled "deviveId", and callers must use that exact spelling.
        deviceTypeId = getIntent().getStringExtra("deviveId");
        //设备类型
        deviceTypeIdRaw = getIntent().getStringExtra("deviceTypeID");
        gameType = getIntent().getStringExtra("gameType");
        // Built before uploadWebview because that loads pageUrl and isPageOrigin compares links
        // against it.
        pageUrl = buildPageUrl();
        DebugLog.log(gameType + "   ccccccccch555555555====  " + deviceTypeIdRaw);
        uploadWebview();
        sportTitle = getString(R.string.res_sport_title);

        // Picks the stored address and device-type string for the machine kind. Any id other than
        // 4, 6, 7 or 3 falls back to the generic address with deviceTypeId "2".
        if (deviceTypeId.equals("4")) {
            bikeAddress = SettingsStore.getInstance().getBoatBleAdress();
            deviceType = "boat-ble";
            deviceTypeId = "4";
        } else if (deviceTypeId.equals("6")) {
            bikeAddress = SettingsStore.getInstance().getStepperBleAdress();
            deviceType = "step-ble";
            deviceTypeId = "6";
        } else if (deviceTypeId.equals("7")) {
            bikeAddress = SettingsStore.getInstance().getEllipticableBleAdress();
            deviceType = "ellipticalb-ble";
            deviceTypeId = "7";
        } else if (deviceTypeId.equals("3")) {
            bikeAddress = SettingsStore.getInstance().getTreadmillBleAdress();
            deviceType = "mec-treadmill-ble";
            deviceTypeId = "3";
        } else {
            bikeAddress = SettingsStore.getInstance().getBleAdress();
            deviceType = "ble";
            deviceTypeId = "2";

        }

        // The title depends on whether the stored device name starts with one of the knob
        // prefixes.
        if (new SportDataDao().isDeviceNameStartingWith(deviceType, BLEDeviceScanActivity.knobS2Prefix) || new SportDataDao().isDeviceNameStartingWith(deviceType, BLEDeviceScanActivity.knobS4Prefix) || new SportDataDao().isDeviceNameStartingWith(deviceType, BLEDeviceScanActivity.knobS3Prefix) || new SportDataDao().isDeviceNameStartingWith(deviceType, BLEDeviceScanActivity.knobS5Prefix)) {
            sportTitle = getResources().getString(R.string.res_sport_title);
        } else {
            sportTitle = getResources().getString(R.string.bluetooth_sport);

        }


        // The challenge values must exist before initble starts the poll, because the poll sends
        // them as soon as the machine is connected.
        generateChallengeParams();
        initble();
        initHeartBLE();

        // The bind has usually not finished yet; these calls only succeed when a service from an
        // earlier instance is still held in the static fields.
        connectDevice();
        connectHeartDevice();
    }

    /**
     * The match page: the "url" extra with a cache-busting version. GameKnodTramissionActivity
     * loads the game centre instead.
     */
    protected String buildPageUrl() {
        // Appending the current time makes each URL distinct, so the page is not served from a
        // cache.
        return getIntent().getStringExtra("url") + "?v=" + System.currentTimeMillis();
    }

    /* 初始化webview的设置*/
    private void uploadWebview() {
        WebSettings settings = webView.getSettings();
        // Exposes this activity to page scripts as JsCallApp; only methods marked
        // @JavascriptInterface can be called.
        this.webView.addJavascriptInterface(this, "JsCallApp");
        settings.setJavaScriptEnabled(true);
        settings.setBuiltInZoomControls(false);
        settings.setSupportZoom(false);
        settings.setDisplayZoomControls(false);
        settings.setAllowFileAccess(true);
        settings.setLoadWithOverviewMode(true);
        settings.setUseWideViewPort(true);
        settings.setRenderPriority(WebSettings.RenderPriority.HIGH);
        // LOAD_NO_CACHE together with the timestamp from buildPageUrl fetches the page fresh each
        // time.
        settings.setCacheMode(WebSettings.LOAD_NO_CACHE);
        settings.setDomStorageEnabled(true);
        settings.setDatabaseEnabled(true);
        settings.setAppCacheEnabled(true);
        settings.setAppCacheMaxSize(30 * 1024 * 1024);
        // The page starts loading before the WebViewClient is set, so links followed during that
        // first load may not pass through WebPageClient yet.
        webView.loadUrl(pageUrl);
        webView.setWebViewClient(new WebPageClient());
        webView.setWebChromeClient(new WebChromeClient());
        // Consuming long clicks suppresses the WebView's text selection and context menu.
        webView.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                return true;
            }
        });
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Pending poll tasks and command retries are removed before the handler is nulled; without
        // this they would run later and call postDelayed on null.
        uiHandler.removeCallbacksAndMessages(null);
        uiHandler = null;
        revolutionCount = 0;
        DestoryBlueToothService();
        destoryHeartBlueToothService();
        sportSeconds = 0;
        destroyWebView();
        clearWebViewCache();

    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back is swallowed while a workout runs, steps back through page history when there is
        // some, and otherwise closes the activity.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (sportRunning) {
                return true;
            }
            if (webView.canGoBack()) {
                webView.goBack();
                return true;
            }
            finish();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    // Scores and uploads the workout when it is long enough, then either stops the machine for
    // good (endGame true) or restarts it for a new round. Either way every counter and display
    // string is reset.
    public void finishSport(boolean endGame) {
        // Workouts of 5 seconds or less, or with 20 revolutions or fewer, are not uploaded, but
        // the reset below still runs.
        if (sportSeconds > 5 && revolutionCount > 20) {
            // Revolutions per minute: 300 revolutions in 120 s gives 150, and 240 or more is
            // rejected with a toast and no upload.
            int pace = (int) (1.0f * revolutionCount / sportSeconds * 60);
            // Scales the displayed distance to a per-hour rate: 0.50 over 180 s gives
            // 3600*0.50/180 = 10.0.
            avgSpeed = 3600.0 * Double.valueOf(distanceText) / sportSeconds;
            if (pace < 240) {
                try {
                    double totalTime = 0;
                    // sportResult is only built when zone tracking started; otherwise the upload
                    // carries whatever sportResult was left from an earlier call, or null.
                    if (zoneTrackingStarted) {
                        sportResult = new JSONObject();
                        sportResult.put("warmUp", warmUpTime);
                        sportResult.put("hiit", hiitTime);
                        sportResult.put("have", haveTime);
                        sportResult.put("no", noTime);
                        sportResult.put("max", maxZoneTime);
                        totalTime = (warmUpTime + hiitTime + haveTime + noTime + maxZoneTime);

                        double mileage = 0;
                        double calorie = 0;
                        double intensity = 0;
                        // The aerobic share is haveTime as a percentage of all zone time; 60 s of
                        // 240 s gives 25.
                        if (totalTime > 0) {
                            aerobicPercent = 1.0 * haveTime / totalTime * 100;
                        }

                        // The level is set by the highest zone that has any time at all, however
                        // little, and each level maps to a fixed intensity.
                        if (maxZoneTime != 0) { //计算等级
                            sportLevel = 5;
                            intensity = 0.4;
                        } else if (noTime != 0) {
                            sportLevel = 4;
                            intensity = 0.36000000000000004;
                        } else if (haveTime != 0) {
                            sportLevel = 3;
                            intensity = 0.32000000000000006;
                        } else if (hiitTime != 0) {
                            sportLevel = 2;
                            intensity = 0.27999999999999997;
                        } else if (warmUpTime != 0) {
                            sportLevel = 1;
                            intensity = 0.16000000000000003;
                        } else {
                            sportLevel = 1;
                            intensity = 0.16000000000000003;
                        }

                        mileage = SportDataUploader.calcMileage(sportSeconds, deviceTypeId, 0.3);
                        calorie = SportDataUploader.calcCalorie(pace, deviceTypeId, 0.3);
                        // The score is five times the sum; for example, mileage 2, calorie 3 and
                        // intensity 0.32 give 26.6.
                        calorieScore = (calorie + mileage + intensity) * 5;

                    } else {
                        // 计算公式
                        //里程：
                        double mileage = 0;
                        double averageCalorific = 0;
                        sportLevel = 0;

                        // Without heart data the weights change from 0.3 and 0.3 to 0.6 and 0.4,
                        // and the same number is stored as both aerobicPercent and calorieScore.
                        mileage = SportDataUploader.calcMileage(sportSeconds, deviceTypeId, 0.6);
                        averageCalorific = SportDataUploader.calcCalorie(pace, deviceTypeId, 0.4);
                        aerobicPercent = calorieScore = (averageCalorific + mileage) * 5;

                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                }

                heartRecordText = "";
                // With heart data the rows are joined in full with newlines between them; without
                // it, each row loses its last field.
                if (zoneTrackingStarted) {
                    if (new SportDataDao().isDeviceNameStartingWith(deviceType, BLEDeviceScanActivity.knobS2Prefix) || new SportDataDao().isDeviceNameStartingWith(deviceType, BLEDeviceScanActivity.knobS4Prefix) || new SportDataDao().isDeviceNameStartingWith(deviceType, BLEDeviceScanActivity.sport02Prefix)) {
                        // The third and fifth arguments depend on zone tracking and on the device
                        // prefix group, which is the same group that adds the status column to the
                        // rows.
                        resultLevelText = SportDataUploader.buildParamJson(calorieRate, distanceKm, 4, 0, 3);
                    } else {
                        resultLevelText = SportDataUploader.buildParamJson(calorieRate, distanceKm, 3, 0, 0);
                    }

                    for (
                            int i = 0;
                            i < sportRecordRows.size(); i++) {
                        if (i != sportRecordRows.size() - 1) {
                            heartRecordText += sportRecordRows.get(i) + "\n";
                        } else {
                            heartRecordText += sportRecordRows.get(i);
                        }
                    }
                } else {
                    if (new SportDataDao().isDeviceNameStartingWith(deviceType, BLEDeviceScanActivity.knobS2Prefix) || new SportDataDao().isDeviceNameStartingWith(deviceType, BLEDeviceScanActivity.knobS4Prefix) || new SportDataDao().isDeviceNameStartingWith(deviceType, BLEDeviceScanActivity.sport02Prefix)) {
                        resultLevelText = SportDataUploader.buildParamJson(calorieRate, distanceKm, 0, 0, 3);
                    } else {
                        resultLevelText = SportDataUploader.buildParamJson(calorieRate, distanceKm, 0, 0, 0);
                    }
                    for (
                            int i = 0;
                            i < sportRecordRows.size(); i++) {
                        String temp = sportRecordRows.get(i);
                        if (i != sportRecordRows.size() - 1) {
                            // Cuts at the last comma so the heart-rate column is dropped:
                            // "12.3,60,150,0" becomes "12.3,60,150".
                            heartRecordText += temp.substring(0, temp.lastIndexOf(',')) + "\n";
                        } else {
                            heartRecordText += temp.substring(0, temp.lastIndexOf(','));
                        }
                    }
                }

                // Timestamps are sent in Unix seconds, so the start in milliseconds is divided by
                // 1000.
                SportDataUploader.uploadSportRecord(new DetailSportBean(1, deviceTypeId, sportTitle, revolutionCount, avgSpeed, sportSeconds, pace,
                        maxRpm, heartRecordText, avgHeart,
                        maxHeart, sportResult, Double.parseDouble(distanceText), Double.parseDouble(calorieText),
                        aerobicPercent, sportLevel, calorieScore, 0, 0, sportStartMillis / 1000, DateUtils.getCurrentUnixSeconds(), resultLevelText), true);

            } else {
                AppUtils.showToastThrottled(getString(R.string.sport_limit_max));
            }
        }


        if (endGame) {
            sendCommand(endCommand);
            sportRunning = false;
        } else {
            // The restart path resets the timer and drops sportState back to 0, so the challenge
            // handshake runs again before new data is accepted.
            sportSeconds = 0;
            sportStartMillis = DateUtils.getCurrentMillis();
            sendCommand(stopCommand);
            sportState = 0;
            startSport();
        }
        // The reset runs after the upload, so the values above are read before they are cleared.
        bikeDistanceAcc = 0;
        heartRate = 0;
        heartSum = 0;
        heartCount = 0;
        lastTickMillis = 0;
        warmUpTime = 0;
        hiitTime = 0;
        haveTime = 0;
        noTime = 0;
        maxZoneTime = 0;
        maxRpm = 0;
        avgHeart = 0;
        maxHeart = 0;
        sportLevel = 0;
        avgSpeed = 0;
        aerobicPercent = 0;
        calorieScore = 0;
        lastCircle = 0;
        sportRecordRows.clear();


        revolutionCount = 0;
        calorieText = "";
        distanceText = "0.0";
        sportSeconds = 0;
        speedText = "0.0";
        cadence = 0;
        statusCode = "0";
        extraTextB = "0";
        extraTextA = "";
        sportStatusText = "";
    }

    // Marks the workout running and refreshes the page's connection flag. Before the handshake
    // finishes it connects if needed, or waits 1.5 s and sends the reset frame; once in state 2 it
    // sends the reset frame at once.
    public void startSport() {
        DebugLog.log(sportState + "  QQQQQQQQQQQQQQ111 " + bikeConnected);
        calorieText = "0";
        revolutionCount = 0;
        sportRunning = true;
        abortSport();
        if (sportState == 0 || sportState == 1) {
            if (!bikeConnected) {
                connectDevice();
            } else {
                try {
                    // Called from JS_StartGame and finishSport, so this sleep blocks the calling
                    // thread, which is WebView's script thread when the page starts a game.
                    Thread.sleep(1500);
                    sendCommand(resetCommand);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }

            }
        } else {
            sendCommand(resetCommand);
        }
    }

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
        // The receiver is created and registered only on the first resume; later resumes reuse the
        // registration, which onDestroy removes.
        if (bikeReceiver == null) {
            RegisterBroadcastReceiver();
            registerReceiver(bikeReceiver, makeGattUpdateIntentFilter());
        }
        if (webView != null) {
            webView.resumeTimers();

        }
    }

    @JavascriptInterface
    public void backToAndroid(String msg) {
        finish();
    }


    // Called by the page with its own workout summary; uploads it when plausible and always sends
    // endCommand to the machine afterwards.
    @JavascriptInterface
    public void getUnity3DSportResult(String startTime, String distance, String totalTimes, String avgSpeed, String endTime, String uuid) {
        sportRunning = false;
        String[] split = totalTimes.split(":");
        // totalTimes is expected as minutes and seconds separated by a colon: "12:30" gives
        // 12*60+30 = 750 s.
        int totalSeconds = Integer.valueOf(split[0]) * 60 + Integer.valueOf(split[1]);
        // Needs at least 0.1 of distance and more than 5 s, and speeds above 50 per hour are
        // refused: 5.0 over 750 s gives 24.0, which is uploaded.
        if (Double.parseDouble(distance) >= 0.1 && totalSeconds > 5) {
            String speed = AppUtils.oneDecimalFormat.format(3600 * Double.valueOf(distance) / totalSeconds);
            if (3600 * Double.valueOf(distance) / totalSeconds > 50) {
                AppUtils.showToastThrottled(getResources().getString(R.string.sport_limit_max));
            } else {
                // The rpm figure uses the app's own revolution count over the page's duration:
                // 1500 revolutions in 750 s gives 120.
                String rpm = (int) (1.0f * revolutionCount / totalSeconds * 60) + "";
                BicycleUploader.upload(new BicycleUploadBean(uuid, distance, avgSpeed, revolutionCount + "", totalSeconds + "",
                        DateUtils.dateTimeToUtc(startTime), DateUtils.dateTimeToUtc(endTime), deviceTypeId, speed, "", rpm));
            }
        }

        sendCommand(endCommand);

        revolutionCount = 0;
    }

    /**
     * 获取用户头像
     */
    public String getUserAvatar() {
        // An empty or "null" stored image path is replaced by a default avatar; any other value is
        // treated as a path and prefixed with the server base.
        String avatarUrl = new SportDataDao().getUserField("imageUrl");
        if (avatarUrl == null || "".equals(avatarUrl) || "null".equals(avatarUrl)) {
            avatarUrl = "https://rest.fitness-app.example/avatar/default_avatar.png";
        } else {
            avatarUrl = "https://ant.fitness-app.example/" + avatarUrl;
        }
        return avatarUrl;
    }

    // Shown at most once per activity; it cannot be cancelled, and its only button closes the
    // activity.
    public void interruptDialog(String message) {
        if (!dialogShown) {
            AlertDialog.Builder builder = new AlertDialog.Builder(SaishiKnobActivity.this).setTitle(getString(R.string.notice)).setMessage(message).setPositiveButton(getString(R.string.closeindex), new DialogInterface.OnClickListener() {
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


    // Returns the user profile as a JSON string for the page and remembers the page's version.
    // Missing fields fall back to defaults: age 30, height 165 and weight 60.0.
    @JavascriptInterface
    public String JS_GetUserInfo(String version) {
        this.htmlVersion = version;
        userStore = new SportDataDao();
        JSONObject userInfo = new JSONObject();
        Object[] userRow = userStore.getUserRow();
        try {
            if (userRow != null && userRow.length > 2) {

                // Also sets sexFlag, which sendSportData forwards with every data push; a value of
                // "1" maps to "1" and anything else to "0".
                if (!"null".equals(userRow[8].toString()) && userRow[8].toString().length() > 0) {//我对应的是数据库的性别字段
                    if (userRow[8].toString().equals("1")) {
                        this.sexFlag = "1";
                        userInfo.put("sex", "1");
                    } else {
                        this.sexFlag = "0";
                        userInfo.put("sex", "0");
                    }
                }

                if ("null".equals(userRow[13].toString()) || userRow[13].toString().length() <= 0) {
                    userInfo.put("province", "");
                    userInfo.put("city", "");
                } else {
                    userInfo.put("province", userRow[13].toString());
                    userInfo.put("city", userRow[14].toString());
                }

                if ("null".equals(userRow[16].toString()) || userRow[16].toString().length() <= 0) {
                    userInfo.put("age", "30");
                } else {
                    userInfo.put("age", AgeParser.parseAge(userRow[16].toString()));
                }

                // A stored height of "0.0" counts as missing.
                if ("null".equals(userRow[9].toString()) || "0.0".equals(userRow[9].toString()) || userRow[9].toString().length() <= 0) {
                    userInfo.put("height", "165");
                } else {
                    userInfo.put("height", userRow[9].toString());
                }


                if ("null".equals(userRow[17].toString()) || "0.0".equals(userRow[17].toString()) || userRow[17].toString().length() <= 0) {
                    userInfo.put("weight", "60.0");
                } else {
                    userInfo.put("weight", AppUtils.oneDecimalFormat.format(Double.valueOf(userRow[17].toString())));
                }
            }

            // These fields are added even when no user row exists.
            userInfo.put("htmlVersion", version);
            userInfo.put("nickname", SettingsStore.getInstance().getNickname());
            userInfo.put("deviceName", new SportDataDao().getDeviceName(DeviceCatalog.getBleName(deviceTypeId)));
            userInfo.put("imageUrl", getUserAvatar());
            userInfo.put("deviceTypeID", deviceTypeId);
            userInfo.put("accountId", SettingsStore.getInstance().getAccountId());
            userInfo.put("source", "D");
            // Reads the shown app version; if the package lookup fails, "1.0.0" is reported
            // instead.
            userInfo.put("admin", getAdminLevel());
            try {
                PackageManager manager = this.getPackageManager();
                PackageInfo info = manager.getPackageInfo(this.getPackageName(), 0);
                String appVersion = info.versionName;
                userInfo.put("appVersion", appVersion);
            } catch (PackageManager.NameNotFoundException e) {
                userInfo.put("appVersion", "1.0.0");
                e.printStackTrace();
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        DebugLog.log("h555555: " + userInfo);
        return userInfo.toString();
    }

    // "1" switches to landscape and any other value to portrait; orientationFlag records which
    // one.
    @JavascriptInterface
    public void JS_ConfigGame(String config) {
        DebugLog.log("h555555 : JS_ConfigGame#" + config + "#");
        if ("1".equals(config)) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
            orientationFlag = 1;
        } else {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            orientationFlag = 0;
        }
    }

    @JavascriptInterface
    public void JS_ReConnect() {
        connectDevice();
        connectHeartDevice();
    }

    // Resets the timer before startSport so the first frames measure from this call.
    @JavascriptInterface
    public void JS_StartGame() {
        sportStartMillis = DateUtils.getCurrentMillis();
        sportSeconds = 0;
        startSport();
    }

    @JavascriptInterface
    public void JS_EndGame() {
        endSport(true);
    }

    @JavascriptInterface
    public String JS_GetBLEStatus() {
        if (bikeConnected) {
            return "1";
        } else {
            return "0";
        }
    }

    @JavascriptInterface
    public void JS_ExitGame() {
        DebugLog.log("h555555 退出游戏 ");
        finish();
    }

    // Ends the current round without ending the game: endSport(false) uploads and then restarts
    // via startSport.
    @JavascriptInterface
    public void JS_StartAll() {
        DebugLog.log("h555555 sssssss 结束运动 " + distanceText + " " + sportSeconds);
        endSport(false);
    }

    // Ends the game, then opens MallActivity and closes this one.
    @JavascriptInterface
    public void JS_QuitException() {
        DebugLog.log("h555555 异常退出 ");
        endSport(true);
        startActivity(new Intent(SaishiKnobActivity.this, MallActivity.class));
        finish();
    }

    // Checks whether the machine meets a match's sign-up rule and returns {"code":"0","error":""}
    // or code "-1" with an error message. If the input JSON cannot be parsed, an empty object is
    // returned.
    @JavascriptInterface
    public String JS_SignUpMatch(String data) {
        DebugLog.log("EEEEEEEEEWW  " + data);
        JSONObject rootObj = new JSONObject();
        String error = "";
        int regcode = -1;
        try {

            // devceInfo is itself a JSON string nested inside the outer object, so it is parsed a
            // second time.
            JSONObject objs = new JSONObject(data);
            String devceInfo = objs.optString("devceInfo");
            JSONObject subObjs = new JSONObject(devceInfo);
            String getdeviceTypeId = subObjs.optString("deviceTypeId");
            String getdeviceNames = subObjs.optString("deviceNames");
            String[] deviceNames = getdeviceNames.split(",");

            // An unmapped deviceTypeId leaves sportType empty, and the prefix checks below are
            // then made against that empty type.
            String sportType = "";
            if (getdeviceTypeId.equals("2")) {
                sportType = "ble";
            } else if (getdeviceTypeId.equals("3")) {
                sportType = "mec-treadmill-ble";
            } else if (getdeviceTypeId.equals("4")) {
                sportType = "boat-ble";
            } else if (getdeviceTypeId.equals("6")) {
                sportType = "step-ble";
            } else if (getdeviceTypeId.equals("7")) {
                sportType = "ellipticalb-ble";
            } else if (getdeviceTypeId.equals("8")) {
                sportType = "abdominal-ble";
            } else if (getdeviceTypeId.equals("9")) {
                sportType = "rope-ble";
            } else if (getdeviceTypeId.equals("10")) {
                sportType = "hula-ble";
            } else if (getdeviceTypeId.equals("11")) {
                sportType = "jianfulun";
            } else if (getdeviceTypeId.equals("12")) {
                sportType = "bengchuang";
            } else if (getdeviceTypeId.equals("13")) {
                sportType = "niuyaopan";
            } else if (getdeviceTypeId.equals("14")) {
                sportType = "shuaizhiji";
            } else if (getdeviceTypeId.equals("15")) {
                sportType = "lahsneqi";
            } else if (getdeviceTypeId.equals("16")) {
                sportType = "huaxueji";
            }


            // Eligible if the stored device name for sportType starts with any of the
            // comma-separated names; one match is enough.
            error = "您的设备不符合报名的条件";
            if (deviceNames.length > 0) {
                for (int i = 0; i < deviceNames.length; i++) {
                    DebugLog.log("EEEEEEEEEWW  " + deviceNames[i]);
                    if (new SportDataDao().isDeviceNameStartingWith(sportType, deviceNames[i])) {
                        regcode = 0;
                        error = "";

                    }
                }
            }
            String memberInfo = subObjs.optString("memberInfo");

            if (regcode == 0) {
                rootObj.put("code", "0");
            } else {
                rootObj.put("code", "-1");
            }

            rootObj.put("error", error);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return rootObj.toString();
    }

    @JavascriptInterface
    public void JS_MatchShareUrl(String url, String text) {
        //分享的逻辑
        DebugLog.log("ssssssssssssssssssss   " + url);
        // The shared text is the message followed by the URL on a new line, offered through the
        // system chooser.
        Intent intent = new Intent().setAction(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, text + "\n" + url);
        startActivity(Intent.createChooser(intent, "分享赛事"));
    }

    @JavascriptInterface
    public void postMessage(String url) {
        DebugLog.log("ssssssssssssssssssss   " + url);
        AppUtils.openWebLink(this, url);

    }

    // Returns 5 for one specific stored user name and 0 for everyone else; the value is passed to
    // the page as "admin".
    public int getAdminLevel() {
        if (SettingsStore.getInstance().getUserName().equals("10000000000")) {
            return 5;
        } else {
            return 0;
        }
    }

    /**
     * 外部心率设备已连接且有数据时按设置选择心率来源，否则使用设备上报的心率
     */
    public void updateHeartRate(int headJionRate) {
        // Takes the strap's reading when the strap is connected and the setting prefers it. A
        // connected strap that reads 0 still wins, giving 0. With no strap the machine's value is
        // used, and a nonzero strap reading loses when the setting is off.
        if (heartRateBle == 0 || heartConnected == false) {
            if (heartConnected) {
                // 外部心率源已连接但暂时为0，仍然使用但为0
                heartRate = heartRateBle;
            } else {
                heartRate = headJionRate;
            }
        } else {
            if (SettingsStore.getInstance().isShowHeartLevel()) {
                this.heartRate = heartRateBle;
            } else {
                this.heartRate = headJionRate;
            }
        }
    }

    // Runs every 200 ms from initble until onDestroy. It re-posts itself while the service is
    // unbound; once connected and writable, it resends the challenge in state 0 or the parameter
    // request in state 1 on each tick.
    final Runnable bikePollTask = new Runnable() {
        public void run() {
            if (bikeService == null) {
                uiHandler.postDelayed(this, 200);
                return;
            }
            bikeService.readRssi();
            DebugLog.log("QQQQQQQQQQQQQQ111  " + bikeConnected + "   " + sportState);
            if (bikeConnected && bikeWriteChar != null) {
                // 180 ticks of 200 ms is about 36 s spent in states 0 and 1 together, since the
                // count is not reset between them; the dialog then appears once.
                if (sportTickCount >= 180 && !interruptShown) {
                    switch (sportState) {
                        case 0:
                        case 1:
                            interruptDialog(getString(R.string.abort_sport_pre) + sportState);
                            break;
                        case 2:
                            interruptDialog(getString(R.string.abort_sport_post));
                            break;
                    }

                    interruptShown = true;
                }

                if (sportState == 0) {
                    sportTickCount++;
                    // The challenge frame carries the five values, the challenge type and the
                    // checksum, each converted to hex text by HexFormatter.toHex.
                    sendCommand("88 01 0B " + HexFormatter.toHex(challengeByte1) + " " + HexFormatter.toHex(challengeByte2) + " " + HexFormatter.toHex(challengeByte3) + " " + HexFormatter.toHex(challengeByte4)
                            + " " + HexFormatter.toHex(challengeByte5) + " " + HexFormatter.toHex(challengeType) + " " + HexFormatter.toHex(challengeChecksum) + " 55");
                } else if (sportState == 1) {
                    sportTickCount++;
                    // The parameter request differs only in a machine-kind byte repeated near the
                    // end: 03 for id 4, 04 for 7, 02 for 3 and 01 otherwise.
                    if (deviceTypeId.equals("4")) {
                        sendCommand("88 03 08 03 01 " + HexFormatter.toHex(expectedDeviceId) + " 03 55");

                    } else if (deviceTypeId.equals("7")) {
                        sendCommand("88 03 08 04 01 " + HexFormatter.toHex(expectedDeviceId) + " 04 55");
                    } else if (deviceTypeId.equals("3")) {
                        sendCommand("88 03 08 02 01 " + HexFormatter.toHex(expectedDeviceId) + " 02 55");
                    } else {
                        sendCommand("88 03 08 01 01 " + HexFormatter.toHex(expectedDeviceId) + " 01 55");
                    }
                } else {
                    // In state 2 the counter stays at 0, so the interrupt dialog can no longer be
                    // triggered.
                    sportTickCount = 0;
                }
            }
            uiHandler.postDelayed(this, 200);
        }
    };


    private BroadcastReceiver bikeReceiver;//广播
    // Once bound, the service is stored in the static field and initialized, then connects to the
    // stored machine address if there is one.
    private ServiceConnection bikeConnection = new ServiceConnection() {

        public void onServiceConnected(ComponentName componentName, IBinder service) {
            bikeService = ((BicycleBluetoothService.BicycleBinder) service).getService();
            bikeService.initialize();

            // 连接设备
            if (bikeAddress != null) {
                // This is where the first connection usually happens, because the connectDevice
                // call in onCreate runs before the bind completes.
                bikeService.connect(bikeAddress);
            }
        }


        public void onServiceDisconnected(ComponentName componentName) {
            bikeService = null;
        }
    };

    // Unlike the machine poll, this only reads signal strength and never writes.
    final Runnable heartPollTask = new Runnable() {
        public void run() {
            if (heartService != null) {
                heartService.readRssi();
            }
            uiHandler.postDelayed(this, 200);
        }
    };

    // Tracks the strap's connection state and keeps heartRateBle at the latest reading, which
    // updateHeartRate and the non-sport0 decoding read later.
    private BroadcastReceiver heartReceiver = new BroadcastReceiver() {//监听广播
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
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
                String retHeart = intent.getStringExtra("com.bluetooth.yej.heart.EXTRA_DATA");
                // The extra holds the reading as decimal text, and surrounding whitespace is
                // trimmed before parsing.
                heartRateBle = Integer.parseInt(retHeart.trim());
            }
        }
    };

    // Mirrors bikeConnection for the strap, connecting to heartAddress once the service is bound.
    private ServiceConnection heartConnection = new ServiceConnection() {
        public void onServiceConnected(ComponentName componentName, IBinder service) {
            heartService = ((HeartBluetoothService.HeartBinder) service).getService();
            heartService.initialize();
            if (heartAddress != null) {
                heartService.connect(heartAddress);
            }
        }

        public void onServiceDisconnected(ComponentName componentName) {
            heartService = null;
        }
    };
}
