/*
 * Shows the user's profile page: nickname, avatar, intro, total mileage, duration and calories,
 * and fans, follows and posts counts. It also routes taps to other screens or to web pages.
 * onCreateView inflates and caches the root view. onActivityCreated then wires the views,
 * pull-to-refresh and the fading title bar, and starts three background requests. Each request
 * runs on its own thread and posts a message code to messageHandler, which is where the results
 * are written into views. The same requests run again on pull-down or on the refresh icon, and
 * onResume reloads the nickname, avatar and intro from local stores.
 */
package com.android.dk.simple.fragment;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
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
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.bumptech.glide.load.engine.DiskCacheStrategy;

import com.android.dk.simple.R;
import com.android.dk.simple.activity.Avtar3DActivity;
import com.android.dk.simple.activity.BicycleHistoryActivity;
import com.android.dk.simple.activity.DeviceManagerActivity;
import com.android.dk.simple.activity.HelpPageActivity;
import com.android.dk.simple.activity.GuideActivity;
import com.android.dk.simple.activity.HelpPageActivity;
import com.android.dk.simple.activity.LiveActivity;
import com.android.dk.simple.activity.MainActivity;
import com.android.dk.simple.activity.MallActivity;
import com.android.dk.simple.activity.SettingActivity;
import com.android.dk.simple.activity.UserInfoActivity;
import com.android.dk.simple.views.BorderImageView;
import com.android.dk.simple.views.GradationScrollView;
import com.andview.refreshview.XRefreshView;
import com.bumptech.glide.Glide;

import app.database.SettingsStore;
import app.database.SportDataDao;

import java.io.IOException;

import app.net.ApiUrls;
import app.net.ApiClient;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.util.ImageUtils;
import app.util.DebugLog;
import app.util.AppUtils;

/**
 * The fragment is its own click listener: every tappable view registered in initViews is
 * dispatched through onClick by view id.
 */
@SuppressLint("NewApi")
public class MineFragment extends BaseFragment implements View.OnClickListener {
    /**
     * Value of the "code" field that counts as success in the home-page and unread-notice replies;
     * a reply with any other code sends no message.
     */
    private final int SUCCEED = 200;
    private View rootView;
    private TextView nicknameView, instructionView, mileageView, durationView, calorieView;
    BorderImageView avatarView;
    /**
     * Local sport-data store, created in initViews and read by refreshUserInfo for the avatar path
     * and intro, so initViews has to run before refreshUserInfo.
     */
    SportDataDao jsonParams;
    /**
     * Message codes sent by the worker threads and switched on in handleMessage, so each must stay
     * distinct.
     */
    private final int LOAD_STATISTICS_DATA_FINISHED = 0;
    private final int LOAD_HOMEPAGE_INFO_FINISHED = 1;
    private final int NO_NEW_MESSAGE = 2;
    private final int HAVE_NEW_MESSAGE = 3;
    ImageView headerImage;
    GradationScrollView scrollView;
    ImageView bannerView, messageIcon;
    TextView titleView, followsView, fansView, postsView;
    /**
     * Scroll distance in pixels over which the title bar fades from transparent to opaque. It is
     * set first in initRefreshView and set again, after layout, to half the header image height.
     */
    private int scrollThreshold;
    XRefreshView refreshView;
    private Fragment selfFragment;
    /**
     * Hosting activity, captured in onCreateView; the handler and click paths use it for resources
     * and intents, so they depend on onCreateView having run.
     */
    private Context context;
    /**
     * Image loaded into the banner by Glide in initViews; the bundled banner drawable stands in
     * until it arrives.
     */
    String bannerUrl = "http://smart.fitbrand.example/png/mallbanner.png";

    /**
     * Fetches account totals on a worker thread and hands the raw reply string to the handler as
     * LOAD_STATISTICS_DATA_FINISHED. On an I/O failure, or with no network, it posts the same code
     * with no payload. The handler then stops the refresh spinner without touching the numbers.
     */
    private void loadStatistics() {
        if (ApiClient.isNetworkAvailable(getActivity())) {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    // Query is the statistics base URL plus the local account id; the other two
                    // requests use the third-party account id instead.
                    String stringParams = ApiUrls.MY_TOTAL_DATA_URL + "?accountId="
                            + SettingsStore.getInstance().getAccountId();
                    try {
                        String resultStr = ApiClient.getBody(stringParams);
                        // A reply of two characters or fewer, such as an empty body or "{}",
                        // counts as no data and sends no message.
                        if (resultStr != null && resultStr.length() > 2) {
                            if (messageHandler != null) {
                                messageHandler.obtainMessage(LOAD_STATISTICS_DATA_FINISHED, resultStr).sendToTarget();
                            }
                        }
                    } catch (IOException e) {
                        e.printStackTrace();
                        if (messageHandler != null) {
                            messageHandler.obtainMessage(LOAD_STATISTICS_DATA_FINISHED).sendToTarget();
                        }
                    }
                }

            }).start();
        } else {
            // With no network the code is posted from the calling thread. This lets a
            // pull-to-refresh started offline still end its spinner.
            AppUtils.showToastThrottled(getResources().getString(R.string.network_unavailable));
            messageHandler.obtainMessage(LOAD_STATISTICS_DATA_FINISHED).sendToTarget();
        }

    }

    /**
     * Fetches the fans, follows and posts counts, passing the third-party account id as both
     * viewer and viewee. A message is sent only when the reply's code equals SUCCEED, and its
     * payload is the "data" field as a string. Failures and the offline case send nothing, so the
     * counts keep their previous values.
     */
    private void loadHomePageInfo() {
        if (ApiClient.isNetworkAvailable(getActivity())) {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    String stringParams = "https://apis.fitbrand.example/wx/boat/obtainHomePageTopInfo?accountId="
                            + SettingsStore.getInstance().getThirdAccountID() + "&vieweeId="
                            + SettingsStore.getInstance().getThirdAccountID();
                    DebugLog.log(stringParams + "  1111   bbbbbbbbbbbb    ");
                    try {
                        String resultStr = ApiClient.getBody(stringParams);
                        DebugLog.log(stringParams + "  bbbbbbbbbbbb    " + resultStr);
                        if (resultStr != null && resultStr.length() > 2) {
                            // The reply is parsed here only to read "code"; it is parsed again
                            // below to pull out "data".
                            JSONObject jsonObject = new JSONObject(resultStr);
                            int code = jsonObject.optInt("code");
                            if (code == SUCCEED) {
                                if (messageHandler != null) {
                                    messageHandler
                                            .obtainMessage(LOAD_HOMEPAGE_INFO_FINISHED,
                                                    new JSONObject(resultStr).optString("data"))
                                            .sendToTarget();
                                }
                            }
                        }
                    } catch (IOException | JSONException e) {
                        e.printStackTrace();
                    }
                }

            }).start();
        }

    }

    /**
     * Asks for unread notices and turns "data" into a JSON array. An empty array sends
     * NO_NEW_MESSAGE, for example data "[]" with length 0. Any element sends HAVE_NEW_MESSAGE. If
     * data does not parse as an array, JSONException is caught and nothing is sent, so the icon
     * keeps its state.
     */
    private void checkUnreadNotice() {
        if (ApiClient.isNetworkAvailable(getActivity())) {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    String stringParams = "https://apis.fitbrand.example/wx/boat/obtainUnreadNotice?accountId="
                            + SettingsStore.getInstance().getThirdAccountID();
                    try {
                        String resultStr = ApiClient.getBody(stringParams);
                        if (resultStr != null && resultStr.length() > 2) {
                            JSONObject jsonObject = new JSONObject(resultStr);
                            int code = jsonObject.optInt("code");
                            if (code == SUCCEED) {
                                JSONArray array = new JSONArray(new JSONObject(resultStr).optString("data"));
                                if (messageHandler != null) {
                                    if (array.length() == 0) {
                                        messageHandler
                                                .obtainMessage(NO_NEW_MESSAGE).sendToTarget();
                                    } else
                                        messageHandler
                                                .obtainMessage(HAVE_NEW_MESSAGE).sendToTarget();
                                }
                            }
                        }
                    } catch (IOException | JSONException e) {
                        e.printStackTrace();
                    }
                }

            }).start();
        }

    }

    /**
     * Built with the no-argument Handler constructor, so it binds to the Looper of the thread that
     * constructs the fragment. handleMessage, and every view write below, runs on that thread
     * rather than on the worker threads.
     */
    Handler messageHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case LOAD_STATISTICS_DATA_FINISHED:
                    JSONObject jsonObject;
                    try {
                        // A null payload comes from the failure and offline paths of
                        // loadStatistics; the stats then keep their last shown values.
                        if (msg.obj != null) {
                            jsonObject = new JSONObject(msg.obj.toString());
                            // optDouble yields NaN for a missing key, and that value is passed to
                            // the formatter as is.
                            setMileage(AppUtils.twoDecimalFormat.format(jsonObject.optDouble("totalMileage")));
                            setCalorie(AppUtils.wholeNumberFormat.format(jsonObject.optDouble("totalCalorie")));
                            // Duration is divided by 60 and truncated toward zero: 3725 gives
                            // 62.08, shown as "62".
                            setDuration("" + (int) (jsonObject.optDouble("totalDuration") / 60.0));
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    // Both load results end the pull-to-refresh and reset the title to light grey,
                    // replacing the darker grey that onHeaderMove sets while pulling.
                    refreshView.stopRefresh();
                    titleView.setTextColor(context.getResources().getColor(R.color.grey_F6F6F6));
                    break;
                case LOAD_HOMEPAGE_INFO_FINISHED:
                    try {
                        // loadHomePageInfo sends this code only with the data string attached, so
                        // the payload is set on this path.
                        jsonObject = new JSONObject(msg.obj.toString());
                        setFans(jsonObject.optString("fans"));
                        setFollows(jsonObject.optString("follows"));
                        setPosts(jsonObject.optString("posts"));
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    refreshView.stopRefresh();
                    titleView.setTextColor(context.getResources().getColor(R.color.grey_F6F6F6));
                    break;
                // The two notice codes only swap the message icon between plain and red dot;
                // tapping the icon resets it to plain.
                case NO_NEW_MESSAGE:
                    messageIcon.setImageDrawable(context.getResources().getDrawable(R.drawable.message_icon));
                    break;
                case HAVE_NEW_MESSAGE:
                    messageIcon.setImageDrawable(context.getResources().getDrawable(R.drawable.red_point_icon));
                    break;
            }
        }
    };

    /**
     * Waits for a global layout pass so the header image has a real height, then derives
     * scrollThreshold from it and installs the title-bar scroll listener. At the top, the bar is
     * transparent with white text and a transparent status bar. Within the threshold, the
     * background alpha rises linearly while the text fades. Past it, the bar is solid white with
     * dark text and a grey status bar.
     */
    private void initScrollListener() {
        headerImage.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                titleView.getViewTreeObserver().removeGlobalOnLayoutListener(this); // 只执行一次
                // Half the header height, so a 600 px header gives 300; this replaces the
                // provisional value from initRefreshView.
                scrollThreshold = headerImage.getHeight() / 2;
                scrollView.setScrollViewListener(new GradationScrollView.OnScrollChangedListener() {
                    @Override
                    public void onScrollChanged2(GradationScrollView scrollView, int x, int y, int oldx, int oldy) {
                        if (y <= 0) { // 滚动到头部的时候
                            titleView.setBackgroundColor(Color.argb(0, 255, 255, 255));
                            titleView.setTextColor(Color.argb(255, 255, 255, 255));
                            ((MainActivity) getActivity()).changeStatusBarColor(R.color.transparent);

                        } else if (y > 0 && y <= scrollThreshold) { //滚动的过程中的渐变； 假设当前高度为阈值的一半，则alpha=255 * 1/2;
                            // With threshold 300 and y 150, scale is 0.5 and alpha is 127.5. The
                            // text alpha becomes 255 - 127 = 128 and the background alpha 127.
                            float scale = (float) y / scrollThreshold;
                            float alpha = (255 * scale);
                            // Text fades out as the white background fades in, so the title
                            // remains readable across the range.
                            titleView.setTextColor(Color.argb(255 - (int) alpha, 74, 74, 74));
                            titleView.setBackgroundColor(Color.argb((int) alpha, 255, 255, 255));

                        } else { // 大于阈值的时候效果
                            titleView.setBackgroundColor(Color.argb(255, 255, 255, 255));
                            titleView.setTextColor(getActivity().getResources().getColor(R.color.black_4a4a4a));
                            ((MainActivity) getActivity()).changeStatusBarColor(R.color.grey_F6F6F6);
                        }
                    }
                });
            }
        });

    }

    /**
     * Looks up every view through getView(), so it needs the root returned by onCreateView. It
     * registers the fragment as click listener on each tappable view and creates jsonParams. It
     * applies the bundled condensed font to the six number fields and seeds them with zeros, so
     * the page shows units before any data arrives.
     */
    private void initViews() {
        titleView = (TextView) getView().findViewById(R.id.title_view);
        headerImage = (ImageView) getView().findViewById(R.id.header_image);
        scrollView = (GradationScrollView) getView().findViewById(R.id.scroll_view);
        messageIcon = (ImageView) getView().findViewById(R.id.message_icon);
        messageIcon.setOnClickListener(this);

        bannerView = (ImageView) getView().findViewById(R.id.banner_view);
        // Glide centre-crops the banner and uses automatic disk caching.
        Glide.with(getActivity()).load(bannerUrl).centerCrop().placeholder(R.drawable.banner).diskCacheStrategy(DiskCacheStrategy.AUTOMATIC).into(bannerView);
        bannerView.setOnClickListener(this);

        instructionView = (TextView) getView().findViewById(R.id.instruction_text);
        mileageView = (TextView) getView().findViewById(R.id.mileage_view);
        durationView = (TextView) getView().findViewById(R.id.duration_view);
        calorieView = (TextView) getView().findViewById(R.id.calorie_view);

        nicknameView = (TextView) getView().findViewById(R.id.nickname_view);
        nicknameView.setText(SettingsStore.getInstance().getNickname());
        getView().findViewById(R.id.ranking_text).setOnClickListener(this);
        getView().findViewById(R.id.message_view).setOnClickListener(this);
        getView().findViewById(R.id.setting_view).setOnClickListener(this);
        getView().findViewById(R.id.tv_central).setOnClickListener(this);
        getView().findViewById(R.id.order_text).setOnClickListener(this);
        getView().findViewById(R.id.url_text).setOnClickListener(this);
        getView().findViewById(R.id.help_view).setOnClickListener(this);
        getView().findViewById(R.id.device_text).setOnClickListener(this);
        getView().findViewById(R.id.mall_text).setOnClickListener(this);
        getView().findViewById(R.id.about_view).setOnClickListener(this);

        avatarView = (BorderImageView) getView().findViewById(R.id.custom_user_avatar);
        avatarView.setOnClickListener(this);
        jsonParams = new SportDataDao();
        // The asset path must match a font file bundled with the app for createFromAsset to
        // succeed.
        Typeface typeface = Typeface.createFromAsset(getActivity().getAssets(), "fonts/DINCond-Bold.otf");

        TextView voucher = (TextView) getView().findViewById(R.id.voucher_view);
        voucher.setOnClickListener(this);
        LinearLayout layout = (LinearLayout) getView().findViewById(R.id.ll_member1);
        layout.setOnClickListener(this);
        LinearLayout layout2 = (LinearLayout) getView().findViewById(R.id.ll_member2);
        layout2.setOnClickListener(this);
        LinearLayout layout3 = (LinearLayout) getView().findViewById(R.id.ll_dynamic);
        layout3.setOnClickListener(this);

        followsView = (TextView) getView().findViewById(R.id.follows_view);
        fansView = (TextView) getView().findViewById(R.id.fans_view);
        postsView = (TextView) getView().findViewById(R.id.posts_view);
        getView().findViewById(R.id.tv_member3).setOnClickListener(this);

        getView().findViewById(R.id.icon_refresh).setOnClickListener(this);

        durationView.setTypeface(typeface);
        calorieView.setTypeface(typeface);
        mileageView.setTypeface(typeface);
        fansView.setTypeface(typeface);
        followsView.setTypeface(typeface);
        postsView.setTypeface(typeface);
        // Seeding through the setters gives the placeholder zeros the same unit suffix and sizes
        // as later updates, for example "0.00km".
        setDuration("0");
        setMileage("0.00");
        setCalorie("0");
        setFans("0");
        setPosts("0");
        setFollows("0");
    }

    /**
     * Configures XRefreshView for pull-down refresh only, with load-more turned off, and ties a
     * refresh to the three requests. It reads headerImage, so it must run after initViews.
     */
    private void initRefreshView() {
        refreshView = (XRefreshView) getView().findViewById(R.id.refresh_view);
        refreshView.setPullLoadEnable(false);
        refreshView.setAutoLoadMore(false);
        refreshView.setPinnedTime(1000);
        refreshView.setPinnedContent(false);
        refreshView.setMoveForHorizontal(true);
        refreshView.enableReleaseToLoadMore(false);
        refreshView.enableRecyclerViewPullUp(true);
        refreshView.enablePullUpWhenLoadCompleted(true);
        refreshView.setPullRefreshEnable(true);
        headerImage.getViewTreeObserver();
        // Provisional threshold of three quarters of the header height at this moment; the layout
        // callback in initScrollListener overwrites it.
        scrollThreshold = (headerImage.getHeight() / 4) * 3;
        refreshView.setXRefreshViewListener(new XRefreshView.SimpleXRefreshListener() {
            @Override
            public void onRefresh(boolean isPullDown) {
                // The three requests run on separate threads. The spinner is stopped by whichever
                // statistics or home-page message the handler processes first.
                loadStatistics();
                loadHomePageInfo();
                checkUnreadNotice();
            }

            @Override
            public void onHeaderMove(double pullFraction, int moveY) {
                super.onHeaderMove(pullFraction, moveY);
                // Any nonzero pull offset dims the title to a mid grey; returning to rest restores
                // the light grey.
                if (moveY != 0) {
                    titleView.setTextColor(getResources().getColor(R.color.grey_C4C4C4));
                } else {
                    titleView.setTextColor(getResources().getColor(R.color.grey_F6F6F6));
                }

            }

            @Override
            public void onLoadMore(boolean isSilence) {
            }
        });

    }

    /**
     * Reads the nickname from SettingsStore and the avatar path and intro from jsonParams; the
     * avatar URL is the CDN base plus the stored path. It runs from onResume, so it repeats each
     * time the fragment comes back to the foreground.
     */
    public void refreshUserInfo() {
        nicknameView.setText(SettingsStore.getInstance().getNickname());
        ImageUtils.loadImageForActivity(getActivity(), "https://cdn.fitbrand.example/" + jsonParams.getUserField("imageUrl"),
                avatarView);
        String instructionStr = jsonParams.getUserField("instruction");
        // An empty intro or the literal text "null" leaves the intro view showing whatever it had
        // before.
        if (!"".equals(instructionStr) && !"null".equals(instructionStr)) {
            instructionView.setText(instructionStr);
        }
    }

    /**
     * Appends "km" and sizes the number at 25 and the unit at 15, in dip because the second span
     * argument is true. For "12.34" the text is "12.34km" with length 7: characters 0–5 get 25 and
     * 5–7 get 15.
     */
    public void setMileage(String string) {
        SpannableString spannableString = new SpannableString(string + "km");
        spannableString.setSpan(new AbsoluteSizeSpan(25, true), 0, spannableString.length() - 2,
                Spannable.SPAN_INCLUSIVE_INCLUSIVE);
        spannableString.setSpan(new AbsoluteSizeSpan(15, true), spannableString.length() - 2, spannableString.length(),
                Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
        mileageView.setText(spannableString);
    }

    /**
     * Same scheme with a three-letter unit: "62" becomes "62min" with length 5, so 0–2 get 25 and
     * 2–5 get 15.
     */
    public void setDuration(String string) {
        SpannableString spannableString = new SpannableString(string + "min");
        spannableString.setSpan(new AbsoluteSizeSpan(25, true), 0, spannableString.length() - 3,
                Spannable.SPAN_INCLUSIVE_INCLUSIVE);
        spannableString.setSpan(new AbsoluteSizeSpan(15, true), spannableString.length() - 3, spannableString.length(),
                Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
        durationView.setText(spannableString);
    }

    /**
     * Counts have no unit, so the whole string gets size 25; the same holds for setFollows and
     * setPosts below.
     */
    public void setFans(String string) {
        SpannableString spannableString = new SpannableString(string);
        spannableString.setSpan(new AbsoluteSizeSpan(25, true), 0, spannableString.length(),
                Spannable.SPAN_INCLUSIVE_INCLUSIVE);
        fansView.setText(spannableString);
    }

    public void setFollows(String string) {
        SpannableString spannableString = new SpannableString(string);
        spannableString.setSpan(new AbsoluteSizeSpan(25, true), 0, spannableString.length(),
                Spannable.SPAN_INCLUSIVE_INCLUSIVE);
        followsView.setText(spannableString);
    }

    public void setPosts(String string) {
        SpannableString spannableString = new SpannableString(string);
        spannableString.setSpan(new AbsoluteSizeSpan(25, true), 0, spannableString.length(),
                Spannable.SPAN_INCLUSIVE_INCLUSIVE);
        postsView.setText(spannableString);
    }

    /**
     * Four-letter unit: "350" becomes "350kcal" with length 7, so 0–3 get 25 and 3–7 get 15.
     */
    public void setCalorie(String string) {
        SpannableString spannableString = new SpannableString(string + "kcal");
        spannableString.setSpan(new AbsoluteSizeSpan(25, true), 0, spannableString.length() - 4,
                Spannable.SPAN_INCLUSIVE_INCLUSIVE);
        spannableString.setSpan(new AbsoluteSizeSpan(15, true), spannableString.length() - 4, spannableString.length(),
                Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
        calorieView.setText(spannableString);
    }

    /**
     * Order matters here. initViews fills the view fields that initRefreshView and
     * initScrollListener read. The requests start last, because their handler writes into those
     * views.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        initViews();
        initRefreshView();
        initScrollListener();
        loadStatistics();
        loadHomePageInfo();
        checkUnreadNotice();
    }

    /**
     * Each case maps a view id to a screen; the web pages open in HelpPageActivity with a title
     * and URL extra.
     */
    @Override
    public void onClick(View v) {

        switch (v.getId()) {
            case R.id.custom_user_avatar:
                startActivity(new Intent(context, UserInfoActivity.class));
                break;
            case R.id.message_view:
                startActivity(new Intent(getActivity(), Avtar3DActivity.class).putExtra("type", "30"));
                break;
            case R.id.setting_view:
                startActivity(new Intent(context, SettingActivity.class));
                break;
            case R.id.tv_central:
                startActivity(new Intent(getActivity(), LiveActivity.class));

                break;
            case R.id.order_text:
                startActivity(new Intent(context, BicycleHistoryActivity.class));
                break;
            case R.id.url_text:
                // Each web-page entry that checks the network shows a toast and returns without
                // starting anything when offline.
                if (!ApiClient.isNetworkAvailable(getActivity())) {
                    AppUtils.showToastThrottled(getString(R.string.network_unavailable));
                    return;
                }
                Intent intent2 = new Intent(context, HelpPageActivity.class);
                intent2.putExtra("title", context.getResources().getString(R.string.common_help_video_v3));
                intent2.putExtra("url", "https://apis.fitbrand.example/userGuide/");
                startActivity(intent2);
                break;
            case R.id.help_view:
                if (!ApiClient.isNetworkAvailable(getActivity())) {
                    AppUtils.showToastThrottled(getString(R.string.network_unavailable));
                    return;
                }
                Intent intent4 = new Intent(context, HelpPageActivity.class);
                intent4.putExtra("title", context.getResources().getString(R.string.common_help_tv));
                intent4.putExtra("url", "https://apis.fitbrand.example/userGuideTV/");
                startActivity(intent4);
                break;
            case R.id.ranking_text:
                if (!ApiClient.isNetworkAvailable(getActivity())) {
                    AppUtils.showToastThrottled(getString(R.string.network_unavailable));
                    return;
                }
                Intent intent3 = new Intent(context, HelpPageActivity.class);
                // The weekly ranking page uses the local account id, unlike the social pages
                // below, which use the third-party id.
                String url = "https://apis.fitbrand.example/shareWeekly/?accountId="
                        + SettingsStore.getInstance().getAccountId();
                intent3.putExtra("url", url);
                intent3.putExtra("title", getResources().getString(R.string.type_weekly_title));
                startActivity(intent3);
                break;
            case R.id.about_view:
                startActivity(new Intent(getActivity(), GuideActivity.class).putExtra("type", 1));
                break;
            case R.id.mall_text:
                startActivity(new Intent(context, MallActivity.class));
                break;
            case R.id.device_text:
                startActivity(new Intent(getActivity(), DeviceManagerActivity.class));
                break;
            case R.id.message_icon:
                // Clears the red dot locally before opening the messages page; the next
                // checkUnreadNotice sets it again if unread notices remain.
                messageIcon.setImageDrawable(getActivity().getResources().getDrawable(R.drawable.message_icon));
                startActivity(new Intent(getActivity(), HelpPageActivity.class)
                        .putExtra("title", context.getResources().getString(R.string.dynamic_has_been_reread))
                        .putExtra("url", "https://apis.fitbrand.example/wxposts/#/pages/mine/message/index?accountId="
                                + SettingsStore.getInstance().getThirdAccountID()));
                break;
            case R.id.ll_member1:
                startActivity(new Intent(getActivity(), HelpPageActivity.class)
                        .putExtra("title", context.getResources().getString(R.string.mine_fans))
                        .putExtra("url", "https://apis.fitbrand.example/wxposts/#/pages/mine/member/index?type=2&accountId="
                                + SettingsStore.getInstance().getThirdAccountID()));
                break;
            case R.id.ll_member2:
                startActivity(new Intent(getActivity(), HelpPageActivity.class)
                        .putExtra("title", context.getResources().getString(R.string.mine_follows))
                        .putExtra("url", "https://apis.fitbrand.example/wxposts/#/pages/mine/member/index?type=1&accountId="
                                + SettingsStore.getInstance().getThirdAccountID()));
                break;
            case R.id.tv_member3:
                startActivity(new Intent(getActivity(), HelpPageActivity.class)
                        .putExtra("title", context.getResources().getString(R.string.mine_members))
                        .putExtra("url", "https://apis.fitbrand.example/wxposts/#/pages/mine/member/index?type=3&accountId="
                                + SettingsStore.getInstance().getThirdAccountID()));
                break;
            // Both the posts row and the voucher view open the same posts homepage.
            case R.id.ll_dynamic:
            case R.id.voucher_view:
                startActivity(new Intent(getActivity(), HelpPageActivity.class)
                        .putExtra("title", context.getResources().getString(R.string.mine_my_posts))
                        .putExtra("url", "https://apis.fitbrand.example/wxposts/#/pages/dynamic/homepage/index?accountId="
                                + SettingsStore.getInstance().getThirdAccountID() + "&vieweeId="
                                + SettingsStore.getInstance().getThirdAccountID()));
                break;
            case R.id.banner_view:
                // The banner opens an external product page through AppUtils.openWebLink instead
                // of HelpPageActivity.
                AppUtils.openWebLink(getActivity(),
                        "https://item.taobao.com/item.htm?id=000000000000");
                break;
            case R.id.icon_refresh:
                // These are the same three requests as pull-to-refresh; each runs on its own
                // thread, so their results can arrive in any order.
                checkUnreadNotice();
                loadHomePageInfo();
                loadStatistics();
                break;
        }
    }

    /**
     * Caches the inflated root across view recreation and records the hosting activity as context.
     */
    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        context = getActivity();
        selfFragment = this;
        if (rootView == null) {
            rootView = inflater.inflate(R.layout.fragment_mine1, container, false);
        }
        // A cached root still attached to an earlier container must be detached first, since
        // Android throws IllegalStateException when a view that already has a parent is added
        // again.
        ViewGroup parent = (ViewGroup) rootView.getParent();
        if (parent != null)
            parent.removeView(rootView);
        return rootView;
    }

    /**
     * Refreshes the nickname, avatar and intro on every resume, so changes made in other screens
     * show up on return.
     */
    @Override
    public void onResume() {
        super.onResume();
        refreshUserInfo();
    }

}
