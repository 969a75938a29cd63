/*
 * Mission-list click callbacks; onOneClick serves lists holding exactly one mission.
 */
package ru.brilalin.audit.adapters.events;

import java.util.List;

import ru.brilalin.audit.models.mission.Mission;

public interface IMissionInGoalClickListener extends IItemClickListener<List<Mission>> {
    void onOneClick(List<Mission> missions);
}
