/*
 * Pages a ViewPager through a list of prebuilt views: instantiateItem adds a page's view and
 * returns it as the key, destroyItem removes it, and pages are matched by view identity.
 */
package com.android.dk.simple.adapter;

import android.view.View;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import java.util.ArrayList;

public class RankListViewPagerAdapter extends PagerAdapter {

    private ArrayList<View> views;

    /**
     * With this constructor the list stays null, so getCount reports zero pages and the item
     * methods are not reached through the pager.
     */
    public RankListViewPagerAdapter() {
    }

    public RankListViewPagerAdapter(ArrayList<View> views) {
        this.views = views;
    }

    @Override
    public int getCount() {
        if (views != null) {
            return views.size();
        }
        return 0;
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return view == object;
    }

    @Override
    public void destroyItem(View container, int position, Object object) {
        ViewPager pViewPager = ((ViewPager) container);
        // The view is looked up by position; it is the same object instantiateItem returned for
        // that position.
        pViewPager.removeView(views.get(position));
    }

    @Override
    public Object instantiateItem(View container, int position) {
        ((ViewPager) container).addView(views.get(position), 0);
        return views.get(position);
    }
}
