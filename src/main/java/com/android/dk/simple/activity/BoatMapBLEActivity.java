package com.android.dk.simple.activity;

import android.content.Intent;

import app.city.WebJsBridge;
import app.database.SettingsStore;
import app.util.AppUtils;
import app.util.DebugLog;

/**
 * Map ride for plain BLE ("smart") bikes, treadmills, boats and steppers (extras "deviveId" 2/3/4/6,
 * "productId", "Tramission" ""). Page, timer and upload are BoatMapTMBLEActivity's; what differs is
 * the device: it is cleared with "15 55 03 55", sends 20-byte frames (rate bytes 2-3, count 6-9,
 * machine code 10, heart 11, perimeter 14-15) and has no resistance, so the page gets the
 * WebJsBridge without the gear calls.
 */
public class BoatMapBLEActivity extends BoatMapTMBLEActivity {

    {
        clearData = "15 55 03 55";
    }

    @Override
    protected Object jsBridge() {
        return new WebJsBridge(this);
    }

    @Override
    protected String deviceAddress(String deviveId) {
        if (deviveId.equals("3")) {
            return SettingsStore.getInstance().getTreadmillBleAdress();
        } else if (deviveId.equals("4")) {
            return SettingsStore.getInstance().getBoatBleAdress();
        } else if (deviveId.equals("6")) {
            return SettingsStore.getInstance().getStepperBleAdress();
        }
        return super.deviceAddress(deviveId);
    }

    /**
     * Metres per count: machine codes 10, 11 and 15 report it in bytes 14-15 (whole and
     * hundredths), code 3 is 4.45, others 4.3.
     */
    @Override
    protected void dataProcess(Intent intent) {
        String data = intent.getStringExtra("com.ant.bluetooth.bicycle.EXTRA_DATA");
        DebugLog.log("smart frame " + data);
        if (data == null) return;
        String[] b = data.trim().split(" ");
        if (b.length < 20) return;
        int rpm = Integer.parseInt(b[2] + b[3], 16);
        int code = Integer.parseInt(b[10], 16);
        double perimeter = code == 3 ? 4.45 : 4.3;
        if (code == 10 || code == 11 || code == 15) {
            double reported = Integer.parseInt(b[14], 16) + Integer.parseInt(b[15], 16) / 100.0;
            if (reported > 0) perimeter = reported;
        }
        String speed = df.format(Math.min(rpm * 60 * perimeter / 1000, 60));
        sumCircle = Long.parseLong(b[6] + b[7] + b[8] + b[9], 16);
        double km = sumCircle * perimeter / 1000;
        kcal = AppUtils.oneDecimalFormat.format(km * 15);
        distance = AppUtils.twoDecimalFormat.format(km);
        if (!mHeartConnected) {
            heart = Integer.parseInt(b[11], 16);
        }
        webview.loadUrl("javascript:obtainDataByBLE(" + "'" + speed + "," + sumCircle + "," + kcal + "," + distance + "," + rpm + "," + heart + ",0')");
    }
}
