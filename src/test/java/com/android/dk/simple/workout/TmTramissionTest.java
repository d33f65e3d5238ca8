/*
 * Drives the transmission-bike console against a fake BLE machine under Robolectric. Each test
 * binds the machine, stores its address and type in SettingsStore, and opens the screen with its
 * deviceType extra. It then waits for a live link, feeds status frames and checks the machine
 * writes, the widgets and the records in the inherited account. The bike ride goes from the first
 * clear through resistance and live values to upload, and the elliptical ride covers a too-short
 * stop and a dropped link.
 */
package com.android.dk.simple.workout;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import com.android.dk.simple.R;
import com.android.dk.simple.activity.TMTramissionBleActivity;

import app.database.SettingsStore;

import device.FakeDevice;
import device.Frames;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/**
 * The 2D console of the "TM" and "ele-zy" transmission bikes and ellipticals
 * (TMTramissionBleActivity), opened as the bike and elliptical pages open it (extra deviceType).
 * "A5 55 AA 5A" clears the machine, "A5 50 RR 5A" sets the resistance, and each frame carries
 * cadence, resistance, the turn count and the heart rate; distance is 4.3 m a turn.
 */
@RunWith(RobolectricTestRunner.class)
public class TmTramissionTest extends LastConsoleSupport {
    private static final String CLEAR = "A5 55 AA 5A";

    private static TMTramissionBleActivity open(String deviceType, FakeDevice machine) throws Exception {
        TMTramissionBleActivity screen = Robolectric.buildActivity(TMTramissionBleActivity.class,
                new Intent().putExtra("deviceType", deviceType)).setup().get();
        // Both conditions are needed before any tap: the fake must be notifying and the screen's
        // private bicycleConnected flag, read by reflection, must be set, because a screen without
        // a link refuses to start.
        waitFor(() -> machine.notifying() && (Boolean) field(screen, "bicycleConnected"));
        return screen;
    }

    @Test
    public void aTmBikeRideShowsTheTurnsLevelAndSpeedAndIsUploaded() throws Exception {
        String mac = "AA:BB:CC:DD:EE:71";
        // The bind and both settings keys match the bike type the screen is opened for; the
        // elliptical test uses the elliptical keys instead.
        bound("ble-bike-TM", "TMBLE-S0071", mac);
        SettingsStore.getInstance().setBleAdress(mac);
        SettingsStore.getInstance().setBikeBLEType("ble-bike-TM");
        FakeDevice bike = FakeDevice.machine("TMBLE-S0071", mac);
        TMTramissionBleActivity screen = open("bike", bike);

        tap(screen, R.id.toggle_button);
        assertEquals(CLEAR, bike.written().get(0));
        assertEquals(screen.getString(R.string.pause), text(screen, R.id.toggle_button));
        // The machine still reports the last ride's count: the screen clears it again.
        bike.notify(Frames.tm(50, 3, 500, 2, 80));
        settle();
        // Two clears in all: the one from the start tap and the one answering the leftover 500
        // turns, which add nothing to the distance.
        assertEquals(2, count(bike, CLEAR));
        assertEquals("0.00km", text(screen, R.id.distance));

        tap(screen, R.id.increase_button);
        assertTrue(wrote(bike, "A5 50 01 5A"));
        bike.notify(Frames.tm(60, 1, 0, 2, 80));
        // The clock is zero-padded mm:ss, so comparing the strings orders them like times; this
        // waits in real time until at least 8 s have run.
        waitReal(() -> text(screen, R.id.time).compareTo("00:08") >= 0, 12);
        // Worked through: 24 × 4.3 = 103.2 m, shown 0.10km; 0.1032 km × 15 = 1.548 kcal, shown 1;
        // 60 × 4.3 = 258 m a minute, 15.48 km/h, shown 15.5.
        bike.notify(Frames.tm(60, 1, 24, 2, 85));
        settle();
        assertEquals("060", text(screen, R.id.cadence));  // three digits
        assertEquals("15.5", text(screen, R.id.speed));      // 60 turns a minute × 4.3 m
        assertEquals("1", text(screen, R.id.level));
        assertEquals("0.10km", text(screen, R.id.distance)); // 24 × 4.3 m
        assertEquals("1kcal", text(screen, R.id.calory));    // 15 kcal a km
        assertEquals("85", text(screen, R.id.heart_rate));

        tap(screen, R.id.toggle_button);
        waitFor(() -> account.records.length() > 0);

        assertEquals(CLEAR, bike.lastWritten());
        JSONObject record = account.records.getJSONObject(0);
        assertEquals("2", record.getString("deviceType"));
        assertEquals("0.10", record.getString("sumMileage"));
        assertEquals("1", record.getString("sumCalorie"));
        assertEquals("24", record.getString("sumCircle"));
        // Only a lower bound is checked, since the clock ran on real seconds.
        assertTrue(Integer.parseInt(record.getString("sumDuration")) >= 8);
        assertEquals(screen.getString(R.string.start), text(screen, R.id.toggle_button));
        assertEquals("00:00", text(screen, R.id.time));
    }

    @Test
    public void anEllipticalWithoutALinkCannotStartAndAShortOrDroppedRideIsNotKept() throws Exception {
        String mac = "AA:BB:CC:DD:EE:72";
        bound("ellipticalb-ble-TM", "TMBLE-E0072", mac);
        SettingsStore.getInstance().setEllipticableBleAdress(mac);
        SettingsStore.getInstance().setEllipticableBleType("ellipticalb-ble-TM");
        FakeDevice elliptical = FakeDevice.machine("TMBLE-E0072", mac);
        TMTramissionBleActivity screen = open("ellipticalb", elliptical);

        // 2 s and 6 turns: too short a ride, with its hint.
        tap(screen, R.id.toggle_button);
        elliptical.notify(Frames.tm(40, 2, 0, 1, 0));
        waitReal(() -> text(screen, R.id.time).equals("00:02"), 5);
        // 6 × 4.3 = 25.8 m, shown 0.03km; a heart rate of 0 shows "-".
        elliptical.notify(Frames.tm(40, 2, 6, 1, 0));
        settle();
        assertEquals("0.03km", text(screen, R.id.distance));
        assertEquals("-", text(screen, R.id.heart_rate));
        screen.findViewById(R.id.toggle_button).performClick();
        settle();
        assertEquals(screen.getString(R.string.mileageenough), ShadowToast.getTextOfLatestToast());
        assertEquals(0, account.records.length());

        // A ride the link drops ends at once, and a dropped machine cannot start.
        tap(screen, R.id.toggle_button);
        elliptical.notify(Frames.tm(40, 2, 0, 1, 0));
        settle();
        // The drop ends a running ride: sportState goes back to 0 and the button to Start, and
        // nothing is uploaded.
        elliptical.disconnect();
        settle();
        assertEquals(screen.getString(R.string.disconnected), text(screen, R.id.connectinfo));
        assertEquals(screen.getString(R.string.start), text(screen, R.id.toggle_button));
        assertEquals(0, intField(screen, "sportState"));
        tap(screen, R.id.toggle_button);
        // A start tap on the dropped link only shows the no_device toast, and the screen stays
        // open with no record.
        assertEquals(screen.getString(R.string.no_device), ShadowToast.getTextOfLatestToast());
        assertFalse(screen.isFinishing());
        settle();
        assertEquals(0, account.records.length());
    }
}
