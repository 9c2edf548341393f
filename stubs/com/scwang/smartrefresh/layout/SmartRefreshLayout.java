// Stand-in for SmartRefreshLayout 1.x: pull-to-refresh around one content view.
package com.scwang.smartrefresh.layout;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

import com.scwang.smartrefresh.layout.api.RefreshHeader;
import com.scwang.smartrefresh.layout.api.RefreshLayout;
import com.scwang.smartrefresh.layout.listener.SimpleMultiPurposeListener;

/**
 * Pulling the content down while it cannot scroll further up moves it down (half the finger's
 * way) over a progress header. Let go past the header's height, it refreshes: the listener's
 * onRefresh is called and the content stays open until the refresh finishes, by finishRefresh or
 * after REFRESH_TIMEOUT.
 */
public class SmartRefreshLayout extends FrameLayout implements RefreshLayout {

    private static final long REFRESH_TIMEOUT = 2000;

    private final Header header;
    private final int headerHeight;
    private final int touchSlop;
    private SimpleMultiPurposeListener listener;
    private boolean refreshing;
    private float downX;
    private float downY;

    private final Runnable timeout = () -> finishRefresh(true);

    public SmartRefreshLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        headerHeight = (int) (60 * getResources().getDisplayMetrics().density);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        header = new Header(context);
        header.setVisibility(INVISIBLE);
        addView(header, new LayoutParams(headerHeight / 2, headerHeight / 2, Gravity.TOP | Gravity.CENTER_HORIZONTAL));
    }

    public void setOnMultiPurposeListener(SimpleMultiPurposeListener listener) {
        this.listener = listener;
    }

    /**
     * Closes the header and tells the listener; nothing happens when not refreshing.
     */
    public void finishRefresh(boolean success) {
        if (!refreshing) {
            return;
        }
        refreshing = false;
        removeCallbacks(timeout);
        moveContent(0);
        if (listener != null) {
            listener.onHeaderFinish(header, success);
        }
    }

    /**
     * This stand-in has no load-more footer, so there is nothing to switch.
     */
    public void setEnableLoadMore(boolean enabled) {
    }

    private View content() {
        return getChildAt(getChildCount() - 1);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downX = event.getX();
                downY = event.getY();
                return false;
            case MotionEvent.ACTION_MOVE:
                float dy = event.getY() - downY;
                return !refreshing && dy > touchSlop && dy > Math.abs(event.getX() - downX)
                        && !content().canScrollVertically(-1);
            default:
                return false;
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (refreshing) {
            return false;
        }
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downY = event.getY();
                return true;
            case MotionEvent.ACTION_MOVE:
                float pulled = Math.max(0, (event.getY() - downY) / 2);
                content().setTranslationY(Math.min(pulled, headerHeight * 2));
                header.setVisibility(pulled > 0 ? VISIBLE : INVISIBLE);
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (content().getTranslationY() >= headerHeight) {
                    refreshing = true;
                    moveContent(headerHeight);
                    // Unlike the library, which keeps refreshing until finishRefresh is called
                    // while a listener is set, this stub also finishes on its own after
                    // REFRESH_TIMEOUT.
                    postDelayed(timeout, REFRESH_TIMEOUT);
                    if (listener != null) {
                        listener.onRefresh(this);
                    }
                } else {
                    moveContent(0);
                }
                return true;
            default:
                return true;
        }
    }

    private void moveContent(int y) {
        content().animate().translationY(y).setDuration(200).withEndAction(() -> {
            if (y == 0) {
                header.setVisibility(INVISIBLE);
            }
        });
    }

    private static class Header extends ProgressBar implements RefreshHeader {
        Header(Context context) {
            super(context);
        }
    }
}
