// Stands in for the camera device: Robolectric's ShadowCamera, except that takePicture stops the
// preview, as a device does, and hands the JPEG callback the JPEG bytes that the test set in jpeg;
// the camera opened last is kept in opened for the test to feed preview frames to.
package device;

import android.hardware.Camera;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowCamera;

@Implements(Camera.class)
public class PictureCamera extends ShadowCamera {
    /** The JPEG of the pictures taken; the test sets it. */
    public static byte[] jpeg = new byte[0];
    /** The camera opened last. */
    public static Camera opened;

    @RealObject private Camera camera;

    @Implementation
    protected static Camera open(int cameraId) {
        opened = ShadowCamera.open(cameraId);
        return opened;
    }

    @Implementation
    @Override
    protected void takePicture(Camera.ShutterCallback shutter, Camera.PictureCallback raw, Camera.PictureCallback jpegCallback) {
        stopPreview();
        if (jpegCallback != null) {
            jpegCallback.onPictureTaken(jpeg, camera);
        }
    }
}
