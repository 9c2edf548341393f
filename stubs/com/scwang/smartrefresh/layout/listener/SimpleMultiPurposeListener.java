// Stand-in for SmartRefreshLayout 1.x's SimpleMultiPurposeListener: refresh callbacks.
package com.scwang.smartrefresh.layout.listener;

import com.scwang.smartrefresh.layout.api.RefreshHeader;
import com.scwang.smartrefresh.layout.api.RefreshLayout;

public class SimpleMultiPurposeListener {

    /**
     * Called when a refresh has finished and the header has gone back.
     */
    public void onHeaderFinish(RefreshHeader header, boolean success) {
    }

    /**
     * The user pulled far enough to refresh.
     */
    public void onRefresh(RefreshLayout refreshLayout) {
    }
}
