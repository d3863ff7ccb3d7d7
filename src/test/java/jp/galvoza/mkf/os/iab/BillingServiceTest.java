/*
 * Tests BillingService with a PlayStore object returned as the binder for the billing bind intent,
 * and reads its results from NativeCalls. initialize can register that binder, then hands
 * BillingService a fresh RSA public key and idles the main looper so the connection callback runs.
 * fetch and purchaseResult then drive the product and purchase flows. tearDown terminates the
 * service after each test.
 */
package jp.galvoza.mkf.os.iab;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import java.security.KeyPairGenerator;
import java.util.Base64;
import java.util.List;
import jp.galvoza.mkf.ExampleActivity;
import nativeside.NativeCalls;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import store.PlayStore;

@RunWith(RobolectricTestRunner.class)
public class BillingServiceTest {
    private ExampleActivity activity;

    @Before
    public void setUp() {
        NativeCalls.CALLS.clear();
        activity = Robolectric.buildActivity(ExampleActivity.class).setup().get();
    }

    @After
    public void tearDown() {
        // Terminated after every test so that the next test initializes from scratch.
        BillingService.terminate();
    }

    private void initialize(boolean storeBound) throws Exception {
        if (storeBound) {
            // Only an intent with this action and package gets the binder; without this
            // registration the bind finds nothing, and the service reports that it is not
            // connected.
            Intent bind = new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending");
            shadowOf(activity.getApplication()).setComponentNameAndServiceForBindServiceForIntent(bind,
                    new ComponentName("com.android.vending", "Billing"),
                    new PlayStore(activity).addProduct("coins", "Coins", "100 coins", "$0.99").addProduct("gems", "Gems", "5 gems", "$1.99"));
        }
        // The public key is a fresh 2048-bit RSA key, X.509-encoded and given as Base64 text. Its
        // private half is thrown away, so no signature passed in by a test can verify against it.
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(2048);
        BillingService.initialize(activity, Base64.getEncoder().encodeToString(generator.generateKeyPair().getPublic().getEncoded()));
        shadowOf(getMainLooper()).idle();
    }

    private Object[] fetch(String... ids) throws Exception {
        BillingService.fetchProducts(ids);
        List<Object[]> calls = NativeCalls.of("nativeFetchProductsResponse");
        // Polls up to 500 times, 10 ms apart, running the main looper each time; if no response
        // arrives, get(0) throws and the test fails.
        for (int i = 0; i < 500 && calls.isEmpty(); i++) {
            Thread.sleep(10);
            shadowOf(getMainLooper()).idle();
            calls = NativeCalls.of("nativeFetchProductsResponse");
        }
        return calls.get(0);
    }

    private Object[] purchaseResult(Intent result) {
        // 1001 is the request code that purchase uses for its intent sender, so the result is fed
        // back under that code.
        shadowOf(activity).callOnActivityResult(1001, Activity.RESULT_OK, result);
        return NativeCalls.of("nativePurchaseResponse").get(0);
    }

    @Test
    public void initializeConnectsAndTerminateUnbinds() throws Exception {
        initialize(true);
        assertArrayEquals(new Object[]{true}, NativeCalls.of("nativeStoreServiceConnected").get(0));
        assertTrue(BillingService.canMakePayments());
        BillingService.terminate();
        // terminate must unbind the one connection that initialize made.
        assertEquals(1, shadowOf(activity.getApplication()).getUnboundServiceConnections().size());
    }

    @Test
    public void noStoreReportsNotConnected() throws Exception {
        initialize(false);
        assertArrayEquals(new Object[]{false}, NativeCalls.of("nativeStoreServiceConnected").get(0));
        assertFalse(BillingService.canMakePayments());
    }

    @Test
    public void fetchProductsGivesKnownProducts() throws Exception {
        initialize(true);
        Object[] call = fetch("gems", "unknown", "coins");
        // Products come back in the order they were asked for, with the unknown id dropped; the
        // second value is the response code, 0.
        Product[] products = (Product[]) call[0];
        assertEquals(2, products.length);
        assertEquals("gems", products[0].getProductIdentifier());
        assertEquals("$1.99", products[0].mPrice);
        assertEquals("coins", products[1].getProductIdentifier());
        assertEquals(0, call[1]);
    }

    @Test
    public void fetchOfUnknownIdsGivesNull() throws Exception {
        initialize(true);
        // When no id is known, the product array is null rather than empty.
        assertArrayEquals(new Object[]{null, 0}, fetch("unknown"));
    }

    @Test
    public void canceledPurchaseReportsItsCode() throws Exception {
        initialize(true);
        fetch("coins");
        BillingService.purchase("coins");
        assertEquals(1001, shadowOf(activity).getLastIntentSenderRequest().requestCode);
        // The started activity carries the product id as its sku extra.
        assertEquals("coins", shadowOf(activity.getApplication()).getNextStartedActivity().getStringExtra("sku"));
        // RESPONSE_CODE 1 is passed through as the second value, with no purchase.
        assertArrayEquals(new Object[]{null, 1}, purchaseResult(new Intent().putExtra("RESPONSE_CODE", 1)));
    }

    @Test
    public void purchaseWhoseSignatureFailsIsNotKept() throws Exception {
        initialize(true);
        fetch("coins");
        BillingService.purchase("coins");
        Intent result = new Intent().putExtra("RESPONSE_CODE", 0)
                .putExtra("INAPP_PURCHASE_DATA", "{\"productId\":\"coins\",\"purchaseToken\":\"token\"}")
                .putExtra("INAPP_DATA_SIGNATURE", "bm90IGEgc2lnbmF0dXJl");
        // Response 0 with purchase data but a signature that does not verify gives -2, and the
        // purchase is not kept, so consuming it reports nothing.
        assertArrayEquals(new Object[]{null, -2}, purchaseResult(result));
        BillingService.consume("coins");
        assertTrue(NativeCalls.of("nativeConsumeResponse").isEmpty());
    }

    @Test
    public void purchaseOfUnfetchedIdStartsNothing() throws Exception {
        initialize(true);
        // purchase needs the id to have been fetched first; otherwise no purchase flow starts and
        // nothing is reported.
        BillingService.purchase("coins");
        assertNull(shadowOf(activity).getLastIntentSenderRequest());
        assertTrue(NativeCalls.of("nativePurchaseResponse").isEmpty());
    }

    @Test
    public void restoreFindsNothingOwned() throws Exception {
        initialize(true);
        BillingService.restore();
        // With nothing bought, restore answers null and 0.
        assertArrayEquals(new Object[]{null, 0}, NativeCalls.of("nativeRestorePurchasesResponse").get(0));
    }
}
