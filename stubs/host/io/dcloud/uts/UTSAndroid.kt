/*
 * Stands in for the app runtime's Android bridge: the app context is the running Application.
 */
package io.dcloud.uts

import android.app.ActivityThread
import android.content.Context

object UTSAndroid {
    fun getAppContext(): Context? = ActivityThread.currentApplication()
}
