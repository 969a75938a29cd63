// Stand-in for Groupie 2.1 (not served by any registry): only the members this app calls.
package com.xwray.groupie;

/** How a group tells its parent (another group or the adapter) that its flattened items changed. */
public interface GroupDataObserver {

    void onChanged(Group group);

    /** positionStart is relative to the group that changed. */
    void onItemRangeInserted(Group group, int positionStart, int itemCount);

    void onItemRangeRemoved(Group group, int positionStart, int itemCount);
}
