/*
 * Feeds a ViewPager from a caller-supplied list of fragments and adds each page's fragment under a
 * tag built from the pager id and item id. Because getItemPosition always answers POSITION_NONE, a
 * notifyDataSetChanged makes the pager instantiate every page again. instantiateItem then builds
 * one transaction that removes each listed fragment still registered under its tag and adds the
 * requested one, so the pager never holds stale copies.
 */
package com.android.dk.simple.adapter;

import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.fragment.app.FragmentTransaction;

import com.android.dk.simple.fragment.BaseFragment;

import java.util.List;

public class BaseFragmentAdapter extends FragmentPagerAdapter {
    /**
     * Kept alongside the superclass's copy so that instantiateItem can open and commit its own
     * transactions.
     */
    private FragmentManager fragmentManager;
    // 保存FragmentManager

    private List<Fragment> fragments;
    // 保存fragment的集合 控制fragment

    public BaseFragmentAdapter(FragmentManager fragmentManager, List<Fragment> fragments) {
        super(fragmentManager);
        this.fragmentManager = fragmentManager;
        this.fragments = fragments;
    }

    /**
     * 用于返回fragment的Tag值 进行fragment的控制
     * @param viewId ViewPager的id
     * @param id fragment的itemId
     * @return 返回Tag标签值
     */
    private String makeFragmentName(int viewId, long id) {
        // Tags found by findFragmentByTag in instantiateItem must match this format exactly; for
        // example, pager id 5 and item id 2 give android:switcher:5:2.
        return "android:switcher:" + viewId + ":" + id;
        // android:switcher:viewPager的id:itemId
    }

    @Override
    public int getCount() {
        // 返回fragment集合的长度
        return fragments.size();
    }

    @Override
    public Fragment getItem(int position) {
        // 获得当前的fragment
        return fragments.get(position);
    }

    @Override
    public int getItemPosition(Object object) {
        // 返回POSITION_NONE 刷新时重新创建item
        return POSITION_NONE;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        // 先移除已添加的fragment 再添加并显示当前位置的fragment
        FragmentTransaction fragmentTransaction=fragmentManager.beginTransaction();
        // With the default getItemId, each id equals its index, so these tags are the same ones
        // the add below uses for each position.
        for (int i = 0; i <getCount() ; i++) {
            long itemId =getItemId(i);
            String tag=makeFragmentName(container.getId(),itemId);
            BaseFragment baseFragment= (BaseFragment)fragmentManager.findFragmentByTag(tag);
            if (baseFragment!=null) {
                fragmentTransaction.remove(baseFragment);//移除fragment 事务
            }
        }
        // The add, attach and commit happen in the same transaction as the removals, so one commit
        // swaps the page, and the tag lets the next call find and remove it.
        fragmentTransaction.add(container.getId(),getItem(position),makeFragmentName(container.getId(),getItemId(position))).attach(getItem(position)).commit();
        return getItem(position);
    }
}
