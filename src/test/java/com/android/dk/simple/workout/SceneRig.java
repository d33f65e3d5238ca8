package com.android.dk.simple.workout;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;

import com.android.dk.simple.activity.AccountFlowTest;
import com.unity3d.player.UnityPlayer;

import app.database.SettingsStore;
import app.database.SportDataDao;
import app.util.AppUtils;

import device.FakeDevice;

import java.lang.reflect.Field;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import server.StubServer;

/**
 * What the tests of the 3D scenes, map rides, games and matches share: a signed-in user on the
 * backend replacement, the BLE stand-in, devices bound as the scan screen binds them, the screens opened as their sport pages
 * open them and torn down after each test (their BLE services and receivers are static), and the
 * Unity engine's and the web page's side played by calling the screens' public methods.
 */
public abstract class SceneRig {
    protected StubServer server;
    protected StubServer.Account account;
    private final List<ActivityController<?>> opened = new ArrayList<>();

    @Before
    public void rig() throws Exception {
        server = new StubServer();
        SettingsStore.getInstance().clearAll();
        SettingsStore.getInstance().setServerAddress(server.address());
        new SportDataDao().clearUserDevices();
        new SportDataDao().clearSportData();
        account = AccountFlowTest.signIn(server, "13912345700", "Eve");
        AccountFlowTest.resetClickGuard();
        FakeDevice.install();
        UnityPlayer.sentMessages.clear();
        ShadowToast.reset();
        // Process-wide state a test before may have left: the uploader's busy flag (set until a
        // reply with rCode 0), the toast throttle, and the treadmill 3D's FLOOR rounding.
        setStatic(sport.SportDataUploader.class, "uploading", false);
        setStatic(AppUtils.class, "lastThrottledText", null);
        AppUtils.twoDecimalFormat.setRoundingMode(RoundingMode.HALF_EVEN);
    }

    @After
    public void unrig() {
        for (ActivityController<?> c : opened) {
            try {
                c.pause().stop().destroy();
            } catch (Throwable ignored) {
                // already finished or destroyed by the test
            }
        }
        try {
            settle();
        } catch (Throwable ignored) {
            // Robolectric delivers the disconnect a screen's teardown caused even after the screen
            // unregistered its receiver and dropped its views; a phone drops it.
        }
        server.stop();
    }

    /** A device as a finished bind leaves it in the local table (the sport pages look it up by type and name). */
    protected static void bound(String type, String name, String mac) {
        AccountFlowTest.boundLocally(SettingsStore.getInstance().getAccountId(), type, name, mac);
    }

    /** Opens a screen with the extras its sport page passes, through create/start/resume. */
    protected <T extends Activity> T open(Class<T> screen, Intent extras) {
        ActivityController<T> c = Robolectric.buildActivity(screen, extras);
        opened.add(c);
        return c.setup().get();
    }

    /** Takes a screen through pause/stop/destroy, as leaving it does. */
    protected void close(Activity screen) {
        for (ActivityController<?> c : opened) {
            if (c.get() == screen) {
                c.pause().stop().destroy();
                return;
            }
        }
    }

    /** Leaves the screen for a moment and comes back to it. */
    protected void pauseAndResume(Activity screen) {
        for (ActivityController<?> c : opened) {
            if (c.get() == screen) {
                c.pause().resume();
                return;
            }
        }
    }

    protected static void waitFor(BooleanSupplier condition) throws InterruptedException {
        AccountFlowTest.waitFor(condition);
    }

    protected static void waitFor(BooleanSupplier condition, int rounds) throws InterruptedException {
        AccountFlowTest.waitFor(condition, rounds);
    }

    protected static void settle() throws InterruptedException {
        AccountFlowTest.settle();
    }

    protected static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The arguments the screen sent to a Unity method, oldest first. */
    protected static List<String> unity(String method) {
        List<String> out = new ArrayList<>();
        synchronized (UnityPlayer.sentMessages) {
            for (String[] m : UnityPlayer.sentMessages) {
                if (m[1].equals(method)) {
                    out.add(m[2]);
                }
            }
        }
        return out;
    }

    protected static String lastUnity(String method) {
        List<String> all = unity(method);
        return all.isEmpty() ? null : all.get(all.size() - 1);
    }

    /**
     * Runs a call on a thread of its own, as the Unity engine and a WebView's JavaScript call the
     * screens, and lets the main looper run what the call posted. Rethrows what the call threw.
     */
    protected static <T> T fromEngine(java.util.concurrent.Callable<T> call) throws Exception {
        AtomicReference<T> result = new AtomicReference<>();
        AtomicReference<Throwable> failure = new AtomicReference<>();
        Thread engine = new Thread(() -> {
            try {
                result.set(call.call());
            } catch (Throwable t) {
                failure.set(t);
            }
        }, "engine");
        engine.start();
        while (engine.isAlive()) {
            engine.join(20);
            idle();
        }
        idle();
        if (failure.get() != null) {
            throw new AssertionError("the call from the engine's thread failed", failure.get());
        }
        return result.get();
    }

    protected static void fromEngine(Runnable call) throws Exception {
        fromEngine(() -> {
            call.run();
            return null;
        });
    }

    /** The n-th workout the server stored (0 first), waiting for it to arrive. */
    protected JSONObject record(int n) throws Exception {
        waitFor(() -> account.records.length() > n);
        JSONObject r = account.records.optJSONObject(n);
        assertNotNull("no workout " + n + " reached the server", r);
        return r;
    }

    protected static void noNetwork() {
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(null);
    }

    protected static String lastToast() {
        return ShadowToast.getTextOfLatestToast();
    }

    // ---- reflection on the screens' package-private fields -------------------------------------

    protected static Object get(Object target, String name) {
        try {
            Field f = field(target.getClass(), name);
            return f.get(target);
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    protected static int getInt(Object target, String name) {
        return ((Number) get(target, name)).intValue();
    }

    protected static void set(Object target, String name, Object value) {
        try {
            field(target.getClass(), name).set(target, value);
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    protected static void setStatic(Class<?> c, String name, Object value) {
        try {
            field(c, name).set(null, value);
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    private static Field field(Class<?> c, String name) throws NoSuchFieldException {
        for (Class<?> k = c; k != null; k = k.getSuperclass()) {
            try {
                Field f = k.getDeclaredField(name);
                f.setAccessible(true);
                return f;
            } catch (NoSuchFieldException ignored) {
                // look in the superclass
            }
        }
        throw new NoSuchFieldException(name);
    }
}
