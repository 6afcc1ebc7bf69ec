package com.lordera.telemetry

// Merges incoming events and forwards the merged map at most every 100 ms.
internal suspend fun collectFastEvents() {
    // The timer starts at launch, so the first send needs an event arriving more than 100 ms
    // later.
    var lastSentTimeMillis = System.currentTimeMillis()
    val fastEvents = HashMap<String, Any>()

    for (event in altitudeChannel) {
        // A later event's value replaces an earlier one for the same key until the next send.
        fastEvents.putAll(event.dataMap)
        val currentTimeMillis = System.currentTimeMillis()
        if ((currentTimeMillis - lastSentTimeMillis) > 100L) {
            // Sends only on an event arriving after 100 ms. toMap copies, so the clear below
            // leaves the sent map intact.
            stateChannel.send(EventData(fastEvents.toMap(), EventSource.FAST))
            lastSentTimeMillis = currentTimeMillis
            fastEvents.clear()
        }
    }
}
