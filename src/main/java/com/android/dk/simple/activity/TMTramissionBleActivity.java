package com.android.dk.simple.activity;

import android.content.Intent;

import app.database.SettingsStore;
import app.util.AppUtils;
import app.util.DebugLog;
import app.util.HexFormatter;

/**
 * 2D console for the "TM" and "ele-zy" transmission bikes and ellipticals (extra "deviceType" bike
 * or ellipticalb). Screen, address, session and upload are EllipticalbTramissionBleEleActivity's;
 * the device speaks the TM protocol of BoatMapTMBLEActivity and BLETM3DActivity: "A5 55 AA 5A"
 * clears the counters (start and stop), "A5 50 RR 5A" sets the resistance 1-100, and each frame
 * carries cadence (bytes 2-3), resistance (4-5), turn count (6-9), version (10) and heart (11).
 */
public class TMTramissionBleActivity extends EllipticalbTramissionBleEleActivity {

    static final String CLEAR = "A5 55 AA 5A";
    /** Metres per turn, as on the TM map and 3D screens. */
    static final double PER_TURN = 4.3;

    /** True from a clear until a frame reports a count below 100. */
    boolean clearing = false;
    long turnCount = 0;

    {
        startCommand = CLEAR;
        pauseCommand = CLEAR;
        stopCommand = CLEAR;
        // The resistance scale is fixed, so the "FD 5A" maximum is never asked for.
        maxLevel = 100;
        maxLevelKnown = true;
    }

    @Override
    protected String levelCommand(int level) {
        return "A5 50 " + HexFormatter.toHex(Math.max(level, 1)) + " 5A";
    }

    @Override
    protected double sessionCount() {
        return turnCount;
    }

    @Override
    public void sendCommand(String command) {
        if (CLEAR.equals(command)) {
            clearing = true;
        }
        super.sendCommand(command);
    }

    /**
     * Distance and calories follow the turn count (4.3 m a turn, 15 kcal a km). The speed field
     * stays 0, so the twin's per-second integration adds nothing to them.
     */
    @Override
    protected void dataProcess(Intent intent) {
        String data = intent.getStringExtra("com.ant.bluetooth.bicycle.EXTRA_DATA");
        DebugLog.log("TM frame " + data);
        if (data == null) return;
        String[] hexBytes = data.trim().split(" ");
        if (hexBytes.length < 12) return;
        long count = Long.parseLong(hexBytes[6] + hexBytes[7] + hexBytes[8] + hexBytes[9], 16);
        // The device may report the old count for a few frames after a clear; clear again.
        if (clearing) {
            if (count < 100) {
                clearing = false;
            } else {
                sendCommand(CLEAR);
                return;
            }
        }
        int rpm = Integer.parseInt(hexBytes[2] + hexBytes[3], 16);
        double kmh = Math.min(rpm * 60 * PER_TURN / 1000, 60);
        speedText = speedFormat.format(kmh);
        speedView.setText(speedText);
        rotateNeedle(kmh);
        cadence = "" + rpm;
        setCadence(cadence);
        level = Math.min(Integer.parseInt(hexBytes[4] + hexBytes[5], 16), maxLevel);
        setLevel("" + level);
        turnCount = count;
        distanceKm = count * PER_TURN / 1000;
        distanceText = AppUtils.twoDecimalFormat.format(distanceKm);
        setDistance(distanceText);
        calories = distanceKm * 15;
        calorieText = "" + (int) calories;
        setCalories(calorieText);
        SettingsStore.getInstance().setTMBikeVersion(Integer.parseInt(hexBytes[10], 16));
        if (!SettingsStore.getInstance().isShowHeartLevel() || !heartConnected) {
            heartRate = "" + Integer.parseInt(hexBytes[11], 16);
            setHeartRate(heartRate);
        }
    }
}
