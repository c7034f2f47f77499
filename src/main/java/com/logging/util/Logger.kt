package logging.util

import timber.log.Timber

object Logger {
    fun debug(message: String) {
        Timber.d(message)
    }
}
