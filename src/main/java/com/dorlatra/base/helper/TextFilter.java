/*
 * Holds the word list for checking outgoing text. The list is replaced as a whole when a refresh
 * request succeeds with data. Until then, or after a failed or empty reply, getWords keeps
 * returning the previous list, which starts empty.
 */
package com.dorlatra.base.helper;

import com.dorlatra.base.http.api.SensitiveWordsApi;
import com.dorlatra.jimsdk.http.HttpEngine;
import com.dorlatra.jimsdk.http.HttpListener;
import com.dorlatra.jimsdk.http.SimpleHttpCallback;
import com.dorlatra.jimsdk.http.core.HttpData;

import java.util.Collections;
import java.util.List;

/**
 * The words that outgoing text is checked against, loaded from the server.
 */
public class TextFilter {
    /**
     * volatile, so a list set on the callback's thread is seen by readers on other threads. The
     * reference is swapped rather than the list being edited.
     */
    private static volatile List<String> words = Collections.emptyList();

    public static void refresh() {
        HttpEngine.request(new SensitiveWordsApi(), new SimpleHttpCallback<HttpData<List<String>>>(new HttpListener<>()) {
            @Override
            public void onSucceed(HttpData<List<String>> result) {
                if (result != null && result.getData() != null) {
                    words = result.getData();
                }
            }
        });
    }

    public static List<String> getWords() {
        return words;
    }
}
