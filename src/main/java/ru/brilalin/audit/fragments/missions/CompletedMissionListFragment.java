/*
 * Screen that lists completed missions. Each onResume shows the progress bar and requests missions
 * from the data manager, using the status and date filters held in its filters cache. The static
 * callback then hides the progress bar and either hands the result to setMissions, which keeps the
 * fragment's list and the adapter in step, or shows the error text. Tapping a row, or an item
 * click reported by the adapter, opens CompletedMissionFragment for that mission, and the options
 * menu opens the filters dialog.
 */
package ru.brilalin.audit.fragments.missions;

import android.os.Bundle;
import android.support.annotation.NonNull;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import java.util.List;

import ru.brilalin.audit.R;
import ru.brilalin.audit.adapters.CompletedMissionListAdapter;
import ru.brilalin.audit.adapters.events.IItemClickListener;
import ru.brilalin.audit.components.AuditApplication;
import ru.brilalin.audit.datamanager.networking.callback.FragmentRequestCallback;
import ru.brilalin.audit.fragments.BaseFragment;
import ru.brilalin.audit.fragments.missions.completed.CompletedMissionFragment;
import ru.brilalin.audit.models.mission.Mission;

public class CompletedMissionListFragment extends BaseFragment implements IItemClickListener<Mission> {

    private ListView listViewCompleteTasks;
    private TextView listEmptyView;
    private View contentFrame;

    /**
     * Holds the list last returned by a load, and may be null before the first result. Row
     * positions index straight into it, so it must be the same list the adapter shows.
     */
    private List<Mission> missions;

    private CompletedMissionListAdapter adapter;

    private AdapterView.OnItemClickListener listItemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            Mission mission = missions.get(position);
            onMissionClick(mission);
        }
    };

    /**
     * Static, so it holds no implicit reference to the enclosing fragment; it reaches the fragment
     * only through the referent passed to FragmentRequestCallback.
     */
    private static class GetCompletedMissionsCallback extends FragmentRequestCallback<List<Mission>, CompletedMissionListFragment> {

        GetCompletedMissionsCallback(CompletedMissionListFragment referent) {
            super(referent);
        }

        @Override
        public void done(List<Mission> result, Exception error) {
            // The progress bar is hidden on both success and failure, which also makes the content
            // frame visible again.
            getReferent().hideProgressBar();

            if (error == null) {
                getReferent().setMissions(result);
            } else {
                getReferent().showInfoMessage(error.getLocalizedMessage());
            }
        }
    }



    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Without this call onCreateOptionsMenu is not invoked, and the filters action would not
        // appear.
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_complete_tasks, container, false);

        this.contentFrame = view.findViewById(ru.brilalin.R.id.content_frame);
        this.listViewCompleteTasks = (ListView) view.findViewById(R.id.listViewCompleteTasks);
        this.listEmptyView = (TextView) view.findViewById(android.R.id.empty);
        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        listViewCompleteTasks.setEmptyView(this.listEmptyView);

        // missions may still be null here if no load has finished; a later setMissions passes the
        // list to this adapter.
        adapter = new CompletedMissionListAdapter(
                getActivity(),
                missions, getResources().getStringArray(R.array.mission_statuses),
                this
        );
        listViewCompleteTasks.setAdapter(adapter);
        listViewCompleteTasks.setOnItemClickListener(listItemClickListener);
    }

    @Override
    public void onResume() {
        super.onResume();

        // Because it loads on every resume, the list shows the cached filters whenever the screen
        // comes back into view.
        loadMissions();
    }


    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Nothing of the fragment's own is saved, because the list is fetched again on resume.
        super.onSaveInstanceState(outState);
    }


    @Override
    public void showProgressBar() {
        super.showProgressBar();

        // contentFrame is null until onCreateView has run, and the guard lets the progress bar be
        // toggled before a view exists.
        if (this.contentFrame != null) {
            this.contentFrame.setVisibility(View.GONE);
        }
    }

    @Override
    public void hideProgressBar() {
        super.hideProgressBar();

        if (this.contentFrame != null) {
            this.contentFrame.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public @NonNull String fragmentTitle() {
        // The resources come from the application instance rather than the fragment, so the title
        // can be built even when the fragment is not attached.
        return AuditApplication.Companion.getInstance().getResources().getString(R.string.screen_title_completed_missions);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.fragment_completed_missions_list, menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case (R.id.action_completed_mission_filters) : {
                CompletedMissionListFiltersFragment completedMissionListFiltersFragment = new CompletedMissionListFiltersFragment();
                // Shown through the fragment's own manager rather than a child manager; the
                // dialog's onAttach then requires the activity to implement its listener.
                completedMissionListFiltersFragment.show(getFragmentManager(), null);
                return true;
            }
            default: {
                return super.onOptionsItemSelected(item);
            }
        }
    }


    private void onMissionClick(Mission mission) {
        CompletedMissionFragment missionFragment = new CompletedMissionFragment();
        missionFragment.setMissionId(mission.getIdentifier());
        getActivityDelegate().displayContentFragment(missionFragment);
    }

    private void setMissions(List<Mission> missions) {
        // The list is stored even when the adapter does not exist yet, so onActivityCreated can
        // hand it over later.
        this.missions = missions;

        if (adapter != null) {
            adapter.setItems(missions);
            adapter.notifyDataSetChanged();
        }

    }


    private void loadMissions() {
        showProgressBar();

        GetCompletedMissionsCallback callback = new GetCompletedMissionsCallback(this);

        // Any of these may be null when no filter has been saved, and they are passed through
        // unchanged.
        List<Integer> missionStatuses = getDataManager().getFiltersCache().getCompletedMissionStatusesFilter();
        Long missionDateFrom = getDataManager().getFiltersCache().getCompletedMissionStartDateFilter();
        Long missionDateTo = getDataManager().getFiltersCache().getCompletedMissionEndDateFilter();

        getDataManager().getCompletedMissions(missionStatuses, missionDateFrom, missionDateTo, callback);
    }

    /**
     * Requests missions with the given filters without reading or updating the filters cache.
     */
    public void loadMissions(List<Integer> missionStatuses, Long missionDateFrom, Long missionDateTo) {
        showProgressBar();

        GetCompletedMissionsCallback callback = new GetCompletedMissionsCallback(this);
        getDataManager().getCompletedMissions(missionStatuses, missionDateFrom, missionDateTo, callback);
    }

    @Override
    public void onItemClick(Mission mission) {
        // Clicks reported by the adapter take the same path as list row clicks.
        onMissionClick(mission);
    }
}
