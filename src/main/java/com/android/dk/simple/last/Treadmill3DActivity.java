/*
 * Runs a Unity treadmill scene on top of a BLE treadmill link and an optional BLE heart-rate
 * strap. onCreate picks the handshake random values and binds both Bluetooth services. The
 * receivers registered in onResume turn GATT broadcasts into characteristic lookups
 * (displayGattServices) and frame parsing (dataProcess). A 200 ms polling runnable resends
 * handshake frames through sendCommand while BLEStatus is below 2. After the handshake, status
 * frames update the speed, distance, time and heart fields, and UnitySendMessage pushes them to
 * the scene, which drives getInitInfo, startSport, sceneCurrentSpeed/Slope and endSport. The
 * service references and the bicycle receiver are static and shared across instances, and only the
 * instance recorded in sBleOwner tears the shared link down.
 */
package com.android.dk.simple.last;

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
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.text.ClipboardManager;
import android.widget.Toast;

import com.android.dk.simple.R;
import com.android.dk.simple.bean.BicycleUploadBean;
import com.android.dk.simple.ble.BLEDeviceScanActivity;
import com.android.dk.simple.ble.BicycleBluetoothService;
import com.android.dk.simple.ble.HeartBluetoothService;
import com.android.dk.unity3d.UnityPlayerActivity;
import com.unity3d.player.UnityPlayer;

import app.database.SettingsStore;
import app.database.SportDataDao;
import app.dialog.WebViewDialog;
import gatt.BicycleUuidNames;
import gatt.HeartGattUuids;

import sport.BicycleUploader;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Random;

import org.json.JSONException;
import org.json.JSONObject;

import app.util.AppUtils;
import app.util.DateUtils;
import app.util.DebugLog;
import support.DeviceInfo;
import app.util.HexFormatter;
import app.util.NumberBaseUtils;

/**
 * Almost all state lives in plain instance fields read and written by receivers, handler runnables
 * and scene calls; the only outbound path to the scene is UnitySendMessage to the movePlayer and
 * GameManager objects.
 */
@SuppressLint("NewApi")
public class Treadmill3DActivity extends UnityPlayerActivity  {

    ClipboardManager cmb;
  /**
   * Holds the last dialog built by TimeErrorDialog.
   */
  private AlertDialog dialog;
    public BluetoothAdapter mBluetoothAdapter;
    private String deviceName;
    /**
     * Overwritten with a fixed string in onCreate; getInitInfo tests its prefix to decide the
     * isSupportSlope flag.
     */
    private String deviceType;
    /**
     * Set to "3" in onCreate and passed into every upload or saved record built by endSport.
     */
    String uploadType;
    @SuppressLint("NewApi")
    @TargetApi(18)
    private void displayGattServices(List<BluetoothGattService> gattServices) {
        // A null list returns before mGattCharacteristics is replaced, so characteristics found
        // earlier stay in use.
        if (gattServices == null)
            return;
        String uuid = null;
        String unknownServiceString = getResources().getString(
                R.string.unknown_service);
        String unknownCharaString = getResources().getString(
                R.string.unknown_characteristic);
        ArrayList<HashMap<String, String>> gattServiceData = new ArrayList<HashMap<String, String>>();
        ArrayList<ArrayList<HashMap<String, String>>> gattCharacteristicData = new ArrayList<ArrayList<HashMap<String, String>>>();
        // Rebuilt on each discovery, so a reconnect replaces the previous device's characteristics
        // instead of appending to them.
        mGattCharacteristics = new ArrayList<ArrayList<BluetoothGattCharacteristic>>();

        for (BluetoothGattService gattService : gattServices) {
            HashMap<String, String> currentServiceData = new HashMap<String, String>();
            uuid = gattService.getUuid().toString();
            currentServiceData.put(LIST_NAME, BicycleUuidNames
                    .lookup(uuid, unknownServiceString));
            currentServiceData.put(LIST_UUID, uuid);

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
                currentCharaData.put(LIST_NAME, BicycleUuidNames
                        .lookup(uuid, unknownCharaString));
                currentCharaData.put(LIST_UUID, uuid);

                gattCharacteristicGroupData.add(currentCharaData);

                int charaProp = gattCharacteristic.getProperties();
                // Both the NOTIFY property bit and a case-insensitive UUID match are needed; a
                // notifying characteristic with another UUID is only recorded in the list.
                if ((charaProp & BluetoothGattCharacteristic.PROPERTY_NOTIFY) > 0) {
                    if (gattCharacteristic.getUuid().toString()
                            .compareToIgnoreCase(BicycleUuidNames.NOTIFY_UUID) == 0) {
                        mNotifyCharacteristic = gattCharacteristic;
                        mBluetoothLeService.setNotification(gattCharacteristic,
                                true);
                    }
                }

                // Either write mode qualifies. Until a match is stored, mWriteCharacteristic stays
                // null, and sendCommand and the polling runnable both do nothing.
                if (((charaProp & BluetoothGattCharacteristic.PROPERTY_WRITE) > 0)
                        || ((charaProp & BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE) > 0)) {

                    if (gattCharacteristic.getUuid().toString()
                            .compareToIgnoreCase(BicycleUuidNames.WRITE_UUID) == 0) {
                        mWriteCharacteristic = gattCharacteristic;
                    }
                }
            }
            // One inner list per service, in the order getServices returned them.
            mGattCharacteristics.add(charas);
            gattCharacteristicData.add(gattCharacteristicGroupData);
        }
    }

    @SuppressLint("NewApi")
    @TargetApi(18)
    private void displayHeartGattServices(List<BluetoothGattService> gattServices) {
        if (gattServices == null)
            return;
        String uuid = null;
        String unknownServiceString = getResources().getString(
                R.string.unknown_service);
        String unknownCharaString = getResources().getString(
                R.string.unknown_characteristic);
        ArrayList<HashMap<String, String>> gattServiceData = new ArrayList<HashMap<String, String>>();
        ArrayList<ArrayList<HashMap<String, String>>> gattCharacteristicData = new ArrayList<ArrayList<HashMap<String, String>>>();
        mHeartGattCharacteristics = new ArrayList<ArrayList<BluetoothGattCharacteristic>>();

        for (BluetoothGattService gattService : gattServices) {
            HashMap<String, String> currentServiceData = new HashMap<String, String>();
            uuid = gattService.getUuid().toString();
            currentServiceData.put(LIST_NAME, HeartGattUuids
                    .lookup(uuid, unknownServiceString));
            currentServiceData.put(LIST_UUID, uuid);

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
                currentCharaData.put(LIST_NAME, HeartGattUuids
                        .lookup(uuid, unknownCharaString));
                currentCharaData.put(LIST_UUID, uuid);

                gattCharacteristicGroupData.add(currentCharaData);

                int charaProp = gattCharacteristic.getProperties();
                if ((charaProp & BluetoothGattCharacteristic.PROPERTY_NOTIFY) > 0) {
                    if (gattCharacteristic.getUuid().toString()
                            .compareToIgnoreCase(HeartGattUuids.NOTIFY_UUID) == 0) {
                        mHeartNotifyCharacteristic = gattCharacteristic;
                        mHeartBluetoothService.setNotification(gattCharacteristic,
                                true);
                    }
                }

                if (((charaProp & BluetoothGattCharacteristic.PROPERTY_WRITE) > 0)
                        || ((charaProp & BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE) > 0)) {

                    if (gattCharacteristic.getUuid().toString()
                            .compareToIgnoreCase(HeartGattUuids.WRITE_UUID) == 0) {
                        mHeartWriteCharacteristic = gattCharacteristic;
                    }
                }
            }
            mHeartGattCharacteristics.add(charas);
            gattCharacteristicData.add(gattCharacteristicGroupData);
        }
    }

    /**
     * Null until service discovery matches WRITE_UUID; each write in sendCommand goes here.
     */
    private BluetoothGattCharacteristic mWriteCharacteristic;
    private final String LIST_NAME = "NAME";
    private final String LIST_UUID = "UUID";
    /**
     * Static, so a later instance of this activity sees the service bound by an earlier one until
     * a teardown nulls it.
     */
    public static BicycleBluetoothService mBluetoothLeService;
    private BluetoothGattCharacteristic mNotifyCharacteristic;
    private ArrayList<ArrayList<BluetoothGattCharacteristic>> mGattCharacteristics = new ArrayList<ArrayList<BluetoothGattCharacteristic>>();
    /**
     * Set by the connected and data-available broadcasts and cleared by the disconnected
     * broadcast; sendCommand refuses to write while it is false.
     */
    public boolean mConnected = false;
    /**
     * Loaded from settings in onCreate; disConnectAllDevice clears it, after which connectDevice
     * and onServiceConnected skip the treadmill connect.
     */
    public String address;

    /**
     * Created on the thread that constructs the activity, so the polling runnables and the write
     * retries all run on that thread's looper.
     */
    public Handler mHandler = new Handler();
    /**
     * Disconnects before unregistering the receiver and unbinding, then nulls the shared static
     * service. All steps share one try, so if one throws the later steps are skipped and only a
     * stack trace is printed.
     */
    public void DestoryBlueToothService() {
        try {
            unConnectDevice();
            unregisterReceiver(mGattUpdateReceiver);//光注销广播
            mGattUpdateReceiver = null;
            unbindService(mServiceConnection);//断开服务
            mBluetoothLeService = null;//置空服务
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Static like the service, so onResume of a later instance can see a receiver registered by
     * another one; mRegisteredReceiver records the one this instance registered so onDestroy
     * unregisters its own.
     */
    private static BroadcastReceiver mGattUpdateReceiver;
    private BroadcastReceiver mRegisteredReceiver;
    /**
     * Points at the most recently created instance; onDestroy does a full disconnect only when the
     * instance being destroyed is still this one.
     */
    private static Treadmill3DActivity sBleOwner;
    /**
     * Only builds the receiver; onResume registers it with the matching filter.
     */
    public void RegisterBroadcastReceiver() {
        mGattUpdateReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                final String action = intent.getAction();
                // The scene's tip dialog is hidden only after getBLEStatus has set isIntoScence,
                // so connections made before the scene asked for status stay silent.
                if ("com.ant.bluetooth.bicycle.ACTION_GATT_CONNECTED"
                        .equals(action)) {
                    mConnected = true;
                    if(isIntoScence) {
                        UnityPlayer.UnitySendMessage("movePlayer", "hideBLETipDialog", "");
                    }
                } else if ("com.ant.bluetooth.bicycle.ACTION_GATT_DISCONNECTED".equals(action)) {
                    mConnected = false;
                    try {
                        BluetoothManager bluetoothManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
                        // This is the only place mBluetoothAdapter is assigned, so
                        // getBluetoothState reports false until the first disconnect broadcast.
                        mBluetoothAdapter = bluetoothManager.getAdapter();
                        if (!mBluetoothAdapter.isEnabled()) {
                            mBluetoothAdapter.enable();
                        }
                    }catch (Exception e){
                        e.printStackTrace();
                    }

                    UnityPlayer.UnitySendMessage("movePlayer", "showBLETipDialog", "");
                } else if ("com.ant.bluetooth.bicycle.ACTION_GATT_SERVICES_DISCOVERED".equals(action)) {
                    try {
                        displayGattServices(mBluetoothLeService.getServices());
                    }catch (Exception e){
                        e.printStackTrace();
                    }

                } else if ("com.ant.bluetooth.bicycle.ACTION_DATA_AVAILABLE".equals(action)) {
                    mConnected = true;
                    dataProcess(intent);
                }
            }
        };
    }
    /**
     * Set to true by getBLEStatus; it decides whether a connect broadcast hides the scene's tip
     * dialog.
     */
    boolean isIntoScence=false;
    /**
     * Value reported to the scene as "heart"; setHeart chooses between the strap and the treadmill
     * reading, and a strap disconnect or endSport zeroes it.
     */
    public int currentHeart=0;
    public String X = "-1";
    public String Y = "-1";
    public String Z = "-1";
    public final String clearData = "88 05 06 01 01 55";
    /**
     * Sent by startSport once the handshake has reached stage 2.
     */
    public final String cmdStart = "88 05 08 01 00 01 02 55";

    /**
     * Sent by endSport when asked to send, before the session fields are reset.
     */
    public final String cmdEnd = "88 05 08 01 00 04 05 55";

    /**
     * Returns a string rather than a boolean; calling it also marks the scene as entered, which
     * switches on the tip hiding in the receiver.
     */
    public String getBLEStatus(){
        isIntoScence=true;
        if(mConnected){
            return "true";
        }else{
            return "false";
        }
    }
    public boolean getBluetoothState(){
        if(mBluetoothAdapter!=null){
            return mBluetoothAdapter.isEnabled();
        }else{
            return false;
        }
    }
    /**
     * Clears address after teardown so later connectDevice calls and service reconnects do not
     * reconnect the treadmill.
     */
    public void disConnectAllDevice(){
        DestoryBlueToothService();
        address = null;
    }

    /**
     * Builds the JSON the scene reads at start-up from settings, the user row and the limits
     * learned in handshake stage 1. Speeds are in tenths: SpeedMax 120 becomes 12.0, while the -1
     * sentinel (no stage 1 reply yet) is passed through as -1. The default SpeedMin 10 becomes
     * 1.0. The two branches differ only in isSupportSlope. JSON errors are logged and the partly
     * filled object is still returned.
     */
    public String getInitInfo(){
        DebugLog.log(mConnected+"  AAAAAAAAAAAAAA  getInitInfo进入  ");
        JSONObject jo = new JSONObject();
        try {
            jo.put("version","2");
            jo.put("nickName",SettingsStore.getInstance().getNickname());
            jo.put("imageUrl",getUserAvatar());
            jo.put("sex",getSex());
            SportDataDao sportDataDao = new SportDataDao();
            Object[] userRow =  sportDataDao.getUserRow();

            // Column 13 holds province and column 14 holds city. A missing row, a literal "null"
            // or an empty value yields empty strings for both.
            if(userRow==null||userRow[13].toString().equals("null")||userRow[13].toString().length()<=0){
                jo.put("province","");
                jo.put("city","");
            }else{
                jo.put("province", userRow[13].toString());
                jo.put("city",  userRow[14].toString());
            }
            jo.put("model", DeviceInfo.getModel());
            if(new SportDataDao().isDeviceNameStartingWith(deviceType,BLEDeviceScanActivity.sport04Prefix)){
                if(SpeedMax!=-1) {
                    jo.put("maxSpeed", SpeedMax * 0.1f);
                }else{
                    jo.put("maxSpeed", SpeedMax );
                }
                jo.put("minSpeed", SpeedMin*0.1f);
                jo.put("maxSlope", SlopeMax);
                jo.put("isSupportSlope","1");
            }else {
                if(SpeedMax!=-1) {
                    jo.put("maxSpeed", SpeedMax * 0.1f);
                }else{
                    jo.put("maxSpeed", SpeedMax );
                }
                jo.put("minSpeed", SpeedMin*0.1f);
                jo.put("maxSlope", SlopeMax);
                jo.put("isSupportSlope","0");
            }
            jo.put("accountId",SettingsStore.getInstance().getAccountId());
            jo.put("admin",getAdministrators());
            jo.put("platform","android");
            jo.put("source","D");
            jo.put("brand", DeviceInfo.getBrand());

            // Difficulty comes from getGameLevel, and circleCnt is sent as a string.
            jo.put("difficulty",getGameLevel());
            jo.put("circleCnt","" + SettingsStore.getInstance().getSceneCircle());
            // scenseType and deviceName come from the launching intent's extras, so a missing
            // extra leaves that JSON key without a value.
            jo.put("scenseType",scenseType);
            jo.put("deviceName",deviceName);
        } catch (JSONException e) {
            DebugLog.log( "AAAAAAAAAAAAAA  异常；   ");
            e.printStackTrace();
        }
        DebugLog.log( "AAAAAAAAAAAAAA  getInitInfo进入  "+jo.toString());
        return jo.toString();
    }

    /**
     * Reads column 8 of the user row: "1" gives "1", any other non-empty value except "null" gives
     * "0", and a missing row, a row of at most 2 columns or an empty or "null" value keeps the
     * default "1".
     */
    public String getSex(){
        String userName="1";
        SportDataDao sportDataDao = new SportDataDao();
        Object[] userRow =  sportDataDao.getUserRow();
        if(userRow==null||userRow.length<=2){

        }else if("null".equals(userRow[8].toString())||userRow[8].toString().length()<=0){

        }else{
            if(userRow[8].toString().equals("1")){
                userName="1";
            }else{
                userName="0";
            }
        }
        return userName;
    }

    /**
     * A stored image path is appended to a fixed file host; a null, empty or "null" field gives
     * the fixed default avatar address instead.
     */
    public String getUserAvatar(){
        String imageUrl = new SportDataDao().getUserField("imageUrl");
        if(imageUrl!=null&&!"".equals(imageUrl)&&!"null".equals(imageUrl)){
            return "https://files.fitness.example/"+imageUrl;
        }
        return "https://static.fitness.example/avatar/default_avatar.png";
    }

    /**
     * Returns 5 for exactly two fixed user names and 0 otherwise; getInitInfo sends the number as
     * "admin".
     */
    public int getAdministrators(){
        if(SettingsStore.getInstance().getUserName().equals("10000000001")
                || SettingsStore.getInstance().getUserName().equals("10000000002")){
            return 5;
        }else{
            return 0;
        }
    }

    /**
     * Compares the stored scene degree with the three localized level strings. For example, a
     * degree equal to level_middle gives "2", and an unmatched value keeps "1".
     */
    public String getGameLevel(){
        String level = "1";
        if(SettingsStore.getInstance().getSceneDegree().equals(getString(R.string.level_easy))){
            level="1";
        }else  if(SettingsStore.getInstance().getSceneDegree().equals(getString(R.string.level_middle))){
            level="2";
        }else  if(SettingsStore.getInstance().getSceneDegree().equals(getString(R.string.level_difficulity))){
            level="3";
        }

        return level;
    }

    /**
     * Puts the text on the clipboard and shows a throttled confirmation toast taken from a string
     * resource.
     */
    public void copyToClipboard(String text) {
        cmb = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
        cmb.setText(text); //将内容放入粘贴管理器,在别的地方长按选择"粘贴"即可
        AppUtils.showToastThrottled(getResources().getString(R.string.copy_device_mac_success));
    }
    /**
     * LISTENS FOR INCOMING MESSAGES
     */
    public void dataProcess(Intent intent){
       String frame= intent.getStringExtra("com.ant.bluetooth.bicycle.EXTRA_DATA");
        DebugLog.log(totalTimes+"  11ASDF:接受  "+frame);
        if(frame==null){ return; }
        String[] arrStr = frame.split(" ");
        //第一次握手数据
        if(BLEStatus==0&&frame.startsWith("88 01")&&arrStr.length>9){

               // Bytes 3 to 7 are compared with values derived from the five random values this
               // instance sent, byte 8 with BleVersion and byte 9 with a checksum. Example for
               // enCode 1 with randoms 10, 20, 30, 40, 50: expect3 = 15+30 = 45, expect4 = 16+50 =
               // 66, expect5 = 70/5 = 14, expect6 = 45+20 = 65, expect7 = 30+40 = 70, and the
               // checksum is 260 % 256 = 4. Integer division truncates at each step.
               if(enCode==1){
                   int expect3 = ((random1 + random2) / 2 + random3) % 256;
                   int expect4 = ((random3 + random2) / 3 + random5) % 256;
                   int expect5 = (random3 + random4) / 5 % 256;
                   int expect6 = ((random5 + random4) / 2 + random2) % 256;
                   int expect7 = ((random5 + random1) / 2 + random4) % 256;
                   int expectCheck = (expect3 + expect4 + expect5 + expect6 + expect7) % 256;
                   DebugLog.log("QQQQ  "+expect3+"  "+expect4+"  "+expect5+"  "+expect6+"  "+expect7+
                           " \n元数据 "+random1+"  "+random2+"  "+random3+"  "+random4+"  "+random5+
                           " \nble "+Integer.valueOf(NumberBaseUtils.convertToDecimal(arrStr[3], 16))+"   "+
                           Integer.valueOf(NumberBaseUtils.convertToDecimal(arrStr[4], 16))+"   "+
                           Integer.valueOf(NumberBaseUtils.convertToDecimal(arrStr[5], 16))+"   "+
                           Integer.valueOf(NumberBaseUtils.convertToDecimal(arrStr[6], 16))+"   "+
                           Integer.valueOf(NumberBaseUtils.convertToDecimal(arrStr[7], 16))+"  jiaoyuan:  "+Integer.valueOf(NumberBaseUtils.convertToDecimal(arrStr[9], 16))+"    "+expectCheck);
                   if(Integer.valueOf(NumberBaseUtils.convertToDecimal(arrStr[8], 16))==BleVersion
                           &&Integer.valueOf(NumberBaseUtils.convertToDecimal(arrStr[3], 16))==expect3
                           &&Integer.valueOf(NumberBaseUtils.convertToDecimal(arrStr[4], 16))==expect4
                           &&Integer.valueOf(NumberBaseUtils.convertToDecimal(arrStr[5], 16))==expect5
                           &&Integer.valueOf(NumberBaseUtils.convertToDecimal(arrStr[6], 16))==expect6
                           &&Integer.valueOf(NumberBaseUtils.convertToDecimal(arrStr[7], 16))==expect7
                           &&  Integer.valueOf(NumberBaseUtils.convertToDecimal(arrStr[9], 16)) == expectCheck){
                       BLEStatus=1;
                   }else{
                       DebugLog.log("+++++111检验失败");
                   }
               }else if(enCode==2){
                   int expect3 = ((random1 + random2) / 5 + random3) % 256;
                   int expect4 = ((random3 + random2) / 2 + random5) % 256;
                   int expect5 = ((random3 + random4) / 3 + random1) % 256;
                   int expect6 = ((random5 + random4) / 2 + random2) % 256;
                   int expect7 = ((random5 + random1) * 3 + random4) % 256;
                   int expectCheck = (expect3 + expect4 + expect5 * 2 + expect6 / 5 + expect7) % 256;
                   DebugLog.log("QQQQ  "+expect3+"  "+expect4+"  "+expect5+"  "+expect6+"  "+expect7+
                           " \n元数据 "+random1+"  "+random2+"  "+random3+"  "+random4+"  "+random5+
                           " \nble "+Integer.valueOf(NumberBaseUtils.convertToDecimal(arrStr[3], 16))+"   "+
                           Integer.valueOf(NumberBaseUtils.convertToDecimal(arrStr[4], 16))+"   "+
                           Integer.valueOf(NumberBaseUtils.convertToDecimal(arrStr[5], 16))+"   "+
                           Integer.valueOf(NumberBaseUtils.convertToDecimal(arrStr[6], 16))+"   "+
                           Integer.valueOf(NumberBaseUtils.convertToDecimal(arrStr[7], 16))+"  jiaoyuan:  "+Integer.valueOf(NumberBaseUtils.convertToDecimal(arrStr[9], 16))+"    "+expectCheck);
                   if(Integer.valueOf(NumberBaseUtils.convertToDecimal(arrStr[8], 16))==BleVersion
                           &&Integer.valueOf(NumberBaseUtils.convertToDecimal(arrStr[3], 16))==expect3
                           &&Integer.valueOf(NumberBaseUtils.convertToDecimal(arrStr[4], 16))==expect4
                           &&Integer.valueOf(NumberBaseUtils.convertToDecimal(arrStr[5], 16))==expect5
                           &&Integer.valueOf(NumberBaseUtils.convertToDecimal(arrStr[6], 16))==expect6
                           &&Integer.valueOf(NumberBaseUtils.convertToDecimal(arrStr[7], 16))==expect7
                           && Integer.valueOf(NumberBaseUtils.convertToDecimal(arrStr[9], 16)) == expectCheck){
                       BLEStatus=1;
                   }else{
                       DebugLog.log("+++++222检验失败");
                   }
               }else if(enCode==3){
                   int expect3 = ((random1 + random2) / 5 + random3) % 256;
                   int expect4 = ((random2 + random3) / 2 + random5) % 256;
                   int expect5 = ((random3 + random3) / 7 + random1) % 256;
                   int expect6 = ((random5 + random4) / 3 + random4) % 256;
                   int expect7 = ((random1 + random5) * 2 + random5) % 256;
                   DebugLog.log("QQQQ  "+expect3+"  "+expect4+"  "+expect5+"  "+expect6+"  "+expect7+
                           " \n元数据 "+random1+"  "+random2+"  "+random3+"  "+random4+"  "+random5+
                           " \nble "+Integer.valueOf(NumberBaseUtils.convertToDecimal(arrStr[3], 16))+"   "+
                           Integer.valueOf(NumberBaseUtils.convertToDecimal(arrStr[4], 16))+"   "+
                           Integer.valueOf(NumberBaseUtils.convertToDecimal(arrStr[5], 16))+"   "+
                           Integer.valueOf(NumberBaseUtils.convertToDecimal(arrStr[6], 16))+"   "+
                           Integer.valueOf(NumberBaseUtils.convertToDecimal(arrStr[7], 16))+"  jiaoyuan:  "+Integer.valueOf(NumberBaseUtils.convertToDecimal(arrStr[9], 16))+"    ");
                   if(Integer.valueOf(NumberBaseUtils.convertToDecimal(arrStr[8], 16))==BleVersion
                           &&Integer.valueOf(NumberBaseUtils.convertToDecimal(arrStr[3], 16))==expect3
                           &&Integer.valueOf(NumberBaseUtils.convertToDecimal(arrStr[4], 16))==expect4
                           &&Integer.valueOf(NumberBaseUtils.convertToDecimal(arrStr[5], 16))==expect5
                           &&Integer.valueOf(NumberBaseUtils.convertToDecimal(arrStr[6], 16))==expect6
                           &&Integer.valueOf(NumberBaseUtils.convertToDecimal(arrStr[7], 16))==expect7
                           &&Integer.valueOf(NumberBaseUtils.convertToDecimal(arrStr[9], 16))
                           ==((expect3+expect4)/7+expect3/expect4+expect5*5+(expect4+expect6)%3+(expect6+expect7)%37)%256
                   ){
                       BLEStatus=1;
                   }else{
                       DebugLog.log("+++++333检验失败");
                   }
               }

            //第2次握手
            }else if(BLEStatus == 1&&frame.startsWith("88 03")&&arrStr.length>8){
            DebugLog.log("QQQQ  "+Integer.valueOf(arrStr[8], 16) +"   "+arrStr.length);
            if(BleVersion ==Integer.valueOf(arrStr[7], 16)
                    && arrStr.length >=Integer.valueOf(arrStr[2], 16)){
               SpeedMin = Integer.parseInt(NumberBaseUtils.convertToDecimal(arrStr[3], 16));
               SpeedMax = Integer.parseInt(NumberBaseUtils.convertToDecimal(arrStr[4], 16));
               SlopeMax=Integer.parseInt(NumberBaseUtils.convertToDecimal(arrStr[5], 16));
                BLEStatus=2;
            }else{
                DebugLog.log("+++++获取基本参数失败");
            }
        }else if(BLEStatus==2){//2次验证通过
            if(frame.startsWith("88 04")){
                // Needs more than 18 tokens, the declared length and a checksum in byte 18 equal
                // to ((b3+b11+b6)%7) + ((b4+b9)%3) + ((b3+136)%19). Example: b3=50, b11=10, b6=20,
                // b4=0, b9=5 gives 3 + 2 + 15 = 20, so byte 18 must be 0x14.
                if(arrStr.length > 18
                        && arrStr.length >= Integer.valueOf(NumberBaseUtils.convertToDecimal(arrStr[2], 16))
                        && ((Integer.valueOf(NumberBaseUtils.convertToDecimal(arrStr[3], 16))+Integer.valueOf(NumberBaseUtils.convertToDecimal(arrStr[11], 16))+
                        Integer.valueOf(NumberBaseUtils.convertToDecimal(arrStr[6], 16)))%7)+((Integer.valueOf(NumberBaseUtils.convertToDecimal(arrStr[4], 16))+Integer.valueOf(NumberBaseUtils.convertToDecimal(arrStr[9], 16)))%3)+
                                ((Integer.valueOf(NumberBaseUtils.convertToDecimal(arrStr[3], 16))+136)%19)
                                == Integer.valueOf(NumberBaseUtils.convertToDecimal(arrStr[18], 16))){
                    // Run state in byte 15: 1 tells the scene to start if startSport has not yet
                    // counted and isReadScene was called, then sets countdown to -1; 2 takes the
                    // countdown from byte 16; 3 sets it to 0. Any other state returns before any
                    // metric is updated, and state 4 also ends the scene's sport while counting.
                    int runState = Integer.valueOf(NumberBaseUtils.convertToDecimal(arrStr[15], 16));
                    if(runState==1){
                        if(!isStartCount&&readScene) {
                            UnityPlayer.UnitySendMessage("movePlayer", "startSport", "");
                        }
                        countdown=-1;
                    }else if(runState==2){
                        countdown=Integer.parseInt(NumberBaseUtils.convertToDecimal(arrStr[16], 16));
                    }else if(runState==3){
                        countdown=0;
                    }else{
                        if(runState==4&&isStartCount){
                            isStartCount=false;
                            UnityPlayer.UnitySendMessage("movePlayer", "endSport", "");
                        }
                        return;
                    }
                    // Speed is sent in tenths, so 50 formats as "5.0". Steps, time, distance and
                    // calories each join two bytes high byte first: "01"+"2C" gives 300 steps, and
                    // a distance of 250 divided by 100 gives "2.5".
                    targetSpeed =  Integer.parseInt(NumberBaseUtils.convertToDecimal(arrStr[3], 16));
                    speed = df.format((targetSpeed)*0.1f);
                    sumStep = Long.parseLong(NumberBaseUtils.convertToDecimal(arrStr[4]+arrStr[5], 16));
                    totalTimes = Integer.valueOf(NumberBaseUtils.convertToDecimal(arrStr[6]+arrStr[7], 16));
                    double sumKilo = Long.parseLong(NumberBaseUtils.convertToDecimal(arrStr[8]+arrStr[9], 16))/100f;
                    distance = AppUtils.oneDecimalFormat.format(sumKilo);
                    double sumKcal = Long.parseLong(NumberBaseUtils.convertToDecimal(arrStr[10]+arrStr[11], 16));
                    kcal = AppUtils.twoDecimalFormat.format(sumKcal);
                    setHeart(Integer.parseInt(NumberBaseUtils.convertToDecimal(arrStr[12], 16)));
                    targetSlope =  Integer.parseInt(NumberBaseUtils.convertToDecimal(arrStr[13], 16));
                    DebugLog.log("++++44445555555555sssssssssss  "+totalTimes);
                    JSONObject jo = new JSONObject();
                    try {
                        jo.put("sumKcal",kcal);
                        jo.put("sumCircle",sumStep);
                        jo.put("sumDistance",distance);
                        jo.put("sumTime",totalTimes);
                        jo.put("rpm",rpm);
                        jo.put("speed",speed);
                        jo.put("heart",currentHeart);
                        jo.put("slope",targetSlope);
                        jo.put("countdown",countdown);
                    } catch (JSONException e) {
                       e.printStackTrace();
                    }

                    // Run state 1 leaves countdown at -1, so obtainData reaches the scene only for
                    // frames with run state 2 or 3.
                    if(countdown!=-1) {
                        DebugLog.log(SpeedMax + "   XX  "+SlopeMax+"   ++++44445555555555sssssssssss  " + jo.toString());
                        UnityPlayer.UnitySendMessage("movePlayer", "obtainData", jo.toString());
                    }

                }else{
                    DebugLog.log("+++++心跳数据失败  ");
                }
            }else if(frame.startsWith("88 0E 06")&&arrStr.length>3){
                UnityPlayer.UnitySendMessage("GameManager", "showErrorCode",getResources().getString(R.string.errorCode)+NumberBaseUtils.convertToDecimal(arrStr[3], 16));
            }
        }
    }

    /**
     * Chosen once in onCreate, so every handshake retry sends the same values and dataProcess
     * checks replies against them.
     */
    int random1,random2,random3,random4,random5,randomX;
    /**
     * True from startSport until endSport with isSend, run state 4 or onDestroy; while true, run
     * state 1 no longer sends startSport to the scene.
     */
    boolean isStartCount=false;
    /**
     * Selects the raw-text branch of sendCommand; while false, commands are parsed as hex byte
     * pairs.
     */
    boolean bicycle_ascii_mode=false;
    /**
     * Returns true for an empty string as well, since the loop then never runs.
     */
    public static boolean is_hex_char(String s) {
        for (int i = 0; i < s.length(); i++) {
            char ch = s.charAt(i);
            if (!((ch >= '0' && ch <= '9')
                    || (ch >= 'a' && ch <= 'f')
                    || (ch >= 'A' && ch <= 'F'))) {
                return false;
            }
        }
        return true;
    }
    /**
     * Writes only while connected with a known write characteristic. The byte count is the length
     * divided by 3, rounded up: "88 05 06 01 01 55" has 17 characters, so 5 remainder 2 gives 6
     * bytes. The loop reads two characters at every third position, so separators are skipped, and
     * any non-hex pair drops the whole command without writing.
     */
    public void sendCommand(String cmd){
        DebugLog.log( isStartCount+"  11ASDF:发送00  "+cmd);
        if (!(mConnected && mWriteCharacteristic != null)){ return;}
        if(cmd.length()==0){return;}
        if (!bicycle_ascii_mode){
            int len = ( cmd.length() / 3 );
            if ( ( cmd.length() % 3 ) != 0 ){ len++;}
            byte[] total_bytes = new byte[len];
            int total_byte_idx = 0;
            //parse each space-separated two-digit hex byte
            for (int i=0;i<cmd.length();i+=3){
                int end = i + 2;
                if (end > cmd.length()){ end = cmd.length();}
                String hexPair = cmd.substring(i, end);
                if (!is_hex_char(hexPair)){ return; }
                if (total_byte_idx < len){
                    total_bytes[total_byte_idx] = (byte)Integer.parseInt(hexPair,16);
                    total_byte_idx++;
                } else { break; }
            }

            if(mWriteCharacteristic!=null&&mBluetoothLeService!=null) {
                // A failed write is reposted after 100 ms. Each retry re-enters sendCommand, so
                // once the link drops the first check returns early and the retry chain stops.
                boolean status = mBluetoothLeService.writeCharacteristicWithResult(mWriteCharacteristic, total_bytes, "");
                DebugLog.log(BLEStatus+" 77777777  ASDF:  "+status+"   "+cmd);

                // A failed write is retried after 100 ms, repeating until the write reports
                // success. The retry is posted to the handler rather than blocking the caller.
                if(!status){
                    final String retryCmd = cmd;
                    mHandler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            sendCommand(retryCmd);
                        }
                    }, 100);
                }
            }
        } else {
            byte[] byte_array = new byte[cmd.length()];
            byte[] array = cmd.getBytes();
            mBluetoothLeService.writeCharacteristic(mWriteCharacteristic, array);
        }
    }

    /**
     * One decimal place with at least one integer digit, used for the speed string.
     */
    DecimalFormat df = new DecimalFormat("#####0.0");
    /**
     * Formatted totals from the last status frame, sent to the scene and used by endSport;
     * endSport resets them only on its sending branch.
     */
    String distance = "0.00";
    String kcal = "0.0";
    String sp = "0";
    /**
     * With the strap connected and a non-zero strap reading hh, the strap value wins if the
     * show-heart-level setting is on, otherwise the treadmill value heart. With the strap
     * connected but hh still 0, the result is 0. Without the strap, the treadmill value is used.
     */
    public void setHeart(int heart){
        if(hh!=0&&mHeartConnected){
            if(SettingsStore.getInstance().isShowHeartLevel()) {
                currentHeart = hh;
            }else{
                currentHeart = heart;
            }
        }else if(mHeartConnected){
            currentHeart =hh;
        }else{
            currentHeart = heart;
        }
    }

    private BluetoothGattCharacteristic mHeartWriteCharacteristic;
    public static HeartBluetoothService mHeartBluetoothService;
    private BluetoothGattCharacteristic mHeartNotifyCharacteristic;
    private ArrayList<ArrayList<BluetoothGattCharacteristic>> mHeartGattCharacteristics = new ArrayList<ArrayList<BluetoothGattCharacteristic>>();
    /**
     * Tracks the strap link the same way mConnected tracks the treadmill; setHeart reads it to
     * pick the heart source.
     */
    public boolean mHeartConnected = false;
    public String addressHeart;
    /**
     * Builds the strap receiver; onResume registers it. A disconnect zeroes the reported heart
     * rate. Data must carry a decimal integer string, which is trimmed and stored in hh for
     * setHeart to pick up on the next status frame.
     */
    public void RegisterHeartBroadcastReceiver() {
        mHeartGattUpdateReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                final String action = intent.getAction();
                if ("com.bluetooth.yej.heart.ACTION_GATT_CONNECTED"
                        .equals(action)) {
                    mHeartConnected = true;
                } else if ("com.bluetooth.yej.heart.ACTION_GATT_DISCONNECTED".equals(action)) {
                    mHeartConnected = false;
                    currentHeart = 0;
                } else if ("com.bluetooth.yej.heart.ACTION_GATT_SERVICES_DISCOVERED".equals(action)) {
                    try {
                        displayHeartGattServices(mHeartBluetoothService.getServices());
                    }catch (Exception e){
                        e.printStackTrace();
                    }

                } else if ("com.bluetooth.yej.heart.ACTION_DATA_AVAILABLE".equals(action)) {
                    mHeartConnected = true;
                    String heartValue = intent.getStringExtra("com.bluetooth.yej.heart.EXTRA_DATA")
                            .trim();
                    hh=Integer.parseInt(heartValue);
                }
            }
        };
    }

    /**
     * An instance field, unlike the static treadmill receiver, so each instance registers and
     * unregisters its own.
     */
    private BroadcastReceiver mHeartGattUpdateReceiver;
    /**
     * Disconnects, then closes the GATT; failures such as an unbound service are caught and only
     * printed.
     */
    public void unConnectDevice() {
        try {
            mBluetoothLeService.disconnect();
            mBluetoothLeService.closeGatt();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    /**
     * The treadmill connects only when not yet connected and an address is known, but the strap
     * connect is tried on every call.
     */
    public void connectDevice(){
        if (!mConnected) {
            try {
                if (address != null) {
                    mBluetoothLeService.connect(address);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        connectHeartDevice();
    }
    /**
     * The action strings must match those tested in RegisterBroadcastReceiver, or the receiver
     * never sees them.
     */
    private IntentFilter makeGattUpdateIntentFilter() {
        final IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.ant.bluetooth.bicycle.ACTION_GATT_CONNECTED");
        intentFilter.addAction("com.ant.bluetooth.bicycle.ACTION_GATT_DISCONNECTED");
        intentFilter
                .addAction("com.ant.bluetooth.bicycle.ACTION_GATT_SERVICES_DISCOVERED");
        intentFilter.addAction("com.ant.bluetooth.bicycle.ACTION_DATA_AVAILABLE");
        return intentFilter;
    }
    /**
     * Marks the scene as ready; run state 1 in dataProcess starts the scene's sport only after
     * this call, and endSport clears the flag.
     */
    public void isReadScene(){
        readScene=true;
    }
    /**
     * Also called from the music dialog's close callback, so closing the dialog notifies the
     * scene.
     */
    public void closeMusic(){
        DebugLog.log("WWWWWWWWEEEEEE  关闭音乐");
        UnityPlayer.UnitySendMessage("movePlayer", "closeMusicDialog", "");
    }
    /**
     * Converts a speed string to tenths and truncates: "6.5" gives 65. The value is clamped to
     * SpeedMin..SpeedMax and ignored while SpeedMax is still -1. The frame carries the speed, the
     * last reported slope and (slope+speed)%256 as its last data byte; with slope 3 that byte is
     * 68.
     */
    public void sceneCurrentSpeed(String speed){
        DebugLog.log(SlopeMax+ "  11ASDF:发送00  "+speed);
        int speedint = (int)(Double.parseDouble(speed)*10);
        if (SpeedMax == -1){ return; }
        if ( speedint <= SpeedMin){ speedint = SpeedMin; }
        else if (speedint >= SpeedMax ) { speedint = SpeedMax; }
        String msg = "88 04 07 "+ HexFormatter.toHex(speedint)+" "+ HexFormatter.toHex(targetSlope)+" "+HexFormatter.toHex((targetSlope+speedint) %256 )+" 55";
        sendCommand(msg);
    }
    /**
     * Same frame with the slope from the scene, clamped to SlopeMin..SlopeMax, paired with the
     * last speed the treadmill reported in a status frame.
     */
    public void sceneCurrentSlope(String slope){
        DebugLog.log(SlopeMax+ "  11ASDF:发送00  "+slope);
        int slopeint = Integer.parseInt(slope);
        if (SlopeMax == -1){ return; }
        if ( slopeint <= SlopeMin){ slopeint = SlopeMin; }
        else if (slopeint >= SlopeMax ) { slopeint = SlopeMax; }
        String msg = "88 04 07 "+ HexFormatter.toHex(targetSpeed)+" "+ HexFormatter.toHex(slopeint)+" "+HexFormatter.toHex((targetSpeed+slopeint) %256 )+" 55";
        sendCommand(msg);
    }

    /**
     * Replaced by the launching intent's "type" extra in onCreate and sent to the scene as
     * scenseType.
     */
    private String scenseType="1";
    String speed="0.0";
    String rpm="0";
    /**
     * Checked against byte 8 of the stage 0 reply and byte 7 of the stage 1 reply, and sent inside
     * the stage 1 request.
     */
    int BleVersion=1;
    /**
     * Only dataProcess changes it, moving it from 0 to 1 and from 1 to 2; startSport refuses to
     * start below 2.
     */
    int BLEStatus=0;//1第一次验证白通过  2 验证成功各项参数获取成功


    /**
     * Builds the web dialog once and reuses it. Cancelling pauses and hides it rather than
     * dismissing, so the page survives until the next show, which resumes it.
     */
    public void showMusic() {
        this.runOnUiThread(new Runnable() {
            @Override
            public void run() {

                if (musicDialog == null) {
                    musicDialog = new WebViewDialog(Treadmill3DActivity.this, R.style.Dialog_Fullscreen);
                }

                //当取消事件被触发了也不要销毁
                musicDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        musicDialog.pauseWebView();
                        musicDialog.hide();
                    }
                });

                musicDialog.setCallback(new WebViewDialog.Callback() {
                    @Override
                    public void onClose() {
                        closeMusic();
                    }
                });

                musicDialog.show();
                musicDialog.resumeWebView();
                musicDialog.logFocusGain();
            }
        });
    }

    /**
     * -1 when no countdown is running; status frames set it from the run state, and endSport
     * resets it.
     */
    int countdown = -1;
    /**
     * isSend is read with Boolean.parseBoolean, so only "true" in any case selects the sending
     * branch. At certain totalTimes values (7200, 13800, or from 14280 on every multiple of 15) a
     * warning dialog opens, once until it is acknowledged.
     */
    public void endSport(String isSend) {
        DebugLog.log("TTTTT 0000 "+isSend);
        if(totalTimes==7200||totalTimes==13800||(totalTimes>=14280&&totalTimes%15==0)){
            if(!showTimeErrorDialog){
                showTimeErrorDialog=true;
                TimeErrorDialog();
            }
        }
        if(Boolean.parseBoolean(isSend)) {//需要串口发送指令
            DebugLog.log("TTTTT 222222 ");
            // A record is kept only with at least 0.1 distance and more than 5 time units. Pace is
            // distance*3600/totalTimes: 2.5 over 900 gives 10.00. Above 60 this branch shows a
            // not-uploaded toast. The last bean field is steps per minute: 300 steps over 900
            // gives 20.
            if(Double.parseDouble(distance)>=0.1&&totalTimes>5) {
                String pace = AppUtils.twoDecimalFormat.format((Double.valueOf(distance) * 3600) / totalTimes);
                if (((Double.valueOf(distance) * 3600) / totalTimes) > 60) {
                    AppUtils.showToastThrottled(getResources().getString(R.string.finish_sport_no_upload));
                } else {
                    long time = System.currentTimeMillis();
                    BicycleUploadBean bean = new BicycleUploadBean(
                            "00",
                            distance,
                            kcal,
                            String.valueOf(sumStep),
                            String.valueOf(totalTimes),
                            DateUtils.dateTimeToUtc(startTime),
                            DateUtils.dateTimeToUtc(DateUtils.dateTimeFormat.format(new Date(time))),
                            uploadType,
                            pace,
                            "",
                            "" + ((int) (((float) sumStep / (float) totalTimes) * 60)));
                    // The sending branch uploads through BicycleUploader, while the non-sending
                    // branch below only saves locally through SportDataDao and drops a pace above
                    // 60 without a toast.
                    BicycleUploader.upload(bean);
                }

            }
            // The end command goes out before the session is reset, and the reset lets the next
            // startSport begin from zero.
            sendCommand(cmdEnd);
            readScene=false;
            isStartCount = false;
            sportDistance = 0.0;
            sportKcal = 0.0;
            distance = "0.0";
            kcal = "0";
            speed = "0.0";
            targetSpeed=0;
            targetSlope=0;
            currentHeart = 0;
            totalTimes = 0;
            countdown = -1;
        }else{//不需要串口发送指令
            DebugLog.log("TTTTT 1111111111 ");
            if(Double.parseDouble(distance)>=0.1&&totalTimes>5) {
                String pace = AppUtils.twoDecimalFormat.format((Double.valueOf(distance) * 3600) / totalTimes);
                if (!(((Double.valueOf(distance) * 3600) / totalTimes) > 60)) {
                    long time = System.currentTimeMillis();
                    BicycleUploadBean bean = new BicycleUploadBean(
                            "00",
                            distance,
                            kcal,
                            String.valueOf(sumStep),
                            String.valueOf(totalTimes),
                            DateUtils.dateTimeToUtc(startTime),
                            DateUtils.dateTimeToUtc(DateUtils.dateTimeFormat.format(new Date(time))),
                            uploadType,
                            pace,
                            "0",
                            ""+((int)(((float)sumStep / (float)totalTimes) * 60)));
                    new SportDataDao().saveSportData(bean);
                }

            }
        }
    }
    /**
     * Last raw speed and slope from status frames, in the treadmill's units; sceneCurrentSpeed and
     * sceneCurrentSlope reuse the one they are not changing.
     */
    int targetSpeed = 0,targetSlope=0;

    /**
     * Set by startSport and converted to UTC for the record's start time in endSport.
     */
    String startTime = "";
    int useStatus = 0;

    WebViewDialog musicDialog;
    /**
     * Each call first retries the connections. It returns "0" while the handshake is unfinished.
     * Otherwise it starts counting, clears the time, stamps startTime, sends the start command and
     * returns "1".
     */
    public String startSport(){
        DebugLog.log(mConnected+"   sssssssssss  000000000   "+BLEStatus);
        connectDevice();
        if(BLEStatus==0||BLEStatus==1){
            return "0";
        }else {
            isStartCount = true;
            totalTimes = 0;
            startTime = DateUtils.getCurrentDateTime();
            sendCommand(cmdStart);
            return "1";
        }
    }

    @Override
    @SuppressLint("NewApi")
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
         scenseType = getIntent().getStringExtra("type");
         // The scene's deviceName comes from the "deviceType" extra, while the deviceType field is
         // set just below to a fixed string.
         deviceName = getIntent().getStringExtra("deviceType");
        DebugLog.log("XXXXXXXXXXXXXXXXX  156 scenseType："+scenseType+"    deviceType:"+deviceType);
        address = SettingsStore.getInstance().getTreadmillBleAdress();
        deviceType = "mec-treadmill-ble";
        uploadType="3";
        if(enCode==1) {
            random1 = randomGenerator.nextInt(100) + 1;
            random2 = randomGenerator.nextInt(100) + 1;
            random3 = randomGenerator.nextInt(100) + 1;
            random4 = randomGenerator.nextInt(100) + 1;
            random5 = randomGenerator.nextInt(100) + 1;
            randomX = ((random1 / 4) + (random2 * 2) + random3 + (random4 % 3) + (random5 % 5)) % 256;
        }else if(enCode==2){
             random1 = randomGenerator.nextInt(99) + 2;
             random2 = randomGenerator.nextInt(99) + 2;
             random3 = randomGenerator.nextInt(99) + 2;
             random4 = randomGenerator.nextInt(99) + 2;
             random5 = randomGenerator.nextInt(99) + 2;
             randomX = ((random1 / 7) + random2 + (random3 * 3) + (random4 % 3) + (random5 % 9)) % 256;
        }else if(enCode==3){
             random1 = randomGenerator.nextInt(92) + 9;
             random2 = randomGenerator.nextInt(92) + 9;
             random3 = randomGenerator.nextInt(92) + 9;
             random4 = randomGenerator.nextInt(136) + 15;
             random5 = randomGenerator.nextInt(136) + 15;
             randomX = ((random1+random2) /7+(random2/random1)+(random3*5)+(random4 % 13)+((random5+random4) % 6))%256;
        }
        // mBluetoothLeService is static and may still be set by an earlier instance. This
        // instance binds its own connection and starts its own polling runnable.
        sBleOwner = this;
        // The treadmill service is bound and polled before the strap.
        initble();
        initHeartBLE();
    }

    /**
     * Selects the handshake formulas both in onCreate and in dataProcess; the two must agree for a
     * reply to pass.
     */
    int enCode = 1;
    /**
     * Speed and slope limits in the treadmill's raw units. SpeedMax and SlopeMax stay -1 until the
     * stage 1 reply sets them, and the scene setters return early while they are -1.
     */
    int SpeedMin = 10;
    int SpeedMax = -1;
    int SlopeMax = -1;
    int SlopeMin = 0;
    /**
     * Uses the address loaded by initHeartBLE; a call before the heart service binds throws, and
     * the exception is caught and printed.
     */
    public void connectHeartDevice(){
        try {
            if (addressHeart != null) {
                mHeartBluetoothService.connect(addressHeart);
            }
        }catch (Exception e){
            e.printStackTrace();
        }

    }
    public void unConnectHeartDevice() {
        try {
            if (mHeartBluetoothService != null) {
                mHeartBluetoothService.disconnect();
            }
        }catch (Exception e){
            e.printStackTrace();
        }

    }
    private IntentFilter heartIntentFilter() {
        final IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.bluetooth.yej.heart.ACTION_GATT_CONNECTED");
        intentFilter.addAction("com.bluetooth.yej.heart.ACTION_GATT_DISCONNECTED");
        intentFilter
                .addAction("com.bluetooth.yej.heart.ACTION_GATT_SERVICES_DISCOVERED");
        intentFilter.addAction("com.bluetooth.yej.heart.ACTION_DATA_AVAILABLE");
        return intentFilter;
    }
    /**
     * onServiceConnected initializes the bound service and connects to the stored address; a
     * disconnect from the system nulls the static reference for every instance.
     */
    private ServiceConnection mServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            // The static reference is shared with later instances. See onCreate.
            mBluetoothLeService = ((BicycleBluetoothService.BicycleBinder) iBinder).getService();
            mBluetoothLeService.initialize();
            if (address != null) {
                mBluetoothLeService.connect(address);
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            mBluetoothLeService = null;
        }
    };
    /**
     * Counts polls made while connected but unverified. At one poll per 200 ms, 180 polls take
     * about 36 seconds before the timeout dialog.
     */
    int countDownSecond = 0;

    /**
     * Keeps the timeout dialog to one appearance per instance.
     */
    boolean showParametersDialog=false;
    int totalTimes = 0;//所有时长
    /**
     * Set by isReadScene and cleared by endSport's sending branch.
     */
    boolean readScene=false;
    // Polls the treadmill: repeats the handshake until verified, aborting after ~3 minutes
    final Runnable runnable = new Runnable() {
        @Override
        public void run() {
            if (mBluetoothLeService != null) {
                // RSSI is read on every tick whenever a service is bound, even before the write
                // characteristic is known.
                mBluetoothLeService.readRssi();

                if(mConnected == true && mWriteCharacteristic != null){

                    if ((countDownSecond>=(3*60))&&!showParametersDialog){
                        if(BLEStatus==0||BLEStatus==1){
                            // The message for stages 0 and 1 ends with the stage number, so the
                            // dialog shows how far the handshake got.
                            interruptDialog(getString(R.string.not_link_check)+BLEStatus);
                        }else if(BLEStatus==2){
                            interruptDialog(getString(R.string.link_failed));
                        }
                        showParametersDialog=true;
                    }

                    if ( BLEStatus == 0){
                        countDownSecond++;
                        // The stage 0 request carries the five random values, enCode and randomX;
                        // dataProcess checks the reply against the same fields.
                        sendCommand( "88 01 0B "+HexFormatter.toHex(random1)+" "+HexFormatter.toHex(random2)+" "+HexFormatter.toHex(random3)+" "+HexFormatter.toHex(random4)+" "+HexFormatter.toHex(random5)+" "+HexFormatter.toHex(enCode)+" "+HexFormatter.toHex(randomX)+" 55");
                    } else if ( BLEStatus == 1){
                        countDownSecond++;
                        sendCommand( "88 03 08 01 01 "+HexFormatter.toHex(BleVersion)+" 01 55");
                    } else{
                        // A verified link resets the counter, so the timeout applies only while
                        // the handshake is unfinished.
                        countDownSecond = 0;
                    }
                }
            }
            // Reposted every 200 ms on every run, also while no service is bound, until onDestroy
            // removes it.
            mHandler.postDelayed(this, 200);
        }
    };

    /**
     * Binding counterpart for the strap service: onServiceConnected initializes it and connects if
     * addressHeart is known.
     */
    private ServiceConnection mHeartServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            mHeartBluetoothService = ((HeartBluetoothService.HeartBinder) iBinder).getService();
            mHeartBluetoothService.initialize();
            if (addressHeart != null) {
                mHeartBluetoothService.connect(addressHeart);
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            mHeartBluetoothService = null;
        }
    };
    /**
     * Reads the strap RSSI every 200 ms while the service is bound, and reposts itself until
     * onDestroy clears the handler.
     */
    Runnable runnableHeart = new Runnable() {
        @Override
        public void run() {
            if (mHeartBluetoothService != null) {
                mHeartBluetoothService.readRssi();
            }
            mHandler.postDelayed(this, 200);
        }
    };

    /**
     * sportDistance and sportKcal are only zeroed by endSport; sumStep holds the step total from
     * the last status frame.
     */
    double sportDistance;
    double sportKcal;
    long sumStep;
    @Override
    public void onResume(){
        super.onResume();
        if (mGattUpdateReceiver == null || mRegisteredReceiver == null) {
            RegisterBroadcastReceiver();
            registerReceiver(mGattUpdateReceiver, makeGattUpdateIntentFilter());
            mRegisteredReceiver = mGattUpdateReceiver;
        }
        if (mHeartGattUpdateReceiver == null) {
            RegisterHeartBroadcastReceiver();
            registerReceiver(mHeartGattUpdateReceiver, heartIntentFilter());
        }
    }
    @Override
    protected void onDestroy() {
        super.onDestroy();
        isStartCount=false;
        mHandler.removeCallbacksAndMessages(null);
        if (sBleOwner == this) {
            sBleOwner = null;
            disConnectAllDevice();
            destoryHeartBlueToothService();
        } else {
            try {
                unregisterReceiver(mRegisteredReceiver);
            } catch (Exception e) {
                e.printStackTrace();
            }
            try {
                unbindService(mServiceConnection);
            } catch (Exception e) {
                e.printStackTrace();
            }
            try {
                unregisterReceiver(mHeartGattUpdateReceiver);
                unbindService(mHeartServiceConnection);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Without BLE hardware only a toast is shown: nothing is bound and polling never starts. The
     * connectDevice call here runs before this binding has connected, so it reaches either a
     * service left by an earlier instance or a null reference whose exception is caught. The real
     * connect then happens in onServiceConnected.
     */
    private void initble() {
        try {
            if (!getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
                Toast.makeText(this, R.string.ble_not_supported, Toast.LENGTH_SHORT).show();
                return;
            }
            BluetoothAdapter.getDefaultAdapter().enable();
            Intent gattServiceIntent = new Intent(this, BicycleBluetoothService.class);
            bindService(gattServiceIntent, mServiceConnection, BIND_AUTO_CREATE);
            mHandler.postDelayed(runnable, 200);
            connectDevice();
        }catch (Exception e){
            e.printStackTrace();
        }
    }
    /**
     * Binds the strap service and starts its RSSI polling, with no BLE feature check.
     */
    private void initHeartBLE() {
        addressHeart = SettingsStore.getInstance().getHeartBleAdress();
        Intent gattServiceIntent = new Intent(this, HeartBluetoothService.class);
        bindService(gattServiceIntent, mHeartServiceConnection, BIND_AUTO_CREATE);
        mHandler.postDelayed(runnableHeart, 200);
    }
    /**
     * Same single-try teardown as DestoryBlueToothService for the strap; clearing addressHeart
     * stops later reconnects.
     */
    public void destoryHeartBlueToothService() {
        try {
            unConnectHeartDevice();
            unregisterReceiver(mHeartGattUpdateReceiver);//光注销广播
            unbindService(mHeartServiceConnection);//断开服务
            mHeartBluetoothService = null;//置空服务
            addressHeart = null;
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    Random randomGenerator = new Random();
    /**
     * Skipped while the activity is finishing. The dialog cannot be cancelled, and its only button
     * quits the Unity player.
     */
    public void interruptDialog(String text){
        if (! isFinishing()){
            AlertDialog.Builder builder = new AlertDialog.Builder(this)
                    .setTitle(getString(R.string.notice))//提示
                    .setMessage(text)
                    .setPositiveButton(getString(R.string.yes) , new DialogInterface.OnClickListener() {  // 显示确认按钮
                        @Override
                        public void onClick(DialogInterface dialog, int which)
                        {
                            // 关闭提示框
                            dialog.dismiss();
                            mUnityPlayer.quit();
                            }
                    });
            builder.setCancelable(false);  // 用来设置否响应返回键,即是否为模态对话框，true为非模态，false为模态
            builder.show();
        }

    }
    /**
     * Quits the Unity player on the UI thread, then lets the default back handling finish the
     * activity.
     */
    @Override
    public void onBackPressed() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mUnityPlayer.quit();
            }
        });
        super.onBackPressed();
    }

    /**
     * Set before the warning dialog is shown and cleared by its button, so repeated endSport calls
     * at qualifying times do not stack dialogs.
     */
    boolean showTimeErrorDialog = false;

    /**
     * The dialog cannot be cancelled, so only its button clears showTimeErrorDialog; it is kept in
     * the dialog field.
     */
    public void TimeErrorDialog(){
        // Unity calls in on its own thread; a dialog needs the UI thread.
        runOnUiThread(new Runnable() { public void run() {
        AlertDialog.Builder builder = new AlertDialog.Builder(Treadmill3DActivity.this);
        builder.setTitle(getString(R.string.prompt));
        builder.setMessage(getResources().getString(R.string.unknown_exception));
        builder.setCancelable(false);
        builder.setPositiveButton(getString(R.string.yes_i_know), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                showTimeErrorDialog=false;
                dialog.dismiss();
            }
        });
        dialog = builder.create();
        dialog.show();
        }});
    }
    /**
     * Latest strap reading from the heart receiver; 0 until the first data broadcast, and setHeart
     * treats 0 as no reading.
     */
    int hh = 0;

}
