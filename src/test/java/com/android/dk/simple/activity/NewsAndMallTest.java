/*
 * Drives NewsActivity and MallActivity against a fresh StubServer for each test, waits for their
 * RecyclerViews to fill, scrolls to the bottom to load the next page, and checks the intent a row
 * tap starts. Expected titles, URLs and counts are read from stubs/server/data/content.json, so
 * the assertions follow the data file rather than fixed values. The static helpers rows, row and
 * scrollToEnd are also used by WorkoutHistoryTest, so changing them affects both files.
 */
package com.android.dk.simple.activity;

import static com.android.dk.simple.activity.AccountFlowTest.settle;
import static com.android.dk.simple.activity.AccountFlowTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;

import androidx.recyclerview.widget.RecyclerView;

import com.android.dk.simple.R;
import com.android.dk.simple.recycleview.MallAdapter;
import com.android.dk.simple.recycleview.NewsAdapter;
import com.andview.refreshview.recyclerview.BaseRecyclerAdapter;

import app.database.SettingsStore;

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
 * The news list a sport page's help button opens and the mall list of the Mine tab,
 * each paged from the backend replacement's data file, and a tap on a row opens its page.
 */
@RunWith(RobolectricTestRunner.class)
public class NewsAndMallTest {
    private StubServer server;
    private JSONObject content;

    @Before
    public void start() throws Exception {
        server = new StubServer();
        // clearAll runs before the address is stored; the other order would wipe the address just
        // set.
        SettingsStore.getInstance().clearAll();
        SettingsStore.getInstance().setServerAddress(server.address());
        AccountFlowTest.signIn(server, "13912340031", "Ann");
        // The path is relative to the test's working directory, so the tests must run from the
        // directory that holds stubs/server.
        content = new JSONObject(new String(java.nio.file.Files.readAllBytes(
                java.nio.file.Paths.get("stubs/server/data/content.json")), "UTF-8"));
    }

    @After
    public void stop() {
        server.stop();
    }

    /**
     * Returns -1 while no adapter is attached, so an assertion of 0 rows fails when the activity
     * never installed an adapter instead of passing by default.
     */
    static int rows(RecyclerView list) {
        return list.getAdapter() == null ? -1 : ((BaseRecyclerAdapter<?>) list.getAdapter()).getAdapterItemCount();
    }

    /** Row n (from 0, below any header) as the list's own adapter binds it. */
    static RecyclerView.ViewHolder row(RecyclerView list, int n) {
        // The adapter is used directly rather than through layout, so a row can be bound even when
        // it is not on screen.
        BaseRecyclerAdapter adapter = (BaseRecyclerAdapter) list.getAdapter();
        // getStart shifts past the adapter's leading positions; with a start of 1, row 11 binds
        // position 12.
        int position = n + adapter.getStart();
        RecyclerView.ViewHolder holder = adapter.createViewHolder(list, adapter.getItemViewType(position));
        adapter.bindViewHolder(holder, position);
        return holder;
    }

    /** Scrolls the list down as a finger does, which asks for the next page at the bottom. */
    static void scrollToEnd(RecyclerView list) {
        // The list needs a real size before layout, or scrollBy has no extent to move through and
        // no page is requested.
        list.measure(android.view.View.MeasureSpec.makeMeasureSpec(480, android.view.View.MeasureSpec.EXACTLY),
                android.view.View.MeasureSpec.makeMeasureSpec(800, android.view.View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 800);
        // 100000 px is far beyond the height of any page here, so a single call reaches the
        // bottom.
        list.scrollBy(0, 100000);
    }

    @Test
    public void theBikeHelpNewsLoadPageByPageAndOpenTheArticle() throws Exception {
        // What the bike page's help button sends.
        NewsActivity news = Robolectric.buildActivity(NewsActivity.class,
                new Intent().putExtra("type", "1").putExtra("title", "Help centre")).setup().get();
        RecyclerView list = news.findViewById(R.id.lv_news);
        // The first page holds 10 rows; waitFor polls until the background load has delivered
        // them.
        waitFor(() -> rows(list) == 10);
        assertEquals(10, rows(list));
        assertEquals(content.getJSONObject("news").getJSONArray("1").getJSONObject(0).getString("title"),
                ((NewsAdapter.RankSportAdapterViewHolder) row(list, 0)).titleView.getText().toString());

        scrollToEnd(list);
        // The second page adds the remaining 2 rows, for 10 + 2 = 12.
        waitFor(() -> rows(list) == 12);
        assertEquals(12, rows(list));

        // Index 11 is the last of the 12 rows, so its extras are compared with element 11 of the
        // file's "1" array.
        NewsAdapter.RankSportAdapterViewHolder last = (NewsAdapter.RankSportAdapterViewHolder) row(list, 11);
        last.itemLayout.performClick();
        Intent article = shadowOf(news).getNextStartedActivity();
        assertEquals(HelpPageActivity.class.getName(), article.getComponent().getClassName());
        JSONObject item = content.getJSONObject("news").getJSONArray("1").getJSONObject(11);
        assertEquals(item.getString("title"), article.getStringExtra("title"));
        assertEquals(item.getString("newsUrl"), article.getStringExtra("url"));
    }

    @Test
    public void aTypeWithoutNewsOrNoNetworkLeavesTheListEmpty() throws Exception {
        NewsActivity none = Robolectric.buildActivity(NewsActivity.class,
                new Intent().putExtra("type", "4").putExtra("title", "Rowing")).setup().get();
        // settle lets the request finish, so the 0 below means no rows arrived, not that rows have
        // yet to arrive.
        settle();
        assertEquals(0, rows(none.findViewById(R.id.lv_news)));

        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        // A null active network makes the app see itself as offline before MallActivity is built.
        shadowOf(cm).setActiveNetworkInfo(null);
        MallActivity offline = Robolectric.buildActivity(MallActivity.class).setup().get();
        settle();
        assertEquals(0, rows(offline.findViewById(R.id.recycler_view_test_rv)));
        assertEquals(offline.getString(R.string.Network_error), org.robolectric.shadows.ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void theMallListsEveryProductAndOpensItsPage() throws Exception {
        MallActivity mall = Robolectric.buildActivity(MallActivity.class).setup().get();
        RecyclerView list = mall.findViewById(R.id.recycler_view_test_rv);
        // Waiting for the first page before scrolling keeps the scroll from happening on an empty
        // list.
        waitFor(() -> rows(list) == 10);
        scrollToEnd(list);
        int products = content.getJSONArray("products").length();
        waitFor(() -> rows(list) == products);
        assertEquals(products, rows(list));

        JSONObject product = content.getJSONArray("products").getJSONObject(1);
        MallAdapter.RankSportAdapterViewHolder second = (MallAdapter.RankSportAdapterViewHolder) row(list, 1);
        assertEquals(product.getString("title"), second.titleView.getText().toString());
        // Checked with contains, so any text the view puts around the price does not matter.
        assertTrue(second.priceView.getText().toString().contains(product.getString("price")));
        second.itemLayout.performClick();
        // A product tap opens a chooser that wraps a view intent, not the view intent itself.
        Intent chooser = shadowOf(mall).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent view = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(product.getString("detailUrl"), view.getDataString());
    }
}
