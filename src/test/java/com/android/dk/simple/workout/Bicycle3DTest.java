/*
 * Drives the two Unity 3D ride screens from start to finish, with the test acting as the engine.
 * Each test binds a fake machine, opens the screen and asks it to start through startSport. It
 * then feeds frames and reports the engine's finish through getUnity3DSportResult. Last, it checks
 * the record the local account server received. startedRide waits for the clear write and for
 * isClearZeroStatus to drop before any frame is sent, and ride paces frames until the screen's own
 * totalTimes counter passes a given number of seconds. An impossible cadence, an odd clock and an
 * unreachable server each end without a server record.
 */
package com.android.dk.simple.workout;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;

import com.android.dk.simple.R;
import com.android.dk.simple.activity.BLEBicycleFor3DActivity;
import com.android.dk.simple.last.SmallSportDevice3DActivity;

import app.database.SettingsStore;

import device.FakeDevice;
import device.Frames;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * The Unity 3D ride for standard machines (BLEBicycleFor3DActivity) and the small devices'
 * 3D scene of types 28/29 (SmallSportDevice3DActivity). The test plays Unity's part.
 */
@RunWith(RobolectricTestRunner.class)
public class Bicycle3DTest extends SceneRig {
    private static final String MAC = "AA:BB:CC:DD:EE:31";

    /**
     * Creates the fake "Smart" machine at MAC, binds it with the "ble" type, and stores the same
     * address and type in SettingsStore before any scene opens.
     */
    private FakeDevice bike() {
        FakeDevice bike = FakeDevice.machine("Smart-0001", MAC);
        bound("ble", "Smart-0001", MAC);
        SettingsStore.getInstance().setBleAdress(MAC);
        SettingsStore.getInstance().setBikeBLEType("ble");
        return bike;
    }

    /** A bike's start as the scene makes it: the screen clears the machine and waits for its echo. */
    private BLEBicycleFor3DActivity startedRide(FakeDevice bike) throws Exception {
        // The "type" extra sent here comes back as scenseType in the init info, which is why "1"
        // is checked there.
        BLEBicycleFor3DActivity scene = open(BLEBicycleFor3DActivity.class, new Intent().putExtra("type", "1"));
        waitFor(bike::notifying);
        assertTrue(scene.getBLESatatus());
        // startSport also returns "1" when there is no link, as the out-of-reach test shows. Only
        // the clear write tells whether the start reached the machine.
        assertEquals("1", fromEngine(scene::startSport));
        // Frames are sent only after the clear command has been written and the scene has reset
        // isClearZeroStatus, so counting starts from the cleared totals.
        waitFor(() -> bike.written().contains("15 55 03 55") && !(Boolean) get(scene, "isClearZeroStatus"));
        assertFalse((Boolean) get(scene, "isClearZeroStatus"));
        return scene;
    }

    /** Frames of a bike with a 10.00 m wheel and 20 kcal per km until the screen counted the seconds. */
    private void ride(FakeDevice bike, BLEBicycleFor3DActivity scene, int count, int seconds) throws Exception {
        // The loop stops on the screen's own second counter, not on frames sent. Each frame raises
        // the total by 5, capped at count: count 25 gives 5, 10, 15, 20, 25, 25 and so on.
        for (int i = 1; getInt(scene, "totalTimes") < seconds; i++) {
            bike.notify(Frames.smart(30, Math.min(count, 5L * i), 120, 10, 20, 10, 0, 0));
            // A waitFor whose condition never holds serves as a plain pause of 10 between frames.
            waitFor(() -> false, 10);
        }
        // One last frame with the full count makes the final total equal count even if the loop
        // ended before the cap was reached.
        bike.notify(Frames.smart(30, count, 120, 10, 20, 10, 0, 0));
        settle();
    }

    @Test
    public void aRideStreamsLiveValuesToTheSceneAndItsResultReachesTheServer() throws Exception {
        FakeDevice bike = bike();
        BLEBicycleFor3DActivity scene = startedRide(bike);
        JSONObject init = new JSONObject(scene.getInitInfo());
        assertEquals("Eve", init.getString("nickName"));
        assertEquals("Zhejiang", init.getString("province"));
        assertEquals("1", init.getString("scenseType"));
        assertEquals("bike", init.getString("deviceName"));

        // Seven counted seconds and 25 turns are the duration and count the record is checked
        // against below.
        ride(bike, scene, 25, 7);
        // speed 30 rpm x 60 x 10 m = 18.0 km/h, 25 turns x 10 m = 0.25 km, x 20 kcal/km = 5.0 kcal.
        assertEquals("18.0,25,5.0,0.25,10,30,120", lastUnity("obtainDataByBLE"));

        int seconds = getInt(scene, "totalTimes");
        // The engine's clock string is built from totalTimes, so the time it reports agrees with
        // the screen's own count.
        fromEngine(() -> scene.getUnity3DSportResult("", "", "00:" + seconds, "", "", "", "true"));

        JSONObject r = record(0);
        assertEquals("2", r.getString("equipType"));
        assertEquals(25, r.getInt("motionCount"));
        assertEquals(0.25, r.getDouble("sumMileage"), 1e-9);
        assertEquals(5.0, r.getDouble("sumCalorie"), 1e-9);
        assertEquals(120, r.getInt("averageHeart"));
        assertEquals(120, r.getInt("maxHeart"));
        assertTrue(r.getInt("sumDuration") >= 7);
        // averageFrequency is turns a minute by integer division: 25 x 60 / 7 = 214 for a 7 s
        // ride.
        assertEquals(25 * 60 / r.getInt("sumDuration"), r.getInt("averageFrequency"));
        String file = r.getString("recordDataFileUri");
        // The record file starts with a JSON header line holding the wheel length. Data lines
        // follow, one of them carrying cadence 30, count 25 and heart 120.
        assertEquals(10.0, new JSONObject(file.substring(0, file.indexOf('\n'))).getDouble("length_param"), 1e-9);
        assertTrue(file, file.contains(",30,25,120"));
        // The detail page address is stored only after the upload completes, so the test waits for
        // it before reading its url.
        waitFor(() -> !SettingsStore.getInstance().getLastSportDetailWebUrl().isEmpty());
        assertTrue(new JSONObject(SettingsStore.getInstance().getLastSportDetailWebUrl()).getString("url").contains("once/motion/detail"));
        // The machine is cleared again and the screen stops counting.
        assertEquals("15 55 03 55", bike.lastWritten());
        assertFalse((Boolean) get(scene, "isStartCount"));
    }

    @Test
    public void aShortRideUploadsNothingAndAnOddClockFromTheEngineShowsItsDialog() throws Exception {
        FakeDevice bike = bike();
        BLEBicycleFor3DActivity scene = startedRide(bike);
        // Only one frame is sent and no seconds are counted before the engine reports its result.
        bike.notify(Frames.smart(30, 25, 0, 10, 20, 10, 0, 0));
        settle();

        // Unity reports its time from its own thread; 120:00 is one of the times the code takes
        // for a wrong phone clock.
        fromEngine(() -> scene.getUnity3DSportResult("", "", "120:00", "", "", "", "true"));
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertNotNull(dialog);
        assertEquals(scene.getString(R.string.phone_time_error), shadowOf(dialog).getMessage().toString());
        settle();
        // Neither the clock dialog nor the ride leaves a record on the server, and the screen has
        // stopped counting.
        assertEquals(0, account.records.length());
        assertFalse((Boolean) get(scene, "isStartCount"));
    }

    @Test
    public void aCadenceNoBikeCanMakeIsRefusedAndAFailedUploadIsKeptForRetry() throws Exception {
        FakeDevice bike = bike();
        BLEBicycleFor3DActivity scene = startedRide(bike);
        // 400 turns in 6 counted seconds is 400 x 60 / 6 = 4000 a minute, which the screen refuses
        // with a toast.
        ride(bike, scene, 400, 6);
        fromEngine(() -> scene.getUnity3DSportResult("", "", "00:06", "", "", "", "true"));
        settle();
        assertEquals(scene.getString(R.string.bluetooth_error_tips_one), lastToast());
        assertEquals(0, account.records.length());

        // The counters were kept: the same ride, now long enough, ends without a server.
        server.stop();
        set(scene, "totalTimes", 101);
        fromEngine(() -> scene.getUnity3DSportResult("", "", "01:41", "", "", "", "true"));
        waitFor(() -> !SettingsStore.getInstance().getDetailSportData().isEmpty());
        JSONObject kept = new JSONObject(SettingsStore.getInstance().getDetailSportData());
        assertEquals(400, kept.getInt("motionCount"));
        assertEquals("2", kept.getString("equipType"));
    }

    @Test
    public void aBikeOutOfReachLeavesTheSceneWaitingForIt() throws Exception {
        // With connections refused, the link stays down, so startSport must neither write to the
        // bike nor tell the engine to hide its Bluetooth tips.
        FakeDevice bike = bike().refuseConnections();
        BLEBicycleFor3DActivity scene = open(BLEBicycleFor3DActivity.class, new Intent().putExtra("type", "1"));
        settle();
        assertFalse(scene.getBLESatatus());
        assertEquals("1", fromEngine(scene::startSport));
        settle();
        assertTrue(bike.toString() + " " + scene.getBLESatatus(), bike.written().isEmpty());
        assertTrue(unity("hideBLETipsPanel").isEmpty());
    }

    @Test
    public void theSmallDeviceSceneConnectsToTheRopeItsPageNamesAndUploadsItsCircles() throws Exception {
        FakeDevice hula = FakeDevice.machine("HULA-0001", "AA:BB:CC:DD:EE:32");
        // A hula address is stored as well, which lets the test prove the scene connects only to
        // the rope named by the deviceType extra.
        SettingsStore.getInstance().setHulaBLEAdress("AA:BB:CC:DD:EE:32");
        FakeDevice rope = FakeDevice.machine("SkipRope-0001", "AA:BB:CC:DD:EE:33");
        bound("rope-ble", "SkipRope-0001", "AA:BB:CC:DD:EE:33");
        SettingsStore.getInstance().setRopeBLEAdress("AA:BB:CC:DD:EE:33");

        SmallSportDevice3DActivity scene = open(SmallSportDevice3DActivity.class,
                new Intent().putExtra("type", "28").putExtra("deviceType", "rope"));
        waitFor(rope::notifying);
        assertTrue(rope.connected());
        assertFalse(hula.connected());

        assertEquals("1", fromEngine(scene::startSport));
        // The rope gets its own start command rather than the bike's clear write, and the scene
        // waits for it in the same way.
        waitFor(() -> rope.written().contains("AA 05 01 01 01 55") && !(Boolean) get(scene, "isClearZeroStatus"));
        rope.notify(Frames.hula(60, 0, 30, 123, 110));
        settle();
        // [15] of the frame, circles, kcal, the device's seconds, heart.
        assertEquals("23,60,12.3,30,110", lastUnity("sendHulaDataToUnity"));

        set(scene, "totalTimes", 30);
        fromEngine(() -> scene.getUnity3DSportResult("", "", "00:30", "", "", "", "true"));
        JSONObject r = record(0);
        assertEquals("10", r.getString("equipType"));
        assertEquals(60, r.getInt("motionCount"));
        assertEquals(12.3, r.getDouble("sumCalorie"), 1e-9);
        assertEquals(30, r.getInt("sumDuration"));
        assertEquals(120, r.getInt("averageFrequency"));
    }
}
