/*
 * Shows a row of sport-type tabs over a ViewPager of per-sport fragments, with a sliding indicator
 * image under the tabs. onCreateView inflates and caches the root view, then onActivityCreated
 * measures the screen, reads the saved sport order from SettingsStore and calls buildTabs before
 * setupViewPager, because the pages are chosen from the titles list that buildTabs fills. The page
 * listener keeps currentPage, indicatorX, animStartX and isSettling in step while a swipe runs,
 * and it restyles the chosen tab. The selected page is written to SettingsStore and restored in
 * onResume.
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

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.fragment.app.FragmentTransaction;
import androidx.viewpager.widget.ViewPager;

import com.android.dk.simple.R;

import app.database.SettingsStore;
import app.database.SportDataDao;
import app.dialog.OrderDialog;
import app.util.DebugLog;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;

public class SportMainFragment extends BaseFragment {
    private View rootView;
    private List<TextView> tabTitles;
    private Context context;
    private HorizontalScrollView tabScroll;
    private LinearLayout tabContainer;
    /**
     * 整个页面的宽度
     */
    private int screenWidth;
    /**
     * tab的宽度
     */
    private int tabWidth;
    /**
     * indicator的当前位置
     */
    private int indicatorX;
    private ImageView indicator;
    private ViewPager viewPager;
    SportDataDao dataHelper;
    String initialFlag="1";

    private ArrayList<String> titles = new ArrayList<>();
    /**
     * Each tab container carries its index as an Integer tag, set in buildTabs, so a tap just
     * switches the pager; the indicator and tab styling then follow from the page listener.
     */
    private View.OnClickListener tabClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            int index = (int) v.getTag();
            viewPager.setCurrentItem(index);
        }
    };
    /**
     * True from the moment the finger lifts until the next drag, and while true onPageScrolled
     * leaves the indicator alone.
     */
    private boolean isSettling;
    /**
     * Left edge, in pixels, where the next indicator translation starts; each animation begins
     * here so the image seems to move on continuously.
     */
    private int animStartX;
    private ArrayList<Fragment> fragments;
    private int currentPage;

    /**
     * The JSON array from getSportSort gives both the tab labels and their order; on a parse error
     * the titles already added are kept and the loop goes on with them.
     */
    private void buildTabs() {
        try {
            titles.clear();
            JSONArray sportTypes = new JSONArray(SettingsStore.getInstance().getSportSort());

            for (int i = 0; i < sportTypes.length(); i++) {
                titles.add(sportTypes.get(i).toString());

            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        tabTitles = new ArrayList<TextView>();
        // Cleared first so calling this again does not stack a second set of tabs.
        tabContainer.removeAllViews();
        for (int i = 0; i < titles.size(); i++) {
            RelativeLayout container=new RelativeLayout(getActivity());
            TextView tab = new TextView(getActivity());

            tab.setText(titles.get(i));

            tab.setTextColor(getResources().getColor(R.color.black));
            tab.setTextSize(TypedValue.COMPLEX_UNIT_DIP,14);
            tabTitles.add(tab);
            RelativeLayout.LayoutParams params=new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,RelativeLayout.LayoutParams.WRAP_CONTENT);
            params.addRule(RelativeLayout.CENTER_IN_PARENT);
            container.addView(tab,params);
            container.setOnClickListener(tabClickListener);

            // Same width formula as tabWidth, so the indicator math lines up with the tabs: the
            // integer division runs first, so a 1080-pixel screen gives 980/5 = 196 and the +0.5f
            // adds nothing.
            tabContainer.addView(container, (int) ((screenWidth - 100) / 5 + 0.5f), 80);
            container.setTag(i);
        }
        // Tab 0 starts highlighted while selectedTab is still -1, which is why onPageSelected
        // resets tab 0 by hand.
        tabTitles.get(0).setTextColor(getResources().getColor(R.color.orange_dark));
        tabTitles.get(0).setTextSize(TypedValue.COMPLEX_UNIT_DIP,18);

    }

    /**
     * Pages are built in the order of titles by matching each title against the localized sport
     * names, so the page index equals the tab index for every title that matches; a title matching
     * none of them adds no page.
     */
    private void setupViewPager() {

        fragments = new ArrayList<>();
        fragments.clear();

        for (int i = 0; i < titles.size(); i++) {
            if (titles.get(i).equals(getResources().getString(R.string.sport_bike))) {
                fragments.add(new SportBikeFragment());
            } else if (titles.get(i).equals(getResources().getString(R.string.sport_boat))) {
                fragments.add(new SportBoatFragment());
            } else if (titles.get(i).equals(getResources().getString(R.string.sport_treadmill))) {
                fragments.add(new SportTreadmillFragment());
            } else if (titles.get(i).equals(getResources().getString(R.string.sport_stepper))) {
                fragments.add(new SportStepperFragment());
            } else if (titles.get(i).equals(getResources().getString(R.string.sport_ellipticalb))) {
                fragments.add(new SportElliticalbFragment());
            } else if (titles.get(i).equals(getResources().getString(R.string.sport_shenjianfu))) {
                fragments.add(new SportjianfujiFragment());
            } else if (titles.get(i).equals(getResources().getString(R.string.sport_rope))) {
                fragments.add(new SportRopeFragment());
            } else if (titles.get(i).equals(getResources().getString(R.string.sport_hulahoop))) {
                fragments.add(new SportHulaFragment());
            } else if (titles.get(i).equals(getResources().getString(R.string.sport_spinning))) {
                fragments.add(new SportJianfulunFragment());
            } else if (titles.get(i).equals(getResources().getString(R.string.sport_pedaler))) {
                fragments.add(new SportLashenqiFragment());
            } else if (titles.get(i).equals(getResources().getString(R.string.sport_alltrainer))) {
                fragments.add(new SportShuaizhijiFragment());
            } else if (titles.get(i).equals(getResources().getString(R.string.sport_airbike))) {
                fragments.add(new SportBengchuangFragment());
            } else if (titles.get(i).equals(getResources().getString(R.string.sport_erect))) {
                fragments.add(new SportHuaxuejiFragment());
            } else if (titles.get(i).equals(getResources().getString(R.string.sport_abdoma))) {
                fragments.add(new SportNiuyapanFragment());
            } else if (titles.get(i).equals(getResources().getString(R.string.sport_boxing))) {
                fragments.add(new SportBoxingFragment());
            }
        }
        // The child fragment manager is used so the pages belong to this fragment and not to the
        // activity.
        SportPagerAdapter adapter = new SportPagerAdapter(getChildFragmentManager(), fragments);
        viewPager.setAdapter(adapter);
        // The adapter already holds this list, so this call removes those same fragment instances
        // from the manager, keeps the list and triggers notifyDataSetChanged.
        adapter.updateFragments(fragments);
        viewPager.setOnPageChangeListener(new MyOnPageChangeListener());
        viewPager.setCurrentItem(0);
        viewPager.setOffscreenPageLimit(1);

    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        DisplayMetrics dm = new DisplayMetrics();
        getActivity().getWindowManager().getDefaultDisplay().getMetrics(dm);
        screenWidth = dm.widthPixels;
        tabScroll = rootView.findViewById(R.id.tabScroll);
        tabContainer = rootView.findViewById(R.id.tabContainer);
        indicator = rootView.findViewById(R.id.iv_indicator);
        rootView.findViewById(R.id.image_btn_order).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                new OrderDialog(getActivity(), 1, R.style.MyDialogStyle).show();
            }
        });
        //计算每个tab的宽度
        tabWidth = (int) ((screenWidth - 100) / 5 + 0.5f);
        viewPager = rootView.findViewById(R.id.viewpager);
        dataHelper = new SportDataDao();
        // Must come after tabContainer and screenWidth are set, and before setupViewPager, which
        // reads titles.
        buildTabs();
        setupViewPager();


    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        context = getActivity();
        // The root view is inflated once and kept, so the tabs and pager survive when the view is
        // recreated.
        if (rootView == null) {
            rootView = inflater.inflate(R.layout.fragment_sport, container, false);

        }
        ViewGroup viewGroup = (ViewGroup) rootView.getParent();
        // A cached view may still be attached to its previous container, and it has to be detached
        // before it is returned again.
        if (viewGroup != null) {
            viewGroup.removeView(rootView);
        }
        return rootView;
    }

    /**
     * Serves the fragment instances built in setupViewPager instead of creating them in getItem.
     */
    private class SportPagerAdapter extends FragmentPagerAdapter {
        private ArrayList<Fragment> fragments;
        private FragmentManager fragmentManager;

        public SportPagerAdapter(FragmentManager fm, ArrayList<Fragment> fragments) {
            super(fm);
            this.fragmentManager = fm;
            this.fragments = fragments;
        }

        public void updateFragments(ArrayList<Fragment> fragments) {
            if (this.fragments != null) {
                // Removal runs at once through executePendingTransactions, so it is done before
                // notifyDataSetChanged asks the pager to rebuild its pages.
                FragmentTransaction ft = fragmentManager.beginTransaction();
                for (Fragment f : this.fragments) {
                    ft.remove(f);

                }
                ft.commit();
                fragmentManager.executePendingTransactions();
            }
            this.fragments = fragments;
            notifyDataSetChanged();
        }

        @Override
        public int getCount() {
            return fragments.size();
        }

        @Override
        public Fragment getItem(int position) {
            return fragments.get(position);
        }

        @Override
        public int getItemPosition(Object object) {
            // Reporting every page as gone makes the pager drop and re-add all pages on each
            // notifyDataSetChanged.
            return POSITION_NONE;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            return super.instantiateItem(container,position);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Restores the page saved by onPageSelected; if it differs from the current page, the
        // listener moves the indicator and restyles the tabs.
        viewPager.setCurrentItem(SettingsStore.getInstance().getPage());
    }
    int selectedTab=-1;

    /**
     * ViewPager的监听器
     * 当ViewPager中页面的状态发生改变的时候调用
     */
    public class MyOnPageChangeListener implements ViewPager.OnPageChangeListener {
        /**
         * 当页面正在滑动的时候被调用
         * position:被选中的第一个ViewPage的位置
         * positionOffsetPixels:两个ViewPage之间的百分比乘以总的偏移量
         * positionOffset: 两个ViewPage之间的百分比(0.0-1.0)
         */
        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            DebugLog.log("WWWWWWQQ  22222");

            // While the user drags, the indicator follows the finger; once settling starts,
            // onPageScrollStateChanged has already placed it.
            if (!isSettling) {
                DebugLog.log("WWWWWWQQ  444  "+position+"   "+currentPage);

                // Moving forward: position equals the current page and the offset grows, e.g.
                // tabWidth 196, page 1, offset 0.25 gives 196 + 49 = 245.
                if (currentPage == position) {// 0->1
                    indicatorX = tabWidth * currentPage + (int) (tabWidth * positionOffset);
                }
                // Moving back: position is one below the current page, e.g. page 1, offset 0.75
                // gives 196 - (int)(196 * 0.25) = 147.
                if (currentPage == position + 1) {// 1->0
                    indicatorX = tabWidth * currentPage - (int) (tabWidth * (1 - positionOffset));
                }
                DebugLog.log("WWWWWWQQ  55555  "+position+"   "+currentPage+"  endPosition: "+indicatorX+"  beginPosition: "+animStartX);

                Animation animation = new TranslateAnimation(animStartX, indicatorX, 0, 0);
                animation.setFillAfter(true);// True:图片停在动画结束位置
                // A zero-length translation with fill-after simply places the image at indicatorX
                // on every scroll frame.
                animation.setDuration(0);
                indicator.startAnimation(animation);
                tabScroll.invalidate();
                animStartX = indicatorX;
            }
        }

        /**
         * 当一个新的页面被选中的时候调用
         * position:当前被选中的页面的position
         */
        @Override
        public void onPageSelected(int position) {
            DebugLog.log("WWWWWWQQ  1111");

            // Jumps from the last tracked position to the chosen tab's left edge, which also
            // covers tab taps where no drag happened.
            Animation animation = new TranslateAnimation( indicatorX, tabWidth * position, 0, 0);

            animStartX = tabWidth * position;

            currentPage = position;
            animation.setFillAfter(true);
            animation.setFillAfter(true);
            animation.setDuration(0);
            indicator.startAnimation(animation);
            DebugLog.log("WWWWWWQQ   "+currentPage+"   "+(currentPage-1)*tabWidth);
            // Scrolls the tab strip so the tab before the chosen one is at the left edge, e.g.
            // page 3 scrolls to 392; for page 0 the negative target is clamped to 0 by the scroll
            // view.
            tabScroll.smoothScrollTo((currentPage-1)*tabWidth,0);
            if (selectedTab>=0)
            {

                tabTitles.get(selectedTab).setTextColor(getResources().getColor(R.color.black));
                tabTitles.get(selectedTab).setTextSize(TypedValue.COMPLEX_UNIT_DIP,14);
            }

            tabTitles.get(position).setTextColor(getResources().getColor(R.color.orange_dark));
            tabTitles.get(position).setTextSize(TypedValue.COMPLEX_UNIT_DIP,18);
            // Tab 0 was highlighted in buildTabs without setting selectedTab, so it has to be
            // reset here when another page is chosen.
            if (position !=0)
            {
                tabTitles.get(0).setTextColor(getResources().getColor(R.color.black));
                tabTitles.get(0).setTextSize(TypedValue.COMPLEX_UNIT_DIP,14);
            }
            selectedTab=position;
            // Saved so that onResume returns to this sport.
            SettingsStore.getInstance().setPage(selectedTab);

        }

        /**
         * ViewPager.SCROLL_STATE_DRAGGING,手指拖动ViewPager的时候状态
         * ViewPager.SCROLL_STATE_SETTLING,手指松开ViewPager的时候状态
         * ViewPager.SCROLL_STATE_IDLE,ViewPager处于空闲状态
         */
        @Override
        public void onPageScrollStateChanged(int state) {
            DebugLog.log("WWWWWWQQ  333");

            // A new drag reopens finger tracking in onPageScrolled.
            if (state == ViewPager.SCROLL_STATE_DRAGGING) {
                // 拖动
                isSettling = false;
            } else if (state == ViewPager.SCROLL_STATE_SETTLING) {
                // 稳定
                isSettling = true;
                // The next drag starts from the current tab's edge and not from wherever the
                // finger left the indicator.
                animStartX = currentPage * tabWidth;

                // If the swipe springs back to the same page, onPageSelected will not fire, so the
                // indicator is snapped back to the current tab here.
                if (viewPager.getCurrentItem() == currentPage) {
                    indicator.clearAnimation();
                    Animation animation = new TranslateAnimation(indicatorX, currentPage * tabWidth,  0, 0);
                    animation.setFillAfter(true);// True:图片停在动画结束位置
                    animation.setDuration(1);
                    indicator.startAnimation(animation);
                    tabScroll.invalidate();
                    indicatorX = currentPage * tabWidth;

                }

            }
        }

    }
}
