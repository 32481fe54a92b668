/*
 * A Unity host activity that wires Google Play in-app billing into the game. onCreate stores the
 * application context, registers one billing listener with the GooglePlayManager singleton, then
 * prepares the item ids. The callback for those ids initialises the manager with this package's
 * signature verifier, payload manager and ids manager. Billing outcomes go to Unity through
 * UnitySendMessage on the "NativeCode" object, and activity results are offered to the manager
 * first. Because DOMInAppItemsIdsManager calls back synchronously, the manager is initialised
 * before onCreate returns.
 */
package eu.zenlavio.dom;

import android.content.Intent;
import android.os.Bundle;

import com.unity3d.player.UnityPlayer;
import com.unity3d.player.UnityPlayerActivity;

import eu.zenlavio.androidlib.AndroidLib;
import eu.zenlavio.billing.core.GooglePlayInAppItem;
import eu.zenlavio.billing.core.GooglePlayManager;
import eu.zenlavio.billing.utils.IabResult;
import eu.zenlavio.billing.utils.Purchase;
import eu.zenlavio.billing.utils.listeners.IabInAppBillingListener;
import eu.zenlavio.billing.utils.listeners.IabOnInAppItemsDownloadedListener;

import java.util.List;
import java.util.logging.Logger;

public class DOMUnityPlayerActivity extends UnityPlayerActivity {
    private static final Logger logger = Logger.getLogger(DOMUnityPlayerActivity.class.getSimpleName());

    /**
     * One instance serves both item preparation and manager init, so the ids stored during
     * preparation travel with that same instance into GooglePlayManager.
     */
    private final DOMInAppItemsIdsManager mInAppItemsIdsManager = new DOMInAppItemsIdsManager();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // This is set first because DOMSignatureVerifier reads AndroidLib's context to look up the
        // app version.
        AndroidLib.setAppContext(getApplicationContext());
        // The listener is registered before prepareInAppItemsIds, which leads to the manager's
        // init, so the listener is in place before init is called.
        initInAppBillingListener();
        prepareInAppItemsIds();
    }

    /**
     * The manager's return value decides the handling: true means the manager took the result, and
     * false falls back to normal activity handling.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Pass on the activity result to the helper for handling
        if (!GooglePlayManager.getInstance().onGooglePlayActivityResult(requestCode, resultCode, data)) {
            // not handled, so handle it ourselves (here's where you'd
            // perform any handling of activity results not related to in-app
            // billing...
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    private void initInAppBillingListener() {
        GooglePlayManager.getInstance().registerInAppBillingListener(new IabInAppBillingListener() {
            @Override
            public void onSetupFinished(IabResult result) {
                logger.info("Setup finished.");
                // On failure nothing else is attempted, so no inventory query follows.
                if (result.isFailure()) {
                    // Oh noes, there was a problem.
                    logger.severe("Problem setting up in-app billing: " + result);
                    return;
                }
                // Hooray, Google Play billing is ok. Ask about inventory.
                logger.info("Setup successful. Querying inventory.");
                GooglePlayManager.getInstance().queryInventory(true);
            }

            @Override
            public void onPurchaseFinished(Purchase purchase, IabResult result, String sku, boolean directCallFromGooglePlayActivity) {
                logger.info("Purchase finished: " + result + ", purchase: " + purchase);
                // Unity receives "InAppPurchaseCompleted" on every path; an empty string marks
                // failure here and the SKU marks success.
                if (result.isFailure()) {
                    UnityPlayer.UnitySendMessage("NativeCode", "InAppPurchaseCompleted", "");
                    logger.severe("Error purchasing: " + result);
                    return;
                }
                // A purchase that Google Play reports as successful is still sent to Unity as a
                // failure when the payload check rejects it.
                if (!GooglePlayManager.getInstance().getPayloadManager().verifyDeveloperPayload(purchase)) {
                    UnityPlayer.UnitySendMessage("NativeCode", "InAppPurchaseCompleted", "");
                    logger.severe("Error purchasing. Authenticity verification failed.");
                    return;
                }
                UnityPlayer.UnitySendMessage("NativeCode", "InAppPurchaseCompleted", purchase.getSku());
                logger.info("Purchase successful.");
            }

            @Override
            public void onConsumeFinished(List<Purchase> purchases, List<IabResult> results) {
                // Purchases and results are paired by index, so results needs at least as many
                // entries as purchases; a shorter list would throw IndexOutOfBoundsException.
                final int purchasesCount = purchases.size();
                for(int i = 0; i < purchasesCount; ++i)
                {
                    final Purchase purchase = purchases.get(i);
                    final IabResult result = results.get(i);
                    logger.info("Consumption finished. (" + (i + 1) + "/" + purchasesCount + ") Purchase: " + purchase + ", result: " + result);

                    if (result.isSuccess()) {
                        final String sku = purchase.getSku();
                        if (sku.equals("my.item.id")) {
                            // no item-specific provisioning here
                        } else {
                            // no item-specific provisioning here
                        }
                        // erasePurchase is called only for successful consumptions; failed ones
                        // are only logged.
                        GooglePlayManager.getInstance().getInventory().erasePurchase(purchase.getSku());
                        logger.info("Consumption successful. Provisioning.");
                    } else {
                        logger.severe("Error while consuming: " + result);
                    }
                }
                logger.info("End consumption flow.");
            }

            @Override
            public void onSkuDetailsRetrieved(List<String> skus, IabResult result) {
                // Per-SKU details are looked up only when the query succeeded; otherwise only the
                // error is logged.
                if(result.isSuccess()) {
                    for(String sku : skus) {
                        GooglePlayManager.getInstance().getInventory().getSkuDetails(sku);
                    }
                }
                else {
                    logger.severe("Sku details query finished with error: " + result);
                }
            }
        });
    }

    private void prepareInAppItemsIds() {
        // With DOMInAppItemsIdsManager the callback runs synchronously with succeded set to true,
        // so this manager never reaches the else branch.
        mInAppItemsIdsManager.prepareItemsIds(new IabOnInAppItemsDownloadedListener() {
            @Override
            public void onInAppItemsDownloaded(boolean succeded, List<GooglePlayInAppItem> items) {
                if (succeded) {
                    initGooglePlayManager();
                } else {
                    logger.severe("failed to download the items - this is impossible cause the items are hardcoded!!!");
                }
            }
        });
    }

    private void initGooglePlayManager() {
        // Passes the application context rather than the activity, and creates new verifier and
        // payload manager instances on each call.
        GooglePlayManager.getInstance().init(getApplicationContext(), new DOMSignatureVerifier(), new DOMPayloadManager(), mInAppItemsIdsManager);
    }


}
