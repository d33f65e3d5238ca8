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
 * E2 HulaBleActivity: the smart hula hoop, opened from its sport page, counts on the hoop's own
 * clock and frames; the workout ends at its target (or when the user or the link stops it) and is
 * uploaded, then its result page opens.
 */
@RunWith(RobolectricTestRunner.class)
public class E2HulaTest {
    private static final String MAC = "AA:BB:CC:DD:EE:41";
    private E2Rig rig;
    private FakeDevice hoop;

    @Before
    public void start() throws Exception {
        rig = new E2Rig();
        rig.bind("hula-ble", "HULA-0001", MAC);
        SettingsStore.getInstance().setHulaBLEAdress(MAC);
        hoop = FakeDevice.machine("HULA-0001", MAC);
    }

    @After
    public void stop() {
        rig.stop();
    }

    private HulaBleActivity openConnected(Intent intent) throws Exception {
        HulaBleActivity hula = E2Rig.open(intent);
        E2Rig.waitFor(() -> hoop.notifying() && hula.bicycleConnected);
        assertTrue(hoop.notifying());
        return hula;
    }

    /** The user starts: the screen resets the hoop with both stop commands, which the hoop echoes. */
    private void startWorkout(HulaBleActivity hula) throws Exception {
        E2Rig.tap(hula, R.id.hula_start);
        E2Rig.settle();
        assertEquals(hula.getString(R.string.Pause), E2Rig.text(hula, R.id.hula_start));
        assertTrue(hoop.written().contains("AA 05 01 01 01 55"));
        assertTrue(hoop.written().contains("BB 05 01 01 01 55"));
    }

    @Test
    public void aCountWorkoutEndsAtItsTargetIsUploadedAndOpensItsResult() throws Exception {
        SettingsStore.getInstance().setHulaCount(1);
        // The page's first button starts the count mode: 50 turns per unit of the count setting.
        Intent intent = E2Rig.pageIntent(SportHulaFragment.class, R.id.iv_free);
        assertEquals("count", intent.getStringExtra("type"));
        HulaBleActivity hula = openConnected(intent);
        assertEquals("50", E2Rig.text(hula, R.id.hula_number));
        startWorkout(hula);

        hoop.notify(Frames.hula(20, 0, 12, 35, 0));
        E2Rig.settle();
        assertEquals("30", E2Rig.text(hula, R.id.hula_number));
        assertEquals("00:12", E2Rig.text(hula, R.id.time));
        assertEquals("3.5Kcal", E2Rig.text(hula, R.id.calorie));

        hoop.notify(Frames.hula(42, 0, 25, 45, 0));
        E2Rig.settle();
        assertEquals("8", E2Rig.text(hula, R.id.hula_number));
        // Every fifth second of the hoop's clock the workout so far is kept for a retry.
        assertTrue(SettingsStore.getInstance().getDetailSportData().contains("\"motionCount\":42"));

        // 52 turns pass the target of 50: the workout ends there and is uploaded with the target's count.
        hoop.notify(Frames.hula(52, 0, 30, 50, 0));
        E2Rig.waitFor(() -> rig.account.records.length() == 1 && hula.isFinishing());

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
        HulaBleActivity hula = openConnected(E2Rig.pageIntent(SportHulaFragment.class, R.id.iv_time));
        startWorkout(hula);
        byte[] frame = Frames.hula(30, 0, 20, 20, 0);
        frame[18]++;
        hoop.notify(frame);
        E2Rig.settle();

        assertEquals(hula.getString(R.string.interrupt_dialog), E2Rig.dialogMessage());
        E2Rig.confirmLatestDialog();
        assertTrue(hula.isFinishing());
    }

    @Test
    public void aDroppedLinkEndsTheWorkoutAndWithoutNetworkItIsKeptForRetry() throws Exception {
        HulaBleActivity hula = openConnected(E2Rig.pageIntent(SportHulaFragment.class, R.id.iv_count));
        startWorkout(hula);
        hoop.notify(Frames.hula(40, 0, 21, 30, 0));
        E2Rig.settle();

        rig.stop();
        hoop.disconnect();
        E2Rig.waitFor(() -> hula.isFinishing() && !SettingsStore.getInstance().getDetailSportData().isEmpty());

        assertEquals(hula.getString(R.string.device_disconnected), E2Rig.text(hula, R.id.hula_statue));
        assertTrue(hula.isFinishing());
        JSONObject kept = new JSONObject(SettingsStore.getInstance().getDetailSportData());
        assertEquals(40, kept.getInt("motionCount"));
        assertEquals(21, kept.getInt("sumDuration"));
        assertEquals("10", kept.getString("equipType"));
    }
}
