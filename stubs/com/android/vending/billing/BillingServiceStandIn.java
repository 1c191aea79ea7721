// Stand-in for the store's in-app billing service (API version 3), which cannot run here. It keeps
// the products and prices that its caller gives it, the owned purchases and their consumption, and
// signs the purchase data that it makes with a key pair of its own. It answers unpaid: its checkout
// ends as cancelled by the user unless a test's own call to setPays(true) has set it to pay.
package com.android.vending.billing;

import android.app.Activity;
import android.app.Instrumentation;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Base64;

import org.json.JSONException;
import org.json.JSONObject;

import java.security.GeneralSecurityException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Signature;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

public class BillingServiceStandIn extends IInAppBillingService.Stub {
    public static final ComponentName COMPONENT = new ComponentName("com.android.vending", "com.android.vending.billing.InAppBillingService");
    private static final int RESULT_OK = 0;
    private static final int RESULT_USER_CANCELED = 1;
    private static final int RESULT_BILLING_UNAVAILABLE = 3;
    private static final int RESULT_ITEM_UNAVAILABLE = 4;
    private static final int RESULT_ITEM_ALREADY_OWNED = 7;
    private static final int RESULT_ITEM_NOT_OWNED = 8;

    private final Context context;
    private final KeyPair keys;
    private final Map<String, String> prices = new LinkedHashMap<>();
    /** Owned purchases by SKU: their JSON, its signature and the purchase token. */
    private final Map<String, String[]> owned = new LinkedHashMap<>();
    private boolean pays = false;
    private String checkoutPackage;
    private String checkoutSku;
    private String checkoutPayload;

    public BillingServiceStandIn(Context context) throws GeneralSecurityException {
        this.context = context;
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(2048);
        this.keys = generator.generateKeyPair();
    }

    /** The base64 X.509 public key that verifies this service's signatures. */
    public String getPublicKey() {
        return Base64.encodeToString(this.keys.getPublic().getEncoded(), Base64.NO_WRAP);
    }

    public void setPrice(String sku, String price) {
        this.prices.put(sku, price);
    }

    public void setPays(boolean pays) {
        this.pays = pays;
    }

    /**
     * Ends the checkout that the last buy intent started, as the store's checkout activity would
     * answer it: cancelled by the user, or, when set to pay, a signed purchase that is now owned.
     */
    public Instrumentation.ActivityResult checkout() throws GeneralSecurityException, JSONException {
        Intent data = new Intent();
        if (!this.pays) {
            data.putExtra("RESPONSE_CODE", RESULT_USER_CANCELED);
            return new Instrumentation.ActivityResult(Activity.RESULT_CANCELED, data);
        }
        String token = "token." + this.checkoutSku + "." + System.nanoTime();
        String json = new JSONObject().put("orderId", "standin." + System.nanoTime())
                .put("packageName", this.checkoutPackage).put("productId", this.checkoutSku)
                .put("purchaseTime", System.currentTimeMillis()).put("purchaseState", 0)
                .put("developerPayload", this.checkoutPayload).put("purchaseToken", token).toString();
        Signature signer = Signature.getInstance("SHA1withRSA");
        signer.initSign(this.keys.getPrivate());
        signer.update(json.getBytes());
        String signature = Base64.encodeToString(signer.sign(), Base64.NO_WRAP);
        this.owned.put(this.checkoutSku, new String[]{json, signature, token});
        data.putExtra("RESPONSE_CODE", RESULT_OK);
        data.putExtra("INAPP_PURCHASE_DATA", json);
        data.putExtra("INAPP_DATA_SIGNATURE", signature);
        return new Instrumentation.ActivityResult(Activity.RESULT_OK, data);
    }

    @Override
    public int isBillingSupported(int apiVersion, String packageName, String type) {
        return apiVersion >= 3 && "inapp".equals(type) ? RESULT_OK : RESULT_BILLING_UNAVAILABLE;
    }

    @Override
    public Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skusBundle) {
        ArrayList<String> details = new ArrayList<>();
        for (String sku : skusBundle.getStringArrayList("ITEM_ID_LIST")) {
            if (this.prices.containsKey(sku)) {
                details.add("{\"productId\":" + JSONObject.quote(sku) + ",\"type\":\"inapp\",\"price\":" + JSONObject.quote(this.prices.get(sku)) + "}");
            }
        }
        Bundle bundle = response(RESULT_OK);
        bundle.putStringArrayList("DETAILS_LIST", details);
        return bundle;
    }

    @Override
    public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) {
        if (!this.prices.containsKey(sku)) {
            return response(RESULT_ITEM_UNAVAILABLE);
        }
        if (this.owned.containsKey(sku)) {
            return response(RESULT_ITEM_ALREADY_OWNED);
        }
        this.checkoutPackage = packageName;
        this.checkoutSku = sku;
        this.checkoutPayload = developerPayload;
        Intent checkout = new Intent("com.android.vending.billing.PURCHASE").setPackage("com.android.vending");
        Bundle bundle = response(RESULT_OK);
        bundle.putParcelable("BUY_INTENT", PendingIntent.getActivity(this.context, 0, checkout, PendingIntent.FLAG_IMMUTABLE));
        return bundle;
    }

    @Override
    public Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) {
        ArrayList<String> skus = new ArrayList<>();
        ArrayList<String> data = new ArrayList<>();
        ArrayList<String> signatures = new ArrayList<>();
        for (Map.Entry<String, String[]> purchase : this.owned.entrySet()) {
            skus.add(purchase.getKey());
            data.add(purchase.getValue()[0]);
            signatures.add(purchase.getValue()[1]);
        }
        Bundle bundle = response(RESULT_OK);
        bundle.putStringArrayList("INAPP_PURCHASE_ITEM_LIST", skus);
        bundle.putStringArrayList("INAPP_PURCHASE_DATA_LIST", data);
        bundle.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", signatures);
        return bundle;
    }

    @Override
    public int consumePurchase(int apiVersion, String packageName, String purchaseToken) {
        for (Map.Entry<String, String[]> purchase : this.owned.entrySet()) {
            if (purchase.getValue()[2].equals(purchaseToken)) {
                this.owned.remove(purchase.getKey());
                return RESULT_OK;
            }
        }
        return RESULT_ITEM_NOT_OWNED;
    }

    /** True while sku is owned and not yet consumed. */
    public boolean owns(String sku) {
        return this.owned.containsKey(sku);
    }

    private static Bundle response(int code) {
        Bundle bundle = new Bundle();
        bundle.putInt("RESPONSE_CODE", code);
        return bundle;
    }
}
