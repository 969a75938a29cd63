// Stand-in for Groupie 2.1 (not served by any registry): only the members this app calls.
package com.xwray.groupie;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * A RecyclerView adapter over a list of groups, shown flattened into rows. The view type of a row
 * is its item's layout id, and that layout is what gets inflated for it.
 */
public class GroupAdapter<VH extends ViewHolder> extends RecyclerView.Adapter<VH> implements GroupDataObserver {

    private final List<Group> groups = new ArrayList<>();

    public void add(Group group) {
        int start = getItemCount();
        groups.add(group);
        group.registerGroupDataObserver(this);
        notifyItemRangeInserted(start, group.getItemCount());
    }

    public void addAll(Collection<? extends Group> groups) {
        int start = getItemCount();
        int count = 0;
        for (Group group : groups) {
            this.groups.add(group);
            group.registerGroupDataObserver(this);
            count += group.getItemCount();
        }
        notifyItemRangeInserted(start, count);
    }

    public void clear() {
        for (Group group : groups) group.unregisterGroupDataObserver(this);
        groups.clear();
        notifyDataSetChanged();
    }

    public Item getItem(int position) {
        int offset = 0;
        for (Group group : groups) {
            int count = group.getItemCount();
            if (position < offset + count) return group.getItem(position - offset);
            offset += count;
        }
        throw new IndexOutOfBoundsException("Requested position " + position + " in group adapter but there are only " + offset + " items");
    }

    @Override
    public int getItemCount() {
        int count = 0;
        for (Group group : groups) count += group.getItemCount();
        return count;
    }

    @Override
    public int getItemViewType(int position) {
        return getItem(position).getLayout();
    }

    @Override
    @SuppressWarnings("unchecked")
    public VH onCreateViewHolder(ViewGroup parent, int viewType) {
        Item<VH> item = itemForLayout(viewType);
        View itemView = LayoutInflater.from(parent.getContext()).inflate(viewType, parent, false);
        // When no current item has this layout, this stub falls back to a plain ViewHolder, where
        // Groupie throws IllegalStateException.
        return item != null ? item.createViewHolder(itemView) : (VH) new ViewHolder(itemView);
    }

    @Override
    @SuppressWarnings("unchecked")
    public void onBindViewHolder(VH holder, int position) {
        ((Item<VH>) getItem(position)).bind(holder, position);
    }

    @SuppressWarnings("unchecked")
    private Item<VH> itemForLayout(int layoutId) {
        int count = getItemCount();
        for (int i = 0; i < count; i++) {
            Item item = getItem(i);
            if (item.getLayout() == layoutId) return (Item<VH>) item;
        }
        return null;
    }

    private int offsetOf(Group group) {
        int offset = 0;
        for (Group g : groups) {
            if (g == group) return offset;
            offset += g.getItemCount();
        }
        return -1;
    }

    @Override
    public void onChanged(Group group) {
        notifyDataSetChanged();
    }

    @Override
    public void onItemRangeInserted(Group group, int positionStart, int itemCount) {
        int offset = offsetOf(group);
        if (offset < 0) notifyDataSetChanged();
        else notifyItemRangeInserted(offset + positionStart, itemCount);
    }

    @Override
    public void onItemRangeRemoved(Group group, int positionStart, int itemCount) {
        int offset = offsetOf(group);
        if (offset < 0) notifyDataSetChanged();
        else notifyItemRangeRemoved(offset + positionStart, itemCount);
    }
}
