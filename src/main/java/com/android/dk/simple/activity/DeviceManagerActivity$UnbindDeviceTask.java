package com.android.dk.simple.activity;

import android.view.View;

import com.android.dk.simple.bean.UserDeviceBean;

import app.database.SettingsStore;
import app.net.ApiClient;
import app.net.ApiUrls;
import app.util.DebugLog;

import org.json.JSONObject;

/**
 * Sends the unbind request for one device and, when the reply is accepted, posts
 * UnbindResultHandler to the UI thread.
 */
class DeviceManagerActivity$UnbindDeviceTask implements Runnable
{

    final DeviceManagerActivity activity;
    final UserDeviceBean ub;
    final View view;

    DeviceManagerActivity$UnbindDeviceTask(DeviceManagerActivity activity, UserDeviceBean ub, View view) {
        this.activity = activity;
        this.ub = ub;
        this.view = view;
    }

    @Override
    public void run() {
        try {
            JSONObject param = new JSONObject();
            param.put("accountId", SettingsStore.getInstance().getAccountId());
            param.put("deviceId", ub.getDeviceId());
            param.put("type", ub.getType());
            String res = ApiClient.putJson(ApiUrls.USER_API_BASE + "userdevice/unbindDeviceForBLE", param);
            DebugLog.log("%%%%% " + res);
            // Replies of two characters or fewer, such as "{}", are ignored. Removal also runs on
            // a failed reply whose message is the server's "not bound" text or empty; an absent
            // message reads as empty.
            if (res != null && res.length() > 2) {
                if (new JSONObject(res).optBoolean("success") || (!new JSONObject(res).optBoolean("success") && new JSONObject(res).optString("message").equals("当前用户未绑定蓝牙设备")) || ((!new JSONObject(res).optBoolean("success") && new JSONObject(res).optString("message").equals("")))) {
                    Runnable runnable = new DeviceManagerActivity$UnbindDeviceTask$UnbindResultHandler(this);
                    activity.runOnUiThread(runnable);
                }
            }
        } catch (Exception e) {
            // Any failure is only printed: the row stays and no toast is shown.
            e.printStackTrace();
        }
    }
}
