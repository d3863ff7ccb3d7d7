// Stands in for the game's native code: records the natives of jp.galvoza.mkf.hw.Camera.
package nativeside;

import org.robolectric.annotation.ClassName;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(className = "jp.galvoza.mkf.hw.Camera", isInAndroidSdk = false)
public class CameraNatives {
    @Implementation
    protected static void nativeRequestAccessResult(int status, boolean noRequest) {
        NativeCalls.record("nativeRequestAccessResult", status, noRequest);
    }

    /**
     * The items array is typed Object, and Robolectric matches it by the class name given, so the
     * test reads the very array passed in, not a copy.
     */
    @Implementation
    protected static void nativeDetectBarcodeItem(@ClassName("[Ljp.galvoza.mkf.hw.Camera$DetectBarcodeItem;") Object items) {
        NativeCalls.record("nativeDetectBarcodeItem", items);
    }

    @Implementation
    protected static void nativeCapturePhoto(int width, int height, int[] pixels) {
        NativeCalls.record("nativeCapturePhoto", width, height, pixels);
    }
}
