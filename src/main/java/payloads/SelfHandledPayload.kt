package payloads

/**
 * The built content of a self-handled campaign, handed to the app instead of being shown.
 */
class SelfHandledPayload(campaignId: String, content: String) :
    CampaignPayload(campaignId, "SELF_HANDLED", content)
