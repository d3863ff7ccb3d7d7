package com.android.vending.billing;

import android.os.Bundle;

/**
 * The Play Store's in-app billing service, version 3: the calls that BillingServiceImpl makes. Each
 * answers RESPONSE_CODE, directly or in its Bundle (0 is OK).
 */
interface IInAppBillingService {
    int isBillingSupported(int apiVersion, String packageName, String type);

    /** skusBundle holds ITEM_ID_LIST; the answer holds DETAILS_LIST, one JSON string each. */
    Bundle getSkuDetails(int apiVersion, String packageName, String type, in Bundle skusBundle);

    /** The answer's BUY_INTENT is a PendingIntent whose result holds INAPP_PURCHASE_DATA and INAPP_DATA_SIGNATURE. */
    Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload);

    /** The answer holds INAPP_PURCHASE_DATA_LIST and INAPP_DATA_SIGNATURE_LIST. */
    Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken);

    int consumePurchase(int apiVersion, String packageName, String purchaseToken);
}
