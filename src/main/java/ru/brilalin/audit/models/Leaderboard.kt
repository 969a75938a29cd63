/*
 * A leaderboard payload that Gson fills from the topSection and bottomSection keys and that
 * Parcelize makes parcelable. bottomSection may be null while topSection may not; the companion
 * holds three period strings.
 */
package ru.brilalin.audit.models

import android.annotation.SuppressLint
import android.os.Parcelable
import com.google.gson.annotations.SerializedName
import kotlinx.android.parcel.Parcelize

@SuppressLint("ParcelCreator")
@Parcelize data class Leaderboard(
    @SerializedName("topSection") val topSection: List<LeaderboardItem>,
    @SerializedName("bottomSection") val bottomSection: List<LeaderboardItem>?
) : Parcelable {
    companion object {
        const val PERIOD_WEEK = "week"
        const val PERIOD_MONTH = "month"
        const val PERIOD_HALF_YEAR = "halfYear"
    }
}
