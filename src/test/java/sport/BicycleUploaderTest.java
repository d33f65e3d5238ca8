/*
 * Checks the retry path of workout uploads. An upload to an unreachable address leaves the workout
 * in SportDataCache. Pointing SettingsStore at a StubServer and calling uploadPending twice must
 * then deliver it exactly once and empty the cache.
 */
package sport;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.android.dk.simple.DKApplication;
import com.android.dk.simple.bean.BicycleUploadBean;
import com.android.dk.simple.bean.SportDataCache;

import app.database.SettingsStore;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import server.StubServer;

/**
 * A workout that can't be uploaded is kept, and the next retry (MainActivity on resume) sends it.
 */
@RunWith(RobolectricTestRunner.class)
public class BicycleUploaderTest {
    private StubServer server;

    @After
    public void stopServer() {
        // Clearing the address keeps later tests from reusing this server's address.
        SettingsStore.getInstance().setServerAddress("");
        server.stop();
    }

    @Test
    public void aWorkoutThatFailsIsKeptAndSentOnRetry() throws Exception {
        server = new StubServer();
        StubServer.Account account = server.addAccount("13900000002", "hash");
        SettingsStore.getInstance().setAccountId(account.accountId);
        SportDataCache cache = new SportDataCache(DKApplication.getAppContext());

        // Port 1 on loopback refuses the connection, so the first upload fails.
        SettingsStore.getInstance().setServerAddress("http://127.0.0.1:1");
        BicycleUploader.upload(new BicycleUploadBean(account.accountId, "3.5", "120", "900", "600",
                "2026-12-01 08:00:00", "2026-12-01 08:10:00", "2", "21.0", "0", "90"));
        // The upload runs off the test thread; this polls up to 100 × 50 ms = 5 s until the cache
        // holds the workout.
        for (int i = 0; i < 100 && cache.getUnUploadDataByGroup("", "") == null; i++) {
            Thread.sleep(50);
        }
        assertEquals(1, cache.getUnUploadDataByGroup("", "").size());

        SettingsStore.getInstance().setServerAddress(server.address());
        // the main screen resumes twice in quick succession
        BicycleUploader.uploadPending();
        // The second call must not send the workout again while the first is still in flight.
        BicycleUploader.uploadPending();
        for (int i = 0; i < 100 && account.records.length() == 0; i++) {
            Thread.sleep(50);
        }
        // The extra 200 ms gives a duplicate upload time to arrive before the count is checked.
        Thread.sleep(200);
        assertEquals(1, account.records.length());
        assertEquals("3.5", account.records.getJSONObject(0).getString("sumMileage"));
        // The cache query returns null once nothing is left to upload.
        assertNull(cache.getUnUploadDataByGroup("", ""));
    }
}
