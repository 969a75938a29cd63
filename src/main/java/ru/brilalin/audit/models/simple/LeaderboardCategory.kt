/*
 * Holds one leaderboard category that Gson reads from the JSON keys name, description, image,
 * dateEnd and type, and that can be put in a Bundle as a Parcelable.
 */
package ru.brilalin.audit.models.simple

import android.annotation.SuppressLint
import android.os.Parcelable
import com.google.gson.annotations.SerializedName
import java.util.Date
import kotlinx.android.parcel.Parcelize

/**
 * Parcelize generates the Parcelable code, so the lint warning about a missing CREATOR is
 * suppressed.
 */
@SuppressLint("ParcelCreator")
@Parcelize
data class LeaderboardCategory(
    @SerializedName("name")
    var title: String,
    @SerializedName("description")
    var subtitle: String,
    @SerializedName("image")
    var imgUrl: String,
    @SerializedName("dateEnd")
    var dateEnd: Date,
    @SerializedName("type")
    var type: String
) : Parcelable
