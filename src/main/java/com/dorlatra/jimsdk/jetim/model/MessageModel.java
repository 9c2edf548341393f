package com.dorlatra.jimsdk.jetim.model;

/**
 * A message of the app: its conversation (chat type and id), its client sequence, its content
 * (a MsgTextContent for text) and its translation status (0 none, 1 translating, 2 translated).
 */
public class MessageModel {
    private final int chatType;
    private final String chatId;
    private final String clientSeq;
    private final boolean meSend;
    private final Object messageTypeBaseModel;
    private final long time;
    private volatile int translateStatus;

    public MessageModel(int chatType, String chatId, String clientSeq, boolean meSend, Object messageTypeBaseModel, long time) {
        this.chatType = chatType;
        this.chatId = chatId;
        this.clientSeq = clientSeq;
        this.meSend = meSend;
        this.messageTypeBaseModel = messageTypeBaseModel;
        this.time = time;
    }

    public int getChatType() {
        return chatType;
    }

    public String getChatId() {
        return chatId;
    }

    public String getClientSeq() {
        return clientSeq;
    }

    public boolean isMeSend() {
        return meSend;
    }

    public Object getMessageTypeBaseModel() {
        return messageTypeBaseModel;
    }

    public long getTime() {
        return time;
    }

    public int getTranslateStatus() {
        return translateStatus;
    }

    public void setTranslateStatus(int translateStatus) {
        this.translateStatus = translateStatus;
    }
}
