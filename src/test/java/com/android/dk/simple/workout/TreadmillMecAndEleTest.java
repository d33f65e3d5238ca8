/*
 * Tests the mechanical and the electric treadmill screen through ConsoleRig, on real time. A rig
 * is made before each test and stopped after it; it binds the fake treadmill and keeps uploads in
 * its account. The mechanical screen is reached through the treadmill page's start button and the
 * electric one by an explicit intent. Both connect, write the same start frame and work out speed,
 * distance and kcal from step frames. Tests move the clock by sending a frame every 200 ms until
 * the shown time matches. They check the upload, a too-short workout that is not saved, a machine
 * out of reach, and a dropped link that keeps the record in SettingsStore once the rig is stopped.
 */
package com.android.dk.simple.workout;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import com.android.dk.simple.R;
import com.android.dk.simple.activity.TreadmillEleBleActivity;
import com.android.dk.simple.activity.TreadmillMecBleActivity;
import com.android.dk.simple.fragment.SportTreadmillFragment;

import app.database.SettingsStore;

import device.FakeDevice;
import device.Frames;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * TreadmillMecBleActivity (a mechanical treadmill, the treadmill page's default screen) and
 * TreadmillEleBleActivity (an electric treadmill; no page starts it, so it is opened directly):
 * the user starts, the screen shows speed, distance, kcal and heart rate from the machine's
 * frames, and the stopped workout is uploaded (mechanical: the motion-data PUT, then the result
 * page; electric: saveSportData). These tests run on real seconds, as the screens' Timer does.
 */
@RunWith(RobolectricTestRunner.class)
public class TreadmillMecAndEleTest {
    private static final String MAC = "AA:BB:CC:DD:EE:91";
    private ConsoleRig rig;

    @Before
    public void start() throws Exception {
        rig = new ConsoleRig();
    }

    @After
    public void stop() {
        rig.stop();
    }

    /**
     * The mechanical and the electric machine are both bound under the mechanical treadmill type;
     * only the advertised name differs.
     */
    private FakeDevice treadmill(String name) {
        rig.bind("mec-treadmill-ble", name, MAC);
        SettingsStore.getInstance().setTreadmillBleAdress(MAC);
        return FakeDevice.machine(name, MAC);
    }

    private static TreadmillMecBleActivity openMec() throws Exception {
        // Checks that the page's start button leads to the mechanical screen before opening it, so
        // the test follows the page's own navigation.
        Intent intent = ConsoleRig.pageIntent(SportTreadmillFragment.class, R.id.start_btn);
        assertEquals(TreadmillMecBleActivity.class.getName(), intent.getComponent().getClassName());
        return ConsoleRig.open(intent);
    }

    /** Starts, then sends the frame until the screen's clock shows the seconds given. */
    private static void runUntil(TreadmillMecBleActivity screen, FakeDevice treadmill, String clock, byte[] frame) throws Exception {
        ConsoleRig.tap(screen, R.id.start_tv);
        // Starting writes "15 55 03 55" and turns the label to End.
        assertEquals("15 55 03 55", treadmill.lastWritten());
        assertEquals(screen.getString(R.string.boat_end), ConsoleRig.text(screen, R.id.start_tv));
        // The loop ends only when the clock text matches exactly, so frames keep arriving while
        // the screen's Timer ticks.
        while (!ConsoleRig.text(screen, R.id.time).equals(clock)) {
            treadmill.notify(frame);
            ConsoleRig.runFor(200);
        }
    }

    @Test
    public void aMechanicalTreadmillWorkoutIsUploadedAndOpensItsResult() throws Exception {
        FakeDevice treadmill = treadmill("Smart-0003");
        TreadmillMecBleActivity screen = openMec();
        ConsoleRig.waitFor(() -> treadmill.notifying() && screen.connected);

        // Type 10: the machine's stride 0.75 m and 60 kcal per km.
        runUntil(screen, treadmill, "00:06", Frames.smart(150, 30, 95, 10, 60, 0, 75, 0));
        // Type 10 worked through: 30 steps × 0.75 m = 22.5 m, shown 0.02; 150 a minute × 0.75 m =
        // 6.75 km/h, shown 6.7; 0.0225 km × 60 = 1.35 kcal, shown 1.
        assertEquals("6.7", ConsoleRig.text(screen, R.id.speed));
        assertEquals("0.02", ConsoleRig.text(screen, R.id.distance));
        assertEquals("1", ConsoleRig.text(screen, R.id.consum));
        assertEquals("95", ConsoleRig.text(screen, R.id.heat_rate_text));

        ConsoleRig.tap(screen, R.id.start_tv);
        ConsoleRig.waitFor(() -> rig.account.records.length() == 1 && screen.isFinishing());
        JSONObject record = rig.lastRecord();
        int seconds = record.getInt("sumDuration");
        // The workout ran on real seconds, so either 6 or 7 is accepted.
        assertTrue(seconds >= 6 && seconds <= 7);
        assertEquals("3", record.getString("equipType"));
        assertEquals(screen.getString(R.string.sport_treadmill), record.getString("deviceName"));
        assertEquals(30, record.getInt("motionCount"));
        // The average is steps over seconds times 60; for 6 s that is 30 / 6 × 60 = 300.
        assertEquals((int) (30f / seconds * 60), record.getInt("averageFrequency"));
        assertEquals(150, record.getInt("maxFrequency"));
        assertEquals(0.02, record.getDouble("sumMileage"), 1e-9);
        // sumCalorie uses the unrounded 0.0225 km while sumMileage holds the rounded 0.02;
        // averageSpeed is 0.02 km × 3600 over the seconds, 12 km/h for 6 s.
        assertEquals(0.0225 * 60, record.getDouble("sumCalorie"), 1e-9);
        assertEquals(0.02 * 3600 / seconds, record.getDouble("averageSpeed"), 1e-9);
        rig.assertResultPageOpened(screen);
    }

    @Test
    public void aTreadmillOutOfReachCannotStartAndAFewSecondsAreNotSaved() throws Exception {
        FakeDevice away = treadmill("Smart-0003").refuseConnections();
        TreadmillMecBleActivity screen = openMec();
        ConsoleRig.settle();
        // With the link refused, start shows sport_treadmill_tip, leaves the label at Start and
        // writes nothing to the machine.
        ConsoleRig.tap(screen, R.id.start_tv);
        ConsoleRig.settle();
        assertEquals(screen.getString(R.string.sport_treadmill_tip), ConsoleRig.latestToast());
        assertEquals(screen.getString(R.string.boat_start), ConsoleRig.text(screen, R.id.start_tv));
        assertTrue(away.written().isEmpty());
    }

    @Test
    public void aShortMechanicalWorkoutIsNotSaved() throws Exception {
        FakeDevice treadmill = treadmill("Smart-0003");
        TreadmillMecBleActivity screen = openMec();
        ConsoleRig.waitFor(() -> treadmill.notifying() && screen.connected);
        // Two seconds are too short: stopping resets the label and the clock, uploads nothing and
        // keeps the screen open.
        runUntil(screen, treadmill, "00:02", Frames.smart(200, 40, 0));

        ConsoleRig.tap(screen, R.id.start_tv);
        ConsoleRig.settle();
        assertEquals(screen.getString(R.string.boat_start), ConsoleRig.text(screen, R.id.start_tv));
        assertEquals("00:00", ConsoleRig.text(screen, R.id.time));
        assertEquals(0, rig.account.records.length());
        assertFalse(screen.isFinishing());
    }

    @Test
    public void aDroppedLinkEndsTheMechanicalWorkoutAndWithoutNetworkItIsKeptForRetry() throws Exception {
        FakeDevice treadmill = treadmill("Smart-0003");
        TreadmillMecBleActivity screen = openMec();
        ConsoleRig.waitFor(() -> treadmill.notifying() && screen.connected);
        // Type 0: 0.18 m a step, kcal from the speed each second.
        runUntil(screen, treadmill, "00:06", Frames.smart(200, 600, 0));
        // Type 0 worked through: 200 a minute × 0.18 m = 2.16 km/h, shown 2.1; 600 × 0.18 m = 108
        // m, shown 0.11.
        assertEquals("2.1", ConsoleRig.text(screen, R.id.speed));
        assertEquals("0.11", ConsoleRig.text(screen, R.id.distance));

        // The rig is stopped before the link drops; the dropped workout then closes the screen and
        // is kept in SettingsStore's detail sport data, not in the account.
        rig.stop();
        treadmill.disconnect();
        ConsoleRig.waitFor(() -> screen.isFinishing() && !SettingsStore.getInstance().getDetailSportData().isEmpty());
        assertEquals(screen.getString(R.string.bicycle_tip1), ConsoleRig.text(screen, R.id.statusText));
        JSONObject kept = new JSONObject(SettingsStore.getInstance().getDetailSportData());
        assertEquals("3", kept.getString("equipType"));
        assertEquals(600, kept.getInt("motionCount"));
        assertEquals(0.11, kept.getDouble("sumMileage"), 1e-9);
        // About 2.16 km/h × 70.3 kcal/h for the seconds counted.
        double kcal = kept.getDouble("sumCalorie");
        // 2.16 × 70.3 ≈ 151.9 kcal an hour, about 0.042 kcal a second: 0.25 for 6 s and 0.30 for 7
        // s, both inside the bounds.
        assertTrue(kcal > 0.2 && kcal < 0.35);
    }

    // ---- the electric treadmill ----

    private TreadmillEleBleActivity openEle(FakeDevice treadmill) throws Exception {
        // No page starts it; it reads the treadmill address the scan's bind stores.
        TreadmillEleBleActivity screen = ConsoleRig.open(new Intent(RuntimeEnvironment.getApplication(), TreadmillEleBleActivity.class));
        // Waits on the screen's public bicycleConnected flag as well as on the fake's notifying.
        ConsoleRig.waitFor(() -> treadmill.notifying() && screen.bicycleConnected);
        assertTrue(screen.bicycleConnected);
        return screen;
    }

    /** The 3-2-1 countdown ends with "GO", then the workout starts. */
    private static void countDown(TreadmillEleBleActivity screen) throws Exception {
        ConsoleRig.tap(screen, R.id.tv_earphone_close_run);
        // 3.7 s covers the three counts and the GO step; after it the overlay is hidden and Stop
        // replaces the start control.
        ConsoleRig.idleFor(3700);
        assertEquals(screen.getString(R.string.go), ConsoleRig.text(screen, R.id.countdown_text));
        assertFalse(ConsoleRig.shown(screen, R.id.countdown_overlay));
        assertTrue(ConsoleRig.shown(screen, R.id.btn_stop));
        assertFalse(ConsoleRig.shown(screen, R.id.tv_earphone_close_run));
    }

    @Test
    public void anElectricTreadmillWorkoutAfterTheCountdownIsSaved() throws Exception {
        FakeDevice treadmill = treadmill("Sport03-0001");
        TreadmillEleBleActivity screen = openEle(treadmill);
        countDown(screen);
        // The electric screen writes the same start frame as the mechanical one.
        assertEquals("15 55 03 55", treadmill.lastWritten());

        while (!ConsoleRig.text(screen, R.id.time).equals("00:08")) {
            treadmill.notify(Frames.smart(400, 560, 88));
            ConsoleRig.runFor(200);
        }
        // At 0.18 m a step, 400 a minute gives 4.32 km/h, shown 4.3, and 560 steps give 100.8 m,
        // shown 0.10.
        assertEquals("4.3", ConsoleRig.text(screen, R.id.velocity));
        assertEquals("0.10", ConsoleRig.text(screen, R.id.distance));
        assertEquals("88bpm", ConsoleRig.text(screen, R.id.heart_rate));
        // The level buttons only change the number on screen.
        int writes = treadmill.written().size();
        ConsoleRig.tap(screen, R.id.llAddSpeed);
        assertEquals("1", ConsoleRig.text(screen, R.id.level));
        assertEquals(writes, treadmill.written().size());

        // The kcal shown is read before stopping; the record's kcal must be at least this value.
        String kcal = ConsoleRig.text(screen, R.id.calorie).replace("kcal", "");
        ConsoleRig.tap(screen, R.id.btn_stop);
        ConsoleRig.waitFor(() -> rig.account.records.length() == 1);
        JSONObject record = rig.lastRecord();
        assertEquals("3", record.getString("deviceType"));
        assertEquals("0.10", record.getString("sumMileage"));
        assertEquals("560", record.getString("sumCircle"));
        int seconds = Integer.parseInt(record.getString("sumDuration"));
        assertTrue(seconds >= 8 && seconds <= 9);
        // For 8 s: 0.10 × 3600 / 8 = 45.0 km/h and 560 / 8 × 60 = 4200 a minute.
        assertEquals(String.format(java.util.Locale.US, "%.1f", 0.10 * 3600 / seconds), record.getString("avgSpeed"));
        assertEquals(String.valueOf((int) (560f / seconds * 60)), record.getString("avgCadence"));
        assertTrue(Integer.parseInt(record.getString("sumCalorie")) >= Integer.parseInt(kcal));
        // After the upload the start control is back, and the clock and kcal read zero.
        assertTrue(ConsoleRig.shown(screen, R.id.tv_earphone_close_run));
        assertEquals("00:00", ConsoleRig.text(screen, R.id.time));
        assertEquals("0kcal", ConsoleRig.text(screen, R.id.calorie));
    }

    @Test
    public void aShortElectricWorkoutIsNotSavedAndAnUnreachableOneCannotStart() throws Exception {
        FakeDevice treadmill = treadmill("Sport03-0001");
        TreadmillEleBleActivity screen = openEle(treadmill);
        countDown(screen);
        while (!ConsoleRig.text(screen, R.id.time).equals("00:02")) {
            treadmill.notify(Frames.smart(400, 300, 0));
            ConsoleRig.runFor(200);
        }
        ConsoleRig.tap(screen, R.id.btn_stop);
        ConsoleRig.settle();
        assertEquals(screen.getString(R.string.diatance_low), ConsoleRig.latestToast());
        assertEquals(0, rig.account.records.length());
        // The short stop neither uploads nor queues an upload for later.
        assertTrue(ConsoleRig.pendingUploads().isEmpty());

        treadmill.disconnect();
        ConsoleRig.settle();
        // A drop with no workout running shows bicycle_tip1 in the status line.
        assertEquals(screen.getString(R.string.bicycle_tip1), ConsoleRig.text(screen, R.id.status));
        treadmill.refuseConnections();
        // With connections refused, start shows sport_treadmill_tip and the countdown never
        // appears.
        ConsoleRig.tap(screen, R.id.tv_earphone_close_run);
        ConsoleRig.settle();
        assertEquals(screen.getString(R.string.sport_treadmill_tip), ConsoleRig.latestToast());
        assertFalse(ConsoleRig.shown(screen, R.id.countdown_overlay));
    }
}
