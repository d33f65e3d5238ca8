/*
 * Pages a ViewPager through a list of prebuilt views and turns the first two pages into links.
 * Each time a page is instantiated, it gets a click listener and is inserted into the pager. At
 * tap time, a missing network shows a throttled toast. Otherwise position 0 or 1 opens
 * HelpPageActivity with a title extra and an article URL extra, and any other position does
 * nothing.
 */
package com.android.dk.simple.adapter;

import app.net.ApiClient;
import android.content.Context;
import android.content.Intent;
import android.view.View;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.android.dk.simple.activity.HelpPageActivity;

import java.util.ArrayList;

import app.util.AppUtils;

public class ViewPagerAdapter extends PagerAdapter {

    private ArrayList<View> views;

    private Context context;

    public ViewPagerAdapter(Context context, ArrayList<View> views) {

        this.views = views;
        this.context = context;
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
        pViewPager.removeView(views.get(position));
    }

    @Override
    public Object instantiateItem(View container, final int position) {
        // The listener is set again on every instantiation; since it depends only on the captured
        // position, replacing it changes nothing.
        views.get(position).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Connectivity is checked when the page is tapped rather than when it is built, so
                // the network state at the moment of the tap decides the outcome.
                if (!ApiClient.isNetworkAvailable(context)) {
                    AppUtils.showToastThrottled(context.getResources().getString(2131492865));
                } else {
                    // Only indexes 0 and 1 have targets; on a third page, taps while online fall
                    // through with no action.
                    if (position == 0) {
                        context.startActivity(new Intent(context, HelpPageActivity.class).putExtra("title", "推荐阅读").putExtra("url", "https://apis.fitness-app.example/fitness_article/article3.html"));
                    } else if (position == 1) {
                        context.startActivity(new Intent(context, HelpPageActivity.class).putExtra("title", "推荐阅读").putExtra("url", "https://apis.fitness-app.example/fitness_article/article5.html"));
                    }

                }
            }
        });

        ((ViewPager) container).addView(views.get(position), 0);
        return views.get(position);
    }

}
