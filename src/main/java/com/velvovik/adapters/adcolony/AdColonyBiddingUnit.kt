/*
 * Runs a server-side bid for an AdColony zone and builds the agent that later renders the winning
 * markup. bid checks the user IP and asks the SDK to collect signals asynchronously. Either
 * outcome is posted through CASHandler to runBidSafely, which writes a JSON bid request around the
 * signal and POSTs it. A response first updates the bid and then goes to the base handling.
 * initAgent then maps the ad type to a banner or interstitial agent carrying adMarkup.
 */
package com.velvovik.adapters.adcolony

import androidx.annotation.RestrictTo

import com.adcolony.sdk.AdColony
import com.adcolony.sdk.AdColonySignalsListener
import com.velvovik.adapters.AdColonyAdapter
import com.velvovik.mediation.MediationAgent
import com.velvovik.mediation.MediationInfo
import com.velvovik.mediation.bidding.BidRequest
import com.velvovik.mediation.bidding.BiddingUnit
import com.velvovik.sdk.base.CASHandler
import com.cleversolutions.ads.AdSize

import org.json.JSONObject

@RestrictTo(RestrictTo.Scope.LIBRARY_GROUP)
class AdColonyBiddingUnit(
    adType: Int,
    data: MediationInfo,
    zoneId: String,
    private val adapter: AdColonyAdapter,
    private val adSize: AdSize?
) : BiddingUnit(adType, data, zoneId) {

    companion object {
        /**
         * Both signal callbacks route here, the failure case with a null signal, and the rest of
         * the bid runs inside the posted block rather than directly in the SDK callback.
         */
        private fun handleSignals(
            unit: AdColonyBiddingUnit,
            request: BidRequest,
            signal: String?
        ) {
            CASHandler.post { unit.runBidSafely(request, signal) }
        }
    }

    /**
     * Any exception while building or sending the body ends in onBidRequestFailed, with the
     * exception message or a fixed fallback text.
     */
    private fun runBidSafely(request: BidRequest, signal: String?) {
        try {
            // A null or empty signal fails the bid before any JSON is written.
            if (signal.isNullOrEmpty()) {
                onBidRequestFailed("Collect signals failed")
                return
            }

            request.createBody(2).apply {
                request.createImp(placementId, "AdColony", AdColony.getSDKVersion(), this)
                // The ext object carries the raw signal together with the zone id and the
                // adapter's app id.
                key("ext").`object`().apply {
                    key("adc_data").value(signal)
                    key("adc_zone_id").value(placementId)
                    key("adc_app_id").value(adapter.appID)
                }.endObject()

                // Without a banner size the impression is a fullscreen video
                if (adSize == null) {
                    // Type 2 marks the impression as interstitial with 1; any other fullscreen
                    // type, such as rewarded type 4, sends 0.
                    key("instl").value(if (type == 2) 1L else 0L)
                    // The video object accepts mp4 only, allows skipping (skip 1, skipmin 6,
                    // skipafter 5) and takes durations from 0 to 60.
                    key("video").`object`().apply {
                        request.appendScreenSizeDP(this)
                        key("mimes").array().apply {
                            value("video/mp4")
                        }.endArray()
                        key("skip").value(1L)
                        key("skipmin").value(6L)
                        key("skipafter").value(5L)
                        key("minduration").value(0L)
                        key("maxduration").value(60L)
                        key("linearity").value(1L)
                    }.endObject()
                } else key("banner").`object`().apply {
                    // The banner object takes its dimensions from adSize and lists HTML, script
                    // and common image types.
                    request.appendBanner(adSize, this)
                    key("mimes").array().apply {
                        value("text/html")
                        value("text/javascript")
                        value("image/gif")
                        value("image/png")
                        value("image/jpeg")
                    }.endArray()
                }.endObject()
                request.endImp(this)

                key("app").`object`().apply {
                    key("id").value(adapter.appID)
                    key("publisher").`object`().apply {
                        key("id").value(adapter.appPublisherId)
                    }.endObject()
                    request.appendAppInfo(this)
                }.endObject()

                key("user").`object`().apply {
                    request.appendUserInfo(this)
                }.endObject()
            }.endObject().also { body ->
                processPOSTRequest(
                    "https://rtb.adcolony.com/bid_request?ssp_id=" + adapter.sspId,
                    body.toString()
                )
            }
        } catch (e: Throwable) {
            onBidRequestFailed(e.localizedMessage ?: "Request failed")
        }
    }

    override fun bid(request: BidRequest) {
        // A missing user IP fails the bid before any signals are collected.
        if (!request.isValidUserIP()) {
            onBidRequestFailed("Ip Address can not be empty")
            return
        }

        val listener = object : AdColonySignalsListener {
            override fun onSuccess(signals: String?) {
                handleSignals(this@AdColonyBiddingUnit, request, signals)
            }

            override fun onFailure() {
                handleSignals(this@AdColonyBiddingUnit, request, null)
            }

        }

        AdColony.collectSignals(listener)
    }

    /**
     * Types 1, 2 and 4 map to banner, interstitial and rewarded agents, and a null adMarkup
     * becomes an empty string; any other type throws NotImplementedError.
     */
    override fun initAgent(): MediationAgent {
        return when (type) {
            1 -> AdColonyBannerAgent(placementId, adMarkup ?: "")
            2 -> AdColonyInterstitialAgent(placementId, false, adMarkup ?: "")
            4 -> AdColonyInterstitialAgent(placementId, true, adMarkup ?: "")
            else -> throw NotImplementedError()
        }
    }

    override fun onBidResponse(response: JSONObject) {
        // updateBid reads the response before the base handler receives it.
        updateBid(response)
        super.onBidResponse(response)
    }
}
