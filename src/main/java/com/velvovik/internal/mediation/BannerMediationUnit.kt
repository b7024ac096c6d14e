package com.velvovik.internal.mediation

import com.cleversolutions.ads.AdError
import com.cleversolutions.ads.AdSize
import com.cleversolutions.ads.AdType
import com.cleversolutions.ads.android.CAS
import com.velvovik.internal.ManagerSettings
import com.velvovik.internal.content.ContentCallbackImpl
import com.velvovik.internal.impl.CASBannerInternal
import com.velvovik.internal.lastpagead.LastPageAd
import com.velvovik.mediation.MediationBannerAgent
import java.lang.ref.WeakReference

/** The mediation of one banner size; the banner view that loads last gets its ads. */
class BannerMediationUnit(
    type: AdType,
    remoteData: ManagerSettings,
    floors: FloatArray,
    private val size: AdSize
) : MediationRequest(type, remoteData, floors, size) {
    /**
     * Weak, so the unit never keeps a detached banner view alive. Each loadAd replaces it.
     */
    private var container: WeakReference<CASBannerInternal>? = null

    override val adSize: AdSize
        get() = size

    override val typeName: String
        get() = "Banner$size"

    internal fun loadAd(container: CASBannerInternal, event: ContentCallbackImpl?) {
        this.container = WeakReference(container)
        load()
    }

    /**
     * The caller must switch to the returned unit, because this one is released. The new unit
     * loads at once only while the view is alive and either this unit was blocked or the loading
     * mode is not 5.
     */
    fun withBannerData(settings: ManagerSettings, floors: FloatArray): BannerMediationUnit {
        val newInstance = BannerMediationUnit(adType, settings, floors, size)
        newInstance.manager = manager
        newInstance.eventsHandler = eventsHandler
        newInstance.container = container
        if (container?.get() != null && (isBlocked || CAS.settings.loadingMode != 5)) newInstance.load()
        release()
        return newInstance
    }

    override fun retryAutomatic() {
        // In loading mode 5, nothing reloads automatically after a show.
        if (CAS.settings.loadingMode != 5) container?.get()?.loadNextAd()
    }

    /**
     * Nothing happens when the view is gone or the best agent is not a banner agent.
     */
    override fun notifyLoaded() {
        val view = container?.get() ?: return
        val agent = takeAgent(true) as? MediationBannerAgent ?: return
        view.onBannerReady(ContentCallbackImpl(agent, this))
    }

    /** With no fill, the last page ad stands in when the app gave its content. */
    override fun notifyRequestError(errorCode: Int) {
        val view = container?.get() ?: return
        val content = manager?.lastPageAdContent
        if (content != null) {
            val agent = LastPageAd(content)
            agent.manager = waterfallManager
            view.onBannerReady(ContentCallbackImpl(agent, this))
        } else view.onBannerEmpty(AdError(errorCode))
    }
}
