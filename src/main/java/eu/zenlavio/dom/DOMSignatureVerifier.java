/*
 * Verifies a purchase by posting its signed JSON and signature to a pay server, then reports the
 * outcome to the listener inherited from the base class. verifyPurchase rejects a purchase missing
 * either field at once. Otherwise sendVerificationRequest builds the form parameters, appends a
 * checksum over them and runs the POST on an AsyncTask. The response body is read in full, and
 * parseVerificationResponse turns it into a true or false result passed on through
 * onVerificationResponse. The directCallFromGooglePlayActivity flag is carried unchanged along
 * each of these paths to the listener.
 */
package eu.zenlavio.dom;

import android.os.AsyncTask;
import android.text.TextUtils;

import eu.zenlavio.androidlib.AndroidLib;
import eu.zenlavio.androidlib.XmlLinkCreator;
import eu.zenlavio.billing.abstracts.AbstractSignatureVerifier;
import eu.zenlavio.billing.utils.Purchase;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.logging.Logger;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DOMSignatureVerifier extends AbstractSignatureVerifier {

    private static final Logger logger = Logger.getLogger(DOMSignatureVerifier.class.getSimpleName());

    // System property that points the verification requests at another pay server
    public static final String PAY_SERVER_URL_PROPERTY = "eu.zenlavio.dom.payServerUrl";

    /**
     * On the rejection path the listener is called before this returns; on the valid path the
     * result arrives later from a background thread.
     */
    @Override
    public void verifyPurchase(Purchase purchase, boolean directCallFromGooglePlayActivity) {
        if (isPurchaseValid(purchase)) {
            sendVerificationRequest(purchase, directCallFromGooglePlayActivity);
        } else {
            onVerificationResponse(purchase, false, directCallFromGooglePlayActivity);
        }
    }

    private void sendVerificationRequest(final Purchase purchase, final boolean directCallFromGooglePlayActivity) {
        final String signedData = purchase.getOriginalJson();
        final String signature = purchase.getSignature();

        //Put a ArrayList<NameValuePair> nameValuePairs to hold the parameters data
        final ArrayList<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();


        //Add your data, these arguments are always included
        nameValuePairs.add(new BasicNameValuePair("pid", "0"));
        nameValuePairs.add(new BasicNameValuePair("gg", "0"));
        nameValuePairs.add(new BasicNameValuePair("service", "104"));
        // signed_data and signature carry the purchase JSON and its signature as read from the
        // purchase, for the server to check.
        nameValuePairs.add(new BasicNameValuePair("signed_data", signedData));
        nameValuePairs.add(new BasicNameValuePair("signature", signature));

        //These values are variable: app name, version
        try {
            // This is the versionCode of the running package; if the lookup throws, the pair is
            // left out and the request still goes ahead.
            nameValuePairs.add(new BasicNameValuePair("app_ver", Integer.toString(
                    AndroidLib.getAppContext().getPackageManager().getPackageInfo(AndroidLib.getAppContext().getPackageName(), 0).versionCode)));
        } catch (Exception e) {
        } //We will just ignore this argument if it's not available

        // These pairs must be added before the checksum below, which is computed over the list as
        // it stands at that point; the gd_sig pair is appended afterwards and so is not part of
        // that list.
        nameValuePairs.add(new BasicNameValuePair("app_name", "dayofmadness"));
        nameValuePairs.add(new BasicNameValuePair("api_ver", "3.0"));

        //calculate the signature from all the pairs
        final String md5 = XmlLinkCreator.getMD5(nameValuePairs);
        //now add the signature from above
        nameValuePairs.add(new BasicNameValuePair("gd_sig", md5));

        //Create the httpclient and connect to php, no GET but a POST request
        final HttpClient httpClient = new DefaultHttpClient();
        // The URL is read from the system property on each request and falls back to the built-in
        // default, so setting the property affects later verifications.
        final HttpPost postRequest = new HttpPost(System.getProperty(PAY_SERVER_URL_PROPERTY, "https://pay.billing-server.example/android_cb.php"));
        HttpEntity entity;
        try {
            // Encodes the pairs as a form-urlencoded body; if the encoding is unsupported, the
            // method returns without sending anything.
            entity = new UrlEncodedFormEntity(nameValuePairs);
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
            return;
        }
        postRequest.setEntity(entity);
        // The network call runs off the UI thread, so the listener is invoked from the AsyncTask
        // worker thread, not from the main thread.
        AsyncTask<Void, Void, Void> task = new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... params) {
                try {
                    final HttpResponse response = httpClient.execute(postRequest);
                    final BufferedReader in = new BufferedReader(new InputStreamReader(response.getEntity().getContent(),
                            "UTF-8"));
                    StringBuilder s = new StringBuilder();
                    String sResponse;
                    // Lines are joined without their line breaks, so the JSON parse below sees one
                    // continuous string.
                    while ((sResponse = in.readLine()) != null) {
                        s.append(sResponse);
                    }
                    parseVerificationResponse(s.toString(), purchase, directCallFromGooglePlayActivity);
                    logger.info("Response: " + s);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                return null;
            }
        };
        task.execute();
    }

    /**
     * A response counts as verified only if it is a JSON object whose "array" holds at least one
     * entry and every entry's "status" is exactly "ok". For example,
     * {"array":[{"status":"ok"},{"status":"ok"}]} gives true, while {"array":[]} or any entry with
     * status "error" gives false.
     */
    private void parseVerificationResponse(String response, Purchase purchase, boolean directCallFromGooglePlayActivity) {
        try {
            JSONObject jResponse = new JSONObject(response);
            JSONArray jVerificationsArray = jResponse.getJSONArray("array");
            int numVerifications = jVerificationsArray.length();
            // An empty array is turned into a JSONException so that it takes the same false path
            // as malformed input.
            if (numVerifications == 0) {
                throw new JSONException("No verification entries");
            }
            for (int i = 0; i < numVerifications; ++i) {
                JSONObject jCurrentVerification = jVerificationsArray.getJSONObject(i);
                String status = jCurrentVerification.getString("status");
                if (!status.equals("ok")) {
                    throw new JSONException("Wrong status: " + status);
                }
            }
        } catch (JSONException e) {
            // Malformed JSON, a missing key and a status other than "ok" all end here with a false
            // result.
            onVerificationResponse(purchase, false, directCallFromGooglePlayActivity);
            return;
        }
        // This is reached only when every entry passed the status check.
        onVerificationResponse(purchase, true, directCallFromGooglePlayActivity);
    }

    /**
     * Logs both outcomes at severe level, then forwards the result to the listener if one is set;
     * with no listener, the result is only logged.
     */
    private void onVerificationResponse(Purchase purchase, boolean wasVerified, boolean directCallFromGooglePlayActivity) {
        logger.severe("onVerificationResponse() " + wasVerified);
        if (mOnVerificationCompleteListener != null) {
            mOnVerificationCompleteListener.onVerificationComplete(purchase, wasVerified, directCallFromGooglePlayActivity);
        }
    }

    /**
     * TextUtils.isEmpty is true for null as well as for an empty string, so a missing JSON or a
     * missing signature sends the purchase straight to a false result.
     */
    private boolean isPurchaseValid(Purchase purchase) {
        return !TextUtils.isEmpty(purchase.getOriginalJson()) && !TextUtils.isEmpty(purchase.getSignature());
    }
}
