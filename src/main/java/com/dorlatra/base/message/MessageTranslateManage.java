package com.dorlatra.base.message;

import com.blankj.utilcode.util.ThreadUtils;
import com.dorlatra.base.http.api.TranslateApi;
import com.dorlatra.base.message.listener.MessageTranslateStatusListener;
import com.dorlatra.jimsdk.http.HttpEngine;
import com.dorlatra.jimsdk.http.HttpListener;
import com.dorlatra.jimsdk.http.SimpleHttpCallback;
import com.dorlatra.jimsdk.http.core.HttpData;
import com.dorlatra.jimsdk.jetim.model.MessageModel;
import com.dorlatra.jimsdk.jetim.model.content.chat.MsgTextContent;
import com.logan.Logger;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Translates the text of messages through the server and tells its listeners, on the main
 * thread, of each status change (1 translating, 2 translated, 0 failed). It keeps the latest
 * translations by chat and client sequence, so a message seen again need not be asked for again.
 */
public class MessageTranslateManage {
    private static final String TAG = "MessageTranslateManage";
    private static final int KEPT_TRANSLATIONS = 200;
    private static final MessageTranslateManage INSTANCE = new MessageTranslateManage();

    private final List<MessageTranslateStatusListener> listeners = new CopyOnWriteArrayList<>();
    private final Map<String, String> translations = Collections.synchronizedMap(new LinkedHashMap<String, String>() {
        @Override
        protected boolean removeEldestEntry(Map.Entry<String, String> eldest) {
            return size() > KEPT_TRANSLATIONS;
        }
    });

    public static MessageTranslateManage getInstance() {
        return INSTANCE;
    }

    public void addTranslateStatusListener(MessageTranslateStatusListener listener) {
        if (!listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    public void removeTranslateStatusListener(MessageTranslateStatusListener listener) {
        listeners.remove(listener);
    }

    /**
     * Translates a text message of the chat for the user. With reuseTranslation, a translation
     * already made for the same message is taken without asking the server; with notifyListeners
     * the listeners are told of each status change.
     */
    public void translate(String userUid, String chatId, MessageModel model, boolean reuseTranslation, boolean notifyListeners) {
        if (!(model.getMessageTypeBaseModel() instanceof MsgTextContent)) {
            return;
        }
        MsgTextContent content = (MsgTextContent) model.getMessageTypeBaseModel();
        String key = chatId + ":" + model.getClientSeq();
        String known = reuseTranslation ? translations.get(key) : null;
        if (known != null) {
            content.setTranslation(known);
            setStatus(model, 2, notifyListeners);
            return;
        }
        setStatus(model, 1, notifyListeners);
        TranslateApi api = new TranslateApi().setText(content.getText()).setUserUid(userUid).setChatId(chatId);
        HttpEngine.request(api, new SimpleHttpCallback<HttpData<TranslateApi.Result>>(new HttpListener<>()) {
            @Override
            public void onSucceed(HttpData<TranslateApi.Result> result) {
                String translation = result.getData() == null ? null : result.getData().getTranslation();
                if (translation == null) {
                    onFail(new IllegalStateException("no translation"));
                    return;
                }
                translations.put(key, translation);
                content.setTranslation(translation);
                setStatus(model, 2, notifyListeners);
            }

            @Override
            public void onFail(Exception e) {
                Logger.warn(TAG, "translate failed: " + e);
                setStatus(model, 0, notifyListeners);
            }
        });
    }

    private void setStatus(MessageModel model, int status, boolean notifyListeners) {
        model.setTranslateStatus(status);
        if (notifyListeners) {
            ThreadUtils.runOnUiThread(() -> {
                for (MessageTranslateStatusListener listener : listeners) {
                    listener.onTranslateStatusChanged(model);
                }
            });
        }
    }
}
