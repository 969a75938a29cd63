package ru.brilalin.audit.adapters;

import android.content.Context;
import android.content.res.Resources;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v7.widget.RecyclerView;
import android.text.util.Linkify;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.util.List;

import ru.brilalin.audit.R;
import ru.brilalin.audit.components.AuditApplication;
import ru.brilalin.audit.models.Goal;

/**
 * Goals reuse the mission list item layout. Progress views are added into its extra content
 * container.
 */
public class GoalListAdapter extends RecyclerListAdapter<Goal, GoalListAdapter.GoalViewHolder> {
    private View.OnClickListener itemClickListener;

    public GoalListAdapter(@NonNull Context context, @Nullable List<Goal> items, View.OnClickListener clickListener) {
        super(context, items);

        this.itemClickListener = clickListener;
    }

    @Override
    public GoalViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = layoutInflater.inflate(R.layout.list_item_mission, parent, false); // Mission list item layout is OK for Goal list as well
        GoalViewHolder viewHolder = new GoalViewHolder(view);

        // Extra views are inflated after the view holder has been created
        View goalProgressLayout = layoutInflater.inflate(R.layout.list_item_goal_progress, viewHolder.extraContentContainer, false); // can't bind with root view here since it's not the root and is not certain to be parent of extra views container
        viewHolder.extraContentContainer.addView(goalProgressLayout);
        viewHolder.extraContentContainer.setVisibility(View.VISIBLE);
        // The holder constructor ran this before the progress layout was added, so the progress
        // fields were null until now.
        viewHolder.findExtraAddedViews();

        return viewHolder;
    }

    @Override
    public void onBindViewHolder(GoalViewHolder holder, int position) {
        Goal goal = items.get(position);

        updateGoalView(goal, holder, AuditApplication.Companion.getInstance().getResources());

        holder.rootView.setTag(goal);
        // Set on every bind. The listener receives the root view, whose tag is the goal.
        holder.rootView.setOnClickListener(itemClickListener);
    }

    /**
     * Updates goal view in a way that is suitable for use in both RecyclerView and ListView Goal lists.
     * NB: External code must set up click listener on the view for this to be fully valid.
     */
    public static void updateGoalView(Goal goal, GoalViewHolder holder, Resources resources) {
        holder.tvTitle.setText(goal.getTitle());

        // Must follow setText, since Linkify turns URLs, emails and phone numbers in the current
        // text into links.
        Linkify.addLinks(holder.tvTitle, Linkify.ALL);

        Goal.Reward reward = goal.getReward();
        if (reward != null) {
            holder.awardTextView.setVisibility(View.VISIBLE);
            // Prefix string followed by the amount. For example, amount 150 appends "150".
            holder.awardTextView.setText(resources.getString(R.string.list_item_mission_award_prefix).concat(String.valueOf(reward.getAmount())));
        } else {
            holder.awardTextView.setVisibility(View.GONE);
        }

        // Uses the item view's resources, not the resources argument.
        holder.topExecutionTimeTextView.setText(goal.getGoalTimeIntervalString(holder.itemView.getResources()));

        updateGoalProgressViews(goal, holder);
    }

    public static void updateGoalProgressViews(Goal goal, GoalViewHolder holder) {
        Goal.Reward reward = goal.getReward();
        Goal.Progress progress = goal.getProgress();
        if (progress != null) {
            holder.extraContentContainer.setVisibility(View.VISIBLE);

            // A fulfilled goal with reward type 0 shows a check mark, otherwise the fulfil count.
            // INVISIBLE keeps the indicator's space, so the row does not shift.
            if (progress.getFulfilCount() > 0) {
                holder.tvGoalFulfilIndicator.setVisibility(View.VISIBLE);
                if (reward != null && reward.getType() == Goal.Reward.TYPE_THRESHOLD) {
                    holder.tvGoalFulfilIndicator.setText("\u2713");
                } else {
                    holder.tvGoalFulfilIndicator.setText(String.valueOf(progress.getFulfilCount()));
                }
            } else {
                holder.tvGoalFulfilIndicator.setVisibility(View.INVISIBLE);
            }

            // One percent value drives both bar and label. For example, 40 gives "40%" on the
            // label.
            holder.goalProgressBar.setProgress(progress.getPercent());
            holder.tvPercentProgress.setText(String.valueOf(progress.getPercent()).concat("%"));
        } else {
            // Undoes the VISIBLE set in onCreateViewHolder for goals without progress.
            holder.extraContentContainer.setVisibility(View.GONE);
        }
    }

    /**
     * Static, so updateGoalView can fill holders built outside this adapter. The ids come from
     * both ru.brilalin.R and ru.brilalin.audit.R.
     */
    public static class GoalViewHolder extends RecyclerView.ViewHolder {
        public View rootView, addressContainer;
        public ViewGroup extraContentContainer; // container for extra views added to specific adapters
        public ImageView imageView, btnInfo;
        public TextView tvTitle, awardTextView, bonusesAwardTextView, topExecutionTimeTextView;

        // extra views found in extra content container
        public TextView tvGoalFulfilIndicator;
        public ProgressBar goalProgressBar;
        public TextView tvPercentProgress;

        public GoalViewHolder(View itemView) {
            super(itemView);

            rootView = itemView.findViewById(R.id.list_item_mission);
            imageView = (ImageView) itemView.findViewById(ru.brilalin.R.id.image_view);
            tvTitle = (TextView) itemView.findViewById(ru.brilalin.R.id.title_text);
            btnInfo = (ImageView) itemView.findViewById(ru.brilalin.R.id.btn_info);
            awardTextView = (TextView) itemView.findViewById(ru.brilalin.R.id.award_text);
            bonusesAwardTextView = (TextView) itemView.findViewById(ru.brilalin.R.id.bonuses_award_text);

            addressContainer = itemView.findViewById(R.id.address_container);

            topExecutionTimeTextView = (TextView) itemView.findViewById(ru.brilalin.R.id.top_execution_time_interval_text);

            extraContentContainer = (ViewGroup) itemView.findViewById(R.id.below_title_extra_content_container);

            // Hide some views that mission item list layout has but goal item layout doesn't
            addressContainer.setVisibility(View.GONE);
            bonusesAwardTextView.setVisibility(View.GONE);
            topExecutionTimeTextView.setVisibility(View.VISIBLE);
            btnInfo.setImageResource(R.drawable.checkbox_multiple_marked_outline);
            // The layout root is made clickable so the listener set in onBindViewHolder receives
            // taps.
            rootView.setClickable(true);

            // Extra views may not be in the container yet, leaving these fields null. Call again
            // after adding them.
            findExtraAddedViews();
        }

        public void findExtraAddedViews() {
            tvGoalFulfilIndicator = (TextView) extraContentContainer.findViewById(R.id.tv_fulfil_indicator);
            goalProgressBar = (ProgressBar) extraContentContainer.findViewById(R.id.goal_progress_bar);
            tvPercentProgress = (TextView) extraContentContainer.findViewById(R.id.tv_percent_progress);
        }
    }
}
