package com.velvovik.internal.content

import com.velvovik.internal.services.SdkState
import com.velvovik.mediation.MediationAgent
import com.cleversolutions.ads.AdStatusHandler

/**
 * The agent's ad with the revenue of one impression; the cpm follows from the revenue.
 */
internal class ImpressionData(
    private val agent: MediationAgent,
    val revenue: Double,
    private val priceAccuracy: Int
) : AdStatusHandler {

    val creativeIdentifier: String?
        get() = agent.creativeIdentifier

    override fun getNetwork(): String = agent.network

    override fun getIdentifier(): String = agent.identifier

    /**
     * For example, revenue 0.002 gives a cpm of 2.0.
     */
    override fun getCpm(): Double = revenue * 1000.0

    override fun getPriceAccuracy(): Int = priceAccuracy

    /**
     * Records the revenue of this impression once per call.
     */
    fun report() {
        SdkState.recordShow(revenue)
    }
}
