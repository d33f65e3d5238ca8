/*
 * Hosts the Unity player and gives it user and device data through public methods that return
 * plain strings, an int or JSON text built from SettingsStore and SportDataDao. getInitInfo
 * gathers most of them into one JSON object together with the scene type read from the launching
 * intent in onCreate. A screen-bright wake lock is taken in each onResume and released in onPause,
 * and a back press quits the Unity player before the default back handling.
 */
package com.android.dk.simple.activity;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.os.PowerManager;
import android.text.ClipboardManager;

import com.android.dk.unity3d.UnityPlayerActivity;

import app.database.SettingsStore;
import app.database.SportDataDao;

import org.json.JSONException;
import org.json.JSONObject;

import app.util.DebugLog;
import support.DeviceInfo;

@SuppressLint("NewApi")
public class Avtar3DActivity extends UnityPlayerActivity {

    PowerManager.WakeLock wakeLock;
    ClipboardManager cmb;
    /**
     * onCreate replaces the default "1" with the intent's "type" extra, which is null when the
     * extra is absent.
     */
    private String scenseType = "1";

    @Override
    @SuppressLint("InvalidWakeLockTag")
    public void onResume() {
        super.onResume();
        PowerManager pm = (PowerManager) this.getSystemService(POWER_SERVICE);
        // A new lock is made on every resume and released in onPause; ON_AFTER_RELEASE keeps the
        // screen lit a short while after release instead of turning it off at once.
        wakeLock = pm.newWakeLock(PowerManager.SCREEN_BRIGHT_WAKE_LOCK | PowerManager.ON_AFTER_RELEASE, "ContentValues");
        wakeLock.acquire();
    }

    @SuppressLint("NewApi")
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        DebugLog.log("sssssssssssssssssss");
        scenseType = getIntent().getStringExtra("type");
    }

    public String getAccountId() {
        return SettingsStore.getInstance().getAccountId();
    }

    /**
     * Returns 5 when the stored user name equals either of two hard-coded names and 0 for everyone
     * else.
     */
    public int getAdministrators() {

        int adminstratos = 0;
        DebugLog.log("tttttttttttttttttt" + "  " + SettingsStore.getInstance().getUserName());
        if (SettingsStore.getInstance().getUserName().equals("13800000001") || SettingsStore.getInstance().getUserName().equals("13800000002")) {
            adminstratos = 5;
        }

        return adminstratos;

    }

    public String getNicknameToUnity() {

        return SettingsStore.getInstance().getNickname();

    }

    public String getUserAvatar() {

        String result;
        SportDataDao userData = new SportDataDao();

        result = userData.getUserField("imageUrl");
        // A null, empty or literal "null" field falls back to a fixed default avatar URL; any
        // other value is treated as a relative path appended to a fixed host, so "a/b.png" becomes
        // that host followed by "a/b.png".
        if (result == null || "".equals(result) || "null".equals(result)) {
            result = "https://rest.fitapp.example/avatar/default_avatar.png";
        } else {
            result = "https://ant.fitapp.example/" + result;
        }
        return result;
    }

    /**
     * 获得用户性别
     */
    public String getSex() {

        String result = "";
        SportDataDao userData = new SportDataDao();
        Object[] userRows = userData.getUserRow();
        // Column 8 of the user row holds the sex: "1" gives "1", any other non-empty value other
        // than "null" gives "0", and a missing row or empty value gives "1".
        if (userRows != null && userRows.length > 2 && !"null".equals(userRows[8].toString()) && userRows[8].toString().length() > 0) {
            if (userRows[8].toString().equals("1")) {
                result = "1";
            } else {
                result = "0";
            }
        } else {
            result = "1";
        }
        return result;
    }

    /**
     * 生成传给 Unity 的初始化参数(JSON)
     */
    public String getInitInfo() {

        DebugLog.log("sssssssssssssssssss1111111");
        JSONObject jobj = new JSONObject();
        try {
            jobj.put("version", "0");
            jobj.put("nickName", SettingsStore.getInstance().getNickname());//用户昵称
            jobj.put("imageUrl", getUserAvatar());//用户头像地址
            jobj.put("sex", getSex());
            Object[] userRows = new SportDataDao().getUserRow();
            // When the user row or province field is missing, empty or "null", province and city are
            // both sent as empty strings.
            if (userRows == null || userRows[13].toString().equals("null") || userRows[13].toString().length() <= 0) {
                jobj.put("province", "");
                jobj.put("city", "");
            } else {
                jobj.put("province", userRows[13].toString());
                jobj.put("city", userRows[14].toString());
            }
            jobj.put("accountId", SettingsStore.getInstance().getAccountId());//账号ID
            jobj.put("admin", getAdministrators());//特权
            jobj.put("platform", "android");
            jobj.put("source", "D");
            jobj.put("brand", DeviceInfo.getBrand());//品牌
            jobj.put("model", DeviceInfo.getModel());//设备型号
            jobj.put("maxLevel", "0");
            jobj.put("resistance", "0");
            jobj.put("lali", "0");
            jobj.put("heart", "0");//心率值
            jobj.put("turn", "0");//转数
            jobj.put("difficulty", 0);
            // The lap count is turned into a string by concatenation, so 5 becomes "5".
            jobj.put("circleCnt", "" + SettingsStore.getInstance().getSceneCircle());//设置的跑圈数
            // If scenseType is null, JSONObject.put removes the key, so the output has no
            // scenseType entry.
            jobj.put("scenseType", scenseType);
            jobj.put("deviceName", 0);
        } catch (JSONException e) {
            // On failure the method still returns whatever was put before the exception.
            e.printStackTrace();
        }
        DebugLog.log("sssssssssssssssssss  33333  " + jobj.toString());

        return jobj.toString();

    }

    public String getSceneType() {
        return scenseType;
    }

    public String getDeviceInfo() {
        JSONObject jobj = new JSONObject();
        try {
            jobj.put("brand", DeviceInfo.getBrand());//品牌
            jobj.put("model", DeviceInfo.getModel());//型号
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return jobj.toString();
    }

    @Override
    public void onBackPressed() {
        // onBackPressed runs on the UI thread, so runOnUiThread executes quit immediately, before
        // super.onBackPressed.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mUnityPlayer.quit();
            }
        });
        super.onBackPressed();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Guards against a pause arriving before onResume has set the lock.
        if (wakeLock != null)
            wakeLock.release();
    }
}
