/*
 * Shows one goal in full: the shared goal row, a description, a bold summary of the required count
 * and reward, and then either a table of condition templates or a count of approved ones.
 * onCreateView inflates the layout and builds the view holder. The presenter, injected through
 * setPresenter, restores its goal id and loads the goal in onActivityCreated, then calls back
 * showGoal, which fills the holder. Clicks on condition rows come back through
 * IMissionInGoalClickListener and open either a mission list or a single mission screen.
 */
package ru.brilalin.audit.fragments.goals.details;

import android.graphics.Typeface;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.StyleSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import ru.brilalin.audit.R;
import ru.brilalin.audit.adapters.GoalConditionAdapter;
import ru.brilalin.audit.adapters.GoalListAdapter;
import ru.brilalin.audit.adapters.events.IMissionInGoalClickListener;
import ru.brilalin.audit.components.AuditApplication;
import ru.brilalin.audit.fragments.BaseFragment;
import ru.brilalin.audit.fragments.mission.MissionFragment;
import ru.brilalin.audit.fragments.missions.OldMissionListFragment;
import ru.brilalin.audit.models.Goal;
import ru.brilalin.audit.models.mission.Mission;
import ru.gk.commoncomponents.helpers.StringHelper;

/**
 * {@link BaseFragment} for displaying a single goal details
 * <p>
 * Use the {@link GoalDetailsFragment#newInstance()} factory method to
 * create an instance of this fragment.
 */
public class GoalDetailsFragment extends BaseFragment implements GoalDetailsContract.View, IMissionInGoalClickListener {

    /**
     * Created in onCreateView, and every UI update in showGoal writes through it, so showGoal must
     * not run before the view exists.
     */
    private GoalDetailViewHolder   goalViewHolder;
    /**
     * Set from outside when the GoalDetailsPresenter constructor calls setPresenter; the fragment
     * never creates it and dereferences it from onActivityCreated on.
     */
    private GoalDetailsContract.Presenter presenter;

    // A click on one of the condition attribute values, that opens the list of missions related to a single condition
    @Override
    public void onItemClick(List<Mission> missionList) {
        // The missions of one condition are already resolved, so the list fragment receives this
        // list and its settings before it is displayed.
        OldMissionListFragment missionListFragment = new OldMissionListFragment();
        missionListFragment.setMissions(missionList);
        missionListFragment.setShouldKeepMissions(true);
        missionListFragment.setPriceMultiplier(1.0);

        getActivityDelegate().displayContentFragment(missionListFragment);
    }

    @Override
    public void onOneClick(List<Mission> missionList) {
        // An empty list opens nothing; otherwise only the first mission is opened, even when the
        // list holds several.
        if (!missionList.isEmpty()) {
            Mission mission = missionList.get(0);

            // The mission screen gets only the identifier, image URL and status of that mission,
            // not the Mission object.
            MissionFragment missionFragment = MissionFragment.Companion.newInstance(
                    mission.getIdentifier(), mission.getImageUrl(), mission.getStatus());

            getActivityDelegate().displayContentFragment(missionFragment, MissionFragment.Companion.getMISSION_FRAGMENT_TAG());
        }
    }

    public GoalDetailsFragment() {
        // Required empty public constructor
    }

    public static GoalDetailsFragment newInstance() {
        return new GoalDetailsFragment();
    }

    @Nullable
    @Override
    public android.view.View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // attachToRoot is false because the fragment framework attaches the returned root itself.
        View rootView = inflater.inflate(R.layout.fragment_goal_details, container, false);

        // The holder is built here, but its extra views are looked up only after they are inflated
        // below.
        goalViewHolder = new GoalDetailViewHolder(rootView);

        // A vertical LinearLayout stacks the progress block above the conditions block, in the
        // order they are added.
        LinearLayout detailsContainer = new LinearLayout(getActivity());
        detailsContainer.setOrientation(LinearLayout.VERTICAL);

        goalViewHolder.extraContentContainer.addView(detailsContainer);
        goalViewHolder.extraContentContainer.setVisibility(View.VISIBLE);

        // Inserting "extra" views, i.e. the description view, the conditions view
        View goalProgressInclude = inflater.inflate(R.layout.list_item_goal_progress,
                                                    goalViewHolder.extraContentContainer,
                                                    false);
        // Each include is inflated against extraContentContainer only to get layout parameters,
        // and is then attached to detailsContainer instead.
        detailsContainer.addView(goalProgressInclude);


        View goalConditionDetailsInclude = inflater.inflate(R.layout.fragment_goal_details_conditions,
                                                            goalViewHolder.extraContentContainer,
                                                            false);
        detailsContainer.addView(goalConditionDetailsInclude);

        // After all "extra" views are config, call for finding their ids in the GoalViewHolder
        goalViewHolder.findExtraAddedViews();

        return rootView;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Fragment configuration
        presenter.restoreState(savedInstanceState);
        // subscribe comes after restoreState so that a goal id restored from the bundle is the one
        // that gets loaded; a null bundle leaves the constructor's id.
        presenter.subscribe();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Puts the presenter's goal id into the outgoing bundle, and restoreState reads it back in
        // onActivityCreated.
        presenter.saveState(outState);
    }

    @Override
    public String fragmentTitle() {
        // Resolved through the application instance rather than the fragment's own context.
        return AuditApplication.Companion.getInstance().getString(R.string.screen_title_goal);
    }

    @Override
    public void setPresenter(GoalDetailsContract.Presenter presenter) {
        this.presenter = presenter;
    }

    @Override
    public void showGoal(Goal goal) {
        // Basic goal ui update
        GoalListAdapter.updateGoalView(goal, goalViewHolder, getResources());

        // Extra views ui update
        goalViewHolder.tvDescription.setText(goal.getDescription());

        // The summary and the conditions section are filled after the shared row update, both from
        // the same goal.
        updateGoalSummaryUI(goal);

        updateGoalConditionsUI(goal);
    }

    private void updateGoalSummaryUI(Goal goal) {
        // reward and condition are dereferenced without null checks, so showGoal expects a goal
        // that has both.
        Goal.Reward reward = goal.getReward();
        Goal.Condition condition = goal.getCondition();

        String rewardTypeText;

        SpannableStringBuilder spannableStringBuilder = new SpannableStringBuilder();

        // Condition
        spannableStringBuilder.append(getString(R.string.goal_detail_screen_condition_summary_requirements));

        // Start offset of the count, taken before appending it. For example, with a 14-character
        // prefix and a count of 25, the bold span covers offsets 14 to 16, end exclusive.
        int conditionRequirementsCountStartIndex = spannableStringBuilder.length();

        // SPAN_EXCLUSIVE_EXCLUSIVE stops a span from growing over text appended at its end, so the
        // newline and reward label that follow the count stay regular.
        spannableStringBuilder.append(String.valueOf(condition.getCount()));

        // Make mission count number span bold
        spannableStringBuilder.setSpan(new StyleSpan(Typeface.BOLD),
                                       conditionRequirementsCountStartIndex,
                                       spannableStringBuilder.length(),
                                       Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

        // Reward
        spannableStringBuilder.append("\n").append(getString(R.string.goal_detail_screen_condition_summary_reward));

        if (reward.getType() == Goal.Reward.TYPE_STEP) {
            // reward type 1 shows the same text as "step"
            rewardTypeText = getString(R.string.goal_detail_screen_condition_summary_reward_type_step);

        } else {
            // default case when reward type is "step"
            rewardTypeText = getString(R.string.goal_detail_screen_condition_summary_reward_type_step);
        }

        // Same pattern as the count: record the offset, append, then make just the reward text
        // bold.
        int rewardTypeStartIndex = spannableStringBuilder.length();

        spannableStringBuilder.append(rewardTypeText);

        // Make reward type text span bold
        spannableStringBuilder.setSpan(new StyleSpan(Typeface.BOLD),
                                       rewardTypeStartIndex,
                                       spannableStringBuilder.length(),
                                       Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

        // Update condition summary UI
        goalViewHolder.tvConditionSummary.setText(spannableStringBuilder);
    }

    private void updateGoalConditionsUI(Goal goal) {
        // A raw List taken from the condition; when it is empty, the section shows the
        // approved-count text instead of the table.
        List conditionTemplates = goal.getCondition().getTemplateList();

        if (!conditionTemplates.isEmpty()) { // if there are condition templates show table with them

            goalViewHolder.tvConditionDetailsTitle.setVisibility(View.VISIBLE);


            Goal.Progress progress = goal.getProgress();

            // Rows count as in progress only when progress exists and is below 100 percent: null
            // gives false, 99 gives true and 100 gives false.
            boolean goalInProgress = ((progress != null) && (progress.getPercent() < 100));

            // Make a copy of a mission template list instead of using the original one
            GoalConditionAdapter adapter =
                    new GoalConditionAdapter(new ArrayList<>(conditionTemplates), this, goalInProgress);

            // Each showGoal call sets a new adapter and layout manager, replacing any earlier
            // ones, and setHasFixedSize tells the RecyclerView that adapter changes do not change
            // its own size.
            goalViewHolder.recyclerView.setAdapter(adapter);
            goalViewHolder.recyclerView.setHasFixedSize(true);
            goalViewHolder.recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
            goalViewHolder.recyclerView.setVisibility(View.VISIBLE);

            adapter.notifyDataSetChanged();

        } else { // there aren't any condition templates, so we need to show mission count

            // The title is hidden because there is no table for it to head.
            goalViewHolder.tvConditionDetailsTitle.setVisibility(View.GONE);

            Goal.Progress progress = goal.getProgress();
            // Show how many templates are already fulfilled, if any
            if (progress != null && progress.getTotalApprovedTemplatesCount() != null && progress.getTotalApprovedTemplatesCount() > 0) {
                // The null check comes before unboxing, because comparing a null Integer with 0
                // would throw. For example, a count of 3 selects the plural form for 3 and also
                // fills the format argument with 3.
                int totalApprovedTemplates = progress.getTotalApprovedTemplatesCount();

                goalViewHolder.tvConditionDetails.setVisibility(View.VISIBLE);
                goalViewHolder.tvConditionDetails.setText(StringHelper.getPluralString(getResources(),
                                                                                       R.plurals.goal_detail_screen_condition_template_already_fulfilled_count_format,
                                                                                       totalApprovedTemplates,
                                                                                       totalApprovedTemplates));
            } else {
                // Hidden when progress is missing or nothing has been approved yet.
                goalViewHolder.tvConditionDetails.setVisibility(View.GONE);
            }
        }
    }

    /**
     * View holder for goal details layout containing details rows about each mission template related to the displayed goal.
     */
    public static class GoalDetailViewHolder extends GoalListAdapter.GoalViewHolder {

        /**
         * These fields are filled in findExtraAddedViews from the extra layouts and stay null
         * until it runs.
         */
        public TextView     tvDescription;
        public View         descriptionIcon;
        public TextView     tvConditionSummary;
        public TextView     tvConditionDetailsTitle;
        public TextView     tvConditionDetails;
        public RecyclerView recyclerView;

        /**
         * Only the base views exist in itemView at this point; the extra layouts are added later
         * by onCreateView.
         */
        public GoalDetailViewHolder(View itemView) {
            super(itemView);
        }

        @Override
        public void findExtraAddedViews() {
            // super runs first so the base class views are found before the extras.
            super.findExtraAddedViews();

            tvDescription = extraContentContainer.findViewById(R.id.tv_goal_description);
            tvConditionSummary = extraContentContainer.findViewById(R.id.tv_goal_condition_summary);
            tvConditionDetailsTitle = extraContentContainer.findViewById(R.id.tv_goal_condition_details_title);
            tvConditionDetails = extraContentContainer.findViewById(R.id.tv_goal_condition_details);
            recyclerView = extraContentContainer.findViewById(R.id.recycler_view);
        }
    }
}
