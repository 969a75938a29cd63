/*
 * Event payload that wraps a list of missions so it travels as one object.
 */
package ru.brilalin.audit.models.rx

import ru.brilalin.audit.models.mission.Mission

data class MissionsContainer(val missions: List<Mission>)
