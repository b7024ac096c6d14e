package com.velvovik.adapters.ironsource

import com.velvovik.mediation.MediationInfo
import com.ironsource.mediationsdk.adunit.adapter.utility.AdInfo

/** A banner that reports its ad info and may report under another network's entry. */
internal interface AdInfoProvider {
    fun getAdInfo(): AdInfo?
    fun setMediationInfo(info: MediationInfo?)
}
