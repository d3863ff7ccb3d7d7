// Stands in for the Play Store's in-app billing service (version 3), which cannot be had here.
// Billing is supported; it sells only the products the test adds, with details for those ids only;
// a buy intent is a PendingIntent for its purchase screen, whose result the test delivers; nothing
// is owned (unpaid), so getPurchases lists nothing and consumePurchase answers "item not owned" (8).
package store;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.android.vending.billing.IInAppBillingService;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;
import org.json.JSONException;
import org.json.JSONObject;

public class PlayStore extends IInAppBillingService.Stub {
    private final Context mContext;
    private final Map<String, String> mDetails = new LinkedHashMap<>();

    public PlayStore(Context context) {
        mContext = context;
    }

    public PlayStore addProduct(String productId, String title, String description, String price) throws JSONException {
        mDetails.put(productId, new JSONObject().put("productId", productId).put("type", "inapp")
                .put("title", title).put("description", description).put("price", price).toString());
        return this;
    }

    @Override
    public int isBillingSupported(int apiVersion, String packageName, String type) {
        return (apiVersion == 3 && "inapp".equals(type)) ? 0 : 3;
    }

    @Override
    public Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skusBundle) {
        ArrayList<String> details = new ArrayList<>();
        for (String id : skusBundle.getStringArrayList("ITEM_ID_LIST")) {
            if (mDetails.containsKey(id)) details.add(mDetails.get(id));
        }
        Bundle answer = response(0);
        answer.putStringArrayList("DETAILS_LIST", details);
        return answer;
    }

    @Override
    public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) {
        if (!mDetails.containsKey(sku)) return response(4); // item unavailable
        Intent screen = new Intent("com.android.vending.billing.PURCHASE").setPackage("com.android.vending").putExtra("sku", sku);
        Bundle answer = response(0);
        answer.putParcelable("BUY_INTENT", PendingIntent.getActivity(mContext, 0, screen, PendingIntent.FLAG_IMMUTABLE));
        return answer;
    }

    @Override
    public Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) {
        Bundle answer = response(0);
        answer.putStringArrayList("INAPP_PURCHASE_DATA_LIST", new ArrayList<String>());
        answer.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", new ArrayList<String>());
        return answer;
    }

    @Override
    public int consumePurchase(int apiVersion, String packageName, String purchaseToken) {
        return 8;
    }

    private static Bundle response(int code) {
        Bundle answer = new Bundle();
        answer.putInt("RESPONSE_CODE", code);
        return answer;
    }
}
