/*
 * A process-wide registry keyed by class that lazily makes one instance per type.
 */
package core

/** Hands out one instance of each service, made on first ask. */
class ServiceLocator private constructor() {

    private val services = HashMap<Class<*>, Any>()

    /**
     * Synchronized, so concurrent first asks share one instance. The type needs a no-argument
     * constructor, or newInstance throws.
     */
    @Synchronized
    fun <T : Any> get(type: Class<T>): T =
        type.cast(services.getOrPut(type) { type.getDeclaredConstructor().newInstance() })

    companion object {
        private val INSTANCE = ServiceLocator()

        fun instance() = INSTANCE
    }
}
