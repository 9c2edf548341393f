/*
 * Starts screens with a target id, user name and avatar as intent extras. On creation a screen
 * shows a plain text view with the activity title, followed by the name and target id when they
 * are non-empty. Subclasses such as ScanActivity reuse both halves through open.
 */
package com.dorlatra.base.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.widget.TextView;

/**
 * A screen the conversation list opens. This slice holds only its entry: the screen shows its
 * title and what it was opened with (target id, name, avatar).
 */
public class ScreenActivity extends Activity {
    public static final String EXTRA_TARGET_ID = "targetId";
    public static final String EXTRA_USER_NAME = "userName";
    public static final String EXTRA_AVATAR = "avatar";

    protected static void open(Context context, Class<? extends Activity> screen, String targetId, String userName, String avatar) {
        Intent intent = new Intent(context, screen);
        intent.putExtra(EXTRA_TARGET_ID, targetId);
        intent.putExtra(EXTRA_USER_NAME, userName);
        intent.putExtra(EXTRA_AVATAR, avatar);
        // Starting an activity from a context that is not an activity, such as the application,
        // requires FLAG_ACTIVITY_NEW_TASK, or Android refuses the start.
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        StringBuilder text = new StringBuilder(getTitle());
        // The name comes before the id, and the avatar extra is not shown. Empty or missing values
        // are skipped: with name "Ann" and no id, the text is the title then "Ann".
        for (String key : new String[]{EXTRA_USER_NAME, EXTRA_TARGET_ID}) {
            String value = getIntent().getStringExtra(key);
            if (!TextUtils.isEmpty(value)) {
                text.append('\n').append(value);
            }
        }
        TextView view = new TextView(this);
        view.setPadding(48, 48, 48, 48);
        view.setText(text);
        setContentView(view);
    }
}
