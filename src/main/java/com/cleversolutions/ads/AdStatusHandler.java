package com.cleversolutions.ads;

/** An ad unit of a network as the app sees it. The cpm is per thousand impressions. */
public interface AdStatusHandler {
    String getNetwork();

    String getIdentifier();

    double getCpm();

    int getPriceAccuracy();
}
