/*
 * Shows a paged, pull-to-refresh list of news rows fetched from a server and filtered by a type
 * taken from the launching intent. A pull-down refresh resets pageIndex to 0, and a load-more
 * advances it. Both go through refreshNews, which either starts fetchNews or rolls back through
 * onFetchFailed when offline. fetchNews runs the HTTP request and the JSON parsing on a new thread
 * and never touches views. Instead it posts a numbered message carrying the parsed rows to
 * handler, which updates newsList, the adapter and the refresh view on the main thread. pageIndex
 * and totalPages are shared between the two threads without locking.
 */
package com.android.dk.simple.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;

import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.android.dk.simple.BaseActivity;
import com.android.dk.simple.R;
import com.android.dk.simple.adapter.ViewPagerAdapter;
import com.android.dk.simple.bean.NewsBean;
import com.android.dk.simple.recycleview.NewsAdapter;
import com.andview.refreshview.XRefreshView;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import app.net.ApiUrls;
import app.net.ApiClient;

import org.json.JSONArray;
import org.json.JSONObject;

import app.util.AppUtils;

import app.util.TitleBar;

import com.andview.refreshview.XRefreshViewFooter;

/**
 * 新闻
 */
public class NewsActivity extends BaseActivity {

    private TitleBar titleBar;
    /**
     * Backing list handed to NewsAdapter. It is only changed inside handler, and each change is
     * followed by notifyDataSetChanged.
     */
    private List<NewsBean> newsList = new ArrayList<NewsBean>();
    private List<NewsBean> pendingNewsList = new ArrayList<>();
    private NewsAdapter newsAdapter;
    XRefreshView refreshView;
    RecyclerView recyclerView;
    LinearLayoutManager layoutManager;
    private ArrayList<View> viewList;
    private ViewPagerAdapter viewPagerAdapter;
    /**
     * Taken from the latest response's totalPages. It stays 0 until a fetch succeeds, so a
     * load-more before that sends code 5 without making a request: pageIndex becomes 1, and 0 > 1
     * is false.
     */
    private int totalPages;
    private int pageIndex = 0;
    /**
     * Rows requested per page, sent as the size query parameter.
     */
    private int pageSize = 10;
    /**
     * Overwritten in onCreate from the "type" extra. A missing extra makes it null, which string
     * concatenation sends as the text null.
     */
    String newsType = "1";

    private void sendHandlerMessage(int what) {
        // Reads the field once into a local, so the null check and the send act on the same object
        // even if onDestroy clears handler in between. Results that arrive after destroy are
        // dropped.
        Handler currentHandler = handler;
        if (currentHandler != null) {
            currentHandler.obtainMessage(what).sendToTarget();
        }
    }

    private void sendHandlerMessage(int what, Object obj) {
        Handler currentHandler = handler;
        if (currentHandler != null) {
            currentHandler.obtainMessage(what, obj).sendToTarget();
        }
    }

    // Runs on the main thread; a failed load-more steps back so the same page is requested again.
    private void onFetchFailed() {
        // Example: a load-more that moved pageIndex from 2 to 3 and then failed sets it back to 2
        // and ends the footer's loading state. At page 0, it ends the pull-down refresh instead.
        if (pageIndex > 0) {
            pageIndex--;
            refreshView.stopLoadMore();
        } else {
            refreshView.stopRefresh();
        }
    }
    /**
     * Created on the main thread, so handleMessage runs there and can safely touch views and the
     * adapter.
     */
    Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // Message codes: 0 empty or done; 1 first page loaded; 2 more pages remain; 3 error; 5
            // last page reached.
            switch (msg.what) {
                case 0:
                    // Stops both indicators, because code 0 can answer either a refresh or a
                    // load-more.
                    refreshView.stopRefresh();
                    refreshView.stopLoadMore();
                    break;
                case 1:
                    // Only a reload from page 0 clears the list; later pages append to it.
                    // 重新刷新
                    newsList.clear();
                    newsList.addAll((List<NewsBean>) msg.obj);
                    if (newsList.size() == 0) {
                        return;
                    }
                    newsAdapter.notifyDataSetChanged();
                    refreshView.stopRefresh();
                    break;
                case 2:
                    newsList.addAll((List<NewsBean>) msg.obj);
                    newsAdapter.notifyDataSetChanged();
                    refreshView.stopLoadMore();
                    break;
                case 3:
                    onFetchFailed();
                    break;
                case 5:
                    if (msg.obj != null) {
                        newsList.addAll((List<NewsBean>) msg.obj);
                    }
                    newsAdapter.notifyDataSetChanged();
                    refreshView.stopLoadMore(false);
                    break;
                default:
                    break;
            }
        }
    };

    private void refreshNews() {
        // An offline attempt goes through onFetchFailed, so a load-more's pageIndex increment is
        // undone and the spinner stops, just as it would for a failed request.
        if (ApiClient.isNetworkAvailable(NewsActivity.this)) {
            fetchNews();
        } else {
            onFetchFailed();
            AppUtils.showToastThrottled(getResources().getString(R.string.no_network));
        }
    }

    private void fetchNews() {

        new Thread(new Runnable() {
            @Override
            public void run() {
                // Example: pageIndex 2 with newsType "1" appends ?page=2&size=10&type=1 to the
                // base address. pageIndex is read here, on the worker thread, at the moment the
                // thread runs.
                String api = ApiUrls.NEWS_BY_TYPE_URL+"?page=" + pageIndex + "&size=" + pageSize+"&type="+newsType;
                String result = "";
                try {
                    result = ApiClient.getBody(api);
                    // A null or empty body counts as a server error and reports code 3, the same
                    // as an IOException.
                    if (result == null || result.length() <= 0) {
                        // 服务器错误
                        sendHandlerMessage(3);
                        return;
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                    // 服务器错误
                    sendHandlerMessage(3);
                    return;
                }
                try {
                    // 更新总页数
                    totalPages = new JSONObject(result).optInt("totalPages");
                    if (totalPages == 0) {
                        sendHandlerMessage(0);
                        return;
                    }
                    // Rows are collected here and applied to newsList on the main thread.
                    List<NewsBean> fetched = new ArrayList<NewsBean>();
                    // A missing "content" array throws and is caught below, which reports an
                    // error.
                    JSONArray existingArr = new JSONObject(result).getJSONArray(
                            "content");
                    // getJSONArray throws rather than returning null, so only the length test
                    // decides this branch. An empty array reports code 0.
                    if (existingArr != null && existingArr.length() > 0) {
                        for (int i = 0; i < existingArr.length(); i++) {
                            JSONObject jobj = existingArr.getJSONObject(i);

                            // Missing text fields become empty strings. optString without a
                            // default, used here for newsImageUrl, also falls back to an empty
                            // string.
                            NewsBean news = new NewsBean(jobj.optString("title",
                                    ""),jobj.optString("subtitle", ""), jobj.optString("newsUrl", ""),
                                    jobj.optString("keyword", ""),jobj.optString("newsImageUrl"));
                            fetched.add(news);
                        }
                        // Page 0 replaces the list with code 1. Later pages append, using code 5
                        // on the last page and code 2 otherwise. Example: with totalPages 3 and
                        // pageIndex 2, 3 == 2 + 1, so code 5 is sent.
                        if (pageIndex == 0) {
                            sendHandlerMessage(1, fetched);

                        } else {
                            if (totalPages == pageIndex + 1) {
                                // 更新加载完成提示状态
                                sendHandlerMessage(5, fetched);
                            } else {
                                sendHandlerMessage(2, fetched);
                            }

                        }
                    } else {
                        // 更新数据完成提示状态
                        sendHandlerMessage(0);
                    }
                } catch (Exception e) {
                    // Any parse failure, including a missing content array or a body that is not
                    // JSON, reports code 3.
                    e.printStackTrace();
                    sendHandlerMessage(3);
                }

            }

        }).start();
    }

    private void initViews() {
        titleBar = new TitleBar(this, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        }, null);
        String title = getIntent().getStringExtra("title");
        titleBar.setTitle(title);
        titleBar.setLeftIcon(R.drawable.btn_arrow_left_selector);


        // 刷新
        refreshView = (XRefreshView) findViewById(R.id.refreshView);
        refreshView.setPullLoadEnable(true);

        recyclerView = (RecyclerView) findViewById(R.id.lv_news);

        // Tells RecyclerView that its own size does not depend on the adapter's contents, so item
        // changes need no relayout of the list itself.
        recyclerView.setHasFixedSize(true);

        newsAdapter = new NewsAdapter(this, newsList);
        newsAdapter.setItemClickListener(new NewsAdapter.NewsItemClickListener() {
            @Override
            public void onItemClick(String newsTitle, String newsUrl, int position) {
                // Each row opens HelpPageActivity, passing its title and address under the "title"
                // and "url" extras.
                startActivity(new Intent(NewsActivity.this, HelpPageActivity.class).putExtra("title",newsTitle).putExtra("url",newsUrl));
            }
        });

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        viewList = new ArrayList<View>();
        viewPagerAdapter = new ViewPagerAdapter(this, viewList);
        recyclerView.setAdapter(newsAdapter);


        // 刷新设置
        refreshView.setPinnedTime(1000);
        refreshView.setMoveForHorizontal(true);
        refreshView.setPullLoadEnable(true);
        refreshView.setAutoLoadMore(true);

        newsAdapter.setCustomLoadMoreView(new XRefreshViewFooter(this));


        refreshView.enableReleaseToLoadMore(false);
        refreshView.enableRecyclerViewPullUp(true);
        refreshView.enablePullUpWhenLoadCompleted(true);

        recyclerView.addItemDecoration(new DividerItemDecoration(this, DividerItemDecoration.VERTICAL));
        // 设置滚动监听器
        refreshView.setOnRecyclerViewScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
            }

            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);


            }
        });
        // 设置监听器
        refreshView.setXRefreshViewListener(new XRefreshView.SimpleXRefreshListener() {

            @Override
            public void onRefresh(boolean isPullDown) {
                // 每次从起始页开始
                pageIndex = 0;

                refreshNews();
            }

            @Override
            public void onLoadMore(boolean isSilent) {
              // pageIndex is advanced before the check and stays advanced unless the fetch fails. With totalPages 3,
              // pageIndex 2 fetches; 3 sends 5 with no request.
              pageIndex++;
                if (totalPages > pageIndex) {

                    refreshNews();
                } else {
                    sendHandlerMessage(5);
                }

            }
        });
    }

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.layout_smart_list);
        newsType = getIntent().getStringExtra("type");
        initViews();
        // Must come after initViews, which creates refreshView and registers the listener whose
        // onRefresh starts the first page fetch.
        refreshView.startRefresh();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (handler != null) {
            // Drops queued messages and clears the field. Worker threads that finish later then
            // find null in sendHandlerMessage and post nothing.
            handler.removeCallbacksAndMessages(null);
            handler = null;
        }
    }

}
