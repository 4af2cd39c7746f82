/*
 * Does the runtime's part for the camera component and for the module's script calls, on the
 * camera stand-in, and prints what a page would see. Run it as the README says:
 *   mvn -q test -Dtest=CameraExample -Dframe=picture.jpg [-DcropX= -DcropY= -DcropWidth= -DcropHeight= -Dtorch=false]
 */
package uts.sdk.modules.yaoCustomCamera

import android.app.Activity
import android.graphics.BitmapFactory
import android.graphics.PixelFormat
import android.hardware.Camera
import android.view.SurfaceView
import com.taobao.weex.ui.component.WXComponentProp
import device.ShadowPictureCamera
import io.dcloud.feature.uniapp.UniSDKInstance
import io.dcloud.feature.uniapp.ui.action.AbsComponentData
import io.dcloud.feature.uniapp.ui.component.AbsVContainer
import java.io.File
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowCamera
import org.robolectric.shadows.ShadowLog

/**
 * Runs as a Robolectric test, so the Android classes, the camera shadow and the main looper are
 * available in a plain JVM run.
 */
@Suppress("DEPRECATION")
@RunWith(RobolectricTestRunner::class)
class CameraExample {
    private val crops = listOf("cropX", "cropY", "cropWidth", "cropHeight")
        .filter { System.getProperty(it) != null }.associateWith { System.getProperty(it).toDouble() }

    @Test
    fun run() {
        // Sends Android log output, including the console warnings and errors, to standard output
        // so it appears beside the printed lines.
        ShadowLog.stream = System.out
        // Stops at once with the usage hint when no picture is given.
        val frame = System.getProperty("frame") ?: error("give the picture the camera sees: -Dframe=picture.jpg")
        // Every picture taken in this run delivers these bytes as its JPEG.
        ShadowPictureCamera.picture = File(frame).readBytes()
        // Camera 0 reports an orientation of 90, the case in which pictures are turned and sizes
        // are reported with width and height swapped.
        ShadowCamera.addCameraInfo(0, Camera.CameraInfo().apply { orientation = 90 })
        // The camera is opened only to set up its parameters, then released so the component can
        // open it later.
        val setup = Camera.open(0)
        val params = shadowOf(setup.parameters)
        params.setSupportedFocusModes(Camera.Parameters.FOCUS_MODE_AUTO, Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO)
        // With -Dtorch=false, FLASH_MODE_OFF is the only flash mode listed, so the run shows the
        // toggle on a camera without a torch.
        if (System.getProperty("torch") == "false") params.setSupportedFlashModes(Camera.Parameters.FLASH_MODE_OFF)
        else params.setSupportedFlashModes(Camera.Parameters.FLASH_MODE_OFF, Camera.Parameters.FLASH_MODE_TORCH)
        setup.release()
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()

        println("== component page")
        val page = object : UniSDKInstance() {
            override fun fireEvent(event: String, args: List<Any?>) {
                // A photo-taken event carries the saved file's path first, and size appends that
                // JPEG's dimensions.
                println("event $event $args" + if (event == "photo-taken") size(args[0] as String) else "")
            }
        }
        val component = YaoCustomCameraComponent(page, AbsVContainer<Any>(), AbsComponentData<Any>())
        // $init runs before any prop is set, the same order the runtime uses.
        component.`$init`()
        for ((name, value) in crops) {
            // Calls the setter marked with this prop's name, as the runtime would. first throws if
            // no setter has that name, and the Double must fit the setter's parameter.
            component.javaClass.methods.first { it.getAnnotation(WXComponentProp::class.java)?.name == name }.invoke(component, value)
        }
        // The view is attached and laid out before NVLoaded, so it has a size when the surface
        // callbacks fire.
        val view = show(activity, component.NVLoad())
        component.NVLoaded()
        // The surface callbacks are fired here by hand, created before changed, with the view's
        // own size.
        val callbacks = shadowOf(view).fakeSurfaceHolder.callbacks.toList()
        callbacks.forEach { it.surfaceCreated(view.holder) }
        callbacks.forEach { it.surfaceChanged(view.holder, PixelFormat.RGBA_8888, view.width, view.height) }
        // Assumes the first callback is a CameraSurfaceCallback that has opened a camera; !!
        // throws otherwise.
        val camera = (callbacks[0] as CameraSurfaceCallback).camera!!
        // With a torch, two toggles show the flash mode going to torch and back to off.
        repeat(2) {
            component.toggleFlashlight()
            println("flash mode ${camera.parameters.flashMode}")
        }
        component.takePhoto()
        // Unload comes before the surface is destroyed, as when a page leaves.
        component.NVBeforeUnload()
        callbacks.forEach { it.surfaceDestroyed(view.holder) }

        println("== script API")
        val scriptView = show(activity, createCameraSurfaceViewByJs(getContext()))
        val script = CameraSurfaceCallbackByJs(getContext())
        // An absent crop prop becomes 0, and toInt drops the fraction, so 15.9 becomes 15.
        script.cropX = crops["cropX"]?.toInt() ?: 0
        script.cropY = crops["cropY"]?.toInt() ?: 0
        script.cropWidth = crops["cropWidth"]?.toInt() ?: 0
        script.cropHeight = crops["cropHeight"]?.toInt() ?: 0
        script.onPictureSize = { width, height -> println("picture size width=$width height=$height") }
        script.onPhotoTaken = { path -> println("photo $path" + size(path)) }
        // On the script side the caller drives the surface hooks itself, in the same
        // created-then-changed order.
        script.surfaceCreatedByJs(scriptView.holder)
        script.surfaceChangedByJs(scriptView.holder, PixelFormat.RGBA_8888, scriptView.width, scriptView.height)
        // Asks for the torch on and prints whether that succeeded, next to the resulting flash
        // mode.
        val lit = script.toggleFlashlightByJs(true)
        println("toggleFlashlightByJs(true) = $lit, flash mode ${script.camera!!.parameters.flashMode}")
        script.takePhotoByJs()
        // The camera is released before the surface goes away.
        script.releaseCameraByJs()
        script.surfaceDestroyedByJs(scriptView.holder)
    }

    private fun show(activity: Activity, view: SurfaceView): SurfaceView {
        activity.setContentView(view)
        // Idling the main looper runs posted work such as layout, so view.width and view.height
        // are set before they are read.
        shadowOf(android.os.Looper.getMainLooper()).idle()
        return view
    }

    private fun size(path: String): String {
        // inJustDecodeBounds reads only the image header, so the sizes come without loading
        // pixels. For a file that does not decode, outWidth and outHeight are left at -1.
        val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        BitmapFactory.decodeFile(path, bounds)
        return " (JPEG ${bounds.outWidth}x${bounds.outHeight})"
    }
}
