package utils

import android.content.Context
import android.os.SystemClock

object DelayUtils {
    /** Pauses the calling thread for the given milliseconds. */
    fun delay(context: Context, millis: Long) {
        SystemClock.sleep(millis)
    }
}
