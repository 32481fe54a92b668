package eu.zenlavio.billing.utils;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Owned purchases and item details, each by sku.
 */
public class Inventory {

    private final Map<String, Purchase> mPurchases = new ConcurrentHashMap<String, Purchase>();
    private final Map<String, SkuDetails> mSkuDetails = new ConcurrentHashMap<String, SkuDetails>();

    /**
     * Null when the sku is not owned.
     */
    public Purchase getPurchase(String sku) {
        return mPurchases.get(sku);
    }

    /**
     * Null when no details were queried for the sku.
     */
    public SkuDetails getSkuDetails(String sku) {
        return mSkuDetails.get(sku);
    }

    public void erasePurchase(String sku) {
        mPurchases.remove(sku);
    }

    void addPurchase(Purchase purchase) {
        mPurchases.put(purchase.getSku(), purchase);
    }

    void addSkuDetails(SkuDetails details) {
        mSkuDetails.put(details.getSku(), details);
    }

    @Override
    public String toString() {
        return "Inventory: purchases " + mPurchases.values() + ", details " + mSkuDetails.values();
    }
}
