/*
 * Holds the shared state of one mediation entry: its network info, price, status code, last error
 * and the earliest time another request may start. beginRequest marks a request in flight and
 * lifts any back-off. onRequestFailed and setErrorDelay record the failure and push
 * requestAllowedAt forward, and isRequestAllowed checks that time against the elapsed-realtime
 * clock. onRequestTimeout only marks status 4. Log calls go to the host set with setManager and
 * are dropped while none is set.
 */
package com.velvovik.mediation;

import android.os.SystemClock;

import com.cleversolutions.ads.AdStatusHandler;
import com.velvovik.internal.mediation.MediationHost;

/**
 * A waterfall entry, an agent or a bidding unit. Status codes: 0 idle, 1 waits for the network
 * init, 2 request in flight, 3 failed, 4 timed out (the request may still finish).
 */
public abstract class MediationUnit implements AdStatusHandler {
    private final String placementId;
    private MediationInfo networkInfo;
    private MediationHost manager;
    private double cpm;
    private int priceAccuracy;
    private int statusCode;
    private String error;
    private int errorCode;
    /**
     * Elapsed-realtime millis. It starts at 0 and beginRequest resets it to 0; the clock is never
     * below 0, so requests are allowed at once then.
     */
    private long requestAllowedAt;

    public MediationUnit(String placementId) {
        this.placementId = placementId;
    }

    public final String getPlacementId() {
        return placementId;
    }

    public MediationInfo getNetworkInfo() {
        return networkInfo;
    }

    public void setNetworkInfo(MediationInfo info) {
        networkInfo = info;
    }

    @Override
    public String getNetwork() {
        return networkInfo == null ? "" : networkInfo.getNet();
    }

    @Override
    public String getIdentifier() {
        // Without network info this falls back to getNetwork, so both getters agree.
        return networkInfo == null ? getNetwork() : networkInfo.getIdentifier();
    }

    @Override
    public double getCpm() {
        return cpm;
    }

    public void setCpm(double cpm) {
        this.cpm = cpm;
    }

    public int getPriceAccuracy() {
        return priceAccuracy;
    }

    public void setPriceAccuracy(int priceAccuracy) {
        this.priceAccuracy = priceAccuracy;
    }

    public int getStatusCode() {
        return statusCode;
    }

    public void setStatusCode(int statusCode) {
        this.statusCode = statusCode;
    }

    public String getError() {
        return error;
    }

    public void setError(String error) {
        this.error = error;
    }

    public int getErrorCode() {
        return errorCode;
    }

    public MediationHost getManager() {
        return manager;
    }

    public void setManager(MediationHost manager) {
        this.manager = manager;
    }

    public MediationAdapter.PrivacySettings getPrivacySettings() {
        return MediationAdapter.PrivacySettings.INSTANCE;
    }

    /** Failed with [message]; no new request before [delayMs] has passed. */
    public final void setErrorDelay(String message, int delayMs) {
        error = message;
        statusCode = 3;
        // A failure at elapsed 50_000 with delayMs 10_000 stores 60_000, and isRequestAllowed
        // stays false until the clock reaches it.
        requestAllowedAt = SystemClock.elapsedRealtime() + delayMs;
    }

    public void onRequestFailed(String message, int code, int delayMs) {
        // setErrorDelay leaves errorCode alone, so calling it directly keeps the previous code.
        errorCode = code;
        setErrorDelay(message, delayMs);
    }

    public final boolean isRequestAllowed() {
        return SystemClock.elapsedRealtime() >= requestAllowedAt;
    }

    public boolean isAdCached() {
        return false;
    }

    public void beginRequest() {
        statusCode = 2;
        error = null;
        errorCode = 0;
        // Clearing this lifts the back-off from the last failure.
        requestAllowedAt = 0;
    }

    public void onRequestTimeout() {
        // Unlike a failure, no back-off is set and requestAllowedAt keeps its value.
        statusCode = 4;
        error = "Timeout";
        errorCode = 2;
    }

    public final void log(String message) {
        log(message, false);
    }

    public final void log(String message, boolean verbose) {
        // The local copy means a setManager(null) between the check and the call cannot cause a
        // null dereference.
        MediationHost host = manager;
        if (host != null) host.log(message, this, verbose);
    }

    public final void warning(String message) {
        MediationHost host = manager;
        if (host != null) host.logWarning(message, this);
    }
}
