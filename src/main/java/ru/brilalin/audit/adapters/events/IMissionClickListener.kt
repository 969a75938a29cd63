/*
 * Mission click callback that adds a separate hook for the info action.
 */
package ru.brilalin.audit.adapters.events

import ru.brilalin.audit.models.mission.Mission

interface IMissionClickListener : IItemClickListener<Mission> {
    fun onInfoClick(mission: Mission)
}
