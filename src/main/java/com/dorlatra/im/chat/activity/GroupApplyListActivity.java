/*
 * Opens the group join-request screen through ScreenActivity.open, passing no target, user name or
 * avatar.
 */
package com.dorlatra.im.chat.activity;

import android.content.Context;

import com.dorlatra.base.activity.ScreenActivity;

/**
 * The requests to join groups.
 */
public class GroupApplyListActivity extends ScreenActivity {

    public static void start(Context context) {
        open(context, GroupApplyListActivity.class, null, null, null);
    }
}
