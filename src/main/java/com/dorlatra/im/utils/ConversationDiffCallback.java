/*
 * Compares an old and a new snapshot of the conversation list for DiffUtil, which turns the result
 * into inserts, removes, moves and changes. Both lists are read only by index, so neither may
 * change while the diff runs. Content is compared on the fields that the row shows.
 */
package com.dorlatra.im.utils;

import androidx.recyclerview.widget.DiffUtil;

import com.dorlatra.jimsdk.jetim.model.MessageModel;
import com.dorlatra.jimsdk.jetim.model.conversation.ConversationInfo;
import com.dorlatra.jimsdk.jetim.model.conversation.ConversationInfoEx;

import java.util.List;
import java.util.Objects;

/**
 * Rows are the same item when they are the same conversation, and the same content when nothing
 * the row shows has changed.
 */
public class ConversationDiffCallback extends DiffUtil.Callback {
    private final List<ConversationInfoEx> oldList;
    private final List<ConversationInfoEx> newList;

    public ConversationDiffCallback(List<ConversationInfoEx> oldList, List<ConversationInfoEx> newList) {
        this.oldList = oldList;
        this.newList = newList;
    }

    @Override
    public int getOldListSize() {
        return oldList.size();
    }

    @Override
    public int getNewListSize() {
        return newList.size();
    }

    @Override
    public boolean areItemsTheSame(int oldPosition, int newPosition) {
        // Whether two rows are the same item depends entirely on ConversationInfoEx.equals.
        return oldList.get(oldPosition).equals(newList.get(newPosition));
    }

    @Override
    public boolean areContentsTheSame(int oldPosition, int newPosition) {
        ConversationInfoEx a = oldList.get(oldPosition);
        ConversationInfoEx b = newList.get(newPosition);
        // When both sides hold the same object, the contents count as equal without reading any
        // field.
        if (a == b) {
            return true;
        }
        ConversationInfo x = a.getConversationInfo();
        ConversationInfo y = b.getConversationInfo();
        // Name and avatar may be null, hence Objects.equals. The last message counts as the same
        // when its client sequence matches, and two missing messages also match.
        return x.getUnreadCount() == y.getUnreadCount() && x.getMarkedUnread() == y.getMarkedUnread()
                && x.isMute() == y.isMute() && x.isTop() == y.isTop() && x.getUpdateTime() == y.getUpdateTime()
                && Objects.equals(a.getUserName(), b.getUserName()) && Objects.equals(a.getAvatar(), b.getAvatar())
                && Objects.equals(seq(a.getMsgBean()), seq(b.getMsgBean()));
    }

    private static String seq(MessageModel message) {
        return message == null ? null : message.getClientSeq();
    }
}
