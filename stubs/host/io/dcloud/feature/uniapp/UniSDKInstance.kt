/*
 * Stands in for the app runtime's page instance: it keeps the events its components emit, in order.
 */
package io.dcloud.feature.uniapp

open class UniSDKInstance {
    val events = ArrayList<Pair<String, List<Any?>>>()

    open fun fireEvent(event: String, args: List<Any?>) {
        events.add(event to args)
    }
}
