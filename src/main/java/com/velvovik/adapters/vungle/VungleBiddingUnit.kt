/*
 * Builds and sends a real-time bid request for one Vungle placement and, once a bid comes back,
 * creates the agent that renders its markup. bid runs guard checks, writes an OpenRTB-style JSON
 * body through the JSONStringer supplied by the request helper, and posts it to the endpoint.
 * onBidResponse records the result before the base handling, and initAgent later needs the markup
 * that the bid produced. The ad type and the isNative flag choose both the impression object that
 * is sent and the agent class that is built.
 */
package com.velvovik.adapters.vungle

import com.velvovik.mediation.MediationAgent
import com.velvovik.mediation.MediationInfo
import com.velvovik.mediation.bidding.BidRequest
import com.velvovik.mediation.bidding.BiddingError
import com.velvovik.mediation.bidding.BiddingUnit
import com.velvovik.sdk.base.CASHandler
import com.vungle.warren.Vungle
import org.json.JSONObject
import org.json.JSONStringer

class VungleBiddingUnit(
    adType: Int,
    data: MediationInfo,
    placementId: String,
    private val appId: String,
    private val publisherId: String,
    private val endPointId: String,
    private val vungleVersion: String,
    private val isNative: Boolean
) : BiddingUnit(adType, data, placementId) {

    /**
     * Must run only after a bid has left adMarkup non-null, because the !! throws
     * NullPointerException otherwise; types other than 1, 2 and 4 throw NotImplementedError.
     */
    override fun initAgent(): MediationAgent {
        val markup = adMarkup!!
        return when (type) {
            1 -> {
                // For type 1 the isNative flag picks the native banner agent over the plain banner
                // agent; both get the same placement and markup.
                if (isNative) VungleNativeBannerAgent(placementId, markup)
                else VungleBannerAgent(placementId, markup)
            }
            2,
            4 -> VungleVideoAgent(placementId, markup)

            else -> throw NotImplementedError()
        }
    }

    /**
     * Each failed guard reports through onBidRequestFailed and returns before any body is built,
     * so a call reports at most one failure.
     */
    override fun bid(request: BidRequest) {
        if (!CASHandler.isNetworkConnected()) {
            onBidRequestFailed(BiddingError(2, "Not connection"))
            return
        }

        if (!Vungle.isInitialized()) {
            onBidRequestFailed("Not initialized")
            return
        }

        // An empty list of valid placements lets any placement through; only a non-empty list that
        // lacks placementId rejects the bid.
        val validPlacements = Vungle.getValidPlacements()
        if (validPlacements.isNotEmpty() && !validPlacements.contains(placementId)) {
            onBidRequestFailed(BiddingError(6, "Invalid placement id"))
            return
        }

        val bidToken = Vungle.getAvailableBidTokens(request.context, placementId, 0)
        // Tokens shorter than 10 characters are rejected as well as null or empty ones, so a
        // 9-character token fails here.
        if (bidToken.isNullOrEmpty() || bidToken.length < 10) {
            onBidRequestFailed(BiddingError(2, "Bid token is empty"))
            return
        }

        val body = request.createBody(1)
        request.createImp(placementId, "Vungle", vungleVersion, body)
        val media: JSONStringer

        // The token goes under ext.vungle.bid_token inside the impression opened by createImp,
        // before the media object is written.
        body.key("ext").`object`()
            .key("vungle").`object`()
            .key("bid_token").value(bidToken)
            .endObject()
            .endObject()

        // Native is sent when isNative is set or the type is 8; otherwise type 1 sends a banner
        // object marked instl 1 with an interstitial placement type, and every other type sends a
        // video object.
        if (!isNative && type != 8) {
            if (type == 1) {
                body.key("instl").value(1L)
                media = body.key("banner").`object`()
                request.appendScreenSize(media)
                media.key("pos").value(7L)
                    .key("topframe").value(1L)
                    .key("ext").`object`()
                    .key("placementtype").value("interstitial")
                    .key("playableonly").value(false)
                    .key("allowscustomclosebutton").value(false)
                    .endObject()
                    .key("btype").array()
                    .value(4L)
                    .endArray()
                    .key("battr").array()
                    .value(1L).value(2L)
                    .endArray()

            } else {
                // The video object asks for MP4 of up to 60 seconds with a bitrate between 250 and
                // 9999, using the skip settings below.
                media = body.key("video").`object`()
                request.appendScreenSize(media)
                media.key("mimes").array()
                    .value("video/mp4")
                    .endArray()
                    .key("protocols").array()
                    .value(2L).value(5L)
                    .endArray()
                    .key("skip").value(1L)
                    .key("skipmin").value(6L)
                    .key("skipafter").value(5L)
                    .key("minduration").value(0L)
                    .key("maxduration").value(60L)
                    .key("linearity").value(1L)
                    .key("minbitrate").value(250L)
                    .key("maxbitrate").value(9999L)
                    .key("boxingallowed").value(1L)
                    .key("playbackmethod").array()
                    .value(1L).value(2L).value(3L).value(4L)
                    .endArray()
                    .key("delivery").array()
                    .value(2L)
                    .endArray()
                    .key("pos").value(7L) // fullscreen
            }
        } else {
            media = body.key("native").`object`()
        }
        // Closes whichever media object the branch above opened; media is assigned on every path,
        // so there is always an object to close.
        media.endObject()

        request.endImp(body)

        // The publisher object is closed before appendAppInfo so that the helper's fields land in
        // app itself; app is closed only after that.
        body.key("app").`object`()
            .key("id").value(appId)
            .key("publisher").`object`()
            .key("id").value(publisherId)
            .endObject()
        request.appendAppInfo(body)
        body.endObject()

        body.key("user").`object`()
        request.appendUserInfo(body)
        body.endObject()

        val url = "https://rtb.ads.vungle.com/bid/t/$endPointId"
        // The last endObject closes the outermost body object, so toString returns the whole JSON
        // document for the POST.
        processPOSTRequest(url, body.endObject().toString())
    }

    /**
     * updateBid runs before the base handling so that the bid from this response is recorded
     * first.
     */
    override fun onBidResponse(response: JSONObject) {
        updateBid(response)
        super.onBidResponse(response)
    }

}
