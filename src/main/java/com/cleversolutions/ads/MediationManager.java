package com.cleversolutions.ads;

import android.app.Activity;
import com.velvovik.sdk.base.CASEvent;

/** One mediation manager: its fullscreen ads, load events and app-return ads. */
public interface MediationManager {
    String getManagerID();

    boolean isDemoAdMode();

    boolean isEnabled(AdType type);

    void setEnabled(AdType type, boolean value);

    boolean isFullscreenAdVisible();

    boolean isInterstitialReady();

    boolean isRewardedAdReady();

    void loadInterstitial();

    void loadRewardedAd();

    void showInterstitial(Activity activity, AdCallback listener);

    void showRewardedAd(Activity activity, AdCallback listener);

    CASEvent<AdLoadCallback> getOnAdLoadEvent();

    CASEvent<AdStatusListener> getOnStatusChanged();

    LastPageAdContent getLastPageAdContent();

    void setLastPageAdContent(LastPageAdContent value);

    void enableAppReturnAds(AdCallback callback);

    void disableAppReturnAds();

    void skipNextAppReturnAds();
}
