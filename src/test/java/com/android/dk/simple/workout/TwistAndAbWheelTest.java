/*
 * Tests the waist-twist disc and ab wheel screens against fake "88" machines. Each test binds a
 * machine through a fresh `ConsoleRig` and opens the screen from its sport page's button intent.
 * `openConnected` waits until both the fake and the screen report a connection. Start writes the
 * goal command with a check byte that is the sum of the four bytes before it, and state frames 1,
 * 2 and 3 start, update and end the workout. An ended workout is uploaded to the rig's account, or
 * kept as a pending upload when the server is gone.
 */
package com.android.dk.simple.workout;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import com.android.dk.simple.R;
import com.android.dk.simple.activity.JianfulunBleActivity;
import com.android.dk.simple.activity.NiuyaopanBleActivity;
import com.android.dk.simple.fragment.SportJianfulunFragment;
import com.android.dk.simple.fragment.SportNiuyapanFragment;

import app.database.SettingsStore;

import device.FakeDevice;
import device.Frames;

import notification.NotificationHelper;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * NiuyaopanBleActivity (waist-twist disc) and JianfulunBleActivity (ab wheel, the same "88"
 * machine): the start button sends the goal, the machine starts and ends the workout itself, the
 * screen shows its count, rate, time and kcal, and the ended workout goes to saveSportData
 * through BicycleUploader (kept for a retry without network). No result page follows here.
 */
@RunWith(RobolectricTestRunner.class)
public class TwistAndAbWheelTest {
    /**
     * Separate addresses for the disc and the wheel, so each screen connects only to the machine
     * bound for it.
     */
    private static final String DISC = "AA:BB:CC:DD:EE:51";
    private static final String WHEEL = "AA:BB:CC:DD:EE:52";
    /**
     * Built anew before each test and stopped after it; stopping it early also cuts the server
     * off.
     */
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
     * Binds the disc as the scan does and stores its address for the disc screen.
     */
    private FakeDevice disc() {
        rig.bind("niuyaopan", "ZY-NYP-0001", DISC);
        SettingsStore.getInstance().setNiuyaopanBLEAdress(DISC);
        return FakeDevice.machine("ZY-NYP-0001", DISC);
    }

    /**
     * `JianfulunBleActivity` passes through here too, so it is a `NiuyaopanBleActivity`. The wait
     * needs the fake to be notifying and the screen's flag to be set, because either can come
     * first.
     */
    private static <T extends NiuyaopanBleActivity> T openConnected(Intent intent, FakeDevice machine) throws Exception {
        T screen = ConsoleRig.open(intent);
        ConsoleRig.waitFor(() -> machine.notifying() && screen.bicycleConnected);
        assertTrue(screen.bicycleConnected);
        return screen;
    }

    /**
     * Record values arrive as strings, so they are parsed before comparing with a tolerance.
     */
    private static double number(JSONObject record, String key) throws Exception {
        return Double.parseDouble(record.getString(key));
    }

    @Test
    public void aCountWorkoutRunsAsTheDiscReportsItAndIsSaved() throws Exception {
        FakeDevice disc = disc();
        // A count setting of 3 shows as a goal of 30 turns.
        SettingsStore.getInstance().setNiuyaopanCount(3);
        SettingsStore.getInstance().setFloatBallStatus(true);
        Intent intent = ConsoleRig.pageIntent(SportNiuyapanFragment.class, R.id.ib1);
        assertEquals("count", intent.getStringExtra("type"));
        NiuyaopanBleActivity screen = openConnected(intent, disc);
        assertEquals(screen.getString(R.string.peda_count), ConsoleRig.text(screen, R.id.goalTypeLabel));
        assertEquals("30", ConsoleRig.text(screen, R.id.goalValueText));

        // Start: the goal of 30 turns with its check byte (04 + 00 + 1E + 01).
        ConsoleRig.tap(screen, R.id.action);
        // 30 turns is 0x1E, and the check byte is 04+00+1E+01=0x23.
        assertEquals("88 04 09 04 00 1E 01 23 55", disc.lastWritten());
        // A state-1 frame starts the workout, and the button turns to pause.
        disc.notify(Frames.data88(0, 0, 0, 0, 30, 4, 1));
        ConsoleRig.settle();
        assertEquals(screen.getString(R.string.niuyaopan_action_pause), ConsoleRig.text(screen, R.id.action));
        // The float window follows the float window setting.
        assertTrue(NotificationHelper.getInstance().showing);

        // At count 12 the screen pads 40 rpm to "040" and shows calories 25 as 2.5Kcal. The goal
        // counts down: 30−12=18.
        disc.notify(Frames.data88(12, 40, 20, 25, 30, 4, 2));
        ConsoleRig.settle();
        assertEquals("12" + screen.getString(R.string.activity_count_unit), ConsoleRig.text(screen, R.id.paceText));
        assertEquals("040", ConsoleRig.text(screen, R.id.rpmText));
        assertEquals("00:20", ConsoleRig.text(screen, R.id.time));
        assertEquals("2.5Kcal", ConsoleRig.text(screen, R.id.calorieText));
        assertEquals("18", ConsoleRig.text(screen, R.id.goalValueText));

        // The disc's sound switch: shown when it reports one, and the tap turns it off.
        disc.notify(Frames.sound88(1));
        ConsoleRig.settle();
        assertTrue(ConsoleRig.shown(screen, R.id.soundTextView));
        ConsoleRig.tap(screen, R.id.soundTextView);
        // Tapping the sound switch writes this command to the disc.
        assertEquals("15 55 04 55", disc.lastWritten());

        // The disc ends the workout at its goal: 31 reported, 30 kept.
        disc.notify(Frames.data88(31, 40, 46, 58, 30, 4, 3));
        // State 3 ends the workout; the 31 reported turns are capped at the goal of 30 in the
        // record.
        ConsoleRig.waitFor(() -> rig.account.records.length() == 1);

        JSONObject record = rig.lastRecord();
        assertEquals(rig.account.accountId, record.getString("accountId"));
        assertEquals("13", record.getString("deviceType"));
        assertEquals("30", record.getString("sumCircle"));
        assertEquals("20", record.getString("sumDuration"));
        assertEquals(2.5, number(record, "sumCalorie"), 1e-6);
        assertTrue(record.getString("startTime").compareTo(record.getString("endTime")) <= 0);
        assertEquals(screen.getString(R.string.niuyaopan_action_start), ConsoleRig.text(screen, R.id.action));
        assertEquals("30", ConsoleRig.text(screen, R.id.goalValueText));
        assertFalse(NotificationHelper.getInstance().showing);
        // The workout's end also writes this command to the disc, while the screen stays open with
        // the goal reset to 30.
        assertTrue(disc.written().contains("88 05 06 01 01 55"));
        assertFalse(screen.isFinishing());
        // The upload went through, so nothing is left waiting for a retry.
        assertTrue(ConsoleRig.pendingUploads().isEmpty());
    }

    @Test
    public void theAbWheelRunsATimeWorkoutOnItsOwnAddressAndType() throws Exception {
        rig.bind("jianfulun", "ZY-JFL-0001", WHEEL);
        SettingsStore.getInstance().setJianfulunBLEAdress(WHEEL);
        // A time setting of 2 is a two-minute goal, shown as 02:00.
        SettingsStore.getInstance().setJianfulunTime(2);
        FakeDevice wheel = FakeDevice.machine("ZY-JFL-0001", WHEEL);
        Intent intent = ConsoleRig.pageIntent(SportJianfulunFragment.class, R.id.btn_start_sport_time);
        assertEquals(JianfulunBleActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals("time", intent.getStringExtra("type"));
        JianfulunBleActivity screen = openConnected(intent, wheel);
        assertEquals(screen.getString(R.string.jianfulun), ConsoleRig.text(screen, R.id.actiontitle));
        assertEquals("02:00", ConsoleRig.text(screen, R.id.goalValueText));

        // Two minutes, the check byte 02 + 00 + 02 + 01.
        ConsoleRig.tap(screen, R.id.action);
        // Two minutes is 02, and the check byte is 02+00+02+01=05.
        assertEquals("88 04 09 02 00 02 01 05 55", wheel.lastWritten());
        wheel.notify(Frames.data88(0, 0, 0, 0, 2, 2, 1));
        // After 60 s of the 120 s goal, both the remaining time and the elapsed time read 01:00,
        // and calories 41 show as 4.1Kcal.
        wheel.notify(Frames.data88(35, 30, 60, 41, 2, 2, 2));
        ConsoleRig.settle();
        assertEquals("01:00", ConsoleRig.text(screen, R.id.goalValueText));
        assertEquals("01:00", ConsoleRig.text(screen, R.id.time));
        assertEquals("4.1Kcal", ConsoleRig.text(screen, R.id.calorieText));

        wheel.notify(Frames.data88(70, 30, 120, 82, 2, 2, 3));
        ConsoleRig.waitFor(() -> rig.account.records.length() == 1);
        JSONObject record = rig.lastRecord();
        // The ab wheel's records carry device type 11, where the disc's carry 13.
        assertEquals("11", record.getString("deviceType"));
        assertEquals("35", record.getString("sumCircle"));
        assertEquals("120", record.getString("sumDuration"));
        assertEquals(4.1, number(record, "sumCalorie"), 1e-6);
    }

    @Test
    public void aFrameFailingItsCheckInterruptsTheWorkout() throws Exception {
        FakeDevice disc = disc();
        NiuyaopanBleActivity screen = openConnected(ConsoleRig.pageIntent(SportNiuyapanFragment.class, R.id.ib3), disc);
        ConsoleRig.tap(screen, R.id.action);
        byte[] frame = Frames.data88(8, 20, 10, 6, 0, 1, 2);
        // Bumping one byte makes the frame fail its check, so the screen shows the data-anomaly
        // dialog, and confirming it closes the screen.
        frame[18]++;
        disc.notify(frame);
        ConsoleRig.settle();

        assertEquals(screen.getString(R.string.data_anomaly), ConsoleRig.dialogMessage());
        ConsoleRig.confirmLatestDialog();
        assertTrue(screen.isFinishing());
    }

    @Test
    public void aDiscOutOfReachIsNotStarted() throws Exception {
        // The fake refuses connections, so the screen never connects. Start only shows the
        // not-connected toast and writes nothing.
        FakeDevice disc = disc().refuseConnections();
        NiuyaopanBleActivity screen = ConsoleRig.open(ConsoleRig.pageIntent(SportNiuyapanFragment.class, R.id.ib2));
        ConsoleRig.settle();
        ConsoleRig.tap(screen, R.id.action);
        assertEquals(screen.getString(R.string.shebeiweilianjie), ConsoleRig.latestToast());
        assertTrue(disc.written().isEmpty());
        assertFalse(screen.bicycleConnected);
    }

    @Test
    public void aWorkoutEndedWithoutNetworkIsKeptForRetry() throws Exception {
        FakeDevice disc = disc();
        NiuyaopanBleActivity screen = openConnected(ConsoleRig.pageIntent(SportNiuyapanFragment.class, R.id.ib3), disc);
        ConsoleRig.tap(screen, R.id.action);
        disc.notify(Frames.data88(0, 0, 0, 0, 0, 1, 1));
        disc.notify(Frames.data88(25, 50, 30, 20, 0, 1, 2));
        // Stopping the rig before the end frame takes the server away, so the upload fails and the
        // workout stays as a pending upload with its data as JSON.
        rig.stop();
        disc.notify(Frames.data88(25, 50, 30, 20, 0, 1, 3));
        ConsoleRig.waitFor(() -> !ConsoleRig.pendingUploads().isEmpty());

        assertEquals(1, ConsoleRig.pendingUploads().size());
        JSONObject kept = new JSONObject(ConsoleRig.pendingUploads().get(0).getData_cache());
        assertEquals("13", kept.getString("deviceType"));
        assertEquals("25", kept.getString("sumCircle"));
        assertEquals("30", kept.getString("sumDuration"));
        assertEquals(0, rig.account.records.length());
    }
}
