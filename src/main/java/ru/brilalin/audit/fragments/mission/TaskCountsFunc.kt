/*
 * Totals answered and all task entities over a collection of tasks, returning the pair (answered,
 * total) in that order.
 */
package ru.brilalin.audit.fragments.mission

import android.util.Pair
import com.j256.ormlite.dao.ForeignCollection
import ru.brilalin.audit.models.mission.Task
import rx.functions.Func1

internal // завершено / всего
object TaskCountsFunc : Func1<ForeignCollection<Task>, Pair<Int, Int>> {
    override fun call(tasks: ForeignCollection<Task>): Pair<Int, Int> {
        var answeredTaskEntitiesCounter = 0
        var taskEntitiesCounter = 0
        for (task in tasks) {
            // Each task's counters are added: tasks at 2 of 3 and 1 of 4 give (3, 7), and an empty
            // collection gives (0, 0).
            answeredTaskEntitiesCounter += task.answeredTaskEntitiesCounter
            taskEntitiesCounter += task.taskEntitiesCounter
        }
        return Pair(answeredTaskEntitiesCounter, taskEntitiesCounter)
    }
}
