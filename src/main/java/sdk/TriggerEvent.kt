package sdk

/**
 * The event that triggered a campaign, with its attributes and epoch-ms time.
 */
data class TriggerEvent(val name: String, val attributes: Map<String, Any>, val time: Long)
