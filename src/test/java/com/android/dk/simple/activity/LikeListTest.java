/*
 * Checks likes end to end against a StubServer. Likes are sent straight to the server's give-like
 * route through ApiClient, then LikeListActivity is built and polled with waitFor until its rows
 * or empty view appear. Before each test the settings store is cleared and pointed at a fresh
 * server, with Ann signed in as the account whose likes are listed. The second test covers a list
 * with no likes and a device with no active network.
 */
package com.android.dk.simple.activity;

import static com.android.dk.simple.activity.AccountFlowTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.android.dk.simple.R;

import app.database.SettingsStore;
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

import server.StubServer;

/**
 * A like given on a rank reaches the server, and the likes list shows who
 * gave it.
 */
@RunWith(RobolectricTestRunner.class)
public class LikeListTest {
    private StubServer server;
    /**
     * The account the likes are given to. Its likes array records what the server stored.
     */
    private StubServer.Account me;

    @Before
    public void signIn() throws Exception {
        server = new StubServer();
        SettingsStore.getInstance().clearAll();
        SettingsStore.getInstance().setServerAddress(server.address());
        me = server.addAccount("13912340021", "hash");
        me.profile.put("nickName", "Ann");
        // The screen reads this account id to ask for Ann's likes.
        SettingsStore.getInstance().setAccountId(me.accountId);
        SettingsStore.getInstance().setNickname("Ann");
    }

    @After
    public void stop() {
        server.stop();
    }

    /** What the rank's like sends: who likes, whose row, on which rank (1 day, 2 week, 3 month). */
    private String like(StubServer.Account from, StubServer.Account to, int type) throws Exception {
        // Calls the give-like route with the giver, the liked account and the rank type, and
        // returns the response's code: "1" when the like is taken and "0" when it is refused.
        return new JSONObject(ApiClient.getBody(ApiUrls.GIVE_LIKE_URL + "?accountId=" + from.accountId
                + "&likedId=" + to.accountId + "&type=" + type)).getString("code");
    }

    private String rowText(ListView list, int row, int id) {
        // A null convertView makes the adapter inflate a new row view on each call.
        View view = list.getAdapter().getView(row, null, list);
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    @Test
    public void theLikesOfTheDayRankAreListedNewestFirst() throws Exception {
        StubServer.Account bob = server.addAccount("13912340022", "hash");
        bob.profile.put("nickName", "Bob").put("province", "Jiangsu").put("city", "Suzhou");
        StubServer.Account cat = server.addAccount("13912340023", "hash");
        assertEquals("1", like(bob, me, 1));
        // Sleeps 5 ms so the two day likes get different times, which makes the newest-first order
        // testable.
        Thread.sleep(5);
        assertEquals("1", like(cat, me, 1));
        // One like a day from each; a like on the week rank is listed with the week's.
        assertEquals("0", like(bob, me, 1));
        assertEquals("1", like(bob, me, 2));
        // Three likes are stored: the refused repeat is not kept, and the week-rank like is.
        assertEquals(3, me.likes.length());

        // Type 1 asks for the day rank, so only Bob's and Cat's day likes are listed.
        LikeListActivity likes = Robolectric.buildActivity(LikeListActivity.class, new Intent().putExtra("type", 1)).setup().get();
        ListView list = likes.findViewById(R.id.listview);
        waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() == 3); // two rows and the footer

        // Row 0 is Cat's later like. Cat has no nickname or place, so the row shows the anonymous
        // name and the no-information text.
        assertEquals(likes.getString(R.string.anonymity_user), rowText(list, 0, R.id.name));
        assertEquals(likes.getString(R.string.no_information_available), rowText(list, 0, R.id.place));
        assertEquals("Bob", rowText(list, 1, R.id.name));
        // Province and city are joined with one space.
        assertEquals("Jiangsu Suzhou", rowText(list, 1, R.id.place));
        String today = app.util.DateUtils.formatDate(System.currentTimeMillis());
        // Compares the first ten characters of the time with today's formatted date, so the test
        // could fail only if it runs across midnight.
        assertEquals(today, rowText(list, 1, R.id.time).substring(0, 10));
        assertEquals(View.GONE, likes.findViewById(R.id.emptyview).getVisibility());
    }

    @Test
    public void noLikesOrNoNetworkShowTheEmptyView() throws Exception {
        // No type extra is given, and Ann has no likes on the new server, so the empty view must
        // appear once loading ends.
        LikeListActivity likes = Robolectric.buildActivity(LikeListActivity.class).setup().get();
        waitFor(() -> likes.findViewById(R.id.emptyview).getVisibility() == View.VISIBLE);
        assertEquals(View.VISIBLE, likes.findViewById(R.id.emptyview).getVisibility());
        assertEquals(View.GONE, likes.findViewById(R.id.refresh_layout).getVisibility());

        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        // Removing the active network makes the next screen show the network error text right
        // after setup, without waiting for a reply.
        shadowOf(cm).setActiveNetworkInfo(null);
        LikeListActivity offline = Robolectric.buildActivity(LikeListActivity.class).setup().get();
        assertEquals(offline.getString(R.string.network_error),
                ((TextView) offline.findViewById(R.id.emptyview)).getText().toString());
    }
}
