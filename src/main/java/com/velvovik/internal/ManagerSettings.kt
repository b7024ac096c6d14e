package com.velvovik.internal

import android.content.Context
import com.velvovik.internal.mediation.NetworkPriority
import com.velvovik.internal.services.ConfigStorage
import com.google.gson.Gson
import com.google.gson.annotations.SerializedName

/**
 * Gson model of the settings JSON. Every field has a default, so missing keys keep them.
 */
class ManagerSettings {
    /**
     * When testUnits is non-empty, the remote priorities are ignored.
     */
    var testUnits: Array<NetworkPriority> = emptyArray()

    @SerializedName("priorities")
    private var networks: Array<NetworkPriority>? = null

    /** Test units take the place of the remote list, so test floors pair with them. */
    val priorities: Array<NetworkPriority>
        get() = testUnits.ifEmpty { networks ?: emptyArray() }

    val hasPriorities: Boolean
        get() = priorities.isNotEmpty()

    var bannerFloors = FloatArray(0)
    var interstitialFloors = FloatArray(0)
    var rewardedFloors = FloatArray(0)
    var endlessPsv = 0

    /** True while the stored copy is younger than adCacheTime. */
    @Transient
    var fromCache = false

    var appId: String? = null
    var bannerRefresh = -1
    var interstitialDelay = -1
    var rewardedDelay = -1
    var countryCode: String? = null
    var prebidKey: String? = null
    var appKey: String? = null
    /** Regulation of the user's region, e.g. "gdpr" or "ccpa". */
    var privacy: String? = null
    /** Seconds the stored copy stays valid without a remote load. */
    var adCacheTime = 0
    var adCount = 0
    var adUnitId: String? = null
    var consentMode = 1
    var admobAppId: String? = null
    var analyticsKey: String? = null

    /** -1 means no remote override. */
    val bannerInterval: Int
        get() = bannerRefresh
    val interstitialInterval: Int
        get() = interstitialDelay

    companion object Storage {
        fun read(context: Context, key: String): ManagerSettings? {
            // Gson gives null for a missing string, and any parse failure also gives null.
            val data = loadFromPrefs(context, key) ?: return null
            val time = ConfigStorage.getPrefs(context).getLong(key + "_time", 0L)
            // The saved time defaults to 0, so a copy with no time is never fresh. For example,
            // adCacheTime 3600 with a copy written 30 minutes ago gives true. The 1000L keeps the
            // product in Long.
            data.fromCache = System.currentTimeMillis() - time < data.adCacheTime * 1000L
            return data
        }

        fun readFallback(context: Context, key: String): ManagerSettings? {
            return loadFromAssets(context, key)
        }

        /**
         * Returns only the parsed copy; fromCache keeps its default here, unlike read().
         */
        fun loadFromPrefs(context: Context, key: String): ManagerSettings? {
            return try {
                Gson().fromJson(ConfigStorage.getPrefs(context).getString(key, null), ManagerSettings::class.java)
            } catch (e: Throwable) {
                null
            }
        }

        fun loadFromAssets(context: Context, key: String): ManagerSettings? {
            return try {
                // The reader is closed by use, and a missing file or bad JSON gives null.
                context.assets.open("$key.json").reader().use {
                    Gson().fromJson(it, ManagerSettings::class.java)
                }
            } catch (e: Throwable) {
                null
            }
        }

        /**
         * The JSON and its time go in one edit, so the age read later always belongs to this copy.
         */
        fun write(context: Context, key: String, json: String) {
            ConfigStorage.getPrefs(context).edit()
                .putString(key, json)
                .putLong(key + "_time", System.currentTimeMillis())
                .apply()
        }
    }
}
