package com.android.dk.simple.last;

import android.content.Intent;
import android.os.Bundle;

import com.android.dk.simple.R;
import com.android.dk.simple.ble.BLEDeviceScanActivity;

import app.database.SportDataDao;
import app.util.DebugLog;
import app.util.HexFormatter;

/**
 * 2D console for "Sport0*" and "Knob-S*" transmission modules on a bike, boat, treadmill or
 * elliptical (extra "deviceType"). Screen, session and upload are HeartBleActivity's; the module
 * speaks the knob "88" protocol of SaishiKnobActivity instead of the heart module's "8A" one:
 * handshake mode 3 with its own reply check, the parameter request "88 03 08 TT 01 id TT 55" (TT 01
 * bike, 02 treadmill, 03 boat, 04 elliptical), live "88 04" frames laid out per module family, an
 * end action from the module, start "88 0B 08 05 00 01 06 55" and stop "88 05 06 01 01 55".
 */
public class SportTramissionBleActivity extends HeartBleActivity {

    public SportTramissionBleActivity() {
        this.stopCommand = "88 05 06 01 01 55";
        this.startCommand = "88 0B 08 05 00 01 06 55";
        this.deviceMode = 3;
    }

    @Override
    protected void onCreate(final Bundle bundle) {
        super.onCreate(bundle);
        // The uploaded device name and the share text name the module, not the heart module.
        final String title = this.getString(this.isModule(BLEDeviceScanActivity.knobS1Prefix) ? R.string.res_sport_title : R.string.bluetooth_sport);
        this.equipLabelText = this.equipLabelText.replace(this.appName, title);
        this.appName = title;
    }

    @Override
    protected String requestFrame(final int state) {
        if (state == 0)
            return "88 01 0B " + HexFormatter.toHex(this.seedY) + " " + HexFormatter.toHex(this.seedZ) + " " + HexFormatter.toHex(this.seedA) + " " + HexFormatter.toHex(this.seedB) + " " + HexFormatter.toHex(this.seedC) + " " + HexFormatter.toHex(this.deviceMode) + " " + HexFormatter.toHex(this.checksum) + " 55";
        final String kind = this.deviceKind.equals("bike") ? "01" : this.deviceKind.equals("treadmill") ? "02" : this.deviceKind.equals("boat") ? "03" : "04";
        return "88 03 08 " + kind + " 01 " + HexFormatter.toHex(this.commandSeq) + " " + kind + " 55";
    }

    /**
     * Handles the module's frames, then lets the parent refresh the floating window (no "88"
     * frame matches its own branches). Live frames before start are dropped, as in the parent.
     */
    @Override
    protected void parseReceivedData(final Intent intent) {
        final String data = intent.getStringExtra("com.ant.bluetooth.bicycle.EXTRA_DATA");
        if (data == null) {
            return;
        }
        final String[] p = data.trim().split(" ");
        if (this.protocolState == 0 && data.startsWith("88 01") && p.length > 9) {
            // Mode 3 reply: bytes 3..7 derived from the seeds, byte 8 the id, byte 9 a check.
            final int e1 = ((this.seedY + this.seedZ) / 5 + this.seedA) % 256;
            final int e2 = ((this.seedZ + this.seedA) / 2 + this.seedC) % 256;
            final int e3 = ((this.seedA + this.seedA) / 7 + this.seedY) % 256;
            final int e4 = ((this.seedC + this.seedB) / 3 + this.seedB) % 256;
            final int e5 = ((this.seedY + this.seedC) * 2 + this.seedC) % 256;
            if (hex(p[8]) == this.commandSeq && hex(p[3]) == e1 && hex(p[4]) == e2 && hex(p[5]) == e3 && hex(p[6]) == e4 && hex(p[7]) == e5
                    && hex(p[9]) == ((e1 + e2) / 7 + e1 / e2 + e3 * 5 + (e2 + e4) % 3 + (e4 + e5) % 37) % 256)
                this.protocolState = 1;
            else
                DebugLog.log("+++++88 handshake check failed");
        } else if (this.protocolState == 1 && data.startsWith("88 03") && p.length > 8) {
            // Perimeter (m per count) and kcal per km, each a whole byte plus a hundredths byte.
            if (hex(p[8]) == this.commandSeq && p.length >= hex(p[2])) {
                this.perCircleRadius = hex(p[3]) + hex(p[4]) / 100.0;
                this.perCircleKcal = hex(p[5]) + hex(p[6]) / 100.0;
                this.protocolState = 2;
            }
        } else if (this.protocolState == 2 && data.startsWith("88 64") && p.length > 4) {
            // Sport0 summary frame: byte 4 is the action, 4 = the module ended the workout.
            if (hex(p[3]) == this.commandSeq && hex(p[4]) == 4 && this.sportStarted) {
                this.finishSportSession();
                return;
            }
        } else if (this.protocolState == 2 && data.startsWith("88 04") && p.length > 18 && p.length >= hex(p[2])
                && (hex(p[3]) + hex(p[11]) + hex(p[6])) % 7 + (hex(p[4]) + hex(p[9])) % 3 + (hex(p[3]) + 136) % 19 == hex(p[18])) {
            // Sport0: id 14, action 16, cadence byte 5, heart 12. Knobs: id 10, action 17,
            // cadence bytes 5-6 and no heart rate.
            final boolean sport0 = this.isModule(BLEDeviceScanActivity.sport0Prefix);
            if (hex(p[sport0 ? 14 : 10]) != this.commandSeq) {
                return;
            }
            if (hex(p[sport0 ? 16 : 17]) == 4) {
                if (this.sportStarted)
                    this.finishSportSession();
                return;
            }
            if (!this.sportStarted) {
                return;
            }
            this.totalCount = hex(p[3] + p[4]);
            this.cadence = sport0 ? hex(p[5]) : hex(p[5] + p[6]);
            this.heartRate = sport0 ? hex(p[12]) : 0;
            this.showLiveData("" + (this.maxHeartLimit > 0 ? this.heartRate * 100 / this.maxHeartLimit : 0));
        }
        super.parseReceivedData(intent);
    }

    // Whether the bound device of this kind has a name with this prefix.
    private boolean isModule(final String prefix) {
        final String type = this.deviceKind.equals("bike") ? "ble" : this.deviceKind.equals("boat") ? "boat-ble" : this.deviceKind.equals("treadmill") ? "mec-treadmill-ble" : "ellipticalb-ble";
        return new SportDataDao().isDeviceNameStartingWith(type, prefix);
    }

    private static int hex(final String s) {
        return Integer.parseInt(s, 16);
    }
}
