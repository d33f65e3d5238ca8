/*
 * Drives three counting-machine screens end to end against a simulated BLE device and the stub
 * backend. Each test binds the machine through a helper that writes the local device row and the
 * address the screen reads from SettingsStore, then builds the matching FakeDevice. It opens the
 * screen and waits until the device is notifying or has seen the handshake command. It then taps
 * the screen's controls and pushes frames built by Frames. The checks read the shown texts, the
 * commands the device received, the JSON record the stub stored for the account, and the intent or
 * dialog the screen left behind. runFor lets real timers and the main looper advance together, so
 * timed values are read back from the screen rather than fixed in advance.
 */
package com.android.dk.simple.workout;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.speech.tts.TextToSpeech;
import android.view.View;

import com.android.dk.simple.R;
import com.android.dk.simple.activity.AbdominalBleActivity;
import com.android.dk.simple.activity.BengChuangBleActivity;
import com.android.dk.simple.activity.BoxingBleActivity;
import com.android.dk.simple.activity.DetailWebSportActivity;
import com.android.dk.simple.activity.MallActivity;

import app.database.SettingsStore;
import app.util.SpeechHelper;

import device.FakeDevice;
import device.Frames;

import java.time.Duration;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/**
 * The counting machines: AbdominalBleActivity (ab roller, challenge handshake),
 * BengChuangBleActivity (trampoline, the device starts and ends the session) and
 * BoxingBleActivity (boxing target, the device keeps the time), each opened as its sport page
 * opens it for the bound device, used, stopped and uploaded.
 */
@RunWith(RobolectricTestRunner.class)
public class CountWorkoutsTest extends WorkoutBase {

    // ---- AbdominalBleActivity ----

    private FakeDevice bindRoller() throws Exception {
        // The local row alone is not enough: the screen finds its machine by the address stored on
        // the next line, and the FakeDevice must carry the same name and address for the screen's
        // connect to reach it.
        bound("abdominal-ble", "Abdom-0001", MAC);
        SettingsStore.getInstance().setAbdominalBLEAdress(MAC);
        return FakeDevice.machine("Abdom-0001", MAC);
    }

    /** The roller answered the challenge: the screen then sends its stop/zero command. */
    private static void waitForHandshake(FakeDevice roller) throws Exception {
        // Seeing this exact write is how the test knows the challenge was answered; the next check
        // proves the challenge command went out first, so the order of the exchange is held.
        waitFor(() -> roller.written().contains("BB 05 01 01 01 55"));
        assertTrue(roller.written().get(0).startsWith("BB 01 05 "));
    }

    @Test
    public void anAbRollerSessionPassesTheHandshakeShowsTheFramesAndIsUploaded() throws Exception {
        FakeDevice roller = bindRoller();
        AbdominalBleActivity screen = open(AbdominalBleActivity.class, new Intent());
        waitForHandshake(roller);

        tap(screen, R.id.startStopButton);
        assertEquals(screen.getString(R.string.pause), text(screen, R.id.startStopButton));
        // Each pass reports a cumulative count of 3 × s and waits a real second, so after seven
        // passes the roller has reported 21 and the screen's timer has run about seven seconds.
        for (int s = 1; s <= 7; s++) {
            send(roller, Frames.abdominal(40, 96, 3 * s, 0, 50, 40));
            runFor(1000);
        }

        // 21 rolls of 0.50 m; 40 kcal a thousand rolls; cadence 40.
        assertEquals("21", text(screen, R.id.countText));
        // 21 rolls × 0.50 m = 10.5 m, shown as 0.01 km; 21 × 40 / 1000 = 0.84 kcal, shown as 0 on
        // screen while the record below keeps 0.84.
        assertEquals("0.01km", text(screen, R.id.distanceText));
        assertEquals("0Kcal", text(screen, R.id.caloriesText));
        assertEquals("040", text(screen, R.id.averageText));
        assertEquals("96Bpm", text(screen, R.id.heartRateText));
        // Elapsed time depends on real scheduling, so it is read back and only bounded; the
        // record's duration and average are then checked against this same value, e.g. 7 s gives
        // (int)(21 / 7 × 60) = 180.
        int seconds = seconds(text(screen, R.id.time));
        assertTrue("rolled " + seconds + " s", seconds > 5);

        tap(screen, R.id.startStopButton);
        // Stopping both uploads and closes the screen; the wait needs both, or the records array
        // could still be empty when it is read.
        waitFor(() -> account.records.length() == 1 && screen.isFinishing());

        JSONObject record = lastRecord();
        assertEquals("8", record.getString("equipType"));
        assertEquals(screen.getString(R.string.abdominal), record.getString("deviceName"));
        assertEquals(21, record.getInt("motionCount"));
        assertEquals(seconds, record.getInt("sumDuration"));
        assertEquals((int) (21f / seconds * 60), record.getInt("averageFrequency"));
        assertEquals(0.01, record.getDouble("sumMileage"), 1e-9);
        assertEquals(21 * 40 / 1000.0, record.getDouble("sumCalorie"), 1e-9);
        assertEquals(96, record.getInt("averageHeart"));
        // The record's data field holds lines of JSON; only the first line, a header, is parsed
        // here to check the 0.5 m roll length.
        assertEquals(0.5, new JSONObject(record.getString("recordDataFileUri").split("\n")[0]).getDouble("length_param"), 1e-9);
        Intent result = lastStarted(screen);
        assertEquals(DetailWebSportActivity.class.getName(), result.getComponent().getClassName());
        assertTrue(result.getStringExtra("content").contains("21个"));
    }

    @Test
    public void aRollerThatNeverAnswersTheChallengeEndsTheScreen() throws Exception {
        // With answering(false) the device never replies to the challenge, so the test can only
        // wait for notifications to be on, not for the handshake.
        FakeDevice roller = bindRoller().answering(false);
        AbdominalBleActivity screen = open(AbdominalBleActivity.class, new Intent());
        waitFor(roller::notifying);
        // Tapping start before any handshake starts nothing, as the null started intent confirms.
        tap(screen, R.id.startStopButton);
        assertNull(lastStarted(screen));

        // 150 tries, one each 200 ms.
        shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofSeconds(31));
        // Idling 31 s of looper time covers the 150 × 200 ms = 30 s of retries with a second to
        // spare, so the give-up dialog is already showing.
        assertEquals(screen.getString(R.string.abdominal_un_coonected), latestDialogMessage());
        confirmLatestDialog();
        assertTrue(screen.isFinishing());
    }

    @Test
    public void aFrameWithABadCheckEndsTheScreenAndTheHeartLinkLeadsToTheShop() throws Exception {
        FakeDevice roller = bindRoller();
        AbdominalBleActivity screen = open(AbdominalBleActivity.class, new Intent());
        waitForHandshake(roller);
        tap(screen, R.id.startStopButton);
        runFor(100);
        // The frame is valid apart from the one raised byte, which breaks its check; the count
        // staying at 0 shows its values were dropped rather than shown.
        byte[] bad = Frames.abdominal(40, 0, 30, 0, 50, 40);
        bad[18] = (byte) (bad[18] + 1);
        send(roller, bad);
        assertEquals(screen.getString(R.string.noStandard), latestDialogMessage());
        assertEquals("0", text(screen, R.id.countText));
        confirmLatestDialog();
        assertTrue(screen.isFinishing());

        // A second device with its own address, stored as the setting, keeps the new screen from
        // reaching the first fake device.
        FakeDevice other = FakeDevice.machine("Abdom-0002", "AA:BB:CC:DD:EE:34");
        SettingsStore.getInstance().setAbdominalBLEAdress("AA:BB:CC:DD:EE:34");
        AbdominalBleActivity again = open(AbdominalBleActivity.class, new Intent());
        waitForHandshake(other);
        // Tapping the heart-rate value, with no strap bound here, opens the shop and finishes this
        // screen.
        tap(again, R.id.heartRateText);
        assertEquals(MallActivity.class.getName(), lastStarted(again).getComponent().getClassName());
        assertTrue(again.isFinishing());
    }

    // ---- BengChuangBleActivity ----

    private FakeDevice bindTrampoline() throws Exception {
        bound("bengchuang", "ZY-BC-0001", MAC);
        SettingsStore.getInstance().setBengchuangBLEAdress(MAC);
        return FakeDevice.machine("ZY-BC-0001", MAC);
    }

    private static String lastSpoken() throws Exception {
        // SpeechHelper keeps its TextToSpeech in a private field; reading it by reflection lets
        // the Robolectric shadow report the last text spoken.
        java.lang.reflect.Field f = SpeechHelper.class.getDeclaredField("tts");
        f.setAccessible(true);
        TextToSpeech tts = (TextToSpeech) f.get(SpeechHelper.getInstance(RuntimeEnvironment.getApplication()));
        return shadowOf(tts).getLastSpokenText();
    }

    @Test
    public void aCountProgramRunsAsTheTrampolineReportsItAndIsUploaded() throws Exception {
        FakeDevice trampoline = bindTrampoline();
        // The stored count 12 appears on screen as a target of 120, and that target goes into the
        // start command checked below.
        SettingsStore.getInstance().setBengchuangCount(12);
        BengChuangBleActivity screen = open(BengChuangBleActivity.class, new Intent().putExtra("type", "count"));
        waitFor(trampoline::notifying);
        assertEquals(screen.getString(R.string.sc_training_count), text(screen, R.id.title));
        assertEquals("120", text(screen, R.id.mainValue));

        tap(screen, R.id.heartRate);
        // Count program, target 120 (00 78), checksum 4 + 1 + 0 + 0x78.
        assertEquals("88 04 09 04 00 78 01 7D 55", trampoline.lastWritten());
        // The frame's last argument steps the session: 1 here makes the screen speak its start
        // phrase, 2 carries running values and 3 ends the session, as the spoken texts and the
        // upload show.
        send(trampoline, Frames.data88(0, 0, 0, 0, 120, 4, 1));
        assertEquals("运动开始", lastSpoken());
        for (int s = 1; s <= 3; s++) {
            // The third pass reports 110 jumps, time 60 and calories 105, shown below as 110 done,
            // 01:00, 10.5 Kcal and 120 − 110 = 10 left.
            send(trampoline, Frames.data88(40 * s - 10, 118, 20 * s, 35 * s, 120, 4, 2));
            runFor(300);
        }
        assertEquals("110" + screen.getString(R.string.time), text(screen, R.id.hint));
        assertEquals("118", text(screen, R.id.cadence));
        assertEquals("01:00", text(screen, R.id.time));
        assertEquals("10.5Kcal", text(screen, R.id.kcal));
        assertEquals("10", text(screen, R.id.mainValue));

        // This closing frame carries 125 jumps and time 62, yet the record holds 120 and 60, so
        // the uploaded count and time are not taken from it.
        send(trampoline, Frames.data88(125, 118, 62, 110, 120, 4, 3));
        assertEquals("目标已完成", lastSpoken());
        waitFor(() -> account.records.length() == 1 && screen.isFinishing());

        JSONObject record = lastRecord();
        assertEquals("12", record.getString("equipType"));
        assertEquals(screen.getString(R.string.bengChuang), record.getString("deviceName"));
        assertEquals(120, record.getInt("motionCount"));
        assertEquals(60, record.getInt("sumDuration"));
        // 120 jumps in 60 s gives 120 / 60 × 60 = 120 a minute.
        assertEquals(120, record.getInt("averageFrequency"));
        assertEquals(10.5, record.getDouble("sumCalorie"), 1e-6);
        Intent result = lastStarted(screen);
        assertEquals(DetailWebSportActivity.class.getName(), result.getComponent().getClassName());
        assertTrue(result.getStringExtra("content").contains("120下"));
        assertTrue(result.getBooleanExtra("oneKeySend", false));
    }

    @Test
    public void theNewsLinkOpensAFreeProgramWhoseSoundAndChecksWork() throws Exception {
        FakeDevice trampoline = bindTrampoline();
        // SportBengchuangFragment's news link starts the screen without a "type".
        BengChuangBleActivity screen = open(BengChuangBleActivity.class, new Intent());
        waitFor(trampoline::notifying);
        assertEquals(screen.getString(R.string.sport_free), text(screen, R.id.title));
        tap(screen, R.id.heartRate);
        assertEquals("88 04 09 01 00 00 01 02 55", trampoline.lastWritten());

        // A sound frame with value 1 makes the sound toggle visible, and tapping it writes its
        // command at once.
        send(trampoline, Frames.sound88(1));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.soundToggle).getVisibility());
        tap(screen, R.id.soundToggle);
        assertEquals("15 55 04 55", trampoline.lastWritten());

        send(trampoline, Frames.data88(0, 0, 0, 0, 0, 0, 1));
        send(trampoline, Frames.data88(15, 90, 10, 12, 0, 0, 2));
        assertEquals("15", text(screen, R.id.mainValue));
        // A short session: the device ends it at 15 jumps, nothing is uploaded.
        send(trampoline, Frames.data88(15, 90, 10, 12, 0, 0, 3));
        // settle lets the end of the short session play out; with 15 jumps nothing reaches the
        // server and the screen stays open for another session.
        settle();
        assertEquals(0, account.records.length());
        assertFalse(screen.isFinishing());

        // Raising one byte of a running frame breaks its check; unlike the short session, this
        // ends the screen through the wrong-data dialog.
        byte[] bad = Frames.data88(30, 90, 20, 24, 0, 0, 2);
        bad[18] = (byte) (bad[18] + 1);
        send(trampoline, bad);
        assertEquals(screen.getString(R.string.data_received_wrong), latestDialogMessage());
        confirmLatestDialog();
        assertTrue(screen.isFinishing());
    }

    @Test
    public void aTrampolineSessionTheServerRefusesIsKept() throws Exception {
        FakeDevice trampoline = bindTrampoline();
        BengChuangBleActivity screen = open(BengChuangBleActivity.class, new Intent().putExtra("type", "free"));
        waitFor(trampoline::notifying);
        tap(screen, R.id.heartRate);
        send(trampoline, Frames.data88(0, 0, 0, 0, 0, 0, 1));
        send(trampoline, Frames.data88(50, 100, 30, 40, 0, 0, 2));
        // From here uploads go to loopback port 1; the checks below find no record on the stub.
        SettingsStore.getInstance().setServerAddress("http://127.0.0.1:1");
        // The device dropping the link ends the session with no tap.
        trampoline.disconnect();
        waitFor(screen::isFinishing);

        assertTrue(screen.isFinishing());
        assertNull(lastStarted(screen));
        // The failed session survives as JSON in SettingsStore's detail sport data, with the
        // trampoline's equipType 12 and its 50 jumps.
        JSONObject kept = new JSONObject(SettingsStore.getInstance().getDetailSportData());
        assertEquals("12", kept.getString("equipType"));
        assertEquals(50, kept.getInt("motionCount"));
        assertEquals(0, account.records.length());
    }

    // ---- BoxingBleActivity ----

    private FakeDevice bindBoxingTarget() throws Exception {
        bound("boxing", "Boxing-0001", MAC);
        SettingsStore.getInstance().setBoxingBLEAdress(MAC);
        SettingsStore.getInstance().setThirdAccountID(account.accountId);
        return FakeDevice.machine("Boxing-0001", MAC);
    }

    @Test
    public void aBoxingRoundShowsTheTargetsFramesIsUploadedAndPosted() throws Exception {
        FakeDevice target = bindBoxingTarget();
        BoxingBleActivity screen = open(BoxingBleActivity.class, new Intent());
        waitFor(target::notifying);

        tap(screen, R.id.sport_start_button);
        assertEquals(screen.getString(R.string.jieshu), text(screen, R.id.sport_start_button));
        // The start tap writes its command straight away; the short runFor after it gives the
        // screen time before the first frame.
        assertEquals("BF BA 05 00 FB", target.lastWritten());
        runFor(100);
        // The arguments give minutes 0 and seconds 40, mode 3, count 55, speed 125 shown as 12.5,
        // level 4 and 80 percent, as the checks read them.
        send(target, Frames.boxing(0, 40, 3, 55, 125, 4, 80));
        assertEquals("00:40", text(screen, R.id.s_time_text));
        assertEquals("3", text(screen, R.id.s_mode_text));
        assertEquals("55", text(screen, R.id.s_count_text));
        assertEquals("12.5", text(screen, R.id.s_speed_text));
        assertEquals("4", text(screen, R.id.s_level_text));
        assertEquals("80%", text(screen, R.id.s_percent_text));

        // Each control writes its own command, checked as the last one written after each tap.
        tap(screen, R.id.s_mode_plus);
        assertEquals("BF BC 05 04 FB", target.lastWritten());
        tap(screen, R.id.s_speed_plus);
        assertEquals("BF BD 05 05 FB", target.lastWritten());
        tap(screen, R.id.s_spin_image);
        assertEquals("BF BC 05 0A FB", target.lastWritten());
        // Minutes 1 and seconds 5 make the 65 s uploaded below, and mode 10, sent after the spin
        // tap, shows as "-".
        send(target, Frames.boxing(1, 5, 10, 70, 130, 5, 79));
        assertEquals("-", text(screen, R.id.s_mode_text));

        tap(screen, R.id.sport_start_button);
        waitFor(() -> account.records.length() == 1 && screen.isFinishing());

        JSONObject record = lastRecord();
        assertEquals("17", record.getString("equipType"));
        assertEquals(70, record.getInt("motionCount"));
        assertEquals(65, record.getInt("sumDuration"));
        // 70 hits in 65 s: (int)(70 / 65 × 60) = 64.
        assertEquals((int) (70f / 65 * 60), record.getInt("averageFrequency"));
        // After the upload the round is also posted, leaving a success toast and one post whose
        // text holds the 70 hits.
        assertEquals(screen.getString(R.string.releaseInfoSuccess), ShadowToast.getTextOfLatestToast());
        assertEquals(1, account.posts.length());
        assertTrue(account.posts.getJSONObject(0).getString("content").contains("击打了70个"));
    }

    @Test
    public void withoutANetworkTheRoundIsUploadedButNotPostedAndAShortOneIsNotUploaded() throws Exception {
        FakeDevice target = bindBoxingTarget();
        BoxingBleActivity screen = open(BoxingBleActivity.class, new Intent());
        waitFor(target::notifying);
        tap(screen, R.id.sport_start_button);
        runFor(100);
        // A round of 4 seconds and 30 hits: stopping it uploads nothing and the screen stays open,
        // so the next tap starts a new round.
        send(target, Frames.boxing(0, 4, 3, 30, 100, 4, 80));
        tap(screen, R.id.sport_start_button);
        settle();
        assertEquals(0, account.records.length());

        tap(screen, R.id.sport_start_button);
        runFor(100);
        send(target, Frames.boxing(0, 30, 3, 30, 100, 4, 80));
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no active network the record still arrives at the stub, but no post is made and the
        // sync-failure toast is shown.
        shadowOf(cm).setActiveNetworkInfo(null);
        tap(screen, R.id.sport_start_button);
        // The wait covers both the stored record and the toast, so neither check below runs ahead
        // of the screen's background work.
        waitFor(() -> account.records.length() == 1
                && screen.getString(R.string.sync_fail).equals(ShadowToast.getTextOfLatestToast()));

        assertEquals(30, lastRecord().getInt("motionCount"));
        assertEquals(screen.getString(R.string.sync_fail), ShadowToast.getTextOfLatestToast());
        assertEquals(0, account.posts.length());
        // Unlike a round that posts, this one leaves the screen open.
        assertFalse(screen.isFinishing());
    }
}
