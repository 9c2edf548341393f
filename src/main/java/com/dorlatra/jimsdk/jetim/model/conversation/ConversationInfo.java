/*
 * Plain mutable holder filled from an SDK conversation entity by OIMSdkConversationUtils and read
 * back by it. It is not synchronized.
 */
package com.dorlatra.jimsdk.jetim.model.conversation;

import com.owen.im.internal.connect.db.model.MsgBean;

/**
 * A conversation's state: unread counts, mute, pin, last message and its time.
 */
public class ConversationInfo {
    /**
     * Null until set; ConversationInfoEx.key() then returns null, so two such rows compare equal
     * to each other.
     */
    private Conversation conversation;
    private int unreadCount;
    /**
     * Kept separately from unreadCount; both are copied to and from the entity unchanged.
     */
    private int markedUnread;
    private boolean mute;
    private boolean top;
    private long updateTime;
    /**
     * The SDK's raw message; the app's MessageModel for the same message is held on
     * ConversationInfoEx.
     */
    private MsgBean lastMessage;

    public Conversation getConversation() {
        return conversation;
    }

    public void setConversation(Conversation conversation) {
        this.conversation = conversation;
    }

    public int getUnreadCount() {
        return unreadCount;
    }

    public void setUnreadCount(int unreadCount) {
        this.unreadCount = unreadCount;
    }

    public int getMarkedUnread() {
        return markedUnread;
    }

    public void setMarkedUnread(int markedUnread) {
        this.markedUnread = markedUnread;
    }

    public boolean isMute() {
        return mute;
    }

    public void setMute(boolean mute) {
        this.mute = mute;
    }

    public boolean isTop() {
        return top;
    }

    public void setTop(boolean top) {
        this.top = top;
    }

    public long getUpdateTime() {
        return updateTime;
    }

    public void setUpdateTime(long updateTime) {
        this.updateTime = updateTime;
    }

    public MsgBean getLastMessage() {
        return lastMessage;
    }

    public void setLastMessage(MsgBean lastMessage) {
        this.lastMessage = lastMessage;
    }
}
