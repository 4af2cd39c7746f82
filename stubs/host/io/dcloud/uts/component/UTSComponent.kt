/*
 * Stands in for the app runtime's native component base: the lifecycle the runtime calls, the prop
 * watchers, and events handed to the runtime through the component's UniSDKInstance.
 */
package io.dcloud.uts.component

import android.view.View

import io.dcloud.feature.uniapp.UniSDKInstance
import io.dcloud.feature.uniapp.ui.action.AbsComponentData
import io.dcloud.feature.uniapp.ui.component.AbsVContainer

abstract class UTSComponent<T : View>(
    val instance: UniSDKInstance,
    val parent: AbsVContainer<*>,
    val componentData: AbsComponentData<*>
) {
    private val watchers = HashMap<String, MutableList<(Any?) -> Unit>>()

    abstract fun NVLoad(): T

    open fun NVLoaded() {}

    open fun NVBeforeUnload() {}

    open fun `$init`() {}

    @Suppress("UNCHECKED_CAST")
    fun <V> `$watch`(name: String, callback: (V) -> Unit) {
        watchers.getOrPut(name) { ArrayList() }.add(callback as (Any?) -> Unit)
    }

    fun `$componentWatchDispatch`(name: String, value: Any?) {
        watchers[name]?.forEach { it(value) }
    }

    fun `$emit`(event: String, vararg args: Any?) {
        instance.fireEvent(event, args.toList())
    }
}
