/*
 * Runs the Qiaoshan bike console under Robolectric with a FakeDevice bike and, in one test, a
 * heart strap. The bike helper binds the bike and stores its address and type; open then builds
 * the activity and waits until the bike notifies and the screen's bicycleConnected is true. Each
 * test taps tv_start to start and end a ride, feeds "BF 01" frames, and checks the screen's text
 * and the clear frame written to the bike. It also checks where the ride ends up: the account,
 * SettingsStore's detail sport data, or nowhere.
 */
package com.android.dk.simple.workout;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;

import com.android.dk.simple.R;
import com.android.dk.simple.activity.DetailWebSportActivity;
import com.android.dk.simple.last.QiaoshanBicycleBleActivity;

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
 * The "QS-bike-" console (QiaoshanBicycleBleActivity), opened as the bike page opens it (no
 * extras, the bike address and its local row): no handshake, "BF BA 05 00 FB" clears the bike, and
 * "BF 01" frames carry the bike's own time, count, distance, calories, cadence and speed.
 */
@RunWith(RobolectricTestRunner.class)
public class QiaoshanBicycleTest extends LastConsoleSupport {
    private static final String MAC = "AA:BB:CC:DD:EE:41";

    /**
     * The binding and the stored address must be in place before open, since the activity is built
     * with no extras.
     */
    private FakeDevice bike() throws Exception {
        bound("ble", "QS-bike-0041", MAC);
        SettingsStore.getInstance().setBleAdress(MAC);
        SettingsStore.getInstance().setBikeBLEType("ble");
        return FakeDevice.machine("QS-bike-0041", MAC);
    }

    /**
     * Waits on both the bike's notifying and the screen's bicycleConnected, so a test starts only
     * once frames can reach the screen.
     */
    private static QiaoshanBicycleBleActivity open(FakeDevice bike) throws Exception {
        QiaoshanBicycleBleActivity screen = Robolectric.buildActivity(QiaoshanBicycleBleActivity.class).setup().get();
        waitFor(() -> bike.notifying() && (Boolean) field(screen, "bicycleConnected"));
        return screen;
    }

    @Test
    public void aRideWithAStrapShowsTheBikesValuesUploadsAndOpensTheResult() throws Exception {
        FakeDevice bike = bike();
        FakeDevice strap = FakeDevice.heartStrap("Polar H10 41", "AA:BB:CC:DD:EE:42");
        SettingsStore.getInstance().setHeartBleAdress("AA:BB:CC:DD:EE:42");
        SettingsStore.getInstance().setShowHeartLevel(true);
        QiaoshanBicycleBleActivity screen = open(bike);
        waitFor(strap::notifying);

        // The first tap starts the ride: the button then reads bicycle_end, and the bike is
        // cleared with BF BA 05 00 FB.
        tap(screen, R.id.tv_start);
        assertEquals(screen.getString(R.string.bicycle_end), text(screen, R.id.tv_start));
        assertEquals("BF BA 05 00 FB", bike.lastWritten());
        strap.heartRate(95);
        settle();
        // 2:30 on the bike, 300 counts, 3.5 km, 12.0 kcal, 70 rpm, 21.50 km/h, count 5.
        bike.notify(Frames.qiaoshan(2, 30, 80, 300, 35, 120, 70, 21, 50, 5));
        settle();

        assertEquals("02:30", text(screen, R.id.time));
        assertEquals("300", text(screen, R.id.circle));
        assertEquals("3.5", text(screen, R.id.distance));
        assertEquals("12.0", text(screen, R.id.kcal));
        assertEquals("70", text(screen, R.id.rpm));
        assertEquals("21.5", text(screen, R.id.speed));
        assertEquals("95", text(screen, R.id.bpm));   // the strap's rate is preferred
        // The frame's last value, 5, appears in the resistance row, which is shown.
        assertEquals(View.VISIBLE, screen.findViewById(R.id.linear_resistance).getVisibility());
        assertEquals("5", text(screen, R.id.tv_resistance));

        // The second tap ends the ride; the wait covers both the upload and the screen finishing.
        tap(screen, R.id.tv_start);
        waitFor(() -> account.records.length() > 0 && screen.isFinishing());

        assertEquals(1, account.records.length());
        JSONObject record = account.records.getJSONObject(0);
        assertEquals("2", record.getString("equipType"));
        assertEquals(screen.getString(R.string.sport_bike), record.getString("deviceName"));
        assertEquals(300, record.getInt("motionCount"));
        // sumDuration is the bike's 2:30, which is 150 s.
        assertEquals(150, record.getInt("sumDuration"));
        assertEquals(120, record.getInt("averageFrequency"));   // 300 counts in 150 s
        assertEquals(3.5, record.getDouble("sumMileage"), 1e-9);
        assertEquals(12.0, record.getDouble("sumCalorie"), 1e-9);
        assertEquals(95, record.getInt("maxHeart"));
        // The last row ends with rpm 70, count 300, resistance 5 and the strap's 95.
        assertTrue(record.getString("recordDataFileUri").endsWith(",70,300,5,95"));
        assertEquals("BF BA 05 00 FB", bike.lastWritten());
        // After the upload, the screen opens DetailWebSportActivity titled sport_detail, with a
        // url on the test server.
        Intent result = lastStarted(screen);
        assertNotNull(result);
        assertEquals(DetailWebSportActivity.class.getName(), result.getComponent().getClassName());
        assertEquals(screen.getString(R.string.sport_detail), result.getStringExtra("title"));
        assertTrue(result.getStringExtra("url").startsWith(server.address()));
    }

    @Test
    public void aShortRideIsNotKeptAndADroppedBikeCannotStart() throws Exception {
        FakeDevice bike = bike();
        QiaoshanBicycleBleActivity screen = open(bike);
        tap(screen, R.id.tv_start);
        // 15 counts in 20 s is too few to keep: ending shows count_low, resets the button and the
        // count to 0, and stores nothing in the account or as detail data.
        bike.notify(Frames.qiaoshan(0, 20, 80, 15, 1, 5, 60, 18, 0, 0));
        settle();
        assertEquals("15", text(screen, R.id.circle));

        tap(screen, R.id.tv_start);
        settle();
        assertEquals(screen.getString(R.string.count_low), ShadowToast.getTextOfLatestToast());
        assertEquals(screen.getString(R.string.start), text(screen, R.id.tv_start));
        assertEquals("0", text(screen, R.id.circle));
        assertEquals(0, account.records.length());
        assertEquals("", SettingsStore.getInstance().getDetailSportData());

        // Once the bike drops, con_tips shows bicycle_tip1, and a start tap is refused with
        // sport_bicycle_tip.
        bike.disconnect();
        settle();
        assertEquals(screen.getString(R.string.bicycle_tip1), text(screen, R.id.con_tips));
        tap(screen, R.id.tv_start);
        settle();
        assertEquals(screen.getString(R.string.sport_bicycle_tip), ShadowToast.getTextOfLatestToast());
        assertEquals(screen.getString(R.string.start), text(screen, R.id.tv_start));
    }

    @Test
    public void aRideCutByADropWithoutNetworkIsKeptForRetry() throws Exception {
        FakeDevice bike = bike();
        QiaoshanBicycleBleActivity screen = open(bike);
        tap(screen, R.id.tv_start);
        bike.notify(Frames.qiaoshan(2, 0, 80, 240, 30, 100, 60, 18, 0, 0));
        settle();
        // With the server set to port 1 on the local host the upload fails, so the dropped ride
        // has to be kept.
        SettingsStore.getInstance().setServerAddress("http://127.0.0.1:1");

        // Losing the bike mid-ride finishes the screen without opening the result page.
        bike.disconnect();
        waitFor(screen::isFinishing);

        assertTrue(screen.isFinishing());
        assertNull(lastStarted(screen));
        assertEquals(0, account.records.length());
        // The kept ride matches the last frame: 240 counts, 2:00 as 120 s, and distance 30 tenths
        // as 3.0 km.
        JSONObject kept = new JSONObject(SettingsStore.getInstance().getDetailSportData());
        assertEquals(240, kept.getInt("motionCount"));
        assertEquals(120, kept.getInt("sumDuration"));
        assertEquals(3.0, kept.getDouble("sumMileage"), 1e-9);
    }
}
