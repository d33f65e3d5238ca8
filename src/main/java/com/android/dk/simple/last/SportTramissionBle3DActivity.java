package com.android.dk.simple.last;

import android.content.Intent;

import com.android.dk.simple.ble.BLEDeviceScanActivity;

import app.database.SettingsStore;
import app.database.SportDataDao;
import app.util.AppUtils;

/**
 * 3D scene for the "Sport0" / "Knob-S" modules (extras "type", and "deviceType" bike, boat,
 * treadmill, ellipticalb or rope): HeartBle3DActivity's screen and session, spoken in the
 * modules' "88" frames (Sport88Frames) instead of the heart module's "8A" ones.
 */
public class SportTramissionBle3DActivity extends HeartBle3DActivity {

    {
        frameHead = "88";
        // Resets the module's counters; sent on start and after a saved session.
        clearData = "88 0B 08 05 00 01 06 55";
    }

    private boolean sport0;

    @Override
    void selectDevice() {
        if ("rope".equals(deviceName)) {
            address = SettingsStore.getInstance().getRopeBLEAdress();
            deviceType = "rope-ble";
            uploadType = "9";
        } else {
            super.selectDevice();
        }
        sport0 = new SportDataDao().isDeviceNameStartingWith(deviceType, BLEDeviceScanActivity.sport0Prefix);
    }

    @Override
    String parametersCommand() {
        return Sport88Frames.parametersCommand(deviceName, BleVersion);
    }

    @Override
    public void dataProcess(Intent intent) {
        String data = intent.getStringExtra("com.ant.bluetooth.bicycle.EXTRA_DATA");
        if (data == null) return;
        String[] t = data.split(" ");
        if (BLEStatus == 0 && data.startsWith("88 01")) {
            if (Sport88Frames.handshakeReplyOk(t, enCode, BleVersion, random1, random2, random3, random4, random5)) {
                BLEStatus = 1;
            }
        } else if (BLEStatus == 1 && data.startsWith("88 03") && t.length > 8
                && Sport88Frames.at(t, 8) == BleVersion && t.length >= Sport88Frames.at(t, 2)) {
            PerCircleRadius = Sport88Frames.at(t, 3) + Sport88Frames.at(t, 4) / 100.0;
            PerKcal = Sport88Frames.at(t, 5) + Sport88Frames.at(t, 6) / 100.0;
            BLEStatus = 2;
        } else if (BLEStatus == 2 && data.startsWith("88 04") && Sport88Frames.liveFrameOk(t, sport0, BleVersion)) {
            // As in the parent, frames count only between startSport and endSport.
            if (!isStartCount) return;
            sumCircle = Sport88Frames.liveCount(t);
            rpm = Sport88Frames.liveCadence(t, sport0);
            double currentDistance = sumCircle * PerCircleRadius / 1000;
            distance = AppUtils.twoDecimalFormat.format(currentDistance);
            kcal = currentDistance * PerKcal;
            speed = df.format(rpm * 60 * PerCircleRadius / 1000);
            if (sport0) {
                currentHeart = Sport88Frames.liveHeart(t);
            }
            getData();
        }
    }
}
