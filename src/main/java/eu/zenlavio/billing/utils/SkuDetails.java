package eu.zenlavio.billing.utils;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The details of one item as Google Play's billing service reports them.
 */
public class SkuDetails {

    private final String mSku;
    private final String mJson;

    public SkuDetails(String json) throws JSONException {
        this.mSku = new JSONObject(json).getString("productId");
        this.mJson = json;
    }

    public String getSku() {
        return mSku;
    }

    @Override
    public String toString() {
        return "SkuDetails: " + mJson;
    }
}
