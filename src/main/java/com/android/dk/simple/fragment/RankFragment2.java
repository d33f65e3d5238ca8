/*
 * Shows a paged weekly ranking list for one kind of fitness device, with a header row for the
 * current user's own ranking. After the views are built, two background threads start.
 * loadUserInfo fetches the user's own ranking, and loadRanks fetches one page of ranking rows.
 * Both post their results to the handler, which runs on the thread that built the fragment and is
 * the only code that changes the ranks list the adapter shows. Pull-to-refresh resets to page 1
 * and repeats both requests, while load-more moves to the next page only while that page does not
 * exceed total. Device types 7 and 9 through 17 are counted in circles, and all other types in
 * kilometres.
 */
package com.android.dk.simple.fragment;

import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Spannable;
import android.text.SpannableString;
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

import app.database.SettingsStore;
import app.database.SportDataDao;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import app.net.ApiClient;
import app.net.ApiUrls;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import com.andview.refreshview.XRefreshViewFooter;

import app.util.AppUtils;
import app.util.DebugLog;
import app.util.ImageUtils;

public class RankFragment2 extends BaseFragment implements View.OnClickListener {
    XRefreshView refreshView;
    RecyclerView recyclerView;
    RelativeLayout headerLayout;
    TextView rankingText;
    TextView userNameText;
    TextView mileageText;
    TextView deviceText;
    BorderImageView avatarView;
    private View rootView;
    Typeface typeface;
    /**
     * type comes from the "id" argument and becomes 0 when there are no arguments. total is read
     * from each ranking response and compared with currentPage in onLoadMore, so it acts as the
     * page count.
     */
    private int type = 1, total;
    private String deviceType = "1";
    private RankSportAdapter adapter;
    /**
     * currentPage is written on the main thread by refresh and load-more, and again by the worker
     * thread from the server's reply. pageSize is used only to number the rows.
     */
    private int currentPage = 1, pageSize = 10;
    /**
     * The same list instance is handed to the adapter, so changes made in applyRanks show up after
     * notifyDataSetChanged.
     */
    private List<Ranks> ranks = new ArrayList<>();
    private View headerView;
    LinearLayoutManager layoutManager;
    /**
     * Written only by loadUserInfo; loadRanks keeps its own url field inside its Runnable.
     */
    String url = "";

    /**
     * Message codes: 0 means empty or failed, 1 is the first page, 2 is a middle page, 3 is the
     * user summary, and 5 is the last page.
     */
    Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // Worker threads can finish after the fragment has been detached, and touching views
            // or getActivity() at that point would fail.
            if (!isAdded()) {
                return;
            }
            switch (msg.what) {
                case 0:
                    // An arg1 of 1 means a page-1 request came back with nothing, so the old rows
                    // are dropped. Failures sent with arg1 0 keep the list as it was.
                    if (msg.arg1 == 1) {
                        ranks.clear();
                        adapter.notifyDataSetChanged();
                    }
                    refreshView.stopLoadMore();
                    break;
                case 1:
                    applyRanks(msg);
                    // If no rows arrived, the adapter and the refresh state are left as they are.
                    if (ranks.size() == 0) {
                        return;
                    }
                    adapter.notifyDataSetChanged();
                    refreshView.stopRefresh();
                    break;
                case 2:
                    applyRanks(msg);
                    adapter.notifyDataSetChanged();
                    refreshView.stopLoadMore();
                    break;
                case 3:
                    try {
                        // msg.obj here is the raw response body posted by loadUserInfo.
                        JSONObject dataObject = new JSONObject(msg.obj.toString());
                        // Circle-counted devices show sumCircle, and all others show sumMileage
                        // formatted by AppUtils.twoDecimalFormat.
                        if (deviceType.equals("7") || deviceType.equals("9") || deviceType.equals("10") ||
                                deviceType.equals("11") || deviceType.equals("12") || deviceType.equals("13") ||
                                deviceType.equals("14") || deviceType.equals("15")|| deviceType.equals("16") ||
                                deviceType.equals("17")) {
                            setDistanceText(dataObject.optString("sumCircle"), mileageText);
                        } else {
                            setDistanceText(AppUtils.twoDecimalFormat.format(dataObject.optDouble("sumMileage")), mileageText);
                        }
                        // The response's imageUrl is a path that is appended to a fixed image
                        // host.
                        ImageUtils.loadImageForActivity(getActivity(), "https://images.fitness.example/" + dataObject.optString("imageUrl"), avatarView);
                        userNameText.setText(dataObject.optString("userName"));
                        rankingText.setText(dataObject.optString("myRanking"));
                        SportDataDao dao = new SportDataDao();
                        // The stored user row is read by index. Columns 13 and 14 are joined with
                        // a space for the device label. The label is left unchanged when column 13
                        // is empty or is the text "null".
                        Object[] userObject = dao.getUserRow();
                        if (!userObject[13].toString().equals("null") && userObject[13].toString().length() > 0) {
                            String deviceText_s = userObject[13].toString() + " " + userObject[14].toString();
                            deviceText.setText(deviceText_s);
                        }

                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    break;
                case 5:
                    applyRanks(msg);
                    adapter.notifyDataSetChanged();

                    // Reached when the last page arrives, or when onLoadMore runs past total and
                    // sends 5 with no rows.
                    refreshView.stopLoadMore(false);
                    break;

            }
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_rank_item_select_me, container, false);
        final Bundle bundle = getArguments();
        this.type = bundle != null ? bundle.getInt("id") : 0;
        // When there are no arguments, the default "1" stays, which selects the bicycle ranking.
        deviceType = bundle != null ? bundle.getString("deviceType") : deviceType;
        return rootView;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Must run before the loads, because the handler's cases use the adapter, refreshView and
        // the header views that this call creates.
        initViews();
        currentPage = 1;
        loadUserInfo();
        refreshData();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    private void initViews() {
        refreshView = rootView.findViewById(R.id.rank_refresh_view);
        // Pull loading is switched several times in this method; the final
        // setPullLoadEnable(false) further down is the setting that remains.
        refreshView.setPullLoadEnable(true);
        recyclerView = rootView.findViewById(R.id.rank_recycler_view);
        recyclerView.setHasFixedSize(true);
        // The adapter also receives type and deviceType, so both must be set (onCreateView) before
        // this call.
        adapter = new RankSportAdapter(getActivity(), ranks, type, deviceType);
        layoutManager = new LinearLayoutManager(getActivity());
        recyclerView.setLayoutManager(layoutManager);
        // The adapter inflates the header, and message 3 later fills in the user's rank, name,
        // avatar, distance and device.
        headerView = adapter.setHeaderView(R.layout.e_rank_fragment_header_item_select_me, recyclerView);
        headerLayout = headerView.findViewById(R.id.fragment_rank_item_root_layout);
        rankingText = headerView.findViewById(R.id.id_select_me_rank);
        userNameText = headerView.findViewById(R.id.id_select_me_top_name);
        avatarView = headerView.findViewById(R.id.id_select_me_top_head);
        mileageText = headerView.findViewById(R.id.id_select_me_top_mileage);
        deviceText = headerView.findViewById(R.id.id_select_me_device);
        headerLayout.setOnClickListener(this);
        // getActivity() is non-null here because initViews is only called from onActivityCreated.
        typeface = Typeface.createFromAsset(getActivity().getAssets(), "fonts/DINCond-Bold.otf");
        mileageText.setTypeface(typeface);
        rankingText.setTypeface(typeface);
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
        refreshView.setPullLoadEnable(false);
        refreshView.setXRefreshViewListener(new XRefreshView.SimpleXRefreshListener() {
            @Override
            public void onRefresh(boolean isPullDown) {
                // Page 1 makes the response handling clear the list, so a refresh replaces the
                // rows instead of appending.
                currentPage = 1;
                loadUserInfo();
                refreshData();
            }

            @Override
            public void onLoadMore(boolean isSilence) {
                // The page is incremented before the check. With total 3 and currentPage 3, it
                // becomes 4, which is greater than 3, so message 5 is sent without rows. Only the
                // load-more state then changes, and currentPage stays at 4 until the next refresh.
                currentPage++;
                if (total >= currentPage) {
                    refreshData();
                } else {
                    sendMessage(5);
                }
            }
        });

    }

    /**
     * Sends no obj and an arg1 of 0, so case 0 stops loading but never clears the list.
     */
    private void sendMessage(int id) {
        if (handler != null) {
            handler.obtainMessage(id).sendToTarget();
        }
    }

    @SuppressWarnings("unchecked")
    private void applyRanks(Message msg) {
        // The type check lets message 5 arrive without a row list; in that case nothing is added.
        if (msg.obj instanceof List) {
            if (msg.arg1 == 1) {
                ranks.clear();
            }
            ranks.addAll((List<Ranks>) msg.obj);
        }
    }

    private void refreshData() {
        // When offline, only the refresh indicator is stopped and no request is made.
        if (ApiClient.isNetworkAvailable(getActivity())) {
            loadRanks();
        } else {
            refreshView.stopRefresh();
        }
    }

    @Override
    public void onClick(View v) {
        // The header is registered as a click target, but the view id is not used here.
        v.getId();
    }

    /**
     * 给TextView中的文字加样式
     */
    public void setDistanceText(String text, TextView textView) {
        // The last characters of the text get 15dp and the rest gets 20dp. In the circle branch
        // only the final character is the unit, so circles_num is treated as one character long.
        // Example with km: "12.50km" has length 7, so indices 0–5 are 20dp and 5–7 are 15dp.
        if (deviceType.equals("7") || deviceType.equals("9") ||
                deviceType.equals("10") ||
                deviceType.equals("11") || deviceType.equals("12") || deviceType.equals("13") ||
                deviceType.equals("14") || deviceType.equals("15")|| deviceType.equals("16") ||
                deviceType.equals("17")) {
            SpannableString ss = new SpannableString(text + getString(R.string.circles_num));
            AbsoluteSizeSpan ndistanceSizeSpan = new AbsoluteSizeSpan(20, true);
            ss.setSpan(ndistanceSizeSpan, 0, ss.length() - 1, Spannable.SPAN_INCLUSIVE_INCLUSIVE);
            AbsoluteSizeSpan udistanceSizeSpan = new AbsoluteSizeSpan(15, true);
            ss.setSpan(udistanceSizeSpan, ss.length() - 1, ss.length(), Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
            textView.setText(ss);
        } else {
            SpannableString ss = new SpannableString(text + "km");
            AbsoluteSizeSpan ndistanceSizeSpan = new AbsoluteSizeSpan(20, true);
            ss.setSpan(ndistanceSizeSpan, 0, ss.length() - 2, Spannable.SPAN_INCLUSIVE_INCLUSIVE);
            AbsoluteSizeSpan udistanceSizeSpan = new AbsoluteSizeSpan(15, true);
            ss.setSpan(udistanceSizeSpan, ss.length() - 2, ss.length(), Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
            textView.setText(ss);
        }
    }

    private void loadRanks() {
        new Thread(new Runnable() {
            String url;

            @Override
            public void run() {
                // The endpoint is chosen by deviceType alone, and any unlisted type falls back to
                // the bicycle ranking. The page number is not part of the URL.
                if (deviceType.equals("1")) {
                    url = ApiUrls.DATA_BASE + "obtainDynamicBicycleWeekRank";
                } else if (deviceType.equals("2")) {
                    url = ApiUrls.DATA_BASE + "obtainMechanicalTreadmillWeekRank";
                } else if (deviceType.equals("3")) {
                    url = ApiUrls.DATA_BASE + "obtainRowingMachineWeekRank";
                } else if (deviceType.equals("5")) {
                    url = ApiUrls.DATA_BASE + "obtainStepperWeekRank";
                } else if (deviceType.equals("6")) {
                    url = ApiUrls.DATA_BASE + "obtainEllipticalMachineWeekRank";
                } else if (deviceType.equals("7")) {
                    url = ApiUrls.DATA_BASE + "obtainAbdominalMachineWeekRank";
                } else if (deviceType.equals("9")) {
                    url = ApiUrls.DATA_BASE + "obtainRopeWeekRank";
                } else if (deviceType.equals("10")) {
                    url = ApiUrls.DATA_BASE + "obtainHulaWeekRank";
                } else if (deviceType.equals("11")) {
                    url = ApiUrls.DATA_BASE + "obtainJianfulunWeekRank";
                } else if (deviceType.equals("12")) {
                    url = ApiUrls.DATA_BASE + "obtainBengchuangWeekRank";
                } else if (deviceType.equals("13")) {
                    url = ApiUrls.DATA_BASE + "obtainNiuyaopanWeekRank";
                } else if (deviceType.equals("14")) {
                    url = ApiUrls.DATA_BASE + "obtainShuaizhijiWeekRank";
                } else if (deviceType.equals("15")) {
                    url = ApiUrls.DATA_BASE + "obtainLashenqiWeekRank";
                } else if (deviceType.equals("16")) {
                    url = ApiUrls.DATA_BASE + "obtainHuaXuejiWeekRank";
                } else if (deviceType.equals("17")) {
                    url = ApiUrls.DATA_BASE + "obtainBoxingWeekRank";
                } else {
                    url = ApiUrls.DATA_BASE + "obtainDynamicBicycleWeekRank";
                }
                try {
                    // The requested page is saved before the response overwrites currentPage, so
                    // an empty reply to a refresh can still clear the list.
                    int requestedPage = currentPage;
                    String body = ApiClient.getBody(url);
                    DebugLog.log("url:" + "url:url:mymymymy" + "    type: " + type + "  devicetype:" + deviceType + "   " + body);
                    if (body == null) {
                        sendMessage(0);
                        return;
                    }
                    if (body.length() <= 0) {
                        sendMessage(0);
                        return;
                    }
                    // total and currentPage now come from the server's reply, and the server's
                    // page number decides both clearing and rank numbering.
                    total = new JSONObject(body).optInt("total");
                    currentPage = new JSONObject(body).optInt("currentPage");
                    // A total of 0 means there is no ranking. The list is cleared only if page 1
                    // was asked for.
                    if (total == 0) {
                        handler.obtainMessage(0, requestedPage == 1 ? 1 : 0, 0).sendToTarget();
                        return;
                    }
                    // Only page 1 clears the list, so a refresh replaces the rows and any later
                    // page appends to them. Rows are collected here and put in the list on the
                    // main thread.
                    List<Ranks> pageRanks = new ArrayList<>();
                    int clear = currentPage == 1 ? 1 : 0;
                    JSONArray array = new JSONObject(body).getJSONArray("data");
                    if (array != null && array.length() > 0) {
                        for (int i = 0; i < array.length(); i++) {
                            JSONObject object = array.getJSONObject(i);
                            // The rank number is its position across pages: (currentPage - 1) *
                            // pageSize + 1 + i. For example, page 3 with i = 0 gives (3 - 1) * 10
                            // + 1 = 21.
                            Ranks rankBean = new Ranks(object.optString("_id", ""), (currentPage - 1) * pageSize + 1 + i, object.optString("imageUrl", ""), object.optString("province", ""),
                                    object.optString("city", ""), object.optString("nickName", ""), object.optDouble("sumMileage"), object.optString("like", ""),
                                    object.optBoolean("isLike", false), object.optString("instruction", ""),object.optInt("sumCircle"));
                            pageRanks.add(rankBean);
                        }
                        // Page 1 replaces the rows, a page equal to total is reported as the last
                        // page (5), and any other page is appended as a middle page (2).
                        if (currentPage == 1) {
                            handler.obtainMessage(1, clear, 0, pageRanks).sendToTarget();
                        } else {
                            if (total == currentPage) {
                                handler.obtainMessage(5, clear, 0, pageRanks).sendToTarget();
                            } else {
                                handler.obtainMessage(2, clear, 0, pageRanks).sendToTarget();
                            }
                        }

                    } else {
                        // A reply with a total but an empty or missing data array is treated like
                        // an empty page.
                        handler.obtainMessage(0, requestedPage == 1 ? 1 : 0, 0).sendToTarget();
                    }
                } catch (IOException ex) {
                    ex.printStackTrace();
                    sendMessage(0);
                } catch (Exception e) {
                    e.printStackTrace();
                    sendMessage(0);
                }

            }
        }).start();
    }

    private void loadUserInfo() {
        new Thread(new Runnable() {

            @Override
            public void run() {
                // Circle-counted device types use the circle ranking URL, and all others use the
                // mileage ranking URL. Both pass the account id, type and deviceType.
                if (deviceType.equals("7") || deviceType.equals("9") || deviceType.equals("10") ||
                        deviceType.equals("11") || deviceType.equals("12") || deviceType.equals("13") ||
                        deviceType.equals("14") || deviceType.equals("15")|| deviceType.equals("16") ||
                        deviceType.equals("17")) {
                    url = ApiUrls.MY_RANK_CIRCLE_URL + "?accountId=" + SettingsStore.getInstance().getAccountId() + "&type=" + type+"&deviceType="+deviceType;
                } else {
                    url = ApiUrls.MY_RANK_URL + "?accountId=" + SettingsStore.getInstance().getAccountId() + "&type=" + type+"&deviceType="+deviceType;
                }
                try {
                    String body = ApiClient.getBody(url);
                    if (body == null) {
                        return;
                    }
                    // A body of two characters or fewer is skipped, such as an empty object or
                    // array, and the header keeps its old values.
                    if (body.length() <= 2) {
                        return;
                    }
                    if (handler != null) {
                        handler.obtainMessage(3, body).sendToTarget();
                    }
                } catch (IOException ex) {
                    ex.printStackTrace();

                }

            }
        }).start();
    }

}
