// Stand-in for the InMobi SDK (preload manager): preload() fetches the ad and its bid, load() then
// loads what was fetched.
package com.inmobi.ads

class PreloadManager internal constructor(private val fetch: () -> Unit, private val load: () -> Unit) {
    fun preload() = fetch()

    fun load() = load.invoke()
}
