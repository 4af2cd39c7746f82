/*
 * Stands in for the app runtime's description of a component on its page.
 */
package io.dcloud.feature.uniapp.ui.action

open class AbsComponentData<T>
