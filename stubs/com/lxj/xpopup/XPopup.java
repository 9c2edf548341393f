// Stand-in for XPopup's XPopup: its Builder, which configures and creates popups.
package com.lxj.xpopup;

import android.content.Context;
import android.view.View;

import com.lxj.xpopup.core.AttachPopupView;
import com.lxj.xpopup.core.BasePopupView;
import com.lxj.xpopup.interfaces.OnSelectListener;
import com.lxj.xpopup.interfaces.SimpleCallback;

public class XPopup {

    /**
     * autoOpenSoftInput, isLightStatusBar, g, k and p tune behaviour this stand-in does not have,
     * so they are accepted and change nothing.
     */
    public static class Builder {
        private final Context context;
        private boolean dismissOnTouchOutside = true;
        private boolean destroyOnDismiss = false;
        private boolean hasShadowBg = true;
        private boolean darkTheme = false;
        private int offsetX;
        private int offsetY;
        private View atView;
        private SimpleCallback callback;

        public Builder(Context context) {
            this.context = context;
        }

        public Builder autoOpenSoftInput(boolean value) {
            return this;
        }

        public Builder g(boolean value) {
            return this;
        }

        public Builder k(boolean value) {
            return this;
        }

        public Builder p(boolean value) {
            return this;
        }

        public Builder isLightStatusBar(boolean value) {
            return this;
        }

        public Builder dismissOnTouchOutside(boolean value) {
            dismissOnTouchOutside = value;
            return this;
        }

        public Builder isDestroyOnDismiss(boolean value) {
            destroyOnDismiss = value;
            return this;
        }

        /**
         * Dims what is under the popup.
         */
        public Builder hasShadowBg(boolean value) {
            hasShadowBg = value;
            return this;
        }

        public Builder isDarkTheme(boolean value) {
            darkTheme = value;
            return this;
        }

        public Builder offsetX(int value) {
            offsetX = value;
            return this;
        }

        public Builder offsetY(int value) {
            offsetY = value;
            return this;
        }

        /**
         * The anchor of an attached popup.
         */
        public Builder atView(View view) {
            atView = view;
            return this;
        }

        public Builder setPopupCallback(SimpleCallback callback) {
            this.callback = callback;
            return this;
        }

        /**
         * Unlike XPopup, whose asCustom hands the popup every builder setting, this stub copies
         * only four fields. Offsets, the anchor and the dark theme therefore reach only popups
         * built by asAttachList.
         */
        public BasePopupView asCustom(BasePopupView popup) {
            popup.dismissOnTouchOutside = dismissOnTouchOutside;
            popup.destroyOnDismiss = destroyOnDismiss;
            popup.hasShadowBg = hasShadowBg;
            popup.callback = callback;
            return popup;
        }

        /**
         * bindLayoutId 0 means the default list; no other list layout is supported here.
         */
        public AttachPopupView asAttachList(String[] data, int[] iconIds, OnSelectListener listener, int bindLayoutId,
                                            int bindItemLayoutId) {
            AttachPopupView popup = new AttachPopupView(context, data, iconIds, listener, bindItemLayoutId, atView,
                    offsetX, offsetY, darkTheme);
            asCustom(popup);
            return popup;
        }
    }
}
