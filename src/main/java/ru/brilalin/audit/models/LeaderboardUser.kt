/*
 * Gson-deserialized leaderboard entry that Parcelize makes passable between Android components;
 * username and avatar may be absent.
 */
package ru.brilalin.audit.models

import android.annotation.SuppressLint
import android.os.Parcelable
import com.google.gson.annotations.SerializedName
import kotlinx.android.parcel.Parcelize

/**
 * The JSON key id fills agentId, while _id fills id.
 */
@SuppressLint("ParcelCreator")
@Parcelize
data class LeaderboardUser(
        @SerializedName("id") val agentId: String,
        @SerializedName("_id") val id: String,
        @SerializedName("username") val username: String?,
        @SerializedName("avatar") val avatar: LeaderboardUserAvatar?
) : Parcelable
