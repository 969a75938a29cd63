// Stand-in for Groupie 2.1 (not served by any registry): only the members this app calls.
package com.xwray.groupie;

import java.util.ArrayList;
import java.util.List;

/** A header group that is always shown, followed by child groups that are shown only while expanded. */
public class ExpandableGroup implements Group, GroupDataObserver {

    private final Group parent;
    private final List<Group> children = new ArrayList<>();
    private final List<GroupDataObserver> observers = new ArrayList<>();
    private boolean isExpanded = false;

    public ExpandableGroup(Group expandableItem) {
        this.parent = expandableItem;
        parent.registerGroupDataObserver(this);
        // This stub accepts a header that is not an ExpandableItem, where Groupie casts it and so
        // throws ClassCastException.
        if (expandableItem instanceof ExpandableItem) {
            ((ExpandableItem) expandableItem).setExpandableGroup(this);
        }
    }

    public void add(Group group) {
        int start = getItemCount();
        children.add(group);
        group.registerGroupDataObserver(this);
        if (isExpanded && group.getItemCount() > 0) {
            notifyInserted(start, group.getItemCount());
        }
    }

    public boolean isExpanded() {
        return isExpanded;
    }

    public void onToggleExpanded() {
        int childCount = childrenItemCount();
        int headerCount = parent.getItemCount();
        isExpanded = !isExpanded;
        if (childCount == 0) return;
        if (isExpanded) {
            notifyInserted(headerCount, childCount);
        } else {
            notifyRemoved(headerCount, childCount);
        }
    }

    @Override
    public int getItemCount() {
        return parent.getItemCount() + (isExpanded ? childrenItemCount() : 0);
    }

    @Override
    public Item getItem(int position) {
        int headerCount = parent.getItemCount();
        if (position < headerCount) return parent.getItem(position);
        if (isExpanded) {
            int offset = headerCount;
            for (Group child : children) {
                int count = child.getItemCount();
                if (position < offset + count) return child.getItem(position - offset);
                offset += count;
            }
        }
        throw new IndexOutOfBoundsException("Wanted item at " + position + " but there are only " + getItemCount() + " items");
    }

    @Override
    public void registerGroupDataObserver(GroupDataObserver groupDataObserver) {
        if (!observers.contains(groupDataObserver)) observers.add(groupDataObserver);
    }

    @Override
    public void unregisterGroupDataObserver(GroupDataObserver groupDataObserver) {
        observers.remove(groupDataObserver);
    }

    // Changes inside the header or a child arrive here and are passed on, shifted to this group's
    // coordinates; changes inside a collapsed child are not visible and are dropped.

    @Override
    public void onChanged(Group group) {
        if (group == parent || isExpanded) {
            for (GroupDataObserver observer : new ArrayList<>(observers)) observer.onChanged(this);
        }
    }

    @Override
    public void onItemRangeInserted(Group group, int positionStart, int itemCount) {
        int offset = offsetOf(group);
        if (offset >= 0) notifyInserted(offset + positionStart, itemCount);
    }

    @Override
    public void onItemRangeRemoved(Group group, int positionStart, int itemCount) {
        int offset = offsetOf(group);
        if (offset >= 0) notifyRemoved(offset + positionStart, itemCount);
    }

    /** Flattened position of the group's first item, or -1 if it is not currently shown. */
    private int offsetOf(Group group) {
        if (group == parent) return 0;
        if (!isExpanded) return -1;
        int offset = parent.getItemCount();
        for (Group child : children) {
            if (child == group) return offset;
            offset += child.getItemCount();
        }
        return -1;
    }

    private int childrenItemCount() {
        int count = 0;
        for (Group child : children) count += child.getItemCount();
        return count;
    }

    private void notifyInserted(int positionStart, int itemCount) {
        for (GroupDataObserver observer : new ArrayList<>(observers)) observer.onItemRangeInserted(this, positionStart, itemCount);
    }

    private void notifyRemoved(int positionStart, int itemCount) {
        for (GroupDataObserver observer : new ArrayList<>(observers)) observer.onItemRangeRemoved(this, positionStart, itemCount);
    }
}
