/*
 * Runs the six in-app entry points of InAppViewBuilder once against a Robolectric activity and one
 * SdkInstance, printing what each listener receives and which texts the activity's content holds
 * after each step. The campaign list mixes general, self-handled and positioned nudge campaigns,
 * all expiring an hour ahead, so expiry filters none of them. For the delayed BOTTOM nudge the
 * main looper is advanced by its 1000 ms delay before the last views are printed, so the scheduled
 * task can run. Ends by printing the events EventTracker recorded.
 */
package example

import android.app.Activity
import android.os.Looper
import android.view.ViewGroup
import android.widget.TextView
import campaigns.CampaignMeta
import campaigns.InAppCampaign
import inapp.view.InAppModule
import inapp.view.InAppViewBuilder
import listeners.SelfHandledCampaignsListener
import listeners.SelfHandledListener
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import payloads.SelfHandledPayload
import positions.InAppPosition
import sdk.SdkInstance
import sdk.TriggerEvent
import tracking.EventTracker
import java.time.Duration

/**
 * The app's side of the six in-app jobs, run with `mvn -q test -Dtest=InAppExample`.
 * It prints what each job gave and asserts nothing.
 */
@RunWith(RobolectricTestRunner::class)
class InAppExample {

    @Test
    fun runTheSixJobs() {
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        // InAppModule caches by appId, so the repository filled below is the one returned to every
        // later lookup with this instance.
        val sdkInstance = SdkInstance("example-app")
        // 3,600,000 ms is one hour after now.
        val expiry = System.currentTimeMillis() + 3_600_000
        fun campaign(id: String, type: String, priority: Int, content: String, delay: Long = 0, position: InAppPosition? = null) =
            InAppCampaign(CampaignMeta(id, type, priority, expiry, delay, position), content)

        // Kept in a variable because step 5 uses this same object as the key of the trigger map.
        val welcome = campaign("welcome", "GENERAL", 1, "Welcome back, {{name}}!")
        // Priority orders campaigns of one type: coupon (3) outranks survey (1), and sale (2)
        // outranks welcome (1).
        InAppModule.getRepository(sdkInstance).campaigns = listOf(
            campaign("sale", "GENERAL", 2, "Winter sale: 20% off"),
            campaign("survey", "SELF_HANDLED", 1, "{\"question\": \"How do you like the app?\"}"),
            campaign("coupon", "SELF_HANDLED", 3, "{\"coupon\": \"WINTER20\"}"),
            campaign("tip", "NON_INTRUSIVE", 1, "Tip: swipe left to archive", position = InAppPosition.TOP),
            campaign("rate", "NON_INTRUSIVE", 1, "Enjoying the app? Rate us", delay = 1_000, position = InAppPosition.BOTTOM),
            welcome
        )
        val builder = InAppViewBuilder(activity, sdkInstance)
        val listener = object : SelfHandledListener {
            override fun onSelfHandledAvailable(payload: SelfHandledPayload?, campaign: InAppCampaign?) =
                println("   listener got ${campaign?.meta?.campaignId}: ${payload?.content}")
        }
        // Reads every child of the content view as a TextView, which holds while InAppDisplay adds
        // only text views; any other child would fail the cast.
        val views = {
            val content = activity.findViewById<ViewGroup>(android.R.id.content)!!
            (0 until content.childCount).map { (content.getChildAt(it) as TextView).text }
        }

        println("1. getSelfHandledInApp2")
        builder.getSelfHandledInApp2(listener)
        println("2. getSelfHandledInApps2")
        builder.getSelfHandledInApps2(object : SelfHandledCampaignsListener {
            override fun onCampaignsAvailable(payloads: List<SelfHandledPayload>, campaigns: List<InAppCampaign>?) =
                println("   listener got ${campaigns?.map { it.meta.campaignId }}: ${payloads.map { it.content }}")
        })
        println("3. showGeneralInApp2\n   views: ${views()}")
        builder.showGeneralInApp2()
        println("   views: ${views()}")
        println("4. showNudgeInApp2(TOP)")
        builder.showNudgeInApp2(InAppPosition.TOP)
        println("   views: ${views()}")
        println("5. showTriggeredInApp2 with name = Ann")
        builder.showTriggeredInApp2(
            mapOf(welcome to TriggerEvent("login", mapOf("name" to "Ann"), System.currentTimeMillis())), listener
        )
        println("   views: ${views()}")
        println("6. showNudgeInApp2(BOTTOM), a nudge with a 1000 ms delay, shown by showDelayInApp")
        builder.showNudgeInApp2(InAppPosition.BOTTOM)
        println("   views before the delay: ${views()}")
        // Advancing the main looper by 1000 ms runs the task ViewHandler.K posted with that delay.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1_000))
        println("   views after the delay: ${views()}")
        println("tracked events: ${EventTracker.getTrackedEvents(sdkInstance)}")
    }
}
