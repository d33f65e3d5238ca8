/*
 * Checks that NewsAdapter, with a header row and a load-more footer around two news items, binds
 * and reports the right news for a tapped row. The list is laid out at a fixed size so every row
 * has a view holder. A click on adapter position 2 must reach the listener with data index 1 and
 * that item's title and URL.
 */
package com.android.dk.simple.recycleview;

import static org.junit.Assert.assertEquals;

import android.view.View;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.android.dk.simple.activity.LoadWebViewActivity;
import com.android.dk.simple.bean.NewsBean;
import com.andview.refreshview.XRefreshViewFooter;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The news list (and the other lists built the same way) has a header row above the news and a
 * load-more footer below: a tap on a row must report that row's own news.
 */
@RunWith(RobolectricTestRunner.class)
public class NewsAdapterTest {

    @Test
    public void rowsBelowTheHeaderShowAndOpenTheirOwnNews() {
        LoadWebViewActivity activity = Robolectric.buildActivity(LoadWebViewActivity.class).setup().get();
        RecyclerView list = new RecyclerView(activity);
        list.setLayoutManager(new LinearLayoutManager(activity));
        activity.setContentView(list);
        List<NewsBean> news = new ArrayList<>();
        news.add(new NewsBean("First", "one", "http://news/1", "", "http://img/1"));
        news.add(new NewsBean("Second", "two", "http://news/2", "", "http://img/2"));
        NewsAdapter adapter = new NewsAdapter(activity, news);
        // A one-slot array lets the lambda record the click, since a local captured by a lambda
        // must be effectively final.
        final String[] opened = new String[1];
        adapter.setItemClickListener((title, url, index) -> opened[0] = index + " " + title + " " + url);
        list.setAdapter(adapter);
        // The header is set after setAdapter, and the list itself is passed to the call.
        adapter.setHeaderView(android.R.layout.simple_list_item_1, list);
        adapter.setCustomLoadMoreView(new XRefreshViewFooter(activity));
        // An exact 480 by 2000 size with a layout pass creates holders for all rows, so
        // findViewHolderForAdapterPosition does not return null.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 2000);

        // Header + 2 news + footer = 4 items.
        assertEquals(4, adapter.getItemCount());
        NewsAdapter.RankSportAdapterViewHolder second =
                (NewsAdapter.RankSportAdapterViewHolder) list.findViewHolderForAdapterPosition(2);
        assertEquals("Second", second.titleView.getText().toString());
        second.itemLayout.performClick();
        // The listener gets data index 1, not adapter position 2, along with that row's own title
        // and URL.
        assertEquals("1 Second http://news/2", opened[0]);
    }
}
