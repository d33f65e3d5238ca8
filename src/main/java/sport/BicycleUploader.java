/*
 * Serializes a workout bean to JSON with Gson and posts it to the server on a background thread;
 * when the post fails, the same JSON text is stored in the local cache together with the device
 * type, the sensor type "bicycle" and the start time. uploadPending reads the cached rows, posts
 * each one again and flags the ones the server took by their row id. The account id is not part of
 * the cached text: send adds it at send time, so a cached workout goes out under the account
 * signed in when it is finally sent.
 */
package sport;

import com.android.dk.simple.DKApplication;
import com.android.dk.simple.bean.BicycleUploadBean;
import com.android.dk.simple.bean.SportCacheDataEntity;
import com.android.dk.simple.bean.SportDataCache;
import com.google.gson.Gson;

import org.json.JSONObject;

import java.util.List;

import app.database.SettingsStore;
import app.net.ApiClient;
import app.net.ApiUrls;
import app.util.DebugLog;

/**
 * Uploads a finished workout of the machine screens to the server. One that can't be sent is kept
 * in the unupload_data_cache table, and uploadPending() (MainActivity calls it on resume) sends
 * the kept ones again.
 */
public class BicycleUploader {

    public static void upload(final BicycleUploadBean bean) {
        // Network calls may not run on the Android main thread, so each upload gets its own thread
        // and the caller returns at once.
        new Thread(new Runnable() {
            @Override
            public void run() {
                // The JSON is built once, so the text that is cached is exactly the text that was
                // tried, and a later retry sends the same fields.
                String data = new Gson().toJson(bean);
                // send returns false both for a null reply and for any exception, so either case
                // leads to a cached row.
                if (!send(data)) {
                    SportCacheDataEntity pending = new SportCacheDataEntity();
                    pending.setData_cache(data);
                    pending.setDevice_type(bean.getDeviceType());
                    pending.setSensor_type("bicycle");
                    pending.setStart_time(bean.getStartTime());
                    new SportDataCache(DKApplication.getAppContext()).insertSportData(pending);
                }
            }
        }).start();
    }

    public static void uploadPending() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                synchronized (BicycleUploader.class) {
                    // The lock on the class object makes two uploadPending calls in quick
                    // succession run one after the other instead of interleaving. upload does not
                    // take this lock.
                    SportDataCache cache = new SportDataCache(DKApplication.getAppContext());
                    List<SportCacheDataEntity> pending = cache.getUnUploadDataByGroup("", "");
                    // A null list ends the run; an empty list simply skips the loop.
                    if (pending == null) {
                        return;
                    }
                    for (SportCacheDataEntity row : pending) {
                        // Each row is tried even after an earlier one fails. A row whose send
                        // fails keeps its flag and is offered again on the next call.
                        if (send(row.getData_cache())) {
                            cache.updateSportFlag(row.get_id());
                        }
                    }
                }
            }
        }).start();
    }

    /**
     * True when the server took the workout.
     */
    private static boolean send(String data) {
        try {
            JSONObject json = new JSONObject(data);
            // accountId is read from the settings now, not when the workout was recorded.
            json.put("accountId", SettingsStore.getInstance().getAccountId());
            // Any non-null reply counts as accepted; ApiClient returns null for a refused request.
            return ApiClient.postJson(ApiUrls.SAVE_SPORT_DATA_URL, json) != null;
        } catch (Exception e) {
            DebugLog.log("upload failed " + e);
            return false;
        }
    }
}
