/*
 * Wraps the "response" string that a UPI app returns.
 */
package model

import android.content.Intent

/** The answer a UPI app gives in its result intent's "response" extra, kept as sent. */
class UpiResponse private constructor(private val response: String) {

    override fun toString() = response

    companion object {
        /**
         * A null intent or a missing "response" extra gives null, not an empty response.
         */
        fun from(intent: Intent?): UpiResponse? = intent?.getStringExtra("response")?.let(::UpiResponse)
    }
}
