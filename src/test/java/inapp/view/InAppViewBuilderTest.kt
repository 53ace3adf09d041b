/*
 * Exercises InAppViewBuilder's entry points under Robolectric. Each test fills the repository with
 * campaigns from campaign(), calls one builder method, and then checks either the recorded
 * listener callbacks or the TextViews in the activity's content. The triggered test passes its
 * campaign directly instead of through the repository. The delay test advances main-looper time by
 * hand to show when a campaign appears.
 */
package inapp.view

import android.os.Looper
import android.view.Gravity
import android.widget.FrameLayout
import events.InAppEvent
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import positions.InAppPosition
import sdk.TriggerEvent
import tracking.EventTracker
import java.time.Duration

/**
 * One test for each job of [InAppViewBuilder].
 */
@RunWith(RobolectricTestRunner::class)
class InAppViewBuilderTest : InAppTestBase() {

    @Test
    fun getSelfHandledInApp2_handsTheBestCampaignToTheListener() {
        val best = campaign("high", "SELF_HANDLED", priority = 5)
        repository.campaigns = listOf(campaign("low", "SELF_HANDLED", priority = 1), best)

        // The test expects exactly one callback, carrying the priority-5 campaign and its content,
        // not the priority-1 one.
        builder.getSelfHandledInApp2(listener)

        assertEquals(1, received.size)
        assertEquals("text of high", received[0].first?.content)
        assertEquals(best, received[0].second)
        // The tracked-event list must contain exactly this one event; since the appId is random
        // per test, the expected event matches only this test's instance.
        assertEquals(
            listOf(InAppEvent("SHOW_SELF_HANDLED_TRIGGERED", mapOf("appId" to sdkInstance.appId))),
            EventTracker.getTrackedEvents(sdkInstance)
        )
    }

    @Test
    fun getSelfHandledInApps2_handsEveryCampaignToTheListener() {
        val first = campaign("a", "SELF_HANDLED", priority = 3)
        val second = campaign("b", "SELF_HANDLED", priority = 2)
        // The GENERAL campaign "g" must be left out. The expected order a, b matches both the
        // insertion order and descending priority (3, then 2).
        repository.campaigns = listOf(first, second, campaign("g", "GENERAL"))

        builder.getSelfHandledInApps2(campaignsListener)

        assertEquals(listOf("text of a", "text of b"), receivedAll.single().first.map { it.content })
        assertEquals(listOf(first, second), receivedAll.single().second)
    }

    @Test
    fun showGeneralInApp2_showsThePayload() {
        // The SELF_HANDLED campaign is present so the test confirms that only the GENERAL one is
        // displayed.
        repository.campaigns = listOf(campaign("g", "GENERAL"), campaign("s", "SELF_HANDLED"))

        builder.showGeneralInApp2()

        assertEquals(listOf("text of g"), shownTexts())
    }

    @Test
    fun showNudgeInApp2_showsTheNudgeAtItsPosition() {
        repository.campaigns = listOf(campaign("n", "NON_INTRUSIVE", position = InAppPosition.BOTTOM))

        builder.showNudgeInApp2(InAppPosition.BOTTOM)

        val view = shown().single()
        assertEquals("text of n", view.text.toString())
        // The cast assumes the view was added with FrameLayout.LayoutParams; other params would
        // throw ClassCastException.
        assertEquals(Gravity.BOTTOM, (view.layoutParams as FrameLayout.LayoutParams).gravity)
    }

    @Test
    fun showTriggeredInApp2_showsThePersonalisedPayload() {
        // The {{name}} placeholder is filled from the event's "name" attribute, so "Hello
        // {{name}}" with name "Ann" must display as "Hello Ann".
        val triggered = campaign("t", "GENERAL", content = "Hello {{name}}")
        val event = TriggerEvent("purchase", mapOf("name" to "Ann"), System.currentTimeMillis())

        builder.showTriggeredInApp2(mapOf(triggered to event), listener)

        assertEquals(listOf("Hello Ann"), shownTexts())
    }

    @Test
    fun showDelayInApp_showsTheCampaignWhenTheDelayHasPassed() {
        repository.campaigns = listOf(campaign("d", "GENERAL", delay = 2_000))

        builder.showGeneralInApp2()
        // With a 2,000 ms delay, nothing is shown after 1,000 ms, and "d" must be waiting in the
        // scheduled campaigns.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1_000))
        assertTrue(shownTexts().isEmpty())
        assertEquals(setOf("d"), repository.getScheduledCampaigns().keys)

        // Another 1,000 ms brings the total to 2,000, which reaches the delay: the campaign is now
        // shown and the scheduled map is empty.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1_000))
        assertEquals(listOf("text of d"), shownTexts())
        assertTrue(repository.getScheduledCampaigns().isEmpty())
    }
}
