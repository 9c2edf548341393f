/*
 * toConversationInfoEx copies an entity's state into a ConversationInfo and wraps it with the
 * row-only fields. The last message is stored twice: raw in the info, and converted through
 * OIMMsgBeanConverterUtils' cache. toConversationEntity goes back by building a JSON object and
 * letting Gson fill ConversationEntity. Each key must match the name Gson uses for a field, or
 * that field keeps its default.
 */
package com.dorlatra.jimsdk.jetim.utils;

import com.dorlatra.jimsdk.jetim.model.conversation.Conversation;
import com.dorlatra.jimsdk.jetim.model.conversation.ConversationInfo;
import com.dorlatra.jimsdk.jetim.model.conversation.ConversationInfoEx;
import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.owen.im.internal.connect.db.model.ConversationEntity;

import java.util.ArrayList;
import java.util.List;

/**
 * Turns the IM SDK's conversations into rows of the conversation list, and back.
 */
public class OIMSdkConversationUtils {
    private static final Gson GSON = new Gson();

    public static ConversationInfoEx toConversationInfoEx(ConversationEntity entity) {
        ConversationInfo info = new ConversationInfo();
        // The peer uid becomes the target id, so row equality (chat type and target id) follows
        // the entity's peer.
        info.setConversation(new Conversation(entity.getChatType(), entity.getPeerUid()));
        info.setUnreadCount(entity.getUnreadCount());
        info.setMarkedUnread(entity.getMarkedUnread());
        info.setMute(entity.isMute());
        info.setTop(entity.isTop());
        info.setUpdateTime(entity.getUpdateTime());
        info.setLastMessage(entity.getLastMessage());
        ConversationInfoEx ex = new ConversationInfoEx();
        ex.setConversationInfo(info);
        // An entity with no last message gives a null msgBean, since toMessageModel returns null
        // for null.
        ex.setMsgBean(OIMMsgBeanConverterUtils.toMessageModel(entity.getLastMessage()));
        ex.setDialogType(entity.getDialogType());
        ex.setUserName(entity.getName());
        ex.setAvatar(entity.getAvatar());
        return ex;
    }

    public static List<ConversationInfoEx> toConversationInfoExList(List<ConversationEntity> entities) {
        List<ConversationInfoEx> rows = new ArrayList<>();
        // A null list throws NullPointerException; an empty one gives an empty list.
        for (ConversationEntity entity : entities) {
            rows.add(toConversationInfoEx(entity));
        }
        return rows;
    }

    public static ConversationEntity toConversationEntity(ConversationInfoEx ex) {
        // The row must carry a ConversationInfo with a Conversation, or the next lines throw
        // NullPointerException.
        ConversationInfo info = ex.getConversationInfo();
        JsonObject json = new JsonObject();
        json.addProperty("peerUid", info.getConversation().getTargetId());
        json.addProperty("chatType", info.getConversation().getChatType());
        json.addProperty("dialogType", ex.getDialogType());
        json.addProperty("name", ex.getUserName());
        json.addProperty("avatar", ex.getAvatar());
        json.addProperty("unreadCount", info.getUnreadCount());
        json.addProperty("markedUnread", info.getMarkedUnread());
        json.addProperty("mute", info.isMute());
        json.addProperty("top", info.isTop());
        json.addProperty("updateTime", info.getUpdateTime());
        // A null last message becomes JSON null, so the entity's lastMessage is left null.
        json.add("lastMessage", GSON.toJsonTree(info.getLastMessage()));
        return GSON.fromJson(json, ConversationEntity.class);
    }
}
