/*
 * Signs with a key pair generated once per JVM instead of the app's Play key, so only its own
 * publicKey() verifies these purchases.
 */
package com.android.vending.billing;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import org.json.JSONException;
import org.json.JSONObject;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.PublicKey;
import java.security.Signature;
import java.util.ArrayList;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

/**
 * Stand-in for Google Play's in-app billing service (a billing service, a host), run in-process.
 * It answers unpaid: billing is supported, any sku has details, the purchase screen's reply says
 * that the user did not pay, nothing is owned. Only a test may make it paid, by overriding
 * isPaid(): the reply then carries a purchase signed with this stand-in's key pair, and the
 * purchase stays owned until it is consumed.
 */
public class InAppBillingServiceStandIn extends IInAppBillingService.Stub {

    private static final int RESULT_OK = 0;
    private static final int RESULT_USER_CANCELED = 1;
    private static final int RESULT_BILLING_UNAVAILABLE = 3;
    private static final int RESULT_ITEM_NOT_OWNED = 8;

    private static KeyPair sKeyPair = null;

    private final Context mContext;
    // Owned purchases by token: item type, purchase JSON, signature
    private final Map<String, String[]> mOwned = new LinkedHashMap<String, String[]>();
    private int mBuyIntentCount = 0;

    public InAppBillingServiceStandIn(Context context) {
        this.mContext = context;
    }

    /**
     * The key that verifies the purchases this stand-in signs.
     */
    public static synchronized PublicKey publicKey() {
        return keyPair().getPublic();
    }

    private static synchronized KeyPair keyPair() {
        if (sKeyPair == null) {
            try {
                KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
                generator.initialize(2048);
                sKeyPair = generator.generateKeyPair();
            } catch (GeneralSecurityException e) {
                throw new RuntimeException(e);
            }
        }
        return sKeyPair;
    }

    protected boolean isPaid() {
        return false;
    }

    @Override
    public int isBillingSupported(int apiVersion, String packageName, String type) {
        return "inapp".equals(type) || "subs".equals(type) ? RESULT_OK : RESULT_BILLING_UNAVAILABLE;
    }

    @Override
    public Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skusBundle) {
        ArrayList<String> details = new ArrayList<String>();
        try {
            for (String sku : skusBundle.getStringArrayList("ITEM_ID_LIST")) {
                // Details carry only productId, type and title, with no price fields, whereas
                // Play's details also give price and description.
                details.add(new JSONObject().put("productId", sku).put("type", type).put("title", "Item " + sku).toString());
            }
        } catch (JSONException e) {
            throw new RuntimeException(e);
        }
        Bundle bundle = new Bundle();
        bundle.putInt("RESPONSE_CODE", RESULT_OK);
        bundle.putStringArrayList("DETAILS_LIST", details);
        return bundle;
    }

    /**
     * The buy intent holds the purchase screen's reply, which the screen hands back as its result.
     */
    @Override
    public synchronized Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) {
        Intent reply = new Intent("com.android.vending.billing.PURCHASE");
        // Each paid call adds a new owned purchase even for an sku already owned, where Play
        // answers ITEM_ALREADY_OWNED (7).
        if (isPaid()) {
            String token = UUID.randomUUID().toString();
            try {
                String json = new JSONObject().put("orderId", "GPA." + token).put("packageName", packageName)
                        .put("productId", sku).put("purchaseTime", System.currentTimeMillis()).put("purchaseState", 0)
                        .put("developerPayload", developerPayload).put("purchaseToken", token).toString();
                Signature signer = Signature.getInstance("SHA1withRSA");
                signer.initSign(keyPair().getPrivate());
                signer.update(json.getBytes(StandardCharsets.UTF_8));
                String signature = Base64.getEncoder().encodeToString(signer.sign());
                mOwned.put(token, new String[] { type, json, signature });
                reply.putExtra("RESPONSE_CODE", RESULT_OK);
                reply.putExtra("INAPP_PURCHASE_DATA", json);
                reply.putExtra("INAPP_DATA_SIGNATURE", signature);
            } catch (JSONException | GeneralSecurityException e) {
                throw new RuntimeException(e);
            }
        } else {
            reply.putExtra("RESPONSE_CODE", RESULT_USER_CANCELED);
        }
        Bundle bundle = new Bundle();
        bundle.putInt("RESPONSE_CODE", RESULT_OK);
        bundle.putParcelable("BUY_INTENT", PendingIntent.getActivity(mContext, ++mBuyIntentCount, reply, PendingIntent.FLAG_IMMUTABLE));
        return bundle;
    }

    @Override
    public synchronized Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) {
        ArrayList<String> data = new ArrayList<String>();
        ArrayList<String> signatures = new ArrayList<String>();
        // continuationToken is ignored and every owned item of the type comes in one page, without
        // the INAPP_PURCHASE_ITEM_LIST that Play also returns.
        for (String[] purchase : mOwned.values()) {
            if (purchase[0].equals(type)) {
                data.add(purchase[1]);
                signatures.add(purchase[2]);
            }
        }
        Bundle bundle = new Bundle();
        bundle.putInt("RESPONSE_CODE", RESULT_OK);
        bundle.putStringArrayList("INAPP_PURCHASE_DATA_LIST", data);
        bundle.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", signatures);
        return bundle;
    }

    @Override
    public synchronized int consumePurchase(int apiVersion, String packageName, String purchaseToken) {
        String[] purchase = mOwned.get(purchaseToken);
        if (purchase == null || !purchase[0].equals("inapp"))
            return RESULT_ITEM_NOT_OWNED;
        mOwned.remove(purchaseToken);
        return RESULT_OK;
    }
}
