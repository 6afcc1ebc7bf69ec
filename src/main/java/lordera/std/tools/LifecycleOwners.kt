/*
 * Registers an observer on a LifecycleOwner and returns it, so creating and registering fit in one
 * expression.
 */
package lordera.std.tools

import androidx.lifecycle.LifecycleObserver
import androidx.lifecycle.LifecycleOwner

/**
 * Adds [observer] to this owner's lifecycle and returns it.
 */
fun <T : LifecycleObserver> LifecycleOwner.add(observer: T): T {
    // The observer is told the owner's current state as it is added.
    lifecycle.addObserver(observer)
    return observer
}
