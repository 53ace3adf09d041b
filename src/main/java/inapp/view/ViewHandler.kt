/*
 * Owns the instance's InAppDisplay and two timing concerns. K records a delayed campaign in the
 * repository's scheduled map and posts it to the main looper after its displayDelay, then passes
 * it to a new InAppViewBuilder's showDelayInApp. G hooks activity destruction once, so screen
 * state keyed by d_2.b does not outlive its activity.
 */
package inapp.view

import android.app.Activity
import android.app.Application
import android.content.Context
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import campaigns.InAppCampaign
import com.moengage.inapp.internal.d_2
import listeners.SelfHandledListener
import payloads.CampaignPayload
import sdk.SdkInstance

/**
 * Schedules delayed campaigns and ties the screen state to the activities' lives.
 */
internal class ViewHandler(private val sdkInstance: SdkInstance) {

    private val tag = "InApp_8.6.0_ViewHandler"

    private val inAppDisplay = InAppDisplay(sdkInstance)

    private var isLifecycleRegistered = false

    /**
     * The display that shows payloads.
     */
    fun q(): InAppDisplay = inAppDisplay

    /**
     * Keeps [campaign] as scheduled and shows it, or hands it to [listener], once its delay has passed.
     */
    fun K(context: Context, campaign: InAppCampaign, payload: CampaignPayload, listener: SelfHandledListener?) {
        sdkInstance.logger.log { "$tag K() : Scheduling ${campaign.meta.campaignId} in ${campaign.meta.displayDelay} ms" }
        InAppModule.getRepository(sdkInstance).getScheduledCampaigns()[campaign.meta.campaignId] = campaign
        // Posted on the main looper, so the delayed call runs on the UI thread wherever K is
        // called from; the lambda holds context and payload until it runs.
        Handler(Looper.getMainLooper()).postDelayed({
            InAppViewBuilder(context, sdkInstance).showDelayInApp(campaign, payload, listener)
        }, campaign.meta.displayDelay)
    }

    /**
     * Registers, once, the callbacks that forget a screen's nudge state when its activity is destroyed.
     */
    fun G(context: Context) {
        // The flag belongs to this ViewHandler, and InAppModule keeps one per appId, so each appId
        // registers its callbacks once.
        if (isLifecycleRegistered) return
        isLifecycleRegistered = true
        sdkInstance.logger.log { "$tag G() : Registering activity callbacks" }
        (context.applicationContext as Application).registerActivityLifecycleCallbacks(
            object : Application.ActivityLifecycleCallbacks {
                override fun onActivityDestroyed(activity: Activity) {
                    // The identifier is rebuilt from the destroyed activity itself, not from d_2's
                    // current activity, so it matches the keys that screen's marks were stored
                    // under while it was current.
                    val identifier = d_2.b(activity)
                    d_2.g(identifier)
                    InAppModule.getRepository(sdkInstance).visibleCampaigns.remove(identifier)
                }

                override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {}
                override fun onActivityStarted(activity: Activity) {}
                override fun onActivityResumed(activity: Activity) {}
                override fun onActivityPaused(activity: Activity) {}
                override fun onActivityStopped(activity: Activity) {}
                override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {}
            })
    }
}
