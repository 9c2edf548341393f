// Stand-in for XPopup's SimpleCallback: popup lifecycle callback.
package com.lxj.xpopup.interfaces;

import com.lxj.xpopup.core.BasePopupView;

public class SimpleCallback {

    /**
     * Called after the popup has been dismissed.
     */
    public void onDismiss(BasePopupView popupView) {
    }
}
