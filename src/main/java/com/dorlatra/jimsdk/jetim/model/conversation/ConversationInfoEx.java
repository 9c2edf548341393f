package com.dorlatra.jimsdk.jetim.model.conversation;

import com.dorlatra.jimsdk.jetim.model.MessageModel;

import java.util.Objects;

/**
 * A row of the conversation list: the conversation's state, its last message as the app shows it
 * (msgBean, with its translation), its dialog type, name and avatar. Two rows are equal when they
 * are the same conversation (chat type and target id).
 */
public class ConversationInfoEx {
    public static final String FILE_HELPER_UID = "100002";

    private ConversationInfo conversationInfo;
    private MessageModel msgBean;
    private int dialogType;
    private String userName;
    private String avatar;

    public ConversationInfo getConversationInfo() {
        return conversationInfo;
    }

    public void setConversationInfo(ConversationInfo conversationInfo) {
        this.conversationInfo = conversationInfo;
    }

    public MessageModel getMsgBean() {
        return msgBean;
    }

    public void setMsgBean(MessageModel msgBean) {
        this.msgBean = msgBean;
    }

    public int getDialogType() {
        return dialogType;
    }

    public void setDialogType(int dialogType) {
        this.dialogType = dialogType;
    }

    public String getUserName() {
        return userName;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    public String getAvatar() {
        return avatar;
    }

    public void setAvatar(String avatar) {
        this.avatar = avatar;
    }

    public boolean isUserFileHelper() {
        return dialogType == 50 || (key() != null && FILE_HELPER_UID.equals(conversationInfo.getConversation().getTargetId()));
    }

    private String key() {
        if (conversationInfo == null || conversationInfo.getConversation() == null) {
            return null;
        }
        Conversation conversation = conversationInfo.getConversation();
        return conversation.getChatType() + ":" + conversation.getTargetId();
    }

    @Override
    public boolean equals(Object o) {
        return this == o || (o instanceof ConversationInfoEx && Objects.equals(key(), ((ConversationInfoEx) o).key()));
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(key());
    }
}
