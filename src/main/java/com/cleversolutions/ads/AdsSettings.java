package com.cleversolutions.ads;

import java.util.Set;

/**
 * Global ad settings. Loading mode 5 is manual (no automatic load or retry). Privacy values:
 * 0 unset; user consent 1 accepted, 2 denied; CCPA 1 opted out of sale, 2 opted in; tagged
 * audience 1 children, 2 not children.
 */
public interface AdsSettings {
    int getLoadingMode();

    void setLoadingMode(int mode);

    int getBannerRefreshInterval();

    void setBannerRefreshInterval(int interval);

    int getInterstitialInterval();

    void setInterstitialInterval(int interval);

    void restartInterstitialInterval();

    boolean getAllowInterstitialAdsWhenVideoCostAreLower();

    void setAllowInterstitialAdsWhenVideoCostAreLower(boolean allow);

    boolean getAnalyticsCollectionEnabled();

    void setAnalyticsCollectionEnabled(boolean enabled);

    boolean getDebugMode();

    void setDebugMode(boolean enabled);

    Set<String> getTestDeviceIDs();

    void setTestDeviceIDs(Set<String> value);

    boolean getMutedAdSounds();

    void setMutedAdSounds(boolean muted);

    int getCcpaStatus();

    void setCcpaStatus(int value);

    int getUserConsent();

    void setUserConsent(int value);

    int getTaggedAudience();

    void setTaggedAudience(int value);
}
