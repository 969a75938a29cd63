/*
 * Defers reading a mission block's task collection until call runs, returning the collection the
 * block holds; the block is fixed at construction.
 */
package ru.brilalin.audit.fragments.mission

import com.j256.ormlite.dao.ForeignCollection
import java.util.concurrent.Callable
import ru.brilalin.audit.models.mission.MissionBlock
import ru.brilalin.audit.models.mission.Task

internal class MissionBlockTasksCallable(private val missionBlock: MissionBlock) : Callable<ForeignCollection<Task>> {
    @Throws(Exception::class)
    override fun call(): ForeignCollection<Task> {
        return missionBlock.tasks
    }
}
