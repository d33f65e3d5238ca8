/*
 * Tests the fingertip heart-rate screen on Robolectric's shadow camera and the plank page's
 * JavaScript bridge, with a fresh StubServer and an emptied settings store for each test. The
 * heart test grants the camera permission and starts a measurement. It feeds NV21 frames through
 * the preview callback while moving both the real clock and the main looper's clock forward, then
 * reads the computed rate and the static camera field by reflection. It checks the history list in
 * the same screen and in a newly built one, which needs the local table's rows to outlive the
 * screen. The plank test reads the bundled page to confirm it uses the bridge, then calls the
 * bridge methods directly.
 */
package com.android.dk.simple.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.hardware.Camera;
import android.os.Looper;
import android.view.KeyEvent;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import com.android.dk.simple.R;

import app.city.WebJsBridge;
import app.database.DatabaseHelper;
import app.database.SettingsStore;

import java.io.InputStream;
import java.time.Duration;
import java.util.Arrays;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import server.StubServer;

/**
 * The fingertip heart-rate test on the camera (Robolectric's camera plays the torch-lit
 * fingertip) with its history; the plank page's bridge to the app.
 */
@RunWith(RobolectricTestRunner.class)
public class HeartTestAndPlankTest {
    /**
     * A new server for each test, stopped in stop.
     */
    private StubServer server;

    @Before
    public void start() throws Exception {
        server = new StubServer();
        SettingsStore.getInstance().clearAll();
        // The store is cleared first so values from another test don't carry over. The address and
        // account are then set on the empty store.
        SettingsStore.getInstance().setServerAddress(server.address());
        // Account 10001 is the same id whose heart_history rows are deleted below.
        SettingsStore.getInstance().setAccountId("10001");
        // The local tables outlive a test (one database for the whole run): start without rows.
        DatabaseHelper.getInstance(RuntimeEnvironment.getApplication()).getWritableDatabase()
                .execSQL("delete from heart_history where accountId=?", new Object[]{"10001"});
    }

    @After
    public void stop() {
        server.stop();
    }

    /** One preview frame (NV21) of even brightness: luma y, neutral colour. */
    private static byte[] frame(Camera.Size size, int y) {
        // NV21 holds a full-size luma plane plus chroma at quarter resolution, two bytes per
        // sample. At 640×480 that is 307200 luma bytes and 153600 chroma bytes, 460800 in all.
        byte[] data = new byte[size.width * size.height * 3 / 2];
        Arrays.fill(data, 0, size.width * size.height, (byte) y);
        // The chroma part starts right after the width × height luma bytes.
        Arrays.fill(data, size.width * size.height, data.length, (byte) 128);
        return data;
    }

    @Test
    public void aFingertipPulseOfOneBeatASecondIsMeasuredAndKept() throws Exception {
        // Granted before the screen is built. Without it the start click only asks for the
        // permission, as the second test shows.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        TestHeartActivity test = Robolectric.buildActivity(TestHeartActivity.class).setup().get();
        ListView history = test.findViewById(R.id.historylist);
        assertEquals(0, history.getAdapter().getCount());

        test.findViewById(R.id.start).performClick();
        // The camera is a static field, so it is read with a null target, unlike heartRate, which
        // is read from the instance.
        java.lang.reflect.Field opened = TestHeartActivity.class.getDeclaredField("camera");
        opened.setAccessible(true);
        Camera camera = (Camera) opened.get(null);
        assertNotNull(camera);
        assertEquals(Camera.Parameters.FLASH_MODE_TORCH, camera.getParameters().getFlashMode());
        Camera.Size size = camera.getParameters().getPreviewSize();
        // The blood in the fingertip darkens the picture once a beat: half a second bright, half darker.
        byte[] bright = frame(size, 235);
        byte[] darker = frame(size, 215);
        // With i % 10 < 5, five bright frames alternate with five darker ones. At 100 ms per frame
        // that is one cycle a second, about 60 beats a minute, and the 32 frames cover a little
        // over three cycles. Both Thread.sleep and idleFor move 100 ms per frame, so the timing
        // stays consistent whichever clock the screen reads.
        for (int i = 0; i < 32; i++) {
            shadowOf(camera).invokePreviewCallback(i % 10 < 5 ? bright : darker);
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        }
        int bpm = (Integer) field(test, "heartRate");
        // The wide 45–95 range allows for edge effects in so few cycles.
        assertTrue("bpm " + bpm, bpm >= 45 && bpm <= 95);
        assertTrue(((TextView) test.findViewById(R.id.text2)).getText().toString().startsWith("脉冲"));

        // A second click ends the measurement. It must save one history row, put the start label
        // back and release the static camera field.
        test.findViewById(R.id.start).performClick();
        assertEquals(1, history.getAdapter().getCount());
        android.view.View row = history.getAdapter().getView(0, null, history);
        assertEquals(String.valueOf(bpm), ((TextView) row.findViewById(R.id.statics_heartrate)).getText().toString());
        assertEquals(test.getString(R.string.HR_Measure_start), ((TextView) test.findViewById(R.id.start)).getText().toString());
        assertEquals(null, opened.get(null));

        // Kept in the local table: the next test lists it.
        TestHeartActivity again = Robolectric.buildActivity(TestHeartActivity.class).setup().get();
        // A screen built afresh finds the row, which shows it was written to the database and not
        // only to the first screen's adapter.
        assertEquals(1, ((ListView) again.findViewById(R.id.historylist)).getAdapter().getCount());
    }

    @Test
    public void withoutTheCameraPermissionNothingIsMeasured() throws Exception {
        // No permission is granted here, so Robolectric treats the camera as denied.
        TestHeartActivity test = Robolectric.buildActivity(TestHeartActivity.class).setup().get();
        test.findViewById(R.id.start).performClick();
        java.lang.reflect.Field opened = TestHeartActivity.class.getDeclaredField("camera");
        opened.setAccessible(true);
        assertEquals(null, opened.get(null));
        assertEquals(test.getString(R.string.HR_Measure_start), ((TextView) test.findViewById(R.id.start)).getText().toString());
        // The screen asked for the camera permission as the first entry of its last request.
        assertEquals(Manifest.permission.CAMERA, shadowOf(test).getLastRequestedPermission().requestedPermissions[0]);
    }

    private static Object field(Object target, String name) throws Exception {
        // getDeclaredField looks only at the target's own runtime class, so a field declared in a
        // superclass throws NoSuchFieldException.
        java.lang.reflect.Field f = target.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f.get(target);
    }

    @Test
    public void thePlankPageReadsAndKeepsTheBestTime() throws Exception {
        FlatplateSupportActivity plank = Robolectric.buildActivity(FlatplateSupportActivity.class).setup().get();
        WebView web = plank.findViewById(R.id.flatWebView);
        // The screen must load the bundled plank page from the assets.
        assertEquals("file:///android_asset/plank/index.html", shadowOf(web).getLastLoadedUrl());
        String page;
        try (InputStream in = plank.getAssets().open("plank/index.html")) {
            page = new String(in.readAllBytes(), "UTF-8");
        }
        // Only checks that the page text names the bridge and its three calls. The page's script
        // is not run.
        assertTrue(page.contains("window.html_show_fingure") && page.contains("app.getRecord()")
                && page.contains("app.setRecord(") && page.contains("app.toast("));

        // What the page does: read the best time, then after a longer hold keep it and say so.
        WebJsBridge app = (WebJsBridge) shadowOf(web).getJavascriptInterface("html_show_fingure");
        // With the store just cleared, the bridge reports "0" as the best time.
        assertEquals("0", app.getRecord());
        app.setRecord("95");
        app.toast("New best: 01:35");
        // Idled in case the bridge posts its store write or toast to the main thread.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("95", SettingsStore.getInstance().getPlankMaxRecord());
        // The store and the bridge return the same string that was set.
        assertEquals("95", app.getRecord());
        assertEquals("New best: 01:35", ShadowToast.getTextOfLatestToast());

        // A volume key leaves the page open; back closes it.
        plank.onKeyDown(KeyEvent.KEYCODE_VOLUME_UP, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP));
        // A volume key must not finish the screen, while the back key on the next line does.
        assertFalse(plank.isFinishing());
        plank.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertTrue(plank.isFinishing());
    }
}
