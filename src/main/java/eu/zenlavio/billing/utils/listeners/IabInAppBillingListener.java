package eu.zenlavio.billing.utils.listeners;

import eu.zenlavio.billing.utils.IabResult;
import eu.zenlavio.billing.utils.Purchase;

import java.util.List;

public interface IabInAppBillingListener {

    /**
     * Called when setup is finished (successful or not).
     *
     * @param result the result. If the result is failure, then the in-app billing should be disabled.
     */
    void onSetupFinished(IabResult result);

    /**
     * Called when a purchase is complete.
     *
     * @param purchase the purchase object.
     * @param result   the result.
     */
    void onPurchaseFinished(Purchase purchase, IabResult result, String sku, boolean directCallFromGooglePlayActivity);

    /**
     * Called after a consume is finished.
     *
     * @param purchases the purchases that we've just consumed.
     * @param results   the results of the consumes' operations in order of the purchases.
     */
    void onConsumeFinished(List<Purchase> purchases, List<IabResult> results);

    /**
     * Called after a query for sku details is finished.
     *
     * @param skus   the queried skus.
     * @param result the result of the query for details.
     */
    void onSkuDetailsRetrieved(List<String> skus, final IabResult result);
}
