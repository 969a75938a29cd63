/*
 * Holds a leaderboard user's avatar path, read from the JSON key path and made parcelable through
 * Parcelize.
 */
package ru.brilalin.audit.models

import android.annotation.SuppressLint
import android.os.Parcelable
import com.google.gson.annotations.SerializedName
import kotlinx.android.parcel.Parcelize

@SuppressLint("ParcelCreator")
@Parcelize
data class LeaderboardUserAvatar(
        @SerializedName("path") val path: String
) : Parcelable
