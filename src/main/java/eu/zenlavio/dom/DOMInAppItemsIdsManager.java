/*
 * Supplies a fixed list of four in-app items without any download. prepareItemsIds creates an
 * empty list and populateIds fills it, stores it as the available ids and reports success to the
 * listener. All of this runs synchronously on the caller's thread before prepareItemsIds returns.
 */
package eu.zenlavio.dom;

import eu.zenlavio.billing.abstracts.AbstractInAppItemsIdsManager;
import eu.zenlavio.billing.core.GooglePlayInAppItem;
import eu.zenlavio.billing.utils.listeners.IabOnInAppItemsDownloadedListener;

import java.util.ArrayList;
import java.util.List;

public class DOMInAppItemsIdsManager extends AbstractInAppItemsIdsManager {

    // this method is responsible for providing the list with all the available IAB items

    @Override
    public void prepareItemsIds(IabOnInAppItemsDownloadedListener listener) {
        final List<GooglePlayInAppItem> itemsList = new ArrayList<GooglePlayInAppItem>();
        populateIds(itemsList, listener);
    }

    private void populateIds(List<GooglePlayInAppItem> items, IabOnInAppItemsDownloadedListener listener) {
        items.add(new GooglePlayInAppItem("eu.zenlavio.dom.cash200", true, true));
        items.add(new GooglePlayInAppItem("eu.zenlavio.dom.cash600", true, true));
        items.add(new GooglePlayInAppItem("eu.zenlavio.dom.cash2k", true, true));
        items.add(new GooglePlayInAppItem("eu.zenlavio.dom.cash5k", true, true));

        // Called before the listener, so the ids are already handed to the base class when the
        // callback runs.
        setAvailableItemsIds(items);
        listener.onInAppItemsDownloaded(true, items);
    }
}
