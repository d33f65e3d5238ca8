package com.android.dk.simple.activity;

import com.android.dk.simple.R;

import app.database.SettingsStore;

/**
 * Ab-wheel workout (SportJianfulunFragment, extra "type" count/time/free). The ab wheel speaks the
 * twist disc's "88" protocol, so everything but its stored address, count and minutes, its title
 * and its upload type ("11") is NiuyaopanBleActivity's.
 */
public class JianfulunBleActivity extends NiuyaopanBleActivity {

    @Override
    protected String getDeviceAddress() {
        return SettingsStore.getInstance().getJianfulunBLEAdress();
    }

    @Override
    protected int getStoredCount() {
        return SettingsStore.getInstance().getJianfulunCount();
    }

    @Override
    protected int getStoredMinutes() {
        return SettingsStore.getInstance().getJianfulunTime();
    }

    @Override
    protected int getTitleRes() {
        return R.string.jianfulun;
    }

    @Override
    protected String getEquipType() {
        return "11";
    }
}
