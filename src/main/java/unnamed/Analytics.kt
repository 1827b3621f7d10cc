/*
 * Names analytics events and their properties as enums whose lowercased names are the strings
 * sent, and forwards each logged event to the sink by that name.
 */
package unnamed

enum class AnalyticsEvent {
    MAIN_SCREEN_SHOWED, PAYWALL_CLOSED, NOTIFICATION_PERMISSION_GRANTED, PAYWALL_SHOWED, PURCHASED, TRIAL_START;

    /**
     * For example, PAYWALL_SHOWED is sent as paywall_showed.
     */
    val eventName get() = name.lowercase()
}

enum class EventProperty {
    PAYWALL_TYPE, PAYWALL_NAME, IS_FIRST_OPEN, PRODUCT_IDS, PRICES, SOURCE, PRODUCT_ID, PRICE, FROM, PRODUCT;

    val propertyName get() = name.lowercase()
}

class EventLoggerManager(private val sink: AnalyticsSink) {
    fun logEvent(event: AnalyticsEvent, properties: Map<String, Any?>?) = sink.logEvent(event.eventName, properties)
}
