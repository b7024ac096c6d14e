/*
 * Base class of one network's ad: subclasses implement requestAd and, where they can show, showAd,
 * and report back through the final callbacks. beginRequest clears the loaded flag and calls
 * requestAd, turning any throw into a load failure. Load outcomes update the status and reach the
 * load listener on the CASHandler thread, while show events go straight to the content listener on
 * the calling thread. The main-thread helpers wrap the request and destroy hooks so their failures
 * are reported instead of thrown.
 */
package com.velvovik.mediation;

import android.app.Activity;
import android.content.Context;
import android.view.View;

import com.cleversolutions.ads.AdError;
import com.cleversolutions.ads.AdsSettings;
import com.cleversolutions.ads.android.CAS;
import com.velvovik.internal.AdsUtils;
import com.velvovik.internal.content.AdContent;
import com.velvovik.internal.content.ContentHelper;
import com.velvovik.internal.mediation.AdLoadListener;
import com.velvovik.internal.services.ContextService;
import com.velvovik.internal.services.SdkState;
import com.velvovik.sdk.base.CASHandler;

/**
 * An ad of one network. Load results reach the load listener on the CASHandler thread, show
 * events reach the content listener.
 */
public abstract class MediationAgent extends MediationUnit {
    private AdLoadListener loadListener;
    private AdContent content;
    private String creativeIdentifier;
    private boolean waitForPayments;
    private boolean showWithoutNetwork = true;
    private volatile boolean adLoaded;

    public MediationAgent(String placementId) {
        super(placementId);
    }

    public abstract void requestAd();

    /**
     * Agents that can show override this; the default reports a show failure.
     */
    public void showAd(Activity activity) {
        showFailed("Not supported");
    }

    public void disposeAd() {
        adLoaded = false;
    }

    public final void safeDisposeAd() {
        try {
            disposeAd();
        } catch (Throwable e) {
            warning("Dispose: " + e);
        }
    }

    @Override
    public boolean isAdCached() {
        return adLoaded;
    }

    @Override
    public void beginRequest() {
        super.beginRequest();
        // Cleared before the request so a stale flag never reports a cached ad while a new load
        // runs.
        adLoaded = false;
        try {
            requestAd();
        } catch (Throwable e) {
            onAdFailedToLoad(e.toString(), 0);
        }
    }

    @Override
    public void onRequestTimeout() {
        // Acts only while the status code is 2; once onAdLoaded has set it to 0 the timeout is
        // ignored, so the listener hears no failure after a load.
        if (getStatusCode() != 2) return;
        super.onRequestTimeout();
        AdLoadListener listener = loadListener;
        if (listener != null) listener.onFailedToLoad(this);
    }

    public void onRequestMainThread() {
    }

    public final void requestMainThread() {
        // Network calls that need the UI thread go through here; a throw becomes a load failure
        // instead of reaching the main thread.
        CASHandler.INSTANCE.main(() -> {
            try {
                onRequestMainThread();
            } catch (Throwable e) {
                onAdFailedToLoad(e.toString(), 0);
            }
        });
    }

    public void onDestroyMainThread(Object target) {
        if (target instanceof View) AdsUtils.INSTANCE.detachFromParent((View) target);
    }

    public final void destroyMainThread(Object target) {
        // A null target has nothing to release, so no main-thread task is posted.
        if (target == null) return;
        CASHandler.INSTANCE.main(() -> {
            try {
                onDestroyMainThread(target);
            } catch (Throwable e) {
                warning("Destroy: " + e);
            }
        });
    }

    public final void onAdLoaded() {
        // Set at once, so isAdCached is true even before the posted status change and listener
        // call run.
        adLoaded = true;
        CASHandler.INSTANCE.post(() -> {
            setStatusCode(0);
            AdLoadListener listener = loadListener;
            if (listener != null) listener.onLoaded(this);
        });
    }

    public final void onAdFailedToLoad(int code) {
        // The message is derived from the code, and the delay passed on is 0.
        onAdFailedToLoad(AdsUtils.INSTANCE.errorMessage(code), code, 0);
    }

    public final void onAdFailedToLoad(String message, int code) {
        onAdFailedToLoad(message, code, 0);
    }

    public final void onAdFailedToLoad(String message, int code, int delayMs) {
        // Cleared right away; the status update through onRequestFailed and the listener call
        // follow on the CASHandler thread.
        adLoaded = false;
        CASHandler.INSTANCE.post(() -> {
            onRequestFailed(message, code, delayMs);
            AdLoadListener listener = loadListener;
            if (listener != null) listener.onFailedToLoad(this);
        });
    }

    public final void onAdShown() {
        AdContent listener = content;
        if (listener != null) listener.onShown(this);
    }

    public final void onAdClicked() {
        AdContent listener = content;
        if (listener != null) listener.onClick(this);
    }

    public final void onAdCompleted() {
        // Only a ContentHelper listener hears of completion and close; other AdContent listeners
        // are not told.
        if (content instanceof ContentHelper) ((ContentHelper) content).onComplete(this);
    }

    public final void onAdClosed() {
        if (content instanceof ContentHelper) ((ContentHelper) content).onClosed(this);
    }

    public final void showFailed(String message) {
        AdContent listener = content;
        if (listener != null) listener.onFailed(this, message);
    }

    public final void onAdNotReadyToShow() {
        // Also clears the loaded flag, so isAdCached is false after a failed show.
        adLoaded = false;
        showFailed(AdsUtils.INSTANCE.errorMessage(AdError.CODE_NOT_READY));
    }

    public final void onAdRevenuePaid() {
        AdContent listener = content;
        if (listener != null) listener.trackImpression(this);
    }

    /**
     * Revenue and its accuracy go to trackPaidImpression, while the form without arguments only
     * tracks the impression.
     */
    public final void onAdRevenuePaid(double revenue, int priceAccuracy) {
        AdContent listener = content;
        if (listener != null) listener.trackPaidImpression(this, revenue, priceAccuracy);
    }

    public final Activity findActivity() {
        // Throws IllegalStateException when no Activity is in the foreground.
        return getContextService().getActivity();
    }

    public final Context getContext() {
        return getContextService().getContext();
    }

    public final ContextService getContextService() {
        return SdkState.INSTANCE.contextService();
    }

    public final AdsSettings getAdSettings() {
        return CAS.INSTANCE.getSettings();
    }

    public String getCreativeIdentifier() {
        return creativeIdentifier;
    }

    public void setCreativeIdentifier(String creativeIdentifier) {
        this.creativeIdentifier = creativeIdentifier;
    }

    /** Revenue comes later through onAdRevenuePaid. */
    public final boolean isWaitForPayments() {
        return waitForPayments;
    }

    public final boolean getWaitForPayments() {
        return waitForPayments;
    }

    public final void setWaitForPayments(boolean wait) {
        waitForPayments = wait;
    }

    public final boolean isShowWithoutNetwork() {
        return showWithoutNetwork;
    }

    public final void setShowWithoutNetwork(boolean allowed) {
        showWithoutNetwork = allowed;
    }

    public final AdLoadListener getLoadListener() {
        return loadListener;
    }

    public final void setLoadListener(AdLoadListener listener) {
        loadListener = listener;
    }

    public final void setContentListener(AdContent listener) {
        content = listener;
    }
}
