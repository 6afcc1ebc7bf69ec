/*
 * A zero-argument function that returns Unit and has no side effects.
 */
package com.lordera.telemetry

internal object DoNothing: Function0<Unit> {

    override fun invoke() {
        // Does nothing
    }
}
