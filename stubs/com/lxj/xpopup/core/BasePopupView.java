// Stand-in for XPopup's BasePopupView: a popup laid over the activity's content view.
package com.lxj.xpopup.core;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.lxj.xpopup.interfaces.SimpleCallback;

/**
 * Covers the activity's content; the popup's own content sits in it, centred unless a subclass
 * places it. Subclasses give their layout through getImplLayoutId() and find their views in
 * onCreate().
 */
public class BasePopupView extends FrameLayout {

    // Set by XPopup.Builder.
    public boolean dismissOnTouchOutside = true;
    public boolean destroyOnDismiss = false;
    public boolean hasShadowBg = true;
    public SimpleCallback callback;

    protected View content;

    public BasePopupView(Context context) {
        super(context);
    }

    protected int getImplLayoutId() {
        return 0;
    }

    /**
     * Called once the content has been inflated.
     */
    protected void onCreate() {
    }

    protected View createContent() {
        View view = LayoutInflater.from(getContext()).inflate(getImplLayoutId(), this, false);
        LayoutParams params = (LayoutParams) view.getLayoutParams();
        if (params.gravity == LayoutParams.UNSPECIFIED_GRAVITY) {
            params.gravity = Gravity.CENTER;
        }
        return view;
    }

    public void show() {
        if (getParent() != null) {
            return;
        }
        if (content == null) {
            content = createContent();
            addView(content);
            onCreate();
        }
        setBackgroundColor(hasShadowBg ? 0x80000000 : 0);
        ViewGroup root = activityOf(getContext()).findViewById(android.R.id.content);
        root.addView(this, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    public void dismiss() {
        ViewGroup parent = (ViewGroup) getParent();
        if (parent == null) {
            return;
        }
        parent.removeView(this);
        if (destroyOnDismiss) {
            // The next show() builds the content again.
            removeAllViews();
            content = null;
        }
        if (callback != null) {
            callback.onDismiss(this);
        }
    }

    /**
     * Takes every touch so nothing under the popup gets it; a tap outside the content dismisses.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (event.getActionMasked() == MotionEvent.ACTION_UP && dismissOnTouchOutside && !isOnContent(event)) {
            dismiss();
        }
        return true;
    }

    private boolean isOnContent(MotionEvent event) {
        return content != null && event.getX() >= content.getLeft() && event.getX() < content.getRight()
                && event.getY() >= content.getTop() && event.getY() < content.getBottom();
    }

    private static Activity activityOf(Context context) {
        while (!(context instanceof Activity) && context instanceof ContextWrapper) {
            context = ((ContextWrapper) context).getBaseContext();
        }
        return (Activity) context;
    }
}
