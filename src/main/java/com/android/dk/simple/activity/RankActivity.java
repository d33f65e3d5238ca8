/*
 * Shows a three-page ranking screen: a ViewPager of three fragments under a row of tab labels,
 * with an indicator image that slides beneath them. onCreate reads the screen width and sizes the
 * indicator to a third of it. It then calls buildTabs before setupPager, because the page-change
 * listener indexes tabViews. Tab clicks only move the pager. The listener then moves the
 * indicator, scrolls the tab strip and swaps label colours, using the position fields it shares
 * with the activity.
 */
package com.android.dk.simple.activity;

import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.fragment.app.FragmentTransaction;
import androidx.viewpager.widget.ViewPager;

import app.database.SportDataDao;
import app.util.TitleBar;
import app.util.DensityUtil;

import com.android.dk.simple.ActivityStack;
import com.android.dk.simple.BaseActivity;
import com.android.dk.simple.R;
import com.android.dk.simple.fragment.RankFragment;
import com.android.dk.simple.fragment.RankFragment2;
import com.android.dk.simple.fragment.RankFragment3;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class RankActivity extends BaseActivity{




    private ImageView indicator; // 游标
    private int screenWidth; // 屏幕宽度
    /**
     * Also updated by onPageScrolled while dragging, and used as the start of the next
     * onPageSelected animation.
     */
    private int indicatorX; // 游标起始位置
    private int tabWidth; // 单个tab宽度



    /**
     * Set true when the pager starts settling and false when a drag starts; while true,
     * onPageScrolled leaves the indicator alone.
     */
    private boolean settling; // 标志viewpager是在process过程还是settling
    /**
     * Start point of the next per-frame drag animation; each onPageScrolled call animates from
     * here to indicatorX and then copies indicatorX into it.
     */
    private int lastIndicatorX;
    private int currentPage; // 标志当前页面
    private HorizontalScrollView tabScroll;
    private LinearLayout tabContainer;
    /**
     * Kept in the same order as titles, so index i is tab i and page i.
     */
    private List<TextView> tabViews;

    private List<String> titles;
    /**
     * The tag is the tab index set in buildTabs. The local variable shadows the field, so the
     * field currentPage changes only when onPageSelected runs.
     */
    private View.OnClickListener tabClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            int currentPage = (Integer) v.getTag();
            viewPager.setCurrentItem(currentPage);
        }
    };

    private ViewPager viewPager;
    private ArrayList<Fragment> fragments;


    TitleBar titleBar;
    SportDataDao loader;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_rank);

        // Back action: removes the second entry of the ActivityStack list before finishing; if the
        // removal throws, the trace is printed and finish still runs.
        titleBar = new TitleBar(this, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try{
                    ActivityStack.getInstance().getActivities().remove(1);
                }catch (Exception e){
                    e.printStackTrace();
                }
                finish();
            }
        },null);
        titleBar.setTitle(2131493287,RankActivity.this);
        titleBar.setLeftIcon(2131165408);

        DisplayMetrics dm = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(dm);
        screenWidth = dm.widthPixels;

        tabScroll=  findViewById(R.id.tab_scroll);
        tabContainer = findViewById(R.id.tab_container);
        indicator = findViewById(R.id.indicator);
        // Rounds a third of the width to the nearest pixel, e.g. 1082 gives 360.67 + 0.5 = 361.17,
        // truncated to 361.
        tabWidth = (int) (screenWidth / 3.0 + 0.5);
        indicator.getLayoutParams().width = tabWidth;

        viewPager = findViewById(R.id.viewPager);
        // setupPager later raises this to 2.
        viewPager.setOffscreenPageLimit(0);

        loader=new SportDataDao();

        buildTabs();
        setupPager();
    }

    /**
     * Index of the highlighted tab label; -1 means none has been highlighted yet.
     */
    int selectedTab = -1;

    /**
     * One RelativeLayout per resource title, holding a centred TextView. The string array needs at
     * least three entries, because onPageSelected indexes tabViews by page position.
     */
    private void buildTabs() {
        titles = Arrays.asList(getResources().getStringArray(R.array.rank_tab_title_arr));
        tabViews = new ArrayList<TextView>();

        for (int i = 0; i < titles.size(); i++) {

            RelativeLayout container = new RelativeLayout(this);
            TextView view = new TextView(this);
            view.setText(titles.get(i));
            view.setTextColor(getResources().getColor(2131034301));
            view.setTextSize(DensityUtil.dpToPx(this, 6));
            tabViews.add(view);

            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
            params.addRule(RelativeLayout.CENTER_IN_PARENT);
            container.addView(view,params);
            container.setOnClickListener(tabClickListener);
            // screenWidth / 3 is integer division, so 1082 gives 360, and adding 0.5F truncates
            // back to 360, while tabWidth is 361; the height is 80 pixels.
            tabContainer.addView(container, (int) (screenWidth / 3 + 0.5F), 80);
            // The tag is read by tabClickListener to pick the page.
            container.setTag(i);
        }
    }

    /**
     * Each page gets id = position + 1 (1, 2, 3) and deviceType "1"; only the fragment class
     * differs between them.
     */
    private void setupPager() {
       fragments = new ArrayList<>();
       for(int i=0; i < 3;i++){
           switch(i){
               case 0:
                   Bundle firstArgs = new Bundle();
                   firstArgs.putInt("id",i+1);
                   firstArgs.putString("deviceType","1");
                   Fragment firstPage = new RankFragment();
                   firstPage.setArguments(firstArgs);
                   fragments.add(firstPage);
                   break;
               case 1:
                   Bundle secondArgs = new Bundle();
                   secondArgs.putInt("id",i+1);
                   secondArgs.putString("deviceType","1");
                   Fragment secondPage = new RankFragment2();
                   secondPage.setArguments(secondArgs);
                   fragments.add(secondPage);
                   break;
               case 2:
                   Bundle thirdArgs = new Bundle();
                   thirdArgs.putInt("id",i+1);
                   thirdArgs.putString("deviceType","1");
                   Fragment thirdPage = new RankFragment3();
                   thirdPage.setArguments(thirdArgs);
                   fragments.add(thirdPage);
                   break;
           }
       }

       // setFragments is then called with the same list the constructor stored. Because that field
       // is non-null, it first runs a remove transaction for these fragments, executes it at once,
       // and notifies the pager.
       TabPagerAdapter adapter = new TabPagerAdapter(getSupportFragmentManager(),fragments);
       viewPager.setAdapter(adapter);
       adapter.setFragments(fragments);

       // The listener is attached before setCurrentItem and before the limit change, so it sees
       // every later page change.
       viewPager.setOnPageChangeListener(new MyOnPageChangeListener());
       viewPager.setCurrentItem(0);
       // With three pages, a limit of 2 keeps every page attached whichever one is shown.
       viewPager.setOffscreenPageLimit(2);
    }

    /**
     * getItem hands out the prebuilt fragments by position. FragmentPagerAdapter asks for them
     * only when no fragment is already attached for that position.
     */
    private class TabPagerAdapter extends FragmentPagerAdapter{
        private FragmentManager fragmentManager;
        private ArrayList<Fragment> fragments;

        public TabPagerAdapter(FragmentManager fragmentManager, ArrayList<Fragment> fragments){
            super(fragmentManager);

            this.fragmentManager = fragmentManager;
            this.fragments = fragments;
        }

        /**
         * The old fragments are removed in one transaction that is executed immediately, so the
         * manager no longer holds them when the pager rebuilds. Since getItemPosition returns
         * POSITION_NONE, notifyDataSetChanged makes the pager discard and recreate every page.
         */
        public void setFragments(ArrayList<Fragment> fragments){
            if(this.fragments != null){
                FragmentTransaction t = fragmentManager.beginTransaction();
                for (Fragment f: this.fragments){
                    t.remove(f);
                }
                t.commit();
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

        //必须将位置设为POSITION_NONE，否则当我们执行removeFragment或者addFragment操作时，系统并不会像我们预期的那样可以更新Fragement！
        /**
         * Called when the host view is attempting to determine if an item's position
         * has changed. Returns {@link #POSITION_UNCHANGED} if the position of the
         * given item has not changed or {@link #POSITION_NONE} if the item is no
         * longer present in the adapter.
         *
         * <p>The default implementation assumes that items will never
         * change position and always returns {@link #POSITION_UNCHANGED}.
         *
         * @param object Object representing an item, previously returned by a call to
         * {@link #instantiateItem(View, int)}.
         * @return object's new position index from [0, {@link #getCount()}),
         * {@link #POSITION_UNCHANGED} if the object's position has not changed,
         * or {@link #POSITION_NONE} if the item is no longer present.
         */
        @Override
        public int getItemPosition(Object object) {
            return POSITION_NONE;
        }

        /**
         * Create the page for the given position.  The adapter is responsible
         * for adding the view to the container given here, although it only
         * must ensure this is done by the time it returns from
         * {@link #finishUpdate(ViewGroup)}.

         * @param container The containing View in which the page will be shown.
         * @param position The page position to be instantiated.
         * @return Returns an Object representing the new page.  This does not
         * need to be a View, but can be some other container of the page.

         */
        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            return super.instantiateItem(container, position);
        }
    }

    /**
     * Moves the indicator with fill-after TranslateAnimations, so its layout position never
     * changes; indicatorX and lastIndicatorX hold its visible x offset in pixels.
     */
    public class MyOnPageChangeListener implements ViewPager.OnPageChangeListener {


        @Override
        public void onPageScrollStateChanged(int state) {
            // State 1 is ViewPager's dragging state and 2 its settling state.
            if (state == 1) {
                settling = false;

            } else if (state == 2) {
                settling = true;

                lastIndicatorX = currentPage * tabWidth;
                // The current item still equals currentPage only when the drag ended on the page
                // it started from; the indicator then snaps back to that tab in 1 ms.
                if (viewPager.getCurrentItem() == currentPage) {
                    indicator.clearAnimation();
                    Animation animation = new TranslateAnimation(indicatorX,
                            currentPage * tabWidth, 0, 0);
                    animation.setFillAfter(true);
                    animation.setDuration(1);
                    indicator.startAnimation(animation);
                    tabScroll.invalidate();
                    indicatorX = currentPage * tabWidth;
                }
            }
        }

        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            // position is the left page of the visible pair and positionOffset runs 0 to 1. With
            // tabWidth 360 and currentPage 1, dragging right gives position 1 and offset 0.25, so
            // 360 + 90 = 450. Dragging left gives position 0 and offset 0.75, so 360 - 90 = 270.
            if (!settling) {
                if (currentPage == position) { // 如果是由position位置左划
                    indicatorX = currentPage * tabWidth + (int) (tabWidth * positionOffset);
                }
                if (currentPage == position + 1) { // 如果是由position + 1位置右划
                    indicatorX = currentPage * tabWidth
                            - (int) (tabWidth * (1 - positionOffset));
                }


                // A zero-length fill-after animation acts as an instant move from the last frame's
                // offset to the new one.
                Animation animation = new TranslateAnimation(lastIndicatorX,
                        indicatorX, 0, 0); // current pos -> target pos
                animation.setFillAfter(true);
                animation.setDuration(0);
                indicator.startAnimation(animation);

                tabScroll.invalidate();
                lastIndicatorX = indicatorX;
            }
        }

        @Override
        public void onPageSelected(int position) {
            // Starts from indicatorX, which a drag may have left part-way between tabs.
            Animation animation = new TranslateAnimation(indicatorX, position
                    * tabWidth, 0, 0); // 第二个点作为目标
            lastIndicatorX = position * tabWidth;
            currentPage = position;
            animation.setFillAfter(true);
            animation.setDuration(0);
            indicator.startAnimation(animation);

            // Scrolls so the selected tab sits second from the left; for page 0 the target is
            // -tabWidth, which HorizontalScrollView clamps to 0.
            tabScroll.smoothScrollTo(
                    (currentPage - 1) * tabWidth, 0);

            // Resets the previous label's colour; on the first selection selectedTab is -1, so
            // nothing is reset.
            if (selectedTab >= 0)
                tabViews.get(selectedTab).setTextColor(getResources().getColor(2131034301));
            tabViews.get(position).setTextColor(getResources().getColor(2131034302));
            selectedTab = position;
        }

    }



}
