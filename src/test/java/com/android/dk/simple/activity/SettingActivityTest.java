/*
 * Exercises SettingActivity's rows: switches that flip stored flags, a language dialog, cache
 * clearing, a sport-order dialog, and a download receiver that must survive a finished download
 * and then teardown. The activity is built once per test, and its controller is kept so the last
 * test can drive it through pause, stop and destroy. Each tap first advances the main looper by
 * 1.1 s, so two taps in one test are never back to back on the looper's clock.
 */
package com.android.dk.simple.activity;

import static com.android.dk.simple.activity.AccountFlowTest.settle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.provider.Settings;
import android.widget.TextView;

import com.android.dk.simple.R;

import app.database.SettingsStore;

import java.io.File;
import java.time.Duration;

import org.json.JSONArray;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import server.StubServer;

/**
 * The settings screen's rows change what the app stores.
 */
@RunWith(RobolectricTestRunner.class)
public class SettingActivityTest {
    private StubServer server;
    private ActivityController<SettingActivity> controller;
    private SettingActivity settings;

    @Before
    public void open() throws Exception {
        server = new StubServer();
        SettingsStore.getInstance().clearAll();
        SettingsStore.getInstance().setServerAddress(server.address());
        // The user name and nickname are stored before the activity is built, so it starts with
        // them.
        SettingsStore.getInstance().setUserName("13912345681");
        SettingsStore.getInstance().setNickname("Gus");
        AccountFlowTest.resetClickGuard();
        controller = Robolectric.buildActivity(SettingActivity.class).setup();
        settings = controller.get();
    }

    @After
    public void stop() {
        server.stop();
    }

    private void tap(int id) {
        // Moves the looper's clock 1100 ms forward before each click.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100));
        settings.findViewById(id).performClick();
    }

    @Test
    public void theSwitchesAndTheStrokeFactorAreStored() {
        // Each switch is compared with its value before the tap, so the test holds whatever the
        // defaults are.
        boolean speak = SettingsStore.getInstance().isSpeakBroadcast();
        tap(R.id.rl_show_broadcast);
        assertNotEquals(speak, SettingsStore.getInstance().isSpeakBroadcast());
        boolean heart = SettingsStore.getInstance().isShowHeartLevel();
        tap(R.id.rl_notification_toggle);
        assertNotEquals(heart, SettingsStore.getInstance().isShowHeartLevel());

        boolean floating = SettingsStore.getInstance().isFloatBallStatus();
        tap(R.id.rl_float_ball);
        assertNotEquals(floating, SettingsStore.getInstance().isFloatBallStatus());
        // Turning the float ball on also opens the system overlay-permission screen.
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, shadowOf(settings).getNextStartedActivity().getAction());

        tap(R.id.rl_language);
        shadowOf((AlertDialog) ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        // Picking the first item of the dialog opened by the language row leaves getBoatNum at -1.
        assertEquals(-1, SettingsStore.getInstance().getBoatNum());
    }

    @Test
    public void clearingTheCacheEmptiesIt() throws Exception {
        File cached = new File(settings.getCacheDir(), "old.img");
        // 4096 zero bytes give the cache a nonzero size before it is cleared.
        java.nio.file.Files.write(cached.toPath(), new byte[4096]);
        tap(R.id.rl_clear_cache);
        assertFalse(cached.exists());
        assertEquals("0kb", ((TextView) settings.findViewById(R.id.tv_cache_size)).getText().toString());
    }

    @Test
    public void theSportOrderDialogMovesASportUpAndStoresTheOrder() throws Exception {
        String before = SettingsStore.getInstance().getSportSort();
        tap(R.id.tv_about_us);
        android.app.Dialog order = ShadowDialog.getLatestDialog();
        android.view.ViewGroup rows = order.findViewById(R.id.order_list);
        // Tapping the sort icon of the row at index 1 moves it up; for an order ["a","b",...] the
        // stored result is ["b","a",...].
        rows.getChildAt(1).findViewById(R.id.iv_sort).performClick();
        // The order is stored only on done, so the asserts come after this click.
        order.findViewById(R.id.order_done).performClick();

        JSONArray was = new JSONArray(before);
        JSONArray now = new JSONArray(SettingsStore.getInstance().getSportSort());
        assertEquals(was.getString(1), now.getString(0));
        assertEquals(was.getString(0), now.getString(1));
    }

    @Test
    public void aFinishedDownloadUnregistersItsReceiverOnce() throws Exception {
        tap(R.id.rl_help);
        settle();
        // A progress of 100 on this action marks the download as finished.
        settings.sendBroadcast(new Intent("com.android.dk.simple.upgrade").putExtra("storageEnergyProgress", 100));
        shadowOf(Looper.getMainLooper()).idle();
        // The test fails on any exception thrown while tearing down the activity after the
        // finished broadcast.
        controller.pause().stop().destroy();
        assertTrue(settings.isDestroyed());
    }
}
