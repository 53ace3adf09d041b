/*
 * Classifies the app as foreground or background from the process list the activity manager
 * reports.
 */
package utils

import android.app.ActivityManager
import android.content.Context
import android.os.Process

/**
 * Whether the app is in front of the user.
 */
enum class AppState {
    FOREGROUND,
    BACKGROUND
}

/**
 * Reads the app's state from the system.
 */
object ContextUtils {

    /**
     * [AppState.FOREGROUND] when this process is a foreground one, else [AppState.BACKGROUND].
     */
    fun getAppState(context: Context): AppState {
        val activityManager = context.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
        // runningAppProcesses may be null or may not list this process; both give BACKGROUND, as
        // does any importance other than IMPORTANCE_FOREGROUND.
        val process = activityManager.runningAppProcesses?.firstOrNull { it.pid == Process.myPid() }
        return if (process?.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND) {
            AppState.FOREGROUND
        } else {
            AppState.BACKGROUND
        }
    }
}
