/*
 * A request to translate a message's text for a user in a chat. MessageTranslateManage fills it
 * through the chained setters and reads Result's translation, treating a missing one as a failure.
 */
package com.dorlatra.base.http.api;

import com.dorlatra.jimsdk.http.HttpApi;

/**
 * The translation of a message's text, for a user in a chat.
 */
public class TranslateApi implements HttpApi {
    private String text;
    private String userUid;
    private String chatId;

    public TranslateApi setText(String text) {
        this.text = text;
        return this;
    }

    public TranslateApi setUserUid(String userUid) {
        this.userUid = userUid;
        return this;
    }

    public TranslateApi setChatId(String chatId) {
        this.chatId = chatId;
        return this;
    }

    @Override
    public String getApi() {
        return "message/v1/translate";
    }

    public static class Result {
        private String translation;

        public String getTranslation() {
            return translation;
        }
    }
}
