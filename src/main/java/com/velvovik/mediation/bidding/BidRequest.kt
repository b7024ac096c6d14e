/*
 * Builds the OpenRTB 2.5 JSON body for one BiddingUnit, with a single JSONStringer passed through
 * every method. createBody opens the root object and writes id, the optional auction type, tmax,
 * device and regs, then returns with the root still open. createImp opens the imp array and its
 * one object, the append methods add keys to whichever object is open at that moment, and endImp
 * closes imp; the caller then closes the root. JSONStringer throws on keys or closes in the wrong
 * place, so this call order matters.
 */
package com.velvovik.mediation.bidding

import android.content.Context
import android.os.Build
import com.cleversolutions.ads.AdSize
import com.cleversolutions.ads.android.CAS
import com.velvovik.internal.bidding.BidFlow
import com.velvovik.internal.services.SdkState
import org.json.JSONStringer
import java.net.Inet4Address
import java.net.NetworkInterface
import java.util.Locale

/** Writes the OpenRTB 2.5 request of one bidding unit. */
class BidRequest(
    private val unit: BiddingUnit,
    val context: Context,
    private val floor: Double
) {
    /** No advertising id service here: the all-zero id (tracking limited). */
    val advertId = "00000000-0000-0000-0000-000000000000"

    /**
     * Computed once per BidRequest: the first non-loopback IPv4 address found across all
     * interfaces. Any exception, or no such address, gives null.
     */
    private val userIP: String? by lazy {
        try {
            // getNetworkInterfaces can return null, hence the safe call and orEmpty.
            NetworkInterface.getNetworkInterfaces()?.toList().orEmpty()
                .flatMap { it.inetAddresses.toList() }
                .firstOrNull { it is Inet4Address && !it.isLoopbackAddress }?.hostAddress
        } catch (e: Throwable) {
            null
        }
    }

    fun isValidUserIP(): Boolean = userIP != null

    /** Opens the root object with id, auction type ([auctionType] > 0), device and regs. */
    fun createBody(auctionType: Int): JSONStringer {
        val writer = JSONStringer().`object`()
        // BiddingUnit.beginRequest draws a new auctionId, so each request carries a fresh id.
        writer.key("id").value(unit.auctionId)
        // An auctionType of 0 or less leaves out "at".
        if (auctionType > 0) writer.key("at").value(auctionType.toLong())
        writer.key("tmax").value(BidFlow.TIMEOUT.toLong())
        // Device size is written in physical pixels; appendScreenSizeDP gives dp instead.
        val metrics = context.resources.displayMetrics
        writer.key("device").`object`()
            .key("ua").value(System.getProperty("http.agent") ?: "")
            .key("ifa").value(advertId)
            .key("lmt").value(1L)
            .key("ip").value(userIP)
            .key("os").value("android")
            .key("osv").value(Build.VERSION.RELEASE)
            .key("make").value(Build.MANUFACTURER)
            .key("model").value(Build.MODEL)
            .key("w").value(metrics.widthPixels.toLong())
            .key("h").value(metrics.heightPixels.toLong())
            .key("language").value(Locale.getDefault().language)
            .endObject()
        val privacy = SdkState.privacy()
        // coppa is 1 only when taggedAudience is 1. gdpr is 0 only when userConsent is 0, and
        // every other value writes 1.
        writer.key("regs").`object`()
            .key("coppa").value(if (privacy.taggedAudience() == 1) 1L else 0L)
            .key("ext").`object`()
            .key("gdpr").value(if (privacy.userConsent() == 0) 0L else 1L)
            .key("us_privacy").value(
                when (privacy.ccpaStatus) {
                    // ccpaStatus 1 and 2 each have their own string; any other value writes
                    // "1---".
                    1 -> "1YY-"
                    2 -> "1YN-"
                    else -> "1---"
                }
            )
            .endObject()
            .endObject()
        // The root is still open, so createImp and further keys can follow.
        return writer
    }

    /** Opens `imp` and its one object; [endImp] closes both. */
    fun createImp(tagId: String, displayManager: String?, dmVersion: String?, writer: JSONStringer) {
        // There is one impression, so its id is always "1". The floor comes from the constructor,
        // in USD.
        writer.key("imp").array().`object`()
            .key("id").value("1")
            .key("tagid").value(tagId)
            .key("displaymanager").value(displayManager)
            .key("displaymanagerver").value(dmVersion)
            .key("bidfloor").value(floor)
            .key("bidfloorcur").value("USD")
            .key("secure").value(1L)
    }

    fun endImp(writer: JSONStringer) {
        // Closes only the imp object and array; the root stays open.
        writer.endObject().endArray()
    }

    fun appendBanner(size: AdSize, writer: JSONStringer) {
        // Writes into whatever object the caller has opened inside the impression.
        writer.key("w").value(size.width.toLong()).key("h").value(size.height.toLong())
    }

    /** A native request with title, text, icon and a main image ([large] for big layouts). */
    fun appendNativeAd(large: Boolean, writer: JSONStringer) {
        // large asks for a main image of at least 1200x627; otherwise the minimum is 300x157.
        val image = if (large) 1200 to 627 else 300 to 157
        // The native request goes in as a JSON string, not a nested object. Title (1) and main
        // image (4) are required; the text (2) and icon (3) are optional.
        val request = "{\"ver\":\"1.2\",\"assets\":[" +
                "{\"id\":1,\"required\":1,\"title\":{\"len\":90}}," +
                "{\"id\":2,\"required\":0,\"data\":{\"type\":2,\"len\":140}}," +
                "{\"id\":3,\"required\":0,\"img\":{\"type\":1,\"wmin\":50,\"hmin\":50}}," +
                "{\"id\":4,\"required\":1,\"img\":{\"type\":3,\"wmin\":${image.first},\"hmin\":${image.second}}}]}"
        writer.key("ver").value("1.2").key("request").value(request)
    }

    fun appendScreenSizeDP(writer: JSONStringer) {
        val metrics = context.resources.displayMetrics
        // Converts to dp and truncates: 1080 px at density 2.625 is 411.43, which becomes 411.
        writer.key("w").value((metrics.widthPixels / metrics.density).toLong())
            .key("h").value((metrics.heightPixels / metrics.density).toLong())
    }

    fun appendScreenSize(writer: JSONStringer) {
        val metrics = context.resources.displayMetrics
        writer.key("w").value(metrics.widthPixels.toLong())
            .key("h").value(metrics.heightPixels.toLong())
    }

    fun appendAppInfo(writer: JSONStringer) {
        // A null versionName is written as an empty "ver".
        val info = context.packageManager.getPackageInfo(context.packageName, 0)
        writer.key("bundle").value(context.packageName)
            .key("name").value(context.applicationInfo.loadLabel(context.packageManager).toString())
            .key("ver").value(info.versionName ?: "")
    }

    fun appendUserInfo(writer: JSONStringer) {
        val targeting = CAS.targetingOptions
        // An age of 0 or less leaves out yob. Otherwise yob is the current year minus the age, so
        // it can be off by one depending on the birthday.
        if (targeting.age > 0)
            writer.key("yob").value((java.util.Calendar.getInstance().get(java.util.Calendar.YEAR) - targeting.age).toLong())
        // Only genders 1 and 2 are written; any other value leaves out the key.
        when (targeting.gender) {
            1 -> writer.key("gender").value("M")
            2 -> writer.key("gender").value("F")
        }
    }
}
