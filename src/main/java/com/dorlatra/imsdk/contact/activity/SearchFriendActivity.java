package com.dorlatra.imsdk.contact.activity;

import android.content.Context;

import com.dorlatra.base.activity.ScreenActivity;

/**
 * Finding a user to add as a friend.
 */
public class SearchFriendActivity extends ScreenActivity {

    public static void start(Context context) {
        open(context, SearchFriendActivity.class, null, null, null);
    }
}
