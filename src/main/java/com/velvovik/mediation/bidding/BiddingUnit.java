/*
 * Extends MediationUnit with one bid per auction. beginRequest drops the old bid and source, draws
 * a new auctionId and stamps requestTime. A subclass's bid(BidRequest) then either sends a body
 * through processPOSTRequest, whose answer reaches onBidResponse, or loads through an agent whose
 * onLoaded and onFailedToLoad callbacks decide the outcome. Every path ends in onRequestSuccess or
 * onBidRequestFailed, which record lastResponseTime and report to BidFlow. After the auction,
 * sendNotice fires the win or loss url, and a loss drops the bid.
 */
package com.velvovik.mediation.bidding;

import android.os.SystemClock;

import com.velvovik.internal.bidding.BidFlow;
import com.velvovik.internal.bidding.BiddingManager;
import com.velvovik.internal.mediation.AdLoadListener;
import com.velvovik.internal.services.HttpClient;
import com.velvovik.internal.services.HttpResponseHandler;
import com.velvovik.mediation.MediationAgent;
import com.velvovik.mediation.MediationInfo;
import com.velvovik.mediation.MediationUnit;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.UUID;

/**
 * A network that bids for an ad type (1 banner, 2 interstitial, 4 rewarded, 8 native, 0 cross
 * mediation). Server bids go through processPOSTRequest and onBidResponse; client bids set the
 * bid and call onRequestSuccess.
 */
public abstract class BiddingUnit extends MediationUnit implements AdLoadListener {
    private final int type;
    private MediationAgent agent;
    private BidResponse bid;
    private double lastPrice;
    private String demandSource;
    private long lastResponseTime;
    private long requestTime;
    /**
     * Long.MAX_VALUE means the bid never expires until setExpiredDelay runs.
     */
    private long expiresAt = Long.MAX_VALUE;
    /**
     * Empty until the first beginRequest.
     */
    private String auctionId = "";

    public BiddingUnit(int type, MediationInfo data, String placementId) {
        super(placementId);
        this.type = type;
        setNetworkInfo(data);
    }

    public final int getType() {
        return type;
    }

    public abstract void bid(BidRequest request);

    public abstract MediationAgent initAgent();

    /** Binds the agent that shows the won bid. */
    public final void initAgent(MediationAgent agent, BiddingManager manager) {
        // The agent's cpm is the current bid price from getCpm, or 0.0 when there is no bid.
        agent.setNetworkInfo(getNetworkInfo());
        agent.setCpm(getCpm());
        agent.setPriceAccuracy(getPriceAccuracy());
        agent.setManager(manager);
        this.agent = agent;
    }

    /** Binds the agent that loads the ad of a client-side bid. */
    public final void initAgentOnBidRequest(MediationAgent agent) {
        // Uses this unit's own host, unlike initAgent, which takes the BiddingManager. No cpm is
        // copied because no bid exists yet.
        agent.setNetworkInfo(getNetworkInfo());
        agent.setManager(getManager());
        this.agent = agent;
    }

    public final void setSelfLoadListenerFor(MediationAgent agent) {
        // Routes the agent's load callbacks to onLoaded and onFailedToLoad below.
        agent.setLoadListener(this);
    }

    public final MediationAgent getAgent() {
        return agent;
    }

    public final void setAgent(MediationAgent agent) {
        this.agent = agent;
    }

    public final BidResponse getBid() {
        return bid;
    }

    public final void setBid(BidResponse bid) {
        this.bid = bid;
        // Any setBid, null included, clears the expiry. lastPrice keeps the last non-null price,
        // even after resetBid.
        expiresAt = Long.MAX_VALUE;
        if (bid != null) lastPrice = bid.getPrice();
    }

    /** The bid expires after 30 minutes. */
    public final void setExpiredDelay() {
        // 30 * 60_000 = 1_800_000 ms, which fits in int before it is added to the long clock.
        expiresAt = SystemClock.elapsedRealtime() + 30 * 60_000;
    }

    public final void resetBid() {
        bid = null;
    }

    @Override
    public double getCpm() {
        // The price comes from the bid, so setCpm on the base does not affect what this returns.
        return bid == null ? 0.0 : bid.getPrice();
    }

    @Override
    public boolean isAdCached() {
        // Set at elapsed 100_000, the bid counts as cached until 1_900_000.
        return bid != null && SystemClock.elapsedRealtime() < expiresAt;
    }

    public String getAdMarkup() {
        BidResponse response = bid;
        return response == null ? null : response.getAdm();
    }

    public final double getLastPrice() {
        return lastPrice;
    }

    public final String getDemandSource() {
        // With no seat name, the network name stands in.
        return demandSource == null ? getNetwork() : demandSource;
    }

    public final void setDemandSource(String source) {
        demandSource = source;
    }

    public final long getLastResponseTime() {
        return lastResponseTime;
    }

    public final String getAuctionId() {
        return auctionId;
    }

    public boolean tryConnectingMediation(String net, MediationInfo info) {
        return false;
    }

    public final String networkKey() {
        return getNetwork();
    }

    @Override
    public void beginRequest() {
        // The base resets status, error and back-off first.
        super.beginRequest();
        bid = null;
        demandSource = null;
        // A new UUID per request; BidRequest.createBody writes it as the request id.
        auctionId = UUID.randomUUID().toString();
        requestTime = SystemClock.elapsedRealtime();
    }

    @Override
    public void onRequestFailed(String message, int code, int delayMs) {
        // The bid is dropped before the base records the error and the delay.
        bid = null;
        super.onRequestFailed(message, code, delayMs);
    }

    /** The bid timed out, or its winning agent did not load in time. */
    @Override
    public void onRequestTimeout() {
        // Sets code 2 with a 10 s back-off and also reports to BidFlow, which the base timeout
        // does not do. lastResponseTime is not updated here.
        onRequestFailed("Timeout", 2, 10_000);
        BidFlow.onBidFailed(this);
    }

    @Override
    public void onLoaded(MediationAgent agent) {
        // Callbacks from any agent other than the bound one are ignored.
        if (agent == this.agent) onRequestSuccess();
    }

    @Override
    public void onFailedToLoad(MediationAgent agent) {
        if (agent != this.agent) return;
        String error = agent.getError();
        // A null agent error becomes "No fill"; the agent's code is passed on.
        onBidRequestFailed(new BiddingError(agent.getErrorCode(), error == null ? "No fill" : error, null));
    }

    public void onBidResponse(JSONObject response) {
        // Needs a bid already set, for example by updateBid, with a price above 0. No bid or a
        // price of 0 fails with code 3.
        if (bid != null && bid.getPrice() > 0.0) onRequestSuccess();
        else onBidRequestFailed(new BiddingError(3, "No bid", response));
    }

    /** Reads the first bid of the first seat of an OpenRTB response. */
    public final void updateBid(JSONObject response) {
        // Each level may be missing, and any gap gives a null bid. setBid(null) still clears the
        // expiry.
        JSONArray seats = response.optJSONArray("seatbid");
        JSONObject seat = seats == null ? null : seats.optJSONObject(0);
        JSONArray bids = seat == null ? null : seat.optJSONArray("bid");
        JSONObject bidObj = bids == null ? null : bids.optJSONObject(0);
        setBid(bidObj == null ? null : new BidResponse(bidObj));
        // demandSource changes only when the seat names itself; otherwise it keeps its value,
        // which is null after beginRequest.
        if (seat != null && seat.has("seat")) demandSource = seat.optString("seat");
    }

    public final void onRequestSuccess() {
        setStatusCode(0);
        // A request begun at 5_000 and answered at 5_350 gives 350.
        lastResponseTime = SystemClock.elapsedRealtime() - requestTime;
        BidFlow.onBidSuccess(this);
    }

    public final void onBidRequestFailed(String message) {
        onBidRequestFailed(new BiddingError(0, message, null));
    }

    /** No bid: the unit waits before the next request (longer for a bad configuration). */
    public final void onBidRequestFailed(BiddingError error) {
        lastResponseTime = SystemClock.elapsedRealtime() - requestTime;
        // Code 6 waits 360_000 ms (six minutes); every other code waits 10_000.
        onRequestFailed(error.getMessage(), error.getCode(), error.getCode() == 6 ? 6 * 60_000 : 10_000);
        BidFlow.onBidFailed(this);
    }

    public final void processPOSTRequest(String url, String body) {
        HttpClient.send(url, body, BidFlow.TIMEOUT, response -> {
            try {
                // A 200 with JSON goes to onBidResponse. A 204, or any answer without a transport
                // error, counts as no bid (code 3). Only a transport error gives code 2.
                if (response.getCode() == 200 && response.getJson() != null) {
                    onBidResponse(response.getJson());
                } else if (response.getCode() == 204 || response.getError() == null) {
                    onBidRequestFailed(new BiddingError(3, "No bid", response.getJson()));
                } else {
                    onBidRequestFailed(new BiddingError(2, response.getError().toString(), null));
                }
            } catch (Throwable e) {
                // Exceptions thrown while handling, including from onBidResponse, become a code 0
                // failure.
                onBidRequestFailed(e.toString());
            }
        });
    }

    public final void processGETRequest(String url, HttpResponseHandler handler) {
        HttpClient.send(url, null, BidFlow.TIMEOUT, handler);
    }

    /** Win: the bid's nurl; loss: its lurl (then the bid is dropped). No url: answered at once. */
    public void sendNotice(AuctionNotice notice) {
        BidResponse response = bid;
        String url = null;
        if (response != null) {
            // Double.toString text, so a price of 1.5 becomes "1.5".
            String price = String.valueOf(notice.getPrice());
            if (notice.isWon()) {
                url = response.getNurl();
                // A win fills only ${AUCTION_PRICE}.
                if (url != null) url = url.replace("${AUCTION_PRICE}", price);
            } else {
                url = response.getLurl();
                // A loss with reason 102 and price 2.0 fills ${AUCTION_LOSS} with 102 and both
                // price macros with 2.0.
                if (url != null) url = url.replace("${AUCTION_LOSS}", String.valueOf(notice.getReason()))
                        .replace("${AUCTION_MIN_TO_WIN}", price).replace("${AUCTION_PRICE}", price);
                // A lost bid is dropped even when there is no lurl; a won bid is kept.
                resetBid();
            }
        }
        // With no bid, or a null or empty url, the notice gets response(null) at once. Otherwise a
        // GET hands the answer to the notice.
        if (url == null || url.isEmpty()) notice.response(null);
        else processGETRequest(url, notice);
    }
}
