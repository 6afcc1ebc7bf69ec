/*
 * Ties coroutine work to an Android lifecycle. ON_CREATE builds a supervisor scope on the IO
 * dispatcher and hands it to the subclass. ON_DESTROY cancels that scope, waits for it, then calls
 * onDestroyed. The other events are only logged.
 */
package lordera.std.tools

import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleObserver
import androidx.lifecycle.OnLifecycleEvent
import kotlin.coroutines.AbstractCoroutineContextElement
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancelAndJoin
import kotlinx.coroutines.runBlocking
import mu.KLogger

abstract class LifecycleSupervisor(
    private val logger: KLogger,
): LifecycleObserver {

    /**
     * start sets this and stop clears it, so it is null outside the create-to-destroy window.
     */
    private var job: Job? = null
    /**
     * It is registered under the standard handler key, so uncaught child failures reach this
     * handler.
     */
    private val exceptionHandler = ExceptionHandler(CoroutineExceptionHandler, this)


    @OnLifecycleEvent(Lifecycle.Event.ON_CREATE)
    fun start() {
        logger.info("Event.ON_CREATE")
        // With a SupervisorJob, one failed child does not cancel its siblings.
        val job = SupervisorJob()
        this.job = job
        this.onCreateScope(CoroutineScope(job + Dispatchers.IO + exceptionHandler))
    }


    @OnLifecycleEvent(Lifecycle.Event.ON_START)
    fun eventStart() {
        logger.info("Event.ON_START")
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_RESUME)
    fun eventResume() {
        logger.info("Event.ON_RESUME")
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_PAUSE)
    fun eventPause() {
        logger.info("Event.ON_PAUSE")
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_STOP)
    fun eventStop() {
        logger.info("Event.ON_STOP")
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_DESTROY)
    fun stop() {
        logger.info("Event.ON_DESTROY")
        // Blocks the lifecycle callback's thread until every child has finished cancelling.
        runBlocking {
            job?.cancelAndJoin()
        }
        // onDestroyed runs only after the children have stopped; anything it throws is logged, not
        // propagated.
        runSafely { onDestroyed() }

        job = null
    }


    abstract fun onCreateScope(scope: CoroutineScope)
    abstract fun onDestroyed()


    private class ExceptionHandler(key: CoroutineExceptionHandler.Key, private val supervisor: LifecycleSupervisor): AbstractCoroutineContextElement(key),
        CoroutineExceptionHandler {

        override fun handleException(context: CoroutineContext, exception: Throwable) {
            // The supervisor's logger records the failure, and the same exception is then
            // rethrown.
            supervisor.logger.error("Error: ", exception)
            throw exception
        }
    }
}
