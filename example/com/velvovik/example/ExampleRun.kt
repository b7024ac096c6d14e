package com.velvovik.example

import android.os.Looper
import com.velvovik.stub.AdService
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper
import java.io.File

/**
 * The host for the example: Robolectric stands in for the device. It starts the stand-in ad
 * service with example/settings, runs ExampleActivity and idles both loopers for a few seconds.
 * Not a test: it asserts nothing.
 */
@RunWith(RobolectricTestRunner::class)
class ExampleRun {
    @Test
    fun run() {
        AdService.start(File("example/settings"))
        try {
            Robolectric.buildActivity(ExampleActivity::class.java).setup()
            val end = System.currentTimeMillis() + 5000
            while (System.currentTimeMillis() < end) {
                shadowOf(Looper.getMainLooper()).idle()
                ShadowLooper.getAllLoopers().filter { it.thread.name == "CAS" }.forEach { shadowOf(it).idle() }
                Thread.sleep(10)
            }
        } finally {
            AdService.stop()
        }
    }
}
