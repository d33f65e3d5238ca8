/*
 * Runs the street-map ride screens with fake BLE machines and a stub server, standing in for the
 * map page by calling the object registered as "html_show_fingure". A ride starts when the
 * bridge's isBiking receives "true". Frames from the machine then come back into the page as
 * javascript:obtainDataByBLE calls whose fields differ by screen. Gear calls write resistance or
 * level frames, and getUnity3DSportResult uploads the ride. Which machine a screen connects to
 * follows from the deviveId and productId extras and the address stored for that machine type.
 */
package com.android.dk.simple.workout;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.webkit.WebView;

import com.android.dk.simple.R;
import com.android.dk.simple.activity.BoatMapBLEActivity;
import com.android.dk.simple.activity.BoatMapTMBLEActivity;
import com.android.dk.simple.activity.BoatMapTramissionBLEActivity;

import app.city.TmBleJsBridge;
import app.city.TransmissionBleJsBridge;
import app.city.WebJsBridge;
import app.database.SettingsStore;

import device.FakeDevice;
import device.Frames;

import java.time.Duration;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The street-map rides (a web page the screen loads, reached through the "html_show_fingure"
 * bridge) for TM bikes (BoatMapTMBLEActivity), "ele" transmission bikes
 * (BoatMapTramissionBLEActivity) and standard machines (BoatMapBLEActivity). A WebView runs no
 * script here: the test calls the bridge as the page would, from a thread of its own, and reads
 * the javascript: calls the screen loads into the page.
 */
@RunWith(RobolectricTestRunner.class)
public class MapRideTest extends SceneRig {
    private static final String MAC = "AA:BB:CC:DD:EE:61";
    private static final String START = "2026-12-16 10:00:00";
    private static final String END = "2026-12-16 10:02:00";

    /**
     * The extras keep the spellings the screens read, so the key strings must stay exactly as
     * written.
     */
    private static Intent map(String deviveId, String productId, String tramission) {
        return new Intent().putExtra("deviveId", deviveId).putExtra("productId", productId).putExtra("Tramission", tramission);
    }

    /**
     * The WebView is read from the screen's own webview field, not looked up by view id.
     */
    private static WebView page(Object screen) {
        return (WebView) get(screen, "webview");
    }

    /**
     * The page address and each script call are both loaded as URLs, so the last loaded URL shows
     * either one.
     */
    private static String lastJs(Object screen) {
        return shadowOf(page(screen)).getLastLoadedUrl();
    }

    @Test
    public void aTmBikeRidesTheMapTheGearsChangeAndTheRideIsUploaded() throws Exception {
        FakeDevice bike = FakeDevice.machine("TMBLE-S0001", MAC);
        bound("ble", "TMBLE-S0001", MAC);
        SettingsStore.getInstance().setBleAdress(MAC);
        SettingsStore.getInstance().setBikeBLEType("ble-bike-TM");
        BoatMapTMBLEActivity ride = open(BoatMapTMBLEActivity.class, map("2", "bike", "TM"));
        assertEquals("https://apis.fitness-app.example/bikeMap/index.html", lastJs(ride));
        // The bridge object is fetched from the WebView by the name the page uses.
        TmBleJsBridge js = (TmBleJsBridge) shadowOf(page(ride)).getJavascriptInterface("html_show_fingure");
        waitFor(bike::notifying);
        assertTrue(ride.getBLESatatus());

        // isBiking("true") starts the ride; without it, later frames are not expected to reach the
        // page.
        fromEngine(() -> js.isBiking("true"));
        bike.notify(Frames.tm(60, 30, 200, 2, 110));
        settle();
        // speed, count, kcal, km, cadence, heart, resistance
        assertEquals("javascript:obtainDataByBLE('15.5,200,12.9,0.86,60,110,30')", lastJs(ride));

        fromEngine(js::gearPlus);
        // From resistance 30, gearPlus writes 0x21 (33) and gearMinus goes back to 0x1E (30).
        assertEquals("A5 50 21 5A", bike.lastWritten());
        fromEngine(js::gearMinus);
        assertEquals("A5 50 1E 5A", bike.lastWritten());

        // This bridge's result call takes no finished flag, unlike the 3D scene's call.
        fromEngine(() -> js.getUnity3DSportResult(START, "0.86", "02:00", "13", END, account.accountId));
        JSONObject r = record(0);
        assertEquals("2", r.getString("deviceType"));
        assertEquals("0.86", r.getString("sumMileage"));
        assertEquals("13", r.getString("sumCalorie"));
        assertEquals("200", r.getString("sumCircle"));
        assertEquals("120", r.getString("sumDuration"));
        assertEquals("25.8", r.getString("avgSpeed"));
        assertEquals("100", r.getString("avgCadence"));
        // Finishing the upload writes the TM start frame again.
        assertEquals("A5 55 AA 5A", bike.lastWritten());

        fromEngine(() -> js.backToAndroid("back"));
        // backToAndroid("back") closes the screen.
        assertTrue(ride.isFinishing());
    }

    @Test
    public void aTooFastMapRideIsRefusedAndALostBikeAbortsThePagesCount() throws Exception {
        FakeDevice bike = FakeDevice.machine("TMBLE-S0001", MAC);
        bound("ble", "TMBLE-S0001", MAC);
        SettingsStore.getInstance().setBleAdress(MAC);
        BoatMapTMBLEActivity ride = open(BoatMapTMBLEActivity.class, map("2", "bike", "TM"));
        TmBleJsBridge js = (TmBleJsBridge) shadowOf(page(ride)).getJavascriptInterface("html_show_fingure");
        waitFor(bike::notifying);
        fromEngine(() -> js.isBiking("true"));

        // 3 km in two minutes is 90 km/h, above the map's limit, so exceed_speed_limit is shown
        // instead of an upload.
        fromEngine(() -> js.getUnity3DSportResult(START, "3.00", "02:00", "40", END, account.accountId));
        settle();
        assertEquals(ride.getString(R.string.exceed_speed_limit), lastToast());
        assertEquals(0, account.records.length());

        bike.disconnect();
        // The abort script call appears only after the main looper has been run on by eleven
        // seconds.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(11));
        assertFalse(ride.getBLESatatus());
        assertEquals("javascript:abortCountToUnity()", lastJs(ride));
    }

    @Test
    public void aTransmissionBikeRidesTheMapWithItsLevelAndPower() throws Exception {
        FakeDevice bike = FakeDevice.machine("ESLinker-0001", MAC);
        bound("ble", "ESLinker-0001", MAC);
        SettingsStore.getInstance().setBleAdress(MAC);
        SettingsStore.getInstance().setBikeBLEType("ble-bike-ele");
        BoatMapTramissionBLEActivity ride = open(BoatMapTramissionBLEActivity.class, map("2", "bike", "ELE"));
        // The transmission screen loads its map page from a different host than the TM and
        // standard screens.
        assertEquals("https://web.fitness-app.example/bikeMap/index.html", lastJs(ride));
        TransmissionBleJsBridge js = (TransmissionBleJsBridge) shadowOf(page(ride)).getJavascriptInterface("html_show_fingure");
        waitFor(bike::notifying);

        fromEngine(() -> js.isBiking("true"));
        assertTrue(bike.written().contains("FB 1E 01 01 02 FC"));
        bike.notify(Frames.eleSpeed(1200));
        bike.notify(Frames.eleRpm(60));
        bike.notify(Frames.eleHeart(110));
        bike.notify(Frames.eleWatts(500));
        bike.notify(Frames.eleLevel(10));
        // The live line is complete once its speed reads 12.0 (1200 / 100), so the test waits for
        // that prefix before splitting it.
        waitFor(() -> lastJs(ride).startsWith("javascript:obtainDataByBLE('12.0,0,"));
        String[] live = lastJs(ride).substring("javascript:obtainDataByBLE('".length()).replace("')", "").split(",");
        // speed, count, kcal, km, cadence, heart, level, watts
        assertEquals("60", live[4]);
        assertEquals("110", live[5]);
        assertEquals("10", live[6]);
        // The power value 500 appears as 50.0, one tenth of it.
        assertEquals("50.0", live[7]);

        fromEngine(js::gearPlus);
        // From level 10, gearPlus writes 0x0B (11) twice and then 0x16 (22), their sum.
        assertEquals("FB 2D 0B 0B 16 FC", bike.lastWritten());

        fromEngine(() -> js.getUnity3DSportResult(START, "0.40", "02:00", "9", END, account.accountId));
        JSONObject r = record(0);
        assertEquals("2", r.getString("deviceType"));
        assertEquals("0.40", r.getString("sumMileage"));
        assertEquals("9", r.getString("sumCalorie"));
        assertEquals("120", r.getString("sumDuration"));
        // 0.40 km / 120 s × 3600 gives 12.0 km/h.
        assertEquals("12.0", r.getString("avgSpeed"));
    }

    @Test
    public void theTransmissionMapConnectsToTheMachineItsPageNames() throws Exception {
        FakeDevice bike = FakeDevice.machine("ESLinker-0001", MAC);
        // The bike's address is stored, but productId "ellipticalb" makes the screen use the
        // elliptical's address instead.
        SettingsStore.getInstance().setBleAdress(MAC);
        FakeDevice elliptical = FakeDevice.machine("ESLinker-0002", "AA:BB:CC:DD:EE:62");
        bound("ellipticalb-ble", "ESLinker-0002", "AA:BB:CC:DD:EE:62");
        SettingsStore.getInstance().setEllipticableBleAdress("AA:BB:CC:DD:EE:62");
        // deviveId "7" with productId "ellipticalb" selects the elliptical.
        open(BoatMapTramissionBLEActivity.class, map("7", "ellipticalb", "ELE"));
        waitFor(elliptical::notifying);
        assertTrue(elliptical.connected());
        assertFalse(bike.connected());
    }

    @Test
    public void aStandardBikeRidesTheMapThroughTheSharedBridge() throws Exception {
        FakeDevice bike = FakeDevice.machine("Smart-0001", MAC);
        bound("ble", "Smart-0001", MAC);
        SettingsStore.getInstance().setBleAdress(MAC);
        BoatMapBLEActivity ride = open(BoatMapBLEActivity.class, map("2", "bike", ""));
        assertEquals("https://apis.fitness-app.example/bikeMap/index.html", lastJs(ride));
        WebJsBridge js = (WebJsBridge) shadowOf(page(ride)).getJavascriptInterface("html_show_fingure");
        waitFor(bike::notifying);

        fromEngine(() -> js.isBiking("true"));
        // isBiking writes this start command to a standard machine.
        assertTrue(bike.written().contains("15 55 03 55"));
        bike.notify(Frames.smart(50, 200, 90));
        settle();
        // 50 rpm × 4.3 m × 60 = 12.9 km/h, and 200 × 4.3 m = 0.86 km. The trailing field is
        // resistance, 0 here.
        assertEquals("javascript:obtainDataByBLE('12.9,200,12.9,0.86,50,90,0')", lastJs(ride));
        // A machine code 10 reports its own perimeter: 10.00 m.
        bike.notify(Frames.smart(30, 50, 90, 10, 20, 10, 0, 0));
        settle();
        // With the reported 10 m perimeter, 30 rpm × 10 m × 60 = 18.0 km/h and 50 × 10 m = 0.50
        // km.
        assertEquals("javascript:obtainDataByBLE('18.0,50,7.5,0.50,30,90,0')", lastJs(ride));

        fromEngine(() -> js.getUnity3DSportResult(START, "0.50", "01:00", "8", END, account.accountId));
        JSONObject r = record(0);
        assertEquals("2", r.getString("deviceType"));
        assertEquals("50", r.getString("sumCircle"));
        assertEquals("60", r.getString("sumDuration"));
        // 0.50 km in 60 s gives 30.0 km/h, and 50 turns in one minute gives a cadence of 50.
        assertEquals("30.0", r.getString("avgSpeed"));
        assertEquals("50", r.getString("avgCadence"));

        // An empty argument also closes the screen.
        fromEngine(() -> js.backToAndroid(""));
        assertTrue(ride.isFinishing());
    }

    @Test
    public void theStandardMapConnectsToTheBoatOrTreadmillItsPageNames() throws Exception {
        FakeDevice boat = FakeDevice.machine("Smart-0002", MAC);
        bound("boat-ble", "Smart-0002", MAC);
        SettingsStore.getInstance().setBoatBleAdress(MAC);
        FakeDevice treadmill = FakeDevice.machine("Smart-0003", "AA:BB:CC:DD:EE:63");
        bound("mec-treadmill-ble", "Smart-0003", "AA:BB:CC:DD:EE:63");
        SettingsStore.getInstance().setTreadmillBleAdress("AA:BB:CC:DD:EE:63");

        // deviveId "4" with productId "boat" connects to the stored boat address and leaves the
        // treadmill alone.
        BoatMapBLEActivity rowing = open(BoatMapBLEActivity.class, map("4", "boat", ""));
        waitFor(boat::notifying);
        assertTrue(boat.connected());
        assertFalse(treadmill.connected());
        // The rowing screen is closed before the treadmill screen opens, so only one screen holds
        // a link at a time.
        close(rowing);
        settle();

        // deviveId "3" with productId "treadmill" selects the treadmill's stored address.
        open(BoatMapBLEActivity.class, map("3", "treadmill", ""));
        waitFor(treadmill::notifying);
        assertTrue(treadmill.connected());
    }
}
