/*
 * Rides both exercise-bike screens against a fake bike and a local account server.
 * BicycleBleActivity is bound to a connectable "Smart" bike whose notified frames ride paces one a
 * second. BicycleLastBleActivity is bound to a "SMART" bike that only advertises, and pedal raises
 * the advertised pulse counter until the screen shows enough turns. Each test taps start, checks
 * the values drawn from the frames, then taps stop. It then checks what reached the server, what
 * was refused, or what was kept locally for a later retry through SportDataUploader or
 * BicycleUploader.
 */
package com.android.dk.simple.workout;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.android.dk.simple.DKApplication;
import com.android.dk.simple.R;
import com.android.dk.simple.activity.BicycleBleActivity;
import com.android.dk.simple.activity.BicycleLastBleActivity;
import com.android.dk.simple.activity.DetailWebSportActivity;
import com.android.dk.simple.bean.SportDataCache;

import app.database.SettingsStore;

import device.FakeDevice;
import device.Frames;

import notification.NotificationHelper;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import sport.BicycleUploader;
import sport.SportDataUploader;

/**
 * The exercise bikes: BicycleBleActivity (a "Smart" bike over GATT, standard frames) and
 * BicycleLastBleActivity (a "SMART" bike read from its advertisements), each opened as the bike
 * page opens it for the bound bike, ridden, stopped and uploaded.
 */
@RunWith(RobolectricTestRunner.class)
public class BikeWorkoutsTest extends WorkoutBase {

    /**
     * Binds MAC under the mixed-case "Smart" name with the "ble" type, which BicycleBleActivity
     * connects to.
     */
    private FakeDevice bindSmartBike() throws Exception {
        bound("ble", "Smart-0001", MAC);
        SettingsStore.getInstance().setBleAdress(MAC);
        SettingsStore.getInstance().setBikeBLEType("ble");
        return FakeDevice.machine("Smart-0001", MAC);
    }

    /** Rides one frame a second, the revolution total rising by perSecond, from 1 to seconds. */
    private static void ride(FakeDevice bike, int rpm, int perSecond, int seconds, int heart) throws Exception {
        for (int s = 1; s <= seconds; s++) {
            // The second argument is the running total, so perSecond 3 over 7 seconds ends at 21
            // turns. runFor(1000) lets one second of clock pass between frames.
            send(bike, Frames.smart(rpm, (long) perSecond * s, heart));
            runFor(1000);
        }
    }

    @Test
    public void aRideShowsTheFramesValuesIsUploadedAndOpensItsResult() throws Exception {
        FakeDevice bike = bindSmartBike();
        BicycleBleActivity screen = open(BicycleBleActivity.class, new Intent());
        waitFor(bike::notifying);
        assertEquals("", text(screen, R.id.status));

        tap(screen, R.id.start_now);
        assertEquals(screen.getString(R.string.end_train), text(screen, R.id.start_now));
        // Starting writes the clear command to the bike before any frame is counted.
        assertEquals("15 55 03 55", bike.lastWritten());
        ride(bike, 60, 3, 7, 120);

        // 60 rpm on the 4.30 m wheel: 60 x 60 x 4.3 / 1000 = 15.48 km/h; 21 turns = 0.0903 km, 15 kcal per km.
        assertEquals("15.5", text(screen, R.id.speed));
        assertEquals("60", text(screen, R.id.cadence_speed));
        assertEquals("21", text(screen, R.id.count_speed));
        // The 0.0903 km is shown to two places, and 0.0903 x 15 = 1.35 kcal is shown to one.
        assertEquals("0.09", text(screen, R.id.distance_speed));
        assertEquals("1.4", text(screen, R.id.calories_speed));
        assertEquals("120", text(screen, R.id.heart_speed));
        // The screen's timer is not locked to the frame loop, so the shown time may be a second
        // either side of the seven frames. Later checks use this value, not 7.
        int seconds = seconds(text(screen, R.id.time));
        assertTrue("ridden " + seconds + " s", seconds >= 6 && seconds <= 8);

        tap(screen, R.id.start_now);
        waitFor(() -> account.records.length() == 1 && screen.isFinishing());

        JSONObject record = lastRecord();
        assertNotNull(record);
        assertEquals("2", record.getString("equipType"));
        assertEquals(screen.getString(R.string.bicycle_name), record.getString("deviceName"));
        assertEquals(21, record.getInt("motionCount"));
        assertEquals(seconds, record.getInt("sumDuration"));
        // For a 7 s ride that is 21 x 60 / 7 = 180 turns a minute, by integer division.
        assertEquals(21 * 60 / seconds, record.getInt("averageFrequency"));
        assertEquals(60, record.getInt("maxFrequency"));
        assertEquals(0.09, record.getDouble("sumMileage"), 1e-9);
        // The calories must lie within 0.01 of 0.09 x 15 = 1.35.
        assertEquals(0.09 * 15, record.getDouble("sumCalorie"), 0.01);
        assertEquals(120, record.getInt("averageHeart"));
        assertEquals(120, record.getInt("maxHeart"));
        String[] lines = record.getString("recordDataFileUri").split("\n");
        assertEquals(4.3, new JSONObject(lines[0]).getDouble("length_param"), 1e-9);
        // The last data line of the record file ends with cadence, turn count and heart rate.
        assertTrue(lines[lines.length - 1], lines[lines.length - 1].endsWith(",60,21,120"));

        Intent result = lastStarted(screen);
        assertEquals(DetailWebSportActivity.class.getName(), result.getComponent().getClassName());
        assertTrue(result.getStringExtra("url").startsWith(server.address()));
        // The result text carries the turn count followed by its unit character. oneKeySend
        // defaults to true in this lookup, so false proves the screen set it.
        assertTrue(result.getStringExtra("content"), result.getStringExtra("content").contains("21圈"));
        assertFalse(result.getBooleanExtra("oneKeySend", true));
    }

    @Test
    public void aFrameWithAWrongKeyIsDroppedAndAShortRideIsNotUploaded() throws Exception {
        FakeDevice bike = bindSmartBike();
        BicycleBleActivity screen = open(BicycleBleActivity.class, new Intent());
        waitFor(bike::notifying);
        tap(screen, R.id.start_now);
        send(bike, Frames.smart(60, 10, 0));
        runFor(100);
        assertEquals("10", text(screen, R.id.count_speed));

        // A frame that says it carries the anti-clone key ([17] = 0xC8) with a key that does not fit the bike.
        byte[] forged = Frames.smart(90, 50, 0);
        // Byte [17] marks the frame as keyed while [18] holds a key that does not fit. The screen
        // must keep the earlier count 10 and cadence 60.
        forged[17] = (byte) 0xC8;
        forged[18] = (byte) 0x7F;
        send(bike, forged);
        runFor(100);
        assertEquals("10", text(screen, R.id.count_speed));
        assertEquals("60", text(screen, R.id.cadence_speed));

        // Two more seconds without frames still leave the ride too short to upload. Stopping it
        // resets the count and the button label.
        runFor(2000);
        tap(screen, R.id.start_now);
        settle();
        assertEquals(0, account.records.length());
        assertFalse(screen.isFinishing());
        assertEquals("0", text(screen, R.id.count_speed));
        assertEquals(screen.getString(R.string.start_now), text(screen, R.id.start_now));
    }

    @Test
    public void withoutTheBikeTheRideDoesNotStartAndALostLinkEndsTheRide() throws Exception {
        // With connections refused, the start tap only shows the please_connect toast, and the
        // label stays on start.
        bindSmartBike().refuseConnections();
        BicycleBleActivity away = open(BicycleBleActivity.class, new Intent());
        settle();
        tap(away, R.id.start_now);
        assertEquals(away.getString(R.string.please_connect), ShadowToast.getTextOfLatestToast());
        assertEquals(away.getString(R.string.start_now), text(away, R.id.start_now));

        // A second bike at a new address lets the same test ride and then lose the link.
        FakeDevice bike = FakeDevice.machine("Smart-0001", "AA:BB:CC:DD:EE:33");
        SettingsStore.getInstance().setBleAdress("AA:BB:CC:DD:EE:33");
        BicycleBleActivity screen = open(BicycleBleActivity.class, new Intent());
        waitFor(bike::notifying);
        tap(screen, R.id.start_now);
        ride(bike, 50, 3, 7, 0);
        // Dropping the link ends the ride on its own: the status reads offline, the 21 turns are
        // uploaded and the result page opens.
        bike.disconnect();
        waitFor(() -> account.records.length() == 1 && screen.isFinishing());

        assertEquals(screen.getString(R.string.off_line), text(screen, R.id.status));
        assertEquals(21, lastRecord().getInt("motionCount"));
        assertEquals(DetailWebSportActivity.class.getName(), lastStarted(screen).getComponent().getClassName());
    }

    @Test
    public void aRideTheServerCannotTakeIsKeptAndSentOnTheRetry() throws Exception {
        FakeDevice bike = bindSmartBike();
        BicycleBleActivity screen = open(BicycleBleActivity.class, new Intent());
        waitFor(bike::notifying);
        tap(screen, R.id.start_now);
        ride(bike, 60, 3, 7, 0);
        // Port 1 on the loopback address accepts no upload, so the upload after the stop tap
        // fails.
        SettingsStore.getInstance().setServerAddress("http://127.0.0.1:1");
        tap(screen, R.id.start_now);
        waitFor(() -> screen.isFinishing() && !SettingsStore.getInstance().getDetailSportData().isEmpty());

        assertTrue(screen.isFinishing());
        // The screen still closes but starts no result page. The ride waits in getDetailSportData
        // together with the account id.
        assertNull(lastStarted(screen));
        JSONObject kept = new JSONObject(SettingsStore.getInstance().getDetailSportData());
        assertEquals(21, kept.getInt("motionCount"));
        assertEquals(account.accountId, kept.getString("accountId"));

        SettingsStore.getInstance().setServerAddress(server.address());
        // retryPendingUpload sends the stored ride once the real address is back, and the stored
        // entry is then cleared.
        SportDataUploader.retryPendingUpload();
        waitFor(() -> account.records.length() == 1 && SettingsStore.getInstance().getDetailSportData().isEmpty());
        assertEquals(21, lastRecord().getInt("motionCount"));
        assertEquals("", SettingsStore.getInstance().getDetailSportData());
    }

    // ---- BicycleLastBleActivity: the "SMART" bike is never connected, its advertisements are read ----

    private FakeDevice bindAdvertisingBike() throws Exception {
        // The all-capital "SMART" name binds the bike that BicycleLastBleActivity reads from
        // advertisements instead of a connection.
        bound("ble", "SMART-0001", MAC);
        SettingsStore.getInstance().setBleAdress(MAC);
        SettingsStore.getInstance().setBikeBLEType("ble");
        return FakeDevice.machine("SMART-0001", MAC);
    }

    /** Advertises cadence 20 and a pulse counter rising by 3 a second from 1000 until the shown count reaches until. */
    private static void pedal(BicycleLastBleActivity screen, FakeDevice bike, int until) throws Exception {
        int counter = 1000;
        // The 40-round bound ends the loop if the shown count never reaches until. Each round
        // advertises the counter, lets a second pass, then raises the counter by 3.
        for (int i = 0; i < 40 && Integer.parseInt(text(screen, R.id.revolutionsText)) < until; i++) {
            bike.scanRecord(Frames.smartAdvert(16, 20, counter, 0x20));
            runFor(1000);
            counter += 3;
        }
    }

    @Test
    public void anAdvertisingBikeIsRiddenFromItsAdvertisementsAndUploaded() throws Exception {
        FakeDevice bike = bindAdvertisingBike();
        // With the float-ball setting on, a running ride shows the notification, and stopping the
        // ride removes it.
        SettingsStore.getInstance().setFloatBallStatus(true);
        BicycleLastBleActivity screen = open(BicycleLastBleActivity.class, new Intent());
        bike.scanRecord(Frames.smartAdvert(16, 20, 1000, 0x20)).startAdvertising(200);
        // The first advertisement must be seen before start is tapped; without it the start is
        // refused, as the next test shows.
        runFor(300);

        tap(screen, R.id.toggleButton);
        assertEquals(screen.getString(R.string.stop), text(screen, R.id.toggleButton));
        assertTrue(NotificationHelper.getInstance().showing);
        pedal(screen, bike, 28);
        bike.stopAdvertising();

        // Cadence 20 with 4.30 m a pulse: 20 x 60 x 4.3 / 1000 = 5.16 km/h; the count is taken from
        // the first reading on; 15 kcal per km, truncated.
        assertEquals("5.2", text(screen, R.id.primaryValueText));
        assertEquals("20", text(screen, R.id.cadenceText));
        int pulses = Integer.parseInt(text(screen, R.id.revolutionsText));
        // Distance is pulses times 4.3 m: 27 pulses give 0.1161 km, shown as 0.12.
        String km = String.format(java.util.Locale.US, "%.2f", pulses * 4.3 / 1000);
        assertEquals(km, text(screen, R.id.distanceText));
        // Calories are 15 kcal a km cast to int: 27 pulses give 1.74, shown as 1.
        assertEquals(String.valueOf((int) (15 * pulses * 4.3 / 1000)), text(screen, R.id.caloriesText));
        int seconds = seconds(text(screen, R.id.time));

        tap(screen, R.id.toggleButton);
        waitFor(() -> account.records.length() == 1);

        assertFalse(NotificationHelper.getInstance().showing);
        JSONObject record = lastRecord();
        assertEquals("2", record.getString("deviceType"));
        assertEquals(km, record.getString("sumMileage"));
        assertEquals(String.valueOf(pulses), record.getString("sumCircle"));
        assertEquals(String.valueOf(seconds), record.getString("sumDuration"));
        // avgCadence is pulses over seconds times 60 in float, then truncated: 27 pulses in 9 s
        // give 180.
        assertEquals(String.valueOf((int) (pulses * 1.0f / seconds * 60)), record.getString("avgCadence"));
        // The start time is sent in ISO form with zero milliseconds.
        assertTrue(record.getString("startTime").endsWith(".000Z"));
        // After the upload, the screen resets its distance to 0.00.
        assertEquals("0.00", text(screen, R.id.distanceText));
    }

    @Test
    public void anAdvertisingBikeThatIsNotThereCannotStartAndAShortRideIsNotUploaded() throws Exception {
        FakeDevice bike = bindAdvertisingBike();
        BicycleLastBleActivity screen = open(BicycleLastBleActivity.class, new Intent());
        runFor(300);
        tap(screen, R.id.toggleButton);
        // No advertisement has been seen yet, so the start tap only shows the www0 toast.
        assertEquals(screen.getString(R.string.www0), ShadowToast.getTextOfLatestToast());
        assertEquals(screen.getString(R.string.start), text(screen, R.id.toggleButton));

        bike.scanRecord(Frames.smartAdvert(16, 20, 1000, 0x20)).startAdvertising(200);
        runFor(300);
        tap(screen, R.id.toggleButton);
        // Six pulses make a ride too short to upload, and stopping returns the label to start.
        pedal(screen, bike, 6);
        tap(screen, R.id.toggleButton);
        settle();
        assertEquals(0, account.records.length());
        assertEquals(screen.getString(R.string.start), text(screen, R.id.toggleButton));
    }

    @Test
    public void theBikeEndingTheRideUploadsItAndAFailedUploadIsKeptForTheRetry() throws Exception {
        FakeDevice bike = bindAdvertisingBike();
        BicycleLastBleActivity screen = open(BicycleLastBleActivity.class, new Intent());
        bike.scanRecord(Frames.smartAdvert(16, 20, 1000, 0x20)).startAdvertising(200);
        runFor(300);
        tap(screen, R.id.toggleButton);
        pedal(screen, bike, 28);
        int pulses = Integer.parseInt(text(screen, R.id.revolutionsText));
        // The failing address is set before the bike ends the ride, so the upload fails and the
        // ride goes to the local cache.
        SettingsStore.getInstance().setServerAddress("http://127.0.0.1:1");

        // The bike reports it stopped ([17] at 0x4F or above): the ride ends as if Stop was tapped.
        bike.scanRecord(Frames.smartAdvert(16, 20, 1000 + 3 * 40, 0x50));
        waitFor(() -> text(screen, R.id.toggleButton).equals(screen.getString(R.string.start)));
        bike.stopAdvertising();
        SportDataCache cache = new SportDataCache(DKApplication.getAppContext());
        // The unsent ride appears in SportDataCache under the empty group keys.
        // getUnUploadDataByGroup returns null once nothing is waiting.
        waitFor(() -> cache.getUnUploadDataByGroup("", "") != null);
        assertEquals(1, cache.getUnUploadDataByGroup("", "").size());
        assertEquals(0, account.records.length());

        SettingsStore.getInstance().setServerAddress(server.address());
        // uploadPending sends the cached ride now that the real server address is back, and the
        // cache then empties.
        BicycleUploader.uploadPending();
        waitFor(() -> account.records.length() == 1);
        assertEquals(String.valueOf(pulses), lastRecord().getString("sumCircle"));
        waitFor(() -> cache.getUnUploadDataByGroup("", "") == null);
        assertNull(cache.getUnUploadDataByGroup("", ""));
    }
}
