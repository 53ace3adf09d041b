/*
 * Picks an in-app campaign for the current moment and shows it, hands it to a self-handled
 * listener, or passes it on as delayed. Every public entry point first checks
 * InAppHelper.canShowInApp and then calls processInAppState. It then picks from a repository list
 * through SuitableCampaignFinder and builds a payload with the cached payload provider. Delayed
 * campaigns go to the view handler's K, self-handled payloads go to the listener, and other
 * payloads go to viewHandler.q().k. Nudges are selected inside a block synchronized on d_2.k(),
 * and their processing marks are undone if building the payload fails or anything throws.
 */
package inapp.view

import android.content.Context
import com.moengage.inapp.internal.d_2
import payloads.CampaignPayload
import payloads.CampaignPayloads
import payloads.PayloadContext
import payloads.SelfHandledPayload
import sdk.SdkInstance
import sdk.TriggerEvent
import positions.InAppPosition
import utils.ContextUtils
import utils.CoreUtils
import campaigns.InAppCampaign
import events.InAppEvent
import data.InAppRepository
import time.TimeUtils
import tracking.EventTracker
import listeners.SelfHandledCampaignsListener
import listeners.SelfHandledListener

/**
 * Holds no mutable state of its own; all shared state lives in the repository returned by
 * InAppModule.getRepository and in d_2, so instances can be created per call without losing
 * selection state.
 */
internal class InAppViewBuilder(private val context: Context, private val sdkInstance: SdkInstance) {

    /**
     * Prefix for every log line this class writes, so its messages can be filtered together.
     */
    private val tag = "InApp_8.6.0_ViewBuilder"

    /**
     * Fetched once at construction and used for the final display calls; several methods fetch the
     * view handler again through InAppModule.getViewHandler for K and G.
     */
    private val viewHandler = InAppModule.getViewHandler(sdkInstance)

    /**
     * Fetched once at construction; supplies both payload building and the now value passed to
     * SuitableCampaignFinder.
     */
    private val payloadProvider = InAppModule.getPayloadProvider(
        context = context, sdkInstance = sdkInstance
    )

    /**
     *  Filter nudges campaignList
     *
     * @param campaign InAppCampaign
     * @param repository InAppRepository
     *
     */

    private fun isNudgeEligible(
        campaign: InAppCampaign, repository: InAppRepository, nudgeIdentifier: String
    ): Boolean {
        sdkInstance.logger.log {
            "$tag filterNudges() :  ${campaign.meta.campaignId}: position: ${campaign.meta.position} "
        }

        // Position is mandatory for nudges, because every later check and the caller's marking are
        // keyed by it; a campaign without one is rejected before any lookup.
        if (campaign.meta.position == null) {
            sdkInstance.logger.log {
                "$tag filterNudges() : ${campaign.meta.campaignId}, mandatory parameter position is missing"
            }
            return false
        } else {
            val isNudgePositionVisible =
                d_2.p(campaign.meta.position, nudgeIdentifier)
            val isNudgePositionProcessing =
                d_2.o(campaign.meta.position, nudgeIdentifier)
            val isCampaignVisible = InAppHelper.isCampaignVisible(
                inAppRepository = repository,
                nudgeIdentifier = nudgeIdentifier,
                campaignId = campaign.meta.campaignId
            )
            val isCampaignProcessing = InAppHelper.isCampaignProcessing(
                inAppRepository = repository, campaignId = campaign.meta.campaignId
            )

            // Eligible only when all three flags are false. For example, if
            // InAppHelper.isCampaignVisible reports the campaign as visible, the result is false
            // even when both d_2 checks return false.
            val result = !isNudgePositionVisible && !isNudgePositionProcessing && !isCampaignVisible

            sdkInstance.logger.log {
                "$tag showNudgeInApp() :  ${campaign.meta.campaignId} isNudgePositionVisible: $isNudgePositionVisible isNudgePositionProcessing: $isNudgePositionProcessing isCampaignVisible: $isCampaignVisible, isCampaignProcessing: $isCampaignProcessing  " + "is eligible? $result"
            }
            return result
        }
    }

    /**
     * Get the payload for selected Campaign
     *
     * @param campaign InAppCampaign
     * @param payloadContext PayloadContext? = null
     * @return CampaignPayload?
     *
     */

    private fun getCampaignPayload(
        campaign: InAppCampaign, payloadContext: PayloadContext? = null
    ): CampaignPayload? {
        // Combines the campaign with the value from d_2.i() (null turned into an empty string by
        // orEmpty), the repository's SDK config and the current app state. payloadContext is null
        // for general, nudge and self-handled campaigns and set only by showTriggeredInApp2.
        val campaignPayload = payloadProvider.buildCampaignPayload(
            campaign,
            d_2.i().orEmpty(),
            InAppModule.getRepository(sdkInstance).getSdkConfig(),
            ContextUtils.getAppState(context),
            payloadContext
        )

        sdkInstance.logger.log {
            "$tag getPayloadForCampaign() : Campaign Payload: $campaignPayload"
        }

        return campaignPayload
    }

    /**
     * Get the payload for selected Campaigns
     *
     * @param campaigns List<InAppCampaign>
     * @return CampaignPayloads
     *
     */

    private fun getCampaignPayloads(campaigns: List<InAppCampaign>): CampaignPayloads {
        // Batch counterpart of getCampaignPayload, with no payload context; getSelfHandledInApps2
        // reads the result's campaigns list.
        val campaignPayloads = payloadProvider.buildCampaignPayloads(
            campaigns,
            d_2.i().orEmpty(),
            InAppModule.getRepository(sdkInstance).getSdkConfig(),
            ContextUtils.getAppState(context)
        )

        sdkInstance.logger.log {
            "$tag getPayloadForCampaigns() : Campaign Payload: $campaignPayloads"
        }

        return campaignPayloads
    }

    /**
     * Suitable In App campaign among the given active campaigns
     *
     * @param activeCampaigns List<InAppCampaign>
     * @return InAppCampaign
     *
     */

    private fun getSuitableInApp2(
        activeCampaigns: List<InAppCampaign>
    ): InAppCampaign? {
        // Short-circuits before a SuitableCampaignFinder is created, so an empty list never
        // reaches the finder.
        if (activeCampaigns.isEmpty()) {
            sdkInstance.logger.log {
                "$tag getSuitableInApp() : Not active campaigns passed, no suitable campaign."
            }
            return null
        }

        // A fresh finder is built on each call; its result is returned unchanged, and callers
        // treat null as no suitable campaign.
        return SuitableCampaignFinder(sdkInstance).find(
            activeCampaigns, payloadProvider.now, InAppModule.getRepository(sdkInstance)
                .getSdkConfig(), context
        )
    }


    /**
     * Suitable In App campaigns among the given active campaigns
     *
     * @param activeCampaigns List<InAppCampaign>
     * @return List<InAppCampaign>
     *
     */

    private fun getSuitableInApps2(
        activeCampaigns: List<InAppCampaign>
    ): List<InAppCampaign> {

        if (activeCampaigns.isEmpty()) {
            sdkInstance.logger.log {
                "$tag getSuitableInApps() : Not active campaigns passed, no suitable campaign."
            }
            return emptyList()
        }

        // Same inputs as getSuitableInApp2 but through findAll, so several campaigns can come
        // back; used only by the multi-campaign self-handled path.
        return SuitableCampaignFinder(sdkInstance).findAll(
            activeCampaigns, payloadProvider.now, InAppModule.getRepository(sdkInstance)
                .getSdkConfig(), context
        )
    }

    /**
     * Notifies the listener with a self handled campaign if all the criteria match,
     * otherwise with null
     *
     */

    fun getSelfHandledInApp2(listener: SelfHandledListener) {
        // Any failure, including a failed cast of the payload, ends here and is only logged.
        try {
            sdkInstance.logger.log {
                "$tag getSelfHandledInApp() : Will try to get self handled inapp"
            }

            val isInAppValid = InAppHelper.canShowInApp(context, sdkInstance)
            if (!isInAppValid) {
                // The listener is told there is nothing to show, with no payload and no campaign,
                // rather than left without a callback.
                InAppHelper.notifySelfHandled(sdkInstance, null, null, listener)
                return
            }

            // Runs before selection on every entry point, so candidate lists are read only after
            // this state processing.
            InAppHelper.processInAppState(context, sdkInstance)

            // Track event
            val event = InAppEvent(
                "SHOW_SELF_HANDLED_TRIGGERED",
                eventAttributes = InAppHelper.getSdkAttributes(sdkInstance)
            )
            // The tracked SHOW_SELF_HANDLED_TRIGGERED event is sent only after the gate passes and
            // before selection, so it is recorded even when no campaign is later found.
            EventTracker.trackEvent(sdkInstance, event)

            val suitableSelfHandledInApp = getSuitableInApp2(
                InAppModule.getRepository(sdkInstance).getSelfHandledCampaignList()
            )

            if (suitableSelfHandledInApp == null) {
                InAppHelper.notifySelfHandled(sdkInstance, null, null, listener)
                return
            }

            sdkInstance.logger.log {
                "$tag getSelfHandledInApp() : Suitable InApp: $suitableSelfHandledInApp"
            }

            val builtCampaignPayload = getCampaignPayload(suitableSelfHandledInApp)

            // Unlike the earlier exits, the listener receives the chosen campaign here even though
            // its payload could not be built.
            if (builtCampaignPayload == null) {
                sdkInstance.logger.log(1) { "$tag getSelfHandledInApp() : Payload null" }
                InAppHelper.notifySelfHandled(
                    sdkInstance = sdkInstance,
                    campaignPayload = null,
                    campaign = suitableSelfHandledInApp,
                    listener = listener
                )
                return
            }

            // A delayed campaign is not reported now; the payload and the listener are handed to K
            // and no notification is sent from this method.
            if (InAppHelper.isDelayed(suitableSelfHandledInApp)) {
                sdkInstance.logger.log { "$tag getSelfHandledInApp() : Delayed campaign, scheduling campaign" }
                return InAppModule.getViewHandler(sdkInstance).K(
                    context, suitableSelfHandledInApp, builtCampaignPayload, listener
                )
            }

            // The payload is non-null at this point. A payload of another type throws, which the
            // catch block below handles.
            return InAppHelper.notifySelfHandled(
                sdkInstance = sdkInstance,
                campaignPayload = builtCampaignPayload as SelfHandledPayload,
                campaign = suitableSelfHandledInApp,
                listener = listener
            )

        } catch (t: Throwable) {
            // Errors are only logged here; notifySelfHandled is not called from this path.
            sdkInstance.logger.log(1, t) {
                "$tag getSelfHandledInApp() : "
            }
        }
    }

    /**
     * Notifies the listener with all self-handled campaigns for which all the criteria are met
     */

    fun getSelfHandledInApps2(listener: SelfHandledCampaignsListener) {
        try {
            sdkInstance.logger.log { "$tag getSelfHandledInApps() : Will try to get self handled inapp" }

            // Same gate as the single-campaign path, but the rejection is an empty payload list
            // with null campaigns.
            if (!InAppHelper.canShowInApp(context, sdkInstance)) {
                InAppHelper.notifySelfHandledCampaigns(
                    sdkInstance = sdkInstance,
                    payloads = emptyList(),
                    campaigns = null,
                    listener = listener
                )
                return
            }

            // No tracking event and no delay check exist in this multi-campaign path; every
            // suitable campaign is reported at once.
            InAppHelper.processInAppState(context, sdkInstance)

            val suitableSelfHandledInApps = getSuitableInApps2(
                InAppModule.getRepository(sdkInstance).getSelfHandledCampaignList()
            )

            if (suitableSelfHandledInApps.isEmpty()) {
                InAppHelper.notifySelfHandledCampaigns(
                    sdkInstance = sdkInstance,
                    payloads = emptyList(),
                    campaigns = null,
                    listener = listener
                )
                return
            }

            sdkInstance.logger.log {
                "$tag getSelfHandledInApps() : Suitable InApp: $suitableSelfHandledInApps"
            }

            // Payloads are built in one batch call, so the list given to the listener comes from
            // the provider and not from one call per campaign.
            val builtCampaignPayloads = getCampaignPayloads(suitableSelfHandledInApps)

            return InAppHelper.notifySelfHandledCampaigns(
                sdkInstance = sdkInstance,
                payloads = builtCampaignPayloads.campaigns,
                campaigns = suitableSelfHandledInApps,
                listener = listener
            )
        } catch (t: Throwable) {
            sdkInstance.logger.log(1, t) {
                "$tag getSelfHandledInApps() : "
            }
        }
    }

    /**
     * Shows a delayed campaign and afterwards removes it from the cache
     */
    fun showDelayInApp(
        campaign: InAppCampaign,
        payload: CampaignPayload,
        listener: SelfHandledListener?,
    ) {
        // The finally block runs on every exit: success, module disabled, canShowPayload false or
        // a thrown error.
        try {
            sdkInstance.logger.log { "showDelayInApp(): Executing for campaignId:${payload.campaignId}" }
            // Read from InAppModule at call time rather than from the cached field, and used here
            // only for its isEnabled flag.
            val provider = InAppModule.getPayloadProvider(
                context = context,
                sdkInstance = sdkInstance
            )
            if (provider.isEnabled) {
                // Checks are repeated at display time because the campaign was chosen earlier; if
                // they fail, nothing is shown or reported and only the cache entry is removed.
                if (InAppHelper.canShowPayload(context, sdkInstance, campaign, payload)) {
                    // Self-handled payloads go to the listener, which may be null here, and return
                    // before the view handler is reached.
                    if (payload.campaignType == "SELF_HANDLED") {
                        InAppHelper.notifySelfHandled(
                            sdkInstance, payload as SelfHandledPayload, campaign, listener
                        )
                        return
                    }
                    InAppModule.getViewHandler(sdkInstance).q()
                        .k(context, campaign, payload)
                }
            } else {
                sdkInstance.logger.log { "showDelayInApp(): Module disabled. Cannot show campaign: ${payload.campaignId}." }
            }
        } catch (t: Throwable) {
            sdkInstance.logger.log(1, t) {
                "showDelayInApp(): Executing for campaignId: ${payload.campaignId}"
            }
        } finally {
            sdkInstance.logger.log { "showDelayInApp(): Remove campaignId:${payload.campaignId} from cache" }
            // Drops the campaign from the scheduled-campaigns collection so it is not treated as
            // pending after this attempt.
            InAppModule.getRepository(sdkInstance).getScheduledCampaigns().remove(payload.campaignId)
        }
    }

    /**
     * Show general In App campaigns to user
     */

    fun showGeneralInApp2() {
        try {
            sdkInstance.logger.log {
                "$tag showGeneralInApp() : Will try to show general inapp"
            }

            // General campaigns have no listener, so a failed gate simply returns without
            // reporting anything.
            val isInAppValid = InAppHelper.canShowInApp(context, sdkInstance)
            if (!isInAppValid) return

            InAppHelper.processInAppState(context, sdkInstance)

            val suitableInApp = getSuitableInApp2(
                InAppModule.getRepository(sdkInstance).getGeneralCampaignList()
            )

            if (suitableInApp == null) {
                sdkInstance.logger.log(1) {
                    "$tag showGeneralInApp() : No suitable campaign found"
                }
                return
            }

            sdkInstance.logger.log {
                "$tag showGeneralInApp() : Suitable InApp $suitableInApp"
            }

            val builtCampaignPayload = getCampaignPayload(suitableInApp)

            if (builtCampaignPayload == null) {
                sdkInstance.logger.log(1) {
                    "$tag showGeneralInApp() : Campaign payload empty"
                }
                return
            }

            // The delay check comes after the payload is built, so K always receives a non-null
            // payload; null is passed because no listener exists here.
            if (InAppHelper.isDelayed(suitableInApp)) {
                sdkInstance.logger.log { "$tag showGeneralInApp() : Delayed campaign, scheduling campaign" }
                return InAppModule.getViewHandler(sdkInstance).K(
                    context, suitableInApp, builtCampaignPayload, null
                )
            }

            // Non-delayed general campaigns go straight to viewHandler.q().k with the payload
            // built above.
            viewHandler.q().k(context, suitableInApp, builtCampaignPayload)
        } catch (t: Throwable) {
            sdkInstance.logger.log(1, t) {
                "$tag showGeneralInApp() : "
            }
        }
    }

    /**
     * Shows Non Intrusive In App campaigns to the user for the given [inAppPosition]
     */

    fun showNudgeInApp2(inAppPosition: InAppPosition) {
        // Declared outside try so the catch block can see them; both stay null until a campaign is
        // picked, which tells the catch whether any mark needs clearing.
        var processingCampaignId: String? = null
        var processingCampaignPosition: InAppPosition? = null
        try {
            sdkInstance.logger.log { "$tag showNudgeInApp() : " }

            val isInAppValid = InAppHelper.canShowInApp(context, sdkInstance)
            if (!isInAppValid) return

            InAppHelper.processInAppState(context, sdkInstance)

            val repository = InAppModule.getRepository(sdkInstance)

            // For a specific position this is that position's list, or null when the map has no
            // entry. For ANY, non-empty lists are merged; for example, {TOP: [a], BOTTOM: []}
            // becomes [a].
            val nudgeCampaigns = if (inAppPosition != InAppPosition.ANY) {
                repository.getNudgeCampaignsList()[inAppPosition]
            } else {
                repository.getNudgeCampaignsList().filterValues { it.isNotEmpty() }
                    .flatMap { it.value }
            }

            // Covers both the null lookup and an empty list, so later code can treat
            // nudgeCampaigns as non-empty.
            if (nudgeCampaigns.isNullOrEmpty()) {
                sdkInstance.logger.log { "$tag showNudgeInApp() : No Non-intrusive nudges to process" }
                return
            }

            val filteredCampaignList = arrayListOf<InAppCampaign>()
            // Read once so that every eligibility check, the d_2.d call and any later d_2.f reset
            // use the same identifier.
            val nudgeIdentifier = d_2.j()
            lateinit var suitableInApp: InAppCampaign
            // Filtering, picking and marking happen inside one block synchronized on d_2.k(), so
            // another caller synchronizing on the same object cannot run its checks between this
            // call's checks and its marks.
            synchronized(d_2.k()) {
                sdkInstance.logger.log {
                    "$tag showNudgeInApp() : filtering nudges start"
                }

                nudgeCampaigns.forEach {
                    if (isNudgeEligible(it, repository, nudgeIdentifier)) {
                        filteredCampaignList.add(it)
                    }
                }

                if (filteredCampaignList.isEmpty()) {
                    sdkInstance.logger.log {
                        "$tag showNudgeInApp() : filteredCampaignList is empty, cannot process further."
                    }
                    // Returning from inside synchronized releases the monitor. Nothing has been
                    // marked yet, so there is nothing to undo.
                    return
                }

                // A null pick also returns before any mark is set.
                suitableInApp = getSuitableInApp2(filteredCampaignList) ?: return

                // The position is checked again because meta.position is nullable in its type.
                // Assigning it here is what arms the cleanup in the catch block.
                processingCampaignPosition = suitableInApp.meta.position ?: return
                processingCampaignId = suitableInApp.meta.campaignId
                // Both the repository mark and the d_2.d call are made while still holding the
                // monitor, before the payload is built outside it.
                repository.markNudgeProcessing(suitableInApp.meta.campaignId)
                d_2.d(
                    suitableInApp.meta.position, nudgeIdentifier
                )
                sdkInstance.logger.log {
                    "$tag showNudgeInApp() : filtering nudges end"
                }
            }

            sdkInstance.logger.log {
                "$tag showNudgeInApp() : Suitable InApp $suitableInApp"
            }
            // The payload is built outside the lock, so other nudge calls are not blocked while
            // building runs.
            val builtCampaignPayload = getCampaignPayload(suitableInApp)
            if (builtCampaignPayload == null) {
                // A null payload is a normal return, not an exception, so the catch block below
                // would not clear the processing marks. The campaign and its position are reset here.
                repository.resetCampaign(suitableInApp.meta.campaignId)
                processingCampaignPosition?.let { d_2.f(it, nudgeIdentifier) }
                return
            }
            // G is called only for nudges with a built payload, before either the delayed handoff
            // or the direct display.
            InAppModule.getViewHandler(sdkInstance).G(context)

            if (InAppHelper.isDelayed(suitableInApp)) {
                // Delayed nudges keep their processing marks on this path; they are not cleared
                // here.
                return InAppModule.getViewHandler(sdkInstance).K(
                    context,
                    suitableInApp,
                    builtCampaignPayload,
                    null
                )
            }

            viewHandler.q().k(context, suitableInApp, builtCampaignPayload)
        } catch (t: Throwable) {
            sdkInstance.logger.log(1, t) {
                "$tag showNudgeInApp() : "
            }
            processingCampaignPosition?.let { position ->
                processingCampaignId?.let {
                    InAppHelper.clearNudgeProcessing(sdkInstance, position, it)
                }
            }
        }
    }

    /**
     * Shows a suitable In App campaign among the provided triggered campaigns
     */

    fun showTriggeredInApp2(
        eligibleTriggeredCampaigns: Map<InAppCampaign, TriggerEvent>,
        listener: SelfHandledListener?,
    ) {
        try {
            sdkInstance.logger.log {
                "$tag showTriggeredInApp() : campaign ids: $eligibleTriggeredCampaigns"
            }

            // No listener is notified when the gate fails; the method only logs and returns.
            if (!InAppHelper.canShowInApp(context = context, sdkInstance = sdkInstance)) {
                sdkInstance.logger.log { "$tag showTriggeredInApp() : Can't show InApp" }
                return
            }

            InAppHelper.processInAppState(context, sdkInstance)

            // get suitable in-app
            val campaign = getSuitableInApp2(eligibleTriggeredCampaigns.keys.toList())
            // Candidates are the map's keys, so the finder sees every triggered campaign
            // regardless of which event triggered it.
            if (campaign == null) {
                sdkInstance.logger.log {
                    "$tag showTriggeredInApp() : No suitable campaign found."
                }
                return
            }

            sdkInstance.logger.log {
                "$tag showTriggeredInApp() : suitable campaign: $campaign, will fetch payload"
            }

            // The chosen campaign came from this map's keys, so the lookup normally succeeds; a
            // null event still ends processing, because the payload context needs the event's
            // attributes and time.
            val campaignEvent = eligibleTriggeredCampaigns[campaign]
            if (campaignEvent == null) {
                sdkInstance.logger.log(1) {
                    "$tag showTriggeredInApp() : Event can't be null for triggered InApp."
                }
                return
            }

            // The payload context carries the trigger event's attributes, the event time converted
            // by TimeUtils.toLocalTime and the current time from CoreUtils.currentTime. This gives
            // payload building both when the event happened and when the payload is being built.
            val payloadContext = PayloadContext(
                campaignEvent.attributes,
                TimeUtils.toLocalTime(campaignEvent.time),
                CoreUtils.currentTime()
            )
            val messagePayload = getCampaignPayload(campaign, payloadContext)
            if (messagePayload == null) {
                sdkInstance.logger.log(1) {
                    "$tag showTriggeredInApp() : Campaign payload is null"
                }
                return
            }

            // The delay check runs before the self-handled check, so a delayed self-handled
            // campaign goes to K together with the listener instead of being reported right away.
            if (InAppHelper.isDelayed(campaign)) {
                sdkInstance.logger.log {
                    "$tag showTriggeredInApp() : Delayed campaign, scheduling campaign"
                }
                return InAppModule.getViewHandler(sdkInstance).K(
                    context, campaign, messagePayload, listener
                )
            }

            // Only payloads whose campaignType is SELF_HANDLED are cast; the cast would throw for
            // another payload class, and the catch block below would log it.
            if (messagePayload.campaignType == "SELF_HANDLED") {
                sdkInstance.logger.log {
                    "$tag showTriggeredInApp() : Self handled campaign, will try to notify listener"
                }
                return InAppHelper.notifySelfHandled(
                    sdkInstance = sdkInstance,
                    campaignPayload = messagePayload as SelfHandledPayload,
                    campaign = campaign,
                    listener = listener
                )
            }

            sdkInstance.logger.log { "$tag showTriggeredInApp() : Will build in-app." }

            // Every other triggered campaign is displayed through viewHandler.q().k with the
            // payload built using the event context.
            viewHandler.q().k(context, campaign, messagePayload)
        } catch (t: Throwable) {
            sdkInstance.logger.log(1, t) {
                "$tag showTriggeredInApp() : "
            }
        }
    }
}
