package com.lordera.event

import dji.common.error.DJIError
import dji.common.util.CommonCallbacks
import io.reactivex.rxjava3.core.Completable
import io.reactivex.rxjava3.core.CompletableEmitter

/* Convert a lambda block taking a DJI completion callback into a Completable.
 * A non-null error fails the Completable with the message given by onError.
 */

fun <T> T.toCompletableWithArg(
    block: (T, CommonCallbacks.CompletionCallback<DJIError>) -> Unit,
    onError: (DJIError) -> String
): Completable {
    // block runs again on each subscription, so every subscriber starts its own DJI call.
    return Completable.create { emitter: CompletableEmitter ->
        block(this, CommonCallbacks.CompletionCallback<DJIError> { e: DJIError? ->
            if (e != null) {
                // Subscribers get only the text from onError, not the DJIError itself.
                emitter.onError(Exception(onError(e)))
            } else {
                emitter.onComplete()
            }
        })
    }
}

fun toCompletable(
    executableAction: (CommonCallbacks.CompletionCallback<DJIError>) -> Unit,
    errorMessage: (DJIError) -> String
): Completable {
    return Completable.create { emitter: CompletableEmitter ->
        executableAction(CommonCallbacks.CompletionCallback<DJIError> { e: DJIError? ->
            if (e != null) {
                // Subscribers get only the text from errorMessage, not the DJIError itself.
                emitter.onError(Exception(errorMessage(e)))
            } else {
                emitter.onComplete()
            }
        })
    }
}
