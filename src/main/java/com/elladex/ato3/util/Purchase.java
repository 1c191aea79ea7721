/*
 * Parses a purchase's JSON once, at construction, and keeps the exact signed text and its
 * signature, so both can be passed on unchanged while the SKU, payload and token are read from
 * fields.
 */
package com.elladex.ato3.util;

import org.json.JSONException;
import org.json.JSONObject;

/** One purchase: the store's signed JSON and the fields that billing reads from it. */
public class Purchase {
    private final String mOriginalJson;
    private final String mSignature;
    private final String mSku;
    private final String mDeveloperPayload;
    private final String mToken;

    public Purchase(String json, String signature) throws JSONException {
        JSONObject o = new JSONObject(json);
        this.mOriginalJson = json;
        this.mSignature = signature;
        // productId is required and throws JSONException when absent; the payload and token fall
        // back to an empty string.
        this.mSku = o.getString("productId");
        this.mDeveloperPayload = o.optString("developerPayload");
        this.mToken = o.optString("purchaseToken");
    }

    public String getSku() {
        return this.mSku;
    }

    public String getDeveloperPayload() {
        return this.mDeveloperPayload;
    }

    public String getToken() {
        return this.mToken;
    }

    public String getSignature() {
        return this.mSignature;
    }

    public String getOriginalJson() {
        return this.mOriginalJson;
    }
}
