package com.android.dk.simple.last;

import com.android.dk.simple.activity.BLEBicycleFor3DActivity;

import app.database.SettingsStore;

/**
 * 3D scene of types 28/29 for a small device other than the hula hoop: BLEBicycleFor3DActivity's
 * screen and protocol, connected to the device the "deviceType" extra names.
 */
public class SmallSportDevice3DActivity extends BLEBicycleFor3DActivity {

    @Override
    protected String smallDeviceAddress() {
        String device = getIntent().getStringExtra("deviceType");
        SettingsStore settings = SettingsStore.getInstance();
        if ("rope".equals(device)) return settings.getRopeBLEAdress();
        if ("jianfulun".equals(device)) return settings.getJianfulunBLEAdress();
        if ("bengchuang".equals(device)) return settings.getBengchuangBLEAdress();
        if ("lashenqi".equals(device)) return settings.getLashenqiBLEAdress();
        if ("shuaizhiji".equals(device)) return settings.getShuaizhijiBLEAdress();
        if ("huaxueji".equals(device)) return settings.getHuaxuejiBLEAdress();
        if ("niuyaopan".equals(device)) return settings.getNiuyaopanBLEAdress();
        return super.smallDeviceAddress();
    }
}
