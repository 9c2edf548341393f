package com.dorlatra.base.message.listener;

import com.dorlatra.jimsdk.jetim.model.MessageModel;

/**
 * A translation status listener that ignores every change unless overridden.
 */
public class SimpleMessageTranslateStatusListener implements MessageTranslateStatusListener {
    @Override
    public void onTranslateStatusChanged(MessageModel model) {
    }
}
