/*
 * Writes debug lines to Logcat under the given tag.
 */
package utils

import android.util.Log

object AppLogger {
    fun d(tag: String, message: String) {
        Log.d(tag, message)
    }
}
