/*
 * Shows a paged news list under a header banner of two swipeable images, inside a pull-to-refresh
 * RecyclerView. onActivityCreated builds the views and the banner, then requestNews checks
 * connectivity and loadNews fetches one page on a background thread, parses the JSON into NewsBean
 * objects and posts a result code to handler. handler runs on the main thread and is where the
 * shared news list is filled and the refresh view is stopped: code 1 replaces the list, 2 appends
 * to it, 5 appends and ends loading, and 0 rolls currentPage back. currentPage is zero-based and
 * is incremented before a load-more request, so any failure path must decrement it again.
 */
package com.android.dk.simple.fragment;

import com.android.dk.simple.DKApplication;
import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.android.dk.simple.R;
import com.android.dk.simple.activity.HelpPageActivity;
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

import com.andview.refreshview.XRefreshViewFooter;

import app.util.TitleBar;
import app.util.AppUtils;

public class NewsFragment extends BaseFragment {

    private View rootView;
    private Context context;
    private TitleBar titleBar;
    RecyclerView recyclerView;
    XRefreshView refreshView;
    LinearLayoutManager layoutManager;
    private NewsAdapter newsAdapter;

    // viewpager
    private ViewPager bannerPager;
    private ViewPagerAdapter bannerAdapter;
    private ArrayList<View> bannerViews;
    private ImageView[] dotViews;
    private int currentDot;
    private LinearLayout dotContainer;

    /**
     * The same list object is handed to NewsAdapter, so rows appear by changing this list and then
     * calling notifyDataSetChanged; replacing the reference would detach it from the adapter.
     */
    private List<NewsBean> news = new ArrayList<>();
    private List<NewsBean> cachedNews = new ArrayList<>();
    /**
     * Zero-based page index sent as the page query parameter. onRefresh resets it to 0, onLoadMore
     * increments it, and code 0 or a missing network decrements it.
     */
    private int currentPage = 0;
    /**
     * totalPages is written by the loader thread from the response's totalPages field; pageSize is
     * sent as the size parameter.
     */
    private int totalPages, pageSize = 10;
    private View headerView;
    /**
     * Sizes dotViews and bounds switchBanner; it matches the two images that initBanner creates.
     */
    int bannerCount = 2;

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Kept for building the Intent in the item click listener after the view exists.
        context = getActivity();
        rootView = inflater.inflate(R.layout.fragment_news, container, false);
        return rootView;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        initViews();
        initBanner();
        requestNews();
    }

    /**
     * Created with the no-argument constructor, so it is bound to the looper of the thread that
     * constructs the fragment, and loader results are applied there. isAdded drops results that
     * arrive after the fragment has been detached.
     */
    Handler handler = new Handler() {
        @Override
        public void handleMessage(@NonNull Message msg) {
            if (isAdded()) {
                switch (msg.what) {
                    case 0:  //服务器连接失败或返回的数据为null
                        // Undoes the increment from onLoadMore so the next pull-up retries the
                        // same page, e.g. a failed page 3 drops back to 2 and the next load asks
                        // for 3 again; page 0 stays at 0.
                        if (currentPage > 0) currentPage--;
                        refreshView.stopLoadMore();
                        break;
                    case 1: // 第一页
                        if (newsAdapter.getAdapterItemCount() != 0)
                            newsAdapter.refreshData();
                        if (news != null) news.clear();
                        news.addAll((List<NewsBean>) msg.obj);
                        // loadNews sends code 1 only with a non-empty list, so this return is a
                        // guard that skips the notify and stopRefresh when nothing arrived.
                        if (news.size() == 0) return;
                        newsAdapter.notifyDataSetChanged();
                        refreshView.stopRefresh();
                        break;
                    case 2: // 下一页
                        news.addAll((List<NewsBean>) msg.obj);
                        newsAdapter.notifyDataSetChanged();
                        refreshView.stopLoadMore();
                        break;
                    case 3: // 初始化banner
                        initBanner();
                        break;
                    case 5: // 本页没有更多数据了
                        // obj is null when onLoadMore sends code 5 itself past the last page, and
                        // holds the final page's items when loadNews sends it; stopLoadMore(false)
                        // is the call used for this end-of-list case.
                        if (msg.obj != null) news.addAll((List<NewsBean>) msg.obj);
                        newsAdapter.notifyDataSetChanged();
                        refreshView.stopLoadMore(false);
                        break;
                }
            }
        }
    };


    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }


    @SuppressLint("ClickableViewAccessibility")
    private void initViews() {

        // getView only returns the view once onCreateView has returned rootView, which is why
        // initViews runs from onActivityCreated.
        titleBar = new TitleBar(this.getView(), null, null);
        titleBar.setTitle(R.string.news);

        refreshView = rootView.findViewById(R.id.common_refresh_view);
        refreshView.setPullLoadEnable(true);
        recyclerView = rootView.findViewById(R.id.common_recycler_view);
        recyclerView.setHasFixedSize(true);

        newsAdapter = new NewsAdapter(getActivity(), news);
        newsAdapter.setItemClickListener(new NewsAdapter.NewsItemClickListener() {
            @Override
            public void onItemClick(String title, String url, int pos) {
                // Connectivity is checked before opening HelpPageActivity with the tapped item's
                // title and url as extras; offline, only a toast is shown.
                if (ApiClient.isNetworkAvailable(getActivity())) {
                    startActivity(new Intent(context, HelpPageActivity.class).putExtra("title", title).putExtra("url", url));
                } else {
                    DKApplication.showToast(getString(R.string.net_no));
                }
            }
        });

        layoutManager = new LinearLayoutManager(getActivity());
        recyclerView.setLayoutManager(layoutManager);

        // The banner pager and dot row live inside the adapter's header view, so they can only be
        // looked up after setHeaderView and initBanner must run after initViews.
        headerView = newsAdapter.setHeaderView(R.layout.header_news, recyclerView);
        bannerPager = headerView.findViewById(R.id.header_news_pagers);
        dotContainer = headerView.findViewById(R.id.header_news_dots);
        bannerViews = new ArrayList<>();
        // The adapter wraps bannerViews while it is still empty; initBanner fills the list and
        // only then sets the adapter on the pager.
        bannerAdapter = new ViewPagerAdapter(getActivity(), bannerViews);

        recyclerView.setAdapter(newsAdapter);
        refreshView.setPinnedTime(1000);
        refreshView.setMoveForHorizontal(true);
        refreshView.setPullLoadEnable(true);
        refreshView.setAutoLoadMore(true);
        // The adapter draws the load-more footer, and auto load-more lets onLoadMore fire when the
        // list scrolls to its end.
        newsAdapter.setCustomLoadMoreView(new XRefreshViewFooter(getActivity()));

        refreshView.enableReleaseToLoadMore(false);
        refreshView.enableRecyclerViewPullUp(true);
        refreshView.enablePullUpWhenLoadCompleted(true);
        recyclerView.addItemDecoration(new DividerItemDecoration(getActivity(), DividerItemDecoration.VERTICAL));
        refreshView.setOnRecyclerViewScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(@NonNull RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);

            }

            @Override
            public void onScrolled(@NonNull RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);

            }
        });

        //实现上拉加载，下拉刷新的监听器
        refreshView.setXRefreshViewListener(new XRefreshView.SimpleXRefreshListener() {

            @Override
            public void onRefresh(boolean isPullDown) { // 刷新
                // Resetting to page 0 makes loadNews answer with code 1, which replaces the list
                // instead of appending.
                currentPage = 0;
                requestNews();
            }

            @Override
            public void onLoadMore(boolean isSilence) {  // 加载
                // Increments before checking. With totalPages 3: from page 1 it becomes 2, 3 > 2
                // so page 2 is requested, and loadNews sends code 5 because 3 == 2 + 1; the next
                // pull makes it 3, 3 > 3 fails, and code 5 is sent without a request.
                currentPage++;
                if (totalPages > currentPage) { // 判断本次是不是最后一页
                    requestNews();  // 加载下一页
                } else {
                    sendMessage(5);
                }
            }
        });
    }


    private void initBanner() {

        // Two iterations, one per slide drawable; index 0 maps to slide1 and 1 to slide2.
        for (int i = 0; i < 2; i++) {
            ImageView iv = new ImageView(getActivity());
            int viewPagerImgId = 0;
            switch (i) {
                case 0:
                    viewPagerImgId = R.drawable.slide1;
                    break;
                case 1:
                    viewPagerImgId = R.drawable.slide2;
                    break;
            }
            iv.setImageResource(viewPagerImgId);
            iv.setScaleType(ImageView.ScaleType.FIT_XY);
            bannerViews.add(iv);
        }
        bannerPager.setAdapter(bannerAdapter);
        // Keeps the dot row in step when the user swipes the pager.
        bannerPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrollStateChanged(int state) {

            }

            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
                selectDot(position);
            }
        });
        this.initDots();
    }

    /**
     * 初始化点
     */
    private void initDots() {
        // Dots are not created here: the layout must already provide at least bannerCount
        // ImageView children in dotContainer.
        dotViews = new ImageView[bannerCount];
        //循环取得小点图片
        for (int i = 0; i < bannerCount; i++) {
            dotViews[i] = (ImageView) dotContainer.getChildAt(i);
            dotViews[i].setEnabled(true);
            //设置一个点击事件
            dotViews[i].setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View view) {
                    int position = (Integer) view.getTag();
                    switchBanner(position);
                    selectDot(position);
                }
            });
            // The tag holds the dot's index, which the click listener above reads back to pick the
            // matching page.
            dotViews[i].setTag(i);//设置位置tag，方便取出与当前位置对应
        }
        currentDot = 0;
        // A disabled dot marks the selected page and enabled dots are unselected, so dot 0 starts
        // selected.
        dotViews[currentDot].setEnabled(false);//设为选中状态
    }


    /**
     * 选中当前引导小点
     */
    private void selectDot(int position) {
        // The upper bound is fixed at 1 to match the two banner pages; reselecting the current dot
        // does nothing.
        if (position < 0 || position > 1 || currentDot == position) {
            return;
        }
        // Disables the new dot and re-enables the old one before recording the new index, so
        // exactly one dot stays selected.
        dotViews[position].setEnabled(false);
        dotViews[currentDot].setEnabled(true);

        currentDot = position;
    }


    private void switchBanner(int position) {
        if (position >= 0 && position < bannerCount) {
            bannerPager.setCurrentItem(position);
        }
    }

    /**
     * Posts a code with no payload; used for failures and for the end-of-list case from
     * onLoadMore.
     */
    private void sendMessage(int msgid) {
        if (handler != null) {
            handler.obtainMessage(msgid).sendToTarget();
        }
    }


    private void requestNews() {
        // Offline, the page increment is undone, the refresh spinner is stopped and a toast is
        // shown; nothing is requested.
        if (ApiClient.isNetworkAvailable(getActivity())) {
            loadNews();
        } else {
            // 网络错误
            if (currentPage > 0) currentPage--;
            refreshView.stopRefresh();
            DKApplication.showToast(getResources().getString(R.string.net_no));
        }
    }


    private void loadNews() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                // Built on the loader thread, so it uses currentPage as it is when the thread
                // runs.
                String requestUrl = ApiUrls.NEWS_BY_TYPE_URL + "?page=" + currentPage + "&size=" + pageSize;
                try {
                    String response = ApiClient.getBody(requestUrl);
                    if (response == null || response.length() <= 0) {
                        sendMessage(0);
                    } else {
                        try {
                            // totalPages of 0 is treated like a failed request; the response is
                            // parsed again below for the content array.
                            totalPages = new JSONObject(response).optInt("totalPages");
                            if (totalPages == 0) {
                                sendMessage(0);
                            } else {
                                List<NewsBean> loaded = new ArrayList<>();
                                // getJSONArray throws when content is missing, which the catch
                                // below turns into code 0.
                                JSONArray array = new JSONObject(response).getJSONArray("content");
                                if (array != null && array.length() > 0) {
                                    for (int i = 0; i < array.length(); i++) {
                                        JSONObject obj = array.getJSONObject(i);
                                        NewsBean bean = new NewsBean(
                                                obj.optString("title", ""),
                                                obj.optString("subtitle", ""),
                                                obj.optString("newsUrl", ""),
                                                obj.optString("keyword", ""),
                                                obj.optString("newsImageUrl")
                                        );
                                        loaded.add(bean);
                                    }
                                    // Chooses the code: page 0 sends 1; a later page sends 5 when
                                    // it is the last one and 2 otherwise, e.g. totalPages 4 and
                                    // currentPage 3 gives 5, currentPage 2 gives 2.
                                    if (currentPage == 0) {
                                        // 第一页数据
                                        handler.obtainMessage(1, loaded).sendToTarget();
                                    } else {
                                        // 继续加载下一页
                                        if (totalPages == currentPage + 1) {
                                            // 本页没有更多数据了
                                            handler.obtainMessage(5, loaded).sendToTarget();
                                        } else {
                                            handler.obtainMessage(2, loaded).sendToTarget();
                                        }
                                    }
                                } else {
                                    sendMessage(0);
                                }
                            }
                        } catch (Exception e) {
                            // JSON errors here are logged and report code 0.
                            e.printStackTrace();
                            sendMessage(0);
                        }
                     }
                } catch (IOException e) {
                    // A network failure from getBody also reports code 0, so the load-more footer
                    // is stopped and the page rolled back.
                    e.printStackTrace();
                    sendMessage(0);
                }
            }
        }).start();
    }

}
