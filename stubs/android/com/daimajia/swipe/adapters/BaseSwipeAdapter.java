// Stand-in for AndroidSwipeLayout 1.2.0 (not served by any registry): only the members this app calls.
package com.daimajia.swipe.adapters;

import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.daimajia.swipe.SwipeLayout;
import com.daimajia.swipe.util.Attributes;

import java.util.HashSet;
import java.util.Set;
import java.util.WeakHashMap;

/**
 * A ListView adapter whose rows hold a SwipeLayout. A row view is made once by generateView and then
 * refilled by fillValues. Open rows are remembered by position, so recycled views show the right
 * state, and in Single mode opening a row closes the others.
 */
public abstract class BaseSwipeAdapter extends BaseAdapter {

    private Attributes.Mode mode = Attributes.Mode.Single;
    private final Set<Integer> openPositions = new HashSet<>();
    /** Every swipe layout handed out, with the position it currently shows. */
    private final WeakHashMap<SwipeLayout, Integer> layouts = new WeakHashMap<>();

    public abstract int getSwipeLayoutResourceId(int position);

    public abstract View generateView(int position, ViewGroup parent);

    public abstract void fillValues(int position, View convertView);

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = convertView;
        if (view == null) {
            view = generateView(position, parent);
        }
        SwipeLayout swipeLayout = view.findViewById(getSwipeLayoutResourceId(position));
        if (swipeLayout != null) {
            if (!layouts.containsKey(swipeLayout)) swipeLayout.addSwipeListener(listener);
            layouts.put(swipeLayout, position);
            // Restore this position's state without notifying (the listener ignores no-op changes).
            if (openPositions.contains(position)) swipeLayout.open(false); else swipeLayout.close(false);
        }
        fillValues(position, view);
        return view;
    }

    public void setMode(Attributes.Mode mode) {
        this.mode = mode;
        openPositions.clear();
        closeAllItems();
    }

    public Attributes.Mode getMode() {
        return mode;
    }

    public void closeAllItems() {
        openPositions.clear();
        for (SwipeLayout layout : layouts.keySet().toArray(new SwipeLayout[0])) {
            if (layout.isOpened()) layout.close();
        }
    }

    private final SwipeLayout.SwipeListener listener = new SwipeLayout.SwipeListener() {
        @Override
        public void onOpen(SwipeLayout layout) {
            Integer position = layouts.get(layout);
            if (mode == Attributes.Mode.Single) {
                openPositions.clear();
                for (SwipeLayout other : layouts.keySet().toArray(new SwipeLayout[0])) {
                    if (other != layout && other.isOpened()) other.close();
                }
            }
            if (position != null) openPositions.add(position);
        }

        @Override
        public void onClose(SwipeLayout layout) {
            Integer position = layouts.get(layout);
            if (position != null) openPositions.remove(position);
        }
    };
}
