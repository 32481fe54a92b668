package eu.zenlavio.billing.core;

/**
 * Represents an item you wish to sell using In-App billing.
 */
public class GooglePlayInAppItem {

    // Whether this item is consumable or not
    private final boolean mIsConsumable;
    // Whether items has to be consumed automatically after each purchase (and signature check)
    private final boolean mIsAutoConsumable;
    // sku of this item
    private final String mSku;

    /**
     * Creates a new in-app item.
     * @param sku sku of this item
     * @param isConsumable whether this item is consumable or not
     * @param isAutoConsumable whether items has to be consumed automatically after each purchase (and signature check)
     */
    public GooglePlayInAppItem(String sku, boolean isConsumable, boolean isAutoConsumable) {
        this.mSku = sku;
        this.mIsConsumable = isConsumable;
        this.mIsAutoConsumable = isAutoConsumable;
        // A throwing constructor leaves no object, so an item that is autoconsumable but not
        // consumable can never exist.
        if (isAutoConsumable && !isConsumable)
            throw new RuntimeException("GooglePlayInAppItem cannot be autoconsumable and not consumable at the same time!");
    }

    /**
     * Verifies whether this item is consumable or not.
     */
    public boolean isConsumable() {
        return mIsConsumable;
    }

    /**
     * Verifies whether this items has to be consumed automatically after each purchase (and signature check).
     * Every <code>autoconsumable</code> item is also <code>consumable</code> item.
     */
    public boolean isAutoConsumable() {
        // The extra consumable test mirrors the constructor rule; under that rule this equals
        // mIsAutoConsumable.
        return mIsConsumable && mIsAutoConsumable;
    }

    /**
     * Gets the <code>sku</code> of this item.
     */
    public String getSku() {
        return mSku;
    }
}
