/*
 * Lists goals in a RecyclerView and opens a details screen when one is tapped. The presenter,
 * attached through setPresenter, loads goals on subscribe and calls showGoalList. Taps go from the
 * shared click listener to presenter.onGoalClicked, which calls back openGoalDetailsScreen to
 * build GoalDetailsFragment with its presenter and display it.
 */
package ru.brilalin.audit.fragments.goals.list;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.List;

import ru.brilalin.audit.R;
import ru.brilalin.audit.adapters.GoalListAdapter;
import ru.brilalin.audit.components.AuditApplication;
import ru.brilalin.audit.datamanager.Injection;
import ru.brilalin.audit.fragments.BaseFragment;
import ru.brilalin.audit.fragments.goals.details.GoalDetailsFragment;
import ru.brilalin.audit.fragments.goals.details.GoalDetailsPresenter;
import ru.brilalin.audit.models.Goal;
import ru.brilalin.audit.other.RVEmptyObserver;

public class GoalListFragment extends BaseFragment implements GoalListScreenContract.View {

    private GoalListScreenContract.Presenter presenter;

    private View           contentFrame;
    private TextView       listEmptyView;
    private RecyclerView   recyclerView;
    private GoalListAdapter adapter;
    // A single listener instance shared by all goal item views
    private View.OnClickListener goalItemClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // The Goal is read back from the tag of the clicked view. A view whose tag is null is
            // ignored, and a tag that is not a Goal would fail the cast.
            Goal goal = (Goal) v.getTag();
            if (goal != null) {
                presenter.onGoalClicked(goal);
            }
        }
    };


    public static GoalListFragment newInstance() {
        return new GoalListFragment();
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_recycler_view,
                container,
                false);

        contentFrame = rootView.findViewById(R.id.content_frame);

        recyclerView = rootView.findViewById(R.id.recycler_view);

        // The empty-state text view is found by the platform id android.R.id.empty in the shared
        // layout.
        listEmptyView = rootView.findViewById(android.R.id.empty);

        return rootView;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        listEmptyView.setText(R.string.goal_list_screen_empty_view);

        // The adapter starts with null items; goals arrive later through showGoalList.
        adapter = new GoalListAdapter(getActivity(), null, goalItemClickListener);

        RVEmptyObserver emptyObserver = new RVEmptyObserver(recyclerView, listEmptyView);
        // Registered on the adapter, so it is notified by each notifyDataSetChanged call from
        // showGoalList.
        adapter.registerAdapterDataObserver(emptyObserver);

        recyclerView.setAdapter(adapter);
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity(), LinearLayoutManager.VERTICAL, false));

        // A background solid color, applied to the recycler view
        recyclerView.setBackgroundResource(R.color.mission_block_list_item_background);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // The presenter must already be set through setPresenter, since it is dereferenced here.
        presenter.subscribe();
    }

    @Override
    public String fragmentTitle() {
        return AuditApplication.Companion.getInstance().getString(R.string.side_menu_item_goals);
    }

    @Override
    public void setPresenter(GoalListScreenContract.Presenter presenter) {
        this.presenter = presenter;
    }

    @Override
    public void showGoalList(List<Goal> goals) {
        // Replaces the adapter's items and then redraws the whole list.
        adapter.setItems(goals);
        adapter.notifyDataSetChanged();
    }

    @Override
    public void openGoalDetailsScreen(Goal goal) {
        GoalDetailsFragment goalDetailsFragment = GoalDetailsFragment.newInstance();

        // The local variable is not used again, because the constructor calls setPresenter on the
        // fragment, which keeps the reference. Only the goal id is passed, so the details screen
        // reloads the goal from the repository.
        GoalDetailsPresenter goalDetailsPresenter = new GoalDetailsPresenter(goalDetailsFragment,
                                                                             goal.getId(),
                                                                             Injection.provideGoalsRepository());

        getActivityDelegate().displayContentFragment(goalDetailsFragment);
    }
}
