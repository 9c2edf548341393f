/*
 * Lets the user fill in a shortcut's name and address and saves it through a server request.
 * onCreate picks the add or edit title from whether an entry was given, fills the fields when
 * editing, and wires both buttons. save checks the input, completes the address, disables the
 * button and sends the request; each of the request's two callbacks enables the button again. The
 * listener may be set any time before a save succeeds; without one, the returned entry is dropped.
 */
package com.dorlatra.base.view;

import android.content.Context;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.dorlatra.base.R;
import com.dorlatra.base.http.HttpExceptionHandler;
import com.dorlatra.base.http.api.QuickWebSaveApi;
import com.dorlatra.base.quickweb.QuickWebEntity;
import com.dorlatra.base.utils.ToastUtil;
import com.dorlatra.jimsdk.http.HttpEngine;
import com.dorlatra.jimsdk.http.HttpListener;
import com.dorlatra.jimsdk.http.SimpleHttpCallback;
import com.dorlatra.jimsdk.http.core.HttpData;
import com.lxj.xpopup.core.BasePopupView;

/**
 * Adds a web shortcut (no entry given) or edits one: name and web address. Save stores it on the
 * server, hands the saved entry to the listener and closes; a failure is shown and the popup stays.
 */
public class QuickWebSetPopup extends BasePopupView {
    public interface OnSaveListener {
        void onSave(QuickWebEntity entity);
    }

    /**
     * Null when adding. Otherwise its id goes into the save request; when adding, the id sent is
     * null.
     */
    private final QuickWebEntity entity;
    private OnSaveListener onSaveListener;

    public QuickWebSetPopup(Context context, QuickWebEntity entity) {
        super(context);
        this.entity = entity;
    }

    public void setOnSaveListener(OnSaveListener onSaveListener) {
        this.onSaveListener = onSaveListener;
    }

    @Override
    protected int getImplLayoutId() {
        return R.layout.popup_quick_web_set;
    }

    @Override
    protected void onCreate() {
        EditText name = findViewById(R.id.et_name);
        EditText url = findViewById(R.id.et_url);
        TextView save = findViewById(R.id.tv_confirm);
        ((TextView) findViewById(R.id.tv_title)).setText(entity == null ? R.string.quick_web_set_title_add : R.string.quick_web_set_title_edit);
        save.setText(R.string.common_save);
        if (entity != null) {
            name.setText(entity.getName());
            url.setText(entity.getUrl());
        }
        findViewById(R.id.tv_cancel).setOnClickListener(v -> dismiss());
        // Both values are trimmed first, so input of only spaces counts as empty.
        save.setOnClickListener(v -> save(name.getText().toString().trim(), url.getText().toString().trim(), save));
    }

    private void save(String name, String url, View save) {
        if (name.isEmpty() || url.isEmpty()) {
            ToastUtil.show(R.string.quick_web_set_empty);
            return;
        }
        if (!url.contains("://")) {
            url = "http://" + url;
        }
        // One request at a time, so a double tap adds nothing twice.
        save.setEnabled(false);
        HttpEngine.request(new QuickWebSaveApi().setId(entity == null ? null : entity.getId()).setName(name).setUrl(url),
                new SimpleHttpCallback<HttpData<QuickWebEntity>>(new HttpListener<>()) {
            @Override
            public void onFail(Exception e) {
                // Enabled again on failure so the user can retry from the popup, which stays open.
                save.setEnabled(true);
                HttpExceptionHandler.handle(e);
            }

            @Override
            public void onSucceed(HttpData<QuickWebEntity> result) {
                save.setEnabled(true);
                // Closes before telling the listener, which gets the entry as the server returned
                // it.
                dismiss();
                if (onSaveListener != null) {
                    onSaveListener.onSave(result.getData());
                }
            }
        });
    }
}
