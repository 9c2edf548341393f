/*
 * start opens the search screen through ScreenActivity.open, with no target, name or avatar.
 */
package com.dorlatra.imsdk.contact.activity;

import android.content.Context;

import com.dorlatra.base.activity.ScreenActivity;

/**
 * Search across contacts, groups and messages.
 */
public class SearchActivity extends ScreenActivity {

    public static void start(Context context) {
        open(context, SearchActivity.class, null, null, null);
    }
}
