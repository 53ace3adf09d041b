/*
 * Filters and orders campaigns for display: a cooldown since the last shown in-app blocks all of
 * them, otherwise expired ones drop and the rest sort by priority.
 */
package inapp.view

import android.content.Context
import campaigns.InAppCampaign
import sdk.SdkConfig
import sdk.SdkInstance

/**
 * Picks the campaigns that may be shown now.
 */
internal class SuitableCampaignFinder(private val sdkInstance: SdkInstance) {

    private val tag = "InApp_8.6.0_SuitableCampaignFinder"

    /**
     * The unexpired [campaigns], highest priority first; none within the global delay.
     */
    fun findAll(
        campaigns: List<InAppCampaign>,
        now: Long,
        sdkConfig: SdkConfig,
        context: Context
    ): List<InAppCampaign> {
        // With globalDelay 60000, lastShownTime 10000 and now 50000, 40000 < 60000 gives an empty
        // list; with the default globalDelay 0, a non-negative gap never blocks.
        if (now - sdkConfig.lastShownTime < sdkConfig.globalDelay) {
            sdkInstance.logger.log { "$tag findAll() : Global delay has not passed, no campaign." }
            return emptyList()
        }
        // An expiryTime equal to now counts as expired; the descending sort is stable, so equal
        // priorities keep their given order.
        return campaigns.filter { it.meta.expiryTime > now }.sortedByDescending { it.meta.priority }
    }

    /**
     * The best of [findAll], or null.
     */
    fun find(campaigns: List<InAppCampaign>, now: Long, sdkConfig: SdkConfig, context: Context): InAppCampaign? =
        findAll(campaigns, now, sdkConfig, context).firstOrNull()
}
