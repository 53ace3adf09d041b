/*
 * Defines an SDK instance keyed by appId, with a logger that writes to the platform log.
 */
package sdk

import android.util.Log

/**
 * One instance of the SDK, identified by its [appId].
 */
class SdkInstance(val appId: String) {

    /**
     * The logger of this instance.
     */
    val logger = Logger()
}

/**
 * Writes the SDK's log lines under one tag.
 */
class Logger {

    private val tag = "InAppSdk"

    /**
     * Logs [message]: level 1 as an error with [tr], any other level as information.
     */
    fun log(logLevel: Int = 3, tr: Throwable? = null, message: () -> String) {
        // The message lambda is evaluated only here, once per call.
        if (logLevel == 1) Log.e(tag, message(), tr) else Log.i(tag, message())
    }
}
