package com.dorlatra.im.app;

import android.app.Application;

import com.blankj.utilcode.util.Utils;
import com.tencent.mmkv.MMKV;

/**
 * The application: sets up utilcode and the KV store before any screen starts.
 */
public class ImApplication extends Application {
    @Override
    public void onCreate() {
        super.onCreate();
        Utils.init(this);
        MMKV.initialize(this);
    }
}
