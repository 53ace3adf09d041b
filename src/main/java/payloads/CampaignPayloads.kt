package payloads

/**
 * The self-handled payloads built for several campaigns, in their given order.
 */
data class CampaignPayloads(val campaigns: List<SelfHandledPayload>)
