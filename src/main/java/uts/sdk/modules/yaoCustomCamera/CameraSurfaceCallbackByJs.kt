/*
 * Exposes each surface callback and camera method of CameraSurfaceCallback under a ByJs name that
 * forwards to it unchanged, so script code can drive the camera lifecycle directly.
 */
package uts.sdk.modules.yaoCustomCamera

import android.content.Context
import android.view.SurfaceHolder

@Suppress("DEPRECATION")
open class CameraSurfaceCallbackByJs(
    context : Context
) : CameraSurfaceCallback(context) {

    open fun surfaceCreatedByJs(holder: SurfaceHolder) {
        // Must come before the other calls, since only this opens the camera.
        surfaceCreated(holder)
    }

    open fun surfaceChangedByJs(holder: SurfaceHolder, format: Int, width: Int, height: Int) {
        surfaceChanged(holder, format, width, height)
    }

    open fun surfaceDestroyedByJs(holder: SurfaceHolder) {
        surfaceDestroyed(holder)
    }

    open fun releaseCameraByJs() {
        releaseCamera()
    }

    open fun toggleFlashlightByJs(enabled: Boolean): Boolean {
        return toggleFlashlight(enabled)
    }

    open fun takePhotoByJs() {
        takePhoto()
    }

}
