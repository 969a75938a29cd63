/*
 * Base adapter that keeps a nullable item list and a LayoutInflater built once from the given
 * context, reporting zero items while the list is null.
 */
package ru.brilalin.audit.adapters;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;

import java.util.List;

public abstract class RecyclerListAdapter<T, VH extends RecyclerView.ViewHolder> extends RecyclerView.Adapter<VH> {

    @Nullable
    protected List<T> items;

    protected LayoutInflater layoutInflater;

    public RecyclerListAdapter(@NonNull Context context, @Nullable List<T> items) {
        this.items = items;
        this.layoutInflater = LayoutInflater.from(context);
    }

    /**
     * Only replaces the reference; refreshing the RecyclerView is left to the caller.
     */
    public void setItems(@Nullable List<T> items) {
        this.items = items;
    }

    @Nullable
    public List<T> getItems() {
        return items;
    }

    @Override
    public int getItemCount() {
        return items == null ? 0 : items.size();
    }
}
