/*
 * Gives an entry's parent mission and that mission's base point timezone, either possibly null.
 */
package ru.brilalin.audit.models.interfaces;

import android.support.annotation.Nullable;

import ru.brilalin.audit.models.mission.Mission;

public interface MissionAnswerableEntry {
    @Nullable
    Mission getParentMission();

    @Nullable
    Integer getParentMissionBasePointTimezone();
}
