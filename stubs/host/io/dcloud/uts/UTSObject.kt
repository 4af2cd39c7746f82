/*
 * Stands in for the app runtime's script object literal: the object an event carries.
 */
package io.dcloud.uts

fun _uO(vararg pairs: Pair<String, Any?>): Map<String, Any?> = linkedMapOf(*pairs)
