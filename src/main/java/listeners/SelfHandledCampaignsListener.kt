package listeners

import campaigns.InAppCampaign
import payloads.SelfHandledPayload

/**
 * Implemented by the app to receive every suitable self-handled campaign.
 */
interface SelfHandledCampaignsListener {

    /**
     * Called with the built payloads and the suitable campaigns (null when there are none).
     */
    fun onCampaignsAvailable(payloads: List<SelfHandledPayload>, campaigns: List<InAppCampaign>?)
}
