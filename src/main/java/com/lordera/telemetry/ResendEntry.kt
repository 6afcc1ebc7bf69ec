package com.lordera.telemetry

/**
 * The last value of one key, or its default after a reset.
 */
class ResendEntry(val key: String, private val default: Any?) {
    private var value: Any? = default

    fun reset() {
        value = default
    }

    fun update(newValue: Any) {
        value = newValue
    }

    /**
     * The value as a resent event, or null while there is none.
     */
    fun event(): EventData? = value?.let { EventData(key, it, EventSource.RESEND) }
}
