/*
 * Converts dp to whole pixels with the system display density, truncating any fraction.
 */
package utils

import android.content.res.Resources
import android.util.TypedValue

object DimenUtils {
    fun dpToPx(dp: Float): Int =
        TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, Resources.getSystem().displayMetrics).toInt()
}
