package com.velvovik.adapters.yandex

import com.cleversolutions.ads.android.CAS
import com.velvovik.mediation.MediationAgent
import com.yandex.mobile.ads.common.AdRequest
import com.yandex.mobile.ads.common.AdRequestError
import com.yandex.mobile.ads.common.ImpressionData

object YandexAdHelper {
    /** Targeting as the native banner sends it: age when positive, gender 1 male and 2 female. */
    fun createAdRequest(agent: MediationAgent): AdRequest {
        val targeting = CAS.targetingOptions
        // Gender codes other than 1 and 2 send no gender.
        val gender = when (targeting.gender) {
            1 -> "male"
            2 -> "female"
            else -> null
        }
        // An age of zero or less sends no age. The location is passed as given.
        return AdRequest(if (targeting.age > 0) targeting.age.toString() else null, gender, targeting.getLocation())
    }

    fun reportFailure(agent: MediationAgent, error: AdRequestError) {
        when (error.code) {
            // No fill reports code 3 without text. An invalid request reports 6 with the
            // description.
            AdRequestError.NO_FILL -> agent.onAdFailedToLoad(3)
            AdRequestError.INVALID_REQUEST -> agent.onAdFailedToLoad(error.description, 6)
            else -> agent.onAdFailedToLoad(error.description, 0)
        }
    }

    /** The impression completes the payment the agents wait for. */
    fun reportImpression(agent: MediationAgent, data: ImpressionData?) {
        // No revenue is read from the data, and the event is sent even when the data is null.
        agent.onAdRevenuePaid()
    }
}
