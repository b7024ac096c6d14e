/*
 * Builds a JSON bid request for one InMobi placement and posts it to the InMobi endpoint, then
 * turns a winning bid into an agent. bid() first asks the InMobi SDK for a token from the current
 * privacy settings and stops with a failure if there is none. It then writes the body in a fixed
 * order: one impression (native, full-screen video or banner), then the app with its publisher,
 * then the user with the token. A bid response updates the bid before the base class handles it,
 * and initAgent() later builds the agent from the stored ad markup.
 */
package com.velvovik.adapters.inmobi

import com.velvovik.mediation.MediationAgent
import com.velvovik.mediation.MediationInfo
import com.velvovik.mediation.bidding.BidRequest
import com.velvovik.mediation.bidding.BiddingError
import com.velvovik.mediation.bidding.BiddingUnit
import com.cleversolutions.ads.AdSize
import com.inmobi.sdk.InMobiSdk
import org.json.JSONObject

internal class InMobiBidUnit(
    type: Int,
    data: MediationInfo,
    private val placement: Long,
    private val accountId: String,
    private val adSize: AdSize?,
    private val nativeAd: Boolean
) : BiddingUnit(type, data, placement.toString()) {

    /**
     * The request writer is sequential, so every object or array opened below must be closed in
     * the same order before the next key is written.
     */
    override fun bid(request: BidRequest) {
        val token = InMobiSdk.getToken(
            InMobiPrivacyHelper
                .toPrivacyString(privacySettings),
            null
        )

        // With no token nothing is sent, and the bid fails with BiddingError code 2.
        if (token == null) {
            onBidRequestFailed(BiddingError(2, "Bid token is empty"))
            return
        }

        val json = request.createBody(1)
        // placementId is the placement number as a string, as passed to the base constructor.
        request.createImp(placementId, null, null, json)

        // The native branch is taken when the nativeAd flag is set or type is 8, even if an adSize
        // is also given.
        if (nativeAd || type == 8) {
            json.key("instl").value(0)

            json.key("native").`object`().run {
                // The flag is true when there is no adSize or its height is over 120, e.g. height
                // 250 gives true and height 50 gives false.
                request.appendNativeAd(adSize == null || adSize.height > 120, this)

                key("api").array().run {
                    value(3)
                    value(5)
                    endArray()
                }

                endObject()
            }
        } else {
            // With no adSize the impression is a full-screen video (instl 1); with a size it is a
            // banner of that size (instl 0).
            if (adSize == null) {
                json.key("instl").value(1)

                json.key("video").`object`().run {
                    request.appendScreenSizeDP(this)

                    key("mimes").array().run {
                        value("video/mp4")
                        endArray()
                    }

                    key("minduration").value(0)
                    key("maxduration").value(60)

                    key("protocols").array().run {
                        value(2)
                        value(3)
                        value(5)
                        value(6)
                        endArray()
                    }

                    key("skip").value(1)
                    key("skipmin").value(6)
                    key("skipafter").value(5)

                    key("startdelay").value(0)
                    key("pos").value(1)

                    key("api").array().run {
                        value(1)
                        value(2)
                        value(3)
                        value(4)
                        value(5)
                        value(7)
                        endArray()
                    }

                    endObject()
                }
            } else {
                json.key("instl").value(0)

                json.key("banner").`object`().run {
                    request.appendBanner(adSize, this)

                    key("api").array().run {
                        value(3)
                        value(5)
                        endArray()
                    }

                    endObject()
                }
            }
        }
        // The impression is closed here, before the app and user objects are added at body level.
        request.endImp(json)

        json.key("app").`object`().run {
            key("publisher").`object`().run {
                // The publisher id is the account id, not the placement.
                key("id").value(accountId)
                endObject()
            }

            request.appendAppInfo(this)
            endObject()
        }

        json.key("user").`object`().run {
            request.appendUserInfo(this)
            // The SDK token from the start of bid() is sent as buyeruid.
            key("buyeruid").value(token)
            endObject()
        }

        // endObject() closes the root object opened by createBody(1) before the body is serialized
        // and posted.
        processPOSTRequest("https://api.w.inmobi.com/ortb", json.endObject().toString())
    }

    override fun initAgent(): MediationAgent {
        // The !! throws if no ad markup was stored from the bid response.
        val adMarkup = adMarkup!!
        // Only a native request with type 1 yields an agent; every other combination throws
        // NotImplementedError.
        return if (nativeAd && type == 1) {
            InMobiBannerAgent(placement, adMarkup)
        } else throw NotImplementedError()
    }

    override fun onBidResponse(response: JSONObject) {
        // updateBid(response) runs before the base handling of the same response.
        updateBid(response)
        super.onBidResponse(response)
    }
}
