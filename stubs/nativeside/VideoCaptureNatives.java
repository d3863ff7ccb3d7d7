// Stands in for the game's native code: records the natives of jp.galvoza.mkf.mov.VideoCapture.
package nativeside;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(className = "jp.galvoza.mkf.mov.VideoCapture", isInAndroidSdk = false)
public class VideoCaptureNatives {
    @Implementation
    protected static void nativeCompletion(String path, boolean result) {
        NativeCalls.record("nativeCompletion", path, result);
    }
}
