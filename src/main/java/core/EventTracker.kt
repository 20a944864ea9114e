/*
 * Collects named events with attributes and logs each one under the tag EventTracker.
 */
package core

import logging.Logger

/** Tracking events: each one sent is written to the log with its attributes. */
class EventTracker {

    class Event(val name: String) {
        /**
         * Insertion order keeps the logged attributes in the order they were put.
         */
        val attributes = LinkedHashMap<String, Any?>()

        fun put(key: String, value: Any?) {
            attributes[key] = value
        }
    }

    fun newEvent(name: String) = Event(name)

    fun send(event: Event) {
        Logger.info("EventTracker", "${event.name} ${event.attributes}")
    }
}
