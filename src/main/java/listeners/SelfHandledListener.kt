package listeners

import campaigns.InAppCampaign
import payloads.SelfHandledPayload

/**
 * Implemented by the app to receive one self-handled campaign.
 */
interface SelfHandledListener {

    /**
     * Called with the chosen payload and campaign, or nulls when there is none.
     */
    fun onSelfHandledAvailable(payload: SelfHandledPayload?, campaign: InAppCampaign?)
}
