/*
 * Caches one repository, view handler and payload provider per appId in plain maps, creating each
 * on first request; two SdkInstance objects with the same appId share them. getPayloadProvider
 * does not use its context. The maps are not synchronized.
 */
package inapp.view

import android.content.Context
import data.InAppRepository
import sdk.SdkInstance

/**
 * Holds the in-app parts of each instance, created once per appId and then reused.
 */
internal object InAppModule {

    private val repositories = mutableMapOf<String, InAppRepository>()

    /**
     * One ViewHandler per appId, so its lifecycle registration in G happens once per appId.
     */
    private val viewHandlers = mutableMapOf<String, ViewHandler>()

    private val payloadProviders = mutableMapOf<String, PayloadProvider>()

    /**
     * The repository of [sdkInstance].
     */
    fun getRepository(sdkInstance: SdkInstance): InAppRepository =
        repositories.getOrPut(sdkInstance.appId) { InAppRepository(sdkInstance) }

    /**
     * The view handler of [sdkInstance].
     */
    fun getViewHandler(sdkInstance: SdkInstance): ViewHandler =
        viewHandlers.getOrPut(sdkInstance.appId) { ViewHandler(sdkInstance) }

    /**
     * The payload provider of [sdkInstance].
     */
    fun getPayloadProvider(context: Context, sdkInstance: SdkInstance): PayloadProvider =
        payloadProviders.getOrPut(sdkInstance.appId) { PayloadProvider(sdkInstance) }
}
