package eu.zenlavio.dom;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.Intent;
import android.os.Bundle;

import com.android.vending.billing.InAppBillingServiceStandIn;
import com.unity3d.player.UnityPlayer;

import eu.zenlavio.billing.core.GooglePlayManager;
import eu.zenlavio.billing.utils.Purchase;
import eu.zenlavio.payserver.PayServerStandIn;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;

/**
 * The billing jobs through the activity as Android starts it, with the Play and pay server
 * stand-ins.
 */
@RunWith(RobolectricTestRunner.class)
public class DOMUnityPlayerActivityTest {

    private static final String CASH200 = "eu.zenlavio.dom.cash200";
    private static final String SUBSCRIPTION = "eu.zenlavio.dom.subscription";

    private static PayServerStandIn sPayServer;

    /**
     * The same singleton instance serves every test; clearBilling is what keeps one test's setup
     * result and inventory out of the next.
     */
    private final GooglePlayManager mManager = GooglePlayManager.getInstance();
    private final InAppBillingServiceStandIn mUnpaidPlay = new InAppBillingServiceStandIn(RuntimeEnvironment.getApplication());
    // The one paid switch: a test's own subclass of the stand-in
    private final InAppBillingServiceStandIn mPaidPlay = new InAppBillingServiceStandIn(RuntimeEnvironment.getApplication()) {
        @Override
        protected boolean isPaid() {
            return true;
        }
    };

    @BeforeClass
    public static void startPayServer() throws Exception {
        sPayServer = new PayServerStandIn();
        // Set before any launch so DOMSignatureVerifier reads this run's server address, whose
        // port is picked when the server binds.
        System.setProperty(DOMSignatureVerifier.PAY_SERVER_URL_PROPERTY, sPayServer.getUrl());
    }

    @AfterClass
    public static void stopPayServer() {
        sPayServer.stop();
    }

    @Before
    public void clearMessages() {
        // sentMessages is a static list, so without this a test would also see the previous test's
        // messages.
        UnityPlayer.sentMessages.clear();
    }

    @After
    public void clearBilling() {
        mManager.clear(true);
    }

    @Test
    public void startSetsUpBillingAndQueriesTheInventory() throws Exception {
        BillingHost.bindPlayStandIn(mUnpaidPlay);
        BillingHost.launch();

        assertEquals(GooglePlayManager.BILLLING_SUPPORTED, mManager.isBillingSupported());
        assertTrue(BillingHost.log.contains("Query inventory was successful. Initial inventory query finished."));
    }

    @Test
    public void startWithoutBillingServiceFailsSetup() throws Exception {
        BillingHost.launch();

        assertEquals(GooglePlayManager.BILLLING_NOT_SUPPORTED, mManager.isBillingSupported());
        assertTrue(BillingHost.log.contains("Setup finished."));
        assertFalse(BillingHost.log.contains("Query inventory finished."));
    }

    @Test
    public void unpaidPurchaseTellsTheGameNothingWasBought() throws Exception {
        DOMUnityPlayerActivity activity = launchAndStartBuyingCash200(mUnpaidPlay);
        BillingHost.answerPurchaseScreen(activity, BillingHost.purchaseScreenReply(activity));
        BillingHost.waitForGameMessage();

        assertEquals(Arrays.asList(message("")), UnityPlayer.sentMessages);
        assertTrue(owned(mUnpaidPlay, "inapp").isEmpty());
    }

    @Test
    public void paidPurchaseIsVerifiedReportedAndConsumed() throws Exception {
        DOMUnityPlayerActivity activity = launchAndStartBuyingCash200(mPaidPlay);
        BillingHost.answerPurchaseScreen(activity, BillingHost.purchaseScreenReply(activity));
        BillingHost.waitForLog("End consumption flow.");

        assertEquals(Arrays.asList(message(CASH200)), UnityPlayer.sentMessages);
        assertTrue(BillingHost.log.contains("Consumption successful. Provisioning."));
        assertTrue(owned(mPaidPlay, "inapp").isEmpty());
        assertNull(mManager.getInventory().getPurchase(CASH200));
    }

    @Test
    public void paidSubscriptionIsReportedAndStaysOwned() throws Exception {
        BillingHost.bindPlayStandIn(mPaidPlay);
        DOMUnityPlayerActivity activity = BillingHost.launch();

        mManager.purchaseInAppSubscription(activity, SUBSCRIPTION);
        BillingHost.answerPurchaseScreen(activity, BillingHost.purchaseScreenReply(activity));
        BillingHost.waitForGameMessage();

        assertEquals(Arrays.asList(message(SUBSCRIPTION)), UnityPlayer.sentMessages);
        assertEquals(1, owned(mPaidPlay, "subs").size());
    }

    @Test
    public void replyWithForgedSignatureIsRefusedAndNotConsumed() throws Exception {
        DOMUnityPlayerActivity activity = launchAndStartBuyingCash200(mPaidPlay);
        Intent reply = BillingHost.purchaseScreenReply(activity);
        // Editing purchaseState from 0 to 2 after signing means the SHA1withRSA signature no
        // longer matches the data. The game then gets an empty sku, and the purchase stays owned
        // because it was never consumed.
        reply.putExtra("INAPP_PURCHASE_DATA", reply.getStringExtra("INAPP_PURCHASE_DATA").replace("\"purchaseState\":0", "\"purchaseState\":2"));
        BillingHost.answerPurchaseScreen(activity, reply);
        BillingHost.waitForGameMessage();

        assertEquals(Arrays.asList(message("")), UnityPlayer.sentMessages);
        assertEquals(1, owned(mPaidPlay, "inapp").size());
    }

    @Test
    public void purchaseOwnedAtStartIsRestoredAndConsumed() throws Exception {
        mPaidPlay.getBuyIntent(3, "eu.zenlavio.dom", CASH200, "inapp", "");
        BillingHost.bindPlayStandIn(mPaidPlay);
        BillingHost.launch();

        BillingHost.waitForLog("End consumption flow.");
        assertEquals(Arrays.asList(message(CASH200)), UnityPlayer.sentMessages);
        assertTrue(owned(mPaidPlay, "inapp").isEmpty());
        assertNull(mManager.getInventory().getPurchase(CASH200));
    }

    @Test
    public void queriesPutSkuDetailsIntoTheInventory() throws Exception {
        BillingHost.bindPlayStandIn(mUnpaidPlay);
        BillingHost.launch();

        mManager.queryInventoryAndDetails(Arrays.asList(CASH200));
        waitForDetails(CASH200);
        mManager.querySkuDetails("inapp", Arrays.asList("eu.zenlavio.dom.cash5k"));
        waitForDetails("eu.zenlavio.dom.cash5k");
        assertNotNull(mManager.getInventory().getSkuDetails(CASH200));
    }

    @Test
    public void consumingAPurchaseNotOwnedFails() throws Exception {
        BillingHost.bindPlayStandIn(mUnpaidPlay);
        BillingHost.launch();

        mManager.consumeItem(new Purchase("inapp", "{\"productId\":\"" + CASH200 + "\",\"purchaseToken\":\"not-owned\"}", "signature"));
        BillingHost.waitForLog("End consumption flow.");

        assertTrue(BillingHost.log.contains("Error while consuming: IabResult: Error consuming sku " + CASH200 + " (response: 8)"));
    }

    @Test
    public void clearResetsBillingAndInitRunsAgain() throws Exception {
        BillingHost.bindPlayStandIn(mUnpaidPlay);
        BillingHost.launch();

        mManager.clear(true);
        assertEquals(GooglePlayManager.BILLING_SUPPORT_NOT_KNOWN_YET, mManager.isBillingSupported());
        // After clear(true), getInventory throws instead of returning an empty inventory; the
        // second launch must rerun setup to bring support back.
        try {
            mManager.getInventory();
            fail("getInventory after clear");
        } catch (RuntimeException e) {
            assertEquals("GooglePlayManager is not initialized!", e.getMessage());
        }

        BillingHost.launch();
        assertEquals(GooglePlayManager.BILLLING_SUPPORTED, mManager.isBillingSupported());
    }

    private DOMUnityPlayerActivity launchAndStartBuyingCash200(InAppBillingServiceStandIn play) throws Exception {
        BillingHost.bindPlayStandIn(play);
        DOMUnityPlayerActivity activity = BillingHost.launch();
        mManager.purchaseInAppItem(activity, CASH200);
        return activity;
    }

    private static String message(String sku) {
        // Builds the line UnityPlayer records; for example, an empty sku gives
        // NativeCode.InAppPurchaseCompleted("").
        return "NativeCode.InAppPurchaseCompleted(\"" + sku + "\")";
    }

    private static List<String> owned(InAppBillingServiceStandIn play, String type) {
        Bundle purchases = play.getPurchases(3, "eu.zenlavio.dom", type, null);
        return purchases.getStringArrayList("INAPP_PURCHASE_DATA_LIST");
    }

    private void waitForDetails(final String sku) throws Exception {
        // getInventory throws once the manager is cleared, so this poll only makes sense after a
        // launch has set billing up.
        BillingHost.waitUntil(new Callable<Boolean>() {
            public Boolean call() {
                return mManager.getInventory().getSkuDetails(sku) != null;
            }
        });
    }
}
