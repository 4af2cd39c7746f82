/*
 * Stands in for the app runtime's script console: each call writes its level and arguments to the
 * Android log under the tag "console".
 */
package io.dcloud.uts

import android.util.Log

object console {
    fun error(vararg args: Any?) {
        Log.e("console", "error " + args.joinToString(" "))
    }

    fun warn(vararg args: Any?) {
        Log.w("console", "warn " + args.joinToString(" "))
    }
}
