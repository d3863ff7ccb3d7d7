// Stands in for the game's native code: records the natives of jp.galvoza.mkf.os.iab.BillingService.
package nativeside;

import org.robolectric.annotation.ClassName;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Each shadowed native only appends its name and arguments to NativeCalls, in call order, and
 * passes nothing back to BillingService.
 */
@Implements(className = "jp.galvoza.mkf.os.iab.BillingService", isInAndroidSdk = false)
public class BillingServiceNatives {
    @Implementation
    protected static void nativeStoreServiceConnected(boolean connected) {
        NativeCalls.record("nativeStoreServiceConnected", connected);
    }

    @Implementation
    protected static void nativeStoreServiceDisconnected() {
        NativeCalls.record("nativeStoreServiceDisconnected");
    }

    @Implementation
    protected static void nativeFetchProductsResponse(@ClassName("[Ljp.galvoza.mkf.os.iab.Product;") Object products, int error) {
        NativeCalls.record("nativeFetchProductsResponse", products, error);
    }

    @Implementation
    protected static void nativePurchaseResponse(String identifier, int error) {
        NativeCalls.record("nativePurchaseResponse", identifier, error);
    }

    @Implementation
    protected static void nativeRestorePurchasesResponse(String[] identifiers, int error) {
        NativeCalls.record("nativeRestorePurchasesResponse", identifiers, error);
    }

    @Implementation
    protected static void nativeConsumeResponse(String identifier, int error) {
        NativeCalls.record("nativeConsumeResponse", identifier, error);
    }
}
