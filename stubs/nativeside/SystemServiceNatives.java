// Stands in for the game's native code: records the natives of jp.galvoza.mkf.os.SystemService.
package nativeside;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Each native only appends its name and arguments to NativeCalls, in call order.
 */
@Implements(className = "jp.galvoza.mkf.os.SystemService", isInAndroidSdk = false)
public class SystemServiceNatives {
    @Implementation
    protected static void nativeAlertClosed(int tag, int buttonIndex) {
        NativeCalls.record("nativeAlertClosed", tag, buttonIndex);
    }

    @Implementation
    protected static void nativeSocialDialogClosed(int requestCode, boolean resultOk, String packageName) {
        NativeCalls.record("nativeSocialDialogClosed", requestCode, resultOk, packageName);
    }

    @Implementation
    protected static void nativeWebViewClosed() {
        NativeCalls.record("nativeWebViewClosed");
    }
}
