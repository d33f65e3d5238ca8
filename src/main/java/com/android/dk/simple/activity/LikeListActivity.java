/*
 * Shows a paged list of users who liked something. Each page is fetched from the like-friend API
 * using the account id, page number, page size and a type taken from the intent (default 1).
 * Fetching and parsing run on a worker thread. The parsed rows are posted to the main thread and
 * appended to rankList, and then a message code tells the handler how to update the list, footer
 * and empty view. Scrolling to the end asks for the next page through onLoadMore, and onRefresh
 * restarts from page 1. currentPage and totalCount are shared between threads and are overwritten
 * by each response.
 */
package com.android.dk.simple.activity;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.android.dk.simple.BaseActivity;
import com.android.dk.simple.R;
import com.android.dk.simple.bean.Ranks;
import com.android.dk.simple.views.BorderImageView;
import com.android.dk.simple.views.RefreshLayout;

import app.database.SettingsStore;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import app.net.ApiClient;
import app.net.ApiUrls;

import org.json.JSONArray;
import org.json.JSONObject;

import app.util.ViewHolder;
import app.util.DateUtils;
import app.util.ImageUtils;
import app.util.DebugLog;
import app.util.AppUtils;
import app.util.TitleBar;

public class LikeListActivity extends BaseActivity implements SwipeRefreshLayout.OnRefreshListener, RefreshLayout.OnLoadListener {

    RefreshLayout refreshLayout;
    View footerView;
    /**
     * Footer text that shows the loading hint while a request runs. It is hidden once a page is
     * handled.
     */
    TextView footerText;
    private BaseAdapter adapter;
    private ListView listView;
    /**
     * Value of "total" from the last response. It is compared with currentPage as the last page
     * number.
     */
    private int totalCount;
    TextView emptyText;
    TitleBar titleBar;
    /**
     * Sent as the type query parameter. It comes from the intent's "type" extra.
     */
    private int type = 1;
    /**
     * currentPage is the page being requested. onLoadMore bumps it, a failure rolls it back, and a
     * successful response replaces it with the server's currentPage.
     */
    private int currentPage = 1, pageSize = 20;
    /**
     * Backing list shared with RankAdapter. It is changed only on the main thread.
     */
    private List<Ranks> rankList;

    /**
     * Main-thread handler driven by four codes from the loader: 0 means the last page was reached,
     * 1 means the first page loaded, 2 means another page loaded or a request failed, and 3 means
     * there is no data.
     */
    Handler handler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            DebugLog.log("msg   100002   "+msg.what);
            switch (msg.what) {
                case 0: //滚动到底
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                    footerText.setVisibility(View.GONE);
                    refreshLayout.setLoading(false);
                    if (refreshLayout.isRefreshing()) {
                        refreshLayout.setRefreshing(false);
                    }
                    break;
                case 1: //更新列表
                    emptyText.setVisibility(View.GONE);
                    refreshLayout.setVisibility(View.VISIBLE);

                    // The fresh adapter wraps rankList itself, so rows appended later show up
                    // after notifyDataSetChanged in codes 0 and 2.
                    adapter = new RankAdapter((ArrayList<Ranks>) rankList, LikeListActivity.this);
                    listView.setAdapter(adapter);
                    // Example: with totalCount 1 and currentPage 1 there are no more pages, so the
                    // loading footer is hidden.
                    if (currentPage == totalCount) {
                        footerText.setVisibility(View.GONE);
                    }
                    refreshLayout.setLoading(false);
                    if (refreshLayout.isRefreshing()) {
                        refreshLayout.setRefreshing(false);
                    }
                    break;
                case 2: //加载下一页
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                    footerText.setVisibility(View.GONE);
                    refreshLayout.setLoading(false);
                    if (refreshLayout.isRefreshing()) {
                        refreshLayout.setRefreshing(false);
                    }
                    break;

                case 3: //无数据
                    emptyText.setVisibility(View.VISIBLE);
                    refreshLayout.setVisibility(View.GONE);
                    if (refreshLayout.isRefreshing()) {
                        refreshLayout.setRefreshing(false);
                    }
                    refreshLayout.setLoading(false);
                    break;
            }
        }
    };

    /**
     * After onDestroy the handler is null, so late results from the worker thread are dropped.
     */
    private void sendMessage(int what) {
        if (handler != null) {
            handler.obtainMessage(what).sendToTarget();
        }
    }

    /**
     * When offline, the list is swapped for the network-error text and any page bumped by
     * onLoadMore is taken back, so the next try asks for the same page.
     */
    private void reloadData() {
        footerText.setVisibility(View.GONE);
        if (ApiClient.isNetworkAvailable(this)) {
            emptyText.setVisibility(View.GONE);
            refreshLayout.setVisibility(View.VISIBLE);
            loadList();
        } else {
            emptyText.setVisibility(View.VISIBLE);
            refreshLayout.setVisibility(View.GONE);
            emptyText.setText(getString(R.string.network_error));
            if (currentPage > 1) currentPage--;
            if (refreshLayout.isRefreshing()) {
                refreshLayout.setRefreshing(false);
            }
        }
    }

    /**
     * Shows the loading footer, then runs the request on a new thread so network access and JSON
     * parsing stay off the main thread.
     */
    private void loadList() {
        footerText.setVisibility(View.VISIBLE);
        footerText.setText(getString(R.string.loading_data));
        new Thread(new Runnable() {
            @Override
            public void run() {
                String postUrl = ApiUrls.LIKE_FRIEND_URL + "?page=" + currentPage + "&accountId=" + SettingsStore.getInstance().getAccountId() +
                        "&pageSize=" + pageSize + "&type=" + type;
                try {
                    String result = ApiClient.getBody(postUrl);
                    DebugLog.log("ZZZZZ  "+type+result);
                    // An empty body counts as a failed page. The page number is rolled back, and
                    // code 2 only resets the footer and spinners.
                    if(result==null || result.length() <= 0){
                        if (currentPage > 1) currentPage--;
                        sendMessage(2);
                        return;
                    }
                    if (result.length() > 0) {
                        try {
                            // The page number is taken from the response, not from the request. A
                            // total of 0 shows the empty view.
                            totalCount = new JSONObject(result).optInt("total");
                            currentPage = new JSONObject(result).optInt("currentPage");
                            if(totalCount==0){
                                sendMessage(3);
                                return;
                            }

                            // Captured before posting, so the main-thread runnable clears the old
                            // rows only when this response is page 1, as after a refresh.
                            final boolean firstPage = currentPage == 1;
                            JSONArray dataArray = new JSONObject(result).getJSONArray("data");
                            if(dataArray==null||dataArray.length()<=0)
                            {
                                sendMessage(3);
                                return;
                            }
                            final List<Ranks> pageList = new ArrayList<Ranks>();
                            for (int k = 0; k < dataArray.length(); k++) {
                                JSONObject dataObject = dataArray.getJSONObject(k);
                                // Missing fields default to empty strings, and the first
                                // constructor argument is null.
                                Ranks feed = new Ranks(null,dataObject.optString("imageUrl",""),dataObject.optString("province",""),dataObject.optString("city",""),dataObject.optString("nickName",""),dataObject.optString("createTime",""));

                                pageList.add(feed);
                            }
                            // The list update is posted before the message code. Both go to the
                            // same handler queue, so the rows are already in rankList when the
                            // handler refreshes the adapter.
                            Handler uiHandler = handler;
                            if (uiHandler != null) {
                                uiHandler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        if (firstPage && rankList != null) {
                                            rankList.clear();
                                        }
                                        rankList.addAll(pageList);
                                    }
                                });
                            }
                            // Example: response page 3 of total 3 sends 0, page 2 of 3 sends 2,
                            // and page 1 sends 1 whatever the total is.
                            if (currentPage == 1) { //更新至首页
                                sendMessage(1);
                            } else if (totalCount == currentPage) {
                                sendMessage(0);
                            } else {
                                sendMessage(2);
                            }

                        } catch (Exception e) {
                            // Any parse error, including a missing "data" array, shows the empty
                            // view.
                            sendMessage(3);
                            e.printStackTrace();
                        }
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                    // A network failure rolls back the page number the same way an empty body
                    // does.
                    if (currentPage > 1) currentPage--;
                    sendMessage(2);
                }
            }
        }).start();
    }


    /**
     * 上拉加载更多
     */
    @Override
    public void onLoadMore() {
        // Example: after page 2 with totalCount 3, this asks for page 3. From page 3 it reaches 4,
        // which is past the total, so no request is made and the footer is hidden.
        currentPage++;
        if (totalCount >= currentPage) {
            reloadData();
        } else {
            DebugLog.log("3155555  ");
            footerText.setVisibility(View.GONE);
            if (refreshLayout.isRefreshing()) {
                refreshLayout.setRefreshing(false);
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_list);

        titleBar = new TitleBar(this, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        }, null);

        titleBar.setLeftIcon(R.drawable.ic_back);
        titleBar.setTitle(R.string.like, this);

        emptyText = (TextView) findViewById(R.id.emptyview);
        listView = (ListView) findViewById(R.id.listview);
        emptyText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            }
        });
        if(getIntent() != null) {
            // type stays 1 when no extra is given.
            type = getIntent().getIntExtra("type", 1);
        }
        rankList = new ArrayList<Ranks>();
        listView.setVerticalScrollBarEnabled(false);
        listView.setFastScrollEnabled(false);

        refreshLayout = (RefreshLayout) findViewById(R.id.refresh_layout);
        footerView = getLayoutInflater().inflate(R.layout.list_footer_layout, null);
        footerText = (TextView) footerView.findViewById(R.id.loading_hint);
        // The footer is added before any adapter is set, so every adapter built in code 1 shows it
        // under the rows.
        listView.addFooterView(footerView);

        refreshLayout.setChildView(listView);
        refreshLayout.setOnRefreshListener(this);
        refreshLayout.setOnLoadListener(this);
        // Pull-to-refresh starts disabled, and the first page comes from reloadData below.
        refreshLayout.setEnabled(false);

        reloadData();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Stops the spinners, then clears queued messages and posted runnables and nulls the
        // handler, so later results from the worker thread are discarded.
        refreshLayout.setRefreshing(false);
        refreshLayout.setLoading(false);

        if (handler != null) {
            handler.removeCallbacksAndMessages(null);
            handler = null;
        }
    }

    /**
     * 刷新
     */
    @Override
    public void onRefresh() {
        // Refresh resets to page 1, and the loader then clears rankList before adding the new
        // rows.
        currentPage = 1;
        reloadData();
    }


    /**
     * Binds each Ranks entry to a like_list_item row showing name, avatar, place and time.
     */
    class RankAdapter extends BaseAdapter {
        private ArrayList<Ranks> ranks;
        private Context context;

        public RankAdapter(ArrayList<Ranks> ranks, Context context) {
            this.ranks = ranks;
            this.context = context;
        }

        @Override
        public int getCount() {
            return ranks.size();
        }

        @Override
        public Object getItem(int position) {
            return ranks.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            final Ranks rank = ranks.get(position);
            if (convertView == null)
                convertView = LayoutInflater.from(context).inflate(R.layout.like_list_item, parent, false);
            TextView name = (TextView) ViewHolder.get(convertView, R.id.name);
            BorderImageView avatar = (BorderImageView) ViewHolder.get(convertView, R.id.avatar);
            TextView place = (TextView) ViewHolder.get(convertView, R.id.place);
            TextView time = (TextView) ViewHolder.get(convertView, R.id.time);

            // The time comes from rankList, the same list this adapter wraps, converted from UTC
            // by DateUtils.
            time.setText(DateUtils.utcToDateTime(rankList.get(position).getCreateTime()));

            // A nickname stored as the text "null" is shown as the anonymous-user label.
            if (("null").equals(rank.getNickName())) {//用户昵称为空，则显示匿名用户
                name.setText(context.getString(R.string.anonymity_user));//匿名用户
            }
            else {
                name.setText(rank.getNickName());
            }

            //地区
            if (rank.getProvince().equals("null") || rank.getCity().equals("null")) {
                // If either the province or the city is the text "null", the no-information label
                // is shown instead of the place.
                place.setText(context.getString(R.string.no_information_available));
            } else {
                place.setText(rank.getProvince() + " " + rank.getCity());
            }

            // The avatar address is the image host joined with the stored image path.
            ImageUtils.loadImageForContext(context,"https://ant.fitapp.example/" + rank.getImageUrl(),avatar);
            return convertView;
        }
    }

}
