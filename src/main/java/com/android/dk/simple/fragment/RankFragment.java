/*
 * Shows a ranking list for one device type and rank type, with a header showing the current user's
 * own rank. On start and on pull-down, loadMyRank fetches the user's rank and loadRanks fetches a
 * page of the ranking, each on its own background thread. loadMyRank posts the raw response as
 * code 3, which handler parses into the header; loadRanks parses rows into Ranks objects, posts
 * the list changes with handler.post and then sends a code (1 first page, 2 next page, 5 last
 * page, 0 failure) that refreshes the adapter and stops the refresh view. Device types 7 and 9
 * through 17 are shown as circle counts, any other as kilometres; loadMyRank, handler and
 * setDistanceText each repeat that test.
 */
package com.android.dk.simple.fragment;

import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.AbsoluteSizeSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.android.dk.simple.R;
import com.android.dk.simple.bean.Ranks;
import com.android.dk.simple.recycleview.RankSportAdapter;
import com.android.dk.simple.views.BorderImageView;
import com.andview.refreshview.XRefreshView;

import app.database.SportDataDao;
import app.database.SettingsStore;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import app.net.ApiUrls;
import app.net.ApiClient;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import com.andview.refreshview.XRefreshViewFooter;

import app.util.ImageUtils;
import app.util.AppUtils;

public class RankFragment extends BaseFragment implements View.OnClickListener {

    private View rootView;

    RecyclerView recyclerView;
    XRefreshView refreshView;
    LinearLayoutManager layoutManager;

    private RankSportAdapter rankAdapter;
    RelativeLayout headerLayout; // 我的排名头布局
    TextView rankText;      // 排名
    TextView userNameText;  // 用户名
    TextView sumText;       // 数据字段
    TextView extraText;
    BorderImageView avatarImage;  // 头像
    private View headerView;
    /**
     * Read from the id argument and set to 0 when there are no arguments; sent as the type query
     * parameter and passed to the adapter.
     */
    public int type = 1;
    /**
     * Read from the deviceType argument; keeps "1" only when there are no arguments. It selects
     * both request URLs and the unit shown.
     */
    private String deviceType = "1"; // 设备类型
    /**
     * currentPage is one-based here and is overwritten by the currentPage the server returns;
     * totalCount comes from the response's total field and is compared with currentPage as a page
     * count; pageSize is used to number the rows.
     */
    private int currentPage = 1, totalCount, pageSize = 10;
    /**
     * Shared with RankSportAdapter; the loader thread changes it only through runnables posted to
     * handler, so changes happen on the main thread.
     */
    private List<Ranks> rankList = new ArrayList<>();

    Typeface typeface;

    private static RankFragment sharedInstance = new RankFragment();

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_rank, container, false);
        Bundle bundle = getArguments();
        type = bundle != null ? bundle.getInt("id") : 0; // 页面类型
        deviceType = bundle != null ? bundle.getString("deviceType") : deviceType; // 设备类型
        return rootView;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        initViews();
        //默认进入页面的时候加载第一页
        currentPage = 1;
        loadMyRank();
        requestData();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.header_layout:

                break;
        }
    }


    /**
     * Handler bound to the constructing thread's looper; isAdded drops results that arrive after
     * the fragment is detached.
     */
    Handler handler = new Handler() {
        @Override
        public void handleMessage(@NonNull Message msg) {
            if (isAdded()) {
                switch (msg.what) {
                    case 0:  //服务器连接失败或返回的数据为null
                        refreshView.stopLoadMore();
                        break;
                    case 1: // 第一页
                        // loadRanks posts the clear and addAll runnables before sending code 1,
                        // and the queue runs them in order, so rankList already holds the new
                        // first page here.
                        if (rankList.size() == 0) return;
                        rankAdapter.notifyDataSetChanged();
                        refreshView.stopRefresh();
                        break;
                    case 3: //个人排名数据
                        try {
                            // msg.obj is the raw response string from loadMyRank, parsed here on
                            // the main thread.
                            JSONObject obj = new JSONObject(msg.obj.toString());
                            if (deviceType.equals("7")
                                    || deviceType.equals("9")
                                    || deviceType.equals("10")
                                    || deviceType.equals("11")
                                    || deviceType.equals("12")
                                    || deviceType.equals("13")
                                    || deviceType.equals("14")
                                    || deviceType.equals("15")
                                    || deviceType.equals("16")
                                    || deviceType.equals("17")) {
                                // Circle devices show the sumCircle field unformatted; the unit
                                // and sizes are added by setDistanceText.
                                setDistanceText(obj.optString("sumCircle"), sumText);
                            } else {
                                // All other devices show sumMileage, formatted with
                                // AppUtils.twoDecimalFormat.
                                String sumMileage = AppUtils.twoDecimalFormat.format(obj.optDouble("sumMileage"));
                                setDistanceText(sumMileage, sumText);
                            }
                            // The imageUrl field is appended to a fixed base address to load the
                            // avatar.
                            ImageUtils.loadImageForContext(getActivity(), "https://img.fitness-app.example/" + obj.optString("imageUrl"), avatarImage);
                            userNameText.setText(obj.optString("userName"));
                            rankText.setText(obj.optString("myRanking"));

                            // 本地用户记录中的附加信息
                            SportDataDao dao = new SportDataDao();
                            // Extra header text comes from the local user row: elements 13 and 14
                            // are joined with a space when element 13 is neither empty nor the
                            // text null, so the row must hold at least 15 entries.
                            Object[] userRow = dao.getUserRow();
                            if (!userRow[13].toString().equals("null") && userRow[13].toString().length() > 0) {
                                extraText.setText(userRow[13].toString() + " " + userRow[14].toString());
                            }

                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        break;
                    case 2: // 下一页
                        rankAdapter.notifyDataSetChanged();
                        refreshView.stopLoadMore();
                        break;
                    case 5: // 本页没有更多数据了
                        rankAdapter.notifyDataSetChanged();
                        refreshView.stopLoadMore(false);
                        break;
                }
            }
        }
    };
    /**
     * Written by loadMyRank's thread; loadRanks uses its own local variable of the same name.
     */
    String requestUrl = "";

    private void loadMyRank() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                // Circle devices query the circle ranking URL and others the mileage URL, both
                // with accountId from SettingsStore, type and deviceType.
                if (deviceType.equals("7")
                        || deviceType.equals("9")
                        || deviceType.equals("10")
                        || deviceType.equals("11")
                        || deviceType.equals("12")
                        || deviceType.equals("13")
                        || deviceType.equals("14")
                        || deviceType.equals("15")
                        || deviceType.equals("16")
                        || deviceType.equals("17")) {
                    // 排名数据为圈数
                    requestUrl = ApiUrls.ALL_RANK_CIRCLE_URL +
                            "?accountId=" + SettingsStore.getInstance().getAccountId() +
                            "&type=" + type +
                            "&deviceType=" + deviceType;
                } else {
                    // 排名数据为公里
                    requestUrl = ApiUrls.ALL_RANK_URL +
                            "?accountId=" + SettingsStore.getInstance().getAccountId() +
                            "&type=" + type +
                            "&deviceType=" + deviceType;
                }
                try {
                    String response = ApiClient.getBody(requestUrl);
                    // A response of two characters or fewer, such as an empty JSON object, posts
                    // nothing and leaves the header unchanged; an IOException is only logged.
                    if (response != null && response.length() > 2) {
                        if (handler != null) {
                            handler.obtainMessage(3, response).sendToTarget();
                        }
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }).start();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    private void initViews() {
        refreshView = rootView.findViewById(R.id.common_refresh_view);
        refreshView.setPullLoadEnable(true);
        recyclerView = rootView.findViewById(R.id.common_recycler_view);
        recyclerView.setHasFixedSize(true);

        rankAdapter = new RankSportAdapter(getActivity(), rankList, type, deviceType);

        layoutManager = new LinearLayoutManager(getActivity());
        recyclerView.setLayoutManager(layoutManager);

        // The header is inflated by the adapter, so its text and image views are looked up inside
        // headerView.
        headerView = rankAdapter.setHeaderView(R.layout.header_rank, recyclerView);
        headerLayout = headerView.findViewById(R.id.header_layout);
        rankText = headerView.findViewById(R.id.rank_text);
        userNameText = headerView.findViewById(R.id.user_name_text);
        avatarImage = headerView.findViewById(R.id.avatar_image);
        sumText = headerView.findViewById(R.id.sum_text);

        extraText = headerView.findViewById(R.id.extra_text);

        headerLayout.setOnClickListener(this);

        // The bundled font is applied to the sum and rank numbers only.
        typeface = Typeface.createFromAsset(getActivity().getAssets(), "fonts/DINCond-Bold.otf");
        sumText.setTypeface(typeface);
        rankText.setTypeface(typeface);

        recyclerView.setAdapter(rankAdapter);
        refreshView.setAutoLoadMore(true);
        refreshView.setPinnedTime(1000);
        refreshView.setMoveForHorizontal(true);
        refreshView.setPullLoadEnable(true);
        rankAdapter.setCustomLoadMoreView(new XRefreshViewFooter(getActivity()));

        refreshView.enableReleaseToLoadMore(false);
        refreshView.enableRecyclerViewPullUp(true);
        refreshView.enablePullUpWhenLoadCompleted(true);
        refreshView.setPullRefreshEnable(true);
        // Applied last, so it overrides the two earlier setPullLoadEnable(true) calls.
        refreshView.setPullLoadEnable(false);        // 无底部

        //实现上拉加载，下拉刷新的监听器
        refreshView.setXRefreshViewListener(new XRefreshView.SimpleXRefreshListener() {

            @Override
            public void onRefresh(boolean isPullDown) { // 刷新
                // A pull-down reloads both the header rank and the first page of the list.
                currentPage = 1;
                loadMyRank();
                requestData();
            }

            @Override
            public void onLoadMore(boolean isSilence) {  // 加载
                currentPage++;
                // totalCount is used as a page count: with total 3, page 2 becomes 3 and 3 >= 3
                // requests it; the next pull makes 4 and sends code 5 without a request.
                if (totalCount >= currentPage) { // 判断本次是不是最后一页
                    requestData();
                } else {
                    sendMessage(5);
                }
            }
        });
    }

    private void sendMessage(int msgid) {
        if (handler != null) {
            handler.obtainMessage(msgid).sendToTarget();
        }
    }

    /**
     * Offline, only the refresh spinner stops; there is no toast and currentPage is not rolled
     * back.
     */
    private void requestData() {
        if (ApiClient.isNetworkAvailable(getActivity())) {
            loadRanks();
        } else {
            // 网络错误
            refreshView.stopRefresh();
        }
    }

    private void loadRanks() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                String requestUrl = "";
                // 不同的设备类型请求不同的地址
                if (deviceType.equals("1")) {
                    requestUrl = ApiUrls.DATA_BASE + "obtainDynamicBicycleDayRank";
                } else if (deviceType.equals("2")) {
                    requestUrl = ApiUrls.DATA_BASE + "obtainMechanicalTreadmillDayRank";
                } else if (deviceType.equals("3")) {
                    requestUrl = ApiUrls.DATA_BASE + "obtainRowingMachineDayRank";
                } else if (deviceType.equals("5")) {
                    requestUrl = ApiUrls.DATA_BASE + "obtainStepperDayRank";
                } else if (deviceType.equals("6")) {
                    requestUrl = ApiUrls.DATA_BASE + "obtainEllipticalMachineDayRank";
                } else if (deviceType.equals("7")) {
                    requestUrl = ApiUrls.DATA_BASE + "obtainAbdominalMachineDayRank";
                } else if (deviceType.equals("9")) {
                    requestUrl = ApiUrls.DATA_BASE + "obtainRopeDayRank";
                } else if (deviceType.equals("10")) {
                    requestUrl = ApiUrls.DATA_BASE + "obtainHulaDayRank";
                } else if (deviceType.equals("11")) {
                    requestUrl = ApiUrls.DATA_BASE + "obtainJianfulunDayRank";
                } else if (deviceType.equals("12")) {
                    requestUrl = ApiUrls.DATA_BASE + "obtainBengchuangDayRank";
                } else if (deviceType.equals("13")) {
                    requestUrl = ApiUrls.DATA_BASE + "obtainNiuyaopanDayRank";
                } else if (deviceType.equals("14")) {
                    requestUrl = ApiUrls.DATA_BASE + "obtainShuaizhijiDayRank";
                } else if (deviceType.equals("15")) {
                    requestUrl = ApiUrls.DATA_BASE + "obtainLashenqiDayRank";
                } else if (deviceType.equals("16")) {
                    requestUrl = ApiUrls.DATA_BASE + "obtainHuaXuejiDayRank";
                } else if (deviceType.equals("17")) {
                    requestUrl = ApiUrls.DATA_BASE + "obtainBoxingDayRank";
                } else {
                    requestUrl = ApiUrls.DATA_BASE + "obtainDynamicBicycleDayRank";
                }

                try {
                    String response = ApiClient.getBody(requestUrl);
                    // Null or empty responses post 0 and return, so the refresh view stops.
                    if (response == null) {
                        sendMessage(0);
                        return;
                    }
                    if (response.length() <= 0) {
                        sendMessage(0);
                        return;
                    }
                    try {
                        // Both values come from the response, so the server's currentPage decides
                        // which result code is sent below.
                        totalCount = new JSONObject(response).optInt("total");
                        currentPage = new JSONObject(response).optInt("currentPage");
                        if (totalCount == 0) {
                            sendMessage(0);
                        } else {
                            // Clearing is posted rather than done here so rankList is only touched
                            // on the main thread; it runs before the addAll posted later.
                            if (currentPage == 1) {
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        if (rankList != null) rankList.clear();
                                    }
                                });
                            }
                            JSONArray array = new JSONObject(response).getJSONArray("data");
                            final List<Ranks> pageRanks = new ArrayList<>();
                            if (array != null && array.length() > 0) {
                                for (int i = 0; i < array.length(); i++) {
                                    JSONObject obj = array.getJSONObject(i);
                                    Ranks rank = new Ranks(
                                            obj.optString("_id", ""),
                                            ((currentPage - 1) * pageSize) + 1 + i,
                                            obj.optString("imageUrl", ""),
                                            obj.optString("province", ""),
                                            obj.optString("city", ""),
                                            obj.optString("nickName", ""),
                                            obj.optDouble("sumMileage"),
                                            obj.optString("like", ""),
                                            obj.optBoolean("isLike", false),
                                            obj.optString("instruction", ""),
                                            obj.optInt("sumCircle")
                                    );
                                    pageRanks.add(rank);
                                }
                                // The page is built in a separate list on this thread and handed
                                // over whole, so rankList is not changed off the main thread.
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        rankList.addAll(pageRanks);
                                    }
                                });
                                // Page 1 sends code 1; a later page sends 5 when currentPage
                                // equals totalCount and 2 otherwise, e.g. total 4 and page 4 gives
                                // 5.
                                if (currentPage == 1) {
                                    // 第一页数据
                                    sendMessage(1);

                                } else {
                                    // 继续加载下一页
                                    if (totalCount == currentPage) {
                                        // 本页没有更多数据了
                                        sendMessage(5);
                                    } else {
                                        sendMessage(2);
                                    }
                                }
                            } else {
                                sendMessage(0);
                            }
                        }
                    } catch (Exception e) {
                        // Catches JSON errors and any other exception from parsing, reporting code
                        // 0 so the footer stops.
                        e.printStackTrace();
                        sendMessage(0);
                    }

                } catch (IOException e) {
                    e.printStackTrace();
                    sendMessage(0);
                }
            }
        }).start();
    }

    /**
     * Appends the unit to the value and sizes them in dp: 20 for the number, 15 for the unit.
     */
    public void setDistanceText(String distance, TextView distanceTxt) {
        if (deviceType.equals("7")
                || deviceType.equals("9")
                || deviceType.equals("10")
                || deviceType.equals("11")
                || deviceType.equals("12")
                || deviceType.equals("13")
                || deviceType.equals("14")
                || deviceType.equals("15")
                || deviceType.equals("16")
                || deviceType.equals("17")) {
            // 设备展示的数据单位为圈
            SpannableString ss = new SpannableString(distance + getString(R.string.circle));
            AbsoluteSizeSpan numberSpan = new AbsoluteSizeSpan(20, true);
            // The split assumes the circle string is one character: "12" plus that unit has length
            // 3, so characters 0 to 2 get 20dp and the last one 15dp.
            ss.setSpan(numberSpan, 0, ss.length() - 1, Spanned.SPAN_INCLUSIVE_INCLUSIVE);
            AbsoluteSizeSpan unitSpan = new AbsoluteSizeSpan(15, true);
            ss.setSpan(unitSpan, ss.length() - 1, ss.length(), Spanned.SPAN_EXCLUSIVE_INCLUSIVE);
            distanceTxt.setText(ss);
        } else {
            // 设备展示的数据单位为公里
            SpannableString ss = new SpannableString(distance + "km");
            AbsoluteSizeSpan numberSpan = new AbsoluteSizeSpan(20, true);
            // "3.50km" has length 6, so 0 to 4 covers "3.50" at 20dp and 4 to 6 covers "km" at
            // 15dp.
            ss.setSpan(numberSpan, 0, ss.length() - 2, Spanned.SPAN_INCLUSIVE_INCLUSIVE);
            AbsoluteSizeSpan unitSpan = new AbsoluteSizeSpan(15, true);
            ss.setSpan(unitSpan, ss.length() - 2, ss.length(), Spanned.SPAN_EXCLUSIVE_INCLUSIVE);
            distanceTxt.setText(ss);
        }
    }
}
