/*
 * Shows a camera preview on a SurfaceView and lets script toggle the flashlight and take photos.
 * NVLoad creates the view, then NVLoaded builds a CameraSurfaceCallback, copies the crop props
 * into it, wires its size and photo results to component events, and registers it on the surface
 * holder. Later crop changes reach the callback through watchers set in $init. NVBeforeUnload
 * releases the camera and detaches the handlers, and script calls made before the callback exists
 * only log a warning.
 */
package uts.sdk.modules.yaoCustomCamera

import android.view.SurfaceView

import com.taobao.weex.annotation.JSMethod
import com.taobao.weex.ui.component.WXComponentProp

import io.dcloud.feature.uniapp.UniSDKInstance
import io.dcloud.feature.uniapp.ui.action.AbsComponentData
import io.dcloud.feature.uniapp.ui.component.AbsVContainer
import io.dcloud.uts._uO
import io.dcloud.uts.component.UTSComponent
import io.dcloud.uts.console

open class YaoCustomCameraComponent(
    instance: UniSDKInstance,
    parent: AbsVContainer<*>,
    componentData: AbsComponentData<*>
) : UTSComponent<SurfaceView>(instance, parent, componentData) {

    private var surfaceView: SurfaceView? = null
    private var callback: CameraSurfaceCallback? = null
    private var isFlashlight: Boolean = false

    // props
    var width: Number = 360
    var height: Number = 748
    var cropX: Number = 0
    var cropY: Number = 0
    var cropWidth: Number = 0
    var cropHeight: Number = 0

    override fun NVLoad(): SurfaceView {
        val context = getContext()
        val sv = createCameraSurfaceView(context)
        surfaceView = sv
        return sv
    }

    override fun NVLoaded() {
        // If NVLoad produced no view, callback stays null, so toggleFlashlight and takePhoto will
        // only warn.
        val sv = surfaceView ?: return
        val context = getContext()
        val cb = CameraSurfaceCallback(context)
        callback = cb
        // Crop values are copied once here, and toInt truncates, so 12.7 becomes 12; later changes
        // arrive through the $init watchers.
        cb.cropX = cropX.toInt()
        cb.cropY = cropY.toInt()
        cb.cropWidth = cropWidth.toInt()
        cb.cropHeight = cropHeight.toInt()
        cb.onPictureSize = { w: Int, h: Int ->
            `$emit`("picture-size", _uO("width" to w, "height" to h))
        }
        // Clearing isTakingPhoto after emitting lets the next takePhoto call through.
        cb.onPhotoTaken = { path ->
            `$emit`("photo-taken", path)
            callback?.isTakingPhoto = false
        }
        sv.getHolder().addCallback(cb)
    }

    /**
     * Nulling the handlers stops the callback from emitting events into a component that is being
     * unloaded.
     */
    override fun NVBeforeUnload() {
        val cb = callback
        if (cb != null) {
            cb.isTakingPhoto = false
            cb.releaseCamera()
            cb.onPictureSize = null
            cb.onPhotoTaken = null
        }
        surfaceView = null
    }

    /**
     * 开启/关闭闪光灯；切换失败时恢复原状态。
     */
    @JSMethod(uiThread = false)
    fun toggleFlashlight() {
        val cb = callback
        if (cb == null) {
            console.warn("摄像头未就绪")
            return
        }
        // The state is flipped before the call and flipped back on failure, so isFlashlight
        // follows the last successful switch.
        isFlashlight = !isFlashlight
        val ok = cb.toggleFlashlight(isFlashlight)
        if (!ok) isFlashlight = !isFlashlight
    }

    /**
     * 拍摄照片，结果通过 `photo-taken` 事件返回；正在拍摄时给出提示并忽略。
     */
    @JSMethod(uiThread = false)
    fun takePhoto() {
        val cb = callback
        if (cb == null) {
            console.warn("摄像头未就绪")
            return
        }
        // This blocks overlapping captures until onPhotoTaken resets the flag.
        if (cb.isTakingPhoto) {
            console.warn("正在拍照中，请稍后再试")
            return
        }
        cb.takePhoto()
    }

    override fun `$init`() {
        // A change that arrives before NVLoaded is skipped here, but it is still held in the field
        // that NVLoaded copies.
        `$watch`<Number>("cropX", { v: Number -> callback?.cropX = v.toInt() })
        `$watch`<Number>("cropY", { v: Number -> callback?.cropY = v.toInt() })
        `$watch`<Number>("cropWidth", { v: Number -> callback?.cropWidth = v.toInt() })
        `$watch`<Number>("cropHeight", { v: Number -> callback?.cropHeight = v.toInt() })
    }

    @WXComponentProp(name = "width")
    fun componentSetWidth(value: Number) {
        // Each setter stores the value and then notifies $watch listeners; width and height have
        // none in this class.
        this.width = value
        `$componentWatchDispatch`("width", value)
    }

    @WXComponentProp(name = "height")
    fun componentSetHeight(value: Number) {
        this.height = value
        `$componentWatchDispatch`("height", value)
    }

    @WXComponentProp(name = "cropX")
    fun componentSetCropX(value: Number) {
        this.cropX = value
        `$componentWatchDispatch`("cropX", value)
    }

    @WXComponentProp(name = "cropY")
    fun componentSetCropY(value: Number) {
        this.cropY = value
        `$componentWatchDispatch`("cropY", value)
    }

    @WXComponentProp(name = "cropWidth")
    fun componentSetCropWidth(value: Number) {
        this.cropWidth = value
        `$componentWatchDispatch`("cropWidth", value)
    }

    @WXComponentProp(name = "cropHeight")
    fun componentSetCropHeight(value: Number) {
        this.cropHeight = value
        `$componentWatchDispatch`("cropHeight", value)
    }
}
