/*
 * Callbacks: a completed mission passes its identifier, a canceled one passes a report identifier.
 */
package ru.brilalin.audit.fragments.mission

interface MissionFragmentListener {
    fun onMissionCompleted(missionIdentifier: String)

    fun onMissionCanceled(reportIdentifier: String)
}
