/*
 * Carries push notification fields, each nullable, so any of them may be missing.
 */
package ru.brilalin.audit.models

class PushMessage(
    val type: Int?,
    val text: String?,
    val objectId: String?,
    val imageUrl: String?,
    val award: Int?,
    val isOnRating: Boolean?,
    val missionId: String?
) {

}
