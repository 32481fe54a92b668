/*
 * Checks the payload and item rules directly on the game's managers, with no service and no
 * Robolectric runner.
 */
package eu.zenlavio.dom;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import eu.zenlavio.billing.core.GooglePlayInAppItem;
import eu.zenlavio.billing.utils.Purchase;
import eu.zenlavio.billing.utils.listeners.IabOnInAppItemsDownloadedListener;

import org.junit.Test;

import java.util.ArrayList;
import java.util.List;

/**
 * The payload and item rules that decide what is reported and consumed.
 */
public class BillingRulesTest {

    @Test
    public void purchaseVerifiesOnlyWithThePayloadCreatedForItsSku() throws Exception {
        // The payload is created for the sku by the same manager that then verifies it.
        DOMPayloadManager payloads = new DOMPayloadManager();
        String sku = "eu.zenlavio.dom.cash200";
        // The purchase JSON is built by hand with only productId and developerPayload.
        String json = "{\"productId\":\"" + sku + "\",\"developerPayload\":\"" + payloads.createPayloadForSku(sku) + "\"}";
        assertTrue(payloads.verifyDeveloperPayload(new Purchase("inapp", json, "signature")));
        String otherPayload = "{\"productId\":\"" + sku + "\",\"developerPayload\":\"someone else's\"}";
        // The same sku with a payload the manager did not create must fail.
        assertFalse(payloads.verifyDeveloperPayload(new Purchase("inapp", otherPayload, "signature")));
    }

    /**
     * Any RuntimeException from the constructor passes; without one the test fails.
     */
    @Test
    public void itemCannotBeAutoConsumableWithoutBeingConsumable() {
        try {
            new GooglePlayInAppItem("eu.zenlavio.dom.cash200", false, true);
            fail("an auto-consumable item that is not consumable");
        } catch (RuntimeException expected) {
        }
    }

    /**
     * Neither a new manager nor an empty item list counts as ready.
     */
    @Test
    public void itemsIdsAreReadyOnlyWithItemsAndUnknownSkusAreNotAutoConsumable() {
        DOMInAppItemsIdsManager manager = new DOMInAppItemsIdsManager();
        assertFalse(manager.areItemsIdsReady());
        manager.setAvailableItemsIds(new ArrayList<GooglePlayInAppItem>());
        assertFalse(manager.areItemsIdsReady());

        // The listener does nothing, and readiness is asserted right after the call, so the test
        // expects prepareItemsIds to fill the items before it returns.
        manager.prepareItemsIds(new IabOnInAppItemsDownloadedListener() {
            @Override
            public void onInAppItemsDownloaded(boolean succeded, List<GooglePlayInAppItem> items) {
            }
        });
        assertTrue(manager.areItemsIdsReady());
        // A listed sku is auto-consumable, and a sku that is not listed is not.
        assertTrue(manager.isItemAutoConsumable("eu.zenlavio.dom.cash5k"));
        assertFalse(manager.isItemAutoConsumable("eu.zenlavio.dom.unknown"));
    }
}
