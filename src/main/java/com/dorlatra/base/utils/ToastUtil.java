package com.dorlatra.base.utils;

import android.widget.Toast;

import com.blankj.utilcode.util.ThreadUtils;
import com.blankj.utilcode.util.Utils;

/**
 * Short toasts, shown on the main thread whatever thread asks.
 */
public class ToastUtil {

    public static void show(int resId) {
        show(Utils.getApp().getString(resId));
    }

    public static void show(String text) {
        ThreadUtils.runOnUiThread(() -> Toast.makeText(Utils.getApp(), text, Toast.LENGTH_SHORT).show());
    }
}
