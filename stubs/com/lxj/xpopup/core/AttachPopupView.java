// Stand-in for XPopup's attached list popup (AttachPopupView / AttachListPopupView): a list shown
// next to an anchor view.
package com.lxj.xpopup.core;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lxj.xpopup.interfaces.OnSelectListener;

import cn.dorlatra.im.R;

/**
 * Each item is inflated from the item layout, which holds a TextView @id/tv_text and may hold an
 * ImageView @id/iv_image for the icon. The list goes below the anchor, lined up with its left
 * edge, or with its right edge when the anchor is in the right half, then moved by the offsets
 * and kept inside the screen.
 */
public class AttachPopupView extends BasePopupView {

    private final String[] data;
    private final int[] iconIds;
    private final OnSelectListener listener;
    private final int itemLayoutId;
    private final View atView;
    private final int offsetX;
    private final int offsetY;
    private final boolean darkTheme;

    public AttachPopupView(Context context, String[] data, int[] iconIds, OnSelectListener listener, int itemLayoutId,
                           View atView, int offsetX, int offsetY, boolean darkTheme) {
        super(context);
        this.data = data;
        this.iconIds = iconIds;
        this.listener = listener;
        this.itemLayoutId = itemLayoutId;
        this.atView = atView;
        this.offsetX = offsetX;
        this.offsetY = offsetY;
        this.darkTheme = darkTheme;
    }

    @Override
    protected View createContent() {
        LinearLayout list = new LinearLayout(getContext());
        list.setOrientation(LinearLayout.VERTICAL);
        list.setBackgroundColor(darkTheme ? 0xFF333333 : Color.WHITE);
        for (int i = 0; i < data.length; i++) {
            View item = LayoutInflater.from(getContext()).inflate(itemLayoutId, list, false);
            TextView text = item.findViewById(R.id.tv_text);
            text.setText(data[i]);
            if (darkTheme) {
                text.setTextColor(Color.WHITE);
            }
            ImageView image = item.findViewById(R.id.iv_image);
            if (image != null) {
                if (iconIds != null && i < iconIds.length) {
                    image.setBackgroundResource(iconIds[i]);
                } else {
                    image.setVisibility(View.GONE);
                }
            }
            int position = i;
            item.setOnClickListener(v -> {
                if (listener != null) {
                    listener.onSelect(position, data[position]);
                }
                dismiss();
            });
            list.addView(item);
        }
        list.setLayoutParams(new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
        return list;
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        if (atView == null || content == null) {
            return;
        }
        int[] anchor = new int[2];
        int[] self = new int[2];
        atView.getLocationInWindow(anchor);
        getLocationInWindow(self);
        int anchorLeft = anchor[0] - self[0];
        int width = content.getMeasuredWidth();
        int height = content.getMeasuredHeight();
        boolean rightHalf = anchorLeft + atView.getWidth() / 2 > getWidth() / 2;
        int x = (rightHalf ? anchorLeft + atView.getWidth() - width : anchorLeft) + offsetX;
        x = Math.max(0, Math.min(x, getWidth() - width));
        int y = anchor[1] - self[1] + atView.getHeight() + offsetY;
        content.layout(x, y, x + width, y + height);
    }
}
