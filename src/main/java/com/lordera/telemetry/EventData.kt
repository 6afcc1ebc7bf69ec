/*
 * Carries an event's key/value payload and its source; the one-pair constructor wraps them in an
 * immutable single-entry map.
 */
package com.lordera.telemetry

import java.util.Collections

data class EventData (val dataMap: Map<String, Any>, val eventSource: EventSource = EventSource.DEFAULT) {

        constructor(key: String, value: Any, source: EventSource = EventSource.DEFAULT) : this(
            Collections.singletonMap(key, value),
            source)
    }
