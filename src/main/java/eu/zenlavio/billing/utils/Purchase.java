/*
 * Parses the purchase JSON once, in the constructor, and keeps the original string and its
 * signature unchanged for verification. Fields missing from the JSON are read with optString, so
 * they become empty strings; JSON that cannot be parsed makes the constructor throw.
 */
package eu.zenlavio.billing.utils;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A purchase as Google Play's billing service reports it: its JSON and the signature over it.
 */
public class Purchase {

    /**
     * Supplied by the caller from the query or the purchase flow, not read from the JSON.
     */
    private final String mItemType;
    private final String mSku;
    private final String mDeveloperPayload;
    private final String mToken;
    private final String mOriginalJson;
    private final String mSignature;

    public Purchase(String itemType, String jsonPurchaseInfo, String signature) throws JSONException {
        JSONObject json = new JSONObject(jsonPurchaseInfo);
        this.mItemType = itemType;
        // optString returns an empty string when productId is absent, so Inventory then files the
        // purchase under "".
        this.mSku = json.optString("productId");
        this.mDeveloperPayload = json.optString("developerPayload");
        this.mToken = json.optString("purchaseToken");
        // Kept exactly as received, because the signature covers this string.
        this.mOriginalJson = jsonPurchaseInfo;
        this.mSignature = signature;
    }

    public String getItemType() {
        return mItemType;
    }

    public String getSku() {
        return mSku;
    }

    /**
     * Empty when the purchase carries no payload.
     */
    public String getDeveloperPayload() {
        return mDeveloperPayload;
    }

    public String getToken() {
        return mToken;
    }

    public String getOriginalJson() {
        return mOriginalJson;
    }

    public String getSignature() {
        return mSignature;
    }

    @Override
    public String toString() {
        return "Purchase(type:" + mItemType + "): " + mOriginalJson;
    }
}
