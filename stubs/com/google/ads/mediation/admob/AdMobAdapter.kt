// Stand-in for Google Mobile Ads (the class AdMob's own network extras are keyed by).
package com.google.ads.mediation.admob

class AdMobAdapter
