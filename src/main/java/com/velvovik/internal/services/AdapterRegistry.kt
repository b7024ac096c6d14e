/*
 * Maps network names to adapter class names and creates each adapter by reflection the first time
 * it is asked for. Created adapters are kept in a concurrent map. register hands each settings
 * entry to its network's adapter. The mute and debug setters reach only adapters that are already
 * created and initialized.
 */
package com.velvovik.internal.services

import com.velvovik.internal.ManagerSettings
import com.velvovik.mediation.MediationAdapter
import java.util.concurrent.ConcurrentHashMap

/**
 * The network adapters in the build, created by reflection on first use. A missing class means
 * the network is not in the build.
 */
object AdapterRegistry {
    /**
     * The keys must match the net of the settings entries. Any other name gives null.
     */
    private val classes = mapOf(
        "AdMob" to "com.velvovik.adapters.AdMobAdapter",
        "AppLovin" to "com.velvovik.adapters.applovin.AppLovinAdapter",
        "Tapjoy" to "com.velvovik.adapters.TapjoyAdapter",
        "AdColony" to "com.velvovik.adapters.AdColonyAdapter",
        "Chartboost" to "com.velvovik.adapters.ChartboostAdapter",
        "DTExchange" to "com.velvovik.adapters.DTExchangeAdapter",
        "InMobi" to "com.velvovik.adapters.InMobiAdapter",
        "IronSource" to "com.velvovik.adapters.IronSourceAdapter",
        "MyTarget" to "com.velvovik.adapters.MyTargetAdapter",
        "Pangle" to "com.velvovik.adapters.PangleAdapter",
        "Unity" to "com.velvovik.adapters.UnityAdapter",
        "Vungle" to "com.velvovik.adapters.VungleAdapter",
        "Yandex" to "com.velvovik.adapters.YandexAdapter"
    )
    private val adapters = ConcurrentHashMap<String, MediationAdapter>()

    fun findAdapter(net: String): MediationAdapter? {
        adapters[net]?.let { return it }
        val type = try {
            // An unknown name or a missing class returns null without caching, so every later call
            // tries again.
            Class.forName(classes[net] ?: return null)
        } catch (e: ClassNotFoundException) {
            return null
        }
        // Tries a no-argument constructor first, then one taking the network name. Other
        // reflection errors are not caught.
        val adapter = try {
            type.getDeclaredConstructor().newInstance()
        } catch (e: NoSuchMethodException) {
            type.getDeclaredConstructor(String::class.java).newInstance(net)
        } as MediationAdapter
        // When two threads race, the first adapter stored wins, and both callers get that one.
        return adapters.putIfAbsent(net, adapter) ?: adapter
    }

    /**
     * Creates every adapter in the build, then returns the live map rather than a copy.
     */
    fun getAdapters(): Map<String, MediationAdapter> {
        for (net in classes.keys) findAdapter(net)
        return adapters
    }

    /** Creates the adapters of the networks the settings list and hands each its entry. */
    fun register(settings: ManagerSettings) {
        // Networks not in the build are skipped without a message.
        for (priority in settings.priorities) findAdapter(priority.net)?.info = priority
    }

    /**
     * Adapters that are not yet initialized are not told.
     */
    fun applyMutedState(muted: Boolean) {
        for (adapter in adapters.values) if (adapter.isInitialized) adapter.onMuteAdSoundsChanged(muted)
    }

    fun applyDebugMode(debug: Boolean) {
        for (adapter in adapters.values) if (adapter.isInitialized) adapter.onDebugModeChanged(debug)
    }
}
