package com.android.dk.simple.workout;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import com.android.dk.simple.R;
import com.android.dk.simple.activity.HulaBleActivity;
import com.android.dk.simple.fragment.SportHulaFragment;

import app.database.SettingsStore;

import device.FakeDevice;
import device.Frames;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * HulaBleActivity: the smart hula hoop, opened from its sport page, counts on the hoop's own
 * clock and frames; the workout ends at its target (or when the user or the link stops it) and is
 * uploaded, then its result page opens.
 */
@RunWith(RobolectricTestRunner.class)
public class HulaTest {
    private static final String MAC = "AA:BB:CC:DD:EE:41";
    private ConsoleRig rig;
    private FakeDevice hoop;

    @Before
    public void start() throws Exception {
        rig = new ConsoleRig();
        rig.bind("hula-ble", "HULA-0001", MAC);
        SettingsStore.getInstance().setHulaBLEAdress(MAC);
        hoop = FakeDevice.machine("HULA-0001", MAC);
    }

    @After
    public void stop() {
        rig.stop();
    }

    private HulaBleActivity openConnected(Intent intent) throws Exception {
        HulaBleActivity hula = ConsoleRig.open(intent);
        ConsoleRig.waitFor(() -> hoop.notifying() && hula.bicycleConnected);
        assertTrue(hoop.notifying());
        return hula;
    }

    /** The user starts: the screen resets the hoop with both stop commands, which the hoop echoes. */
    private void startWorkout(HulaBleActivity hula) throws Exception {
        ConsoleRig.tap(hula, R.id.hula_start);
        ConsoleRig.settle();
        assertEquals(hula.getString(R.string.Pause), ConsoleRig.text(hula, R.id.hula_start));
        assertTrue(hoop.written().contains("AA 05 01 01 01 55"));
        assertTrue(hoop.written().contains("BB 05 01 01 01 55"));
    }

    @Test
    public void aCountWorkoutEndsAtItsTargetIsUploadedAndOpensItsResult() throws Exception {
        SettingsStore.getInstance().setHulaCount(1);
        // The page's first button starts the count mode: 50 turns per unit of the count setting.
        Intent intent = ConsoleRig.pageIntent(SportHulaFragment.class, R.id.iv_free);
        assertEquals("count", intent.getStringExtra("type"));
        HulaBleActivity hula = openConnected(intent);
        assertEquals("50", ConsoleRig.text(hula, R.id.hula_number));
        startWorkout(hula);

        hoop.notify(Frames.hula(20, 0, 12, 35, 0));
        ConsoleRig.settle();
        assertEquals("30", ConsoleRig.text(hula, R.id.hula_number));
        assertEquals("00:12", ConsoleRig.text(hula, R.id.time));
        assertEquals("3.5Kcal", ConsoleRig.text(hula, R.id.calorie));

        hoop.notify(Frames.hula(42, 0, 25, 45, 0));
        ConsoleRig.settle();
        assertEquals("8", ConsoleRig.text(hula, R.id.hula_number));
        // Every fifth second of the hoop's clock the workout so far is kept for a retry.
        assertTrue(SettingsStore.getInstance().getDetailSportData().contains("\"motionCount\":42"));

        // 52 turns pass the target of 50: the workout ends there and is uploaded with the target's count.
        hoop.notify(Frames.hula(52, 0, 30, 50, 0));
        ConsoleRig.waitFor(() -> rig.account.records.length() == 1 && hula.isFinishing());

        JSONObject record = rig.lastRecord();
        assertEquals("10", record.getString("equipType"));
        assertEquals(hula.getString(R.string.hula_device_name), record.getString("deviceName"));
        assertEquals(50, record.getInt("motionCount"));
        assertEquals(30, record.getInt("sumDuration"));
        assertEquals(100, record.getInt("averageFrequency"));
        assertEquals(5.0, record.getDouble("sumCalorie"), 1e-9);
        assertTrue(record.getString("recordDataFileUri").startsWith("{"));
        assertTrue(record.getLong("endDate") >= record.getLong("startDate"));
        rig.assertResultPageOpened(hula);
        // The snapshot of the uploaded workout is not sent again later.
        assertEquals("", SettingsStore.getInstance().getDetailSportData());
        assertTrue(hoop.written().size() >= 4);
    }

    @Test
    public void aFrameFailingItsCheckInterruptsTheWorkout() throws Exception {
        HulaBleActivity hula = openConnected(ConsoleRig.pageIntent(SportHulaFragment.class, R.id.iv_time));
        startWorkout(hula);
        byte[] frame = Frames.hula(30, 0, 20, 20, 0);
        frame[18]++;
        hoop.notify(frame);
        ConsoleRig.settle();

        assertEquals(hula.getString(R.string.interrupt_dialog), ConsoleRig.dialogMessage());
        ConsoleRig.confirmLatestDialog();
        assertTrue(hula.isFinishing());
    }

    @Test
    public void aDroppedLinkEndsTheWorkoutAndWithoutNetworkItIsKeptForRetry() throws Exception {
        HulaBleActivity hula = openConnected(ConsoleRig.pageIntent(SportHulaFragment.class, R.id.iv_count));
        startWorkout(hula);
        hoop.notify(Frames.hula(40, 0, 21, 30, 0));
        ConsoleRig.settle();

        rig.stop();
        hoop.disconnect();
        ConsoleRig.waitFor(() -> hula.isFinishing() && !SettingsStore.getInstance().getDetailSportData().isEmpty());

        assertEquals(hula.getString(R.string.device_disconnected), ConsoleRig.text(hula, R.id.hula_statue));
        assertTrue(hula.isFinishing());
        JSONObject kept = new JSONObject(SettingsStore.getInstance().getDetailSportData());
        assertEquals(40, kept.getInt("motionCount"));
        assertEquals(21, kept.getInt("sumDuration"));
        assertEquals("10", kept.getString("equipType"));
    }
}
