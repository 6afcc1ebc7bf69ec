/*
 * Holds one ResendEntry per configured key with its default, updates entries from incoming events,
 * and yields their non-null events for replay.
 */
package com.lordera.telemetry

class ResendHolder(keyToDefault: Map<String, Any?>) {
    @JvmField
    val keyToRef = HashMap<String, ResendEntry>()

    init {
        for ((key, default) in keyToDefault) {
            keyToRef[key] = ResendEntry(key, default)
        }
    }

    fun resetAll() {
        for (e in keyToRef.values) {
            e.reset()
        }
    }

    fun applyEvent(it: EventData) {
        // Resent events are skipped so that replayed values never feed back into entries. Keys not
        // configured are ignored.
        if (it.eventSource == EventSource.RESEND) return
        for (dataItem in it.dataMap) {
            keyToRef[dataItem.key]?.update(dataItem.value)
        }
    }

    fun events(): Sequence<EventData> = keyToRef.values.asSequence().map { e ->
        e.event()
    }.filterNotNull()
}
