package com.velvovik.internal.impl

import android.content.Context
import com.cleversolutions.ads.AdType
import com.cleversolutions.ads.ConsentFlow
import com.cleversolutions.ads.InitializationListener
import com.cleversolutions.ads.MediationManager
import com.cleversolutions.ads.android.CAS
import com.velvovik.internal.services.SdkState

/**
 * Builds a manager: `CAS.buildManager().withManagerId(id)...initialize(activity)`. The manager id
 * defaults to the app's package name, and all ad types are enabled unless [withAdTypes] is used.
 */
class ManagerBuilderImpl {
    var managerId = ""
    /**
     * All three ad type flags set; withAdTypes replaces them.
     */
    var enabledFlags = 7
    var initListener: InitializationListener? = null
    var consentFlow: ConsentFlow? = null

    /** Test ad mode: test units with descending floors and demo content. */
    var testAdMode = false

    /** Timeout of the remote settings request, in ms. */
    val requestTimeout = 5000
    val debug = false

    fun withManagerId(id: String): ManagerBuilderImpl {
        managerId = id
        return this
    }

    fun withAdTypes(vararg types: AdType): ManagerBuilderImpl {
        // Duplicate types change nothing, and no types gives 0, so none are enabled.
        enabledFlags = types.fold(0) { flags, type -> flags or type.toFlag() }
        return this
    }

    fun withInitListener(listener: InitializationListener?): ManagerBuilderImpl {
        initListener = listener
        return this
    }

    fun withConsentFlow(flow: ConsentFlow?): ManagerBuilderImpl {
        consentFlow = flow
        return this
    }

    fun withTestAdMode(enabled: Boolean): ManagerBuilderImpl {
        testAdMode = enabled
        return this
    }

    /**
     * Starts the manager; it becomes [CAS.manager]. Settings load on the CAS thread.
     */
    fun initialize(context: Context): MediationManager {
        SdkState.initialize(context)
        // Set before the manager is built, so the manager and its settings key use the package
        // name.
        if (managerId.isEmpty()) managerId = context.packageName
        val manager = MediationManagerImpl(this)
        // Each initialize replaces CAS.manager with the newest manager.
        CAS.manager = manager
        return manager
    }
}
