/*
 * Runs a web-page sports event on a Bluetooth LE fitness machine. A WebView page talks to this
 * activity through the JsCallApp bridge, and a bound BicycleBluetoothService carries commands and
 * notifications. A 200 ms heartbeat drives a two-step handshake: a challenge reply, then a
 * base-parameter reply. Once bleStage reaches 2, each notified data frame is checked and turned
 * into cycles, rpm, distance, speed and heart rate, folded into heart-zone totals and pushed to
 * the page as JSON. The page starts and ends sessions through bridge calls that reset counters,
 * restart a one-second clock and upload a DetailSportBean for sessions that are long enough.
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
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.view.KeyEvent;
import android.view.View;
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

import app.util.AgeParser;
import app.util.AppUtils;
import app.util.AvatarUtils;
import app.util.DateUtils;
import app.util.DebugLog;
import app.util.HexFormatter;
import app.util.NumberBaseUtils;

@SuppressLint("NewApi")
public class SaishiHeartActivity extends BaseAppcompatActivity {

    WebView webView;
    /**
     * The pattern keeps at least one integer digit and exactly one decimal, so 4.32 becomes 4.3.
     * It is used for the speed text and for the elapsed-seconds column of recordLog.
     */
    DecimalFormat decimalFormat = new DecimalFormat("#####0.0");
    /**
     * Static, so it outlives the activity until DestoryBlueToothService nulls it. It is set in
     * onServiceConnected and read by the heartbeat, sendCommand and the connect helpers, all of
     * which must cope with it being null before the bind completes.
     */
    public static BicycleBluetoothService service;

    /**
     * challengeF to challengeJ are the five random challenge bytes from generateChallenge, sent in
     * the stage-0 command. parseBleData recomputes the expected reply bytes from them, so they
     * must stay unchanged between sending and reply.
     */
    int challengeF;
    int challengeG;
    int challengeH;
    int challengeI;
    int challengeJ;
    /**
     * Checksum of the five challenge bytes, sent just before the trailing 55 of the stage-0
     * command.
     */
    int challengeCheck;
    /**
     * Set from the stage-1 reply as a whole part plus hundredths. It scales cycles into kilometres
     * and rpm into km/h.
     */
    double speedFactor;
    /**
     * Set from the stage-1 reply the same way. It scales the kilometre figure into the value shown
     * to the page as kcal.
     */
    double torqueFactor;
    /**
     * A running count read from the device frame rather than an increment: each accepted stage-2
     * frame overwrites it.
     */
    int cycleCount;
    /**
     * Default value until the stage-1 reply overwrites it with items[7].
     */
    int baseParameter = 100;
    /**
     * One list of characteristics per discovered service, rebuilt on every discovery broadcast.
     */
    private ArrayList<ArrayList<BluetoothGattCharacteristic>> serviceCharacteristics = new ArrayList<>();
    /**
     * Set by connect and data broadcasts and cleared by the disconnect broadcast. sendCommand
     * drops every command while it is false.
     */
    public boolean connected = false;
    private BroadcastReceiver gattReceiver;
    private BluetoothGattCharacteristic notifyCharacteristic;
    /**
     * Chosen in displayGattServices by UUID. The heartbeat sends nothing until it is found.
     */
    private BluetoothGattCharacteristic writeCharacteristic;
    public String deviceAddress;
    int extraValue1;
    int extraValue2;
    String deviceId;
    /**
     * Formatted kilometres. saveSportRecord also parses it back for the average speed and the
     * stored record.
     */
    String distanceText = "0.00";
    String caloriesText = "0";
    String zoneText = "0";
    SportDataDao userInfo;
    double calorieValue = 0.0;
    JSONObject sportDetail;
    String sportTitle;
    String typeName;
    String sportName;
    private final String nameKey = "NAME";
    private final String uuidKey = "UUID";
    ArrayList<String> dataList = new ArrayList<>();
    int extraValue3 = 0;

    public Handler handler = new Handler();

    /**
     * Polls every 200 ms for the life of the activity. It reads RSSI and then, while connected and
     * a write characteristic exists, resends the current handshake command on each tick until a
     * reply advances bleStage. waitTicks counts the ticks spent in stages 0 and 1. At 180 ticks,
     * that is 180 × 200 ms = 36 s, one non-cancelable dialog is raised, and the activity finishes
     * when it is dismissed.
     */
    final Runnable heartbeatRunnable = new Runnable() {
        @Override
        public void run() {
            BicycleBluetoothService bluetoothService = service;
            // Returning here skips the repost at the end, so if the service is not bound yet this
            // loop does not run again until something posts it anew.
            if (bluetoothService == null) {
                return;
            }
            bluetoothService.readRssi();
            if (connected && writeCharacteristic != null) {
                // alarmShown makes this fire once per activity; interruptDialog also guards itself
                // with dialogShown.
                if (waitTicks >= 180 && !alarmShown) {
                    int i = bleStage;
                    if (i == 0 || i == 1) {
                        interruptDialog(getString(R.string.message_ble) + bleStage);
                    } else if (i == 2) {
                        interruptDialog(getString(R.string.message_ble3));
                    }
                    alarmShown = true;
                }
                // Stage 0 resends the challenge, stage 1 requests the base parameters, and stage 2
                // only resets the timeout counter.
                switch (bleStage) {
                    case 0: {
                        waitTicks += 1;
                        // The byte list uses the format sendCommand parses: two hex digits per
                        // byte, separated by single spaces.
                        sendCommand("8A 01 0B " + HexFormatter.toHex(challengeF) + " " + HexFormatter.toHex(challengeG)
                                + " " + HexFormatter.toHex(challengeH) + " " + HexFormatter.toHex(challengeI) + " "
                                + HexFormatter.toHex(challengeJ) + " " + HexFormatter.toHex(sportMode) + " "
                                + HexFormatter.toHex(challengeCheck) + " 55");
                        break;
                    }
                    case 1: {
                        waitTicks += 1;
                        // The device type picks the bytes sent around expectedCheck. Any id other
                        // than 4, 7 or 3 uses the last form.
                        if (deviceId.equals("4")) {
                            sendCommand("8A 03 08 03 00 " + HexFormatter.toHex(expectedCheck) + " 03 55");
                        } else if (deviceId.equals("7")) {
                            sendCommand("8A 03 08 04 00 " + HexFormatter.toHex(expectedCheck) + " 04 55");
                        } else if (deviceId.equals("3")) {
                            sendCommand("8A 03 08 01 00 " + HexFormatter.toHex(expectedCheck) + " 01 55");
                        } else {
                            sendCommand("8A 03 08 02 00 " + HexFormatter.toHex(expectedCheck) + " 02 55");
                        }
                        break;
                    }
                    default: {
                        // Reset on every tick once the handshake is done, so the 36 s timeout only
                        // counts handshake time.
                        waitTicks = 0;
                        break;
                    }
                }
            }
            // Reposts itself. onDestroy removes it through removeCallbacksAndMessages before it
            // nulls the handler.
            handler.postDelayed(this, 200);
        }
    };
    /**
     * The value the device must echo in every reply (items[8] in stage 0, items[9] in stage 1,
     * items[16] in stage 2). The stage-1 command also carries it.
     */
    int expectedCheck = 1;
    public boolean dialogShown = false;
    /**
     * Selects which challenge and reply formulas run. Nothing in this class changes it, so only
     * the mode-3 branches of generateChallenge and parseBleData are taken.
     */
    int sportMode = 3;
    /**
     * Handshake progress: 0 awaits the challenge reply, 1 awaits the base parameters, and 2
     * accepts data frames. It goes back to 0 only when saveSportRecord restarts a session.
     */
    int bleStage = 0;
    int waitTicks = 0;
    boolean alarmShown = false;
    /**
     * Seconds of the current session, incremented once per second by SportTimerTask on the UI
     * thread.
     */
    int sportTime = 0;

    //运动开始时间
    long startTime = 0L;
    //间隔运动时间
    long lastTime = 0L;
    private SportTimerTask timerTask;
    private Timer sportTimer;

    /**
     * java.util.Timer runs on its own thread, so each tick is handed to the UI thread and
     * sportTime is only incremented there.
     */
    private class SportTimerTask extends TimerTask {
        @Override
        public void run() {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    sportTime++;
                }
            });
        }
    }

    String gameType = "";
    String deviceTypeId = "1";

    @Override
    @SuppressLint("NewApi")
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        userInfo = new SportDataDao();
        getWindow().setFlags(
                WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON,
                WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        // requestWindowFeature has to run before setContentView; the platform throws if it is
        // requested after content has been added.
        requestWindowFeature(android.view.Window.FEATURE_NO_TITLE);
        getWindow().setFlags(
                WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.offline_activity);
        AppUtils.hideNavigationBar(this);
        // Replaces the default of 160 used as the top of the heart-zone bands in
        // updateHeartRateStats.
        maxHeartLimit = AvatarUtils.getAvatarSize();

        webView = findViewById(R.id.webview);
        // The extra key is read exactly as spelled here. This extra must be present, because
        // deviceId is dereferenced below without a null check.
        deviceId = getIntent().getStringExtra("deviveId");
        deviceTypeId = getIntent().getStringExtra("deviceTypeID");
        gameType = getIntent().getStringExtra("gameType");
        url = getIntent().getStringExtra("url");
        // Appending the millisecond clock as ?v= makes every load a distinct URL. Together with
        // LOAD_NO_CACHE, this means the page is fetched fresh each time.
        url = url + "?v=" + System.currentTimeMillis();
        uploadWebview();
        sportTitle = getString(R.string.deviceTitle);
        // Each known type reads its own saved device address. Ids 4, 7 and 3 also set a display
        // name, id 6 leaves sportName null, and any other id is rewritten to 2.
        if (deviceId.equals("4")) {
            deviceAddress = SettingsStore.getInstance().getBoatBleAdress();
            typeName = "boat-ble";
            deviceId = "4";
            sportName = "划船机-" + getString(R.string.deviceTitle);
        } else if (deviceId.equals("6")) {
            deviceAddress = SettingsStore.getInstance().getStepperBleAdress();
            typeName = "step-ble";
            deviceId = "6";
        } else if (deviceId.equals("7")) {
            deviceAddress = SettingsStore.getInstance().getEllipticableBleAdress();
            typeName = "ellipticalb-ble";
            deviceId = "7";
            sportName = "椭圆机-" + getString(R.string.deviceTitle);
        } else if (deviceId.equals("3")) {
            deviceAddress = SettingsStore.getInstance().getTreadmillBleAdress();
            typeName = "mec-treadmill-ble";
            deviceId = "3";
            sportName = "跑步-" + getString(R.string.deviceTitle);
        } else {
            deviceAddress = SettingsStore.getInstance().getBleAdress();
            typeName = "ble";
            deviceId = "2";
            sportName = "动感单车-" + getString(R.string.deviceTitle);
        }
        DebugLog.log("ffffffffffff " + deviceAddress);

        // The challenge must exist before initble starts the heartbeat, because the first tick may
        // already send it.
        generateChallenge();

        initble();
        connectDevice();
    }


    /**
     * Removes every cookie. CookieSyncManager.createInstance is called first because older
     * platform versions need it before CookieManager is used.
     */
    public void clearWebViewCache() {
        try {
            CookieSyncManager.createInstance(this);
            CookieManager cookieManager = CookieManager.getInstance();
            cookieManager.removeAllCookie();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Nulling the field after destroy makes the null checks in onResume and onPause skip the
     * destroyed view.
     */
    private void destroyWebView() {
        if (webView != null) {
            webView.removeAllViews();
            webView.destroy();
            webView = null;
        }
    }

    /**
     * Runs in order: disconnect and close the GATT, stop receiving broadcasts, unbind, then drop
     * the static reference. All steps share one try, so an exception at any step skips the steps
     * after it.
     */
    public void DestoryBlueToothService() {
        try {
            unConnectDevice();
            unregisterReceiver(gattReceiver);
            unbindService(serviceConnection);
            service = null;
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * Bind callback; the binder must be a BicycleBinder. This connect is the one that normally
     * takes effect, because bindService returns before the service exists.
     */
    private ServiceConnection serviceConnection = new ServiceConnection() { // 启动蓝牙服务
        @Override
        public void onServiceConnected(ComponentName componentName,
                                       IBinder iBinder) {
            service = ((BicycleBluetoothService.BicycleBinder) iBinder)
                    .getService();
            service.initialize();
            if (deviceAddress != null)
                service.connect(deviceAddress);
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            // The platform calls this when the service's process is lost, not on unbindService, so
            // DestoryBlueToothService clears service itself.
            service = null;
        }
    };

    @SuppressLint("NewApi")
    @TargetApi(18)
    private void displayGattServices(List<BluetoothGattService> list) {
        if (list == null) {
            return;
        }

        String unknownServiceString = getResources().getString(R.string.unknown_service);
        String unknownCharaString = getResources().getString(R.string.unknown_characteristic);
        ArrayList<HashMap<String, String>> gattServiceData = new ArrayList<>();
        ArrayList<ArrayList<HashMap<String, String>>> gattCharacteristicData = new ArrayList<>();
        serviceCharacteristics = new ArrayList<>();

        for (BluetoothGattService gattService : list) {
            HashMap<String, String> currentServiceData = new HashMap<>();
            String uuid = gattService.getUuid().toString();
            currentServiceData.put("NAME", BicycleUuidNames.lookup(uuid, unknownServiceString));
            currentServiceData.put("UUID", uuid);
            gattServiceData.add(currentServiceData);

            ArrayList<HashMap<String, String>> gattCharacteristicGroupData =
                    new ArrayList<>();
            List<BluetoothGattCharacteristic> gattCharacteristics =
                    gattService.getCharacteristics();
            ArrayList<BluetoothGattCharacteristic> charas =
                    new ArrayList<>();

            // Loops through available Characteristics.
            for (BluetoothGattCharacteristic gattCharacteristic : gattCharacteristics) {
                charas.add(gattCharacteristic);
                HashMap<String, String> currentCharaData = new HashMap<>();
                uuid = gattCharacteristic.getUuid().toString();
                currentCharaData.put("NAME", BicycleUuidNames.lookup(uuid, unknownCharaString));
                currentCharaData.put("UUID", uuid);
                gattCharacteristicGroupData.add(currentCharaData);

                int charaProp = gattCharacteristic.getProperties();
                // Property flags are bit masks, so a non-zero AND means the bit is set.
                if ((charaProp & BluetoothGattCharacteristic.PROPERTY_NOTIFY) > 0) {
                    if (gattCharacteristic.getUuid().toString().compareToIgnoreCase(BicycleUuidNames.NOTIFY_UUID) == 0 ||
                            gattCharacteristic.getUuid().toString().compareToIgnoreCase(BicycleUuidNames.NOTIFY_UUID_ALT) == 0) {
                        notifyCharacteristic = gattCharacteristic;
                        service.setNotification(gattCharacteristic, true);
                    }
                }

                if (((charaProp & BluetoothGattCharacteristic.PROPERTY_WRITE) > 0) ||
                        ((charaProp & BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE) > 0)) {
                    if (gattCharacteristic.getUuid().toString().compareToIgnoreCase(BicycleUuidNames.WRITE_UUID) == 0 ||
                            gattCharacteristic.getUuid().toString().compareToIgnoreCase(BicycleUuidNames.WRITE_UUID_ALT) == 0) {
                        writeCharacteristic = gattCharacteristic;
                    }

                }
            }
            serviceCharacteristics.add(charas);
            gattCharacteristicData.add(gattCharacteristicGroupData);
        }
    }

    /**
     * These actions must equal the strings compared in the receiver built by
     * RegisterBroadcastReceiver.
     */
    private IntentFilter makeGattUpdateIntentFilter() {
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.ant.bluetooth.bicycle.ACTION_GATT_CONNECTED");
        intentFilter.addAction("com.ant.bluetooth.bicycle.ACTION_GATT_DISCONNECTED");
        intentFilter.addAction("com.ant.bluetooth.bicycle.ACTION_GATT_SERVICES_DISCOVERED");
        intentFilter.addAction("com.ant.bluetooth.bicycle.ACTION_DATA_AVAILABLE");
        return intentFilter;
    }

    String url;

    private void uploadWebview() {
        WebSettings webSettings = webView.getSettings();
        webView.addJavascriptInterface(this, "JsCallApp");
        webSettings.setJavaScriptEnabled(true);
        webSettings.setBuiltInZoomControls(false);
        webSettings.setSupportZoom(false);
        webSettings.setDisplayZoomControls(false);
        webSettings.setAllowFileAccess(true);
        webSettings.setLoadWithOverviewMode(true);
        webSettings.setUseWideViewPort(true);
        webSettings.setRenderPriority(WebSettings.RenderPriority.HIGH);
        // Bypasses the HTTP cache, which pairs with the ?v= suffix added in onCreate.
        webSettings.setCacheMode(WebSettings.LOAD_NO_CACHE);
        // Turn on dom storage
        webSettings.setDomStorageEnabled(true);
        // Turn database
        webSettings.setDatabaseEnabled(true);
        // Turn on Application caching
        webSettings.setAppCacheEnabled(true);
        // 30 × 1024 × 1024 = 31457280 bytes.
        webSettings.setAppCacheMaxSize(30 * 1024 * 1024);
        // Load H5
        webView.loadUrl(url);
        // Set after loadUrl. From then on, this client keeps same-host navigation inside the
        // WebView.
        webView.setWebViewClient(new WebPageClient());
        webView.setWebChromeClient(new WebChromeClient());
        // Returning true consumes the long press, so the WebView shows no selection or context
        // menu.
        webView.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {
                return true;
            }
        });
    }

    @SuppressLint("SetJavaScriptEnabled")
    public void sendBleStatus() {
        DebugLog.log("h555555 蓝牙状态变化22222 ：" + connected);
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                webView.loadUrl("javascript:APP_BLEStatus('" + (connected ? "1" : "0") + "')");
            }
        });
    }

    @SuppressLint("SetJavaScriptEnabled")
    public void sendSportData() {
        try {
            final JSONObject json = new JSONObject();
            json.put("kcal", caloriesText);     // 单位千卡
            json.put("circle", cycleCount); // 次数
            json.put("dis", distanceText);   // km
            json.put("time", sportTime);   // 秒
            json.put("speed", speedText);  // km/h
            json.put("rpm", rpm);
            json.put("heart", temperKValue); // 实时心率
            json.put("sex", sexCode); // 性别
            json.put("source", "D");
            DebugLog.log("QQQQQQQQQQQQQQQQ  " + json.toString());
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    webView.loadUrl("javascript:APP_SendBLEData('" + String.valueOf(json) + "')");
                }
            });
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * 连接蓝牙
     */
    public void connectDevice() {
        if (!connected) {
            try {
                if (this.deviceAddress != null) {
                    service.connect(this.deviceAddress);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Both calls share one try, so a null service skips both without reporting anything.
     */
    public void unConnectDevice() {
        try {
            service.disconnect();
            service.closeGatt();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns the stored image path joined to a fixed base address. It returns a fixed default
     * avatar when the stored value is null, empty or the text null.
     */
    public String getUserAvatar() {
        String imageUrl = new SportDataDao().getUserField("imageUrl");
        return imageUrl != null && !"".equals(imageUrl) && !"null".equals(imageUrl) ? "https://ant.sport.example/" + imageUrl : "https://rest.sport.example/avatar/default_avatar.png";
    }

    /**
     * 接收蓝牙返回的数据
     *
     * @param intent
     */
    private void parseBleData(Intent intent) {
        String data = intent.getStringExtra("com.ant.bluetooth.bicycle.EXTRA_DATA");
        DebugLog.log("sssss====  @@@  " + data);
        String[] items = data.split(" ");
        // Stage 0 recomputes the five expected reply bytes from the challenge using the active
        // sportMode's formulas. A reply is accepted only if items[3..7] match, items[8] echoes
        // expectedCheck and items[9] matches the checksum; success advances to stage 1.
        if ((this.bleStage == 0) && (data.startsWith("8A 01"))) {
            if (this.sportMode == 1) {
                int expectedD = ((challengeF + challengeG) / 2 + challengeH) % 256;
                int expectedE = ((challengeH + challengeG) / 2 + challengeJ) % 256;
                int expectedF = (challengeH + challengeI) / 5 % 256;
                int expectedH = ((challengeJ + challengeI) / 2 + challengeG) % 256;
                int expectedI = ((challengeJ + challengeF) / 2 + challengeI) % 256;
                String bleD = String.valueOf(Integer.valueOf(NumberBaseUtils.convertToDecimal(items[3], 16)));
                String bleE = String.valueOf(Integer.valueOf(NumberBaseUtils.convertToDecimal(items[4], 16)));
                String bleF = String.valueOf(Integer.valueOf(NumberBaseUtils.convertToDecimal(items[5], 16)));
                String bleH = String.valueOf(Integer.valueOf(NumberBaseUtils.convertToDecimal(items[6], 16)));
                String bleI = String.valueOf(Integer.valueOf(NumberBaseUtils.convertToDecimal(items[7], 16)));
                String bleCheck = String.valueOf(Integer.valueOf(NumberBaseUtils.convertToDecimal(items[9], 16)));
                int checkSum = (expectedD + expectedE + expectedF + expectedH + expectedI) % 256;
                String result = "QQQQ  " + expectedD + "  " + expectedE + "  " + expectedF + "  " + expectedH + "  " + expectedI
                        + " \n元数据 " + challengeF + "  " + challengeG + "  " + challengeH + "  " + challengeI + "  " + challengeJ + " \n"
                        + "ble " + bleD + "   " + bleE + "   " + bleF + "   " + bleH + "   " + bleI + "  jiaoyuan:  " + bleCheck + "    " + checkSum;
                DebugLog.log(result);
                if ((Integer.valueOf(NumberBaseUtils.convertToDecimal(items[8], 16)) == this.expectedCheck)
                        && (Integer.valueOf(NumberBaseUtils.convertToDecimal(items[3], 16)) == expectedD)
                        && (Integer.valueOf(NumberBaseUtils.convertToDecimal(items[4], 16)) == expectedE)
                        && (Integer.valueOf(NumberBaseUtils.convertToDecimal(items[5], 16)) == expectedF)
                        && (Integer.valueOf(NumberBaseUtils.convertToDecimal(items[6], 16)) == expectedH)
                        && (Integer.valueOf(NumberBaseUtils.convertToDecimal(items[7], 16)) == expectedI)
                        && (Integer.valueOf(NumberBaseUtils.convertToDecimal(items[9], 16)) == checkSum)) {
                    this.bleStage = 1;
                } else {
                    DebugLog.log("+++++111检验失败");
                }
            } else if (this.sportMode == 2) {
                int expectedD = ((challengeF + challengeG) / 5 + challengeH) % 256;
                int expectedE = ((challengeH + challengeG) / 2 + challengeJ) % 256;
                int expectedF = ((challengeH + challengeI) / 3 + challengeF) % 256;
                int expectedH = ((challengeJ + challengeI) / 2 + challengeG) % 256;
                int expectedI = ((challengeJ + challengeF) * 2 + challengeI) % 256;
                String bleD = String.valueOf(Integer.valueOf(NumberBaseUtils.convertToDecimal(items[3], 16)));
                String bleE = String.valueOf(Integer.valueOf(NumberBaseUtils.convertToDecimal(items[4], 16)));
                String bleF = String.valueOf(Integer.valueOf(NumberBaseUtils.convertToDecimal(items[5], 16)));
                String bleH = String.valueOf(Integer.valueOf(NumberBaseUtils.convertToDecimal(items[6], 16)));
                String bleI = String.valueOf(Integer.valueOf(NumberBaseUtils.convertToDecimal(items[7], 16)));
                String bleCheck = String.valueOf(Integer.valueOf(NumberBaseUtils.convertToDecimal(items[9], 16)));
                int checkSum = (expectedD + expectedE + expectedF * 2 + expectedH / 5 + expectedI) % 256;
                String result = "QQQQ  " + expectedD + "  " + expectedE + "  " + expectedF + "  " + expectedH + "  " + expectedI
                        + " \n元数据 " + challengeF + "  " + challengeG + "  " + challengeH + "  " + challengeI + "  " + challengeJ + " \n"
                        + "ble " + bleD + "   " + bleE + "   " + bleF + "   " + bleH + "   " + bleI + "  jiaoyuan:  " + bleCheck + "    " + checkSum;
                DebugLog.log(result);
                if ((Integer.valueOf(NumberBaseUtils.convertToDecimal(items[8], 16)) == this.expectedCheck)
                        && (Integer.valueOf(NumberBaseUtils.convertToDecimal(items[3], 16)) == expectedD)
                        && (Integer.valueOf(NumberBaseUtils.convertToDecimal(items[4], 16)) == expectedE)
                        && (Integer.valueOf(NumberBaseUtils.convertToDecimal(items[5], 16)) == expectedF)
                        && (Integer.valueOf(NumberBaseUtils.convertToDecimal(items[6], 16)) == expectedH)
                        && (Integer.valueOf(NumberBaseUtils.convertToDecimal(items[7], 16)) == expectedI)
                        && (Integer.valueOf(NumberBaseUtils.convertToDecimal(items[9], 16)) == checkSum)) {
                    this.bleStage = 1;
                } else {
                    DebugLog.log("+++++222检验失败");
                }
            } else if (this.sportMode == 3) {
                // Example with challenge 10, 20, 30, 40, 50: D = 30/5 + 30 = 36, E = 25 + 50 = 75,
                // F = 60/7 + 10 = 18, H = 90/3 + 40 = 70, I = 120 + 40 = 160. Integer division
                // truncates, so 60/7 is 8.
                int expectedD = ((challengeF + challengeG) / 5 + challengeH) % 256;
                int expectedE = ((challengeG + challengeH) / 2 + challengeJ) % 256;
                int expectedF = ((challengeH + challengeH) / 7 + challengeF) % 256;
                int expectedH = ((challengeJ + challengeI) / 3 + challengeI) % 256;
                int expectedI = ((challengeJ + challengeF) * 2 + challengeI) % 256;
                String result = "QQQQ  " + expectedD + "  " + expectedE + "  " + expectedF + "  " + expectedH + "  " + expectedI
                        + " \n元数据 " + challengeF + "  " + challengeG + "  " + challengeH + "  " + challengeI + "  " + challengeJ + " \n"
                        + "ble " + Integer.valueOf(NumberBaseUtils.convertToDecimal(items[3], 16)) + "   " + Integer.valueOf(NumberBaseUtils.convertToDecimal(items[4], 16)) + "   " + Integer.valueOf(NumberBaseUtils.convertToDecimal(items[5], 16))
                        + "   " + Integer.valueOf(NumberBaseUtils.convertToDecimal(items[6], 16)) + "   " + Integer.valueOf(NumberBaseUtils.convertToDecimal(items[7], 16)) + "  jiaoyuan:  " + Integer.valueOf(NumberBaseUtils.convertToDecimal(items[9], 16)) + "    ";
                DebugLog.log(result);

                // Checksum for that example: 111/7 = 15, 36/75 = 0, 18 × 5 = 90, 145 % 3 = 1, 230
                // % 37 = 8, for a total of 114. With challenges from generateChallenge, expectedE
                // ranges from 24 to 250, so expectedD / expectedE always has a non-zero divisor.
                if ((Integer.valueOf(NumberBaseUtils.convertToDecimal(items[8], 16)) == this.expectedCheck)
                        && (Integer.valueOf(NumberBaseUtils.convertToDecimal(items[3], 16)) == expectedD)
                        && (Integer.valueOf(NumberBaseUtils.convertToDecimal(items[4], 16)) == expectedE)
                        && (Integer.valueOf(NumberBaseUtils.convertToDecimal(items[5], 16)) == expectedF)
                        && (Integer.valueOf(NumberBaseUtils.convertToDecimal(items[6], 16)) == expectedH)
                        && (Integer.valueOf(NumberBaseUtils.convertToDecimal(items[7], 16)) == expectedI)
                        && (Integer.valueOf(NumberBaseUtils.convertToDecimal(items[9], 16)) == ((expectedD + expectedE) / 7 + expectedD / expectedE + expectedF * 5 + (expectedE + expectedH) % 3 + (expectedH + expectedI) % 37) % 256)) {
                    this.bleStage = 1;
                } else {
                    DebugLog.log("+++++333检验失败");
                }
            }
        } else if ((this.bleStage == 1) && (data.startsWith("8A 03"))) {

            DebugLog.log("QQQQ  " + (items.length > 8 ? Integer.valueOf(items[8], 16) : null) + "   " + items.length);
            if ((items.length > 9) && (this.expectedCheck == Integer.valueOf(items[9], 16))
                    && (items.length >= Integer.valueOf(items[2], 16))) {
                // Whole part plus hundredths: the bytes 01 and 2C give 1 + 44/100 = 1.44.
                speedFactor = (Double.parseDouble(NumberBaseUtils.convertToDecimal(items[3], 16)) + Double.parseDouble(NumberBaseUtils.convertToDecimal(items[4], 16)) / 100.0D);
                torqueFactor = (Double.parseDouble(NumberBaseUtils.convertToDecimal(items[5], 16)) + Double.parseDouble(NumberBaseUtils.convertToDecimal(items[6], 16)) / 100.0D);
                baseParameter = Integer.valueOf(items[7], 16).intValue();
                // From here on the heartbeat stops sending, and only data frames are parsed.
                this.bleStage = 2;
            } else {
                DebugLog.log("+++++获取基本参数失败");
            }
        } else if ((this.bleStage == 2) && (data.startsWith("8A 04"))) {
            if (Integer.valueOf(items[16], 16).intValue() == expectedCheck
                    && items.length >= Integer.valueOf(NumberBaseUtils.convertToDecimal(items[2], 16)).intValue()
                    && (Integer.valueOf(NumberBaseUtils.convertToDecimal(items[3], 16)) + Integer.valueOf(NumberBaseUtils.convertToDecimal(items[13], 16)) + Integer.valueOf(NumberBaseUtils.convertToDecimal(items[6], 16))) % 7
                    + (Integer.valueOf(NumberBaseUtils.convertToDecimal(items[4], 16)) + Integer.valueOf(NumberBaseUtils.convertToDecimal(items[15], 16))) % 2
                    + (Integer.valueOf(NumberBaseUtils.convertToDecimal(items[3], 16)) + 136) % 47 == Integer.valueOf(NumberBaseUtils.convertToDecimal(items[18], 16))) {
                //停止后，不再更新数据
                if (!this.sporting) {
                    // Returning here also skips sendSportData, so the page receives no more
                    // snapshots once a session has ended.
                    return;
                }
                // The two bytes are joined before conversion, forming a big-endian 16-bit count:
                // 01 and 2C give 0x012C = 300.
                this.cycleCount = Integer.parseInt(NumberBaseUtils.convertToDecimal(items[3] + items[4], 16));
                this.rpm = Integer.parseInt(NumberBaseUtils.convertToDecimal(items[5] + items[6], 16));
                // Kilometres: 300 cycles × 1.44 / 1000 = 0.432, which is formatted with
                // twoDecimalFormat for the page.
                double calcDis = ((double) this.cycleCount) * speedFactor / 1000.0D;
                this.distanceText = AppUtils.twoDecimalFormat.format(calcDis);
                // The kilometre value times torqueFactor. The page receives it as kcal, and the
                // record stores it beside the kilometre figure.
                this.distance = calcDis * torqueFactor / 1;
                caloriesText = AppUtils.oneDecimalFormat.format(distance);
                // rpm × 60 gives cycles per hour, and × speedFactor / 1000 gives km/h: 50 rpm with
                // 1.44 gives 4.32, shown as 4.3.
                double speedValue = rpm * 60 * speedFactor / 1000;
                speedText = decimalFormat.format(speedValue);
                //实时心率
                temperKValue = Integer.parseInt(NumberBaseUtils.convertToDecimal(items[14], 16));
                // Zone statistics change only for accepted data frames while a session is running.
                updateHeartRateStats();
            } else {
                DebugLog.log("+++++心跳数据失败  ");
            }
        }
        sendSportData();
    }

    String htmlVersion = "1";

    /**
     * Builds the receiver only; onResume registers it. Connect and disconnect both push the new
     * state to the page through abortSport. Data frames also set connected, so a frame arriving
     * before the connect broadcast still lets sendCommand work.
     */
    public void RegisterBroadcastReceiver() {
        gattReceiver = new BroadcastReceiver() { // 蓝牙连接状态广播接收器
            @Override
            public void onReceive(Context context, Intent intent) {
                String action = intent.getAction();
                if ("com.ant.bluetooth.bicycle.ACTION_GATT_CONNECTED".equals(action)) {
                    connected = true;
                    abortSport();
                } else if ("com.ant.bluetooth.bicycle.ACTION_GATT_DISCONNECTED".equals(action)) {
                    connected = false;
                    abortSport();
                    updateConnectionState(R.string.disconnected);
                } else if ("com.ant.bluetooth.bicycle.ACTION_GATT_SERVICES_DISCOVERED".equals(action)) {
                    try {
                        // Exceptions during discovery, such as service being null, are caught so
                        // the receiver keeps handling later broadcasts.
                        displayGattServices(service.getServices());
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                } else if ("com.ant.bluetooth.bicycle.ACTION_DATA_AVAILABLE".equals(action)) {
                    connected = true;
                    String dataStr = intent.getStringExtra("com.ant.bluetooth.bicycle.EXTRA_DATA");
                    DebugLog.log("   ccccccccccccccccc  " + dataStr);

                    // parseBleData reads the extra again itself; the copy above is only logged.
                    parseBleData(intent);
                }
            }
        };
    }

    @Override
    public void onResume() {
        super.onResume();
        // gattReceiver is null only before the first resume, so registration happens once per
        // activity. DestoryBlueToothService undoes it.
        if (gattReceiver == null) {
            RegisterBroadcastReceiver();
            registerReceiver(gattReceiver, makeGattUpdateIntentFilter());
        }
        if (webView != null) {
            // pauseTimers and resumeTimers act on every WebView in the process, not just this one.
            webView.resumeTimers();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (webView != null) {
            webView.pauseTimers();
        }
    }

    @JavascriptInterface
    public void JS_ConfigGame(String config) {
        DebugLog.log("h555555 : JS_ConfigGame#" + config + "#");

        if ("1".equals(config)) {

            setRequestedOrientation(
                    android.content.pm.ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);//横屏
            orientationMode = 1;
        } else {
            setRequestedOrientation(
                    android.content.pm.ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);//竖屏
            orientationMode = 0;
        }
    }

    @JavascriptInterface
    public void JS_EndGame() {
        stopSport(true);
    }

    @JavascriptInterface
    public void JS_ExitGame() {

        DebugLog.log("h555555 退出游戏 ");

        SaishiHeartActivity.this.finish();
    }

    @JavascriptInterface
    public String JS_GetBLEStatus() {
        //0断开 1连接
        if (connected) {
            return "1";
        } else {
            return "0";
        }
    }

    @JavascriptInterface
    public String JS_GetUserInfo(String version) {
        htmlVersion = version;
        this.userInfo = new SportDataDao();
        JSONObject json = new JSONObject();
        Object[] userRow = this.userInfo.getUserRow();
        try {
            if (userRow != null && userRow.length > 2) {
                // Any stored value other than 1 is reported as 0.
                if (!"null".equals(userRow[8].toString()) && userRow[8].toString().length() > 0) {
                    if (userRow[8].toString().equals("1")) {
                        this.sexCode = "1";
                        json.put("sex", "1");

                    } else {
                        this.sexCode = "0";
                        json.put("sex", "0");
                    }
                }
                if (!userRow[13].toString().equals("null") && userRow[13].toString().length() > 0) {
                    json.put("province", userRow[13].toString());
                    json.put("city", userRow[14].toString());
                } else {
                    json.put("province", "");
                    json.put("city", "");
                }
                if (!userRow[16].toString().equals("null") && userRow[16].toString().length() > 0) {
                    json.put("age", AgeParser.parseAge(userRow[16].toString()));
                } else {
                    json.put("age", "30");
                }
                // 0.0 counts as unset for height and weight, so a zero column still gets the
                // default.
                if (!userRow[9].toString().equals("null") && !userRow[9].toString().equals("0.0") && userRow[9].toString().length() > 0) {
                    json.put("height", userRow[9].toString());
                } else {
                    json.put("height", "165");
                }
                if (!userRow[17].toString().equals("null") && !userRow[17].toString().equals("0.0") && userRow[17].toString().length() > 0) {
                    json.put("weight", AppUtils.oneDecimalFormat.format(Double.valueOf(userRow[17].toString())));
                } else {
                    json.put("weight", "60.0");
                }
            }
            json.put("htmlVersion", version);
            json.put("nickname", SettingsStore.getInstance().getNickname());
            json.put("deviceName", new SportDataDao().getDeviceName(DeviceCatalog.getBleName(this.deviceId)));
            json.put("imageUrl", getUserAvatar());
            json.put("deviceTypeID", this.deviceId);
            json.put("accountId", SettingsStore.getInstance().getAccountId());
            json.put("source", "D");

            // 5 for one fixed user name and 0 otherwise, as computed by getAdminLevel.
            json.put("admin", getAdminLevel());
            try {
                // Version name from the package manager. The fallback covers only a failed package
                // lookup.
                json.put("appVersion", getPackageManager().getPackageInfo(getPackageName(), 0).versionName);
            } catch (PackageManager.NameNotFoundException e) {
                json.put("appVersion", "1.0.0");
                e.printStackTrace();
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        DebugLog.log("h555555: " + json);

        return json.toString();
    }

    @JavascriptInterface
    public void JS_MatchShareUrl(String shareUrl, String shareText) {
        DebugLog.log("ssssssssssssssssssss   " + shareUrl);
        Intent shareIntent = new Intent();
        Intent createChooser = Intent.createChooser(shareIntent.setAction(Intent.ACTION_SEND).setType("text/plain")
                .putExtra(Intent.EXTRA_TEXT, shareText + "\n" + shareUrl), "分享赛事");
        startActivity(createChooser);
    }

    @JavascriptInterface
    public void JS_QuitException() {
        DebugLog.log("h555555 异常退出 ");
        stopSport(true);
        startActivity(new Intent(this, MallActivity.class));
        finish();
    }

    @JavascriptInterface
    public void JS_ReConnect() {
        connectDevice();
    }

    @JavascriptInterface
    public String JS_SignUpMatch(String matchInfo) {
        DebugLog.log("EEEEEEEEEWW  " + matchInfo);
        JSONObject json = new JSONObject();
        try {
            JSONObject object = new JSONObject(matchInfo);
            JSONObject checkInfo = new JSONObject(object.optString("devceInfo"));
            String typeId = checkInfo.optString("deviceTypeId");
            String[] devices = checkInfo.optString("deviceNames").split(",");
            // Unlisted ids give an empty prefix, which is still passed to
            // isDeviceNameStartingWith.
            String bleType = typeId.equals("2") ? "ble" : typeId.equals("3") ? "mec-treadmill-ble" :
                    typeId.equals("4") ? "boat-ble" : typeId.equals("6") ? "step-ble" : typeId.equals("7") ? "ellipticalb-ble" :
                            typeId.equals("8") ? "abdominal-ble" : typeId.equals("9") ? "rope-ble" : typeId.equals("10") ? "hula-ble" :
                                    typeId.equals("11") ? "jianfulun" : typeId.equals("12") ? "bengchuang" : typeId.equals("13") ? "niuyaopan" :
                                            typeId.equals("14") ? "shuaizhiji" : typeId.equals("15") ? "lahsneqi" : typeId.equals("16") ? "huaxueji" : "";

            String errorMessage = "您的设备不符合报名的条件";
            int availableTime = -1;
            // split always returns at least one element, so the loop runs even for an empty list
            // and tests an empty name.
            if (devices.length > 0) {
                for (int i = 0; i < devices.length; i++) {
                    DebugLog.log("EEEEEEEEEWW  " + devices[i]);
                    if (new SportDataDao().isDeviceNameStartingWith(bleType, devices[i])) {
                        errorMessage = "";
                        availableTime = 0;
                    }
                }
            }
            checkInfo.optString("memberInfo");
            if (availableTime == 0) {
                String code = "0";
                json.put("code", code);
            } else {
                json.put("code", "-1");
            }
            json.put("error", errorMessage);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return json.toString();
    }

    @JavascriptInterface
    public void JS_StartAll() {
        DebugLog.log("h555555 sssssss 结束运动 " + distanceText + " " + sportTime);
        stopSport(false);
    }

    /**
     * 开始运动
     */
    @JavascriptInterface
    public void JS_StartGame() {
        earphoneSportTime();
        startSport();
    }

    private void earphoneSportTime() {
        // JS_StartGame starts the clock and startSport starts it again: one timer only.
        if (sportTimer != null) sportTimer.cancel();
        // Ticks every 1000 ms, starting without an initial delay.
        sportTimer = new Timer();
        timerTask = new SportTimerTask();
        sportTimer.schedule(timerTask, 0, 1000);
        // Both anchors start together, so updateHeartRateStats measures its first interval from
        // the session start.
        startTime = DateUtils.getCurrentMillis();
        lastTime = startTime;
        sportTime = 0;
    }

    /**
     * Shown at most once per activity, because dialogShown is never cleared. The dialog cannot be
     * cancelled, and OK finishes the activity.
     */
    public void interruptDialog(String message) {
        if (!dialogShown) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this)
                    .setTitle(getString(R.string.sport_pause))
                    .setMessage(message)
                    .setPositiveButton(
                            getString(R.string.ok),
                            new DialogInterface.OnClickListener() {

                                @Override
                                public void onClick(DialogInterface dialogInterface,
                                                    int i) {
                                    dialogInterface.dismiss();
                                    finish();
                                }
                            }
                    );
            builder.setCancelable(false);
            builder.show();
            dialogShown = true;
        }
    }

    /**
     * Shows a toast and stops if the device lacks BLE. Otherwise it turns the adapter on if
     * needed, binds the service, starts the heartbeat after 200 ms and attempts a connect. That
     * connect normally waits for onServiceConnected, because the bind is asynchronous.
     */
    private void initble() {
        try {
            if (!getPackageManager().hasSystemFeature("android.hardware.bluetooth_le")) { // 设备是否支持蓝牙
                Toast.makeText(this, R.string.ble_init, android.widget.Toast.LENGTH_SHORT).show();
                return;
            }
            BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
            if (!bluetoothAdapter.isEnabled()) {  // 打开蓝牙
                bluetoothAdapter.enable();
            }
            bindService(new Intent(this, BicycleBluetoothService.class), serviceConnection, BIND_AUTO_CREATE); // 启动后台服务连接蓝牙设备
            handler.postDelayed(this.heartbeatRunnable, 200);
            connectDevice();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    boolean useByteWrite = false;
    String stopCommand = "8A 05 06 01 01 55";
    /**
     * Sends a command written as space-separated hex byte pairs. The command is dropped while not
     * connected or before a write characteristic is found, and dropped whole if any pair is not
     * hex.
     */
    public void sendCommand(final String command) {
        if (!connected) {
            return;
        }
        DebugLog.log("sssss====  @@@ 发： " + command);
        if (writeCharacteristic != null) {
            byte[] sender;
            if (command.length() != 0) {
                if (!useByteWrite) {
                    // Three characters per byte including the separator, rounded up for the last
                    // pair, which has no trailing space. 8A 05 06 01 01 55 has 17 characters, and
                    // 17/3 = 5 with remainder 2, so 6 bytes.
                    int chunkCount = command.length() / 3;
                    if (command.length() % 3 != 0) {
                        chunkCount++;
                    }
                    sender = new byte[chunkCount];

                    int pos = 0;
                    // pos steps by 3 to land on each pair. A final single character is parsed as
                    // one hex digit.
                    for (int i = 0; pos < command.length(); ) {
                        int end = pos + 2;
                        if (end > command.length()) {
                            end = command.length();
                        }
                        String segment = command.substring(pos, end);
                        if (!is_hex_char(segment))//判断字符是不是在0-9 A-F或者a-f内
                        {
                            return;
                        }
                        if (i >= chunkCount) {
                            break;
                        }
                        sender[i] = (byte) Integer.parseInt(segment, 16);
                        pos += 3;
                        i++;
                    }
                    if (writeCharacteristic != null && service != null) {
                        // A refused write is retried every 100 ms with the same text until it
                        // succeeds, the connection drops or onDestroy nulls the handler.
                        if (service.writeCharacteristicWithResult(writeCharacteristic, sender, "") == false && handler != null) {
                            handler.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    sendCommand(command);
                                }
                            }, 100);
                        }
                    }
                } else {
                    // This mode sends the command's characters themselves, not parsed hex bytes.
                    // It stays off unless useByteWrite is set.
                    sender = command.getBytes();
                    service.writeCharacteristic(writeCharacteristic, sender);
                }
            }
        }
    }

    /**
     * True when every character is 0-9, a-f or A-F; an empty string counts as true. For example,
     * 8A passes and G1 fails.
     */
    public static boolean is_hex_char(String command) {
        for (int i = 0; i < command.length(); i++) {
            char ch = command.charAt(i);

            if (((ch >= '0') && (ch <= '9')) || ((ch >= 'a') && (ch <= 'f')) || (((ch >= 'A') && (ch <= 'F')))) {
                continue;
            }
            return false;
        }
        return true;
    }

    /**
     * Only reports the connection state to the page; nothing else is stopped.
     */
    private void abortSport() {
        sendBleStatus();
    }

    String speedText = "0.0";
    String zoneString = "";
    String recordLog = "";

    boolean sporting = false;
    /**
     * temperKValue holds the heart rate from the last data frame. maxHeartLimit is the top of the
     * zone bands and is overwritten in onCreate.
     */
    int maxRpm, avgHeart, maxHeartRecord, sportLevelType, temperKValue, cycleCount0,
            maxHeartLimit = 160, rpm;
    double avgSpeed, percent, kcal, distance;
    long sumHeart;
    int heartCount;
    /**
     * Seconds spent in each heart-rate band, filled by updateHeartRateStats and saved as warmUp,
     * hiit, have, no and max.
     */
    double warmUpTime;
    double hiitTime;
    double haveTime;
    double noTime;
    double maxTime;

    /**
     * Chooses the zone-based calorie path in saveSportRecord and gates the zone accounting.
     */
    boolean recordEnabled = true;// 是否记录
    Random random = new Random();

    /**
     * 更新心率
     */
    private void updateHeartRateStats() {
        if (sportTime > 0) {
            // 总运动时间
            double tempAllTime = (DateUtils.getCurrentMillis() - startTime) * 0.001f;
            // 本次运动时间
            double tempTime = (DateUtils.getCurrentMillis() - lastTime) * 0.001f;
            // Moved forward on every frame so the next gap starts here; startTime stays fixed for
            // the session.
            lastTime = DateUtils.getCurrentMillis();
            DebugLog.log("WWWWWEEEEEEEEEEEE  44444  " + "tempAllTime: " + tempAllTime + "   tempTime: " + tempTime + "   ");

            this.cycleCount0 = cycleCount;
            if (this.rpm > this.maxRpm) {
                this.maxRpm = rpm;
            }

            zoneString = SportDataUploader.buildParamJson(torqueFactor, speedFactor, 3, 0, 0);

            // One CSV row per frame: elapsed seconds, rpm, cycle count and heart rate.
            recordLog += decimalFormat.format(tempAllTime) + "," + rpm + "," + cycleCount + "," + temperKValue + "\n";
            if (recordEnabled) {
                DebugLog.log("EEEEEEEEEEEE666666  " + "maxHeart: " + this.maxHeartRecord + ",实时heart：" + temperKValue);
                //最大心率
                if (temperKValue > this.maxHeartRecord) {
                    this.maxHeartRecord = temperKValue;

                }
                DebugLog.log("EEEEEEEEEEEE666666  " + "maxFrequency: " + this.maxRpm + "," + (cycleCount - this.cycleCount0));


                // Zero readings are left out of the average. Readings of 100 and 120 give sumHeart
                // 220, heartCount 2 and avgHeart 110.
                if (temperKValue > 0) {

                    this.sumHeart += temperKValue;

                    this.heartCount++;
                    this.avgHeart = (int) (this.sumHeart / this.heartCount);
                }

                // 按心率区间累计时间
                if (temperKValue > maxHeartLimit * 0.5d && temperKValue <= maxHeartLimit * 0.6d) {
                    this.warmUpTime += tempTime;
                } else if (temperKValue > maxHeartLimit * 0.6d && temperKValue <= maxHeartLimit * 0.7d) {
                    this.hiitTime += tempTime;
                } else if (temperKValue > maxHeartLimit * 0.7d && temperKValue <= maxHeartLimit * 0.8d) {
                    this.haveTime += tempTime;
                } else if (temperKValue > maxHeartLimit * 0.8d && temperKValue <= maxHeartLimit * 0.9d) {
                    this.noTime += tempTime;
                } else if (temperKValue > maxHeartLimit * 0.9d && temperKValue <= maxHeartLimit * 1.0d) {
                    this.maxTime += tempTime;
                }
            }
        }
    }

    private void generateChallenge() {
        if (sportMode == 1) {
            challengeF = random.nextInt(100) + 1;
            challengeG = random.nextInt(100) + 1;
            challengeH = random.nextInt(100) + 1;
            challengeI = random.nextInt(100) + 1;
            challengeJ = random.nextInt(100) + 1;
            challengeCheck = (challengeF / 4 + 2 * challengeG + challengeH + challengeI % 3 + challengeJ % 5) % 256;
        } else if (sportMode == 2) {
            challengeF = random.nextInt(99) + 2;
            challengeG = random.nextInt(99) + 2;
            challengeH = random.nextInt(99) + 2;
            challengeI = random.nextInt(99) + 2;
            challengeJ = random.nextInt(99) + 2;
            challengeCheck = (challengeF / 7 + challengeG + challengeH * 3 + challengeI % 3 + challengeJ % 9) % 256;
        } else if (sportMode == 3) {
            challengeF = random.nextInt(92) + 9;
            challengeG = random.nextInt(92) + 9;
            challengeH = random.nextInt(92) + 9;
            challengeI = random.nextInt(136) + 15;
            challengeJ = random.nextInt(136) + 15;
            challengeCheck = ((challengeF + challengeG) / 7 + challengeG / challengeF + challengeH * 5 + challengeI % 13 + (challengeJ + challengeI) % 6) % 256;
        }
    }

    /**
     * Returns 5 for one fixed user name and 0 for everyone else.
     */
    public int getAdminLevel() {
        if (SettingsStore.getInstance().getUserName().equals("10000000000")) {
            return 5;
        }
        return 0;
    }

    /**
     * Marks the session running and resets calories and cycles. If the handshake is finished, it
     * sends stopCommand and restarts the clock at once. If not connected, it only triggers a
     * connect and leaves the clock as the caller set it. If connected but still handshaking, it
     * blocks for 1.5 s and then does the same as the finished case.
     */
    public void startSport() {
        caloriesText = "0";
        cycleCount = 0;
        sporting = true;
        abortSport();
        if (bleStage != 0 && bleStage != 1) {
            sporting = true;
            sportTime = 0;
            sendCommand(stopCommand);
            earphoneSportTime();
            return;
        }
        if (!connected) {
            connectDevice();
        } else {
            try {
                // Blocks the calling thread for 1500 ms. An interrupt skips the rest of the start.
                Thread.sleep(1500);
                sporting = true;
                sportTime = 0;
                sendCommand(this.stopCommand);
                earphoneSportTime();
                return;
            } catch (InterruptedException e) {
                e.printStackTrace();
            }

        }
    }

    /**
     * Saves, then sends stopCommand once more after the one saveSportRecord has already sent.
     */
    public void stopSport(boolean stop) {
        saveSportRecord(stop);
        sendCommand(stopCommand);
    }

    /**
     * Uploads only sessions longer than 5 s with more than 20 cycles and an average cadence below
     * 240 per minute; faster sessions show a toast instead. In every case, stop then chooses
     * between ending the session (clock cancelled, sporting false) and restarting at stage 0, and
     * every counter is cleared.
     */
    public void saveSportRecord(boolean stop) {
        if (sportTime > 5 && cycleCount > 20) {
            // Cycles per minute: 90 cycles in 30 s gives 90 / 30 × 60 = 180.
            int totalFrequency = (int) (cycleCount * 1.0f / sportTime * 60.0f);
            // Kilometres per second times 3600 gives km/h: 0.43 km in 60 s gives 25.8.
            avgSpeed = Double.valueOf(distanceText) * 3600.0 / sportTime; // 平均速度=（总距离/总时长）*3600
            if (totalFrequency >= 240) {
                AppUtils.showToastThrottled(getString(R.string.sport_speed));
            } else {
                try {
                    if (recordEnabled) {
                        JSONObject detail = new JSONObject();
                        detail.put("warmUp", warmUpTime);
                        detail.put("hiit", hiitTime);
                        detail.put("have", haveTime);
                        detail.put("no", noTime);
                        detail.put("max", maxTime);
                        sportDetail = detail;
                        // percent is the share of zone time spent in the third band. It keeps its
                        // previous value when no band time was recorded.
                        if (warmUpTime + hiitTime + haveTime + noTime + maxTime > 0) {
                            percent = 1.0 * haveTime / (warmUpTime + hiitTime + haveTime + noTime + maxTime) * 100;
                        }
                        double levelFactor;
                        // The level is the highest band with any time, from 5 for the top band
                        // down to 1 when none of the upper four bands has time.
                        if (maxTime != 0) {
                            sportLevelType = 5;
                            levelFactor = 0.4;
                        } else if (noTime != 0) {
                            sportLevelType = 4;
                            levelFactor = 0.36000000000000004;
                        } else if (haveTime != 0) {
                            sportLevelType = 3;
                            levelFactor = 0.32000000000000006;
                        } else if (hiitTime != 0) {
                            sportLevelType = 2;
                            levelFactor = 0.27999999999999997;
                        } else {
                            levelFactor = 0.16000000000000003;
                            sportLevelType = 1;
                        }
                        double mileage = SportDataUploader.calcMileage(sportTime, deviceId, 0.3);
                        // Calories are SportDataUploader's mileage and calorie figures plus the
                        // level factor, all times 5.
                        kcal = 5 * (mileage + SportDataUploader.calcCalorie(totalFrequency, deviceId, 0.3) + levelFactor);
                    } else {
                        sportLevelType = 0;
                        double mileage = SportDataUploader.calcMileage(sportTime, deviceId, 0.6);
                        // Without recording, percent receives the same value as kcal.
                        percent = kcal = 5 * (mileage + SportDataUploader.calcCalorie(totalFrequency, deviceId, 0.4));
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                // The start time goes in as Unix seconds (startTime / 1000), with the current Unix
                // seconds as the end.
                DetailSportBean detailSportBean = new DetailSportBean(1, deviceId, sportTitle, cycleCount,
                        avgSpeed, sportTime, totalFrequency, maxRpm, recordLog, avgHeart, maxHeartRecord, sportDetail,
                        Double.parseDouble(distanceText), distance, percent, sportLevelType, kcal, extraValue1, extraValue2, startTime / 1000L,
                        DateUtils.getCurrentUnixSeconds(), zoneString);
                SportDataUploader.uploadSportRecord(detailSportBean, true);
            }
        }
        if (stop) {
            sendCommand(stopCommand);
            sporting = false;
            if (this.sportTimer != null) {
                this.sportTimer.cancel();
                this.sportTimer = null;
            }
            if (this.timerTask != null) {
                this.timerTask.cancel();
                this.timerTask = null;
            }
        } else {
            //重启本次运动
            sendCommand(stopCommand);
            // Going back to stage 0 makes the heartbeat resend the same challenge, since
            // generateChallenge only runs in onCreate.
            bleStage = 0;
            startTime = DateUtils.getCurrentMillis();
            lastTime = startTime;
            sportTime = 0;
            // The clearing below runs after startSport returns, so it zeroes sportTime and resets
            // lastTime again after the restart.
            startSport();
        }
        // Clears all session state for both branches, whether or not a record was saved.
        // distanceText becomes 0.0 and caloriesText empty until the next frame.
        distanceText = "0.0";
        distance = 0d;
        temperKValue = 0;
        sportTime = 0;
        cycleCount = 0;
        sumHeart = 0;
        heartCount = 0;
        lastTime = startTime;
        warmUpTime = 0;
        hiitTime = 0;
        haveTime = 0;
        noTime = 0;
        maxTime = 0;
        maxRpm = 0;
        avgHeart = 0;
        maxHeartRecord = 0;
        sportLevelType = 0;
        avgSpeed = 0;
        percent = 0;
        kcal = 0;
        cycleCount0 = 0;
        caloriesText = "";
        speedText = "0.0";
        rpm = 0;
        separatorB = "0";
        separatorC = "0";
        cadenceText = "";
        separatorA = "";
    }

    int orientationMode = 0;

    /**
     * Set by JS_GetUserInfo and sent as sex in every data snapshot; it stays 0 until the page asks
     * for user info.
     */
    String sexCode = "0";
    String separatorA = " ";
    String cadenceText = "1";
    String separatorB = " ";
    String separatorC = " ";

    //    更新连接状态
    public void updateConnectionState(int resourceId) {
    }

    @JavascriptInterface
    public void postMessage(String messageData) {
        DebugLog.log("ssssssssssssssssssss   " + messageData);
        // The text from the page is passed straight to AppUtils.openWebLink.
        AppUtils.openWebLink(this, messageData);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent keyEvent) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (sporting) {
                return true;
            }
            if (this.webView.canGoBack()) {
                this.webView.goBack();
                return true;
            }
            finish();
            return true;
        }
        return super.onKeyDown(keyCode, keyEvent);
    }

    /**
     * Links to the host of the starting URL stay in the WebView, while other hosts go to
     * AppUtils.openWebLink. Returning true means the WebView never loads a link on its own here.
     */
    private class WebPageClient extends WebViewClient {
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String targetUrl) {
            String host = Uri.parse(targetUrl).getHost();
            if (host != null && host.equals(Uri.parse(url).getHost())) {
                view.loadUrl(targetUrl);
            } else {
                AppUtils.openWebLink(SaishiHeartActivity.this, targetUrl);
            }
            return true;
        }

        @Override
        public void onPageFinished(WebView view, String loadedUrl) {
            super.onPageFinished(view, loadedUrl);
        }

        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            super.onReceivedError(view, errorCode, description, failingUrl);
            // Any reported load error hides the whole WebView, and nothing in this class makes it
            // visible again.
            webView.setVisibility(View.GONE);
        }

    }


    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Callbacks are removed before the handler is nulled, so the heartbeat and pending
        // sendCommand retries stop. sendCommand checks the handler for null before scheduling a
        // retry.
        handler.removeCallbacksAndMessages(null);
        handler = null;
        this.cycleCount = 0;
        // Disconnects, unregisters the receiver and unbinds before the timers and the WebView are
        // released.
        DestoryBlueToothService();
        if (this.sportTimer != null) {
            this.sportTimer.cancel();
            this.sportTimer = null;
        }
        if (this.timerTask != null) {
            this.timerTask.cancel();
            this.timerTask = null;
        }
        sportTime = 0;
        destroyWebView();
        // Cookies are removed last, after the WebView has been destroyed.
        clearWebViewCache();

    }
}
