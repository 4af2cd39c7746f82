/*
 * Stands in for the camera device: Robolectric's ShadowCamera, except that takePicture stops the
 * preview, as a device does, and hands the JPEG callback the bytes of the picture the camera "sees".
 */
package device

import android.hardware.Camera
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.shadows.ShadowCamera

@Suppress("DEPRECATION")
@Implements(Camera::class)
class ShadowPictureCamera : ShadowCamera() {
    @RealObject
    private lateinit var realCamera: Camera

    @Implementation
    override fun takePicture(shutter: Camera.ShutterCallback?, raw: Camera.PictureCallback?, jpeg: Camera.PictureCallback?) {
        stopPreview()
        shutter?.onShutter()
        jpeg?.onPictureTaken(picture, realCamera)
    }

    companion object {
        /** The JPEG that every picture taken from now on delivers. */
        @JvmStatic
        var picture: ByteArray = ByteArray(0)
    }
}
