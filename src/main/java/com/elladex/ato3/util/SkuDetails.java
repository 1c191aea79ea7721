package com.elladex.ato3.util;

import org.json.JSONException;
import org.json.JSONObject;

/** One product as the store's getSkuDetails describes it in JSON. */
public class SkuDetails {
    private final String mSku;
    private final String mPrice;

    public SkuDetails(String json) throws JSONException {
        JSONObject o = new JSONObject(json);
        this.mSku = o.getString("productId");
        this.mPrice = o.getString("price");
    }

    public String getSku() {
        return this.mSku;
    }

    /** The store's formatted price, currency included. */
    public String getPrice() {
        return this.mPrice;
    }
}
