// Stand-in for the IronSource SDK (impression data and its listener).
package com.ironsource.mediationsdk.impressionData

class ImpressionData internal constructor()

interface ImpressionDataListener {
    fun onImpressionSuccess(ad: ImpressionData)
}
