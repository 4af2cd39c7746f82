/*
 * Turns the JPEG bytes from a takePicture call into the path of a cropped file. It decodes the
 * bytes, rotates by camera 0's sensor orientation and crops to the given rectangle. It then writes
 * a quality-90 JPEG into the cache directory and passes the file's absolute path to onPhotoTaken.
 * Each intermediate bitmap is recycled once the next one exists. Failures are only logged, and the
 * preview is restarted in every case.
 */
package uts.sdk.modules.yaoCustomCamera

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Matrix
import android.hardware.Camera

import io.dcloud.uts.Date
import io.dcloud.uts.UTSError
import io.dcloud.uts.console
import io.dcloud.uts.toString

import java.io.File
import java.io.FileOutputStream

@Suppress("DEPRECATION")
open class PhotoTakenCallback(
    private val cropX: Int,
    private val cropY: Int,
    private val cropWidth: Int,
    private val cropHeight: Int,
    private val context: Context,
    private val onPhotoTaken: ((String) -> Unit)?,
    private val camera : Camera
) : Camera.PictureCallback {

    // 摄像头数据回调
    override fun onPictureTaken(data : ByteArray, camera : Camera) {
        try {
            // A null decode result is turned into an error so the catch block logs it.
            val originalBitmap = BitmapFactory.decodeByteArray(data, 0, data.size) ?: throw UTSError("解码图片失败")

            // 1. 根据摄像头方向进行旋转矫正
            val cameraInfo = Camera.CameraInfo()
            Camera.getCameraInfo(0, cameraInfo)
            val matrix = Matrix()
            val rotation = cameraInfo.orientation.toFloat()
            // Rotating by the sensor orientation, e.g. 90, turns a 4000x3000 frame into 3000x4000,
            // so crop coordinates refer to the upright image.
            matrix.postRotate(rotation)

            val rotatedBitmap = Bitmap.createBitmap(originalBitmap, 0, 0, originalBitmap.width, originalBitmap.height, matrix, true)
            // 无需变换时可能返回同一对象，此时不能回收
            if (rotatedBitmap !== originalBitmap) {
                originalBitmap.recycle()
            }
            if (rotatedBitmap == null) {
                throw UTSError("旋转图片失败")
            }

            // 2. 根据传进来的参数进行裁剪
            // 确保参数合法性
            val actualWidth = rotatedBitmap.width
            val actualHeight = rotatedBitmap.height

            // 校验并修正裁剪区域
            val safeCropX = Math.max(0, cropX)
            val safeCropY = Math.max(0, cropY)
            // A non-positive width or height runs the crop to the right or bottom edge: on a
            // 3000x4000 image, cropX -10 with width 0 gives left 0 and right 3000.
            val cropXRight = if (cropWidth > 0) safeCropX + cropWidth else actualWidth
            val cropYBottom = if (cropHeight > 0) safeCropY + cropHeight else actualHeight

            // 确保裁剪区域在图片范围内
            val safeCropXRight = Math.min(cropXRight, actualWidth)
            // Clamping only shortens the far edge: cropY 100 with height 5000 on 4000 rows gives
            // bottom 4000 and height 3900. A start at or past the edge leaves a non-positive size,
            // which createBitmap rejects by throwing, caught below.
            val safeCropYBottom = Math.min(cropYBottom, actualHeight)

            // 计算实际的裁剪宽度和高度
            val finalCropWidth = safeCropXRight - safeCropX
            val finalCropHeight = safeCropYBottom - safeCropY

            // 执行裁剪
            val finalBitmap = Bitmap.createBitmap(rotatedBitmap, safeCropX, safeCropY, finalCropWidth, finalCropHeight)
            // Cropping the whole image may return the same bitmap, which must not be recycled.
            if (finalBitmap !== rotatedBitmap) {
                rotatedBitmap.recycle()
            }
            if (finalBitmap == null) {
                throw UTSError("裁剪图片失败")
            }

            // 3. 保存到文件
            val cacheDir = this.context.getCacheDir()
            // The millisecond timestamp keeps file names distinct between captures.
            val fileName = "photo_cropped_${Date.now().toString(10)}.jpg"
            val photoFile = File(cacheDir, fileName)

            val stream = FileOutputStream(photoFile)
            // Quality is 90 of 100; the stream is flushed and closed before the path is reported.
            finalBitmap.compress(Bitmap.CompressFormat.JPEG, 90, stream)
            stream.flush()
            stream.close()

            // 释放Bitmap内存
            finalBitmap.recycle()

            // 回调到UTS组件
            this.onPhotoTaken?.invoke(photoFile.getAbsolutePath())
        }
        catch (error : Throwable) {
            // On any error onPhotoTaken is not called, but the finally block still restarts the
            // preview, which the camera stops after a capture.
            console.error("拍照处理失败:", error)
        }
        finally {
            // 重新开始预览
            this.camera.startPreview()
        }
    }
}
