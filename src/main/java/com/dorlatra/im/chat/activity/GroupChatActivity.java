/*
 * start opens the group chat through ScreenActivity.open with the group's target id, display name
 * and avatar.
 */
package com.dorlatra.im.chat.activity;

import android.content.Context;

import com.dorlatra.base.activity.ScreenActivity;

/**
 * The chat of a group.
 */
public class GroupChatActivity extends ScreenActivity {

    public static void start(Context context, String targetId, String userName, String avatar) {
        open(context, GroupChatActivity.class, targetId, userName, avatar);
    }
}
