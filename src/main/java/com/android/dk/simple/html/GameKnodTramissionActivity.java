package com.android.dk.simple.html;

import android.webkit.JavascriptInterface;

import org.json.JSONException;
import org.json.JSONObject;

import app.database.SettingsStore;
import app.util.DebugLog;

/**
 * Game centre for Knob-S / Sport0 transmission modules (extras "gameType", "deviveId" 2/3/4/7 and
 * "deviceTypeID" 100-103, 200, 300-303, 400-403). Device link, "88" protocol, session and upload
 * are SaishiKnobActivity's; what differs is the page: the game centre of GameHeartActivity with its
 * game calls (level start, saved game data) and its data fields.
 */
public class GameKnodTramissionActivity extends SaishiKnobActivity {

    String gameLevel;

    @Override
    protected String buildPageUrl() {
        return "https://apis.fitness.example/game/4987653/gameCenter/index.html?gameType=" + gameType
                + "&platformType=android&fromApp=FitApp&debug=false&deviceTypeID=" + deviceTypeIdRaw;
    }

    /**
     * The game page reads the avatar as "ImageUrl" and its own device type id.
     */
    @Override
    @JavascriptInterface
    public String JS_GetUserInfo(String version) {
        try {
            JSONObject userInfo = new JSONObject(super.JS_GetUserInfo(version));
            userInfo.put("ImageUrl", getUserAvatar());
            userInfo.put("deviceTypeID", deviceTypeIdRaw);
            return userInfo.toString();
        } catch (JSONException e) {
            e.printStackTrace();
            return "{}";
        }
    }

    @JavascriptInterface
    public void JS_StartGame(String level) {
        DebugLog.log("h555555 :JS_StartGame " + level);
        gameLevel = level;
        JS_StartGame();
    }

    /**
     * Game data is one JSON object of key/value pairs kept in SettingsStore.
     */
    @JavascriptInterface
    public String JS_GetGameData(String key) {
        try {
            return new JSONObject(SettingsStore.getInstance().getGameLastLevel()).optString(key);
        } catch (JSONException e) {
            e.printStackTrace();
            return null;
        }
    }

    @JavascriptInterface
    public void JS_SaveGameData(String key, String value) {
        try {
            String saved = SettingsStore.getInstance().getGameLastLevel();
            JSONObject json = saved.equals("") ? new JSONObject() : new JSONObject(saved);
            json.put(key, value);
            SettingsStore.getInstance().setGameLastLevel(json.toString());
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Live values in the game page's fields. The knob's status bytes fill resistance,
     * targetResistance, direction and keyboard.
     */
    @Override
    public void sendSportData() {
        try {
            final JSONObject json = new JSONObject();
            json.put("gameLevel", gameLevel);
            json.put("deviceTypeID", deviceTypeIdRaw);
            json.put("sumKcal", calorieText);
            json.put("sumCircle", revolutionCount);
            json.put("sumDistance", distanceText);
            json.put("sumTime", sportSeconds);
            json.put("speed", speedText);
            json.put("rpm", cadence);
            json.put("heart", heartRate);
            json.put("lali", "0");
            json.put("resistance", statusCode);
            json.put("targetResistance", extraTextB);
            json.put("direction", extraTextA);
            json.put("keyboard", sportStatusText);
            runOnUiThread(new Runnable() {
                public void run() {
                    webView.loadUrl("javascript:APP_SendBLEData('" + json + "')");
                }
            });
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}
