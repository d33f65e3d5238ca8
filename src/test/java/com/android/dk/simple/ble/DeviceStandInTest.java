/*
 * Drives the workout screens through their connection handshake with a FakeDevice machine, then
 * checks that a live frame updates the screen's counters. setUp signs in against a StubServer and
 * installs the fake devices; boundBike then stores the device as the account's bound BLE device,
 * and that stored address is what the screen connects to. The screen's progress is read from its
 * private fields by reflection, and waitFor polls these because the handshake and frame handling
 * finish later. A third test checks the 88 handshake replies produced by Frames against the app's
 * own reply check, with no screen involved.
 */
package com.android.dk.simple.ble;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import com.android.dk.simple.R;
import com.android.dk.simple.activity.AccountFlowTest;
import com.android.dk.simple.bean.UserDeviceBean;
import com.android.dk.simple.last.HeartBleActivity;
import com.android.dk.simple.last.Sport88Frames;
import com.android.dk.simple.last.SportTramissionBleActivity;

import app.database.SettingsStore;
import app.database.SportDataDao;

import device.FakeDevice;
import device.Frames;

import java.lang.reflect.Field;
import java.util.Random;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import server.StubServer;

/**
 * The stand-in answers the workout screens' handshakes as a machine does (the "8A" heart modules
 * and the "88" transmission modules), and its live frames reach the screens' values.
 */
@RunWith(RobolectricTestRunner.class)
public class DeviceStandInTest {
    private StubServer server;

    @Before
    public void start() throws Exception {
        server = new StubServer();
        // Settings are cleared before the server address is set, and stale bound devices removed,
        // so sign-in and boundBike start from an empty store.
        SettingsStore.getInstance().clearAll();
        SettingsStore.getInstance().setServerAddress(server.address());
        new SportDataDao().clearUserDevices();
        AccountFlowTest.signIn(server, "13912345693", "Kit");
        AccountFlowTest.resetClickGuard();
        FakeDevice.install();
    }

    @After
    public void stop() {
        server.stop();
    }

    /**
     * Walks up the class chain because SportTramissionBleActivity inherits its state fields from a
     * superclass; throws only if no class declares the name.
     */
    private static Object field(Object o, String name) throws Exception {
        for (Class<?> c = o.getClass(); c != null; c = c.getSuperclass()) {
            try {
                Field f = c.getDeclaredField(name);
                f.setAccessible(true);
                return f.get(o);
            } catch (NoSuchFieldException e) {
                // look in the superclass
            }
        }
        throw new NoSuchFieldException(name);
    }

    /**
     * Turns the checked reflection exception into an AssertionError, so it can be called inside
     * the lambdas passed to waitFor.
     */
    private static int intField(Object o, String name) {
        try {
            return (Integer) field(o, name);
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    /**
     * Saves a BLE device row for the signed-in account and sets the stored BLE address and type,
     * which is where the screen finds the machine to connect to.
     */
    private void boundBike(String name, String mac) {
        UserDeviceBean bean = new UserDeviceBean();
        bean.setType("ble");
        bean.setDeviceName(name);
        bean.setDeviceAlias("");
        bean.setDeviceId(mac);
        bean.setAccountId(SettingsStore.getInstance().getAccountId());
        bean.setInstruction("");
        new SportDataDao().insertUserDevice(bean);
        SettingsStore.getInstance().setBleAdress(mac);
        SettingsStore.getInstance().setBikeBLEType("ble");
    }

    /** Connects the screen to the stand-in, lets the handshake run, starts and sends one live frame. */
    private HeartBleActivity handshakeThenLive(Class<? extends HeartBleActivity> screen, FakeDevice bike, byte[] live) throws Exception {
        HeartBleActivity activity = Robolectric.buildActivity(screen, new Intent().putExtra("deviceType", "bike")).setup().get();
        // Waits for protocolState to reach 2; the assertEquals right after makes a timeout fail
        // here rather than at a later, less clear assertion.
        AccountFlowTest.waitFor(() -> intField(activity, "protocolState") == 2);
        assertEquals(2, intField(activity, "protocolState"));
        AccountFlowTest.settle();
        activity.findViewById(R.id.start_stop).performClick();
        // The live frame is sent only after the start button has taken effect, so the screen is
        // counting when the frame arrives.
        assertTrue((Boolean) field(activity, "sportStarted"));
        bike.notify(live);
        // Returns once totalCount has moved off zero, so the caller's assertions see the processed
        // frame.
        AccountFlowTest.waitFor(() -> intField(activity, "totalCount") > 0);
        return activity;
    }

    @Test
    public void aHeartModuleAnswersThe8AHandshakeAndItsLiveFrameIsShown() throws Exception {
        FakeDevice bike = FakeDevice.machine("ZY-HEART-0001", "AA:BB:CC:DD:EE:31");
        boundBike(bike.name(), bike.address());
        HeartBleActivity screen = handshakeThenLive(HeartBleActivity.class, bike, Frames.heart8A(120, 65, 55, 101));

        // The first bytes the screen wrote are its handshake request, and they must carry the 8A
        // prefix.
        assertTrue(bike.written().get(0).startsWith("8A 01 0B"));
        assertEquals(120, intField(screen, "totalCount"));
        assertEquals(65, intField(screen, "cadence"));
        assertEquals(101, intField(screen, "heartRate"));
    }

    @Test
    public void aSport0ModuleAnswersThe88HandshakeAndItsLiveFrameIsShown() throws Exception {
        FakeDevice bike = FakeDevice.machine("Sport01-0031", "AA:BB:CC:DD:EE:32");
        boundBike(bike.name(), bike.address());
        HeartBleActivity screen = handshakeThenLive(SportTramissionBleActivity.class, bike, Frames.sport0Live(250, 70, 95, 182, 98, 3));

        // The transmission screen must open with the 88 prefix instead of 8A.
        assertTrue(bike.written().get(0).startsWith("88 01 0B"));
        assertEquals(250, intField(screen, "totalCount"));
        assertEquals(70, intField(screen, "cadence"));
        assertEquals(98, intField(screen, "heartRate"));
    }

    @Test
    public void the88AnswersPassTheAppsCheckForEveryVariant() {
        // A fixed seed keeps the 600 generated cases (3 modes × 200) the same on every run.
        Random random = new Random(7);
        for (int mode = 1; mode <= 3; mode++) {
            for (int i = 0; i < 200; i++) {
                // r1–r3 fall in 9..100 and r4–r5 in 15..150 (nextInt(92)+9 and nextInt(136)+15).
                int r1 = random.nextInt(92) + 9, r2 = random.nextInt(92) + 9, r3 = random.nextInt(92) + 9;
                int r4 = random.nextInt(136) + 15, r5 = random.nextInt(136) + 15;
                // The reply is checked as the space-separated hex tokens the app receives, not as
                // raw bytes.
                String[] reply = Frames.hex(Frames.handshake(0x88, mode, r1, r2, r3, r4, r5)).split(" ");
                assertTrue(Sport88Frames.handshakeReplyOk(reply, mode, 1, r1, r2, r3, r4, r5));
            }
        }
    }
}
