/*
 * Robolectric tests of two stepper screens, and the name bound with the stepper decides which one
 * the same page button opens. "Smart-0004" opens StepperBleActivity, "SMART-0004" opens
 * StepperLastBleActivity, as openConnected and openSmart assert. stepper() binds the device and
 * stores its address before a test opens a screen, and start only builds the rig. The screens
 * count on real time, so the tests advance with runFor and longer waitFor calls. Durations are
 * checked as ranges, such as 7 to 8 seconds, and derived values are recomputed from the duration
 * the record reports.
 */
package com.android.dk.simple.workout;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import com.android.dk.simple.R;
import com.android.dk.simple.activity.StepperBleActivity;
import com.android.dk.simple.activity.StepperLastBleActivity;
import com.android.dk.simple.fragment.SportStepperFragment;

import app.database.SettingsStore;

import device.FakeDevice;
import device.Frames;

import java.text.SimpleDateFormat;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * StepperBleActivity (a stepper over GATT, the screen's own clock counting while steps come)
 * and StepperLastBleActivity (a "SMART" stepper read from its advertisements): the user starts,
 * the screen shows steps, rate, speed, distance and kcal from the machine's values, and the
 * stopped workout is uploaded (GATT: the motion-data PUT, then the result page; SMART:
 * saveSportData). These tests run on real seconds, as the screens' java.util.Timer does.
 */
@RunWith(RobolectricTestRunner.class)
public class StepperTest {
    private static final String MAC = "AA:BB:CC:DD:EE:81";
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
     * The binding and the stored stepper address must both be in place before the screen opens, so
     * each test calls this first.
     */
    private FakeDevice stepper(String name) {
        rig.bind("step-ble", name, MAC);
        SettingsStore.getInstance().setStepperBleAdress(MAC);
        return FakeDevice.machine(name, MAC);
    }

    private StepperBleActivity openConnected(FakeDevice stepper) throws Exception {
        Intent intent = ConsoleRig.pageIntent(SportStepperFragment.class, R.id.iv_auto_cancel);
        assertEquals(StepperBleActivity.class.getName(), intent.getComponent().getClassName());
        StepperBleActivity screen = ConsoleRig.open(intent);
        // Waits for the stepper to be subscribed and for the screen's bicycleConnected flag before
        // any tap.
        ConsoleRig.waitFor(() -> stepper.notifying() && screen.bicycleConnected);
        assertTrue(screen.bicycleConnected);
        return screen;
    }

    /** Starts, then steps at 100 a minute until the screen's clock shows the seconds given. */
    private static void stepUntil(StepperBleActivity screen, FakeDevice stepper, String clock, int lastSteps) throws Exception {
        // The start tap writes "15 55 03 55" and relabels the button as counting.
        ConsoleRig.tap(screen, R.id.start);
        assertEquals("15 55 03 55", stepper.lastWritten());
        assertEquals(screen.getString(R.string.counting), ConsoleRig.text(screen, R.id.start));
        int steps = 0;
        while (!ConsoleRig.text(screen, R.id.time).equals(clock)) {
            // Two more steps every 200 ms, capped at lastSteps; the frame's 100 and 90 are what
            // the screen shows as pace and heart.
            steps = Math.min(steps + 2, lastSteps);
            stepper.notify(Frames.smart(100, steps, 90));
            ConsoleRig.runFor(200);
        }
        // One last frame at lastSteps makes the final count exact however many loop rounds the
        // clock needed.
        stepper.notify(Frames.smart(100, lastSteps, 90));
        ConsoleRig.settle();
    }

    @Test
    public void aGattWorkoutShowsTheStepsIsUploadedAndOpensItsResult() throws Exception {
        FakeDevice stepper = stepper("Smart-0004");
        StepperBleActivity screen = openConnected(stepper);
        stepUntil(screen, stepper, "00:07", 25);

        assertEquals("25", ConsoleRig.text(screen, R.id.steps));
        assertEquals("9.6", ConsoleRig.text(screen, R.id.speed));
        assertEquals("0.04", ConsoleRig.text(screen, R.id.distance));
        // The record's kcal is about 3.57, which shows here as 3.
        assertEquals("3", ConsoleRig.text(screen, R.id.calorie));
        assertEquals("100", ConsoleRig.text(screen, R.id.pace));
        assertEquals("90", ConsoleRig.text(screen, R.id.heart));

        ConsoleRig.tap(screen, R.id.start);
        ConsoleRig.waitFor(() -> rig.account.records.length() == 1 && screen.isFinishing());
        JSONObject record = rig.lastRecord();
        int seconds = record.getInt("sumDuration");
        // The screen's own timer runs on real seconds, so stopping just after "00:07" records 7 or
        // 8.
        assertTrue(seconds >= 7 && seconds <= 8);
        assertEquals("6", record.getString("equipType"));
        assertEquals(25, record.getInt("motionCount"));
        // The expected average follows the recorded duration: 25 steps in 7 s gives (int) 214.28 =
        // 214, in 8 s it gives 187.
        assertEquals((int) (25f / seconds * 60), record.getInt("averageFrequency"));
        assertEquals(100, record.getInt("maxFrequency"));
        assertEquals(0.04, record.getDouble("sumMileage"), 1e-9);
        // Expected as 25 / 7.0 ≈ 3.571 whatever the recorded duration.
        assertEquals(25 / 7.0, record.getDouble("sumCalorie"), 1e-9);
        // 0.04 km over 7 s expects 3600 × 0.04 / 7 ≈ 20.57.
        assertEquals(3600 * 0.04 / seconds, record.getDouble("averageSpeed"), 1e-9);
        assertEquals(90, record.getInt("maxHeart"));
        rig.assertResultPageOpened(screen);
    }

    @Test
    public void aStepperOutOfReachCannotStart() throws Exception {
        // refuseConnections keeps the screen from connecting, so the start tap must only raise the
        // conneting toast and write nothing.
        FakeDevice stepper = stepper("Smart-0004").refuseConnections();
        Intent intent = ConsoleRig.pageIntent(SportStepperFragment.class, R.id.iv_auto_cancel);
        StepperBleActivity screen = ConsoleRig.open(intent);
        ConsoleRig.settle();
        ConsoleRig.tap(screen, R.id.start);
        ConsoleRig.settle();
        assertEquals(screen.getString(R.string.conneting), ConsoleRig.latestToast());
        assertEquals(screen.getString(R.string.start), ConsoleRig.text(screen, R.id.start));
        assertTrue(stepper.written().isEmpty());
    }

    @Test
    public void aWorkoutOfAFewSecondsIsNotSaved() throws Exception {
        FakeDevice stepper = stepper("Smart-0004");
        StepperBleActivity screen = openConnected(stepper);
        stepUntil(screen, stepper, "00:02", 30);
        assertEquals("30", ConsoleRig.text(screen, R.id.steps));

        // Stopping at about 2 seconds clears the count back to 0 without an upload, and the screen
        // stays open.
        ConsoleRig.tap(screen, R.id.start);
        ConsoleRig.settle();
        assertEquals(screen.getString(R.string.start), ConsoleRig.text(screen, R.id.start));
        assertEquals("0", ConsoleRig.text(screen, R.id.steps));
        assertEquals(0, rig.account.records.length());
        assertFalse(screen.isFinishing());
    }

    @Test
    public void aDroppedLinkEndsTheWorkoutAndWithoutNetworkItIsKeptForRetry() throws Exception {
        FakeDevice stepper = stepper("Smart-0004");
        StepperBleActivity screen = openConnected(stepper);
        stepUntil(screen, stepper, "00:07", 22);

        // The rig is stopped before the link drops, and the test then expects the ended workout in
        // SettingsStore's detail sport data instead of the account's records.
        rig.stop();
        stepper.disconnect();
        ConsoleRig.waitFor(() -> screen.isFinishing() && !SettingsStore.getInstance().getDetailSportData().isEmpty());
        // The status text turns to unconneted once the link drops.
        assertEquals(screen.getString(R.string.unconneted), ConsoleRig.text(screen, R.id.status));
        JSONObject kept = new JSONObject(SettingsStore.getInstance().getDetailSportData());
        assertEquals("6", kept.getString("equipType"));
        assertEquals(22, kept.getInt("motionCount"));
        assertTrue(kept.getInt("sumDuration") >= 7);
    }

    // ---- the SMART stepper, read from its advertisements ----

    private StepperLastBleActivity openSmart(FakeDevice stepper) throws Exception {
        Intent intent = ConsoleRig.pageIntent(SportStepperFragment.class, R.id.iv_auto_cancel);
        assertEquals(StepperLastBleActivity.class.getName(), intent.getComponent().getClassName());
        StepperLastBleActivity screen = ConsoleRig.open(intent);
        stepper.startAdvertising(200);
        ConsoleRig.waitFor(() -> screen.deviceFound);
        assertTrue(screen.deviceFound);
        return screen;
    }

    private static long localMillis(String text) throws Exception {
        // The 'Z' is a quoted literal, so the text is read in the default time zone; the
        // comparisons with System.currentTimeMillis assume the record's times are written that
        // way.
        return new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'").parse(text).getTime();
    }

    @Test
    public void aSmartStepperWorkoutIsReadFromItsAdvertisementsAndSavedFromItsStart() throws Exception {
        // The advertisement's last argument 0x10 is the running value; switching it to 0x4F later
        // ends the workout.
        FakeDevice stepper = stepper("SMART-0004").scanRecord(Frames.smartAdvert(10, 60, 5, 0x10));
        long opened = System.currentTimeMillis();
        StepperLastBleActivity screen = openSmart(stepper);
        // Two seconds pass before the start, so a start time taken from when the screen opened
        // would fail the check on opened + 1000.
        ConsoleRig.runFor(2000);

        // Rounded down to the whole second, so a start time kept only to the second still passes
        // the ≥ check.
        long started = System.currentTimeMillis() / 1000 * 1000;
        ConsoleRig.tap(screen, R.id.fragment_main_dashboard_button_start);
        assertEquals(screen.getString(R.string.stop), ConsoleRig.text(screen, R.id.fragment_main_dashboard_button_start));
        ConsoleRig.waitFor(() -> ConsoleRig.text(screen, R.id.time).equals("00:03"), 6000);
        assertEquals("5", ConsoleRig.text(screen, R.id.live_num));
        // The rate 60 is shown padded to three digits.
        assertEquals("060", ConsoleRig.text(screen, R.id.live_rpm));
        assertEquals("0.01km", ConsoleRig.text(screen, R.id.live_mileage));

        stepper.scanRecord(Frames.smartAdvert(10, 60, 69, 0x10));
        ConsoleRig.waitFor(() -> ConsoleRig.text(screen, R.id.time).equals("00:09"), 9000);
        assertEquals("69", ConsoleRig.text(screen, R.id.live_num));
        assertEquals("0.11km", ConsoleRig.text(screen, R.id.live_mileage));
        assertEquals("9kcal", ConsoleRig.text(screen, R.id.live_calorie));

        // The stepper reports it stopped: the workout ends and is saved.
        stepper.scanRecord(Frames.smartAdvert(10, 60, 69, 0x4F));
        ConsoleRig.waitFor(() -> rig.account.records.length() == 1, 3000);
        JSONObject record = rig.lastRecord();
        // This screen saves through saveSportData, so the fields differ from the GATT record
        // (deviceType, sumCircle) and come back as strings.
        assertEquals("6", record.getString("deviceType"));
        assertEquals("0.11", record.getString("sumMileage"));
        assertEquals("9", record.getString("sumCalorie"));
        assertEquals("69", record.getString("sumCircle"));
        int seconds = Integer.parseInt(record.getString("sumDuration"));
        assertTrue(seconds >= 9 && seconds <= 10);
        // The workout starts when the user started it, not when the screen opened.
        assertTrue(localMillis(record.getString("startTime")) >= started);
        assertTrue(localMillis(record.getString("startTime")) > opened + 1000);
        // The end is at least 8 seconds after the start, matching the 9 to 10 second duration.
        assertTrue(localMillis(record.getString("endTime")) >= localMillis(record.getString("startTime")) + 8000);
        assertEquals(screen.getString(R.string.start), ConsoleRig.text(screen, R.id.fragment_main_dashboard_button_start));
        // After saving, the button reads start again and the count is back to 0.
        assertEquals("0", ConsoleRig.text(screen, R.id.live_num));
        stepper.stopAdvertising();
    }

    @Test
    public void aSmartStepperNotSeenCannotStartAndAFewSecondsAreNotSaved() throws Exception {
        FakeDevice stepper = stepper("SMART-0004").scanRecord(Frames.smartAdvert(10, 60, 5, 0x10));
        Intent intent = ConsoleRig.pageIntent(SportStepperFragment.class, R.id.iv_auto_cancel);
        StepperLastBleActivity screen = ConsoleRig.open(intent);
        ConsoleRig.tap(screen, R.id.fragment_main_dashboard_button_start);
        ConsoleRig.settle();
        // A start tap before any advertisement is seen gives the no_device_connected toast and
        // leaves the button as it was.
        assertEquals(screen.getString(R.string.no_device_connected), ConsoleRig.latestToast());
        assertEquals(screen.getString(R.string.start), ConsoleRig.text(screen, R.id.fragment_main_dashboard_button_start));

        stepper.startAdvertising(200);
        ConsoleRig.waitFor(() -> screen.deviceFound);
        ConsoleRig.tap(screen, R.id.fragment_main_dashboard_button_start);
        ConsoleRig.waitFor(() -> ConsoleRig.text(screen, R.id.time).equals("00:02"), 5000);
        // After "00:02" another 1.1 s runs, so the stop comes at about 3 seconds, still too short
        // to keep.
        ConsoleRig.runFor(1100);
        ConsoleRig.tap(screen, R.id.fragment_main_dashboard_button_start);
        ConsoleRig.settle();
        assertEquals(screen.getString(R.string.hint_time), ConsoleRig.latestToast());
        assertEquals(0, rig.account.records.length());
        // The short workout is neither uploaded nor queued for a later retry.
        assertTrue(ConsoleRig.pendingUploads().isEmpty());
        stepper.stopAdvertising();
    }
}
