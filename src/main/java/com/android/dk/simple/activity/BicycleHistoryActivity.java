/*
 * Shows the user's workout records as a paged list that refreshes on pull-down and loads further
 * pages on pull-up. The refresh listener sets currentPage, refreshData checks the network, and
 * fetchRecords requests that page on a worker thread, parses it into maps and posts a status code
 * to uiHandler, which alone changes records and the adapter on the main thread. Codes are 0 for
 * empty or failed, 1 to replace the list with page 1, 2 to append, and 3 to append and mark the
 * last page. currentPage and totalCount are written by the worker thread and read by the listener
 * callbacks.
 */
package com.android.dk.simple.activity;

import android.annotation.TargetApi;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.android.dk.simple.BaseActivity;
import com.android.dk.simple.R;
import com.android.dk.simple.recycleview.SimpleAdapter;
import com.andview.refreshview.XRefreshView;

import app.database.SettingsStore;

import app.net.ApiClient;
import app.net.ApiUrls;

import com.andview.refreshview.XRefreshViewFooter;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

import app.util.AppUtils;
import app.util.TitleBar;

@TargetApi(Build.VERSION_CODES.HONEYCOMB)
public class BicycleHistoryActivity extends BaseActivity {
    RecyclerView recyclerView;
    private SimpleAdapter adapter;
    TextView emptyText;
    LinearLayoutManager layoutManager;
    /**
     * Backs the adapter and is only changed inside uiHandler, so RecyclerView sees updates on the
     * main thread.
     */
    ArrayList<HashMap<String, Object>> records = new ArrayList<HashMap<String, Object>>();
    int state = 0;
    private int currentPage = 1;//当前第几页
    private boolean isLoading = false;
    private int lastPosition = 0;
    private boolean firstLoad = true;
    XRefreshView refreshView;
    private boolean reloading = false;
    /**
     * Filled from the response's total field and compared with page numbers, both in fetchRecords
     * and in onLoadMore.
     */
    private int totalCount = 0;
    private int pageSize = 10;//每页显示多少条
    TitleBar titleBar;
    /**
     * Bound to the main thread; it is set to null in onDestroy so sendStatus drops results
     * arriving after the screen is gone.
     */
    private Handler uiHandler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 0:
                    // Code 0 shows the empty text but keeps any rows already listed, and stops
                    // both the refresh and the load-more indicators.
                    emptyText.setVisibility(View.VISIBLE);
                    refreshView.stopRefresh();
                    refreshView.stopLoadMore();
                    break;
                case 1:
                    records.clear();
                    // msg.obj must be the ArrayList of row maps built in fetchRecords; the cast is
                    // unchecked.
                    records.addAll((ArrayList<HashMap<String, Object>>) msg.obj);
                    emptyText.setVisibility(View.GONE);
                    adapter.notifyDataSetChanged();
                    refreshView.stopRefresh();
                    break;
                case 2:
                    records.addAll((ArrayList<HashMap<String, Object>>) msg.obj);
                    adapter.notifyDataSetChanged();
                    refreshView.stopLoadMore();
                    break;
                case 3:
                    // Code 3 arrives either with a final page or with no data from onLoadMore,
                    // hence the null check.
                    if (msg.obj != null) records.addAll((ArrayList<HashMap<String, Object>>) msg.obj);
                    adapter.notifyDataSetChanged();
                    refreshView.stopLoadMore(false);//最后一页
                    break;
            }
        }
    };

    private void refreshData() {
        //检查网络
        if (ApiClient.isNetworkAvailable(BicycleHistoryActivity.this)) {
            emptyText.setVisibility(View.GONE);
            fetchRecords();
        } else {
            // Offline, the no-network text is shown and both indicators are stopped so a started
            // pull does not keep spinning.
            emptyText.setVisibility(View.VISIBLE);
            emptyText.setText(getString(R.string.no_network));
            refreshView.stopRefresh();
            refreshView.stopLoadMore();
        }
    }

    //获取记录
    private void fetchRecords() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                // Uses currentPage as it is when the thread runs; for page 2 the query is
                // ?page=2&accountId=<id>&pageSize=10.
                String url = ApiUrls.LIMIT_MOTION_URL + "?page=" + currentPage + "" +
                        "&accountId=" + SettingsStore.getInstance().getAccountId() + "&pageSize=" + pageSize;
                String bodyJson = "{}";
                try {
                    bodyJson = ApiClient.getBody(url);
                    // A null or empty body, or an IOException, counts as no data and sends code 0.
                    if (bodyJson == null) {
                        sendStatus(0);
                        return;
                    }
                    if (bodyJson.length() <= 0) {
                        sendStatus(0);
                        return;
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                    sendStatus(0);
                    return;
                }
                try {
                    totalCount = new JSONObject(bodyJson).optInt("total");
                    // The server's currentPage replaces the local one, and optInt yields 0 when
                    // the field is missing, so a response without it goes out as code 2 whenever
                    // total is non-zero.
                    currentPage = new JSONObject(bodyJson).optInt("currentPage");//目前页数
                    if (totalCount == 0) {
                        sendStatus(0);
                        return;
                    }
                    // Rows are collected here; the handler puts them in the list on the main
                    // thread, and page 1 (status 1) replaces it.
                    ArrayList<HashMap<String, Object>> loaded = new ArrayList<HashMap<String, Object>>();
                    JSONObject json = new JSONObject(bodyJson);
                    // getJSONArray throws when data is absent or not an array; the catch below
                    // turns that into code 0.
                    JSONArray array = json.getJSONArray("data");
                    if (array != null && array.length() > 0) {
                        for (int i = 0; i < array.length(); i++) {
                            JSONObject item = array.getJSONObject(i);
                            HashMap<String, Object> recordMap = new HashMap<String, Object>();
                            recordMap.put("sumMileage", item.optString("sumMileage"));//总里程
                            recordMap.put("sumCalorie", item.optString("sumCalorie"));//总卡路里
                            recordMap.put("sumCircle", item.optString("sumCircle"));//总圈数
                            // Only sumDuration is read as an int, defaulting to 0; the other
                            // fields default to an empty string.
                            recordMap.put("sumDuration", item.optInt("sumDuration"));//总时长
                            recordMap.put("startTime", item.optString("startTime"));//开始时间
                            recordMap.put("endTime", item.optString("endTime"));//结束时间
                            recordMap.put("deviceType", item.optString("deviceType"));//设备类型
                            recordMap.put("avgSpeed", item.optString("avgSpeed"));
                            recordMap.put("avgCadence", item.optString("avgCadence"));//平均踏频
                            recordMap.put("detailRecordUrl", item.optString("detailRecordUrl"));//详情url
                            loaded.add(recordMap);
                        }
                        // 第一页
                        if (currentPage == 1) {
                            sendStatus(1, loaded);
                            return;
                        }
                        // 结束
                        if (totalCount == currentPage) {
                            sendStatus(3, loaded);
                            return;
                        }
                        sendStatus(2, loaded);
                    } else {
                        sendStatus(0);
                        return;
                    }
                } catch (Exception ex) {
                    // Any parse or runtime error also ends in code 0.
                    ex.printStackTrace();
                    sendStatus(0);
                }
            }
        }).start();
    }

    /**
     * Initialize views
     */
    private void initViews() {
        refreshView = (XRefreshView) this.findViewById(R.id.refreshView);
        recyclerView = (RecyclerView) this.findViewById(R.id.amuse_history_records_list);
        // Declares that adapter changes do not alter the RecyclerView's own size.
        recyclerView.setHasFixedSize(true);
        adapter = new SimpleAdapter(BicycleHistoryActivity.this, records);
        layoutManager = new LinearLayoutManager(BicycleHistoryActivity.this);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setAdapter(adapter);
        refreshView.setPinnedTime(1000);
        refreshView.setMoveForHorizontal(true);
        refreshView.setPullLoadEnable(true);
        refreshView.setAutoLoadMore(true);
        adapter.setCustomLoadMoreView(new XRefreshViewFooter(this));
        refreshView.enableReleaseToLoadMore(false);
        refreshView.enableRecyclerViewPullUp(true);
        refreshView.enablePullUpWhenLoadCompleted(true);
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
                // A pull-down always restarts from page 1; code 1 then replaces the whole list.
                currentPage = 1;
                refreshData();
            }
            @Override
            public void onLoadMore(boolean isPullDown) {
                // The page is advanced before the check, so with total 2 and page 2 loaded, the
                // next pull makes it 3, no request is sent and code 3 is posted with no data;
                // currentPage keeps growing on each further pull until a refresh resets it.
                currentPage++;
                //调用接口
                if (totalCount >= currentPage) {
                    refreshData();
                } else {
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            sendStatus(3);
                        }
                    }).start();
                }
            }
        });
    }

    /**
     * Send status to main thread
     *
     * @param status status
     */
    private void sendStatus(int status) {
        // After onDestroy the handler is null and the status is dropped.
        if (uiHandler != null) {
            uiHandler.obtainMessage(status).sendToTarget();
        }
    }

    private void sendStatus(int status, Object data) {
        // Reads the field once into a local, so a null set by onDestroy between the check and the
        // send cannot cause an exception here.
        Handler handler = uiHandler;
        if (handler != null) {
            handler.obtainMessage(status, data).sendToTarget();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_bicycle_history);
        initViews();
        // Assigned after initViews and before refreshData is first called below, which uses it.
        emptyText = (TextView) findViewById(R.id.empty_text);
        //加载为空时点击刷新一下
        emptyText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                refreshData();
            }
        });
        // With a boxing address stored, the title bar gets no right-side action; otherwise its
        // right action opens HelpPageActivity with a title built from the nickname and the
        // challenge_success label and a URL carrying the account id and equipType 0.
        if (!SettingsStore.getInstance().getBoxingBLEAdress().equals("")) {
            titleBar = new TitleBar(BicycleHistoryActivity.this, new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    finish();
                }
            }, null, true);
        } else {
            titleBar = new TitleBar(BicycleHistoryActivity.this, new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    finish();
                }
            }, new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    startActivity(new Intent(BicycleHistoryActivity.this, HelpPageActivity.class)
                            .putExtra("title", (SettingsStore.getInstance().getNickname() + "的" + getResources().getString(R.string.challenge_success)))
                            .putExtra("url", "https://apis.fitapp.example/shareappweb/#/pages/clock_in_data/clock_in_data?" + "userId="
                                    + SettingsStore.getInstance().getAccountId() + "&equipType=" + 0));
                }
            }, true);
            // Right text is only set in the branch that has a right action.
            titleBar.setRightText(getString(R.string.challenge_success));
        }
        titleBar.setLeftIcon(R.drawable.titlebar_back_selector);
        titleBar.setTitle(R.string.title_history, BicycleHistoryActivity.this);
        //检查网络
        if (ApiClient.isNetworkAvailable(BicycleHistoryActivity.this)) {
            refreshData();
        } else {
            // Offline at start only this toast is shown; the list stays empty until the user taps
            // the empty text or pulls to refresh.
            AppUtils.showToastThrottled(getString(R.string.no_network));
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Removes queued status messages; worker threads already running still finish, but their
        // sendStatus calls find a null handler.
        uiHandler.removeCallbacksAndMessages(null);
        uiHandler = null;
    }
}
