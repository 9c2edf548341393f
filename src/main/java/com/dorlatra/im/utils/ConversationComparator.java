/*
 * Sorting with it puts every pinned conversation before every unpinned one.
 */
package com.dorlatra.im.utils;

import com.dorlatra.jimsdk.jetim.model.conversation.ConversationInfoEx;

import java.util.Comparator;

/**
 * Pinned conversations first, then the most recently updated.
 */
public class ConversationComparator implements Comparator<ConversationInfoEx> {
    @Override
    public int compare(ConversationInfoEx a, ConversationInfoEx b) {
        boolean topA = a.getConversationInfo().isTop();
        boolean topB = b.getConversationInfo().isTop();
        if (topA != topB) {
            return topA ? -1 : 1;
        }
        // The arguments are swapped so the newest comes first: compare with update times 100 and
        // 200 returns a positive number, placing 200 ahead.
        return Long.compare(b.getConversationInfo().getUpdateTime(), a.getConversationInfo().getUpdateTime());
    }
}
