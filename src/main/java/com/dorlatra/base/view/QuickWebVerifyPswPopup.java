package com.dorlatra.base.view;

import android.content.Context;
import android.view.View;
import android.widget.EditText;

import com.dorlatra.base.R;
import com.dorlatra.base.quickweb.QuickWebEntity;
import com.lxj.xpopup.core.BasePopupView;

/**
 * Asks for a locked web shortcut's password. The right one closes the popup and hands the entry
 * to the listener; a wrong one shows an error and leaves the popup open.
 */
public class QuickWebVerifyPswPopup extends BasePopupView {
    public interface OnVerifyListener {
        void onVerify(QuickWebEntity entity);
    }

    private final QuickWebEntity entity;
    private OnVerifyListener onVerifyListener;

    public QuickWebVerifyPswPopup(Context context, QuickWebEntity entity) {
        super(context);
        this.entity = entity;
    }

    public void setOnVerifyListener(OnVerifyListener onVerifyListener) {
        this.onVerifyListener = onVerifyListener;
    }

    @Override
    protected int getImplLayoutId() {
        return R.layout.popup_quick_web_verify_psw;
    }

    @Override
    protected void onCreate() {
        EditText password = findViewById(R.id.et_password);
        View error = findViewById(R.id.tv_error);
        findViewById(R.id.tv_cancel).setOnClickListener(v -> dismiss());
        findViewById(R.id.tv_confirm).setOnClickListener(v -> {
            if (entity.getPassword() == null || !entity.getPassword().equals(password.getText().toString())) {
                error.setVisibility(View.VISIBLE);
                return;
            }
            dismiss();
            if (onVerifyListener != null) {
                onVerifyListener.onVerify(entity);
            }
        });
    }
}
