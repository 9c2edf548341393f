package com.dorlatra.im.utils;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.ListUpdateCallback;

import com.dorlatra.im.adapter.ConversationAdapter;

/**
 * Applies list changes to the adapter, shifted by its header rows. A change that empties the list
 * or fills an empty one rebinds everything, as the adapter then swaps its empty view. An insert
 * at the top while the top is shown keeps the top in view.
 */
public class MyAdapterListUpdateCallback implements ListUpdateCallback {
    private final ConversationAdapter adapter;
    private final LinearLayoutManager layoutManager;

    public MyAdapterListUpdateCallback(ConversationAdapter adapter, LinearLayoutManager layoutManager) {
        this.adapter = adapter;
        this.layoutManager = layoutManager;
    }

    @Override
    public void onInserted(int position, int count) {
        if (adapter.getData().size() == count) {
            adapter.notifyDataSetChanged();
            return;
        }
        boolean atTop = layoutManager.findFirstVisibleItemPosition() <= adapter.getHeaderLayoutCount();
        adapter.notifyItemRangeInserted(position + adapter.getHeaderLayoutCount(), count);
        if (position == 0 && atTop) {
            layoutManager.scrollToPosition(0);
        }
    }

    @Override
    public void onRemoved(int position, int count) {
        if (adapter.getData().isEmpty()) {
            adapter.notifyDataSetChanged();
            return;
        }
        adapter.notifyItemRangeRemoved(position + adapter.getHeaderLayoutCount(), count);
    }

    @Override
    public void onMoved(int fromPosition, int toPosition) {
        adapter.notifyItemMoved(fromPosition + adapter.getHeaderLayoutCount(), toPosition + adapter.getHeaderLayoutCount());
    }

    @Override
    public void onChanged(int position, int count, Object payload) {
        adapter.notifyItemRangeChanged(position + adapter.getHeaderLayoutCount(), count, payload);
    }
}
