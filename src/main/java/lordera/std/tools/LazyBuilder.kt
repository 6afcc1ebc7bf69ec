/*
 * Wraps a builder in Kotlin's lazy, so reading builder creates it, and isCreated shows whether it
 * has been read yet.
 */
package lordera.std.tools

/**
 * Creates its builder on first use, so a caller can tell whether anything was set.
 */
class LazyBuilder<B>(init: () -> B) {
    /**
     * lazy uses its synchronized mode by default, so init runs at most once even when threads
     * race.
     */
    private val lazyBuilder = lazy(init)

    val builder: B
        get() = lazyBuilder.value

    /**
     * Becomes true on the first read of builder and stays true.
     */
    fun isCreated(): Boolean = lazyBuilder.isInitialized()
}
