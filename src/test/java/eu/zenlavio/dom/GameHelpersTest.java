/*
 * Checks that AndroidLib's helpers work with the context the launched activity gives them, and
 * that XmlLinkCreator's request signature is a lowercase MD5 hex digest that depends on the order
 * of the pairs.
 */
package eu.zenlavio.dom;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import eu.zenlavio.androidlib.AndroidLib;
import eu.zenlavio.androidlib.MD5;
import eu.zenlavio.androidlib.XmlLinkCreator;
import eu.zenlavio.billing.core.GooglePlayManager;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * The helpers that the game's scripts and the verification request use.
 */
@RunWith(RobolectricTestRunner.class)
public class GameHelpersTest {

    @After
    public void clearBilling() {
        // Launching sets billing up in the shared singleton, so it is reset here before the next
        // test.
        GooglePlayManager.getInstance().clear(true);
    }

    @Test
    @Config(qualifiers = "xhdpi")
    public void androidLibWorksWithTheContextTheActivityHandsIt() throws Exception {
        // xhdpi gives density 2, and font scale 1.5 on it gives scaledDensity 3, the values the
        // asserts below rely on.
        RuntimeEnvironment.setFontScale(1.5f);
        BillingHost.launch();

        // Only the first call reports a first run, so that call must also record that the app has
        // run.
        assertTrue(AndroidLib.isThisFirstRunOfThisApp());
        assertFalse(AndroidLib.isThisFirstRunOfThisApp());
        // density 2 and scaledDensity 3
        assertEquals(20f, AndroidLib.getPixelsFromDp(10), 0.001f);
        // 30 px divided by scaledDensity 3 gives 10 sp.
        assertEquals(10f, AndroidLib.getSpFromPixels(30f), 0.001f);
    }

    @Test
    public void requestSignatureIsTheMD5OfThePairsInOrder() {
        ArrayList<NameValuePair> pairs = new ArrayList<NameValuePair>(Arrays.<NameValuePair>asList(
                new BasicNameValuePair("pid", "0"), new BasicNameValuePair("service", "104")));
        String md5 = XmlLinkCreator.getMD5(pairs);
        assertTrue(md5.matches("[0-9a-f]{32}"));
        // A copied list gives the same digest and swapped pairs a different one, so only the pairs
        // and their order count.
        assertEquals(md5, XmlLinkCreator.getMD5(new ArrayList<NameValuePair>(pairs)));

        ArrayList<NameValuePair> reordered = new ArrayList<NameValuePair>(Arrays.asList(pairs.get(1), pairs.get(0)));
        assertNotEquals(md5, XmlLinkCreator.getMD5(reordered));

        // RFC 1321's test vector
        assertEquals("900150983cd24fb0d6963f7d28e17f72", MD5.getMD5("abc"));
    }
}
