/*
 * Drives the Unity 3D workout scenes under Robolectric against FakeDevice machines. Each test
 * opens a scene with an intent and plays the engine's side by calling the scene's engine-facing
 * methods through fromEngine. It then feeds frames through the device and checks three things: the
 * bytes written back, the JSON pushed to Unity, and the records that reach the account. The
 * helpers here bind a device at one shared address, wait out the handshake, and walk a dialog's
 * view tree for buttons and web views. Scenes are closed and settled before a second visit, so a
 * test can check that reconnecting and re-registering work.
 */
package com.android.dk.simple.workout;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;

import com.android.dk.simple.R;
import com.android.dk.simple.activity.BLEBicycleFor3DActivity;
import com.android.dk.simple.fragment.Test3DActivity;
import com.android.dk.simple.last.HeartBle3DActivity;
import com.android.dk.simple.last.QIaoshanBLEBicycleFor3DActivity;
import com.android.dk.simple.last.SportTramissionBle3DActivity;
import com.android.dk.simple.last.Treadmill3DActivity;

import app.database.SettingsStore;
import app.dialog.WebViewDialog;
import app.net.ApiUrls;
import app.util.AvatarUtils;

import device.FakeDevice;
import device.Frames;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import sport.SportDataUploader;

/**
 * The Unity 3D scenes of the handshaking modules (HeartBle3DActivity's "8A" heart modules,
 * SportTramissionBle3DActivity's "88" Sport0/Knob modules), the Qiaoshan bike
 * (QIaoshanBLEBicycleFor3DActivity), the electric treadmill (Treadmill3DActivity), the test scene
 * (Test3DActivity) and the music dialog the scenes open (WebViewDialog). The test plays Unity.
 */
@RunWith(RobolectricTestRunner.class)
public class ModuleScenes3DTest extends SceneRig {
    /**
     * Shared by the bike, heart, sport and treadmill machines here; the rope gets its own address
     * so it can be bound beside the bike.
     */
    private static final String MAC = "AA:BB:CC:DD:EE:51";

    /**
     * Creates a machine under the given name, binds it as the "ble" device and stores its address
     * as the bike address, so that a scene opened next finds it; only the name differs between
     * tests.
     */
    private FakeDevice bikeNamed(String name) {
        FakeDevice device = FakeDevice.machine(name, MAC);
        bound("ble", name, MAC);
        SettingsStore.getInstance().setBleAdress(MAC);
        return device;
    }

    /**
     * Opens the scene with type "1" and the given deviceType, then waits until BLEStatus reaches
     * 2, at which getBLEStatus answers "true". The bound on T means every scene passed in,
     * SportTramissionBle3DActivity included, is a HeartBle3DActivity.
     */
    private <T extends HeartBle3DActivity> T handshaken(Class<T> screen, String deviceType) throws Exception {
        T scene = open(screen, new Intent().putExtra("type", "1").putExtra("deviceType", deviceType));
        // Unity asks before the module answered the handshake: not ready yet.
        assertEquals("0", fromEngine(scene::startSport));
        waitFor(() -> getInt(scene, "BLEStatus") == 2);
        assertEquals(2, getInt(scene, "BLEStatus"));
        assertEquals("true", scene.getBLEStatus());
        return scene;
    }

    /**
     * Parses the latest obtainData message sent to Unity; callers wait or settle first so that a
     * push exists.
     */
    private static JSONObject lastPush() throws Exception {
        return new JSONObject(lastUnity("obtainData"));
    }

    @Test
    public void theHeartModuleSceneShakesHandsStreamsItsFramesAndUploadsTheRide() throws Exception {
        FakeDevice module = bikeNamed("ZY-HEART-0001");
        HeartBle3DActivity scene = handshaken(HeartBle3DActivity.class, "bike");
        // Only the first write is checked by position; the 8A 03 frame only has to be among the
        // writes, so other writes in between do not fail the test.
        assertTrue(module.written().get(0).startsWith("8A 01 0B"));
        assertTrue(module.written().contains("8A 03 08 02 00 01 02 55"));

        // Once the handshake is done, startSport answers "1" and writes the 8A 05 frame.
        assertEquals("1", fromEngine(scene::startSport));
        assertEquals("8A 05 06 01 01 55", module.lastWritten());
        module.notify(Frames.heart8A(100, 50, 60, 110));
        // Waiting on the content, sumCircle 100, rather than on any push skips pushes made before
        // this frame arrived.
        waitFor(() -> lastUnity("obtainData") != null && lastUnity("obtainData").contains("\"sumCircle\":100"));
        // The module's perimeter 4.30 m and 15.00 kcal per km: 100 turns are 0.43 km and 6.45 kcal;
        // 50 per minute are 12.9 km/h.
        JSONObject push = lastPush();
        assertEquals("0.43", push.getString("sumDistance"));
        assertEquals(6.45, push.getDouble("sumKcal"), 1e-9);
        assertEquals("12.9", push.getString("speed"));
        assertEquals(50, push.getInt("rpm"));
        assertEquals(110, push.getInt("heart"));
        assertTrue(push.getInt("sumTime") >= 1);

        set(scene, "totalTimes", 60);
        module.notify(Frames.heart8A(100, 50, 60, 110));
        settle();
        fromEngine(() -> scene.endSport("true"));
        JSONObject r = record(0);
        assertEquals("2", r.getString("equipType"));
        assertEquals(100, r.getInt("motionCount"));
        assertEquals(0.43, r.getDouble("sumMileage"), 1e-9);
        assertEquals(6.45, r.getDouble("sumCalorie"), 1e-9);
        assertEquals(110, r.getInt("averageHeart"));
        int seconds = r.getInt("sumDuration");
        // The duration may read 60 or 61, so averageFrequency is checked with the same integer
        // division: 100 × 60 / 60 gives 100, and 100 × 60 / 61 gives 98.
        assertTrue(seconds >= 60 && seconds <= 61);
        assertEquals(100 * 60 / seconds, r.getInt("averageFrequency"));
        // A row of the ride's data file holds rpm, count and heart in that order, here 50, 100 and
        // 110.
        assertTrue(r.getString("recordDataFileUri").contains(",50,100,110"));
        // Ending writes the same frame as starting did, and isStartCount is false after a saved
        // ride.
        assertEquals("8A 05 06 01 01 55", module.lastWritten());
        assertFalse((Boolean) get(scene, "isStartCount"));

        // A second ride on the same scene sends only its own rows.
        assertEquals("1", fromEngine(scene::startSport));
        module.notify(Frames.heart8A(200, 70, 60, 120));
        set(scene, "totalTimes", 60);
        module.notify(Frames.heart8A(200, 70, 60, 120));
        settle();
        fromEngine(() -> scene.endSport("true"));
        String second = record(1).getString("recordDataFileUri");
        assertTrue(second, second.contains(",70,200,120") && !second.contains(",50,100,110"));
    }

    @Test
    public void theHeartModuleSceneConnectsAgainOnTheNextVisitAndKeepsAnUnsavedRide() throws Exception {
        bikeNamed("ZY-HEART-0001");
        HeartBle3DActivity first = handshaken(HeartBle3DActivity.class, "bike");
        // Closing and settling lets the first scene let go of the module, so the second visit must
        // connect again; FakeDevice.get returns the same machine by its address.
        close(first);
        settle();

        FakeDevice module = FakeDevice.get(MAC);
        HeartBle3DActivity second = handshaken(HeartBle3DActivity.class, "bike");
        assertEquals("1", fromEngine(second::startSport));
        module.notify(Frames.heart8A(300, 60, 60, 100));
        settle();
        // Two hours exactly on the clock: the code takes it for a wrong phone clock. Unity ends
        // without saving: the ride is kept for a later upload and the counters stay.
        set(second, "totalTimes", 7200);
        fromEngine(() -> second.endSport("false"));
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertNotNull(dialog);
        assertEquals(second.getString(R.string.dialog_remind), shadowOf(dialog).getMessage().toString());
        // The kept ride is read back from SettingsStore's detail sport data, with its 300 counts,
        // while the account gets no record.
        waitFor(() -> !SettingsStore.getInstance().getDetailSportData().isEmpty());
        assertEquals(300, new JSONObject(SettingsStore.getInstance().getDetailSportData()).getInt("motionCount"));
        assertEquals(0, account.records.length());
        assertTrue((Boolean) get(second, "isStartCount"));

        // A frame count no rider makes is refused.
        set(second, "totalTimes", 10);
        fromEngine(() -> second.endSport("true"));
        settle();
        assertEquals(second.getString(R.string.incorrect_frequency_exceeded), lastToast());
        assertEquals(0, account.records.length());
    }

    @Test
    public void theSportModuleSceneSpeaksThe88FramesForABikeAndARope() throws Exception {
        FakeDevice module = bikeNamed("Sport01-0001");
        SportTramissionBle3DActivity scene = handshaken(SportTramissionBle3DActivity.class, "bike");
        // The 88 module handshakes like the 8A one, but its frames begin with 88, and its start
        // frame is 88 0B.
        assertTrue(module.written().get(0).startsWith("88 01 0B"));
        assertTrue(module.written().contains("88 03 08 01 01 01 01 55"));
        assertEquals("1", fromEngine(scene::startSport));
        assertEquals("88 0B 08 05 00 01 06 55", module.lastWritten());
        // Count 100 and rpm 50 give the same 0.43 km and 12.9 km/h as the heart module, so this
        // module is also reckoned at 4.30 m a turn; heart 105 comes from the frame.
        module.notify(Frames.sport0Live(100, 50, 30, 129, 105, 2));
        waitFor(() -> lastUnity("obtainData") != null && lastUnity("obtainData").contains("\"sumCircle\":100"));
        JSONObject push = lastPush();
        assertEquals("0.43", push.getString("sumDistance"));
        assertEquals("12.9", push.getString("speed"));
        assertEquals(105, push.getInt("heart"));

        set(scene, "totalTimes", 60);
        fromEngine(() -> scene.endSport("true"));
        JSONObject r = record(0);
        assertEquals("2", r.getString("equipType"));
        assertEquals(100, r.getInt("motionCount"));
        close(scene);
        settle();

        // The rope is bound as "rope-ble" and stored as the rope address; with deviceType "rope",
        // the handshake sends an 88 03 frame that differs from the bike's.
        FakeDevice rope = FakeDevice.machine("Sport01-0006", "AA:BB:CC:DD:EE:52");
        bound("rope-ble", "Sport01-0006", "AA:BB:CC:DD:EE:52");
        SettingsStore.getInstance().setRopeBLEAdress("AA:BB:CC:DD:EE:52");
        SportTramissionBle3DActivity ropeScene = handshaken(SportTramissionBle3DActivity.class, "rope");
        assertTrue(rope.written().contains("88 03 08 05 00 01 05 55"));
        fromEngine(ropeScene::startSport);
        rope.notify(Frames.sport0Live(150, 120, 75, 0, 0, 2));
        settle();
        set(ropeScene, "totalTimes", 75);
        fromEngine(() -> ropeScene.endSport("true"));
        JSONObject jumps = record(1);
        // A rope session is recorded as equipType 9, against the bike's 2, with its 150 jumps as
        // motionCount.
        assertEquals("9", jumps.getString("equipType"));
        assertEquals(150, jumps.getInt("motionCount"));
    }

    @Test
    public void theQiaoshanSceneTakesTheBikesOwnClockAndScoresTheRide() throws Exception {
        FakeDevice bike = bikeNamed("QS-bike-0001");
        QIaoshanBLEBicycleFor3DActivity scene = open(QIaoshanBLEBicycleFor3DActivity.class,
                new Intent().putExtra("type", "1").putExtra("deviceType", "bike"));
        // No handshake wait here: the scene counts as ready once the bike notifies. startSport
        // writes the clear frame, and isClearZeroStatus turns false after it.
        waitFor(bike::notifying);
        assertTrue(scene.getBLESatatus());
        assertEquals("1", fromEngine(scene::startSport));
        waitFor(() -> bike.written().contains("BF BA 05 00 FB") && !(Boolean) get(scene, "isClearZeroStatus"));

        // The fields run minutes 2, seconds 0, heart 130, count 200, distance 15, kcal 456,
        // cadence 100, then speed 20 and 50, then 4. The scene takes the bike's own clock, 2 × 60
        // + 0 = 120 s, reads distance and kcal in tenths (1.5 and 45.6), and joins the speed parts
        // as 20.5.
        bike.notify(Frames.qiaoshan(2, 0, 130, 200, 15, 456, 100, 20, 50, 4));
        settle();
        JSONObject push = lastPush();
        assertEquals(120, push.getInt("sumTime"));
        assertEquals(200, push.getInt("sumCircle"));
        assertEquals("1.5", push.getString("sumDistance"));
        assertEquals("45.6", push.getString("sumKcal"));
        assertEquals("20.5", push.getString("speed"));
        assertEquals(130, push.getInt("heart"));

        fromEngine(() -> scene.endSport("true"));
        JSONObject r = record(0);
        assertEquals(200, r.getInt("motionCount"));
        assertEquals(120, r.getInt("sumDuration"));
        // averageFrequency is 200 counts over 2 minutes, so 100; averageSpeed is 1.5 km over 120
        // s, so 1.5 × 3600 / 120 = 45 km/h.
        assertEquals(100, r.getInt("averageFrequency"));
        assertEquals(1.5, r.getDouble("sumMileage"), 1e-9);
        assertEquals(45.6, r.getDouble("sumCalorie"), 1e-4);
        assertEquals(45.0, r.getDouble("averageSpeed"), 1e-9);
        // The score adds the duration's share (of 120 s) and the cadence's share (of 100 a
        // minute) to the heart zone's part, as the other scenes do.
        int max = AvatarUtils.getAvatarSize();
        // The zone is the highest band that heart 130 exceeds among 0.9, 0.8, 0.7 and 0.6 of
        // getAvatarSize's value, else 1; if that value were 200, 130 exceeds only 120, giving zone
        // 2.
        int zone = 130 > 0.9 * max ? 5 : 130 > 0.8 * max ? 4 : 130 > 0.7 * max ? 3 : 130 > 0.6 * max ? 2 : 1;
        // part[zone] is the heart part of the score; index 0 is never read, because zone is at
        // least 1.
        double[] part = {0, 0.4 * 0.4, 0.4 * 0.7, 0.4 * 0.8, 0.4 * 0.9, 0.4};
        assertEquals(zone, r.getInt("trainGrade"));
        // sportLevel is the duration share plus the cadence share plus the heart part, times 5,
        // with 0.3 passed to both SportDataUploader helpers.
        assertEquals((SportDataUploader.calcMileage(120, "2", 0.3) + SportDataUploader.calcCalorie(100, "2", 0.3) + part[zone]) * 5,
                r.getDouble("sportLevel"), 1e-9);
        // This row holds cadence 100, count 200, an empty field, the frame's last value 4 and
        // heart 130.
        assertTrue(r.getString("recordDataFileUri").contains(",100,200,,4,130"));
        assertEquals("BF BA 05 00 FB", bike.lastWritten());
    }

    @Test
    public void theQiaoshanScenesLiveRoomOpensOnTheScreenThatAsksForIt() throws Exception {
        bikeNamed("QS-bike-0002");
        Intent bike = new Intent().putExtra("type", "1").putExtra("deviceType", "bike");
        QIaoshanBLEBicycleFor3DActivity first = open(QIaoshanBLEBicycleFor3DActivity.class, bike);
        // showWatchLive shows a dialog; after the first scene is closed, the second scene's call
        // must show a new dialog, not the first one again.
        fromEngine(first::showWatchLive);
        Dialog firstRoom = ShadowDialog.getLatestDialog();
        assertTrue(firstRoom.isShowing());
        close(first);
        settle();

        QIaoshanBLEBicycleFor3DActivity again = open(QIaoshanBLEBicycleFor3DActivity.class, bike);
        fromEngine(again::showWatchLive);
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        assertNotSame(firstRoom, ShadowDialog.getLatestDialog());
        close(again);
    }

    @Test
    public void theTreadmillSceneFollowsTheTreadmillsStartAndSpeedAndUploadsTheRun() throws Exception {
        FakeDevice treadmill = FakeDevice.machine("Sport04-0001", MAC);
        bound("mec-treadmill-ble", "Sport04-0001", MAC);
        SettingsStore.getInstance().setTreadmillBleAdress(MAC);
        Treadmill3DActivity scene = open(Treadmill3DActivity.class, new Intent().putExtra("type", "1").putExtra("deviceType", "ele-treadmill"));
        waitFor(() -> getInt(scene, "BLEStatus") == 2);
        assertEquals("true", scene.getBLEStatus());
        // getInitInfo reports the treadmill's limits; the slope command below is capped at this
        // maxSlope.
        JSONObject init = new JSONObject(scene.getInitInfo());
        assertEquals(20.0, init.getDouble("maxSpeed"), 1e-6);
        assertEquals(0.8, init.getDouble("minSpeed"), 1e-6);
        assertEquals(15, init.getInt("maxSlope"));
        assertEquals("1", init.getString("isSupportSlope"));

        // The scene is ready; the treadmill's own start key starts the scene, which starts the run.
        fromEngine(scene::isReadScene);
        treadmill.notify(Frames.treadmill88(0, 0, 0, 0, 0, 0, 0, 0, 1));
        settle();
        assertEquals(1, unity("startSport").size());
        assertEquals("1", fromEngine(scene::startSport));
        assertEquals("88 05 08 01 00 01 02 55", treadmill.lastWritten());
        // Last values 2 and then 3 follow the start. With 3, the frame's values are pushed: speed
        // 80 tenths is 8.0, distance 30 tenths is 0.3 km, kcal 20 shows as 20.00, and the slope is
        // 2.
        treadmill.notify(Frames.treadmill88(0, 0, 0, 0, 0, 0, 0, 0, 2));
        treadmill.notify(Frames.treadmill88(80, 300, 120, 30, 20, 120, 2, 0, 3));
        settle();
        JSONObject push = lastPush();
        assertEquals("8.0", push.getString("speed"));
        assertEquals(300, push.getInt("sumCircle"));
        assertEquals(120, push.getInt("sumTime"));
        assertEquals("0.3", push.getString("sumDistance"));
        assertEquals("20.00", push.getString("sumKcal"));
        assertEquals(120, push.getInt("heart"));
        assertEquals(2, push.getInt("slope"));
        assertEquals(0, push.getInt("countdown"));

        fromEngine(() -> scene.sceneCurrentSpeed("10.5"));
        // 10.5 km/h goes out as 0x69, which is 105 tenths; the slope request of 30 goes out as
        // 0x0F, which is 15, the maxSlope from init.
        assertEquals("88 04 07 69 02 6B 55", treadmill.lastWritten());
        fromEngine(() -> scene.sceneCurrentSlope("30"));
        assertEquals("88 04 07 50 0F 5F 55", treadmill.lastWritten());

        fromEngine(() -> scene.endSport("true"));
        JSONObject r = record(0);
        assertEquals("00", r.getString("modelId"));
        assertEquals("0.3", r.getString("sumMileage"));
        assertEquals("20.00", r.getString("sumCalorie"));
        assertEquals("300", r.getString("sumCircle"));
        assertEquals("120", r.getString("sumDuration"));
        assertEquals("3", r.getString("deviceType"));
        // The averages come from the last frame: 0.3 km in 120 s is 0.3 × 3600 / 120 = 9.00 km/h,
        // and 300 counts in 2 minutes is 150 a minute. Ending writes the 88 05 frame with 04 where
        // starting had 01.
        assertEquals("9.00", r.getString("avgSpeed"));
        assertEquals("150", r.getString("avgCadence"));
        assertEquals("88 05 08 01 00 04 05 55", treadmill.lastWritten());
    }

    @Test
    public void theTreadmillsStopAndErrorReachTheScene() throws Exception {
        FakeDevice treadmill = FakeDevice.machine("Sport04-0001", MAC);
        bound("mec-treadmill-ble", "Sport04-0001", MAC);
        SettingsStore.getInstance().setTreadmillBleAdress(MAC);
        Treadmill3DActivity scene = open(Treadmill3DActivity.class, new Intent().putExtra("type", "1").putExtra("deviceType", "ele-treadmill"));
        waitFor(() -> getInt(scene, "BLEStatus") == 2);
        assertEquals("1", fromEngine(scene::startSport));
        // Speed falling to 0 with last value 4 makes the scene send endSport to Unity once; the 88
        // 0E frame's 05 is shown as the errorCode string followed by 5.
        treadmill.notify(Frames.treadmill88(80, 300, 120, 30, 20, 0, 0, 0, 3));
        treadmill.notify(Frames.treadmill88(0, 300, 120, 30, 20, 0, 0, 0, 4));
        treadmill.notify("88 0E 06 05 00 55");
        settle();
        assertEquals(1, unity("endSport").size());
        assertEquals(scene.getString(R.string.errorCode) + "5", lastUnity("showErrorCode"));

        // Unity ends without sending: the run is kept here.
        fromEngine(() -> scene.endSport("false"));
        // The kept run is the single entry in SportDataDao's zero-heart list.
        assertEquals(1, new app.database.SportDataDao().getZeroHeartSportData().size());
        assertEquals(0, account.records.length());
    }

    @Test
    public void theTestSceneOnlyParsesFramesOnceSomethingGivesItAnAddressAndTurnsItsDataOn() throws Exception {
        FakeDevice bike = bikeNamed("Smart-0001");
        Test3DActivity scene = open(Test3DActivity.class, new Intent().putExtra("type", "1"));
        settle();
        // Nothing in the app gives it a device: it stays unconnected.
        assertFalse(bike.connected());

        set(scene, "deviceAddress", MAC);
        scene.connectDevice();
        waitFor(bike::notifying);
        bike.notify(Frames.smart(50, 200, 90));
        settle();
        assertNull(lastUnity("obtainDataByBLE"));
        set(scene, "dataEnabled", true);
        bike.notify(Frames.smart(50, 200, 90));
        settle();
        // 50 a minute of 4.3 m: 12.9 km/h; 200 turns: 0.86 km, 12 kcal.
        assertEquals("12.9,200,12,0.86,0,50,90", lastUnity("obtainDataByBLE"));

        // A second visit registers its receiver again.
        close(scene);
        settle();
        Test3DActivity again = open(Test3DActivity.class, new Intent().putExtra("type", "1"));
        set(again, "deviceAddress", MAC);
        set(again, "dataEnabled", true);
        // connectDevice is called only once the new visit has its bicycleService.
        waitFor(() -> get(again, "bicycleService") != null);
        again.connectDevice();
        waitFor(bike::connected);
        settle();
        // Empties the Unity player's recorded messages before the new frame, so that older sends
        // no longer count.
        UnityPlayerMessagesClear.run();
        bike.notify(Frames.smart(50, 220, 90));
        settle();
        // 220 turns of 4.3 m are 0.946 km, shown as 0.95; 0.946 × 15 kcal per km is 14.19, kept as
        // 14, just as 200 turns gave 12.9, kept as 12.
        assertEquals("12.9,220,14,0.95,0,50,90", lastUnity("obtainDataByBLE"));

        // Back ends the scene, which is finishing right after.
        again.onBackPressed();
        assertTrue(again.isFinishing());
    }

    /**
     * Unity asks each scene for its start data and reports its clock from the engine's own thread:
     * the data comes back, and a clock the code takes for a wrong phone
     * time opens the scene's dialog on the UI thread.
     */
    @Test
    public void everySceneAnswersTheEngineAndWarnsOfAnOddClock() throws Exception {
        SettingsStore.getInstance().setBleAdress(MAC);
        SettingsStore.getInstance().setTreadmillBleAdress(MAC);
        Intent bike = new Intent().putExtra("type", "1").putExtra("deviceType", "bike");
        // Seven scenes are visited; only BLETramission3DActivity, QIaoshanBLEBicycleFor3DActivity
        // and Treadmill3DActivity get a clock check, the others only the init data.
        Class<?>[] screens = {BLEBicycleFor3DActivity.class, com.android.dk.simple.activity.BLEBicycleFor3DLastActivity.class,
                com.android.dk.simple.activity.BLETM3DActivity.class, com.android.dk.simple.activity.BLETramission3DActivity.class,
                HeartBle3DActivity.class, QIaoshanBLEBicycleFor3DActivity.class, Treadmill3DActivity.class};
        for (Class<?> screen : screens) {
            @SuppressWarnings("unchecked")
            android.app.Activity scene = open((Class<android.app.Activity>) screen, screen == Treadmill3DActivity.class
                    ? new Intent().putExtra("type", "1").putExtra("deviceType", "ele-treadmill") : bike);
            // getInitInfo is called by reflection because the scenes are held as plain Activity;
            // each answer must carry the nickName Eve.
            String init = fromEngine(() -> (String) scene.getClass().getMethod("getInitInfo").invoke(scene));
            JSONObject data = new JSONObject(init);
            assertEquals("Eve", data.getString("nickName"));

            String expected = null;
            if (scene instanceof com.android.dk.simple.activity.BLETramission3DActivity) {
                com.android.dk.simple.activity.BLETramission3DActivity ele = (com.android.dk.simple.activity.BLETramission3DActivity) scene;
                // A ride from 10:00 to 13:50 lasts 230:00, which this scene answers with
                // timeErrorDialog.
                fromEngine(() -> ele.getUnity3DSportResult("2026-12-16 10:00:00", "0.00", "230:00", "0", "2026-12-16 13:50:00", "", "false"));
                expected = scene.getString(R.string.timeErrorDialog);
            } else if (scene instanceof QIaoshanBLEBicycleFor3DActivity) {
                set(scene, "totalTimes", 7200);
                fromEngine(() -> ((QIaoshanBLEBicycleFor3DActivity) scene).endSport("false"));
                expected = scene.getString(R.string.video_over);
            } else if (scene instanceof Treadmill3DActivity) {
                set(scene, "totalTimes", 13800);
                fromEngine(() -> ((Treadmill3DActivity) scene).endSport("false"));
                expected = scene.getString(R.string.unknown_exception);
            }
            if (expected != null) {
                assertEquals(expected, shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
            }
            // Each scene is closed and settled before the next one opens, since they all use one
            // address.
            close(scene);
            settle();
        }
    }

    /** The scenes' music is the app's H5 library in a dialog; its exit hands the music back to the scene. */
    @Test
    public void theMusicDialogShowsTheLibraryAndItsExitGivesTheSceneItsMusicBack() throws Exception {
        bikeNamed("Smart-0001");
        BLEBicycleFor3DActivity scene = open(BLEBicycleFor3DActivity.class, new Intent().putExtra("type", "1"));
        // showMusic shows a WebViewDialog loading MUSIC_PAGE_URL.
        fromEngine(scene::showMusic);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog instanceof WebViewDialog);
        assertTrue(dialog.isShowing());
        WebView page = find(dialog.getWindow().getDecorView(), WebView.class);
        assertEquals(ApiUrls.MUSIC_PAGE_URL, shadowOf(page).getLastLoadedUrl());

        // Hide only sets the window to GONE and tells Unity nothing; a second showMusic shows the
        // same dialog again.
        button(dialog, scene.getString(R.string.music_hide)).performClick();
        assertEquals(View.GONE, dialog.getWindow().getDecorView().getVisibility());
        assertTrue(unity("showInnerMusic").isEmpty());

        fromEngine(scene::showMusic);
        assertEquals(View.VISIBLE, dialog.getWindow().getDecorView().getVisibility());
        assertTrue(dialog == ShadowDialog.getLatestDialog());
        // Exit also hides the window, and sends showInnerMusic to Unity once, giving the scene its
        // music back.
        button(dialog, scene.getString(R.string.music_exit)).performClick();
        assertEquals(View.GONE, dialog.getWindow().getDecorView().getVisibility());
        assertEquals(1, unity("showInnerMusic").size());
    }

    /**
     * Returns the first Button, in depth-first order, whose text equals the given string; fails
     * the test with an AssertionError when none does.
     */
    private static Button button(Dialog dialog, String text) {
        for (Button b : all(dialog.getWindow().getDecorView(), Button.class, new java.util.ArrayList<>())) {
            if (text.equals(b.getText().toString())) {
                return b;
            }
        }
        throw new AssertionError("no button " + text);
    }

    /**
     * Returns the first view of the type in that same order, asserting that at least one exists.
     */
    private static <V extends View> V find(View root, Class<V> type) {
        java.util.List<V> found = all(root, type, new java.util.ArrayList<>());
        assertFalse(found.isEmpty());
        return found.get(0);
    }

    /**
     * Walks the tree depth-first, a parent before its children, adding each view of the type to
     * out and returning out; a view that is no ViewGroup ends its branch.
     */
    private static <V extends View> java.util.List<V> all(View v, Class<V> type, java.util.List<V> out) {
        if (type.isInstance(v)) {
            out.add(type.cast(v));
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                all(((ViewGroup) v).getChildAt(i), type, out);
            }
        }
        return out;
    }

    /**
     * Empties the list of messages the Unity player has recorded as sent.
     */
    private static final Runnable UnityPlayerMessagesClear = com.unity3d.player.UnityPlayer.sentMessages::clear;
}
