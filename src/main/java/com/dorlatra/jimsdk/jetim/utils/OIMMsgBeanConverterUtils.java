package com.dorlatra.jimsdk.jetim.utils;

import com.dorlatra.jimsdk.jetim.model.MessageModel;
import com.dorlatra.jimsdk.jetim.model.content.chat.MsgTextContent;
import com.owen.im.internal.connect.db.model.MsgBean;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Turns the IM SDK's messages into the app's. The same message (conversation and client
 * sequence) always gives the same MessageModel, so a translation made for it shows wherever the
 * message does.
 */
public class OIMMsgBeanConverterUtils {
    private static final Map<String, MessageModel> MODELS = new LinkedHashMap<String, MessageModel>(64, 0.75f, true) {
        @Override
        protected boolean removeEldestEntry(Map.Entry<String, MessageModel> eldest) {
            return size() > 500;
        }
    };

    /**
     * A text (type 0) gets a MsgTextContent, other types keep their
     * raw content.
     */
    public static MessageModel toMessageModel(MsgBean msgBean) {
        if (msgBean == null) {
            return null;
        }
        String key = msgBean.getChatType() + ":" + msgBean.getChatId() + ":" + msgBean.getClientSeq();
        synchronized (MODELS) {
            MessageModel model = MODELS.get(key);
            if (model == null) {
                Object content = msgBean.getMessageType() == 0 ? new MsgTextContent(msgBean.getContent()) : msgBean.getContent();
                model = new MessageModel(msgBean.getChatType(), msgBean.getChatId(), msgBean.getClientSeq(), msgBean.isMeSend(), content, msgBean.getTime());
                MODELS.put(key, model);
            }
            return model;
        }
    }
}
