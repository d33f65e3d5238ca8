// Plain stand-in of the BLE exercise machines and the heart-rate strap, for tests under Robolectric
// (compiled with the tests). Through Robolectric's Bluetooth shadows it reports BLE, binds the app's
// two BLE services to real instances, advertises a device under a name and address, answers
// service discovery with the app's UUID constants, posts the connection, takes the app's writes and
// answers the handshakes and acknowledged commands as a machine does, and sends the frames a test
// gives (see Frames). It computes no anti-clone key.
package device;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.Looper;

import com.android.dk.simple.ble.BLEDeviceScanActivity;
import com.android.dk.simple.ble.BicycleBluetoothService;
import com.android.dk.simple.ble.HeartBluetoothService;

import gatt.BicycleUuidNames;
import gatt.HeartGattUuids;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBluetoothGatt;

/**
 * A machine or strap near the phone. Typical use:
 * <pre>
 *   FakeDevice.install();                                   // in @Before
 *   FakeDevice bike = FakeDevice.machine("Sport01-0001", "AA:BB:CC:DD:EE:01");
 *   ... open the scan screen ...; bike.advertise();          // it shows in the list
 *   ... open a workout screen ...; waitFor(bike::notifying); // connected, discovered, notifications on
 *   bike.notify(Frames.smart(60, 120, 95));                  // a frame from the machine
 *   bike.written();                                          // what the app wrote, as hex text
 * </pre>
 */
public final class FakeDevice {
    /** The machines' vendor services: the primary and the alternative notify/write pair. */
    public static final String MACHINE_SERVICE = "0000fff0-0000-1000-8000-00805f9b34fb";
    public static final String MACHINE_SERVICE_ALT = "0000ffe0-0000-1000-8000-00805f9b34fb";
    /** The strap's standard Heart Rate and Battery services. */
    public static final String HEART_SERVICE = "0000180d-0000-1000-8000-00805f9b34fb";
    public static final String BATTERY_SERVICE = "0000180f-0000-1000-8000-00805f9b34fb";
    /** Delay of a machine's answers to writes, like a real link (never synchronous). */
    public static final long ANSWER_DELAY_MS = 20;

    private static final Map<String, FakeDevice> DEVICES = new LinkedHashMap<>();
    private static BicycleBluetoothService bikeService;
    private static HeartBluetoothService heartService;

    /**
     * Sets up a phone with BLE for one test: the package manager reports BLE, the adapter is on,
     * and binding BicycleBluetoothService / HeartBluetoothService gives a real binder of one real
     * instance each. Forgets the devices of earlier tests.
     */
    public static void install() {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        DEVICES.clear();
        bikeService = Robolectric.buildService(BicycleBluetoothService.class).create().get();
        heartService = Robolectric.buildService(HeartBluetoothService.class).create().get();
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent(app, BicycleBluetoothService.class),
                new ComponentName(app, BicycleBluetoothService.class), bikeService.onBind(null));
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent(app, HeartBluetoothService.class),
                new ComponentName(app, HeartBluetoothService.class), heartService.onBind(null));
    }

    /** A phone without BLE: the package manager stops reporting the feature. */
    public static void withoutBle() {
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, false);
    }

    /** The instance the app's bike-side screens get when they bind BicycleBluetoothService. */
    public static BicycleBluetoothService bikeService() {
        return bikeService;
    }

    /** The instance the app's screens get when they bind HeartBluetoothService. */
    public static HeartBluetoothService heartService() {
        return heartService;
    }

    /** An exercise machine: the two vendor notify/write pairs (BicycleUuidNames). */
    public static FakeDevice machine(String name, String address) {
        return new FakeDevice(name, address, false);
    }

    /** A heart-rate strap: Heart Rate Measurement 0x2A37 (with 0x2902), control point 0x2A39, battery 0x2A19. */
    public static FakeDevice heartStrap(String name, String address) {
        return new FakeDevice(name, address, true);
    }

    /** The device made with this address in this test, or null. */
    public static FakeDevice get(String address) {
        return DEVICES.get(address);
    }

    private final String name;
    private final String address;
    private final BluetoothDevice device;
    private final List<BluetoothGattService> services = new ArrayList<>();
    private BluetoothGattCharacteristic notifyChar;
    private BluetoothGattCharacteristic heartChar;
    private BluetoothGattCharacteristic batteryChar;
    /** The notify characteristic the app turned on last (its 0x2902 write), if any. */
    private BluetoothGattCharacteristic enabledChar;
    private final Handler main = new Handler(Looper.getMainLooper());
    private BluetoothGatt gatt;
    private BluetoothGattCallback app;
    private int rssi = -60;
    private byte[] scanRecord = Frames.scanRecord();
    private boolean answering = true;
    private boolean refusing;
    private int[] parameters;
    private final List<String[]> answers = new ArrayList<>();
    private final List<String> written = new ArrayList<>();
    private Runnable advertiser;

    private FakeDevice(String name, String address, boolean strap) {
        this.name = name;
        this.address = address;
        device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address);
        shadowOf(device).setName(name);
        shadowOf(device).setGattConnectionInterceptor(this::onNewGatt);
        boolean treadmill = name.startsWith(BLEDeviceScanActivity.sport03Prefix) || name.startsWith(BLEDeviceScanActivity.sport04Prefix);
        // Perimeter 4.30 m and 15.00 kcal per km; an electric treadmill: 0.8-20.0 km/h, level 15.
        parameters = treadmill ? new int[]{8, 200, 15, 0} : new int[]{4, 30, 15, 0};
        if (strap) {
            BluetoothGattService hr = new BluetoothGattService(UUID.fromString(HEART_SERVICE), BluetoothGattService.SERVICE_TYPE_PRIMARY);
            heartChar = notifying(hr, HeartGattUuids.NOTIFY_UUID);
            writable(hr, HeartGattUuids.WRITE_UUID);
            BluetoothGattService battery = new BluetoothGattService(UUID.fromString(BATTERY_SERVICE), BluetoothGattService.SERVICE_TYPE_PRIMARY);
            batteryChar = notifying(battery, HeartGattUuids.BATTERY_UUID);
            services.add(hr);
            services.add(battery);
        } else {
            BluetoothGattService uart = new BluetoothGattService(UUID.fromString(MACHINE_SERVICE), BluetoothGattService.SERVICE_TYPE_PRIMARY);
            notifyChar = notifying(uart, BicycleUuidNames.NOTIFY_UUID);
            writable(uart, BicycleUuidNames.WRITE_UUID);
            BluetoothGattService alt = new BluetoothGattService(UUID.fromString(MACHINE_SERVICE_ALT), BluetoothGattService.SERVICE_TYPE_PRIMARY);
            notifying(alt, BicycleUuidNames.NOTIFY_UUID_ALT);
            writable(alt, BicycleUuidNames.WRITE_UUID_ALT);
            services.add(uart);
            services.add(alt);
        }
        DEVICES.put(address, this);
    }

    private static BluetoothGattCharacteristic notifying(BluetoothGattService service, String uuid) {
        // No PROPERTY_BROADCAST: the services read a heart rate as UINT16 when bit 0 is set.
        BluetoothGattCharacteristic c = new BluetoothGattCharacteristic(UUID.fromString(uuid),
                BluetoothGattCharacteristic.PROPERTY_NOTIFY | BluetoothGattCharacteristic.PROPERTY_READ,
                BluetoothGattCharacteristic.PERMISSION_READ);
        c.addDescriptor(new BluetoothGattDescriptor(UUID.fromString(BicycleUuidNames.CLIENT_CONFIG_UUID),
                BluetoothGattDescriptor.PERMISSION_READ | BluetoothGattDescriptor.PERMISSION_WRITE));
        service.addCharacteristic(c);
        return c;
    }

    private static void writable(BluetoothGattService service, String uuid) {
        service.addCharacteristic(new BluetoothGattCharacteristic(UUID.fromString(uuid),
                BluetoothGattCharacteristic.PROPERTY_WRITE | BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE,
                BluetoothGattCharacteristic.PERMISSION_WRITE));
    }

    public String name() {
        return name;
    }

    public String address() {
        return address;
    }

    /** The BluetoothDevice the adapter hands out for this address. */
    public BluetoothDevice device() {
        return device;
    }

    /** The signal strength it advertises and reports to readRemoteRssi. */
    public FakeDevice rssi(int rssi) {
        this.rssi = rssi;
        if (gatt != null) {
            shadowOf(gatt).setRssi(rssi);
        }
        return this;
    }

    /** The scan record it advertises from now on (see Frames.scanRecord, smartAdvert, sport02Model). */
    public FakeDevice scanRecord(byte[] record) {
        this.scanRecord = record.clone();
        return this;
    }

    /** Bytes 3..6 of its "8A 03" / "88 03" parameter replies. */
    public FakeDevice parameters(int b3, int b4, int b5, int b6) {
        parameters = new int[]{b3, b4, b5, b6};
        return this;
    }

    /** Whether it answers handshakes and acknowledges commands (on by default). */
    public FakeDevice answering(boolean on) {
        this.answering = on;
        return this;
    }

    /** An answer of its own: when the app writes bytes whose hex text starts with requestPrefix, it sends reply. */
    public FakeDevice answer(String requestPrefix, String replyHex) {
        answers.add(new String[]{requestPrefix.toUpperCase(), replyHex});
        return this;
    }

    /** A device that is seen in scans but never completes a connection. */
    public FakeDevice refuseConnections() {
        this.refusing = true;
        return this;
    }

    /** One advertisement, with its scan record, to every LE scan running now. */
    public void advertise() {
        advertise(scanRecord);
    }

    /** One advertisement with this scan record to every LE scan running now. */
    public void advertise(byte[] record) {
        for (BluetoothAdapter.LeScanCallback cb : new ArrayList<>(shadowOf(BluetoothAdapter.getDefaultAdapter()).getLeScanCallbacks())) {
            cb.onLeScan(device, rssi, record.clone());
        }
    }

    /** Keeps advertising its scan record every periodMs on the main looper (the "SMART" screens read it). */
    public void startAdvertising(final long periodMs) {
        stopAdvertising();
        advertiser = new Runnable() {
            @Override
            public void run() {
                advertise();
                main.postDelayed(this, periodMs);
            }
        };
        main.post(advertiser);
    }

    public void stopAdvertising() {
        if (advertiser != null) {
            main.removeCallbacks(advertiser);
            advertiser = null;
        }
    }

    /** Whether an app client is connected to it now. */
    public boolean connected() {
        return gatt != null && shadowOf(gatt).isConnected();
    }

    /** Whether the app turned notifications on (wrote 0x2902) for one of its characteristics. */
    public boolean notifying() {
        return enabledChar != null;
    }

    /** The device drops the link. */
    public void disconnect() {
        if (gatt != null) {
            shadowOf(gatt).notifyDisconnection(address);
        }
    }

    /** What the app wrote to it so far, oldest first, as hex text ("15 55 03 55"). */
    public List<String> written() {
        return new ArrayList<>(written);
    }

    /** The last thing the app wrote, or null. */
    public String lastWritten() {
        return written.isEmpty() ? null : written.get(written.size() - 1);
    }

    /** Sends a frame on its notify characteristic (the one the app turned on, else the primary). */
    public void notify(byte[] frame) {
        BluetoothGattCharacteristic c = heartChar != null ? heartChar : enabledChar != null ? enabledChar : notifyChar;
        send(c, frame);
    }

    /** Sends a frame given as hex text. */
    public void notify(String hex) {
        notify(Frames.bytes(hex));
    }

    /** A strap's heart rate on 0x2A37: flags 00 (8-bit value), then bpm. (A machine sends its own inside its frames.) */
    public void heartRate(int bpm) {
        if (heartChar == null) {
            throw new IllegalStateException(name + " is a machine: its frames carry the heart rate");
        }
        send(heartChar, Frames.bytes(0x00, bpm));
    }

    /** A strap's battery level on 0x2A19. */
    public void battery(int percent) {
        send(batteryChar, Frames.bytes(percent));
    }

    private void send(BluetoothGattCharacteristic c, byte[] frame) {
        if (!connected()) {
            throw new IllegalStateException(name + " is not connected");
        }
        c.setValue(frame.clone());
        app.onCharacteristicChanged(gatt, c);
    }

    private void onNewGatt(final BluetoothGatt g) {
        ShadowBluetoothGatt sg = shadowOf(g);
        for (BluetoothGattService s : services) {
            sg.addDiscoverableService(s);
            for (BluetoothGattCharacteristic c : s.getCharacteristics()) {
                sg.allowCharacteristicNotification(c);
            }
        }
        sg.setRssi(rssi);
        gatt = g;
        app = sg.getGattCallback();
        sg.setGattCallback(new Relay(app));
        if (!refusing) {
            // Posted: the services assign their gatt field only after connectGatt returns.
            main.post(new Runnable() {
                @Override
                public void run() {
                    if (gatt == g && !shadowOf(g).isClosed()) {
                        shadowOf(g).notifyConnection(address);
                    }
                }
            });
        }
    }

    private void onWrite(byte[] value) {
        final String hex = Frames.hex(value);
        written.add(hex);
        byte[] reply = null;
        for (String[] a : answers) {
            if (hex.startsWith(a[0])) {
                reply = Frames.bytes(a[1]);
                break;
            }
        }
        if (reply == null && answering) {
            reply = Frames.answer(value, parameters);
        }
        if (reply != null) {
            final byte[] r = reply;
            final BluetoothGatt g = gatt;
            main.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (gatt == g && connected()) {
                        FakeDevice.this.notify(r);
                    }
                }
            }, ANSWER_DELAY_MS);
        }
    }

    @Override
    public String toString() {
        return name + " " + address + (connected() ? " connected" : "") + " wrote " + Arrays.toString(written.toArray());
    }

    /** Passes every callback to the app's, and sees its writes. */
    private final class Relay extends BluetoothGattCallback {
        private final BluetoothGattCallback to;

        Relay(BluetoothGattCallback to) {
            this.to = to;
        }

        @Override
        public void onConnectionStateChange(BluetoothGatt g, int status, int newState) {
            if (refusing && newState == android.bluetooth.BluetoothProfile.STATE_CONNECTED) {
                // Out of reach: the app's reconnects (gatt.connect()) never complete either.
                return;
            }
            to.onConnectionStateChange(g, status, newState);
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt g, int status) {
            to.onServicesDiscovered(g, status);
        }

        @Override
        @SuppressWarnings("deprecation")
        public void onCharacteristicRead(BluetoothGatt g, BluetoothGattCharacteristic c, int status) {
            to.onCharacteristicRead(g, c, status);
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic c, int status) {
            byte[] value = c.getValue() == null ? new byte[0] : c.getValue().clone();
            to.onCharacteristicWrite(g, c, status);
            onWrite(value);
        }

        @Override
        @SuppressWarnings("deprecation")
        public void onCharacteristicChanged(BluetoothGatt g, BluetoothGattCharacteristic c) {
            to.onCharacteristicChanged(g, c);
        }

        @Override
        @SuppressWarnings("deprecation")
        public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor d, int status) {
            if (Arrays.equals(d.getValue(), BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE)) {
                enabledChar = d.getCharacteristic();
            }
            to.onDescriptorWrite(g, d, status);
        }

        @Override
        public void onReadRemoteRssi(BluetoothGatt g, int rssi, int status) {
            to.onReadRemoteRssi(g, rssi, status);
        }

        @Override
        public void onReliableWriteCompleted(BluetoothGatt g, int status) {
            to.onReliableWriteCompleted(g, status);
        }

        @Override
        public void onMtuChanged(BluetoothGatt g, int mtu, int status) {
            to.onMtuChanged(g, mtu, status);
        }
    }
}
