package eu.zenlavio.dom;

import com.android.vending.billing.InAppBillingServiceStandIn;
import com.unity3d.player.UnityPlayer;

import eu.zenlavio.billing.core.GooglePlayManager;
import eu.zenlavio.payserver.PayServerStandIn;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Starts the game's activity with the stand-ins and buys the item given with -Dsku= as the game
 * does. Not a test: run it with mvn test -Dtest=StartExample.
 */
@RunWith(RobolectricTestRunner.class)
public class StartExample {

    @Test
    public void start() throws Exception {
        PayServerStandIn payServer = new PayServerStandIn();
        System.setProperty(DOMSignatureVerifier.PAY_SERVER_URL_PROPERTY, payServer.getUrl());
        BillingHost.bindPlayStandIn(new InAppBillingServiceStandIn(RuntimeEnvironment.getApplication()));

        DOMUnityPlayerActivity activity = BillingHost.launch();
        GooglePlayManager manager = GooglePlayManager.getInstance();
        // Only two names are printed, so BILLING_SUPPORT_NOT_KNOWN_YET would show as
        // BILLLING_NOT_SUPPORTED.
        System.out.println("isBillingSupported(): " + (manager.isBillingSupported() == GooglePlayManager.BILLLING_SUPPORTED
                ? "BILLLING_SUPPORTED" : "BILLLING_NOT_SUPPORTED"));
        System.out.println(manager.getInventory());

        String sku = System.getProperty("sku", "eu.zenlavio.dom.cash200");
        System.out.println("purchaseInAppItem(activity, " + sku + ")");
        manager.purchaseInAppItem(activity, sku);
        BillingHost.answerPurchaseScreen(activity, BillingHost.purchaseScreenReply(activity));
        BillingHost.waitForGameMessage();
        System.out.println("Unity got: " + UnityPlayer.sentMessages);
        System.out.println(manager.getInventory());

        manager.clear(true);
        payServer.stop();
    }
}
