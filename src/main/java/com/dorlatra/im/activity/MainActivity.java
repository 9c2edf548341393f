package com.dorlatra.im.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import com.dorlatra.im.fragment.ConversationFragment;
import com.owen.im.OIM;

import cn.dorlatra.im.R;

/**
 * The app's main screen: the conversation list above a conversation tab whose badge shows the
 * unread total. Tapping the tab again scrolls to the next unread conversation.
 */
public class MainActivity extends FragmentActivity {
    private ConversationFragment conversationFragment;
    private TextView badge;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        badge = findViewById(R.id.tv_tab_badge);
        if (savedInstanceState == null) {
            conversationFragment = ConversationFragment.newInstance();
            getSupportFragmentManager().beginTransaction().add(R.id.main_container, conversationFragment).commitNow();
        } else {
            conversationFragment = (ConversationFragment) getSupportFragmentManager().findFragmentById(R.id.main_container);
        }
        findViewById(R.id.tab_conversation).setOnClickListener(view -> conversationFragment.scrollToUnread());
    }

    public void refreshUnreadCount() {
        int unread = OIM.getInstance().getConversationManager().getTotalUnreadCount();
        badge.setVisibility(unread > 0 ? View.VISIBLE : View.GONE);
        badge.setText(unread > 99 ? "99+" : String.valueOf(unread));
    }
}
