/*
 * Checks the consent flow that runs during manager initialization. start writes settings with a
 * consentMode and initializes a manager with the given flow. It returns a lambda, because the init
 * listener sets the configuration later. Tests click the sheet's or the form's buttons and then
 * assert the stored CAS.settings.userConsent and the value passed to the dismiss listener. In
 * these tests, accepting gives 1 and declining gives 2.
 */
package com.velvovik

import android.text.Spanned
import android.text.style.URLSpan
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import com.cleversolutions.ads.ConsentFlow
import com.cleversolutions.ads.InitialConfiguration
import com.cleversolutions.ads.android.CAS
import com.velvovik.sdk.android.R
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.robolectric.shadows.ShadowDialog

class ConsentTest : AdTestBase() {
    /** The flow runs once a process: each start gets a fresh one. */
    @Before
    fun freshFlow() = resetConsentFlow(ConsentFlow())

    /**
     * The dismiss listener records the consent value it receives, for example "dismissed 1".
     */
    private fun flow() = ConsentFlow().withPrivacyPolicy("https://app.test/privacy")
        .withDismissListener { events += "dismissed $it" }

    /**
     * extra is mutated by put, so the settings JSON also carries consentMode; the returned lambda
     * reads config at call time, which is null until init finishes.
     */
    private fun start(id: String, mode: Int, flow: ConsentFlow, extra: JSONObject = JSONObject()): () -> InitialConfiguration? {
        writeSettings(id, extra = extra.put("consentMode", mode))
        var config: InitialConfiguration? = null
        CAS.buildManager().withManagerId(id).withConsentFlow(flow).withInitListener { config = it }.initialize(activity)
        return { config }
    }

    @Test
    fun sheetAtStartStoresAcceptAndFinishesInit() {
        val config = start("consent1", 1, flow())
        waitFor("consent sheet") { ShadowDialog.getLatestDialog()?.isShowing == true }
        val dialog = ShadowDialog.getLatestDialog()
        // The body starts with the app's label, and its single link is the privacy policy URL
        // given to the flow.
        val body = dialog.findViewById<TextView>(R.id.cas_consent_body)!!.text as Spanned
        assertTrue(body.startsWith(activity.applicationInfo.loadLabel(activity.packageManager)))
        assertEquals("https://app.test/privacy", body.getSpans(0, body.length, URLSpan::class.java).single().url)
        assertEquals(3, dialog.findViewById<LinearLayout>(R.id.cas_consent_agrees)!!.childCount)
        // The config is still null here, because initialization is held until the sheet is
        // answered.
        assertNull("init waits for the answer", config())
        dialog.findViewById<View>(R.id.cas_consent_accept).performClick()
        waitFor("initialization") { config() != null && events.isNotEmpty() }
        assertFalse(dialog.isShowing)
        assertEquals(1, CAS.settings.userConsent)
        assertEquals(listOf("dismissed 1"), events)
    }

    @Test
    fun sheetUnderCcpaOffersDoNotSellAndStoresDecline() {
        // "privacy": "ccpa" in the settings switches the sheet to sale-of-data wording and a "Do
        // not sell" decline button.
        start("ccpa1", 1, flow(), JSONObject().put("privacy", "ccpa"))
        waitFor("consent sheet") { ShadowDialog.getLatestDialog()?.isShowing == true }
        val dialog = ShadowDialog.getLatestDialog()
        assertTrue(findText(dialog.window!!.decorView, "You authorize the sale or sharing of device information") != null)
        val decline = dialog.findViewById<TextView>(R.id.cas_consent_decline)!!
        assertEquals("Do not sell my information", decline.text.toString())
        decline.performClick()
        waitFor("dismissed") { events.isNotEmpty() }
        assertEquals(listOf("dismissed 2"), events)
        assertEquals(2, CAS.settings.userConsent)
    }

    @Test
    fun umpFormInModeTwoStoresItsAnswer() {
        val config = start("consent2", 2, flow())
        waitFor("UMP form") { ShadowDialog.getLatestDialog()?.isShowing == true }
        val dialog = ShadowDialog.getLatestDialog()
        // Mode 2 shows a form without the sheet's body view, and it is answered through its "Do
        // not consent" button.
        assertNull(dialog.findViewById<View>(R.id.cas_consent_body))
        val buttons = ArrayList<View>()
        dialog.window!!.decorView.findViewsWithText(buttons, "Do not consent", View.FIND_VIEWS_WITH_TEXT)
        buttons.single().performClick()
        waitFor("initialization") { config() != null && events.isNotEmpty() }
        assertEquals(2, CAS.settings.userConsent)
        assertEquals(listOf("dismissed 2"), events)
    }

    @Test
    fun disabledFlowOrStoredConsentShowsNothingUnlessForced() {
        // A disabled flow shows nothing, but initialization still completes.
        val disabled = start("consent3", 1, ConsentFlow(false).withDismissListener { events += "dismissed $it" })
        waitFor("initialization") { disabled() != null }
        // A new flow is needed because the previous start already used this process's flow.
        freshFlow()
        // With consent already stored, no dialog appears, and the dismiss listener still reports
        // the stored value 2.
        CAS.settings.userConsent = 2
        val stored = start("consent4", 1, flow())
        waitFor("initialization") { stored() != null && events.isNotEmpty() }
        assertNull(ShadowDialog.getLatestDialog())
        assertEquals(listOf("dismissed 2"), events)
        // An explicit show() with a UI context opens the sheet even though consent is stored.
        flow().withUIContext(activity).show()
        waitFor("forced consent sheet") { ShadowDialog.getLatestDialog()?.isShowing == true }
    }
}
