package app

import android.app.Application
import com.vanniktech.emoji.EmojiManager
import com.vanniktech.emoji.google.GoogleEmojiProvider

class LiveClassApplication : Application() {
    override fun onCreate() {
        super.onCreate()
        // The chat panel's EmojiPopup needs the provider installed before it is built.
        EmojiManager.install(GoogleEmojiProvider())
    }
}
