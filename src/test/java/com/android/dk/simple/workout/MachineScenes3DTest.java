/*
 * Runs three 3D ride screens against fake BLE machines and a stub server, using the same entry
 * points the scene calls. Each test binds a machine by name and address, opens its screen, and
 * starts the ride with startSport before it feeds frames or advertisements. It then checks three
 * things: the comma-separated live line sent to the scene, the frames written back to the machine,
 * and whether the final result call uploads the ride, keeps it on the phone or refuses it.
 * Uploaded average speeds follow from the distance and the duration text passed to the result
 * call, not from the start and end stamps.
 */
package com.android.dk.simple.workout;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;

import com.android.dk.simple.DKApplication;
import com.android.dk.simple.R;
import com.android.dk.simple.activity.BLEBicycleFor3DLastActivity;
import com.android.dk.simple.activity.BLETM3DActivity;
import com.android.dk.simple.activity.BLETramission3DActivity;
import com.android.dk.simple.bean.BicycleUploadBean;
import com.android.dk.simple.bean.SportDataCache;

import app.database.SettingsStore;
import app.database.SportDataDao;

import device.FakeDevice;
import device.Frames;

import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * The Unity 3D scenes of the "SMART" advertisers (BLEBicycleFor3DLastActivity), the TM bikes
 * (BLETM3DActivity) and the "ele" transmission bikes (BLETramission3DActivity). The test plays
 * Unity's part: it starts the ride, reads what the screen sent to the scene, and reports the
 * result the scene computed as the engine does, from its own thread.
 */
@RunWith(RobolectricTestRunner.class)
public class MachineScenes3DTest extends SceneRig {
    private static final String MAC = "AA:BB:CC:DD:EE:41";
    /**
     * START and END are two minutes apart in every result call, yet the first test reports "00:20"
     * and gets 30.6 km/h (0.17 km / 20 s × 3600), so the duration argument drives the speed.
     */
    private static final String START = "2026-12-16 10:00:00";
    private static final String END = "2026-12-16 10:02:00";

    // ---- BLEBicycleFor3DLastActivity: no connection, the bike's advertisements ------------------

    private BLEBicycleFor3DLastActivity smartScene(FakeDevice bike) throws Exception {
        // The bound row and the stored address together tell the screen which advertiser is its
        // machine.
        bound("ble", "SMART-0001", MAC);
        SettingsStore.getInstance().setBleAdress(MAC);
        BLEBicycleFor3DLastActivity scene = open(BLEBicycleFor3DLastActivity.class, new Intent().putExtra("type", "1"));
        // The status stays false until the first advertisement from this address arrives, as the
        // later check shows.
        assertFalse(scene.getBLESatatus());
        return scene;
    }

    /** One advertisement per second of the screen's clock (it reads one a second). */
    private void advertiseEachSecond(FakeDevice bike, BLEBicycleFor3DLastActivity scene, byte[] record) throws Exception {
        // Each advertisement is sent only once the screen's per-second check flag is set, which
        // paces one record to each tick of its clock.
        waitFor(() -> (Boolean) get(scene, "isCheckDataOn"));
        bike.advertise(record);
        idle();
    }

    @Test
    public void theSmartSceneReadsTheAdvertisementsAndUploadsTheFinishedRide() throws Exception {
        FakeDevice bike = FakeDevice.machine("SMART-0001", MAC);
        BLEBicycleFor3DLastActivity scene = smartScene(bike);
        bike.advertise(Frames.smartAdvert(0, 0, 500, 0));
        idle();
        assertTrue(scene.getBLESatatus());
        assertEquals(1, unity("hideBLETipsPanel").size());

        // startSport answers "1" when the ride begins; the advertisements after it are counted
        // against the base.
        assertEquals("1", fromEngine(scene::startSport));
        // The counter stood at 500 when the ride began: the first seconds take it as the base.
        while (getInt(scene, "totalTimes") < 4) {
            advertiseEachSecond(bike, scene, Frames.smartAdvert(0, 0, 500, 0));
        }
        // 540 − 500 gives 40 turns, and the second value, 30, is the turns per minute behind the
        // 7.7 km/h.
        advertiseEachSecond(bike, scene, Frames.smartAdvert(0, 30, 540, 0));
        // 40 turns of 4.3 m: 0.17 km, 2.58 kcal; 30 per minute: 7.7 km/h.
        assertEquals("7.7,40,3,0.17,0,30,0", lastUnity("obtainDataByBLE"));

        // A machine that stops ("state" 0x4F and up) aborts the scene's count.
        advertiseEachSecond(bike, scene, Frames.smartAdvert(0, 0, 540, 0x4F));
        // abortCountToUnity is sent exactly once for the stopped-state advertisement.
        assertEquals(1, unity("abortCountToUnity").size());

        // The result arguments are the start stamp, km, mm:ss duration, kcal, end stamp, account
        // id and a finished flag; "true" uploads the ride.
        fromEngine(() -> scene.getUnity3DSportResult(START, "0.17", "00:20", "3", END, "0", "true"));
        JSONObject r = record(0);
        assertEquals(account.accountId, r.getString("accountId"));
        assertEquals("0.17", r.getString("sumMileage"));
        assertEquals("3", r.getString("sumCalorie"));
        assertEquals("40", r.getString("sumCircle"));
        assertEquals("20", r.getString("sumDuration"));
        // deviceType is "2" on the bike uploads of all three screens in this file.
        assertEquals("2", r.getString("deviceType"));
        assertEquals("30.6", r.getString("avgSpeed"));
        // 40 turns in 20 s is 2 a second, or 120 a minute.
        assertEquals("120", r.getString("avgCadence"));
        // The start stamp is rewritten as ISO-8601 with milliseconds and a Z suffix.
        assertEquals("2026-12-16T10:00:00.000Z", r.getString("startTime"));
        // isStartCount is cleared once the finished ride is handled.
        assertFalse((Boolean) get(scene, "isStartCount"));
    }

    @Test
    public void anUnfinishedSmartRideIsKeptHereAndAnImpossibleOneIsRefused() throws Exception {
        FakeDevice bike = FakeDevice.machine("SMART-0001", MAC);
        BLEBicycleFor3DLastActivity scene = smartScene(bike);
        fromEngine(scene::startSport);

        // A "false" finished flag stores the ride in the local table instead of uploading it, with
        // "02:00" turned into 120 seconds.
        fromEngine(() -> scene.getUnity3DSportResult(START, "0.50", "02:00", "7", END, "0", "false"));
        List<BicycleUploadBean> kept = new SportDataDao().getZeroHeartSportData();
        assertEquals(1, kept.size());
        assertEquals("0.50", kept.get(0).getSumMileage());
        assertEquals("120", kept.get(0).getSumDuration());

        // 2 km in 20 s is 360 km/h.
        fromEngine(() -> scene.getUnity3DSportResult(START, "2.00", "00:20", "7", END, "0", "true"));
        settle();
        assertEquals(scene.getString(2131493548), lastToast());
        // The refused ride produces a toast and no record on the server.
        assertEquals(0, account.records.length());
    }

    @Test
    public void aSmartRideTheServerCannotTakeWaitsForTheNextUpload() throws Exception {
        FakeDevice bike = FakeDevice.machine("SMART-0001", MAC);
        BLEBicycleFor3DLastActivity scene = smartScene(bike);
        fromEngine(scene::startSport);
        // With the server stopped, the upload fails and the ride lands in SportDataCache under the
        // empty group keys.
        server.stop();
        fromEngine(() -> scene.getUnity3DSportResult(START, "0.50", "02:00", "7", END, "0", "true"));
        SportDataCache cache = new SportDataCache(DKApplication.getAppContext());
        // The cache entry appears only after the failed request returns, so the test waits for it.
        waitFor(() -> cache.getUnUploadDataByGroup("", "") != null);
        assertEquals("2", cache.getUnUploadDataByGroup("", "").get(0).getDevice_type());
        assertTrue(cache.getUnUploadDataByGroup("", "").get(0).getData_cache().contains("\"sumMileage\":\"0.50\""));
    }

    // ---- BLETM3DActivity: TM / ele-zy bikes ----------------------------------------------------

    private FakeDevice tmBike() {
        FakeDevice bike = FakeDevice.machine("TMBLE-S0001", MAC);
        bound("ble", "TMBLE-S0001", MAC);
        SettingsStore.getInstance().setBleAdress(MAC);
        // This bike-type setting picks the TM protocol that the next two tests rely on.
        SettingsStore.getInstance().setBikeBLEType("ble-bike-TM");
        return bike;
    }

    @Test
    public void theTmSceneSendsCadenceAndResistanceAndItsFinishedRideIsUploaded() throws Exception {
        FakeDevice bike = tmBike();
        // The deviceType extra reappears as deviceName in getInitInfo.
        BLETM3DActivity scene = open(BLETM3DActivity.class, new Intent().putExtra("type", "21").putExtra("deviceType", "bike"));
        waitFor(bike::notifying);
        assertTrue(scene.getBLESatatus());
        assertEquals("bike", new JSONObject(scene.getInitInfo()).getString("deviceName"));

        assertEquals("1", fromEngine(scene::startSport));
        // startSport writes this TM start frame; the same frame is written again when the ride is
        // finished.
        assertTrue(bike.written().contains("A5 55 AA 5A"));
        bike.notify(Frames.tm(60, 5, 200, 1, 100));
        settle();
        // 60 turns a minute of 4.3 m: 15.5 km/h; 200 turns: 0.86 km, 12.9 kcal.
        assertEquals("15.5,200,13,0.86,5,60,100,0,5", lastUnity("obtainDataByBLE"));
        // The frame's fourth value, 1, is stored as TMBikeVersion in the settings' preferences.
        assertEquals(1, ((android.content.SharedPreferences) get(SettingsStore.getInstance(), "prefs")).getInt("TMBikeVersion", -1));

        fromEngine(scene::upDrag);
        assertEquals("A5 50 08 5A", bike.lastWritten());
        // A scene resistance of 20 is written as 0x14, its hexadecimal value, inside the A5 50 …
        // 5A frame.
        fromEngine(() -> scene.sceneCurrentResistance("20"));
        assertEquals("A5 50 14 5A", bike.lastWritten());

        fromEngine(() -> scene.getUnity3DSportResult(START, "0.86", "02:00", "13", END, account.accountId, "true"));
        JSONObject r = record(0);
        assertEquals("0.86", r.getString("sumMileage"));
        assertEquals("200", r.getString("sumCircle"));
        // "02:00" is 120 s, and 0.86 km / 120 s × 3600 gives the 25.8 km/h average speed.
        assertEquals("120", r.getString("sumDuration"));
        assertEquals("2", r.getString("deviceType"));
        assertEquals("25.8", r.getString("avgSpeed"));
        // 200 turns over two minutes gives 100 a minute.
        assertEquals("100", r.getString("avgCadence"));
        // Finishing the ride writes the start frame again as the last command.
        assertEquals("A5 55 AA 5A", bike.lastWritten());

        // A second "finished" from the scene uploads nothing more.
        fromEngine(() -> scene.getUnity3DSportResult(START, "0.86", "02:00", "13", END, account.accountId, "true"));
        settle();
        // The repeated call leaves the server with one record.
        assertEquals(1, account.records.length());
    }

    @Test
    public void theTmSceneKeepsAnUnfinishedRideAndWarnsOfAnOddClock() throws Exception {
        FakeDevice bike = tmBike();
        BLETM3DActivity scene = open(BLETM3DActivity.class, new Intent().putExtra("type", "21").putExtra("deviceType", "bike"));
        waitFor(bike::notifying);
        fromEngine(scene::startSport);

        // Two hours exactly on the scene's clock is one of the times taken for a wrong phone clock.
        fromEngine(() -> scene.getUnity3DSportResult(START, "30.00", "120:00", "400", END, account.accountId, "false"));
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertNotNull(dialog);
        assertEquals(scene.getString(R.string.time_error_dialog), shadowOf(dialog).getMessage().toString());
        List<BicycleUploadBean> kept = new SportDataDao().getZeroHeartSportData();
        assertEquals(1, kept.size());
        // "120:00" minutes is kept as 7200 seconds, even though the warning dialog is shown.
        assertEquals("7200", kept.get(0).getSumDuration());
        assertEquals(0, account.records.length());

        // 5 km in a minute: no bike does 300 km/h.
        fromEngine(() -> scene.getUnity3DSportResult(START, "5.00", "01:00", "80", END, account.accountId, "true"));
        settle();
        // 5 km / 60 s × 3600 gives 300 km/h, which is refused with the speed_error toast.
        assertEquals(scene.getString(R.string.speed_error), lastToast());
        assertEquals(0, account.records.length());

        // The bike drops the link: the scene is told to stop counting.
        bike.disconnect();
        settle();
        assertFalse(scene.getBLESatatus());
        // Only the dropped link sent an abort here, so the count is one.
        assertEquals(1, unity("abortCountToUnity").size());
    }

    // ---- BLETramission3DActivity: "ele" transmission bikes --------------------------------------

    @Test
    public void theTransmissionSceneIntegratesTheSpeedAndUploadsTheFinishedRide() throws Exception {
        FakeDevice bike = FakeDevice.machine("ESLinker-0001", MAC);
        bound("ble", "ESLinker-0001", MAC);
        SettingsStore.getInstance().setBleAdress(MAC);
        // "ble-bike-ele" selects the transmission protocol for the bound ESLinker machine.
        SettingsStore.getInstance().setBikeBLEType("ble-bike-ele");
        BLETramission3DActivity scene = open(BLETramission3DActivity.class, new Intent().putExtra("type", "16").putExtra("deviceType", "bike"));
        waitFor(bike::notifying);
        assertTrue(scene.getBLESatatus());

        assertEquals("1", fromEngine(scene::startSport));
        // The second start frame carries level 0x0C twice and then 0x18, their sum.
        assertTrue(bike.written().contains("FB 1E 01 01 02 FC"));
        assertTrue(bike.written().contains("FB 2D 0C 0C 18 FC"));
        // The speed value 1800 is shown as 18.0 km/h, one hundredth of it.
        bike.notify(Frames.eleSpeed(1800));
        bike.notify(Frames.eleRpm(70));
        // The power value 1234 is shown as 123.4 W, one tenth of it.
        bike.notify(Frames.eleWatts(1234));
        bike.notify(Frames.eleHeart(115));
        bike.notify(Frames.eleLevel(12));
        settle();
        // The machine answers the highest-level query: 24.
        waitFor(() -> (Boolean) get(scene, "getMaxLevel"));
        assertEquals("24", scene.getMaxForceLevel(MAC));
        // The live line shows the new speed only after all the frames have been parsed, so the
        // test waits for the 18.0 prefix.
        waitFor(() -> lastUnity("obtainDataByBLE") != null && lastUnity("obtainDataByBLE").startsWith("18.0,0,"));
        String[] live = lastUnity("obtainDataByBLE").split(",");
        // speed, 0, kcal, distance, 0, rpm, heart, watts, level
        assertEquals("18.0", live[0]);
        assertEquals("70", live[5]);
        assertEquals("115", live[6]);
        assertEquals("123.4", live[7]);
        assertEquals("12", live[8]);

        fromEngine(() -> scene.sceneCurrentResistance("30"));
        // The requested 30 is above the reported maximum of 24, so the frame carries 0x18 (24)
        // twice and their sum 0x30.
        assertEquals("FB 2D 18 18 30 FC", bike.lastWritten());

        fromEngine(() -> scene.getUnity3DSportResult(START, "1.50", "05:00", "20", END, account.accountId, "true"));
        JSONObject r = record(0);
        assertEquals("1.50", r.getString("sumMileage"));
        assertEquals("300", r.getString("sumDuration"));
        assertEquals("2", r.getString("deviceType"));
        // 1.50 km over "05:00" (300 s) gives 18.0 km/h.
        assertEquals("18.0", r.getString("avgSpeed"));
        assertFalse((Boolean) get(scene, "isStartCount"));
    }
}
