// Stand-in for the InMobi SDK (ad meta data): creative id, bid info and bid price of a fetched ad.
package com.inmobi.ads

import org.json.JSONObject

class AdMetaInfo(val creativeID: String?, val bidInfo: JSONObject, val bid: Double)
