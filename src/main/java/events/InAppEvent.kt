package events

/**
 * An event the in-app module tracks.
 */
data class InAppEvent(val name: String, val eventAttributes: Map<String, Any>)
