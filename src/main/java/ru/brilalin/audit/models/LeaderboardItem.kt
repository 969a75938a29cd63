/*
 * One leaderboard row. Gson maps the JSON "_id" key to id and nests the user and stats objects,
 * and Parcelize lets the row be passed as a Parcelable.
 */
package ru.brilalin.audit.models

import android.annotation.SuppressLint
import android.os.Parcelable
import com.google.gson.annotations.SerializedName
import kotlinx.android.parcel.Parcelize

@SuppressLint("ParcelCreator")
@Parcelize data class LeaderboardItem(
    @SerializedName("_id") val id: String,
    @SerializedName("user") val user: LeaderboardUser,
    @SerializedName("stats") val stats: LeaderboardStats
) : Parcelable
