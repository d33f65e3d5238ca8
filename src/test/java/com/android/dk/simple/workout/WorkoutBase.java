package com.android.dk.simple.workout;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import com.android.dk.simple.activity.AccountFlowTest;

import app.database.SettingsStore;
import app.database.SportDataDao;

import device.FakeDevice;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import server.StubServer;

/**
 * What the workout screen tests share: a signed-in user with the backend replacement, a phone with
 * BLE (the device stand-in), a device bound as the scan binds it, and a user's taps and waits.
 */
public abstract class WorkoutBase {
    static final String MAC = "AA:BB:CC:DD:EE:31";
    static final String STRAP_MAC = "AA:BB:CC:DD:EE:32";

    StubServer server;
    StubServer.Account account;
    private final List<ActivityController<?>> opened = new ArrayList<>();

    @Before
    public void startWorkout() throws Exception {
        server = new StubServer();
        SettingsStore.getInstance().clearAll();
        SettingsStore.getInstance().setServerAddress(server.address());
        new SportDataDao().clearUserDevices();
        account = AccountFlowTest.signIn(server, "13912345701", "Kim");
        AccountFlowTest.resetClickGuard();
        setUploadFlag(false);
        notification.NotificationHelper.getInstance().hide();
        FakeDevice.install();
    }

    @After
    public void stopWorkout() throws Exception {
        for (ActivityController<?> c : opened) {
            try {
                c.pause().stop().destroy();
            } catch (RuntimeException alreadyGone) {
                // a screen the test already closed
            }
        }
        AccountFlowTest.settle();
        setUploadFlag(false);
        server.stop();
    }

    /**
     * SportDataUploader keeps its "an upload is running" flag in a static field that a failed
     * upload leaves set; it outlives a test in the same sandbox. A test also sets it to stand for
     * another upload that is running.
     */
    static void setUploadFlag(boolean uploading) throws Exception {
        java.lang.reflect.Field f = sport.SportDataUploader.class.getDeclaredField("uploading");
        f.setAccessible(true);
        f.setBoolean(null, uploading);
    }

    /** A device as a finished bind through the scan leaves it: on the server and in the local table. */
    void bound(String type, String name, String mac) throws Exception {
        AccountFlowTest.bound(account, type, name, mac);
    }

    /** A heart strap bound in the settings, as its scan leaves it. */
    FakeDevice strap() {
        SettingsStore.getInstance().setHeartBleAdress(STRAP_MAC);
        return FakeDevice.heartStrap("Polar H10 1", STRAP_MAC);
    }

    /** Opens a screen with the intent its sport page starts it with. */
    <T extends Activity> T open(Class<T> screen, Intent intent) {
        ActivityController<T> c = Robolectric.buildActivity(screen, intent);
        opened.add(c);
        return c.setup().get();
    }

    /**
     * A user's tap, a while after the last one (ClickGuard drops a second tap within a second; the
     * screens' clocks run on real time, so the guard is reset rather than the clock moved on).
     */
    static void tap(Activity a, int id) throws Exception {
        AccountFlowTest.resetClickGuard();
        a.findViewById(id).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** A frame from the device; the app's services broadcast it, and the screen takes it on the main looper. */
    static void send(FakeDevice device, byte[] frame) {
        device.notify(frame);
        shadowOf(Looper.getMainLooper()).idle();
    }

    static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    static void waitFor(BooleanSupplier condition) throws InterruptedException {
        AccountFlowTest.waitFor(condition);
    }

    /** Lets worker threads and the main looper run a while. */
    static void settle() throws InterruptedException {
        AccountFlowTest.settle();
    }

    /** Lets real time pass (the screens' clocks are java.util.Timers) while the main looper runs. */
    static void runFor(long millis) throws InterruptedException {
        long end = System.currentTimeMillis() + millis;
        while (System.currentTimeMillis() < end) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
        }
    }

    /** The last screen this one started, or null. */
    static Intent lastStarted(Activity a) {
        Intent started = null;
        for (Intent next; (next = shadowOf(a).getNextStartedActivity()) != null; ) {
            started = next;
        }
        return started;
    }

    /** The newest record the server holds for the account, or null. */
    JSONObject lastRecord() {
        return account.records.length() == 0 ? null : account.records.optJSONObject(account.records.length() - 1);
    }

    static void confirmLatestDialog() {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    static String latestDialogMessage() {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        return dialog == null ? null : String.valueOf(shadowOf(dialog).getMessage());
    }

    /** Seconds of a "mm:ss" clock text. */
    static int seconds(String clock) {
        String[] p = clock.trim().split(":");
        return Integer.parseInt(p[0]) * 60 + Integer.parseInt(p[1]);
    }
}
