package eu.zenlavio.dom;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import com.android.vending.billing.InAppBillingServiceStandIn;
import com.unity3d.player.UnityPlayer;

import eu.zenlavio.billing.core.GooglePlayManager;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboIntentSender;
import org.robolectric.shadows.ShadowActivity;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

/**
 * Does the host's part for the tests and the example: Android binds the Play stand-in for the
 * billing intent and launches the activity; the Play purchase screen hands its reply back.
 */
class BillingHost {

    /** What the program logged since the last launch, so that a run can wait for a step. */
    static final List<String> log = Collections.synchronizedList(new ArrayList<String>());

    static {
        Logger.getLogger("").addHandler(new Handler() {
            @Override
            public void publish(LogRecord record) {
                log.add(record.getMessage());
            }

            @Override
            public void flush() {
            }

            @Override
            public void close() {
            }
        });
    }

    static void bindPlayStandIn(InAppBillingServiceStandIn service) {
        Intent bind = new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending");
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindServiceForIntent(bind,
                new ComponentName("com.android.vending", "InAppBillingService"), service);
    }

    /**
     * Launches the activity and waits for the billing setup and, when it succeeds, for the first
     * inventory query.
     */
    static DOMUnityPlayerActivity launch() throws Exception {
        log.clear();
        DOMUnityPlayerActivity activity = Robolectric.buildActivity(DOMUnityPlayerActivity.class).setup().get();
        waitUntil(new Callable<Boolean>() {
            public Boolean call() {
                int supported = GooglePlayManager.getInstance().isBillingSupported();
                return supported == GooglePlayManager.BILLLING_NOT_SUPPORTED
                        || supported == GooglePlayManager.BILLLING_SUPPORTED && log.contains("Query inventory finished.");
            }
        });
        return activity;
    }

    /** The reply that the stand-in's buy intent holds for the purchase screen to hand back. */
    static Intent purchaseScreenReply(Activity activity) {
        ShadowActivity.IntentSenderRequest request = shadowOf(activity).getLastIntentSenderRequest();
        return shadowOf(((RoboIntentSender) request.intentSender).getPendingIntent()).getSavedIntent();
    }

    /** Hands the reply back to the activity as the purchase screen's result. */
    static void answerPurchaseScreen(Activity activity, Intent reply) {
        shadowOf(activity).callOnActivityResult(shadowOf(activity).getLastIntentSenderRequest().requestCode,
                Activity.RESULT_OK, reply);
    }

    /** Runs the main looper until the condition holds; the billing work runs on other threads. */
    static void waitUntil(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 20000;
        while (!condition.call()) {
            if (System.currentTimeMillis() > end)
                fail("timed out");
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /** Waits until the game has been told something. */
    static void waitForGameMessage() throws Exception {
        waitUntil(new Callable<Boolean>() {
            public Boolean call() {
                return !UnityPlayer.sentMessages.isEmpty();
            }
        });
    }

    static void waitForLog(final String message) throws Exception {
        waitUntil(new Callable<Boolean>() {
            public Boolean call() {
                return log.contains(message);
            }
        });
    }
}
