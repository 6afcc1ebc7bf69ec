/*
 * Subscribes at construction to mission state changes in the keyed store and forwards each
 * non-null MissionEvent payload to postMissionEvent. Payloads of other types are logged and
 * dropped. Disposing clears the subscription.
 */
package com.lordera.model.mission

import android.util.Log
import com.lordera.event.missionStateChangeKey
import com.lordera.mission.MissionEvent
import com.lordera.mission.postMissionEvent
import dji.ux.beta.core.communication.ObservableInMemoryKeyedStore
import io.reactivex.rxjava3.disposables.Disposable

/**
 * Adapts mission events from the keyed store to the mission event system.
 * Requires `MissionEvent`s.
 */
class MissionEventAdapter(
    store: ObservableInMemoryKeyedStore
) : Disposable {
    var subscription: Disposable? = null

    init {
        // Subscribing in init means events are forwarded as soon as the adapter is built.
        subscription = store.addObserver(missionStateChangeKey)
            .filter { it.currentValue.data != null }
            .subscribe {
                postEvent(
                    (it.currentValue.data as? MissionEvent) ?: run {
                        Log.e(logTag, "Unexpected mission event type: ${it.currentValue.data.javaClass.name}")
                        // Returns only from this emission's lambda, so later events are still
                        // forwarded.
                        return@subscribe
                    }
                )
            }
    }

    override fun dispose() {
        subscription?.dispose()
        subscription = null
    }

    /**
     * Reports disposed once dispose has set the subscription to null.
     */
    override fun isDisposed(): Boolean = subscription == null

    fun postEvent(missionEvent: MissionEvent) {
        postMissionEvent(missionEvent)
    }
}
