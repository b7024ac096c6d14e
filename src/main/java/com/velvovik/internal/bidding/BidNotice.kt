package com.velvovik.internal.bidding

import com.velvovik.internal.services.HttpResponse
import com.velvovik.internal.services.SdkState
import com.velvovik.mediation.bidding.AuctionNotice
import com.velvovik.mediation.bidding.BiddingUnit
import org.json.JSONObject

/**
 * A class representing a bid notice, extends the AuctionNotice class and provides additional functionality.
 *
 * @property manager The BiddingManager handling bid notices.
 * @property biddingUnit The BiddingUnit associated with the bid notice.
 * @param code The code associated with the bid notice.
 * @param price The price associated with the bid notice.
 * @param network The network associated with the bid notice.
 */
class BidNotice(
    private val manager: BiddingManager,
    private val biddingUnit: BiddingUnit?,
    code: Int,
    price: Double,
    network: String
) : AuctionNotice(code, price, network) {

    /**
     * A missing JSON body is replaced by one holding the error and the status code, so response()
     * always gets a non-null object here.
     */
    override fun onReceiveHttpResponse(httpResponse: HttpResponse) {
        val apiResponse = httpResponse.json ?: JSONObject()
            .put("error", httpResponse.error.toString())
            .put("code", httpResponse.code)
        response(apiResponse)
    }

    /**
     * The JSON is not read. Winner content loads only when isWon() is true and the notice carries
     * a unit, so notices built without a unit never load anything.
     */
    override fun response(json: JSONObject?) {
        if (isWon() && biddingUnit != null) {
            manager.info("[${biddingUnit.network}] Response Win notice")
            manager.loadWinnerContent(biddingUnit)
        }
    }

    /**
     * Sends the bid notice to the specified [unit].
     *
     * @param unit The BiddingUnit to send the notice to.
     */
    fun sendNoticeTo(unit: BiddingUnit) {
        try {
            unit.sendNotice(this)
        } catch (e: Throwable) {
            manager.logWarning("Send notice failed: $e", unit)
            response(null)
        }
    }

    /**
     * Sends loss notices to the specified [units].
     *
     * @param units The array of BiddingUnits to send loss notices to.
     */
    fun sendLossNotices(units: Array<BiddingUnit>) {
        buildString {
            append("Send Loss notice, clearing price ")
            append(SdkState.priceFormat.format(price))
            append(":")
            for (unit in units) {
                // The unit this notice belongs to is skipped, and so is every unit without a
                // cached bid.
                if (unit != biddingUnit && unit.isAdCached()) {
                    append(" ")
                    append(unit.network)
                    sendNoticeTo(unit)
                }
            }
            // Inside buildString this is the builder, so the line logs every network notified,
            // once, after all sends.
            manager.info(toString())
        }
    }
}
