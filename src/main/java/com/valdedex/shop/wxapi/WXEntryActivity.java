/*
 * Callback activity that only logs its launch and then closes itself; it handles nothing.
 */
package com.valdedex.shop.wxapi;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;

/**
 * 微信回调页面（空壳）
 */
public class WXEntryActivity extends Activity {

    private static final String TAG = "WXEntryActivity";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.d(TAG, "微信回调（测试包空壳，待接入微信SDK）");
        // Finishing inside onCreate means the activity never shows any UI.
        finish();
    }
}
