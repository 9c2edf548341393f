package com.owen.im.internal.connect.db.model;

/**
 * Stand-in (IM SDK): a message as the IM server sends it, with the conversation it belongs to
 * (chat type and id, as the receiver sees it). Type 0 is text.
 */
public class MsgBean {
    private int chatType;
    private String chatId;
    private String clientSeq;
    private String senderUid;
    private boolean meSend;
    private int messageType;
    private String content;
    private long time;

    public int getChatType() {
        return chatType;
    }

    public String getChatId() {
        return chatId;
    }

    public String getClientSeq() {
        return clientSeq;
    }

    public String getSenderUid() {
        return senderUid;
    }

    public boolean isMeSend() {
        return meSend;
    }

    public int getMessageType() {
        return messageType;
    }

    public String getContent() {
        return content;
    }

    public long getTime() {
        return time;
    }
}
