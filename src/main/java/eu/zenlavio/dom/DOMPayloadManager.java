package eu.zenlavio.dom;

import eu.zenlavio.billing.abstracts.AbstractPayloadManager;
import eu.zenlavio.billing.utils.Purchase;

public class DOMPayloadManager implements AbstractPayloadManager {


    @Override
    public boolean verifyDeveloperPayload(Purchase purchase) {
        String purchasePayload = purchase.getDeveloperPayload();
        String correctPayload = createPayloadForSku(purchase.getSku());
        return purchasePayload.equals(correctPayload);
    }

    /**
     * Creates the developer payload sent when initiating a purchase.
     *
     * @param sku the SKU that was purchased.  Currently ignored.
     * @return the payload, currently always empty.
     */
    @Override
    public String createPayloadForSku(String sku) {
        return "";
    }

    public int getUserIdFromPayload(String developerPayload) {
    return Integer.parseInt(developerPayload);
    }
}
