package com.owen.im.internal.listener;

import com.owen.im.internal.connect.db.model.ConversationEntity;

import java.util.List;

/**
 * Stand-in (IM SDK): told on the main thread of the conversations the IM server sends (action 1
 * list or update, 3 unread changed, 4 mute or top changed, 2 removed), of contact changes (the
 * contact as JSON) and of operations that failed.
 */
public interface ConversationUpdateListener {
    void onConversationChanged(int action, List<ConversationEntity> data);

    void onContactChanged(String userId, String contactJson);

    void onFail(int action, String msg);
}
