/*
 * Keeps the three texts from the constructor and puts them on the layout in onCreate. Cancel only
 * closes the popup. Confirm closes it and then calls the listener, if one was set, so the listener
 * runs after dismissal has been asked for.
 */
package com.dorlatra.base.view.custom;

import android.content.Context;
import android.widget.TextView;

import com.dorlatra.base.R;
import com.lxj.xpopup.core.BasePopupView;

/**
 * A confirmation dialog: title, tips, cancel, and a confirm button (on the right, in the primary
 * colour) that tells its listener and closes.
 */
public class CustomRightPrimaryPopup extends BasePopupView {
    public interface OnConfirmClickListener {
        void onConfirm();
    }

    /**
     * Label for the confirm button, set in onCreate, so each caller can pass the verb that fits
     * its action.
     */
    private final String confirmText;
    private final String title;
    private final String tips;
    /**
     * Optional; the click reads it when confirm is tapped, so it may be set any time before then.
     */
    private OnConfirmClickListener onConfirmClickListener;

    public CustomRightPrimaryPopup(Context context, String confirmText, String title, String tips) {
        super(context);
        this.confirmText = confirmText;
        this.title = title;
        this.tips = tips;
    }

    public void setOnConfirmClickListener(OnConfirmClickListener onConfirmClickListener) {
        this.onConfirmClickListener = onConfirmClickListener;
    }

    @Override
    protected int getImplLayoutId() {
        return R.layout.popup_custom_right_primary;
    }

    @Override
    protected void onCreate() {
        ((TextView) findViewById(R.id.tv_title)).setText(title);
        ((TextView) findViewById(R.id.tv_tips)).setText(tips);
        TextView confirm = findViewById(R.id.tv_confirm);
        confirm.setText(confirmText);
        findViewById(R.id.tv_cancel).setOnClickListener(v -> dismiss());
        confirm.setOnClickListener(v -> {
            dismiss();
            if (onConfirmClickListener != null) {
                onConfirmClickListener.onConfirm();
            }
        });
    }
}
