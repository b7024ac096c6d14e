// Stand-in for Chartboost SDK (events and errors): written from its callers.
package com.chartboost.sdk.events

class CacheEvent(val adID: String?)

class ImpressionEvent(val adID: String?)

class ClickEvent

class ShowEvent

class DismissEvent

class RewardEvent

class CacheError(val code: Code) {
    enum class Code { NO_AD_FOUND, SESSION_NOT_STARTED, BAD_REQUEST }

    override fun toString() = "CacheError: $code"
}

class ClickError(val code: Code) {
    enum class Code { INTERNAL }
}

class ShowError(val code: Code, val exception: Exception?) {
    enum class Code { NO_CACHED_AD }
}
