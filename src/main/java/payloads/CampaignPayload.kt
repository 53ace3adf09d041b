package payloads

/**
 * The built content of a campaign, ready to show.
 */
open class CampaignPayload(val campaignId: String, val campaignType: String, val content: String)
