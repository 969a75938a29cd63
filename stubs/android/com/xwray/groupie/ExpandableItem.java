// Stand-in for Groupie 2.1 (not served by any registry): only the members this app calls.
package com.xwray.groupie;

/** A header item that wants to know the ExpandableGroup it heads (to toggle it and read its state). */
public interface ExpandableItem {

    void setExpandableGroup(ExpandableGroup onToggleListener);
}
