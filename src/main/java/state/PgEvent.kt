/*
 * Events the viewmodel posts to the screen: either a parsed server answer wrapped in PgResponse,
 * or a PgFinish that ends the payment with its transaction id, cancel flag and result extras.
 */
package state

import android.os.Bundle

sealed class PgEvent

data class PgResponse(val b2bResponse: B2bResponse) : PgEvent()

data class PgFinish(val transactionId: String?, val isCancelled: Boolean?, val resultBundle: Bundle?) : PgEvent()

/** What the merchant server's B2B payment response asks for. */
sealed class B2bResponse

data class PgLaunch(val intentUri: String, val targetPackageName: String?) : B2bResponse()

data class PgWebView(val url: String, val payPageContext: String?) : B2bResponse()

data class PgApiError(val message: String?) : B2bResponse()

data class PgParseError(val message: String?) : B2bResponse()

data object PgCollect : B2bResponse()
