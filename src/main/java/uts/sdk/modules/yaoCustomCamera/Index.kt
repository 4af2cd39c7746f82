/*
 * Holds the app context, read once from UTSAndroid and cast to Context, and builds SurfaceViews
 * that fill their parent, whose holders a CameraSurfaceCallback can serve.
 */
package uts.sdk.modules.yaoCustomCamera

import android.content.Context
import android.view.SurfaceView
import android.view.ViewGroup

import io.dcloud.uts.UTSAndroid

private val context: Context = UTSAndroid.getAppContext() as Context

fun createCameraSurfaceView(context : Context): SurfaceView{
    val surface = SurfaceView(context)
    surface.layoutParams = ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
    return surface
}

fun getContext() : Context {
    return context
}

fun createCameraSurfaceViewByJs(context : Context): SurfaceView{
	return createCameraSurfaceView(context)
}
