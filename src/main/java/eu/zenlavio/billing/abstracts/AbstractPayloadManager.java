package eu.zenlavio.billing.abstracts;

import eu.zenlavio.billing.utils.Purchase;

/**
 * Developer payload management for Google Play In-App Billing.
 *
 */
public interface AbstractPayloadManager {

    /**
     * GooglePlayManager auto-consumes only when this returns true.
     */
    public boolean verifyDeveloperPayload(Purchase p);

    /**
     * Called on every purchase launch to build that purchase's payload.
     */
    public String createPayloadForSku(String sku);
}
