/*
 * Builds an OpenRTB-style JSON bid request for one slot, posts it to a fixed bid endpoint and
 * checks that the response carries a bid id. The result of `bid` comes back through
 * `onBidResponse`, which stores the bid with `updateBid` before handing it to the base class. A
 * won auction does not bill at once: `sendNotice` only stores the bill URL from the bid, and
 * `sendPendingNotice` sends it later as a GET, at most once. `initAgent` then builds the agent
 * that loads the won ad for the unit's type.
 */
package com.velvovik.adapters.mytarget

import com.velvovik.adapters.MyTargetAdapter
import com.velvovik.mediation.MediationAgent
import com.velvovik.mediation.MediationInfo
import com.velvovik.mediation.bidding.AuctionNotice
import com.velvovik.mediation.bidding.BidRequest
import com.velvovik.mediation.bidding.BiddingError
import com.velvovik.mediation.bidding.BiddingUnit
import com.cleversolutions.ads.AdSize
import com.my.target.common.MyTargetManager
import org.json.JSONObject

class MyTargetBiddingUnit(
    type: Int,
    data: MediationInfo,
    private val slotId: Int,
    private val adSize: AdSize?,
    private val adapter: MyTargetAdapter,
    private val isNative: Boolean
) : BiddingUnit(type, data, slotId.toString()) {

    /**
     * Bill URL saved by a won auction; each new `bid` clears it and `sendPendingNotice` clears it
     * before sending, so one win is billed at most once.
     */
    private var pendingNoticeUrl: String? = null

    fun sendPendingNotice() {
        // Returns at once when no win has been stored; the field is cleared before the GET so a
        // second call sends nothing.
        val url = pendingNoticeUrl ?: return
        pendingNoticeUrl = null
        processGETRequest(url, null)
    }

    override fun bid(request: BidRequest) {
        // Without a user IP no body is built and no token is fetched; the request fails right
        // here.
        if (!request.isValidUserIP()) {
            onBidRequestFailed("Ip Address can not be null")
            return
        }
        // Token for this context, sent below as `user.ext.buyeruid`.
        val bidderToken = MyTargetManager.getBidderToken(request.context)
        // Drops any bill URL left from an earlier won bid so it cannot be sent for this new bid.
        pendingNoticeUrl = null

        request.createBody(0).apply {
            request.createImp(placementId, "myTarget", "5.17.0", this)

            // A null height marks a fullscreen slot, which gets video (plus a banner for type 2);
            // a set height gets a sized banner.
            val height = adSize?.height

            // Type 8 is native, 2 interstitial, 4 rewarded
            if (isNative || type == 8) {
                key("native").apply {
                    `object`()
                    // Large native assets are asked for when the height is unknown or above 180,
                    // e.g. 250 gives true and 50 gives false.
                    request.appendNativeAd(height == null || height > 180, this)
                    endObject()
                }
            } else if (height == null) {
                // Type 2 sends both a fullscreen banner with `instl` 1 and the video object below;
                // type 4 sends only video.
                if (type == 2) {
                    key("banner").apply {
                        `object`()
                        key("pos").value(7L)
                        request.appendScreenSizeDP(this)
                        endObject()
                    }
                    key("instl").value(1L)
                }
                key("video").apply {
                    `object`()
                    request.appendScreenSizeDP(this)
                    key("mimes").apply {
                        array()
                        value("video/mp4")
                        endArray()
                    }
                    key("minduration").value(5L)
                    key("maxduration").value(60L)
                    key("companiontype").value(1L)
                    key("protocols").apply {
                        array()
                        value(3L)
                        value(4L)
                        endArray()
                    }
                    // Rewarded (type 4) gets 0 and every other type gets 1.
                    key("skip").value(if (type == 4) 0L else 1L)
                    key("pos").value(7L)
                    key("companionad").apply {
                        array()
                        `object`()
                        // The companion ad takes the auction id as its id.
                        key("id").value(auctionId)
                        key("btype").apply {
                            array()
                            value(4L)
                            endArray()
                        }
                        key("pos").value(4L)
                        endObject()
                        endArray()
                    }
                    endObject()
                }
            } else {
                key("banner").apply {
                    `object`()
                    request.appendBanner(adSize, this)
                    endObject()
                }
            }
            // Closes the impression opened by `createImp`; `app`, `user` and `ext` must follow it
            // at the top level of the body.
            request.endImp(this)

            key("app").apply {
                `object`()
                key("id").value(adapter.appID)
                request.appendAppInfo(this)
                endObject()
            }
            key("user").apply {
                `object`()
                key("id").value(request.advertId)
                key("ext").apply {
                    `object`()
                    key("buyeruid").value(bidderToken)
                    endObject()
                }
                request.appendUserInfo(this)
                endObject()
            }
            key("ext").apply {
                `object`()
                key("pid").value(adapter.sspId)
                endObject()
            }
            // Closes the body from `createBody`; its string form becomes the POST payload.
            endObject()
        }.let {
            processPOSTRequest(BID_END_POINT, it.toString())
        }
    }

    /**
     * The markup handed on is just the bid id, or null when there is no bid.
     */
    override fun getAdMarkup() = bid?.id

    /**
     * Agents are only built for types 1, 2 and 4; type 1 picks native or banner by the isNative
     * flag.
     */
    override fun initAgent(): MediationAgent {
        return when (type) {
            1 -> {
                if (isNative) MyTargetNativeAgent(slotId, this)
                else MyTargetBannerAgent(slotId, this)
            }
            2 -> MyTargetInterstitialAgent(slotId, this)
            4 -> MyTargetRewardedAgent(slotId, this)
            else -> TODO()
        }
    }

    override fun onBidResponse(response: JSONObject) {
        updateBid(response)
        // Checked after `updateBid`, so a missing or empty id fails the request and never reaches
        // the base handler.
        if (bid?.id.isNullOrEmpty()) {
            onBidRequestFailed(BiddingError(0, "Bid ID is empty", response))
            return
        }
        super.onBidResponse(response)
    }

    override fun sendNotice(notice: AuctionNotice) {
        // On a win only the URL is stored and nothing is sent; a loss leaves the field as it was.
        if (notice.isWon) {
            pendingNoticeUrl = bid?.createBillingUrl(notice.price)
        }
        super.sendNotice(notice)
    }

    companion object {
        private const val BID_END_POINT = "https://ad.mail.ru/api/bid"
    }

}
