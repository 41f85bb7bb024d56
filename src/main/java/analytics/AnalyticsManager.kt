package analytics

import android.content.Context
import android.util.Log

/**
 * Stand-in for the analytics service, which is not rebuilt here: it logs each event with its properties.
 */
object AnalyticsManager {
    fun trackEvent(name: String, properties: HashMap<String, Any>, context: Context) {
        Log.i("AnalyticsManager", "$name $properties")
    }
}
