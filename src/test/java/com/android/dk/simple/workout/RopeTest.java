/*
 * Robolectric tests of the classic rope screen and its settings page, run against a FakeDevice
 * rope named "SkipRope-0001". openConnected waits until the rope is subscribed and the screen's
 * bleConnected flag is set. Each workout test taps btn_start_stop and checks the frame written. It
 * then feeds Frames.data88 frames whose last argument steps through 1 (start), 2 (running) and 3
 * (end), and checks the screen text and the record the server got or the record kept locally. The
 * settings test builds its own ActivityController so it can pause the rope screen while the
 * settings page is open and resume it afterwards.
 */
package com.android.dk.simple.workout;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;

import com.android.dk.simple.R;
import com.android.dk.simple.activity.RopeBleActivity;
import com.android.dk.simple.activity.RopeSettingActivity;
import com.android.dk.simple.fragment.SportRopeFragment;

import app.database.SettingsStore;

import device.FakeDevice;
import device.Frames;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/**
 * RopeBleActivity (the classic "88" jump rope) and RopeSettingActivity: the start button sends
 * the goal, the rope starts and ends the workout, the screen counts down its goal, and the ended
 * workout is uploaded (kept for a retry when the server refuses it), then its result page opens.
 * The settings page's switches change the rope screen when it comes back.
 */
@RunWith(RobolectricTestRunner.class)
public class RopeTest {
    /**
     * The rope's address, both bound in the rig and stored as the rope address in SettingsStore.
     */
    private static final String MAC = "AA:BB:CC:DD:EE:61";
    private ConsoleRig rig;
    private FakeDevice rope;

    @Before
    public void start() throws Exception {
        rig = new ConsoleRig();
        rig.bind("rope-ble", "SkipRope-0001", MAC);
        SettingsStore.getInstance().setRopeBLEAdress(MAC);
        rope = FakeDevice.machine("SkipRope-0001", MAC);
    }

    @After
    public void stop() {
        rig.stop();
    }

    /**
     * Asserts the routing first, then waits for the rope to be subscribed and for bleConnected,
     * since taps before that point would not reach the rope.
     */
    private RopeBleActivity openConnected(Intent intent) throws Exception {
        assertEquals(RopeBleActivity.class.getName(), intent.getComponent().getClassName());
        RopeBleActivity screen = ConsoleRig.open(intent);
        ConsoleRig.waitFor(() -> rope.notifying() && screen.bleConnected);
        assertTrue(screen.bleConnected);
        return screen;
    }

    @Test
    public void aCountWorkoutCountsDownItsGoalIsUploadedAndOpensItsResult() throws Exception {
        // A setting of 10 gives a 500-jump goal, 10 × 50, which shows in ctv_main before the
        // start.
        SettingsStore.getInstance().setRopeCount(10);
        Intent intent = ConsoleRig.pageIntent(SportRopeFragment.class, R.id.iv_icon1);
        assertEquals("count", intent.getStringExtra("type"));
        RopeBleActivity screen = openConnected(intent);
        assertEquals("500", ConsoleRig.text(screen, R.id.ctv_main));

        // 500 jumps: 01 F4, with the check byte 04 + 01 + F4 + 01 = FA.
        ConsoleRig.tap(screen, R.id.btn_start_stop);
        assertEquals("88 04 09 04 01 F4 01 FA 55", rope.lastWritten());
        // data88's fifth and sixth arguments repeat the goal 500 and the 04 written after "09" in
        // the start frame; the running frames keep them.
        rope.notify(Frames.data88(0, 0, 0, 0, 500, 4, 1));
        rope.notify(Frames.data88(125, 130, 60, 123, 500, 4, 2));
        ConsoleRig.settle();
        assertEquals("125", ConsoleRig.text(screen, R.id.ctv_count));
        // ctv_main counts down the goal, 500 − 125 = 375, and the percent is what remains, 375 /
        // 500 = 75%.
        assertEquals("375", ConsoleRig.text(screen, R.id.ctv_main));
        assertEquals("75%", ConsoleRig.text(screen, R.id.text_percent));
        assertEquals("01:00", ConsoleRig.text(screen, R.id.time));
        // The fourth argument 123 shows as 12.3.
        assertEquals("12.3", ConsoleRig.text(screen, R.id.ctv_distance));

        rope.notify(Frames.data88(490, 150, 150, 300, 500, 4, 2));
        ConsoleRig.settle();
        // 500 − 490 leaves 10.
        assertEquals("10", ConsoleRig.text(screen, R.id.ctv_main));
        // The rope ends at its goal; an overshoot is kept at the goal.
        rope.notify(Frames.data88(503, 150, 152, 305, 500, 4, 3));
        ConsoleRig.waitFor(() -> rig.account.records.length() == 1 && screen.isFinishing());

        JSONObject record = rig.lastRecord();
        assertEquals("9", record.getString("equipType"));
        assertEquals(screen.getString(R.string.rope), record.getString("deviceName"));
        assertEquals(500, record.getInt("motionCount"));
        // The duration is the 150 seconds of the last running frame, not the 152 in the end frame.
        assertEquals(150, record.getInt("sumDuration"));
        // 500 jumps over 150 seconds is 500 / 150 × 60 = 200 a minute.
        assertEquals(200, record.getInt("averageFrequency"));
        assertEquals(30.0, record.getDouble("sumCalorie"), 1e-4);
        assertEquals(150, record.getInt("maxFrequency"));
        rig.assertResultPageOpened(screen);
    }

    @Test
    public void aTimeWorkoutTheServerRefusesIsKeptForRetry() throws Exception {
        Intent intent = ConsoleRig.pageIntent(SportRopeFragment.class, R.id.iv_icon2);
        assertEquals("time", intent.getStringExtra("type"));
        RopeBleActivity screen = openConnected(intent);
        ConsoleRig.tap(screen, R.id.btn_start_stop);
        // The time page's goal frame; the check is 02 + 00 + 01 + 01 = 04.
        assertEquals("88 04 09 02 00 01 01 04 55", rope.lastWritten());
        rope.notify(Frames.data88(0, 0, 0, 0, 1, 2, 1));
        rope.notify(Frames.data88(90, 120, 45, 80, 1, 2, 2));
        ConsoleRig.settle();
        // 45 of the 60 goal seconds are gone, so 60 − 45 = 15 seconds are left, and 15 / 60 gives
        // 25%.
        assertEquals("00:15", ConsoleRig.text(screen, R.id.ctv_main));
        assertEquals("25%", ConsoleRig.text(screen, R.id.text_percent));

        // From here the server refuses the upload, so the ended workout should land in
        // SettingsStore's detail sport data and not in the account's records.
        ConsoleRig.serverRefuses();
        rope.notify(Frames.data88(120, 120, 60, 100, 1, 2, 3));
        ConsoleRig.waitFor(() -> screen.isFinishing() && !SettingsStore.getInstance().getDetailSportData().isEmpty());

        assertTrue(screen.isFinishing());
        assertEquals(0, rig.account.records.length());
        JSONObject kept = new JSONObject(SettingsStore.getInstance().getDetailSportData());
        // The kept record has the 90 jumps of the last running frame, not the end frame's 120, and
        // 60 seconds.
        assertEquals(90, kept.getInt("motionCount"));
        assertEquals(60, kept.getInt("sumDuration"));
        assertEquals("9", kept.getString("equipType"));
    }

    @Test
    public void tooFewJumpsAreNotSavedAndABadFrameInterrupts() throws Exception {
        RopeBleActivity screen = openConnected(ConsoleRig.pageIntent(SportRopeFragment.class, R.id.iv_icon3));
        ConsoleRig.tap(screen, R.id.btn_start_stop);
        // The free page sends no goal; the check is 01 + 00 + 00 + 01 = 02.
        assertEquals("88 04 09 01 00 00 01 02 55", rope.lastWritten());
        rope.notify(Frames.data88(0, 0, 0, 0, 0, 1, 1));
        rope.notify(Frames.data88(15, 100, 9, 10, 0, 1, 2));
        ConsoleRig.settle();
        // Without a goal, ctv_main counts up.
        assertEquals("15", ConsoleRig.text(screen, R.id.ctv_main));

        ConsoleRig.tap(screen, R.id.btn_start_stop);
        // The stop frame differs from the start frame only in the byte before the check, 03
        // instead of 01, so the check is 01 + 00 + 00 + 03 = 04.
        assertEquals("88 04 09 01 00 00 03 04 55", rope.lastWritten());
        rope.notify(Frames.data88(15, 100, 10, 10, 0, 1, 3));
        ConsoleRig.settle();
        // 15 jumps end with the count_rule toast and no upload, and the screen stays open with
        // ctv_main back at 0.
        assertEquals(screen.getString(R.string.count_rule), ConsoleRig.latestToast());
        assertEquals(0, rig.account.records.length());
        assertEquals("0", ConsoleRig.text(screen, R.id.ctv_main));
        assertFalse(screen.isFinishing());

        byte[] bad = Frames.data88(3, 100, 2, 1, 0, 1, 2);
        // Changing byte 18 of an otherwise valid frame is enough for the screen to answer with the
        // disconnected dialog, and confirming it closes the screen.
        bad[18]++;
        rope.notify(bad);
        ConsoleRig.settle();
        assertEquals(screen.getString(R.string.father_disconnected_ble), ConsoleRig.dialogMessage());
        ConsoleRig.confirmLatestDialog();
        assertTrue(screen.isFinishing());
    }

    @Test
    public void theSettingsPageChangesMusicVoiceBackgroundAndTheRopeScreenFollows() throws Exception {
        Intent intent = ConsoleRig.pageIntent(SportRopeFragment.class, R.id.iv_icon3);
        // Built directly rather than through ConsoleRig.open, so the test holds the controller it
        // needs to pause and resume this screen.
        ActivityController<RopeBleActivity> controller = Robolectric.buildActivity(RopeBleActivity.class, intent).setup();
        RopeBleActivity screen = controller.get();
        assertTrue(ConsoleRig.shown(screen, R.id.music_pannel));

        ConsoleRig.tap(screen, R.id.title_btn_right_btn);
        Intent settingsIntent = shadowOf(screen).getNextStartedActivity();
        assertEquals(RopeSettingActivity.class.getName(), settingsIntent.getComponent().getClassName());
        // Pausing the rope screen before the settings page opens is what lets the later resume
        // make it read the new settings.
        controller.pause();
        RopeSettingActivity settings = ConsoleRig.open(settingsIntent);
        assertEquals(settings.getString(R.string.txt_switch_on), ConsoleRig.text(settings, R.id.switchText));
        assertEquals(settings.getString(R.string.txt_switch_on), ConsoleRig.text(settings, R.id.secondSwitchText));
        // The page opens with music and voice on and a 30-second interval.
        assertEquals("30秒", ConsoleRig.text(settings, R.id.txtInterval));

        ConsoleRig.tap(settings, R.id.switchButton);
        assertEquals(settings.getString(R.string.txt_switch_off), ConsoleRig.text(settings, R.id.switchText));
        assertFalse(SettingsStore.getInstance().isRopeMusicStatus());
        ConsoleRig.tap(settings, R.id.bgSettingButton);
        ConsoleRig.tap(settings, R.id.bgSettingButton);
        // After two taps the stored background is 2, which the rope screen shows as rope_bg_2 on
        // resume.
        assertEquals(2, SettingsStore.getInstance().getRopeBackground());
        ConsoleRig.tap(settings, R.id.subOptionLayout);
        // List item 3 stores a 60-second interval and the page text follows.
        shadowOf(ConsoleRig.latestDialog()).clickOnItem(3);
        assertEquals(60, SettingsStore.getInstance().getRopeSpeakInterval());
        assertEquals("60秒", ConsoleRig.text(settings, R.id.txtInterval));
        ConsoleRig.tap(settings, R.id.seconSwitchButton);
        assertFalse(SettingsStore.getInstance().isRopeSpeakStatus());
        // Turning the voice off hides the interval row.
        assertEquals(View.GONE, settings.findViewById(R.id.subOptionLayout).getVisibility());
        settings.findViewById(R.id.actionleft).performClick();
        assertTrue(settings.isFinishing());

        // On resume the music panel is hidden, since music was switched off, and the scroll view's
        // background is rope_bg_2.
        controller.resume();
        assertFalse(ConsoleRig.shown(screen, R.id.music_pannel));
        assertEquals(R.drawable.rope_bg_2,
                shadowOf(screen.findViewById(R.id.scroll_view).getBackground()).getCreatedFromResId());
    }
}
