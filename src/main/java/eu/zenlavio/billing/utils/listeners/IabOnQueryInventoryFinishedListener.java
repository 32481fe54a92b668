package eu.zenlavio.billing.utils.listeners;

import eu.zenlavio.billing.utils.IabResult;
import eu.zenlavio.billing.utils.Inventory;

import java.util.List;

public interface IabOnQueryInventoryFinishedListener {
    /**
     * Called when the GooglePlay inventory was queried and now it's returned ready for use.
     *
     * @param result      the result.
     * @param inventory   the inventory with the account's purchases.
     * @param pendingSkus the pending skus, whose handling is delegated to the listeners.
     */
    void onQueryInventoryFinished(IabResult result, Inventory inventory, List<String> pendingSkus);
}
