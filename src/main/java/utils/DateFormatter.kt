/*
 * Formats epoch millis in the device's locale; TIME_FORMAT gives 12-hour time with AM/PM.
 */
package utils

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

object DateFormatter {
    const val TIME_FORMAT = "hh:mm a"

    fun formatTime(millis: Long, format: String): String =
        SimpleDateFormat(format, Locale.getDefault()).format(Date(millis))
}
