/*
 * Tests the bicycle and heart BLE services against FakeDevice peripherals under Robolectric. Each
 * test registers a receiver for one broadcast-action prefix, and that receiver adds every matching
 * broadcast to the shared received list, which actions() and last() then read. The steps follow
 * the order the services need: initialize, connect, idle the main looper so queued GATT callbacks
 * run, find characteristics among the discovered services, enable notifications, then push data
 * from the device and read the extra of the broadcast it causes. FakeDevice.install() runs before
 * each test.
 */
package com.android.dk.simple.ble;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;

import com.android.dk.simple.activity.AccountFlowTest;

import device.FakeDevice;
import device.Frames;
import gatt.BicycleUuidNames;
import gatt.HeartGattUuids;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Each BLE link service connects to the stand-in, discovers its characteristics, turns its
 * notifications on and broadcasts what it sends (a machine's frame as hex text, a strap's heart
 * rate as a decimal number).
 */
@RunWith(RobolectricTestRunner.class)
public class BleServicesTest {
    /**
     * Filled by the receiver that listen() registers, in delivery order; actions() and last()
     * depend on that order.
     */
    private final List<Intent> received = new ArrayList<>();

    @Before
    public void phoneWithBle() {
        // Runs before every test so that the machine(), heartStrap() and service factories used
        // below are available.
        FakeDevice.install();
    }

    /**
     * Subscribes to the four GATT actions under the given prefix, so a test only sees broadcasts
     * from the service whose prefix it passes.
     */
    private void listen(String prefix) {
        IntentFilter filter = new IntentFilter();
        for (String action : new String[]{"ACTION_GATT_CONNECTED", "ACTION_GATT_DISCONNECTED", "ACTION_GATT_SERVICES_DISCOVERED", "ACTION_DATA_AVAILABLE"}) {
            filter.addAction(prefix + action);
        }
        // Registered on the application context, so broadcasts sent while the main looper idles
        // land in received.
        RuntimeEnvironment.getApplication().registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                received.add(intent);
            }
        }, filter);
    }

    /**
     * Keeps only the text after the last dot of each action, so
     * "com.ant.bluetooth.bicycle.ACTION_GATT_CONNECTED" becomes "ACTION_GATT_CONNECTED" and one
     * assertion works for either prefix.
     */
    private List<String> actions() {
        List<String> out = new ArrayList<>();
        for (Intent i : received) {
            out.add(i.getAction().substring(i.getAction().lastIndexOf('.') + 1));
        }
        return out;
    }

    /**
     * Scans the whole list and keeps overwriting found, so the latest matching broadcast wins;
     * returns null when none has arrived.
     */
    private Intent last(String action) {
        Intent found = null;
        for (Intent i : received) {
            found = i.getAction().endsWith(action) ? i : found;
        }
        return found;
    }

    /**
     * Returns the first characteristic across all services whose UUID matches, or null;
     * equalsIgnoreCase is needed because UUID.toString yields lowercase hex while the constants
     * may not.
     */
    private static BluetoothGattCharacteristic find(List<BluetoothGattService> services, String uuid) {
        for (BluetoothGattService s : services) {
            for (BluetoothGattCharacteristic c : s.getCharacteristics()) {
                if (c.getUuid().toString().equalsIgnoreCase(uuid)) {
                    return c;
                }
            }
        }
        return null;
    }

    @Test
    public void theBikeServiceConnectsDiscoversAndBroadcastsFramesAsHex() throws Exception {
        listen("com.ant.bluetooth.bicycle.");
        FakeDevice bike = FakeDevice.machine("Sport01-0001", "AA:BB:CC:DD:EE:01");
        BicycleBluetoothService service = FakeDevice.bikeService();
        assertTrue(service.initialize());
        assertTrue(service.connect(bike.address()));
        // Connection and service discovery are delivered as posted callbacks, so nothing is
        // broadcast until the main looper is idled.
        shadowOf(Looper.getMainLooper()).idle();

        assertTrue(bike.connected());
        // Exact list equality also checks that connect comes before discovery and that no data was
        // broadcast yet.
        assertEquals(java.util.Arrays.asList("ACTION_GATT_CONNECTED", "ACTION_GATT_SERVICES_DISCOVERED"), actions());
        BluetoothGattCharacteristic notify = find(service.getServices(), BicycleUuidNames.NOTIFY_UUID);
        BluetoothGattCharacteristic write = find(service.getServices(), BicycleUuidNames.WRITE_UUID);
        // The machine exposes a second notify characteristic as well, and discovery must surface
        // it.
        assertNotNull(find(service.getServices(), BicycleUuidNames.NOTIFY_UUID_ALT));
        service.setNotification(notify, true);
        assertTrue(bike.notifying());

        bike.notify(Frames.smart(60, 300, 95));
        shadowOf(Looper.getMainLooper()).idle();
        // Each byte is written as two hex digits plus a space, with a newline after the last one.
        assertEquals("A5 01 00 3C 00 00 00 00 01 2C 00 5F 00 00 00 00 00 00 00 5A \n",
                last("ACTION_DATA_AVAILABLE").getStringExtra("com.ant.bluetooth.bicycle.EXTRA_DATA"));

        // A write the machine acknowledges comes back after a short while, as a notification.
        assertTrue(service.writeCharacteristicWithResult(write, Frames.bytes("15 55 03 55"), ""));
        assertEquals("15 55 03 55", bike.lastWritten());
        // The acknowledgement arrives after a delay, so this polls until the newest data broadcast
        // starts with the written bytes.
        AccountFlowTest.waitFor(() -> last("ACTION_DATA_AVAILABLE").getStringExtra("com.ant.bluetooth.bicycle.EXTRA_DATA").startsWith("15 55"));
        assertEquals("15 55 03 55 \n", last("ACTION_DATA_AVAILABLE").getStringExtra("com.ant.bluetooth.bicycle.EXTRA_DATA"));

        bike.rssi(-48);
        // The RSSI is asserted straight after the call without idling, so readRssi must update the
        // rssi field synchronously here.
        service.readRssi();
        assertEquals(-48, service.rssi);
        service.disconnect();
        shadowOf(Looper.getMainLooper()).idle();
        // Only the most recent action is checked, because the earlier entries are the connect and
        // data broadcasts.
        assertEquals("ACTION_GATT_DISCONNECTED", actions().get(actions().size() - 1));
        assertFalse(bike.connected());
    }

    @Test
    public void theHeartServiceBroadcastsTheStrapsHeartRateAsADecimal() throws Exception {
        listen("com.bluetooth.yej.heart.");
        FakeDevice strap = FakeDevice.heartStrap("HRM706-01", "AA:BB:CC:DD:EE:0A");
        HeartBluetoothService service = FakeDevice.heartService();
        assertTrue(service.initialize());
        assertTrue(service.connect(strap.address()));
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(java.util.Arrays.asList("ACTION_GATT_CONNECTED", "ACTION_GATT_SERVICES_DISCOVERED"), actions());
        BluetoothGattCharacteristic measurement = find(service.getServices(), HeartGattUuids.NOTIFY_UUID);
        // The client configuration descriptor must exist, because enabling notifications on the
        // measurement writes to it.
        assertNotNull(measurement.getDescriptor(java.util.UUID.fromString(HeartGattUuids.CLIENT_CONFIG_UUID)));
        service.setNotification(measurement, true);
        assertTrue(strap.notifying());

        strap.heartRate(72);
        shadowOf(Looper.getMainLooper()).idle();
        // Unlike the bike's hex frames, the heart service broadcasts the rate as plain decimal
        // text.
        assertEquals("72", last("ACTION_DATA_AVAILABLE").getStringExtra("com.bluetooth.yej.heart.EXTRA_DATA"));
        strap.battery(90);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(last("ACTION_DATA_AVAILABLE").getStringExtra("com.bluetooth.gym.heart.EXTRA_BATTERY").startsWith("5A"));
    }

    @Test
    public void aDeviceThatNeverAnswersLeavesTheServiceUnconnected() throws Exception {
        listen("com.ant.bluetooth.bicycle.");
        // The device never accepts a connection, yet connect() still returns true: it only reports
        // that the request was issued.
        FakeDevice bike = FakeDevice.machine("Sport01-0002", "AA:BB:CC:DD:EE:02").refuseConnections();
        BicycleBluetoothService service = FakeDevice.bikeService();
        service.initialize();
        assertTrue(service.connect(bike.address()));
        // With no callbacks ever coming, the receiver must stay empty, meaning not even a
        // disconnect is broadcast.
        AccountFlowTest.settle();
        assertFalse(bike.connected());
        assertTrue(received.isEmpty());
    }
}
