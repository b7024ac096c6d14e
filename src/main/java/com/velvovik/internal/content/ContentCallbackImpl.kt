/*
 * Wraps a banner agent as its content listener and manages the agent's view inside a BannerAdView
 * container. attachToContainer moves the view into the container, resumes the agent and marks the
 * first display, while hideAgent pauses the agent and empties the container. reload drops the
 * callback and posts listener removal and ad disposal to the handler. Revenue is reported through
 * the base class's impression bit, so display, a click or destroy report it only once between
 * them.
 */
package com.velvovik.internal.content

import android.view.View
import com.velvovik.internal.AdsUtils
import com.velvovik.internal.impl.BannerAdView
import com.velvovik.internal.mediation.AdLoadListener
import com.velvovik.internal.mediation.MediationRequest
import com.velvovik.mediation.MediationAgent
import com.velvovik.mediation.MediationBannerAgent
import com.velvovik.sdk.base.CASHandler

internal class ContentCallbackImpl(
    val agent: MediationBannerAgent,
    controller: MediationRequest
) : AdContent(controller, null) {

    /**
     * Registering here lets the agent report to this object from construction on.
     */
    init {
        agent.setContentListener(this)
    }

    fun setLoadListener(listener: AdLoadListener?) {
        agent.setLoadListener(listener)
    }

    fun hideAgent(container: BannerAdView) {
        // A view that is already gone is left alone, so a repeated hide neither pauses nor clears
        // the container again.
        if (agent.view?.visibility == View.GONE) return
        // Pause and child removal each have their own try, so a failure in one still lets the view
        // be hidden and the container emptied.
        try {
            agent.log("Hidden agent", true)
            agent.pause()
        } catch (e: Throwable) {
            agent.warning("Exception on pause: " + e)
        }
        agent.view?.visibility = View.GONE
        try {
            container.removeAllViewsInLayout()
        } catch (e: Throwable) {
            agent.warning("Remove all child: " + e)
        }
    }

    fun reload() {
        // Clearing the callback at once stops further events reaching the old listener; the
        // agent's listeners and the ad are released later on the handler.
        callback = null
        CASHandler.post {
            clearListeners(this)
        }
    }

    fun isRefreshPaused() = agent.refreshPaused.get()

    fun isRefreshable() = agent.refreshable

    fun onImpressionComplete() {
        try {
            agent.impressionComplete()
        } catch (e: Throwable) {
            agent.warning("Impression complete: " + e)
        }
    }

    fun destroy() {
        // Reports the paid impression only if neither onShown nor a click has already set the
        // impression bit.
        trackImpression(agent)
    }

    fun attachToContainer(container: BannerAdView): Boolean {
        val view = agent.view
        if (view == null) {
            agent.warning("Attached banner view are null")
            return false
        }
        // A size mismatch rejects the agent without touching the container.
        if (container.size != agent.size) {
            agent.warning("Size not match with required: " + container.size)
            return false
        }
        // When the view already sits in this container, nothing is re-added and true is returned.
        if (view.parent != container) {
            AdsUtils.detachFromParent(view)
            try {
                container.removeAllViews()
            } catch (e: Throwable) {
                agent.warning("Remove all child: " + e)
            }
            try {
                view.visibility = View.VISIBLE
                container.addView(view)
                agent.resume()
                // Only the first attach runs onShown and sends TryShow analytics; later attaches
                // just log.
                if (isShown()) {
                    agent.log("Shown")
                } else {
                    onShown(agent)
                    sendAnalytics(agent, "TryShow")
                }
            } catch (e: Throwable) {
                agent.warning("Attach banner view: " + e)
                // On any attach failure the container is asked to load the next ad and false is
                // returned.
                container.loadNextAd()
                return false
            }
        }
        return true
    }

    override fun onClick(agent: MediationAgent) {
        // Tracks against the wrapped banner agent, so a click before display still reports revenue
        // once.
        trackImpression(this.agent)
        super.onClick(agent)
    }

    /**
     * Both listeners are detached before the ad is disposed.
     */
    private fun clearListeners(owner: ContentCallbackImpl) {
        owner.agent.setLoadListener(null)
        owner.agent.setContentListener(null)
        owner.agent.safeDisposeAd()
    }

}
