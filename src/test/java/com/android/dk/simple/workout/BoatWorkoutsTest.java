/*
 * Rows both rower screens against fake devices and a local account server. BoatBleActivity takes
 * console frames from console, whose stroke total and cycle count rise each second, plus a heart
 * strap. BoatBleProActivity takes force-handle frames, which stroke sends two per pull. Each test
 * starts with the screen's button, checks the speed, pace, distance and calorie values worked out
 * from the frames, and stops. It then checks the uploaded record, or the toast or dialog that
 * refuses a bad frame, a too-fast row or a too-short one.
 */
package com.android.dk.simple.workout;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import com.android.dk.simple.R;
import com.android.dk.simple.activity.BoatBleActivity;
import com.android.dk.simple.activity.BoatBleProActivity;
import com.android.dk.simple.activity.DetailWebSportActivity;
import com.android.dk.simple.activity.LiveActivity;
import com.android.dk.simple.activity.NavigationActivity;

import app.database.SettingsStore;

import device.FakeDevice;
import device.Frames;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/**
 * The rowers: BoatBleActivity (a rowing console, its frames with their own check) and
 * BoatBleProActivity (the rower with a force handle, "ZYBLE-pro"), opened as the boat page opens
 * them for the bound rower, rowed, stopped and uploaded.
 */
@RunWith(RobolectricTestRunner.class)
public class BoatWorkoutsTest extends WorkoutBase {

    private FakeDevice bindRower(String name) throws Exception {
        // Stores MAC as the boat address under the given name: "Smart-0002" for the console and
        // "ZYBLE-pro0001" for the force-handle rower.
        bound("boat-ble", name, MAC);
        SettingsStore.getInstance().setBoatBleAdress(MAC);
        return FakeDevice.machine(name, MAC);
    }

    /**
     * A console frame: 24 strokes a minute shown, 1.88 m a stroke, kcal factor 5.05 (byte 8 below
     * 10), rate 24, strokesTotal strokes and 50 cycles a second.
     */
    private static byte[] console(int second, int strokesTotal) {
        // The cycle total rises by 50 a second, so at 1.88 m a cycle each second of rowing adds 94
        // m.
        return Frames.boat(24, 50L * second, 5, 5, 1, 88, 24, strokesTotal);
    }

    @Test
    public void aRowIsShownFromTheConsoleFramesUploadedAndOpensItsResult() throws Exception {
        FakeDevice boat = bindRower("Smart-0002");
        FakeDevice strap = strap();
        BoatBleActivity screen = open(BoatBleActivity.class, new Intent());
        waitFor(() -> boat.notifying() && strap.notifying());

        tap(screen, R.id.btn_start);
        assertEquals(screen.getString(R.string.pause), text(screen, R.id.btn_start));
        // Starting writes the clear command to the console before strokes are counted.
        assertEquals("15 55 03 55", boat.lastWritten());
        int second = 0;
        // At least 23 frames are sent, and the loop continues until the timer shows 22 s, bounded
        // at 40. Each frame's stroke total lags two behind its frame number.
        for (; second < 40 && (second < 23 || seconds(text(screen, R.id.time)) < 22); second++) {
            strap.heartRate(110);
            send(boat, console(second + 1, Math.max(0, second - 1)));
            runFor(1000);
        }
        // The last frame carried second - 2 strokes: 23 frames end with a total of 21.
        int strokes = second - 2;
        assertTrue(strokes > 20);

        // Rate 24 with 1.88 m strokes: 24 x 60 x 1.88 / 1000 = 2.7072 km/h; 22.8 x that a minute, 30 / that the pace.
        assertEquals("2.7km/h", text(screen, R.id.speedText));
        assertEquals("2.7", text(screen, R.id.cadenceText));
        // 22.8 x 2.7072 = 61.72 is shown as 61.7, and 30 / 2.7072 = 11.08 as 11.1.
        assertEquals("61.7", text(screen, R.id.rpmText));
        assertEquals("11.1", text(screen, R.id.paceText));
        assertEquals("24", text(screen, R.id.strokeCountText));
        // Distance is 50 cycles a frame at 1.88 m: 23 frames give 1150 x 1.88 = 2.162 km.
        double km = 1.88 * 50 * second / 1000;
        String kmText = String.format(java.util.Locale.US, "%.2f", km);
        assertEquals(kmText + "km", text(screen, R.id.distanceText));
        // Calories are the km times 5.05, truncated to int.
        assertEquals((int) (km * 5.05) + "kcal", text(screen, R.id.calorieText));
        assertEquals("110bpm", text(screen, R.id.heartRateText));
        int seconds = seconds(text(screen, R.id.time));

        tap(screen, R.id.btn_start);
        waitFor(() -> account.records.length() == 1 && screen.isFinishing());

        JSONObject record = lastRecord();
        assertNotNull(record);
        assertEquals("4", record.getString("equipType"));
        assertEquals(strokes, record.getInt("motionCount"));
        assertEquals(seconds, record.getInt("sumDuration"));
        // averageFrequency uses float division and then truncates: 21 strokes in 22 s give 57.
        assertEquals((int) (strokes * 1.0f / seconds * 60), record.getInt("averageFrequency"));
        assertEquals(24, record.getInt("maxFrequency"));
        assertEquals(Double.parseDouble(kmText), record.getDouble("sumMileage"), 1e-9);
        // averageSpeed is the two-place km over the shown seconds, in km/h.
        assertEquals(Double.parseDouble(kmText) * 3600 / seconds, record.getDouble("averageSpeed"), 1e-6);
        assertEquals((int) (km * 5.05), record.getDouble("sumCalorie"), 1e-9);
        assertEquals(110, record.getInt("averageHeart"));
        JSONObject head = new JSONObject(record.getString("recordDataFileUri").split("\n")[0]);
        // kcal a stroke: (5 + 5/100) / 1000 x 1.88 (the factor's two bytes added as numbers).
        assertEquals(5.05 / 1000 * 1.88, head.getDouble("kcal_param"), 1e-9);
        assertEquals(1.88, head.getDouble("length_param"), 1e-9);

        Intent result = lastStarted(screen);
        assertEquals(DetailWebSportActivity.class.getName(), result.getComponent().getClassName());
        assertTrue(result.getStringExtra("url").startsWith(server.address()));
        // The result text holds the stroke count followed by its unit character.
        assertTrue(result.getStringExtra("content"), result.getStringExtra("content").contains(strokes + "桨"));
    }

    @Test
    public void aFrameFailingItsCheckIsRefusedAndTheOtherLayoutsCountToo() throws Exception {
        FakeDevice boat = bindRower("Smart-0002");
        BoatBleActivity screen = open(BoatBleActivity.class, new Intent());
        waitFor(boat::notifying);
        tap(screen, R.id.btn_start);
        send(boat, console(1, 3));
        runFor(100);
        // One frame of 50 cycles at 1.88 m is 94 m, shown as 0.09km.
        assertEquals("0.09km", text(screen, R.id.distanceText));

        byte[] bad = console(2, 4);
        // Changing one byte breaks the frame's check, so the screen toasts and keeps the last
        // distance.
        bad[18] = (byte) (bad[18] + 1);
        send(boat, bad);
        runFor(100);
        assertEquals(screen.getString(R.string.error_invalid_data), ShadowToast.getTextOfLatestToast());
        assertEquals("0.09km", text(screen, R.id.distanceText));

        // Layout 13: stroke [14].[15] m, kcal a km from [13] and [16] read as one 16-bit value.
        send(boat, Frames.smart(20, 1000, 0, 13, 0, 2, 0, 10));
        runFor(100);
        // 1000 counts at 2.00 m give 2.00 km, and 10 kcal a km give 20 kcal.
        assertEquals("2.00km", text(screen, R.id.distanceText));
        assertEquals("20kcal", text(screen, R.id.calorieText));

        // A console without its own check ([10] 0): 1.88 m, its count divided by the gear preset (-4: 1/4).
        send(boat, Frames.smart(16, 400, 95, 0, 0, 0, 0, 0));
        runFor(100);
        // 400 counts at 1.88 m give 0.752 km, shown as 0.75km, and the heart byte is shown as it
        // stands.
        assertEquals(String.format(java.util.Locale.US, "%.2f", 1.88 * 400 / 1000) + "km", text(screen, R.id.distanceText));
        assertEquals("95bpm", text(screen, R.id.heartRateText));

        // These few seconds of frames are too short for an upload, so the screen stays open and no
        // record is made.
        tap(screen, R.id.btn_start);
        settle();
        assertEquals(0, account.records.length());
        assertFalse(screen.isFinishing());
    }

    @Test
    public void rowingFasterThanARowerCanWarnsAndLeadsToTheShop() throws Exception {
        FakeDevice boat = bindRower("Smart-0002");
        BoatBleActivity screen = open(BoatBleActivity.class, new Intent());
        waitFor(boat::notifying);
        tap(screen, R.id.btn_start);
        // 4 strokes a second is 240 a minute, well past the range the warning names.
        for (int s = 1; s <= 8; s++) {
            send(boat, console(s, 4 * s));
            runFor(1000);
        }
        tap(screen, R.id.btn_start);
        waitFor(() -> account.records.length() == 1);
        // The result page is started before the warning is answered. The screen finishes only once
        // the dialog is confirmed.
        waitFor(() -> org.robolectric.Shadows.shadowOf(screen).peekNextStartedActivity() != null);

        assertTrue(latestDialogMessage().contains("15-45"));
        assertEquals(DetailWebSportActivity.class.getName(), lastStarted(screen).getComponent().getClassName());
        assertFalse(screen.isFinishing());
        // Confirming the dialog opens the shop page with a VIEW intent and closes the screen.
        confirmLatestDialog();
        Intent shop = lastStarted(screen);
        assertEquals(Intent.ACTION_VIEW, shop.getAction());
        assertEquals("https://shop.example/item.htm?id=000000", shop.getDataString());
        assertTrue(screen.isFinishing());
    }

    // ---- BoatBleProActivity: the rower with the force handle ----

    /** One stroke: the pull count moves on, then a sample within the stroke. */
    private static void stroke(FakeDevice rower, int pull, int heart) throws Exception {
        // Two identical frames 250 ms apart make each pull last 500 ms, so 20 pulls take about 10
        // s.
        send(rower, Frames.boatPro(pull, 30, 500, 1, heart));
        runFor(250);
        send(rower, Frames.boatPro(pull, 30, 500, 1, heart));
        runFor(250);
    }

    @Test
    public void aProRowShowsSpeedForceAndDistanceAndIsUploaded() throws Exception {
        FakeDevice rower = bindRower("ZYBLE-pro0001");
        BoatBleProActivity screen = open(BoatBleProActivity.class, new Intent());
        waitFor(rower::notifying);

        // Before the row starts, the live and navigation entries each open their own screen.
        tap(screen, R.id.liveEnterView);
        assertEquals(LiveActivity.class.getName(), lastStarted(screen).getComponent().getClassName());
        tap(screen, R.id.navigationEnterView);
        assertEquals(NavigationActivity.class.getName(), lastStarted(screen).getComponent().getClassName());

        tap(screen, R.id.button_start_stop);
        assertEquals(screen.getString(R.string.stop), text(screen, R.id.button_start_stop));
        for (int pull = 1; pull <= 20; pull++) {
            stroke(rower, pull, 98);
        }
        // The clock runs on to 13 s, and the average cadence below rests on the shown time.
        while (seconds(text(screen, R.id.time)) < 13) {
            runFor(200);
        }

        // Cadence 30: 30 x 60 x 6 / 1000 = 10.8 km/h = 3.0 m/s; 6 m a stroke; force 500 / 10.
        assertEquals("10.8", text(screen, R.id.speed_view));
        assertEquals("3.0", text(screen, R.id.speed_value_view));
        assertEquals("m/s", text(screen, R.id.speed_unit_view));
        assertEquals("030", text(screen, R.id.cadence_view));
        assertEquals("50", text(screen, R.id.pull_view));
        assertEquals("98", text(screen, R.id.heartRate_view));
        // 20 strokes of 6 m are 120 m, shown as 0.12.
        assertEquals("0.12", text(screen, R.id.distance_view));
        // Work: the running force average x 6 a stroke from the third stroke on, 300 x 18 = 5400; kcal = 5400 / 4.184 / 180.
        assertEquals("7", text(screen, R.id.kcal_view));
        // The speed tap switches the unit the next frame is shown in.
        tap(screen, R.id.speed_value_view);
        // No time is run after this send; the unit change is checked straight after the frame.
        send(rower, Frames.boatPro(20, 30, 500, 1, 98));
        assertEquals("10.8", text(screen, R.id.speed_value_view));
        assertEquals("km/h", text(screen, R.id.speed_unit_view));
        int seconds = seconds(text(screen, R.id.time));

        tap(screen, R.id.button_start_stop);
        waitFor(() -> account.records.length() == 1);

        JSONObject record = lastRecord();
        assertEquals("4", record.getString("deviceType"));
        assertEquals("0.12", record.getString("sumMileage"));
        assertEquals("7", record.getString("sumCalorie"));
        assertEquals("20", record.getString("sumCircle"));
        assertEquals(String.valueOf(seconds), record.getString("sumDuration"));
        // avgCadence is 20 pulls over the shown seconds times 60, truncated: 13 s give 92.
        assertEquals(String.valueOf((int) (20 * 1.0f / seconds * 60)), record.getString("avgCadence"));
        assertEquals(account.accountId, record.getString("accountId"));
        // After the upload, the distance resets to 0.00.
        assertEquals("0.00", text(screen, R.id.distance_view));
    }

    @Test
    public void aProRowTooFastOrTooShortIsNotUploaded() throws Exception {
        FakeDevice rower = bindRower("ZYBLE-pro0001");
        BoatBleProActivity screen = open(BoatBleProActivity.class, new Intent());
        waitFor(rower::notifying);
        tap(screen, R.id.button_start_stop);
        for (int pull = 1; pull <= 20; pull++) {
            stroke(rower, pull, 0);
        }
        // The 20 pulls have already run about 10 s of clock, and this loop makes sure at least 7
        // counted seconds have passed before stopping.
        while (seconds(text(screen, R.id.time)) < 7) {
            runFor(200);
        }
        tap(screen, R.id.button_start_stop);
        // Stopping after those 20 pulls shows the over_length toast.
        assertEquals(screen.getString(R.string.over_length), ShadowToast.getTextOfLatestToast());

        // A further tap, two pulls and one more second make a ride of about 2 s, which stops with
        // low_stop_time. Neither attempt reaches the server.
        tap(screen, R.id.button_start_stop);
        stroke(rower, 1, 0);
        stroke(rower, 2, 0);
        runFor(1000);
        tap(screen, R.id.button_start_stop);
        assertEquals(screen.getString(R.string.low_stop_time), ShadowToast.getTextOfLatestToast());
        settle();
        assertEquals(0, account.records.length());
    }
}
