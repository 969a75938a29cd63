/*
 * The numbers for one leaderboard row. Money, bonus, rating and score are doubles, while approved
 * reports and position are integers, and Gson reads each one from the JSON key of the same name.
 */
package ru.brilalin.audit.models

import android.annotation.SuppressLint
import android.os.Parcelable
import com.google.gson.annotations.SerializedName
import kotlinx.android.parcel.Parcelize

@SuppressLint("ParcelCreator")
@Parcelize data class LeaderboardStats(
    @SerializedName("moneyEarned") val moneyEarned: Double,
    @SerializedName("bonusEarned") val bonusEarned: Double,
    @SerializedName("ratingEarned") val ratingEarned: Double,
    @SerializedName("reportsApproved") val reportsApproved: Int,
    @SerializedName("score") val score: Double,
    @SerializedName("position") val position: Int
) : Parcelable
