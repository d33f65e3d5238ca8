/*
 * Runs the two 88-protocol treadmill screens against a fake machine. Each test binds and stores
 * the treadmill address, opens a screen with a mode extra and waits for its handshake to reach
 * step 2. It then starts the run, feeds status frames and checks the display and the uploaded
 * record. The screen writes the start and stop frames, but a run ends on a frame reporting state
 * 4, and a state-1 frame from the machine starts it too. Also covered are a too-short run, an
 * error frame, a machine that never answers and a dropped link.
 */
package com.android.dk.simple.workout;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.widget.SeekBar;

import com.android.dk.simple.R;
import com.android.dk.simple.last.TreadmillMapActivity;
import com.android.dk.simple.last.TreadmillProActivity;

import app.database.SettingsStore;

import device.FakeDevice;
import device.Frames;

import java.time.Duration;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * The electric treadmill consoles on the "88" protocol. TreadmillMapActivity is the treadmill
 * page's TreadmillBaseActivity (extra mode 1 free, 2 time, 3 kcal, 4 distance); TreadmillProActivity
 * is its twin, opened the same way. The treadmill reports its run state (1 start, 3 running, 4
 * stopped), workout mode and target in each status frame; the screens upload through
 * BicycleUploader (saveSportData).
 */
@RunWith(RobolectricTestRunner.class)
public class TreadmillMapAndProTest extends LastConsoleSupport {
    private static final String MAC = "AA:BB:CC:DD:EE:51";
    /**
     * A start tap writes START and a stop tap writes STOP; both screens write the same pair.
     */
    private static final String START = "88 05 08 01 00 01 02 55";
    private static final String STOP = "88 05 08 01 00 04 05 55";

    /**
     * Each test calls this before opening a screen, so the bound device and the stored treadmill
     * address are in place when the screen starts.
     */
    private FakeDevice treadmill() throws Exception {
        bound("mec-treadmill-ble", "Sport04-0051", MAC);
        SettingsStore.getInstance().setTreadmillBleAdress(MAC);
        return FakeDevice.machine("Sport04-0051", MAC);
    }

    private static TreadmillMapActivity openMap(int mode) {
        return Robolectric.buildActivity(TreadmillMapActivity.class, new Intent().putExtra("mode", mode)).setup().get();
    }

    @Test
    public void aTimedRunTakesItsGoalFromTheDialogRunsAndIsUploaded() throws Exception {
        FakeDevice treadmill = treadmill();
        TreadmillMapActivity screen = openMap(2);
        // A time mode with no goal chosen yet shows 30 min.
        assertEquals(screen.getString(R.string.mode_time) + "30 min", text(screen, R.id.goal));

        // The goal dialog: 8 steps of 5 minutes.
        tap(screen, R.id.iv_target);
        Dialog goal = ShadowDialog.getLatestDialog();
        ((SeekBar) goal.findViewById(R.id.seekBar)).setProgress(8);
        assertEquals("40min", ((android.widget.TextView) goal.findViewById(R.id.tv_setting_value)).getText().toString());
        goal.findViewById(R.id.tv_confirm).performClick();
        // The confirmed 40 minutes lead the stored target string, and the goal label follows it.
        assertEquals("40#1#50", SettingsStore.getInstance().getSportTarget());
        assertEquals(screen.getString(R.string.mode_time) + "40 min", text(screen, R.id.goal));

        // The handshake writes the "88 03 ..." frame; a start before step 2 only toasts, as the
        // silent-treadmill test shows.
        waitFor(() -> intField(screen, "handshakeStep") == 2);
        assertTrue(wrote(treadmill, "88 03 08 01 00 01 01 55"));
        tap(screen, R.id.btn_start);
        assertEquals(START, treadmill.lastWritten());
        // Three idle seconds let the countdown run out, after which the button offers End.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertEquals(screen.getString(R.string.bicycle_end), text(screen, R.id.btn_start));

        // 6.0 km/h, 300 steps, 2:00 of a 40 minute run, 0.20 km, 15 kcal, level 3.
        treadmill.notify(Frames.treadmill88(60, 300, 120, 20, 15, 110, 3, 2, 3, 40));
        settle();
        // A time goal counts down: 40:00 less the 2:00 already run shows 38:00.
        assertEquals("38:00", text(screen, R.id.time));
        assertEquals("300", text(screen, R.id.tv_circle));
        assertEquals("0.20", text(screen, R.id.distance_val));
        assertEquals("15.0", text(screen, R.id.kcal));
        assertEquals("6.0", text(screen, R.id.speed_val));
        assertEquals("3", text(screen, R.id.level));

        // Stop asks the treadmill, which ends the run with state 4.
        tap(screen, R.id.btn_start);
        assertEquals(STOP, treadmill.lastWritten());
        // The test sends this state-4 frame after the stop write and only then waits for the
        // upload.
        treadmill.notify(Frames.treadmill88(0, 300, 120, 20, 15, 0, 3, 2, 4, 40));
        waitFor(() -> account.records.length() > 0);

        assertEquals(1, account.records.length());
        JSONObject record = account.records.getJSONObject(0);
        assertEquals("3", record.getString("deviceType"));
        assertEquals("00", record.getString("modelId"));
        assertEquals("0.20", record.getString("sumMileage"));
        assertEquals("15.0", record.getString("sumCalorie"));
        assertEquals("300", record.getString("sumCircle"));
        assertEquals("120", record.getString("sumDuration"));
        // Averages from the run: 0.20 km × 3600 / 120 s = 6.0 km/h, and 300 steps / 120 s × 60 =
        // 150 a minute.
        assertEquals("6.0", record.getString("avgSpeed"));
        assertEquals("150", record.getString("avgCadence"));
        assertEquals(screen.getString(R.string.start), text(screen, R.id.btn_start));
        // After the upload the screen is back at Start with the distance cleared, and it stays
        // open.
        assertEquals("0.0", text(screen, R.id.distance_val));
        assertFalse(screen.isFinishing());
    }

    @Test
    public void aDistanceRunCountsDownTooShortARunIsNotKeptAndAnErrorStopsTheScreen() throws Exception {
        FakeDevice treadmill = treadmill();
        TreadmillMapActivity screen = openMap(4);
        assertEquals(screen.getString(R.string.mode_distance) + "1 km", text(screen, R.id.goal));
        waitFor(() -> intField(screen, "handshakeStep") == 2);

        // A start on the treadmill itself (state 1) starts the screen's countdown too.
        treadmill.notify(Frames.treadmill88(10, 0, 0, 0, 0, 0, 1, 4, 1, 5));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertEquals(screen.getString(R.string.bicycle_end), text(screen, R.id.btn_start));
        treadmill.notify(Frames.treadmill88(30, 8, 3, 5, 1, 0, 1, 4, 3, 5));
        settle();
        // The frame's target 5 replaces the 1 km default: 5 half kilometres make 2.5 km.
        assertEquals(screen.getString(R.string.mode_distance) + "2.5 km", text(screen, R.id.goal));
        assertEquals("2.45", text(screen, R.id.distance_val));   // 2.5 km less 0.05 km

        // Stopping at 0.05 km is too short: a diatance_low toast, the button back at Start and no
        // record.
        treadmill.notify(Frames.treadmill88(0, 8, 3, 5, 1, 0, 1, 4, 4, 5));
        settle();
        assertEquals(screen.getString(R.string.diatance_low), ShadowToast.getTextOfLatestToast());
        assertEquals(screen.getString(R.string.start), text(screen, R.id.btn_start));
        settle();
        assertEquals(0, account.records.length());

        // This error frame opens a dialog whose message ends in 5, and confirming that dialog
        // closes the screen.
        treadmill.notify("88 0E 06 05 00 55");
        settle();
        assertEquals(screen.getString(R.string.treadmill_error) + "5", latestDialogMessage());
        confirmLatestDialog();
        assertTrue(screen.isFinishing());
    }

    @Test
    public void aTreadmillThatNeverAnswersEndsInTheHandshakeDialog() throws Exception {
        FakeDevice silent = treadmill().answering(false);
        TreadmillMapActivity screen = openMap(1);
        waitFor(silent::notifying);
        // 180 polls of 250 ms without a valid reply.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(50));
        assertEquals(screen.getString(R.string.device_parameters_error) + "0", latestDialogMessage());
        tap(screen, R.id.btn_start);
        // Without a finished handshake a start tap only shows the mode_bicycle_click_fast toast.
        assertEquals(screen.getString(R.string.mode_bicycle_click_fast), ShadowToast.getTextOfLatestToast());
        confirmLatestDialog();
        assertTrue(screen.isFinishing());
    }

    @Test
    public void aRunTheLinkDropsEndsWithTheDisconnectDialogAndIsUploaded() throws Exception {
        FakeDevice treadmill = treadmill();
        TreadmillMapActivity screen = openMap(1);
        waitFor(() -> intField(screen, "handshakeStep") == 2);
        tap(screen, R.id.btn_start);
        // This frame carries no target; in free mode the clock counts up, so 300 s shows as 05:00.
        treadmill.notify(Frames.treadmill88(80, 400, 300, 66, 30, 0, 2, 1, 3));
        settle();
        assertEquals("05:00", text(screen, R.id.time));

        // The drop ends the run without any state-4 frame: the disconnect dialog opens, and the
        // run so far, 0.66 km over 300 s, is uploaded.
        treadmill.disconnect();
        waitFor(() -> account.records.length() > 0);

        assertEquals(screen.getString(R.string.device_ble_disconnect), latestDialogMessage());
        assertEquals("0.66", account.records.getJSONObject(0).getString("sumMileage"));
        assertEquals("300", account.records.getJSONObject(0).getString("sumDuration"));
        assertEquals(screen.getString(R.string.start), text(screen, R.id.btn_start));
    }

    @Test
    public void theProTwinCountsAnOddDistanceGoalDownByHalfKilometresAndUploads() throws Exception {
        FakeDevice treadmill = treadmill();
        TreadmillProActivity screen = Robolectric.buildActivity(TreadmillProActivity.class,
                new Intent().putExtra("mode", 4)).setup().get();
        assertEquals(screen.getString(R.string.target) + "1 km", text(screen, R.id.tv_target_text));
        // The twin keeps its handshake in protocolState, which reaches 2 just as handshakeStep
        // does.
        waitFor(() -> intField(screen, "protocolState") == 2);

        tap(screen, R.id.tv_start_stop);
        assertEquals(START, treadmill.lastWritten());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        // A 2.5 km goal (target 5 half kilometres), 0.20 km run: 2.30 km left.
        treadmill.notify(Frames.treadmill88(60, 300, 120, 20, 15, 110, 3, 4, 3, 5));
        settle();
        assertEquals(screen.getString(R.string.target) + "2.5 km", text(screen, R.id.tv_target_text));
        assertEquals("2.30", text(screen, R.id.tv_distance));
        assertEquals("15.0", text(screen, R.id.tv_calories));
        // On this screen tv_energy shows the step count.
        assertEquals("300", text(screen, R.id.tv_energy));
        // The clock counts up on a distance goal, so 120 s shows as 02:00.
        assertEquals("02:00", text(screen, R.id.time));

        tap(screen, R.id.tv_start_stop);
        assertEquals(STOP, treadmill.lastWritten());
        treadmill.notify(Frames.treadmill88(0, 300, 120, 20, 15, 0, 3, 4, 4, 5));
        waitFor(() -> account.records.length() > 0);

        JSONObject record = account.records.getJSONObject(0);
        assertEquals("3", record.getString("deviceType"));
        assertEquals("0.20", record.getString("sumMileage"));
        assertEquals("120", record.getString("sumDuration"));
        assertEquals("300", record.getString("sumCircle"));
    }
}
