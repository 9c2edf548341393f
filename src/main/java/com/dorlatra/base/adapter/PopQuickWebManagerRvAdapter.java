package com.dorlatra.base.adapter;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.viewholder.BaseViewHolder;
import com.dorlatra.base.R;
import com.dorlatra.base.quickweb.QuickWebEntity;

/**
 * The web shortcut tiles: the "ICON_ADD" tile, then each entry's name, with a lock mark when it
 * is locked. In edit mode the entries the user added (type 1) show a delete button.
 */
public class PopQuickWebManagerRvAdapter extends BaseQuickAdapter<QuickWebEntity, BaseViewHolder> {
    private boolean editMode;

    public PopQuickWebManagerRvAdapter() {
        super(R.layout.item_pop_quick_web_manager);
    }

    public boolean isEditMode() {
        return editMode;
    }

    public void setEditMode(boolean editMode) {
        this.editMode = editMode;
        notifyDataSetChanged();
    }

    @Override
    protected void convert(BaseViewHolder holder, QuickWebEntity item) {
        boolean addTile = "ICON_ADD".equals(item.getId());
        ImageView icon = holder.getView(R.id.iv_icon);
        icon.setImageResource(addTile ? R.drawable.ic_conversation_add : R.drawable.ic_quick_web);
        TextView name = holder.getView(R.id.tv_name);
        name.setText(addTile ? getContext().getString(R.string.pop_quick_web_manager_add) : item.getName());
        name.setCompoundDrawablesWithIntrinsicBounds(!addTile && item.isLocked() ? R.drawable.ic_quick_web_lock : 0, 0, 0, 0);
        holder.getView(R.id.bt_delete).setVisibility(editMode && !addTile && item.getType() == 1 ? View.VISIBLE : View.GONE);
    }
}
