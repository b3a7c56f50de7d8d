package com.prideren.util;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Store listing of one product, read from a JSON string of the service's DETAILS_LIST.
 */
public class SkuDetails {
    final String mSku;
    private final String mPrice;
    private final String mDescription;

    SkuDetails(String json) throws JSONException {
        JSONObject o = new JSONObject(json);
        mSku = o.getString("productId");
        mPrice = o.optString("price");
        mDescription = o.optString("description");
    }

    public String getPrice() { return mPrice; }
    public String getDescription() { return mDescription; }
}
