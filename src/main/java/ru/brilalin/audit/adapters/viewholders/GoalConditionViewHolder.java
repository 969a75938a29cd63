/*
 * Row for one goal condition that shows the template name and an optional progress bar of approved
 * against required count. When navigation is enabled it also shows a go-to arrow, and clicking the
 * row hands the template's missions to the listener. Navigation setup runs asynchronously through
 * DataManager: it looks up missions by template id, refreshes each one, then looks them up again
 * and configures the arrow from the result. boundCondition records the item last bound, and each
 * callback compares against it so a late result does not touch a holder already reused for another
 * condition.
 */
package ru.brilalin.audit.adapters.viewholders;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.BindView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import ru.brilalin.audit.R;
import ru.brilalin.audit.adapters.events.IMissionInGoalClickListener;
import ru.brilalin.audit.datamanager.DataManager;
import ru.brilalin.audit.models.Goal;
import ru.brilalin.audit.models.mission.Mission;
import ru.brilalin.audit.models.simple.SimpleModel;
import ru.brilalin.audit.views.ProgressView;

import rx.Observable;

public class GoalConditionViewHolder extends BaseViewHolder<Goal.ConditionTemplate> {

    @BindView(R.id.tv_title)
    TextView title;
    @BindView(R.id.progressView)
    ProgressView progressView;
    @BindView(R.id.ivGoto)
    ImageView ivGoto;

    private Goal.ConditionTemplate boundCondition;

    public GoalConditionViewHolder(View v) {
        super(v);
    }

    public void bind(Goal.ConditionTemplate conditionTemplate, IMissionInGoalClickListener clickListener, boolean navigateToGoal) {
        boundCondition = conditionTemplate;

        if (navigateToGoal) {

            DataManager dataManager = DataManager.INSTANCE;

            // Refresh every mission of the template, then reload the list to set up navigation
            dataManager.getMissionsByTemplateId(conditionTemplate.getTemplate().getObjectId())
                    .map(simpleMissions -> {
                        List<Observable<Mission>> observables = new ArrayList<>();
                        for (Mission simpleMission : simpleMissions) {
                            observables.add(dataManager.refreshMission(simpleMission.getIdentifier()));
                        }
                        return observables;
                    })
                    .subscribe(observables -> Observable.zip(observables, Arrays::asList)
                            .defaultIfEmpty(new ArrayList<>())
                            .map(refreshed -> {
                                // If zip emits nothing, as when the template has no missions,
                                // defaultIfEmpty supplies an empty list so the re-query below
                                // still runs. The refreshed missions themselves are not used
                                // further; the arrow is configured from the second lookup.
                                List<Mission> missions = new ArrayList<>();
                                for (Object o1 : refreshed) {
                                    missions.add((Mission) o1);
                                }
                                return missions;
                            })
                            .flatMap(missions -> dataManager.getMissionsByTemplateId(conditionTemplate.getTemplate().getObjectId()))
                            .subscribe(simpleMissions1 -> {
                                // Drops the result if the holder has since been bound to a
                                // different condition.
                                if (itemView == null || boundCondition != conditionTemplate) return;
                                if (simpleMissions1.isEmpty()) {
                                    ivGoto.setVisibility(View.GONE);
                                } else {
                                    ivGoto.setVisibility(View.VISIBLE);

                                    // Exactly one mission routes to onOneClick. Two or more go to
                                    // onItemClick with the whole list, e.g. three missions give
                                    // onItemClick a list of three.
                                    if (simpleMissions1.size() == 1) {
                                        itemView.setOnClickListener(v -> clickListener.onOneClick(simpleMissions1));
                                    } else {
                                        itemView.setOnClickListener(v -> clickListener.onItemClick(simpleMissions1));
                                    }
                                }
                            }, e -> hideGoto(conditionTemplate, e)), e -> hideGoto(conditionTemplate, e));
        }

        SimpleModel template = conditionTemplate.getTemplate();
        Integer count = conditionTemplate.getCount();
        Integer approvedTemplatesCount = conditionTemplate.getApprovedTemplatesCount();

        // The bar shows only when both numbers exist, e.g. count 5 with 3 approved draws 3 of 5.
        // If either is null the bar is hidden.
        if (count != null && approvedTemplatesCount != null) {
            progressView.setMax(count);
            progressView.setValue(approvedTemplatesCount);
            progressView.setVisibility(View.VISIBLE);
        } else {
            progressView.setVisibility(View.GONE);
        }
        title.setText(template.getName());

    }

    /**
     * Shared error handler for both the lookup and the refresh chain. It logs the error, then, if
     * this holder still shows the same condition, hides the arrow and removes the row click so a
     * failed lookup leaves no stale navigation.
     */
    private void hideGoto(Goal.ConditionTemplate conditionTemplate, Throwable e) {
        e.printStackTrace();
        if (itemView == null || boundCondition != conditionTemplate) return;
        ivGoto.setVisibility(View.GONE);
        itemView.setOnClickListener(null);
    }

}
