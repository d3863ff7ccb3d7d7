package jp.galvoza.mkf.os.iab;

import android.support.annotation.NonNull;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A product the store sells, read from one JSON entry of getSkuDetails' DETAILS_LIST. Native code
 * reads its fields.
 */
public class Product {
    final String mProductId;
    final String mTitle;
    final String mDescription;
    final String mPrice;

    Product(@NonNull JSONObject details) throws JSONException {
        mProductId = details.getString("productId");
        mTitle = details.optString("title");
        mDescription = details.optString("description");
        mPrice = details.optString("price");
    }

    @NonNull
    public String getProductIdentifier() { return mProductId; }
}
