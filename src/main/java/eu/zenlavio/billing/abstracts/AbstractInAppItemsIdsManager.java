package eu.zenlavio.billing.abstracts;

import eu.zenlavio.billing.core.GooglePlayInAppItem;
import eu.zenlavio.billing.utils.listeners.IabOnInAppItemsDownloadedListener;

import java.util.List;

public abstract class AbstractInAppItemsIdsManager {

    // List of in-app items ids
    private List<GooglePlayInAppItem> mItemsIds = null;

    /**
     * Null until setAvailableItemsIds is called.
     */
    public List<GooglePlayInAppItem> getItemsIds() {
        return mItemsIds;
    }

    /**
     * Set available <code>GooglePlayInAppItem</code> ids.
     */
    public void setAvailableItemsIds(List<GooglePlayInAppItem> availableItems) {
        this.mItemsIds = availableItems;
    }

    /**
     * Check whether all ids were prepared
     */
    public boolean areItemsIdsReady() {
        // An empty list counts as not ready, the same as null.
        return getItemsIds() != null && getItemsIds().size() > 0;
    }

    /**
     * Check whether item with given <code>sku</code> is autoconsumable
     */
    public boolean isItemAutoConsumable(String sku) {
        // Throws NullPointerException if the ids are not set yet. The first item with a matching
        // sku decides, and an unknown sku gives false.
        for (GooglePlayInAppItem item : getItemsIds())
            if (item.getSku().equals(sku))
                return item.isAutoConsumable();

        return false;
    }

    /**
     * Prepare items ids and notify the given listener when done.
     */
    public abstract void prepareItemsIds(IabOnInAppItemsDownloadedListener onItemsIdsReadyListener);
}
