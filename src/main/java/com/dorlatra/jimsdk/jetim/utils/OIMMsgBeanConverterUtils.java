package com.dorlatra.jimsdk.jetim.utils;

import com.dorlatra.jimsdk.jetim.model.MessageModel;
import com.dorlatra.jimsdk.jetim.model.content.chat.MsgTextContent;
import com.owen.im.internal.connect.db.model.MsgBean;

/**
 * Turns the IM SDK's messages into the app's.
 */
public class OIMMsgBeanConverterUtils {

    /**
     * A text (type 0) gets a MsgTextContent, other types keep their
     * raw content.
     */
    public static MessageModel toMessageModel(MsgBean msgBean) {
        if (msgBean == null) {
            return null;
        }
        Object content = msgBean.getMessageType() == 0 ? new MsgTextContent(msgBean.getContent()) : msgBean.getContent();
        return new MessageModel(msgBean.getChatType(), msgBean.getChatId(), msgBean.getClientSeq(), msgBean.isMeSend(), content, msgBean.getTime());
    }
}
