/*
 * Shows a myTarget banner from bid markup. requestAd switches to the main thread, where the view
 * is created with the agent's layout params and listener and is then loaded with the unit's
 * markup. A load reports onAdLoaded; no ad reports code 3 with myTarget's reason. Show events go
 * to the bidding unit, and disposeAd destroys the view on the main thread.
 */
package com.velvovik.adapters.mytarget

import com.velvovik.mediation.MediationBannerAgent
import com.my.target.ads.MyTargetView

/** Banner of a won bid; its first show sends the pending billing notice. */
internal class MyTargetBannerAgent(private val slotId: Int, private val unit: MyTargetBiddingUnit) :
    MediationBannerAgent(slotId.toString()), MyTargetView.MyTargetViewListener {

    private var adView: MyTargetView? = null

    override fun getView(): MyTargetView? {
        return adView
    }

    override fun requestAd() {
        requestMainThread()
    }

    override fun onRequestMainThread() {
        val view = MyTargetView(context, slotId)
        view.layoutParams = createLayoutParams()
        view.listener = this
        // The view is stored before loading so that getView returns it by the time onLoad fires.
        adView = view
        // Missing markup is passed as an empty string.
        view.loadFromBid(unit.adMarkup.orEmpty())
    }

    override fun disposeAd() {
        super.disposeAd()
        destroyMainThread(adView)
        adView = null
    }

    override fun onDestroyMainThread(target: Any) {
        super.onDestroyMainThread(target)
        if (target is MyTargetView) target.destroy()
    }

    override fun onLoad(view: MyTargetView) {
        onAdLoaded()
    }

    override fun onNoAd(reason: String, view: MyTargetView) {
        // Every no-ad reason is reported as code 3, keeping myTarget's reason text.
        onAdFailedToLoad(reason, 3)
    }

    override fun onShow(view: MyTargetView) {
        // A show calls the unit's sendPendingNotice instead of an agent callback.
        unit.sendPendingNotice()
    }

    override fun onClick(view: MyTargetView) {
        onAdClicked()
    }
}
