/*
 * Drives the legacy Camera API for a SurfaceView. The surface callbacks open camera 0 on creation,
 * choose preview and picture sizes and a focus mode once the surface size is known, and release
 * the camera on destruction. The camera field is shared by every method: while it is null,
 * toggleFlashlight returns false and takePhoto does nothing, so surfaceCreated must run first.
 * takePhoto hands the crop fields, context and onPhotoTaken to a PhotoTakenCallback. onPictureSize
 * reports the chosen picture size during surfaceChanged.
 */
package uts.sdk.modules.yaoCustomCamera

import android.content.Context
import android.hardware.Camera
import android.view.SurfaceHolder

import io.dcloud.uts.console

@Suppress("DEPRECATION")
open class CameraSurfaceCallback(
	private val context : Context
): SurfaceHolder.Callback {

	public open var camera: Camera? = null
	/**
	 * Crop rectangle in pixels of the rotated photo, copied into each PhotoTakenCallback when
	 * takePhoto runs; a width or height of 0 or less means crop to the photo's edge.
	 */
	public open var cropX: Int = 0
	public open var cropY: Int = 0
	public open var cropWidth: Int = 0
	public open var cropHeight: Int = 0
	/**
	 * Set when a capture starts; while it is true, takePhoto ignores further calls.
	 */
	public open var isTakingPhoto: Boolean = false
	public open var onPhotoTaken: ((String) -> Unit)? = null
	/**
	 * Receives the chosen picture size as (height, width), swapped from the Camera.Size order.
	 */
	public open var onPictureSize: ((Int, Int) -> Unit)? = null

	// 实现SurfaceHolder.Callback接口
	override fun surfaceCreated(holder : SurfaceHolder) {
		try {
			// Index 0 is opened here, and PhotoTakenCallback reads its rotation from index 0 too,
			// so the two must stay in step.
			camera = Camera.open(0)
			camera?.setPreviewDisplay(holder)
		}
		catch (error : Throwable) {
			console.error("打开摄像头失败:", error)
		}
	}

	override fun surfaceChanged(holder : SurfaceHolder, format : Int, width : Int, height : Int) {
		if (camera == null) return
		// Preview must be stopped before parameters change; it is restarted at the end, or in the
		// catch block if configuring fails.
		camera!!.stopPreview()
		try {
			val params = camera!!.getParameters()
			val previewSizes = params.getSupportedPreviewSizes()
			if (previewSizes != null && previewSizes.size > 0) {
				val targetRatio = width.toFloat() / height.toFloat()
				var bestPreviewSize : Camera.Size? = null
				var minDiff = Float.MAX_VALUE
				for (size in previewSizes) {
					// A size's height/width is compared with the surface's width/height, so a
					// landscape size can match a portrait surface: a 1080x1920 surface gives
					// 0.5625, and a 1920x1080 size gives 1080/1920 = 0.5625, diff 0, so the loop
					// stops there.
					val ratio = size.height.toFloat() / size.width.toFloat()
					val diff = Math.abs(ratio - targetRatio)
					if (diff < minDiff) {
						bestPreviewSize = size
						minDiff = diff
					}
					// 宽高比足够接近时停止查找
					if (diff < 0.01f) {
						break
					}
				}
				if (bestPreviewSize != null) {
					params.setPreviewSize(bestPreviewSize.width, bestPreviewSize.height)
					// The picture size is then chosen to match this preview size's aspect ratio.
					matchBestPictureSize(params, bestPreviewSize)
				}
			}
			configAutoFocus(params)
			camera!!.setParameters(params)
			// Turns the preview 90 degrees for portrait display; the captured JPEG is rotated
			// separately in PhotoTakenCallback.
			camera!!.setDisplayOrientation(90)
			camera!!.startPreview()
		}
		catch (error : Throwable) {
			console.error("配置预览参数失败:", error)
			// Tries to keep a preview running with whatever parameters the camera already had; a
			// failure here is ignored.
			try {
				camera?.startPreview()
			}
			catch (innerError : Throwable) {
			}
		}
	}

	override fun surfaceDestroyed(holder : SurfaceHolder) {
		releaseCamera()
	}

	// ========== 基础方法 ==========

	open fun releaseCamera() {
		if (camera != null) {
			// Nulling the field makes surfaceChanged return early and makes a second release a
			// no-op.
			camera!!.stopPreview()
			camera!!.release()
			camera = null
		}
	}

	open fun toggleFlashlight(enabled: Boolean): Boolean {
		if (camera == null) {
			return false
		}
		try {
			val params = camera!!.getParameters()!!
			val flashModes = params.getSupportedFlashModes()
			if (flashModes == null) {
				return false
			}
			if (enabled) {
				// Torch mode keeps the flash lit during preview; without it, the call returns
				// false and leaves the parameters unchanged.
				if (flashModes.contains(Camera.Parameters.FLASH_MODE_TORCH)) {
					params.setFlashMode(Camera.Parameters.FLASH_MODE_TORCH)
				} else {
					console.warn("设备不支持手电筒模式")
					return false
				}
			}
			else {
				params.setFlashMode(Camera.Parameters.FLASH_MODE_OFF)
			}
			camera!!.setParameters(params)
			return true
		}
		catch (error : Throwable) {
			console.error("切换手电筒失败:", error)
			return false
		}
	}

	open fun takePhoto() {
		// The flag blocks a second takePicture while one is in flight; the camera is passed so the
		// callback can restart the preview.
		if (camera != null && !isTakingPhoto) {
			isTakingPhoto = true
			camera!!.takePicture(null, null, PhotoTakenCallback(
				cropX,
				cropY,
				cropWidth,
				cropHeight,
				context,
				onPhotoTaken,
				camera!!
			))
		}
	}

	// ========== 私有工具方法 ==========

	// 匹配最佳拍照分辨率
	private fun matchBestPictureSize(params: Camera.Parameters, previewSize : Camera.Size) {
		val pictureSizes = params.getSupportedPictureSizes()
		if (pictureSizes != null && pictureSizes.isNotEmpty()) {
			val previewRatio = previewSize.width.toFloat() / previewSize.height.toFloat()
			// 第一步：找宽高比接近且分辨率最大的
			val largestSizeOfPreviewRatio = pictureSizes.fold<Camera.Size, Camera.Size?>(null, { best, size ->
				val ratio = size.width.toFloat() / size.height.toFloat()
				// Keeps the largest-area size whose width/height is within 0.01 of the preview's:
				// for a 1920x1080 preview (1.778), 4032x2268 (1.778) beats 1920x1080 by area.
				if (Math.abs(ratio - previewRatio) < 0.01 && (size.width * size.height) > (best?.width?.times(best?.height ?: 0) ?: 0)) size else best
			})
			// 第二步：如果找不到，找宽高比差值最小的
			val bestPictureSize : Camera.Size? = if (largestSizeOfPreviewRatio != null){
				largestSizeOfPreviewRatio
			}else{pictureSizes.fold<Camera.Size, Camera.Size?>(null, { best, size ->
					val ratio = size.width.toFloat() / size.height.toFloat()
					val diff = Math.abs(ratio - previewRatio)
					// Fallback when no ratio is within 0.01: the size with the smallest ratio
					// difference wins, and on ties the first one is kept.
					if (best == null || diff < Math.abs(best.width.toFloat() / best.height.toFloat() - previewRatio)) size else best
				})
			}

			if (bestPictureSize != null) {
				onPictureSize?.invoke(bestPictureSize.height, bestPictureSize.width)
				params.setPictureSize(bestPictureSize.width, bestPictureSize.height)
			}
		}
	}

	// 配置自动聚焦
	private fun configAutoFocus(params: Camera.Parameters) {
		val modes = params.getSupportedFocusModes()
		// Prefers continuous video focus, then auto; if neither is listed, the focus mode is left
		// as it was.
		if (modes != null) if (modes.contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO)) params.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO) else if (modes.contains(Camera.Parameters.FOCUS_MODE_AUTO)) params.setFocusMode(Camera.Parameters.FOCUS_MODE_AUTO)
	}
}
