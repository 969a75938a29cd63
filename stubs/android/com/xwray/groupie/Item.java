// Stand-in for Groupie 2.1 (not served by any registry): only the members this app calls.
package com.xwray.groupie;

import android.view.View;

/** One row. The adapter uses getLayout() both as the view type and as the layout to inflate. */
public abstract class Item<VH extends ViewHolder> implements Group {

    public abstract int getLayout();

    public abstract void bind(VH viewHolder, int position);

    @SuppressWarnings("unchecked")
    public VH createViewHolder(View itemView) {
        return (VH) new ViewHolder(itemView);
    }

    @Override
    public int getItemCount() {
        return 1;
    }

    @Override
    public Item getItem(int position) {
        if (position != 0) throw new IndexOutOfBoundsException("Wanted item at position " + position + " of an Item");
        return this;
    }

    @Override
    public void registerGroupDataObserver(GroupDataObserver groupDataObserver) {
        // An item never changes its own count, so there is nothing to report.
    }

    @Override
    public void unregisterGroupDataObserver(GroupDataObserver groupDataObserver) {
    }
}
