/*
 * Tests `SportDataUploader`, the upload path for finished workouts, against the stub server. A
 * workout that reaches the server leaves its result page URL in `SettingsStore`, and
 * `MainActivity` opens that page and clears it. A workout that can't be sent is kept in
 * `getDetailSportData`, and a later retry or main-screen resume sends it and clears it. Some tests
 * point the server address at a port that refuses connections to force failures, or set the static
 * uploading flag to stand for another upload that is running.
 */
package com.android.dk.simple.workout;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.android.dk.simple.activity.DetailWebSportActivity;
import com.android.dk.simple.activity.MainActivity;
import com.android.dk.simple.bean.DetailSportBean;

import app.database.SettingsStore;

import java.util.ArrayList;
import java.util.Arrays;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import sport.SportDataUploader;

/**
 * The workout upload the 3D scenes use (SportDataUploader): a sent workout reaches the server
 * and leaves its result page for the main screen; one the server can't take is kept, and the main
 * screen sends it again when it comes back (MainActivity.onResume).
 */
@RunWith(RobolectricTestRunner.class)
public class WorkoutUploadTest extends WorkoutBase {

    /**
     * One ride that differs only in its revolution count, which shows up in the record as
     * `motionCount`. The last argument puts `length_param` 4.3 into the params line that comes
     * first in `recordDataFileUri`.
     */
    private static DetailSportBean ride(int revolutions) {
        return new DetailSportBean(1, "2", "Bike", revolutions, 18.5, 1200, 60, 75, "1.0,60,1,0\n2.0,61,2,0",
                0, 0, null, 6.2, 93.0, 20.0, 0, 2.5, 0, 0, 1764000000L, 1764001200L,
                SportDataUploader.buildParamJson(0.0645, 4.3, 0, 0, 0));
    }

    @Test
    public void aSentWorkoutIsOnTheServerAndItsResultOpensOnTheMainScreen() throws Exception {
        // Sends the ride; the wait needs both the stored record and the saved result page before
        // it checks anything.
        SportDataUploader.uploadSportRecord(ride(1300), true);
        waitFor(() -> account.records.length() == 1 && !SettingsStore.getInstance().getLastSportDetailWebUrl().isEmpty());

        JSONObject record = lastRecord();
        assertEquals(account.accountId, record.getString("accountId"));
        assertEquals("2", record.getString("equipType"));
        assertEquals(1300, record.getInt("motionCount"));
        assertEquals(6.2, record.getDouble("sumMileage"), 1e-9);
        assertEquals("Kim", record.getString("nickName"));
        // Three lines: the params JSON, then the ride's two data rows.
        String[] lines = record.getString("recordDataFileUri").split("\n");
        assertEquals(3, lines.length);
        assertEquals(4.3, new JSONObject(lines[0]).getDouble("length_param"), 1e-9);
        JSONObject result = new JSONObject(SettingsStore.getInstance().getLastSportDetailWebUrl());
        assertTrue(result.getBoolean("oneKeySend"));
        assertTrue(result.getString("content"), result.getString("content").contains("1300圈") && result.getString("content").contains("6.20公里"));
        // A workout that was sent leaves nothing kept for a retry.
        assertEquals("", SettingsStore.getInstance().getDetailSportData());

        // The main screen opens the saved result page on the server and then clears it, so it
        // opens only once.
        MainActivity main = open(MainActivity.class, new Intent());
        Intent page = shadowOf(main).getNextStartedActivity();
        assertEquals(DetailWebSportActivity.class.getName(), page.getComponent().getClassName());
        assertEquals(result.getString("url"), page.getStringExtra("url"));
        assertTrue(page.getStringExtra("url").startsWith(server.address()));
        assertEquals("", SettingsStore.getInstance().getLastSportDetailWebUrl());
    }

    @Test
    public void aWorkoutTheServerCannotTakeIsKeptAndTheMainScreenSendsItAgain() throws Exception {
        // Nothing listens on port 1, so the upload fails and the workout is kept.
        SettingsStore.getInstance().setServerAddress("http://127.0.0.1:1");
        SportDataUploader.uploadSportRecord(ride(300), true);
        waitFor(() -> !SettingsStore.getInstance().getDetailSportData().isEmpty());
        JSONObject kept = new JSONObject(SettingsStore.getInstance().getDetailSportData());
        assertEquals(300, kept.getInt("motionCount"));
        assertEquals(0, account.records.length());

        SettingsStore.getInstance().setServerAddress(server.address());
        open(MainActivity.class, new Intent());
        // Opening the main screen retries the kept workout once the server address works again.
        waitFor(() -> account.records.length() == 1 && SettingsStore.getInstance().getDetailSportData().isEmpty());
        assertEquals(300, lastRecord().getInt("motionCount"));
        assertEquals("", SettingsStore.getInstance().getDetailSportData());
    }

    @Test
    public void theRetriesOfTwoQuickReturnsSendAKeptWorkoutOnce() throws Exception {
        SettingsStore.getInstance().setServerAddress("http://127.0.0.1:1");
        SportDataUploader.uploadSportRecord(ride(300), true);
        waitFor(() -> !SettingsStore.getInstance().getDetailSportData().isEmpty());

        SettingsStore.getInstance().setServerAddress(server.address());
        // Two retries in a row still give a single record.
        SportDataUploader.retryPendingUpload();
        SportDataUploader.retryPendingUpload();
        waitFor(() -> SettingsStore.getInstance().getDetailSportData().isEmpty());
        // Lets any second send finish before the count is checked.
        settle();
        assertEquals(1, account.records.length());
    }

    @Test
    public void aWorkoutEndedWhileAnotherIsSendingIsKept() throws Exception {
        // With the flag set, the new workout is kept rather than sent.
        setUploadFlag(true);
        SportDataUploader.uploadSportRecord(ride(500), true);
        waitFor(() -> !SettingsStore.getInstance().getDetailSportData().isEmpty());
        assertEquals(500, new JSONObject(SettingsStore.getInstance().getDetailSportData()).getInt("motionCount"));
    }

    @Test
    public void aWorkoutNotMeantToBeSentIsOnlyKeptWithItsRows() throws Exception {
        // Both flags false, so the workout is only kept with these rows and never sent.
        SportDataUploader.uploadSportRecordFiles(ride(200), false, false,
                new ArrayList<>(Arrays.asList("1.0,60,1,0", "2.0,61,2,45")));
        waitFor(() -> !SettingsStore.getInstance().getDetailSportData().isEmpty());
        JSONObject kept = new JSONObject(SettingsStore.getInstance().getDetailSportData());
        assertEquals(200, kept.getInt("motionCount"));
        // Without heart data each row loses its heart column, whatever its width.
        assertTrue(kept.getString("recordDataFileUri"), kept.getString("recordDataFileUri").endsWith("\n1.0,60,1\n2.0,61,2"));
        // Waits for any stray send before showing that the server got nothing.
        settle();
        assertEquals(0, account.records.length());
    }

    @Test
    public void aFailedUploadDoesNotStopTheNextOne() throws Exception {
        SettingsStore.getInstance().setServerAddress("http://127.0.0.1:1");
        SportDataUploader.uploadSportRecord(ride(300), true);
        waitFor(() -> !SettingsStore.getInstance().getDetailSportData().isEmpty());

        SettingsStore.getInstance().setServerAddress(server.address());
        // The earlier failure leaves no uploading flag set, so this one is sent and gets its
        // result page.
        SportDataUploader.uploadSportRecord(ride(400), true);
        waitFor(() -> account.records.length() == 1 && !SettingsStore.getInstance().getLastSportDetailWebUrl().isEmpty());
        assertEquals(400, lastRecord().getInt("motionCount"));
        assertFalse(SettingsStore.getInstance().getLastSportDetailWebUrl().isEmpty());
    }
}
