/*
 * Keeps the application instance in a static field at startup so that code without its own Context
 * can reach one through getContext.
 */
package com.valdedex.shop.base;

import android.app.Application;
import android.content.Context;
import android.util.Log;

public class BaseApplication extends Application {
    private static final String TAG = "WorkerApp";
    private static Context mContext;

    @Override
    public void onCreate() {
        super.onCreate();
        mContext = this;
        Log.d(TAG, "师傅端APP测试包启动");
    }

    /**
     * Returns null if called before onCreate has run.
     */
    public static Context getContext() {
        return mContext;
    }
}
