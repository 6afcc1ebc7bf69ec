package com.lordera.telemetry

// Merges incoming events and forwards the merged map at most every 1000 ms.
internal suspend fun collectSlowEvents() {
    // Without a new event, merged values wait here; nothing is sent on time alone.
    var lastSentTimeMillis = System.currentTimeMillis()
    val slowEvents = HashMap<String, Any>()

    for (event in homeChannel) {
        slowEvents.putAll(event.dataMap)
        val currentTimeMillis = System.currentTimeMillis()
        if ((currentTimeMillis - lastSentTimeMillis) > 1000L) {
            // toMap copies, so clearing afterwards never empties the map already sent.
            stateChannel.send(EventData(slowEvents.toMap(), EventSource.SLOW))
            lastSentTimeMillis = currentTimeMillis
            slowEvents.clear()
        }
    }
}
