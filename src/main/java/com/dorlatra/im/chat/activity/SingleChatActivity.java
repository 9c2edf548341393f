/*
 * start opens the one-to-one chat through ScreenActivity.open with the other user's target id,
 * name and avatar.
 */
package com.dorlatra.im.chat.activity;

import android.content.Context;

import com.dorlatra.base.activity.ScreenActivity;

/**
 * The one-to-one chat with a user.
 */
public class SingleChatActivity extends ScreenActivity {

    public static void start(Context context, String targetId, String userName, String avatar) {
        open(context, SingleChatActivity.class, targetId, userName, avatar);
    }
}
