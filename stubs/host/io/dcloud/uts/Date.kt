/*
 * Stands in for the app runtime's script Date and Number formatting.
 */
package io.dcloud.uts

open class Date {
    companion object {
        /** Milliseconds since the epoch. */
        fun now(): Number = System.currentTimeMillis()
    }
}

/** The number's whole part written in the given radix; java.lang.Long keeps it from calling itself. */
fun Number.toString(radix: Number): String = java.lang.Long.toString(this.toLong(), radix.toInt())
