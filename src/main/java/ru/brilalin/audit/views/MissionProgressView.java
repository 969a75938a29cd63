/*
 * Shows answered-versus-total task counts for a whole mission or a single block in the inherited
 * progress bar. countForBlock sums the answered and total counters over a block's tasks into an
 * (answered, total) pair. setMission builds one such observable per block, zips them and sums the
 * pairs again, while setMissionBlock uses one block's pair directly. Both apply the schedulers
 * from RxUtils, then set max to the total and value to the answered count, and reset both to 0 on
 * any error.
 */
package ru.brilalin.audit.views;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.util.Pair;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import ru.brilalin.audit.helpers.RxUtils;
import ru.brilalin.audit.models.mission.Mission;
import ru.brilalin.audit.models.mission.MissionBlock;
import ru.brilalin.audit.models.mission.Task;

import rx.Observable;

/**
 * mission progress view
 */

public class MissionProgressView extends ProgressView {


    public MissionProgressView(Context context) {
        super(context);
    }

    public MissionProgressView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
    }

    public void setMission(Mission mission) {
        // Reading the blocks inside fromCallable delays the call until subscription and sends any
        // exception to the error handler instead of the caller.
        Observable.fromCallable(mission::getMissionBlocks)
                .flatMap(missionBlocks -> {
                    List<Observable<Pair<Integer, Integer>>> observables = new ArrayList<>();
                    for (MissionBlock missionBlock : missionBlocks) {
                        observables.add(countForBlock(missionBlock));
                    }
                    // zip waits until every block observable has emitted and then passes their
                    // pairs on together as one list.
                    return Observable.zip(observables, Arrays::asList);
                })
                .map(pairs -> {
                    int answeredCounter = 0;
                    int tasksCountsCounter = 0;
                    for (Object item : pairs) {
                        // zip delivers the per-block results as plain objects
                        @SuppressWarnings("unchecked")
                        Pair<Integer, Integer> pair = (Pair<Integer, Integer>) item;
                        answeredCounter += pair.first;
                        tasksCountsCounter += pair.second;
                    }
                    return Pair.create(answeredCounter, tasksCountsCounter);
                })
                .compose(RxUtils.applySchedulers())
                .subscribe(pair -> {
                    // setMax runs first, so the following setValue formats its label against the
                    // new total rather than the previous one.
                    setMax(pair.second);
                    setValue(pair.first);
                }, throwable -> {
                    setMax(0);
                    setValue(0);
                    throwable.printStackTrace();
                });
    }

    public void setMissionBlock(MissionBlock missionBlock) {

        countForBlock(missionBlock)
                .compose(RxUtils.applySchedulers())
                .subscribe(pair -> {
                    setMax(pair.second);
                    setValue(pair.first);
                }, throwable -> {
                    setMax(0);
                    setValue(0);
                    throwable.printStackTrace();
                });
    }

    @NonNull
    private Observable<Pair<Integer, Integer>> countForBlock(MissionBlock missionBlock) {
        // Example: two tasks with 2 of 5 and 3 of 4 entities answered give the pair (5, 9), which
        // becomes value 5 and max 9.
        return Observable.fromCallable(missionBlock::getTasks)
                .map(tasks -> {
                    int answeredCounter = 0;
                    int tasksCountsCounter = 0;
                    for (Task task : tasks) {
                        answeredCounter += task.getAnsweredTaskEntitiesCounter();
                        tasksCountsCounter += task.getTaskEntitiesCounter();
                    }
                    return new Pair<>(answeredCounter, tasksCountsCounter);
                });
    }

}
