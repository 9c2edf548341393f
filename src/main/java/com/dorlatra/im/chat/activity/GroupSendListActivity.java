package com.dorlatra.im.chat.activity;

import android.content.Context;

import com.dorlatra.base.activity.ScreenActivity;

/**
 * The list of group sends (one message to many).
 */
public class GroupSendListActivity extends ScreenActivity {

    public static void start(Context context) {
        open(context, GroupSendListActivity.class, null, null, null);
    }
}
