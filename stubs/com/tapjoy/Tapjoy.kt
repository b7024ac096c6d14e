// Stand-in for Tapjoy SDK (connect, privacy, placements): connect needs an app id; placement requests fill after
// a post to main; showContent posts show, video start/complete, dismiss.
// Test hook: TapjoyStub.unfilled += "placement" makes that placement fail with TJError code 204.
package com.tapjoy

import android.app.Activity
import android.content.Context
import android.os.Handler
import android.os.Looper
import java.util.Hashtable

object TapjoyStub {
    val unfilled = HashSet<String>()
}

private fun mainPost(r: () -> Unit) {
    Handler(Looper.getMainLooper()).post(r)
}

object Tapjoy {
    private var connected = false
    private val policy = TJPrivacyPolicy()

    fun getVersion() = "13.1.2"

    fun getPrivacyPolicy() = policy

    fun isConnected() = connected

    /**
     * Ignored in this stub, whereas Tapjoy uses the activity to show content.
     */
    fun setActivity(activity: Activity?) {}

    /**
     * Ignored here, whereas Tapjoy turns on its debug logging.
     */
    fun setDebugEnabled(enabled: Boolean) {}

    fun connect(context: Context, appId: String, flags: Hashtable<String, String>, listener: TJConnectListener) {
        mainPost {
            connected = appId.isNotEmpty()
            if (connected) listener.onConnectSuccess() else listener.onConnectFailure()
        }
    }

    fun getPlacement(name: String, listener: TJPlacementListener): TJPlacement? = TJPlacement(name, listener)
}

/** Keeps the last values set ("gdpr", "consent", "belowConsentAge", "usPrivacy"). */
class TJPrivacyPolicy internal constructor() {
    val values = HashMap<String, Any>()

    fun setSubjectToGDPR(status: TJStatus) {
        values["gdpr"] = status
    }

    fun setUserConsent(status: TJStatus) {
        values["consent"] = status
    }

    fun setBelowConsentAge(status: TJStatus) {
        values["belowConsentAge"] = status
    }

    fun setUSPrivacy(value: String) {
        values["usPrivacy"] = value
    }
}

object TapjoyLog {
    fun setDebugEnabled(enabled: Boolean) {}
}

class TJAdUnitActivity : Activity()

interface TJConnectListener {
    fun onConnectSuccess()
    fun onConnectFailure()
}

enum class TJStatus { TRUE, FALSE, UNKNOWN }

class TJError(val code: Int, val message: String?)

class TJActionRequest

class TJPlacement internal constructor(private val name: String, private val listener: TJPlacementListener) {
    private var videoListener: TJPlacementVideoListener? = null
    var isContentAvailable = false
        private set
    var isContentReady = false
        private set

    fun setVideoListener(listener: TJPlacementVideoListener) {
        videoListener = listener
    }

    fun requestContent() {
        mainPost {
            when {
                name.isEmpty() -> listener.onRequestFailure(this, TJError(400, "Bad request: empty placement name"))
                name in TapjoyStub.unfilled -> listener.onRequestFailure(this, TJError(204, "No content"))
                else -> {
                    isContentAvailable = true
                    listener.onRequestSuccess(this)
                    // Ready is reported in the same post as success here, whereas Tapjoy reports
                    // it once the content has been cached.
                    isContentReady = true
                    listener.onContentReady(this)
                }
            }
        }
    }

    /**
     * Nothing is drawn: show, video start and complete, and dismiss are posted together, whereas
     * Tapjoy reports them as the user watches and closes the content.
     */
    fun showContent() {
        isContentAvailable = false
        isContentReady = false
        mainPost {
            listener.onContentShow(this)
            videoListener?.onVideoStart(this)
            videoListener?.onVideoComplete(this)
            listener.onContentDismiss(this)
        }
    }
}

interface TJPlacementListener {
    fun onRequestSuccess(tjPlacement: TJPlacement?)
    fun onRequestFailure(placement: TJPlacement?, error: TJError?)
    fun onContentReady(tjPlacement: TJPlacement?)
    fun onContentShow(tjPlacement: TJPlacement?)
    fun onContentDismiss(tjPlacement: TJPlacement?)
    fun onClick(tjPlacement: TJPlacement?)
    fun onPurchaseRequest(tjPlacement: TJPlacement?, request: TJActionRequest?, productId: String?)
    fun onRewardRequest(tjPlacement: TJPlacement?, request: TJActionRequest?, itemId: String?, quantity: Int)
}

interface TJPlacementVideoListener {
    fun onVideoStart(tjPlacement: TJPlacement?)
    fun onVideoError(tjPlacement: TJPlacement?, message: String?)
    fun onVideoComplete(tjPlacement: TJPlacement?)
}
