package extensions

import android.view.View

object ViewUtils {
    fun gone(view: View) {
        view.visibility = View.GONE
    }

    fun visible(view: View) {
        view.visibility = View.VISIBLE
    }

    /** An Int flag is set when it is 1. */
    fun isFlagSet(flag: Int?): Boolean = flag == 1

    fun isTrue(value: Boolean?): Boolean = value == true
}
