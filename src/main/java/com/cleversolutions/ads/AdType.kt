package com.cleversolutions.ads

enum class AdType {
    Banner,
    Interstitial,
    Rewarded;

    /**
     * The bit of this type in the enabled flags: 1 banner, 2 interstitial, 4 rewarded.
     */
    fun toFlag(): Int = 1 shl ordinal
}
