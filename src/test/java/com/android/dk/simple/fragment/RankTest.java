/*
 * Checks the rank tab's day, week and month lists and the signed-in user's own place against
 * workouts held by a fresh StubServer. Each test seeds the server's accounts with records, opens
 * the tab in a new MainActivity (or a RankActivity), and polls with waitFor until the lists fill.
 * It then reads rows through rowText, which binds rows with the list's own adapter. The signed-in
 * account comes from signIn and is kept in the field me. Requests and results run off the main
 * thread, so every read waits first, with the real clock and the main looper advancing together.
 */
package com.android.dk.simple.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.android.dk.simple.R;
import com.android.dk.simple.activity.MainActivity;
import com.android.dk.simple.activity.RankActivity;
import com.android.dk.simple.bean.DetailSportBean;

import app.database.SettingsStore;
import app.database.SportDataDao;
import sport.SportDataUploader;

import java.time.Duration;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import server.StubServer;

/**
 * The rank tab's day, week and month lists and the user's own rank, computed by the backend
 * replacement from the workouts it holds.
 */
@RunWith(RobolectricTestRunner.class)
public class RankTest {
    /**
     * Milliseconds in one day, 86,400,000; now - 40 * DAY dates a ride well outside the current
     * month.
     */
    private static final long DAY = 24L * 3600 * 1000;
    private StubServer server;
    /**
     * The signed-in account: its records and profile feed the own-rank fields each page shows.
     */
    private StubServer.Account me;

    /**
     * Each test starts with a new server and cleared settings, so no account or server address
     * from an earlier test carries over.
     */
    @Before
    public void signIn() throws Exception {
        server = new StubServer();
        // Clearing must come before setting the address, or clearAll would wipe it again.
        SettingsStore.getInstance().clearAll();
        SettingsStore.getInstance().setServerAddress(server.address());
        me = server.addAccount("13912340001", "hash");
        // The profile's nickname, province and city are what the lists show for this account; the
        // month page expects "Zhejiang Hangzhou" from here.
        me.profile.put("nickName", "Ann").put("province", "Zhejiang").put("city", "Hangzhou");
        SettingsStore.getInstance().setAccountId(me.accountId);
        SettingsStore.getInstance().setUserName("13912340001");
        SettingsStore.getInstance().setNickname("Ann");
        // Also stores a local user row for the same account id, next to the server-side profile.
        new SportDataDao().insertUser(me.accountId, "", "Ann", "", "13912340001", "", "", "0",
                "170", "", "", "", "Zhejiang", "Hangzhou", "", "1990-01-01", "60", "");
    }

    @After
    public void stop() {
        server.stop();
    }

    /** Lets worker threads and the main looper run until the condition holds (at most 5 s). */
    static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // 250 rounds of 20 ms give the 5 s limit. The condition is checked before each round, so a
        // condition that already holds returns at once. Running out of rounds does not throw; the
        // assertions that follow report the miss.
        for (int i = 0; i < 250 && !condition.getAsBoolean(); i++) {
            // A real sleep lets background request threads move on; the next line then runs
            // whatever they posted to the main looper.
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
        }
    }

    /** A workout as SportDataUploader sends it (start in seconds). */
    static JSONObject workout(StubServer.Account a, String equipType, int count, double km, long startMs) throws Exception {
        // Times are sent in seconds and endDate is 600 s after startDate, matching sumDuration;
        // for example, startMs 5,000 gives startDate 5 and endDate 605.
        return new JSONObject().put("accountId", a.accountId).put("plat", 1).put("equipType", equipType)
                .put("deviceName", "Sport01").put("motionCount", count).put("sumMileage", km).put("sumDuration", 600)
                .put("sumCalorie", 50.0).put("startDate", startMs / 1000).put("endDate", startMs / 1000 + 600);
    }

    /**
     * Other riders get a Jiangsu Suzhou profile, which the list's location column is expected to
     * show as "Jiangsu Suzhou".
     */
    private StubServer.Account rider(String phone, String nickName) throws Exception {
        StubServer.Account a = server.addAccount(phone, "hash");
        a.profile.put("nickName", nickName).put("province", "Jiangsu").put("city", "Suzhou");
        return a;
    }

    /** The text of a view in one list row, bound by the list's own adapter. */
    static String rowText(RecyclerView list, int row, int id) {
        RecyclerView.Adapter adapter = list.getAdapter();
        // Row 0 of the data is adapter position 1, row 2 is position 3, and so on.
        int position = row + 1; // the header row comes first
        // A fresh holder is created and bound directly, so no layout pass is needed and rows off
        // screen can be read as well.
        RecyclerView.ViewHolder holder = adapter.createViewHolder(list, adapter.getItemViewType(position));
        adapter.bindViewHolder(holder, position);
        return ((TextView) holder.itemView.findViewById(id)).getText().toString();
    }

    static int rows(RecyclerView list) {
        // Counts only data rows; getItemCount also counts the header and footer, as
        // NewsAdapterTest shows with 4 items for 2 news. The cast throws if the list's adapter is
        // of another type.
        return ((com.andview.refreshview.recyclerview.BaseRecyclerAdapter<?>) list.getAdapter()).getAdapterItemCount();
    }

    /**
     * Returns the first fragment of the given type; failing with an AssertionError names the
     * missing page in the test report.
     */
    private static <T extends Fragment> T page(List<Fragment> fragments, Class<T> type) {
        for (Fragment f : fragments) {
            if (type.isInstance(f)) {
                return type.cast(f);
            }
        }
        throw new AssertionError("no " + type.getSimpleName());
    }

    private RankMainFragment openRankTab() {
        // A new MainActivity is built on every call, so each call sees the network and server
        // settings in force at that moment; the offline and unreachable checks rely on this.
        FragmentActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(R.id.rank).performClick();
        // Idling lets the tab switch's fragment transaction finish before the fragments are
        // listed.
        shadowOf(Looper.getMainLooper()).idle();
        return page(main.getSupportFragmentManager().getFragments(), RankMainFragment.class);
    }

    @Test
    public void theRankTabListsTodaysThisWeeksAndThisMonthsRiders() throws Exception {
        // Expected day order by kilometres: Bob 8, Ann 6.5, Cat 5, so the list has 3 rows and Ann
        // is second. Cat's 40 km ride from 40 days ago and Bob's 20 km rowing session (equipType
        // "4") must be left out, or the order and counts would change.
        long now = System.currentTimeMillis();
        StubServer.Account bob = rider("13912340002", "Bob");
        StubServer.Account cat = rider("13912340003", "Cat");
        // Bike rides (equipType "2"): Bob rode 8 km today, Cat 5 km today; an old ride and a rowing
        // session count nowhere on the bike rank.
        bob.records.put(workout(bob, "2", 900, 8.0, now));
        cat.records.put(workout(cat, "2", 700, 5.0, now));
        cat.records.put(workout(cat, "2", 3000, 40.0, now - 40 * DAY));
        bob.records.put(workout(bob, "4", 300, 20.0, now));
        // Mine goes through the app's uploader (the motion-data PUT).
        SportDataUploader.uploadSportRecord(new DetailSportBean(1, "2", "Sport01", 800, 20.0, 900, 60, 80, "", 0, 0,
                new JSONObject(), 6.5, 80.0, 0, 0, 0, 0, 0, now / 1000, now / 1000 + 900, ""), true);
        // The upload finishes on another thread; a non-empty stored web URL is the sign that the
        // server has answered.
        waitFor(() -> !SettingsStore.getInstance().getLastSportDetailWebUrl().isEmpty());
        // The server must have stored the app's upload as a bike ride (equipType "2"), so it
        // counts on the bike rank.
        assertEquals("2", me.records.getJSONObject(0).getString("equipType"));
        // The stored value is JSON whose url field must point at the test server.
        assertTrue(new JSONObject(SettingsStore.getInstance().getLastSportDetailWebUrl()).getString("url").startsWith(server.address()));

        RankMainFragment tab = openRankTab();
        List<Fragment> pages = tab.getChildFragmentManager().getFragments();
        RankFragment day = page(pages, RankFragment.class);
        RankFragment2 week = page(pages, RankFragment2.class);
        RankFragment3 month = page(pages, RankFragment3.class);
        // Each list and the own-rank text fill from separate results, so the wait covers all three
        // list counts plus the month page's own rank.
        waitFor(() -> rows(day.recyclerView) == 3 && rows(week.recyclerView) == 3 && rows(month.recyclerView) == 3
                && month.rankText.getText().toString().matches("\\d+"));

        assertEquals(3, rows(day.recyclerView));
        assertEquals("Bob", rowText(day.recyclerView, 0, R.id.nick_name));
        assertEquals("8.00km", rowText(day.recyclerView, 0, R.id.mileage));
        assertEquals("Ann", rowText(day.recyclerView, 1, R.id.nick_name));
        // rank_number shows the 1-based place, so data row 1 reads "2".
        assertEquals("2", rowText(day.recyclerView, 1, R.id.rank_number));
        assertEquals("Jiangsu Suzhou", rowText(day.recyclerView, 2, R.id.locaction));
        // Month row 2 is Cat with only today's 5 km, so her old 40 km ride did not count toward
        // the month.
        assertEquals("Cat", rowText(month.recyclerView, 2, R.id.nick_name));

        // My own place: second on each page, with my 6.5 km.
        assertEquals("2", day.rankText.getText().toString());
        assertEquals("Ann", day.userNameText.getText().toString());
        assertEquals("6.50km", day.sumText.getText().toString());
        // The week page keeps its own place in a field named rankingText, not rankText.
        assertEquals("2", week.rankingText.getText().toString());
        assertEquals("2", month.rankText.getText().toString());
        assertEquals("6.50km", month.mileageText.getText().toString());
        // On the month page, deviceInfoText shows the account's own province and city.
        assertEquals("Zhejiang Hangzhou", month.deviceInfoText.getText().toString());
    }

    @Test
    public void aCountedSportRanksByCountAfterPickingItInTheDropDown() throws Exception {
        long now = System.currentTimeMillis();
        StubServer.Account bob = rider("13912340004", "Bob");
        // Jump rope (equipType "9"), one upload of each form: Bob's counted by motionCount, mine by sumCircle.
        bob.records.put(workout(bob, "9", 150, 0, now));
        // This record uses the other upload form: string values, sumCircle for the count,
        // deviceType instead of equipType, and a startTime string built from the current time.
        me.records.put(new JSONObject().put("accountId", me.accountId).put("modelId", "00").put("sumMileage", "0")
                .put("sumCalorie", "30").put("sumCircle", "420").put("sumDuration", "300").put("deviceType", "9")
                .put("startTime", app.util.DateUtils.dateTimeToUtc(app.util.DateUtils.dateTimeFormat.format(new java.util.Date(now)))));

        RankMainFragment tab = openRankTab();
        // Opening the drop-down and tapping category 9 switches the tab to the jump-rope pages.
        tab.getView().findViewById(R.id.drop_menu).performClick();
        tab.getView().findViewById(R.id.category9_label).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        RankFragment day = null;
        for (Fragment f : tab.getChildFragmentManager().getFragments()) {
            // Keeps the RankFragment whose deviceType argument is "9"; any other fragment leaves
            // the earlier choice unchanged, so the last match wins.
            day = f instanceof RankFragment && "9".equals(f.getArguments().getString("deviceType")) ? (RankFragment) f : day;
        }
        // The lambda below needs an effectively final variable, and day is reassigned in the loop.
        RankFragment rope = day;
        waitFor(() -> rows(rope.recyclerView) == 2 && "1".equals(rope.rankText.getText().toString()));

        // After the switch, the tab title shows the special_band string.
        assertEquals(tab.getString(R.string.special_band), ((TextView) tab.getView().findViewById(R.id.activity_device_title_text)).getText().toString());
        assertEquals("Ann", rowText(day.recyclerView, 0, R.id.nick_name));
        assertEquals("420" + tab.getString(R.string.pin), rowText(day.recyclerView, 0, R.id.mileage));
        assertEquals("Bob", rowText(day.recyclerView, 1, R.id.nick_name));
        assertEquals("1", day.rankText.getText().toString());
        assertEquals("420" + tab.getString(R.string.circle), day.sumText.getText().toString());
    }

    @Test
    public void rankActivityShowsTheBikeRanksStandalone() throws Exception {
        // RankActivity hosts the day page without MainActivity and loads from the same server.
        long now = System.currentTimeMillis();
        StubServer.Account bob = rider("13912340005", "Bob");
        bob.records.put(workout(bob, "2", 900, 3.0, now));

        RankActivity ranks = Robolectric.buildActivity(RankActivity.class).setup().get();
        RankFragment day = page(ranks.getSupportFragmentManager().getFragments(), RankFragment.class);
        // The wait needs one row and a numeric own rank, because the rank text fills separately
        // from the list.
        waitFor(() -> rows(day.recyclerView) == 1 && day.rankText.getText().toString().matches("\\d+"));

        assertEquals("Bob", rowText(day.recyclerView, 0, R.id.nick_name));
        assertEquals("3.00km", rowText(day.recyclerView, 0, R.id.mileage));
        // I have no ride today: no place, nothing ridden.
        assertEquals("0", day.rankText.getText().toString());
        assertEquals("0.00km", day.sumText.getText().toString());
    }

    @Test
    public void noRidesOrNoNetworkLeaveTheListEmpty() throws Exception {
        // The server holds no records at all, so the list stays empty and the own rank reads "0".
        RankMainFragment tab = openRankTab();
        RankFragment day = page(tab.getChildFragmentManager().getFragments(), RankFragment.class);
        waitFor(() -> day.rankText.getText().toString().matches("\\d+"));
        assertEquals(0, rows(day.recyclerView));
        assertEquals("0", day.rankText.getText().toString());

        // Offline, the lists ask nothing: a ride stored now does not show.
        StubServer.Account bob = rider("13912340006", "Bob");
        bob.records.put(workout(bob, "2", 900, 3.0, System.currentTimeMillis()));
        // The current network info is saved so it can be restored for the unreachable-server case.
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        android.net.NetworkInfo network = cm.getActiveNetworkInfo();
        // With no active network, the new tab's lists are expected to send no request.
        shadowOf(cm).setActiveNetworkInfo(null);
        RankMainFragment offline = openRankTab();
        RankFragment offlineDay = page(offline.getChildFragmentManager().getFragments(), RankFragment.class);
        // The condition never holds, so this always waits the full 50 rounds (about 1 s). That
        // gives a request time to land, had one been sent.
        waitFor(() -> false, 50);
        assertEquals(0, rows(offlineDay.recyclerView));

        // An unreachable server leaves it empty too.
        shadowOf(cm).setActiveNetworkInfo(network);
        // Port 1 on the loopback interface, where a connection is expected to fail; the list must
        // stay empty in that case too.
        SettingsStore.getInstance().setServerAddress("http://127.0.0.1:1");
        RankMainFragment unreachable = openRankTab();
        RankFragment unreachableDay = page(unreachable.getChildFragmentManager().getFragments(), RankFragment.class);
        waitFor(() -> false, 50);
        assertEquals(0, rows(unreachableDay.recyclerView));
    }

    /**
     * Same polling as the 5 s waitFor, but for a given number of 20 ms rounds; zero or fewer
     * rounds returns at once.
     */
    static void waitFor(BooleanSupplier condition, int rounds) throws InterruptedException {
        for (int i = 0; i < rounds && !condition.getAsBoolean(); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
        }
    }
}
