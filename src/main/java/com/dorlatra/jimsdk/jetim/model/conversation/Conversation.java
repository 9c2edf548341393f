package com.dorlatra.jimsdk.jetim.model.conversation;

/**
 * A conversation's identity: chat type (0 one-to-one, 1 group) and target id.
 */
public class Conversation {
    private final int chatType;
    private final String targetId;

    public Conversation(int chatType, String targetId) {
        this.chatType = chatType;
        this.targetId = targetId;
    }

    public int getChatType() {
        return chatType;
    }

    public String getTargetId() {
        return targetId;
    }
}
