// Stands in for the game's native code: records the natives of jp.galvoza.mkf.os.PhotoLibrary.
package nativeside;

import java.nio.ByteBuffer;
import org.robolectric.annotation.ClassName;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Each native only appends its name and arguments, with buffers and arrays kept as given, to
 * NativeCalls.
 */
@Implements(className = "jp.galvoza.mkf.os.PhotoLibrary", isInAndroidSdk = false)
public class PhotoLibraryNatives {
    @Implementation
    protected static void nativeRequestAccessResult(int status, boolean noRequest) {
        NativeCalls.record("nativeRequestAccessResult", status, noRequest);
    }

    @Implementation
    protected static void nativeStoreResult(boolean success) {
        NativeCalls.record("nativeStoreResult", success);
    }

    @Implementation
    protected static void nativeFetchResult(@ClassName("[Ljp.galvoza.mkf.os.PhotoLibrary$Asset;") Object mediaInformation) {
        NativeCalls.record("nativeFetchResult", mediaInformation);
    }

    @Implementation
    protected static void nativeRequestImageDataResult(ByteBuffer asset) {
        NativeCalls.record("nativeRequestImageDataResult", asset);
    }
}
