/*
 * start opens the screen that builds a new group from invited contacts, through
 * ScreenActivity.open, with no target, name or avatar.
 */
package com.dorlatra.imsdk.contact.activity;

import android.content.Context;

import com.dorlatra.base.activity.ScreenActivity;

/**
 * Creating a group by inviting contacts.
 */
public class ContactInviteNewActivity extends ScreenActivity {

    public static void start(Context context) {
        open(context, ContactInviteNewActivity.class, null, null, null);
    }
}
