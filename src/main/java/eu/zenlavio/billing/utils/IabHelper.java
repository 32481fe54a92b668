/*
 * Binds to Google Play's billing service and wraps its calls for setup, purchases, owned-item
 * queries, sku details and consumption. startSetup must run first: the service binder arrives in
 * onServiceConnected and is kept in mService, which every later call uses, and dispose unbinds it.
 * A purchase is a round trip: launchPurchaseFlow gets a buy intent and records its request code,
 * sku and item type, and handleActivityResult uses those fields to recognise the reply and passes
 * a successful purchase to the signature verifier. Queries and consumption each run on a new
 * thread and post their results back through the Handler, and owned purchases also go on to the
 * verifier.
 */
package eu.zenlavio.billing.utils;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.RemoteException;
import android.text.TextUtils;

import com.android.vending.billing.IInAppBillingService;

import eu.zenlavio.billing.abstracts.AbstractSignatureVerifier;
import eu.zenlavio.billing.core.GooglePlayManager;
import eu.zenlavio.billing.utils.listeners.IabInAppBillingListener;
import eu.zenlavio.billing.utils.listeners.IabOnQueryInventoryFinishedListener;
import eu.zenlavio.billing.utils.listeners.IabOnSetupFinishedListener;

import org.json.JSONException;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.logging.Logger;

/**
 * Talks to Google Play's in-app billing service (API version 3). Every listener is called on the
 * thread of the Handler given to the constructor; the service is called off that thread where a
 * call may take long (queries and consumption).
 */
public class IabHelper {

    /**
     * Success code of the billing service; getResponseCode also returns it when a bundle has no
     * code, and IabResult.isSuccess compares against it.
     */
    public static final int BILLING_RESPONSE_RESULT_OK = 0;

    // The helper's own error codes are negative, unlike the service's response codes
    private static final int ERROR_REMOTE_EXCEPTION = -1001;
    private static final int ERROR_BAD_RESPONSE = -1002;
    private static final int ERROR_SEND_INTENT_FAILED = -1004;
    /**
     * Used when the service code is OK but the activity result is not RESULT_OK, for example when
     * the user backs out of the purchase screen.
     */
    private static final int ERROR_PURCHASE_FAILED = -1005;
    private static final int ERROR_NOT_SET_UP = -1006;
    /**
     * Returned by consumeAsync for a subscription, without calling the service.
     */
    private static final int ERROR_NOT_CONSUMABLE = -1007;

    /**
     * Item type string passed to the service; setup checks support only for this type, and
     * moreSkus are queried as this type.
     */
    private static final String ITEM_TYPE_INAPP = "inapp";
    private static final String ITEM_TYPE_SUBS = "subs";

    /**
     * Passed as the API version on every service call.
     */
    private static final int API_VERSION = 3;

    private static final Logger logger = Logger.getLogger(IabHelper.class.getSimpleName());

    /**
     * The application context is used for both bindService and unbindService, so the helper holds
     * no activity.
     */
    private final Context mContext;
    /**
     * The setup, query and consume listeners are all posted to this Handler.
     */
    private final Handler mHandler;
    /**
     * Gets purchases from handleActivityResult with true as the second argument and from
     * queryInventoryAsync with false.
     */
    private final AbstractSignatureVerifier mSignatureVerifier;

    /**
     * Set in onServiceConnected and cleared on disconnect or dispose; launchPurchaseFlow fails
     * with ERROR_NOT_SET_UP while it is null.
     */
    private IInAppBillingService mService = null;
    /**
     * Kept so that dispose can unbind; left null when bindService fails, so dispose then skips the
     * unbind.
     */
    private ServiceConnection mServiceConnection = null;
    /**
     * Written only by finishSetup.
     */
    private int mBillingSupported = GooglePlayManager.BILLING_SUPPORT_NOT_KNOWN_YET;

    // The purchase flow under way: its request code, sku and item type
    private int mRequestCode = -1;
    /**
     * With mRequestCode at -1, handleActivityResult ignores every result until a flow has been
     * launched. These fields are not cleared after a result is handled; the next launch overwrites
     * them.
     */
    private String mPurchasingSku = null;
    private String mPurchasingItemType = null;

    public IabHelper(Context ctx, Handler handler, AbstractSignatureVerifier signatureVerifier) {
        this.mContext = ctx.getApplicationContext();
        this.mHandler = handler;
        this.mSignatureVerifier = signatureVerifier;
    }

    /**
     * Binds to the billing service and asks whether it supports in-app items.
     */
    public void startSetup(final IabOnSetupFinishedListener listener) {
        // Setup finishes either here, once the binder arrives, or below, if bindService refuses.
        mServiceConnection = new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder service) {
                // A null binder counts as no service and fails setup.
                if (service == null) {
                    finishSetup(listener, new IabResult(ERROR_NOT_SET_UP, "Billing service unavailable on device."));
                    return;
                }
                mService = IInAppBillingService.Stub.asInterface(service);
                try {
                    // Only in-app support is checked. A 0 response counts as success; any other
                    // code goes to the listener unchanged as the failure.
                    int response = mService.isBillingSupported(API_VERSION, mContext.getPackageName(), ITEM_TYPE_INAPP);
                    finishSetup(listener, new IabResult(response, response == BILLING_RESPONSE_RESULT_OK
                            ? "Setup successful." : "In-app billing not supported."));
                } catch (RemoteException e) {
                    finishSetup(listener, new IabResult(ERROR_REMOTE_EXCEPTION, "RemoteException while setting up in-app billing."));
                }
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
                mService = null;
            }
        };

        // setPackage makes the intent explicit, which bindService needs, and limits the bind to
        // Play's package.
        Intent serviceIntent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
        serviceIntent.setPackage("com.android.vending");
        // When bindService returns false no callback will come, so setup fails at once and the
        // connection is dropped.
        if (!mContext.bindService(serviceIntent, mServiceConnection, Context.BIND_AUTO_CREATE)) {
            mServiceConnection = null;
            finishSetup(listener, new IabResult(ERROR_NOT_SET_UP, "Billing service unavailable on device."));
        }
    }

    /**
     * Updates the support state before posting, so isBillingSupported already shows the outcome
     * when the listener runs.
     */
    private void finishSetup(final IabOnSetupFinishedListener listener, final IabResult result) {
        logger.info("Setup finished: " + result);
        // Any failure, including a RemoteException, is recorded as not supported.
        mBillingSupported = result.isSuccess() ? GooglePlayManager.BILLLING_SUPPORTED : GooglePlayManager.BILLLING_NOT_SUPPORTED;
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                listener.onSetupFinished(result);
            }
        });
    }

    /**
     * One of GooglePlayManager's BILLING_SUPPORT_NOT_KNOWN_YET, BILLLING_SUPPORTED and
     * BILLLING_NOT_SUPPORTED.
     */
    public int isBillingSupported() {
        return mBillingSupported;
    }

    public void launchItemPurchaseFlow(Activity act, String sku, int requestCode, String payload, IabInAppBillingListener listener) {
        launchPurchaseFlow(act, sku, ITEM_TYPE_INAPP, requestCode, payload, listener);
    }

    public void launchSubscriptionPurchaseFlow(Activity act, String sku, int requestCode, String payload, IabInAppBillingListener listener) {
        launchPurchaseFlow(act, sku, ITEM_TYPE_SUBS, requestCode, payload, listener);
    }

    private void launchPurchaseFlow(Activity act, String sku, String itemType, int requestCode, String payload,
            IabInAppBillingListener listener) {
        // mService is still null before onServiceConnected has run, or after dispose.
        if (mService == null) {
            purchaseFailed(listener, sku, new IabResult(ERROR_NOT_SET_UP, "In-app billing is not set up."));
            return;
        }
        try {
            // The payload comes back as the purchase's developerPayload.
            Bundle buyIntentBundle = mService.getBuyIntent(API_VERSION, mContext.getPackageName(), sku, itemType, payload);
            int response = getResponseCode(buyIntentBundle);
            if (response != BILLING_RESPONSE_RESULT_OK) {
                purchaseFailed(listener, sku, new IabResult(response, "Unable to buy item " + sku));
                return;
            }
            PendingIntent pendingIntent = buyIntentBundle.getParcelable("BUY_INTENT");
            // Recorded before the screen starts so that handleActivityResult can match its reply
            // by request code and knows the sku and type.
            mRequestCode = requestCode;
            mPurchasingSku = sku;
            mPurchasingItemType = itemType;
            // The caller's request code identifies the reply; the fill-in intent is empty and all
            // flags are 0.
            act.startIntentSenderForResult(pendingIntent.getIntentSender(), requestCode, new Intent(), 0, 0, 0);
        } catch (IntentSender.SendIntentException e) {
            purchaseFailed(listener, sku, new IabResult(ERROR_SEND_INTENT_FAILED, "Failed to send the purchase intent."));
        } catch (RemoteException e) {
            purchaseFailed(listener, sku, new IabResult(ERROR_REMOTE_EXCEPTION, "RemoteException while launching the purchase flow."));
        }
    }

    /**
     * Handles the result of the purchase screen. Returns false when the request code is not the
     * purchase flow's. A successful purchase goes to the signature verifier, which reports it.
     */
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data, IabInAppBillingListener listener) {
        // Results with other request codes belong to the caller's other activities, so false lets
        // the caller handle them.
        if (requestCode != mRequestCode)
            return false;
        // Taken from the recorded flow because the reply may carry no data.
        String sku = mPurchasingSku;
        if (data == null) {
            purchaseFailed(listener, sku, new IabResult(ERROR_BAD_RESPONSE, "Null data in purchase result."));
            return true;
        }
        // A reply without RESPONSE_CODE counts as OK.
        int response = getResponseCode(data.getExtras());
        String purchaseData = data.getStringExtra("INAPP_PURCHASE_DATA");
        String dataSignature = data.getStringExtra("INAPP_DATA_SIGNATURE");
        // Example: RESULT_CANCELED with response 0 fails with ERROR_PURCHASE_FAILED, while
        // RESULT_OK with response 1 fails with code 1.
        if (resultCode != Activity.RESULT_OK || response != BILLING_RESPONSE_RESULT_OK) {
            purchaseFailed(listener, sku, new IabResult(response != BILLING_RESPONSE_RESULT_OK ? response : ERROR_PURCHASE_FAILED,
                    "Purchase cancelled or failed (result code " + resultCode + ")."));
        } else if (purchaseData == null || dataSignature == null) {
            purchaseFailed(listener, sku, new IabResult(ERROR_BAD_RESPONSE, "Purchase data or signature missing."));
        } else {
            try {
                // On success no listener is called here; the verifier reports the purchase. The
                // flag true marks a reply that came straight from the purchase screen.
                mSignatureVerifier.verifyPurchase(new Purchase(mPurchasingItemType, purchaseData, dataSignature), true);
            } catch (JSONException e) {
                // Raised when the Purchase constructor cannot parse purchaseData as a JSON object.
                purchaseFailed(listener, sku, new IabResult(ERROR_BAD_RESPONSE, "Failed to parse purchase data."));
            }
        }
        // True whenever the request code matched, whatever the outcome.
        return true;
    }

    /**
     * Unlike the other callbacks, the listener is called directly on the calling thread, not
     * through the Handler; it may be null.
     */
    private void purchaseFailed(IabInAppBillingListener listener, String sku, IabResult result) {
        logger.severe("Purchase of " + sku + " failed: " + result);
        if (listener != null)
            listener.onPurchaseFinished(null, result, sku, true);
    }

    /**
     * Queries the owned items and subscriptions into a new inventory, and with querySkuDetails the
     * details of the owned skus and of moreSkus (in-app items). Each owned purchase then goes to
     * the signature verifier.
     */
    public void queryInventoryAsync(final boolean querySkuDetails, final List<String> moreSkus,
            final IabOnQueryInventoryFinishedListener listener) {
        // Each call starts its own thread for the blocking service calls.
        new Thread(new Runnable() {
            @Override
            public void run() {
                // A fresh inventory each time, so purchases that are no longer owned drop out.
                final Inventory inventory = new Inventory();
                final List<Purchase> owned = new ArrayList<Purchase>();
                final List<String> queriedSkus = new ArrayList<String>();
                IabResult result;
                try {
                    // In-app items come first, then subscriptions; an exception in the in-app step
                    // skips subscriptions entirely.
                    for (String itemType : new String[] { ITEM_TYPE_INAPP, ITEM_TYPE_SUBS }) {
                        List<String> skus = queryPurchases(itemType, inventory, owned);
                        // Example: owned in-app skus [a] and moreSkus [b, c] give one details
                        // query for [a, b, c], while subscription details cover only owned
                        // subscriptions.
                        if (itemType.equals(ITEM_TYPE_INAPP) && moreSkus != null)
                            skus.addAll(moreSkus);
                        // An empty list is not sent, so queriedSkus lists only the skus that were
                        // actually queried.
                        if (querySkuDetails && !skus.isEmpty()) {
                            for (SkuDetails details : querySkuDetails(itemType, skus))
                                inventory.addSkuDetails(details);
                            queriedSkus.addAll(skus);
                        }
                    }
                    result = new IabResult(BILLING_RESPONSE_RESULT_OK, "Inventory refresh successful.");
                } catch (Exception e) {
                    // a failed query hands no purchase on
                    owned.clear();
                    // The inventory still holds whatever was added before the failure.
                    result = errorResult(e, "Error refreshing inventory.");
                }
                final IabResult finalResult = result;
                // The listener runs first, then each owned purchase goes to the verifier, all on
                // the Handler's thread.
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        listener.onQueryInventoryFinished(finalResult, inventory, queriedSkus);
                        for (Purchase purchase : owned)
                            mSignatureVerifier.verifyPurchase(purchase, false);
                    }
                });
            }
        }).start();
    }

    /**
     * Queries the details of the skus and puts them into the inventory on the Handler's thread.
     */
    public void querySkuDetailsAsync(final String itemType, final Inventory inventory, final List<String> skus,
            final IabInAppBillingListener listener) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                // Stays empty on failure, so nothing is added to the inventory.
                List<SkuDetails> queried = Collections.emptyList();
                IabResult result;
                try {
                    queried = querySkuDetails(itemType, skus);
                    result = new IabResult(BILLING_RESPONSE_RESULT_OK, "Sku details query successful.");
                } catch (Exception e) {
                    result = errorResult(e, "Error querying sku details.");
                }
                final List<SkuDetails> finalQueried = queried;
                final IabResult finalResult = result;
                // The caller's inventory is changed only on the Handler's thread; the listener may
                // be null.
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        for (SkuDetails details : finalQueried)
                            inventory.addSkuDetails(details);
                        if (listener != null)
                            listener.onSkuDetailsRetrieved(skus, finalResult);
                    }
                });
            }
        }).start();
    }

    /**
     * Consumes the purchase; subscriptions are not consumable.
     */
    public void consumeAsync(final Purchase purchase, final IabInAppBillingListener listener) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                IabResult result;
                // A subscription is refused here without a service call.
                if (ITEM_TYPE_SUBS.equals(purchase.getItemType())) {
                    result = new IabResult(ERROR_NOT_CONSUMABLE, "Subscriptions cannot be consumed: " + purchase.getSku());
                } else {
                    try {
                        // The service identifies the purchase to consume by its token.
                        int response = mService.consumePurchase(API_VERSION, mContext.getPackageName(), purchase.getToken());
                        result = new IabResult(response, response == BILLING_RESPONSE_RESULT_OK
                                ? "Successful consume of sku " + purchase.getSku() : "Error consuming sku " + purchase.getSku());
                    } catch (Exception e) {
                        result = errorResult(e, "Error consuming sku " + purchase.getSku());
                    }
                }
                final IabResult finalResult = result;
                // The listener gets one-element lists pairing the purchase with its result.
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (listener != null)
                            listener.onConsumeFinished(Collections.singletonList(purchase), Collections.singletonList(finalResult));
                    }
                });
            }
        }).start();
    }

    /**
     * Unbinds from the billing service.
     */
    public void dispose() {
        // The unbind happens only after a successful bindService.
        if (mServiceConnection != null)
            mContext.unbindService(mServiceConnection);
        mServiceConnection = null;
        mService = null;
    }

    // Adds the owned purchases of the type to the inventory and to owned; returns their skus
    private List<String> queryPurchases(String itemType, Inventory inventory, List<Purchase> owned)
            throws RemoteException, JSONException {
        // Reads all owned purchases of one type, page by page, following the continuation token.
        List<String> skus = new ArrayList<String>();
        String continueToken = null;
        do {
            Bundle ownedItems = mService.getPurchases(API_VERSION, mContext.getPackageName(), itemType, continueToken);
            int response = getResponseCode(ownedItems);
            // IabException is unchecked; queryInventoryAsync catches it and errorResult keeps its
            // code.
            if (response != BILLING_RESPONSE_RESULT_OK)
                throw new IabException(new IabResult(response, "Error querying owned items."));
            List<String> dataList = ownedItems.getStringArrayList("INAPP_PURCHASE_DATA_LIST");
            List<String> signatureList = ownedItems.getStringArrayList("INAPP_DATA_SIGNATURE_LIST");
            // The data and signature lists are read as parallel lists, matched by index.
            for (int i = 0; i < dataList.size(); ++i) {
                Purchase purchase = new Purchase(itemType, dataList.get(i), signatureList.get(i));
                inventory.addPurchase(purchase);
                owned.add(purchase);
                skus.add(purchase.getSku());
            }
            // TextUtils.isEmpty treats both a missing and an empty token as the last page.
            continueToken = ownedItems.getString("INAPP_CONTINUATION_TOKEN");
        } while (!TextUtils.isEmpty(continueToken));
        return skus;
    }

    private List<SkuDetails> querySkuDetails(String itemType, List<String> skus) throws RemoteException, JSONException {
        Bundle query = new Bundle();
        // A single request holds all skus; putStringArrayList takes an ArrayList, hence the copy.
        query.putStringArrayList("ITEM_ID_LIST", new ArrayList<String>(skus));
        Bundle details = mService.getSkuDetails(API_VERSION, mContext.getPackageName(), itemType, query);
        int response = getResponseCode(details);
        if (response != BILLING_RESPONSE_RESULT_OK)
            throw new IabException(new IabResult(response, "Error querying sku details."));
        List<SkuDetails> queried = new ArrayList<SkuDetails>();
        // Each JSON entry becomes one SkuDetails; a parse error surfaces as a JSONException.
        for (String json : details.getStringArrayList("DETAILS_LIST"))
            queried.add(new SkuDetails(json));
        return queried;
    }

    /**
     * Maps a query exception to a result: IabException keeps the service's code, RemoteException
     * gives -1001, and anything else, such as a JSONException, gives -1002.
     */
    private static IabResult errorResult(Exception e, String message) {
        logger.severe(message + " " + e);
        if (e instanceof IabException)
            return ((IabException) e).result;
        if (e instanceof RemoteException)
            return new IabResult(ERROR_REMOTE_EXCEPTION, message);
        return new IabResult(ERROR_BAD_RESPONSE, message);
    }

    // The service gives RESPONSE_CODE as an Integer or a Long; none means OK
    private static int getResponseCode(Bundle bundle) {
        // A null bundle also counts as OK.
        Object code = bundle == null ? null : bundle.get("RESPONSE_CODE");
        // Number covers both the Integer and the Long form.
        return code == null ? BILLING_RESPONSE_RESULT_OK : ((Number) code).intValue();
    }

    // A failure response of the service, carried out of a query
    private static class IabException extends RuntimeException {
        /**
         * Read by errorResult to report the service's own code.
         */
        final IabResult result;

        IabException(IabResult result) {
            super(result.toString());
            this.result = result;
        }
    }
}
