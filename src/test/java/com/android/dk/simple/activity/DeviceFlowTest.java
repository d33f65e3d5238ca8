/*
 * Robolectric tests that drive the device screens as a user does, against StubServer for the
 * backend and FakeDevice for BLE: the device manager, adding a device through AddDeviceActivity
 * and the scan screen, and unbinding a TM bike. start signs in through AccountFlowTest and
 * installs FakeDevice. bound seeds devices that are already bound, while serverHas and localHas
 * look a MAC up in the account's server list and in the local table. Each test acts through views
 * and dialogs, then waits or idles the main looper. It asserts on the server's device JSON, on
 * SportDataDao, on the addresses and types in SettingsStore, and on the latest toast.
 */
package com.android.dk.simple.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.android.dk.simple.R;
import com.android.dk.simple.bean.UserDeviceBean;
import com.android.dk.simple.ble.BLEDeviceScanActivity;

import app.database.SettingsStore;
import app.database.SportDataDao;

import device.FakeDevice;

import java.time.Duration;
import java.util.List;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import server.StubServer;

/**
 * The device jobs driven as a user does, against the backend replacement and the BLE stand-in:
 * the device manager, adding a device through the scan, unbinding a TM bike through the bike.
 */
@RunWith(RobolectricTestRunner.class)
public class DeviceFlowTest {
    private StubServer server;
    private StubServer.Account account;

    /**
     * Settings are cleared and pointed at this server before signIn, so the account is created
     * there. Clearing the local device table stops devices from an earlier test from being
     * counted.
     */
    @Before
    public void start() throws Exception {
        server = new StubServer();
        SettingsStore.getInstance().clearAll();
        SettingsStore.getInstance().setServerAddress(server.address());
        new SportDataDao().clearUserDevices();
        account = AccountFlowTest.signIn(server, "13912345690", "Ivy");
        AccountFlowTest.resetClickGuard();
        FakeDevice.install();
    }

    @After
    public void stop() {
        server.stop();
    }

    /** A device as a finished bind leaves it: on the server, in the local table, its address stored. */
    private void bound(String type, String name, String mac) throws Exception {
        AccountFlowTest.bound(account, type, name, mac);
    }

    /**
     * Presses the positive button of the newest dialog, then idles the main looper so any work
     * that button posted has run before the test continues.
     */
    private static void confirmLatestDialog() {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Walks the account's devices JSON array comparing each deviceId with mac; an empty array
     * gives false.
     */
    private static boolean serverHas(StubServer.Account a, String mac) {
        for (int i = 0; i < a.devices.length(); i++) {
            if (a.devices.optJSONObject(i).optString("deviceId").equals(mac)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Same lookup by MAC, but over the rows SportDataDao returns from the local device table.
     */
    private static boolean localHas(String mac) {
        for (UserDeviceBean b : new SportDataDao().getUserDevices()) {
            if (b.getDeviceId().equals(mac)) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void d1TheManagerListsBoundDevicesAndUnbindsOne() throws Exception {
        bound("ble", "Sport01-0001", "AA:BB:CC:DD:EE:01");
        bound("hula-ble", "HULA-0001", "AA:BB:CC:DD:EE:02");
        // The bike and the hula device each get a stored address, so the test can check that
        // unbinding the bike clears only the bike's address.
        SettingsStore.getInstance().setBleAdress("AA:BB:CC:DD:EE:01");
        SettingsStore.getInstance().setBikeBLEType("ble");
        SettingsStore.getInstance().setHulaBLEAdress("AA:BB:CC:DD:EE:02");
        DeviceManagerActivity manager = Robolectric.buildActivity(DeviceManagerActivity.class).setup().get();

        LinearLayout list = manager.findViewById(R.id.deveice_list);
        // One row per bound device, with the bike row first, as the next checks show.
        assertEquals(2, list.getChildCount());
        View bikeRow = list.getChildAt(0);
        assertEquals(manager.getString(R.string.bike), ((TextView) bikeRow.findViewById(R.id.tv)).getText().toString());
        assertEquals("AA:BB:CC:DD:EE:01", ((TextView) bikeRow.findViewById(R.id.deviceid)).getText().toString());

        // Tapping a row asks for confirmation, and confirming starts the unbind. The unbind
        // finishes asynchronously, so the test waits for the row count to drop from 2 to 1.
        bikeRow.performClick();
        confirmLatestDialog();
        AccountFlowTest.waitFor(() -> list.getChildCount() == 1);

        assertEquals(1, list.getChildCount());
        assertEquals("AA:BB:CC:DD:EE:02", ((TextView) list.getChildAt(0).findViewById(R.id.deviceid)).getText().toString());
        assertFalse(serverHas(account, "AA:BB:CC:DD:EE:01"));
        assertTrue(serverHas(account, "AA:BB:CC:DD:EE:02"));
        assertFalse(localHas("AA:BB:CC:DD:EE:01"));
        assertEquals("", SettingsStore.getInstance().getBleAdress());
        assertEquals("AA:BB:CC:DD:EE:02", SettingsStore.getInstance().getHulaBLEAdress());
        assertEquals(manager.getString(R.string.unBindSuccess), ShadowToast.getTextOfLatestToast());

        // The add button leads on to the device kinds.
        manager.findViewById(R.id.ib_add_device).performClick();
        assertEquals(AddDeviceActivity.class.getName(), shadowOf(manager).getNextStartedActivity().getComponent().getClassName());
    }

    /** The scan screen as AddDeviceActivity opens it for one kind of device. */
    private BLEDeviceScanActivity scanFromAddDevice(int button, String type) {
        AddDeviceActivity add = Robolectric.buildActivity(AddDeviceActivity.class).setup().get();
        add.findViewById(button).performClick();
        Intent scan = shadowOf(add).getNextStartedActivity();
        assertEquals(BLEDeviceScanActivity.class.getName(), scan.getComponent().getClassName());
        assertEquals(type, scan.getStringExtra("type"));
        assertTrue(add.isFinishing());
        return Robolectric.buildActivity(BLEDeviceScanActivity.class, scan).setup().get();
    }

    private static ListView deviceList(BLEDeviceScanActivity scan) {
        return scan.findViewById(R.id.device_list);
    }

    /**
     * Builds the row view from the adapter and passes it to performItemClick, with the position
     * also used as the id, which fires the list's item click listener.
     */
    private static void tap(ListView list, int position) {
        list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
    }

    @Test
    public void d2d3AddingABikeScansByNameBindsItOnTheServerAndKeepsItHere() throws Exception {
        BLEDeviceScanActivity scan = scanFromAddDevice(R.id.leadin, "ble");
        FakeDevice bike = FakeDevice.machine("Sport01-0001", "AA:BB:CC:DD:EE:01").rssi(-50);
        FakeDevice other = FakeDevice.machine("Polar H10 1", "AA:BB:CC:DD:EE:09").rssi(-40);
        FakeDevice tmBike = FakeDevice.machine("TMBLE-S0002", "AA:BB:CC:DD:EE:03").rssi(-70);
        // Four advertisements come from three machines, with the bike sent twice. The list below
        // holds 2 rows, so the scan adds no duplicate and does not list every name.
        bike.advertise();
        other.advertise();
        tmBike.advertise();
        bike.advertise();
        shadowOf(Looper.getMainLooper()).idle();

        ListView list = deviceList(scan);
        assertEquals(2, list.getAdapter().getCount());
        View first = list.getAdapter().getView(0, null, list);
        assertEquals("Sport01-0001", ((TextView) first.findViewById(R.id.device_name)).getText().toString());
        assertEquals("AA:BB:CC:DD:EE:01", ((TextView) first.findViewById(R.id.device_address)).getText().toString());

        tap(list, 0);
        AccountFlowTest.waitFor(scan::isFinishing);

        assertTrue(scan.isFinishing());
        assertEquals(scan.getString(R.string.bind_device_success), ShadowToast.getTextOfLatestToast());
        JSONObject onServer = account.devices.getJSONObject(0);
        assertEquals("AA:BB:CC:DD:EE:01", onServer.getString("deviceId"));
        assertEquals("Sport01-0001", onServer.getString("deviceName"));
        assertEquals("ble", onServer.getString("type"));
        List<UserDeviceBean> local = new SportDataDao().getUserDevices();
        assertEquals(1, local.size());
        assertEquals("Sport01-0001", local.get(0).getDeviceName());
        assertEquals("ble", local.get(0).getType());
        assertEquals("AA:BB:CC:DD:EE:01", SettingsStore.getInstance().getBleAdress());
        assertEquals("ble", SettingsStore.getInstance().getBikeBLEType());
        // sport01Prefix is the same prefix the scan screen exposes, so this checks that the stored
        // ble device's name starts with it.
        assertTrue(new SportDataDao().isDeviceNameStartingWith("ble", BLEDeviceScanActivity.sport01Prefix));

        // The kind now has its device: the add screen says so instead of scanning again.
        AddDeviceActivity again = Robolectric.buildActivity(AddDeviceActivity.class).setup().get();
        // The earlier taps would otherwise trip the click guard. With the kind bound, no next
        // activity means no scan was started.
        AccountFlowTest.resetClickGuard();
        again.findViewById(R.id.leadin).performClick();
        assertNull(shadowOf(again).getNextStartedActivity());
    }

    @Test
    public void d3AnEllipticalOfTheTmKindIsBoundWithItsSubtype() throws Exception {
        // A TMBLE-named machine found for the elliptical kind is stored with "-TM" added to its
        // type, so "ellipticalb-ble" becomes "ellipticalb-ble-TM". That is how it appears on the
        // server, in the settings store and in the local table.
        BLEDeviceScanActivity scan = scanFromAddDevice(R.id.elliptical, "ellipticalb-ble");
        FakeDevice.machine("TMBLE-E0001", "AA:BB:CC:DD:EE:07").advertise();
        shadowOf(Looper.getMainLooper()).idle();
        tap(deviceList(scan), 0);
        AccountFlowTest.waitFor(scan::isFinishing);

        assertEquals("ellipticalb-ble-TM", account.devices.getJSONObject(0).getString("type"));
        assertEquals("AA:BB:CC:DD:EE:07", SettingsStore.getInstance().getEllipticableBleAdress());
        assertEquals("ellipticalb-ble-TM", SettingsStore.getInstance().getEllipticableBleType());
        assertEquals("ellipticalb-ble-TM", new SportDataDao().getUserDevices().get(0).getType());
    }

    @Test
    public void d3WithoutBleTheScanScreenOnlySaysSo() throws Exception {
        // Set before the scan screen is built, so its setup sees no BLE; the empty callback list
        // shows no LE scan was registered.
        FakeDevice.withoutBle();
        BLEDeviceScanActivity scan = scanFromAddDevice(R.id.hula, "hula-ble");
        assertEquals(scan.getString(R.string.ble_not_supported), ShadowToast.getTextOfLatestToast());
        assertTrue(shadowOf(android.bluetooth.BluetoothAdapter.getDefaultAdapter()).getLeScanCallbacks().isEmpty());
    }

    @Test
    public void d3WithLocationOffTheScanLeadsToTheLocationSettings() throws Exception {
        android.location.LocationManager location = (android.location.LocationManager)
                org.robolectric.RuntimeEnvironment.getApplication().getSystemService(android.content.Context.LOCATION_SERVICE);
        // With both providers off, the first confirmed dialog leads to a second one with the
        // location_info message, and confirming that opens the system location settings.
        shadowOf(location).setProviderEnabled(android.location.LocationManager.GPS_PROVIDER, false);
        shadowOf(location).setProviderEnabled(android.location.LocationManager.NETWORK_PROVIDER, false);
        BLEDeviceScanActivity scan = scanFromAddDevice(R.id.boat, "boat-ble");

        confirmLatestDialog();
        assertEquals(scan.getString(R.string.location_info),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        confirmLatestDialog();

        boolean settingsOpened = false;
        // Drains every started intent, since others may have been started before the settings one;
        // the test only needs one of them to carry the location-settings action.
        for (Intent next; (next = shadowOf(scan).getNextStartedActivity()) != null; ) {
            settingsOpened |= android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS.equals(next.getAction());
        }
        assertTrue(settingsOpened);
    }

    @Test
    public void d3WhenNothingMatchesTheScanEndsWithNothingFound() throws Exception {
        BLEDeviceScanActivity scan = scanFromAddDevice(R.id.hotkey, "rope-ble");
        FakeDevice.machine("HULA-0001", "AA:BB:CC:DD:EE:04").advertise();
        FakeDevice.machine("Boxing-0001", "AA:BB:CC:DD:EE:05").advertise();
        // 4100 ms of looper time lets the scan run to its end. HULA and Boxing names don't match
        // the rope kind, so the list stays empty, the status shows nothing_for_found and the scan
        // callback is removed.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(4100));

        assertEquals(0, deviceList(scan).getAdapter().getCount());
        assertEquals(scan.getString(R.string.nothing_for_found), ((TextView) scan.findViewById(R.id.status_text)).getText().toString());
        assertTrue(shadowOf(android.bluetooth.BluetoothAdapter.getDefaultAdapter()).getLeScanCallbacks().isEmpty());
    }

    @Test
    public void aBindThatGetsNoReplySaysItFailed() throws Exception {
        BLEDeviceScanActivity scan = scanFromAddDevice(R.id.hula, "hula-ble");
        FakeDevice.machine("HULA-0009", "AA:BB:CC:DD:EE:0A").advertise();
        shadowOf(Looper.getMainLooper()).idle();
        // The address changes only after the scan has listed the device, so only the bind request
        // goes to port 1, where it gets no reply.
        SettingsStore.getInstance().setServerAddress("http://127.0.0.1:1");
        tap(deviceList(scan), 0);
        AccountFlowTest.waitFor(() -> scan.getString(R.string.bind_device_failed).equals(ShadowToast.getTextOfLatestToast()));

        assertEquals(scan.getString(R.string.bind_device_failed), ShadowToast.getTextOfLatestToast());
        assertTrue(new SportDataDao().getUserDevices().isEmpty());
    }

    @Test
    public void d3ABindTheServerRefusesKeepsNoDevice() throws Exception {
        // Another account already holds this MAC with binding set, so the server refuses the bind.
        // The scan screen stays open and neither the account's server list nor the local table
        // gains the device.
        StubServer.Account owner = server.addAccount("13912345691", "hash");
        owner.devices.put(new JSONObject().put("binding", true).put("deviceName", "HULA-0007")
                .put("deviceId", "AA:BB:CC:DD:EE:08").put("type", "hula-ble").put("accountId", owner.accountId));
        BLEDeviceScanActivity scan = scanFromAddDevice(R.id.hula, "hula-ble");
        FakeDevice.machine("HULA-0007", "AA:BB:CC:DD:EE:08").advertise();
        shadowOf(Looper.getMainLooper()).idle();
        tap(deviceList(scan), 0);
        AccountFlowTest.waitFor(() -> scan.getString(R.string.bind_device_failed).equals(ShadowToast.getTextOfLatestToast()));

        assertEquals(scan.getString(R.string.bind_device_failed), ShadowToast.getTextOfLatestToast());
        assertFalse(scan.isFinishing());
        assertEquals(0, account.devices.length());
        assertTrue(new SportDataDao().getUserDevices().isEmpty());
    }

    @Test
    public void d4ATmBikeIsUnboundThroughTheBikeItself() throws Exception {
        bound("ble-bike-TM", "TMBLE-S0001", "AA:BB:CC:DD:EE:06");
        SettingsStore.getInstance().setBleAdress("AA:BB:CC:DD:EE:06");
        SettingsStore.getInstance().setBikeBLEType("ble-bike-TM");
        FakeDevice bike = FakeDevice.machine("TMBLE-S0001", "AA:BB:CC:DD:EE:06");
        // exType "0" is the extra this screen is opened with for the bike. The test waits until
        // the fake bike is connected and notifying before tapping unbind.
        UnbindTMBleActivity unbind = Robolectric.buildActivity(UnbindTMBleActivity.class,
                new Intent().putExtra("exType", "0")).setup().get();
        AccountFlowTest.waitFor(() -> bike.connected() && bike.notifying());
        assertTrue(((TextView) unbind.findViewById(R.id.txt_unbind_device_name)).getText().toString().endsWith("TMBLE-S0001"));

        unbind.findViewById(R.id.btn_unbind_device).performClick();
        AccountFlowTest.waitFor(unbind::isFinishing);

        // The first write to the bike must be exactly these bytes. Only after the bike exchange
        // does the app drop the device on the server, locally and in the stored bike address and
        // type.
        assertEquals("A5 55 03 5A", bike.written().get(0));
        assertTrue(unbind.isFinishing());
        assertFalse(serverHas(account, "AA:BB:CC:DD:EE:06"));
        assertFalse(localHas("AA:BB:CC:DD:EE:06"));
        assertEquals("", SettingsStore.getInstance().getBleAdress());
        assertEquals("", SettingsStore.getInstance().getBikeBLEType());
        assertEquals(unbind.getString(R.string.unbind_success), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void d4ABikeOutOfReachStaysBound() throws Exception {
        bound("ble-bike-TM", "TMBLE-S0001", "AA:BB:CC:DD:EE:06");
        SettingsStore.getInstance().setBleAdress("AA:BB:CC:DD:EE:06");
        SettingsStore.getInstance().setBikeBLEType("ble-bike-TM");
        // refuseConnections keeps the bike unreachable. settle replaces waitFor because nothing
        // should change: nothing is written, the screen stays open, and the server, local table
        // and stored address all keep the device.
        FakeDevice bike = FakeDevice.machine("TMBLE-S0001", "AA:BB:CC:DD:EE:06").refuseConnections();
        UnbindTMBleActivity unbind = Robolectric.buildActivity(UnbindTMBleActivity.class,
                new Intent().putExtra("exType", "0")).setup().get();
        AccountFlowTest.settle();

        unbind.findViewById(R.id.btn_unbind_device).performClick();
        AccountFlowTest.settle();

        assertTrue(bike.written().isEmpty());
        assertFalse(unbind.isFinishing());
        assertTrue(serverHas(account, "AA:BB:CC:DD:EE:06"));
        assertTrue(localHas("AA:BB:CC:DD:EE:06"));
        assertEquals("AA:BB:CC:DD:EE:06", SettingsStore.getInstance().getBleAdress());
    }
}
