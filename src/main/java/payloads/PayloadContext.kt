package payloads

/**
 * What a payload is personalised with: the trigger event's attributes and times.
 *
 * @property eventTime the event's time as local time
 * @property currentTime epoch ms when the payload is built
 */
data class PayloadContext(val attributes: Map<String, Any>, val eventTime: String, val currentTime: Long)
