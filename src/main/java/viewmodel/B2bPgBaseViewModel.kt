/*
 * Parses the merchant server's JSON into a B2bResponse and posts it to the screen through
 * apiEvents, with progressVisible driving the loader. start() keeps the raw response and any UPI
 * target package for later steps. Launch failures go out as tracker events, and PgRepository maps
 * a final status code to the message the merchant gets.
 */
package viewmodel

import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import core.EventTracker
import core.ServiceLocator
import org.json.JSONException
import org.json.JSONObject
import state.B2bResponse
import state.PgApiError
import state.PgCollect
import state.PgEvent
import state.PgLaunch
import state.PgParseError
import state.PgResponse
import state.PgWebView

open class B2bPgBaseViewModel : ViewModel() {

    val apiEvents = MutableLiveData<PgEvent>()

    val progressVisible = MutableLiveData<Boolean>()

    var response: String? = null

    var targetPackageName: String? = null

    val pgRepository = PgRepository()

    fun start(response: String?, showLoaderOnLaunch: Boolean) {
        this.response = response
        // This is set synchronously, so start must be called on the main thread.
        progressVisible.value = showLoaderOnLaunch
        val b2bResponse = parse(response)
        if (b2bResponse is PgLaunch) {
            targetPackageName = b2bResponse.targetPackageName
        }
        apiEvents.postValue(PgResponse(b2bResponse))
    }

    /** Reads the merchant server's JSON; what cannot be read becomes PgParseError. */
    private fun parse(response: String?): B2bResponse = try {
        val json = JSONObject(response ?: "")
        // A missing success, type or required field throws, so an INTENT response without
        // intentUri becomes PgParseError, as non-JSON or null input does.
        if (!json.getBoolean("success")) {
            // The null default leaves an absent message null instead of turning it into text.
            PgApiError(json.optString("message", null))
        } else when (val type = json.getString("type")) {
            "INTENT" -> PgLaunch(json.getString("intentUri"), json.optString("targetPackageName", null))
            "WEB_VIEW" -> PgWebView(json.getString("url"), json.optString("payPageContext", null))
            "COLLECT" -> PgCollect
            else -> PgParseError("Unknown response type $type")
        }
    } catch (e: JSONException) {
        PgParseError(e.message)
    }

    companion object {
        fun reportFailure(uri: String?, targetPackageName: String?, reason: String) {
            // One shared tracker comes from the ServiceLocator.
            val tracker = ServiceLocator.instance().get(EventTracker::class.java)
            val event = tracker.newEvent("B2B_PG_OPEN_APP_FOR_INTENT_FAILED")
            event.put("intentUri", uri)
            event.put("targetPackageName", targetPackageName)
            event.put("reason", reason)
            tracker.send(event)
        }
    }
}

/** The statuses a payment ends with; message is what the merchant gets for each. */
class PgRepository {

    class Status(val code: String, val message: String?)

    private val statuses = listOf(Status("FAILED", "Status=FAILURE"))

    /**
     * Gives null for any code but FAILED.
     */
    fun find(code: String) = statuses.find { it.code == code }
}
