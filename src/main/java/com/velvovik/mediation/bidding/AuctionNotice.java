package com.velvovik.mediation.bidding;

import com.velvovik.internal.services.HttpResponse;
import com.velvovik.internal.services.HttpResponseHandler;

import org.json.JSONObject;

/**
 * A win (code 0) or loss notice for a bid. Loss codes follow OpenRTB: 102 a higher bid won,
 * 103 the waterfall won.
 */
public class AuctionNotice implements HttpResponseHandler {
    private final int reason;
    private final double price;
    private final String network;

    public AuctionNotice(int code, double price, String network) {
        this.reason = code;
        this.price = price;
        this.network = network;
    }

    /** The clearing price for a win; the winning price for a loss. */
    public final double getPrice() {
        return price;
    }

    /** The network that won. */
    public final String getNetwork() {
        return network;
    }

    public final int getReason() {
        return reason;
    }

    public final boolean isWon() {
        return reason == 0;
    }

    @Override
    public void onReceiveHttpResponse(HttpResponse httpResponse) {
        // The JSON body may be null here. sendNotice also calls response(null) when it sends
        // nothing, so overrides must accept null.
        response(httpResponse.getJson());
    }

    /**
     * Does nothing by default, so a notice whose answer matters overrides this.
     */
    public void response(JSONObject json) {
    }
}
