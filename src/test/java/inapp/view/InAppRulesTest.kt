/*
 * Pins down the rules the InAppViewBuilder jobs rely on, one rule per test, using the fixture of
 * InAppTestBase: an activity, its builder, the instance's repository, recording listeners and a
 * campaign factory whose texts read "text of <id>". Each test sets repository.campaigns, runs jobs
 * and compares listener records and texts on screen. Delays are driven by advancing Robolectric's
 * main looper.
 */
package inapp.view

import android.app.Activity
import android.app.ActivityManager
import android.content.Context
import android.os.Looper
import android.os.Process
import com.moengage.inapp.internal.d_2
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import positions.InAppPosition
import sdk.TriggerEvent
import java.time.Duration

/**
 * The rules that the jobs of [InAppViewBuilder] rest on, grouped by the part that holds them.
 */
@RunWith(RobolectricTestRunner::class)
class InAppRulesTest : InAppTestBase() {

    private fun idle(ms: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))

    // SuitableCampaignFinder

    @Test
    fun finder_dropsExpiredCampaignsAndOrdersByPriority() {
        repository.campaigns = listOf(
            campaign("low", "SELF_HANDLED", priority = 1),
            campaign("expired", "SELF_HANDLED", priority = 9, expiryTime = System.currentTimeMillis() - 1),
            campaign("high", "SELF_HANDLED", priority = 5)
        )

        builder.getSelfHandledInApps2(campaignsListener)

        // expired has the top priority 9 but an expiryTime before now, so it drops and the rest
        // sort as high (5), low (1).
        assertEquals(listOf("high", "low"), receivedAll.single().second?.map { it.meta.campaignId })
    }

    @Test
    fun finder_picksNothingWithinTheGlobalDelayAfterAShownInApp() {
        repository.getSdkConfig().globalDelay = 60_000
        repository.campaigns = listOf(campaign("first", "GENERAL", priority = 2), campaign("second", "GENERAL"))

        builder.showGeneralInApp2()
        // Only second is left, and the lastShownTime set by the first show blocks it, since now
        // minus that time is below 60000.
        repository.campaigns = repository.campaigns.drop(1)
        builder.showGeneralInApp2()
        assertEquals(listOf("text of first"), shownTexts())

        // Moving lastShownTime back 60000 ms makes the gap at least the global delay, so second is
        // picked.
        repository.getSdkConfig().lastShownTime -= 60_000
        builder.showGeneralInApp2()
        assertEquals(listOf("text of first", "text of second"), shownTexts())
    }

    // InAppHelper.canShowInApp

    @Test
    fun canShowInApp_disabledModuleOrBackgroundAppGetsNothing() {
        repository.campaigns = listOf(campaign("s", "SELF_HANDLED"), campaign("g", "GENERAL"))
        val payloadProvider = InAppModule.getPayloadProvider(activity, sdkInstance)
        val activityManager = activity.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
        val background = ActivityManager.RunningAppProcessInfo().apply {
            pid = Process.myPid()
            importance = ActivityManager.RunningAppProcessInfo.IMPORTANCE_BACKGROUND
        }

        // The first block disables the module; the second re-enables it but reports this process
        // as background, so each gate of canShowInApp is tested alone.
        for (block in listOf({ payloadProvider.isEnabled = false }, {
            payloadProvider.isEnabled = true
            shadowOf(activityManager).setProcesses(listOf(background))
        })) {
            block()
            received.clear()
            receivedAll.clear()
            builder.getSelfHandledInApp2(listener)
            builder.getSelfHandledInApps2(campaignsListener)
            builder.showGeneralInApp2()

            // Even when blocked, each listener is expected to get exactly one call: nulls, or an
            // empty list with null campaigns.
            assertEquals(listOf(null to null), received)
            assertEquals(listOf(emptyList<Any>() to null), receivedAll)
            assertTrue(shownTexts().isEmpty())
        }
    }

    // Campaigns without content

    @Test
    fun noContent_selfHandledGetsNullPayloadAndNudgeIsNoLongerProcessing() {
        val selfHandled = campaign("s", "SELF_HANDLED", content = null)
        repository.campaigns = listOf(selfHandled, campaign("n", "NON_INTRUSIVE", position = InAppPosition.TOP, content = null))

        builder.getSelfHandledInApp2(listener)
        builder.showNudgeInApp2(InAppPosition.TOP)

        assertEquals(listOf(null to selfHandled), received)
        // Null content yields no payload, and the nudge's processing marks in the repository and
        // in d_2 are expected cleared.
        assertFalse(repository.processingCampaigns.contains("n"))
        assertFalse(d_2.o(InAppPosition.TOP, d_2.b(activity)))
        assertTrue(shownTexts().isEmpty())
    }

    // Nudges

    @Test
    fun nudges_anyPicksFromEveryPositionButNeverOneWithoutAPosition() {
        // none has the top priority but a null position; ANY is expected to choose among
        // positioned nudges only, so bottom (5) beats top (1).
        repository.campaigns = listOf(
            campaign("none", "NON_INTRUSIVE", priority = 9),
            campaign("top", "NON_INTRUSIVE", priority = 1, position = InAppPosition.TOP),
            campaign("bottom", "NON_INTRUSIVE", priority = 5, position = InAppPosition.BOTTOM)
        )

        builder.showNudgeInApp2(InAppPosition.ANY)

        assertEquals(listOf("text of bottom"), shownTexts())
    }

    @Test
    fun nudges_aShowingPositionTakesNoSecondOneUntilItsScreenIsGone() {
        repository.campaigns = listOf(
            campaign("a", "NON_INTRUSIVE", priority = 5, position = InAppPosition.TOP),
            campaign("b", "NON_INTRUSIVE", priority = 1, position = InAppPosition.TOP)
        )
        val first = activity
        builder.showNudgeInApp2(InAppPosition.TOP)
        // The second call is expected to show nothing, because TOP already shows a on this screen.
        builder.showNudgeInApp2(InAppPosition.TOP)
        assertEquals(listOf("text of a"), shownTexts())

        val second = Robolectric.buildActivity(Activity::class.java).setup().get()
        // A new activity gives a different d_2.b identifier, so TOP is free there and a, still
        // first by priority, is expected to show.
        InAppViewBuilder(second, sdkInstance).showNudgeInApp2(InAppPosition.TOP)
        assertEquals(listOf("text of a"), shownTexts(second))

        // Destroying the first activity fires the callback G registered, which drops that screen's
        // d_2 and visibleCampaigns entries while the second screen keeps its own.
        controller.destroy()
        assertFalse(d_2.p(InAppPosition.TOP, d_2.b(first)))
        assertFalse(repository.visibleCampaigns.containsKey(d_2.b(first)))
        assertTrue(d_2.p(InAppPosition.TOP, d_2.b(second)))
    }

    // Delayed campaigns

    @Test
    fun delayed_moduleDisabledBeforeTheDelayShowsNothingAndLeavesTheCache() {
        repository.campaigns = listOf(campaign("d", "GENERAL", delay = 1_000))

        builder.showGeneralInApp2()
        // Disabled after scheduling but before the delay runs, so the delayed check is expected to
        // fail while the campaign still leaves the scheduled map.
        InAppModule.getPayloadProvider(activity, sdkInstance).isEnabled = false
        idle(1_000)

        assertTrue(shownTexts().isEmpty())
        assertTrue(repository.getScheduledCampaigns().isEmpty())
    }

    @Test
    fun delayed_selfHandledReachesTheListenerNotTheScreen() {
        val delayed = campaign("d", "SELF_HANDLED", delay = 1_000)
        repository.campaigns = listOf(delayed)

        builder.getSelfHandledInApp2(listener)
        assertTrue(received.isEmpty())
        idle(1_000)

        assertEquals(listOf("text of d" to delayed), received.map { it.first?.content to it.second })
        assertTrue(shownTexts().isEmpty())
    }

    // showTriggeredInApp2

    @Test
    fun triggered_selfHandledGoesToTheListener() {
        val triggered = campaign("t", "SELF_HANDLED")

        // The triggered campaign arrives only through this map; repository.campaigns is left
        // unset.
        builder.showTriggeredInApp2(mapOf(triggered to TriggerEvent("e", emptyMap(), 0)), listener)

        assertEquals(listOf("text of t" to triggered), received.map { it.first?.content to it.second })
        assertTrue(shownTexts().isEmpty())
    }
}
