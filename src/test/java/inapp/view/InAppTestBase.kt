/*
 * Gives every in-app view test a fresh SdkInstance with a random appId and a Robolectric Activity
 * run through its lifecycle by setup(), both rebuilt before each test. The repository and builder
 * are getters, so they always use the current sdkInstance and activity. The two listeners record
 * each callback into received and receivedAll for tests to inspect. campaign() builds campaigns
 * with test defaults, and shown and shownTexts read back the TextViews placed directly in the
 * activity's content frame.
 */
package inapp.view

import android.app.Activity
import android.view.ViewGroup
import android.widget.TextView
import campaigns.CampaignMeta
import campaigns.InAppCampaign
import listeners.SelfHandledCampaignsListener
import listeners.SelfHandledListener
import org.junit.Before
import org.robolectric.Robolectric
import org.robolectric.android.controller.ActivityController
import payloads.SelfHandledPayload
import positions.InAppPosition
import sdk.SdkInstance
import java.util.UUID

/**
 * What the in-app tests share: a fresh appId and Activity per test, campaigns and listeners.
 */
abstract class InAppTestBase {

    lateinit var sdkInstance: SdkInstance
    lateinit var controller: ActivityController<Activity>
    lateinit var activity: Activity

    /**
     * Evaluated on every access, so it always uses the current test's sdkInstance; reading it
     * before setUp throws because sdkInstance is lateinit.
     */
    internal val repository get() = InAppModule.getRepository(sdkInstance)
    /**
     * Every access builds a new InAppViewBuilder.
     */
    internal val builder get() = InAppViewBuilder(activity, sdkInstance)
    /**
     * JUnit creates a new test-class instance per test method, so entries never carry over between
     * tests.
     */
    val received = mutableListOf<Pair<SelfHandledPayload?, InAppCampaign?>>()
    val listener = object : SelfHandledListener {
        override fun onSelfHandledAvailable(payload: SelfHandledPayload?, campaign: InAppCampaign?) {
            received.add(payload to campaign)
        }
    }
    val receivedAll = mutableListOf<Pair<List<SelfHandledPayload>, List<InAppCampaign>?>>()
    val campaignsListener = object : SelfHandledCampaignsListener {
        override fun onCampaignsAvailable(payloads: List<SelfHandledPayload>, campaigns: List<InAppCampaign>?) {
            receivedAll.add(payloads to campaigns)
        }
    }

    @Before
    fun setUp() {
        sdkInstance = SdkInstance(UUID.randomUUID().toString())
        controller = Robolectric.buildActivity(Activity::class.java).setup()
        activity = controller.get()
    }

    /**
     * The expiry time defaults to 3,600,000 ms (one hour) after now, and the content defaults to
     * "text of <id>", so campaign("g", ...) yields "text of g", the string the assertions compare
     * against.
     */
    fun campaign(
        id: String,
        type: String,
        priority: Int = 1,
        delay: Long = 0,
        position: InAppPosition? = null,
        content: String? = "text of $id",
        expiryTime: Long = System.currentTimeMillis() + 3_600_000
    ) = InAppCampaign(CampaignMeta(id, type, priority, expiryTime, delay, position), content)

    /** The text views added to [on]'s content. */
    fun shown(on: Activity = activity): List<TextView> {
        // Only direct children of the content frame are checked, so a TextView nested inside
        // another view is not returned; the !! throws if the frame is absent.
        val content = on.findViewById<ViewGroup>(android.R.id.content)!!
        return (0 until content.childCount).map { content.getChildAt(it) }.filterIsInstance<TextView>()
    }

    fun shownTexts(on: Activity = activity) = shown(on).map { it.text.toString() }
}
