package ru.gk.commoncomponents.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.widget.BaseAdapter;

import java.util.List;

/**
 * BaseAdapter over a list: holds the context, an inflater for it and the items, so that a subclass
 * only writes getView. items may be null; a null list counts as an empty one.
 */
public abstract class ListAdapter<T> extends BaseAdapter {

    protected Context context;

    protected List<T> items;

    protected LayoutInflater layoutInflater;

    public ListAdapter(Context context, List<T> items) {
        this.context = context;
        this.items = items;
        this.layoutInflater = LayoutInflater.from(context);
    }

    /**
     * Does not notify the adapter; the caller calls notifyDataSetChanged afterwards.
     */
    public void setItems(List<T> items) {
        this.items = items;
    }

    public List<T> getItems() {
        return items;
    }

    @Override
    public int getCount() {
        return items == null ? 0 : items.size();
    }

    @Override
    public T getItem(int position) {
        return items.get(position);
    }

    /**
     * The position itself: the items carry no stable ids.
     */
    @Override
    public long getItemId(int position) {
        return position;
    }
}
