/*
 * Tests the workout history pages and the result page a history row's share opens. Workouts are
 * put into the signed-in account's records on the StubServer before each activity is built.
 * BicycleHistoryActivity pages them from the server newest first, while BicycleHistoryActivity2
 * stores them in the local sportData table and shows them again offline. DetailWebSportActivity is
 * checked by calling its WebJsBridge methods the way the page's script would, for sharing the
 * picture and for one-key publishing. Setup signs in, gives the account a community id, clears
 * static throttle state and deletes the account's local rows, because the database lasts for the
 * whole run.
 */
package com.android.dk.simple.activity;

import static com.android.dk.simple.activity.AccountFlowTest.settle;
import static com.android.dk.simple.activity.AccountFlowTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.util.Base64;
import android.view.View;
import android.webkit.WebView;

import androidx.core.content.FileProvider;
import androidx.recyclerview.widget.RecyclerView;

import com.android.dk.simple.R;
import com.android.dk.simple.recycleview.SimpleAdapter;
import com.android.dk.simple.recycleview.SimpleAdapter2;

import app.city.WebJsBridge;
import app.database.DatabaseHelper;
import app.database.SettingsStore;
import app.util.AppUtils;
import app.util.DateUtils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import server.StubServer;

/**
 * The workout history from the server (and its local copy), and the result page a
 * history row's share opens: the picture to share and the one-key post.
 */
@RunWith(RobolectricTestRunner.class)
public class WorkoutHistoryTest {
    /**
     * 24 × 3600 × 1000 = 86,400,000 ms in a day.
     */
    private static final long DAY = 24 * 3600 * 1000L;
    private StubServer server;
    private StubServer.Account me;
    private long now;

    @Before
    public void start() throws Exception {
        server = new StubServer();
        SettingsStore.getInstance().clearAll();
        SettingsStore.getInstance().setServerAddress(server.address());
        me = AccountFlowTest.signIn(server, "13912340051", "Ann");
        // The community id is set on both the server account and the store; the publish key below
        // hashes this id, not the account id.
        me.communityId = "c" + me.accountId;
        SettingsStore.getInstance().setThirdAccountID(me.communityId);
        AccountFlowTest.resetClickGuard();
        java.lang.reflect.Field last = AppUtils.class.getDeclaredField("lastThrottledText");
        last.setAccessible(true);
        // A static field written to null so a value from an earlier test does not carry into this
        // one.
        last.set(null, null);
        // The local tables outlive a test (one database for the whole run): start without rows.
        DatabaseHelper.getInstance(RuntimeEnvironment.getApplication()).getWritableDatabase()
                .execSQL("delete from sportData where accountId=?", new Object[]{me.accountId});
        // now is read once, so every workout time in a test is relative to the same instant.
        now = System.currentTimeMillis();
    }

    @After
    public void stop() {
        server.stop();
    }

    /** A workout as the machine screens upload it (the motion-data form). */
    private JSONObject workout(String equipType, int count, double km, long startMs) throws Exception {
        // Times are in seconds, so startMs / 1000; the end is 600 s later, matching sumDuration.
        return new JSONObject().put("accountId", me.accountId).put("plat", 1).put("equipType", equipType)
                .put("deviceName", "Sport01").put("motionCount", count).put("sumMileage", km).put("sumDuration", 600)
                .put("sumCalorie", 50.0).put("averageSpeed", 12.5).put("averageFrequency", 60).put("averageHeart", 0)
                .put("startDate", startMs / 1000).put("endDate", startMs / 1000 + 600);
    }

    /** Eleven rope workouts of the last days, and today's bike ride in the other upload's form. */
    private void twelveWorkouts() throws Exception {
        // i = 11 gives the oldest workout, 11 days ago with a count of 610; i = 1 gives 510, one
        // day ago.
        for (int i = 11; i >= 1; i--) {
            me.records.put(workout("9", 500 + i * 10, 0, now - i * DAY));
        }
        SimpleDateFormat utc = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
        // The ride has string values and formatted start and end times; it started 1 h ago and
        // ended 45 min (2,700,000 ms) ago, so it is the newest record.
        me.records.put(new JSONObject().put("accountId", me.accountId).put("modelId", "00").put("sumMileage", "3.5")
                .put("sumCalorie", "120").put("sumCircle", "300").put("sumDuration", "900").put("deviceType", "4")
                .put("startTime", utc.format(new Date(now - 3600000))).put("endTime", utc.format(new Date(now - 2700000)))
                .put("avgSpeed", "14").put("avgHeart", "0").put("avgCadence", "70"));
    }

    @Test
    public void theServerHistoryListsNewestFirstPageByPage() throws Exception {
        twelveWorkouts();
        BicycleHistoryActivity history = Robolectric.buildActivity(BicycleHistoryActivity.class).setup().get();
        RecyclerView list = history.findViewById(R.id.amuse_history_records_list);
        // The first page holds 10 of the 12 records.
        waitFor(() -> NewsAndMallTest.rows(list) == 10);
        assertEquals(10, NewsAndMallTest.rows(list));
        SimpleAdapter.SimpleAdapterViewHolder ride = (SimpleAdapter.SimpleAdapterViewHolder) NewsAndMallTest.row(list, 0);
        assertEquals(history.getString(R.string.riding), ride.titleText.getText().toString());
        // The ride's "3.5" km is shown with two decimals as "3.50"; its duration of 900 s goes
        // through formatMinutesSeconds.
        assertEquals("3.50", ride.countText.getText().toString());
        assertEquals(DateUtils.formatMinutesSeconds(900), ride.durationText.getText().toString());

        NewsAndMallTest.scrollToEnd(list);
        waitFor(() -> NewsAndMallTest.rows(list) == 12);
        assertEquals(12, NewsAndMallTest.rows(list));
        SimpleAdapter.SimpleAdapterViewHolder oldest = (SimpleAdapter.SimpleAdapterViewHolder) NewsAndMallTest.row(list, 11);
        assertEquals(history.getString(R.string.ropeskipping), oldest.titleText.getText().toString());
        // The last row after paging is the i = 11 rope workout, 500 + 11 × 10 = 610.
        assertEquals("610", oldest.countText.getText().toString());
        assertEquals(View.GONE, history.findViewById(R.id.empty_text).getVisibility());
    }

    @Test
    public void noWorkoutsShowTheEmptyTextAndNoNetworkSaysSo() throws Exception {
        BicycleHistoryActivity empty = Robolectric.buildActivity(BicycleHistoryActivity.class).setup().get();
        // With no records the empty text becomes visible once the load completes.
        waitFor(() -> empty.findViewById(R.id.empty_text).getVisibility() == View.VISIBLE);
        assertEquals(View.VISIBLE, empty.findViewById(R.id.empty_text).getVisibility());

        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(null);
        BicycleHistoryActivity offline = Robolectric.buildActivity(BicycleHistoryActivity.class).setup().get();
        settle();
        assertEquals(offline.getString(R.string.no_network), ShadowToast.getTextOfLatestToast());
        // Offline the list gets no rows and the no_network toast is shown.
        assertEquals(0, NewsAndMallTest.rows(offline.findViewById(R.id.amuse_history_records_list)));
    }

    @Test
    public void theLocalHistoryIsFetchedOnceAndThenShownOffline() throws Exception {
        twelveWorkouts();
        BicycleHistoryActivity2 first = Robolectric.buildActivity(BicycleHistoryActivity2.class).setup().get();
        RecyclerView list = first.findViewById(R.id.list);
        // All 12 records arrive without scrolling on this page.
        waitFor(() -> NewsAndMallTest.rows(list) == 12);
        assertEquals(12, NewsAndMallTest.rows(list));
        SimpleAdapter2.SimpleAdapterViewHolder ride = (SimpleAdapter2.SimpleAdapterViewHolder) NewsAndMallTest.row(list, 0);
        // Here the mileage string "3.5" is shown as stored, without added decimals.
        assertEquals("3.5", ride.mileageText.getText().toString());

        // Kept in the local table: shown again without the network.
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(null);
        // With both the network and the server gone, the rows can only come from the local table.
        server.stop();
        BicycleHistoryActivity2 offline = Robolectric.buildActivity(BicycleHistoryActivity2.class).setup().get();
        RecyclerView kept = offline.findViewById(R.id.list);
        // Checked right after setup with no waitFor, so the rows are already there when the
        // activity is built.
        assertEquals(12, NewsAndMallTest.rows(kept));
        assertEquals(View.GONE, offline.findViewById(R.id.call_back).getVisibility());
    }

    private static String png(int color) {
        // A filled 120×80 PNG encoded as Base64 is the form the bridge methods receive from the
        // page.
        Bitmap bitmap = Bitmap.createBitmap(120, 80, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(color);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        return Base64.encodeToString(out.toByteArray(), Base64.DEFAULT);
    }

    /** The result page as a history row's share opens it (the rope workout of 800). */
    private DetailWebSportActivity openResultPage() throws Exception {
        // One rope workout with a count of 800, an hour ago, so the history has exactly 1 row.
        me.records.put(workout("9", 800, 0, now - 3600000));
        BicycleHistoryActivity history = Robolectric.buildActivity(BicycleHistoryActivity.class).setup().get();
        RecyclerView list = history.findViewById(R.id.amuse_history_records_list);
        waitFor(() -> NewsAndMallTest.rows(list) == 1);
        NewsAndMallTest.row(list, 0).itemView.findViewById(R.id.share).performClick();
        Intent share = shadowOf(history).getNextStartedActivity();
        assertEquals(DetailWebSportActivity.class.getName(), share.getComponent().getClassName());
        // oneKeySend and the "content" text come from the history row and decide what the result
        // page can publish.
        assertTrue(share.getBooleanExtra("oneKeySend", false));
        assertTrue(share.getStringExtra("content").contains("800"));
        // The page the result screen shows is the server's page of that workout.
        try (InputStream page = new URL(share.getStringExtra("url")).openStream()) {
            assertTrue(new String(page.readAllBytes(), "UTF-8").contains("800"));
        }
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.READ_EXTERNAL_STORAGE,
                android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // As on a phone, the app's external files (.../Android/data/<package>) lie inside the
        // external storage the file provider shares; and the provider reads its roots anew, not
        // those of an earlier test's directories.
        File root = RuntimeEnvironment.getApplication().getExternalFilesDir(null);
        // Walks up from the app's external files dir to the "Android" directory; if no ancestor
        // had that name, getParentFile would reach null.
        while (!root.getName().equals("Android")) {
            root = root.getParentFile();
        }
        // The parent of "Android" becomes external storage, so the shared pictures lie inside the
        // provider's root.
        ShadowEnvironment.setExternalStorageDirectory(root.getParentFile().toPath());
        java.lang.reflect.Field roots = FileProvider.class.getDeclaredField("sCache");
        roots.setAccessible(true);
        ((java.util.Map<?, ?>) roots.get(null)).clear();
        DetailWebSportActivity result = Robolectric.buildActivity(DetailWebSportActivity.class, share).setup().get();
        assertEquals(share.getStringExtra("url"), shadowOf((WebView) result.findViewById(R.id.web_view)).getLastLoadedUrl());
        return result;
    }

    private static WebJsBridge bridge(DetailWebSportActivity page) {
        // The bridge is the object registered on the WebView under the name "html_show_fingure".
        return (WebJsBridge) shadowOf((WebView) page.findViewById(R.id.web_view)).getJavascriptInterface("html_show_fingure");
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE) // the shared picture also goes to the gallery, through the image decoder
    public void theResultPageSharesItsPictureAndPublishesItInOneKey() throws Exception {
        DetailWebSportActivity result = openResultPage();
        WebView web = result.findViewById(R.id.web_view);

        // The share icon asks the page for its picture; the page hands it back to be shared.
        result.findViewById(R.id.actionright).performClick();
        AccountFlowTest.settle();
        // The share icon only loads javascript:createTempImage(); the picture arrives when the
        // page calls getPicture, done here by hand.
        assertEquals("javascript:createTempImage()", shadowOf(web).getLastLoadedUrl());
        bridge(result).getPicture(png(Color.BLUE));
        Intent chooser = shadowOf(result).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        // The picture is shared as a content URI of the app's file provider, not as a file path.
        Uri shared = send.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("com.android.dk.simple.fileprovider", shared.getAuthority());
        // The file is looked up under the Pictures dir's dk/pic folder by the URI's last segment
        // and must be nonempty.
        File picture = new File(result.getExternalFilesDir(android.os.Environment.DIRECTORY_PICTURES), "dk/pic/" + shared.getLastPathSegment());
        assertTrue(picture.length() > 0);

        // One-key publish: the page makes the summary picture, which goes up with the text as a post.
        result.findViewById(R.id.send_button).performClick();
        AccountFlowTest.settle();
        // The send button asks the page for its summary picture; webMainTopImage plays the page's
        // reply.
        assertEquals("javascript:generateExerciseRecordSummary()", shadowOf(web).getLastLoadedUrl());
        bridge(result).webMainTopImage(png(Color.GREEN));
        // The post and the page closing are awaited together.
        waitFor(() -> me.posts.length() == 1 && result.isFinishing());
        assertEquals(1, me.posts.length());
        JSONObject post = me.posts.getJSONObject(0);
        assertEquals(result.getIntent().getStringExtra("content"), post.getString("content"));
        // The publish key hashes the community id, unlike SendDynamicTest, which hashes the
        // account id.
        String key = "dynamic/icon_" + AppUtils.md5(me.communityId);
        assertTrue(post.getString("images").startsWith("https://media.example/" + key));
        // Stripping the media base from the image URL gives the storage key, which must exist
        // among the server's files.
        assertTrue(server.files.containsKey(post.getString("images").substring("https://media.example/".length())));
        assertEquals(result.getString(R.string.publish_dynamic_ok), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void withoutACommunityAccountNothingIsPublished() throws Exception {
        // An empty community id makes the upload-token request fail as soon as the result page
        // opens.
        me.communityId = "";
        DetailWebSportActivity result = openResultPage();
        // The token error shows up as a toast before any button is pressed.
        waitFor(() -> result.getString(R.string.get_qiniu_upload_token_error).equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(result.getString(R.string.get_qiniu_upload_token_error), ShadowToast.getTextOfLatestToast());

        result.findViewById(R.id.send_button).performClick();
        // The summary picture is handed in anyway; without a token the publish fails with its own
        // toast.
        bridge(result).webMainTopImage(png(Color.GREEN));
        waitFor(() -> result.getString(R.string.publish_dynamic_error).equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(result.getString(R.string.publish_dynamic_error), ShadowToast.getTextOfLatestToast());
        assertEquals(0, me.posts.length());
        // Neither a post nor an uploaded file exists after the failures.
        assertTrue(server.files.isEmpty());
    }
}
