/*
 * Binds each ConversationInfoEx to one row: its texts, its avatar, and which swipe actions and
 * colours show. Each pair of swipe views is driven by one flag, so exactly one view of each pair
 * is visible: clear or mark unread, mute on or off, pin set or cancel.
 */
package com.dorlatra.im.adapter;

import android.text.TextUtils;
import android.text.format.DateFormat;
import android.view.View;
import android.widget.ImageView;

import androidx.annotation.NonNull;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.viewholder.BaseViewHolder;
import com.dorlatra.jimsdk.imageloader.ImageLoader;
import com.dorlatra.jimsdk.jetim.model.MessageModel;
import com.dorlatra.jimsdk.jetim.model.content.chat.MsgTextContent;
import com.dorlatra.jimsdk.jetim.model.conversation.ConversationInfo;
import com.dorlatra.jimsdk.jetim.model.conversation.ConversationInfoEx;

import java.util.List;

import cn.dorlatra.im.R;

/**
 * Rows of the conversation list: name, last message (its translation once there is one), time,
 * unread count, and the swipe-menu buttons that fit the row's read, mute and pin state. The list
 * it is given stays its data.
 */
public class ConversationAdapter extends BaseQuickAdapter<ConversationInfoEx, BaseViewHolder> {
    /**
     * Fixed at construction and applied to each row on every bind, so a recycled row never keeps a
     * direction set elsewhere.
     */
    private final boolean rtl;

    public ConversationAdapter(int layoutResId, List<ConversationInfoEx> data, String userUid, boolean rtl) {
        super(layoutResId, data);
        this.rtl = rtl;
    }

    @Override
    protected void convert(@NonNull BaseViewHolder holder, ConversationInfoEx item) {
        ConversationInfo info = item.getConversationInfo();
        holder.itemView.setLayoutDirection(rtl ? View.LAYOUT_DIRECTION_RTL : View.LAYOUT_DIRECTION_LTR);
        holder.setText(R.id.tv_name, item.getUserName());
        holder.setText(R.id.tv_message, messageText(item.getMsgBean()));
        // An update time of 0 or less shows no time; otherwise the row shows the hour and minute
        // of the day, e.g. 14:05.
        holder.setText(R.id.tv_time, info.getUpdateTime() > 0 ? DateFormat.format("HH:mm", info.getUpdateTime()) : "");
        // A row counts as unread when it has a real count or a marked-unread flag. A marked row
        // with a count of 0 shows the badge with empty text.
        boolean unread = info.getUnreadCount() > 0 || info.getMarkedUnread() > 0;
        holder.setText(R.id.tv_unread, info.getUnreadCount() > 0 ? String.valueOf(info.getUnreadCount()) : "");
        holder.setGone(R.id.tv_unread, !unread);
        holder.setGone(R.id.view_clear_unread, !unread);
        holder.setGone(R.id.view_marked_unread, unread);
        holder.setGone(R.id.view_mute_on, info.isMute());
        holder.setGone(R.id.view_mute_off, !info.isMute());
        holder.setGone(R.id.view_top_set, info.isTop());
        holder.setGone(R.id.view_top_cancel, !info.isTop());
        // Pinned rows get a light blue-grey background and the others white; both colours are
        // opaque ARGB values.
        holder.setBackgroundColor(R.id.area_content, info.isTop() ? 0xFFF1F4F9 : 0xFFFFFFFF);
        ImageView avatar = holder.getView(R.id.iv_avatar);
        ImageLoader.getInstance().load(item.getAvatar()).placeholder(R.drawable.default_avatar).into(avatar);
    }

    /**
     * No message gives an empty text. A text message gives its translation when that is not empty,
     * and its text otherwise. Any other content falls back to String.valueOf of the content.
     */
    private static String messageText(MessageModel message) {
        if (message == null) {
            return "";
        }
        if (message.getMessageTypeBaseModel() instanceof MsgTextContent) {
            MsgTextContent text = (MsgTextContent) message.getMessageTypeBaseModel();
            return TextUtils.isEmpty(text.getTranslation()) ? text.getText() : text.getTranslation();
        }
        return String.valueOf(message.getMessageTypeBaseModel());
    }
}
