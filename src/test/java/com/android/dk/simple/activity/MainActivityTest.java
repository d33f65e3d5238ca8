/*
 * Drives MainActivity for an account signed in on a StubServer. It covers tab switching and the
 * kept page choice, the back-key exit hint, sending a workout left in the local sport cache with
 * its result page, and the once-a-day release offer. Shared steps come from AccountFlowTest:
 * signIn, resetClickGuard, waitFor and settle. The release tests make the server's apks entry
 * answer with verCode 2 and check the alert dialog and the stored check day.
 */
package com.android.dk.simple.activity;

import static com.android.dk.simple.activity.AccountFlowTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.KeyEvent;

import androidx.viewpager.widget.ViewPager;

import com.android.dk.simple.DKApplication;
import com.android.dk.simple.R;
import com.android.dk.simple.bean.SportCacheDataEntity;
import com.android.dk.simple.bean.SportDataCache;

import app.database.SettingsStore;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import server.StubServer;

/**
 * The main screen's tabs, its retry of pending workouts and result page on resume, and the
 * exit hint.
 */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private StubServer server;
    private StubServer.Account account;

    @Before
    public void signIn() throws Exception {
        server = new StubServer();
        SettingsStore.getInstance().clearAll();
        SettingsStore.getInstance().setServerAddress(server.address());
        account = AccountFlowTest.signIn(server, "13912345680", "Fay");
        // Reset before each test so click handling left over from an earlier test does not affect
        // the tab clicks here.
        AccountFlowTest.resetClickGuard();
    }

    @After
    public void stop() {
        server.stop();
    }

    @Test
    public void theTabsSwitchPagesAndTheChoiceIsKept() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ViewPager pages = main.findViewById(R.id.viewpager);
        main.findViewById(R.id.rank).performClick();
        // The rank tab shows page 2 and mine shows page 3. The chosen page is also stored in the
        // settings store.
        assertEquals(2, pages.getCurrentItem());
        main.findViewById(R.id.mine).performClick();
        assertEquals(3, pages.getCurrentItem());
        assertEquals(3, SettingsStore.getInstance().getMainPage());

        main.findViewById(R.id.home).performClick();
        // Back on the home tab does not finish the screen; it shows the press-again hint.
        main.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertEquals(main.getString(R.string.again_exit), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aResumeSendsThePendingWorkoutAndOpensItsResultPage() throws Exception {
        SportCacheDataEntity pending = new SportCacheDataEntity();
        // The cached workout's data_cache is a JSON string whose sumMileage should reach the
        // server unchanged.
        pending.setData_cache(new JSONObject().put("sumMileage", "2.0").put("startTime", "2026-12-01 09:00:00").toString());
        pending.setDevice_type("2");
        pending.setSensor_type("bicycle");
        pending.setStart_time("2026-12-01 09:00:00");
        // Written to the local cache before the screen is built, so the resume finds it.
        new SportDataCache(DKApplication.getAppContext()).insertSportData(pending);
        SettingsStore.getInstance().setLastSportDetailWebUrl(new JSONObject()
                .put("url", "http://result/1").put("content", "2.0 km").put("oneKeySend", true).toString());

        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Waits until the server has stored a record, since the send runs off the main thread.
        waitFor(() -> account.records.length() > 0);

        assertEquals("2.0", account.records.getJSONObject(0).getString("sumMileage"));
        Intent result = shadowOf(main).getNextStartedActivity();
        assertEquals(DetailWebSportActivity.class.getName(), result.getComponent().getClassName());
        assertEquals("http://result/1", result.getStringExtra("url"));
        // The stored result-page entry is cleared after opening, so a later resume does not open
        // it again.
        assertEquals("", SettingsStore.getInstance().getLastSportDetailWebUrl());
    }

    @Test
    public void onTheDynamicTabTwoBacksLeaveTheApp() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(R.id.dynamic).performClick();
        // The same KeyEvent is used for both presses. The second press, right after the hint,
        // finishes the screen.
        KeyEvent back = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
        main.onKeyDown(KeyEvent.KEYCODE_BACK, back);
        assertEquals(main.getString(R.string.again_exit), ShadowToast.getTextOfLatestToast());
        main.onKeyDown(KeyEvent.KEYCODE_BACK, back);
        org.junit.Assert.assertTrue(main.isFinishing());
    }

    @Test
    public void aNewerReleaseIsOfferedOnceADay() throws Exception {
        // Raising verCode to 2 makes the server offer a release the app treats as newer, as the
        // dialog below shows.
        server.apks.getJSONObject("antsport").put("verCode", 2).put("instruction", "Faster sync");
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        waitFor(() -> org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog() != null);

        android.app.AlertDialog offer = (android.app.AlertDialog) org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Faster sync", shadowOf(offer).getMessage().toString());
        // The store keeps the check day in yyyy-MM-dd form.
        String today = new java.text.SimpleDateFormat("yyyy-MM-dd").format(new java.util.Date());
        assertEquals(today, SettingsStore.getInstance().getAppUpdateTtime());

        // Reset so a dialog from the second screen could be seen. settle lets its background work
        // finish, and a null result shows no second offer on the same day.
        org.robolectric.shadows.ShadowAlertDialog.reset();
        Robolectric.buildActivity(MainActivity.class).setup();
        AccountFlowTest.settle();
        org.junit.Assert.assertNull(org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void aReleaseThatComesAfterTheScreenClosedOffersNothing() throws Exception {
        DKApplication.debugMode = true;   // as in a new process, where the first screen checks
        // The server holds its answer until the screen has closed.
        java.util.concurrent.CountDownLatch closed = new java.util.concurrent.CountDownLatch(1);
        // The entry is replaced by a JSONObject subclass whose toString waits on the latch, for up
        // to 10 seconds, before returning. This holds back the server's reply while it is written
        // out. An interrupt is re-flagged rather than swallowed.
        server.apks.put("antsport", new JSONObject(server.apks.getJSONObject("antsport").put("verCode", 2).toString()) {
            @Override
            public String toString() {
                try {
                    closed.await(10, java.util.concurrent.TimeUnit.SECONDS);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
                return super.toString();
            }
        });
        org.robolectric.android.controller.ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        main.get().finish();
        // The screen is destroyed before the latch opens, so the reply can only arrive after it
        // has closed.
        main.pause().stop().destroy();
        closed.countDown();
        String today = new java.text.SimpleDateFormat("yyyy-MM-dd").format(new java.util.Date());
        // The check day is still saved from the late reply, but no dialog appears.
        waitFor(() -> today.equals(SettingsStore.getInstance().getAppUpdateTtime()));

        assertEquals(today, SettingsStore.getInstance().getAppUpdateTtime());
        org.junit.Assert.assertNull(org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog());
    }
}
