package com.dorlatra.base.message.listener;

import com.dorlatra.jimsdk.jetim.model.MessageModel;

/**
 * Told on the main thread when a message's translation status changes (0 none, 1 translating,
 * 2 translated).
 */
public interface MessageTranslateStatusListener {
    void onTranslateStatusChanged(MessageModel model);
}
