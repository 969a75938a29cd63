/*
 * Shows a list of mixed objects in a RecyclerView by handing view creation and binding to an
 * AdapterDelegatesManager that holds one GoalConditionAdapterDelegate. The data list is kept by
 * reference, so changes to it appear once the caller notifies the adapter.
 */
package ru.brilalin.audit.adapters;

import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;

import com.hannesdorfmann.adapterdelegates3.AdapterDelegatesManager;

import java.util.List;

import ru.brilalin.audit.adapters.delegates.GoalConditionAdapterDelegate;
import ru.brilalin.audit.adapters.events.IMissionInGoalClickListener;

public class GoalConditionAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private final List<Object> data;
    private AdapterDelegatesManager<List<Object>> delegatesManager;

    public GoalConditionAdapter(List<Object> data, IMissionInGoalClickListener listener, boolean areTasksAnsweredReadOnly) {
        this.data = data;

        delegatesManager = new AdapterDelegatesManager<>();
        // The click listener and the read-only flag go to the delegate, which does all item-level
        // binding.
        delegatesManager.addDelegate(new GoalConditionAdapterDelegate(listener, areTasksAnsweredReadOnly));
    }

    /**
     * getItemViewType is not overridden, so viewType is always 0. The manager gave that type to
     * the first delegate added, so the single delegate handles every item.
     */
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return delegatesManager.onCreateViewHolder(parent, viewType);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        delegatesManager.onBindViewHolder(data, position, holder);
    }

    @Override
    public int getItemCount() {
        return data.size();
    }
}
