/*
 * Runs one payment-gateway session. It builds a view model from the launch extras and starts it
 * with a stored response; for card payments it first validates card details. It then reacts to the
 * PgEvent values the model posts. A PgResponse either opens a target app through an intent, shows
 * a web page in a fragment, or ends with an error code. A PgFinish turns the final transaction
 * outcome into the activity result. The launch flag and the response string are saved across
 * recreation, and results are returned through finishWithResult, which records a tracking event
 * before finishing.
 */
package com.valdano.intent.sdk.ui.b2bPg

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.View
import android.widget.ProgressBar
import androidx.activity.result.ActivityResult
import androidx.activity.result.contract.ActivityResultContracts.StartActivityForResult
import androidx.fragment.app.FragmentContainerView
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.lifecycleScope
import base.BaseActivity
import core.DataFactory
import core.EventTracker
import core.ServiceLocator
import java.net.URL
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import logging.Logger
import model.UpiResponse
import payment.PaymentType
import resources.R
import state.PgApiError
import state.PgCollect
import state.PgEvent
import state.PgFinish
import state.PgLaunch
import state.PgParseError
import state.PgResponse
import state.PgWebView
import viewmodel.B2bPgBaseViewModel
import viewmodel.B2bPgViewModelFactory
import viewmodel.B2bPgViewModelV2
import webview.PgWebViewFragment

internal class B2bPgActivity : BaseActivity() {

    /**
     * Set only after the target app has been started, and restored from saved state in onCreate.
     */
    private var deeplinkLaunched: Boolean = false

    private lateinit var viewModel: B2bPgBaseViewModel

    /**
     * Registered as a property initializer, because the Activity Result API requires registration
     * before the activity reaches STARTED.
     */
    val intentLauncher =
        registerForActivityResult(StartActivityForResult()) { result: ActivityResult ->
            //method is called when TPAhandles returns data
            handleUpiResult(result)
        }

    /**
     * Turns the target app's returned intent into a response string and posts it as PgFinish. The
     * actual exit then happens in handleApiEvent, as it does for every other event.
     */
    private fun handleUpiResult(result: ActivityResult) {
        val resultCode = result.resultCode
        val intentData: Intent? = result.data

        // RESULT_CANCELED counts as a user cancellation whatever the intent data holds. This flag
        // later decides between RESULT_CANCELED and RESULT_OK.
        val isUserCancelled = resultCode == RESULT_CANCELED

        var response = UpiResponse.from(intentData)?.toString()

        // A fallback message is looked up under the key FAILED only when the user cancelled and no
        // response could be parsed. If that lookup yields null too, the response stays null.
        if (isUserCancelled && response == null) {
            response = viewModel.pgRepository.find("FAILED")?.message
        }

        val eventAttributes = mapOf(
            "response" to response,
            "isUserCancelled" to isUserCancelled,
            "targetPackageName" to viewModel.targetPackageName
        )
        // Tracking is best effort: any exception from the locator or the tracker is logged and
        // swallowed, so the result is still delivered.
        try {
            val tracker: EventTracker = ServiceLocator.instance().get(EventTracker::class.java)
            val event = tracker.newEvent("B2B_PG_UPI_APP_RETURNED_RESULT")
            eventAttributes.forEach { (key, value) ->
                event.put(key, value)
            }
            tracker.send(event)
        } catch (exp: Exception) {
            Logger.error("EventDebug", "error in send event")
        }
        // Re-enters handleApiEvent through the apiEvents observer registered in onCreate, which
        // turns this PgFinish into the activity result.
        viewModel.apiEvents.value = PgFinish(response, isUserCancelled, null)
    }

    /**
     * A null from the progress observable leaves the bar as it is. True shows it, and false
     * removes it from layout with GONE.
     */
    private fun showProgress(visible: Boolean?) {
        visible?.let {
            findViewById<View>(R.id.progressBar).visibility = if (it) View.VISIBLE else View.GONE
        }
    }

    /**
     * Dispatches one view model event. showLoaderOnLaunch comes from the launch intent with a
     * default of true, and it is forwarded only to the target app in the PgLaunch case.
     */
    private fun handleApiEvent(showLoaderOnLaunch: Boolean, event: PgEvent) {
        when (event) {
            is PgResponse -> {
                val b2bResponse = event.b2bResponse
                Logger.info("PgActivity", "handling api response: $b2bResponse")
                when (b2bResponse) {
                    is PgLaunch -> {
                        // setPackage pins the intent to targetPackageName so only that app handles
                        // the URI. resolveActivity then confirms the app can take it before
                        // launching.
                        val uri = Uri.parse(b2bResponse.intentUri)
                        val targetPackageName = b2bResponse.targetPackageName

                        if (targetPackageName.isNullOrBlank()) {
                            B2bPgBaseViewModel.reportFailure(uri?.toString(), targetPackageName, "TARGET_APP_PACKAGE_NAME_NULL")
                            Logger.info("PgActivity", "Target app package name is null")
                            val returnIntent = Intent()
                            returnIntent.putExtra("key_error_code", "ERROR_TARGET_APP_PACKAGE_NAME_IS_NULL")
                            finishWithResult(RESULT_CANCELED, returnIntent)
                        } else if (this.deeplinkLaunched) {
                            Logger.info("PgActivity", "app intent was already launched")
                            return
                        }
                        val intent = Intent(Intent.ACTION_VIEW, uri)
                        intent.setPackage(targetPackageName)
                        intent.putExtra("show_loader_on_launch", showLoaderOnLaunch)
                        // Nothing is launched once finishing has begun, since the result would
                        // come back to an activity that is going away.
                        if (!this.isFinishing) {
                            if (intent.resolveActivity(packageManager) != null) {
                                val eventAttributes = mapOf(
                                    "intentUri" to uri?.toString(),
                                    "targetPackageName" to targetPackageName,
                                    "merchantAppId" to (DataFactory.context?.packageName ?: "")
                                )
                                try {
                                    val tracker: EventTracker = ServiceLocator.instance().get(EventTracker::class.java)
                                    val event = tracker.newEvent("B2B_PG_OPEN_APP_FOR_INTENT_SUCCESS")
                                    eventAttributes.forEach { (key, value) ->
                                        event.put(key, value)
                                    }
                                    tracker.send(event)
                                } catch (exp: Exception) {
                                    Logger.error("EventDebug", "error in send event")
                                }
                                Logger.info("PgActivity", "starting app $targetPackageName")
                                intentLauncher.launch(intent)
                                // The flag is set only after a launch, so a failed resolve leaves
                                // it false.
                                deeplinkLaunched = true
                            } else {
                                Logger.info("PgActivity", "$targetPackageName cannot resolve intent")
                                B2bPgBaseViewModel.reportFailure(uri?.toString(), targetPackageName, "INTENT_RESOLVE_ACTIVITY_NULL")
                                val returnIntent = Intent()
                                returnIntent.putExtra("key_error_code", "ERROR_APP_NOT_FOUND_WITH_GIVEN_PACKAGE_NAME")
                                finishWithResult(RESULT_CANCELED, returnIntent)
                            }
                        } else {
                            Logger.info("PgActivity", "activity is finishing, cannot launch intent")
                        }
                    }

                    is PgWebView -> {
                        val url = b2bResponse.url
                        val payPageContext = b2bResponse.payPageContext
                        val eventAttributes = mapOf(
                            "url" to url,
                            "merchantAppId" to (DataFactory.context?.packageName ?: "")
                        )
                        try {
                            val tracker: EventTracker = ServiceLocator.instance().get(EventTracker::class.java)
                            val event = tracker.newEvent("B2B_PG_WEBVIEW_OPENING_STARTED")
                            eventAttributes.forEach { (key, value) ->
                                event.put(key, value)
                            }
                            tracker.send(event)
                        } catch (exp: Exception) {
                            Logger.error("EventDebug", "error in send event")
                        }
                        // The page opens only for a non-blank URL that passes isPhonePeUrl. Any
                        // other URL ends the activity, with the URL returned as key_error_result.
                        if (url.isNotBlank() && isPhonePeUrl(url)) {
                            Logger.info("PgActivity", "opening in wv")
                            findViewById<ProgressBar>(R.id.progressBar).visibility = View.GONE
                            // payPageContext is placed in the shared DataFactory store rather than
                            // in the fragment arguments. The fragment receives only the URL and
                            // the dataFactory() parcel.
                            DataFactory.set("payPageContext", payPageContext)
                            // replace swaps whatever fragment sits in the core container, so a
                            // second PgWebView event replaces the page instead of stacking a new
                            // one.
                            supportFragmentManager.beginTransaction()
                                .replace(
                                    findViewById<FragmentContainerView>(R.id.fragment_container_core_view).id,
                                    PgWebViewFragment().apply {
                                        arguments = Bundle().apply {
                                            putString("URL", url)
                                            putParcelable("data_factory", dataFactory())
                                        }
                                    }
                                )
                                .commit()
                        } else {
                            val returnIntent = Intent()
                            returnIntent.putExtra("key_error_code", "ERROR_UNSUPPORTED_WEB_VIEW_URL_ERROR")
                            returnIntent.putExtra("key_error_result", url)
                            finishWithResult(RESULT_CANCELED, returnIntent)
                        }
                    }

                    is PgApiError -> {
                        val errorMessage = b2bResponse.message
                        val returnIntent = Intent()
                        returnIntent.putExtra("key_error_code", "ERROR_B2B_API_RETURNED_ERROR")
                        // key_error_result is added only for a non-null message, so callers must
                        // cope with it being absent.
                        errorMessage?.let { returnIntent.putExtra("key_error_result", errorMessage) }
                        finishWithResult(RESULT_CANCELED, returnIntent)
                    }

                    is PgParseError -> {
                        val errorMessage = b2bResponse.message
                        val returnIntent = Intent()
                        returnIntent.putExtra("key_error_code", "ERROR_SDK_NOT_ABLE_TO_PARSE_B2B_RESPONSE")
                        errorMessage?.let { returnIntent.putExtra("key_error_result", errorMessage) }
                        finishWithResult(RESULT_CANCELED, returnIntent)
                    }

                    // PgCollect needs no app or page. It is tracked and then immediately finished
                    // as a non-cancelled result with the text OK.
                    PgCollect -> {
                        try {
                            val tracker: EventTracker = ServiceLocator.instance().get(EventTracker::class.java)
                            val event = tracker.newEvent("B2B_PG_HANDLE_COLLECT")
                            tracker.send(event)
                        } catch (exp: Exception) {
                            Logger.error("EventDebug", "error in send event")
                        }
                        viewModel.apiEvents.value = PgFinish("OK", false, null)
                    }
                }
            }

            is PgFinish -> {
                // The resultBundle extras are added after key_txn_result, so a bundle that carries
                // the same key overwrites it.
                val transactionId = event.transactionId
                val userCancelled = event.isCancelled
                val resultBundle = event.resultBundle
                val returnIntent = Intent()
                returnIntent.putExtra("key_txn_result", transactionId)
                if (resultBundle != null) {
                    returnIntent.putExtras(resultBundle)
                }
                Logger.info("PgActivity", "exiting, was cancelled = $userCancelled, key_txn_result = $transactionId")
                // Any value other than true yields RESULT_OK.
                if (userCancelled == true) {
                    finishWithResult(RESULT_CANCELED, returnIntent)
                } else {
                    finishWithResult(RESULT_OK, returnIntent)
                }
            }
        }
    }

    private fun isPhonePeUrl(url: String?): Boolean {
        val isValid = !url.isNullOrEmpty() && url.lowercase(Locale.ROOT).startsWith("https://") &&
                URL(url).host.endsWith(".valdano.com") &&
                !url.lowercase(Locale.ROOT).contains("javascript")
        Logger.debug("PgActivity", "$url url validity result : $isValid")
        return isValid
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The lateinit check keeps a model that is already assigned. ViewModelProvider hands back
        // the same B2bPgViewModelV2 across configuration changes, so its state survives
        // recreation.
        if (!this::viewModel.isInitialized) {
            viewModel = ViewModelProvider(
                this,
                B2bPgViewModelFactory(dataFactory(), intent.extras)
            ).get(B2bPgViewModelV2::class.java)
        }
        // The response starts as the launch extra and is replaced by the saved copy on recreation.
        // getString falls back to the extra when no copy was saved.
        var response = intent.getStringExtra("B2B_PG_Response")

        if (savedInstanceState != null) {
            deeplinkLaunched =
                savedInstanceState.getBoolean("deeplink_launched", false)
            response = savedInstanceState.getString("B2B_PG_Response", response)
        }
        val showLoaderOnLaunch =
            intent.getBooleanExtra("show_loader_on_launch", true)
        // Card payments run validateCardDetails on the IO dispatcher instead of viewModel.start,
        // unless DataFactory already holds isExternalCardValidation. The cast relies on the
        // provider having built the B2bPgViewModelV2 requested above.
        if ((viewModel as B2bPgViewModelV2).info.paymentType == PaymentType.CARD.name
            && DataFactory.get("isExternalCardValidation") == null
        ) {
            Logger.info("PgActivity", "New card details validation required")
            try {
                val tracker: EventTracker = ServiceLocator.instance().get(EventTracker::class.java)
                val event = tracker.newEvent("VALIDATE_CARD_DETAILS_INTERNAL_CALL")
                tracker.send(event)
            } catch (exp: Exception) {
                Logger.error("EventDebug", "error in send event")
            }
            lifecycleScope.launch(Dispatchers.IO) {
                validateCardDetails(this@B2bPgActivity, showLoaderOnLaunch, response)
            }
        } else {
            viewModel.start(response, showLoaderOnLaunch)
        }

        // Both observers are bound to this activity's lifecycle, so events and progress changes
        // stop reaching it once it is destroyed.
        viewModel.apiEvents.observe(this) {
            handleApiEvent(
                showLoaderOnLaunch,
                it
            )
        }
        viewModel.progressVisible.observe(this, this::showProgress)
    }

    /**
     * Stores the launch flag and the model's current response under the keys that onCreate reads
     * back. The response is stored only when it is non-blank.
     */
    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.putBoolean("deeplink_launched", deeplinkLaunched)
        val b2bData = viewModel.response
        if (!b2bData.isNullOrBlank()) {
            outState.putString("B2B_PG_Response", b2bData)
        }
    }

    /**
     * Tracks the result code together with the intent extras as text, then sets the result and
     * finishes. A tracking failure is swallowed, so the caller always gets the result.
     */
    private fun finishWithResult(resultCode: Int, intent: Intent) {
        val bundle = intent.extras
        val eventAttributes = mapOf(
            "resultCode" to resultCode.toString(),
            "intentExtras" to (bundle?.toString() ?: "")
        )
        try {
            val tracker: EventTracker = ServiceLocator.instance().get(EventTracker::class.java)
            val event = tracker.newEvent("B2B_PG_MERCHANT_RESULT_SENT")
            eventAttributes.forEach { (key, value) ->
                event.put(key, value)
            }
            tracker.send(event)
        } catch (exp: Exception) {
            Logger.error("EventDebug", "error in send event")
        }
        setResult(resultCode, intent)
        finish()
    }
}
