/*
 * Drives three elliptical and bike screens end to end against simulated BLE machines and the stub
 * backend. One screen reads notified frames over a connection. One reads the machine only from its
 * advertised scan record. One takes separate frames for level, speed, cadence, power and heart
 * rate, and writes level commands back. Each test stores the device row, address and machine type
 * in SettingsStore and opens the screen with the intent its sport page would send. It taps start
 * and feeds frames while real time and the main looper run, then stops and checks the shown
 * values, the uploaded record and the commands written. Other tests cover a session that is too
 * fast, out of reach or cannot be uploaded.
 */
package com.android.dk.simple.workout;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import com.android.dk.simple.activity.AccountFlowTest;
import com.android.dk.simple.DKApplication;
import com.android.dk.simple.R;
import com.android.dk.simple.activity.DetailWebSportActivity;
import com.android.dk.simple.activity.EllipticabBleActivity;
import com.android.dk.simple.activity.EllipticabLastBleActivity;
import com.android.dk.simple.activity.EllipticalbTramissionBleEleActivity;
import com.android.dk.simple.activity.MallActivity;
import com.android.dk.simple.bean.SportDataCache;

import app.database.SettingsStore;

import device.FakeDevice;
import device.Frames;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/**
 * The ellipticals and the "ele" transmission machines: EllipticabBleActivity (standard frames
 * over GATT), EllipticabLastBleActivity (a "SMART" elliptical read from its advertisements) and
 * EllipticalbTramissionBleEleActivity (bike or elliptical with electronic resistance, "FD" frames),
 * each opened as its sport page opens it for the bound machine, used, stopped and uploaded.
 */
@RunWith(RobolectricTestRunner.class)
public class EllipticalWorkoutsTest extends WorkoutBase {

    private FakeDevice bindElliptical(String name, String type) throws Exception {
        // The stored type is the only thing that tells the plain elliptical from the ele one set
        // up through this same helper.
        bound("ellipticalb-ble", name, MAC);
        SettingsStore.getInstance().setEllipticableBleAdress(MAC);
        SettingsStore.getInstance().setEllipticableBleType(type);
        return FakeDevice.machine(name, MAC);
    }

    /** A frame of the elliptical: cadence 40, stride 1.50 m (mode 10), 50 kcal a 1000 m of strides. */
    private static byte[] stride(long count, int heart) {
        // Only the count and heart rate vary between frames; every other argument stays fixed, so
        // the speed and stride-based values stay steady.
        return Frames.smart(40, count, heart, 10, 50, 1, 50, 0);
    }

    @Test
    public void anEllipticalSessionShowsTheFramesIsUploadedAndOpensItsResult() throws Exception {
        FakeDevice elliptical = bindElliptical("Smart-0005", "ellipticalb-ble");
        EllipticabBleActivity screen = open(EllipticabBleActivity.class, new Intent());
        waitFor(elliptical::notifying);

        tap(screen, R.id.start);
        assertEquals(screen.getString(R.string.stop_sport), text(screen, R.id.start));
        // The start tap writes its command before any frame is sent.
        assertEquals("15 55 03 55", elliptical.lastWritten());
        // Cumulative counts 3, 6 … 21, one a second apart.
        for (int s = 1; s <= 7; s++) {
            send(elliptical, stride(3 * s, 105));
            runFor(1000);
        }

        // 40 a minute with 1.50 m strides: 40 x 60 x 1.5 / 1000 = 3.6 km/h; 21 strides = 0.0315 km.
        assertEquals("3.6", text(screen, R.id.speed));
        assertEquals("21", text(screen, R.id.cadence));
        assertEquals("40", text(screen, R.id.pace));
        // 21 × 1.5 m = 31.5 m, shown as 0.03 km; 1.5 × 21 × 50 / 1000 = 1.575 kcal, shown as 1.6.
        assertEquals("0.03", text(screen, R.id.distance));
        assertEquals("1.6", text(screen, R.id.calorie));
        assertEquals("105", text(screen, R.id.heartRate));
        int seconds = seconds(text(screen, R.id.time));
        assertTrue(seconds > 5);

        tap(screen, R.id.start);
        waitFor(() -> account.records.length() == 1 && screen.isFinishing());

        JSONObject record = lastRecord();
        assertEquals("7", record.getString("equipType"));
        assertEquals(screen.getString(R.string.sport_type_ellipticab), record.getString("deviceName"));
        assertEquals(21, record.getInt("motionCount"));
        assertEquals(seconds, record.getInt("sumDuration"));
        // For a 7 s clock this is (int)(21 / 7 × 60) = 180; the seconds are read from the screen
        // because real timing decides them.
        assertEquals((int) (21f / seconds * 60), record.getInt("averageFrequency"));
        assertEquals(0.03, record.getDouble("sumMileage"), 1e-9);
        assertEquals(1.5 * 21 * 50 / 1000, record.getDouble("sumCalorie"), 1e-9);
        assertEquals(105, record.getInt("maxHeart"));
        JSONObject head = new JSONObject(record.getString("recordDataFileUri").split("\n")[0]);
        assertEquals(1.5, head.getDouble("length_param"), 1e-9);
        // 1.5 × 50 / 1000 = 0.075 kcal a stride, so 21 strides make the 1.575 uploaded above.
        assertEquals(1.5 * 50 / 1000, head.getDouble("kcal_param"), 1e-9);
        Intent result = lastStarted(screen);
        assertEquals(DetailWebSportActivity.class.getName(), result.getComponent().getClassName());
        assertTrue(result.getStringExtra("content").contains("21圈"));
    }

    @Test
    public void anEllipticalTooFastIsNotUploadedAndTheHeartLinkLeadsToTheShop() throws Exception {
        FakeDevice elliptical = bindElliptical("Smart-0005", "ellipticalb-ble");
        EllipticabBleActivity screen = open(EllipticabBleActivity.class, new Intent());
        waitFor(elliptical::notifying);
        tap(screen, R.id.start);
        for (int s = 1; s <= 7; s++) {
            // Counts rise 30 a second to 210 in seven seconds, ten times the pace of the session
            // above; stopping then only shows a toast and uploads nothing.
            send(elliptical, stride(30L * s, 0));
            runFor(1000);
        }
        tap(screen, R.id.start);
        settle();
        assertEquals(screen.getString(R.string.motion_less_four_minutes), ShadowToast.getTextOfLatestToast());
        assertEquals(0, account.records.length());
        // The screen stays open after the refused session, so its heart-rate link can still be
        // tapped.
        assertFalse(screen.isFinishing());

        // No heart strap bound: the heart rate leads to the shop.
        tap(screen, R.id.heartRate);
        assertEquals(MallActivity.class.getName(), lastStarted(screen).getComponent().getClassName());
    }

    @Test
    public void withoutTheEllipticalNothingStarts() throws Exception {
        // refuseConnections keeps the screen from ever connecting, so the start tap only shows a
        // toast and the button keeps its start text.
        bindElliptical("Smart-0005", "ellipticalb-ble").refuseConnections();
        EllipticabBleActivity away = open(EllipticabBleActivity.class, new Intent());
        settle();
        tap(away, R.id.start);
        assertEquals(away.getString(R.string.device_uncontect), ShadowToast.getTextOfLatestToast());
        assertEquals(away.getString(R.string.begin_sport), text(away, R.id.start));
    }

    // ---- EllipticabLastBleActivity: read from the advertisements ----

    @Test
    public void anAdvertisingEllipticalIsTimedOnceASecondAndUploaded() throws Exception {
        FakeDevice elliptical = bindElliptical("SMART-0006", "ellipticalb-ble");
        FakeDevice strap = strap();
        EllipticabLastBleActivity screen = open(EllipticabLastBleActivity.class, new Intent());
        waitFor(strap::notifying);
        // The elliptical is known only by what it advertises; the strap is the connected device,
        // so the test waits on it before the elliptical starts advertising every 200 ms.
        elliptical.scanRecord(Frames.smartAdvert(16, 20, 1000, 0x20)).startAdvertising(200);
        runFor(300);

        tap(screen, R.id.tv_start);
        long started = System.currentTimeMillis();
        int counter = 1000;
        // Each pass raises the advertised counter by 2 and sends heart rate 101, ending once the
        // screen's speed field, used here as the stride count, reaches 18 or after 40 passes.
        for (int i = 0; i < 40 && Integer.parseInt(text(screen, R.id.speed)) < 18; i++) {
            elliptical.scanRecord(Frames.smartAdvert(16, 20, counter, 0x20));
            strap.heartRate(101);
            runFor(1000);
            counter += 2;
        }
        elliptical.stopAdvertising();
        // These real seconds bound the screen's clock below.
        int realSeconds = (int) ((System.currentTimeMillis() - started) / 1000);

        // Rate 20 with 5.8 m strides: 20 x 60 x 5.8 / 1000 = 6.96 km/h; 15 kcal a km, truncated.
        int steps = Integer.parseInt(text(screen, R.id.speed));
        // For 18 strides: 18 × 5.8 = 104.4 m, "0.10km", and (int)(15 × 0.1044) = 1 kcal.
        String km = String.format(java.util.Locale.US, "%.2f", steps * 5.8 / 1000);
        assertEquals(km + "km", text(screen, R.id.distance));
        assertEquals((int) (15 * steps * 5.8 / 1000) + "kcal", text(screen, R.id.kcal));
        assertEquals("020", text(screen, R.id.base_rpm));
        assertEquals("101", text(screen, R.id.heart));
        int seconds = seconds(text(screen, R.id.time));
        // One clock: it counts the seconds the machine moved, never more than the real ones.
        assertTrue(seconds + " s on the clock in " + realSeconds + " s", seconds <= realSeconds + 1 && seconds >= realSeconds - 3);

        tap(screen, R.id.tv_start);
        waitFor(() -> account.records.length() == 1);
        JSONObject record = lastRecord();
        // This screen's record uses other field names, deviceType, sumCircle and avgCadence among
        // them, and holds each as a string.
        assertEquals("7", record.getString("deviceType"));
        assertEquals(km, record.getString("sumMileage"));
        assertEquals(String.valueOf(steps), record.getString("sumCircle"));
        assertEquals(String.valueOf(seconds), record.getString("sumDuration"));
        assertEquals(String.valueOf((int) (steps * 1.0f / seconds * 60)), record.getString("avgCadence"));
        // After the upload the screen clears its values, so the distance reads zero again.
        assertEquals("0.00km", text(screen, R.id.distance));
    }

    @Test
    public void anAdvertisingEllipticalNotInReachCannotStartAndAFailedUploadIsKept() throws Exception {
        FakeDevice elliptical = bindElliptical("SMART-0006", "ellipticalb-ble");
        EllipticabLastBleActivity screen = open(EllipticabLastBleActivity.class, new Intent());
        runFor(300);
        // With nothing advertised yet, start only shows a toast.
        tap(screen, R.id.tv_start);
        assertEquals(screen.getString(R.string.sport_treadmill_tip), ShadowToast.getTextOfLatestToast());

        elliptical.scanRecord(Frames.smartAdvert(16, 20, 1000, 0x20)).startAdvertising(200);
        runFor(300);
        tap(screen, R.id.tv_start);
        int counter = 1000;
        for (int i = 0; i < 40 && Integer.parseInt(text(screen, R.id.speed)) < 18; i++) {
            elliptical.scanRecord(Frames.smartAdvert(16, 20, counter, 0x20));
            runFor(1000);
            counter += 2;
        }
        // From here uploads go to loopback port 1, so the session must end up in the local cache
        // instead of on the stub.
        SettingsStore.getInstance().setServerAddress("http://127.0.0.1:1");
        // The machine reports it stopped: the session ends as if Stop was tapped.
        elliptical.scanRecord(Frames.smartAdvert(16, 20, counter, 0x50));
        // The distance returning to zero marks the end of the session.
        waitFor(() -> "0.00km".equals(text(screen, R.id.distance)));
        elliptical.stopAdvertising();
        SportDataCache cache = new SportDataCache(DKApplication.getAppContext());
        // ConsoleRig's waitFor passes ms / 20 polls, so 750 polls allow about 15 s for the failed
        // upload to reach the cache.
        AccountFlowTest.waitFor(() -> cache.getUnUploadDataByGroup("", "") != null, 750);
        // The cached row holds the record's JSON, and its deviceType 7 matches what this screen
        // uploads.
        assertEquals("7", new JSONObject(cache.getUnUploadDataByGroup("", "").get(0).getData_cache()).getString("deviceType"));
        assertEquals(0, account.records.length());
    }

    // ---- EllipticalbTramissionBleEleActivity: the "ele" transmission bike and elliptical ----

    @Test
    public void anEleBikeRideShowsTheFdFramesControlsTheLevelAndIsUploaded() throws Exception {
        // The ele bike is set up with the bike address and bike type rather than through the
        // elliptical helper.
        bound("ble", "ESLinker-0001", MAC);
        SettingsStore.getInstance().setBleAdress(MAC);
        SettingsStore.getInstance().setBikeBLEType("ble-bike-ele");
        FakeDevice bike = FakeDevice.machine("ESLinker-0001", MAC);
        // deviceType "bike" chooses the bike variant; the ele elliptical test below passes
        // "ellipticalb".
        EllipticalbTramissionBleEleActivity screen = open(EllipticalbTramissionBleEleActivity.class,
                new Intent().putExtra("deviceType", "bike"));
        waitFor(bike::notifying);

        tap(screen, R.id.toggle_button);
        // The start command is checked by position, not as the last write, because later writes
        // follow it.
        assertEquals("FB 1E 01 01 02 FC", bike.written().get(0));
        assertEquals(screen.getString(R.string.pause), text(screen, R.id.toggle_button));
        send(bike, Frames.eleLevel(5));
        send(bike, Frames.eleSpeed(4000));
        send(bike, Frames.eleRpm(70));
        send(bike, Frames.eleWatts(1234));
        send(bike, Frames.eleHeart(99));
        // Speed 4000 shows as 40.0, cadence 70 is padded to 070, and power 1234 shows as 123.4 W.
        assertEquals("40.0", text(screen, R.id.speed));
        assertEquals("070", text(screen, R.id.cadence));
        assertEquals("5", text(screen, R.id.level));
        assertEquals("123.4W", text(screen, R.id.power));
        assertEquals("99", text(screen, R.id.heart_rate));

        // One tap up from level 5 writes a level command at once.
        tap(screen, R.id.increase_button);
        assertEquals("FB 2D 06 06 0C FC", bike.lastWritten());
        // Real time runs until the clock reaches 11 s, long enough for the once-a-second level
        // writes to repeat.
        while (seconds(text(screen, R.id.time)) < 11) {
            runFor(200);
        }
        // The machine asked for its highest level and each second is sent the level again.
        assertTrue(bike.written().contains("FB 3C 01 01 02 FC"));
        assertEquals("FB 2D 06 06 0C FC", bike.lastWritten());

        int seconds = seconds(text(screen, R.id.time));
        String km = text(screen, R.id.distance).replace("km", "");
        String kcal = text(screen, R.id.calory).replace("kcal", "");
        // 40 km/h: 40 / 3600 km each second (the first second may pass before the speed comes).
        String early = String.format(java.util.Locale.US, "%.2f", (seconds - 1) * 40 / 3600.0);
        String late = String.format(java.util.Locale.US, "%.2f", seconds * 40 / 3600.0);
        assertTrue(km, km.equals(early) || km.equals(late));
        // Stopping writes two commands in order, the later one checked as the last write below,
        // and then uploads.
        tap(screen, R.id.toggle_button);
        waitFor(() -> account.records.length() == 1);

        assertTrue(bike.written().contains("FB 1E 02 02 04 FC"));
        assertEquals("FB 1E 03 03 06 FC", bike.lastWritten());
        JSONObject record = lastRecord();
        assertEquals("2", record.getString("deviceType"));
        assertEquals(km, record.getString("sumMileage"));
        assertEquals(kcal, record.getString("sumCalorie"));
        // The record repeats the screen's own strings; for the turn count checked next, 0.12 km
        // gives 120 / 6.22 ≈ 19.3, which may differ by up to 2.
        assertEquals(String.valueOf(seconds), record.getString("sumDuration"));
        // Its turns: the distance over 6.22 m.
        assertEquals(Double.parseDouble(km) * 1000 / 6.22, Integer.parseInt(record.getString("sumCircle")), 2.0);
        assertEquals("0.00km", text(screen, R.id.distance));
    }

    @Test
    public void anEleEllipticalTooFastIsNotUploaded() throws Exception {
        FakeDevice elliptical = bindElliptical("ESLinker-0002", "ellipticalb-ble-ele");
        EllipticalbTramissionBleEleActivity screen = open(EllipticalbTramissionBleEleActivity.class,
                new Intent().putExtra("deviceType", "ellipticalb"));
        waitFor(elliptical::notifying);
        tap(screen, R.id.toggle_button);
        // Following the 4000 → 40.0 reading above, 6000 is 60 km/h; it is sent once and held for
        // eight seconds.
        send(elliptical, Frames.eleSpeed(6000));
        while (seconds(text(screen, R.id.time)) < 8) {
            runFor(200);
        }
        tap(screen, R.id.toggle_button);
        settle();
        // Stopping a session at that speed shows the speed-limit toast and uploads nothing.
        assertEquals(screen.getString(R.string.speedlimit), ShadowToast.getTextOfLatestToast());
        assertEquals(0, account.records.length());
    }
}
