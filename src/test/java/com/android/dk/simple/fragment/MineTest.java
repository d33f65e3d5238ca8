/*
 * Checks the totals, community counts and unread-message dot on the Mine tab, with all data coming
 * from a StubServer. setUp creates the signed-in account directly on the server and in local
 * settings and storage, with no login flow; each test then seeds workouts, follows, posts or likes
 * before opening the tab. openMineTab opens MainActivity, switches to the tab and returns the
 * MineFragment, and waitFor then polls the views until the asynchronous loads have filled them.
 * The three tests cover a full online load with a later refresh, no network, and an account with
 * no community id.
 */
package com.android.dk.simple.fragment;

import static com.android.dk.simple.fragment.RankTest.waitFor;
import static com.android.dk.simple.fragment.RankTest.workout;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.android.dk.simple.R;
import com.android.dk.simple.activity.MainActivity;

import app.database.SettingsStore;
import app.database.SportDataDao;
import app.net.ApiClient;
import app.net.ApiUrls;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import server.StubServer;

/**
 * The Mine tab's totals, community counts and unread dot, computed by the backend replacement
 * from the workouts, follows, posts and likes it holds.
 */
@RunWith(RobolectricTestRunner.class)
public class MineTest {
    private StubServer server;
    private StubServer.Account me;

    @Before
    public void signIn() throws Exception {
        server = new StubServer();
        SettingsStore.getInstance().clearAll();
        SettingsStore.getInstance().setServerAddress(server.address());
        me = server.addAccount("13912340011", "hash");
        me.profile.put("nickName", "Ann");
        // Deriving the community id from the account id keeps it unique per account; follows and
        // likes refer to this id, not the account id.
        me.communityId = "c" + me.accountId;
        SettingsStore.getInstance().setAccountId(me.accountId);
        SettingsStore.getInstance().setThirdAccountID(me.communityId);
        SettingsStore.getInstance().setUserName("13912340011");
        SettingsStore.getInstance().setNickname("Ann");
        new SportDataDao().insertUser(me.accountId, "", "Ann", "", "13912340011", "", "", "0",
                "170", "", "", "", "Zhejiang", "Hangzhou", "", "1990-01-01", "60", "");
        // Resets the static lastThrottledText through reflection, because static state would
        // otherwise carry over from earlier tests in the same JVM.
        java.lang.reflect.Field last = app.util.AppUtils.class.getDeclaredField("lastThrottledText");
        last.setAccessible(true);
        last.set(null, null);
    }

    @After
    public void stop() {
        server.stop();
    }

    private MineFragment openMineTab() {
        FragmentActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(R.id.mine).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Finds the fragment by type among those the activity holds, and fails with a clear
        // message if the tab never attached.
        for (Fragment f : main.getSupportFragmentManager().getFragments()) {
            if (f instanceof MineFragment) {
                return (MineFragment) f;
            }
        }
        throw new AssertionError("no Mine tab");
    }

    private static String text(MineFragment mine, int id) {
        return ((TextView) mine.getView().findViewById(id)).getText().toString();
    }

    private static int icon(MineFragment mine) {
        // Compares the resource the drawable was created from, which tells the red dot apart from
        // the plain message icon.
        return shadowOf(((ImageView) mine.getView().findViewById(R.id.message_icon)).getDrawable()).getCreatedFromResId();
    }

    @Test
    public void theTotalsCountsAndUnreadDotComeFromTheServer() throws Exception {
        // Two workouts, one of each upload: 6.5 + 3.5 km, 80 + 120 kcal, 900 + 600 s.
        me.records.put(workout(me, "2", 800, 6.5, System.currentTimeMillis()).put("sumCalorie", 80.0).put("sumDuration", 900));
        // This record gives its numbers as strings, so the totals are only right if these are
        // parsed as well as plain numbers: 10.00km, 200kcal and 1500 s shown as 25min.
        me.records.put(new JSONObject().put("accountId", me.accountId).put("modelId", "00").put("sumMileage", "3.5")
                .put("sumCalorie", "120").put("sumCircle", "300").put("sumDuration", "600").put("deviceType", "6")
                .put("startTime", "2026-12-01T08:00:00.000Z"));
        StubServer.Account bob = server.addAccount("13912340012", "hash");
        bob.communityId = "c" + bob.accountId;
        StubServer.Account cat = server.addAccount("13912340013", "hash");
        cat.communityId = "c" + cat.accountId;
        bob.follows.add(me.communityId);
        cat.follows.add(me.communityId);
        me.follows.add(bob.communityId);
        me.posts.put(new JSONObject().put("content", "First ride"));
        // Bob likes my place on today's rank: a notice I have not read.
        assertEquals("1", new JSONObject(ApiClient.getBody(ApiUrls.GIVE_LIKE_URL + "?accountId=" + bob.accountId
                + "&likedId=" + me.accountId + "&type=1")).getString("code"));

        MineFragment mine = openMineTab();
        // Waits for all three values, because totals, counts and the dot come from separate
        // requests that can finish in any order.
        waitFor(() -> text(mine, R.id.mileage_view).equals("10.00km") && text(mine, R.id.fans_view).equals("2")
                && icon(mine) == R.drawable.red_point_icon);

        assertEquals("10.00km", text(mine, R.id.mileage_view));
        assertEquals("200kcal", text(mine, R.id.calorie_view));
        assertEquals("25min", text(mine, R.id.duration_view));
        assertEquals("2", text(mine, R.id.fans_view));
        assertEquals("1", text(mine, R.id.follows_view));
        assertEquals("1", text(mine, R.id.posts_view));
        assertEquals(R.drawable.red_point_icon, icon(mine));

        // Once the likes are read, a refresh clears the dot.
        ApiClient.getBody(ApiUrls.LIKE_FRIEND_URL + "?page=1&accountId=" + me.accountId + "&pageSize=20&type=1");
        mine.getView().findViewById(R.id.icon_refresh).performClick();
        waitFor(() -> icon(mine) == R.drawable.message_icon);
        assertEquals(R.drawable.message_icon, icon(mine));
    }

    @Test
    public void offlineTheTabKeepsItsPlaceholdersAndSaysSo() throws Exception {
        me.records.put(workout(me, "2", 800, 6.5, System.currentTimeMillis()));
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no active network the tab must show the unavailable toast and leave its
        // placeholders.
        shadowOf(cm).setActiveNetworkInfo(null);

        MineFragment mine = openMineTab();
        // The condition never holds, so this only lets pending work run for the given budget
        // before the asserts.
        waitFor(() -> false, 50);

        assertEquals(mine.getString(R.string.network_unavailable), ShadowToast.getTextOfLatestToast());
        assertEquals("0.00km", text(mine, R.id.mileage_view));
        assertEquals("0", text(mine, R.id.fans_view));
    }

    @Test
    public void anAccountUnknownToTheCommunityGetsTotalsButNoCounts() throws Exception {
        me.records.put(workout(me, "2", 800, 2.25, System.currentTimeMillis()));
        String communityId = me.communityId;
        // A blank community id makes the account unknown to the community; Bob still follows the
        // old id, but the fans count must stay 0.
        me.communityId = "";
        StubServer.Account bob = server.addAccount("13912340014", "hash");
        bob.follows.add(communityId);

        MineFragment mine = openMineTab();
        waitFor(() -> text(mine, R.id.mileage_view).equals("2.25km"));
        // Gives the community requests time to run after the totals appear, so the zero counts
        // below are checked after those requests, not before them.
        waitFor(() -> false, 25);

        assertEquals("2.25km", text(mine, R.id.mileage_view));
        assertEquals("0", text(mine, R.id.fans_view));
        assertEquals(R.drawable.message_icon, icon(mine));
    }
}
