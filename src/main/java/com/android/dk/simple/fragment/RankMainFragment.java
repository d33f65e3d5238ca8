/*
 * Shows a ranking screen: three ranking pages in a ViewPager under a horizontally scrolling tab
 * strip with a sliding indicator image, plus a dropdown list of device categories. onCreateView
 * inflates rootView, and onActivityCreated must run after it because it finds every view there.
 * onActivityCreated then measures the widths and picks the starting deviceType code and title from
 * the first stored device type. Only after that does it build the tabs and the pages, so each page
 * receives the chosen code as an argument. Picking a category in the dropdown changes deviceType
 * and the title, and resetPages then rebuilds all three pages. The inner page listener moves the
 * indicator through the fields indicatorOffset, previousOffset, currentPage, pageWidth and
 * isSettling, which it shares with onPageSelected.
 */
package com.android.dk.simple.fragment;

import android.content.Context;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import com.android.dk.simple.R;
import com.android.dk.simple.adapter.BaseFragmentAdapter;

import app.util.DensityUtil;

import app.database.SettingsStore;
import app.database.SportDataDao;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;

/**
 * 排名榜
 */
public class RankMainFragment extends BaseFragment implements View.OnClickListener {
    private Context context;
    private View rootView;
    private ViewPager viewPager;
    private ArrayList<Fragment> fragments;
    private HorizontalScrollView tabScroll;
    private LinearLayout tabStrip;
    private ImageView indicator;
    /**
     * Overwritten with 1, 2 and 3 while initPages builds the pages, each value going into that
     * page's "id" argument, so after the loop it holds 3.
     */
    int fragmentId = 0;
    private List<String> tabTitles;
    private List<TextView> tabLabels;
    /**
     * Each tab layout carries its index as an Integer tag (set in initTabs), so a tap jumps the
     * ViewPager to the matching page; the cast fails if a tag is missing or not an int.
     */
    private View.OnClickListener tabClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            viewPager.setCurrentItem((int) v.getTag());
        }
    };
    /**
     * Stays -1 until the first onPageSelected, so the first selection has no earlier tab to
     * recolour from this field.
     */
    int lastSelectedTab = -1;
    /**
     * Dropdown entries; in onClick, tapping categoryN sets deviceType to the string "N" and
     * rebuilds the pages.
     */
    TextView titleView, category1Label, category7Label, category3Label, category2Label, category5Label, category6Label, category9Label, category10Label, category11Label, category12Label, category15Label, category16Label, category14Label, category13Label;
    TextView category17Label;

    /**
     * The dropdown container; onClick shows or hides it with VISIBLE / GONE and keeps dropdownOpen
     * in step.
     */
    LinearLayout dropdownLayout;
    /**
     * Code handed to every page; stays "1" when the stored device type is missing, unreadable or
     * matches no known name.
     */
    String deviceType = "1";
    private boolean dropdownOpen = false;
    /**
     * All values are pixels: contentWidth is the screen width minus a 40dp margin, pageWidth is
     * one third of it, indicatorOffset is the indicator's current x, and previousOffset is where
     * the next translate animation starts.
     */
    private int contentWidth, indicatorOffset, previousOffset, currentPage, pageWidth;
    /**
     * True while the ViewPager settles after a release or setCurrentItem; onPageScrolled then
     * leaves the indicator alone.
     */
    private boolean isSettling;
    SportDataDao settingsHelper;

    /**
     * Needs contentWidth and tabStrip to be set first, which onActivityCreated does; one tab is
     * built per entry of R.array.rank_tabs.
     */
    private void initTabs() {
        tabTitles = Arrays.asList(getResources().getStringArray(R.array.rank_tabs));                                                                     // 标题字符串数组
        tabLabels = new ArrayList<>();
        for (int i = 0; i < tabTitles.size(); i++) {
            // Tab width: contentWidth / 3 is integer division, so for contentWidth 960 this gives
            // 320 (320.5 cast back to int).
            int id = (int) (contentWidth / 3 + 0.5f);                                                                                           // 设置每个标题条目的显示尺寸
            RelativeLayout tabLayout = new RelativeLayout(getActivity());
            TextView tabLabel = new TextView(getActivity());
            tabLabel.setText(tabTitles.get(i));                                                                                            // 向标题条目添加标题文字
            tabLabel.setTextColor(getResources().getColor(R.color.black_grey));
            tabLabel.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16);
            tabLabels.add(tabLabel);
            RelativeLayout.LayoutParams textLayoutParam = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
            textLayoutParam.addRule(RelativeLayout.CENTER_IN_PARENT);
            tabLayout.addView(tabLabel, textLayoutParam);
            tabLayout.setOnClickListener(tabClickListener);
            // LinearLayout.addView(child, width, height) gives each tab the computed width and a
            // fixed height of 80 pixels.
            tabStrip.addView(tabLayout, id, 80);                                                    // 向线性布局添加标题条目布局
            tabLayout.setTag(i);
        }
        // Tab 0 is highlighted by hand because setCurrentItem(0) on a pager already at 0 does not
        // call onPageSelected; this throws if the title array is empty.
        tabLabels.get(0).setTextColor(getResources().getColor(R.color.green_blue));                                                         // 选中列表的颜色
    }

    /**
     * Moves the indicator with TranslateAnimation plus setFillAfter, using durations of 0 or 1 ms
     * so it jumps rather than glides; page i sits at x = i * pageWidth.
     */
    public class MyOnPageChangeListener implements ViewPager.OnPageChangeListener {

        @Override
        public void onPageScrollStateChanged(int state) {
            // The numbers are ViewPager's scroll states: 1 dragging, 2 settling, 0 idle.
            switch (state) {
                case 1:                                                                                                                         // ViewPager处于手动滑动时
                    isSettling = false;
                    break;
                case 2:                                                                                                                         // ViewPager处于自动切换滚动时
                    isSettling = true;
                    // The next animation from onPageScrolled must start at the current page's
                    // slot, not at the last drag position.
                    previousOffset = currentPage * pageWidth;
                    // 当还未来得及进行切换时又手动滑动强制切换时，确保指示条和页卡相匹配
                    if (viewPager.getCurrentItem() == currentPage) {
                        indicator.clearAnimation();
                        // A 1 ms jump from wherever the drag left the indicator back to the page
                        // that stayed selected.
                        Animation animation = new TranslateAnimation(indicatorOffset, currentPage * pageWidth, 0, 0);
                        animation.setFillAfter(true);
                        animation.setDuration(1);
                        indicator.startAnimation(animation);
                        tabScroll.invalidate();
                        // Keeps the stored offset equal to where the animation left the image,
                        // since the next animation starts from these fields.
                        indicatorOffset = currentPage * pageWidth;
                    }
                    break;
                case 0:                                                                                                                         // ViewPager在手动切换回静止状态时
                    break;
            }
        }

        /**
         * position is the page at the left edge and positionOffset its fraction scrolled (0 to 1).
         * Dragging right from page 1 with pageWidth 320 and offset 0.25 gives 320 + 80 = 400.
         * Dragging left from page 1 with position 0 and offset 0.75 gives 320 - 80 = 240.
         */
        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            // 在自动滚动时不处理滚动事件，避免干扰滚动条的正常移动（onPageSelected的时候会处理滚动）
            if (!isSettling) {
                // 处理手动滑动时的滚动条移动
                if (currentPage == position) {
                    indicatorOffset = currentPage * pageWidth + (int) (pageWidth * positionOffset);
                }
                if (currentPage == (position + 1)) {
                    indicatorOffset = currentPage * pageWidth - (int) (pageWidth * (1 - positionOffset));
                }
                {
                    // Runs on every unsettled scroll frame, even when neither branch matched, so
                    // it then simply re-applies the previous position.
                    Animation animation = new TranslateAnimation(previousOffset, indicatorOffset, 0, 0);
                    animation.setFillAfter(true);
                    animation.setDuration(0);
                    indicator.startAnimation(animation);
                    tabScroll.invalidate();
                    // Each frame's animation starts where the last one ended; without this the
                    // indicator would snap back before moving.
                    previousOffset = indicatorOffset;
                }
            }
        }

        @Override
        public void onPageSelected(int position) {
            // Snaps the indicator to the new page's slot; indicatorOffset itself is updated later
            // by onPageScrolled or the settling branch.
            Animation animation = new TranslateAnimation(indicatorOffset, position * pageWidth, 0, 0);
            previousOffset = position * pageWidth;
            currentPage = position;
            animation.setFillAfter(true);
            animation.setDuration(0);
            indicator.startAnimation(animation);
            // Scrolls the strip so the tab before the selected one is at the left edge, e.g. page
            // 2 with pageWidth 320 scrolls to x = 320; for page 0 the target is negative and the
            // scroll view stays at 0.
            tabScroll.smoothScrollTo((currentPage - 1) * pageWidth, 0);
            if (lastSelectedTab >= 0)
                tabLabels.get(lastSelectedTab).setTextColor(getResources().getColor(R.color.black_grey));
            tabLabels.get(position).setTextColor(getResources().getColor(R.color.green_blue));
            // Tab 0 was coloured in initTabs without setting lastSelectedTab, so the first move to
            // another page would leave it green without this reset.
            if (position != 0)
                tabLabels.get(0).setTextColor(getResources().getColor(R.color.black_grey));
            lastSelectedTab = position;
        }
    }

    /**
     * Builds one page per index: RankFragment, RankFragment2 and RankFragment3, each given "id" 1,
     * 2 or 3 and the current deviceType, then installs them in a new adapter.
     */
    private void initPages() {
        fragments = new ArrayList<>();                                                                                                      // viewPager的fragment分页列表
        fragments.clear();
        for (int i = 0; i < 3; i++) {
            if (i == 0) {
                fragmentId = 1;
                Bundle b = new Bundle();
                b.putInt("id", fragmentId);
                b.putString("deviceType", deviceType);
                Fragment changbugle = new RankFragment();
                changbugle.setArguments(b);
                fragments.add(changbugle);
            } else if (i == 1) {
                fragmentId = 2;
                Bundle b = new Bundle();
                b.putInt("id", fragmentId);
                b.putString("deviceType", deviceType);
                Fragment changbugle = new RankFragment2();
                changbugle.setArguments(b);
                fragments.add(changbugle);
            } else if (i == 2) {
                fragmentId = 3;
                Bundle b = new Bundle();
                b.putInt("id", fragmentId);
                b.putString("deviceType", deviceType);
                Fragment changbugle = new RankFragment3();
                changbugle.setArguments(b);
                fragments.add(changbugle);
            }
        }
        // Uses the child fragment manager because the pages are nested inside this fragment.
        BaseFragmentAdapter fragmentPagerAdapter = new BaseFragmentAdapter(getChildFragmentManager(), fragments);
        viewPager.setAdapter(fragmentPagerAdapter);
        // setOnPageChangeListener replaces any earlier listener, so calling initPages again from
        // resetPages does not stack listeners.
        viewPager.setOnPageChangeListener(new MyOnPageChangeListener());
        // With three pages, a limit of 2 keeps every page alive whichever one is showing.
        viewPager.setOffscreenPageLimit(2);
        viewPager.setCurrentItem(0);
    }

    /**
     * Only inflates and stores rootView; all lookups wait for onActivityCreated, which relies on
     * rootView being set here.
     */
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        context = getActivity();
        rootView = inflater.inflate(R.layout.fragment_rankmain, container, false);
        return rootView;
    }

    /**
     * Order matters: contentWidth must exist before initTabs, and deviceType must be chosen before
     * initPages copies it into the page arguments.
     */
    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        titleView = (TextView) rootView.findViewById(R.id.activity_device_title_text);
        dropdownLayout = (LinearLayout) rootView.findViewById(R.id.relative_list);
        dropdownLayout.setOnClickListener(this);
        category1Label = (TextView) rootView.findViewById(R.id.category1_label);
        category7Label = (TextView) rootView.findViewById(R.id.category7_label);
        category3Label = (TextView) rootView.findViewById(R.id.category3_label);
        category2Label = (TextView) rootView.findViewById(R.id.category2_label);
        category5Label = (TextView) rootView.findViewById(R.id.category5_label);
        category6Label = (TextView) rootView.findViewById(R.id.category6_label);
        category9Label = (TextView) rootView.findViewById(R.id.category9_label);
        category10Label = (TextView) rootView.findViewById(R.id.category10_label);
        category11Label = (TextView) rootView.findViewById(R.id.category11_label);
        category12Label = (TextView) rootView.findViewById(R.id.category12_label);
        category15Label = (TextView) rootView.findViewById(R.id.category15_label);
        category16Label = (TextView) rootView.findViewById(R.id.category16_label);
        category14Label = (TextView) rootView.findViewById(R.id.category14_label);
        category13Label = (TextView) rootView.findViewById(R.id.category13_label);
        category12Label.setOnClickListener(this);
        category17Label = (TextView) rootView.findViewById(R.id.category17_label);
        category17Label.setOnClickListener(this);
        category11Label.setOnClickListener(this);
        category15Label.setOnClickListener(this);
        category16Label.setOnClickListener(this);
        category14Label.setOnClickListener(this);
        category13Label.setOnClickListener(this);
        category9Label.setOnClickListener(this);
        category10Label.setOnClickListener(this);
        category3Label.setOnClickListener(this);
        category1Label.setOnClickListener(this);
        category7Label.setOnClickListener(this);
        category2Label.setOnClickListener(this);
        category5Label.setOnClickListener(this);
        category6Label.setOnClickListener(this);
        // The menu button toggles the dropdown; the category labels and the container itself close
        // it again in onClick.
        rootView.findViewById(R.id.drop_menu).setOnClickListener(this);
        DisplayMetrics metrics = new DisplayMetrics();
        // 获取界面的宽高信息
        (getActivity()).getWindowManager().getDefaultDisplay().getMetrics(metrics);
        // For example, on a 1080-pixel-wide screen where the 40dp margin comes to 120 pixels,
        // contentWidth is 960 and pageWidth 320.
        contentWidth = (metrics.widthPixels - DensityUtil.dpToPx(getActivity(), 40));

        tabScroll = (HorizontalScrollView) rootView.findViewById(R.id.mScrollView);
        tabStrip = (LinearLayout) rootView.findViewById(R.id.llayout_tabTitle);
        indicator = (ImageView) rootView.findViewById(R.id.indicator);
        // Rounded to the nearest pixel; the indicator and the tab strip scrolling both step by
        // this amount per page.
        pageWidth = (int) (contentWidth / 3.0 + 0.5);
        viewPager = (ViewPager) rootView.findViewById(R.id.viewpager);
        settingsHelper = new SportDataDao();
        try {
            // Only the first entry of the stored JSON array is read and compared with the
            // localized device names; the codes follow no name order (pro_band is 3, run_band is
            // 2).
            JSONArray jsonArray = new JSONArray(SettingsStore.getInstance().getDeviceTypes());
            if (jsonArray.get(0).toString().equals(getResources().getString(R.string.general_band))) {
                deviceType = "1";
                titleView.setText(getResources().getString(R.string.general_band));
            } else if (jsonArray.get(0).toString().equals(getResources().getString(R.string.pro_band))) {
                deviceType = "3";
                titleView.setText(getResources().getString(R.string.pro_band));
            } else if (jsonArray.get(0).toString().equals(getResources().getString(R.string.run_band))) {
                deviceType = "2";
                titleView.setText(getResources().getString(R.string.run_band));
            } else if (jsonArray.get(0).toString().equals(getResources().getString(R.string.fitness_band))) {
                deviceType = "7";
                titleView.setText(getResources().getString(R.string.fitness_band));
            } else if (jsonArray.get(0).toString().equals(getResources().getString(R.string.health_band))) {
                deviceType = "5";
                titleView.setText(getResources().getString(R.string.health_band));
            } else if (jsonArray.get(0).toString().equals(getResources().getString(R.string.selective10_band))) {
                deviceType = "6";
                titleView.setText(getResources().getString(R.string.selective10_band));
            } else if (jsonArray.get(0).toString().equals(getResources().getString(R.string.special_band))) {
                deviceType = "9";
                titleView.setText(getResources().getString(R.string.special_band));
            } else if (jsonArray.get(0).toString().equals(getResources().getString(R.string.pulses))) {
                deviceType = "10";
                titleView.setText(getResources().getString(R.string.pulses));
            } else if (jsonArray.get(0).toString().equals(getResources().getString(R.string.cucoon))) {
                deviceType = "11";
                titleView.setText(getResources().getString(R.string.cucoon));
            } else if (jsonArray.get(0).toString().equals(getResources().getString(R.string.physical))) {
                deviceType = "12";
                titleView.setText(getResources().getString(R.string.physical));
            } else if (jsonArray.get(0).toString().equals(getResources().getString(R.string.device_c1))) {
                deviceType = "13";
                titleView.setText(getResources().getString(R.string.device_c1));
            } else if (jsonArray.get(0).toString().equals(getResources().getString(R.string.fes))) {
                deviceType = "14";
                titleView.setText(getResources().getString(R.string.fes));
            } else if (jsonArray.get(0).toString().equals(getResources().getString(R.string.gatto))) {
                deviceType = "15";
                titleView.setText(getResources().getString(R.string.gatto));
            } else if (jsonArray.get(0).toString().equals(getResources().getString(R.string.hua_de_luo))) {
                deviceType = "16";
                titleView.setText(getResources().getString(R.string.hua_de_luo));
            } else if (jsonArray.get(0).toString().equals(getResources().getString(R.string.hua_tui))) {
                deviceType = "17";
                titleView.setText(getResources().getString(R.string.hua_tui));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        initTabs();
        initPages();
    }


    /**
     * One handler serves the menu button, the dropdown container and every category label, told
     * apart by view id.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.drop_menu:
                if (!dropdownOpen){
                    dropdownLayout.setVisibility(View.VISIBLE);
                    dropdownOpen=true;
                } else {
                    dropdownLayout.setVisibility(View.GONE);
                    dropdownOpen=false;
                }
                break;
            // A tap on the container itself, outside the labels that handle their own clicks, only
            // closes an open dropdown.
            case R.id.relative_list:
                if (dropdownOpen) {
                    dropdownLayout.setVisibility(View.GONE);
                    dropdownOpen=false;
                }
                break;
            // Every category case follows the same steps: set the code, set the title, close the
            // dropdown, then rebuild the pages; picking the already-active category still rebuilds
            // them.
            case R.id.category1_label:
                deviceType = "1";
                titleView.setText(getResources().getString(R.string.general_band));
                dropdownLayout.setVisibility(View.GONE);
                dropdownOpen = false;
                resetPages();
                break;
            case R.id.category2_label:
                deviceType = "2";
                titleView.setText(getResources().getString(R.string.run_band));
                dropdownLayout.setVisibility(View.GONE);
                dropdownOpen = false;
                resetPages();
                break;
            case R.id.category3_label:
                deviceType = "3";
                titleView.setText(getResources().getString(R.string.pro_band));
                dropdownLayout.setVisibility(View.GONE);
                dropdownOpen = false;
                resetPages();
                break;
            case R.id.category5_label:
                deviceType = "5";
                titleView.setText(getResources().getString(R.string.health_band));
                dropdownLayout.setVisibility(View.GONE);
                dropdownOpen = false;
                resetPages();
                break;
            case R.id.category6_label:
                deviceType = "6";
                titleView.setText(getResources().getString(R.string.selective10_band));
                dropdownLayout.setVisibility(View.GONE);
                dropdownOpen = false;
                resetPages();
                break;
            case R.id.category7_label:
                deviceType = "7";
                titleView.setText(getResources().getString(R.string.fitness_band_label));
                dropdownLayout.setVisibility(View.GONE);
                dropdownOpen = false;
                resetPages();
                break;
            case R.id.category9_label:
                deviceType = "9";
                titleView.setText(getResources().getString(R.string.special_band));
                dropdownLayout.setVisibility(View.GONE);
                dropdownOpen = false;
                resetPages();
                break;
            case R.id.category10_label:
                deviceType = "10";
                titleView.setText(getResources().getString(R.string.pulses));
                dropdownLayout.setVisibility(View.GONE);
                dropdownOpen = false;
                resetPages();
                break;
            case R.id.category11_label:
                deviceType = "11";
                titleView.setText(getResources().getString(R.string.cucoon));
                dropdownLayout.setVisibility(View.GONE);
                dropdownOpen = false;
                resetPages();
                break;
            case R.id.category12_label:
                deviceType = "12";
                titleView.setText(getResources().getString(R.string.physical));
                dropdownLayout.setVisibility(View.GONE);
                dropdownOpen = false;
                resetPages();
                break;
            case R.id.category13_label:
                deviceType = "13";
                titleView.setText(getResources().getString(R.string.device_c1));
                dropdownLayout.setVisibility(View.GONE);
                dropdownOpen = false;
                resetPages();
                break;
            case R.id.category14_label:
                deviceType = "14";
                titleView.setText(getResources().getString(R.string.fes));
                dropdownLayout.setVisibility(View.GONE);
                dropdownOpen = false;
                resetPages();
                break;
            case R.id.category15_label:
                deviceType = "15";
                titleView.setText(getResources().getString(R.string.gatto));
                dropdownLayout.setVisibility(View.GONE);
                dropdownOpen = false;
                resetPages();
                break;
            case R.id.category16_label:
                deviceType = "16";
                titleView.setText(getResources().getString(R.string.hua_de_luo));
                dropdownLayout.setVisibility(View.GONE);
                dropdownOpen = false;
                resetPages();
                break;
            case R.id.category17_label:
                deviceType = "17";
                titleView.setText(getResources().getString(R.string.hua_tui));
                dropdownLayout.setVisibility(View.GONE);
                dropdownOpen = false;
                resetPages();
                break;
        }
    }

    /**
     * Moves to page 0 first; if the pager was elsewhere, this fires onPageSelected and resets the
     * tab colours and indicator. It then discards the old pages and views, and initPages creates
     * fresh ones with the current deviceType. An exception in the removal steps is printed and
     * initPages still runs.
     */
    public void resetPages() {
        try {
            viewPager.setCurrentItem(0);
            getChildFragmentManager().getFragments().removeAll(fragments);
            viewPager.removeAllViews();                                                                                 // 移除界面
            fragments.clear();
        } catch (Exception e) {
            e.printStackTrace();
        }
        initPages();
    }
}
