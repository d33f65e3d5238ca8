/*
 * Shows the signed-in account's cycling records as a list, reading a page from the local
 * sport-data store first and going to the server only when that page is empty or a retry is
 * tapped. A server fetch runs on a background thread, inserts each returned record into the local
 * store, re-reads the same page from it, and posts a result code to a main-thread Handler that
 * switches the empty view, refresh widget and adapter. The fields bicycles and currentPage are
 * shared between that thread and the UI thread. onDestroy clears and nulls the handler, so results
 * that arrive later are dropped.
 */
package com.android.dk.simple.activity;

import android.annotation.TargetApi;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.android.dk.simple.BaseActivity;
import com.android.dk.simple.R;
import com.android.dk.simple.bean.BicycleUploadBean;
import com.android.dk.simple.recycleview.SimpleAdapter2;
import com.andview.refreshview.XRefreshView;

import app.database.SettingsStore;
import app.database.SportDataDao;

import app.net.ApiClient;
import app.net.ApiUrls;

import java.io.IOException;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

import app.util.AppUtils;
import app.util.DebugLog;
import app.util.TitleBar;

/**
 * 骑行记录页面
 */
@TargetApi(11)
public class BicycleHistoryActivity2 extends BaseActivity {

    TitleBar titleBar;
    TextView emptyView;   //显示空

    LinearLayoutManager layoutManager;

    int offset = 0;
    private boolean isLoading = false;
    private int retryCount = 0;
    private boolean hasMore = true;
    private boolean isRefreshing = false;
    /**
     * One-based page index sent both as the server's page parameter and to getSportDataPage, so
     * the displayed rows come from the same page that was requested.
     */
    private int currentPage = 1;
    /**
     * Compared with currentPage in onLoadMore; as an int field it starts at 0 and is not assigned
     * in this class.
     */
    private int totalPage;
    private int pageSize = 100;
    RecyclerView recyclerView;
    private SimpleAdapter2 adapter;
    XRefreshView refreshView;
    SportDataDao bicycleStore = new SportDataDao();
    /**
     * Replaced by the fetch thread at the re-read step and read by handler case 1 when it builds a
     * new adapter.
     */
    ArrayList<BicycleUploadBean> bicycles = new ArrayList<BicycleUploadBean>();


 /**
  * Without a network it shows the no-network text in the empty view, stops the refresh widget and
  * returns without a request; the empty view's click listener calls this again as a retry.
  */
 private  void loadData(){
     //刷新页面
     if(!ApiClient.isNetworkAvailable(this)){
         //暂无网络
         emptyView.setVisibility(View.VISIBLE);
         emptyView.setText(getString(R.string.no_net));
         refreshView.stopRefresh();
         return;
     }
    else{
        //请求数据
         emptyView.setVisibility(View.GONE);
        requestHistory();
    }



 }


    private void requestHistory() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                // The query carries the page, the account id from SettingsStore and pageSize, for
                // example page=1 and pageSize=100 on the first load.
                String subUrl = ApiUrls.LIMIT_MOTION_URL + "?page=" + currentPage + "&accountId=" + SettingsStore.getInstance().getAccountId() + "&pageSize=" + pageSize;
                DebugLog.log("KKKKKKKKKKKKKKK  " + subUrl);
                try {
                    String response = ApiClient.getBody(subUrl);
                    DebugLog.log("ZZZZZ  " + response);
                    // A null or zero-length body is treated like an empty result and posts code 0.
                    if (response != null && response.length() > 0) {
                        try {
                            JSONObject jsonObject = new JSONObject(response);
                            // getJSONArray throws when "data" is missing, which the inner catch
                            // turns into code 0.
                            JSONArray jsonArray = jsonObject.getJSONArray("data");
                            if (jsonArray != null && jsonArray.length() > 0) {
                                //保存骑行记录
                                for (int i = 0; i < jsonArray.length(); i++) {
                                    jsonObject = jsonArray.getJSONObject(i);
                                    // optString yields an empty string for any absent key, so a
                                    // partial record is still stored rather than skipped.
                                    bicycleStore.insertSportData(new BicycleUploadBean(jsonObject.optString("modelId"), jsonObject.optString("sumMileage"),
                                            jsonObject.optString("sumCalorie"), jsonObject.optString("sumCircle"), jsonObject.optString("sumDuration"), jsonObject.optString("startTime"), jsonObject.optString("endTime"),
                                            jsonObject.optString("deviceType"),jsonObject.optString("avgSpeed"),jsonObject.optString("avgHeart"),
                                            jsonObject.optString("avgCadence")));
                                }
                            // The list is refilled from the local store rather than from the JSON,
                            // so the page also holds rows saved by earlier fetches; the new list
                            // reaches the screen through a fresh adapter in case 1.
                            bicycles.clear();
                            bicycles = bicycleStore.getSportDataPage(currentPage, pageSize);
                            dispatchResult(1);
                            } else {
                                dispatchResult(0);
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                            dispatchResult(0);
                        }
                    } else {
                        dispatchResult(0);
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                    dispatchResult(0);
                }
            }
        }).start();
    }


    private void initViews() {
        refreshView = (XRefreshView) findViewById(R.id.refresh_view);
       recyclerView = (RecyclerView) findViewById(R.id.list);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        refreshView.setPinnedTime(1000);
        refreshView.setMoveForHorizontal(true);
        refreshView.setPullLoadEnable(true);
        refreshView.setAutoLoadMore(false);
        refreshView.enableReleaseToLoadMore(false);
        refreshView.enableRecyclerViewPullUp(true);
        refreshView.enablePullUpWhenLoadCompleted(true);
        // Pull-down refresh is disabled, and the later setPullLoadEnable(false) follows the
        // earlier true, leaving pull-up loading off as well.
        refreshView.setPullRefreshEnable(false);
        refreshView.setPullLoadEnable(false);
        refreshView.setOnRecyclerViewScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
            }

            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
            }
        });

        refreshView.setXRefreshViewListener(new XRefreshView.SimpleXRefreshListener() {
            @Override
            public void onRefresh(boolean isPullDown) {
               // Only resets the page index and ends any load-more state; no data is requested
               // here.
               currentPage=1;
               refreshView.stopLoadMore();

            }

            @Override
            public void onLoadMore(boolean isSilence) {
                // The page is advanced before the check, so with totalPage at 0 the first call
                // makes currentPage 2, which exceeds it, and code 3 is posted instead of a fetch.
                currentPage++;
                if (totalPage >= currentPage) {
                    loadData();
                }
                else{
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            dispatchResult(3);
                        }
                    }).start();
                }
            }
        });
    }

    /**
     * Copies the field to a local first, because onDestroy sets handler to null; once that has
     * happened, results from still-running threads are discarded.
     */
    private void dispatchResult(int what) {
        Handler h = handler;
        if (h != null) h.obtainMessage(what).sendToTarget();
    }

    /**
     * Built during field initialization on the main thread, so it is bound to the main looper and
     * handleMessage may touch views. Code 0 means no content or a failed request, 1 means a fresh
     * page is ready, and 3 means there are no further pages.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 0://请求无内容，显示空
                   emptyView.setVisibility(View.VISIBLE);
                //如果仍旧下拉刷新中，停止
                    refreshView.stopLoadMore();
                    break;

                case 1://显示历史数据
                    emptyView.setVisibility(View.GONE);
                    DebugLog.log("300杭： "+bicycles.size());
                   refreshView.stopRefresh();
                    refreshView.stopLoadMore(false);
                    // A new adapter is created because the fetch thread assigned a new list object
                    // to bicycles.
                    adapter = new SimpleAdapter2(BicycleHistoryActivity2.this, bicycles);
                    recyclerView.setAdapter(adapter);
                    break;
                case 2:
                    adapter.notifyDataSetChanged();
                    refreshView.stopLoadMore();
                    break;
                case 3:
                    adapter.notifyDataSetChanged();
                    refreshView.stopLoadMore(false);
                    break;


            }

        }
    };


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activtiy_bicycle_history2);

        initViews();

        // This must be assigned before loadData can run below, since loadData and the handler both
        // use emptyView.
        emptyView = (TextView) findViewById(R.id.call_back);
        emptyView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
              loadData();
            }
        });


        titleBar = new TitleBar(this, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        }, null);
        titleBar.setLeftIcon(R.drawable.img_title_back_wh);
        titleBar.setTitle(R.string.bicycle_recode, this);
        // The local page is read first, so stored records appear without any network request.
        bicycles = bicycleStore.getSportDataPage(currentPage, pageSize);
        DebugLog.log("bbbbbb   " + bicycles.size());
        if (bicycles == null || bicycles.size() < 1) {//本地无数据
            // With no local rows and no network, a throttled toast is shown and the list stays
            // empty until the empty view is tapped.
            if (!ApiClient.isNetworkAvailable(this)) {
                AppUtils.showToastThrottled(getString(R.string.no_net));
                return;
            }else {
           loadData();
            }
        }
        else {
            emptyView.setVisibility(View.GONE);
            adapter = new SimpleAdapter2(this, bicycles);
            recyclerView.setAdapter(adapter);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Pending result messages are removed and the handler is nulled, so dispatchResult does
        // nothing after the activity is destroyed.
        handler.removeCallbacksAndMessages(null);
        handler = null;
    }
}
