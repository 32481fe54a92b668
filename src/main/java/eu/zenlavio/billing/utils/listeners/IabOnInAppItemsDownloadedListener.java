/*
 * Callback contract reporting whether in-app item ids were prepared, with the item list.
 */
package eu.zenlavio.billing.utils.listeners;

import eu.zenlavio.billing.core.GooglePlayInAppItem;

import java.util.List;

public interface IabOnInAppItemsDownloadedListener {
    void onInAppItemsDownloaded(boolean succeded, List<GooglePlayInAppItem> items);
}
