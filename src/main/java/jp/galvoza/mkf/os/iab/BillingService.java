/*
 * Static bridge between native code and one BillingServiceImpl instance. initialize keeps the
 * activity weakly, builds the implementation with a listener whose callbacks pass connection state
 * and each store result, plus the implementation's last error code, to the native methods, then
 * activates it. Each public call forwards to the implementation and does nothing, or returns
 * false, before initialize and after terminate. purchase only finds products already in the
 * available list, so fetchProducts must have completed first.
 */
package jp.galvoza.mkf.os.iab;

import android.app.Activity;
import android.content.Intent;
import android.support.annotation.NonNull;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * In-App Billing Service
 */
public class BillingService {

    /***** JNI Natives *****/

    private static native void nativeStoreServiceConnected(boolean connected);
	private static native void nativeStoreServiceDisconnected();
    private static native void nativeFetchProductsResponse(Product[] products, int error);
    private static native void nativePurchaseResponse(String identifier, int error);
    private static native void nativeRestorePurchasesResponse(String[] identifiers, int error);
    private static native void nativeConsumeResponse(String identifier, int error);

    /***** Constants *****/

    private static final int IAB_REQUEST_CODE = 1001;

    /***** Fields *****/

    private static WeakReference<Activity> mActivity;
    /**
     * Shared instance that every public method null-checks; the listener callbacks also read it
     * through this field.
     */
    private static BillingServiceImpl mBillingService;

    /****************************************************************/
    /***** Store *****/
    /****************************************************************/

    public static void initialize(@NonNull Activity activity, @NonNull String base64EncodedPublicKey) {

        // Activity
        mActivity = new WeakReference<>(activity);

        // Billing Service
        mBillingService = new BillingServiceImpl(activity, base64EncodedPublicKey, new BillingServiceImpl.Listener() {

            @Override
            public void onServiceConnected(boolean status) {
                nativeStoreServiceConnected(status);
            }

            @Override
            public void onServiceDisconnected() {
                nativeStoreServiceDisconnected();
            }

            @Override
            public void onStoreFetchProductsRequest() {
                // The size is read first so that an empty list reaches native code as null rather
                // than a zero-length array.
                int size = mBillingService.getAvailableProducts().size();
                nativeFetchProductsResponse((size > 0) ? mBillingService.getAvailableProducts().toArray(new Product[size]) : null, mBillingService.getLastError());
            }

            @Override
            public void onStorePurchase() {
                nativePurchaseResponse(mBillingService.getPurchasedID(), mBillingService.getLastError());
            }

            @Override
            public void onStoreRestore() {
                // Only identifiers cross to native code; the restored Payment objects stay in the
                // implementation so that consume can find them later.
                ArrayList<String> productIDs = new ArrayList<>();
                for (Payment payment : mBillingService.getProductsRestored()) {
                    productIDs.add(payment.getProductIdentifier());
                }
                int size = productIDs.size();
                nativeRestorePurchasesResponse((size > 0) ? productIDs.toArray(new String[size]) : null, mBillingService.getLastError());
            }

            @Override
            public void onStoreConsume(String productID) {
                nativeConsumeResponse(productID, mBillingService.getLastError());
            }
        });

        // The field is assigned before activate, so listener callbacks that read mBillingService
        // find it set.
        mBillingService.activate();
    }

    public static void terminate() {
        // Calling terminate twice is harmless, but the activity weak reference is left in place.
        if (mBillingService != null) {
            mBillingService.deactivate();
            mBillingService = null;
        }
    }

    /****************************************************************/
    /***** In-App Purchase *****/
    /****************************************************************/

    public static boolean canMakePayments() {
        return (mBillingService != null) ? mBillingService.canMakePayments() : false;
    }

    public static void fetchProducts(String[] productIDs) {
        if (mBillingService != null) {
            mBillingService.fetchProducts(productIDs);
        }
    }

    public static void restore() {
        if (mBillingService != null) {
            mBillingService.restore();
        }
    }

    public static void purchase(String productID) {

        // A call before initialize, or after the activity has been collected, returns without
        // sending any native response.
        if (mBillingService == null) return;

        Activity activity = mActivity.get();
        if (activity == null) return;

        // An identifier not in the fetched list is ignored silently; only the first match is
        // bought, with an empty payload string.
        for (Product product : mBillingService.getAvailableProducts()) {
            if (product.getProductIdentifier().equals(productID)) {
                mBillingService.purchase(activity, product, IAB_REQUEST_CODE, "");
                break;
            }
        }
    }

    public static void consume(String productID) {

        if (mBillingService == null) return;

        // Keyed by productID, so the map holds at most one payment; a restored match overwrites a
        // purchased one, e.g. product A both purchased and restored ends up consuming the restored
        // payment.
        HashMap<String, Payment> payments = new HashMap<>();
        for (Payment payment : mBillingService.getProductsPurchased()) {
            if (payment.getProductIdentifier().equals(productID)) {
                payments.put(productID, payment);
            }
        }
        for (Payment payment : mBillingService.getProductsRestored()) {
            if (payment.getProductIdentifier().equals(productID)) {
                payments.put(productID, payment);
            }
        }
        int size = payments.size();
        if (size > 0) {
            // Index 0 is the single entry the map can hold.
            mBillingService.consume(payments.values().toArray(new Payment[size])[0]);
        }
    }

    /**
     * The host activity must forward its results here; this returns false when nothing is
     * initialized, otherwise whatever the implementation reports for the request code.
     */
    public static boolean onActivityResult(int requestCode, int resultCode, Intent data) {
        return (mBillingService != null) ? mBillingService.onActivityResult(requestCode, resultCode, data) : false;
    }
}
