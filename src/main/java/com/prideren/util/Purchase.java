/*
 * Parses one purchase record from the billing service's JSON string into immutable fields, which
 * callers read through the getters.
 */
package com.prideren.util;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A purchase the billing service reported, read from its purchase data JSON.
 */
public class Purchase {
    private final String mSku;
    private final long mPurchaseTime;
    private final boolean mAutoRenewing;

    /**
     * A missing productId throws JSONException, while an absent purchaseTime reads as 0 and an
     * absent autoRenewing as false.
     */
    Purchase(String purchaseData) throws JSONException {
        JSONObject o = new JSONObject(purchaseData);
        mSku = o.getString("productId");
        mPurchaseTime = o.optLong("purchaseTime");
        mAutoRenewing = o.optBoolean("autoRenewing");
    }

    public String getSku() { return mSku; }
    public long getPurchaseTime() { return mPurchaseTime; }
    public boolean isAutoRenewing() { return mAutoRenewing; }
}
