/*
 * A thin wrapper that sends info, debug and error messages to Android's Log under the given tag.
 */
package logging

import android.util.Log

object Logger {

    fun info(tag: String, message: String) {
        Log.i(tag, message)
    }

    fun debug(tag: String, message: String) {
        Log.d(tag, message)
    }

    fun error(tag: String, message: String) {
        Log.e(tag, message)
    }
}
