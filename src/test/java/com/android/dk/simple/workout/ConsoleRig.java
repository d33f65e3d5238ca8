package com.android.dk.simple.workout;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

import com.android.dk.simple.DKApplication;
import com.android.dk.simple.activity.AccountFlowTest;
import com.android.dk.simple.activity.DetailWebSportActivity;
import com.android.dk.simple.bean.SportCacheDataEntity;
import com.android.dk.simple.bean.SportDataCache;

import app.database.SettingsStore;
import app.database.SportDataDao;

import device.FakeDevice;

import java.time.Duration;
import java.util.List;
import java.util.function.BooleanSupplier;

import notification.NotificationHelper;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

import server.StubServer;

/**
 * What the tests of the 2D consoles share: a signed-in user on the backend replacement, the BLE
 * stand-in, a device bound as the scan binds it, the intent a sport page starts, taps and waits.
 */
final class ConsoleRig {
    final StubServer server;
    final StubServer.Account account;

    ConsoleRig() throws Exception {
        server = new StubServer();
        SettingsStore.getInstance().clearAll();
        SettingsStore.getInstance().setServerAddress(server.address());
        new SportDataDao().clearUserDevices();
        account = AccountFlowTest.signIn(server, "13912345700", "Wu");
        AccountFlowTest.resetClickGuard();
        java.lang.reflect.Field toast = app.util.AppUtils.class.getDeclaredField("lastThrottledText");
        toast.setAccessible(true);
        toast.set(null, null);
        NotificationHelper.getInstance().hide();
        ShadowToast.reset();
        FakeDevice.install();
        // The rope screens' music: every track the player opens plays for three minutes.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(180_000, 0));
    }

    private boolean stopped;

    /** Stops the backend replacement (a test's "no network"; @After calls it again). */
    void stop() {
        if (!stopped) {
            stopped = true;
            server.stop();
        }
    }

    /** A device as a finished bind leaves it here: its local row (the caller stores its address). */
    void bind(String type, String name, String mac) {
        AccountFlowTest.boundLocally(account.accountId, type, name, mac);
    }

    /** The intent the sport page starts when its button is tapped (the page hosted as the app hosts it). */
    static Intent pageIntent(Class<? extends Fragment> page, int button) throws Exception {
        AppCompatActivity host = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        Fragment fragment = page.getDeclaredConstructor().newInstance();
        host.getSupportFragmentManager().beginTransaction().add(android.R.id.content, fragment).commitNow();
        shadowOf(Looper.getMainLooper()).idle();
        AccountFlowTest.resetClickGuard();
        fragment.getView().findViewById(button).performClick();
        Intent started = null;
        for (Intent next; (next = shadowOf(host).getNextStartedActivity()) != null; ) {
            started = next;
        }
        assertNotNull(started);
        return started;
    }

    /** Opens the screen the intent names, with that intent. */
    @SuppressWarnings("unchecked")
    static <T extends Activity> T open(Intent intent) throws Exception {
        Class<T> screen = (Class<T>) Class.forName(intent.getComponent().getClassName());
        return Robolectric.buildActivity(screen, intent).setup().get();
    }

    /** A user's tap: the click guard lets it through as it does a second after the last one. */
    static void tap(Activity screen, int id) throws Exception {
        AccountFlowTest.resetClickGuard();
        screen.findViewById(id).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    static void waitFor(BooleanSupplier condition) throws InterruptedException {
        AccountFlowTest.waitFor(condition);
    }

    static void waitFor(BooleanSupplier condition, long ms) throws InterruptedException {
        AccountFlowTest.waitFor(condition, (int) (ms / 20));
    }

    /** Lets real time (the screens' java.util.Timer) and the main looper run together for ms. */
    static void runFor(long ms) throws InterruptedException {
        AccountFlowTest.waitFor(() -> false, (int) (ms / 20));
    }

    static void settle() throws InterruptedException {
        AccountFlowTest.settle();
    }

    /** Advances the main looper only (Handler and CountDownTimer time), no real time. */
    static void idleFor(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    static String text(Activity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    static boolean shown(Activity screen, int id) {
        return screen.findViewById(id).getVisibility() == View.VISIBLE;
    }

    /** The workouts the server got, the last one. */
    JSONObject lastRecord() throws Exception {
        return account.records.getJSONObject(account.records.length() - 1);
    }

    /** The result page the screen opened: DetailWebSportActivity with the url the server returned for the last record. */
    void assertResultPageOpened(Activity screen) throws Exception {
        Intent next = shadowOf(screen).getNextStartedActivity();
        assertNotNull(next);
        assertEquals(DetailWebSportActivity.class.getName(), next.getComponent().getClassName());
        String url = next.getStringExtra("url");
        assertEquals(server.address(), url.substring(0, server.address().length()));
        assertEquals("once/motion/detail?accountId=" + account.accountId + "&index=" + (account.records.length() - 1),
                url.substring(url.indexOf("once/motion/detail")));
    }

    /** The machine workouts BicycleUploader keeps for a later retry. */
    static List<SportCacheDataEntity> pendingUploads() {
        List<SportCacheDataEntity> rows = new SportDataCache(DKApplication.getAppContext()).getUnUploadDataByGroup("", "");
        return rows == null ? new java.util.ArrayList<>() : rows;
    }

    static AlertDialog latestDialog() {
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    static String dialogMessage() {
        return shadowOf(latestDialog()).getMessage().toString();
    }

    static void confirmLatestDialog() {
        latestDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    static String latestToast() {
        return ShadowToast.getTextOfLatestToast();
    }

    /** The server refuses workouts: the signed-in id is no longer an account there. */
    static void serverRefuses() {
        SettingsStore.getInstance().setAccountId("99999");
    }
}
