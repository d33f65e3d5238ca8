/*
 * Runs every sport page through both routes its start button can take: to the device scan while no
 * device is bound, and to a workout screen once a scan has bound one. Each parameter row names the
 * page fragment, the button to tap, the scan type the page must request, the advertised device
 * name and the workout activity expected for it. The page is hosted in a bare AppCompatActivity.
 * FakeDevice advertises the named machine to the scan screen, and SportDataDao is checked for the
 * bound device. Started intents are read from the host's shadow.
 */
package com.android.dk.simple.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.widget.ListView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

import com.android.dk.simple.R;
import com.android.dk.simple.activity.AbdominalBleActivity;
import com.android.dk.simple.activity.AccountFlowTest;
import com.android.dk.simple.activity.BLEBicycleFor3DActivity;
import com.android.dk.simple.activity.BengChuangBleActivity;
import com.android.dk.simple.activity.BicycleBleActivity;
import com.android.dk.simple.activity.BicycleLastBleActivity;
import com.android.dk.simple.activity.BoatBleActivity;
import com.android.dk.simple.activity.BoatBleProActivity;
import com.android.dk.simple.activity.BoxingBleActivity;
import com.android.dk.simple.activity.EllipticabBleActivity;
import com.android.dk.simple.activity.EllipticalbTramissionBleEleActivity;
import com.android.dk.simple.activity.HulaBleActivity;
import com.android.dk.simple.activity.JianfulunBleActivity;
import com.android.dk.simple.activity.NiuyaopanBleActivity;
import com.android.dk.simple.activity.RopeBleActivity;
import com.android.dk.simple.activity.RopeBleForSportActivity;
import com.android.dk.simple.activity.StepperBleActivity;
import com.android.dk.simple.activity.StepperLastBleActivity;
import com.android.dk.simple.activity.TMTramissionBleActivity;
import com.android.dk.simple.activity.TreadmillMecBleActivity;
import com.android.dk.simple.ble.BLEDeviceScanActivity;
import com.android.dk.simple.last.HeartBleActivity;
import com.android.dk.simple.last.QiaoshanBicycleBleActivity;
import com.android.dk.simple.last.SportTramissionBleActivity;
import com.android.dk.simple.last.TreadmillMapActivity;

import app.database.SettingsStore;
import app.database.SportDataDao;

import device.FakeDevice;

import java.time.Duration;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.Robolectric;

import server.StubServer;

/**
 * Each sport page, hosted as a plain activity hosts it, first sends an unbound user to the scan
 * for its kind; once the scan bound the stand-in (by its name), the same button opens the workout
 * screen for that device, as the routing table of the sport notes says.
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class SportPagesRoutingTest {

    /**
     * The test name shows the fragment, the device name and the target activity, so a failing row
     * can be told apart even when one page appears many times.
     */
    @ParameterizedRobolectricTestRunner.Parameters(name = "{0} {3} -> {4}")
    public static List<Object[]> routes() {
        // Each row holds the page, the button id, the scan "type" extra, the advertised name and
        // the expected workout activity. The same page and button can lead to different activities
        // by name alone; for example "SMART-0001" and "Smart-0001" on the bike page expect
        // different screens. The bike page's start_workout_predict button expects the 3D activity
        // for the same device that date_three sends to BicycleBleActivity.
        return Arrays.asList(new Object[][]{
                {SportBikeFragment.class, R.id.date_three, "ble", "Sport01-0001", SportTramissionBleActivity.class},
                {SportBikeFragment.class, R.id.date_three, "ble", "ZY-HEART-0001", HeartBleActivity.class},
                {SportBikeFragment.class, R.id.date_three, "ble", "QS-bike-0001", QiaoshanBicycleBleActivity.class},
                {SportBikeFragment.class, R.id.date_three, "ble", "SMART-0001", BicycleLastBleActivity.class},
                {SportBikeFragment.class, R.id.date_three, "ble", "ESLinker-0001", EllipticalbTramissionBleEleActivity.class},
                {SportBikeFragment.class, R.id.date_three, "ble", "TMBLE-S0001", TMTramissionBleActivity.class},
                {SportBikeFragment.class, R.id.date_three, "ble", "Smart-0001", BicycleBleActivity.class},
                {SportBikeFragment.class, R.id.start_workout_predict, "ble", "Smart-0001", BLEBicycleFor3DActivity.class},
                {SportBoatFragment.class, R.id.tvBodyShape, "boat-ble", "ZYBLE-pro0001", BoatBleProActivity.class},
                {SportBoatFragment.class, R.id.tvBodyShape, "boat-ble", "Smart-0002", BoatBleActivity.class},
                {SportTreadmillFragment.class, R.id.start_btn, "mec-treadmill-ble", "Sport04-0001", TreadmillMapActivity.class},
                {SportTreadmillFragment.class, R.id.start_btn, "mec-treadmill-ble", "Smart-0003", TreadmillMecBleActivity.class},
                {SportStepperFragment.class, R.id.iv_auto_cancel, "step-ble", "SMART-0004", StepperLastBleActivity.class},
                {SportStepperFragment.class, R.id.iv_auto_cancel, "step-ble", "Smart-0004", StepperBleActivity.class},
                {SportElliticalbFragment.class, R.id.tv_sport_ellipticalb, "ellipticalb-ble", "TMBLE-E0001", TMTramissionBleActivity.class},
                {SportElliticalbFragment.class, R.id.tv_sport_ellipticalb, "ellipticalb-ble", "Smart-0005", EllipticabBleActivity.class},
                {SportjianfujiFragment.class, R.id.zuohua, "abdominal-ble", "Abdom-0001", AbdominalBleActivity.class},
                {SportRopeFragment.class, R.id.iv_icon1, "rope-ble", "SkipRope-0001", RopeBleActivity.class},
                {SportRopeFragment.class, R.id.iv_icon1, "rope-ble", "Sport01-0006", RopeBleForSportActivity.class},
                {SportHulaFragment.class, R.id.iv_free, "hula-ble", "HULA-0001", HulaBleActivity.class},
                {SportJianfulunFragment.class, R.id.btn_start_sport_count, "jianfulun", "ZY-JFL-0001", JianfulunBleActivity.class},
                {SportLashenqiFragment.class, R.id.iv_start_count, "lahsneqi", "lashenqi-0001", HulaBleActivity.class},
                {SportShuaizhijiFragment.class, R.id.iv_start1, "shuaizhiji", "shuaizhiji-0001", HulaBleActivity.class},
                {SportBengchuangFragment.class, R.id.iv_count, "bengchuang", "ZY-BC-0001", BengChuangBleActivity.class},
                {SportHuaxuejiFragment.class, R.id.iv_count, "huaxueji", "huaxueji-0001", HulaBleActivity.class},
                {SportNiuyapanFragment.class, R.id.ib1, "niuyaopan", "ZY-NYP-0001", NiuyaopanBleActivity.class},
                {SportBoxingFragment.class, R.id.btnBoxing, "boxing", "Boxing-0001", BoxingBleActivity.class},
        });
    }

    private final Class<? extends Fragment> page;
    private final int button;
    private final String scanType;
    private final String deviceName;
    private final Class<?> workout;
    private StubServer server;

    public SportPagesRoutingTest(Class<? extends Fragment> page, int button, String scanType, String deviceName, Class<?> workout) {
        this.page = page;
        this.button = button;
        this.scanType = scanType;
        this.deviceName = deviceName;
        this.workout = workout;
    }

    @Before
    public void start() throws Exception {
        server = new StubServer();
        SettingsStore.getInstance().clearAll();
        SettingsStore.getInstance().setServerAddress(server.address());
        // Removing stored devices makes sure every case starts unbound, so the first tap must lead
        // to the scan.
        new SportDataDao().clearUserDevices();
        AccountFlowTest.signIn(server, "13912345692", "Jo");
        // Installed before any activity is built, so the scan screen finds the advertised machine.
        FakeDevice.install();
    }

    @After
    public void stop() {
        server.stop();
    }

    /** Taps the button as a user does: ClickGuard lets a tap through a second after the last. */
    private Intent tap(AppCompatActivity host, Fragment fragment) throws Exception {
        // Together with the next line, this makes more than a second pass since the guard's last
        // tap, so the click is not swallowed.
        AccountFlowTest.resetClickGuard();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100));
        fragment.getView().findViewById(button).performClick();
        Intent started = null;
        // Drains every started intent and keeps the last one; returns null if the tap started
        // nothing.
        for (Intent next; (next = shadowOf(host).getNextStartedActivity()) != null; ) {
            started = next;
        }
        return started;
    }

    @Test
    public void thePageScansWhileUnboundThenOpensTheWorkoutForTheBoundDevice() throws Exception {
        AppCompatActivity host = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        // The page is created through its no-argument constructor, so every fragment in the table
        // must have one.
        Fragment fragment = page.getDeclaredConstructor().newInstance();
        // commitNow attaches the page at once, so getView() is available for tap.
        host.getSupportFragmentManager().beginTransaction().add(android.R.id.content, fragment).commitNow();
        shadowOf(Looper.getMainLooper()).idle();

        Intent scan = tap(host, fragment);
        assertNotNull(scan);
        assertEquals(BLEDeviceScanActivity.class.getName(), scan.getComponent().getClassName());
        assertEquals(scanType, scan.getStringExtra("type"));

        // The scan is launched with the very intent the page sent, so it sees the same "type"
        // extra.
        BLEDeviceScanActivity scanner = Robolectric.buildActivity(BLEDeviceScanActivity.class, scan).setup().get();
        FakeDevice.machine(deviceName, "AA:BB:CC:DD:EE:21").advertise();
        shadowOf(Looper.getMainLooper()).idle();
        ListView list = scanner.findViewById(R.id.device_list);
        // Exactly one entry is expected, the machine advertised just above.
        assertEquals(1, list.getAdapter().getCount());
        list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
        // The scan finishes itself after a device is picked; waiting for that ensures the binding
        // has been written.
        AccountFlowTest.waitFor(scanner::isFinishing);
        // The first stored device's type is checked against the advertised name through the DAO's
        // prefix match.
        assertTrue(new SportDataDao().isDeviceNameStartingWith(new SportDataDao().getUserDevices().get(0).getType(), deviceName));

        // The same button, now with a bound device, must open the workout activity from the table
        // row.
        Intent opened = tap(host, fragment);
        assertNotNull(opened);
        assertEquals(workout.getName(), opened.getComponent().getClassName());
    }
}
