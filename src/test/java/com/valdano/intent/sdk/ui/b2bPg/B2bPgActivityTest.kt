/*
 * Drives B2bPgActivity under Robolectric from the server response and extras it is launched with,
 * and checks what it starts, shows, tracks and returns to the merchant. Tests wait for the finish
 * with result(), because outcomes arrive through posted LiveData and main-thread work.
 */
package com.valdano.intent.sdk.ui.b2bPg

import android.app.Activity
import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import android.os.Bundle
import android.os.Looper
import android.view.View
import android.webkit.WebView
import core.DataFactory
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog
import resources.R
import webview.PgWebViewFragment

@RunWith(RobolectricTestRunner::class)
class B2bPgActivityTest {

    private val upiUri = "upi://pay?pa=shop@bank&am=10"

    private fun launchResponse(targetPackageName: String) =
        """{"success":true,"type":"INTENT","intentUri":"$upiUri","targetPackageName":"$targetPackageName"}"""

    /**
     * The response goes under "B2B_PG_Response", and setup() runs create, start and resume before
     * returning.
     */
    private fun start(response: String, extras: Bundle = Bundle()) = Robolectric.buildActivity(
        B2bPgActivity::class.java,
        Intent(RuntimeEnvironment.getApplication(), B2bPgActivity::class.java)
            .putExtra("B2B_PG_Response", response).putExtras(extras)
    ).setup()

    /**
     * Registers an app whose activity answers VIEW intents with the upi scheme, so the launch
     * resolves to com.upi.app instead of failing as not found.
     */
    private fun installUpiApp() {
        val component = ComponentName("com.upi.app", "com.upi.app.PayActivity")
        val packageManager = shadowOf(RuntimeEnvironment.getApplication().packageManager)
        packageManager.addActivityIfNotPresent(component)
        packageManager.addIntentFilterForActivity(component, IntentFilter(Intent.ACTION_VIEW).apply {
            addCategory(Intent.CATEGORY_DEFAULT)
            addDataScheme("upi")
        })
    }

    /** The activity's result code and extras, once it has finished. */
    private fun result(activity: Activity): Pair<Int, Bundle?> {
        // Polls up to 500 times, about five seconds of sleep in all, and runs whatever is queued
        // on the main looper each round.
        repeat(500) {
            shadowOf(Looper.getMainLooper()).idle()
            if (activity.isFinishing) return shadowOf(activity).resultCode to shadowOf(activity).resultIntent.extras
            Thread.sleep(10)
        }
        throw AssertionError("activity did not finish")
    }

    private fun errorOf(activity: Activity): Pair<Int, String?> =
        result(activity).let { (code, extras) -> code to extras?.getString("key_error_code") }

    @After
    fun everyEventIsSent() {
        assertTrue(ShadowLog.getLogs().none { it.msg == "error in send event" })
    }

    @Test
    fun upiAppIsOpenedOnceAndItsAnswerReachesTheMerchant() {
        installUpiApp()
        val controller = start(launchResponse("com.upi.app"))
        // Takes the intent the activity started. Taking it removes it from the queue, which the
        // later null check relies on.
        val started = shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, started.action)
        assertEquals(upiUri, started.dataString)
        assertEquals("com.upi.app", started.`package`)
        // With no show_loader_on_launch extra the loader is on by default, and the flag also rides
        // on the intent sent to the UPI app.
        assertTrue(started.getBooleanExtra("show_loader_on_launch", false))
        assertEquals(View.VISIBLE, controller.get().findViewById<View>(R.id.progressBar).visibility)

        val saved = Bundle()
        // Saving and recreating mimics a configuration change. The saved state must mark the app
        // as launched and keep the response.
        controller.saveInstanceState(saved).recreate()
        assertTrue(saved.getBoolean("deeplink_launched"))
        assertEquals(launchResponse("com.upi.app"), saved.getString("B2B_PG_Response"))
        // Nothing new was started, so the recreated activity did not open the UPI app a second
        // time.
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity)

        val activity = controller.get()
        // The UPI app answers with its "response" extra, which must reach the merchant unchanged
        // as key_txn_result.
        shadowOf(activity).receiveResult(started, Activity.RESULT_OK, Intent().putExtra("response", "txnId=1&Status=SUCCESS"))
        val (code, extras) = result(activity)
        assertEquals(Activity.RESULT_OK, code)
        assertEquals("txnId=1&Status=SUCCESS", extras!!.getString("key_txn_result"))
        // The tracker logs attributes in insertion order, so this prefix fixes both their order
        // and their values.
        assertTrue(ShadowLog.getLogsForTag("EventTracker").any {
            it.msg.startsWith("B2B_PG_UPI_APP_RETURNED_RESULT {response=txnId=1&Status=SUCCESS, isUserCancelled=false")
        })
    }

    @Test
    fun upiCancelWithNoAnswerReportsFailedAndNoLoaderWhenAskedNot() {
        installUpiApp()
        val activity = start(launchResponse("com.upi.app"), Bundle().apply { putBoolean("show_loader_on_launch", false) }).get()
        assertEquals(View.GONE, activity.findViewById<View>(R.id.progressBar).visibility)

        val started = shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity
        // A cancel with no data must end with the message PgRepository keeps for FAILED.
        shadowOf(activity).receiveResult(started, Activity.RESULT_CANCELED, null)
        val (code, extras) = result(activity)
        assertEquals(Activity.RESULT_CANCELED, code)
        assertEquals("Status=FAILURE", extras!!.getString("key_txn_result"))
    }

    @Test
    fun upiLaunchErrors() {
        assertEquals(
            Activity.RESULT_CANCELED to "ERROR_TARGET_APP_PACKAGE_NAME_IS_NULL",
            errorOf(start(launchResponse(" ")).get())
        )
        assertEquals(
            Activity.RESULT_CANCELED to "ERROR_APP_NOT_FOUND_WITH_GIVEN_PACKAGE_NAME",
            errorOf(start(launchResponse("com.not.installed")).get())
        )
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity)
    }

    @Test
    fun payPageShowsInTheWebView() {
        val url = "https://pay.valdano.com/page/1"
        val activity = start("""{"success":true,"type":"WEB_VIEW","url":"$url","payPageContext":"ctx-1"}""").get()
        // Lets the fragment transaction queued on the main looper run.
        shadowOf(Looper.getMainLooper()).idle()

        val fragment = activity.supportFragmentManager.findFragmentById(R.id.fragment_container_core_view)
        assertEquals(url, shadowOf((fragment as PgWebViewFragment).view as WebView).lastLoadedUrl)
        assertEquals(View.GONE, activity.findViewById<View>(R.id.progressBar).visibility)
        assertEquals("ctx-1", DataFactory.get("payPageContext"))
        // Unlike the error cases, the screen stays open while the page shows.
        assertTrue(!activity.isFinishing)
    }

    @Test
    fun payPageOutsideValdanoHttpsIsRefused() {
        // Each URL is refused in turn: plain http, another host, and a host that only begins with
        // valdano.com but sits under a different domain.
        for (url in listOf("http://pay.valdano.com/page", "https://pay.example.com/page", "https://valdano.com.evil.org/")) {
            val (code, extras) = result(start("""{"success":true,"type":"WEB_VIEW","url":"$url"}""").get())
            assertEquals(Activity.RESULT_CANCELED, code)
            assertEquals("ERROR_UNSUPPORTED_WEB_VIEW_URL_ERROR", extras!!.getString("key_error_code"))
            assertEquals(url, extras.getString("key_error_result"))
        }
    }

    @Test
    fun apiErrorsAndUnreadableResponses() {
        // A success of false yields the API error with the server's message.
        val apiError = result(start("""{"success":false,"message":"merchant blocked"}""").get()).second!!
        assertEquals("ERROR_B2B_API_RETURNED_ERROR", apiError.getString("key_error_code"))
        assertEquals("merchant blocked", apiError.getString("key_error_result"))
        // Without a message, no key_error_result is put at all.
        assertTrue(!result(start("""{"success":false}""").get()).second!!.containsKey("key_error_result"))

        // Non-JSON, an unknown type and an INTENT response without intentUri all fail parsing,
        // each with a non-blank reason.
        for (response in listOf("not json", """{"success":true,"type":"BARTER"}""", """{"success":true,"type":"INTENT"}""")) {
            val (code, extras) = result(start(response).get())
            assertEquals(Activity.RESULT_CANCELED, code)
            assertEquals("ERROR_SDK_NOT_ABLE_TO_PARSE_B2B_RESPONSE", extras!!.getString("key_error_code"))
            assertTrue(extras.getString("key_error_result")!!.isNotBlank())
        }
    }

    @Test
    fun collectFinishesOkAndEachStepIsTracked() {
        val (code, extras) = result(start("""{"success":true,"type":"COLLECT"}""").get())
        assertEquals(Activity.RESULT_OK, code)
        assertEquals("OK", extras!!.getString("key_txn_result"))
        // Exactly these two tracker lines must appear, in this order. A resultCode of -1 is
        // RESULT_OK.
        assertEquals(
            listOf("B2B_PG_HANDLE_COLLECT {}", "B2B_PG_MERCHANT_RESULT_SENT {resultCode=-1, intentExtras=Bundle[{key_txn_result=OK}]}"),
            ShadowLog.getLogsForTag("EventTracker").map { it.msg }
        )
    }

    @Test
    fun cardDetailsAreValidatedUnlessExternallyValidated() {
        fun card(number: String, year: Int) = Bundle().apply {
            putString("payment_type", "CARD")
            putString("card_number", number)
            putInt("card_expiry_month", 12)
            putInt("card_expiry_year", year)
        }
        val collect = """{"success":true,"type":"COLLECT"}"""
        // Next year, so a December expiry is never in the past.
        val later = java.time.Year.now().value + 1

        // 4111 1111 1111 1111 gives the Luhn sum 30 and is not expired.
        assertEquals(Activity.RESULT_OK, result(start(collect, card("4111 1111 1111 1111", later)).get()).first)
        val invalid = Activity.RESULT_CANCELED to "ERROR_INVALID_CARD_DETAILS"
        // Changing the last digit makes the sum 31, so the Luhn check fails.
        assertEquals(invalid, errorOf(start(collect, card("4111 1111 1111 1112", later)).get()))
        // A Luhn-valid card that has expired.
        assertEquals(invalid, errorOf(start(collect, card("4111 1111 1111 1111", 2020)).get()))

        // With external validation set, even the invalid, expired card goes through.
        DataFactory.set("isExternalCardValidation", true)
        try {
            assertEquals(Activity.RESULT_OK, result(start(collect, card("4111 1111 1111 1112", 2020)).get()).first)
        } finally {
            // Cleared in finally because DataFactory's values are static and would carry into
            // later tests run in the same process.
            DataFactory.set("isExternalCardValidation", null)
        }
    }
}
