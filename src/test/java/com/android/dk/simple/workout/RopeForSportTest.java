/*
 * Robolectric tests that drive the sport rope screen against a FakeDevice rope bound through
 * ConsoleRig, and read back what the screen writes, shows and uploads. Each test runs in the same
 * order. The screen opens from the sport page's button and first sends a challenge, then the
 * parameter request in PARAMETERS_ASKED. A start tap writes the goal frame. Live and summary
 * frames fed through rope.notify then drive the screen. The test ends by checking the screen's
 * text, a dialog, a toast or the record the rig's account received.
 */
package com.android.dk.simple.workout;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import com.android.dk.simple.R;
import com.android.dk.simple.activity.RopeBleForSportActivity;
import com.android.dk.simple.fragment.SportRopeFragment;

import app.database.SettingsStore;

import device.FakeDevice;
import device.Frames;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * RopeBleForSportActivity (the "Sport01-" rope): the screen proves the rope genuine by its
 * challenge and parameter handshake, the start button sends the goal, the rope starts and ends
 * the workout, and the ended workout is uploaded and its result page opens.
 */
@RunWith(RobolectricTestRunner.class)
public class RopeForSportTest {
    private static final String MAC = "AA:BB:CC:DD:EE:71";
    /**
     * The exact parameter request the screen writes; the no-answer test shows it is written only
     * once the challenge is answered, so waiting for it means the handshake got that far.
     */
    private static final String PARAMETERS_ASKED = "88 03 08 05 00 01 05 55";
    private ConsoleRig rig;
    private FakeDevice rope;

    @Before
    public void start() throws Exception {
        // The binding and the stored rope address must exist before a test opens the screen; start
        // opens nothing, so each test picks its own page button.
        rig = new ConsoleRig();
        rig.bind("rope-ble", "Sport01-0006", MAC);
        SettingsStore.getInstance().setRopeBLEAdress(MAC);
        rope = FakeDevice.machine("Sport01-0006", MAC);
    }

    @After
    public void stop() {
        rig.stop();
    }

    /**
     * Builds the intent the sport page's button produces and asserts it routes to
     * RopeBleForSportActivity, so a routing change fails at this assertion rather than later in
     * the test.
     */
    private RopeBleForSportActivity open(int button) throws Exception {
        Intent intent = ConsoleRig.pageIntent(SportRopeFragment.class, button);
        assertEquals(RopeBleForSportActivity.class.getName(), intent.getComponent().getClassName());
        return ConsoleRig.open(intent);
    }

    /** A live "88 04" frame that ends the workout (state 4) for the reason the rope names in [15]. */
    private static byte[] ended(int count, int seconds, int reason) {
        // The state argument 4 marks the end; byte 15 is overwritten after the frame is built, so
        // ended(100, 52, 6) is a 100-jump end at 52 seconds with reason 6, and ended(12, 9, 0)
        // uses reason 0.
        byte[] frame = Frames.sport0Live(count, 0, seconds, 0, 0, 4);
        frame[15] = (byte) reason;
        return frame;
    }

    @Test
    public void aCountWorkoutAfterTheHandshakeIsUploadedAndOpensItsResult() throws Exception {
        // A setting of 2 shows as a 100-jump goal, 2 × 50.
        SettingsStore.getInstance().setRopeCount(2);
        RopeBleForSportActivity screen = open(R.id.iv_icon1);
        ConsoleRig.waitFor(() -> rope.written().contains(PARAMETERS_ASKED));
        // The first frame written must be the challenge, so the parameter request can only come
        // after it.
        assertTrue(rope.written().get(0).startsWith("88 01 0B "));
        assertEquals("100", ConsoleRig.text(screen, R.id.tv_rope_target));

        // 2 × 50 jumps: the setting itself in one byte, the check 06 + 02 + 01.
        ConsoleRig.settle();
        ConsoleRig.tap(screen, R.id.tv_start);
        assertEquals("88 0B 08 06 02 01 09 55", rope.lastWritten());
        rope.notify(Frames.sport0Live(0, 0, 0, 0, 0, 1));
        rope.notify(Frames.sport0Summary(2, 30, 55, 250));
        rope.notify(Frames.sport0Live(60, 120, 30, 0, 95, 2));
        ConsoleRig.settle();
        assertEquals("60", ConsoleRig.text(screen, R.id.tv_count));
        assertEquals("00:30", ConsoleRig.text(screen, R.id.time));
        assertEquals("95", ConsoleRig.text(screen, R.id.bpm));
        assertEquals("5.5", ConsoleRig.text(screen, R.id.kcal));
        // The goal counts down, 100 − 60 = 40, and the progress shows that same 40 as a percent of
        // 100.
        assertEquals("40", ConsoleRig.text(screen, R.id.tv_rope_target));
        assertEquals("40%", ConsoleRig.text(screen, R.id.tv_progress));

        rope.notify(Frames.sport0Live(98, 126, 50, 0, 97, 3));
        rope.notify(ended(100, 52, 6));
        // Both the upload and the screen closing follow the end frame, so the test waits for both
        // before reading the record.
        ConsoleRig.waitFor(() -> rig.account.records.length() == 1 && screen.isFinishing());

        JSONObject record = rig.lastRecord();
        assertEquals("9", record.getString("equipType"));
        assertEquals(100, record.getInt("motionCount"));
        // The duration is the 50 seconds of the last running frame, not the 52 the end frame
        // carries; the count is the end frame's 100.
        assertEquals(50, record.getInt("sumDuration"));
        // The average, 120, is the first running frame's rate, while the maximum takes the higher
        // 126.
        assertEquals(120, record.getInt("averageFrequency"));
        assertEquals(126, record.getInt("maxFrequency"));
        assertEquals(2.5, record.getDouble("sumMileage"), 1e-9);
        assertEquals(5.5, record.getDouble("sumCalorie"), 1e-9);
        rig.assertResultPageOpened(screen);
    }

    @Test
    public void theHandshakeStillRunsWhenTheServiceIsBoundAfterTheFirstPoll() throws Exception {
        RopeBleForSportActivity screen = open(R.id.iv_icon3);
        // Right after opening, the rope is subscribed but nothing is written yet, so the handshake
        // has not begun.
        assertTrue(rope.notifying());
        assertTrue(rope.written().isEmpty());
        // The first 200 ms poll finds no bound service.
        RopeBleForSportActivity.mBluetoothLeService = null;
        ConsoleRig.idleFor(250);
        RopeBleForSportActivity.mBluetoothLeService = FakeDevice.bikeService();

        ConsoleRig.waitFor(() -> rope.written().contains(PARAMETERS_ASKED));
        assertTrue(rope.written().contains(PARAMETERS_ASKED));
        ConsoleRig.settle();
        ConsoleRig.tap(screen, R.id.tv_start);
        // This page has no goal; the same check rule as the first test gives 01 + 00 + 01 = 02.
        assertEquals("88 0B 08 01 00 01 02 55", rope.lastWritten());
    }

    @Test
    public void aRopeThatNeverAnswersTheChallengeIsRefusedAfter36Seconds() throws Exception {
        rope.answering(false);
        RopeBleForSportActivity screen = open(R.id.iv_icon3);
        ConsoleRig.idleFor(30_000);
        // With no answer there is still no dialog at 30 s; the error shows by 37 s.
        assertEquals(null, ConsoleRig.latestDialog());
        ConsoleRig.idleFor(7_000);

        // The error dialog's message ends in "0", and confirming it closes the screen.
        assertEquals(screen.getString(R.string.device_parameters_error) + "0", ConsoleRig.dialogMessage());
        assertFalse(rope.written().contains(PARAMETERS_ASKED));
        ConsoleRig.confirmLatestDialog();
        assertTrue(screen.isFinishing());
    }

    @Test
    public void aRopeReportingAnotherKindIsRefused() throws Exception {
        // The parameter answer names kind 06 in [11] where a rope is 05.
        rope.answer("88 03", "88 03 0E 04 1E 0F 00 01 01 00 00 06 B4 55");
        RopeBleForSportActivity screen = open(R.id.iv_icon3);
        ConsoleRig.waitFor(() -> ConsoleRig.latestDialog() != null);

        // The mismatch message is the device_mis_match format filled with an empty string.
        assertEquals(String.format(screen.getString(R.string.device_mis_match), ""), ConsoleRig.dialogMessage());
        ConsoleRig.confirmLatestDialog();
        assertTrue(screen.isFinishing());
    }

    @Test
    public void tooFewJumpsAreNotSaved() throws Exception {
        RopeBleForSportActivity screen = open(R.id.iv_icon3);
        ConsoleRig.waitFor(() -> rope.written().contains(PARAMETERS_ASKED));
        ConsoleRig.settle();
        ConsoleRig.tap(screen, R.id.tv_start);
        rope.notify(Frames.sport0Live(0, 0, 0, 0, 0, 1));
        rope.notify(Frames.sport0Live(12, 90, 8, 0, 0, 2));
        ConsoleRig.settle();
        assertEquals("12", ConsoleRig.text(screen, R.id.tv_count));

        // The user stops; the rope reports the end.
        ConsoleRig.tap(screen, R.id.tv_start);
        // Tapping start again while running sends the stop frame; by the same check rule 01 + 00 +
        // 04 = 05.
        assertEquals("88 0B 08 01 00 04 05 55", rope.lastWritten());
        rope.notify(ended(12, 9, 0));
        ConsoleRig.settle();
        // 12 jumps end with the count_low toast and no upload, and the screen stays open with its
        // count back at 0.
        assertEquals(screen.getString(R.string.count_low), ConsoleRig.latestToast());
        assertEquals(0, rig.account.records.length());
        assertFalse(screen.isFinishing());
        assertEquals("0", ConsoleRig.text(screen, R.id.tv_count));
    }
}
