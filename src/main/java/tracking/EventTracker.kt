/*
 * Records events per appId in an in-memory map guarded by its own monitor; reads return a copy, so
 * callers never see later additions.
 */
package tracking

import events.InAppEvent
import sdk.SdkInstance

/**
 * Keeps the events tracked for each instance, in memory.
 */
object EventTracker {

    private const val tag = "InApp_8.6.0_EventTracker"

    private val trackedEvents = mutableMapOf<String, MutableList<InAppEvent>>()

    /**
     * Keeps [event] in the list of [sdkInstance].
     */
    fun trackEvent(sdkInstance: SdkInstance, event: InAppEvent) {
        synchronized(trackedEvents) {
            // Events are kept for the life of the process; nothing here removes them.
            trackedEvents.getOrPut(sdkInstance.appId) { mutableListOf() }.add(event)
        }
        sdkInstance.logger.log { "$tag trackEvent() : $event" }
    }

    /**
     * The events tracked for [sdkInstance], oldest first.
     */
    fun getTrackedEvents(sdkInstance: SdkInstance): List<InAppEvent> =
        synchronized(trackedEvents) { trackedEvents[sdkInstance.appId].orEmpty().toList() }
}
