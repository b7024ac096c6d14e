package com.cleversolutions.ads

import android.content.Context

/**
 * A banner size in dp. Sizes are equal when width, height and kind match.
 */
class AdSize internal constructor(
    val width: Int,
    val height: Int,
    val isAdaptive: Boolean = false,
    val isInline: Boolean = false
) {

    fun widthPixels(context: Context): Int = toPixels(context, width)

    fun heightPixels(context: Context): Int = toPixels(context, height)

    override fun equals(other: Any?): Boolean {
        return other is AdSize && other.width == width && other.height == height
                && other.isAdaptive == isAdaptive && other.isInline == isInline
    }

    override fun hashCode(): Int = width * 31 + height

    override fun toString(): String = "(${width}x$height)"

    companion object {
        @JvmField
        val BANNER = AdSize(320, 50)

        val LEADERBOARD = AdSize(728, 90)

        val MEDIUM_RECTANGLE = AdSize(300, 250)

        /**
         * LEADERBOARD on screens at least 728 dp wide, else BANNER.
         */
        fun getSmartBanner(context: Context): AdSize {
            return if (screenWidthDp(context) >= 728) LEADERBOARD else BANNER
        }

        /**
         * The full screen width, 90 dp high on screens at least 728 dp wide, else 50 dp.
         */
        fun getAdaptiveBannerInScreen(context: Context): AdSize {
            val width = screenWidthDp(context)
            return AdSize(width, if (width >= 728) 90 else 50, isAdaptive = true)
        }

        private fun screenWidthDp(context: Context): Int {
            val metrics = context.resources.displayMetrics
            return (metrics.widthPixels / metrics.density).toInt()
        }

        private fun toPixels(context: Context, dp: Int): Int {
            return (dp * context.resources.displayMetrics.density + 0.5f).toInt()
        }
    }
}
