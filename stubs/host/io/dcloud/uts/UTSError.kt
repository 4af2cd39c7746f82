/*
 * Stands in for the app runtime's script error type.
 */
package io.dcloud.uts

open class UTSError(message: String) : Throwable(message)
