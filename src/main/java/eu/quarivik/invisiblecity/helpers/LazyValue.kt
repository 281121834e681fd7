package eu.quarivik.invisiblecity.helpers

/**
 * Equivalent to Lazy interface: the instance is created once, on first access, in a thread-safe way.
 * @param T Instance type to be lazily initialised.
 * @param creator () -> T - Initialisation function.
 * Once initialised, the instance can be retrieved by calling getValue()
 */
open class LazyValue<out T : Any>(creator: () -> T) {

    private var creator: (() -> T)? = creator

    /**
     * Volatile so that a thread taking the unlocked fast path sees a fully built instance.
     */
    @Volatile
    private var instance: T? = null

    val value: T
        get() {
            val cached = instance

            // if the value is already created, just return it.
            if (cached != null) {
                return cached
            }

            // If one thread is builing the instance, others must wait
            synchronized(this) {

                // now the value can be checked again
                val current = instance
                if (current != null) {
                    return current
                }

                // ensure creator is set
                val creatorFn = creator
                if (creatorFn != null) {
                    // If creator throws, instance stays null and the next access runs creator
                    // again.
                    val created = creatorFn.invoke()
                    instance = created
                    return created
                } else {
                    // this should never accour
                    throw KotlinNullPointerException()
                }
            }
        }
}
