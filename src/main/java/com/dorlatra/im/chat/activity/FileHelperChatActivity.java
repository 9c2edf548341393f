package com.dorlatra.im.chat.activity;

import android.content.Context;

import com.dorlatra.base.activity.ScreenActivity;

/**
 * The file helper chat (files sent to oneself).
 */
public class FileHelperChatActivity extends ScreenActivity {

    public static void start(Context context, String targetId, String userName, String avatar) {
        open(context, FileHelperChatActivity.class, targetId, userName, avatar);
    }
}
