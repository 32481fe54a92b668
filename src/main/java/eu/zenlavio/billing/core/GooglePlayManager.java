package eu.zenlavio.billing.core;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;

import eu.zenlavio.billing.abstracts.AbstractInAppItemsIdsManager;
import eu.zenlavio.billing.abstracts.AbstractPayloadManager;
import eu.zenlavio.billing.abstracts.AbstractSignatureVerifier;
import eu.zenlavio.billing.utils.IabHelper;
import eu.zenlavio.billing.utils.IabResult;
import eu.zenlavio.billing.utils.Inventory;
import eu.zenlavio.billing.utils.Purchase;
import eu.zenlavio.billing.utils.listeners.IabInAppBillingListener;
import eu.zenlavio.billing.utils.listeners.IabOnQueryInventoryFinishedListener;
import eu.zenlavio.billing.utils.listeners.IabOnSetupFinishedListener;
import eu.zenlavio.billing.utils.listeners.IabOnVerificationCompleteListener;

import java.util.List;
import java.util.logging.Logger;

/**
 * A class that manages state of the In-App Billing for the whole application.
 *
 *      - Verifies signatures.
 *      - Consumes auto-consumable items.
 *      - Provides simple queries for all in-app billing logic.
 *
 * Use <b>IabHelper</b> class if you want to keep all in-app logic in single activity.
 */
public class GooglePlayManager {

	// The helper object
	private IabHelper mHelper = null;
	// Listener that gets notified about all in-app billing events
	private IabInAppBillingListener mInAppBillingListener = null;
	// Developer payload manager that creates tags when purchase is started and verifies purchases upon completion
	private AbstractPayloadManager mPayloadManager = null;
	// Inventory of all owned items
	private Inventory mInventory = new Inventory();
	// Manager of in-app items ids, used to determine which items are auto-consumable
	private AbstractInAppItemsIdsManager mInAppItemsIdsManager = null;
	// Is helper initialized?
	private boolean mInitialized = false;

	// Constants for checking if billing is supported
	public static final int BILLING_SUPPORT_NOT_KNOWN_YET = 0;
	public static final int BILLLING_SUPPORTED = 1;
	public static final int BILLLING_NOT_SUPPORTED = 2;

	private static final Logger logger = Logger.getLogger(GooglePlayManager.class.getSimpleName());

	public void registerInAppBillingListener(IabInAppBillingListener l) {
		this.mInAppBillingListener = l;
	}

	public void unregisterInAppBillingListener() {
		this.mInAppBillingListener = null;
	}

	/**
	 * Returns BILLING_SUPPORT_NOT_KNOWN_YET before init and after clear.
	 */
	public int isBillingSupported() {
		if (mHelper != null)
			return mHelper.isBillingSupported();
		else
			return BILLING_SUPPORT_NOT_KNOWN_YET;
	}

	public AbstractPayloadManager getPayloadManager() {
		// These getters throw until the setup callback has run, not merely until init is called.
		checkIfInitialized();
		return mPayloadManager;
	}

	public Inventory getInventory() {
		checkIfInitialized();
		return mInventory;
	}

	public AbstractInAppItemsIdsManager getInAppItemsIdsManager() {
		checkIfInitialized();
		return mInAppItemsIdsManager;
	}

	private void checkIfInitialized() {
		if (!mInitialized)
			throw new RuntimeException("GooglePlayManager is not initialized!");
	}

	private static GooglePlayManager sInstance = null;
	/**
	 * Request code given to every purchase flow; the activity must pass its result to
	 * onGooglePlayActivityResult.
	 */
	public static final int CODE_REQUEST_GOOGLE_PLAY = 8348;

	private GooglePlayManager() {

	}

	/**
	 * Single billing state per process; clear resets it without dropping the instance.
	 */
	public static GooglePlayManager getInstance() {
		if (sInstance == null) {
			sInstance = new GooglePlayManager();
		}

		return sInstance;
	}

	public void init(Context ctx, AbstractSignatureVerifier signatureVerifier,
			AbstractPayloadManager payloadManager,
			AbstractInAppItemsIdsManager inAppItemsIdsManager) {
		// Calls while initialized are ignored along with their arguments. mInitialized turns true
		// only in the setup callback, so a second call before that builds a second helper.
		if (!mInitialized) {
			// Setup
			this.mPayloadManager = payloadManager;
			// Both managers are stored before the verifier null check, so they stay set even if
			// that check throws.
			this.mInAppItemsIdsManager = inAppItemsIdsManager;
			
			// Verify if signature verifier is not null
			if (signatureVerifier == null)
				throw new RuntimeException("SignatureVerifier must not be null!");
			
			// Set callback to signature verifier and then get result in
			// mInAppBillingListener
			signatureVerifier
					.setOnVerificationCompleteListener(new IabOnVerificationCompleteListener() {

						@Override
						public void onVerificationComplete(Purchase purchase,
								boolean success,
								boolean isDirectCallFromGooglePlayActivity) {

							if (success) {
								logger.info("Purchase signature successfully verified.");
								
								// The listener hears of the purchase before the auto-consumption
								// below starts.
								if (mInAppBillingListener != null)
									mInAppBillingListener.onPurchaseFinished(
											purchase, new IabResult(
													IabHelper.BILLING_RESPONSE_RESULT_OK,
													"Success"),
											purchase.getSku(),
											isDirectCallFromGooglePlayActivity);
								
								// Perform auto-consumption 
								if (mInAppItemsIdsManager
										.isItemAutoConsumable(purchase
												.getSku()) && mPayloadManager.verifyDeveloperPayload(purchase)) {
									logger.info("Auto-consuming item: "
											+ purchase.getSku());
									// Runs only for autoconsumable skus with a matching payload;
									// the ids manager must already hold items or the check above
									// throws.
									consumeItem(purchase);
								}

							} else {
								// Nothing is consumed on failure; the listener gets response -1003
								// with the sku in the message.
								logger.severe("Purchase signature verification FAILED for sku "
										+ purchase.getSku());
								if (mInAppBillingListener != null)
									mInAppBillingListener.onPurchaseFinished(
											purchase,
											new IabResult(
													-1003,
													"Signature verification failed for sku "
															+ purchase.getSku()),
											purchase.getSku(),
											isDirectCallFromGooglePlayActivity);
							}

						}
					});

            
            // Create helper
            mHelper = new IabHelper(ctx, new Handler(), signatureVerifier);

            // Prepare inventory listener
            initGotInventoryListener();

            // Initialize helper
            logger.info("Starting setup.");
            mHelper.startSetup(new IabOnSetupFinishedListener() {
                @Override
                public void onSetupFinished(IabResult result) {
                    // Set even when the result is a failure, so later calls pass the check and
                    // reach the helper.
                    mInitialized = true;
                    
                    // Notify listener
                    if (mInAppBillingListener != null)
                        mInAppBillingListener.onSetupFinished(result);
                }
            });
        }
    }

    // Listener that's called when we finish querying the items and subscriptions we own
    private IabOnQueryInventoryFinishedListener mGotInventoryListener = null;
    private void initGotInventoryListener() {
        mGotInventoryListener = new IabOnQueryInventoryFinishedListener() {
            @Override
            public void onQueryInventoryFinished(IabResult result, Inventory inventory, List<String> skusWithDetailsQueried) {
                logger.info("Query inventory finished.");
                // After a failed query getInventory returns null until a later query succeeds or
                // clear runs; the listener is not told of the failure.
                if (result.isFailure()) {
                	logger.severe("Failed to query inventory: " + result);
                    mInventory = null;
                }
                else {
                	logger.info("Query inventory was successful. Initial inventory query finished.");
                    mInventory = inventory;

                    if (mInAppBillingListener != null) {
                        mInAppBillingListener.onSkuDetailsRetrieved(skusWithDetailsQueried, result);
                    }
                }
            }
        };
    }

    // Launches In-App purchase flow for given <code>sku</code>.
    public void purchaseInAppItem(Activity act, String sku) {
        checkIfInitialized();
        // A new payload is created per launch by the same manager that later verifies it.
        mHelper.launchItemPurchaseFlow(act, sku, CODE_REQUEST_GOOGLE_PLAY, mPayloadManager.createPayloadForSku(sku), mInAppBillingListener);
    }

    // Launches In-App purchase flow for given <code>sku</code>.
    public void purchaseInAppSubscription(Activity act, String sku) {
        checkIfInitialized();
        mHelper.launchSubscriptionPurchaseFlow(act, sku, CODE_REQUEST_GOOGLE_PLAY, mPayloadManager.createPayloadForSku(sku), mInAppBillingListener);
    }

    // Handles result
    public boolean onGooglePlayActivityResult(int requestCode, int resultCode, Intent data) {
        checkIfInitialized();
        return mHelper.handleActivityResult(requestCode, resultCode, data, mInAppBillingListener);
    }

    // Consumes item from inventory
    public void consumeItem(Purchase item) {
        checkIfInitialized();
        mHelper.consumeAsync(item, mInAppBillingListener);
    }

    // Acquires additional details about in-app objects.
    public void querySkuDetails(String itemType, List<String> queryList) {
        checkIfInitialized();
        // Uses the current inventory, which is null after a failed query.
        mHelper.querySkuDetailsAsync(itemType, getInventory(), queryList, mInAppBillingListener);
    }

    // Aquires inventory of items that are not consumed yet, optionally with details about them.
    public void queryInventory(boolean queryDetails) {
        checkIfInitialized();
        // Passes no extra skus.
        mHelper.queryInventoryAsync(queryDetails, null, mGotInventoryListener);
    }

    // Aquires inventory of items that are not consumed yet, as well as details about them.
    public void queryInventoryAndDetails(List<String> moreItemSkus) {
        checkIfInitialized();
        mHelper.queryInventoryAsync(true, moreItemSkus, mGotInventoryListener);
    }

    /**
     * Returns to the uninitialized state so init can run again; the billing listener is kept
     * unless unregisterListener is true.
     */
    public void clear(boolean unregisterListener) {
        logger.info("Destroying helper.");

        if (unregisterListener)
            unregisterInAppBillingListener();
        
        // An empty inventory rather than null, unlike after a failed query.
        mInventory = new Inventory();
        mGotInventoryListener = null;
        mInitialized = false;

        // The null check lets clear run before init or twice in a row.
        if (mHelper != null)
            mHelper.dispose();
        mHelper = null;
    }
}
