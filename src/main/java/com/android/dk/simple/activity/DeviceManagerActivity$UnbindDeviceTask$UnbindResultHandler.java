package com.android.dk.simple.activity;

import com.android.dk.simple.R;

import app.database.SettingsStore;
import app.util.AppUtils;
import app.util.DebugLog;

/**
 * Runs on the UI thread after an accepted unbind. It deletes the local record, removes the row,
 * clears the stored address for that device type and shows a toast.
 */
class DeviceManagerActivity$UnbindDeviceTask$UnbindResultHandler implements Runnable
{

    final DeviceManagerActivity$UnbindDeviceTask unbindDeviceTask;

    DeviceManagerActivity$UnbindDeviceTask$UnbindResultHandler(DeviceManagerActivity$UnbindDeviceTask unbindDeviceTask)
    {
        this.unbindDeviceTask = unbindDeviceTask;
    }

    @Override
    public void run() {
        unbindDeviceTask.activity.dataManager.deleteUserDevice(unbindDeviceTask.ub.getDeviceId(),
                unbindDeviceTask.ub.getType());
        // The tag is the maps key set in onResume, so the right row is found even after other rows
        // were removed.
        int position = (Integer) unbindDeviceTask.view.getTag();
        unbindDeviceTask.activity.layout.removeView(unbindDeviceTask.activity.maps.get(position));
        unbindDeviceTask.activity.maps.remove(Integer.valueOf(position));
        // Only index goes down here; count is not changed, so keys are never reused until onResume
        // rebuilds the list.
        unbindDeviceTask.activity.index--;
        DebugLog.log(position + "   191  ");
        // Same matching order as in onResume. Bike and elliptical types also clear their stored
        // type; an unmatched type leaves settings untouched.
        if (unbindDeviceTask.ub.getType().startsWith("ble")) {
            SettingsStore.getInstance()
                    .setBleAdress("");
            SettingsStore.getInstance()
                    .setBikeBLEType("");
        } else if (unbindDeviceTask.ub.getType().equals("mec-treadmill-ble")) {
            SettingsStore.getInstance().setTreadmillBleAdress("");
        } else if (unbindDeviceTask.ub.getType().equals("boat-ble")) {
            SettingsStore.getInstance().setBoatBleAdress("");
        } else if (unbindDeviceTask.ub.getType().equals("step-ble")) {
            SettingsStore.getInstance().setStepperBleAdress("");
        } else if (unbindDeviceTask.ub.getType().startsWith("ellipticalb-ble")) {
            SettingsStore.getInstance().setEllipticableBleAdress("");
            SettingsStore.getInstance().setEllipticableBleType("");
        } else if (unbindDeviceTask.ub.getType().equals("heart-ble")) {
            SettingsStore.getInstance().setHeartBleAdress("");
        } else if (unbindDeviceTask.ub.getType().equals("abdominal-ble")) {
            SettingsStore.getInstance().setAbdominalBLEAdress("");
        } else if (unbindDeviceTask.ub.getType().equals("rope-ble")) {
            SettingsStore.getInstance().setRopeBLEAdress("");
        } else if (unbindDeviceTask.ub.getType().equals("hula-ble")) {
            SettingsStore.getInstance().setHulaBLEAdress("");
        } else if (unbindDeviceTask.ub.getType().equals("boxing")) {
            SettingsStore.getInstance().setBoxingBLEAdress("");
        } else if (unbindDeviceTask.ub.getType().equals("jianfulun")) {
            SettingsStore.getInstance().setJianfulunBLEAdress("");
        } else if (unbindDeviceTask.ub.getType().equals("shuaizhiji")) {
            SettingsStore.getInstance().setShuaizhijiBLEAdress("");
        } else if (unbindDeviceTask.ub.getType().equals("huaxueji")) {
            SettingsStore.getInstance().setHuaxuejiBLEAdress("");
        } else if (unbindDeviceTask.ub.getType().equals("lahsneqi")) {
            SettingsStore.getInstance().setLashenqiBLEAdress("");
        } else if (unbindDeviceTask.ub.getType().equals("bengchuang")) {
            SettingsStore.getInstance().setBengchuangBLEAdress("");
        } else if (unbindDeviceTask.ub.getType().equals("niuyaopan")) {
            SettingsStore.getInstance().setNiuyaopanBLEAdress("");
        }
        AppUtils.showToastThrottled(unbindDeviceTask.activity.getResources().getString(R.string.unBindSuccess));

    }
}
