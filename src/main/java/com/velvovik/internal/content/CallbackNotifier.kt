package com.velvovik.internal.content

import android.util.Log
import com.velvovik.sdk.base.CASHandler
import com.cleversolutions.ads.AdCallback
import com.cleversolutions.ads.AdPaidCallback
import com.cleversolutions.ads.AdStatusHandler

/**
 * Delivers one event to the app's callback on the main thread. Codes: 0 clicked, 1 show failed
 * (data is the message), 2 complete, 3 closed, 5 shown, 6 revenue paid, 7 shown and paid
 * (5-7: data is the ImpressionData).
 */
internal class CallbackNotifier(private val callback: AdCallback?) : Runnable {
    private var code = 0
    private var data: Any = Unit

    /**
     * Nothing is posted when there is no callback. The code and data are saved for run on the main
     * thread.
     */
    fun dispatch(code: Int, data: Any) {
        if (callback == null) return
        this.code = code
        this.data = data
        CASHandler.main(this)
    }

    /**
     * Exceptions from the app's callback are logged here and do not reach the caller.
     */
    override fun run() {
        val callback = callback ?: return
        try {
            when (code) {
                0 -> callback.onClicked()
                1 -> callback.onShowFailed(data as String)
                2 -> callback.onComplete()
                3 -> callback.onClosed()
            }
            // Codes 0-3 fail the code > 4 test. 5 has bit 1, 6 has bit 2, and 7 has both, so it
            // sends onShown and then onAdRevenuePaid.
            if (code and 1 == 1 && code > 4) callback.onShown(data as AdStatusHandler)
            if (code and 2 == 2 && code > 4) (callback as? AdPaidCallback)?.onAdRevenuePaid(data as AdStatusHandler)
        } catch (e: Throwable) {
            Log.e("CAS", "From event", e)
        }
    }
}
