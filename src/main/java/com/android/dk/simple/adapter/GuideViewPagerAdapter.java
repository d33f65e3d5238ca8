/*
 * Pages a ViewPager through a fixed list of prebuilt views. instantiateItem inserts the view for a
 * position into the pager and returns that same view as the page key, isViewFromObject matches
 * pages by identity, and destroyItem takes the view out again.
 */
package com.android.dk.simple.adapter;

import android.content.Context;
import android.view.View;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import java.util.ArrayList;

/**
 * viewpager适配器
 */
public class GuideViewPagerAdapter extends PagerAdapter {

    private ArrayList<View> views;//存放view的集合
    private Context context;//上下文关系

    public GuideViewPagerAdapter(Context context, ArrayList<View> views) {

        this.views = views;
        this.context = context;//获取上下文的关系
    }

    /**
     * A null list yields zero pages, so the pager never asks for an item.
     */
    @Override
    public int getCount() {
        /**
         * 返回item的总数
         */
        if (views != null) {
            return views.size();
        }
        return 0;
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        /**
         * 进行固定的判断
         */
        return view == object;
    }

    @Override
    public void destroyItem(View container, int position, Object object) {
        /**
         * 销毁item 从viewpager中移除对应的view
         */
        ViewPager pViewPager = ((ViewPager) container);
        // The view is looked up by position rather than taken from object, which works because
        // instantiateItem returned that same view.
        pViewPager.removeView(views.get(position));
    }

    @Override
    public Object instantiateItem(View container, int position) {
        /**
         * 进行固定的添加item
         */
        View itemView = views.get(position);
        ((ViewPager) container).addView(views.get(position), 0);
        // Returning the view itself is what lets the identity check in isViewFromObject succeed.
        return views.get(position);
    }

}
