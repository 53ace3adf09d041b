/*
 * Turns a campaign's content into a payload by textual placeholder substitution and carries the
 * module-wide enabled flag and the clock that other parts read. buildCampaignPayloads reuses the
 * single-campaign builder with a null context, so placeholders stay as written, and keeps only
 * self-handled results.
 */
package inapp.view

import campaigns.InAppCampaign
import payloads.CampaignPayload
import payloads.CampaignPayloads
import payloads.PayloadContext
import payloads.SelfHandledPayload
import sdk.SdkConfig
import sdk.SdkInstance
import utils.AppState
import utils.CoreUtils

/**
 * Builds the payloads of campaigns and holds the in-app module's on/off state.
 */
internal class PayloadProvider(private val sdkInstance: SdkInstance) {

    private val tag = "InApp_8.6.0_PayloadProvider"

    /**
     * Whether the in-app module is on; false stops every job.
     */
    var isEnabled = true

    /**
     * The current time in epoch ms.
     */
    val now: Long
        get() = CoreUtils.currentTime()

    /**
     * The payload of [campaign], its `{{key}}` placeholders filled from [payloadContext];
     * null when the campaign has no content.
     */
    fun buildCampaignPayload(
        campaign: InAppCampaign,
        screenName: String,
        sdkConfig: SdkConfig,
        appState: AppState,
        payloadContext: PayloadContext?
    ): CampaignPayload? {
        val content = campaign.content
        if (content == null) {
            sdkInstance.logger.log(1) { "$tag buildCampaignPayload() : ${campaign.meta.campaignId} has no content" }
            return null
        }
        var text: String = content
        // Each attribute replaces every {{key}} with value.toString(); placeholders with no
        // matching attribute stay as written. For example "Welcome back, {{name}}!" with name to
        // Ann becomes "Welcome back, Ann!".
        payloadContext?.attributes?.forEach { (key, value) -> text = text.replace("{{$key}}", value.toString()) }
        return if (campaign.meta.campaignType == "SELF_HANDLED") {
            SelfHandledPayload(campaign.meta.campaignId, text)
        } else {
            CampaignPayload(campaign.meta.campaignId, campaign.meta.campaignType, text)
        }
    }

    /**
     * The self-handled payloads that could be built for [campaigns], in their order.
     */
    fun buildCampaignPayloads(
        campaigns: List<InAppCampaign>,
        screenName: String,
        sdkConfig: SdkConfig,
        appState: AppState
    ): CampaignPayloads = CampaignPayloads(campaigns.mapNotNull {
        // Campaigns with null content and non-self-handled ones are dropped, so the result can be
        // shorter than campaigns.
        buildCampaignPayload(it, screenName, sdkConfig, appState, null) as? SelfHandledPayload
    })
}
