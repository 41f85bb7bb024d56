// Small replacement for the androidx data-binding runtime, which Maven Central does not serve:
// the base of a layout's binding, holding its root view and the lifecycle owner set on it.
package androidx.databinding

import android.view.View
import androidx.lifecycle.LifecycleOwner

abstract class ViewDataBinding(val root: View) {
    var lifecycleOwner: LifecycleOwner? = null
}
