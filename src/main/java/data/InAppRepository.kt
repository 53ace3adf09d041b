/*
 * Holds one instance's in-app state in plain mutable collections: the campaign list the app
 * assigns, type-filtered views of it, the ids of nudges being prepared and shown per screen, the
 * scheduled delayed campaigns and one SdkConfig. The filtered lists are recomputed from campaigns
 * on every call, so a new assignment takes effect at once. Nothing here is synchronized.
 */
package data

import campaigns.InAppCampaign
import positions.InAppPosition
import sdk.SdkConfig
import sdk.SdkInstance

/**
 * The in-app data of one instance: its campaigns, settings and what is being shown.
 */
class InAppRepository(private val sdkInstance: SdkInstance) {

    private val tag = "InApp_8.6.0_InAppRepository"

    /**
     * Created once per repository, so the global delay and last shown time set through
     * getSdkConfig persist between calls.
     */
    private val sdkConfig = SdkConfig()

    /**
     * Keyed by campaign id, so scheduling the same id again replaces the earlier entry;
     * getScheduledCampaigns hands out this live map.
     */
    private val scheduledCampaigns = mutableMapOf<String, InAppCampaign>()

    /**
     * The campaigns the app holds.
     */
    var campaigns: List<InAppCampaign> = emptyList()

    /**
     * Ids of the nudges being prepared.
     */
    val processingCampaigns: MutableSet<String> = mutableSetOf()

    /**
     * Ids of the campaigns shown, per screen identifier.
     */
    val visibleCampaigns: MutableMap<String, MutableSet<String>> = mutableMapOf()

    /**
     * The campaigns of type GENERAL.
     */
    fun getGeneralCampaignList(): List<InAppCampaign> = campaigns.filter { it.meta.campaignType == "GENERAL" }

    /**
     * The campaigns of type SELF_HANDLED.
     */
    fun getSelfHandledCampaignList(): List<InAppCampaign> =
        campaigns.filter { it.meta.campaignType == "SELF_HANDLED" }

    /**
     * The nudges (NON_INTRUSIVE campaigns) grouped by position; a null key holds those without one.
     */
    fun getNudgeCampaignsList(): Map<InAppPosition?, List<InAppCampaign>> =
        campaigns.filter { it.meta.campaignType == "NON_INTRUSIVE" }.groupBy { it.meta.position }

    /**
     * The in-app settings of this instance.
     */
    fun getSdkConfig(): SdkConfig = sdkConfig

    /**
     * Marks the nudge [campaignId] as being prepared.
     */
    fun markNudgeProcessing(campaignId: String) {
        sdkInstance.logger.log { "$tag markNudgeProcessing() : $campaignId" }
        // A set, so marking the same id twice keeps one entry and a single resetCampaign clears
        // it.
        processingCampaigns.add(campaignId)
    }

    /**
     * Clears the processing mark of [campaignId].
     */
    fun resetCampaign(campaignId: String) {
        sdkInstance.logger.log { "$tag resetCampaign() : $campaignId" }
        processingCampaigns.remove(campaignId)
    }

    /**
     * The delayed campaigns waiting to be shown, by campaign id.
     */
    fun getScheduledCampaigns(): MutableMap<String, InAppCampaign> = scheduledCampaigns
}
