package com.owen.im.internal.connect.db.model;

/**
 * Stand-in (IM SDK): a conversation as the IM server sends it. chatType 0 is a one-to-one chat
 * and 1 a group; dialogType says which screen opens it (0 single, 1 group, 3 group send, 5 group
 * apply, 50 file helper, 99 sign-in helper).
 */
public class ConversationEntity {
    private String peerUid;
    private int chatType;
    private int dialogType;
    private String name;
    private String avatar;
    private int unreadCount;
    private int markedUnread;
    private boolean mute;
    private boolean top;
    private long updateTime;
    private MsgBean lastMessage;

    public String getPeerUid() {
        return peerUid;
    }

    public void setPeerUid(String peerUid) {
        this.peerUid = peerUid;
    }

    public int getChatType() {
        return chatType;
    }

    public int getDialogType() {
        return dialogType;
    }

    public String getName() {
        return name;
    }

    public String getAvatar() {
        return avatar;
    }

    public int getUnreadCount() {
        return unreadCount;
    }

    public int getMarkedUnread() {
        return markedUnread;
    }

    public boolean isMute() {
        return mute;
    }

    public boolean isTop() {
        return top;
    }

    public long getUpdateTime() {
        return updateTime;
    }

    public MsgBean getLastMessage() {
        return lastMessage;
    }
}
