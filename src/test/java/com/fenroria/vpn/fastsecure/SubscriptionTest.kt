/*
 * Checks that the subscription screen opens from both the home and IP tabs. It also checks that a
 * subscribe attempt billing cannot serve shows a message and leaves the user unpaid.
 */
package com.fenroria.vpn.fastsecure

import android.view.View
import android.widget.TextView
import com.fenroria.vpn.fastsecure.view.activites.SubscriptionActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

class SubscriptionTest : AppTestBase() {

    @Test
    fun theHomeAndIpSubscriptionButtonsOpenTheScreen() {
        start()
        // nextStartedActivity removes the intent it returns, so each pass checks the activity
        // started by its own button.
        for (button in listOf(home<View>(R.id.subscription_button), ip<View>(R.id.subscription_button))) {
            button.performClick()
            assertEquals(SubscriptionActivity::class.java.name,
                shadowOf(activity).nextStartedActivity.component!!.className)
        }
    }

    @Test
    fun subscribingWithBillingUnavailableTellsTheUserAndKeepsThemUnpaid() {
        val screen = Robolectric.buildActivity(SubscriptionActivity::class.java).setup().get()
        screen.findViewById<View>(R.id.subscribe_button).performClick()
        val status = screen.findViewById<TextView>(R.id.subscription_status)
        // The status text is filled in after the click returns, so the test polls until it is
        // non-empty.
        waitUntil { status.text.isNotEmpty() }
        assertEquals(screen.getString(R.string.subscription_unavailable), status.text.toString())
        assertFalse(AppSettings.isUserPaid())
    }
}
