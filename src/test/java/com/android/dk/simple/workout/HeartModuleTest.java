/*
 * Runs the 2D ride consoles for heart modules and for Sport0/Knob-S transmission modules against a
 * fake machine. The machine uses 4 m per count and 25 kcal per km. Each test binds and stores the
 * address, opens the screen with deviceType bike and waits for protocolState 2 before tapping
 * start/stop. It covers: the displayed values, the upload and result page, offline retry storage,
 * handshake timeout, a drop during a ride, a module-ended ride, and short rides that are
 * discarded.
 */
package com.android.dk.simple.workout;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import com.android.dk.simple.R;
import com.android.dk.simple.activity.DetailWebSportActivity;
import com.android.dk.simple.last.HeartBleActivity;
import com.android.dk.simple.last.SportTramissionBleActivity;

import app.database.SettingsStore;

import device.FakeDevice;
import device.Frames;

import java.time.Duration;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The 2D consoles of the heart modules ("ZY-HEART-", 8A frames: HeartBleActivity) and of the
 * transmission modules ("Sport0*" / "Knob-S*", 88 frames: SportTramissionBleActivity), opened as
 * the bike page opens them (extra deviceType bike, the bike address and the local device row).
 */
@RunWith(RobolectricTestRunner.class)
public class HeartModuleTest extends LastConsoleSupport {
    /**
     * The one address bike() binds and stores for each test here.
     */
    private static final String MAC = "AA:BB:CC:DD:EE:31";

    private FakeDevice bike(String name) throws Exception {
        bound("ble", name, MAC);
        SettingsStore.getInstance().setBleAdress(MAC);
        // The screens read the stored BLE type "ble" alongside the address.
        SettingsStore.getInstance().setBikeBLEType("ble");
        // 4.00 m a count and 25.00 kcal a km.
        return FakeDevice.machine(name, MAC).parameters(4, 0, 25, 0);
    }

    /**
     * Every console here is opened the way the bike page opens it, with only deviceType "bike".
     */
    private static <T extends HeartBleActivity> T open(Class<T> screen) {
        return Robolectric.buildActivity(screen, new Intent().putExtra("deviceType", "bike")).setup().get();
    }

    /** Connected, handshake and parameter read done. */
    private static void ready(HeartBleActivity screen) throws Exception {
        // State 2 covers connection, handshake and the parameter read. The assertion repeats the
        // check in case the wait ended by timeout.
        waitFor(() -> intField(screen, "protocolState") == 2);
        assertEquals(2, intField(screen, "protocolState"));
    }

    @Test
    public void aHeartModuleRideShowsItsValuesAndUploadsThenOpensTheResult() throws Exception {
        FakeDevice bike = bike("ZY-HEART-0001");
        HeartBleActivity screen = open(HeartBleActivity.class);
        ready(screen);
        // The first frame written is the 8A handshake; wrote() checks the later 8A frame appears
        // among all the writes.
        assertTrue(bike.written().get(0).startsWith("8A 01 0B "));
        assertTrue(wrote(bike, "8A 03 08 02 00 01 02 55"));

        // Too short a ride: stopped with 10 counts, nothing is kept and the console resets.
        tap(screen, R.id.start_stop);
        assertTrue(wrote(bike, "8A 05 06 01 01 55"));
        bike.notify(Frames.heart8A(10, 60, 40, 80));
        settle();
        assertEquals("10", text(screen, R.id.cycle_count));
        tap(screen, R.id.start_stop);
        settle();
        assertEquals("0", text(screen, R.id.cycle_count));
        assertEquals(0, account.records.length());
        assertFalse(screen.isFinishing());

        // The ride: the clock counts the seconds the wheel turns.
        tap(screen, R.id.start_stop);
        bike.notify(Frames.heart8A(0, 60, 40, 80));
        // Real time, not looper time: the console's clock must pass 7 s, waiting at most 12.
        waitReal(() -> intField(screen, "elapsedSeconds") >= 7, 12);
        bike.notify(Frames.heart8A(22, 60, 50, 92));
        settle();
        assertEquals("22", text(screen, R.id.cycle_count));
        assertEquals("60", text(screen, R.id.speed));
        assertEquals("0.09", text(screen, R.id.mileage));      // 22 × 4 m
        assertEquals("2.2", text(screen, R.id.cal));           // 0.088 km × 25 kcal
        assertEquals("14.4", text(screen, R.id.distance));     // 60 /min × 60 × 4 m
        assertEquals("92", text(screen, R.id.heart_rate));
        // The percentage shown is the frame's third field, 50.
        assertTrue(text(screen, R.id.heart_percent).endsWith("50%"));

        tap(screen, R.id.start_stop);
        // The upload happens before the screen finishes and opens the result page, so the wait
        // requires both.
        waitFor(() -> account.records.length() > 0 && screen.isFinishing());

        assertEquals(1, account.records.length());
        JSONObject record = account.records.getJSONObject(0);
        assertEquals("2", record.getString("equipType"));
        assertEquals(screen.getString(R.string.foucs_connect), record.getString("deviceName"));
        assertEquals(22, record.getInt("motionCount"));
        assertEquals(0.09, record.getDouble("sumMileage"), 1e-9);
        assertEquals(2.2, record.getDouble("sumCalorie"), 1e-6);
        assertTrue(record.getInt("sumDuration") >= 7);
        assertEquals(92, record.getInt("maxHeart"));
        // The sampled data file carries rows ending in the speed, count and heart shown.
        assertTrue(record.getString("recordDataFileUri").contains(",60,22,92"));
        assertEquals("8A 05 06 01 01 55", bike.lastWritten());
        Intent result = lastStarted(screen);
        assertNotNull(result);
        assertEquals(DetailWebSportActivity.class.getName(), result.getComponent().getClassName());
        // The result page is served from the test server the upload went to.
        assertTrue(result.getStringExtra("url").startsWith(server.address()));
        assertTrue(result.getStringExtra("content").contains("22"));
    }

    @Test
    public void withoutNetworkTheRideIsKeptForRetryAndTheScreenCloses() throws Exception {
        FakeDevice bike = bike("ZY-HEART-0002");
        HeartBleActivity screen = open(HeartBleActivity.class);
        ready(screen);
        tap(screen, R.id.start_stop);
        bike.notify(Frames.heart8A(0, 60, 40, 80));
        waitReal(() -> intField(screen, "elapsedSeconds") >= 7, 12);
        bike.notify(Frames.heart8A(22, 60, 50, 92));
        settle();
        // Port 1 on localhost refuses connections, so the upload at stop fails.
        SettingsStore.getInstance().setServerAddress("http://127.0.0.1:1");

        tap(screen, R.id.start_stop);
        waitFor(screen::isFinishing);

        assertTrue(screen.isFinishing());
        assertNull(lastStarted(screen));
        assertEquals(0, account.records.length());
        // A failed upload stores the full record, with account id, for a later retry. The screen
        // then closes without opening a result.
        JSONObject kept = new JSONObject(SettingsStore.getInstance().getDetailSportData());
        assertEquals(22, kept.getInt("motionCount"));
        assertEquals(account.accountId, kept.getString("accountId"));
    }

    @Test
    public void aModuleThatNeverAnswersEndsInTheHandshakeDialog() throws Exception {
        // The fake stays silent, so the handshake never completes.
        FakeDevice bike = bike("ZY-HEART-0003").answering(false);
        HeartBleActivity screen = open(HeartBleActivity.class);
        waitFor(bike::notifying);
        // 180 polls of 200 ms without a valid reply.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(40));

        assertEquals(screen.getString(R.string.err_handle_1) + "0", latestDialogMessage());
        tap(screen, R.id.start_stop);
        // Tapping start after the failed handshake does not start a ride; protocolState stays 0.
        assertEquals(0, intField(screen, "protocolState"));
        confirmLatestDialog();
        assertTrue(screen.isFinishing());
    }

    @Test
    public void aDropDuringARideEndsItWithTheDisconnectDialog() throws Exception {
        FakeDevice bike = bike("ZY-HEART-0004");
        HeartBleActivity screen = open(HeartBleActivity.class);
        ready(screen);
        tap(screen, R.id.start_stop);
        bike.notify(Frames.heart8A(12, 60, 40, 80));
        settle();

        // Dropping mid-ride discards the ride: no upload, counters reset, sportStarted cleared,
        // and a dialog that closes the screen on confirm.
        bike.disconnect();
        settle();

        assertEquals(screen.getString(R.string.disconnect_dialog), latestDialogMessage());
        assertEquals(screen.getString(R.string.not_connected), text(screen, R.id.status));
        assertFalse((Boolean) field(screen, "sportStarted"));
        assertEquals("0", text(screen, R.id.cycle_count));
        assertEquals(0, account.records.length());
        confirmLatestDialog();
        assertTrue(screen.isFinishing());
    }

    @Test
    public void aTransmissionModuleRideEndedByTheModuleIsUploaded() throws Exception {
        FakeDevice bike = bike("Sport01-0031");
        SportTramissionBleActivity screen = open(SportTramissionBleActivity.class);
        ready(screen);
        assertTrue(bike.written().get(0).startsWith("88 01 0B "));
        // The ninth byte of the handshake, for a Sport01 name, is 03.
        assertEquals("03", bike.written().get(0).split(" ")[8]);
        assertTrue(wrote(bike, "88 03 08 01 01 01 01 55"));

        tap(screen, R.id.start_stop);
        // The transmission console's start tap writes the 88 start frame.
        assertTrue(wrote(bike, "88 0B 08 05 00 01 06 55"));
        bike.notify(Frames.sport0Live(0, 60, 0, 0, 80, 2));
        waitReal(() -> intField(screen, "elapsedSeconds") >= 7, 12);
        bike.notify(Frames.sport0Live(22, 60, 7, 144, 92, 3));
        settle();
        assertEquals("22", text(screen, R.id.cycle_count));
        assertEquals("60", text(screen, R.id.speed));
        assertEquals("0.09", text(screen, R.id.mileage));
        assertEquals("2.2", text(screen, R.id.cal));
        assertEquals("14.4", text(screen, R.id.distance));
        assertEquals("92", text(screen, R.id.heart_rate));

        // The module reports the end of the workout.
        bike.notify(Frames.sport0Summary(4, 8, 22, 9));
        waitFor(() -> account.records.length() > 0 && screen.isFinishing());

        assertEquals(1, account.records.length());
        JSONObject record = account.records.getJSONObject(0);
        assertEquals("2", record.getString("equipType"));
        assertEquals(screen.getString(R.string.bluetooth_sport), record.getString("deviceName"));
        assertEquals(22, record.getInt("motionCount"));
        assertEquals(0.09, record.getDouble("sumMileage"), 1e-9);
        assertEquals(92, record.getInt("maxHeart"));
        assertEquals("88 05 06 01 01 55", bike.lastWritten());
        Intent result = lastStarted(screen);
        assertEquals(DetailWebSportActivity.class.getName(), result.getComponent().getClassName());
        assertTrue(result.getStringExtra("content").contains(screen.getString(R.string.bluetooth_sport)));
    }

    @Test
    public void aKnobModuleSendsItsOwnLayoutAndAShortRideIsNotKept() throws Exception {
        FakeDevice bike = bike("Knob-S3-0032");
        SportTramissionBleActivity screen = open(SportTramissionBleActivity.class);
        ready(screen);
        tap(screen, R.id.start_stop);
        bike.notify(Frames.knobLive(15, 70, 3, 2));
        settle();
        assertEquals("15", text(screen, R.id.cycle_count));
        assertEquals("70", text(screen, R.id.speed));
        // A knob frame has no heart value, so the console shows "-".
        assertEquals("-", text(screen, R.id.heart_rate));

        // The knob's end action on a ride of 3 s and 15 counts.
        bike.notify(Frames.knobLive(15, 0, 3, 4));
        settle();
        assertFalse((Boolean) field(screen, "sportStarted"));
        assertEquals("0", text(screen, R.id.cycle_count));
        assertEquals(0, account.records.length());
        assertEquals("", SettingsStore.getInstance().getDetailSportData());
        assertFalse(screen.isFinishing());
    }
}
