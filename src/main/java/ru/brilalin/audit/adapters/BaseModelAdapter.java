/*
 * Fills a given container with one inflated view per item, with no view recycling.
 * populateItemsView stores the list and the container, then walks the items in order. Each item
 * either goes to the subclass hook populateItemView, when shouldDelegateItemViewPopulation says
 * so, or is built by getView and appended, followed by a divider unless it is the last item.
 */
package ru.brilalin.audit.adapters;

import android.content.Context;
import android.support.annotation.NonNull;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import java.util.List;

import ru.brilalin.audit.R;

public abstract class BaseModelAdapter<T> {
    protected Context context;
    protected List<T> items;
    protected ViewGroup viewsContainer;

    public BaseModelAdapter(@NonNull Context context) {
        this.context = context;
    }

    /**
     * Views are appended without clearing the container first, so calling this twice shows every
     * item twice.
     */
    public void populateItemsView(@NonNull List<T> items, @NonNull ViewGroup viewsContainer) {
        this.items = items;
        this.viewsContainer = viewsContainer;

        addItemsViewToContainer();
    }

    private void addItemsViewToContainer() {
        if (items != null) {
            LayoutInflater inflater = LayoutInflater.from(context);
            int position = 0;

            for (T item : items) {
                // After this increment, position is 1-based. With three items, dividers follow
                // positions 1 and 2 only. Delegated items still advance it, so if the last item is
                // delegated, the item before it still gets a divider.
                position++;
                if (shouldDelegateItemViewPopulation(item)) {
                    populateItemView(item, inflater, viewsContainer);
                } else {
                    View view = getView(item, inflater, viewsContainer);
                    viewsContainer.addView(view);

                    // add divider view, except after last item
                    if (position != items.size()) {
                        // position counts the items visited so far, so items that compare equal
                        // still get the right divider.
                        View dividerView = inflater.inflate(R.layout.list_item_divider, viewsContainer, false);
                        viewsContainer.addView(dividerView);
                    }
                }
            }
        }
    }

    /**
     * The default false sends every item through getView. Override it to route chosen items to
     * populateItemView; no divider is added after those items.
     */
    protected boolean shouldDelegateItemViewPopulation(T item) {
        return false;
    }

    /**
     * An empty default, so a delegated item adds nothing unless a subclass overrides this and adds
     * its own views to the container.
     */
    protected void populateItemView(T item, LayoutInflater inflater, ViewGroup container) {

    }

    @NonNull
    protected abstract View getView(T item, LayoutInflater inflater, ViewGroup container);

}
