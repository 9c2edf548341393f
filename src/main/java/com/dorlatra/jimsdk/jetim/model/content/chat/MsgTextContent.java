package com.dorlatra.jimsdk.jetim.model.content.chat;

/**
 * The content of a text message, with its translation once there is one.
 */
public class MsgTextContent {
    private final String text;
    private volatile String translation;

    public MsgTextContent(String text) {
        this.text = text;
    }

    public String getText() {
        return text;
    }

    public String getTranslation() {
        return translation;
    }

    public void setTranslation(String translation) {
        this.translation = translation;
    }
}
