package com.android.vending.billing;

import android.os.Bundle;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Stands in for Google Play's in-app billing service (the store behind IInAppBillingService,
 * version 3). It is a plain stand-in, not a rebuild of the store: it lists the subscriptions it is
 * given, with their prices, and sells nothing. getBuyIntent always answers
 * RESULT_ITEM_UNAVAILABLE without a buy intent, so no payment is ever taken. It owns no purchase
 * unless a test calls recordPurchase; it cannot sign, so the purchases it reports carry an empty
 * signature. It has no in-app products.
 * Tests bind it through Robolectric for the intent with action
 * "com.android.vending.billing.InAppBillingService.BIND" and package "com.android.vending".
 */
public class StandInBillingService extends IInAppBillingService.Stub {
    public static final int RESULT_OK = 0;
    public static final int RESULT_BILLING_UNAVAILABLE = 3;
    public static final int RESULT_ITEM_UNAVAILABLE = 4;
    public static final int RESULT_DEVELOPER_ERROR = 5;

    private final Map<String, JSONObject> subscriptions = new LinkedHashMap<>();
    private final Map<String, Long> purchaseTimes = new LinkedHashMap<>();

    /** Lists a subscription. Returns this, so calls can be chained. */
    public StandInBillingService addSubscription(String sku, String title, String price, String description) {
        subscriptions.put(sku, json("productId", sku, "type", "subs", "price", price,
                "title", title, "description", description));
        return this;
    }

    /** Records that a listed subscription is owned, bought now. For tests only: no sale is made. */
    public void recordPurchase(String sku) {
        if (!subscriptions.containsKey(sku)) {
            throw new IllegalArgumentException("Not a listed subscription: " + sku);
        }
        purchaseTimes.put(sku, System.currentTimeMillis());
    }

    @Override
    public int isBillingSupported(int apiVersion, String packageName, String type) {
        return isSupported(apiVersion, type) ? RESULT_OK : RESULT_BILLING_UNAVAILABLE;
    }

    @Override
    public Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skusBundle) {
        if (!isSupported(apiVersion, type)) {
            return response(RESULT_BILLING_UNAVAILABLE);
        }
        ArrayList<String> skus = skusBundle == null ? null : skusBundle.getStringArrayList("ITEM_ID_LIST");
        if (skus == null) {
            return response(RESULT_DEVELOPER_ERROR);
        }
        // Unknown ids are left out, as the store does.
        ArrayList<String> details = new ArrayList<>();
        for (String sku : skus) {
            JSONObject subscription = "subs".equals(type) ? subscriptions.get(sku) : null;
            if (subscription != null) {
                details.add(subscription.toString());
            }
        }
        Bundle bundle = response(RESULT_OK);
        bundle.putStringArrayList("DETAILS_LIST", details);
        return bundle;
    }

    /** Refuses every sale: nothing can be bought from the stand-in. */
    @Override
    public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) {
        return response(isSupported(apiVersion, type) ? RESULT_ITEM_UNAVAILABLE : RESULT_BILLING_UNAVAILABLE);
    }

    @Override
    public Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) {
        if (!isSupported(apiVersion, type)) {
            return response(RESULT_BILLING_UNAVAILABLE);
        }
        ArrayList<String> items = new ArrayList<>();
        ArrayList<String> data = new ArrayList<>();
        ArrayList<String> signatures = new ArrayList<>();
        if ("subs".equals(type)) {
            for (Map.Entry<String, Long> purchase : purchaseTimes.entrySet()) {
                String sku = purchase.getKey();
                items.add(sku);
                data.add(json("packageName", packageName, "productId", sku, "purchaseTime", purchase.getValue(),
                        "purchaseState", 0, "purchaseToken", "stand-in." + sku, "autoRenewing", true).toString());
                // Unsigned: the stand-in has no key of the store.
                signatures.add("");
            }
        }
        Bundle bundle = response(RESULT_OK);
        bundle.putStringArrayList("INAPP_PURCHASE_ITEM_LIST", items);
        bundle.putStringArrayList("INAPP_PURCHASE_DATA_LIST", data);
        bundle.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", signatures);
        return bundle;
    }

    private static boolean isSupported(int apiVersion, String type) {
        return apiVersion == 3 && ("subs".equals(type) || "inapp".equals(type));
    }

    private static Bundle response(int code) {
        Bundle bundle = new Bundle();
        bundle.putInt("RESPONSE_CODE", code);
        return bundle;
    }

    private static JSONObject json(Object... keysAndValues) {
        JSONObject object = new JSONObject();
        try {
            for (int i = 0; i < keysAndValues.length; i += 2) {
                object.put((String) keysAndValues[i], keysAndValues[i + 1]);
            }
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
        return object;
    }
}
