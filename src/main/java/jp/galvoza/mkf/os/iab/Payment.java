package jp.galvoza.mkf.os.iab;

import android.support.annotation.NonNull;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A purchase whose signature verified, read from its INAPP_PURCHASE_DATA JSON. The token is what
 * consumePurchase takes.
 */
public class Payment {
    private final String mProductId;
    final String mPurchaseToken;

    Payment(@NonNull JSONObject purchaseData) throws JSONException {
        mProductId = purchaseData.getString("productId");
        mPurchaseToken = purchaseData.getString("purchaseToken");
    }

    @NonNull
    public String getProductIdentifier() { return mProductId; }
}
