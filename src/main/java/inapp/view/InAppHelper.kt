/*
 * Gathers stateless checks and notifications for the in-app jobs, reading per-instance parts from
 * InAppModule and screen state from d_2. canShowInApp gates on the module flag first, then on the
 * process being foreground. canShowPayload repeats that gate and reruns the single campaign
 * through SuitableCampaignFinder, so a campaign checked again later, as a delayed one can be,
 * fails once it has expired or the global delay has restarted. The visibility and processing
 * queries read the repository's collections, and clearNudgeProcessing undoes the repository's and
 * d_2's preparing marks together.
 */
package inapp.view

import android.app.Activity
import android.content.Context
import campaigns.InAppCampaign
import com.moengage.inapp.internal.d_2
import data.InAppRepository
import listeners.SelfHandledCampaignsListener
import listeners.SelfHandledListener
import payloads.CampaignPayload
import payloads.SelfHandledPayload
import positions.InAppPosition
import sdk.SdkInstance
import utils.AppState
import utils.ContextUtils

/**
 * The checks and notifications that the in-app jobs share.
 */
internal object InAppHelper {

    private const val tag = "InApp_8.6.0_InAppHelper"

    /**
     * Whether in-apps may be shown: the module is on and the app is in the foreground.
     */
    fun canShowInApp(context: Context, sdkInstance: SdkInstance): Boolean {
        // The enabled flag is checked before the app state, so a disabled module never queries the
        // activity manager.
        if (!InAppModule.getPayloadProvider(context, sdkInstance).isEnabled) {
            sdkInstance.logger.log { "$tag canShowInApp() : InApp module is disabled" }
            return false
        }
        if (ContextUtils.getAppState(context) != AppState.FOREGROUND) {
            sdkInstance.logger.log { "$tag canShowInApp() : App is not in foreground" }
            return false
        }
        return true
    }

    /**
     * Remembers [context] as the current activity when it is one.
     */
    fun processInAppState(context: Context, sdkInstance: SdkInstance) {
        sdkInstance.logger.log { "$tag processInAppState() : $context" }
        // A non-activity context leaves the stored activity unchanged, so d_2.j keeps naming the
        // previous screen.
        if (context is Activity) d_2.a(context)
    }

    /**
     * Whether [campaignId] is shown on the screen [nudgeIdentifier].
     */
    fun isCampaignVisible(inAppRepository: InAppRepository, nudgeIdentifier: String, campaignId: String): Boolean =
        inAppRepository.visibleCampaigns[nudgeIdentifier]?.contains(campaignId) == true

    /**
     * Whether [campaignId] is being prepared.
     */
    fun isCampaignProcessing(inAppRepository: InAppRepository, campaignId: String): Boolean =
        inAppRepository.processingCampaigns.contains(campaignId)

    /**
     * Whether [campaign] waits before it is shown.
     */
    fun isDelayed(campaign: InAppCampaign): Boolean = campaign.meta.displayDelay > 0

    /**
     * Whether [campaign] may still be shown: in-apps may be shown, it has not expired and the
     * global delay has passed.
     */
    fun canShowPayload(
        context: Context,
        sdkInstance: SdkInstance,
        campaign: InAppCampaign,
        payload: CampaignPayload
    ): Boolean = canShowInApp(context, sdkInstance) && SuitableCampaignFinder(sdkInstance).find(
        listOf(campaign),
        InAppModule.getPayloadProvider(context, sdkInstance).now,
        InAppModule.getRepository(sdkInstance).getSdkConfig(),
        context
    ) != null

    /**
     * The attributes that the in-app events of [sdkInstance] carry.
     */
    fun getSdkAttributes(sdkInstance: SdkInstance): Map<String, Any> = mapOf("appId" to sdkInstance.appId)

    /**
     * Hands [campaignPayload] and [campaign] to [listener].
     */
    fun notifySelfHandled(
        sdkInstance: SdkInstance,
        campaignPayload: SelfHandledPayload?,
        campaign: InAppCampaign?,
        listener: SelfHandledListener?
    ) {
        // A missing listener is only logged; the payload is dropped, not kept for later.
        if (listener == null) {
            sdkInstance.logger.log { "$tag notifySelfHandled() : No listener for ${campaign?.meta?.campaignId}" }
            return
        }
        listener.onSelfHandledAvailable(campaignPayload, campaign)
    }

    /**
     * Hands [payloads] and [campaigns] to [listener].
     */
    fun notifySelfHandledCampaigns(
        sdkInstance: SdkInstance,
        payloads: List<SelfHandledPayload>,
        campaigns: List<InAppCampaign>?,
        listener: SelfHandledCampaignsListener
    ) {
        sdkInstance.logger.log { "$tag notifySelfHandledCampaigns() : ${payloads.size} payloads" }
        listener.onCampaignsAvailable(payloads, campaigns)
    }

    /**
     * Undoes the processing marks of the nudge [campaignId] at [position] on the current screen.
     */
    fun clearNudgeProcessing(sdkInstance: SdkInstance, position: InAppPosition, campaignId: String) {
        // Both marks are cleared, so neither isCampaignProcessing nor d_2.o still reports this
        // nudge or position.
        InAppModule.getRepository(sdkInstance).resetCampaign(campaignId)
        // The position is cleared under the identifier of the activity current at this call, as
        // d_2.j gives it.
        d_2.f(position, d_2.j())
    }
}
