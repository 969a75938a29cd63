package ru.brilalin.audit.other;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v7.widget.RecyclerView;
import android.view.View;

/**
 * Registered on a RecyclerView's adapter: after every data change shows the empty view and hides
 * the list when the adapter has no items, and the other way round. Until the first change the
 * views keep the visibility the layout gave them (nothing is shown as empty while loading).
 */
public class RVEmptyObserver extends RecyclerView.AdapterDataObserver {

    @NonNull
    private final RecyclerView recyclerView;

    @Nullable
    private final View emptyView;

    public RVEmptyObserver(@NonNull RecyclerView recyclerView, @Nullable View emptyView) {
        this.recyclerView = recyclerView;
        this.emptyView = emptyView;
    }

    private void checkIfEmpty() {
        if (emptyView == null) {
            return;
        }
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        boolean empty = adapter == null || adapter.getItemCount() == 0;
        emptyView.setVisibility(empty ? View.VISIBLE : View.GONE);
        recyclerView.setVisibility(empty ? View.GONE : View.VISIBLE);
    }

    @Override
    public void onChanged() {
        checkIfEmpty();
    }

    @Override
    public void onItemRangeChanged(int positionStart, int itemCount) {
        checkIfEmpty();
    }

    @Override
    public void onItemRangeInserted(int positionStart, int itemCount) {
        checkIfEmpty();
    }

    @Override
    public void onItemRangeRemoved(int positionStart, int itemCount) {
        checkIfEmpty();
    }

    @Override
    public void onItemRangeMoved(int fromPosition, int toPosition, int itemCount) {
        checkIfEmpty();
    }
}
