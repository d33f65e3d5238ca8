/*
 * Shows a paged product list with pull-to-refresh and load-more. A refresh resets pageIndex to 0
 * and load-more increments it. requestPage checks the network, then fetchPageData loads that page
 * on a worker thread and posts the parsed rows to the handler with a code. Only the handler
 * changes mallBeans, the adapter and the refresh view: code 1 replaces the list, 2 appends, 5
 * appends and marks loading complete, and 0 rolls back pageIndex and stops the spinners.
 */
package com.android.dk.simple.activity;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;

import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.android.dk.simple.BaseActivity;
import com.android.dk.simple.adapter.ViewPagerAdapter;
import com.android.dk.simple.bean.MallBean;
import com.android.dk.simple.recycleview.MallAdapter;
import com.andview.refreshview.XRefreshView;

import app.net.ApiClient;
import app.net.ApiUrls;

import app.util.AppUtils;
import app.util.DebugLog;
import app.util.TitleBar;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class MallActivity extends BaseActivity {
    RecyclerView recyclerView;
    LinearLayoutManager layoutManager;
    XRefreshView refreshView;
    private TitleBar titleBar;
    private ArrayList<View> pageViews;
    private ViewPagerAdapter pagerAdapter;
    /**
     * Page count from the last response; load-more stops requesting once pageIndex reaches it. It
     * is written on the worker thread.
     */
    private int totalPages;
    private MallAdapter mallAdapter;

    private List<MallBean> mallBeans = new ArrayList<>();
    /**
     * Zero-based page being requested. It moves up before a load-more and back down when that load
     * fails, so it names the last page loaded.
     */
    private int pageIndex = 0;
    private int pageSize = 10;
    /**
     * onCreate replaces this with the launching intent's extra, which is null when the extra is
     * absent.
     */
    String type = "1";
    private void initViews() {
        titleBar = new TitleBar(this, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                MallActivity.this.finish();
            }
        }, null);
        titleBar.setTitle(getString(2131493220));
        titleBar.setLeftIcon(2131165408);

        refreshView = (XRefreshView) findViewById(2131231631);
        refreshView.setPullLoadEnable(true);

        recyclerView = findViewById(2131231215);
        recyclerView.setHasFixedSize(true);

        mallAdapter = new MallAdapter(this, mallBeans);
        mallAdapter.setItemClickListener(new MallAdapter.MallItemClickListener() {
            @Override
            public void onItemClick(String title, String url, int position) {
                // Only the URL is passed on; openProduct gets an empty title.
                openProduct("", url);
            }
        });
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        pageViews = new ArrayList<>();
        pagerAdapter = new ViewPagerAdapter(this, pageViews);
        recyclerView.setAdapter(mallAdapter);

        refreshView.setPinnedTime(1000);
        refreshView.setMoveForHorizontal(true);
        refreshView.setPullLoadEnable(true);
        refreshView.setAutoLoadMore(true);

        mallAdapter.setCustomLoadMoreView(new com.andview.refreshview.XRefreshViewFooter(this));
        refreshView.enableReleaseToLoadMore(false);
        refreshView.enableRecyclerViewPullUp(true);
        refreshView.enablePullUpWhenLoadCompleted(true);
        recyclerView.addItemDecoration(new DividerItemDecoration(this, DividerItemDecoration.VERTICAL));
        // 在RecyclerView设置setOnRecyclerViewScrollListener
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

        refreshView.setXRefreshViewListener(new XRefreshView.SimpleXRefreshListener() {
            @Override
            public void onRefresh(boolean isPullDown) {
                pageIndex = 0;
                requestPage();
            }

            // Example with totalPages 3 and pages 0 and 1 loaded: a load-more raises pageIndex to
            // 2 and requests that page. The next one raises it to 3, which is not below 3, so code
            // 5 is sent without a request and the footer shows completion.
            @Override
            public void onLoadMore(boolean isSilence) {
                pageIndex++;
                if (totalPages > pageIndex) {
                    requestPage();
                } else {
                    sendHandlerMessage(5);
                }
            }
        });

    }


    /**
     * Both overloads read the handler field, which onDestroy sets to null, so messages from
     * threads that finish after destruction are dropped.
     */
    private void sendHandlerMessage(int whatValue) {
        if (handler != null) {
            handler.obtainMessage(whatValue).sendToTarget();
        }
    }

    private void sendHandlerMessage(int whatValue, Object obj) {
        // A local copy means the null check and the send use the same reference even if onDestroy
        // clears the field in between.
        Handler h = handler;
        if (h != null) {
            h.obtainMessage(whatValue, obj).sendToTarget();
        }
    }

    /**
     * When offline, the load-more increment is undone and both spinners stop; a toast is shown
     * instead of a request.
     */
    private void requestPage() {
        if (ApiClient.isNetworkAvailable(this)) {
            fetchPageData();
        } else {
            if (pageIndex > 0) pageIndex--;
            refreshView.stopRefresh();
            refreshView.stopLoadMore();
            AppUtils.showToastThrottled(getResources().getString(2131492865));
        }
    }

    private void fetchPageData() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                // The parameters are added straight after the constant, so page 2 with size 10
                // appends page=2&size=10. pageIndex is read when the thread runs, not when it was
                // started.
                String findAll = ApiUrls.PRODUCT_FIND_ALL_URL +
                        "page=" + pageIndex + "&size=" + pageSize;
                String body = null;
                try {
                    body = ApiClient.getBody(findAll);
                    DebugLog.log(body + "   XXXXX");
                    if (body == null || body.length() <= 0) {
                        sendHandlerMessage(0);
                        return;
                    }

                    try {
                        JSONObject json = new JSONObject(body);
                        // optInt returns 0 when totalPages is missing, and that is treated the
                        // same as an empty result.
                        totalPages = json.optInt("totalPages");
                        if (totalPages == 0) {
                            sendHandlerMessage(0);
                            return;
                        }
                        // Page 0 replaces the list instead of appending to it. The rows are
                        // collected here and put in the list on the main thread by the handler.
                        List<MallBean> loaded = new ArrayList<>();
                        // getJSONArray throws if content is missing, and the inner catch turns
                        // that into code 0.
                        JSONArray array = new JSONObject(body).getJSONArray("content");
                        if (array != null && array.length() > 0) {
                            int length = array.length();
                            for (int i = 0; i < length; i++) {
                                JSONObject item = array.getJSONObject(i);

                                MallBean bean = new MallBean(item.optString("title", ""),
                                        item.optString("productImageUrl", ""),
                                        item.optString("detailUrl", ""),
                                        item.optString("keyword", ""),
                                        item.optString("shopName"),
                                        item.optString("originalPrice"),
                                        item.optString("price"),
                                        item.optString("shopCity")
                                );
                                loaded.add(bean);
                            }
                            // Example with totalPages 3: page 0 sends code 1, page 1 sends 2, and
                            // page 2 is the last page, so it sends 5 and the footer shows that no
                            // more data is left.
                            if (pageIndex == 0) {
                                sendHandlerMessage(1, loaded);
                            } else {
                                if (totalPages == pageIndex + 1) {
                                    sendHandlerMessage(5, loaded);
                                } else {
                                    sendHandlerMessage(2, loaded);
                                }
                            }
                        } else {
                            sendHandlerMessage(0);    // 刷新失败，或没有数据
                            return;
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        sendHandlerMessage(0);
                    }

                } catch (IOException e) {
                    e.printStackTrace();
                    // 刷新失败，或没有数据
                    sendHandlerMessage(0);
                }

            }
        }).start();
    }

    /**
     * Runs on the main thread, so every change to mallBeans and every adapter update happens here
     * and never on the worker thread.
     */
    Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 0:
                    // Undoes the load-more increment so the failed page is requested again next
                    // time.
                    if (pageIndex > 0) pageIndex--;
                    refreshView.stopRefresh();
                    refreshView.stopLoadMore();
                    break;
                case 1:
                    mallBeans.clear();
                    mallBeans.addAll((List<MallBean>) msg.obj);
                    if (mallBeans.size() == 0) {
                        return;
                    }
                    mallAdapter.notifyDataSetChanged();
                    refreshView.stopRefresh();
                    break;
                case 2:
                    mallBeans.addAll((List<MallBean>) msg.obj);
                    mallAdapter.notifyDataSetChanged();
                    refreshView.stopLoadMore();
                    break;
                case 5:
                    // Code 5 comes with the last page's rows from fetchPageData, or with no object
                    // from onLoadMore, so the list is optional.
                    if (msg.obj != null) mallBeans.addAll((List<MallBean>) msg.obj);
                    mallAdapter.notifyDataSetChanged();
                    // The false argument ends loading in the no-more-data state.
                    refreshView.stopLoadMore(false);
                    break;
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(2131361909);
        type = getIntent().getStringExtra("type");
        initViews();
        // Starts the first load through the refresh view.
        refreshView.startRefresh();
    }

    /**
     * If a specific shopping app is installed, the URL opens with a plain VIEW intent; otherwise
     * the user picks a handler from a chooser. The title parameter isn't read.
     */
    public void openProduct(String title, String url) {
        if ( isPackageInstalled(MallActivity.this, "com.taobao.taobao")) {
            Intent intent = new Intent();
            intent.setAction("android.intent.action.VIEW");
            Uri contenturl = Uri.parse(url);
            intent.setData(contenturl);
            startActivity(intent);
        } else {
            Intent intent = new Intent("android.intent.action.VIEW", Uri.parse(url));
            startActivity(Intent.createChooser(intent, getString(2131492985)));
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (handler != null) {
            handler.removeCallbacksAndMessages(null);
            handler = null;
        }
    }

    /**
     * Looks up one package by name and treats NameNotFoundException as absent.
     * GET_UNINSTALLED_PACKAGES also matches apps that were removed but kept their data.
     */
    public boolean isPackageInstalled(Context context, String packageName) {
        if (null == packageName || "".equals(packageName))
            return false;
        try {
            context.getPackageManager()
                    .getApplicationInfo(packageName,
                            PackageManager.GET_UNINSTALLED_PACKAGES);
            return true;
        } catch (PackageManager.NameNotFoundException noFound) {
            return false;
        }
    }
}
