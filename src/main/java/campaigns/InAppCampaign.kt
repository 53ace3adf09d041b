package campaigns

import positions.InAppPosition

/**
 * A campaign the app holds.
 *
 * @property meta what the campaign is and how it is picked
 * @property content the payload text, which may hold `{{name}}` placeholders; null when there is none
 */
data class InAppCampaign(val meta: CampaignMeta, val content: String?)

/**
 * The selection data of a campaign.
 *
 * @property campaignType "GENERAL", "SELF_HANDLED" or "NON_INTRUSIVE" (a nudge)
 * @property priority a higher one is picked first
 * @property expiryTime epoch ms after which the campaign is not picked
 * @property displayDelay ms to wait before the campaign is shown
 * @property position where a nudge is shown
 */
data class CampaignMeta(
    val campaignId: String,
    val campaignType: String,
    val priority: Int,
    val expiryTime: Long,
    val displayDelay: Long,
    val position: InAppPosition?
)
