/*
 * Shows a paged monthly ranking for one device type, with a header row for the signed-in account's
 * own rank. onCreateView reads the type and deviceType arguments, then onActivityCreated builds
 * the views and starts two background threads. loadMyRank fetches the account's own entry and
 * hands the raw body to the handler. loadRanks picks an endpoint by deviceType, parses one page
 * into Ranks and posts list changes plus a status code to the handler. rankList is handed to the
 * adapter and changed only inside runnables run by the handler. Pull-to-refresh resets currentPage
 * to 1 and repeats both loads, while load-more advances currentPage.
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

public class RankFragment3 extends BaseFragment implements View.OnClickListener {

    View rootView;
    XRefreshView refreshView;
    RecyclerView recyclerView;
    LinearLayoutManager layoutManager;
    private RankSportAdapter adapter;
    /**
     * Comes from the "id" argument and is sent as the type query value in loadMyRank and given to
     * the adapter.
     */
    private int type = 1;
    private String deviceType = "1";
    /**
     * Written by the refresh and load-more callbacks and overwritten by loadRanks from the
     * "currentPage" field of each response, so its value tracks the last page the server reported.
     */
    private int currentPage = 1;
    /**
     * Read from the response "total"; onLoadMore and loadRanks compare it with page numbers, so it
     * acts as the last page number here.
     */
    private int totalCount;
    /**
     * Used only to number rows, so rank positions stay continuous across pages.
     */
    private int pageSize = 10;
    /**
     * The adapter keeps this same list object, so it is cleared and appended in place rather than
     * replaced.
     */
    private List<Ranks> rankList = new ArrayList<>();


    //顶部布局
    private View headerView;

    RelativeLayout headerLayout;
    //我的位置
    TextView rankText;
    //用户名称
    TextView userNameText;

    BorderImageView avatarView;


    TextView mileageText;
    //设置我的信息
    TextView deviceInfoText;

    Typeface typeface;

    /**
     * Built on the loadMyRank worker thread just before its request.
     */
    String requestUrl = "";


    /***handler***/
    Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // Messages can arrive after the fragment is detached; skipping them avoids touching
            // views and getActivity() when no activity is attached.
            if (RankFragment3.this.isAdded()) {
                switch (msg.what) {
                    case 0:
                        refreshView.stopLoadMore();
                        break;
                    case 1:
                        // When a first page arrives, loadRanks posts its addAll runnable before
                        // sending code 1. The queue runs them in order, so the list is already
                        // filled here; an empty list means nothing was added and the refresh
                        // indicator is left as it is.
                        if (rankList.size() == 0)
                            return;
                        adapter.notifyDataSetChanged();
                        refreshView.stopRefresh();
                        break;
                    case 2:
                        adapter.notifyDataSetChanged();
                        refreshView.stopLoadMore();
                        break;
                    case 3:
                        try {
                            JSONObject jsonObject = new JSONObject(msg.obj.toString());
                            // these device types are counted in circles instead of mileage
                            if (deviceType.equals("7") || deviceType.equals("9")
                                    || deviceType.equals("10") || deviceType.equals("11") ||
                                    deviceType.equals("12") || deviceType.equals("13")
                                    || deviceType.equals("14") || deviceType.equals("15")
                                    || deviceType.equals("16") || deviceType.equals("17")) {
                                // sumCircle is shown as it arrives, while sumMileage is formatted
                                // to two decimals first.
                                setDistanceText(jsonObject.optString("sumCircle"), mileageText);
                            } else {
                                setDistanceText(AppUtils.twoDecimalFormat.format(jsonObject.optDouble("sumMileage")), mileageText);
                            }
                            ImageUtils.loadImageForContext(getActivity(), "https://images.example/" + jsonObject.optString("imageUrl"),
                                    avatarView);
                            userNameText.setText(jsonObject.optString("userName"));
                            rankText.setText(jsonObject.optString("myRanking"));
                            // Fields 13 and 14 of the locally stored user row are joined with a
                            // space. The literal text "null" and an empty field 13 both leave the
                            // label untouched.
                            Object[] result = new SportDataDao().getUserRow();
                            if (!result[13].toString().equals("null")) {
                                if (result[13].toString().length() > 0) {
                                    deviceInfoText.setText(result[13].toString() + " " + result[14].toString());
                                }

                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        break;
                    case 5:
                        adapter.notifyDataSetChanged();
                        // Passing false marks loading as finished with no further pages.
                        refreshView.stopLoadMore(false);
                        break;

                }
            }
        }
    };

    private void loadRanks() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                // Each known deviceType maps to its own monthly-rank endpoint. "1" and any
                // unlisted value, such as "4" or "8", fall through to the dynamic bicycle
                // endpoint.
                String url = "";
                if (deviceType.equals("1"))
                    url = ApiUrls.DATA_BASE + "obtainDynamicBicycleMonthRank";
                else if (deviceType.equals("2"))
                    url = ApiUrls.DATA_BASE + "obtainMechanicalTreadmillMonthRank";
                else if (deviceType.equals("3"))
                    url = ApiUrls.DATA_BASE + "obtainRowingMachineMonthRank";
                else if (deviceType.equals("5"))
                    url = ApiUrls.DATA_BASE + "obtainStepperMonthRank";
                else if (deviceType.equals("6"))
                    url = ApiUrls.DATA_BASE + "obtainEllipticalMachineMonthRank";
                else if (deviceType.equals("7"))
                    url = ApiUrls.DATA_BASE + "obtainAbdominalMachineMonthRank";
                else if (deviceType.equals("9"))
                    url = ApiUrls.DATA_BASE + "obtainRopeMonthRank";
                else if (deviceType.equals("10"))
                    url = ApiUrls.DATA_BASE + "obtainHulaMonthRank";
                else if (deviceType.equals("11"))
                    url = ApiUrls.DATA_BASE + "obtainJianfulunMonthRank";
                else if (deviceType.equals("12"))
                    url = ApiUrls.DATA_BASE + "obtainBengchuangMonthRank";
                else if (deviceType.equals("13"))
                    url = ApiUrls.DATA_BASE + "obtainNiuyaopanMonthRank";
                else if (deviceType.equals("14"))
                    url = ApiUrls.DATA_BASE + "obtainShuaizhijiMonthRank";
                else if (deviceType.equals("15"))
                    url = ApiUrls.DATA_BASE + "obtainLashenqiMonthRank";
                else if (deviceType.equals("16"))
                    url = ApiUrls.DATA_BASE + "obtainHuaXuejiMonthRank";
                else if (deviceType.equals("17"))
                    url = ApiUrls.DATA_BASE + "obtainBoxingMonthRank";
                else
                    url = ApiUrls.DATA_BASE + "obtainDynamicBicycleMonthRank";
                try {
                    String backContent = ApiClient.getBody(url);
                    // A missing or empty body only stops the load-more indicator; the list is left
                    // unchanged.
                    if (backContent == null || backContent.length() <= 0) {
                        sendMessage(0);
                        return;
                    }
                    if (backContent != null & backContent.length() > 0) {
                        try {
                            // The body is parsed again for each field; every parse reads the same
                            // string, so the values are consistent.
                            totalCount = new JSONObject(backContent).optInt("total");
                            currentPage = new JSONObject(backContent).optInt("currentPage");
                            // A zero total is treated as no data and ends the load with code 0
                            // before any list change is posted.
                            if (totalCount == 0) {
                                sendMessage(0);
                                return;
                            }
                            if (currentPage == 1) {
                                // The clear is posted instead of run here, so it happens on the
                                // handler's thread and before the addAll posted later for the same
                                // page.
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        if (rankList != null) {
                                            rankList.clear();
                                        }
                                    }
                                });
                            }

                            // getJSONArray throws when "data" is absent; the catch below turns
                            // that into code 0.
                            JSONArray jsonArray = new JSONObject(backContent).getJSONArray("data");
                            if (jsonArray != null && jsonArray.length() > 0) {
                                final List<Ranks> pageRanks = new ArrayList<>();
                                for (int i = 0; i < jsonArray.length(); i++) {
                                    JSONObject object = jsonArray.getJSONObject(i);
                                    // Positions run across pages: on page 3 with pageSize 10, the
                                    // first item (i = 0) gets (3 - 1) * 10 + 1 + 0 = 21.
                                    Ranks rank = new Ranks(object.optString("_id", ""), (currentPage - 1) * pageSize + 1 + i,
                                            object.optString("imageUrl", "")
                                            , object.optString("province", "")
                                            , object.optString("city", "")
                                            , object.optString("nickName", "")
                                            , object.optDouble("sumMileage")
                                            , object.optString("like", "")
                                            , object.optBoolean("isLike", false)
                                            , object.optString("instruction", "")
                                            , object.optInt("sumCircle")
                                    );
                                    pageRanks.add(rank);
                                }
                                // The parsed page is added on the handler's thread, never from
                                // this worker thread.
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        rankList.addAll(pageRanks);
                                    }
                                });
                                // The code is chosen in order. Page 1 always gives 1. Otherwise,
                                // with total 4, page 4 gives 5 (last page) and page 2 gives 2.
                                if (currentPage == 1) {
                                    sendMessage(1);
                                    return;
                                }
                                if (totalCount == currentPage) {
                                    sendMessage(5);
                                    return;
                                }
                                sendMessage(2);

                            } else {
                                sendMessage(0);
                            }

                        } catch (Exception e) {
                            e.printStackTrace();
                            sendMessage(0);
                        }
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                    sendMessage(0);
                }


            }
        }).start();
    }

    private void loadMyRank() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                // Circle-counted device types use the circle ranking URL; all others use the
                // mileage one. Both carry accountId, type and deviceType as query values.
                if (deviceType.equals("7") || deviceType.equals("9")
                        || deviceType.equals("10")
                        || deviceType.equals("11")
                        || deviceType.equals("12")
                        || deviceType.equals("13")
                        || deviceType.equals("14")
                        || deviceType.equals("15")
                        || deviceType.equals("16")
                        || deviceType.equals("17")) {
                    requestUrl = ApiUrls.MY_RANK_CIRCLE_URL + "?accountId="
                            + SettingsStore.getInstance().getAccountId() + "&type=" + type + "&deviceType=" + deviceType;
                } else {
                    requestUrl = ApiUrls.MY_RANK_URL + "?accountId="
                            + SettingsStore.getInstance().getAccountId() + "&type=" + type + "&deviceType=" + deviceType;
                }

                try {
                    String stringUrl = ApiClient.getBody(requestUrl);
                    // Bodies of two characters or fewer, such as "{}", are ignored, so the header
                    // keeps its previous content; failures are only printed.
                    if (stringUrl != null && stringUrl.length() > 2) {
                        if (handler != null)
                            handler.obtainMessage(3, stringUrl).sendToTarget();
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }).start();
    }

    /**
     * Needs rootView from onCreateView and must finish before any handler message arrives, since
     * the handler uses refreshView, adapter and the header views.
     */
    private void initViews() {

        refreshView = (XRefreshView) rootView.findViewById(R.id.refreshView);
        refreshView.setPullLoadEnable(true);
        recyclerView = (RecyclerView) rootView.findViewById(R.id.recyclerView);
        recyclerView.setHasFixedSize(true);
        adapter = new RankSportAdapter(getActivity(), rankList, type, deviceType);
        layoutManager = new LinearLayoutManager(getActivity());
        recyclerView.setLayoutManager(layoutManager);

        // The header comes from the adapter, so its widgets are looked up in headerView, not in
        // rootView.
        headerView = adapter.setHeaderView(R.layout.header_rank_layout2, recyclerView);

        headerLayout = (RelativeLayout) headerView.findViewById(R.id.headerLayout);
        rankText = (TextView) headerView.findViewById(R.id.rankText);
        userNameText = (TextView) headerView.findViewById(R.id.userNameText);
        avatarView = (BorderImageView) headerView.findViewById(R.id.avatarView);
        mileageText = (TextView) headerView.findViewById(R.id.mileageText);
        deviceInfoText = (TextView) headerView.findViewById(R.id.deviceInfoText);

        headerLayout.setOnClickListener(this);
        // The same condensed font is used for the mileage and rank numbers in the header.
        typeface = Typeface.createFromAsset(getActivity().getAssets(),
                "fonts/DINCond-Bold.otf");
        mileageText.setTypeface(typeface);
        rankText.setTypeface(typeface);
        recyclerView.setAdapter(adapter);



        refreshView.setAutoLoadMore(true);
        refreshView.setPinnedTime(1000);
        refreshView.setMoveForHorizontal(true);
        refreshView.setPullLoadEnable(true);
        adapter.setCustomLoadMoreView(new XRefreshViewFooter(getActivity()));
        refreshView.enableReleaseToLoadMore(false);
        refreshView.enableRecyclerViewPullUp(true);
        refreshView.enablePullUpWhenLoadCompleted(true);
        refreshView.setPullRefreshEnable(true);
        // The calls run in order, so false, the last setPullLoadEnable value, is the one left set
        // after the two earlier true calls.
        refreshView.setPullLoadEnable(false);


        refreshView.setXRefreshViewListener(new XRefreshView.SimpleXRefreshListener() {
            @Override
            public void onRefresh(boolean isPullDown) {
                // Restarting at page 1 makes loadRanks clear the list before adding the new page.
                currentPage = 1;
                loadMyRank();
                requestData();
            }

            @Override
            public void onLoadMore(boolean isSilence) {
                // currentPage is advanced before the check. With totalCount 3 and currentPage 3 it
                // becomes 4, 3 >= 4 fails, and code 5 ends loading without a request.
                currentPage += 1;
                if (totalCount >= currentPage) {
                    requestData();
                } else {
                    sendMessage(5);
                }

            }
        });
    }


    /**
     * Gives worker threads one way to post a status code to the handler's thread.
     */
    private void sendMessage(int what) {
        if (handler != null)
            handler.obtainMessage(what).sendToTarget();
    }

    private void requestData() {
        // Without a network, only the refresh indicator is stopped. No message is sent, so a
        // pending load-more indicator is not stopped here.
        if (ApiClient.isNetworkAvailable(getActivity())) {
            loadRanks();
        } else {
            refreshView.stopRefresh();
        }
    }


    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Views are built before both loads start, so their results always find the adapter and
        // header ready.
        initViews();
        currentPage = 1;
        loadMyRank();
        requestData();
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();

    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.rank_my_listview_layout, container, false);
        Bundle bundle = getArguments();
        // With no arguments, type becomes 0 instead of its initial 1 while deviceType keeps "1".
        type = bundle != null ? bundle.getInt("id") : 0;
        deviceType = bundle != null ? bundle.getString("deviceType") : deviceType;
        return rootView;
    }


    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    /**
     * The leading number is drawn at 20sp and the trailing unit at 15sp, with sizes in sp because
     * of the true flag.
     */
    public void setDistanceText(String distance, TextView textView) {
        if (deviceType.equals("7") || deviceType.equals("9")
                || deviceType.equals("10")
                || deviceType.equals("11")
                || deviceType.equals("12")
                || deviceType.equals("13")
                || deviceType.equals("14")
                || deviceType.equals("15")
                || deviceType.equals("16")
                || deviceType.equals("17")) {
            // Circle types treat only the final character as the unit, so the 20sp span covers
            // everything before it.
            SpannableString ss3 = new SpannableString(distance + getString(R.string.circle));
            ss3.setSpan(new AbsoluteSizeSpan(20, true), 0, ss3.length() - 1, Spanned.SPAN_INCLUSIVE_INCLUSIVE);// 设置字体大小 true表示按照sp为单位来设置
            ss3.setSpan(new AbsoluteSizeSpan(15, true), ss3.length() - 1, ss3.length(), Spanned.SPAN_EXCLUSIVE_INCLUSIVE);
            textView.setText(ss3);
        } else {
            // For "12.50km" (length 7), characters 0 to 5 get 20sp and the two-letter "km" at 5 to
            // 7 gets 15sp.
            SpannableString ss3 = new SpannableString(distance + "km");
            ss3.setSpan(new AbsoluteSizeSpan(20, true), 0, ss3.length() - 2, Spanned.SPAN_INCLUSIVE_INCLUSIVE);// 设置字体大小 true表示按照sp为单位来设置
            ss3.setSpan(new AbsoluteSizeSpan(15, true), ss3.length() - 2, ss3.length(), Spanned.SPAN_EXCLUSIVE_INCLUSIVE);

            textView.setText(ss3);
        }

    }
}
