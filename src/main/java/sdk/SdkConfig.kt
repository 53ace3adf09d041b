package sdk

/**
 * The in-app settings of an instance.
 */
class SdkConfig {

    /**
     * The least ms between two shown in-apps.
     */
    var globalDelay: Long = 0

    /**
     * Epoch ms when the last in-app was shown.
     */
    var lastShownTime: Long = 0
}
