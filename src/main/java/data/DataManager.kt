package data

import android.content.Context

/**
 * The app's SharedPreferences: the signed-in user's id (written at sign-in) and whether the chat intro was shown.
 */
class DataManager(context: Context) {
    private val preferences = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)

    fun getUserId(): Int = preferences.getInt(PREF_KEY_USER_ID, -1)

    fun isChatIntroShown(): Boolean = preferences.getBoolean(PREF_KEY_CHAT_INTRO_SHOWN, false)

    fun setChatIntroShown(shown: Boolean) {
        preferences.edit().putBoolean(PREF_KEY_CHAT_INTRO_SHOWN, shown).apply()
    }

    companion object {
        const val PREFS_NAME = "app_prefs"
        const val PREF_KEY_USER_ID = "user_id"
        const val PREF_KEY_CHAT_INTRO_SHOWN = "chat_intro_shown"
    }
}
