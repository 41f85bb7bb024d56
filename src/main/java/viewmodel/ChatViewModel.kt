package viewmodel

import androidx.lifecycle.ViewModel

/**
 * The chat layout's bound view model.
 */
class ChatViewModel : ViewModel()
