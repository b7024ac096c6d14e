/*
 * Adds what a banner needs to a network ad: the view, the size it was requested for, layout params
 * in pixels and refresh control. The size comes from the requesting host while one is attached, is
 * kept after that, and defaults to AdSize.BANNER; pause, resume and the other hooks do nothing
 * unless overridden.
 */
package com.velvovik.mediation;

import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.cleversolutions.ads.AdSize;
import com.velvovik.internal.mediation.MediationHost;
import com.velvovik.sdk.nativead.NativeAdContent;

import java.util.concurrent.atomic.AtomicBoolean;

public abstract class MediationBannerAgent extends MediationAgent {
    private final AtomicBoolean refreshPaused = new AtomicBoolean(false);
    private boolean refreshable;
    private AdSize size;

    public MediationBannerAgent(String placementId) {
        this(placementId, false);
    }

    /** @param ownRefresh the network refreshes the ad itself, so the banner view does not. */
    public MediationBannerAgent(String placementId, boolean ownRefresh) {
        super(placementId);
        // Banners that refresh themselves start as not refreshable; setRefreshable can change that
        // later.
        refreshable = !ownRefresh;
    }

    public View getView() {
        return null;
    }

    /** The size of the banner that requests this agent (kept once the agent leaves it). */
    public final AdSize getSize() {
        MediationHost host = getManager();
        if (host != null && host.getAdSize() != null) size = host.getAdSize();
        return size != null ? size : AdSize.BANNER;
    }

    /** 0 320x50, 1 728x90, 2 300x250. */
    public final int getSizeId() {
        int height = getSize().getHeight();
        // Chooses by height alone: e.g. 250 gives 2, 90 gives 1, 50 gives 0.
        return height >= 250 ? 2 : height >= 90 ? 1 : 0;
    }

    public final ViewGroup.LayoutParams createLayoutParams() {
        AdSize adSize = getSize();
        // The pixel sizes depend on the context's display, and the ad is centered in its frame.
        return new FrameLayout.LayoutParams(adSize.widthPixels(getContext()),
                adSize.heightPixels(getContext()), Gravity.CENTER);
    }

    public final AtomicBoolean getRefreshPaused() {
        return refreshPaused;
    }

    public final boolean getRefreshable() {
        return refreshable;
    }

    public final void setRefreshable(boolean refreshable) {
        this.refreshable = refreshable;
    }

    public void pause() {
    }

    public void resume() {
    }

    public void impressionComplete() {
    }

    public void onNativeAdLoaded(NativeAdContent nativeAd) {
    }
}
