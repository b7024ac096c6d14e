package com.velvovik.internal.services

import android.content.SharedPreferences
import com.velvovik.internal.impl.MediationManagerImpl
import com.cleversolutions.ads.android.CAS

/**
 * User privacy: userConsent 1 accepted, 2 denied; ccpaStatus 1 opted out of sale, 2 in;
 * taggedAudience 1 children, 2 not. 0 is unset. Consent and CCPA are stored.
 */
class PrivacyState {
    @Volatile
    var userConsent = 0
    @Volatile
    var ccpaStatus = 0
    @Volatile
    var taggedAudience = 0

    /**
     * Null until load, so a save before it keeps the value only in memory.
     */
    private var prefs: SharedPreferences? = null

    fun userConsent() = userConsent

    @JvmName("applyUserConsent")
    fun setUserConsent(value: Int) {
        userConsent = value
        save(value, "privacy_gdpr")
    }

    fun taggedAudience() = taggedAudience

    fun regulation(): String? = (CAS.manager as? MediationManagerImpl)?.settings?.privacy

    fun save(value: Int, key: String) {
        prefs?.edit()?.putInt(key, value)?.apply()
    }

    /** Values set before the storage was ready are stored now, the others are read back. */
    fun load(storage: SharedPreferences) {
        prefs = storage
        // A value set before load wins over the stored one and is written back.
        if (userConsent == 0) userConsent = storage.getInt("privacy_gdpr", 0)
        else save(userConsent, "privacy_gdpr")
        if (ccpaStatus == 0) ccpaStatus = storage.getInt("privacy_ccpa", 0)
        else save(ccpaStatus, "privacy_ccpa")
    }
}
