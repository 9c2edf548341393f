package com.dorlatra.im.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import com.dorlatra.base.racing.enterprise.EnterpriseManagerEX;
import com.dorlatra.base.utils.SpManager;
import com.dorlatra.im.fragment.ConversationFragment;
import com.owen.im.OIM;

import cn.dorlatra.im.R;

/**
 * The app's main screen: the conversation list above a conversation tab whose badge shows the
 * unread total. Tapping the tab again scrolls to the next unread conversation. At start it runs
 * the boot race for the current app: on success the conversation screen shows, the IM SDK
 * connects to the raced TCP servers and the system config is pulled periodically; on failure the
 * error shows.
 */
public class MainActivity extends FragmentActivity {
    private ConversationFragment conversationFragment;
    private TextView badge;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        badge = findViewById(R.id.tv_tab_badge);
        conversationFragment = (ConversationFragment) getSupportFragmentManager().findFragmentById(R.id.main_container);
        findViewById(R.id.tab_conversation).setOnClickListener(view -> {
            if (conversationFragment != null) {
                conversationFragment.scrollToUnread();
            }
        });
        if (savedInstanceState == null) {
            boot();
        }
    }

    private void boot() {
        EnterpriseManagerEX manager = EnterpriseManagerEX.getInstance();
        // entering clears caches, timers and detection, so it comes before the race
        manager.enterEnterprise();
        manager.startRacingForApp(this, SpManager.getInstance().getCurrentAppId(), false, (bootInfo, errors, message, errorInfo) -> {
            if (bootInfo != null) {
                SpManager.getInstance().saveBootInfo(bootInfo);
                // the conversation screen talks to the raced servers, so it comes once they are known
                conversationFragment = ConversationFragment.newInstance();
                getSupportFragmentManager().beginTransaction().add(R.id.main_container, conversationFragment).commitNow();
                manager.resetAndStartSystemConfigTimer(bootInfo.getConfigInfo().getUrlEntity());
                OIM.getInstance().getConnectionManager().updateTcpList(bootInfo.getTcpList());
            } else {
                TextView error = findViewById(R.id.tv_boot_error);
                error.setText(message + " (" + errorInfo.getFullCode() + ")");
                error.setVisibility(View.VISIBLE);
            }
        });
    }

    public void refreshUnreadCount() {
        int unread = OIM.getInstance().getConversationManager().getTotalUnreadCount();
        badge.setVisibility(unread > 0 ? View.VISIBLE : View.GONE);
        badge.setText(unread > 99 ? "99+" : String.valueOf(unread));
    }
}
