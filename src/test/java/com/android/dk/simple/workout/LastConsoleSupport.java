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

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.robolectric.shadows.ShadowAlertDialog;

import server.StubServer;

/**
 * What the tests of the last package's consoles share: a signed-in user on the backend
 * replacement, the BLE stand-in, a device bound as the scan screen leaves it, and the few ways a user touches a screen.
 */
public abstract class LastConsoleSupport {
    protected StubServer server;
    protected StubServer.Account account;

    @Before
    public void startServerAndPhone() throws Exception {
        server = new StubServer();
        SettingsStore.getInstance().clearAll();
        SettingsStore.getInstance().setServerAddress(server.address());
        new SportDataDao().clearUserDevices();
        account = AccountFlowTest.signIn(server, "13912345693", "Eve");
        AccountFlowTest.resetClickGuard();
        FakeDevice.install();
    }

    @After
    public void stopServer() {
        server.stop();
    }

    /** A device as a finished bind leaves it: the local row of its type (the address is set by the caller). */
    protected void bound(String type, String name, String mac) throws Exception {
        AccountFlowTest.bound(account, type, name, mac);
    }

    /** A field of the screen (declared here or in a parent class), for waiting on its state. */
    protected static Object field(Object target, String name) {
        for (Class<?> c = target.getClass(); c != null; c = c.getSuperclass()) {
            try {
                Field f = c.getDeclaredField(name);
                f.setAccessible(true);
                return f.get(target);
            } catch (NoSuchFieldException e) {
                // look in the parent
            } catch (IllegalAccessException e) {
                throw new AssertionError(e);
            }
        }
        throw new AssertionError("no field " + name + " in " + target.getClass());
    }

    protected static int intField(Object target, String name) {
        return ((Number) field(target, name)).intValue();
    }

    protected static void waitFor(BooleanSupplier condition) throws InterruptedException {
        AccountFlowTest.waitFor(condition);
    }

    protected static void settle() throws InterruptedException {
        AccountFlowTest.settle();
    }

    /** Waits in real time (the screens count seconds with java.util.Timer), at most maxSeconds. */
    protected static void waitReal(BooleanSupplier condition, int maxSeconds) throws InterruptedException {
        long end = System.currentTimeMillis() + maxSeconds * 1000L;
        while (!condition.getAsBoolean() && System.currentTimeMillis() < end) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
        }
    }

    /** A tap as a user makes it: a second after the last one (ClickGuard), then the main looper runs. */
    protected static void tap(Activity activity, int id) throws Exception {
        AccountFlowTest.resetClickGuard();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100));
        activity.findViewById(id).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    protected static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** The last screen this one started, or null. */
    protected static Intent lastStarted(Activity activity) {
        Intent started = null;
        for (Intent next; (next = shadowOf(activity).getNextStartedActivity()) != null; ) {
            started = next;
        }
        return started;
    }

    protected static String latestDialogMessage() {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        return dialog == null || !dialog.isShowing() ? null : String.valueOf(shadowOf(dialog).getMessage());
    }

    protected static void confirmLatestDialog() {
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Whether the app wrote a frame starting with this hex text to the machine. */
    protected static boolean wrote(FakeDevice device, String prefix) {
        for (String w : device.written()) {
            if (w.startsWith(prefix)) {
                return true;
            }
        }
        return false;
    }

    protected static int count(FakeDevice device, String prefix) {
        int n = 0;
        for (String w : device.written()) {
            if (w.startsWith(prefix)) {
                n++;
            }
        }
        return n;
    }
}
