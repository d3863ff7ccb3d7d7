/*
 * Binds to the Play Store billing service and runs in-app calls on it. On connect it checks
 * support; it fetches product details on a background task, starts a purchase through a pending
 * intent whose answer returns through onActivityResult, restores owned purchases and consumes one.
 * Purchase data is accepted only when its signature verifies with the app's public key, and
 * verified purchases are kept in two lists that consume prunes. Each operation sets mLastError
 * before it notifies the listener, so the listener reads the outcome through the getters. activate
 * must come first; calls made without a connection end with ERROR_REMOTE.
 */
package jp.galvoza.mkf.os.iab;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.ServiceConnection;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.Base64;

import com.android.vending.billing.IInAppBillingService;

import org.json.JSONException;
import org.json.JSONObject;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.Arrays;

/**
 * In-app billing version 3 over the Play Store's bound billing service. Every result reaches the
 * listener on the main thread; getLastError then holds the store's response code (0 is OK) or one
 * of the negative codes below.
 */
class BillingServiceImpl {

    /**
     * Each callback marks the end of one operation. onStoreConsume gets the product ID whether or
     * not the consume succeeded.
     */
    public interface Listener {
        void onServiceConnected(boolean status);
        void onServiceDisconnected();
        void onStoreFetchProductsRequest();
        void onStorePurchase();
        void onStoreRestore();
        void onStoreConsume(String productID);
    }

    /**
     * Billing API version passed to every service call.
     */
    private static final int API_VERSION = 3;
    private static final String ITEM_TYPE_INAPP = "inapp";
    private static final int RESPONSE_OK = 0;

    /** The store could not be asked (not connected, or the call failed), or its answer was unreadable. */
    private static final int ERROR_REMOTE = -1;
    /** The purchase result is missing, or its signature does not verify. */
    private static final int ERROR_VERIFICATION = -2;

    private static final String RESPONSE_CODE = "RESPONSE_CODE";
    private static final String ITEM_ID_LIST = "ITEM_ID_LIST";
    private static final String DETAILS_LIST = "DETAILS_LIST";
    private static final String BUY_INTENT = "BUY_INTENT";
    private static final String INAPP_PURCHASE_DATA = "INAPP_PURCHASE_DATA";
    private static final String INAPP_DATA_SIGNATURE = "INAPP_DATA_SIGNATURE";
    private static final String INAPP_PURCHASE_DATA_LIST = "INAPP_PURCHASE_DATA_LIST";
    private static final String INAPP_DATA_SIGNATURE_LIST = "INAPP_DATA_SIGNATURE_LIST";

    /**
     * The application context, not the activity, is kept and is used for binding and for the
     * package name.
     */
    private final Context mContext;
    private final String mPublicKey;
    private final Listener mListener;
    /**
     * Non-null only while a bind is in place; deactivate unbinds it.
     */
    private ServiceConnection mServiceConnection;
    private IInAppBillingService mService;
    /**
     * Recomputed on every connect from isBillingSupported.
     */
    private boolean mSupported;
    /**
     * -1 until purchase stores a code; onActivityResult ignores results carrying any other code.
     */
    private int mRequestCode = -1;
    private int mLastError = RESPONSE_OK;
    /**
     * Product of the last verified purchase; cleared when a purchase starts and when its result
     * arrives.
     */
    private String mPurchasedID;
    /**
     * Replaced as a whole by each finished fetch rather than changed in place.
     */
    private ArrayList<Product> mAvailableProducts = new ArrayList<>();
    private final ArrayList<Payment> mProductsPurchased = new ArrayList<>();
    private final ArrayList<Payment> mProductsRestored = new ArrayList<>();

    BillingServiceImpl(@NonNull Activity activity, @NonNull String base64EncodedPublicKey, @NonNull Listener listener) {
        mContext = activity.getApplicationContext();
        mPublicKey = base64EncodedPublicKey;
        mListener = listener;
    }

    public void activate() {
        mServiceConnection = new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder binder) {
                // A null binder (nothing behind the bind) leaves mService null: not supported.
                mService = IInAppBillingService.Stub.asInterface(binder);
                try {
                    // With a null binder, service() throws, so the catch also turns that case into
                    // false.
                    mSupported = (service().isBillingSupported(API_VERSION, mContext.getPackageName(), ITEM_TYPE_INAPP) == RESPONSE_OK);
                } catch (RemoteException e) {
                    mSupported = false;
                }
                mListener.onServiceConnected(mSupported);
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
                mService = null;
                mListener.onServiceDisconnected();
            }
        };
        // Setting the package makes the intent explicit, as bindService requires for service
        // intents.
        Intent intent = new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending");
        // When binding cannot start, the listener hears false at once, inside activate.
        if (!mContext.bindService(intent, mServiceConnection, Context.BIND_AUTO_CREATE)) {
            mServiceConnection = null;
            mListener.onServiceConnected(false);
        }
    }

    public void deactivate() {
        if (mServiceConnection != null) {
            // unbindService does not call onServiceDisconnected, so mService is cleared here as
            // well.
            mContext.unbindService(mServiceConnection);
            mServiceConnection = null;
        }
        mService = null;
    }

    public boolean canMakePayments() {
        return (mService != null) && mSupported;
    }

    public void fetchProducts(String[] productIDs) {
        // Returns at once; the products and the response code arrive later through
        // onStoreFetchProductsRequest.
        new FetchProductsTask().execute(productIDs);
    }

    public void purchase(@NonNull Activity activity, @NonNull Product product, int requestCode, String payload) {
        // Remembered so onActivityResult can tell this purchase's result from other activity
        // results.
        mRequestCode = requestCode;
        mPurchasedID = null;
        try {
            Bundle buy = service().getBuyIntent(API_VERSION, mContext.getPackageName(), product.getProductIdentifier(), ITEM_TYPE_INAPP, payload);
            mLastError = buy.getInt(RESPONSE_CODE);
            if (mLastError == RESPONSE_OK) {
                PendingIntent pendingIntent = buy.getParcelable(BUY_INTENT);
                // On success the listener is not called here; the outcome comes later through
                // onActivityResult.
                activity.startIntentSenderForResult(pendingIntent.getIntentSender(), requestCode, new Intent(), 0, 0, 0);
                return;
            }
        } catch (RemoteException | IntentSender.SendIntentException e) {
            mLastError = ERROR_REMOTE;
        }
        // Reached only for a non-OK response code or a failed call, so the listener hears the
        // failure before purchase returns.
        mListener.onStorePurchase();
    }

    public boolean onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        if (requestCode != mRequestCode) return false;

        mPurchasedID = null;
        // A result without data counts as failed verification. Data with no RESPONSE_CODE counts
        // as OK and goes on to signature checking. resultCode is not used.
        mLastError = (data != null) ? data.getIntExtra(RESPONSE_CODE, RESPONSE_OK) : ERROR_VERIFICATION;
        if (mLastError == RESPONSE_OK) {
            Payment payment = verifiedPayment(data.getStringExtra(INAPP_PURCHASE_DATA), data.getStringExtra(INAPP_DATA_SIGNATURE));
            if (payment != null) {
                mProductsPurchased.add(payment);
                mPurchasedID = payment.getProductIdentifier();
            } else {
                mLastError = ERROR_VERIFICATION;
            }
        }
        mListener.onStorePurchase();
        return true;
    }

    public void restore() {
        // Cleared first, so a failed restore leaves an empty list.
        mProductsRestored.clear();
        try {
            Bundle owned = service().getPurchases(API_VERSION, mContext.getPackageName(), ITEM_TYPE_INAPP, null);
            mLastError = owned.getInt(RESPONSE_CODE);
            if (mLastError == RESPONSE_OK) {
                ArrayList<String> purchases = owned.getStringArrayList(INAPP_PURCHASE_DATA_LIST);
                ArrayList<String> signatures = owned.getStringArrayList(INAPP_DATA_SIGNATURE_LIST);
                // Signatures are matched to purchases by position in the two lists.
                for (int i = 0; i < purchases.size(); i++) {
                    // A purchase that does not verify is left out.
                    Payment payment = verifiedPayment(purchases.get(i), signatures.get(i));
                    if (payment != null) mProductsRestored.add(payment);
                }
            }
        } catch (RemoteException e) {
            mLastError = ERROR_REMOTE;
        }
        mListener.onStoreRestore();
    }

    public void consume(@NonNull Payment payment) {
        try {
            // consumePurchase returns the response code directly instead of in a Bundle.
            mLastError = service().consumePurchase(API_VERSION, mContext.getPackageName(), payment.mPurchaseToken);
        } catch (RemoteException e) {
            mLastError = ERROR_REMOTE;
        }
        // Removed from both lists by identity, because Payment does not override equals; a Payment
        // from either list works.
        if (mLastError == RESPONSE_OK) {
            mProductsPurchased.remove(payment);
            mProductsRestored.remove(payment);
        }
        // Called for success and failure alike; getLastError tells them apart.
        mListener.onStoreConsume(payment.getProductIdentifier());
    }

    /**
     * These getters return the live lists, not copies.
     */
    public ArrayList<Product> getAvailableProducts() { return mAvailableProducts; }
    public ArrayList<Payment> getProductsPurchased() { return mProductsPurchased; }
    public ArrayList<Payment> getProductsRestored() { return mProductsRestored; }
    public int getLastError() { return mLastError; }
    @Nullable
    public String getPurchasedID() { return mPurchasedID; }

    @NonNull
    private IInAppBillingService service() throws RemoteException {
        // A missing connection takes the same RemoteException path as a failed call, which ends in
        // ERROR_REMOTE.
        if (mService == null) throw new RemoteException("billing service not connected");
        return mService;
    }

    /**
     * The purchase as a Payment only when its signature verifies with the public key (SHA1withRSA,
     * an X.509 key in base64); null otherwise.
     */
    @Nullable
    private Payment verifiedPayment(@Nullable String purchaseData, @Nullable String signature) {
        if (purchaseData == null || signature == null) return null;
        try {
            // The key is decoded and parsed on every call. A malformed key throws, is caught below
            // and also gives null.
            PublicKey key = KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(Base64.decode(mPublicKey, Base64.DEFAULT)));
            Signature verifier = Signature.getInstance("SHA1withRSA");
            verifier.initVerify(key);
            // The signature covers the exact UTF-8 bytes of the JSON text, so it is checked before
            // the text is parsed.
            verifier.update(purchaseData.getBytes(StandardCharsets.UTF_8));
            if (!verifier.verify(Base64.decode(signature, Base64.DEFAULT))) return null;
            // If productId or purchaseToken is missing, Payment throws JSONException, which also
            // gives null.
            return new Payment(new JSONObject(purchaseData));
        } catch (GeneralSecurityException | IllegalArgumentException | JSONException e) {
            return null;
        }
    }

    private class FetchProductsTask extends AsyncTask<String, Integer, ArrayList<Product>> {
        /**
         * Written in doInBackground and read in onPostExecute, which AsyncTask runs after
         * doInBackground has finished.
         */
        private int mResponse;

        @Override
        protected ArrayList<Product> doInBackground(String... productIDs) {
            ArrayList<Product> products = new ArrayList<>();
            Bundle skus = new Bundle();
            // The Bundle needs an ArrayList, so the fixed-size list from asList is copied into
            // one.
            skus.putStringArrayList(ITEM_ID_LIST, new ArrayList<>(Arrays.asList(productIDs)));
            try {
                Bundle details = service().getSkuDetails(API_VERSION, mContext.getPackageName(), ITEM_TYPE_INAPP, skus);
                mResponse = details.getInt(RESPONSE_CODE);
                if (mResponse == RESPONSE_OK) {
                    // One JSON entry that cannot be parsed sets ERROR_REMOTE, yet the products
                    // parsed before it are still returned.
                    for (String json : details.getStringArrayList(DETAILS_LIST)) {
                        products.add(new Product(new JSONObject(json)));
                    }
                }
            } catch (RemoteException | JSONException e) {
                mResponse = ERROR_REMOTE;
            }
            return products;
        }

        @Override
        protected void onPostExecute(@NonNull ArrayList<Product> products) {
            // Runs on the main thread, so the product list only changes there.
            mAvailableProducts = products;
            mLastError = mResponse;
            mListener.onStoreFetchProductsRequest();
        }
    }
}
