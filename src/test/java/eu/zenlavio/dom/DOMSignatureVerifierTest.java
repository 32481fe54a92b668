/*
 * Runs DOMSignatureVerifier against a local HTTP server, pointed at through a system property,
 * that answers each request with the text a case sets and counts the requests. The verifier's
 * listener puts each result in a queue that the test thread waits on. The cases check that an
 * empty signature is refused without any request, and that only an answer whose every array entry
 * has status ok verifies.
 */
package eu.zenlavio.dom;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import eu.zenlavio.billing.utils.Purchase;
import eu.zenlavio.billing.utils.listeners.IabOnVerificationCompleteListener;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

@RunWith(RobolectricTestRunner.class)
public class DOMSignatureVerifierTest {

    /**
     * Minimal purchase JSON: a sku and a token.
     */
    private static final String PURCHASE_JSON = "{\"productId\":\"eu.zenlavio.dom.cash200\",\"purchaseToken\":\"t\"}";

    // A pay server that gives the answer a case sets and counts the requests
    private HttpServer mServer;
    /**
     * Counted on the server's thread, so an atomic counter is used.
     */
    private final AtomicInteger mRequests = new AtomicInteger();
    /**
     * Volatile because the server's handler thread reads what the test thread writes.
     */
    private volatile String mAnswer;

    /**
     * Hands each listener result to the test thread; poll waits up to 10 seconds for it.
     */
    private final BlockingQueue<Boolean> mResults = new ArrayBlockingQueue<Boolean>(1);
    private final DOMSignatureVerifier mVerifier = new DOMSignatureVerifier();

    @Before
    public void setUp() throws IOException {
        // Port 0 lets the system pick a free port, bound to loopback only.
        mServer = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        mServer.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                mRequests.incrementAndGet();
                byte[] answer = mAnswer.getBytes("UTF-8");
                exchange.sendResponseHeaders(200, answer.length);
                OutputStream out = exchange.getResponseBody();
                out.write(answer);
                out.close();
            }
        });
        mServer.start();
        // Set before any verification so that the verifier posts to this server.
        System.setProperty(DOMSignatureVerifier.PAY_SERVER_URL_PROPERTY,
                "http://127.0.0.1:" + mServer.getAddress().getPort() + "/android_cb.php");
        mVerifier.setOnVerificationCompleteListener(new IabOnVerificationCompleteListener() {
            @Override
            public void onVerificationComplete(Purchase purchase, boolean wasVerified, boolean directCallFromGooglePlayActivity) {
                mResults.add(wasVerified);
            }
        });
    }

    @After
    public void tearDown() {
        // Stops with no delay so that each case gets a new server.
        mServer.stop(0);
    }

    @Test
    public void purchaseWithoutSignatureIsRefusedWithoutARequest() throws Exception {
        // An empty signature must give false and make no request.
        mVerifier.verifyPurchase(new Purchase("inapp", PURCHASE_JSON, ""), true);
        assertFalse(mResults.poll(10, TimeUnit.SECONDS));
        assertEquals(0, mRequests.get());
    }

    @Test
    public void onlyAnAnswerWithEveryEntryOkVerifies() throws Exception {
        assertTrue(verify("{\"array\":[{\"status\":\"ok\"},{\"status\":\"ok\"}]}"));
        assertFalse(verify("{\"array\":[]}"));
        assertFalse(verify("{\"array\":[{\"status\":\"ok\"},{\"status\":\"failed\"}]}"));
        assertFalse(verify("not json"));
        assertEquals(4, mRequests.get());
    }

    /**
     * Sets the server's answer, verifies one purchase and returns the listener's result.
     */
    private boolean verify(String answer) throws Exception {
        mAnswer = answer;
        mVerifier.verifyPurchase(new Purchase("inapp", PURCHASE_JSON, "signature"), true);
        return mResults.poll(10, TimeUnit.SECONDS);
    }
}
