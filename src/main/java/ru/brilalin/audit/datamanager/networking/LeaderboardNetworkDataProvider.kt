/*
 * Fetches leaderboard categories and leaderboards through the getLeaderboardsList and
 * getLeaderboard API methods and turns the JSON results into model objects with Gson. Each call
 * builds an ApiRequest and a parameter map and passes them to the inherited sendRequest together
 * with a parser object. The Single-returning variants use a ResponseProcessor converted with
 * toSingle. The callback variant uses an AsyncResultHandler and reports through the given
 * RequestCallback.
 */
package ru.brilalin.audit.datamanager.networking

import com.google.gson.Gson
import com.google.gson.GsonBuilder
import com.google.gson.JsonDeserializer
import com.google.gson.reflect.TypeToken

import java.util.Date

import org.json.JSONObject

import ru.brilalin.audit.datamanager.networking.callback.RequestCallback
import ru.brilalin.audit.datamanager.persistent.PersistentStorage
import ru.brilalin.audit.models.Leaderboard
import ru.brilalin.audit.models.simple.LeaderboardCategory

import rx.Single

/**
 * Поставщик данных турниров по сети.
 */
class LeaderboardNetworkDataProvider: NetworkDataProvider() {

    fun getLeaderboardCategory(): Single<List<LeaderboardCategory>> =
            sendRequest(ApiRequest("getLeaderboardsList"), HashMap(),
                    object : ResponseProcessor<List<LeaderboardCategory>>() {
                        override fun processResponse(jsonResult: Any,
                                                     persistentStorage: PersistentStorage): List<LeaderboardCategory>? {
                            // Dates arrive as JSON numbers read as milliseconds since the epoch,
                            // so 1000 becomes one second after it. The hierarchy adapter also
                            // covers Date subclasses.
                            val gson = GsonBuilder()
                                    .registerTypeHierarchyAdapter(Date::class.java, JsonDeserializer { json, _, _ -> Date(json.asLong) })
                                    .create()
                            // The anonymous TypeToken subclass keeps the generic element type, so
                            // Gson builds LeaderboardCategory items rather than untyped maps.
                            return gson.fromJson(jsonResult.toString(), object : TypeToken<List<LeaderboardCategory>>() {}.type)
                        }
                    }).toSingle()

    fun getLeaderboard(type: String?, period: String?, cb: RequestCallback<*>) {
        // Returns without sending anything or calling cb when either argument is null.
        if (type == null || period == null) return
        val params = HashMap<String, Any>()
        params["type"] = type
        params["period"] = period
        sendRequest(ApiRequest("getLeaderboard"), params,
                object : AsyncResultHandler() {
                    override fun parseResponse(jsonResult: Any, persistentStorage: PersistentStorage): Any? =
                            if (jsonResult is JSONObject && jsonResult != JSONObject.NULL)
                                Gson().fromJson(jsonResult.toString(), Leaderboard::class.java)
                            else null
                }, cb)
    }

    fun getLeaderboard(type: String, period: String): Single<Leaderboard> {
        val params = HashMap<String, Any>()
        params["type"] = type
        params["period"] = period
        return sendRequest(ApiRequest("getLeaderboard"), params,
                object : ResponseProcessor<Leaderboard>() {
                    override fun processResponse(jsonResult: Any, persistentStorage: PersistentStorage): Leaderboard? =
                            if (jsonResult is JSONObject && jsonResult != JSONObject.NULL)
                                Gson().fromJson(jsonResult.toString(), Leaderboard::class.java)
                            else null
                }).toSingle()
    }
}
