/*
 * Matches any block whose identifier equals that of the block given at construction, comparing the
 * identifiers with equals.
 */
package ru.brilalin.audit.fragments.mission

import org.apache.commons.collections4.Predicate
import ru.brilalin.audit.models.mission.MissionBlock

internal class SameIdentifierPredicate(private val missionBlock: MissionBlock) : Predicate<MissionBlock> {
    override fun evaluate(oldBlock: MissionBlock): Boolean {
        return oldBlock.identifier == missionBlock.identifier
    }
}
