package com.android.dk.simple;

import android.app.Activity;

import java.util.ArrayList;
import java.util.LinkedList;

/**
 * Keeps a process-wide record of activities in static lists, so every ActivityStack handle shares
 * the same data. push appends, so getTopActivity returns the most recently pushed entry; remove
 * and finishAll take entries out. openActivities is a second, separate list that the methods here
 * do not touch.
 */
public class ActivityStack {


    private static LinkedList<Activity> activities = new LinkedList<>();

    /**
     * 已经开启的所有活动activity
     */
    public static ArrayList<Activity> openActivities = new ArrayList<>();

    private static ActivityStack instance = null;

    //构造函数私有化，即单例模式
    private ActivityStack(){}

    /**
     * 全局唯一实例
     */
    public static ActivityStack getInstance() {
        if (instance == null) {
            instance = new ActivityStack();
        }
        return instance;
    }

    /**
     * 返回此时最上层的Activity，如果没有返回null;
     */
    public static Activity getTopActivity() {
        if(activities != null && activities.size() != 0) {
            // The last element is the latest push; an empty list gives null.
            return activities.get(activities.size() - 1);
        } else {
            return null;
        }
    }

    /**
     * 向栈中添加一个对象
     */
    public void push(Activity activity) {
        activities.add(activity);
    }

    /**
     * 移除所有
     */
    public void clear() {
        activities.clear();
    }


    /**
     * 结束并移除所有对象
     */
    public void finishAll() {
        // Every non-null entry is finished first, and the list is cleared only after the loop
        // ends, so the iteration is not disturbed.
        for (Activity activity : activities) {
            if (null != activity) {
                activity.finish();
            }
        }
        activities.clear();
    }


    /**
     *
     * @return 栈的引用
     */
    public LinkedList<Activity> getActivities() {
        return activities;
    }

    /**
     * 去除栈中的对象
     */
    public void remove(Activity act) {
        // Only the first match goes if an activity was pushed more than once.
        if(activities.contains(act)) activities.remove(act);
    }
}
