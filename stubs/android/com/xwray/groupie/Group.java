// Stand-in for Groupie 2.1 (not served by any registry): only the members this app calls.
package com.xwray.groupie;

/** A node of the adapter's tree: a single Item, or a group that flattens to several items. */
public interface Group {

    int getItemCount();

    Item getItem(int position);

    void registerGroupDataObserver(GroupDataObserver groupDataObserver);

    void unregisterGroupDataObserver(GroupDataObserver groupDataObserver);
}
