// Small replacement for the androidx data-binding runtime, which Maven Central does not serve:
// inflates a layout and returns its binding, as the mapper that the data-binding compiler generates would.
package androidx.databinding

import android.view.LayoutInflater
import android.view.ViewGroup
import co.hodor.fyhld.R
import databinding.ChatFragmentBinding

object DataBindingUtil {
    @Suppress("UNCHECKED_CAST")
    fun <T : ViewDataBinding> inflate(inflater: LayoutInflater, layoutId: Int, parent: ViewGroup?, attachToParent: Boolean): T {
        val root = inflater.inflate(layoutId, parent, false)
        if (attachToParent) parent?.addView(root)
        return when (layoutId) {
            R.layout.chat_fragment -> ChatFragmentBinding(root)
            else -> throw IllegalArgumentException("no binding for layout $layoutId")
        } as T
    }
}
