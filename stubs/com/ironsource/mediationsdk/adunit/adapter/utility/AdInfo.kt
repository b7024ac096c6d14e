// Stand-in for the IronSource SDK (LevelPlay ad info).
package com.ironsource.mediationsdk.adunit.adapter.utility

class AdInfo(val auctionId: String?)
