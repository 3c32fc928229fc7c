/*
 * Keeps one process-wide list of activities so the app can close them all at once. Callers
 * register an activity with addActivity and drop it with removeActivity. finishAll walks the same
 * list, finishing and removing each entry. The list lives in a lazily created singleton, so every
 * caller shares it.
 */
package com.fendarel.massage.util;

import android.app.Activity;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

/**
 * 全局管理Activity 控制退出
 */
public class ActivityManager {
    public static final String TAG = "ActivityManager";
    /**
     * 单一实例
     */
    private static ActivityManager instance;
    /** Activity栈 */
    private List<Activity> activitys = new ArrayList<>();

    /**
     * 获取 ActivityManager单一实例
     */
    public static ActivityManager getInstance() {
        // The outer null check skips locking once the instance exists; the inner check stops two
        // threads that both saw null from each creating an instance.
        if (instance == null) {
            synchronized (ActivityManager.class) {
                if (instance == null) {
                    instance = new ActivityManager();
                }
            }
        }
        return instance;
    }

    public List<Activity> getActivitys() {
        // Returns the live list itself, so changes made through it alter what finishAll later
        // walks.
        return activitys;
    }

    /**
     * 添加Activity到栈
     */
    public void addActivity(Activity activity) {
        activitys.add(activity);
        Log.e(TAG, "addActivity 当前activity数量 --- >" + activitys.size());
    }

    /**
     * 从栈中移除指定的Activity
     */
    public void removeActivity(Activity activity) {
        // remove(Object) drops only the first matching entry, so an activity added twice stays
        // listed once.
        activitys.remove(activity);
        Log.e(TAG, "removeActivity 当前activity数量 --- >" + activitys.size());
    }

    /**
     * 清理栈，finish所有Activity
     */
    public void finishAll() {
        // Walking from the last index down lets remove(i) shrink the list without shifting entries
        // not yet visited, and the most recently added activity is finished first.
        for (int i = activitys.size() - 1; i >= 0; i--) {
            activitys.get(i).finish();
            activitys.remove(i);
        }
    }
}
