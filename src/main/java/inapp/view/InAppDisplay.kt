/*
 * Shows a payload by adding a text view to the activity's content, placed by the nudge position,
 * then updates shared state: the last shown time read by the global delay check and, for
 * positioned campaigns, the screen's showing position in d_2 and the visible and processing ids in
 * the repository.
 */
package inapp.view

import android.app.Activity
import android.content.Context
import android.view.Gravity
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.TextView
import campaigns.InAppCampaign
import com.moengage.inapp.internal.d_2
import payloads.CampaignPayload
import positions.InAppPosition
import sdk.SdkInstance
import utils.CoreUtils

/**
 * Shows payloads on the screen, as a plain text view standing in for the template renderer.
 */
internal class InAppDisplay(private val sdkInstance: SdkInstance) {

    private val tag = "InApp_8.6.0_InAppDisplay"

    /**
     * Shows [payload] on the activity [context] and records that [campaign] was shown.
     */
    fun k(context: Context, campaign: InAppCampaign, payload: CampaignPayload) {
        if (context !is Activity) {
            sdkInstance.logger.log(1) { "$tag k() : No activity to show ${campaign.meta.campaignId}" }
            return
        }
        // TOP and BOTTOM map to gravity; ANY and a null position both centre the view.
        val gravity = when (campaign.meta.position) {
            InAppPosition.TOP -> Gravity.TOP
            InAppPosition.BOTTOM -> Gravity.BOTTOM
            else -> Gravity.CENTER
        }
        context.addContentView(
            TextView(context).apply { text = payload.content },
            FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, gravity)
        )
        sdkInstance.logger.log { "$tag k() : Shown ${campaign.meta.campaignId}" }
        val repository = InAppModule.getRepository(sdkInstance)
        // Set before the position check, so every shown campaign, not only nudges, restarts the
        // global delay.
        repository.getSdkConfig().lastShownTime = CoreUtils.currentTime()
        // Campaigns without a position return here, so only nudges are recorded as visible, under
        // the identifier d_2.j gives for the current activity.
        val position = campaign.meta.position ?: return
        val identifier = d_2.j()
        d_2.e(position, identifier)
        repository.resetCampaign(campaign.meta.campaignId)
        repository.visibleCampaigns.getOrPut(identifier) { mutableSetOf() }.add(campaign.meta.campaignId)
    }
}
