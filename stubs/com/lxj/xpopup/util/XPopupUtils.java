// Stand-in for XPopup's XPopupUtils: the one helper the app calls.
package com.lxj.xpopup.util;

import android.content.Context;
import android.view.View;

public class XPopupUtils {

    /**
     * Whether the layout runs right to left.
     */
    public static boolean isLayoutRtl(Context context) {
        return context.getResources().getConfiguration().getLayoutDirection() == View.LAYOUT_DIRECTION_RTL;
    }
}
