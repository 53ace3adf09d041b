package utils

/**
 * Small helpers of the core.
 */
object CoreUtils {

    /**
     * The current time in epoch ms.
     */
    fun currentTime(): Long = System.currentTimeMillis()
}
