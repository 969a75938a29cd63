/*
 * Supplies RecyclerView rows for Goal.ConditionTemplate entries in a mixed item list. The adapter
 * asks isForViewType which delegate owns a position, then calls onCreateViewHolder to inflate the
 * condition row. onBindViewHolder then hands the item, the click listener and the navigation flag
 * to GoalConditionViewHolder.
 */
package ru.brilalin.audit.adapters.delegates;

import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.hannesdorfmann.adapterdelegates3.AdapterDelegate;

import java.util.List;

import ru.brilalin.audit.R;
import ru.brilalin.audit.adapters.events.IMissionInGoalClickListener;
import ru.brilalin.audit.adapters.viewholders.GoalConditionViewHolder;
import ru.brilalin.audit.models.Goal;

public class GoalConditionAdapterDelegate extends AdapterDelegate<List<Object>> {

    private final IMissionInGoalClickListener clickListener;
    private final boolean navigateToGoal;

    public GoalConditionAdapterDelegate(IMissionInGoalClickListener clickListener, boolean navigateToGoal) {
        this.clickListener = clickListener;
        this.navigateToGoal = navigateToGoal;
    }

    @Override
    protected boolean isForViewType(@NonNull List<Object> items, int position) {
        return items.get(position) instanceof Goal.ConditionTemplate;
    }

    @NonNull
    @Override
    protected RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent) {
        // Inflated with attachToRoot false because RecyclerView attaches the row itself; parent is
        // passed only so layout params resolve.
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_item_goal_details_condition, parent, false);
        return new GoalConditionViewHolder(v);
    }

    @Override
    protected void onBindViewHolder(@NonNull List<Object> items, int position, @NonNull RecyclerView.ViewHolder viewHolder, @NonNull List<Object> payloads) {
        // The cast holds because only positions accepted by isForViewType reach this delegate.
        // Payloads are not consulted, so each bind redraws the whole row.
        Goal.ConditionTemplate item = (Goal.ConditionTemplate) items.get(position);
        ((GoalConditionViewHolder) viewHolder).bind(item, clickListener, navigateToGoal);
    }
}
