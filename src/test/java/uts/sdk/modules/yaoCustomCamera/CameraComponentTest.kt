/*
 * Drives the camera component and the script API under Robolectric and checks what a page sees:
 * camera settings, emitted events, saved photos and console warnings. Before each test, device()
 * gives camera 0 an orientation of 90, supported focus and flash modes, and an 80x40 four-colour
 * JPEG that the camera shadow delivers. load() then plays the runtime by calling NVLoad, NVLoaded
 * and the surface callbacks. The page records events in order, and onEvent lets a test act while
 * an event fires. Photos are read back from the paths in photo-taken events and judged by their
 * nearest colour, because JPEG shifts pixels slightly.
 */
package uts.sdk.modules.yaoCustomCamera

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import android.graphics.PixelFormat
import android.hardware.Camera
import android.hardware.Camera.Parameters.FLASH_MODE_OFF
import android.hardware.Camera.Parameters.FLASH_MODE_TORCH
import android.hardware.Camera.Parameters.FOCUS_MODE_AUTO
import android.hardware.Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO
import android.view.SurfaceView
import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import device.ShadowPictureCamera
import io.dcloud.feature.uniapp.UniSDKInstance
import io.dcloud.feature.uniapp.ui.action.AbsComponentData
import io.dcloud.feature.uniapp.ui.component.AbsVContainer
import java.io.ByteArrayOutputStream
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowCamera
import org.robolectric.shadows.ShadowLog

@Suppress("DEPRECATION")
@RunWith(RobolectricTestRunner::class)
class CameraComponentTest {
    /**
     * Runs after each event is recorded; a test replaces it to call the component from inside an
     * event.
     */
    private var onEvent: (String) -> Unit = {}
    private val page = object : UniSDKInstance() {
        override fun fireEvent(event: String, args: List<Any?>) {
            // super records the event first, so page.events already holds it when onEvent runs.
            super.fireEvent(event, args)
            onEvent(event)
        }
    }
    private val component = YaoCustomCameraComponent(page, AbsVContainer<Any>(), AbsComponentData<Any>())
    private lateinit var view: SurfaceView

    @Before
    fun device() {
        // The orientation of 90 is what makes pictures get turned and width and height get swapped
        // in the size event.
        ShadowCamera.addCameraInfo(0, Camera.CameraInfo().apply { orientation = 90 })
        modes(listOf(FOCUS_MODE_AUTO, FOCUS_MODE_CONTINUOUS_VIDEO), listOf(FLASH_MODE_OFF, FLASH_MODE_TORCH))
        // 80x40: top red | blue, bottom green | yellow; turned 90 degrees: green | red over yellow | blue.
        val picture = Bitmap.createBitmap(80, 40, Bitmap.Config.ARGB_8888)
        for (x in 0 until 80) for (y in 0 until 40) {
            picture.setPixel(x, y, if (y < 20) if (x < 40) Color.RED else Color.BLUE else if (x < 40) Color.GREEN else Color.YELLOW)
        }
        // Quality 100 keeps the colour blocks near pure, though JPEG still shifts them slightly.
        ShadowPictureCamera.picture = ByteArrayOutputStream().also { picture.compress(Bitmap.CompressFormat.JPEG, 100, it) }.toByteArray()
        component.`$init`()
    }

    /** Sets camera 0's parameters as the device has them, before the code under test opens it. */
    private fun parameters(change: ShadowCamera.ShadowParameters.(Camera.Parameters) -> Unit) {
        val camera = Camera.open(0)
        // The changed copy is assigned back and the camera released, so the code under test sees
        // the change and can open camera 0 itself.
        camera.parameters = camera.parameters.also { shadowOf(it).change(it) }
        camera.release()
    }

    private fun modes(focus: List<String>, flash: List<String>) = parameters {
        setSupportedFocusModes(*focus.toTypedArray())
        setSupportedFlashModes(*flash.toTypedArray())
    }

    /**
     * single() also asserts that the view registered exactly one surface callback.
     */
    private fun callback() = shadowOf(view).fakeSurfaceHolder.callbacks.single() as CameraSurfaceCallback

    /** Does the runtime's part: loads the component and fires the surface callbacks. */
    private fun load(width: Int = 480, height: Int = 640): Camera {
        view = component.NVLoad()
        component.NVLoaded()
        return surface(width, height)
    }

    /**
     * Fires created then changed on the same view. After an unload, this opens a new camera.
     */
    private fun surface(width: Int, height: Int): Camera {
        callback().surfaceCreated(view.holder)
        callback().surfaceChanged(view.holder, PixelFormat.RGBA_8888, width, height)
        return callback().camera!!
    }

    private fun photos() = page.events.filter { it.first == "photo-taken" }.map { BitmapFactory.decodeFile(it.second[0] as String) }

    /**
     * Names each pixel by the nearest of the four colours, using summed RGB distance. A JPEG pixel
     * of (250, 4, 3) is 12 from red and 259 from yellow, so it counts as red.
     */
    private fun colours(photo: Bitmap, vararg points: Pair<Int, Int>) = points.map { (x, y) ->
        val pixel = photo.getPixel(x, y)
        listOf(Color.RED, Color.GREEN, Color.BLUE, Color.YELLOW).minBy {
            Math.abs(Color.red(it) - Color.red(pixel)) + Math.abs(Color.green(it) - Color.green(pixel)) + Math.abs(Color.blue(it) - Color.blue(pixel))
        }
    }

    /**
     * Messages keep the level prefix the console writes, such as "warn ".
     */
    private fun warnings() = ShadowLog.getLogsForTag("console").map { it.msg }

    @Test
    fun previewOpensCameraZeroOnTheHolderAndReportsThePictureSize() {
        val camera = load()
        val params = camera.parameters
        assertEquals(MATCH_PARENT, view.layoutParams.width)
        assertEquals(MATCH_PARENT, view.layoutParams.height)
        assertEquals(0, ShadowCamera.getLastOpenedCameraId())
        assertSame(view.holder, shadowOf(camera).previewDisplay)
        assertTrue(shadowOf(camera).isPreviewing)
        assertEquals(90, shadowOf(camera).displayOrientation)
        assertEquals(listOf(800, 600), listOf(params.pictureSize.width, params.pictureSize.height))
        // Continuous-video focus is expected whenever it is supported.
        assertEquals(FOCUS_MODE_CONTINUOUS_VIDEO, params.focusMode)
        // The 800x600 picture is reported as width 600 and height 800, turned by the orientation
        // of 90.
        assertEquals(listOf("picture-size" to listOf(mapOf("width" to 600, "height" to 800))), page.events)
    }

    @Test
    fun toggleFlashlightTurnsTheTorchOnThenOff() {
        val camera = load()
        component.toggleFlashlight()
        assertEquals(FLASH_MODE_TORCH, camera.parameters.flashMode)
        component.toggleFlashlight()
        assertEquals(FLASH_MODE_OFF, camera.parameters.flashMode)
    }

    @Test
    fun takePhotoSavesThePictureTurnedAndCroppedToPropsSetBeforeLoading() {
        // Props set before loading must reach the camera once it opens.
        component.componentSetCropX(10)
        component.componentSetCropY(20)
        component.componentSetCropWidth(20)
        component.componentSetCropHeight(40)
        val camera = load()
        component.takePhoto()
        // Two captures in a row check that the first leaves the camera able to take another; the
        // second photo is examined.
        component.takePhoto()
        val photo = photos()[1]
        // Turned, the 80x40 picture is 40x80, with green|red above y=40 and yellow|blue below.
        // Cropping x 10..30 and y 20..60 gives 20x40. Point (5,10) maps to (15,30), which is left
        // of x=20 and above y=40, so green.
        assertEquals(listOf(20, 40), listOf(photo.width, photo.height))
        assertEquals(listOf(Color.GREEN, Color.RED, Color.YELLOW, Color.BLUE), colours(photo, 5 to 10, 15 to 10, 5 to 30, 15 to 30))
        assertTrue(shadowOf(camera).isPreviewing)
        // The saved file lives under the app's cache directory.
        assertTrue((page.events[1].second[0] as String).startsWith(view.context.cacheDir.path))
    }

    @Test
    fun cropPropsSetAfterLoadingReachTheCamera() {
        load()
        component.componentSetCropY(60)
        // 15.9 is expected to be cut to 15 pixels wide. With no height, the crop runs from y=60 to
        // the bottom, 20 rows, and (7,10) maps to (7,70), in the yellow block.
        component.componentSetCropWidth(15.9)
        component.takePhoto()
        val photo = photos().single()
        assertEquals(listOf(15, 20), listOf(photo.width, photo.height))
        assertEquals(listOf(Color.YELLOW), colours(photo, 7 to 10))
    }

    @Test
    fun unloadReleasesTheCameraAndEmitsNothingAfter() {
        val camera = load()
        component.NVBeforeUnload()
        assertTrue(shadowOf(camera).isReleased)
        // Reopening the surface after unload gives a new camera, but the component emits nothing
        // more, so the following takePhoto adds no event.
        val again = surface(480, 640)
        component.takePhoto()
        callback().surfaceDestroyed(view.holder)
        assertTrue(shadowOf(again).isReleased)
        assertEquals(listOf("picture-size"), page.events.map { it.first })
    }

    @Test
    fun scriptApiDrivesTheSameLifecycle() {
        val scriptView = createCameraSurfaceViewByJs(getContext())
        val script = CameraSurfaceCallbackByJs(getContext())
        val sizes = ArrayList<Pair<Int, Int>>()
        val paths = ArrayList<String>()
        script.onPictureSize = { width, height -> sizes.add(width to height) }
        script.onPhotoTaken = { paths.add(it) }
        script.surfaceCreatedByJs(scriptView.holder)
        script.surfaceChangedByJs(scriptView.holder, PixelFormat.RGBA_8888, 480, 640)
        val camera = script.camera!!
        assertTrue(script.toggleFlashlightByJs(true))
        assertEquals(FLASH_MODE_TORCH, camera.parameters.flashMode)
        script.takePhotoByJs()
        script.releaseCameraByJs()
        val photo = BitmapFactory.decodeFile(paths.single())
        assertEquals(listOf(600 to 800), sizes)
        assertEquals(listOf(40, 80), listOf(photo.width, photo.height))
        assertTrue(shadowOf(camera).isReleased)
    }

    @Test
    fun previewSizeMatchesTheSurfaceAspectAndPictureSizeIsTheLargestOfItsAspectElseTheClosest() {
        // Replaces the preview sizes with 640x480 and 1280x720, and sets the picture sizes through
        // the raw parameter string.
        parameters {
            initSupportedPreviewSizes()
            addSupportedPreviewSize(640, 480)
            addSupportedPreviewSize(1280, 720)
            it.set("picture-size-values", "1280x960,1600x1200,640x480,1000x600,1000x1000")
        }
        val camera = load(480, 640)
        // On 720x1280, preview 1280x720 matches the 16:9 aspect. No picture has that aspect, so
        // 1000x600, whose ratio of 1.67 is closest to 1.78, is chosen.
        callback().surfaceChanged(view.holder, PixelFormat.RGBA_8888, 720, 1280)
        val params = camera.parameters
        assertEquals(listOf(1280, 720), listOf(params.previewSize.width, params.previewSize.height))
        assertEquals(listOf(1000, 600), listOf(params.pictureSize.width, params.pictureSize.height))
        // The first surface, 480x640, is 4:3, so the largest 4:3 picture, 1600x1200, is reported
        // turned as 1200x1600.
        assertEquals(listOf(mapOf("width" to 1200, "height" to 1600), mapOf("width" to 600, "height" to 1000)), page.events.map { it.second[0] })
    }

    @Test
    fun focusModeFallsBackToAutoElseStaysAsItWas() {
        // With no supported focus modes, the camera's own FIXED mode is kept; once AUTO is
        // supported, it is chosen.
        modes(listOf(), listOf())
        parameters { it.focusMode = Camera.Parameters.FOCUS_MODE_FIXED }
        assertEquals(Camera.Parameters.FOCUS_MODE_FIXED, load().parameters.focusMode)
        component.NVBeforeUnload()
        modes(listOf(FOCUS_MODE_AUTO), listOf())
        assertEquals(FOCUS_MODE_AUTO, surface(480, 640).parameters.focusMode)
    }

    @Test
    fun cropRunsToTheEdgeForNoSizeAndIsClampedToThePicture() {
        // x=-10 is clamped to 0, and with no width the crop runs to the right edge, 40 wide. y=70
        // with height 5000 is cut to the 10 rows left of 80, all in the yellow|blue half.
        component.componentSetCropX(-10)
        component.componentSetCropY(70)
        component.componentSetCropHeight(5000)
        load()
        component.takePhoto()
        val photo = photos().single()
        assertEquals(listOf(40, 10), listOf(photo.width, photo.height))
        assertEquals(listOf(Color.YELLOW, Color.BLUE), colours(photo, 10 to 5, 30 to 5))
    }

    @Test
    fun failedCapturesEmitNothingAndRestartThePreview() {
        // A cropX of 40 on the 40-wide turned picture leaves no columns, and the test expects that
        // capture to fail.
        component.componentSetCropX(40)
        val camera = load()
        component.takePhoto()
        assertTrue(shadowOf(camera).isPreviewing)
        val script = CameraSurfaceCallbackByJs(getContext())
        // Bytes that are not a JPEG make the script-side capture fail too.
        ShadowPictureCamera.picture = byteArrayOf(1, 2, 3)
        script.surfaceCreatedByJs(view.holder)
        script.takePhotoByJs()
        assertTrue(shadowOf(script.camera!!).isPreviewing)
        assertEquals(listOf("picture-size"), page.events.map { it.first })
        // Each failure logs the error once and emits no photo event, and the preview is running
        // again after each.
        assertEquals(2, warnings().count { it.startsWith("error 拍照处理失败") })
    }

    @Test
    fun withoutATorchTheToggleWarnsAndTheStateFlipsBack() {
        modes(listOf(), listOf(FLASH_MODE_OFF))
        val camera = load()
        val before = camera.parameters.flashMode
        // Each toggle warns, and after two the flash mode is back where it started.
        component.toggleFlashlight()
        component.toggleFlashlight()
        assertEquals(before, camera.parameters.flashMode)
        assertEquals(listOf("warn 设备不支持手电筒模式", "warn 设备不支持手电筒模式"), warnings())
    }

    @Test
    fun callsBeforeLoadingOrWhileAPhotoIsInFlightOnlyWarn() {
        component.toggleFlashlight()
        component.takePhoto()
        load()
        // Calls takePhoto from inside the photo-taken event, while the first capture is still in
        // flight, to reach the in-progress warning.
        onEvent = { if (it == "photo-taken") component.takePhoto() }
        component.takePhoto()
        // The first two warnings come from the calls made before loading, the third from the
        // nested call.
        assertEquals(listOf("warn 摄像头未就绪", "warn 摄像头未就绪", "warn 正在拍照中，请稍后再试"), warnings())
        assertEquals(listOf("picture-size", "photo-taken"), page.events.map { it.first })
    }
}
