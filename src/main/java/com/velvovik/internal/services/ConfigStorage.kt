/*
 * Persists SDK configuration in one private preferences file: banner sizes and flags per app id, a
 * bitmask of used formats, and a version mark that decides whether stored values may be restored.
 * The save methods write through SdkState.storage, so SdkState.initialize must run before them.
 */
package com.velvovik.internal.services

import android.content.Context
import android.content.SharedPreferences
import com.cleversolutions.ads.AdSize

object ConfigStorage {
    private const val VERSION = 1

    fun getPrefs(context: Context): SharedPreferences {
        return context.getSharedPreferences("velvovik_sdk", Context.MODE_PRIVATE)
    }

    /**
     * True when the prefs already hold values of this version, so they may be restored.
     * Otherwise the editor marks them with the version.
     */
    fun migrate(editor: SharedPreferences.Editor, prefs: SharedPreferences): Boolean {
        if (prefs.getInt("pref_version", 0) == VERSION) return true
        editor.putInt("pref_version", VERSION)
        return false
    }

    fun saveBannerSize(appId: String, size: AdSize) {
        val prefs = SdkState.storage
        val sizes = HashSet(prefs.getStringSet("pref_banners_$appId", null) ?: emptySet())
        if (sizes.add(size.toString())) prefs.edit().putStringSet("pref_banners_$appId", sizes).apply()
    }

    fun saveEnabledFlags(appId: String, flags: Int) {
        SdkState.storage.edit().putInt("pref_flags_$appId", flags).apply()
    }

    fun addFlag(prefs: SharedPreferences, flag: Int) {
        // ORs the flag into the stored mask, so adding a flag twice changes nothing; e.g. a stored
        // 0b01 plus flag 0b10 stores 0b11.
        prefs.edit().putInt("pref_used_formats", prefs.getInt("pref_used_formats", 0) or flag).apply()
    }
}
