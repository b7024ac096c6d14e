// Stand-in for the InMobi SDK (preload manager): preload() fetches the ad and its bid, load() then
// loads what was fetched (without a fetch the request is invalid).
package com.inmobi.ads

class PreloadManager internal constructor(
    private val placement: Long,
    private val fetched: (InMobiAdRequestStatus?) -> Unit,
    private val loaded: (InMobiAdRequestStatus?) -> Unit
) {
    internal var ready = false

    fun preload() {
        val status = InMobiStub.status(placement)
        InMobiStub.post {
            ready = status == null
            fetched(status)
        }
    }

    fun load() = loaded(if (ready) null else InMobiAdRequestStatus(InMobiAdRequestStatus.StatusCode.REQUEST_INVALID))
}
