/*
 * start opens the sign-in helper screen through ScreenActivity.open with a target id and no name
 * or avatar.
 */
package com.dorlatra.im.mine.activity;

import android.content.Context;

import com.dorlatra.base.activity.ScreenActivity;

/**
 * The sign-in helper's messages.
 */
public class SignInHelperActivity extends ScreenActivity {

    public static void start(Context context, String targetId) {
        open(context, SignInHelperActivity.class, targetId, null, null);
    }
}
