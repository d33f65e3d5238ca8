/*
 * Tests the treadmill program flow from the grid of programs to a finished run. `treadmill()`
 * binds a fake electric treadmill and stores its address, and `warmup()` builds the intent that
 * starts `TreadmillProgramActivity` with the warm-up program. Each run test waits until
 * `connectionStage` reaches 2 before it taps start. The fake then reports running frames, the test
 * waits for the speed and incline command the screen writes back, and a state-4 frame ends the
 * run. That ending frame leads to the uploaded record and the result dialog.
 */
package com.android.dk.simple.workout;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.android.dk.simple.R;
import com.android.dk.simple.bean.ProgramModeBean;
import com.android.dk.simple.last.ChoseProgramActivity;
import com.android.dk.simple.last.TreadmillProgramActivity;

import app.database.SettingsStore;

import device.FakeDevice;
import device.Frames;

import java.time.Duration;

import notification.NotificationHelper;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/**
 * The treadmill page's program_text opens ChoseProgramActivity; a program picked there runs in
 * TreadmillProgramActivity on the electric treadmill: the 30-minute default is cut in 20 segments,
 * and at each one the screen sends the program's speed and incline ("88 04 07 SPEED INCLINE SUM 55").
 */
@RunWith(RobolectricTestRunner.class)
public class TreadmillProgramTest extends LastConsoleSupport {
    /**
     * Address of the fake treadmill, kept apart from the other suites' machines so their bindings
     * don't mix.
     */
    private static final String MAC = "AA:BB:CC:DD:EE:61";
    /** The first program of the grid, "warm up". */
    private static final int[] WARMUP_SPEEDS = {20, 30, 30, 40, 50, 30, 40, 50, 50, 30, 40, 50, 40, 40, 40, 20, 30, 30, 50, 30};
    /**
     * Twenty levels, one for each segment, matched by index with `WARMUP_SPEEDS`. Segment i is
     * sent as speed `WARMUP_SPEEDS[i]` and incline `WARMUP_LEVELS[i]`, so a speed of 20 goes out
     * as 0x14 and reads as 2.0 km/h.
     */
    private static final int[] WARMUP_LEVELS = {1, 1, 2, 2, 2, 3, 3, 3, 2, 2, 1, 2, 2, 1, 1, 3, 3, 2, 2, 2};

    /**
     * Binds the machine as the scan would, then stores its address so the screen connects to this
     * fake. The name's prefix decides how the screen drives it: Sport04 gets speed and incline,
     * Sport03 gets speed only.
     */
    private FakeDevice treadmill(String name) throws Exception {
        bound("mec-treadmill-ble", name, MAC);
        SettingsStore.getInstance().setTreadmillBleAdress(MAC);
        return FakeDevice.machine(name, MAC);
    }

    /**
     * The screen reads its program from the `programModeBean` extra, so every run test opens it
     * with this intent.
     */
    private static Intent warmup() {
        return new Intent().putExtra("programModeBean", new ProgramModeBean(WARMUP_SPEEDS, WARMUP_LEVELS, "热身模式"));
    }

    @Test
    public void theGridOpensTheProgramPicked() throws Exception {
        // The grid has to be measured and laid out at a fixed 1280x720 before it binds any row.
        // Without that, `findViewHolderForAdapterPosition` returns null.
        ChoseProgramActivity grid = Robolectric.buildActivity(ChoseProgramActivity.class).setup().get();
        RecyclerView list = grid.findViewById(R.id.recycler_view_test_rv);
        list.measure(View.MeasureSpec.makeMeasureSpec(1280, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1280, 720);
        // Twelve programs in the grid; the third of them, at position 2, is the running one.
        assertEquals(12, list.getAdapter().getItemCount());
        RecyclerView.ViewHolder third = list.findViewHolderForAdapterPosition(2);
        assertNotNull(third);
        assertEquals("奔跑模式", ((TextView) field(third, "gradientTextView")).getText().toString());

        ((View) field(third, "rootLayout")).performClick();

        // Drains every started intent and keeps only the last one, which is the program screen
        // opened by the click.
        Intent opened = lastStarted(grid);
        assertNotNull(opened);
        assertEquals(TreadmillProgramActivity.class.getName(), opened.getComponent().getClassName());
        // The picked program travels as a serializable extra with twenty speeds and twenty slopes,
        // the same shape as `warmup()`.
        ProgramModeBean program = (ProgramModeBean) opened.getSerializableExtra("programModeBean");
        assertEquals("奔跑模式", program.getName());
        assertEquals(20, program.getSpeeds().length);
        assertEquals(20, program.getSlopes().length);
    }

    @Test
    public void aProgramRunSendsEachSegmentsSetpointAndIsUploadedWithItsResult() throws Exception {
        FakeDevice treadmill = treadmill("Sport04-0061");
        // With the float ball on, a started run shows the notification window. `hide()` first
        // makes sure the later `showing` check really comes from this run.
        SettingsStore.getInstance().setFloatBallStatus(true);
        NotificationHelper.getInstance().hide();
        TreadmillProgramActivity screen = Robolectric.buildActivity(TreadmillProgramActivity.class, warmup()).setup().get();
        assertEquals(screen.getString(R.string.current_program) + "热身模式", text(screen, R.id.programNameText));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.controlLayout).getVisibility());
        // Start is only tapped once the handshake has moved `connectionStage` to 2.
        waitFor(() -> intField(screen, "connectionStage") == 2);

        tap(screen, R.id.start);
        assertEquals("88 05 08 01 00 01 02 55", treadmill.lastWritten());
        // Moves the main-looper clock 3 seconds on; only after that does the stop button show.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.stop).getVisibility());
        assertTrue(NotificationHelper.getInstance().showing);

        // Running (state 3) at 0:10: the first segment's 2.0 km/h and incline 1.
        treadmill.notify(Frames.treadmill88(20, 16, 10, 1, 1, 95, 1, 1, 3));
        // The setpoint write can come after `notify` returns, so the test polls for it. At 10 s
        // the run is in segment 0: speed 20 is 0x14, incline 01, and the check byte is 14+01=15.
        waitReal(() -> wrote(treadmill, "88 04 07 14 01 15 55"), 5);
        assertTrue(wrote(treadmill, "88 04 07 14 01 15 55"));
        // 1:35 is in the second segment of 90 s: 3.0 km/h, incline 1.
        treadmill.notify(Frames.treadmill88(20, 160, 95, 12, 8, 96, 1, 1, 3));
        // 1800 s cut in 20 segments gives 90 s each, and 95/90 puts 95 s in segment 1. That
        // segment is speed 30 (0x1E) and incline 1, so the check byte is 1E+01=1F.
        waitReal(() -> wrote(treadmill, "88 04 07 1E 01 1F 55"), 5);
        assertTrue(wrote(treadmill, "88 04 07 1E 01 1F 55"));
        // The screen takes these values from the frame: 95 s shows as 01:35, distance 12 as 0.12km
        // and calories 8 as 8.0kcal.
        assertEquals("01:35", text(screen, R.id.time));
        assertEquals("0.12km", text(screen, R.id.distanceText));
        assertEquals("8.0kcal", text(screen, R.id.caloriesText));
        assertEquals("160", text(screen, R.id.time_text));
        assertEquals(screen.getString(R.string.current_program) + "热身模式  95%", text(screen, R.id.programNameText));

        // Stop asks the treadmill, which ends the run with state 4.
        tap(screen, R.id.stop);
        // Stop only writes the command. The run ends, and the record is made, when the treadmill
        // answers with state 4.
        assertEquals("88 05 08 01 00 04 05 55", treadmill.lastWritten());
        treadmill.notify(Frames.treadmill88(0, 160, 95, 12, 8, 0, 1, 1, 4));
        waitFor(() -> account.records.length() > 0);

        JSONObject record = account.records.getJSONObject(0);
        // The uploaded record's device type for the treadmill is "3".
        assertEquals("3", record.getString("deviceType"));
        assertEquals("0.12", record.getString("sumMileage"));
        assertEquals("8.0", record.getString("sumCalorie"));
        assertEquals("160", record.getString("sumCircle"));
        assertEquals("95", record.getString("sumDuration"));
        assertEquals("4.5", record.getString("avgSpeed"));   // 0.12 km in 95 s
        // Once the run has ended, the notification window is gone.
        assertFalse(NotificationHelper.getInstance().showing);

        // The result dialog repeats the saved totals, and its save button closes the screen.
        Dialog result = ShadowDialog.getLatestDialog();
        assertTrue(result.isShowing());
        assertEquals("0.12", ((TextView) result.findViewById(R.id.tv_sumDistance)).getText().toString());
        assertEquals("4.5", ((TextView) result.findViewById(R.id.tv_avgSpeed)).getText().toString());
        assertEquals("01:35", ((TextView) result.findViewById(R.id.tv_sumTime)).getText().toString());
        result.findViewById(R.id.tv_save).performClick();
        assertTrue(screen.isFinishing());
    }

    @Test
    public void onASport03TreadmillTheProgramSetsOnlyTheSpeedAndAShortRunIsNotKept() throws Exception {
        FakeDevice treadmill = treadmill("Sport03-0062");
        TreadmillProgramActivity screen = Robolectric.buildActivity(TreadmillProgramActivity.class, warmup()).setup().get();
        // A Sport03 treadmill hides the control layout.
        assertEquals(View.GONE, screen.findViewById(R.id.controlLayout).getVisibility());
        waitFor(() -> intField(screen, "connectionStage") == 2);

        tap(screen, R.id.start);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        // A running frame at 2 s with a nonzero level in the frame.
        treadmill.notify(Frames.treadmill88(20, 4, 2, 1, 0, 0, 5, 1, 3));
        waitReal(() -> wrote(treadmill, "88 04 07 14 "), 5);
        // Incline is always 00 here, whatever the program's level, so the check byte equals the
        // speed, 0x14.
        assertTrue(wrote(treadmill, "88 04 07 14 00 14 55"));

        treadmill.notify(Frames.treadmill88(0, 4, 2, 1, 0, 0, 5, 1, 4));
        settle();
        // This 2-second run ends without a record reaching the server, and start shows again for a
        // new run.
        assertEquals(0, account.records.length());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.start).getVisibility());
    }

    @Test
    public void reachingTheProgramsTimeStopsTheTreadmill() throws Exception {
        FakeDevice treadmill = treadmill("Sport04-0064");
        TreadmillProgramActivity screen = Robolectric.buildActivity(TreadmillProgramActivity.class, warmup()).setup().get();
        waitFor(() -> intField(screen, "connectionStage") == 2);
        tap(screen, R.id.start);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));

        // 30:00 of the 30 minute program (the wheel's default): the screen stops the treadmill.
        treadmill.notify(Frames.treadmill88(50, 2400, 1800, 250, 150, 120, 2, 1, 3));
        waitReal(() -> wrote(treadmill, "88 05 08 01 00 04 05 55"), 5);
        assertEquals("88 05 08 01 00 04 05 55", treadmill.lastWritten());
        assertEquals(screen.getString(R.string.current_program) + "热身模式  0%", text(screen, R.id.programNameText));
        treadmill.notify(Frames.treadmill88(0, 2400, 1800, 250, 150, 0, 2, 1, 4));
        waitFor(() -> account.records.length() > 0);

        JSONObject record = account.records.getJSONObject(0);
        // Distance 250 is saved as 2.50 km. 2.50 km in 1800 s (half an hour) gives an average of
        // 5.0 km/h.
        assertEquals("2.50", record.getString("sumMileage"));
        assertEquals("1800", record.getString("sumDuration"));
        assertEquals("5.0", record.getString("avgSpeed"));
        assertEquals("30:00", ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.tv_sumTime)).getText().toString());
    }

    @Test
    public void aTreadmillThatNeverAnswersEndsInTheHandshakeDialog() throws Exception {
        // The fake accepts the connection but never answers, so the handshake can't finish.
        FakeDevice silent = treadmill("Sport04-0063").answering(false);
        TreadmillProgramActivity screen = Robolectric.buildActivity(TreadmillProgramActivity.class, warmup()).setup().get();
        waitFor(silent::notifying);
        // Fifty seconds of looper time let the screen give up on the handshake and show its error
        // dialog. Confirming that dialog closes the screen.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(50));
        assertEquals(screen.getString(R.string.device_parameters_error) + "0", latestDialogMessage());
        confirmLatestDialog();
        assertTrue(screen.isFinishing());
    }
}
